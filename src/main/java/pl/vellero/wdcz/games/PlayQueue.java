/*
 * Runs match search for players standing at a training station. A repeating main-thread tick polls
 * the remote service for the queue states of on-station players, and apply() turns each state
 * change (idle, searching, ready, matched) into titles, sounds, boss bars and menu refreshes.
 * Joining, leaving and shift-to-confirm each send one request on an async task and hop back to the
 * main thread with runTask before touching players or the per-player maps. The nether star, the
 * command and the menus all lead into use(), join() and leave(). On arriving at the station a
 * player may also get an after-match panel, once per match.
 */
package pl.vellero.wdcz.games;

import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

import pl.vellero.wdcz.ApiClient;
import pl.vellero.wdcz.ApiException;
import pl.vellero.wdcz.Messages;
import pl.vellero.wdcz.WdczPlugin;

/**
 * Szukanie meczu na stacji: menu trybów, kolejka z paskiem, potwierdzenie
 * shiftem i panel po meczu.
 */
public final class PlayQueue implements Listener, CommandExecutor {

    /** Tryby wybierane w menu na stanowisku. */
    static final List<String> TILES = List.of("duels", "bridge", "bedwars", "skywars", "flagwars");

    /**
     * Interval between full polls that ask about every on-station player. Between them, tick()
     * only asks about players who are queued or have the menu open. Setting lastFull to 0 makes
     * the next tick a full poll.
     */
    private static final long FULL_MS = 5000;

    /** Jak długo po własnym wyjściu z kolejki nie pokazujemy komunikatów o jej zatrzymaniu. */
    private static final long LEAVE_QUIET_MS = 10_000;

    private final WdczPlugin plugin;
    private final TrainingMode training;

    /**
     * Last known queue state per player. A missing entry reads as IDLE_STATE through state(), so
     * callers never see null.
     */
    private final Map<UUID, ApiClient.PlayState> states = new HashMap<>();
    /**
     * One boss bar per player, created once by show() and then updated in place. It is dropped by
     * hideBar(), stop() or quit.
     */
    private final Map<UUID, BossBar> bars = new HashMap<>();
    /** Wybór w menu: który tryb zostanie zgłoszony (domyślnie duels). */
    private final Map<UUID, String> chosen = new HashMap<>();
    /** Wybrane zestawy Duels. Brak wpisu = wszystkie. */
    private final Map<UUID, EnumSet<DuelsKit>> kits = new HashMap<>();
    /** Gracze, dla których już raz pobrano zestawy z konta. */
    private final java.util.Set<UUID> kitsLoaded = new java.util.HashSet<>();
    /** Kiedy gracz ostatnio sam wyszedł z kolejki. */
    private final Map<UUID, Long> leftAt = new HashMap<>();
    /** (mecz, gracz), dla których panel po meczu już się pokazał. */
    private final Set<String> shownAfter = new HashSet<>();

    /**
     * Per-mode counters from the latest poll, replaced as a whole list by the async poll. It is
     * volatile so the main thread sees the new list; count() scans it by mode name.
     */
    private volatile List<ApiClient.PlayCount> counts = List.of();
    /** Tryby betowe przyznane graczowi. */
    private final Map<UUID, Set<String>> betaAccess = new HashMap<>();
    /** Żeby kolejne ticki nie wysyłały zapytań, póki poprzednie trwa. */
    private volatile boolean busy;
    /**
     * Start time of the last full poll. Zero forces the next tick to poll everyone.
     */
    private long lastFull;
    private BukkitTask task;

    PlayQueue(WdczPlugin plugin, TrainingMode training) {
        this.plugin = plugin;
        this.training = training;
    }

    /**
     * First tick after 40 server ticks, then every 20 ticks, roughly once a second at normal tick
     * rate.
     */
    void start() {
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 40, 20);
    }

    /**
     * Cancels polling and hides the bars of players still online. Stored states and choices are
     * kept.
     */
    void stop() {
        if (task != null) task.cancel();
        // Zdejmij wszystkim paski.
        for (Map.Entry<UUID, BossBar> e : bars.entrySet()) {
            Player p = Bukkit.getPlayer(e.getKey());
            if (p != null) p.hideBossBar(e.getValue());
        }
        bars.clear();
    }

    WdczPlugin plugin() {
        return plugin;
    }

    TrainingMode training() {
        return training;
    }

    private static GameMessages lang(Player p) {
        return GameMessages.of(p);
    }

    ApiClient.PlayState state(UUID id) {
        return states.getOrDefault(id, ApiClient.PlayState.IDLE_STATE);
    }

    String chosen(UUID id) {
        return chosen.getOrDefault(id, "duels");
    }

    /**
     * Names outside TILES are ignored, so the previous choice stays.
     */
    void choose(UUID id, String tile) {
        if (TILES.contains(tile)) chosen.put(id, tile);
    }

    /** Zestawy Duels gracza. Domyślnie wszystkie. */
    Set<DuelsKit> kits(UUID id) {
        // Returns a copy, so callers can change the result without touching the stored selection.
        EnumSet<DuelsKit> set = kits.get(id);
        return set == null ? EnumSet.allOf(DuelsKit.class) : EnumSet.copyOf(set);
    }

    /** Raz na gracza pobiera zapamiętane zestawy z konta; nie nadpisuje
     *  wyboru zrobionego w międzyczasie na stacji. */
    void loadKits(Player p) {
        UUID id = p.getUniqueId();
        // kitsLoaded.add returns false for a player already marked. The fetch therefore runs at
        // most once per player until quit, and a failed fetch is not retried.
        if (!plugin.keyConfigured() || !kitsLoaded.add(id)) return;
        // The service identifies players by UUID without dashes; the same form is built everywhere
        // in this class.
        String uuid = id.toString().replace("-", "");
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            List<String> got;
            try {
                got = plugin.service().duelsKitsPref(uuid);
            } catch (ApiException | RuntimeException e) {
                plugin.getLogger().fine("Zestawy Duels z konta: " + e.getMessage());
                return;
            }
            if (got == null) return;
            // Back on the main thread before touching kits or the open inventory.
            Bukkit.getScheduler().runTask(plugin, () -> {
                EnumSet<DuelsKit> set = EnumSet.noneOf(DuelsKit.class);
                for (String k : got) {
                    // Ids that DuelsKit.parse does not recognise are skipped.
                    DuelsKit kit = DuelsKit.parse(k);
                    if (kit != null) set.add(kit);
                }
                // An empty account list keeps the default of all kits. An existing entry means the
                // player already toggled at the station, and that choice wins over the account.
                if (set.isEmpty() || kits.containsKey(id)) return;
                kits.put(id, set);
                // The player may have closed the menu or left while the fetch ran, so refresh only
                // a PlayMenu that is still open.
                if (p.isOnline()
                        && p.getOpenInventory().getTopInventory().getHolder(false) instanceof PlayMenu menu) {
                    menu.refresh(p);
                }
            });
        });
    }

    /** Klik w checkbox: dopisuje/skreśla zestaw. Zwraca false przy ostatnim
     *  zaznaczonym – zostaje co najmniej jeden. Zapis na koncie idzie w tle,
     *  błąd jest tylko logowany. */
    boolean toggleKit(Player p, DuelsKit kit) {
        UUID id = p.getUniqueId();
        // Work on a copy and store it afterwards. Example: with {A, B}, clicking A leaves {B};
        // clicking B then returns false and {B} stays.
        EnumSet<DuelsKit> set = EnumSet.copyOf(kits(id));
        if (set.contains(kit)) {
            if (set.size() == 1) return false;
            set.remove(kit);
        } else {
            set.add(kit);
        }
        kits.put(id, set);
        // The local selection is stored before the save, so it stands even if the account save
        // fails.
        if (plugin != null && plugin.keyConfigured()) {
            String uuid = id.toString().replace("-", "");
            // Ids are captured here, so the background save does not read the map from another
            // thread.
            List<String> ids = set.stream().map(k -> k.id).toList();
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    plugin.service().putDuelsKits(uuid, ids);
                } catch (ApiException | RuntimeException e) {
                    plugin.getLogger().fine("Zapis zestawów Duels na koncie: " + e.getMessage());
                }
            });
        }
        return true;
    }

    /** Lista id zestawów do zgłoszenia. */
    private List<String> kitsToSend(UUID id) {
        return kits(id).stream().map(k -> k.id).toList();
    }

    /** Nazwa trybu w API; równa nazwie kafla. */
    static String apiMode(String tile) {
        return tile;
    }

    /**
     * Modes absent from the latest poll get a default entry built from fixed values instead of
     * null.
     */
    ApiClient.PlayCount count(String mode) {
        String api = apiMode(mode);
        for (ApiClient.PlayCount c : counts) if (c.mode().equals(api)) return c;
        return new ApiClient.PlayCount(api, 0, 0, -1, false, false);
    }

    void counts(List<ApiClient.PlayCount> next) {
        // Stores an immutable snapshot, so later changes to the caller's list are not seen.
        counts = List.copyOf(next);
    }

    /**
     * Ustaw przyznane tryby betowe gracza. Zwraca true, gdy coś się faktycznie
     * zmieniło.
     */
    boolean betaAccess(UUID id, Set<String> modes) {
        // Null and empty both become an empty set, and an empty set removes the entry. Example:
        // prev {bedwars}, modes null gives next empty, the entry is removed and true is returned.
        Set<String> next = modes == null || modes.isEmpty() ? Set.of() : Set.copyOf(modes);
        Set<String> prev = betaAccess.getOrDefault(id, Set.of());
        if (next.isEmpty()) betaAccess.remove(id); else betaAccess.put(id, next);
        return !prev.equals(next);
    }

    /** Czy ten gracz ma przyznaną betę do trybu. */
    boolean betaFor(UUID id, String tile) {
        // Needs both the mode flagged as beta in the counters and the mode in the player's granted
        // set.
        return count(tile).beta() && betaAccess.getOrDefault(id, Set.of()).contains(apiMode(tile));
    }

    /** Czy tryb jest wyłączony, a gracz nie ma do niego bety. */
    boolean offFor(UUID id, String tile) {
        return count(tile).off() && !betaFor(id, tile);
    }

    /** Największa ekipa, z jaką można zgłosić tryb. */
    static int maxCrew(String tile) {
        // Team modes take up to 4 players; duels, bridge and any unknown tile take 1.
        return switch (tile) {
            case "bedwars", "skywars", "flagwars" -> 4;
            default -> 1;
        };
    }

    /** Czy zgłoszenie idzie razem z ekipą. */
    static boolean withCrew(String tile, int crewSize, boolean guest) {
        // Example: bedwars with a host and two mates gives true; duels with the same crew gives
        // false because its limit is 1. Guests never queue with the crew.
        return maxCrew(tile) > 1 && crewSize >= 2 && !guest;
    }

    static String bedTile(String mode, int crew) {
        // SkyWars: under 2 keeps the mode, 2 and 3 get their own tiles, 4 or more give skyquad.
        if ("skywars".equals(mode)) return crew < 2 ? mode : crew == 2 ? "skyduo" : crew == 3 ? "skytrio" : "skyquad";
        // BedWars follows the same pattern with bed tiles, and crew 5 still gives bedquad. Every
        // other mode, and any crew under 2, returns the mode unchanged.
        return "bedwars".equals(mode) && crew >= 2 ? crew == 2 ? "bedduo" : crew == 3 ? "bedtrio" : "bedquad" : mode;
    }

    /** Nazwa trybu w języku gracza. */
    static String modeName(GameMessages m, String mode) {
        // A null mode falls back to the duels name.
        return m.get("play_mode_" + (mode == null ? "duels" : mode));
    }

    static String modeName(GameMessages m, String mode, int crew) {
        // SkyWars pairs get a fixed " Duo" suffix instead of the size message.
        if ("skywars".equals(mode) && crew == 2) return modeName(m, mode) + " Duo";
        // BedWars from 2 and SkyWars from 3 up to 4 append the play_size_N text; any other crew
        // shows the plain name.
        return ("bedwars".equals(mode) || "skywars".equals(mode)) && crew >= 2 && crew <= 4
                ? modeName(m, mode) + " " + m.get("play_size_" + crew) : modeName(m, mode);
    }

    // --- tablica stanu ---------------------------------------------------------

    private void tick() {
        // Bars are redrawn every tick, even without a key or while a request is pending, so the
        // search clock keeps counting between polls.
        for (Player p : Bukkit.getOnlinePlayers()) bar(p);

        // busy stays set while a request is in flight, so slow responses never overlap.
        if (!plugin.keyConfigured() || busy) return;
        long now = System.currentTimeMillis();
        boolean full = now - lastFull >= FULL_MS;
        // Pytamy tylko o graczy na stacji: pełne odpytanie co FULL_MS,
        // częściej tylko szukających albo z otwartym menu.
        Map<String, UUID> ask = new HashMap<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            UUID id = p.getUniqueId();
            if (!training.here(id)) continue;
            // Queued players and players looking at the menu are asked about every tick; others
            // only in full polls.
            boolean watching = state(id).busy() || p.getOpenInventory()
                    .getTopInventory().getHolder(false) instanceof PlayMenu;
            if (!full && !watching) continue;
            // The dashless id is the key, so entries in the response can be matched back to the
            // player's UUID.
            ask.put(id.toString().replace("-", ""), id);
        }
        if (ask.isEmpty()) return;
        // lastFull moves only when a request is actually sent. An empty station therefore keeps
        // the next tick full.
        if (full) lastFull = now;
        busy = true;
        // Copied for the async task; the response is still matched through ask.
        List<String> uuids = List.copyOf(ask.keySet());
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                ApiClient.PlayStates got = plugin.service().playStates(uuids);
                counts = got.counts();
                Bukkit.getScheduler().runTask(plugin, () -> {
                    for (Map.Entry<String, UUID> entry : ask.entrySet()) {
                        Player target = Bukkit.getPlayer(entry.getValue());
                        // Gracz mógł w międzyczasie wyjść albo zejść ze stacji.
                        if (target == null || !training.here(entry.getValue())) continue;
                        // A player missing from the beta map gets null, which betaAccess() treats
                        // as no access.
                        boolean betaChanged = betaAccess(entry.getValue(), got.beta().get(entry.getKey()));
                        ApiClient.PlayState prev = state(entry.getValue());
                        // A player missing from the response is treated as idle.
                        ApiClient.PlayState next = got.states()
                                .getOrDefault(entry.getKey(), ApiClient.PlayState.IDLE_STATE);
                        apply(target, next);
                        // apply() odświeża menu tylko przy zmianie stanu, więc
                        // samą zmianę bety trzeba odświeżyć tutaj.
                        if (betaChanged && prev.state().equals(next.state())
                                && target.getOpenInventory().getTopInventory().getHolder(false)
                                        instanceof PlayMenu menu) {
                            menu.refresh(target);
                        }
                    }
                });
            } catch (ApiException | RuntimeException e) {
                plugin.getLogger().fine("Kolejka meczów – stan: " + e.getMessage());
            } finally {
                // Cleared whether the request succeeded or failed, so the next tick can poll
                // again.
                busy = false;
            }
        });
    }

    /**
     * Przyjmuje nowy stan gracza: tytuły, dźwięki, pasek i odświeżenie menu.
     */
    void apply(Player p, ApiClient.PlayState next) {
        UUID id = p.getUniqueId();
        // prev must be read before the overwrite: every message below depends on the transition
        // from was to now.
        ApiClient.PlayState prev = state(id);
        // Stored before any feedback, so refreshed menus and bars read the new state.
        states.put(id, next);
        GameMessages m = lang(p);
        String was = prev.state();
        String now = next.state();
        // Ready: the first time, close any screen and show a title that stays for the remaining
        // confirm time, at least one second. Example: leftMs 8000 stays 8 s, while leftMs 200
        // stays 1 s.
        if (now.equals("ready")) {
            if (!was.equals("ready")) {
                p.closeInventory();
                p.showTitle(Title.title(
                        Component.text(m.get("play_found"), ConsoleUi.CYAN),
                        Component.text(m.get("play_found_ranked",
                                modeName(m, next.mode()), opponent(m, next)), NamedTextColor.GRAY),
                        Title.Times.times(Duration.ofMillis(150), Duration.ofMillis(Math.max(1000L, next.leftMs())),
                                Duration.ofMillis(300))));
                p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1.6f);
            }
            readyBar(p, next);
        } else if (now.equals("matched")) {
            if (!was.equals("matched")) {
                hideBar(p);
                p.closeInventory();
                p.showTitle(next.priv() ? Title.title(
                                Component.text(m.get("priv_found"), ConsoleUi.CYAN),
                                Component.text(m.get(next.spectator() ? "priv_found_spect" : "priv_found_play",
                                        modeName(m, next.mode())), NamedTextColor.GRAY))
                        : Title.title(Component.text(m.get("play_found"), ConsoleUi.CYAN),
                                Component.text(matchedLine(m, next), NamedTextColor.GRAY)));
                p.sendActionBar(Component.text(m.get("play_flying"), NamedTextColor.GREEN));
                p.playSound(p.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 0.7f, 1.4f);
                training.nudge();
            }
        } else if (now.equals("searching")) {
            if (was.equals("ready")) {
                // Z ready prosto do kolejki = start przepadł. Dlaczego – mówi confirmed.
                p.sendActionBar(Component.text(m.get(prev.confirmed()
                        ? "play_peer_missed" : "play_check_void"), NamedTextColor.YELLOW));
                p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.8f, 1.2f);
            } else if (!was.equals("searching") && next.crew() > 1 && !recentlyLeft(id)) {
                p.sendActionBar(Component.text(
                        m.get("play_crew_search", modeName(m, next.mode(), next.crew())), ConsoleUi.CYAN));
            }
            searchBar(p, next);
        } else {
            // Any other state, including idle: the bar is removed.
            hideBar(p);
            if (was.equals("ready") && !prev.confirmed()) { // przegapiony shift
                p.showTitle(Title.title(
                        Component.text(m.get("play_missed"), NamedTextColor.RED),
                        Component.text(m.get("play_missed_sub"), NamedTextColor.GRAY)));
                p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 0.6f);
            } else if ((was.equals("searching") || was.equals("ready")) && !recentlyLeft(id)) {
                p.sendActionBar(Component.text(
                        m.get(prev.crew() > 1 ? "play_crew_stopped" : "play_stopped"), NamedTextColor.YELLOW));
            }
        }
        // Otwarte menu odświeżamy przy zmianie stanu albo gdy jest nieaktualne.
        if (p.getOpenInventory().getTopInventory().getHolder(false) instanceof PlayMenu menu) {
            // An unchanged state still refreshes a menu that reports itself stale.
            if (!was.equals(now)) menu.refresh(p);
            else if (menu.stale()) menu.refresh(p);
        }
    }

    /**
     * Wymusza pełne odpytanie przy najbliższym ticku.
     */
    void nudgeStates() {
        // Same effect as the lastFull = 0 lines elsewhere: the next tick polls everyone.
        lastFull = 0;
    }

    /** Czy gracz przed chwilą sam wyszedł z kolejki – patrz [leftAt]. */
    private boolean recentlyLeft(UUID id) {
        Long at = leftAt.get(id);
        // Example: left at t, checked at t + 4000 gives true; at t + 10000 gives false.
        return at != null && System.currentTimeMillis() - at < LEAVE_QUIET_MS;
    }

    private static String opponent(GameMessages m, ApiClient.PlayState s) {
        // A missing opponent shows "?", and the rank is added in parentheses only when known.
        if (s.opponent() == null) return "?";
        return s.opponentRank() == null ? s.opponent() : s.opponent() + " (" + s.opponentRank() + ")";
    }

    /** Opis znalezionego meczu: przeciwnicy albo liczba drużyn, w Duels
     *  dodatkowo zestaw. */
    static String matchedLine(GameMessages m, ApiClient.PlayState s) {
        // More than two teams: show the number of other teams, plus own teammates when the team
        // list is not empty. Example: teams 4 gives 3.
        if (s.teams() > 2)
            return s.team().isEmpty()
                    ? m.get("play_vs_teams", s.teams() - 1)
                    : m.get("play_with_vs_teams", String.join(", ", s.team()), s.teams() - 1);
        String vs = m.get("play_vs", s.opponents().isEmpty() ? "?" :
                String.join(", ", s.opponents()));
        // The kit label is added only in Duels and only when the kit id parses.
        DuelsKit kit = "duels".equals(s.mode()) ? DuelsKit.parse(s.kit()) : null;
        return kit == null ? vs : vs + "  ·  " + kit.label;
    }

    private void bar(Player p) {
        ApiClient.PlayState s = state(p.getUniqueId());
        // Paski są tylko na stacji.
        if (!training.here(p.getUniqueId())) { hideBar(p); return; }
        // Only the search bar is redrawn per tick; the ready bar changes only through apply().
        if (s.state().equals("searching")) searchBar(p, s);
    }

    static String clock(long seconds) {
        // Negative values show as 0:00. Example: 75 gives "1:15" and 5 gives "0:05".
        long s = Math.max(0, seconds);
        return (s / 60) + ":" + (s % 60 < 10 ? "0" : "") + (s % 60);
    }

    private void searchBar(Player p, ApiClient.PlayState s) {
        GameMessages m = lang(p);
        long now = System.currentTimeMillis();
        long sec = (now - s.since()) / 1000;
        // Read at each redraw, so the number moves while the player waits.
        int queued = count(s.mode()).searching(); // na żywo – nie z chwili wejścia
        Component text = Component.text(m.get("play_bar_search", modeName(m, s.mode(), s.crew())), NamedTextColor.WHITE)
                .append(Component.text("  ·  " + clock(sec), ConsoleUi.CYAN));
        // Once the server knows the start time, a green countdown with the lineup replaces the
        // queue count.
        if (s.startKnown()) {
            text = text.append(Component.text("  ·  " + m.get("play_bar_start", clock(startSeconds(s, now)), lineup(m, s)),
                    NamedTextColor.GREEN));
        } else {
            text = text.append(Component.text("  ·  " + m.get("play_bar_queue", queued), ConsoleUi.MUTED));
        }
        // The bar fills over 10 seconds and restarts. Example: sec 7 gives 0.7 and sec 10 gives 0.
        show(p, text, (sec % 10) / 10f,
                s.startKnown() ? BossBar.Color.GREEN : BossBar.Color.BLUE, BossBar.Overlay.PROGRESS);
    }

    /** Sekundy do startu, zaokrąglone w górę. */
    static long startSeconds(ApiClient.PlayState s, long now) { return startSeconds(s.startAt(), now); }

    static long startSeconds(long startAt, long now) {
        // Rounded up: 1500 ms gives 2 and 1000 ms gives 1. A past start gives 0, because small
        // negatives truncate to 0 and max catches the rest.
        return Math.max(0, (startAt - now + 999) / 1000);
    }

    /** Skład startu: liczba graczy, dwie drużyny naprzeciw albo liczba drużyn. */
    static String lineup(GameMessages m, ApiClient.PlayState s) { return lineup(m, s.startTeams(), s.startTeamSize()); }

    /** To samo z gołych liczb; liczba drużyn z polską odmianą (2–4 / 5+). */
    static String lineup(GameMessages m, int n, int size) {
        // Size 1 or less counts single players, and exactly two teams show size against size.
        if (size <= 1)
            return m.get("play_start_players", n);
        if (n == 2)
            return m.get("play_start_vs", size, size);
        // Polish plural rule: numbers ending in 2–4 use the "few" form, except 12–14. Example: 3
        // and 22 are few; 5 and 13 are many.
        boolean few = n % 10 >= 2 && n % 10 <= 4 && !(n % 100 >= 12 && n % 100 <= 14);
        return m.get(few ? "play_start_teams" : "play_start_teams_many", n);
    }

    /** Czas i skład startu; bez spacji, gdy nie mieści się w 16 znakach. */
    static String startValue(GameMessages m, ApiClient.PlayState s, long now) { return startValue(m, s.startAt(), s.startTeams(), s.startTeamSize(), now); }

    static String startValue(GameMessages m, ApiClient.PlayCount c, long now) { return startValue(m, c.startAt(), c.startTeams(), c.startTeamSize(), now); }

    static String startValue(GameMessages m, long startAt, int teams, int size, long now) {
        String time = clock(startSeconds(startAt, now));
        String who = lineup(m, teams, size);
        String value = time + " · " + who;
        // Dropping the spaces around the dot saves two characters when the value is longer than
        // 16.
        return value.length() <= 16 ? value : time + "·" + who;
    }

    private void readyBar(Player p, ApiClient.PlayState s) {
        GameMessages m = lang(p);
        // Remaining milliseconds are rounded up to whole seconds, so 1 ms still shows 1 s.
        long left = (s.leftMs() + 999) / 1000;
        Component text;
        // After confirming, the bar shows the player's own ready mark and whether the opponent has
        // confirmed. Before that, it shows the shift prompt with a countdown.
        if (s.confirmed()) {
            text = Component.text("✔ " + m.get("play_you_ready"), NamedTextColor.GREEN)
                    .append(Component.text("  ·  " + (s.peerConfirmed() ? "✔ " : "… ")
                            + (s.opponent() == null ? "?" : s.opponent()) + " – "
                            + m.get(s.peerConfirmed() ? "play_peer_ready" : "play_peer_wait"), ConsoleUi.MUTED));
        } else {
            text = Component.text(m.get("play_shift"), NamedTextColor.YELLOW).decorate(TextDecoration.BOLD)
                    .append(Component.text("  ·  " + left + " s", NamedTextColor.WHITE));
        }
        // A full bar means 10 s or more left. Example: 4000 ms gives 0.4 on the ten-notch overlay.
        show(p, text, Math.min(1f, s.leftMs() / 10000f),
                s.confirmed() ? BossBar.Color.GREEN : BossBar.Color.YELLOW, BossBar.Overlay.NOTCHED_10);
        // Repeated on every apply while unconfirmed, so the prompt stays on screen.
        if (!s.confirmed()) p.sendActionBar(Component.text(m.get("play_shift"), NamedTextColor.YELLOW));
    }

    private void show(Player p, Component text, float progress, BossBar.Color color, BossBar.Overlay overlay) {
        BossBar bar = bars.get(p.getUniqueId());
        // Clamped because Adventure rejects progress outside 0..1.
        float value = Math.max(0f, Math.min(1f, progress));
        if (bar == null) {
            bar = BossBar.bossBar(text, value, color, overlay);
            bars.put(p.getUniqueId(), bar);
            p.showBossBar(bar);
        } else {
            bar.name(text);
            bar.progress(value);
            bar.color(color);
            bar.overlay(overlay);
        }
    }

    private void hideBar(Player p) {
        BossBar bar = bars.remove(p.getUniqueId());
        if (bar != null) p.hideBossBar(bar);
    }

    // --- zachowania ------------------------------------------------------------

    /** Nether star / komenda: zależnie od stanu wyjście z kolejki, przypomnienie albo menu. */
    void use(Player p) {
        // What the item or a bare command does follows the current state: searching leaves the
        // queue, ready and matched only remind, anything else opens the menu.
        ApiClient.PlayState s = state(p.getUniqueId());
        GameMessages m = lang(p);
        switch (s.state()) {
            case "searching" -> leave(p);
            case "ready" -> p.sendActionBar(Component.text(m.get("play_shift"), NamedTextColor.YELLOW));
            case "matched" -> p.sendActionBar(Component.text(m.get("play_flying"), NamedTextColor.GREEN));
            default -> open(p);
        }
    }

    void openCrew(Player p) {
        training.guests().openCrew(p);
    }

    void open(Player p) {
        // The resource pack flag is handed to the menu.
        boolean pack = plugin.resourcePacks() != null
                && plugin.resourcePacks().hasPack(p.getUniqueId());
        p.openInventory(new PlayMenu(this, training.crew(), p, pack).getInventory());
        loadKits(p); // raz na gracza
        training.steps().done(p, "play");
        lastFull = 0; // menu chce liczników od ręki, nie za sekundę
    }

    void join(Player p, String tile) {
        GameMessages m = lang(p);
        UUID id = p.getUniqueId();
        StationCrew crew = training.crew();
        List<String> mates = new ArrayList<>();
        // Crew rules apply only to team modes, so a crew member can still queue a solo mode alone.
        if (maxCrew(tile) > 1) {
            List<UUID> members = crew.members(id);
            if (members.size() > 1 && crew.isGuest(id)) { // zgłasza tylko gospodarz ekipy
                refuse(p, m.get("play_err_not_host")); return;
            }
            // A crew larger than the tile allows is refused before any request is sent.
            if (members.size() > maxCrew(tile)) {
                refuse(p, m.get(members.size() > 4 ? "play_err_crew_private" : "play_err_crew_size")); return;
            }
            // Only the host submits, and the host is not listed among the mates.
            if (withCrew(tile, members.size(), false))
                for (UUID u : members) if (!u.equals(id)) mates.add(u.toString().replace("-", ""));
        }
        String uuid = id.toString().replace("-", "");
        String mode = apiMode(tile);
        // Zestawy tylko dla Duels.
        List<String> kitIds = tile.equals("duels") ? kitsToSend(id) : null;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            ApiClient.PlayJoin res;
            try {
                res = plugin.service().playJoin(uuid, mode, mates, kitIds);
            } catch (ApiException | RuntimeException e) {
                // A failed request is reported on the main thread.
                Bukkit.getScheduler().runTask(plugin, () -> refuse(p, m.get("play_err_api")));
                return;
            }
            Bukkit.getScheduler().runTask(plugin, () -> {
                // The player may have quit while the request ran.
                if (!p.isOnline()) return;
                if (!res.ok()) {
                    // A crew_beta refusal names the player lacking access, or "?" when none is
                    // given.
                    if ("crew_beta".equals(res.error())) {
                        refuse(p, m.get("play_err_crew_beta", res.who() == null ? "?" : res.who()));
                        return;
                    }
                    // Error codes map to play_err_<code> keys; a missing code counts as denied,
                    // and an unknown key falls back to the generic denial.
                    String key = "play_err_" + (res.error() == null ? "denied" : res.error());
                    // Treść odmowy z API jest po polsku – pokazujemy ją tylko
                    // graczom z polskim językiem, reszta dostaje tłumaczenie klucza.
                    String text = res.error() != null && res.error().equals("denied")
                            && res.message() != null && Messages.polish(p.locale())
                            ? res.message() : m.has(key) ? m.get(key) : m.get("play_err_denied");
                    refuse(p, text);
                    return;
                }
                // On success, the state in the response is applied at once instead of waiting for
                // the next poll.
                p.closeInventory();
                p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 0.7f, 1.3f);
                if (res.state().state().equals("searching"))
                    p.sendActionBar(Component.text(m.get("play_searching",
                            modeName(m, res.state().mode(), res.state().crew())), ConsoleUi.CYAN));
                apply(p, res.state());
            });
        });
    }

    void leave(Player p) {
        UUID id = p.getUniqueId();
        // Recorded before the request, so the quiet window covers the poll that reports the stop,
        // even if the request later fails.
        leftAt.put(id, System.currentTimeMillis());
        GameMessages m = lang(p);
        String uuid = id.toString().replace("-", "");
        // Captured now, because apply() below replaces the state before the message is chosen.
        ApiClient.PlayState was = state(id);
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                plugin.service().playLeave(uuid);
            } catch (ApiException | RuntimeException e) {
                Bukkit.getScheduler().runTask(plugin, () -> refuse(p, m.get("play_err_api")));
                return;
            }
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!p.isOnline()) return;
                // Shown as idle at once; the next poll brings the real state.
                apply(p, ApiClient.PlayState.IDLE_STATE);
                p.sendActionBar(Component.text(m.get(was.crew() > 1 ? "play_cancelled_crew" : "play_cancelled"),
                        NamedTextColor.GRAY));
                p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 0.6f, 0.8f);
                lastFull = 0; // realny stan tylko z pytania
            });
        });
    }

    private static void refuse(Player p, String text) {
        p.sendActionBar(Component.text(text, NamedTextColor.RED));
        p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.7f, 0.7f);
    }

    // --- SHIFT = potwierdzenie -------------------------------------------------

    /**
     * Shift potwierdza gotowość do znalezionego meczu.
     */
    @EventHandler(ignoreCancelled = true)
    public void onSneak(PlayerToggleSneakEvent e) {
        // Only pressing sneak counts, not releasing it.
        if (!e.isSneaking()) return;
        Player p = e.getPlayer();
        ApiClient.PlayState s = state(p.getUniqueId());
        // Nothing is sent unless the player is ready and has not yet confirmed.
        if (!s.state().equals("ready") || s.confirmed()) return;
        GameMessages m = lang(p);
        String uuid = p.getUniqueId().toString().replace("-", "");
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String error;
            try {
                // playReady returns null on success or an error code; thrown errors become "api".
                error = plugin.service().playReady(uuid);
            } catch (ApiException | RuntimeException ex) { error = "api"; }
            // Copied into an effectively final variable for the lambda.
            String err = error;
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!p.isOnline()) return;
                if (err == null) {
                    // Re-read after the round trip: if a poll moved the player out of ready
                    // meanwhile, the stale state is not confirmed.
                    ApiClient.PlayState now = state(p.getUniqueId());
                    if (now.state().equals("ready")) apply(p, now.confirm());
                    p.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.8f, 1.2f);
                    p.sendActionBar(Component.text("✔ " + m.get("play_you_ready"), NamedTextColor.GREEN));
                    lastFull = 0;
                } else {
                    // "late" and "api" get their own messages; any other code is shown as the
                    // match being gone.
                    refuse(p, m.get(err.equals("late") ? "play_err_late"
                            : err.equals("api") ? "play_err_api" : "play_err_gone"));
                }
            });
        });
    }

    // --- item i jego klik ------------------------------------------------------

    static final NamespacedKey ITEM = new NamespacedKey("wdcz", "play_item");
    static final int ITEM_SLOT = 8; // ostatni slot paska

    /**
     * Overwrites whatever is in the last hotbar slot.
     */
    static void giveItem(Player p) {
        GameMessages m = GameMessages.of(p);
        ItemStack it = new ItemStack(Material.NETHER_STAR);
        ItemMeta meta = it.getItemMeta();
        meta.displayName(Component.text(m.get("play_item"), ConsoleUi.CYAN)
                .decoration(TextDecoration.ITALIC, false));
        meta.lore(List.of(Component.text(m.get("play_item_hint"), ConsoleUi.MUTED)
                .decoration(TextDecoration.ITALIC, false)));
        meta.getPersistentDataContainer().set(ITEM, PersistentDataType.BYTE, (byte) 1);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        it.setItemMeta(meta);
        p.getInventory().setItem(ITEM_SLOT, it);
    }

    static boolean isItem(ItemStack it) {
        return it != null && it.hasItemMeta()
                && it.getItemMeta().getPersistentDataContainer().has(ITEM, PersistentDataType.BYTE);
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onUse(PlayerInteractEvent e) {
        // Main hand only; otherwise the off-hand pass of the same click would run use() a second
        // time.
        if (e.getHand() != EquipmentSlot.HAND || !isItem(e.getItem())) return;
        if (e.getAction() != Action.RIGHT_CLICK_AIR && e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        // A block interaction denied earlier in the event chain is left alone.
        if (e.getAction() == Action.RIGHT_CLICK_BLOCK
                && e.useInteractedBlock() == Event.Result.DENY) return;
        // Cancelled even off the station, so the star is never used as a normal item; only on the
        // station does it act.
        e.setCancelled(true);
        if (training.here(e.getPlayer().getUniqueId())) use(e.getPlayer());
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        InventoryHolder holder = e.getView().getTopInventory().getHolder(false);
        if (holder instanceof PlayMenu menu) { menu.click(e, p); return; }
        if (holder instanceof AfterMatchMenu afterMenu) { afterMenu.click(e, p); return; }
        // Outside the menus, the star cannot be picked up or moved.
        if (isItem(e.getCurrentItem()) || isItem(e.getCursor()))
            e.setCancelled(true); // itemu kolejki nie da się przenieść
    }

    @EventHandler(ignoreCancelled = true)
    public void onDrag(InventoryDragEvent e) {
        InventoryHolder holder = e.getView().getTopInventory().getHolder(false);
        // Drags are blocked in both menus and when the star is on the cursor.
        if (holder instanceof PlayMenu || holder instanceof AfterMatchMenu || isItem(e.getOldCursor())) e.setCancelled(true);
    }

    // --- reszta ----------------------------------------------------------------

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Drops the player's state, bar, choices, kit selection, quiet window and beta access.
        UUID id = e.getPlayer().getUniqueId();
        states.remove(id);
        bars.remove(id);
        chosen.remove(id);
        kits.remove(id);
        kitsLoaded.remove(id);
        leftAt.remove(id);
        betaAccess.remove(id);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage("Szukanie meczu – tylko w grze, na stacji");
            return true;
        }
        if (!training.here(p.getUniqueId())) {
            refuse(p, lang(p).get("play_station_only")); return true;
        }
        // An unknown argument gives null and falls through to use(), same as no argument.
        String tile = args.length == 0 ? null : tileOf(args[0]);
        if (tile != null) {
            // Queued, ready or matched players are refused, so one player never has two requests
            // in the queue.
            if (state(p.getUniqueId()).busy()) {
                refuse(p, lang(p).get("play_err_already")); return true;
            }
            chosen.put(p.getUniqueId(), tile);
            join(p, tile);
            return true;
        }
        use(p); // jak użycie itemu
        return true;
    }

    /** Nazwa z komendy → kafel; null = nieznana. */
    static String tileOf(String arg) {
        // Aliases are matched case-insensitively with the root locale.
        return switch (arg.toLowerCase(Locale.ROOT)) {
            case "duels", "duel" -> "duels";
            case "bridge", "thebridge" -> "bridge";
            case "bedwars", "bw" -> "bedwars";
            case "skywars", "sw" -> "skywars";
            case "flagwars", "fw", "flag", "ctf" -> "flagwars";
            default -> null;
        };
    }

    // --- panel po meczu --------------------------------------------------------

    /**
     * Gracz przyszedł na stację – zapytaj o ostatni mecz i pokaż panel po meczu,
     * raz na mecz i tylko gdy nie ma otwartego innego ekranu.
     */
    void arrived(Player p) {
        // Skipped without an API key; any failure or empty answer shows nothing.
        if (!plugin.keyConfigured()) return;
        String uuid = p.getUniqueId().toString().replace("-", "");
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            ApiClient.PlayLast last;
            try {
                last = plugin.service().playLast(uuid);
            } catch (ApiException | RuntimeException e) {
                return;
            }
            if (last == null) return;
            // Waits 30 server ticks after the answer before opening.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // The key is recorded before the open-screen check, so a panel skipped because
                // another screen was open is not offered again for that match.
                if (!p.isOnline() || !training.here(p.getUniqueId())
                        || !shownAfter.add(last.matchId() + ":" + uuid)) return;
                // Nie nadpisuj innego otwartego ekranu.
                InventoryType open = p.getOpenInventory().getType();
                // CRAFTING and CREATIVE are the view types when the player has no other inventory
                // open.
                if (open != InventoryType.CRAFTING && open != InventoryType.CREATIVE) return;
                boolean pack = plugin.resourcePacks() != null && plugin.resourcePacks().hasPack(p.getUniqueId());
                p.openInventory(new AfterMatchMenu(this, p, last, pack).getInventory());
            }, 30L);
        });
    }

    void again(Player p, String mode) {
        UUID id = p.getUniqueId();
        // Unknown modes fall back to duels before joining.
        String tile = TILES.contains(mode) ? mode : "duels";
        chosen.put(id, tile);
        join(p, tile);
    }

    static TextColor outcomeColor(String outcome) {
        // Null counts as an unknown outcome and gets the muted colour.
        return switch (outcome == null ? "" : outcome) {
            case "win" -> NamedTextColor.GREEN;
            case "loss" -> NamedTextColor.RED;
            default -> ConsoleUi.MUTED;
        };
    }

}
