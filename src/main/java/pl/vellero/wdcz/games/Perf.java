package pl.vellero.wdcz.games;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Locale;

/**
 * Wewnętrzne pomiary wydajności: czasy operacji na arenach oraz czasy
 * ostatnich ticków serwera.
 */
final class Perf {

    private Perf() {
    }

    /** Statystyka operacji: licznik, ostatni, suma i maksimum (w nanosekundach). */
    static final class Stat {

        long count;
        long lastNanos;
        long maxNanos;
        long totalNanos;

        synchronized void add(long nanos) {
            count++;
            lastNanos = nanos;
            maxNanos = Math.max(maxNanos, nanos);
            totalNanos += nanos;
        }

        synchronized String describe() {
            if (count == 0) {
                return "—";
            }
            return String.format(Locale.ROOT,
                    "%d× · ostatnio %.1f ms · średnio %.1f ms · najdłużej %.1f ms",
                    count, lastNanos / 1e6, totalNanos / 1e6 / count, maxNanos / 1e6);
        }
    }

    static final Stat RESET_JOURNAL = new Stat(); // reset areny z dziennika zmian
    static final Stat RESET_FULL = new Stat();    // pełny reset areny
    static final Stat BUILD = new Stat();
    static final Stat BUILD_STEP = new Stat();
    static final Stat START_STEP = new Stat();
    static final Stat SWEEP_STEP = new Stat();
    static final Stat START_TICK = new Stat();
    /** Bufor cykliczny czasów ostatnich ticków, indeksowany numerem ticka. */
    private static final int TICKS = 1024;
    private static final float[] tickMs = new float[TICKS];
    private static final int[] tickNo = new int[TICKS];
    private static int lastTick = -1;
    /** Liczba bloków odtworzonych w ostatnim resecie z dziennika. */
    static volatile int lastRestored;

    /** Zapisuje czas zakończonego ticka. */
    static synchronized void tickEnded(int number, double ms) {
        int i = Math.floorMod(number, TICKS);
        tickNo[i] = number;
        tickMs[i] = (float) ms;
        lastTick = number;
    }

    /** Numer ostatniego zapisanego ticka. */
    static synchronized int lastTick() {
        return lastTick;
    }

    /** Najdłuższy zapisany tick od numeru {@code from}; -1, gdy brak danych. */
    static synchronized double maxTickSince(int from) {
        double max = -1;
        for (int n = Math.max(from, lastTick - TICKS + 1); n <= lastTick; n++) {
            int i = Math.floorMod(n, TICKS);
            if (tickNo[i] == n) {
                max = Math.max(max, tickMs[i]);
            }
        }
        return max;
    }

    /** Łączny czas (ms) zbieraczy GC, które zatrzymują serwer. */
    static long gcPauseMillis() {
        long t = 0;
        for (GarbageCollectorMXBean b : ManagementFactory.getGarbageCollectorMXBeans()) {
            if (GcPauses.stopsServer(b.getName(), null)) {
                t += Math.max(0, b.getCollectionTime());
            }
        }
        return t;
    }

    private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();

    /** Czas CPU bieżącego wątku w nanosekundach albo -1, gdy niedostępny. */
    static long cpuNanos() {
        try {
            return THREADS.isCurrentThreadCpuTimeSupported() ? THREADS.getCurrentThreadCpuTime() : -1;
        } catch (UnsupportedOperationException e) {
            return -1;
        }
    }

    /** Zapisuje czas resetu areny (ujemne {@code restored} = pełny reset). */
    static void arenaReset(long nanos, int restored) {
        if (restored < 0) {
            RESET_FULL.add(nanos);
        } else {
            RESET_JOURNAL.add(nanos);
            lastRestored = restored;
        }
    }
}
