package pl.vellero.wdcz.games;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The settings of the training shooting range: the option lists, the defaults, the API map and the target motion
 * patterns. */
final class RangeSettings {
    /**
     * The index order is shared with TARGET_ICONS and the row 0 materials in RangeMenu.
     */
    static final List<String> TARGETS = List.of("none", "iron", "diamond", "shield", "block");
    /**
     * Eight distances fill row 1, columns 0 to 7; the eight MOVES fill row 3 the same way.
     */
    static final List<Integer> DISTANCES = List.of(5, 10, 15, 20, 25, 30, 40, 50);
    static final List<Integer> COUNTS = List.of(1, 2, 3, 5);
    /** {@code "mix"} gives each target its own move from {@link #MIX} (see {@link #moveOf}). */
    static final List<String> MOVES = List.of("stand", "strafe", "random", "jump", "forward", "flee", "circle", "mix");
    static final List<String> MIX = List.of("strafe", "random", "jump", "circle", "forward");

    /**
     * Defaults must be members of their lists, since from() only ever replaces them with list
     * members.
     */
    String target = "diamond";
    int distance = 20;
    int count = 3;
    String move = "random";
    boolean outline = true;

    /** Tolerant of a missing key or a value outside the list: such fields keep their defaults. */
    static RangeSettings from(Map<String, Object> raw) {
        RangeSettings s = new RangeSettings();
        if (raw == null) {
            return s;
        }
        // A missing key gives String.valueOf(null) = "null", which is not in TARGETS, so the
        // default stays.
        if (TARGETS.contains(String.valueOf(raw.get("target")))) {
            s.target = String.valueOf(raw.get("target"));
        }
        // Numbers may arrive as any Number type (whole or fractional), so they are rounded to an Integer first.
        Integer d = asInt(raw.get("distance"));
        if (d != null && DISTANCES.contains(d)) {
            s.distance = d;
        }
        Integer c = asInt(raw.get("count"));
        if (c != null && COUNTS.contains(c)) {
            s.count = c;
        }
        if (MOVES.contains(String.valueOf(raw.get("move")))) {
            s.move = String.valueOf(raw.get("move"));
        }
        // Only a real Boolean is taken; a string "true" keeps the default.
        if (raw.get("outline") instanceof Boolean b) {
            s.outline = b;
        }
        return s;
    }

    private static Integer asInt(Object o) {
        // Examples: 19.6 rounds to 20, which is accepted, and 2.5 rounds to 3. A String such as
        // "20" gives null.
        return o instanceof Number n ? (int) Math.round(n.doubleValue()) : null;
    }

    /** The settings as an ordered map for the API. */
    Map<String, Object> toApi() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("target", target);
        out.put("distance", distance);
        out.put("count", count);
        out.put("move", move);
        out.put("outline", outline);
        return out;
    }

    /** This target's own move (the {@code "mix"} spreads a fixed pattern by index). */
    String moveOf(int i) {
        // Example: with mix, target 0 strafes, target 2 jumps, and target 5 wraps back to strafe.
        return move.equals("mix") ? MIX.get(i % MIX.size()) : move;
    }

    /** The target's center coordinate along the line of {@code n} targets, centered around 0. */
    static double baseX(int i, int n) {
        // Examples: n=3 gives -4.2, 0 and 4.2; n=5 gives -6.4 to 6.4 in steps of 3.2; n=1 gives 0.
        double spacing = n > 3 ? 3.2 : 4.2;
        return (i - (n - 1) / 2.0) * spacing;
    }

    /** dx/dz around the base position, the jump in blocks and the facing correction in radians, for move
     * {@code kind} at time {@code t}; the index shifts the phase of each target. */
    static double[] motion(String kind, double t, int i) {
        // The 1.3 offset per index keeps targets with the same move out of step.
        double p = t + i * 1.3;
        double dx = 0.0;
        double dz = 0.0;
        double jump = 0.0;
        double face = 0.0;
        switch (kind) {
            case "strafe" -> dx = Math.sin(p * 1.2) * 3.5;
            // Several incommensurate frequencies, not a single sine, so the motion has no easily readable rhythm.
            case "random" -> dx = Math.sin(p * 1.7) * 1.8 + Math.sin(p * 3.1 + 1.0) * 1.1 + Math.sin(p * 0.6 + 2.0) * 1.4;
            case "jump" -> {
                dx = Math.sin(p * 1.3) * 3.0;
                // sin² gives short hops peaking with the wave
                jump = Math.pow(Math.abs(Math.sin(p * 3.2)), 2.0) * 1.15;
            }
            // back and forth toward the player
            case "forward" -> dz = Math.sin(p * 0.9) * 4.0;
            // moves backwards cyclically
            case "flee" -> {
                // Walks from 0 to -10 and then jumps back to 0; face = PI turns the target around.
                dz = -(p * 1.6 % 10.0);
                face = Math.PI;
            }
            case "circle" -> {
                double r = 3.0;
                dx = Math.cos(p * 0.9) * r;
                dz = Math.sin(p * 0.9) * r;
                face = -(p * 0.9) - Math.PI;
            }
            // "stand" and any unknown kind stay at the base position with no jump or turn.
            default -> {}
        }
        return new double[]{dx, dz, jump, face};
    }
}
