package pl.vellero.wdcz.games;

import com.destroystokyo.paper.event.server.ServerTickEndEvent;
import com.google.gson.Gson;
import com.sun.management.OperatingSystemMXBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.scheduler.BukkitTask;

import pl.vellero.wdcz.ApiException;
import pl.vellero.wdcz.WdczPlugin;

/**
 * Pomiar zdrowia serwera: co 300 ticków wysyła do API czas ticka, TPS, graczy online (bez
 * obserwatorów), liczbę meczów, pamięć, CPU i przerwy GC; opcjonalnie dopisuje próbki do metrics.jsonl.
 */
public final class ServerMetrics implements Listener {

    /** Okres raportu do API: 300 ticków (15 s). */
    static final long PERIOD_TICKS = 300L;

    private final WdczPlugin plugin;
    private final GameManager manager;

    /** Akumulator czasów ticków w oknie pomiaru. */
    static final class Window {
        private double sum;
        private double max;
        private int ticks;
        private long since;

        Window(long nowNanos) {
            this.since = nowNanos;
        }

        void add(double ms) {
            sum += ms;
            ticks++;
            if (ms > max) max = ms;
        }

        /** Odczyt okna i reset. */
        Reading take(long nowNanos) {
            // Elapsed time is floored at 1 ms so the division never hits zero, and TPS is capped
            // at 20. For example, 300 ticks in 15.2 s gives 19.74.
            double seconds = Math.max(0.001, (nowNanos - since) / 1e9);
            Reading r = ticks == 0
                    ? new Reading(0d, 0d, 20d)      // brak ticków w oknie: wartości domyślne
                    : new Reading(round(sum / ticks), round(max), round(Math.min(20d, ticks / seconds)));
            sum = 0d;
            max = 0d;
            ticks = 0;
            since = nowNanos;
            return r;
        }
    }

    record Reading(double tickMs, double tickMaxMs, double tps) {
    }

    /** Różnicowy pomiar czasu CPU procesu. */
    static final class CpuMeter {
        private long used = -1L;
        private long at;

        /** Próbka → średnia rdzeni w oknie; null przy braku pomiaru, pierwszej próbce lub czasie ≤ 0. */
        Double take(long usedNanos, long nowNanos) {
            if (usedNanos < 0) return null;
            // The first sample only sets the baseline and returns null. A negative sample returns
            // null without touching the baseline.
            Double cores = used < 0 ? null : cores(usedNanos - used, nowNanos - at);
            used = usedNanos;
            at = nowNanos;
            return cores;
        }
    }

    /** Najniższe zużycie sterty w oknie (MB). */
    static final class HeapLow {
        private long min = -1L;

        void add(long usedBytes) {
            if (usedBytes >= 0 && (min < 0 || usedBytes < min)) min = usedBytes;
        }

        Integer take() {
            // Integer division truncates, so 524,288,000 bytes is 500 MB. The minimum resets on
            // each take, so null means no tick was seen since the last read.
            Integer mb = min < 0 ? null : (int) (min / MB);
            min = -1L;
            return mb;
        }
    }

    /**
     * API and file samples keep separate windows, so each take() resets only its own accumulators
     * and the two periods don't disturb each other.
     */
    private Window window = new Window(System.nanoTime());       // do API
    private Window fileWindow = new Window(System.nanoTime());   // do pliku

    private final CpuMeter cpu = new CpuMeter();      // do API
    private final CpuMeter fileCpu = new CpuMeter();  // do pliku

    private final HeapLow heapLow = new HeapLow();
    private final HeapLow fileHeapLow = new HeapLow();

    private final GcPauses.Window gc = new GcPauses.Window();      // do API
    private final GcPauses.Window fileGc = new GcPauses.Window();  // do pliku
    private final GcPauses gcPauses = new GcPauses(java.util.List.of(gc, fileGc));

    private final MatchCost cost = new MatchCost();   // koszt meczów do raportu
    private BukkitTask task;
    private BukkitTask fileTask;

    public ServerMetrics(WdczPlugin plugin, GameManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    public void start() {
        // Stopping first means a second start() never leaves two timers running.
        stop();
        long now = System.nanoTime();
        this.window = new Window(now);
        this.fileWindow = new Window(now);
        // Pomiar GC od razu — nawet bez klucza API
        try {
            if (!gcPauses.start())
                plugin.getLogger().info("Pomiar przerw GC: Java nie podaje powiadomie\u0144 od\u015bmiecaczy");
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Pomiar przerw GC: " + e);
        }
        // Discards pauses counted before this start, so both windows begin from zero.
        gc.take();
        fileGc.take();   // okna od zera
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::report, PERIOD_TICKS, PERIOD_TICKS);
        // Pomiar do pliku tylko gdy włączony w konfiguracji; okres 1–60 s, domyślnie 5 s.
        if (plugin.getConfig().getBoolean("metrics.file", false)) {
            // The setting is clamped to 1–60 s and converted to ticks: 0 becomes 20 ticks and 120
            // becomes 1200.
            long period = Math.max(1, Math.min(60, plugin.getConfig().getInt("metrics.file-seconds", 5))) * 20L;
            fileTask = Bukkit.getScheduler().runTaskTimer(plugin, this::writeFile, period, period);
        }
    }

    public void stop() {
        gcPauses.stop();
        if (task != null)
            task.cancel();
        if (fileTask != null)
            fileTask.cancel();
        task = null;
        fileTask = null;
    }

    /** Gorąca ścieżka: tylko sumowanie, bez wywołań API. */
    @EventHandler
    public void onTickEnd(ServerTickEndEvent event) {
        // Te same ms idą też do Perf.
        Perf.tickEnded(event.getTickNumber(), event.getTickDuration());
        // Runs every tick on the main thread, so it only adds to accumulators. Sending happens in
        // report().
        window.add(event.getTickDuration());
        fileWindow.add(event.getTickDuration());
        Runtime r = Runtime.getRuntime();
        long used = r.totalMemory() - r.freeMemory();
        heapLow.add(used);
        fileHeapLow.add(used);
        TrainingMode training = plugin.training();
        cost.tick(event.getTickDuration(), used, manager.games(), MatchCost::keyOf,
                training == null ? 0 : training.traineeCount(), ArenaPool.building() > 0, System.nanoTime());
    }

    /**
     * Próbka do metrics.jsonl — te same pola co raport do API, z własnymi oknami;
     * dopisanie do pliku asynchronicznie.
     */
    private void writeFile() {
        long now = System.nanoTime();
        // The sample reads server state, so it is built on the main thread. Only the file write
        // moves off it.
        Map<String, Object> body = sample(fileWindow.take(now),
                Bukkit.getOnlinePlayers().size(), manager.games().size(), capacity(),
                Runtime.getRuntime(), fileHeapLow.take(), rssMb(), fileCpu.take(cpuTime(), now)
                        , gcReading(fileGc));
        body.put("building", ArenaPool.building());   // areny w trakcie budowy
        String line = line(System.currentTimeMillis(), body);
        Path file = plugin.getDataFolder().toPath().resolve("metrics.jsonl");
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // CREATE with APPEND adds one line per sample and creates the file on first use.
                Files.writeString(file, line, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                plugin.getLogger().fine("Pomiar do pliku: " + e.getMessage());
            }
        });
    }

    /** Wiersz jsonl: czas pod kluczem "t", potem pola próbki. */
    static String line(long atMillis, Map<String, Object> sample) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("t", atMillis);
        row.putAll(sample);
        // Key order follows insertion, so "t" is the first field of each line.
        return new Gson().toJson(row) + "\n";
    }

    /** Bez klucza API raport nie jest wysyłany. */
    private void report() {
        // Returning before any take() leaves the tick window, CPU baseline, heap low and match
        // cost accumulating. The first report after a key is set therefore covers the whole time
        // since the last one.
        if (!plugin.keyConfigured())
            return;
        long now = System.nanoTime();
        // Obserwatorzy nie liczą się jako gracze.
        int observers = (plugin.observers() == null ? 0 : plugin.observers().ids().size())
                + manager.outWatcherCount();
        Map<String, Object> body = sample(window.take(now),
                Math.max(0, Bukkit.getOnlinePlayers().size() - observers), manager.games().size(), capacity(),
                Runtime.getRuntime(), heapLow.take(), rssMb(), cpu.take(cpuTime(), now), gcReading(gc));
        withCost(body, plugin.service().serverId(), cost.takeWindow(), cost.takeEnded());
        // Wysyłka poza głównym wątkiem.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                plugin.service().reportMetrics(body);
            } catch (ApiException e) {
                plugin.getLogger().fine("Pomiar serwera: " + e.getMessage());
            }
        });
    }

    /** Odczyt przerw GC z okna; null, gdy pomiar GC nie działa. */
    private GcPauses.Reading gcReading(GcPauses.Window w) {
        // take() is called even when GC measurement is off, so the window still resets.
        var r = w.take();
        return gcPauses.running() ? r : null;
    }

    /** Pojemność: w trybie treningowym liczba slotów, inaczej rozmiar puli aren; null bez gier. */
    private Integer capacity() {
        if (plugin.service().training()) {
            // Training slots default to 40 and are kept between 1 and the server's player limit.
            return Math.max(1, Math.min(plugin.getConfig().getInt("training.slots", 40),
                    Bukkit.getMaxPlayers()));
        }
        return manager.enabled() ? ArenaPool.size(plugin) : null;
    }

    /** Dokłada do raportu identyfikator serwera i koszt meczów. */
    static void withCost(Map<String, Object> body, String serverId, MatchCost.Load load, List<MatchCost.Ended> ended) {
        // serverId is sent only when it is set and not blank.
        if (serverId != null && !serverId.isBlank()) body.put("serverId", serverId);
        body.put("load", load.json());
        if (!ended.isEmpty()) body.put("ended", ended.stream().map(MatchCost.Ended::json).toList());
    }

    /** Wspólna próbka dla API i pliku; pola opcjonalne tylko gdy znane. */
    static Map<String, Object> sample(Reading tick, int players, int games, Integer capacity, Runtime runtime,
            Integer heapLowMb, Integer rssMb, Double cpu, GcPauses.Reading gc) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("tickMs", tick.tickMs());
        body.put("tickMaxMs", tick.tickMaxMs());
        body.put("tps", tick.tps());
        body.put("players", players);
        body.put("games", games);
        if (capacity != null) body.put("capacity", capacity);
        body.put("heapMb", (int) ((runtime.totalMemory() - runtime.freeMemory()) / MB));
        body.put("heapMaxMb", (int) (runtime.maxMemory() / MB));
        if (heapLowMb != null) body.put("heapLowMb", heapLowMb);
        if (rssMb != null) body.put("rssMb", rssMb);
        if (cpu != null) body.put("cpu", cpu);
        if (gc != null) {
            body.put("gcMaxMs", gc.maxMs());
            body.put("gcMs", gc.totalMs());
            body.put("gcCount", gc.count());
        }
        return body;
    }

    private static final long MB = 1024 * 1024;

    /** Czas CPU procesu w ns; -1, gdy JVM go nie podaje. */
    private static long cpuTime() {
        var os = ManagementFactory.getOperatingSystemMXBean();
        if (os instanceof OperatingSystemMXBean ext)
            return ext.getProcessCpuTime();
        return -1L;
    }

    /** RSS procesu w MB z /proc/self/status; null, gdy niedostępny. */
    private static Integer rssMb() {
        try {
            // Where /proc is absent the read throws, and RSS is left out of the sample.
            return parseRss(Files.readAllLines(Path.of("/proc/self/status")));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Wartość VmRSS (w kB) przeliczona na MB; null, gdy brak lub nieczytelna. */
    static Integer parseRss(List<String> lines) {
        for (String line : lines) {
            if (!line.startsWith("VmRSS:"))
                continue;
            String[] parts = line.substring(6).trim().split("\\s+");
            try {
                // "VmRSS:   524288 kB" gives 512. An empty value splits to one empty string, fails
                // parsing and gives null. Only the first VmRSS line is read.
                return (int) (Long.parseLong(parts[0]) / 1024);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** Średnie wykorzystanie rdzeni: czas CPU / czas zegarowy. */
    static Double cores(long cpuDeltaNanos, long wallDeltaNanos) {
        if (wallDeltaNanos <= 0 || cpuDeltaNanos < 0)
            return null;
        // For example, 3 s of CPU in 15 s of wall time gives 0.2. Values above 1 mean more than
        // one core was busy on average.
        return round((double) cpuDeltaNanos / wallDeltaNanos);
    }

    private static double round(double v) {
        // Rounds to two decimals, so 0.23456 becomes 0.23.
        return Math.round(v * 100) / 100.0d;
    }
}
