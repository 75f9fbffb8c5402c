package pl.vellero.wdcz.games;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Procedural builders for the Flag Wars arenas. Every block is placed from a
 * coordinate formula relative to the given origin, one block above it.
 */
final class FlagWarsArenas {

    private FlagWarsArenas() {}

    /** Height of the floor and the pedestal plate relative to the origin. */
    static final int BEACON_DY = -1;
    /** Height of the beacon block under the pedestal plate. */
    static final int BEACON_BASE_DY = -2;

    /**
     * Chooses a material for one cell, where null means leave it alone. The third argument is the
     * horizontal radius in ring and the normalised squared distance (1 at the rim) in ellipse.
     */
    interface Pick { Material at(int dx, int dz, double r); }

    /**
     * Coordinates passed to its methods are offsets from the origin, with y counted from one block
     * above it.
     */
    private static final class Site {
        final World w;
        final int ox, oy, oz;
        /** Height up to which the column above a beacon is cleared. */
        private static final int TOP = 32;
        private static final int PEDESTAL = 2;

        Site(World w, int ox, int oy, int oz) {
            this.w = w; this.ox = ox; this.oy = oy; this.oz = oz;
        }

        void set(int x, int y, int z, Material m) {
            // A null material leaves the cell as it is, and pickers rely on this to skip cells.
            // setType with applyPhysics false places the block without triggering physics updates.
            if (m == null) return;
            w.getBlockAt(ox + x, oy + 1 + y, oz + z).setType(m, false);
        }

        /** Sets a cell to air, but only where it is not air already. */
        void clearIfSet(int x, int y, int z) {
            Block b = w.getBlockAt(ox + x, oy + 1 + y, oz + z);
            // Checking first avoids rewriting cells that are already air.
            if (b.getType() != Material.AIR) b.setType(Material.AIR, false);
        }

        /** Annulus between radii r1 and r2 around (cx,cz) at height y; the picker
         *  receives the block's offset and horizontal radius. */
        void ring(int cx, int y, int cz, double r1, double r2, Pick pick) {
            // Scans the bounding square of r2. The 0.01 tolerance keeps cells lying exactly on r1
            // or r2, and r1 = 0 turns the annulus into a full disc.
            int reach = (int) Math.ceil(r2);
            for (int x = -reach; x <= reach; x++)
                for (int z = -reach; z <= reach; z++) {
                    double r = Math.hypot(x, z);
                    if (r > r2 + 0.01 || r < r1 - 0.01) continue;
                    set(cx + x, y, cz + z, pick.at(x, z, r));
                }
        }

        /** Flat ellipse with radii (rx,rz) at height y; the picker receives the
         *  block's offset and its normalised distance from the centre. */
        void ellipse(int cx, int y, int cz, int rx, int rz, Pick pick) {
            // Non-positive radii build nothing. The small tolerance above 1 keeps rim cells that
            // rounding would drop.
            if (rx <= 0 || rz <= 0) return;
            for (int x = -rx; x <= rx; x++)
                for (int z = -rz; z <= rz; z++) {
                    double e = (double) x * x / (rx * rx) + (double) z * z / (rz * rz);
                    if (e > 1.0001) continue;
                    set(cx + x, y, cz + z, pick.at(x, z, e));
                }
        }

        /** Concrete and stained glass in the side's colour. */
        Material concrete(int side) { return ArenaBuilder.bwColor(side, "CONCRETE"); }
        Material glass(int side)    { return ArenaBuilder.bwColor(side, "STAINED_GLASS"); }

        /** One coloured lamp: glass cap in the side's colour, lantern beneath. */
        void lit(int x, int y, int z, int side) {
            set(x, y, z, glass(side));
            set(x, y - 1, z, Material.SEA_LANTERN);
        }

        /** Pedestal plate over a beacon on an iron base. */
        void pedestal(int x, int z, int side, Material base) {
            // Plate rings go by Chebyshev distance: concrete at r 2, the base material at r 1, and
            // stained glass at the centre over the beacon. The column from 0 to TOP is then
            // cleared, so anything placed over (x,z) in that range afterwards stands in the beam.
            for (int dx = -PEDESTAL; dx <= PEDESTAL; dx++)
                for (int dz = -PEDESTAL; dz <= PEDESTAL; dz++) {
                    int r = Math.max(Math.abs(dx), Math.abs(dz));
                    set(x + dx, BEACON_DY, z + dz,
                            r == PEDESTAL ? concrete(side) : r == 1 ? base : glass(side));
                }
            set(x, BEACON_BASE_DY, z, Material.BEACON);
            // A 3x3 iron layer directly below the beacon.
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++) set(x + dx, BEACON_BASE_DY - 1, z + dz, Material.IRON_BLOCK);
            // Keep the beacon beam unobstructed.
            for (int y = 0; y <= TOP; y++) clearIfSet(x, y, z);
        }

        /** Elliptical hangar on the s side: tiered floor, outer wall with a glass
         *  band, roof ribs, a mast, the flag pedestal and the spawn lamps. */
        void hangar(int s, int side) {
            // s is -1 or 1 and mirrors the build across x = 0. The floor ellipse is centred at
            // s*50, the pedestal at s*52, the mast at s*63 and the spawn lamps at s*57.
            int cx = s * 50;
            Material c = concrete(side);
            ellipse(cx, -1, 0, 12, 16, (dx, dz, e) ->
                    e > 0.8 ? c : (Math.abs(dz) % 5 == 0 ? Material.POLISHED_DEEPSLATE
                            : ((dx + dz) & 1) != 0 ? Material.DEEPSLATE_BRICKS : Material.DEEPSLATE_TILES));
            // Ten tiers below the floor, each scaled by f = 1 - k/11.5: tier 1 has radii 11 and
            // 15, tier 10 has 2 and 2. Only the rim (e > 0.78) is set, so the inside stays hollow,
            // and every third tier is lit.
            for (int k = 1; k <= 10; k++) {
                double f = 1.0 - k / 11.5;
                final int kk = k;
                ellipse(cx, -1 - k, 0, (int) Math.round(12 * f), (int) Math.round(16 * f),
                        (dx, dz, e) -> e > 0.78 ? (kk % 3 == 0 ? Material.SEA_LANTERN : Material.DEEPSLATE_TILES) : null);
            }
            // Outer wall on the far half of the ellipse, open towards the middle.
            for (int dx = -12; dx <= 12; dx++)
                for (int dz = -16; dz <= 16; dz++) {
                    double e = dx * dx / 144.0 + dz * dz / 256.0;
                    if (e < 0.82 || e > 1.0001) continue;
                    // Only cells with dx*s >= 2 get wall, which is the half facing away from x =
                    // 0.
                    if (dx * s < 2) continue;
                    for (int y = 0; y <= 7; y++) {
                        set(cx + dx, y, dz, y == 7 ? c
                                : (y == 3 || y == 4) && dz % 3 != 0 ? Material.CYAN_STAINED_GLASS
                                : Material.POLISHED_DEEPSLATE);
                    }
                }
            // Roof ribs arching outwards from the front edge.
            for (int dz : new int[] { -12, -6, 0, 6, 12 })
                for (int dx = 2; dx <= 11; dx++) {
                    if (dz == 0 && dx == 2) continue;
                    // Rib height follows a sine from 7 at dx = 2 to 11 at dx = 11, where sin(pi/2)
                    // = 1. Cells outside the floor ellipse are skipped.
                    int h = 7 + (int) Math.round(4 * Math.sin(Math.PI * (dx - 2) / 18.0));
                    if (dx * dx / 144.0 + dz * dz / 256.0 > 1.0) continue;
                    set(cx + s * dx, h, dz, dx == 2 ? Material.SEA_LANTERN : Material.POLISHED_DEEPSLATE);
                }
            // Mast with a lit top and a coloured glass ring.
            for (int y = 0; y <= 24; y++) set(cx + s * 13, y, 0, y > 20 ? Material.SEA_LANTERN : Material.GRAY_CONCRETE);
            ring(cx + s * 13, 24, 0, 1.5, 2.2, (dx, dz, r) -> glass(side));
            pedestal(s * FlagWarsMap.FLAG_X, 0, side, Material.POLISHED_DEEPSLATE);
            // Two lamp discs inside the hangar.
            for (int dz : new int[] { -7, 7 })
                ring(cx + s * 7, BEACON_DY, dz, 0, 1.2, (dx, dz2, r) -> { lit(cx + s * 7 + dx, BEACON_DY, dz + dz2, side); return null; });
            // Lamps at the spawn points.
            for (int z : FlagWarsMap.SPAWN_Z) lit(s * FlagWarsMap.SPAWN_X, BEACON_DY, z, side);
        }

        /** Ice plateau on the s side with a walled flag enclosure. */
        void plateau(int s, int side) {
            // The plateau spans |x| 30..66 on the s side. Its outline is ragged by up to 3 blocks
            // in z and at the far x end, and comes out the same on every build.
            for (int ax = 30; ax <= 66; ax++)
                for (int z = -26; z <= 26; z++) {
                    // Ragged outline; the plateau gets thinner towards its edges.
                    long edgeZ = 24 - Math.round(3 * hash(ax, 7));
                    long edgeX = 66 - Math.round(3 * hash(z, 9));
                    if (Math.abs(z) > edgeZ || ax > edgeX) continue;
                    int x = s * ax;
                    // Depth is 10, plus up to 8, minus a quarter of |z|, so the ice thins towards
                    // the long edges (z = 20 takes off 5). Layers run from y = -1 down to -1-depth
                    // inclusive.
                    int depth = 10 + (int) Math.round(8 * hash(ax * 3, z * 5)) - (int) Math.round(Math.abs(z) / 4.0);
                    for (int y = -1; y >= -1 - depth; y--) {
                        // The top is snow or calcite and the next two layers are packed ice.
                        // Deeper layers use blue ice where hash is below 0.3.
                        Material m = y == -1
                                ? (hash(ax, z) < 0.5 ? Material.SNOW_BLOCK : Material.CALCITE)
                                : (y > -4 ? Material.PACKED_ICE
                                    : (hash(ax + y, z) < 0.3 ? Material.BLUE_ICE : Material.PACKED_ICE));
                        set(x, y, z, m);
                    }
                }
            int fx = s * FlagWarsMap.FLAG_X;
            Material c = concrete(side);
            // Low wall around the flag with gaps at the sides and towards the middle.
            for (int dx = -8; dx <= 8; dx++)
                for (int dz = -8; dz <= 8; dz++) {
                    int r = Math.max(Math.abs(dx), Math.abs(dz));
                    if (r != 8) continue;
                    // && binds tighter than ||. Gaps fall where |dz| <= 2, in the middle of the
                    // two walls facing along x, and where |dx| <= 2 only on the centre-facing half
                    // (dx*s < 0).
                    if (Math.abs(dz) <= 2 || Math.abs(dx) <= 2 && dx * s < 0) continue;
                    for (int y = 0; y <= 1; y++)
                        set(fx + dx, y, dz, y == 1 && (dx + dz) % 3 == 0 ? c : Material.PACKED_ICE);
                }
            // Corner pillars with coloured caps.
            for (int[] k : new int[][] { { -8, -8 }, { 8, -8 }, { -8, 8 }, { 8, 8 } })
                for (int y = 0; y <= 6; y++) set(fx + k[0], y, k[1], y == 6 ? glass(side) : Material.BLUE_ICE);
            pedestal(fx, 0, side, Material.SNOW_BLOCK);
            // Lamps at the spawn points.
            for (int z : FlagWarsMap.SPAWN_Z) lit(s * FlagWarsMap.SPAWN_X, BEACON_DY, z, side);
        }

        /** Forge deck on the s side: walled house, blackstone foundation,
         *  chimney stacks, floor lights, the flag pedestal and the spawn lamps. */
        void forge(int s, int side) {
            Material c = concrete(side);
            // Gold-edged deck on a blackstone slab.
            for (int ax = 40; ax <= 64; ax++)
                for (int z = -16; z <= 16; z++) {
                    // x mirrors ax by s. The deck covers |x| 40..64 and |z| <= 16.
                    int x = s * ax;
                    boolean edge = ax == 40 || ax == 64 || Math.abs(z) == 16;
                    set(x, BEACON_DY, z, edge ? Material.GOLD_BLOCK
                            : ((ax + z) % 6 == 0 ? Material.WAXED_CUT_COPPER
                                : ((ax + z) & 1) != 0 ? Material.POLISHED_BASALT : Material.BLACKSTONE));
                    for (int y = BEACON_BASE_DY; y >= BEACON_BASE_DY - 4; y--) set(x, y, z, Material.BLACKSTONE);
                    // Back wall, side walls and front jambs with a copper band and a chequered top.
                    boolean back = ax == 64;
                    boolean wall = Math.abs(z) == 16 && ax > 46;
                    boolean front = ax == 41 && Math.abs(z) >= 5 && Math.abs(z) <= 10;
                    // At y = 4 concrete alternates with null, which set skips, giving a chequered
                    // top.
                    if (back || wall || front) for (int y = 0; y <= 4; y++)
                        set(x, y, z, y == 4 ? (((ax + z) & 1) != 0 ? c : null)
                                : (y == 2 ? Material.WAXED_EXPOSED_COPPER : Material.BLACKSTONE));
                }
            // Blackstone foundation under the deck with magma seams on its sides.
            for (int y = BEACON_BASE_DY - 4; y >= BEACON_BASE_DY - 16; y--)
                for (int x = Math.min(s * 48, s * 56); x <= Math.max(s * 48, s * 56); x++)
                    for (int z = -6; z <= 6; z++)
                        set(x, y, z, Math.abs(z) == 6 && y % 4 == 0 ? Material.MAGMA_BLOCK : Material.BLACKSTONE);
            // Four hollow chimney stacks with shroomlight tops.
            for (int[] t : new int[][] { { 63, -15 }, { 63, 15 }, { 42, -11 }, { 42, 11 } }) {
                // Back stacks (ax 63) rise to 12 and front stacks (ax 42) to 8. Walls are the
                // cells with r > 1.3, so the stack stays hollow until the top layer caps it with
                // shroomlight in the middle.
                int top = t[0] == 63 ? 12 : 8;
                for (int y = 0; y <= top; y++) {
                    // Lambdas need an effectively final copy of y.
                    final int yy = y;
                    ring(s * t[0], y, t[1], 0, 2.2, (dx, dz, r) ->
                            yy == top ? (r < 1.2 ? Material.SHROOMLIGHT : Material.WAXED_COPPER_BLOCK)
                                      : (r > 1.3 ? (yy % 4 == 0 ? Material.WAXED_COPPER_BLOCK : Material.BLACKSTONE) : null));
                }
            }
            // Shroomlight floor lights.
            for (int z : new int[] { -10, 10 })
                for (int x = Math.min(s * 58, s * 59); x <= Math.max(s * 58, s * 59); x++)
                    for (int zz = z; zz <= z + 1; zz++) set(x, BEACON_DY, zz, Material.SHROOMLIGHT);
            pedestal(s * FlagWarsMap.FLAG_X, 0, side, Material.POLISHED_BASALT);
            // Lamps at the spawn points.
            for (int z : FlagWarsMap.SPAWN_Z) lit(s * FlagWarsMap.SPAWN_X, BEACON_DY, z, side);
        }

        /** Scatters n small clusters on an elliptical band between rMin and rMax,
         *  skipping every block inside the play box. */
        void debris(int n, double rMin, double rMax, int yMin, int yMax, Material[] list, int seed, int maxK) {
            // Each cluster takes its angle, radius and height from hash. x is stretched by 1.5, so
            // the band is an ellipse: r = 40 reaches x = ±60 but z = ±40. list must be non-empty.
            for (int i = 0; i < n; i++) {
                double a = hash(i, seed) * Math.PI * 2;
                double r = rMin + hash(i, seed + 1) * (rMax - rMin);
                int y = (int) Math.round(yMin + hash(i, seed + 2) * (yMax - yMin));
                int x = (int) Math.round(Math.cos(a) * r * 1.5);
                int z = (int) Math.round(Math.sin(a) * r);
                // Size runs from 1 to maxK because hash stays below 1, so maxK = 1 always gives
                // single blocks. The list index stays in range for the same reason.
                int k = 1 + (int) Math.floor(hash(i, seed + 3) * maxK);
                for (int j = 0; j < k; j++) {
                    // Blocks fill a two-wide column, with j = 0 and 1 at the base and j = 2 and 3
                    // one higher. Cells inside |x| <= 72, |z| <= 36, y -24..16 are skipped, so
                    // debris stays out of that box.
                    int bx = x + (j & 1), by = y + (j >> 1);
                    if (Math.abs(bx) <= 72 && Math.abs(z) <= 36 && by >= -24 && by <= 16) continue;
                    set(bx, by, z, list[(int) Math.floor(hash(i + j, seed + 4) * list.length)]);
                }
            }
        }
    }

    /**
     * Side 1 is built on negative x and side 2 on positive x. Later steps overwrite overlapping
     * cells, except the bridges, which skip the hangar floors.
     */
    static void sluzy(World w, int ox, int oy, int oz) {
        Site s = new Site(w, ox, oy, oz);
        s.hangar(-1, 1);
        s.hangar(1, 2);

        // Central walkway with side-coloured edges, leaving out the centre disc.
        for (int x = -38; x <= 38; x++)
            for (int z = -2; z <= 2; z++) {
                // Cells within 7.5 of the centre are left to the centre disc. x = 0 never reaches
                // the edge colouring, because its walkway cells all lie inside the disc.
                if (Math.hypot(x, z) <= 7.5) continue;
                // x & 3 equals floorMod(x, 4) for negative x too, so lanterns fall on every fourth
                // block on both sides.
                s.set(x, -1, z, Math.abs(z) == 2 ? (x < 0 ? Material.BLUE_CONCRETE : Material.RED_CONCRETE)
                        : ((x & 3) == 0 ? Material.SEA_LANTERN : Material.POLISHED_DEEPSLATE));
                // The railing runs one block outside each edge (z = ±3) with a two-block gap every
                // 8 blocks. floorMod keeps this pattern the same for negative x.
                if (Math.abs(z) == 2 && Math.floorMod(x, 8) > 1)
                    s.set(x, 0, z + Integer.signum(z), Material.CYAN_TERRACOTTA);
            }

        // Centre disc: lantern core, cyan rim, checkered fill.
        s.ring(0, BEACON_DY, 0, 0, 7.5, (x, z, r) -> r < 1.5 ? Material.SEA_LANTERN
                : r > 6.6 ? Material.CYAN_CONCRETE
                : (x + z & 1) != 0 ? Material.POLISHED_DEEPSLATE : Material.DEEPSLATE_BRICKS);

        // Four low blocks around the centre.
        for (int[] c : new int[][] { { -4, -4 }, { 3, -4 }, { -4, 3 }, { 3, 3 } })
            for (int y = 0; y <= 1; y++)
                for (int x = c[0]; x <= c[0] + 1; x++)
                    for (int z = c[1]; z <= c[1] + 1; z++)
                        s.set(x, y, z, y == 1 ? Material.CYAN_CONCRETE : Material.GRAY_CONCRETE);

        // Floating rings above the centre.
        s.ring(0, 15, 0, 8.6, 9.6, (x, z, r) -> Material.SEA_LANTERN);
        s.ring(0, 19, 0, 4.6, 5.4, (x, z, r) -> Material.AMETHYST_BLOCK);

        // Two glass-walled bridges bowing out to the sides.
        for (int sz : new int[] { -1, 1 })
            for (int x = -45; x <= 45; x++) {
                // The bridge centre bows from |z| 12 at x = ±45 to 20 at x = 0.
                int cz = sz * (int) Math.round(12 + 8 * Math.sin(Math.PI * (x + 45) / 90.0));
                for (int dz = -2; dz <= 2; dz++) {
                    int z = cz + dz;
                    // Cells over a hangar floor are skipped, so the bridges stop at its rim.
                    if (inHangar(x, z)) continue;
                    // Lit deck in the middle, glass walls at the edges, rail on top.
                    if (Math.abs(dz) <= 1) s.set(x, -1, z, dz == 0 && x % 4 == 0 ? Material.SEA_LANTERN : Material.LIGHT_GRAY_CONCRETE);
                    else {
                        s.set(x, -1, z, Material.CYAN_TERRACOTTA);
                        for (int y = 0; y <= 2; y++)
                            s.set(x, y, z, x % 6 == 0 ? Material.CYAN_TERRACOTTA : Material.CYAN_STAINED_GLASS);
                    }
                    // y = 3 is set across all five cells, not only over the walls.
                    s.set(x, 3, z, x % 6 == 0 ? Material.CYAN_TERRACOTTA : Material.CYAN_STAINED_GLASS);
                }
            }

        // Tube running below the walkway.
        for (int x = -40; x <= 40; x++)
            for (int a = 0; a < 24; a++) {
                // 24 samples around a radius-4 circle in the y-z plane, centred at y = -18.
                double t = a / 24.0 * Math.PI * 2;
                s.set(x, (int) Math.round(-18 + 4 * Math.sin(t)), (int) Math.round(4 * Math.cos(t)),
                        x % 10 == 0 ? Material.SEA_LANTERN : Material.DEEPSLATE_TILES);
            }

        // Floating debris around the arena.
        s.debris(50, 30, 70, -30, 24, new Material[] { Material.DEEPSLATE_TILES, Material.POLISHED_DEEPSLATE,
                Material.GRAY_CONCRETE, Material.CYAN_CONCRETE }, 5, 4);
    }

    /** Whether (x,z) lies inside either hangar's floor ellipse. */
    static boolean inHangar(int x, int z) {
        // Must match the hangar floor ellipse: centre at |x| 50 with radii 12 and 16. 38 is its
        // near edge (50 - 12), and abs covers both sides.
        return Math.abs(x) >= 38 && Math.pow(Math.abs(x) - 50, 2) / 144.0 + (double) z * z / 256.0 <= 1.0;
    }

    /** Ice canyon between two plateaus, with ramps, arched bridges and ice spires around it. */
    static void szczelina(World w, int ox, int oy, int oz) {
        Site s = new Site(w, ox, oy, oz);
        s.plateau(-1, 1);
        s.plateau(1, 2);
        // Canyon floor with a ragged edge and occasional glass icicles below it.
        for (int x = -29; x <= 29; x++)
            for (int z = -22; z <= 22; z++) {
                // The floor reaches |z| 20 to 22 depending on x.
                if (Math.abs(z) > 20 + Math.round(2 * hash(x, 3))) continue;
                s.set(x, -13, z, hash(x * 2, z) < 0.18 ? Material.BLUE_ICE
                        : (Math.abs(z) > 17 ? Material.SNOW_BLOCK : Material.PACKED_ICE));
                s.set(x, -14, z, Material.PACKED_ICE);
                // Icicles hang under cells where hash is below 0.05, 3 to 6 blocks below the
                // underlayer.
                if (hash(x, z * 7) < 0.05)
                    for (int k = 1; k <= 3 + (int) Math.floor(hash(z, x) * 4); k++)
                        s.set(x, -14 - k, z, Material.LIGHT_BLUE_STAINED_GLASS);
            }
        // Ice pillars on the canyon floor.
        for (int[] c : new int[][] { { -8, 5, 4 }, { 8, -5, 4 }, { 0, 10, 6 }, { 0, -10, 6 }, { -14, -7, 3 }, { 14, 7, 3 }, { -3, 0, 2 }, { 3, 0, 2 } })
            for (int y = -12; y < -12 + c[2]; y++) {
                boolean wide = y < -12 + c[2] - 1;
                Material m = y == -13 + c[2] ? Material.LIGHT_BLUE_STAINED_GLASS : Material.BLUE_ICE;
                for (int x = c[0]; x <= c[0] + (wide ? 1 : 0); x++)
                    for (int z = c[1]; z <= c[1] + (wide ? 1 : 0); z++) s.set(x, y, z, m);
            }
        // Ramps from both plateaus down to the floor.
        for (int side : new int[] { -1, 1 })
            for (int i = 0; i <= 12; i++) {
                // Ramps drop one block per step inwards, from x = ±30 at y = -1 to x = ±18 at y =
                // -13, the canyon floor height. Three blocks above each step are cleared.
                int x = side * (30 - i);
                int y = -1 - i;
                for (int z = -2; z <= 2; z++) {
                    s.set(x, y, z, Math.abs(z) == 2 ? Material.PACKED_ICE : Material.SNOW_BLOCK);
                    s.set(x, y - 1, z, Material.PACKED_ICE);
                    for (int dy = 1; dy <= 3; dy++) s.clearIfSet(x, y + dy, z);
                }
            }
        // Arched bridges across the canyon with icicles hanging under them.
        for (int sz : new int[] { -1, 1 })
            for (int x = -31; x <= 31; x++) {
                double arc = Math.sin(Math.PI * (x + 31) / 62.0);
                // The deck rises from y = -1 at x = ±31 to y = 1 at x = 0 (round(1.5) is 2).
                // Icicles hang sag below it, reaching y = -5 at the centre, on even x with |x| <
                // 26.
                int y = -1 + (int) Math.round(1.5 * arc);
                for (int dz = -1; dz <= 1; dz++)
                    s.set(x, y, sz * 13 + dz, dz == 0 ? Material.PACKED_ICE : Material.LIGHT_BLUE_STAINED_GLASS);
                int sag = (int) Math.round(5 * arc);
                if (x % 2 == 0 && Math.abs(x) < 26) s.set(x, y - 1 - sag, sz * 13, Material.BLUE_ICE);
            }
        // Ice spires around the arena.
        for (int i = 0; i < 14; i++) {
            // Fourteen spires on an elliptical band, with rx 125..145 and rz 82..98, turned by 0.3
            // rad.
            double a = i / 14.0 * Math.PI * 2 + 0.3;
            double rx = 125 + hash(i, 1) * 20, rz = 82 + hash(i, 2) * 16;
            int cx = (int) Math.round(rx * Math.cos(a)), cz = (int) Math.round(rz * Math.sin(a));
            // h ranges from -10 to 4. The radius tapers from 60% at y = -40 to the full rad at y =
            // h, and h + 40 is at least 30, so the division never hits zero.
            int h = (int) Math.round(-10 + hash(i, 3) * 14);
            double rad = 2.5 + hash(i, 4) * 2;
            for (int y = -40; y <= h; y++) {
                final int yy = y, spire = i;
                s.ring(cx, y, cz, 0, rad * (0.6 + 0.4 * ((double) (y + 40) / (h + 40))),
                        (x, z, r) -> yy == h ? Material.SNOW_BLOCK
                                : (hash(x + yy, z + spire) < 0.25 ? Material.BLUE_ICE : Material.PACKED_ICE));
            }
        }
        s.debris(60, 30, 70, -34, 20, new Material[] { Material.PACKED_ICE, Material.PACKED_ICE, Material.BLUE_ICE, Material.SNOW_BLOCK }, 7, 4);
    }

    /** Forge arena over a lava lake, with copper bridges, a central hearth and pillar rows. */
    static void kuznie(World w, int ox, int oy, int oz) {
        Site s = new Site(w, ox, oy, oz);
        s.forge(-1, 1);
        s.forge(1, 2);
        // Lava lake with a blackstone shore around it.
        for (int x = -42; x <= 42; x++)
            for (int z = -34; z <= 34; z++) {
                // Lava goes at y = -20 wherever lava() holds, and a blackstone shore goes on cells
                // bordering the lake. The loop runs to ±42 so the shore past |x| = 40 is included.
                if (lava(x, z)) {
                    s.set(x, -20, z, hash(x, z) < 0.1 ? Material.MAGMA_BLOCK : Material.LAVA);
                    s.set(x, -21, z, Material.BLACKSTONE);
                } else if (lava(x + 1, z) || lava(x - 1, z) || lava(x, z + 1) || lava(x, z - 1))
                    s.set(x, -20, z, Material.BLACKSTONE);
            }
        // Copper bridges over the lava.
        for (int sz : new int[] { -1, 1 })
            for (int x = -39; x <= 39; x++) {
                // Support pillars stand at multiples of 13 (0, ±13, ±26, ±39) and reach y = -19,
                // just above the lava.
                for (int dz = -1; dz <= 1; dz++) {
                    int z = sz * 14 + dz;
                    s.set(x, -1, z, hash(x, z) < 0.22 ? Material.WAXED_OXIDIZED_COPPER
                            : dz == 0 ? Material.WAXED_CUT_COPPER : Material.WAXED_COPPER_BLOCK);
                    if (dz != 0 && x % 3 == 0) s.set(x, 0, z, Material.WAXED_EXPOSED_COPPER);
                }
                // Support pillars reaching down to the lava.
                if (x % 13 == 0) for (int y = -2; y >= -19; y--) s.set(x, y, sz * 14, y % 5 == 0 ? Material.MAGMA_BLOCK : Material.BLACKSTONE);
            }
        // Central hearth pillar with a gold-rimmed top.
        for (int y = -19; y <= -1; y++) {
            final int yy = y;
            s.ring(0, y, 0, 0, 6.0, (x, z, r) -> yy == -1
                    ? (r > 5.2 ? Material.GOLD_BLOCK : r < 1.2 ? Material.SHROOMLIGHT : Material.POLISHED_BASALT)
                    : (r > 5.0 && yy % 4 == 0 ? Material.MAGMA_BLOCK : Material.BLACKSTONE));
        }
        // Four low blocks around the hearth.
        for (int[] c : new int[][] { { -3, -3 }, { 2, -3 }, { -3, 2 }, { 2, 2 } })
            for (int y = 0; y <= 1; y++)
                for (int x = c[0]; x <= c[0] + 1; x++)
                    for (int z = c[1]; z <= c[1] + 1; z++) s.set(x, y, z, Material.BLACKSTONE);
        // Central mast with copper bands and a shroomlight top.
        for (int y = 0; y <= 14; y++) {
            Material m = y == 14 ? Material.SHROOMLIGHT
                    : (y % 4 == 0 ? Material.WAXED_COPPER_BLOCK : Material.BLACKSTONE);
            // m is declared inside the loop, so each lambda captures its own layer's material. The
            // layers occupy y = 2..16.
            s.ring(0, y + 2, 0, 0, 1.4, (x, z, r) -> m);
        }
        // Pillar rows along the middle line on both sides of the hearth.
        for (int side : new int[] { -1, 1 })
            for (int k = 0; k < 10; k++) {
                // Pillars stand at |x| = 9, 12, ..., 36, each 2x2 over z -1..0 and rising from y =
                // -19 to the deck. k = 1, 4 and 7 are topped with shroomlight.
                int x = side * (9 + k * 3);
                for (int y = -19; y <= -1; y++)
                    for (int xx = x; xx <= x + 1; xx++)
                        for (int z = -1; z <= 0; z++)
                            s.set(xx, y, z, y == -1 ? (k % 3 == 1 ? Material.SHROOMLIGHT : Material.POLISHED_BASALT)
                                    : Material.BLACKSTONE);
            }
        // Hollow banded pillars around the arena.
        for (int i = 0; i < 8; i++) {
            double a = i / 8.0 * Math.PI * 2 + 0.2;
            // Eight hollow pillars on an ellipse of 128 by 84, with tops between 10 and 20.
            int cx = (int) Math.round(128 * Math.cos(a)), cz = (int) Math.round(84 * Math.sin(a));
            for (int y = -24; y <= 10 + Math.round(hash(i, 2) * 10); y++) {
                final int yy = y;
                s.ring(cx, y, cz, 0, 2.6, (x, z, r) -> r > 1.6 ? (yy % 6 == 0 ? Material.WAXED_COPPER_BLOCK : Material.BLACKSTONE) : null);
            }
        }
        s.debris(30, 30, 60, -16, 14, new Material[] { Material.SHROOMLIGHT, Material.MAGMA_BLOCK }, 11, 1);
    }

    static boolean lava(int x, int z) {
        // The lake covers |x| <= 40 and |z| up to 30..32, depending on x.
        if (Math.abs(x) > 40) return false;
        return Math.abs(z) <= 30 + Math.round(2 * hash(x, 5));
    }

    /**
     * Deterministic pseudo-random value in [0,1): the fractional part of a scaled sine, so the
     * same arguments always give the same layout. Subtracting the floor keeps negative products in
     * range, e.g. s = -0.25 gives 0.75. hash(0, 0) is 0.
     */
    static double hash(double a, double b) {
        double s = Math.sin(a * 127.1 + b * 311.7) * 43758.5453;
        return s - Math.floor(s);
    }
}
