/*
 * Manages one lobby per arena in the games world. Each lobby is built on first visit: its chunks
 * are held, the arena is built and reset, a crowd is spawned and a show is staged. It is torn down
 * once no visitor has been seen there for five minutes. A repeating guard task records which
 * lobbies still have visitors, keeps crowd and show visible to them and catches anyone who falls
 * below the floor. Preview cinematics reuse a lobby's show, with a mannequin standing in as the
 * rival, and lobbies are not dropped while a preview plays.
 */
package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

import pl.vellero.wdcz.Models;
import pl.vellero.wdcz.ResourcePackService;
import pl.vellero.wdcz.WdczPlugin;

/**
 * Przedsionki aren w świecie gier: każda zwiedzana arena ma swój tłum i oprawę,
 * budowane przy pierwszym wejściu i sprzątane po dłuższej bezczynności.
 */
public final class Lobby implements Listener {

    /** Pierwszy slot przedsionków; kolejne areny stoją co 200 bloków w osi X. */
    static final int SLOT = 450;
    /** Wysokość przedsionka. */
    static final int OY = 100;

    /**
     * Everything one lobby owns: its arena, its X offset, its crowd, its show (null if building
     * the show failed) and the chunks held for it, which are released in close.
     */
    private record Tour(DuelsArena arena, int ox, Crowd crowd, DuelsArena.ArenaShow stage, List<Chunk> tickets) { }

    private final WdczPlugin plugin;
    private final GameManager games;
    /**
     * Set by ensureStarted; until then tourOf treats every player as being outside all lobbies.
     */
    private World world;
    /**
     * Non-null exactly while the repeating task runs; ensureStarted uses it as its "already
     * started" flag.
     */
    private BukkitTask guard;
    /** Przedsionki po nazwie areny: każdy ze swoim tłumem. */
    private final Map<String, Tour> tours = new HashMap<>();
    /**
     * At most one preview plays at a time; while it is non-null, dropIdleTours does nothing.
     */
    private Cinematic preview;
    private Mannequin rival;                  // rywal na podglądzie filmiku

    public Lobby(WdczPlugin plugin, GameManager games) {
        this.plugin = plugin;
        this.games = games;
    }

    /** Areny, które da się zwiedzać i których filmiki da się pokazać. */
    static final List<String> TOUR_ARENAS = Stream.concat(
            DuelsArena.ALL.stream(), Arrays.stream(DuelsMap.values()).map(m -> m.id)).toList();

    /** Filmiki kończące i arena, na której się je pokazuje. */
    static final Map<String, String> FINISHERS = Map.ofEntries(
            Map.entry("overload", "rdzen"), Map.entry("eject", "rdzen"),
            Map.entry("frost", "aurora"), Map.entry("crevasse", "aurora"),
            Map.entry("darkness", "eclipse"), Map.entry("void", "eclipse"),
            Map.entry("flare", "solaris"), Map.entry("casting", "solaris"));

    /**
     * Maps a preview name to the arena it plays on, or returns null if the name is unknown. For
     * example, "aurora-intro" gives "aurora" if that arena is in TOUR_ARENAS, and "frost" gives
     * "aurora" through FINISHERS.
     */
    static String previewArena(String what) {
        // Nazwa areny to wszystko przed ostatnim myślnikiem.
        if (what.endsWith("-intro") || what.endsWith("-round") || what.endsWith("-start")
                || what.endsWith("-beam") || what.endsWith("-launch")) {
            // lastIndexOf keeps any inner dashes, so "a-b-round" yields "a-b".
            String name = what.substring(0, what.lastIndexOf('-'));
            return TOUR_ARENAS.contains(name) ? name : null;
        }
        // Filmiki kończące mają swoją arenę w FINISHERS.
        return FINISHERS.get(what);
    }

    /** Wszystkie filmiki, które da się puścić jako podgląd. */
    static List<String> previewNames() {
        // Each arena gets intro, start and round. Arenas that are also DuelsMap ids add beam and
        // launch. Its finishers are then appended in alphabetical order, so "rdzen" lists eject
        // before overload.
        List<String> out = new ArrayList<>();
        for (String arena : TOUR_ARENAS) {
            out.add(arena + "-intro");
            out.add(arena + "-start");   // odliczanie 3…2…1
            out.add(arena + "-round");
            if (DuelsMap.byId(arena) != null) {
                out.add(arena + "-beam");
                out.add(arena + "-launch");
            }
            FINISHERS.entrySet().stream()
                    .filter(e -> e.getValue().equals(arena))
                    .map(Map.Entry::getKey).sorted().forEach(out::add);
        }
        return out;
    }

    /**
     * Delegates to the plugin so that commands in this package can send a player back to training.
     */
    boolean backToTraining(Player p) {
        return plugin.backToTraining(p);
    }

    public boolean enabled() {
        return plugin.getConfig().getBoolean("minigames.enabled", true);
    }

    /** Po takim czasie bez gości przedsionek jest rozbierany. */
    static final long TOUR_IDLE_MS = 5 * 60 * 1000L;
    /**
     * Last time, in epoch milliseconds, that each lobby was entered or had a visitor in it;
     * dropIdleTours compares this against TOUR_IDLE_MS.
     */
    private final Map<String, Long> tourSeen = new HashMap<>();

    /**
     * Idempotent: the first successful call resolves the world and starts the guard, and later
     * calls return true at once. It returns false only when minigames are disabled and nothing has
     * started yet.
     */
    boolean ensureStarted() {
        if (guard != null) return true;
        if (!enabled()) return false;
        world = GamesWorld.arenas(plugin);
        // Runs every 40 ticks after a 40-tick delay. Players in a game are skipped, so they do not
        // keep a lobby alive or get crowds pushed to them.
        guard = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            long now = System.currentTimeMillis();
            for (Player p : world.getPlayers()) {
                if (games.inGame(p.getUniqueId())) continue;
                Map.Entry<String, Tour> at = tourOf(p);
                if (at == null) continue;
                Tour t = at.getValue();
                tourSeen.put(at.getKey(), now);
                // Wypadł pod przedsionek — wraca na miejsce widza.
                if (p.getLocation().getY() < 80) p.teleport(visitorSpot(t));
                boolean pack = hasPack(p.getUniqueId());
                t.crowd().ensure(p, pack);
                if (t.stage() != null) t.stage().showTo(p, pack);
            }
            // Runs after the loop, so lobbies just marked as seen in this pass survive it.
            dropIdleTours(now);
        }, 40L, 40L);
        return true;
    }

    /** Tłum i oprawa tego przedsionka — budowane przy pierwszym wejściu na arenę. */
    private Tour tour(String name) {
        // Stamped before computeIfAbsent, so a freshly built lobby is never idle on the next guard
        // pass.
        tourSeen.put(name, System.currentTimeMillis());
        return tours.computeIfAbsent(name, n -> {
            // Each arena's slot comes from its position in TOUR_ARENAS: index 0 gives (450 + 0) *
            // 200 = 90000, and index 2 gives 90400.
            int ox = (SLOT + TOUR_ARENAS.indexOf(n)) * 200;
            DuelsArena arena = DuelsArena.byName(n);
            // Najpierw trzymamy chunki i budujemy arenę, dopiero potem tłum.
            List<Chunk> held = new ArrayList<>(Crowd.hold(plugin, world, ox, 0, arena.reachX(), arena.reachZ()));
            arena.build(world, ox, OY, 0);
            arena.reset(world, ox, OY, 0);
            Crowd c = Crowd.spawn(plugin, Crowd.paper(plugin), CrowdFigures.RIG, CrowdFigures.MANNEQUINS, world, ox, OY, 0,
                    arena.crowdSpots(), java.util.List.of(), this::hasPack, arena.crowdVariantFrom(), false, null,
                    arena.field());
            // A failed show is logged and left null; every caller checks stage() before using it,
            // and the lobby still works with the crowd alone.
            DuelsArena.ArenaShow stage = null;
            try {
                stage = arena.stage(new DuelsArena.Stage(plugin, world, ox, OY, 0, c,
                        List.of(), games.messages(), this::hasPack, arena.field()));
            } catch (RuntimeException e) {
                plugin.getLogger().warning("Oprawa areny " + n + ": " + e);
            }
            return new Tour(arena, ox, c, stage, held);
        });
    }

    /**
     * Reports no pack whenever the resource pack service is absent.
     */
    private boolean hasPack(java.util.UUID id) {
        ResourcePackService packs = plugin.resourcePacks();
        return packs != null && packs.hasPack(id);
    }

    /**
     * Matches within 100 blocks of the slot's X and of Z = 0, with the bound excluded. Slots are
     * 200 apart, so the windows never overlap and at most one lobby matches.
     */
    private Map.Entry<String, Tour> tourOf(Player p) {
        if (world == null || !p.getWorld().equals(world)) return null;
        for (Map.Entry<String, Tour> e : tours.entrySet()) {
            if (Math.abs(p.getLocation().getX() - e.getValue().ox()) < 100
                    && Math.abs(p.getLocation().getZ()) < 100) return e;
        }
        return null;
    }

    /**
     * Stands the visitor on one side of the field, at ox - spawnDx, one block above the floor and
     * centred on the block, facing +X (yaw -90) toward the rival's side.
     */
    private Location visitorSpot(Tour t) {
        return new Location(world, t.ox() - t.arena().field().spawnDx() + 0.5, OY + 1, 0.5, -90, 0);
    }

    /** Teleport do przedsionka areny (domyślnie pierwszej) i pokazanie tłumu. */
    boolean goTo(Player p, String name) {
        // A null or empty name falls back to the first arena, and unknown names are refused before
        // anything is built.
        if (!ensureStarted()) return false;
        String arena = (name == null || name.isEmpty()) ? TOUR_ARENAS.get(0) : name;
        if (!TOUR_ARENAS.contains(arena)) return false;
        Tour t = tour(arena);
        // The player leaves training before the crowd and show are shown and before the teleport.
        plugin.leaveTraining(p);
        t.crowd().show(p, hasPack(p.getUniqueId()));
        if (t.stage() != null) t.stage().showTo(p, hasPack(p.getUniqueId()));
        Arrival.lift(p);
        p.teleport(visitorSpot(t));
        return true;
    }

    /** Tłum przedsionka, w którym stoi gracz. */
    Crowd crowdNear(Player p) {
        Map.Entry<String, Tour> at = tourOf(p);
        return at == null ? null : at.getValue().crowd();
    }

    /**
     * Players in a game are never counted as in the lobby, even when they stand inside a slot.
     */
    boolean inLobby(Player p) {
        return !games.inGame(p.getUniqueId()) && tourOf(p) != null;
    }

    /** Rozbiera przedsionki bez gości; nie rusza ich, gdy gra podgląd. */
    void dropIdleTours(long now) {
        // A running preview keeps every lobby alive, including lobbies other than the one it plays
        // in.
        if (preview != null) return;
        Iterator<Map.Entry<String, Tour>> it = tours.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Tour> e = it.next();
            // A lobby with no timestamp counts as just seen. Example: last seen at T, so at T +
            // 300000 ms it is removed, while at T + 299999 ms it stays.
            if (now - tourSeen.getOrDefault(e.getKey(), now) < TOUR_IDLE_MS) continue;
            close(e.getValue());
            // Removing through the iterator avoids a ConcurrentModificationException while the map
            // is being walked.
            it.remove();
            tourSeen.remove(e.getKey());
        }
    }

    private void close(Tour t) {
        if (t.stage() != null) t.stage().remove();
        t.crowd().remove();
        Crowd.release(plugin, t.tickets());
    }

    public void stop() {
        // The preview is stopped first so that its rival mannequin is removed before the lobbies
        // are closed.
        stopPreview();
        for (Tour t : tours.values()) close(t);
        tours.clear();
        if (guard != null) guard.cancel();
        guard = null;
    }

    /** Puszcza filmik w przedsionku, z manekinem w roli rywala. */
    boolean preview(Player p, String what) {
        // Refuses unknown names, a disabled module and players currently in a game; any earlier
        // preview is stopped before the new one is built.
        String name = previewArena(what);
        if (name == null || !ensureStarted() || games.inGame(p.getUniqueId())) return false;
        stopPreview();
        Tour t = tour(name);
        if (t.stage() == null) return false;
        plugin.leaveTraining(p);
        t.crowd().show(p, hasPack(p.getUniqueId()));
        t.stage().showTo(p, hasPack(p.getUniqueId()));
        Arrival.lift(p);
        Location mine = visitorSpot(t);
        // The rival stands mirrored across the field at ox + spawnDx, facing -X (yaw 90) toward
        // the viewer.
        Location theirs = new Location(world, t.ox() + t.arena().field().spawnDx() + 0.5, OY + 1, 0.5, 90, 0);
        p.teleport(mine);
        rival = world.spawn(theirs, Mannequin.class, m -> {
            // Non-persistent, so the rival is not saved with the chunk if the preview never
            // reaches its cleanup.
            m.setPersistent(false);
            m.setImmovable(true);
            m.setInvulnerable(true);
            m.setSilent(true);
            m.setDescription(Component.empty());
            m.setRotation(90, 0);
            m.getEquipment().setHelmet(new ItemStack(Material.DIAMOND_HELMET));
            m.getEquipment().setChestplate(new ItemStack(Material.DIAMOND_CHESTPLATE));
            m.getEquipment().setItemInMainHand(new ItemStack(Material.DIAMOND_SWORD));
        });
        String rivalName = games.messages().get("show_rival");
        Actor me = Actor.of(p);
        Actor them = new Actor(theirs, viewer -> rival);
        DuelsArena.ArenaShow stage = t.stage();
        List<Player> viewers = List.of(p);
        // The finishers take one of these two score lines: the first of each FINISHERS pair takes
        // close, the second takes clear.
        Supplier<String> close = () -> "2 : 1  ·  +22 LY  ·  Star II";
        Supplier<String> clear = () -> "2 : 0  ·  +24 LY  ·  Star II";
        // Reduces suffixed names to their kind; finisher names pass through unchanged. Any name
        // not handled by the switch reaches the Solaris casting case, and each cast assumes the
        // show type that matches the arena from previewArena.
        String kind = what.endsWith("-intro") ? "intro"
                : what.endsWith("-round") ? "round"
                : what.endsWith("-start") ? "start"
                : what.endsWith("-beam") ? "beam"
                : what.endsWith("-launch") ? "launch" : what;
        Cinematic c = switch (kind) {
            case "intro" -> stage.intro(viewers, p.getName(), rivalName, m -> "Star II  ·  Pulsar III");
            case "start" -> roundStart(stage, viewers, t.ox(), t.arena().field());
            case "beam" -> ((KitArenaShow) stage).beam(viewers, me, them, p.getName(), close);
            case "launch" -> ((KitArenaShow) stage).launch(viewers, me, them, p.getName(), clear);
            case "round" -> stage.roundAccent(viewers, 1, p.getName());
            case "overload" -> ((RdzenShow) stage).overload(viewers, me, them, p.getName(), close);
            case "eject" -> ((RdzenShow) stage).eject(viewers, me, them, p.getName(), clear);
            case "frost" -> ((AuroraShow) stage).frost(viewers, me, them, p.getName(), close);
            case "crevasse" -> ((AuroraShow) stage).crevasse(viewers, me, them, p.getName(), clear);
            case "darkness" -> ((EclipseShow) stage).eclipse(viewers, me, them, p.getName(), close);
            case "void" -> ((EclipseShow) stage).voidTomb(viewers, me, them, p.getName(), clear);
            case "flare" -> ((SolarisShow) stage).solarFlare(viewers, me, them, p.getName(), close);
            default -> ((SolarisShow) stage).casting(viewers, me, them, p.getName(), clear);
        };
        // Ujęcia projektowane pod arenę korygujemy w jej polu, pozostałe wszędzie.
        boolean designed = what.endsWith("-intro") || what.endsWith("-round") || what.endsWith("-start");
        try {
            CameraClear.fix(c, world,
                    designed ? CameraClear.field(t.ox(), OY, 0, t.arena().field()) : CameraClear.ALL);
        } catch (RuntimeException e) {
            // Filmik bez korekty kamery, nie zerwany podgląd.
            plugin.getLogger().warning("Kamera podglądu: " + e);
        }
        // Set before play, so dropIdleTours and stopPreview see the preview from its very first
        // tick.
        preview = c;
        // On a normal end the rival is removed and the player is put back at the viewer spot, if
        // still online.
        c.play(viewers, () -> {
            preview = null;
            endPreviewProps();
            if (p.isOnline()) p.teleport(mine);
        });
        return true;
    }

    /** Odliczanie przed rundą: przejazd kamery, trzy liczby i start. */
    private Cinematic roundStart(DuelsArena.ArenaShow stage, List<Player> viewers, int ox, DuelsField field) {
        Vector look = new Vector(ox + 3.5, OY + 4.3, 0.5);
        // The camera starts 8 blocks behind the visitor spot.
        int back = field.spawnDx() + 8;
        Cinematic c = new Cinematic(plugin, world)
                .shot(Cinematic.Shot.move(
                        new Vector(ox - back - 0.5, OY + 9.5, 8.5),
                        new Vector(ox - back + 0.5, OY + 9.0, 8.0), look, 104));
        for (int n = 3; n >= 1; n--) {
            // A copy of the loop variable, because the lambda can only capture a variable that
            // never changes.
            int left = n;
            c.at((3 - n) * 20 + 4, () -> {
                stage.countdown(left);
                Caption.play(plugin, viewers, m -> Caption.count(left),
                        (Function<GameMessages, Component>) m -> Component.text(m.get("mg_get_ready"), Caption.MUTED),
                        16, 2);
            });
        }
        c.at(64, () -> {
            stage.go();
            Caption.play(plugin, viewers,
                    m -> Caption.gather(m.get("mg_go").toUpperCase(Locale.ROOT), Caption.GOLD, true),
                    (Function<GameMessages, Component>) m -> Component.empty(), 16, 6);
        });
        return c;
    }

    /** Wyjście z przedsionka kończy podgląd, który gracz ogląda, zanim jego koniec go tu wróci. */
    void endPreview(Player p) {
        // Only stops the preview if this player is watching a cinematic, so other players leaving
        // does not cut it short.
        if (preview != null && Cinematic.watching(p.getUniqueId())) stopPreview();
    }

    private void stopPreview() {
        if (preview != null) preview.stop();
        preview = null;
        endPreviewProps();
    }

    private void endPreviewProps() {
        // Removes the mannequin and clears the field, so calling this a second time does nothing.
        if (rival != null) rival.remove();
        rival = null;
    }

    /** Po wczytaniu paczki gracz w przedsionku dostaje tłum i oprawę z paczki. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPack(PlayerResourcePackStatusEvent e) {
        // Every status is logged, which lets status() and these logs explain why a player sees
        // placeholder figures.
        plugin.getLogger().info("Paczka zasobów u " + e.getPlayer().getName() + ": " + e.getStatus());
        if (e.getStatus() != PlayerResourcePackStatusEvent.Status.SUCCESSFULLY_LOADED) return;
        Map.Entry<String, Tour> at = tourOf(e.getPlayer());
        if (at == null) return;
        // Crowd and show are shown again with pack = true, swapping the placeholder mannequins for
        // the figures from the pack.
        at.getValue().crowd().show(e.getPlayer(), true);
        if (at.getValue().stage() != null) at.getValue().stage().showTo(e.getPlayer(), true);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // The player is forgotten in every lobby, not only the current one, because their location
        // on quit is not checked.
        games.visits().forget(e.getPlayer().getUniqueId());
        for (Tour t : tours.values()) {
            t.crowd().forget(e.getPlayer().getUniqueId());
            if (t.stage() != null) t.stage().forget(e.getPlayer().getUniqueId());
        }
    }

    /**
     * Builds a one-line diagnostic for the player: the server pack hash (first 12 characters),
     * whether the pack loaded for them, the last reported status, the nearby crowd's size and
     * which figures they see.
     */
    String status(Player p) {
        ResourcePackService packs = plugin.resourcePacks();
        boolean hasPack = packs != null && packs.hasPack(p.getUniqueId());
        Models.ResourcePack current = packs == null ? null : packs.current();
        Crowd crowd = crowdNear(p);
        Boolean shown = crowd == null ? null : crowd.shownTo(p.getUniqueId());
        return "Paczka na serwerze: "
                + (current == null ? "brak (API jej nie podało)" : current.sha1().substring(0, 12))
                + " | u Ciebie: " + (hasPack ? "wczytana" : "NIE wczytana")
                + " (gra zgłosiła: " + (packs == null ? "-" : packs.lastStatus(p.getUniqueId())) + ")"
                + " | tłum: " + (crowd == null ? "brak (wejdź na arenę: /mg arena visit)" : crowd.size() + " widzów")
                + " | widzisz: " + (shown == null ? "nic" : shown ? "widzów z paczki" : "zastępcze manekiny");
    }
}
