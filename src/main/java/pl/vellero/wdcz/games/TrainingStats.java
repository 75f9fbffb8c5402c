package pl.vellero.wdcz.games;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Statystyki sesji treningowej gracza: trafienia wręcz, combo, przejścia mostu i celność łuku
 * liczona osobno dla każdej odległości.
 * <p>
 * Strzał liczony jest przy wystrzeleniu, trafienie przy uderzeniu; trafień na danym dystansie
 * nigdy nie jest więcej niż strzałów, więc skuteczność nie przekracza stu procent.
 */
final class TrainingStats {
    /** Maksymalny odstęp między trafieniami, przy którym combo trwa. */
    static final long COMBO_GAP_MS = 1500;

    /** [oddane, trafione] pod kluczem odległości w pełnych kratkach. */
    private final Map<Integer, int[]> range = new TreeMap<>();

    final long startedAt;
    private int hits;
    private int crits;
    private int combo;
    private int maxCombo;
    /**
     * Long.MIN_VALUE means "no hit yet". It must be tested before subtracting, because now -
     * Long.MIN_VALUE overflows to a negative number that would pass the gap test.
     */
    private long lastHitAt = Long.MIN_VALUE;
    private int bridgeRuns;
    /**
     * -1 means no run yet. toApi reports it as null.
     */
    private long bridgeBestMs = -1;

    TrainingStats(long startedAt) {
        this.startedAt = startedAt;
    }

    // === melee ====================================================================================

    /** Trafienie o czasie {@code now} (ms). Zwraca AKTUALNE combo (1 = nowa seria). */
    int hit(long now, boolean critical) {
        hits++;
        if (critical) crits++;
        // Hits at 0, 1500 and 3100 ms give combo 1, 2, 1. A gap of exactly 1500 keeps the series
        // going, while 1600 starts a new one.
        combo = lastHitAt != Long.MIN_VALUE && now - lastHitAt <= COMBO_GAP_MS ? combo + 1 : 1;
        lastHitAt = now;
        maxCombo = Math.max(maxCombo, combo);
        return combo;
    }

    /** Combo w chwili {@code now}; 0, gdy seria już wygasła. */
    int combo(long now) {
        return lastHitAt != Long.MIN_VALUE && now - lastHitAt <= COMBO_GAP_MS ? combo : 0;
    }

    // === łuk =====================================================================================

    void shot(int distance) {
        // The key is the distance in whole blocks. Index 0 counts shots.
        range.computeIfAbsent(distance, d -> new int[2])[0]++;
    }

    /** Trafienie z danej odległości; liczone tylko, dopóki nie przewyższa liczby strzałów z niej. */
    void arrowHit(int distance) {
        int[] r = range.computeIfAbsent(distance, d -> new int[2]);
        // A hit is dropped when it would exceed the shots recorded at that distance. For example,
        // [2, 2] stays [2, 2] after another hit.
        if (r[1] < r[0]) r[1]++;
    }

    /** Przejście mostu na czas. Zwraca, czy to nowy rekord. */
    boolean bridgeRun(long ms) {
        bridgeRuns++;
        if (bridgeBestMs >= 0 && ms >= bridgeBestMs) return false;
        bridgeBestMs = ms;
        return true;
    }

    // === czytanie ================================================================================

    int hits() {
        return hits;
    }

    int crits() {
        return crits;
    }

    int maxCombo() {
        return maxCombo;
    }

    int arrowsShot() {
        return range.values().stream().mapToInt(r -> r[0]).sum();
    }

    int arrowsHit() {
        return range.values().stream().mapToInt(r -> r[1]).sum();
    }

    int[] at(int distance) {
        // A copy, so callers cannot change the counters. A distance never recorded gives [0, 0].
        return range.getOrDefault(distance, new int[2]).clone();
    }

    /** Skuteczność łuku w procentach; -1, gdy nie było strzałów. */
    int accuracy() {
        int shot = arrowsShot();
        // Rounds to the nearest percent. For example, 2 hits from 3 shots is 66.67, which becomes
        // 67.
        return shot == 0 ? -1 : Math.round(100f * arrowsHit() / shot);
    }

    /** Skuteczność przy jednej odległości; -1, gdy z niej nie strzelano. */
    int accuracyAt(int distance) {
        int[] r = at(distance);
        return r[0] == 0 ? -1 : Math.round(100f * r[1] / r[0]);
    }

    /** Czy w sesji było cokolwiek do policzenia. */
    boolean active() {
        return hits > 0 || arrowsShot() > 0 || bridgeRuns > 0;
    }

    // === API ======================================================================================

    Map<String, Object> toApi() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("bridgeRuns", bridgeRuns);
        out.put("bridgeBestMs", bridgeBestMs < 0 ? null : bridgeBestMs);
        out.put("arrowsShot", arrowsShot());
        out.put("arrowsHit", arrowsHit());
        out.put("hits", hits);
        out.put("crits", crits);
        out.put("maxCombo", maxCombo);
        return out;
    }

    /** Odległość (jako napis) → [oddane, trafione]; tylko dystanse, z których strzelano. */
    Map<String, int[]> rangeApi() {
        Map<String, int[]> out = new LinkedHashMap<>();
        range.forEach((d, r) -> {
            // Skips entries that arrowHit created without any shot, which are still [0, 0].
            if (r[0] > 0) out.put(String.valueOf(d), r.clone());
        });
        return out;
    }

    /** Milisekundy jako sekundy z jednym miejscem po przecinku. */
    static String seconds(long ms) {
        // Locale.ROOT always uses a dot as the decimal separator. For example, 12345 ms becomes
        // "12.3".
        return String.format(Locale.ROOT, "%.1f", ms / 1000.0);
    }
}
