/*
 * Keeps the server-side view of the moderation panel: team membership and mute deadlines loaded
 * through admit, plus voice-chat silencing for muted players. Chat from muted players is
 * cancelled, while a per-player permission attachment denies voice; onJoin and mute create it, and
 * quit, the 10-second expire timer and stop remove it. start() launches that timer and an
 * asynchronous jar hash that later appears as the version in presenceExtras, the JSON snapshot of
 * players, running games and host performance. deliver/apply run panel commands by their kind,
 * skipping ids already seen, and resolve game ids through the base-36 ids assigned on first sight.
 */
package pl.vellero.wdcz.games;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.scheduler.BukkitTask;

import pl.vellero.wdcz.Models;
import pl.vellero.wdcz.WdczPlugin;

/** The team's in-game presence, server side: moderation state (mutes/bans, applied from the panel) plus
 *  everything the panel samples — who is online, which station is playing what, and the host's own
 *  performance. */
public final class TeamDesk implements Listener {

    /** Simple Voice Chat's talk permission (soft dependency, checked by name). */
    static final String VOICE_SPEAK = "voicechat.speak";

    /** How many applied command ids are remembered for de-duplication. */
    private static final int MAX_DONE = 500;

    private final WdczPlugin plugin;
    /**
     * UUIDs with panel access; replaced per player by admit and read through team().
     */
    private final Set<UUID> team = ConcurrentHashMap.newKeySet();
    /**
     * Player to mute deadline in epoch millis; only future deadlines are stored, and expired ones
     * are dropped lazily when muted() reads them.
     */
    private final Map<UUID, Long> muted = new ConcurrentHashMap<>();
    /**
     * Attachments currently denying voice, at most one per player; every removal from this map is
     * paired with attachment.remove() so no override outlives its entry.
     */
    private final Map<UUID, PermissionAttachment> voice = new HashMap<>();
    /**
     * Applied command ids in insertion order, so the iterator's first element is the oldest and is
     * the one evicted once MAX_DONE is exceeded.
     */
    private final Set<String> done = Collections.synchronizedSet(new LinkedHashSet<>());
    /** Stable short ids per game, reported to the panel. */
    private final Map<Game, String> ids = new WeakHashMap<>();
    /**
     * First-seen time per game, written only together with its id in id(g), so both entries appear
     * at once.
     */
    private final Map<Game, Long> started = new WeakHashMap<>();
    /**
     * Next station number; only advanced inside the synchronized id(g), so two games never share a
     * number.
     */
    private long nextId = 1;
    private BukkitTask expiry;
    /** First 6 bytes of the running plugin jar's SHA-256, hex, computed once off-thread. */
    private volatile String version;

    public TeamDesk(WdczPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The first expiry run also waits the full 200 ticks; version stays null until the worker
     * finishes, and presenceExtras leaves it out until then.
     */
    public void start() {
        // every 10 seconds: mute expiry is how auto-unmute happens while you're still logged in
        expiry = Bukkit.getScheduler().runTaskTimer(plugin, this::expire, 200, 200);
        // hashing the whole jar is slow file I/O — off to a worker instead of the main thread
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> version = jarHash());
    }

    /**
     * Removing every attachment hands voice permissions back to the server; the muted map is left
     * as is.
     */
    public void stop() {
        if (expiry != null) expiry.cancel();
        for (PermissionAttachment attachment : voice.values()) attachment.remove();
        voice.clear();
    }

    // team + moderation state; mutedUntil null/expired = not muted
    public void admit(UUID id, boolean panel, Long mutedUntil) {
        // Each call sets membership outright, so panel=false revokes access given earlier.
        if (panel) team.add(id); else team.remove(id);
        // Only the map is updated here; voice attachments are managed by mute, onJoin and expire.
        if (mutedUntil != null && mutedUntil > System.currentTimeMillis())
            muted.put(id, mutedUntil);
        else muted.remove(id);
    }

    public boolean team(UUID id) {
        return team.contains(id);
    }

    /**
     * A rejoining player lost the attachment on quit, so a still-running mute re-creates it here,
     * after other handlers have run.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        if (muted(p.getUniqueId()) > 0) silenceVoice(p, true);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        // Only the attachment goes; the mute deadline stays in the map, so onJoin silences the
        // player again.
        PermissionAttachment a = voice.remove(id);
        if (a != null) a.remove();
    }

    /** Mute state: chat is blocked here, Simple Voice Chat is force-silenced through its permission.
     *  Returns the until-time, or 0; expired entries clear themselves on read. */
    public long muted(UUID id) {
        Long until = muted.get(id);
        if (until == null) return 0;
        // Example: until = now + 60000 returns that deadline; once now reaches it, the entry is
        // removed and 0 comes back, which is how callers see an ended mute.
        if (until <= System.currentTimeMillis()) {
            muted.remove(id);
            return 0;
        }
        return until;
    }

    void mute(UUID id, long until) {
        // A deadline not in the future, such as 0 from a command without "until", clears the mute.
        if (until > System.currentTimeMillis()) muted.put(id, until);
        else muted.remove(id);
        Player p = Bukkit.getPlayer(id);
        // Offline players have no attachment to change; their voice state is applied on the next
        // join.
        if (p != null) silenceVoice(p, until > System.currentTimeMillis());
    }

    /** One attachment per player, (re)created whenever we need to override the voicechat permission —
     *  so the plugin holds exactly our overrides and removing it restores the server's defaults. */
    private void silenceVoice(Player p, boolean silent) {
        // The old attachment is always dropped first, so re-silencing never stacks two, and
        // silent=false leaves none at all.
        PermissionAttachment a = voice.remove(p.getUniqueId());
        if (a != null) a.remove();
        if (!silent) return;
        PermissionAttachment fresh = p.addAttachment(plugin);
        // An explicit false on this attachment overrides what the server otherwise grants for
        // talking.
        fresh.setPermission(VOICE_SPEAK, false);
        voice.put(p.getUniqueId(), fresh);
    }

    private void expire() {
        // Iterates a copy because matching entries are removed mid-loop; only players holding an
        // attachment are checked, and muted(id) also prunes their expired deadline.
        for (UUID id : new ArrayList<>(voice.keySet())) {
            if (muted(id) == 0) {
                PermissionAttachment a = voice.remove(id);
                if (a != null) a.remove();
                Player p = Bukkit.getPlayer(id);
                // The player may have left since; the notice then goes nowhere, but the attachment
                // is still removed.
                if (p != null) p.sendActionBar(Component.text(
                        GameMessages.of(p).get("panel_unmuted"), NamedTextColor.GREEN));
            }
        }
    }

    /**
     * Runs first so later handlers already see the message cancelled; the event is asynchronous,
     * which the concurrent muted map allows reading from.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncChatEvent e) {
        long until = muted(e.getPlayer().getUniqueId());
        if (until == 0) return;
        e.setCancelled(true);
        Player p = e.getPlayer();
        GameMessages m = GameMessages.of(p);
        p.sendActionBar(Component.text(m.get("panel_muted_chat", time(until)), NamedTextColor.RED));
    }

    static String time(long at) {
        // Hour and minute in the Europe/Warsaw zone whatever the player's locale; used for mute
        // end times.
        return DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.of("Europe/Warsaw")).format(Instant.ofEpochMilli(at));
    }

    static String date(long at) {
        // Full day and time in the same zone; used for the end of a timed ban.
        return DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.of("Europe/Warsaw")).format(Instant.ofEpochMilli(at));
    }

    /** A short stable id for a station (base 36), assigned on first sight together with its start time.
     *  Games are weakly keyed, so an id goes away with its game. */
    synchronized String id(Game g) {
        // The first call for a game records its start time and takes the next number in base 36: 1
        // becomes "1", 10 becomes "a", 36 becomes "10".
        return ids.computeIfAbsent(g, k -> {
            started.put(k, System.currentTimeMillis());
            return Long.toString(nextId++, 36);
        });
    }

    synchronized long startedAt(Game g) {
        // Calling id(g) first makes sure a start time exists, so a game seen for the first time
        // here gets the current time.
        id(g);
        return started.getOrDefault(g, System.currentTimeMillis());
    }

    /** Resolve a panel game id back to the live station (null once it has ended). */
    Game game(String id) {
        // Linear scan over live games; id(g) assigns ids to games not listed yet, so an unknown id
        // never matches a newly created one.
        if (id == null || plugin.games() == null) return null;
        for (Game g : plugin.games().games())
            if (id.equals(id(g))) return g;
        return null;
    }

    /** What produced the session: private, test, tournament, ranked or casual. */
    static String kind(Game g) {
        Models.MatchRef ref = g.reportTo();
        // Order matters: a private match is "private" even with no report target, and a target
        // without the mm flag is "tournament".
        if (g.privateMatch() != null) return "private";
        if (ref == null) return "test";
        if (!ref.mm()) return "tournament";
        return g.ranked() ? "ranked" : "casual";
    }

    /** "Bed Wars Solo", "Duels <kit>", "The Bridge 2v2"-style labels — the team size is the game's
     *  largest team, at least 1. */
    static String modeLabel(Game g, GameMessages m) {
        // Starting at 1 makes no teams or empty teams count as Solo; teams of sizes 2 and 1 give
        // 2, "Duos"; anything above 3 is "Quad".
        int size = 1;
        for (List<UUID> t : g.teams) size = Math.max(size, t.size());
        String sz = switch (size) {
            case 1 -> "Solo";
            case 2 -> "Duos";
            case 3 -> "Trio";
            default -> "Quad";
        };
        return switch (g.kind()) {
            // The kit label is appended only for a DuelsGame that has a kit.
            case DUELS -> "Duels" + (g instanceof DuelsGame d && d.kit() != null ? " " + d.kit().label : "");
            // The size fills both sides, so teams of 2 give panel_vs with (2, 2).
            case BRIDGE -> "The Bridge " + m.get("panel_vs", size, size);
            case BEDWARS -> "Bed Wars " + sz;
            case SKYWARS -> "SkyWars " + sz;
            case FLAGWARS -> "Flag Wars " + m.get("panel_vs", size, size);
        };
    }

    /** The arena's Polish name, "?" when unknown. */
    static String mapName(Game g) {
        // Names always come from the pl-PL messages, whatever the viewer's language.
        String name = ProfileDraw.arenaName(
                GameMessages.of(Locale.forLanguageTag("pl-PL")), g.kind().id(), g.arenaId());
        return name == null ? "?" : name;
    }

    /** The live board for the panel: who is online (and in which game), which stations are running, and
     *  the host's own performance. Players in {@code skip} are left out. */
    JsonObject presenceExtras(Set<UUID> skip) {
        // Three arrays and objects go out: players (skip excluded), games with their team rosters,
        // and perf, plus the training flag.
        JsonObject out = new JsonObject();

        JsonArray players = new JsonArray();
        GameManager gm = plugin.games();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (skip.contains(p.getUniqueId())) continue;
            JsonObject o = new JsonObject();
            // Dashes are stripped to 32 hex characters; uuid() accepts this form back.
            o.addProperty("uuid", p.getUniqueId().toString().replace("-", ""));
            o.addProperty("name", p.getName());
            Game g = gm == null ? null : gm.gameOf(p.getUniqueId());
            // The game field is omitted for players not in a game, and gameOf is skipped entirely
            // when there is no game manager.
            if (g != null) o.addProperty("game", id(g));
            players.add(o);
        }
        out.add("players", players);

        // labels and map names are always sent in Polish
        JsonArray games = new JsonArray();
        GameMessages plMessages = GameMessages.of(Locale.forLanguageTag("pl-PL"));
        if (gm != null) for (Game g : gm.games()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", id(g));
            o.addProperty("mode", g.kind().id());
            // Labels and map names are cut to 40 characters with no ellipsis.
            o.addProperty("label", cut(modeLabel(g, plMessages), 40));
            o.addProperty("map", cut(mapName(g), 40));
            o.addProperty("kind", kind(g));
            o.addProperty("startedAt", startedAt(g));
            Models.MatchRef ref = g.reportTo();
            // A matchId is sent only for matchmaking games that have a match attached.
            if (ref != null && ref.mm() && ref.match() != null)
                o.addProperty("matchId", ref.match().id());

            JsonArray teams = new JsonArray();
            for (List<UUID> t : g.teams) {
                JsonArray team = new JsonArray();
                for (UUID id : t) team.add(id.toString().replace("-", ""));
                teams.add(team);
            }
            o.add("teams", teams);
            games.add(o);
        }
        out.add("games", games);

        JsonObject perf = new JsonObject();
        // Rounds to one decimal: 19.973 becomes 199.73, rounds to 200, and is sent as 20.0.
        perf.addProperty("tps", Math.round(tps() * 10) / 10.0);
        perf.addProperty("mspt", Math.round(mspt() * 10) / 10.0);
        Runtime rt = Runtime.getRuntime();
        // Used heap is total minus free, in whole MiB with the fraction dropped.
        perf.addProperty("heapMb", (int) ((rt.totalMemory() - rt.freeMemory()) / (1024 * 1024)));
        perf.addProperty("heapMaxMb", (int) (rt.maxMemory() / (1024 * 1024)));
        perf.addProperty("slots", Bukkit.getMaxPlayers());
        if (version != null) perf.addProperty("version", version);
        out.add("perf", perf);
        // whether this host runs training
        out.addProperty("training", plugin.service() != null && plugin.service().hostsTraining());
        return out;
    }

    static double tps() {
        // TPS is capped at 20, and any RuntimeException from the platform call reports a full 20
        // instead.
        try { return Math.min(20.0, Bukkit.getTPS()[0]); } catch (RuntimeException e) { return 20.0; }
    }

    /** Mean milliseconds per tick. */
    static double mspt() {
        // Falls back to 0 when the platform call throws.
        try { return Bukkit.getAverageTickTime(); } catch (RuntimeException e) { return 0.0; }
    }

    private static String cut(String s, int max) {
        return s.length() > max ? s.substring(0, max) : s;
    }

    /** Hash the code source we actually run from; null when it is not a regular file or can't be read. */
    private String jarHash() {
        try {
            // The plugin class's own code source; a directory or a non-file location gives null
            // rather than a hash.
            CodeSource src = plugin.getClass().getProtectionDomain().getCodeSource();
            if (src == null) return null;
            Path path = Path.of(src.getLocation().toURI());
            if (!Files.isRegularFile(path)) return null;
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(Files.readAllBytes(path));
            StringBuilder b = new StringBuilder();
            // Six bytes make twelve lowercase hex characters.
            for (int i = 0; i < 6; i++) b.append(String.format("%02x", hash[i]));
            return b.toString();
        } catch (Exception e) {
            return null;
        }
    }

    String version() {
        return version;
    }

    /** Apply commands the panel wants done to players here. De-duplicated by command id. */
    public void deliver(Collection<JsonObject> commands) {
        // Commands run in collection order, each through apply's duplicate check.
        for (JsonObject c : commands) apply(c);
    }

    void apply(JsonObject c) {
        if (c == null) return;
        String id = str(c, "id");
        if (id != null) {
            // A repeated id stops here; commands without an id are never de-duplicated.
            if (!done.add(id)) return;
            // With 501 ids stored, the oldest one is removed, bringing the set back to 500.
            if (done.size() > MAX_DONE) {
                Iterator<String> it = done.iterator();
                it.next();
                it.remove();
            }
        }
        String kind = str(c, "kind");
        // The id is already recorded at this point, so a command without a kind still uses up its
        // id.
        if (kind == null) return;
        switch (kind) {
            case "warn" -> onPlayer(c, p -> {
                GameMessages m = GameMessages.of(p);
                p.showTitle(Title.title(
                        Component.text(m.get("panel_warn_title"), NamedTextColor.GOLD),
                        Component.text(reasonText(c, m), NamedTextColor.WHITE),
                        Title.Times.times(Duration.ofMillis(300), Duration.ofSeconds(5), Duration.ofMillis(600))));
                p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1, 0.6f);
            });
            case "mute" -> {
                // The mute is recorded even for an offline target, while the title needs them
                // online; a missing until unmutes without any title.
                UUID to = uuid(str(c, "to"));
                long until = c.has("until") ? c.get("until").getAsLong() : 0;
                if (to != null) mute(to, until);
                if (until > System.currentTimeMillis()) onPlayer(c, p -> {
                    GameMessages m = GameMessages.of(p);
                    p.showTitle(Title.title(
                            Component.text(m.get("panel_mute_title", time(until)), NamedTextColor.GOLD),
                            Component.text(reasonText(c, m), NamedTextColor.WHITE),
                            Title.Times.times(Duration.ofMillis(300), Duration.ofSeconds(4), Duration.ofMillis(600))));
                });
            }
            case "kick" -> onPlayer(c, p -> {
                GameMessages m = GameMessages.of(p);
                p.kick(Component.text(m.get("panel_kicked"), NamedTextColor.GOLD).appendNewline()
                        .append(Component.text(reasonText(c, m), NamedTextColor.WHITE)));
            });
            // Only an online target is kicked; until above 0 shows the end date, anything else the
            // permanent text.
            case "ban" -> onPlayer(c, p -> {
                GameMessages m = GameMessages.of(p);
                long until = c.has("until") ? c.get("until").getAsLong() : 0;
                String head = until > 0 ? m.get("panel_banned_until", date(until)) : m.get("panel_banned_perm");
                p.kick(Component.text(head, NamedTextColor.RED).appendNewline()
                        .append(Component.text(reasonText(c, m), NamedTextColor.WHITE)).appendNewline()
                        .append(Component.text(m.get("panel_banned_appeal"), NamedTextColor.GRAY)));
            });
            case "stop" -> {
                // The id is resolved among live games, so a finished game is ignored.
                Game g = game(str(c, "game"));
                if (g == null) return;                 // unknown or already finished game
                // keep the auto-pilot away from this match for 15 minutes
                Models.MatchRef ref = g.reportTo();
                // 15 * 60000 ms is 900000 ms, about 15 minutes, for matchmaking games only.
                if (ref != null && ref.mm() && ref.match() != null && plugin.autoPilot() != null)
                    plugin.autoPilot().ignore(ref.match().id(), 15 * 60_000L);
                String reason = str(c, "text");
                // abort receives a function of the message set, so each player reads the notice in
                // their own language; a missing reason becomes an empty string.
                g.abort(m -> m.get("panel_match_stopped", reason == null ? "" : reason));
            }
            case "announce" -> announce(c);
            case "notice" -> onPlayer(c, p -> {
                GameMessages m = GameMessages.of(p);
                // A missing template becomes "null" and, like any unknown template, falls to the
                // ban-request text.
                String key = switch (String.valueOf(str(c, "template"))) {
                    case "ban_approved" -> "panel_notice_ban_approved";
                    case "ban_rejected" -> "panel_notice_ban_rejected";
                    case "void_request" -> "panel_notice_void_request";
                    case "void_approved" -> "panel_notice_void_approved";
                    case "void_rejected" -> "panel_notice_void_rejected";
                    default -> "panel_notice_ban_request";
                };
                p.sendActionBar(Component.text(
                        m.get(key, String.valueOf(str(c, "text")), String.valueOf(str(c, "by"))),
                        NamedTextColor.GOLD));
                p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.7f, 1.4f);
            });
            default -> {}
        }
    }

    private void announce(JsonObject c) {
        // "matches" reaches only players in a game, "stations" only those outside one; any other
        // value, missing included, reaches everyone.
        String audience = String.valueOf(str(c, "audience"));
        GameManager gm = plugin.games();
        for (Player p : Bukkit.getOnlinePlayers()) {
            boolean inGame = gm != null && gm.gameOf(p.getUniqueId()) != null;
            if ("matches".equals(audience) && !inGame) continue;
            if ("stations".equals(audience) && inGame) continue;
            showAnnouncement(p, str(c, "template"), str(c, "text"),
                    c.has("seconds") ? c.get("seconds").getAsInt() : 10);
        }
    }

    static void showAnnouncement(Player p, String template, String text, int seconds) {
        GameMessages m = GameMessages.of(p);
        // A null template counts as custom; restart ignores text, tournament embeds it, and custom
        // shows it as is.
        String body = switch (template == null ? "custom" : template) {
            case "restart" -> m.get("panel_ann_restart_text");
            case "tournament" -> m.get("panel_ann_tournament_text", text == null ? "" : text);
            default -> text == null ? "" : text;
        };
        Component main;
        Component sub;
        // Short bodies of up to 24 characters become the big title with a "from" line; longer ones
        // move to the subtitle under a generic heading.
        if (body.length() <= 24) { main = Component.text(body, TextColor.color(0xFBBF24)); sub = Component.text(m.get("panel_ann_from"), NamedTextColor.GRAY); }
        else { main = Component.text(m.get("panel_ann_title"), TextColor.color(0xFBBF24)); sub = Component.text(body, NamedTextColor.WHITE); }
        // The stay time is at least 3 seconds, so seconds = 1 still shows for 3.
        p.showTitle(Title.title(main, sub,
                Title.Times.times(Duration.ofMillis(400), Duration.ofSeconds(Math.max(3, seconds)), Duration.ofMillis(800))));
        p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, 0.8f, 1.2f);
    }

    static String reasonText(JsonObject c, GameMessages m) {
        String reason = str(c, "reason");
        // A reason code with a localized key wins; "other" or an unknown code falls back to the
        // free text, and then to "".
        if (reason != null && !"other".equals(reason) && m.has("panel_reason_" + reason))
            return m.get("panel_reason_" + reason);
        String text = str(c, "text");
        return text == null ? "" : text;
    }

    private void onPlayer(JsonObject c, Consumer<Player> run) {
        // The target must be online on this server, otherwise the action is skipped without
        // notice.
        UUID to = uuid(str(c, "to"));
        Player p = to == null ? null : Bukkit.getPlayer(to);
        if (p != null) run.accept(p);
    }

    static String str(JsonObject o, String key) {
        // Missing keys and JSON nulls both come back as null.
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    static UUID uuid(String hex) {
        if (hex == null) return null;
        // Dashed and undashed input are both accepted; the regex restores the 8-4-4-4-12 layout,
        // and non-hex characters make fromString throw, which returns null.
        String s = hex.replace("-", "");
        if (s.length() != 32) return null;
        try {
            return UUID.fromString(s.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5"));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
