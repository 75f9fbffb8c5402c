package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * Estimates what running matches cost the server. Each tick's duration is attributed equally
 * to every match alive during it; heap is taken as the lowest sample of each reporting window.
 * Results are read through {@link #takeWindow} and {@link #takeEnded}.
 */
final class MatchCost {

    private static final long MB = 1024 * 1024;
    /**
     * Matches charged for fewer ticks are dropped without a summary. At the nominal 20 ticks a
     * second, that is 30 s of play.
     */
    static final long MIN_CLEAN_TICKS = 600L;

    /** Summary of one finished match, averaged per tick over its life. */
    record Ended(String key, double seconds, double tickMs, Integer heapLowMb,
                 double trainees, Map<String, Double> others) {
        Map<String, Object> json() {
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("key", key);
            o.put("seconds", round(seconds));
            o.put("tickMs", round(tickMs));
            // Left out when no heap was sampled.
            if (heapLowMb != null) o.put("heapLowMb", heapLowMb);
            o.put("trainees", round(trainees));
            // Average number of other matches, by key, running alongside this one.
            o.put("others", rounded(others));
            return o;
        }
    }

    /** The load of one reporting window. */
    record Load(double trainees, Map<String, Double> matches, boolean building) {
        Map<String, Object> json() {
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("trainees", round(trainees));
            o.put("matches", rounded(matches));
            if (building) o.put("building", true);
            return o;
        }
    }

    /** Running totals for one live match. */
    private static final class Acc {
        final String key;
        final long startNanos;
        /** Number of the last tick the match was seen in. */
        long seen;
        long ticks;
        double tickSum;
        double traineeSum;
        final Map<String, Double> others = new HashMap<>();
        /** Heap in MB summed per tick, charged at window boundaries. */
        double heapSum;
        long heapTicks;
        /** Ticks counted since the last window was taken. */
        long windowTicks;

        Acc(String key, long startNanos) {
            this.key = key;
            this.startNanos = startNanos;
        }
    }

    // Keyed by game identity, so two matches with the same key count separately.
    private final Map<Object, Acc> live = new IdentityHashMap<>();
    private final List<Ended> ended = new ArrayList<>();
    // Reused across ticks.
    private final Map<String, Integer> counts = new HashMap<>();

    // The current reporting window.
    private long tickNo;
    private long windowTicks;
    private double windowTrainees;
    private final Map<String, Double> windowMatches = new HashMap<>();
    private boolean windowBuilding;
    /** Lowest heap sampled in the current window, {@code -1} while none has been seen. */
    private long heapMin = -1;

    /** The ledger key of a game: its kind and the number of ids it holds (at least one). */
    static String keyOf(Game g) {
        // A game of kind id "x" holding 3 ids gives "x@3". One holding no ids gives "x@1".
        return g.kind().id() + "@" + Math.max(1, g.allIds().size());
    }

    /**
     * Records one server tick.
     *
     * @param ms       this tick's duration
     * @param heapUsed heap in use when it was sampled (negative: unknown)
     * @param games    every match alive right now
     * @param keyOf    the game's key ({@link #keyOf})
     * @param trainees trainees counted in this tick
     * @param building true when this tick was spent on a map build rather than on play
     */
    <G> void tick(double ms, long heapUsed, Collection<G> games, Function<G, String> keyOf,
                  int trainees, boolean building, long nowNanos) {
        tickNo++;
        counts.clear();
        for (G g : games) {
            // The key and start time are fixed when the match is first seen; later changes to the
            // game do not move it.
            final Acc a = live.computeIfAbsent(g, x -> new Acc(keyOf.apply(g), nowNanos));
            a.seen = tickNo;
            counts.merge(a.key, 1, Integer::sum);
        }
        // Charge the tick to every live match equally; build ticks are not charged.
        for (var e : live.entrySet()) {
            var a = e.getValue();
            // On build ticks matches still count as alive (seen), but they are not charged.
            if (a.seen != tickNo || building) continue;
            a.ticks++;
            a.windowTicks++;
            a.tickSum += ms;
            a.traineeSum += trainees;
            // Count the other matches running beside this one, by key.
            for (var c : counts.entrySet()) {
                // The match does not count itself. With three A matches and one B, each A match
                // adds 2 to A and 1 to B.
                int n = c.getValue() - (c.getKey().equals(a.key) ? 1 : 0);
                if (n > 0) a.others.merge(c.getKey(), (double) n, Double::sum);
            }
        }

        // Matches not seen this tick have ended; only those that ran long enough are reported.
        var it = live.entrySet().iterator();
        while (it.hasNext()) {
            var a = it.next().getValue();
            if (a.seen == tickNo) continue;
            it.remove();
            if (a.ticks >= MIN_CLEAN_TICKS) ended.add(summary(a, nowNanos));
        }

        // Window totals include build ticks, so window averages are taken over every tick.
        windowTicks++;
        windowTrainees += trainees;
        for (var c : counts.entrySet()) windowMatches.merge(c.getKey(), (double) c.getValue(), Double::sum);
        windowBuilding |= building;
        // Negative samples mean unknown and are skipped. Only the lowest sample is kept.
        if (heapUsed >= 0 && (heapMin < 0 || heapUsed < heapMin)) heapMin = heapUsed;
    }

    private Ended summary(Acc a, long nowNanos) {
        // Wall time since first seen, including build ticks.
        double seconds = (nowNanos - a.startNanos) / 1e9;
        long ticks = Math.max(1, a.ticks);
        double heapSum = a.heapSum;
        long heapTicks = a.heapTicks;
        // Charge the ticks of the unfinished window with its current heap minimum.
        if (heapMin >= 0 && a.windowTicks > 0) {
            // Bytes to MB: a minimum of 536870912 bytes over 40 window ticks adds 512.0 × 40.
            heapSum += (heapMin / (double) MB) * a.windowTicks;
            heapTicks += a.windowTicks;
        }
        Map<String, Double> others = new HashMap<>();
        // Averaged per charged tick: 300 summed over 600 ticks gives 0.5.
        for (var e : a.others.entrySet()) others.put(e.getKey(), e.getValue() / ticks);
        return new Ended(a.key, seconds,
            a.ticks == 0 ? 0 : a.tickSum / ticks, heapTicks == 0 ? null : (int) Math.round(heapSum / heapTicks),
            a.traineeSum / ticks, others);
    }

    /**
     * Returns the load of the current window and starts a new one. The window's heap minimum
     * is charged to every live match for the ticks it lived in the window.
     */
    Load takeWindow() {
        // Never divides by zero; with no ticks, the sums are zero anyway.
        long n = Math.max(1, windowTicks);
        Map<String, Double> matches = new HashMap<>();
        if (windowTicks == 0) {
            // No tick recorded: count each live match once.
            for (var a : live.values()) matches.merge(a.key, 1.0, Double::sum);
        } else {
            // Average number of matches per tick, by key.
            for (var e : windowMatches.entrySet()) {
                matches.put(e.getKey(), e.getValue() / n);
            }
        }
        var load = new Load(windowTrainees / n, matches, windowBuilding);
        if (heapMin >= 0) {
            double mb = heapMin / (double) MB;
            // Each live match is charged the window minimum, weighted by its own ticks in the
            // window. Matches that already ended got their share in summary().
            for (var a : live.values()) { a.heapSum += mb * a.windowTicks; a.heapTicks += a.windowTicks; }
        }
        // Reset only after charging, or the weights would be lost.
        for (var a : live.values()) a.windowTicks = 0;
        windowTicks = 0;
        windowTrainees = 0;
        windowMatches.clear();
        windowBuilding = false;
        heapMin = -1;
        return load;
    }

    /** The matches that ended since the last call, at most 100 at a time; the rest stay queued. */
    List<Ended> takeEnded() {
        // Copied before clearing, and the rest keep their order. 250 queued come out as 100, 100
        // and 50.
        List<Ended> out = new ArrayList<>(ended.subList(0, Math.min(100, ended.size())));
        ended.subList(0, out.size()).clear();
        return out;
    }

    private static Map<String, Object> rounded(Map<String, Double> m) {
        Map<String, Object> o = new TreeMap<>();
        // Non-positive values are left out. The TreeMap orders keys for stable output.
        for (var e : m.entrySet()) if (e.getValue() > 0) o.put(e.getKey(), round(e.getValue()));
        return o;
    }

    private static double round(double v) {
        // Two decimals, with halves rounded up: 1.234 gives 1.23 and 1.235 gives 1.24.
        return Math.round(v * 100) / 100.0;
    }
}
