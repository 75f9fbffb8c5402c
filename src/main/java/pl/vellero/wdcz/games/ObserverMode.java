package pl.vellero.wdcz.games;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.scheduler.BukkitTask;

import pl.vellero.wdcz.ApiException;
import pl.vellero.wdcz.Models;
import pl.vellero.wdcz.WdczPlugin;

/**
 * Widzowie turnieju. Wpuszczeni przepustka {@link Models.Observer}, ogladaja mecze w trybie SPECTATOR,
 * niewidoczni dla graczy. Kamere steruje operator przez API ({@code observer_camera}); przy ujeciu
 * automatycznym plugin sam przelacza widok miedzy graczami, a kucniecie widza wstrzymuje autoreza na
 * {@link #MANUAL_MS}.
 */
public final class ObserverMode implements Listener, CommandExecutor {

    static final String PROXY_CHANNEL = "BungeeCord";

    /**
     * 300 ticks is 15 s at 20 ticks per second.
     */
    private static final long REFRESH_TICKS = 300L;
    /** Jak czesto odpytywac o kamere — co sekunde. */
    private static final long CAMERA_TICKS = 20L;
    /** Jak dlugo czekac na przeniesienie widza, zanim ponowimy polaczenie z tym samym serwerem. */
    private static final long MOVE_WAIT_MS = 10_000;

    /** Minimalny czas na jednym ujeciu, zanim nowe wydarzenie przelaczy widok (LIVE). */
    static final long DWELL_MS = 6_000;
    /** Jak dlugo trzymac kamere na jednym graczu, zanim sama przeskoczy na nastepnego (LIVE). */
    static final long ROTATE_MS = 25_000;
    /** Na tyle kucniecie widza wstrzymuje autoreza. */
    static final long MANUAL_MS = 20_000;
    /** Po koncu walki autorez czeka tyle, zanim sam poprosi o kolejny mecz. */
    static final long NEXT_MATCH_MS = 5_000;
    /** Odleglosc od spotu, powyzej ktorej widz jest przenoszony z powrotem. */
    private static final double FAR = 120;

    private final WdczPlugin plugin;
    private final GameManager games;

    /** Wpuszczeni widzowie, ktorzy jeszcze nie dolaczyli do serwera. */
    private final Map<UUID, Models.Observer> admitted = new ConcurrentHashMap<>();
    /** Aktualny stan kazdego ogladajacego na tym serwerze. */
    private final Map<UUID, Models.ObserverState> watching = new ConcurrentHashMap<>();
    /** Ostatnie zrealizowane ujecie — po {@code camera.seq}. */
    private final Map<UUID, Long> applied = new ConcurrentHashMap<>();
    /** Widzowie, ktorzy sami zmienili widok (kucnieciem). */
    private final Set<UUID> manual = ConcurrentHashMap.newKeySet();

    /** Przenosiny w toku: docelowy serwer i czas wyslania. */
    private final Map<UUID, Map.Entry<String, Long>> moving = new ConcurrentHashMap<>();
    private final java.util.concurrent.atomic.AtomicBoolean polling = new java.util.concurrent.atomic.AtomicBoolean();

    /** Lokalny stan autoreza dla jednego widza. */
    static final class AutoState {
        /**
         * Wall-clock ms of the last view change.
         */
        long switchedAt;
        /**
         * Number of the last highlight handled; highlights are compared by n.
         */
        long seenHighlight;
        /** Faza gry, dla ktorej ustawiono juz widok. */
        Game.Phase phase;
        /** Gracz, za ktorym aktualnie patrzymy. */
        UUID focus;
        /** Do kiedy autorez nie rusza kamery. */
        long manualUntil;
        /** Mecz, ktorego koniec juz obsluzono. */
        String endedMatch;
        /** Kiedy poprosic o kolejny mecz; 0 = nie czeka na nic. */
        long askAt;
    }

    /**
     * Holds entries only for viewers with an automatic shot; autoDirect removes the rest.
     */
    private final Map<UUID, AutoState> autos = new ConcurrentHashMap<>();
    private BukkitTask bar;
    private BukkitTask refresh;
    private BukkitTask camera;
    private BukkitTask director;

    public ObserverMode(WdczPlugin plugin, GameManager games) {
        this.plugin = plugin;
        this.games = games;
    }

    public void start() {
        // Kanal proxy do przenoszenia widzow na inny serwer.
        if (!plugin.getServer().getMessenger().isOutgoingChannelRegistered(plugin, PROXY_CHANNEL)) {
            plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, PROXY_CHANNEL);
        }
        bar = Bukkit.getScheduler().runTaskTimer(plugin, this::showBars, 20L, 20L);
        refresh = Bukkit.getScheduler().runTaskTimer(plugin, this::refreshAll, REFRESH_TICKS, REFRESH_TICKS);
        camera = Bukkit.getScheduler().runTaskTimer(plugin, this::pollCamera, 20L, CAMERA_TICKS);
        // Times in autoDirect are wall-clock milliseconds, matching the *_MS constants.
        director = Bukkit.getScheduler().runTaskTimer(plugin, () -> autoDirect(System.currentTimeMillis()),
                20L, CAMERA_TICKS);
    }

    /**
     * Only the tasks stop; the channel stays registered and the maps keep their contents.
     */
    public void stop() {
        if (bar != null) bar.cancel();
        if (refresh != null) refresh.cancel();
        if (camera != null) camera.cancel();
        if (director != null) director.cancel();
    }

    public void admit(UUID id, Models.Observer observer) {
        // A null observer withdraws the admission.
        if (observer == null) admitted.remove(id);
        else admitted.put(id, observer);
    }

    public boolean is(UUID id) {
        // Admitted players count before they join, so chat filtering treats them as viewers right
        // away.
        return watching.containsKey(id) || admitted.containsKey(id);
    }

    public java.util.Set<UUID> ids() {
        // A copy, so callers cannot change the live set.
        return java.util.Set.copyOf(watching.keySet());
    }

    /** Pelny serwer nie blokuje wpuszczonych widzow. */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onLogin(PlayerLoginEvent e) {
        // Only a full-server kick is overridden; bans, whitelist and other refusals stand. HIGHEST
        // priority sees the result other listeners set.
        if (e.getResult() != PlayerLoginEvent.Result.KICK_FULL) return;
        if (admitted.containsKey(e.getPlayer().getUniqueId())) e.allow();
    }

    /** Wpuszczony widz zaczyna ogladac; zwykly gracz nie widzi obecnych widzow. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // An admission is used once; it is removed on the first join.
        Models.Observer o = admitted.remove(p.getUniqueId());
        if (o == null) {
            // A joining regular player hides every current viewer; begin covers viewers joining
            // later. Both are needed for viewers to stay unseen.
            for (UUID id : watching.keySet()) {
                Player obs = Bukkit.getPlayer(id);
                if (obs != null) p.hidePlayer(plugin, obs);
            }
            return;
        }

        // The interim state has a blank name and no matches, so the bar shows the waiting text
        // with the default name until refresh arrives.
        begin(p, new Models.ObserverState(o.tournamentId(), "", o.matchId(), plugin.service().serverId(),
                List.of()));
        // Pelny stan (nazwa turnieju, mecze, kamera) przychodzi z API.
        refreshAsync(p.getUniqueId());
    }

    /** Sprzata caly stan wychodzacego gracza. */
    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        admitted.remove(id);
        // Those who hid the viewer see them again, so a return as a regular player is visible.
        if (watching.remove(id) != null) {
            for (Player other : Bukkit.getOnlinePlayers()) {
                if (!other.getUniqueId().equals(id)) other.showPlayer(plugin, e.getPlayer());
            }
        }
        applied.remove(id);
        manual.remove(id);
        moving.remove(id);
        autos.remove(id);
    }

    /** Kucniecie oznacza, ze widz sam steruje widokiem; przy ujeciu automatycznym wstrzymuje autoreza. */
    @EventHandler
    public void onSneak(PlayerToggleSneakEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        if (!e.isSneaking()) return;
        if (!watching.containsKey(id)) return;
        manual.add(id);
        Models.Camera cam = watching.get(id).camera();
        if (cam != null && cam.auto()) {
            // The pause is only set for automatic shots. manual is set in both cases and blocks
            // eye re-attachment in applyCamera.
            autos.computeIfAbsent(id, k -> new AutoState()).manualUntil =
                    System.currentTimeMillis() + MANUAL_MS;
        }
    }

    /**
     * Czat widzow trafia tylko do widzow. Czat odpadlych graczy ({@code isOutWatcher}) trafia tylko do
     * innych odpadlych i do widzow.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncChatEvent e) {
        UUID from = e.getPlayer().getUniqueId();
        if (is(from)) {
            // Only Player viewers are removed, so the console still gets the message.
            e.viewers().removeIf(a -> a instanceof Player p && !is(p.getUniqueId()));
            return;
        }
        if (games.isOutWatcher(from)) {
            e.viewers().removeIf(a -> a instanceof Player p
                    && !games.isOutWatcher(p.getUniqueId()) && !is(p.getUniqueId()));
        }
    }

    void begin(Player p, Models.ObserverState state) {
        watching.put(p.getUniqueId(), state);
        p.getInventory().clear();
        p.setGameMode(GameMode.SPECTATOR);
        // Widz jest niewidoczny dla pozostalych graczy, a sam widzi wszystkich.
        for (Player other : Bukkit.getOnlinePlayers()) {
            // Viewers are skipped, so visibility between two viewers is not changed here.
            if (other.equals(p) || is(other.getUniqueId())) continue;
            other.hidePlayer(plugin, p);
            p.showPlayer(plugin, other);
        }
        // Jesli stan ma juz ujecie od operatora, realizujemy je od razu.
        Models.Camera cam = state.camera();
        // The seq is recorded first so the next poll carrying the same seq does not shoot again.
        if (cam != null && cam.seq() > 0) {
            applied.put(p.getUniqueId(), cam.seq());
            shoot(p, state.matchId(), cam);
        } else {
            goTo(p, state.matchId(), false);
        }
    }

    /** Gra na tym serwerze, ktora raportuje mecz o tym id (z pominieciem matchmakingu). */
    Game gameOf(String matchId) {
        if (matchId == null) return null;
        for (Game g : games.games()) {
            Models.MatchRef ref = g.reportTo();
            if (ref == null || ref.mm()) continue;
            // Matchmaking games never match; the first game reporting this id wins.
            if (ref.match() != null && matchId.equals(ref.match().id())) return g;
        }
        return null;
    }

    /** Przenosi widza na spot meczu — gorny albo zwykly. */
    void goTo(Player p, String matchId, boolean top) {
        Game g = gameOf(matchId);
        if (g == null) return;
        // Any target is dropped first so the viewer is not left attached to a player after the
        // move.
        if (p.getSpectatorTarget() != null) p.setSpectatorTarget(null);
        Location at = top ? g.topSpot() : g.watchSpot();
        p.teleport(at);
    }

    // ---- kamera -------------------------------------------------------------------------------------------

    /** Pobiera polecenia kamery dla wszystkich widzow; naraz biegnie najwyzej jedno zapytanie. */
    private void pollCamera() {
        if (watching.isEmpty() || !plugin.keyConfigured()) return;
        String here = plugin.service().serverId();
        if (here == null) return;
        // Only one request runs at a time; a tick that finds one in flight is skipped.
        if (!polling.compareAndSet(false, true)) return;

        // The ids are taken on the main thread before going async.
        List<String> ids = watching.keySet().stream().map(UUID::toString).toList();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                List<Models.CameraCommand> got = plugin.service().observerCamera(here, ids);
                Bukkit.getScheduler().runTask(plugin, () -> {
                    for (Models.CameraCommand c : got) applyCamera(c);
                });
            } catch (ApiException e) {
                plugin.getLogger().fine("Kamera obserwatora: " + e.getMessage());
            } finally {
                // The flag is cleared as soon as the results are queued for the main thread,
                // before they are applied.
                polling.set(false);
            }
        });
    }

    /**
     * Realizuje polecenie kamery. Gdy mecz jest na innym serwerze, najpierw przenosi tam widza; inaczej
     * wykonuje nowe ujecie (po {@code seq}).
     */
    void applyCamera(Models.CameraCommand c) {
        UUID id;
        // UUID.fromString throws on null or a malformed id; such a command is ignored.
        try { id = UUID.fromString(c.uuid()); } catch (IllegalArgumentException | NullPointerException ignored) { return; }
        Player p = Bukkit.getPlayer(id);
        Models.ObserverState state = watching.get(id);
        if (p == null || state == null) return;

        // The state takes the new match and server before the server check, so a viewer being
        // moved already points at the target match.
        watching.put(id, new Models.ObserverState(state.tournamentId(), state.tournamentName(),
                c.matchId(), c.server(), state.matches(), c.camera()));
        String here = plugin.service().serverId();
        if (c.server() != null && here != null && !c.server().equals(here)) {
            // Nie ponawiamy przenosin na ten sam serwer czesciej niz co MOVE_WAIT_MS.
            Map.Entry<String, Long> was = moving.get(id);
            long now = System.currentTimeMillis();
            // A hop is resent only for a different server or after MOVE_WAIT_MS. Sent at 0, it is
            // skipped until 10_000 and resent from 10_001.
            if (was == null || !was.getKey().equals(c.server()) || now - was.getValue() > MOVE_WAIT_MS) {
                moving.put(id, Map.entry(c.server(), now));
                connect(p, c.server());
            }
            return;
        }
        // The viewer is on the commanded server, so any pending move is done.
        moving.remove(id);

        Models.Camera cam = c.camera();
        if (cam == null) return;
        Long last = applied.get(id);
        // A new seq overrides the viewer's own steering and resets the autorez state for them.
        if (last == null || cam.seq() != last) {
            // Nowe ujecie od operatora.
            applied.put(id, cam.seq());
            manual.remove(id);
            autos.remove(id);
            shoot(p, c.matchId(), cam);
            return;
        }
        // The same seq with an automatic shot is left to autoDirect.
        if (cam.auto()) {
            return;
        }

        // To samo ujecie EYE, ale widz stracil cel — wracamy do celu, o ile widz nie steruje sam.
        Game g = gameOf(c.matchId());
        // An eye shot is re-attached only when the target is lost, the viewer is not steering and
        // the target still qualifies.
        if ("eye".equals(cam.shot()) && p.getSpectatorTarget() == null
                && !manual.contains(id) && g != null && eyeTarget(g, cam) != null) {
            shoot(p, c.matchId(), cam);
        }
    }

    /**
     * Wykonuje ujecie:
     *
     * <ul>
     *   <li><b>eye</b> — widz patrzy oczami wskazanego gracza; gdy go nie ma, ujecie jak {@code arena}.
     *   <li><b>top</b> — spot gorny.
     *   <li><b>wide</b> — spot szeroki.
     *   <li>pozostale — zwykly spot areny.
     * </ul>
     */
    void shoot(Player p, String matchId, Models.Camera cam) {
        Game g = gameOf(matchId);
        if (g == null) return;
        String shot = cam != null && cam.shot() != null ? cam.shot() : "arena";
        if ("eye".equals(shot)) {
            Player hero = eyeTarget(g, cam);
            if (hero != null) {
                // The old target is dropped before the teleport.
                if (p.getSpectatorTarget() != null) p.setSpectatorTarget(null);
                // Teleporting to the hero first puts the viewer in the same world before the
                // camera is attached.
                p.teleport(hero.getLocation());
                p.setSpectatorTarget(hero);
                return;
            }
            // With no valid hero, the eye shot falls through to the arena spot.
            shot = "arena";
        }
        if (p.getSpectatorTarget() != null) p.setSpectatorTarget(null);
        Location at = switch (shot) {
            case "top" -> g.topSpot();
            case "wide" -> g.wideSpot();
            default -> g.watchSpot();
        };
        p.teleport(at);
    }

    /** Cel ujecia EYE — tylko gracz w swiecie tej gry i bioracy w niej udzial. */
    private static Player eyeTarget(Game g, Models.Camera cam) {
        Player target = focusOf(cam);
        // The target must be in this game's world and take part in it; otherwise the eye shot is
        // refused.
        return target != null && target.getWorld().equals(g.world) && g.involves(target.getUniqueId())
                ? target : null;
    }

    /** Gracz wskazany w {@code focus} — lub {@code null}, gdy brak albo id jest niepoprawne. */
    private static Player focusOf(Models.Camera cam) {
        if (cam == null || cam.focus() == null) return null;
        // null is excluded above, so only a malformed id reaches the catch.
        try { return Bukkit.getPlayer(UUID.fromString(cam.focus())); }
        catch (IllegalArgumentException e) { return null; }
    }

    // ---- autorez ------------------------------------------------------------------------------------------

    /**
     * Autorez dla widzow z ujeciem automatycznym. Poza faza LIVE trzyma widza na spocie; w LIVE przelacza
     * na nowe wydarzenia i co {@link #ROTATE_MS} na kolejnego gracza; po koncu meczu po
     * {@link #NEXT_MATCH_MS} prosi o nastepny.
     */
    void autoDirect(long now) {
        for (Map.Entry<UUID, Models.ObserverState> e : watching.entrySet()) {
            UUID id = e.getKey();
            Models.ObserverState st = e.getValue();
            Models.Camera cam = st.camera();
            if (cam == null || !cam.auto()) {
                autos.remove(id);
                continue;
            }
            Player p = Bukkit.getPlayer(id);
            if (p == null) continue;

            AutoState as = autos.computeIfAbsent(id, k -> new AutoState());
            Game g = gameOf(st.matchId());

            if (g == null || g.phase() == Game.Phase.ENDED) {
                // Mecz skonczony albo nie ma go tutaj — raz na mecz planujemy prosbe o kolejny.
                if (st.matchId() != null && !st.matchId().equals(as.endedMatch)) {
                    as.endedMatch = st.matchId();
                    as.askAt = now + NEXT_MATCH_MS;
                }
                if (as.askAt > 0 && now >= as.askAt) {
                    as.askAt = 0;
                    start(p, null);
                }
                continue;
            }
            // Leaving the ended state clears the marker, so a later end of the same match id
            // schedules a new request.
            as.endedMatch = null;
            as.askAt = 0;

            // The manual pause is checked after the ended branch, so the next-match request still
            // goes out while the viewer is steering.
            if (now < as.manualUntil) continue;

            if (g.phase() != Game.Phase.LIVE) {
                // Przed walka: raz na zmiane fazy ustawiamy widza na spocie.
                if (as.phase != g.phase()) {
                    as.phase = g.phase();
                    toSpot(p, g.watchSpot());
                    as.switchedAt = now;
                }
                continue;
            }
            // Recording LIVE makes a later change to another phase differ from as.phase, so the
            // viewer is put on the spot again.
            as.phase = Game.Phase.LIVE;

            // Nowe wydarzenie przelacza widok, jesli minal DWELL_MS od ostatniej zmiany.
            Game.Highlight h = g.highlight();
            // seenHighlight is raised even when attaching fails, so a highlight is tried only
            // once. One arriving within DWELL_MS is not marked seen, and a later tick can still
            // take it.
            if (h != null && h.n() > as.seenHighlight && now - as.switchedAt >= DWELL_MS) {
                as.seenHighlight = h.n();
                // continue keeps the rotation check below from overriding the switch made in this
                // tick.
                if (eye(p, g, h.who())) { as.focus = h.who(); as.switchedAt = now; continue; }
            }

            // Utracony cel szukamy po 3 s, zwykla rotacja po ROTATE_MS.
            boolean lost = p.getSpectatorTarget() == null;
            // && binds tighter than ||, so a lost target is searched for after 3 s, while the 25 s
            // rotation runs whether or not the target is lost. With switchedAt = 10_000, a lost
            // viewer is retried from 13_000 and a following viewer rotates at 35_000.
            if (lost && now - as.switchedAt >= 3000L || now - as.switchedAt >= ROTATE_MS) {
                // When rotating, the current player is skipped. When the target is lost, the
                // search starts at the current player, so the same player is picked up again if
                // still alive.
                UUID next = nextPlayer(g, as.focus, !lost);
                if (next != null && eye(p, g, next)) { as.focus = next; as.switchedAt = now; continue; }
                // Nobody to follow: back to the spot, and switchedAt restarts the 3 s wait before
                // the next search.
                if (lost) { toSpot(p, g.watchSpot()); as.switchedAt = now; }
            }
        }
    }

    /** Podpina widza pod oczy gracza, jesli ten zyje, gra i jest w swiecie tej gry; inaczej {@code false}. */
    private static boolean eye(Player p, Game g, UUID who) {
        Player t = who == null ? null : Bukkit.getPlayer(who);
        // Offline players, other worlds, the dead and spectators are never followed.
        if (t == null || !t.isOnline() || !t.getWorld().equals(g.world)) return false;
        if (t.isDead() || t.getGameMode() == GameMode.SPECTATOR) return false;
        if (!g.involves(who)) return false;
        if (p.getSpectatorTarget() != null) p.setSpectatorTarget(null);
        p.teleport(t.getLocation());
        p.setSpectatorTarget(t);
        return true;
    }

    /** Zdejmuje cel i przenosi widza na spot. */
    private static void toSpot(Player p, Location at) {
        if (p.getSpectatorTarget() != null) p.setSpectatorTarget(null);
        p.teleport(at);
    }

    /**
     * Nastepny zywy gracz z listy gry, po kolei od obecnego. Przy {@code other} pomija obecnego (o ile nie
     * jest jedynym). {@code null}, gdy nie ma nikogo.
     */
    private static UUID nextPlayer(Game g, UUID current, boolean other) {
        List<UUID> ids = g.allIds();
        if (ids.isEmpty()) return null;
        int at = current == null ? -1 : ids.indexOf(current);
        for (int i = 0; i < ids.size(); i++) {
            // With other, the scan starts after the current index; otherwise it starts at it. For
            // 4 ids and at = 2 that gives 3,0,1,2 or 2,3,0,1. A current player missing from the
            // list gives at = -1, so both scans start at 0.
            int k = other ? (at + 1 + i) % ids.size() : (Math.max(at, 0) + i) % ids.size();
            UUID id = ids.get(k);
            // A lone player is not skipped, so rotation on a one-player list keeps returning that
            // player.
            if (other && id.equals(current) && ids.size() > 1) continue;
            Player t = Bukkit.getPlayer(id);
            if (t == null || !t.isOnline() || t.isDead()) continue;
            if (t.getGameMode() == GameMode.SPECTATOR) continue;
            return id;
        }
        return null;
    }

    // ---- odswiezanie stanu --------------------------------------------------------------------------------

    private void refreshAll() {
        for (UUID id : watching.keySet()) refreshAsync(id);
    }

    private void refreshAsync(UUID id) {
        if (!plugin.keyConfigured()) return;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            Models.ObserverState state;
            try {
                state = plugin.service().observerState(id.toString());
            } catch (ApiException e) {
                plugin.getLogger().fine("Obserwator: " + e.getMessage());
                return;
            }
            Bukkit.getScheduler().runTask(plugin, () -> apply(id, state));
        });
    }

    /**
     * Przyjmuje odswiezony stan widza. Brak stanu konczy obserwacje; inny serwer — przenosiny; nowe ujecie
     * — realizacja; zmiana meczu albo widz daleko od spotu — powrot na spot.
     */
    void apply(UUID id, Models.ObserverState state) {
        Player p = Bukkit.getPlayer(id);
        if (p == null || !watching.containsKey(id)) return;
        GameMessages m = GameMessages.of(p);
        // A missing state ends watching; the other maps are cleared in onQuit when the kick
        // disconnects the player.
        if (state == null) {
            watching.remove(id);
            p.kick(Component.text(m.get("obs_ended"), NamedTextColor.AQUA));
            return;
        }
        Models.ObserverState before = watching.put(id, state);
        String here = plugin.service().serverId();
        // This hop is not rate-limited by moving, so it is sent again on each refresh while the
        // servers differ.
        if (state.server() != null && here != null && !state.server().equals(here)) {
            connect(p, state.server());
            return;
        }
        Models.Camera cam = state.camera();
        Long last = applied.get(id);
        // seq 0 counts as no operator shot. A shot is realised only when its seq differs from the
        // last one applied.
        if (cam != null && cam.seq() > 0 && (last == null || cam.seq() != last)) {
            applied.put(id, cam.seq());
            manual.remove(id);
            shoot(p, state.matchId(), cam);
            return;
        }
        // A null match id counts as a change, but goTo then does nothing because gameOf returns
        // null.
        boolean changed = before == null || state.matchId() == null || !state.matchId().equals(before.matchId());
        Game g = gameOf(state.matchId());
        // Only viewers without a target are pulled back, so one following a player far from the
        // spot is left alone.
        boolean far = g != null && p.getSpectatorTarget() == null
                && (!p.getWorld().equals(g.world) || p.getLocation().distanceSquared(g.watchSpot()) > FAR * FAR);
        if (changed || far) goTo(p, state.matchId(), false);
    }

    /** Przenosi widza przez proxy na wskazany serwer. */
    private void connect(Player p, String server) {
        p.sendActionBar(Component.text(GameMessages.of(p).get("obs_moving"), NamedTextColor.AQUA));
        p.sendPluginMessage(plugin, PROXY_CHANNEL, TrainingMode.connect(server));
    }

    // ---- pasek akcji --------------------------------------------------------------------------------------

    /** Co sekunde pokazuje widzom na pasku akcji, co ogladaja. */
    private void showBars() {
        for (Map.Entry<UUID, Models.ObserverState> entry : watching.entrySet()) {
            Player p = Bukkit.getPlayer(entry.getKey());
            if (p == null) continue;
            p.sendActionBar(bar(GameMessages.of(p), entry.getValue()));
        }
    }

    /** Tekst paska: ogladany mecz i runda albo, gdy meczu nie ma na liscie, oczekiwanie w turnieju. */
    static Component bar(GameMessages m, Models.ObserverState state) {
        Models.ObservedMatch match = matchOf(state, state.matchId());
        String text = match == null
                ? m.get("obs_bar_wait", name(state))
                : m.get("obs_bar", match.label(), match.round());
        return Component.text(text, NamedTextColor.AQUA, TextDecoration.BOLD);
    }

    private static String name(Models.ObserverState state) {
        // A blank or missing name shows the default text.
        return state.tournamentName() == null || state.tournamentName().isBlank()
                ? "Warp Drive" : state.tournamentName();
    }

    /** Mecz o tym id z listy w stanie widza — lub {@code null}. */
    static Models.ObservedMatch matchOf(Models.ObserverState state, String matchId) {
        if (state == null || state.matches() == null || matchId == null) return null;
        for (Models.ObservedMatch om : state.matches()) {
            if (om.id().equals(matchId)) return om;
        }
        return null;
    }

    // ---- komenda ------------------------------------------------------------------------------------------

    /** Ogladajacy dostaje menu wyboru; pozostali gracze prosza o rozpoczecie obserwacji. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console senders get no reply.
        if (!(sender instanceof Player p)) return true;
        Models.ObserverState state = watching.get(p.getUniqueId());
        if (state == null) { start(p, null); return true; }
        openMenu(p, state);
        return true;
    }

    /** Prosi API o obserwacje meczu ({@code null} = dowolnego) i obsluguje odpowiedz na watku glownym. */
    void start(Player p, String matchId) {
        UUID id = p.getUniqueId();
        org.bukkit.Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            Models.ObserverState state;
            String error = null;
            try {
                state = plugin.service().observe(id.toString(), matchId);
            } catch (ApiException e) {
                state = null;
                error = e.getMessage();
            }
            // Effectively final copies, needed for use in the lambda.
            Models.ObserverState got = state;
            String failed = error;
            Bukkit.getScheduler().runTask(plugin, () -> started(p, got, failed));
        });
    }

    void started(Player p, Models.ObserverState state, String error) {
        // The player may have left while the request ran.
        if (!p.isOnline()) return;
        GameMessages m = GameMessages.of(p);
        if (state == null) {
            p.sendActionBar(Component.text(error == null ? m.get("obs_no_match") : error,
                    NamedTextColor.RED));
            return;
        }
        String here = plugin.service().serverId();
        // Brak serwera oznacza, ze nie ma meczu do ogladania.
        if (state.server() == null) {
            p.sendActionBar(Component.text(m.get("obs_no_match"), NamedTextColor.GOLD));
            return;
        }
        // An unknown local server id is treated as this server.
        if (here != null && !state.server().equals(here)) {
            connect(p, state.server());
            return;
        }
        // A viewer already watching only gets the new state and a move, without begin resetting
        // inventory and visibility.
        if (watching.containsKey(p.getUniqueId())) {
            watching.put(p.getUniqueId(), state);
            goTo(p, state.matchId(), false);
        } else {
            begin(p, state);
        }
    }

    /** Pozycja menu: {@code match} — wybor meczu, {@code top} — spot gorny, {@code leave} — wyjscie. */
    record Option(String kind, String matchId, String label) {}

    /** Pozycje menu: mecze z serwerem (obecny oznaczony), spot gorny obecnego meczu i wyjscie. */
    static List<Option> options(GameMessages m, Models.ObserverState state) {
        List<Option> out = new ArrayList<>();
        if (state.matches() != null) for (Models.ObservedMatch om : state.matches()) {
            // Matches without a server are not offered.
            if (om.server() == null) continue;
            String mark = om.id().equals(state.matchId()) ? "▸ " : "";
            out.add(new Option("match", om.id(), mark + m.get("obs_match", om.label(), om.round())));
        }
        // The top spot is offered only when there is a current match.
        if (state.matchId() != null) out.add(new Option("top", state.matchId(), m.get("obs_top")));
        out.add(new Option("leave", null, m.get("obs_leave")));
        return out;
    }

    /** Okno dialogowe z przyciskiem dla kazdej pozycji menu; kazdy przycisk dziala raz, przez 5 minut. */
    private void openMenu(Player p, Models.ObserverState state) {
        GameMessages m = GameMessages.of(p);
        List<ActionButton> buttons = new ArrayList<>();
        for (Option o : options(m, state)) {
            buttons.add(ActionButton.builder(Component.text(o.label())).width(260)
                    .action(DialogAction.customClick((view, audience) -> {
                        // The callback may run off the main thread, so the choice is handed back
                        // to it.
                        if (audience instanceof Player who) Bukkit.getScheduler().runTask(plugin, () -> choose(who, o));
                    }, ClickCallback.Options.builder().uses(1).lifetime(Duration.ofMinutes(5)).build()))
                    .build());
        }
        try {
            Dialog dialog = Dialog.create(b -> b.empty().base(DialogBase.builder(
                                    Component.text(m.get("obs_title", name(state)), NamedTextColor.AQUA))
                            .canCloseWithEscape(true)
                            .body(List.of(DialogBody.plainMessage(Component.text(m.get("obs_hint")))))
                            .build())
                    .type(DialogType.multiAction(buttons).columns(1)
                            .exitAction(ActionButton.builder(Component.text(m.get("obs_close"))).width(160).build())
                            .build()));
            p.showDialog(dialog);
        } catch (RuntimeException | LinkageError e) {
            plugin.getLogger().warning("Okno obserwatora: " + e);
        }
    }

    void choose(Player p, Option o) {
        if (!p.isOnline()) return;
        switch (o.kind()) {
            case "top" -> goTo(p, o.matchId(), true);
            case "leave" -> leave(p);
            default -> {
                // Mecz na tym serwerze: przenosimy od razu; API i tak dostaje wybor.
                if (gameOf(o.matchId()) != null) goTo(p, o.matchId(), false);
                start(p, o.matchId());
            }
        }
    }

    /** Konczy obserwacje w API i wyrzuca widza z serwera. */
    void leave(Player p) {
        UUID id = p.getUniqueId();
        // Removed first so bars, camera and autorez stop at once. The kick follows even when the
        // API call fails.
        watching.remove(id);

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                plugin.service().stopObserving(id.toString());
            } catch (ApiException e) {
                plugin.getLogger().fine("Obserwator – wyjście: " + e.getMessage());
            }
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (p.isOnline()) p.kick(Component.text(GameMessages.of(p).get("obs_left"), NamedTextColor.AQUA));
            });
        });
    }
}
