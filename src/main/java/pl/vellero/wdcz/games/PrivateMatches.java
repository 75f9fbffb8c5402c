/*
 * Runs private matches for a station crew. Each host gets one lobby, kept in memory and edited
 * through PrivateMenu clicks. Starting sends a snapshot of the lobby to the service off the main
 * thread and applies the reply back on it. start() launches a one-second timer that keeps lobbies
 * in step with the online crew and polls the service for hosts still waiting for an arena. The
 * maps and sets are shared between these paths and are only touched on the main thread. The
 * crew-only constructor leaves plugin and training null, so pro() is true and off()/beta() are
 * false there.
 */
package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import pl.vellero.wdcz.ApiClient;
import pl.vellero.wdcz.ApiException;
import pl.vellero.wdcz.WdczPlugin;

/**
 * Mecze prywatne – gospodarz ustawia w menu tryb, mapę i drużyny swojej
 * załogi, a serwis uruchamia mecz lub stawia go w kolejce na wolną arenę.
 */
public final class PrivateMatches implements CommandExecutor {

    /**
     * tick adds 20 on each run, so 40 means a poll every second run, i.e. every two seconds at 20
     * server ticks per second.
     */
    private static final long POLL_TICKS = 40L;
    /**
     * Window after the first click on uneven teams in which a second click counts as confirmation.
     */
    private static final long UNEVEN_CONFIRM_MS = 6000;

    private final WdczPlugin plugin;
    private final TrainingMode training;
    private final java.util.Random random = new java.util.Random();

    /**
     * One lobby per host UUID; tick removes an entry only once the host is offline, so settings
     * survive leaving the station.
     */
    private final java.util.Map<UUID, PrivateLobby> lobbies = new java.util.HashMap<>();
    /**
     * Per viewer, the view opened last, reused by open(); cleared by forget().
     */
    private final java.util.Map<UUID, PrivateMenu.View> lastView = new java.util.HashMap<>();
    /**
     * applyState may back-date the value so waitedMs matches the service's own count.
     */
    private final java.util.Map<UUID, Long> waiting = new java.util.HashMap<>(); // gospodarz -> początek czekania
    /**
     * Hosts whose start request is in flight; blocks edits and repeated starts until the reply
     * callback removes them.
     */
    private final java.util.Set<UUID> starting = new java.util.HashSet<>();
    /**
     * Time of the first start click on uneven teams, per host; any edit clears it.
     */
    private final java.util.Map<UUID, Long> unevenAsked = new java.util.HashMap<>();
    /**
     * Set on the main thread before the state request and cleared in the async task's finally, so
     * requests never overlap; volatile because both threads use it.
     */
    private volatile boolean polling;
    private org.bukkit.scheduler.BukkitTask task;
    /**
     * Server ticks since start(), advanced by 20 per run of tick.
     */
    private long ticks;
    private final StationCrew crew;

    /**
     * The crew comes from the training mode, so both share the same crew state.
     */
    PrivateMatches(WdczPlugin plugin, TrainingMode training) {
        this.plugin = plugin;
        this.training = training;
        this.crew = training.crew();
    }

    /** Wersja bez pluginu i trybu treningowego – sama logika stanu. */
    PrivateMatches(StationCrew crew) {
        this.plugin = null;
        this.training = null;
        this.crew = crew;
    }

    WdczPlugin plugin() { return plugin; }

    void start() {
        // First run after 20 ticks, then every 20 ticks; tick's counter assumes this period.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
    }

    void stop() {
        // Safe to call twice; the task reference is dropped after cancelling.
        if (task != null) task.cancel();
        task = null;
    }

    private StationCrew crew() {
        return crew;
    }

    /* ===== stan ===== */

    /** Członkowie załogi gospodarza, którzy są online. */
    List<UUID> members(UUID host) {
        var out = new ArrayList<UUID>();
        // Players missing from Bukkit.getPlayer are offline and left out.
        for (UUID id : crew().members(host)) if (Bukkit.getPlayer(id) != null) out.add(id);
        return out;
    }

    PrivateLobby lobby(UUID host) {
        // Created once per host and shuffled with the online members; later calls return the same
        // object, which menus compare by identity.
        return lobbies.computeIfAbsent(host, h -> {
            PrivateLobby l = new PrivateLobby(h, random);
            l.shuffle(members(h));
            return l;
        });
    }

    boolean pro(UUID host) {
        // Without a training mode every host counts as PRO; otherwise missing ship info also means
        // not PRO.
        if (training == null) return true;
        ShipYard.Info info = training.ships().info(host);
        return info != null && info.pro;
    }

    /** Czy tryb jest wyłączony dla gospodarza widza. */
    boolean off(UUID viewer, PrivateLobby.Mode mode) {
        // The check is made for the viewer's host, not the viewer, so guests see their host's
        // settings.
        return training != null && training.play().offFor(crew().hostFor(viewer), mode.id);
    }

    /** Czy tryb jest w becie dla gospodarza widza. */
    boolean beta(UUID viewer, PrivateLobby.Mode mode) {
        return training != null && training.play().betaFor(crew().hostFor(viewer), mode.id);
    }

    /** Jak długo gospodarz czeka na arenę; -1, gdy nie czeka. */
    long waitedMs(UUID host) {
        Long since = waiting.get(host);
        // Null means not waiting and gives -1; the clamp keeps the result at zero if the stored
        // start lies in the future.
        return since == null ? -1 : Math.max(0, System.currentTimeMillis() - since);
    }

    /* ===== komunikaty ===== */

    private static GameMessages lang(Player p) { return GameMessages.of(p); }

    private static void bar(Player p, net.kyori.adventure.text.format.TextColor color,
                            String key, Object... args) {
        // The key is translated in the player's own language before formatting.
        p.sendActionBar(Component.text(lang(p).get(key, args), color));
    }

    private static void refuse(Player p, String key, Object... args) {
        bar(p, NamedTextColor.RED, key, args);
        // Every refusal pairs the red bar with a low bass note.
        p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.6f, 0.8f);
    }

    private void crewBar(UUID host, net.kyori.adventure.text.format.TextColor color,
                         String key, Object... args) {
        // Each online member gets the message in their own language.
        for (UUID id : members(host)) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) bar(p, color, key, args);
        }
    }

    private boolean pack(Player p) {
        // False when the resource pack component is absent.
        return plugin.resourcePacks() != null && plugin.resourcePacks().hasPack(p.getUniqueId());
    }

    /** Opis klucza meczu prywatnego zależnie od roli widza i jego PRO. */
    List<String> keyLore(UUID viewer, GameMessages m) {
        // Guests are checked first, then hosts without PRO; only PRO hosts see the crew limit.
        if (crew().isGuest(viewer)) return List.of(m.get("priv_key_guest"));
        if (!pro(viewer)) return List.of(m.get("priv_pro_title"), m.get("priv_no_pro"),
                m.get("priv_no_pro_guests"));
        return List.of(m.get("priv_key_host"), m.get("priv_key_host2", crew().limit(viewer)));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-players get a plain message; the command is only for players at the station.
        if (!(sender instanceof Player p)) { sender.sendMessage("Tylko w grze."); return true; }
        if (!training.here(p.getUniqueId())) { refuse(p, "priv_station_only"); return true; }
        open(p);
        return true;
    }

    /** Otwiera menu w ostatnio oglądanym widoku. */
    void open(Player p) {
        UUID id = p.getUniqueId();
        UUID host = crew().hostFor(id);
        // Only a host without PRO is refused here; a guest opens the host's lobby regardless of
        // their own PRO.
        if (host.equals(id) && !pro(id)) { refuse(p, "priv_no_pro"); return; }
        show(p, lastView.getOrDefault(id, PrivateMenu.View.SETTINGS));
    }

    void show(Player p, PrivateMenu.View view) {
        UUID id = p.getUniqueId();
        PrivateLobby lobby = lobby(crew().hostFor(id));
        // Syncing first makes the menu reflect who is online now.
        lobby.sync(members(lobby.host));
        lastView.put(id, view);
        p.openInventory(new PrivateMenu(this, lobby, p, view, pack(p)).getInventory());
    }

    /** Odświeża wszystkie otwarte menu danego lobby. */
    private void refresh(PrivateLobby lobby) {
        for (Player o : Bukkit.getOnlinePlayers()) {
            // Identity comparison: only menus built on this exact lobby object are refreshed.
            if (o.getOpenInventory().getTopInventory().getHolder(false) instanceof PrivateMenu menu
                    && menu.lobby() == lobby) menu.refresh(o);
        }
    }

    /* ===== kliki załogi ===== */

    /** Zmiana lobby przez gospodarza; goście i gospodarz w trakcie startu lub czekania jej nie robią. */
    void edit(Player p, java.util.function.Consumer<PrivateLobby> change) {
        UUID id = p.getUniqueId();
        if (crew().isGuest(id)) { refuse(p, "priv_guest_only"); return; }
        // Editing is blocked while a start is in flight or an arena is awaited, so the service's
        // copy of the teams stays valid.
        if (waiting.containsKey(id) || starting.contains(id)) {
            refuse(p, "priv_wait_first"); return;
        }
        // Guests were refused above, so this is always the host's own lobby.
        PrivateLobby lobby = lobby(id);
        change.accept(lobby);
        // Każda zmiana kasuje potwierdzenie nierównych drużyn.
        unevenAsked.remove(id);
        p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.4f);
        refresh(lobby);
    }

    void chooseMode(Player p, PrivateLobby.Mode mode) {
        UUID id = p.getUniqueId();
        // Guests skip these checks because edit() refuses them anyway.
        if (!crew().isGuest(id)) {
            if (off(id, mode)) { refuse(p, "play_mode_off"); return; }
            // Counts online members only; e.g. two online with a mode needing four is refused.
            if (members(id).size() < mode.minCrew()) {
                refuse(p, "priv_mode_need", mode.minCrew());
                return;
            }
        }
        edit(p, l -> l.setMode(mode, members(l.host)));
    }

    /** Pierwszy klik zaznacza gracza, drugi na tym samym odznacza, a na innym zamienia ich miejscami. */
    void pick(Player p, UUID target) {
        // Selection is read before edit; e.g. clicking A then B swaps A and B and clears the
        // selection.
        PrivateLobby lobby = lobby(crew().hostFor(p.getUniqueId()));
        UUID sel = lobby.selected();
        edit(p, l -> {
            if (sel == null) { l.select(target); return; }
            if (sel.equals(target)) { l.select(null); return; }
            l.swap(sel, target);
            l.select(null);
            bar(p, ConsoleUi.CYAN, "priv_swapped", name(sel), name(target));
        });
    }

    /** Przenosi zaznaczonego gracza do danej drużyny. */
    void moveSelected(Player p, int team) {
        PrivateLobby lobby = lobby(crew().hostFor(p.getUniqueId()));
        UUID sel = lobby.selected();
        if (sel == null) {
            if (!crew().isGuest(p.getUniqueId())) refuse(p, "priv_pick_first");
            return;
        }
        // Returns without sound or refresh, and the selection stays.
        if (lobby.teamOf(sel) == team) return; // już jest w tej drużynie
        edit(p, l -> {
            if (l.move(sel, team)) {
                l.select(null);
                // Teams are zero-based, shown to players from one.
                bar(p, ConsoleUi.CYAN, "priv_moved", name(sel), team + 1);
            } else {
                // When the target team is full the selection is kept, so another team can be
                // tried.
                refuse(p, "priv_team_full");
            }
        });
    }

    /** Przenosi gracza do widzów. */
    void toSpectators(Player p, UUID target) {
        edit(p, l -> {
            l.toSpectators(target);
            l.select(null);
            bar(p, ConsoleUi.CYAN, "priv_to_spect", name(target));
        });
    }

    /** Przywraca widza do gry, jeśli jest wolne miejsce. */
    void fromSpectators(Player p, UUID target) {
        edit(p, l -> {
            if (l.fromSpectators(target)) {
                bar(p, ConsoleUi.CYAN, "priv_from_spect", name(target));
            } else {
                refuse(p, "priv_all_full");
            }
        });
    }

    private static String name(UUID id) {
        Player p = Bukkit.getPlayer(id);
        // Offline players are shown as "?".
        return p == null ? "?" : p.getName();
    }

    /* ===== start i anulowanie ===== */

    void startOrCancel(Player p) {
        UUID id = p.getUniqueId();
        if (crew().isGuest(id)) { refuse(p, "priv_guest_only"); return; }
        // A click while waiting cancels; a click during a start in flight is ignored.
        if (waiting.containsKey(id)) { cancel(p); return; }
        if (starting.contains(id)) return;

        if (!pro(id)) { refuse(p, "priv_no_pro"); return; }

        PrivateLobby lobby = lobby(id);
        // Sync before validating so checks use the current online crew.
        lobby.sync(members(id));
        if (off(id, lobby.mode())) { refuse(p, "play_mode_off"); return; }

        // problem() returns a message key used directly for the refusal.
        String problem = lobby.problem();
        if (problem != null) { refuse(p, problem); return; }

        // Nierówne drużyny wymagają ponownego kliknięcia w ciągu UNEVEN_CONFIRM_MS.
        String uneven = lobby.uneven();
        Long asked = unevenAsked.get(id);
        // E.g. first click at 0 ms stores the time; a second click at 4000 ms starts, one at 7000
        // ms asks again.
        if (uneven != null && (asked == null
                || System.currentTimeMillis() - asked > UNEVEN_CONFIRM_MS)) {
            unevenAsked.put(id, System.currentTimeMillis());
            bar(p, NamedTextColor.YELLOW, "priv_uneven", uneven);
            p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BELL, 0.6f, 1.0f);
            return;
        }
        unevenAsked.remove(id);
        if (!plugin.keyConfigured()) { refuse(p, "priv_err_api"); return; }

        // Marked as starting before the async call so edits and second clicks are blocked
        // meanwhile.
        starting.add(id);
        // Everything the request needs is copied here on the main thread, so the async task never
        // reads the lobby.
        String host = bare(id);
        String mode = lobby.mode().id;
        String map = lobby.mapDef().id();
        int size = lobby.size();
        Map<String, Integer> rules = lobby.rules();
        List<List<String>> teams = new ArrayList<>();
        for (List<UUID> t : lobby.playingTeams()) teams.add(t.stream().map(PrivateMatches::bare).toList());
        List<String> spectators = lobby.spectators().stream().map(PrivateMatches::bare).toList();

        p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 0.7f, 1.3f);
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            ApiClient.PrivateStart res;
            try {
                // Any failure is logged and turned into a null result, handled as an API error.
                res = plugin.service().privateStart(host, mode, map, size, rules, teams, spectators);
            } catch (ApiException | RuntimeException e) {
                plugin.getLogger().fine("Mecz prywatny – start: " + e.getMessage());
                res = null;
            }
            ApiClient.PrivateStart r = res;
            // Back on the main thread; the starting flag is dropped before the result is applied.
            Bukkit.getScheduler().runTask(plugin, () -> {
                starting.remove(id);
                started(p, lobby, r);
            });
        });
    }

    private void started(Player p, PrivateLobby lobby, ApiClient.PrivateStart r) {
        UUID id = lobby.host;
        // The host may have left while the request ran, so messages go only to online players.
        if (r == null) { if (p.isOnline()) refuse(p, "priv_err_api"); return; }
        if (!r.ok()) {
            if (!p.isOnline()) return;
            // E.g. error "busy" gives "priv_err_busy" if translated, else the generic API error;
            // who fills the player name.
            String key = "priv_err_" + (r.error() == null ? "api" : r.error());
            GameMessages m = lang(p);
            refuse(p, m.has(key) ? key : "priv_err_api", r.who() == null ? "?" : r.who());
            return;
        }
        // No free arena: the start time is recorded, which blocks edits and turns the button into
        // cancel.
        if ("waiting".equals(r.state())) {
            waiting.put(id, System.currentTimeMillis());
            crewBar(id, NamedTextColor.YELLOW, "priv_waiting");
            refresh(lobby);
            return;
        }
        // Mecz ruszył – zamykamy menu i przyspieszamy odświeżenie stanów.
        crewBar(id, ConsoleUi.CYAN, "priv_starting");
        closeAll(lobby);
        training.play().nudgeStates();
    }

    private void cancel(Player p) {
        // Local state is cleared and the menu refreshed before the service replies; a failed
        // cancel is only logged.
        UUID id = p.getUniqueId();
        waiting.remove(id);
        // Menu odświeżamy od razu, nie czekając na odpowiedź serwisu.
        refresh(lobby(id));
        String host = bare(id);
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try { plugin.service().privateCancel(host); }
            catch (ApiException | RuntimeException e) {
                plugin.getLogger().fine("Mecz prywatny – anulowanie: " + e.getMessage());
            }
        });
        crewBar(id, NamedTextColor.YELLOW, "priv_cancelled");
    }

    private void closeAll(PrivateLobby lobby) {
        // Same identity test as refresh(), closing instead of redrawing.
        for (Player o : Bukkit.getOnlinePlayers()) {
            if (o.getOpenInventory().getTopInventory().getHolder(false) instanceof PrivateMenu menu
                    && menu.lobby() == lobby) o.closeInventory();
        }
    }

    /* ===== taśma ===== */

    private void tick() {
        ticks += 20;
        Iterator<Map.Entry<UUID, PrivateLobby>> it = lobbies.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            UUID host = e.getKey();
            if (Bukkit.getPlayer(host) == null || !training.here(host) || crew().isGuest(host)) {
                // A waiting entry is dropped in any case, but the service cancel is skipped if the
                // host is already in a game.
                boolean playing = plugin.games() != null && plugin.games().gameOf(host) != null;
                if (waiting.remove(host) != null && !playing) cancelQuietly(host); // trwającego meczu nie anulujemy
                if (Bukkit.getPlayer(host) == null) it.remove();
                continue;
            }
            PrivateLobby lobby = e.getValue();
            List<UUID> members = members(host);
            // sync returns true when membership changed; a reshuffle needs no wait, fewer than two
            // playing teams and at least two online members.
            if (lobby.sync(members)) {
                if (!waiting.containsKey(host) && lobby.playingTeams().size() < 2
                        && members.size() >= 2) lobby.shuffle(members);
                // Zmiana załogi w trakcie czekania anuluje mecz.
                if (waiting.remove(host) != null) {
                    cancelQuietly(host);
                    crewBar(host, NamedTextColor.YELLOW, "priv_crew_changed");
                }
                refresh(lobby);
            }
        }

        // Co POLL_TICKS jedno zapytanie o stan wszystkich czekających gospodarzy.
        if (waiting.isEmpty() || ticks % POLL_TICKS != 0 || polling || !plugin.keyConfigured()) return;

        for (UUID host : waiting.keySet()) {
            // Shows elapsed wait to the crew and redraws settings views so the counter advances
            // between replies.
            crewBar(host, NamedTextColor.YELLOW, "priv_wait_left", PlayQueue.clock(waitedMs(host) / 1000));
            PrivateLobby lobby = lobbies.get(host);
            if (lobby != null) refreshSettings(lobby);
        }
        // A fixed copy, because the async task must not iterate the live map.
        List<UUID> hosts = List.copyOf(waiting.keySet());
        polling = true;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                Map<String, ApiClient.PrivateState> states = plugin.service().privateStates(
                        hosts.stream().map(PrivateMatches::bare).toList());
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // A host absent from the reply is handled as ApiClient.PrivateState.NONE.
                    for (UUID host : hosts) applyState(host, states.getOrDefault(bare(host), ApiClient.PrivateState.NONE));
                });
            } catch (ApiException | RuntimeException e) {
                plugin.getLogger().fine("Mecz prywatny – stan: " + e.getMessage());
            } finally {
                // Cleared even on failure, so the next poll can run.
                polling = false;
            }
        });
    }

    /** Odświeża otwarte widoki ustawień danego lobby (licznik czekania). */
    private void refreshSettings(PrivateLobby lobby) {
        for (Player o : Bukkit.getOnlinePlayers()) {
            if (o.getOpenInventory().getTopInventory().getHolder(false) instanceof PrivateMenu menu
                    && menu.lobby() == lobby
                    && menu.view() == PrivateMenu.View.SETTINGS) menu.refresh(o);
        }
    }

    /** Stosuje stan czekającego meczu prywatnego zwrócony przez serwis. */
    void applyState(UUID host, ApiClient.PrivateState s) {
        // Ignores replies for hosts that cancelled or were dropped after the poll was sent.
        if (!waiting.containsKey(host)) return;
        PrivateLobby lobby = lobbies.get(host);
        switch (s.state()) {
            // Back-dates the start so waitedMs follows the service; e.g. 30000 ms reported gives
            // now minus 30000.
            case "waiting" -> waiting.put(host, System.currentTimeMillis() - s.waitedMs());
            case "open", "playing" -> {
                waiting.remove(host);
                crewBar(host, ConsoleUi.CYAN, "priv_arena_free");
                if (lobby != null) closeAll(lobby);
                training.play().nudgeStates();
            }
            // The reason picks between a generic cancel message and one saying no arena was found.
            case "cancelled" -> {
                waiting.remove(host);
                crewBar(host, NamedTextColor.RED, "no_arena".equals(s.reason())
                        ? "priv_cancelled_no_arena" : "priv_cancelled");
                if (lobby != null) refresh(lobby);
            }
            // Any other state ends the wait without a message.
            default -> {
                waiting.remove(host);
                if (lobby != null) refresh(lobby);
            }
        }
    }

    private void cancelQuietly(UUID host) {
        // Unlike cancel(), no crew message; nothing is sent without an API key.
        if (!plugin.keyConfigured()) return;
        String bare = bare(host);
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try { plugin.service().privateCancel(bare); }
            catch (ApiException | RuntimeException e) {
                plugin.getLogger().fine("Mecz prywatny – anulowanie: " + e.getMessage());
            }
        });
    }

    /**
     * Per-viewer state only; lobbies and waiting entries are left to tick.
     */
    void forget(UUID id) { lastView.remove(id); unevenAsked.remove(id); }

    /** UUID bez myślników. */
    private static String bare(UUID id) { return id.toString().replace("-", ""); }
}
