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
 * Aurora Station — a ring of terraced ice with cyan bands and three glass domes, bounded by
 * invisible barriers. Built from a ring distance field with angular modulation; {@link #reset}
 * repaints the central field separately.
 */
final class AuroraBuilder {

    private AuroraBuilder() {}

    static final int VERSION = 1;
    /**
     * Ring bounds must stay ascending. The ledge span LEDGES_TO - APRON_TO = 16 gives the eight
     * two-ring tiers that height() divides by.
     */
    static final int RAIL = 1, APRON_TO = 4, LEDGES_TO = 20, CREST_TO = 23, SLOPE_TO = 30;

    /** {@code dx, dz, radius, floor} in cells. */
    static final int[][] DOMES = {{0, -31, 10, 11}, {-34, -8, 6, 7}, {34, -8, 6, 7}};

    private static final double[][] POSTS = {{7.0, 20.0, 10.0}, {13.0, 20.0, 0.0}}; // {r, every deg, from deg}

    private static final Material ICE = Material.PACKED_ICE, BLUE = Material.BLUE_ICE,
            SNOW = Material.SNOW_BLOCK, QUARTZ = Material.SMOOTH_QUARTZ,
            BRICK = Material.QUARTZ_BRICKS, PILLAR = Material.QUARTZ_PILLAR,
            BAND = Material.CYAN_CONCRETE, LAMP = Material.SEA_LANTERN,
            CLEAR = Material.LIGHT_BLUE_STAINED_GLASS, PANE = Material.WHITE_STAINED_GLASS,
            WHITE = Material.WHITE_CONCRETE, MAST = Material.IRON_BARS;

    /* =================================================================== building */

    static void build(World w, int ox, int oy, int oz) {
        // Same bounds as the loop in crowdSpots().
        int rx = ArenaBuilder.ARENA_REACH_X, rz = ArenaBuilder.ARENA_REACH_Z;
        ArenaGeo.clear(w, ox, oy, oz);
        for (int dx = -rx; dx <= rx; dx++) {
            for (int dz = -rz; dz <= rz; dz++) {
                int ring = ArenaGeo.ring(dx, dz);
                int x = ox + dx, z = oz + dz;
                if (ring == 0) {
                    // Only up to oy - 2: reset() paints the field's oy - 1 and oy layers.
                    for (int y = oy - 5; y <= oy - 2; y++) ArenaGeo.set(w, x, y, z, ICE);
                } else if (ring == 1) {
                    rail(w, x, oy, z, dx, dz);
                } else if (ring <= APRON_TO) {
                    apron(w, x, oy, z, dx, dz, ring);
                } else {
                    ground(w, x, oy, z, dx, dz);
                }
            }
        }
        for (int[] d : DOMES) dome(w, ox, oy, oz, d);
        posts(w, ox, oy, oz);
        masts(w, ox, oy, oz);
        ArenaBuilder.ceiling(w, ox, oy, oz);
        // Paints a field with no covers.
        reset(w, ox, oy, oz, Covers.NONE);
    }

    /** Crest height at an angle — a few overlapping sine bumps so it isn't flat. */
    static int crest(double deg) {
        double a = Math.toRadians(deg);
        double p = .5 * Math.abs(Math.sin(1.5 * a + .4))
                + .3 * Math.abs(Math.sin(3.5 * a + 1.3))
                + .2 * Math.abs(Math.sin(6.5 * a + 2.1));
        // The weights sum to 1, so p is in 0..1 and the crest is 12..28.
        return 12 + (int) Math.round(16 * p);
    }

    /** The dome covering a point — tested against its radius plus the margin. */
    static int[] domeAt(int dx, int dz, double margin) {
        for (int[] d : DOMES) if (Math.hypot(dx - d[0], dz - d[1]) <= d[2] + margin) return d;
        return null;
    }

    /**
     * Column top relative to {@code oy}, or {@link Integer#MIN_VALUE} for no column. Ledge heights
     * step in tiers of two rings up to the crest, which then slopes down outwards.
     */
    static int height(int dx, int dz) {
        int ring = ArenaGeo.ring(dx, dz);
        if (ring <= APRON_TO) return 1;
        int[] dome = domeAt(dx, dz, 1.5);
        // Returning the dome's floor offset puts the column top at floor - 1, the layer dome()
        // tiles. The 1.5 margin matches the test in ground().
        if (dome != null) return dome[3];
        int crest = crest(ArenaGeo.angle(dx, dz, ring));
        if (ring <= LEDGES_TO) {
            int tier = (ring - APRON_TO - 1) / 2;
            // Tiers pair rings 5-6, 7-8 … 19-20, giving eight tiers, so dividing by 8 makes ring
            // 20 reach exactly the crest. With crest 12, ring 5 gives 2 + round(10/8) = 3.
            return 2 + (int) Math.round((tier + 1) / 8.0 * (crest - 2));
        }
        if (ring <= CREST_TO) {
            double deg = ArenaGeo.angle(dx, dz, ring);
            int spire = ArenaGeo.near(deg, 12, 6, 1.7) ? 2 + (int) (ArenaGeo.hash((int) Math.round((deg - 6) / 12), 7, 0) * 6) : 0;
            // Only ring 22 gets the extra block and the full spire; the other crest rings get half
            // the spire.
            return crest + (ring == CREST_TO - 1 ? 1 + spire : spire / 2);
        }
        if (ring > SLOPE_TO) return Integer.MIN_VALUE;
        // The slope drops 4 per ring past the crest. A crest of 12 gives -4 at ring 27, so that
        // column is dropped; a crest of 28 still gives 0 at ring 30.
        int h = crest - (ring - CREST_TO) * 4;
        return h < -3 ? Integer.MIN_VALUE : h;
    }

    /** Matte ice with pure-blue seams in a smooth pattern. */
    private static Material ice(int dx, int y, int dz) {
        return Math.sin(dx * .7 + y * .9) + Math.sin(dz * .6 - y * .5) > 1.25 ? BLUE : ICE;
    }

    private static void rail(World w, int x, int oy, int z, int dx, int dz) {
        for (int y = oy - 5; y <= oy; y++) ArenaGeo.set(w, x, y, z, ICE);
        Material top = Math.floorMod(dx * 7 + dz * 3, 8) == 0 ? LAMP : ICE;
        ArenaGeo.set(w, x, oy + 1, z, top);
        ArenaGeo.set(w, x, oy + 2, z, BLUE);
        // Barriers fill oy + 3 to oy + 19, the same span reset() clears above the field.
        for (int y = oy + 3; y < oy + ArenaBuilder.FIELD_CEILING; y++) ArenaGeo.set(w, x, y, z, Material.BARRIER);
    }

    private static void apron(World w, int x, int oy, int z, int dx, int dz, int ring) {
        for (int y = oy - 5; y <= oy - 2; y++) ArenaGeo.set(w, x, y, z, ICE);
        // Glass above each ring-3 lantern lets its light through.
        boolean light = ring == 3 && Math.floorMod(dx + dz * 2, 3) == 0;
        ArenaGeo.set(w, x, oy - 1, z, light ? LAMP : ICE);
        ArenaGeo.set(w, x, oy, z, light ? CLEAR : (ArenaGeo.hash(dx, 3, dz) > .72 ? SNOW : QUARTZ));
    }

    /** Terrain column: quartz bricks capped with quartz under a dome, otherwise ice capped with snow. */
    private static void ground(World w, int x, int oy, int z, int dx, int dz) {
        int h = height(dx, dz);
        // Also keeps oy + h from overflowing in the loop below.
        if (h == Integer.MIN_VALUE) return; // no column here
        boolean base = domeAt(dx, dz, 1.5) != null;
        for (int y = oy - 5; y < oy + h; y++) {
            boolean top = y == oy + h - 1;
            ArenaGeo.set(w, x, y, z, base ? (top ? QUARTZ : BRICK)
                    : (top ? SNOW : ice(dx, y - oy, dz)));
        }
    }

    /**
     * Glass dome with quartz ribs on a patterned floor, hollow inside and topped by a mast.
     */
    private static void dome(World w, int ox, int oy, int oz, int[] d) {
        int cx = ox + d[0], cz = oz + d[1], r = d[2], floor = oy + d[3];
        for (int i = -r - 1; i <= r + 1; i++) for (int k = -r - 1; k <= r + 1; k++) {
            double flat = Math.hypot(i, k);
            if (flat > r + .5) continue;
            // floor: cyan rim, a ring of sea lanterns, white diagonal stripes on quartz
            Material tile = flat > r - .5 ? BAND
                    : Math.abs(flat - (r - 2.5)) < .5 ? LAMP
                    : Math.floorMod(i + k, 4) == 0 ? WHITE : QUARTZ;
            ArenaGeo.set(w, cx + i, floor - 1, cz + k, tile);
            for (int j = 0; j <= r + 1; j++) {
                double d3 = Math.sqrt(i * i + j * j + k * k);
                if (d3 > r + .5) continue;
                boolean shell = d3 > r - .5;
                double deg = Math.toDegrees(Math.atan2(k, i));
                deg = deg < 0 ? deg + 360 : deg;
                // The allowance 34 / flat narrows with distance from the axis, so the ribs don't
                // fan out. Within 1.5 of the axis the shell is all rib.
                boolean rib = flat < 1.5 || ArenaGeo.near(deg, 45, 0, 34 / flat);
                ArenaGeo.set(w, cx + i, floor + j, cz + k,
                        !shell ? Material.AIR
                                : j == 0 ? BAND
                                : rib ? (j == r / 2 ? LAMP : QUARTZ) : PANE);
            }
        }
        // central column: iron block, lantern, glass
        ArenaGeo.set(w, cx, floor, cz, Material.IRON_BLOCK);
        ArenaGeo.set(w, cx, floor + 1, cz, LAMP);
        ArenaGeo.set(w, cx, floor + 2, cz, CLEAR);
        // Only the radius-10 dome gets the lantern column and pillars. With r = 10 the column
        // alternates over j = 3..7, starting with a lantern.
        if (r >= 8) {
            for (int j = 3; j < r - 2; j++) ArenaGeo.set(w, cx, floor + j, cz, j % 2 == 1 ? LAMP : CLEAR);
            for (int[] s : new int[][]{{3, 0}, {-3, 0}, {0, 3}, {0, -3}}) {
                ArenaGeo.set(w, cx + s[0], floor, cz + s[1], PILLAR);
                ArenaGeo.set(w, cx + s[0], floor + 1, cz + s[1], LAMP);
            }
        }
        // crowning mast bearing a sea lantern
        mast(w, cx, floor + r + 1, cz, r >= 8 ? 8 : 5);
    }

    private static void mast(World w, int x, int y, int z, int height) {
        for (int j = 0; j < height; j++) ArenaGeo.set(w, x, y + j, z, MAST);
        ArenaGeo.set(w, x, y + height, z, LAMP);
        ArenaGeo.set(w, x, y + height + 1, z, Material.END_ROD);
    }

    /* ============================================================== quarters + spots */

    private static List<int[]> postSpots() {
        List<int[]> out = new ArrayList<>();
        for (double[] row : POSTS) {
            for (double deg = row[2]; deg < 360; deg += row[1]) {
                int[] p = ArenaGeo.at(deg, row[0]);
                // The 2.5 margin matches crowdSpots(), keeping posts and crowd off the same dome
                // skirts.
                if (domeAt(p[0], p[1], 2.5) == null) out.add(p);
            }
        }
        return out;
    }

    /** Lampposts: quartz column, lantern, end rod finial. */
    private static void posts(World w, int ox, int oy, int oz) {
        for (int[] p : postSpots()) {
            // Column tops sit at oy + h - 1, so the post starts on top of the surface.
            int y = oy + height(p[0], p[1]);
            ArenaGeo.set(w, ox + p[0], y, oz + p[1], PILLAR);
            ArenaGeo.set(w, ox + p[0], y + 1, oz + p[1], PILLAR);
            ArenaGeo.set(w, ox + p[0], y + 2, oz + p[1], LAMP);
            ArenaGeo.set(w, ox + p[0], y + 3, oz + p[1], Material.END_ROD);
        }
    }

    private static void masts(World w, int ox, int oy, int oz) {
        for (int i = 0; i < 8; i++) {
            int[] p = ArenaGeo.at(i * 45 + 22.5, 22);
            if (domeAt(p[0], p[1], 3) != null) continue;
            int h = height(p[0], p[1]);
            // Crest 12..28 gives mast heights of 6..8.
            mast(w, ox + p[0], oy + h, oz + p[1], 4 + crest(i * 45 + 22.5) / 6);
        }
    }

    /* ================================================================ theme reset */

    /**
     * Repaints the central field and clears the space above it, placing this round's
     * {@code covers} in the blocks of {@link #COVER}.
     */
    static void reset(World w, int ox, int oy, int oz, Covers covers) {
        for (int dx = -ArenaBuilder.FIELD_RX; dx <= ArenaBuilder.FIELD_RX; dx++) for (int dz = -ArenaBuilder.FIELD_RZ; dz <= ArenaBuilder.FIELD_RZ; dz++) {
            double e = ArenaBuilder.fieldRadius(dx, dz, 0);
            if (e > 1) continue;
            int x = ox + dx, z = oz + dz;
            boolean mark = mark(dx, dz);
            // Lanterns sit every 6 cells at offset 3, never under a marking and not near the rim.
            boolean lamp = !mark && e <= .9 && Math.floorMod(dx, 6) == 3 && Math.floorMod(dz, 6) == 3;
            // Under the floor: a lantern grid, blue ice at the centre and in the seams, ice elsewhere.
            boolean trim = Math.hypot(dx, dz) > 2.6 && ice(dx, 0, dz) != BLUE;
            ArenaGeo.set(w, x, oy - 1, z, lamp ? LAMP : (trim ? ICE : BLUE));
            // The top of the plate: glass on the field, quartz on the marks and the rim.
            ArenaGeo.set(w, x, oy, z, (mark || e > .93) ? QUARTZ : CLEAR);
            // Clears only up to oy + 19, the height the rail barriers reach.
            for (int y = oy + 1; y < oy + ArenaBuilder.FIELD_CEILING; y++) {
                Covers.Part part = covers.at(dx, y - oy, dz);
                if (part != null) ArenaGeo.set(w, x, y, z, COVER.of(part));
                else if (y == oy + 5 && Math.floorMod(dx, 5) == 2 && Math.floorMod(dz, 5) == 2)
                    w.getBlockAt(x, y, z).setBlockData(GLOW, false); // grid of light blocks
                else if (w.getBlockAt(x, y, z).getType() != Material.AIR)
                    ArenaGeo.set(w, x, y, z, Material.AIR); // clear leftovers from the last round
            }
        }
    }

    /** Field markings: the centre circle, the centre line and short arcs near the edge. */
    static boolean mark(int dx, int dz) {
        double center = Math.hypot(dx, dz), e = ArenaBuilder.fieldRadius(dx, dz, 0);
        // A band one block wide forms the centre circle.
        if (center >= 3.2 && center <= 4.2) return true;
        // A dashed line: every third dz is left blank.
        if (dx == 0 && center > 4.2 && e <= .72 && Math.floorMod(dz, 3) != 0) return true;
        return e >= .74 && e <= .80 && ArenaGeo.near(ArenaGeo.angle(dx, dz, 0), 20, 0, 6);
    }

    /** Level 12 = a soft glow, not the full lantern. */
    private static final BlockData GLOW = glow();

    private static BlockData glow() {
        BlockData d = Material.LIGHT.createBlockData();
        // If LIGHT data is not Levelled, the default level is kept.
        if (d instanceof Levelled l) l.setLevel(12);
        return d;
    }

    /** Barricades in theme blocks: white body girt with cyan, the cap snow, lit by sea lanterns. */
    static final Covers.Theme COVER = part -> switch (part) {
        case BASE -> ICE;
        case BODY -> WHITE;
        case BAND -> BAND;
        case CAP -> SNOW;
        case LIGHT -> LAMP;
        case GLASS -> CLEAR;
    };

    /**
     * Crowd spots on alternate ledge rings, away from domes and lampposts, thinned by a fixed
     * pattern and facing the centre.
     */
    static List<Spot> crowdSpots() {
        List<Spot> out = new ArrayList<>();
        Set<List<Integer>> taken = new HashSet<>();
        for (int[] p : postSpots()) taken.add(List.of(p[0], p[1]));
        for (int dx = -ArenaBuilder.ARENA_REACH_X; dx <= ArenaBuilder.ARENA_REACH_X; dx++) for (int dz = -ArenaBuilder.ARENA_REACH_Z; dz <= ArenaBuilder.ARENA_REACH_Z; dz++) {
            int ring = ArenaGeo.ring(dx, dz);
            // ring - APRON_TO odd picks the inner ring of each two-ring tier: 5, 7 … 19.
            if (ring <= APRON_TO || ring > LEDGES_TO || (ring - APRON_TO) % 2 == 0) continue;
            if (domeAt(dx, dz, 2.5) != null) continue;
            // Keeps 4 of the 11 residues, about a third of the candidates.
            if (taken.contains(List.of(dx, dz)) || Math.floorMod(dx * 13 + dz * 7, 11) > 3) continue;
            int h = height(dx, dz);
            if (crowded(dx, dz, h)) continue;
            float yaw = (float) Math.toDegrees(Math.atan2(dx, -dz)); // north = 0, clockwise
            out.add(new Spot(dx, h, dz, yaw));
        }
        return out;
    }

    /** True if at least three neighbours rise more than one block above {@code h}. */
    private static boolean crowded(int dx, int dz, int h) {
        int walls = 0;
        for (int[] n : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}})
            if (height(dx + n[0], dz + n[1]) > h + 1) walls++;
        return walls >= 3;
    }
}
