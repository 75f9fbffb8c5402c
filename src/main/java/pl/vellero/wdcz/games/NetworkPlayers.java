package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import pl.vellero.wdcz.ApiClient;
import pl.vellero.wdcz.ApiException;
import pl.vellero.wdcz.WdczPlugin;

/**
 * Holds the network player snapshot. It is written by an async timer and read from other threads,
 * so both fields are volatile.
 */
final class NetworkPlayers {

    /** Co ile tikow odswiezac liste graczy w sieci. */
    static final long REFRESH_TICKS = 400L;

    /** Po tylu ms bez odswiezenia zrzut uznajemy za przeterminowany i nie zwracamy z niego graczy. */
    static final long MAX_AGE_MS = 90000L;

    /** Ile kandydatow zwrocic najwyzej. */
    static final int MAX_SUGGEST = 50;

    private final WdczPlugin plugin;
    private volatile List<ApiClient.OnlinePlayer> list = List.of();
    private volatile long at;

    NetworkPlayers(WdczPlugin plugin) {
        this.plugin = plugin;
    }

    /** Wlacza okresowe odswiezanie. */
    void start() {
        if (plugin == null) return;
        // Starts after 100 ticks, then runs every 400 ticks. At 20 ticks per second that is every
        // 20 s, so MAX_AGE_MS allows about four missed refreshes.
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::refresh, 100L, REFRESH_TICKS);
    }

    private void refresh() {
        if (!plugin.keyConfigured()) return;
        try {
            ApiClient.OnlineList online = plugin.service().onlinePlayers(null);
            if (online != null) {
                update(online.players());
            }
        } catch (ApiException | RuntimeException e) {
            // On failure the old list stays until it ages out.
            plugin.getLogger().fine("Gracze w sieci: " + e.getMessage());
        }
    }

    /** Podmiana listy. Ustawia rowniez znacznik czasu. */
    void update(List<ApiClient.OnlinePlayer> players) {
        this.list = List.copyOf(players);
        this.at = System.currentTimeMillis();
    }

    List<ApiClient.OnlinePlayer> all() {
        // at starts at 0, so this returns empty until the first update.
        if (System.currentTimeMillis() - at > MAX_AGE_MS) return List.of();
        return list;
    }

    /**
     * Podpowiedzi dla prefiksu {@code prefix}: gracze lokalni i z sieci, ktorych nazwa zaczyna sie
     * od prefiksu, poza nami samymi i nazwami z {@code skip}. Wynik posortowany, bez duplikatow.
     */
    List<String> suggest(String prefix, UUID self, Set<String> skip) {
        String start = prefix.toLowerCase(Locale.ROOT);
        // Keys are lowercased, so output is sorted and deduplicated case-insensitively. Local
        // players go in first, so their spelling wins.
        Map<String, String> found = new TreeMap<>();

        for (Player o : Bukkit.getOnlinePlayers()) {
            if (o.getUniqueId().equals(self)) continue;
            add(found, o.getName(), start, skip);
        }
        // Network UUIDs are compared without dashes and ignoring case.
        String me = self == null ? "" : self.toString().replace("-", "");
        for (ApiClient.OnlinePlayer o : all()) {
            if (o.uuid().equalsIgnoreCase(me)) continue;
            add(found, o.name(), start, skip);
        }

        List<String> out = new ArrayList<>(found.values());
        return out.size() > MAX_SUGGEST ? new ArrayList<>(out.subList(0, MAX_SUGGEST)) : out;
    }

    private static void add(Map<String, String> found, String name, String start, Set<String> skip) {
        String key = name.toLowerCase(Locale.ROOT);
        // skip must hold lowercase names.
        if (!key.startsWith(start) || skip.contains(key)) return;
        found.putIfAbsent(key, name);
    }
}
