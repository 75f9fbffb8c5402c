package pl.vellero.wdcz.games;

import org.bukkit.Material;
import org.bukkit.World;

/**
 * The round sumo platform shared by the sumo maps: a core that never falls and rings that
 * collapse from the outside in during a round.
 */
final class SumoField {
    private SumoField() {}

    /** Material of a platform cell; ring 0 is the core, 1..3 the collapsing rings from the edge in. */
    interface Layer {
        Material at(int x, int z, double r, int ring);
    }

    /**
     * Radius of each collapsing ring, outermost first; ring k + 1 holds the cells whose distance
     * rounds to RINGS[k]. The core left at the end has radius RINGS[last] - 1 = 4.
     */
    static final int[] RINGS = {7, 6, 5};

    /** The first ring falls at FIRST seconds, each next one EVERY seconds later. */
    private static final int FIRST = 30, EVERY = 10;
    /** Seconds of warning before a ring falls. */
    private static final int WARN = 3;

    /** Ring of a cell: 0 for the core, 1..3 for the rings, -1 off the platform. */
    private static int ring(int x, int z) {
        double d = Math.hypot(x, z);
        if (d > RINGS[0] + 0.5) return -1;
        for (int k = 0; k < RINGS.length; k++) {
            if (d > RINGS[k] - 0.5) return k + 1;
        }
        return 0;
    }

    /** Lays the whole platform: the top at oy (players stand at oy + 1) and the under layer at oy - 1. */
    static void platform(World w, int ox, int oy, int oz, Layer top, Layer under) {
        int r = RINGS[0];
        for (int x = -r; x <= r; x++) {
            for (int z = -r; z <= r; z++) {
                int ring = ring(x, z);
                if (ring < 0) continue;
                double d = Math.hypot(x, z);
                set(w, ox + x, oy, oz + z, top.at(x, z, d, ring));
                set(w, ox + x, oy - 1, oz + z, under.at(x, z, d, ring));
            }
        }
    }

    /**
     * What happens at this second of a round: +ring when that ring falls now, -ring for the
     * warning WARN seconds before, 0 otherwise. Ring k + 1 falls at FIRST + EVERY * k, the times
     * the HUD counts down to.
     */
    static int event(long seconds) {
        for (int k = 0; k < RINGS.length; k++) {
            long at = FIRST + (long) EVERY * k;
            if (seconds == at) return k + 1;
            if (seconds == at - WARN) return -(k + 1);
        }
        return 0;
    }

    /**
     * Points {x, z} on the outer rim of a ring, relative to the origin block's corner, starting at
     * angle 0 on the +x side; the first point lies just past cell (RINGS[ring - 1], 0).
     */
    static double[][] edge(int ring, int points) {
        double r = RINGS[ring - 1] + 0.5;
        double[][] out = new double[points][];
        for (int i = 0; i < points; i++) {
            double a = i * Math.PI * 2 / points;
            out[i] = new double[]{0.5 + r * Math.cos(a), 0.5 + r * Math.sin(a)};
        }
        return out;
    }

    /** Removes the ring's top and under blocks; the arena reset lays them again. */
    static void collapse(World w, int ox, int oy, int oz, int ring) {
        int r = RINGS[0];
        for (int x = -r; x <= r; x++) {
            for (int z = -r; z <= r; z++) {
                if (ring(x, z) != ring) continue;
                set(w, ox + x, oy, oz + z, Material.AIR);
                set(w, ox + x, oy - 1, oz + z, Material.AIR);
            }
        }
    }

    /** Radius of the platform still standing at this second: 7 until the first fall, then 6, 5 and 4. */
    static int radiusAt(long seconds) {
        int r = RINGS[0];
        for (int k = 0; k < RINGS.length; k++) {
            if (seconds >= FIRST + (long) EVERY * k) r = RINGS[k] - 1;
        }
        return r;
    }

    private static void set(World w, int x, int y, int z, Material m) {
        // A null material leaves the block as it is; physics stays off.
        if (m != null) w.getBlockAt(x, y, z).setType(m, false);
    }
}
