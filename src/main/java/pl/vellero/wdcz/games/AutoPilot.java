package pl.vellero.wdcz.games;

import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

import pl.vellero.wdcz.ApiClient;
import pl.vellero.wdcz.ApiException;
import pl.vellero.wdcz.Models;
import pl.vellero.wdcz.WdczPlugin;

/**
 * Samoobsługowy tryb WDCZ: serwer sam pyta panel o gotowe do gry mecze, wybiera z nich
 * dopasowany do graczy online, rezerwuje go dla siebie i uruchamia grę.
 *
 * Zapytania HTTP idą na wątkach asynchronicznych; na główny wątek Bukkita wracamy tylko po
 * to, by wystartować grę. Obsługuje wiele gier równolegle — najwyżej tyle, ile slotów ma
 * {@link ArenaPool}.
 */
public final class AutoPilot {
    /**
     * Entries are never removed, and an expired one reads as not ignored. The map is touched only
     * through the synchronized isIgnored and ignore, because the async fetch reads it while the
     * main thread writes it.
     */
    private static final long IGNORE_MS = 120_000;  // nieudane claimy ponawiamy po 2 min

    private final WdczPlugin plugin;
    private final GameManager manager;
    private final Map<String, Long> ignored = new HashMap<>();
    /**
     * There are 12 hex characters of a random UUID. A new id comes with each AutoPilot object, so
     * the fallback server id changes whenever the object is recreated.
     */
    private final String instanceId = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    /**
     * This is set on the main thread in tick and cleared in the async finally block. It keeps a
     * second fetch from starting while one is still in flight.
     */
    private volatile boolean busy;
    /** Id meczów zarezerwowanych przez TEN serwer — odnawiane w {@link #renewClaim}. */
    private final Set<String> claimed = ConcurrentHashMap.newKeySet();
    private BukkitTask tickTask;
    private BukkitTask renewTask;
    private BukkitTask heartbeatTask;
    private BukkitTask presenceTask;

    public AutoPilot(WdczPlugin plugin, GameManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    /** Uruchamia raportowanie obecności zawsze, a cykl pobierania meczów, odnawianie
     *  rezerwacji i heartbeat tylko poza treningiem i przy włączonym trybie automatycznym. */
    public void start() {
        // Cancelling first means calling start again never leaves duplicate timers running.
        stop();
        String addr = plugin.getConfig().getString("server.public-address", "").trim();
        plugin.service().identify(serverId(), addr);
        // This runs even in training mode: first after 100 ticks (5 s), then every 200 ticks (10
        // s).
        presenceTask = Bukkit.getScheduler().runTaskTimer(plugin, this::presence, 100L, 200L);
        if (plugin.service().training()) return; // tryb treningowy — nie bierzemy meczów
        if (!enabled()) return;
        // Poll seconds are clamped to at least 5, then converted to ticks. The default 15 gives
        // 300 ticks, and a configured 2 becomes 100 ticks.
        long period = Math.max(5, plugin.getConfig().getInt("auto.poll-seconds", 15)) * 20L;
        tickTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 200L, period);
        // This runs every 6000 ticks (5 minutes). It stays on the main thread because it reads
        // manager.games().
        renewTask = Bukkit.getScheduler().runTaskTimer(plugin, this::renewClaim, 6_000L, 6_000L);
        // This runs off the main thread, first after 5 s and then every 600 ticks (30 s).
        heartbeatTask = Bukkit.getScheduler().runTaskTimerAsynchronously(
                plugin, this::heartbeat, 100L, 600L);
    }

    /** Zatrzymuje cykl, heartbeat, odnawianie rezerwacji i raportowanie obecności. */
    public void stop() {
        if (tickTask != null) tickTask.cancel();
        if (renewTask != null) renewTask.cancel();
        if (heartbeatTask != null) heartbeatTask.cancel();
        if (presenceTask != null) presenceTask.cancel();
        // Nulled handles let nudge see that the cycle is stopped.
        presenceTask = null;
        tickTask = null;
        renewTask = null;
        heartbeatTask = null;
    }

    private boolean enabled() {
        return plugin.getConfig().getBoolean("auto.enabled", true) && manager.enabled();
    }

    /** Identyfikator serwera: jawny {@code auto.server-id} albo adres publiczny, a gdy go
     *  brak — id generowane przy tworzeniu obiektu. */
    private String serverId() {
        String fromConfig = plugin.getConfig().getString("auto.server-id", "").trim();
        if (!fromConfig.isEmpty()) return fromConfig;
        String addr = plugin.getConfig().getString("server.public-address", "").trim();
        return addr.isEmpty() ? "mc-" + instanceId : addr;
    }

    private synchronized boolean isIgnored(String matchId) {
        Long until = ignored.get(matchId);
        return until != null && until > System.currentTimeMillis();
    }

    public synchronized void ignore(String matchId, long millis) {
        ignored.put(matchId, System.currentTimeMillis() + millis);
    }

    /** Przez 15 minut nie wracaj do przypiętego meczu ani do meczów zarezerwowanych przez
     *  ten serwer. */
    public void ignoreBound() {
        // 15 * 60_000 = 900_000 ms, which fits in an int before widening to long.
        plugin.service().bound().ifPresent(m -> ignore(m.match().id(), 15 * 60_000));
        for (String matchId : claimed) ignore(matchId, 15 * 60_000);
    }

    /** Id meczów aktualnie grających na tym serwerze. */
    private Set<String> running() {
        return manager.games().stream()
                .map(Game::reportTo)
                .filter(Objects::nonNull)
                .map(r -> r.match().id())
                .collect(Collectors.toSet());
    }

    /** Wymusza dodatkowy przebieg za sekundę, o ile cykl działa. */
    public void nudge() {
        // tickTask is null when stopped, in training mode, or when auto mode is disabled.
        if (tickTask == null) return;
        Bukkit.getScheduler().runTaskLater(plugin, this::tick, 20L);
    }

    private void tick() {
        if (!enabled() || !plugin.keyConfigured() || busy || plugin.service().bound().isPresent()) return;
        // wszystkie sloty zajęte — nie ma gdzie wystartować kolejnej gry.
        if (manager.games().size() >= ArenaPool.size(plugin)) return;

        // This snapshot is taken on the main thread and captured by the async lambda below.
        Set<String> active = running();
        claimed.retainAll(active); // zapomnij rezerwacje meczów, które już nie grają
        // gracze online bez gry i — gdy działają paczki zasobów — z rozstrzygniętą paczką
        Set<UUID> online = Bukkit.getOnlinePlayers().stream()
                .map(Player::getUniqueId)
                .filter(id -> !manager.inGame(id))
                .filter(id -> plugin.resourcePacks() == null || plugin.resourcePacks().settled(id))
                .collect(Collectors.toSet());
        // With no free players, the panel is not queried at all.
        if (online.isEmpty()) return;
        int minPlayers = plugin.getConfig().getInt("auto.min-players", 0);

        // This is set before scheduling so the next timer tick returns early. The finally block
        // clears it on every exit path, including uncaught runtime exceptions.
        busy = true;
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            boolean handedOver = false;
            try {
                List<Models.MatchRef> ready = plugin.service().readyMatches();
                var pickRef = AutoMatchPicker.pick(ready, online, minPlayers,
                        id -> isIgnored(id) || active.contains(id));
                if (pickRef.isEmpty()) return;
                Models.MatchRef ref = pickRef.get();
                // A lost claim is skipped for IGNORE_MS so the picker tries other matches
                // meanwhile.
                if (!plugin.service().claim(ref, serverId())) { // rezerwacja nieudana
                    ignore(ref.match().id(), IGNORE_MS);
                    return;
                }
                // The id is recorded before begin runs, so ignoreBound and renewClaim already see
                // it.
                claimed.add(ref.match().id());
                // The game is started on the main thread. online is the set from tick time, and
                // players who left since are dropped in players().
                // busy stays set until begin has run: a tick in between would claim again and drop the claim.
                plugin.getServer().getScheduler().runTask(plugin, () -> { try { begin(ref, online); } finally { busy = false; } });
                handedOver = true;
                // Spróbuj wziąć kolejny mecz zaraz, bez czekania na następny tick.
                plugin.getServer().getScheduler().runTaskLater(plugin, this::tick, 40L);
            } catch (ApiException e) {
                plugin.getLogger().warning("Tryb automatyczny: " + e.getMessage());
            } finally { if (!handedOver) busy = false; }
        });
    }

    /** Główny wątek: rozdziela obecnych graczy na strony meczu i startuje grę. */
    private void begin(Models.MatchRef ref, Set<UUID> online) {
        // An unknown game mode yields a null kind, which leads to abandon below.
        GameKind kind = GameKind.fromId(ref.match().gameMode()).orElse(null);
        List<List<UUID>> teams = kind == null ? null
                : Sides.assignTeamsPresent(ref.match().sides(), online, kind);
        if (teams == null) { // nie da się obsadzić stron — porzuć mecz
            abandon(ref);
            return;
        }
        // The address is published only once the sides could be filled.
        publishAddress(ref);
        List<List<Player>> sides = teams.stream().map(AutoPilot::players).toList();
        List<UUID> allIds = sides.stream().flatMap(Collection::stream)
                .map(Player::getUniqueId).toList();
        // With more than two sides, the bar shows only the side count instead of the two
        // participant names.
        if (sides.size() > 2) {
            manager.barTo(allIds, m -> m.get("mg_auto_starting_multi", sides.size()));
        } else {
            manager.barTo(allIds, m -> m.get("mg_auto_starting",
                    ref.match().participant1().name(), ref.match().participant2().name()));
        }
        // A null return means the game started; otherwise the string is the reason it failed.
        String error = manager.start(kind, sides, ref);
        if (error != null) {
            plugin.getLogger().warning("Tryb automatyczny: nie udało się uruchomić gry: " + error);
            abandon(ref);
        }
    }

    /** Nieuruchomiony mecz: zapomnij rezerwację i nie ponawiaj przez {@link #IGNORE_MS}. */
    private void abandon(Models.MatchRef ref) {
        // The claim is not released on the panel. It is only dropped from renewal.
        claimed.remove(ref.match().id());
        ignore(ref.match().id(), IGNORE_MS);
    }

    /** Asynchronicznie zgłasza panelowi adres i hasło serwera dla meczu. No-op, gdy adres
     *  pusty. */
    private void publishAddress(Models.MatchRef ref) {
        String address = plugin.getConfig().getString("server.public-address", "").trim();
        if (address.isEmpty()) return;
        String password = plugin.getConfig().getString("server.password", "");
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                plugin.service().publishServerFor(ref, address, password);
            } catch (ApiException e) {
                plugin.getLogger().warning("Nie udało się zgłosić adresu serwera: " + e.getMessage());
            }
        });
    }

    /** Okresowo pobiera z panelu mecze rankingowe. */
    private void heartbeat() {
        if (!plugin.keyConfigured()) return;
        try {
            plugin.service().rankedMatches();
        } catch (ApiException e) {
            plugin.getLogger().fine("Mecze rankingowe: " + e.getMessage());
        }
    }

    /** Zgłasza panelowi graczy online (bez obserwatorów i podglądających) i rozsyła
     *  otrzymane w odpowiedzi reguły, wiadomości i zaproszenia do znajomych. Błędy trafiają
     *  tylko do logu. */
    private void presence() {
        if (!plugin.keyConfigured()) return;
        Set<UUID> observers = new HashSet<>(
                plugin.observers() == null ? Set.of() : plugin.observers().ids());
        if (plugin.staffWatch() != null) observers.addAll(plugin.staffWatch().ids());
        List<String> online = Bukkit.getOnlinePlayers().stream()
                .filter(p -> !observers.contains(p.getUniqueId()))
                .map(p -> p.getUniqueId().toString()).toList();
        JsonObject extras = plugin.teamDesk() == null ? null
                : plugin.teamDesk().presenceExtras(observers);
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                ApiClient.PresenceReply reply = extras == null
                        ? plugin.service().reportPresence(online)
                        : plugin.service().reportPresence(online, extras);
                // The rules update runs on this async thread. The deliveries below touch players,
                // so they hop back to the main thread.
                if (reply.rules() != null && plugin.commandGuard() != null)
                    plugin.commandGuard().update(reply.rules());
                if (!reply.staff().isEmpty() && plugin.teamDesk() != null)
                    Bukkit.getScheduler().runTask(plugin,
                            () -> plugin.teamDesk().deliver(reply.staff()));
                var requests = reply.friendRequests();
                if (!reply.messages().isEmpty() && plugin.privateMessages() != null)
                    Bukkit.getScheduler().runTask(plugin,
                            () -> plugin.privateMessages().deliver(reply.messages()));
                if (!requests.isEmpty() && plugin.friends() != null)
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        for (var n : requests) {
                            // A request for a player who is not online is skipped here, not
                            // queued.
                            Player p = Bukkit.getPlayer(TrainingMode.uuid(n.to()));
                            if (p != null) plugin.friends().notifyRequest(p, n.fromId(), n.fromName());
                        }
                    });
            } catch (ApiException | RuntimeException e) {
                plugin.getLogger().fine("Obecność graczy: " + e.getMessage());
            }
        });
    }

    /** Co 5 minut odnawia rezerwację każdego meczu tego serwera, który wciąż gra
     *  ({@link GameManager#games}). */
    private void renewClaim() {
        // Only matches both running here and claimed by this server are renewed.
        List<Models.MatchRef> refs = manager.games().stream()
                .map(Game::reportTo)
                .filter(r -> r != null && claimed.contains(r.match().id()))
                .toList();
        if (refs.isEmpty()) return;
        // The id is read from config on the main thread, before the async hop.
        String server = serverId();
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            for (Models.MatchRef ref : refs) {
                // Each claim is tried separately, so one failure does not stop the rest. The
                // boolean result is not checked.
                try {
                    plugin.service().claim(ref, server);
                } catch (ApiException e) {
                    plugin.getLogger().warning("Nie udało się odnowić rezerwacji meczu: " + e.getMessage());
                }
            }
        });
    }

    private static List<Player> players(List<UUID> ids) {
        // Players who went offline are silently dropped, so a side can end up shorter than
        // assigned.
        return ids.stream().map(Bukkit::getPlayer).filter(p -> p != null).collect(Collectors.toList());
    }
}
