package pl.vellero.wdcz.games;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Player-head profiles: skins are fetched by {@link #resolve} and cached with a max-age; rendering
 * only reads the cache. An uncached head ships as a bare-uuid profile.
 */
final class Heads {

  private Heads() {
  }

  /**
   * Cached skin profiles go stale after this long.
   */
  static final long TTL_MS = 60 * 60 * 1000L;
  /**
   * At most this many skin fetches per {@link #resolve} call.
   */
  static final int MAX_FETCH = 24;

  private static final int MAX_CACHE = 4000;

  private record Entry(PlayerProfile profile, long at) {
  }

  private static final Map<UUID, Entry> CACHE = new ConcurrentHashMap<>();

  /**
   * A head's profile for a uuid: an online player's own profile; otherwise the cache, or a
   * bare-uuid profile. Never fetches.
   */
  static PlayerProfile profile(UUID uuid, String name) {
    Player online = Bukkit.getPlayer(uuid);
    if (online != null) {
      // An online player's own profile is returned directly and never enters the cache.
      return online.getPlayerProfile();
    }
    Entry e = CACHE.get(uuid);
    // A null profile marks a failed fetch; the bare profile stands in until that entry goes stale.
    if (e != null && e.profile() != null && fresh(e)) {
      return e.profile();
    }
    return Bukkit.createProfile(uuid, name);
  }

  /**
   * Whether a uuid already holds a current skin-bearing profile (no fetch needed).
   */
  static boolean cached(UUID uuid) {
    Entry e = CACHE.get(uuid);
    return e != null && e.profile() != null && fresh(e);
  }

  /**
   * Fetches uncached or stale heads of offline players. Blocking, so call it off the server
   * thread. A failed fetch is cached as empty until it goes stale.
   */
  static void resolve(Collection<String> uuids) {
    int fetched = 0;
    for (String s : uuids) {
      UUID uuid = FactionWindows.parse(s);
      // Online players are skipped because profile() reads their profile directly.
      if (uuid == null || Bukkit.getPlayer(uuid) != null) {
        continue;
      }
      Entry e = CACHE.get(uuid);
      if (e != null && fresh(e)) {
        continue;
      }
      // The comparison is made before the increment, so exactly MAX_FETCH fetches run and any
      // further uuids wait for a later call.
      if (fetched++ >= MAX_FETCH) {
        break;
      }
      PlayerProfile profile = Bukkit.createProfile(uuid);
      boolean ok;
      try {
        // complete(true) blocks on the lookup. A thrown exception counts as a failure, just like a
        // profile without textures.
        ok = profile.complete(true) && profile.hasTextures();
      } catch (RuntimeException ex) {
        ok = false;
      }
      // When the cache is full it is emptied all at once instead of evicting single entries.
      if (CACHE.size() >= MAX_CACHE) {
        CACHE.clear();   // cheap bound — entries are cheap to re-derive
      }
      // The timestamp is taken after the fetch, so a slow fetch doesn't shorten the entry's life.
      CACHE.put(uuid, new Entry(ok ? profile : null, System.currentTimeMillis()));
    }
  }

  private static boolean fresh(Entry e) {
    return System.currentTimeMillis() - e.at() < TTL_MS;
  }
}
