/*
 * Builds the eclipse arena around an origin in a world, and exposes the geometry that other code
 * reads back. build visits every column in the arena reach and sorts it by ArenaGeo.ring. Rings up
 * to EDGE_TO get the rock cone beneath, plus rail or edge blocks; rings further out may get isle
 * columns. Obelisks, lamp posts, the altar and the ceiling follow. reset runs last, so the field
 * floor and the clearing above it win over earlier blocks inside the field. isleAt, height and
 * posts are shared by the isle, lantern and spot code, so posts and spectator spots land on the
 * isle tops that were built.
 */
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
 * Eclipse arena: a dark field over a rock cone, ringed by floating isles and an altar.
 */
final class EclipseBuilder {

    static final int VERSION = 1;
    /**
     * Ring indices from ArenaGeo.ring: ring RAIL holds the rail, rings above it up to EDGE_TO hold
     * the edge, and isles occupy ISLE_FROM to ISLE_TO inclusive.
     */
    static final int RAIL = 1;
    static final int EDGE_TO = 4;
    static final int ISLE_FROM = 8;
    static final int ISLE_TO = 22;

    private EclipseBuilder() {
    }

    /** Isle centre angle (deg) and base height. */
    static final int[][] ISLES = {{0, 2}, {45, 6}, {90, 3}, {135, 8}, {180, 2}, {225, 7}, {315, 5}};
    /**
     * Each isle spans 34 degrees, less than the gaps between ISLES centres, so isleAt can match at
     * most one isle; 270 degrees has no isle and is left to the altar.
     */
    static final double ISLE_HALF = 17.0;

    /** Altar angle (deg), half-width (deg) and ring span. */
    static final int ALTAR_DEG = 270;
    static final int ALTAR_HALF = 9;
    static final int ALTAR_FROM = 9;
    static final int ALTAR_TO = 15;

    /** Number of obelisks around the centre. */
    static final int OBELISKS = 10;

    /** Depth of the rock cone under the field. */
    static final int CONE = 14;

    private static final Material ROCK = Material.OBSIDIAN;
    private static final Material DARK = Material.BLACKSTONE;
    private static final Material STEP = Material.POLISHED_BLACKSTONE;
    private static final Material BRICK = Material.POLISHED_BLACKSTONE_BRICKS;
    private static final Material TEAR = Material.CRYING_OBSIDIAN;
    private static final Material GEM = Material.AMETHYST_BLOCK;
    private static final Material BAND = Material.PURPLE_CONCRETE;
    private static final Material LAMP = Material.PEARLESCENT_FROGLIGHT;
    private static final Material FLOOR = Material.BLACK_CONCRETE;
    private static final Material GLASS = Material.PURPLE_STAINED_GLASS;

    static void build(World w, int ox, int oy, int oz) {
        int rx = ArenaBuilder.ARENA_REACH_X;
        int rz = ArenaBuilder.ARENA_REACH_Z;
        ArenaGeo.clear(w, ox, oy, oz);
        for (int dx = -rx; dx <= rx; dx++) {
            for (int dz = -rz; dz <= rz; dz++) {
                int ring = ArenaGeo.ring(dx, dz);
                int x = ox + dx;
                int z = oz + dz;
                // Rings below RAIL get only the cone here; reset lays the floor over the field
                // later.
                if (ring <= EDGE_TO) {
                    cone(w, x, oy, z, dx, dz);
                    if (ring == RAIL) {
                        rail(w, x, oy, z, dx, dz);
                    } else if (ring > RAIL) {
                        edge(w, x, oy, z, dx, dz, ring);
                    }
                } else {
                    // Every cell beyond EDGE_TO goes to isle, which leaves it empty unless isleAt
                    // finds an isle there.
                    isle(w, x, oy, z, dx, dz, ring);
                }
            }
        }
        obelisks(w, ox, oy, oz);
        lanterns(w, ox, oy, oz);
        altar(w, ox, oy, oz);
        ArenaBuilder.ceiling(w, ox, oy, oz);
        // Runs last so the field floor and the cleared air above it override anything earlier
        // steps placed inside the field.
        reset(w, ox, oy, oz, Covers.NONE);
    }

    /**
     * Rock texture picked by a positional hash; {@code y} is relative to the build level.
     */
    private static Material rock(int dx, int y, int dz) {
        double h = ArenaGeo.hash(dx, y, dz);
        return h > 0.97 ? TEAR : h > 0.90 ? GEM : h > 0.68 ? DARK : ROCK;
    }

    /** Rock cone under the field, tapering with depth; a lamp and gem mark its tip. */
    private static void cone(World w, int x, int oy, int z, int dx, int dz) {
        // e is the column's normalised radius; depth d is filled only while e stays within 1 -
        // (d-1)/CONE. For e = 0.5, d = 8 has limit 0.5 and is placed, while d = 9 has about 0.43
        // and stops, so that column is 8 blocks deep.
        double e = ArenaBuilder.fieldRadius(dx, dz, EDGE_TO);
        for (int d = 1; d <= CONE; d++) {
            if (e > 1.0 - (d - 1) / (double) CONE) {
                // The limit only shrinks as d grows, so once it is exceeded no deeper block can
                // qualify.
                break;
            }
            // Inside the field reset lays rock at oy - 1, so the first layer is left to it.
            if (d == 1 && ArenaBuilder.fieldRadius(dx, dz, 0) <= 1.0) {
                continue;
            }
            ArenaGeo.set(w, x, oy - d, z, rock(dx, -d, dz));
        }
        if (dx == 0 && dz == 0) {
            // A froglight with amethyst under it sits just below the centre column's deepest
            // layer.
            ArenaGeo.set(w, x, oy - CONE - 1, z, LAMP);
            ArenaGeo.set(w, x, oy - CONE - 2, z, GEM);
        }
    }

    /** Outer rail: a low rock wall with a lamp/glass top and barriers above it. */
    private static void rail(World w, int x, int oy, int z, int dx, int dz) {
        ArenaGeo.set(w, x, oy, z, ROCK);
        ArenaGeo.set(w, x, oy + 1, z, ROCK);
        // floorMod keeps the pattern non-negative for negative offsets, so about one rail block in
        // eight on both sides gets a froglight instead of glass.
        ArenaGeo.set(w, x, oy + 2, z, Math.floorMod(dx * 7 + dz * 3, 8) == 0 ? LAMP : GLASS);
        // Barriers run from just above the cap up to one below FIELD_CEILING, closing off the edge
        // of the play volume.
        for (int y = oy + 3; y < oy + ArenaBuilder.FIELD_CEILING; y++) {
            ArenaGeo.set(w, x, y, z, Material.BARRIER);
        }
    }

    /**
     * Only called for rings RAIL+1 to EDGE_TO: ring 2 is brick, ring EDGE_TO is rock, and ring 3
     * puts crying obsidian where dx + dz is divisible by 4, with polished blackstone elsewhere.
     */
    private static void edge(World w, int x, int oy, int z, int dx, int dz, int ring) {
        ArenaGeo.set(w, x, oy, z, ring == 2 ? BRICK
                : ring == EDGE_TO ? ROCK
                        : Math.floorMod(dx + dz, 4) == 0 ? TEAR : STEP);
    }

    /** Obelisk angle (deg) and height. */
    static int[] obelisk(int i) {
        // Obelisks are 36 degrees apart; i = 7 and 8 give 252 and 288, the pair flanking the altar
        // at 270, which rise to ALTAR_TO + 4 = 19. The rest cycle ALTAR_FROM plus 0, 4 or 8, so i
        // = 4 gives 144 degrees and height 13.
        int deg = i * 360 / OBELISKS;
        return new int[] {deg, deg == 252 || deg == 288
                ? ALTAR_TO + 4 : ALTAR_FROM + (i % 3) * 4};
    }

    /** 2x2 obelisks around the centre, thinning to a single column near the top. */
    private static void obelisks(World w, int ox, int oy, int oz) {
        for (int i = 0; i < OBELISKS; i++) {
            int[] o = obelisk(i);
            int[] p = ArenaGeo.at(o[0], 3);
            // On the positive side the 2x2 footprint reaches back by one and elsewhere forward by
            // one, so each obelisk extends from its ring-3 point toward the centre.
            int bx = ox + p[0] - (p[0] > 0 ? 1 : 0);
            int bz = oz + p[1] - (p[1] > 0 ? 1 : 0);
            int h = o[1];
            for (int j = 1; j <= h; j++) {
                // The top three blocks stand on the single corner column. For h = 9, layers 1 to 6
                // are 2x2 with a purple band at 4, then come rock at 7, froglight at 8 and
                // amethyst at 9.
                boolean thin = j > h - 3;
                Material m = j == h ? GEM : j == h - 1 ? LAMP
                        : j % 5 == 4 ? BAND : ROCK;
                for (int a = 0; a < 2; a++) {
                    for (int b = 0; b < 2; b++) {
                        if (!thin || (a == 0 && b == 0)) {
                            ArenaGeo.set(w, bx + a, oy + j, bz + b, m);
                        }
                    }
                }
            }
        }
    }

    private static double apart(double a, double b) {
        // Shortest angular distance, in 0 to 180: 350 and 10 give 340, which folds to 20.
        double d = Math.abs(a - b) % 360;
        return d > 180 ? 360 - d : d;
    }

    /** Which isle (if any) sits over a field position. */
    static int[] isleAt(int dx, int dz) {
        int ring = ArenaGeo.ring(dx, dz);
        if (ring < ISLE_FROM || ring > ISLE_TO) {
            return null;
        }
        double deg = ArenaGeo.angle(dx, dz, ring);
        for (int[] isle : ISLES) {
            // a is the angular offset in isle half-widths and b the radial offset from middle ring
            // 15 in units of 7. A point is on the isle when a^2.5 + b^4 <= 1: at ring 15 and 10
            // degrees off, a is about 0.59 and a^2.5 about 0.27, so it is inside; at ring 22 (b =
            // 1) only a = 0 fits.
            double a = apart(deg, isle[0]) / ISLE_HALF;
            double b = Math.abs(ring - (ISLE_FROM + ISLE_TO) / 2.0) / ((ISLE_TO - ISLE_FROM) / 2.0);
            if (a <= 1 && Math.pow(a, 2.5) + Math.pow(b, 4) <= 1) {
                return isle;
            }
        }
        return null;
    }

    /** Isle top height above the build level at a ring (rises every two rings). */
    static int height(int[] isle, int ring) {
        // The integer division comes before the 1.4 factor, so height steps every two rings: ring
        // 13 gives 5 / 2 = 2, times 1.4 is 2.8, rounded to 3, so isle {45, 6} returns 10. The
        // value is one above the top block, where posts and spots stand.
        return isle[1] + 1 + (int) Math.round((ring - ISLE_FROM) / 2 * 1.4);
    }

    private static void isle(World w, int x, int oy, int z, int dx, int dz, int ring) {
        int[] isle = isleAt(dx, dz);
        if (isle == null) {
            return;
        }
        double deg = ArenaGeo.angle(dx, dz, ring);
        double a = apart(deg, isle[0]) / ISLE_HALF;
        double b = Math.abs(ring - (ISLE_FROM + ISLE_TO) / 2.0) / ((ISLE_TO - ISLE_FROM) / 2.0);
        int h = height(isle, ring);
        // Depth peaks at the isle's centre and shrinks toward its rim, with hashed columns hanging
        // three blocks lower. For isle {0, 2} at ring 15 on its centre line, depth is 2 + 9 = 11,
        // bottom is -9 and height is 7, so blocks fill from -9 to 6.
        int depth = 2 + (int) Math.round(9 * (1 - a * a) * (1 - b * b))
                + (ArenaGeo.hash(dx, 5, dz) > 0.94 ? 3 : 0);
        int bottom = isle[1] - depth;
        for (int y = oy + bottom; y < oy + h; y++) {
            boolean top = y == oy + h - 1;
            int tier = (ring - ISLE_FROM) / 2;
            // The lowest block is amethyst, but the top check runs after it, so if the two
            // coincide the top material wins.
            Material m = y == oy + bottom ? GEM : rock(dx, y - oy, dz);
            if (top) {
                // Innermost-ring tops are crying obsidian; further out, every third two-ring tier
                // is banded purple and the rest are polished blackstone.
                m = ring == ISLE_FROM ? TEAR : tier % 3 == 2 ? BAND : STEP;
            }
            ArenaGeo.set(w, x, y, z, m);
        }
    }

    /** Lamp post positions and heights: two beside each isle's inner end, one at its back. */
    private static List<int[]> posts() {
        // Entries are {dx, dz, post height}, three per isle. Side posts sit 8 degrees either side
        // on ring 9 with height 3. The back post on ring 20 gets 9, 11 or 13 from the isle base
        // mod 3, so base 8 gives 13.
        List<int[]> out = new ArrayList<>();
        for (int[] isle : ISLES) {
            for (int side = -1; side <= 1; side += 2) {
                int[] p = ArenaGeo.at(isle[0] + side * 8, 9);
                out.add(new int[] {p[0], p[1], 3});
            }
            int[] back = ArenaGeo.at(isle[0], 20);
            out.add(new int[] {back[0], back[1], 9 + (isle[1] % 3) * 2});
        }
        return out;
    }

    /** Lamp posts on the isles, topped with a froglight and amethyst. */
    private static void lanterns(World w, int ox, int oy, int oz) {
        for (int[] p : posts()) {
            // A post whose position falls off every isle is skipped.
            int[] isle = isleAt(p[0], p[1]);
            if (isle == null) {
                continue;
            }
            // The post's own offsets pick the ring for its base height.
            int y = oy + height(isle, ArenaGeo.ring(p[0], p[1]));
            for (int j = 0; j < p[2]; j++) {
                ArenaGeo.set(w, ox + p[0], y + j, oz + p[1],
                        p[2] > 3 && j % 4 == 3 ? BAND : ROCK);
            }
            ArenaGeo.set(w, ox + p[0], y + p[2], oz + p[1], LAMP);
            ArenaGeo.set(w, ox + p[0], y + p[2] + 1, oz + p[1],
                    p[2] > 3 ? GEM : Material.AMETHYST_CLUSTER);
        }
    }

    /**
     * Sunken altar on its arc of rings, deepest at the centre, with an amethyst pillar
     * standing in the middle.
     */
    private static void altar(World w, int ox, int oy, int oz) {
        // c is the altar centre, at 270 degrees on middle ring 12.
        int[] c = ArenaGeo.at(ALTAR_DEG, (ALTAR_FROM + ALTAR_TO) / 2.0);
        for (int dx = -ArenaBuilder.ARENA_REACH_X; dx <= ArenaBuilder.ARENA_REACH_X; dx++) {
            // Only cells with negative dz are scanned for the altar arc.
            for (int dz = -ArenaBuilder.ARENA_REACH_Z; dz < 0; dz++) {
                int ring = ArenaGeo.ring(dx, dz);
                if (ring < ALTAR_FROM || ring > ALTAR_TO
                        || apart(ArenaGeo.angle(dx, dz, ring), ALTAR_DEG) > ALTAR_HALF) {
                    continue;
                }
                double far = Math.hypot(dx - c[0], dz - c[1]);
                // Depth falls with distance from c: 6 at the centre, 2 at far = 4.5, and 1 beyond
                // that.
                int depth = 1 + (int) Math.round(Math.max(0, 5 - far));
                for (int j = -depth; j <= 0; j++) {
                    // The surface is crying obsidian on the first and last altar rings and
                    // polished blackstone between them; the deepest block is amethyst.
                    ArenaGeo.set(w, ox + dx, oy + j, oz + dz,
                            j == 0 ? (ring == ALTAR_FROM || ring == ALTAR_TO ? TEAR : STEP)
                                    : j == -depth ? GEM : rock(dx, j, dz));
                }
            }
        }
        for (int j = 1; j <= 9; j++) {
            // The pillar is 3x3 for levels 1 to 3 and a single column from 4 to 9; froglights sit
            // at its centre on levels 2, 5 and 8.
            int r = j <= 3 ? 1 : 0;
            for (int a = -r; a <= r; a++) {
                for (int b = -r; b <= r; b++) {
                    ArenaGeo.set(w, ox + c[0] + a, oy + j, oz + c[1] + b,
                            (a == 0 && b == 0 && j % 3 == 2) ? LAMP : GEM);
                }
            }
        }
        ArenaGeo.set(w, ox + c[0], oy + 10, oz + c[1], Material.AMETHYST_CLUSTER);
    }

    /**
     * Full reset of the field: lays the floor, places the parts from {@code covers},
     * puts light blocks on a grid and clears everything else above the floor.
     */
    static void reset(World w, int ox, int oy, int oz, Covers covers) {
        for (int dx = -ArenaBuilder.FIELD_RX; dx <= ArenaBuilder.FIELD_RX; dx++) {
            for (int dz = -ArenaBuilder.FIELD_RZ; dz <= ArenaBuilder.FIELD_RZ; dz++) {
                double e = ArenaBuilder.fieldRadius(dx, dz, 0);
                // Cells outside the field ellipse are left untouched.
                if (e > 1) {
                    continue;
                }
                int x = ox + dx;
                int z = oz + dz;
                ArenaGeo.set(w, x, oy - 1, z, ROCK);
                ArenaGeo.set(w, x, oy, z, floor(dx, dz));
                for (int y = oy + 1; y < oy + ArenaBuilder.FIELD_CEILING; y++) {
                    // Cover parts take precedence, then a level-12 light every 5 blocks in x and z
                    // at height 5, then air.
                    Covers.Part part = covers.at(dx, y - oy, dz);
                    if (part != null) {
                        ArenaGeo.set(w, x, y, z, COVER.of(part));
                    } else if (y == oy + 5 && Math.floorMod(dx, 5) == 2 && Math.floorMod(dz, 5) == 2) {
                        w.getBlockAt(x, y, z).setBlockData(GLOW, false);
                    } else if (w.getBlockAt(x, y, z).getType() != Material.AIR) {
                        ArenaGeo.set(w, x, y, z, Material.AIR);
                    }
                }
            }
        }
    }

    /** Floor material at a field position. */
    static Material floor(int dx, int dz) {
        // Rock lies inside radius 2.6, froglight up to 3.7, and crying obsidian where e passes
        // 0.93. Elsewhere, when round(e * 10) is a multiple of 3 (for example e from 0.25 to below
        // 0.35), amethyst appears on the even dx + dz checkerboard.
        double center = Math.hypot(dx, dz);
        double e = ArenaBuilder.fieldRadius(dx, dz, 0);
        if (center <= 2.6) {
            return ROCK; // centre
        }
        if (center <= 3.7) {
            return LAMP; // ring around the centre
        }
        if (e > 0.93) {
            return TEAR; // field edge
        }
        return (int) Math.round(e * 10) % 3 == 0 && Math.floorMod(dx + dz, 2) == 0 ? GEM : FLOOR;
    }

    /**
     * Created once and shared by every light block that reset places.
     */
    private static final BlockData GLOW = glow();

    private static BlockData glow() {
        BlockData d = Material.LIGHT.createBlockData();
        if (d instanceof Levelled l) {
            l.setLevel(12);
        }
        return d;
    }

    /** Cover palette for the eclipse arena. */
    static final Covers.Theme COVER = part -> switch (part) {
        case BASE -> ROCK;
        case BODY -> STEP;
        case BAND -> BAND;
        case CAP -> GEM;
        case LIGHT -> LAMP;
        case GLASS -> GLASS;
    };

    /** Spectator spots on the isle tops, skipping lamp posts and the innermost ring. */
    static List<Spot> crowdSpots() {
        List<Spot> out = new ArrayList<>();
        // Post positions are stored as integer lists so value equality lets the scan skip them.
        Set<List<Integer>> taken = new HashSet<>();
        for (int[] p : posts()) {
            taken.add(List.of(p[0], p[1]));
        }
        for (int dx = -ArenaBuilder.ARENA_REACH_X; dx <= ArenaBuilder.ARENA_REACH_X; dx++) {
            for (int dz = -ArenaBuilder.ARENA_REACH_Z; dz <= ArenaBuilder.ARENA_REACH_Z; dz++) {
                int[] isle = isleAt(dx, dz);
                if (isle == null || taken.contains(List.of(dx, dz))) {
                    continue;
                }
                int ring = ArenaGeo.ring(dx, dz);
                // Only even tiers beyond the innermost ring are used, and floorMod(dx * 13 + dz *
                // 7, 11) keeps residues 0 to 5, about six cells in eleven.
                if ((ring - ISLE_FROM) % 2 != 0 || ring == ISLE_FROM
                        || Math.floorMod(dx * 13 + dz * 7, 11) > 5) {
                    continue;
                }
                // The direction back to the centre is (-dx, -dz), and in Minecraft yaw convention
                // atan2(dx, -dz) faces it: dx = 0, dz = 10 gives 180, facing north toward the
                // origin.
                float yaw = (float) Math.toDegrees(Math.atan2(dx, -dz));
                out.add(new Spot(dx, height(isle, ring), dz, yaw));
            }
        }
        return out;
    }
}
