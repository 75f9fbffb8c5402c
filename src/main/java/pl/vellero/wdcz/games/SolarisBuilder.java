package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;

/**
 * Builds the Solaris arena: lava channel, tiered decks, furnaces, arches, a ship hull and cranes.
 */
final class SolarisBuilder {

    private SolarisBuilder() {}

    /** Version and the outer ring of each zone. */
    static final int VERSION = 1, RAIL = 1, CHANNEL_TO = 4, RIM = 5,
            LOWER_TO = 12, WALK_TO = 14, UPPER_TO = 20, WALL_TO = 23;

    /** Deck heights of the walkway, the wall and the slipway. */
    static final int WALK_H = 10, WALL_H = 24, SLIP_H = 10;

    /** Half-width, in degrees, of the open sector of the upper tier. */
    static final double OPEN_HALF = 40;

    /** Half-width of the slipway cut. */
    static final int SLIP_HALF = 26;

    private static final Material STONE   = Material.POLISHED_BLACKSTONE_BRICKS;
    private static final Material DARK    = Material.POLISHED_BLACKSTONE;
    private static final Material DECK    = Material.SMOOTH_STONE;
    private static final Material COPPER = Material.WAXED_COPPER_BLOCK;
    private static final Material PLATE  = Material.WAXED_CUT_COPPER;
    private static final Material GREEN  = Material.WAXED_OXIDIZED_CUT_COPPER;
    private static final Material GOLD    = Material.GOLD_BLOCK;
    private static final Material LAMP   = Material.SHROOMLIGHT;
    private static final Material GLASS  = Material.ORANGE_STAINED_GLASS;
    private static final Material MAGMA = Material.MAGMA_BLOCK;
    private static final Material BARS  = Material.IRON_BARS;

    /**
     * Order matters: decks first, then furnaces, arches, hull, cranes and ceiling, with reset last
     * so its floor and clearing of the field volume win over anything built there.
     */
    static void build(World w, int ox, int oy, int oz) {
        // Half-extents of the build box; crowdSpots scans the same ±49 by ±44 and must keep
        // matching.
        final int rx = 49, rz = 44;

        ArenaGeo.clear(w, ox, oy, oz);

        for (int dx = -rx; dx <= rx; dx++) {
            for (int dz = -rz; dz <= rz; dz++) {
                final int ring = ArenaGeo.ring(dx, dz);
                final int x = ox + dx, z = oz + dz;

                // Foundation under the field.
                if (ring == 0) {
                    for (int y = oy - 5; y <= oy - 2; y++) ArenaGeo.set(w, x, y, z, DARK);
                    continue;
                }

                // Railing.
                if (ring == RAIL) { rail(w, x, oy, z, dx, dz); continue; }

                // Lava channel between the rail and the decks.
                if (ring <= CHANNEL_TO) { channel(w, x, oy, z); continue; }

                decks(w, x, oy, z, dx, dz, ring);
            }
        }

        furnaces(w, ox, oy, oz);

        // Three arches over the field.
        for (int[] arch : ARCHES) arch(w, ox, oy, oz, arch[0], arch[1]);

        hull(w, ox, oy, oz);

        // Two loader cranes.
        for (int[] crane : CRANES) crane(w, ox, oy, oz, crane[0], crane[1]);

        ArenaBuilder.ceiling(w, ox, oy, oz);
        reset(w, ox, oy, oz, Covers.NONE);
    }

    /** Distance between two compass points, in degrees. */
    private static double apart(double a, double b) {
        double d = Math.abs(a - b) % 360;
        // Takes the shorter way round, e.g. apart(350, 10) is 340 % 360 = 340, then 360 - 340 =
        // 20.
        return d > 180 ? 360 - d : d;
    }

    /** Whether the point lies in the slipway cut on the negative-z side. */
    static boolean slip(int dx, int dz, int ring) {
        // Only beyond the lower tier, so the lower seats run on unbroken past the slipway.
        return dz < 0 && Math.abs(dx) <= SLIP_HALF && ring > LOWER_TO;
    }

    /** Whether the point lies in the open sector of the upper tier. */
    static boolean open(int dx, int dz, int ring) {
        return ring > WALK_TO && apart(ArenaGeo.angle(dx, dz, ring), 90) <= OPEN_HALF;
    }

    /** Deck height at the point, or Integer.MIN_VALUE where there is no deck. */
    static int height(int dx, int dz) {
        final int ring = ArenaGeo.ring(dx, dz);
        // The order of checks sets priority. The slipway is tested before the walkway, so it
        // replaces the walkway and upper tiers up to ring 25. The open sector is tested after the
        // walkway, so the walkway stays whole across it.
        if (ring <= CHANNEL_TO) return 1;
        if (ring == RIM) return 2;
        // Rings 6 to 12 rise one per ring, from 3 to 9, meeting the walkway at 10.
        if (ring <= LOWER_TO) return ring - 3;
        if (slip(dx, dz, ring)) return ring <= 25 ? SLIP_H : Integer.MIN_VALUE;
        if (ring <= WALK_TO) return WALK_H;
        if (open(dx, dz, ring)) return Integer.MIN_VALUE;
        // Upper tier rings 15 to 20 give heights 11 to 16.
        if (ring <= UPPER_TO) return ring - 4;
        if (ring <= WALL_TO) return WALL_H;
        return Integer.MIN_VALUE;
    }

    /** Rings with crowd seating: the lower and the upper tier. */
    static boolean seats(int ring) {
        return ring > RIM && ring <= LOWER_TO || ring > WALK_TO && ring <= UPPER_TO;
    }

    private static void rail(World w, int x, int oy, int z, int dx, int dz) {
        for (int y = oy - 5; y <= oy; y++) ArenaGeo.set(w, x, y, z, DARK);
        ArenaGeo.set(w, x, oy + 1, z, GREEN);
        // Glass with sparse lamps, then an invisible barrier above.
        ArenaGeo.set(w, x, oy + 2, z, Math.floorMod(dx * 7 + dz * 3, 8) == 0 ? LAMP : GLASS);
        for (int y = oy + 3; y < oy + 20; y++) ArenaGeo.set(w, x, y, z, Material.BARRIER);
    }

    /** Lava over magma on a dark base. */
    private static void channel(World w, int x, int oy, int z) {
        for (int y = oy - 5; y <= oy - 2; y++) ArenaGeo.set(w, x, y, z, DARK);
        ArenaGeo.set(w, x, oy - 1, z, MAGMA);
        ArenaGeo.set(w, x, oy,     z, Material.LAVA);
    }

    private static void decks(World w, int x, int oy, int z, int dx, int dz, int ring) {
        final int h = height(dx, dz);
        if (h == Integer.MIN_VALUE) return;

        final double deg = ArenaGeo.angle(dx, dz, ring);
        final boolean slip = slip(dx, dz, ring);
        final boolean seats = seats(ring) && !slip;
        final boolean line = seats && ArenaGeo.near(deg, 30, 0, 1.4);
        final boolean wall = !slip && ring > UPPER_TO;

        // The top block sits at oy + h - 1, so h is the standing level above oy.
        for (int y = oy - 5; y < oy + h; y++) {
            final boolean top = y == oy + h - 1;
            final int dy = y - oy;

            Material m = STONE;
            if (ring == RIM) {
                m = top ? (Math.floorMod(dx + dz, 6) == 0 ? LAMP : GREEN) : DARK;
            } else if (wall) {
                // Outer wall with copper bands and a plated top.
                m = dy % 6 == 5 ? COPPER : (dy >= 22 ? PLATE : STONE);
            } else if (line && top) {
                // Glass line across the seats, lit from below.
                m = GLASS;
            } else if (line && y == oy + h - 2) {
                m = LAMP;
            } else if (top && slip) {
                // Slipway deck.
                m = (dx % 4 == 0 ? PLATE : DECK);
            } else if (top && seats) {
                m = (ring % 3 == 0 ? PLATE : DECK);
            } else if (top) {
                // Ring 13 is the first walkway ring; its gold and copper alternate by parity,
                // including negative sums.
                m = (ring == LOWER_TO + 1 ? ((dx + dz) % 2 == 0 ? GOLD : COPPER) : DECK);
            }
            ArenaGeo.set(w, x, y, z, m);
        }
    }

    /** Angles of the furnace windows and the chimneys. */
    static final double[] FURNACES = {     0, 180};
    static final double[] CHIMNEYS = {  -22,   0,  22, 158, 180, 202};

    /** Furnace windows backed by magma and lamps, and chimneys topped with campfires. */
    private static void furnaces(World w, int ox, int oy, int oz) {
        for (double deg : FURNACES) {
            final int[] p = ArenaGeo.at(deg, 21.0);
            // Direction toward the centre, where the glow sits behind the glass.
            int inward = p[0] > 0 ? -1 : 1;
            for (int s = -3; s <= 3; s++) {
                for (int j = 0; j <= 6; j++) {
                    // The window runs from oy+16 to oy+22, just under the wall top at oy+23.
                    final int z = oz + p[1] + s, y = oy + WALL_H - 8 + j;
                    final boolean frame = Math.abs(s) == 3 || j == 0 || j == 6;
                    ArenaGeo.set(w, ox + p[0], y, z, frame ? (j == 6 ? GOLD : COPPER) : GLASS);
                    if (!frame) ArenaGeo.set(w, ox + p[0] - inward, y, z, j <= 2 ? MAGMA : LAMP);
                }
            }
        }
        // Chimneys on top of the wall.
        for (double deg : CHIMNEYS) {
            final int[] p = ArenaGeo.at(deg, 22.0);
            for (int j = 0; j < 7; j++) {
                // Chimneys start at oy+24, right on top of the wall, and run 7 blocks with the
                // campfire at oy+31.
                ArenaGeo.set(w, ox + p[0], oy + WALL_H + j, oz + p[1], j == 3 ? COPPER : DARK);
            }
            ArenaGeo.set(w, ox + p[0], oy + WALL_H + 7, oz + p[1], Material.CAMPFIRE);
        }
    }

    /** Arches as {dz, crown height}, spanning ARCH_SPAN to each side. */
    static final int[][] ARCHES = {{-9, 28}, {0, 32}, {9, 28}};
    static final int ARCH_SPAN = 30;

    /** Crane positions as {dx, dz}, with mast height and arm length. */
    static final int[][] CRANES = {{-24, -28}, {23, -28}};
    static final int CRANE_H = 26, CRANE_ARM = 15;

    /** A half-ellipse arch two blocks thick, left out where it would be inside the decks. */
    private static void arch(World w, int ox, int oy, int oz, int dz, int top) {
        int lastX = Integer.MIN_VALUE, lastY = 0;
        // 721 samples over a half turn. dx goes from +30 to -30 and y rises to the crown. Repeats
        // of the last cell are skipped.
        for (int s = 0; s <= 720; s++) {
            final double t = Math.PI * s / 720;
            final int dx = (int) Math.round(ARCH_SPAN * Math.cos(t));
            final int y = (int) Math.round(top * Math.sin(t));
            if (dx == lastX && y == lastY) continue;
            lastX = dx; lastY = y;
            // Where height is Integer.MIN_VALUE there is no deck, so the arch is always drawn
            // there.
            if (y < height(dx, dz)) continue; // below the deck surface
            final boolean crown = Math.abs(dx) <= 6;
            for (int k = 0; k <= 1; k++) {
                ArenaGeo.set(w, ox + dx, oy + y, oz + dz + k, crown ? GOLD : COPPER);
                // Underside trim with lamps on the high part of the arch.
                if (y > WALK_H + 2 && w.getBlockAt(ox + dx, oy + y - 1, oz + dz + k).getType() == Material.AIR) {
                    ArenaGeo.set(w, ox + dx, oy + y - 1, oz + dz + k, (dx % 6 == 0 ? LAMP : PLATE));
                }
            }
        }
    }

    /** Hull half-length, greatest half-width, height and z offset. */
    static final int HULL_HALF = 20, HULL_BEAM = 5, HULL_H = 11, HULL_Z = -32;

    /** Hull half-width at dx. */
    static int beam(int dx) {
        // Example: dx=16 gives 0.8^2.4 ≈ 0.585, f ≈ 0.415, and 5 × sqrt(f) ≈ 3.2, rounded to 3. At
        // |dx| = 20 the beam is 0, so the hull spans dx -19 to 19.
        final double f = 1 - Math.pow(Math.abs(dx) / (double) HULL_HALF, 2.4);
        return f <= 0 ? 0 : (int) Math.round(HULL_BEAM * Math.sqrt(f));
    }

    /** A ship hull over the slipway: ribs and stringers, plated where dx is above HULL_HALF / 2. */
    private static void hull(World w, int ox, int oy, int oz) {
        final int base = oy + SLIP_H;
        for (int dx = -HULL_HALF; dx <= HULL_HALF; dx++) {
            final int beam = beam(dx);
            if (beam == 0) continue;
            final int x = ox + dx;

            ArenaGeo.set(w, x, base + 1, oz + HULL_Z, GOLD); // keel
            // A dark support under the keel every 8 blocks.
            if (Math.floorMod(dx, 8) == 0) ArenaGeo.set(w, x, base, oz + HULL_Z, DARK);

            final boolean rib = Math.floorMod(dx, 4) == 0;
            // True only for dx 11 to 19, so one end alone is plated.
            final boolean plated = dx > HULL_HALF / 2;

            for (int j = 1; j <= HULL_H; j++) {
                // The sides widen upward. At j=1 the beam is scaled by sqrt(2/11) ≈ 0.43, e.g.
                // beam 5 gives 2. From j=10 the full beam is used.
                final int half = (int) Math.round(beam * Math.sqrt(Math.min(1.0, (j + 1) / (double) HULL_H)));
                for (int side = -1; side <= 1; side += 2) {
                    final int z = oz + HULL_Z + side * half;
                    // Stringers lie at j 11 and 5.
                    final boolean stringer = j == HULL_H || j == HULL_H / 2;
                    // In the plated part the plating below overwrites these frame blocks above
                    // j=1, except at rib tops, which get the lamp.
                    if (rib || stringer) ArenaGeo.set(w, x, base + j, z, rib && stringer ? GOLD : (rib ? COPPER : PLATE));
                    if (rib && j == HULL_H) ArenaGeo.set(w, x, base + j + 1, z, LAMP); // running lights
                    else if (plated && j > 1) ArenaGeo.set(w, x, base + j, z, (dx + j) % 5 == 0 ? GLASS : PLATE);
                }
                if (rib && j == 1) { // bottom chord across the rib
                    for (int k = -half; k <= half; k++) {
                        ArenaGeo.set(w, x, base + 1, oz + HULL_Z + k, k == 0 ? GOLD : COPPER);
                    }
                }
            }
        }
    }

    /**
     * A crane: a 2×2 mast with gold bands and lamps, an arm with a counterweight and a tip lamp, and a
     * platform hanging on iron bars.
     */
    private static void crane(World w, int ox, int oy, int oz, int dx, int dz) {
        final int base = oy + SLIP_H;
        // The mast is 2×2 from x0 to x0+1, so dx -24 and 23 give masts over -24..-23 and 23..24,
        // mirrored about the centre.
        final int toward = dx < 0 ? 1 : -1; // arm points toward the centre
        final int x0 = ox + dx, z0 = oz + dz;

        // Mast.
        for (int j = 0; j <= CRANE_H; j++) {
            for (int a = 0; a <= 1; a++) for (int b = 0; b <= 1; b++) {
                ArenaGeo.set(w, x0 + a, base + j, z0 + b,
                        j % 6 == 5 ? GOLD : (j % 6 == 2 && a + b == 1 ? LAMP : ((a + b + j) % 2 == 0 ? COPPER : PLATE)));
            }
        }

        // Arm on top of the mast, reaching back five blocks.
        final int top = base + CRANE_H;
        for (int i = -5; i <= CRANE_ARM; i++) {
            ArenaGeo.set(w, x0 + toward * i, top, z0, i < 0 ? DARK : COPPER);
            if (i >= 0 && i % 3 == 0 && i < CRANE_ARM) ArenaGeo.set(w, x0 + toward * i, top + 1, z0, PLATE);
        }
        // Counterweight at the back, lamp at the tip.
        for (int j = 1; j <= 3; j++) ArenaGeo.set(w, x0 - toward * 5, top - j, z0, DARK);
        ArenaGeo.set(w, x0 + toward * CRANE_ARM, top - 1, z0, LAMP);

        // Iron bars down from the arm with a 3×3 platform at the end.
        final int hx = x0 + toward * (CRANE_ARM - 3);
        for (int j = 1; j <= 6; j++) ArenaGeo.set(w, hx, top - j, z0, BARS);
        for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++) {
            ArenaGeo.set(w, hx + a, top - 7, z0 + b, (a == 0 && b == 0 ? GOLD : PLATE));
        }
    }

    /** Lays the field floor and the cover, puts light blocks in a grid and clears the rest above. */
    static void reset(World w, int ox, int oy, int oz, Covers covers) {
        for (int dx = -18; dx <= 18; dx++) {
            for (int dz = -13; dz <= 13; dz++) {
                final double e = ArenaBuilder.fieldRadius(dx, dz, 0);
                // Only the field ellipse is touched; the loop box just bounds it.
                if (e > 1.0) continue;
                final int x = ox + dx, z = oz + dz;
                ArenaGeo.set(w, x, oy - 1, z, DARK);
                ArenaGeo.set(w, x, oy, z, floor(dx, dz));
                // The cleared height matches the rail barrier, which also stops below oy+20.
                for (int y = oy + 1; y < oy + 20; y++) {
                    final Covers.Part part = covers.at(dx, y - oy, dz);
                    if (part != null) {
                        ArenaGeo.set(w, x, y, z, COVER.of(part));
                    } else if (y == oy + 5 && Math.floorMod(dx, 5) == 2 && Math.floorMod(dz, 5) == 2) {
                        // false skips physics updates for the placed light.
                        w.getBlockAt(x, y, z).setBlockData(GLOW, false);
                    } else if (w.getBlockAt(x, y, z).getType() != Material.AIR) {
                        ArenaGeo.set(w, x, y, z, Material.AIR);
                    }
                }
            }
        }
    }

    /** Field floor: gold centre ringed by lamps, copper edge, checkered plates inside, gold lines. */
    static Material floor(int dx, int dz) {
        final double center = Math.hypot(dx, dz);
        final double e = ArenaBuilder.fieldRadius(dx, dz, 0);
        if (center <= 2.2) return GOLD;
        if (center <= 3.6) return LAMP;
        if (e > 0.93) return COPPER;
        if (dx != 0 && Math.abs(dz) != 6) {
            // 3×3 checker cells centred on multiples of 3. The gold lines at dx=0 and |dz|=6 are
            // drawn unless the centre disc or the lamp ring comes first.
            return Math.floorMod(Math.floorDiv(dx + 1, 3) + Math.floorDiv(dz + 1, 3), 2) == 0 ? PLATE : DECK;
        }
        return GOLD;
    }

    private static final BlockData GLOW = glow();

    /** Invisible light block at level 12. */
    private static BlockData glow() {
        final BlockData d = Material.LIGHT.createBlockData();
        if (d instanceof Levelled l) l.setLevel(12);
        return d;
    }

    /** Materials of the cover parts. */
    static final Covers.Theme COVER = p -> switch (p) {
        case BASE  -> DARK;
        case BODY  -> DECK;
        case BAND  -> COPPER;
        case CAP   -> PLATE;
        case LIGHT -> LAMP;
        case GLASS -> GLASS;
    };

    /** Points around the feet of the arches, kept free of crowd spots. */
    private static Set<List<Integer>> archFeet() {
        // List keys compare by value, which int[] would not.
        final Set<List<Integer>> out = new HashSet<>();
        for (int[] arch : ARCHES) {
            for (int dx = -ARCH_SPAN - 1; dx <= ARCH_SPAN + 1; dx++) {
                if (Math.abs(dx) < HULL_HALF) continue;
                // k from -1 to 2 covers the arch's two z rows plus one on each side.
                for (int k = -1; k <= 2; k++) out.add(List.of(dx, arch[0] + k));
            }
        }
        return out;
    }

    /**
     * Crowd spots on the seating tiers, facing the centre, away from the slipway, the open sector,
     * the arch feet and the glass line.
     */
    static List<Spot> crowdSpots() {
        final List<Spot> out = new ArrayList<>();
        final Set<List<Integer>> feet = archFeet();
        for (int dx = -49; dx <= 49; dx++) {
            for (int dz = -44; dz <= 44; dz++) {
                final int ring = ArenaGeo.ring(dx, dz);
                // ring % 3 == 0 are the plated rows laid in decks.
                if (!seats(ring) || ring % 3 == 0) continue;     // seat rings only, not the plated rows
                if (slip(dx, dz, ring) || open(dx, dz, ring)) continue; // no deck to stand on
                if (feet.contains(List.of(dx, dz))) continue;    // arch foot
                // The glass line.
                if (ArenaGeo.near(ArenaGeo.angle(dx, dz, ring), 30, 0, 2.2)) continue;
                // Keeps 3 of the 11 residues, about a quarter of the candidates.
                if (Math.floorMod(dx * 13 + dz * 7, 11) > 2) continue; // sparse pick by coordinate hash
                // Minecraft yaw 0 faces +z, so atan2(dx, -dz) faces the point toward the centre.
                final float yaw = (float) Math.toDegrees(Math.atan2(dx, -dz));
                out.add(new Spot(dx, height(dx, dz), dz, yaw));
            }
        }
        return out;
    }
}
