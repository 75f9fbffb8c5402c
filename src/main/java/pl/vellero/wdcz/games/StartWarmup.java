package pl.vellero.wdcz.games;

import io.papermc.paper.datacomponent.item.Equippable;
import io.papermc.paper.datacomponent.item.ResolvableProfile;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Rozgrzewka startu meczu po uruchomieniu serwera: wczytuje klasy wtyczki w tle
 * i przechodzi próbny start aren w krótkich krokach na wątku głównym.
 */
final class StartWarmup {

    /** Współrzędna X próbnej areny. */
    static final int X = 89700;
    /** Współrzędna Z próbnej areny. */
    static final int Z = -6000;

    /** Opóźnienie pierwszego kroku po uruchomieniu (w tickach). */
    static final long FIRST_DELAY_TICKS = 20L * 30;
    /** Ile ticków najwyżej czekać, aż pula skończy budować areny. */
    static final int BUILD_WAIT_TICKS = 6000;
    /** Budżet czasu na kroki w jednym ticku. */
    static final long BUDGET_NS = 4_000_000L;

    /**
     * All state below is touched only from tick() on the main thread.
     */
    private final Plugin plugin;
    private final GameMessages msg;
    private final List<BooleanSupplier> steps = new ArrayList<>();
    private BukkitTask task;
    /**
     * Ticks spent waiting for the pool to finish building arenas.
     */
    private int waited;
    private int done;
    private long t0;
    /**
     * Longest time spent in a single tick's batch, not in a single step.
     */
    private long maxStepNs;

    /** Chunki pod próbnymi arenami. */
    private DeckChunks chunks;
    /** Tłum budowany dla pierwszej areny. */
    private Crowd.Builder crowd;
    /** Postawione próbne oprawy aren. */
    private final List<DuelsArena.ArenaShow> shows = new ArrayList<>();

    private StartWarmup(Plugin plugin, GameMessages msg) {
        this.plugin = plugin;
        this.msg = msg;
    }

    /** Czy rozgrzewka ma się odbyć. */
    static boolean enabled(Plugin plugin) {
        return MatchStart.sliced(plugin)
                && plugin.getConfig().getBoolean("minigames.start-warmup", true);
    }

    /** Planuje wczytanie klas w tle i próbny start. */
    static void schedule(Plugin plugin, GameMessages msg) {
        if (!enabled(plugin)) return;
        // Class loading starts 10 s after scheduling, well before the first trial step at 30 s.
        Bukkit.getScheduler().runTaskLaterAsynchronously(plugin,
                () -> preloadClasses(plugin), 20L * 10);
        StartWarmup w = new StartWarmup(plugin, msg);
        // Runs every tick once FIRST_DELAY_TICKS (600 ticks, 30 s) have passed; finish() cancels
        // it.
        w.task = Bukkit.getScheduler().runTaskTimer(plugin, w::tick, FIRST_DELAY_TICKS, 1L);
    }

    /**
     * Wczytuje z jara wszystkie klasy wtyczki, bez ich inicjalizacji. Zwraca liczbę wczytanych klas.
     */
    static int preloadClasses(Plugin plugin) {
        long t0 = System.nanoTime();
        int loaded = 0;
        try {
            CodeSource source = StartWarmup.class.getProtectionDomain().getCodeSource();
            if (source == null) return 0;
            Path jar = Path.of(source.getLocation().toURI());
            // Returns 0 when the classes come from a directory rather than a jar.
            if (!Files.isRegularFile(jar)) return 0; // klasy nie z jara — nie ma co rozgrzewać
            ClassLoader loader = StartWarmup.class.getClassLoader();
            Thread thread = Thread.currentThread();
            // The previous priority is restored in the finally block, so the thread does not keep
            // MIN_PRIORITY.
            int priority = thread.getPriority();
            // Wczytywanie w tle z najniższym priorytetem.
            thread.setPriority(Thread.MIN_PRIORITY);
            try (JarFile file = new JarFile(jar.toFile())) {
                Enumeration<JarEntry> entries = file.entries();
                while (entries.hasMoreElements()) {
                    String name = entries.nextElement().getName();
                    if (!name.startsWith("pl/vellero/wdcz/") || !name.endsWith(".class")) continue;
                    try {
                        // Drops ".class" (6 characters) and turns slashes into dots, e.g.
                        // "pl/vellero/wdcz/games/StartWarmup.class" becomes
                        // "pl.vellero.wdcz.games.StartWarmup". With initialize=false, no
                        // static initializers run on this thread.
                        Class<?> c = Class.forName(name.substring(0, name.length() - 6)
                                .replace('/', '.'), false, loader); // bez inicjalizacji
                        // Also loads the types named in method signatures.
                        c.getDeclaredMethods();
                        loaded++;
                    } catch (LinkageError | ClassNotFoundException ignored) {
                        // klasa nie do wczytania — pomijana
                    } catch (RuntimeException e) { // pomijana
                    }
                }
            } finally {
                thread.setPriority(priority);
            }
        } catch (IOException | URISyntaxException | RuntimeException e) {
            plugin.getLogger().fine("Rozgrzewka – klasy: " + e);
        }
        plugin.getLogger().info(String.format(Locale.ROOT,
                "Rozgrzewka startu meczu: %d klas wtyczki wczytanych w tle (%.0f ms)",
                loaded, (System.nanoTime() - t0) / 1e6));
        return loaded;
    }

    private void tick() {
        if (!plugin.isEnabled()) return;
        // Planning happens only on the first tick that gets past the wait. If there are no arenas,
        // steps stay empty, finish() runs at once, and nothing is logged because done is 0.
        if (steps.isEmpty() && done == 0) {
            // Najpierw czeka, aż pula skończy budować areny (najwyżej BUILD_WAIT_TICKS).
            if (ArenaPool.building() > 0 && waited++ < BUILD_WAIT_TICKS) return;
            plan();
            t0 = System.nanoTime();
        }
        long start = System.nanoTime();
        try {
            // Kroki wykonywane do wyczerpania budżetu czasu albo do kroku, który jeszcze czeka.
            while (!steps.isEmpty() && steps.get(0).getAsBoolean()) {
                steps.remove(0);
                done++;
                if (System.nanoTime() - start >= BUDGET_NS) break;
            }
        } catch (RuntimeException | LinkageError e) {
            plugin.getLogger().warning("Rozgrzewka startu meczu przerwana: " + e);
            // Any failure drops the remaining steps but the last, which releases the chunks once
            // removed entities are swept.
            steps.subList(0, steps.size() - 1).clear();
            cleanup();
        }
        maxStepNs = Math.max(maxStepNs, System.nanoTime() - start);
        if (steps.isEmpty()) finish();
    }

    /** Układa kroki: chunki, tłum, oprawa i intro każdej areny, HUD i sprzątanie. */
    private void plan() {
        World world = GamesWorld.arenas(plugin);
        int oy = 100;
        List<DuelsArena> arenas = new ArrayList<>();
        for (String name : DuelsArena.configured(plugin)) {
            DuelsArena a = DuelsArena.byName(name);
            if (a != null) arenas.add(a);
        }
        if (arenas.isEmpty()) return;
        // Zasięg największej z aren.
        int rx = 0, rz = 0;
        for (DuelsArena a : arenas) { rx = Math.max(rx, a.reachX()); rz = Math.max(rz, a.reachZ()); }
        // A one-block margin, e.g. a largest reachX of 40 loads X-41 to X+41.
        final int reachX = rx + 1;
        final int reachZ = rz + 1;
        // Chunki pod arenami.
        steps.add(() -> {
            chunks = new DeckChunks().loadArea(plugin, world,
                    X - reachX, Z - reachZ, X + reachX, Z + reachZ);
            return true;
        });
        // Later steps wait here until the chunks are loaded.
        steps.add(() -> chunks.ready());
        DuelsArena first = arenas.get(0);
        // Tłum pierwszej areny, budowany po kawałku.
        steps.add(() -> {
            if (crowd == null) {
                crowd = Crowd.builderForMatch(plugin, world, X, oy, Z, first.crowdSpots(),
                        first.crowdVariantFrom(), first.id(), first.field());
            }
            // Each call works until now + 4 ms and is repeated every tick until it returns true.
            return crowd.step(System.nanoTime() + BUDGET_NS);
        });
        for (DuelsArena a : arenas) {
            // Oprawa areny.
            steps.add(() -> {
                shows.add(a.stage(new DuelsArena.Stage(plugin, world, X, oy, Z, crowd.crowd(),
                        List.of(), msg, id -> true, a.field())));
                return true;
            });
            // Intro tej oprawy.
            steps.add(() -> {
                // Relies on the stage step just before it having appended this arena's show.
                DuelsArena.ArenaShow show = shows.get(shows.size() - 1);
                Cinematic intro = show.intro(List.of(), "A", "B", m -> "")
                        .preload(X - a.reachX(), Z - a.reachZ(), X + a.reachX(), Z + a.reachZ(), 160);
                CameraClear.fix(intro, world, CameraClear.field(X, oy, Z, a.field()), List.of());
                intro.screen(id -> true, a.tone());
                intro.play(List.of(), () -> {});
                return true;
            });
        }
        // HUD meczu.
        steps.add(() -> { hud(); return true; });
        // Sprzątanie opraw i tłumu.
        steps.add(() -> { cleanup(); return true; });
        // Chunki zwalniane dopiero po usunięciu wszystkich bytów.
        steps.add(() -> {
            // Waits until removed entities are swept, so chunks are not released under them.
            if (EntitySweep.pending() > 0) return false;
            if (chunks != null) chunks.release();
            chunks = null;
            return true;
        });
    }

    /** Tworzy i od razu usuwa elementy HUD meczu, nikomu ich nie pokazując. */
    private void hud() {
        // A fresh scoreboard is never assigned to any player, so nothing shown here is visible.
        Scoreboard board = Bukkit.getScoreboardManager().getNewScoreboard();
        Objective sidebar = board.registerNewObjective("wdcz_warm", Criteria.DUMMY,
                Component.text("WARP DRIVE", NamedTextColor.AQUA));
        sidebar.setDisplaySlot(DisplaySlot.SIDEBAR);
        Objective list = board.registerNewObjective("wdcz_warm_tab", Criteria.DUMMY,
                Component.text("#"));
        list.setDisplaySlot(DisplaySlot.PLAYER_LIST);
        Team team = board.registerNewTeam("warm");
        team.color(NamedTextColor.AQUA);
        team.prefix(Component.text("■ ", NamedTextColor.AQUA));
        team.addEntry("warm");
        list.getScore("warm").setScore(1);
        MatchHud.writeLines(sidebar, List.of(
                new BedWarsHud.Line(Component.text("A"), Component.text("0:00")),
                new BedWarsHud.Line(Component.text("B"), Component.text("1"))));
        // Bossbar i komponenty przedmiotów — tylko dla przejścia tej ścieżki.
        BossBar.bossBar(Component.text("WARP DRIVE"), 1f, BossBar.Color.BLUE, BossBar.Overlay.PROGRESS)
                .viewers().iterator().hasNext();
        Equippable.equippable(EquipmentSlot.HEAD).build();
        ResolvableProfile.resolvableProfile().name("warm").build();
        sidebar.unregister();
        list.unregister();
        team.unregister();
    }

    /** Usuwa próbne oprawy i tłum. */
    private void cleanup() {
        for (DuelsArena.ArenaShow s : shows) {
            try {
                // A failure to remove one show is logged and does not stop removal of the others.
                s.removeLater(plugin);
            } catch (RuntimeException e) {
                plugin.getLogger().fine("Rozgrzewka – sprzątanie oprawy: " + e);
            }
        }
        shows.clear();
        if (crowd != null) crowd.discard();
        crowd = null;
    }

    /** Kończy rozgrzewkę i zapisuje jej czas w logu. */
    private void finish() {
        if (task != null) task.cancel();
        task = null;
        // Releases chunks left over when the warmup was aborted before its last step.
        if (chunks != null) chunks.release();
        chunks = null;
        if (done == 0) return;
        plugin.getLogger().info(String.format(Locale.ROOT,
                "Rozgrzewka startu meczu: próbny start w %d krokach (%.1f s), "
                        + "najdłuższy krok %.1f ms",
                done, (System.nanoTime() - t0) / 1e9, maxStepNs / 1e6));
    }
}
