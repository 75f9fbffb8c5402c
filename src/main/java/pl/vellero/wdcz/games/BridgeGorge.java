/*
 * Builds a themed rock gorge around a bridge field in a Bukkit world, in coordinates relative to
 * an origin. build first calls BridgeField.build, then creates a Site that precomputes a top and
 * bottom rock height for every column of a 113 by 73 grid. It then places exposed rock, the gate
 * mounts and the decorations for the theme, and ends with BridgeField.close. Every write goes
 * through Site.set, which skips cells reserved by keepOut, and deco also clamps writes to the
 * grid. Shapes come only from the theme seed through hash and noise, so a theme always produces
 * the same layout.
 */
package pl.vellero.wdcz.games;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;

final class BridgeGorge {

    /**
     * Half extents of the column grid: x runs from -56 to 56 and z from -36 to 36, each centred on
     * the origin.
     */
    static final int REACH_X = 56;
    static final int REACH_Z = 36;
    static final int DEPTH = 46;
    /**
     * Highest local y that deco will write.
     */
    static final int TOP = 46;
    /**
     * Level of the river surface. Tunnels are carved only above it, so the river floor stays
     * solid.
     */
    static final int RIVER_Y = -44;
    /**
     * Local x of the gate planes at each end of the gorge; the rift pillar cells are also counted
     * outward from here.
     */
    static final int END_X = 48;

    /**
     * Lowest rock and write level, and the default column bottom.
     */
    private static final int BOTTOM = -46;
    /**
     * Sentinel height meaning no rock. It is far below BOTTOM, so a loop from a column's bottom up
     * to NONE places nothing.
     */
    private static final int NONE = -1000;

    private BridgeGorge() {}

    enum Kind {
        CANYON,
        RIFT
    }

    /**
     * Names a theme: the seed feeds every hash and noise call, kind picks the terrain and
     * decoration path, and buildId gives for example "bridge-kanion:v1".
     */
    record Theme(String id, int version, int seed, Kind kind, BridgeField.Look look) {
        String buildId() {
            return "bridge-" + id + ":v" + version;
        }
    }

    static final Theme CANYON = new Theme(
            "kanion", 1, 4107, Kind.CANYON,
            new BridgeField.Look(
                    Material.WAXED_CUT_COPPER,
                    Material.POLISHED_BLACKSTONE_BRICKS,
                    Material.POLISHED_BLACKSTONE,
                    Material.BLACKSTONE,
                    Material.GOLD_BLOCK,
                    Material.SHROOMLIGHT,
                    Material.POLISHED_BLACKSTONE_STAIRS,
                    Material.POLISHED_BLACKSTONE_WALL,
                    Material.END_ROD));

    static final Theme RIFT = new Theme(
            "rozpadlina", 1, 9311, Kind.RIFT,
            new BridgeField.Look(
                    Material.QUARTZ_BRICKS,
                    Material.LIGHT_GRAY_CONCRETE,
                    Material.SMOOTH_QUARTZ,
                    Material.PACKED_ICE,
                    Material.CYAN_CONCRETE,
                    Material.SEA_LANTERN,
                    Material.QUARTZ_STAIRS,
                    Material.IRON_BARS,
                    Material.END_ROD));

    static void buildCanyon(World w, int ox, int oy, int oz) {
        build(w, ox, oy, oz, CANYON);
    }

    static void buildRift(World w, int ox, int oy, int oz) {
        build(w, ox, oy, oz, RIFT);
    }

    /**
     * The bridge field is built first, the terrain and decorations come next, and close runs last.
     * Site reads only its precomputed heights, never world blocks, so the decoration calls do not
     * depend on what earlier calls placed.
     */
    static void build(World w, int ox, int oy, int oz, Theme t) {
        BridgeField.build(w, ox, oy, oz, t.look());
        Site s = new Site(w, ox, oy, oz, t);
        s.rock();
        s.gateMounts();
        if (t.kind() == Kind.CANYON) {
            s.sunRays();
            s.gateLights(23);
            s.furnaces();
            s.pipes();
            s.benchLamps();
            s.chimneys();
            // Canyon arches stand at x -14, 0 and 14, rise from y 27 to a crown at 37, and are 2
            // blocks wide.
            s.arches(new int[] {-14, 0, 14}, 27, 10, 2);
        } else {
            s.crown();
            s.gateLights(22);
            s.litPillars();
            s.arches(new int[] {-17, 11}, 25, 9, 3);
        }
        BridgeField.close(w, ox, oy, oz);
    }

    /**
     * Reserves two boxes for the bridge. The inner box covers |x| up to 36 and |z| up to 9 for y
     * from -15 to 22. Inside it, the space under the goal areas (|x| 23 to 33, |z| up to 6, y
     * below -3) is open to rock except at y -4 on goal columns. So (28, -5, 0) is allowed and (0,
     * 0, 0) is blocked. The outer box covers |x| 37 to 45 and |z| up to 18 for y from -12 to 24.
     */
    static boolean keepOut(int x, int y, int z) {
        int ax = Math.abs(x);
        int az = Math.abs(z);

        if (ax <= 36 && az <= 9 && y >= -15 && y <= 22) {
            boolean under = ax >= 23 && ax <= 33 && az <= 6 && y < -3;
            return !under || y == -4 && BridgeField.goalColumn(ax, z);
        }

        return ax > 36 && ax <= 45 && az <= 18 && y >= -12 && y <= 24;
    }

    /**
     * Holds one build: the origin, the theme and the precomputed height arrays that every solidity
     * test reads.
     */
    private static final class Site {

        final World w;
        final int ox;
        final int oy;
        final int oz;
        final int seed;
        final Theme t;
        final boolean canyon;
        /**
         * Column heights indexed by x + REACH_X and z + REACH_Z. top is the highest rock y and bot
         * the lowest.
         */
        final int[][] top = new int[2 * REACH_X + 1][2 * REACH_Z + 1];
        final int[][] bot = new int[2 * REACH_X + 1][2 * REACH_Z + 1];

        /**
         * Fills both height arrays once, before any other method runs, because solid and surface
         * read only these arrays.
         */
        Site(World w, int ox, int oy, int oz, Theme t) {
            this.w = w;
            this.ox = ox;
            this.oy = oy;
            this.oz = oz;
            this.t = t;
            this.seed = t.seed();
            this.canyon = t.kind() == Kind.CANYON;
            for (int x = -REACH_X; x <= REACH_X; x++) {
                for (int z = -REACH_Z; z <= REACH_Z; z++) {
                    top[x + REACH_X][z + REACH_Z] =
                            canyon ? canyonTop(x, z) : riftTop(x, z);
                    bot[x + REACH_X][z + REACH_Z] =
                            canyon ? canyonBottom(x, z) : riftBottom(x, z);
                }
            }
        }

        /**
         * Outside the grid this returns NONE, so callers that compare heights treat those columns
         * as empty.
         */
        int top(int x, int z) {
            return Math.abs(x) <= REACH_X && Math.abs(z) <= REACH_Z
                    ? top[x + REACH_X][z + REACH_Z] : NONE;
        }

        /**
         * A cell is rock only inside the grid, between its column's bottom and top inclusive,
         * outside the river tunnel and outside keepOut.
         */
        boolean solid(int x, int y, int z) {
            if (Math.abs(x) > REACH_X || Math.abs(z) > REACH_Z) {
                return false;
            }
            if (y > top[x + REACH_X][z + REACH_Z] || y < bot[x + REACH_X][z + REACH_Z]) {
                return false;
            }
            return !tunnel(x, y, z) && !keepOut(x, y, z);
        }

        /**
         * Exposed rock: solid with at least one of its six neighbours not solid. Neighbours off
         * the grid count as not solid, so the grid edges show as surface.
         */
        boolean surface(int x, int y, int z) {
            return solid(x, y, z)
                    && (!solid(x + 1, y, z) || !solid(x - 1, y, z)
                    || !solid(x, y + 1, z) || !solid(x, y - 1, z)
                    || !solid(x, y, z + 1) || !solid(x, y, z - 1));
        }

        /**
         * Canyon noise lies in [0, 1], so the river's half width is 5 to 7 and varies slowly along
         * x. The rift uses a fixed 6.
         */
        int riverHalf(int x) {
            return canyon
                    ? 5 + (int) Math.round(2.0 * noise(seed + 23, x / 8.0, 0.5))
                    : 6;
        }

        /**
         * Columns within 6 of the x edges, and columns whose top is below the river level, never
         * carry river. In the rift, any column sitting exactly at river level also counts.
         */
        boolean river(int x, int z) {
            if (Math.abs(x) > REACH_X - 6 || top(x, z) < RIVER_Y) {
                return false;
            }
            return canyon ? Math.abs(z) <= riverHalf(x)
                    : top(x, z) == RIVER_Y || Math.abs(z) <= 6;
        }

        /**
         * Carves a half-ellipse channel above the river floor. For half 6: at az 0 the channel is
         * open up to y -35, and at az 6 it is open up to -44 + round(9 × 0.515) = -39.
         */
        boolean tunnel(int x, int y, int z) {
            if (y <= RIVER_Y || Math.abs(x) > REACH_X - 6) {
                return false;
            }
            int half = riverHalf(x);
            int az = Math.abs(z);
            if (az > half) {
                return false;
            }
            return y <= RIVER_Y + Math.round(9.0 * Math.sqrt(1.0
                    - (double) (az * az) / ((half + 1) * (half + 1))));
        }

        /**
         * Terraced banks, shaped separately for each side of z. open rises from 0 at |x| 30 to 1
         * at |x| 40, which pushes the first edge e0 toward 20.5 and narrows the later terraces by
         * up to 45 percent near the ends. Moving outward, the profile is river floor, then a
         * quadratic slope, then ledges at 6 and 17, then a plateau near 26, then a drop of about
         * 3.2 per block.
         */
        int canyonTop(int x, int z) {
            int ax = Math.abs(x);
            int az = Math.abs(z);
            int side = z < 0 ? 0 : 1;

            double open = smooth((ax - 30) / 10.0);
            double e0 = 11.0 + 2.8 * noise(seed + side, x / 15.0, 0.3);
            e0 += open * Math.max(0.0, 20.5 - e0);
            double squeeze = 1.0 - 0.45 * open;
            double e1 = e0 + (3.0 + 2.0 * noise(seed + 13 + side, x / 9.0, 1.7)) * squeeze;
            double e2 = e1 + (3.0 + 2.0 * noise(seed + 17 + side, x / 9.0, 3.1)) * squeeze;
            double e3 = e2 + (5.0 + 2.0 * noise(seed + 19 + side, x / 9.0, 5.3)) * squeeze;

            int r = riverHalf(x);
            int top;
            if (az <= r) {
                top = RIVER_Y;
            } else if (az < e0) {
                // With r 5 and e0 11, az 8 gives k 0.5, so top = -44 + round(6.5) = -37. The slope
                // reaches -18 at e0.
                double k = (az - r) / (e0 - r);
                top = RIVER_Y + (int) Math.round(k * k * 26.0);
            } else if (az < e1) {
                top = 6;
            } else if (az < e2) {
                top = 17;
            } else if (az < e3) {
                top = 26 + (int) Math.round(2.4 * noise(seed + 51 + side, x / 6.0, z / 6.0));
            } else {
                top = 26 - (int) Math.round((az - e3 + 1.0) * 3.2
                        + 2.0 * noise(seed + 57 + side, x / 5.0, z / 5.0));
            }

            // Raises a backdrop near each gate to about 35 - 0.3 az. Past |x| 51 the top drops 9
            // per block, so |x| 52 loses 9 and |x| 56 loses 45.
            if (ax >= 48 && az < e2 + 1.0) {
                top = Math.max(top, (int) Math.round(35 - az * 0.3
                        + 1.5 * noise(seed + 71, x / 3.0, z / 6.0)));
            }
            if (ax > END_X + 3) {
                top -= (ax - END_X - 3) * 9;
            }

            // d measures how far a column lies outside the goal box (|x - 28| up to 5, |z| up to
            // 6). Inside the box rock reaches at least -4. Up to 8 blocks out it forms steps 5
            // blocks apart: d 1 with zero noise gives -16, and d 4 with noise 0.5 gives -26.
            int d = Math.max(Math.abs(ax - 28) - 5, az - 6);
            if (d <= 0) {
                top = Math.max(top, -4);
            } else if (d <= 8) {
                top = Math.max(top, -16 - 5 * (int) Math.floor(
                        (d - 1 + 1.4 * noise(seed + 91, x / 4.0, z / 4.0)) / 1.5));
            }
            return top;
        }

        /**
         * Lifts the lowest rock for columns with |z| above 21 or |x| above 49. For example, at x 0
         * and |z| 30, out is 9, so the bottom sits near -46 + 32 plus up to 3 of noise.
         */
        int canyonBottom(int x, int z) {
            int out = Math.max(0, Math.abs(z) - REACH_Z + 15);
            int end = Math.max(0, Math.abs(x) - END_X - 1);
            if (out == 0 && end == 0) {
                return BOTTOM;
            }
            return BOTTOM + (int) Math.round(out * 3.5 + end * 5
                    + 3.0 * noise(seed + 61, x / 4.0, z / 4.0));
        }


        /**
         * Groups |x| into 3-wide pillar cells counted from END_X: 48 to 50 is cell 0, 51 to 53 is
         * cell 1, and 45 to 47 is cell -1, so cells inside the gorge are negative.
         */
        int pillarX(int x) {
            return Math.floorDiv(Math.abs(x) - END_X, 3);
        }

        /**
         * Groups |z| the same way from 10: 10 to 12 is row 0 and 9 is row -1.
         */
        int pillarZ(int z) {
            return Math.floorDiv(Math.abs(z) - 10, 3);
        }

        /**
         * One hash value in [0, 1] per pillar cell. The sign bits give mirrored cells on each side
         * different values, and salt separates height, colour and light draws.
         */
        double pillar(int salt, int x, int z) {
            return hash(seed + salt, pillarX(x) * 2 + (x < 0 ? 0 : 1),
                    pillarZ(z) * 2 + (z < 0 ? 0 : 1) + 64);
        }

        /**
         * Rings of pillars along z, shifted outward near the ends. The cell centre END_X + 3 kx +
         * 1 sets open: kx -6 (centre 31) gives a shift of 0, while kx -3 (centre 40) gives open 1
         * and a shift of 3, so each row sits three cells farther out.
         */
        int row(int x, int z) {
            double open = smooth((END_X + 3 * pillarX(x) + 1 - 30) / 10.0);
            return pillarZ(z) - (int) Math.round(open * 3.2);
        }

        /**
         * Each pillar cell gets a height chosen by its row, giving rings that rise to a peak at
         * row 2. Row 2 adds 9 when h is above 0.86, rows below -1 become river floor, and rows
         * past 5 have no rock.
         */
        int riftTop(int x, int z) {
            int ax = Math.abs(x);
            int az = Math.abs(z);
            int kx = pillarX(x);
            int k = row(x, z);
            double h = pillar(0, x, z);

            int top = switch (k) {
                case -1 -> -40 + (int) Math.round(14 * h);
                case 0 -> 4 + (int) Math.round(14 * h);
                case 1 -> 14 + (int) Math.round(14 * h);
                case 2 -> 22 + (int) Math.round(13 * h * h) + (h > 0.86 ? 9 : 0);
                case 3 -> 20 + (int) Math.round(12 * h);
                case 4 -> 6 + (int) Math.round(14 * h);
                case 5 -> -12 + (int) Math.round(14 * h);
                default -> k < 0 ? RIVER_Y : NONE;
            };

            // Past the gorge end, each further cell drops 14.
            if (kx >= 1 && top != NONE) {
                top -= kx * 14;
            }
            // At and beyond the end, rows up to 3 get a minimum height, which forms the end walls.
            if (kx >= 0 && k <= 3) {
                int end = kx == 0 ? 22 + (int) Math.round(14 * h) + (az <= 11 ? 6 : 0)
                        : kx == 1 ? 12 + (int) Math.round(14 * h)
                        : -6 + (int) Math.round(14 * h);
                top = Math.max(top, end);
            }

            if (Math.abs(ax - 28) <= 5 && az <= 6) {
                return Math.max(top, -4);
            }
            // Pillar-scale version of the goal-area steps: the cell centre's distance from the
            // goal box in x against the cell's inner z edge. Cells up to 7 away get supports
            // stepping down 5.5 per unit plus up to 8 from a hash, and every top is capped at 44.
            int d = Math.max(Math.abs(END_X + 3 * kx + 1 - 28) - 5,
                    10 + 3 * pillarZ(z) + 1 - 6);
            if (d <= 7) {
                top = Math.max(top, -17 - (int) Math.round(
                        5.5 * Math.max(0, d - 1) + 8.0 * pillar(9, x, z)));
            }
            return Math.min(top, 44);
        }

        /**
         * Rows 3 to 5 start above the floor, so their pillars stand on raised bases. Past the end,
         * the floor rises 8 per cell plus up to 8 from a hash. Cells inside the gorge clamp kx to
         * 0.
         */
        int riftBottom(int x, int z) {
            int k = row(x, z);
            int kx = Math.max(0, pillarX(x));
            double h = pillar(7, x, z);
            int bottom = switch (k) {
                case 3 -> -36 + (int) Math.round(10 * h);
                case 4 -> -24 + (int) Math.round(10 * h);
                case 5 -> -26 + (int) Math.round(8 * h);
                default -> BOTTOM;
            };
            return kx == 0 ? bottom
                    : Math.max(bottom, BOTTOM + kx * 8 + (int) Math.round(8 * h));
        }

        /**
         * Writes only exposed cells of each column, with a material chosen per theme. In the rift,
         * bright river columns also get a sea lantern at y -45, one block under the river surface.
         */
        void rock() {
            for (int x = -REACH_X; x <= REACH_X; x++) {
                for (int z = -REACH_Z; z <= REACH_Z; z++) {
                    int hi = top(x, z);
                    int lo = bot[x + REACH_X][z + REACH_Z];
                    for (int y = lo; y <= hi; y++) {
                        if (surface(x, y, z)) {
                            set(x, y, z, canyon ? canyonRock(x, y, z)
                                    : riftRock(x, y, z));
                        }
                    }
                    if (!canyon && river(x, z) && riverBright(x, z)) {
                        set(x, -45, z, Material.SEA_LANTERN);
                    }
                }
            }
        }

        boolean riverBright(int x, int z) {
            return noise(seed + 81, x / 5.0 + Math.sin(z / 2.0), z / 2.5)
                    > (canyon ? 0.55 : 0.62);
        }

        /**
         * Choices are checked in order: river surface, then exposed ledge tops at 6 and 17, then
         * exposed tops at 20 and above, then brick courses wherever y is a multiple of 9, then
         * glowing cracks, then ore veins, then the basalt or blackstone mix.
         */
        Material canyonRock(int x, int y, int z) {
            if (y == RIVER_Y && river(x, z)) {
                return riverBright(x, z) ? Material.SHROOMLIGHT : Material.MAGMA_BLOCK;
            }
            boolean up = !solid(x, y + 1, z);
            if (up && (y == 6 || y == 17)) {
                return Math.floorMod(x + z, 5) == 0 ? Material.POLISHED_BLACKSTONE_BRICKS
                        : Material.POLISHED_BLACKSTONE;
            }
            if (up && y >= 20) {
                return noise(seed + 55, x / 3.0, z / 3.0) > 0.62 ? Material.BLACKSTONE
                        : Material.SMOOTH_BASALT;
            }
            if (Math.floorMod(y, 9) == 0) {
                return Material.POLISHED_BLACKSTONE_BRICKS;
            }
            double crack = noise(seed + 41, x / 7.0 + z / 5.0, y * 1.3);
            // Cracks show above this threshold. It is 0.93 from y -14 up and falls 0.006 per block
            // below, reaching 0.68 at y -44, so deeper rock glows more often.
            double heat = y < -14 ? 0.86 - (-14 - y) * 0.006 : 0.93;
            if (crack > heat) {
                return crack > heat + 0.06 ? Material.SHROOMLIGHT : Material.MAGMA_BLOCK;
            }
            double vein = noise(seed + 31, x / 6.0 + z * 0.3, y / 2.2);
            if (vein > 0.9) {
                return Material.RAW_COPPER_BLOCK;
            }
            if (vein < 0.07) {
                return Material.GILDED_BLACKSTONE;
            }
            return noise(seed + 21, x / 3.0 + z * 0.37, y / 1.6) > 0.58
                    ? Material.SMOOTH_BASALT : Material.BLACKSTONE;
        }

        /**
         * Exposed tops above the river turn to snow, and the goal-area columns get a blue ice
         * checker every fourth diagonal. Elsewhere a per-pillar hash makes whole pillars blue ice
         * above 0.7, or snow below 0.12 when above y -10.
         */
        Material riftRock(int x, int y, int z) {
            if (y == RIVER_Y && river(x, z)) {
                return riverBright(x, z) ? Material.ICE : Material.BLUE_ICE;
            }
            if (!solid(x, y + 1, z) && y > RIVER_Y) {
                return Material.SNOW_BLOCK;
            }
            if (Math.abs(Math.abs(x) - 28) <= 5 && Math.abs(z) <= 6) {
                return Math.floorMod(x + z, 4) == 0 ? Material.BLUE_ICE : Material.PACKED_ICE;
            }
            double p = pillar(3, x, z);
            if (p > 0.7) {
                return Material.BLUE_ICE;
            }
            return p < 0.12 && y > -10 ? Material.SNOW_BLOCK : Material.PACKED_ICE;
        }

        /**
         * Eight points on a radius-16 circle in the y-z plane, at 45-degree steps around GATE_Y.
         * Each becomes a 4-block run for x 46 to 49, mirrored to the negative end by s, and fills
         * only cells without rock.
         */
        void gateMounts() {
            Material m = canyon ? Material.WAXED_CUT_COPPER : Material.QUARTZ_BRICKS;
            for (int s = -1; s <= 1; s += 2) {
                for (int k = 0; k < 8; k++) {
                    int cy = (int) Math.round(16 * Math.sin(k * Math.PI / 4));
                    int cz = (int) Math.round(16 * Math.cos(k * Math.PI / 4));
                    for (int x = END_X - 2; x < END_X + 2; x++) {
                        if (!solid(s * x, BridgeField.GATE_Y + cy, cz)) {
                            set(s * x, BridgeField.GATE_Y + cy, cz, m);
                        }
                    }
                }
            }
        }

        /**
         * Sixteen lights at half-step angles, (k + 0.5) × 22.5 degrees, at x ±47. They are written
         * directly rather than through set, so keepOut is checked here, and physics is off. The
         * level is only set when the block data is Levelled.
         */
        void gateLights(double r) {
            BlockData glow = Material.LIGHT.createBlockData();
            if (glow instanceof Levelled l) {
                l.setLevel(14);
            }
            for (int s = -1; s <= 1; s += 2) {
                for (int k = 0; k < 16; k++) {
                    double angle = (k + 0.5) * Math.PI / 8;
                    int x = s * (END_X - 1);
                    int y = BridgeField.GATE_Y + (int) Math.round(r * Math.sin(angle));
                    int z = (int) Math.round(r * Math.cos(angle));
                    if (!solid(x, y, z) && !keepOut(x, y, z)) {
                        w.getBlockAt(ox + x, oy + y, oz + z).setBlockData(glow, false);
                    }
                }
            }
        }

        /**
         * Draws a sunburst on exposed rock in the planes x ±48. Cells with radius 19.2 to 21.2
         * form a gold ring. Beyond that, turn is the angle in 45-degree units and off is roughly
         * the distance from the nearest of eight rays. The allowed half width narrows from 2.2 at
         * radius 21.2 to 0.5 at 31; for example, radius 26.1 allows 1.35.
         */
        void sunRays() {
            for (int s = -1; s <= 1; s += 2) {
                for (int dy = -32; dy <= 32; dy++) {
                    for (int z = -32; z <= 32; z++) {
                        double r = Math.hypot(dy, z);
                        int x = s * END_X;
                        int y = BridgeField.GATE_Y + dy;
                        if (r < 19.2 || r > 31.0 || !surface(x, y, z)) {
                            continue;
                        }
                        if (r <= 21.2) {
                            set(x, y, z, Material.GOLD_BLOCK);
                        } else {
                            double turn = Math.atan2(dy, z) / (Math.PI / 4);
                            double off = r * Math.abs(Math.sin((turn - Math.round(turn)) * Math.PI / 4));
                            double half = 0.5 + 1.7 * (1 - (r - 21.2) / 9.8);
                            if (off <= half) {
                                set(x, y, z, off <= 0.6 ? Material.GOLD_BLOCK : Material.WAXED_CUT_COPPER);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Thirty-two points at 11.25-degree steps. Even points on radius 20 become sea lanterns.
         * Odd points on radius 24.5 become ice with a sea lantern one block farther out in x.
         * Points without exposed rock are skipped.
         */
        void crown() {
            for (int s = -1; s <= 1; s += 2) {
                for (int k = 0; k < 32; k++) {
                    double angle = k * Math.PI / 16;
                    boolean inner = k % 2 == 0;
                    double r = inner ? 20.0 : 24.5;
                    int y = BridgeField.GATE_Y + (int) Math.round(r * Math.sin(angle));
                    int z = (int) Math.round(r * Math.cos(angle));
                    if (surface(s * END_X, y, z)) {
                        if (inner) {
                            set(s * END_X, y, z, Material.SEA_LANTERN);
                            continue;
                        }
                        set(s * END_X, y, z, Material.ICE);
                        set(s * (END_X + 1), y, z, Material.SEA_LANTERN);
                    }
                }
            }
        }

        /**
         * Scans outward from |z| 10 to 36 on side sz and returns the first solid distance, or -1
         * if the row has no wall.
         */
        int face(int x, int y, int sz) {
            for (int dist = 10; dist <= 36; dist++) {
                if (solid(x, y, sz * dist)) {
                    return dist;
                }
            }
            return -1;
        }

        /**
         * Places 5 by 5 panels at six x positions for y 0 to 4. Each cell is placed on its own
         * wall distance, so a panel follows an uneven face. Inner cells get a shroomlight one
         * block deeper, behind the glass.
         */
        void furnaces() {
            for (int sz = -1; sz <= 1; sz += 2) {
                for (int x0 : new int[] {-30, -18, -6, 6, 18, 30}) {
                    for (int dx = -2; dx <= 2; dx++) {
                        for (int y = 0; y <= 4; y++) {
                            int dist = face(x0 + dx, y, sz);
                            if (dist < 0) {
                                continue;
                            }
                            boolean frame = Math.abs(dx) == 2 || y == 0 || y == 4;
                            set(x0 + dx, y, sz * dist, frame ? Material.WAXED_CUT_COPPER
                                    : Material.ORANGE_STAINED_GLASS);
                            if (!frame) {
                                set(x0 + dx, y, sz * (dist + 1), Material.SHROOMLIGHT);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Pipes climb at four x positions per side from y -18 and stop at the first y without a
         * wall. Each y fills z from the previous depth to the current one, so when the face
         * recedes, for example from 12 to 15, cells 12 to 15 join the pipe. When the face moves
         * closer, only one cell is placed.
         */
        void pipes() {
            for (int sz = -1; sz <= 1; sz += 2) {
                for (int x : new int[] {-36, -12, 12, 36}) {
                    int before = -1;
                    for (int y = -18; y <= 30; y++) {
                        int dist = face(x, y, sz);
                        if (dist < 0) {
                            break;
                        }
                        int at = Math.max(10, dist - 1);
                        for (int z = Math.min(at, before < 0 ? at : before); z <= at; z++) {
                            if (!solid(x, y, sz * z)) {
                                deco(x, y, sz * z, Math.floorMod(y, 6) == 0
                                        ? Material.GOLD_BLOCK : Material.WAXED_COPPER_BLOCK);
                            }
                        }
                        before = at;
                    }
                }
            }
        }

        void benchLamps() {
            for (int sz = -1; sz <= 1; sz += 2) {
                for (int x = -45; x <= 45; x += 3) {
                    // The ledge alternates every 3 blocks: x -45 gives floorMod 3 and level 17,
                    // and x -42 gives level 6. A lamp goes up only when the first wall at that
                    // level is the ledge top itself.
                    int level = Math.floorMod(x, 6) == 0 ? 6 : 17;
                    int dist = face(x, level, sz);
                    if (dist >= 0 && top(x, sz * dist) == level) {
                        deco(x, level + 1, sz * dist, Material.POLISHED_BLACKSTONE_WALL);
                        deco(x, level + 2, sz * dist, Material.SHROOMLIGHT);
                    }
                }
            }
            // A second row every 4 blocks sits on plateau tops at or above y 24.
            for (int sz = -1; sz <= 1; sz += 2) {
                for (int x = -44; x <= 44; x += 4) {
                    int dist = face(x, 24, sz);
                    if (dist >= 0 && top(x, sz * dist) >= 24) {
                        deco(x, top(x, sz * dist) + 1, sz * dist, Material.POLISHED_BLACKSTONE_WALL);
                        deco(x, top(x, sz * dist) + 2, sz * dist, Material.SHROOMLIGHT);
                    }
                }
            }
        }

        /**
         * Six fixed spots, each set 3 blocks behind the wall face at y 24. Spots whose rock top
         * there is below 20 are skipped. Each stack is two wide and six tall, with a copper band
         * at the fourth block and campfires on top.
         */
        void chimneys() {
            int[][] at = {{-33, -1}, {-9, 1}, {15, -1}, {39, 1},
                    {-21, 1}, {27, -1}};
            for (int[] c : at) {
                int x = c[0];
                int sz = c[1];
                int dist = face(x, 24, sz);
                if (dist < 0) {
                    continue;
                }
                dist += 3;
                int base = top(x, sz * dist);
                if (base < 20) {
                    continue;
                }
                for (int y = base + 1; y <= base + 6; y++) {
                    deco(x, y, sz * dist, Material.POLISHED_BLACKSTONE_BRICKS);
                    deco(x + 1, y, sz * dist, y == base + 4 ? Material.WAXED_CUT_COPPER
                            : Material.POLISHED_BLACKSTONE_BRICKS);
                }
                deco(x, base + 7, sz * dist, Material.CAMPFIRE);
                deco(x + 1, base + 7, sz * dist, Material.CAMPFIRE);
            }
        }

        // Glowing cores inside the middle of flat-topped ice pillars.
        void litPillars() {
            // Only the middle cell of each 3 by 3 pillar passes the modulo test. The cell must
            // also be in rows 0 to 3, have a top of at least 6, have a light hash of at least
            // 0.66, lie within the gorge end, and have all four neighbours level with it.
            for (int x = -REACH_X + 1; x < REACH_X; x++) {
                for (int z = -REACH_Z + 1; z < REACH_Z; z++) {
                    if (Math.floorMod(Math.abs(x) - END_X, 3) != 1 || Math.floorMod(Math.abs(z) - 10, 3) != 1) {
                        continue;
                    }
                    int k = row(x, z);
                    int hi = top(x, z);
                    if (k < 0 || k > 3 || hi < 6 || pillar(5, x, z) < 0.66 || Math.abs(x) > END_X + 3) {
                        continue;
                    }
                    if (top(x - 1, z) != hi || top(x + 1, z) != hi
                            || top(x, z - 1) != hi || top(x, z + 1) != hi) {
                        continue;
                    }
                    // The core runs from at most 12 below the top, but never below -14, up to 2
                    // below the top. Exposed neighbours beside it become ice.
                    int from = Math.max(-14, hi - 12);
                    for (int y = from; y <= hi - 2; y++) {
                        set(x, y, z, Material.SEA_LANTERN);
                        for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                            if (surface(x + d[0], y, z + d[1])) {
                                set(x + d[0], y, z + d[1], Material.ICE);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Each arch is a parabola across z -18 to 18 at heights base + rise × (1 - z²/324). With
         * base 27 and rise 10, z 0 gives 37, z 9 gives 35 and z 18 gives 27. The key is |z| up to
         * 1. The ends at |z| 17 and above extend down to the rock top or y 23, whichever is
         * higher.
         */
        void arches(int[] xs, int base, int rise, int wide) {
            for (int x0 : xs) {
                int reach = 18;
                for (int z = -reach; z <= reach; z++) {
                    double k = 1 - (double) (z * z) / (reach * reach);
                    int y = base + (int) Math.round(rise * k);
                    boolean key = Math.abs(z) <= 1;
                    for (int dx = 0; dx < wide; dx++) {
                        Material body = canyon
                                ? key ? Material.GOLD_BLOCK
                                : Math.floorMod(z, 4) == 0 ? Material.POLISHED_BLACKSTONE
                                : Material.WAXED_CUT_COPPER
                                : key ? Material.SEA_LANTERN
                                : noise(seed + 141, x0 + dx, z / 2.0) > 0.6
                                ? Material.BLUE_ICE : Material.PACKED_ICE;
                        deco(x0 + dx, y, z, body);
                        deco(x0 + dx, y - 1, z, !canyon && !key ? Material.PACKED_ICE : body);
                        if (!canyon) {
                            deco(x0 + dx, y + 1, z, Material.SNOW_BLOCK);
                        }
                        if (Math.abs(z) >= reach - 1) {
                            for (int yy = y - 2; yy > top(x0 + dx, z) && yy > 22; yy--) {
                                deco(x0 + dx, yy, z, body);
                            }
                        }
                    }
                    // Hangers skip the last 3 blocks at each end. Canyon chains hang every 5 z
                    // down to y 24 or 25 and end in a shroomlight. Rift icicles hang every 3 z at
                    // x0 + 1, are 1 to 5 blocks long, end in a sea lantern and stop above y 22.
                    if (Math.abs(z) <= reach - 4) {
                        if (canyon && Math.floorMod(z, 5) == 0) {
                            int low = 24 + Math.floorMod(z / 5, 2);
                            for (int yy = y - 2; yy > low; yy--) {
                                deco(x0, yy, z, Material.IRON_CHAIN);
                            }
                            deco(x0, low, z, Material.SHROOMLIGHT);
                        } else if (!canyon && Math.floorMod(z, 3) == 0) {
                            int len = 1 + (int) Math.round(4 * noise(seed + 151, x0, z * 1.7));
                            for (int d = 2; d < 2 + len && y - d > 22; d++) {
                                deco(x0 + 1, y - d, z, d == 1 + len
                                        ? Material.SEA_LANTERN : Material.ICE);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Converts local coordinates to world coordinates after the keepOut check.
         */
        void set(int x, int y, int z, Material m) {
            if (keepOut(x, y, z)) {
                return;
            }
            BridgeField.set(w, ox + x, oy + y, oz + z, m);
        }

        /**
         * Also drops writes outside the grid and outside y BOTTOM to TOP, because decorations are
         * placed at computed spots that may fall past the grid.
         */
        void deco(int x, int y, int z, Material m) {
            if (Math.abs(x) > REACH_X || Math.abs(z) > REACH_Z || y > TOP || y < BOTTOM) {
                return;
            }
            set(x, y, z, m);
        }
    }

    /**
     * Integer arithmetic wraps in 32 bits, the mask clears the sign, and the division maps the
     * result to [0, 1].
     */
    static double hash(int seed, int x, int y) {
        int h = seed * 374761393 + x * 668265263 + y * 0x7fffffff;
        h = (h ^ (h >>> 13)) * 1274126177;
        return ((h ^ (h >>> 16)) & 0x7fffffff) / (double) 0x7fffffff;
    }

    /**
     * Value noise. The four lattice corners are hashed and blended with smoothstep weights, so the
     * result stays within [0, 1] and equals the corner hash exactly at integer points.
     */
    static double noise(int seed, double x, double y) {
        int x0 = (int) Math.floor(x);
        int y0 = (int) Math.floor(y);
        double fx = smooth(x - x0);
        double fy = smooth(y - y0);
        double h00 = hash(seed, x0, y0);
        double h10 = hash(seed, x0 + 1, y0);
        double h01 = hash(seed, x0, y0 + 1);
        double h11 = hash(seed, x0 + 1, y0 + 1);
        return h00 + (h10 - h00) * fx + (h01 - h00) * fy
                + (h00 - h10 - h01 + h11) * fx * fy;
    }

    /**
     * Clamps to [0, 1] and then applies 3k² - 2k³; for example, smooth(0.5) is 0.5 and
     * smooth(0.25) is 0.15625.
     */
    static double smooth(double v) {
        double k = Math.max(0.0, Math.min(1.0, v));
        return k * k * (3.0 - 2.0 * k);
    }
}
