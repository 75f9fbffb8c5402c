package pl.vellero.wdcz.games;

import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Start meczu rozłożony na ticki z budżetem czasu: zejście ze stacji treningu,
 * czekanie na fragmenty i budowę, przygotowanie trybu, arena, pierwsza runda.
 * Na końcu jedna linia pomiarów do logu.
 */
final class MatchStart {

    /** Budżet czasu jednego kroku w ticku. */
    static final long BUDGET_NS = 4_000_000;

    /** Najdłuższe czekanie na wczytanie fragmentów. */
    static final int CHUNKS_WAIT_TICKS = 100;

    /** Najdłuższe czekanie na budowę areny. */
    static final int BUILD_WAIT_TICKS = 400;

    /** Tytuł oczekiwania pojawia się dopiero po tylu tickach. */
    static final int TITLE_AFTER_TICKS = 10;

    /** Po tylu tickach od startu oddawane są fragmenty startowe. */
    static final long RELEASE_AFTER_TICKS = 100;

    private final Plugin plugin;

    /**
     * The stages run strictly in this order. PLACE spans several ticks, and GO runs once.
     */
    private enum Stage { WAIT, PREPARE, BEGIN, PLACE, GO }

    private final Game game;
    private final TrainingExit exit;
    private final BooleanSupplier alive;
    private final Runnable started;
    private final Consumer<RuntimeException> failed;

    private BukkitTask task;
    private Stage stage = Stage.WAIT;
    private DeckChunks chunks;
    private BooleanSupplier built;
    private int ticks;

    /** Liczba fragmentów wczytywanych w tle. */
    private int chunkCount;
    /** Tick, w którym fragmenty i budowa były gotowe. */
    private int readyAt = -1;

    private int exitTicks;
    private boolean titled;
    private boolean noPreload;

    /** Etap PLACE najpierw resetuje pierwszą rundę, a w kolejnych tickach ją rozstawia. */
    private boolean resetDone;

    /** Pomiar startu: czas od utworzenia, pierwszy tick i najdłuższe kroki każdego etapu. */
    private final long t0 = System.nanoTime();
    /**
     * Server-tick measurement starts at the tick after creation.
     */
    private final int firstTick = Perf.lastTick() + 1;
    private long maxExit, maxPrepare, maxBegin, maxRound;
    /** Mecz ruszył – po wyjściu ze switcha odpalane są dodatki startu. */
    private boolean go;

    private MatchStart(Plugin plugin, Game game, TrainingExit exit, BooleanSupplier alive,
                       Runnable started, Consumer<RuntimeException> failed) {
        this.plugin = plugin;
        this.game = game;
        this.exit = exit;
        this.alive = alive;
        this.started = started;
        this.failed = failed;
    }

    static boolean sliced(Plugin plugin) {
        return ArenaPool.enabled(plugin)
                && plugin.getConfig().getBoolean("minigames.start-sliced", true);
    }

    static void run(Plugin plugin, Game game, TrainingExit exit, BooleanSupplier alive,
                    Runnable started, Consumer<RuntimeException> failed) {
        MatchStart s = new MatchStart(plugin, game, exit, alive, started, failed);
        try {
            s.begin();
        } catch (RuntimeException e) {
            failed.accept(e);
            return;
        }
        s.task = Bukkit.getScheduler().runTaskTimer(plugin, s::tick, 1L, 1L);
    }

    private void begin() {
        game.locate();
        int[] r = game.startArea();
        chunks = new DeckChunks();
        game.startChunks(chunks);
        try {
            // The preloaded square is the start area padded by one block: ox ± (r[0] + 1) by oz ±
            // (r[1] + 1).
            chunks.loadArea(plugin, game.world,
                    game.ox - r[0] - 1, game.oz - r[1] - 1,
                    game.ox + r[0] + 1, game.oz + r[1] + 1);
            chunkCount = chunks.size();
        } catch (RuntimeException e) {
            // A preload failure is not fatal. WAIT then stops waiting for chunks and waits only
            // for the build.
            noPreload = true;
        }
        built = game.requestBuild();
    }

    private void tick() {
        ticks++;
        // If the match is no longer alive, the timer stops quietly. Neither `failed` nor `started`
        // is called.
        if (!alive.getAsBoolean()) { stop(); return; }
        try {
            switch (stage) {
                case WAIT -> {
                    // Najpierw zejście ze stacji treningu, krok po kroku w budżecie.
                    if (exit != null && !exit.done()) {
                        long t = System.nanoTime();
                        exit.step(t + BUDGET_NS);
                        maxExit = Math.max(maxExit, System.nanoTime() - t);
                        exitTicks++;
                        waiting();
                        break;
                    }
                    // Fragmenty i budowa gotowe albo minął limit czekania.
                    boolean ready = (noPreload || chunks.ready() || ticks >= CHUNKS_WAIT_TICKS)
                            && (built.getAsBoolean() || ticks >= BUILD_WAIT_TICKS);
                    if (!ready) { waiting(); break; }
                    readyAt = ticks;
                    stage = Stage.PREPARE;
                    // The first PREPARE step runs in the same tick that readiness was detected.
                    prepare();
                }
                case PREPARE -> prepare();
                case BEGIN -> {
                    long t = System.nanoTime();
                    game.begin();
                    // BEGIN runs only once, so this is a plain assignment rather than a maximum.
                    maxBegin = System.nanoTime() - t;
                    stage = Stage.PLACE;
                }
                case PLACE -> {
                    long t = System.nanoTime();
                    // The reset and the placement fall in different ticks, and the waiting title
                    // is cleared before the reset.
                    if (!resetDone) {
                        if (titled) for (Player p : game.players()) p.clearTitle();
                        game.firstRoundReset();
                        resetDone = true;
                    } else if (game.firstRoundPlace(t + BUDGET_NS)) {
                        stage = Stage.GO;
                    }
                    maxRound = Math.max(maxRound, System.nanoTime() - t);
                }
                case GO -> {
                    long t = System.nanoTime();
                    game.firstRoundGo();
                    maxRound = Math.max(maxRound, System.nanoTime() - t);
                    stop();
                    long took = System.nanoTime() - t0;
                    // The report runs one tick later, after the current tick has finished.
                    Bukkit.getScheduler().runTaskLater(plugin, () -> report(took), 1L);
                    // Start chunks are released 100 ticks later, and only when the game does not
                    // keep the start area itself.
                    if (!game.holdsStartArea()) {
                        Bukkit.getScheduler().runTaskLater(plugin, game::releaseStartChunks, RELEASE_AFTER_TICKS);
                    }
                    go = true;
                }
            }
        } catch (RuntimeException e) {
            stop();
            failed.accept(e);
            return;
        }
        // Dodatki startu poza ścieżką błędu meczu – ich awaria tylko trafia do logu.
        if (go) {
            try {
                started.run();
            } catch (RuntimeException e) {
                plugin.getLogger().warning("Start meczu – dodatki: " + e);
            }
        }
    }

    private void prepare() {
        long t = System.nanoTime();
        boolean done = game.prepareStep(t + BUDGET_NS);
        maxPrepare = Math.max(maxPrepare, System.nanoTime() - t);
        if (done) stage = Stage.BEGIN;
        else waiting();
    }

    /** Tytuł oczekiwania dla graczy, odnawiany co 30 ticków. */
    private void waiting() {
        // The first title appears at tick 10, then it is renewed at ticks divisible by 30. A
        // renewal every 1.5 s at 20 TPS, with a 2 s stay, keeps it on screen without gaps.
        if (ticks < TITLE_AFTER_TICKS || (titled && ticks % 30 != 0)) return;
        titled = true;
        Title.Times times = Title.Times.times(Duration.ZERO, Duration.ofMillis(2000), Duration.ofMillis(250));
        for (Player p : game.players()) {
            GameMessages m = GameMessages.of(p);
            p.showTitle(Title.title(
                    Component.text(m.get("mg_waiting_title")),
                    Component.text(m.get("mg_arena_prep_sub")),
                    times));
        }
    }

    private void stop() {
        if (task != null) task.cancel();
        task = null;
    }

    /** Pomiary startu – jedna linia w logu i wpisy do statystyk. */
    private void report(long took) {
        // The reported step is the largest of the four per-stage maxima.
        long step = Math.max(Math.max(maxExit, maxPrepare), Math.max(maxBegin, maxRound));
        Perf.START_STEP.add(step);
        // Najdłuższy tick serwera od pierwszego ticku startu; ujemny – brak pomiaru.
        double tick = Perf.maxTickSince(firstTick);
        // The tick time is in milliseconds and is stored in nanoseconds, so 12.5 ms becomes 12 500
        // 000.
        if (tick >= 0) Perf.START_TICK.add((long) (tick * 1e6));
        plugin.getLogger().info(String.format(Locale.ROOT,
                "Start meczu %s – stanowisko %d: gotowy po %d tickach (%.1f s; ze stacji treningu %d t., fragmenty %d w tle: %s), najdłuższy krok %.1f ms (ze stacji %.1f, przygotowanie %.1f, arena %.1f, runda %.1f), najdłuższy tick serwera %s",
                game.kind(), game.slot, ticks, took / 1e9,
                exitTicks, chunkCount, readyAt < 0 ? "—" : readyAt + " t.",
                step / 1e6, maxExit / 1e6, maxPrepare / 1e6, maxBegin / 1e6, maxRound / 1e6,
                tick < 0 ? "—" : String.format(Locale.ROOT, "%.1f ms", tick)));
    }
}
