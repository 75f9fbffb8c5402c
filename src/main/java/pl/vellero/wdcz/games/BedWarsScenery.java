package pl.vellero.wdcz.games;

import org.bukkit.Material;
import org.bukkit.World;

/**
 * Orbital scenery of the BedWars arena: the sun and the eclipse bodies hung
 * on their necks, and the two far rings - the corona with its arches and the
 * broken shard ring with its floating crystals.
 *
 * @see BedWarsOrbita
 */
final class BedWarsScenery {

    private BedWarsScenery() {}

    private static final Material STONE        = Material.POLISHED_BLACKSTONE;
    private static final Material STONE_BRICKS = Material.POLISHED_BLACKSTONE_BRICKS;

    /** Copper and blackstone look of the corona orbit. */
    static final BedWarsOrbita.Look KORONA = new BedWarsOrbita.Look(
            BedWarsOrbita.Scene.CORONA,
            STONE_BRICKS,  Material.WAXED_CUT_COPPER, STONE, Material.WAXED_COPPER_BLOCK,
            Material.SHROOMLIGHT, Material.ORANGE_STAINED_GLASS,
            Material.POLISHED_BLACKSTONE_BRICK_STAIRS, Material.POLISHED_BLACKSTONE_STAIRS,
            Material.POLISHED_BLACKSTONE_WALL, Material.POLISHED_BLACKSTONE_SLAB,
            Material.POLISHED_BLACKSTONE_BRICK_SLAB, Material.CHISELED_POLISHED_BLACKSTONE,
            Material.WAXED_OXIDIZED_CUT_COPPER, Material.OCHRE_FROGLIGHT);

    /** Calcite, purple and amethyst look of the shard orbit. */
    static final BedWarsOrbita.Look ODLAMKI = new BedWarsOrbita.Look(
            BedWarsOrbita.Scene.SHARDS,
            Material.CALCITE, STONE_BRICKS, STONE, Material.PURPLE_CONCRETE,
            Material.PEARLESCENT_FROGLIGHT, Material.PURPLE_STAINED_GLASS,
            Material.POLISHED_BLACKSTONE_BRICK_STAIRS, Material.POLISHED_BLACKSTONE_STAIRS,
            Material.POLISHED_BLACKSTONE_WALL, Material.POLISHED_BLACKSTONE_SLAB,
            Material.POLISHED_BLACKSTONE_BRICK_SLAB, Material.CHISELED_POLISHED_BLACKSTONE,
            Material.AMETHYST_BLOCK, Material.PEARLESCENT_FROGLIGHT);

    /**
     * Centre height of the sun and eclipse bodies, relative to the origin's y.
     */
    static final int ORB_Y = -42;

    static final int SUN_R  = 18;
    static final int MOON_R = 15;

    /** Ring centre line and its inner and outer edge, relative to the centre. */
    private static final double RING_C   = 133.0;
    /**
     * The edges sit 1.5 either side of RING_C, so the ring is three blocks wide.
     */
    private static final double RING_IN  = 131.5;
    private static final double RING_OUT = 134.5;
    private static final int    RING_Y   = -8;

    /** Half size of the box scanned for ring blocks. */
    private static final int RING_FAR = (int) Math.ceil(RING_OUT) + 1;

    /** Floating crystals of the shard ring. */
    private static final int    CRYSTALS     = 110;

    /* ---------- neck ---------- */

    /**
     * A round column of radius 2.3 from {@code fromY} down to {@code toY}:
     * {@code core} in the middle, {@code wall} on every third layer, stone
     * elsewhere.
     */
    private static void neck(World w, int ox, int oy, int oz, int fromY, int toY,
                             Material wall, Material core) {
        // Walks downwards with both ends included, so nothing is placed when fromY is below toY.
        // floorMod keeps the every-third-layer pattern steady for negative y.
        for (int y = fromY; y >= toY; y--) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    double r = Math.hypot(dx, dz);
                    // Of the 5x5 square this keeps 21 columns. The 5 with r < 1.2 (the centre and
                    // its four neighbours) take the core.
                    if (r > 2.3) continue;
                    BedWarsOrbita.set(w, ox + dx, y, oz + dz,
                            r < 1.2 ? core : (Math.floorMod(y, 3) == 0 ? wall : STONE));
                }
            }
        }
    }

    /* ---------- SUN ---------- */

    /** The sun on a copper neck reaching down from {@code surface}. */
    static void sun(World w, int ox, int oy, int oz, int surface) {
        // toY is one below the top of the shell, so the neck sinks into it. The body is drawn
        // after, so shell blocks win where the two overlap.
        neck(w, ox, oy, oz, surface, oy + ORB_Y + SUN_R - 1,
                Material.WAXED_COPPER_BLOCK, Material.SHROOMLIGHT);
        sunBody(w, ox, oy, oz);
    }

    /** The sun alone - a hollow glowing shell and twelve rays, without the neck. */
    static void sunBody(World w, int ox, int oy, int oz) {
        int cy = oy + ORB_Y;

        for (int dx = -SUN_R; dx <= SUN_R; dx++) {
            for (int dy = -SUN_R; dy <= SUN_R; dy++) {
                for (int dz = -SUN_R; dz <= SUN_R; dz++) {
                    double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    if (d > SUN_R) continue;
                    // Keeps only 18 - 1.3 < d <= 18, a shell one or two blocks thick.
                    if (d <= SUN_R - 1.3) continue;     // hollow shell
                    double v = BridgeGorge.noise(7301, dx / 3.5 + dz * 0.41, dy / 3.5 + dz * 0.33);
                    BedWarsOrbita.set(w, ox + dx, cy + dy, oz + dz, v > 0.8
                            ? Material.MAGMA_BLOCK : v < 0.2 ? Material.OCHRE_FROGLIGHT : Material.SHROOMLIGHT);
                }
            }
        }
        // rays, long and short in turn
        for (int k = 0; k < 12; k++) {
            // Rays fall every 30 degrees and start one block beyond the shell, at radius 19. Even
            // k give 11 blocks, odd k give 6.
            double a = Math.PI * k / 6;
            int len = k % 2 == 0 ? 11 : 6;
            for (int s = 1; s <= len; s++) {
                int x = (int) Math.round((SUN_R + s) * Math.cos(a));
                int z = (int) Math.round((SUN_R + s) * Math.sin(a));
                // The last two blocks of each ray are glass.
                BedWarsOrbita.set(w, ox + x, cy, oz + z,
                        s > len - 2 ? Material.ORANGE_STAINED_GLASS : Material.OCHRE_FROGLIGHT);
                // len / 2 is integer division, so the first 5 blocks of a long ray and the first 3
                // of a short one are three high.
                if (s <= len / 2) BedWarsOrbita.set(w, ox + x, cy + 1, oz + z, Material.ORANGE_STAINED_GLASS);
                if (s <= len / 2) BedWarsOrbita.set(w, ox + x, cy - 1, oz + z, Material.ORANGE_STAINED_GLASS);
            }
        }
    }

    /* ---------- ECLIPSE ---------- */

    /** Obsidian shell on a neck, a glowing violet halo and a froglight cluster. */
    static void eclipse(World w, int ox, int oy, int oz, int surface) {
        int cy = oy + ORB_Y;
        // Same order as the sun: the neck ends inside the top of the shell, and the shell is drawn
        // over it.
        neck(w, ox, oy, oz, surface, cy + MOON_R - 1,
                Material.PURPLE_CONCRETE, Material.PEARLESCENT_FROGLIGHT);
        for (int dx = -MOON_R; dx <= MOON_R; dx++) {
            for (int dy = -MOON_R; dy <= MOON_R; dy++) {
                for (int dz = -MOON_R; dz <= MOON_R; dz++) {
                    double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    if (d > MOON_R) continue;
                    if (d <= MOON_R - 1.3) continue;
                    BedWarsOrbita.set(w, ox + dx, cy + dy, oz + dz,
                            BridgeGorge.hash(911, dx * 31 + dy, dz) > 0.93
                                    ? Material.CRYING_OBSIDIAN : Material.OBSIDIAN);
                }
            }
        }
        // halo
        int glow = 23;
        for (int dx = -glow; dx <= glow; dx++) {
            for (int dz = -glow; dz <= glow; dz++) {
                double r = Math.hypot(dx, dz);
                // A flat band at body-centre height, two blocks clear of the radius-15 shell. It
                // is froglight inside 18.6, magenta out to 20.6 and purple out to 22.5.
                if (r < 17.0 || r > 22.5) continue;
                Material m = r < 18.6 ? Material.PEARLESCENT_FROGLIGHT
                        : r < 20.6 ? Material.MAGENTA_STAINED_GLASS : Material.PURPLE_STAINED_GLASS;
                BedWarsOrbita.set(w, ox + dx, cy, oz + dz, m);
            }
        }
        // froglight cluster on the shell edge
        int qx = ox + MOON_R, qz = oz + MOON_R - 1;
        // An octahedron of 25 blocks centred at offset (+15, +14). It is drawn last, so it
        // replaces any halo blocks it overlaps.
        for (int dx = -2; dx <= 2; dx++) for (int dy = -2; dy <= 2; dy++)
            for (int dz = -2; dz <= 2; dz++)
                if (Math.abs(dx) + Math.abs(dy) + Math.abs(dz) <= 2)
                    BedWarsOrbita.set(w, qx + dx, cy + dy, qz + dz, Material.PEARLESCENT_FROGLIGHT);
    }

    /* ---------- ring ---------- */

    /** True for columns whose larger axis offset lies between 92 and 140. */
    static boolean outside(int dx, int dz) {
        // Chebyshev distance, so the band is a square frame, not a circle.
        int r = Math.max(Math.abs(dx), Math.abs(dz));
        return r >= 92 && r <= 140;
    }

    /** Places a block relative to the origin, only outside the arena and within -66..32. */
    private static void put(World w, int ox, int oy, int oz, int dx, int dy, int dz, Material m) {
        // Offsets are relative to the origin, and every ring and crystal block passes through this
        // clip.
        if (!outside(dx, dz)) return;
        if (dy < -66 || dy > 32) return;
        BedWarsOrbita.set(w, ox + dx, oy + dy, oz + dz, m);
    }

    /**
     * The ring block at a column, or null off the ring: stone on the edges,
     * {@code band} in the middle and {@code lamp} on lit spots of the top layer.
     */
    private static Material ringPart(int dx, int dz, boolean top, Material band, Material lamp) {
        double r = Math.hypot(dx, dz);
        if (r < RING_IN || r > RING_OUT) return null;
        boolean seam = top && Math.abs(r - RING_C) < 0.5 && BedWarsOrbita.ringLight(dx, dz);
        // Within 0.6 of the centre line is band and beyond it is stone. The lamp seam needs the
        // top layer, a distance within 0.5 and ringLight.
        return seam ? lamp : Math.abs(r - RING_C) > 0.6 ? STONE : band;
    }

    /* ---------- CORONA ---------- */

    /**
     * Corona - a flat two-layer ring with a lit copper band, and eight arches
     * of glass and light rising from it, tall and short in turn.
     */
    static void corona(World w, int ox, int oy, int oz) {
        // Two layers, RING_Y - 1 and RING_Y. outside never clips the ring, because on the diagonal
        // the inner edge sits at 131.5 / sqrt(2) ≈ 93, which is still at least 92.
        for (int dy = RING_Y - 1; dy <= RING_Y; dy++) {
            for (int dx = -RING_FAR; dx <= RING_FAR; dx++) {
                for (int dz = -RING_FAR; dz <= RING_FAR; dz++) {
                    Material m = ringPart(dx, dz, dy == RING_Y, Material.WAXED_CUT_COPPER, Material.SHROOMLIGHT);
                    if (m != null) put(w, ox, oy, oz, dx, dy, dz, m);
                }
            }
        }

        // the arches
        for (int k = 0; k < 8; k++) {
            // Arch centres sit at 22.5, 67.5, ... degrees, between the axes, and each arch spans 9
            // degrees to either side.
            double mid = Math.PI * (k + 0.5) / 4;
            double h = Math.toRadians(9.0);
            int rise = k % 2 == 0 ? 27 : 15;
            int prev = RING_Y;
            // The 1.0001 bound lets t = 1 still be sampled despite float drift from repeatedly
            // adding 0.01.
            for (double t = -1; t <= 1.0001; t += 0.01) {
                double a = mid + t * h;
                // Each arch ends at -7, one above RING_Y, and peaks at 20 for tall arches and 8
                // for short ones.
                int dy = -7 + (int) Math.round(rise * Math.sqrt(Math.max(0, 1 - t * t)));
                for (int edge = 0; edge < 2; edge++) {
                    // edge 0 lies at radius 132.5 and edge 1 at 133.5.
                    int x = (int) Math.round((RING_C - 0.5 + edge) * Math.cos(a));
                    int z = (int) Math.round((RING_C - 0.5 + edge) * Math.sin(a));
                    // Filling from the previous height to this one leaves no vertical gaps on
                    // steep parts. y > RING_Y keeps the arch off the ring's top layer, and the top
                    // two blocks of each column are light.
                    for (int y = Math.min(prev, dy); y <= Math.max(prev, dy); y++)
                        if (y > RING_Y) put(w, ox, oy, oz, x, y, z,
                                   edge == 0 ? (y >= dy - 1 ? Material.SHROOMLIGHT : Material.ORANGE_STAINED_GLASS)
                                             : (y >= dy - 1 ? Material.OCHRE_FROGLIGHT : Material.ORANGE_STAINED_GLASS));
                }
                prev = dy;
            }
        }
    }

    /* ---------- SHARDS ---------- */

    /** Height offset of each of the twelve ring shards. */
    private static final int[] SHARD_LIFT = { 0, -9, 4, -4, 7, -12, 2, -6, 5, -2, -10, 3 };

    /**
     * Shards - the ring broken into twelve tilted pieces at their own heights,
     * with crystals floating inside it.
     */
    static void shards(World w, int ox, int oy, int oz) {
        for (int dx = -RING_FAR - 2; dx <= RING_FAR + 2; dx++) {
            for (int dz = -RING_FAR - 2; dz <= RING_FAR + 2; dz++) {
                double r = Math.hypot(dx, dz);
                if (r < RING_IN || r > RING_C + 3.5) continue;
                double a = Math.toDegrees(Math.atan2(dz, dx));
                if (a < 0) a += 360;
                // Twelve 30-degree sectors. The % 12 maps an angle that rounds up to 360 back to
                // slot 0.
                int slot = (int) (a / 30) % 12;
                double by = a - slot * 30;
                double width = 3 + 4 * BridgeGorge.hash(517, slot, 0);
                // Each sector is cut short at both ends, which leaves the gaps between shards.
                if (by < width || by > 30 - width * 0.6) continue;
                double jitter = 2 * BridgeGorge.hash(523, slot, 1);
                // A per-slot radial shift. Scanning out to RING_C + 3.5 inside a box of RING_FAR +
                // 2 leaves room for it.
                double in = r - jitter;
                if (in < RING_IN || in > RING_OUT) continue;
                // SHARD_LIFT sets the base height. (by - 15) runs from -15 to 15 across the
                // sector, so the per-slot factor tilts the shard along its length.
                int dy = RING_Y + SHARD_LIFT[slot] + (int) Math.round((by - 15) * (BridgeGorge.hash(529, slot, 2) - 0.5) * 0.5);
                // Within 1.6 degrees of either cut end, both layers turn to crying obsidian.
                boolean tip = by < width + 1.6 || by > 30 - width * 0.6 - 1.6;
                boolean seam = Math.abs(in - RING_C) < 0.5 && BedWarsOrbita.ringLight(dx, dz);
                Material m = tip ? Material.CRYING_OBSIDIAN
                        : seam ? Material.PEARLESCENT_FROGLIGHT
                        : Math.abs(in - RING_C) > 0.6 ? STONE : Material.AMETHYST_BLOCK;
                put(w, ox, oy, oz, dx, dy, dz, m);
                put(w, ox, oy, oz, dx, dy - 1, dz, tip ? Material.CRYING_OBSIDIAN : STONE);
            }
        }
        // floating crystals
        double near = 98.0;
        double span = 127.5 - near;
        for (int i = 0; i < CRYSTALS; i++) {
            double a = Math.PI * 2 * BridgeGorge.hash(601, i, 0);
            double r = near + span * BridgeGorge.hash(607, i, 1);
            int x = (int) Math.round(r * Math.cos(a));
            int z = (int) Math.round(r * Math.sin(a));
            // Keeps crystals at least 96 out on the larger axis. With their ±3 width they then
            // stay at 93 or more, inside the 92 clip of put.
            if (Math.max(Math.abs(x), Math.abs(z)) < 96
                    || Math.hypot(x, z) > 127.5) continue;
            int dy = -18 + (int) Math.round(38 * BridgeGorge.hash(613, i, 2));
            double spread = 1.2 + 1.6 * BridgeGorge.hash(617, i, 3);
            double height = 3 + 4 * BridgeGorge.hash(619, i, 4);
            for (int dx = -3; dx <= 3; dx++)
                for (int dy2 = -7; dy2 <= 7; dy2++)
                    for (int dz = -3; dz <= 3; dz++) {
                        // dd <= 1 forms a double pyramid: a diamond across x/z scaled by spread,
                        // tapering over height.
                        double dd = (Math.abs(dx) + Math.abs(dz)) / spread + Math.abs(dy2) / height;
                        if (dd > 1) continue;
                        // The middle three blocks of the axis are froglight. Outer cells (dd >
                        // 0.55) become glass on every third diagonal, shifted per crystal.
                        Material m = dx == 0 && dz == 0 && Math.abs(dy2) <= 1
                                ? Material.PEARLESCENT_FROGLIGHT
                                : dd > 0.55 && Math.floorMod(dx + dy2 + dz + i, 3) == 0
                                ? Material.PURPLE_STAINED_GLASS : Material.AMETHYST_BLOCK;
                        put(w, ox, oy, oz, x + dx, dy + dy2, z + dz, m);
                    }
        }
    }

    static boolean broken(int side, int a) {
        // a / 3 groups rows in threes. Integer division truncates toward zero, so -2..2 all share
        // group 0.
        return BridgeGorge.hash(701, side, a / 3) < 0.34;
    }
}
