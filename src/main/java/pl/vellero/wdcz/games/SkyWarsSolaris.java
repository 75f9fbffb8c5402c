/*
 * A SkyWars theme in polished blackstone, waxed copper, shroomlight and froglight that fills in
 * the SkyWarsTheme hooks. Material hooks choose blocks from noise and hash values, so output
 * depends only on seed and position. Each team island holds a forge hall. landmarkHeight and
 * landmarkColumn share hallSide, hallBack and ROOF to draw the hall's outline and interior.
 * landmarkExtras then carves chest nooks and adds furnaces, anvils, a sun and chimneys. The
 * structure helpers post, rock and feature are reused by landmarkExtras and fittings.
 */
package pl.vellero.wdcz.games;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;

final class SkyWarsSolaris extends SkyWarsTheme {
    private static final Material STONE = Material.POLISHED_BLACKSTONE;
    private static final Material BRICKS = Material.POLISHED_BLACKSTONE_BRICKS;
    private static final Material CHISELED = Material.CHISELED_POLISHED_BLACKSTONE;
    private static final Material RAW = Material.BLACKSTONE;
    private static final Material COPPER = Material.WAXED_CUT_COPPER;
    private static final Material COPPER_BLOCK = Material.WAXED_COPPER_BLOCK;
    private static final Material PATINA = Material.WAXED_OXIDIZED_CUT_COPPER;
    private static final Material GLOW = Material.SHROOMLIGHT;
    private static final Material SUN = Material.OCHRE_FROGLIGHT;
    private static final Material EMBER = Material.MAGMA_BLOCK;
    private static final Material SMOOTH = Material.SMOOTH_STONE;

    /**
     * Roof layer height above the island surface. Interior columns, the sun above the front and
     * the spire sphere are all measured from it.
     */
    private static final int ROOF = 6;

    SkyWarsSolaris() {
        super("solaris", "Kuźnia Solaris");
    }

    @Override
    SkyWarsMap.Layout layout() {
        return SkyWarsMap.Layout.RAYS;
    }

    @Override
    int teamHalf(int teamSize) {
        // Team islands are two blocks larger than the default half-size, leaving room for the
        // hall.
        return SkyWarsMap.teamHalf(teamSize) + 2;
    }

    @Override
    Material plaza() {
        return Material.WAXED_CHISELED_COPPER;
    }

    @Override
    Material ringLight() {
        return GLOW;
    }

    @Override
    Material ground(int seed, double u, double v, int lu, int lv) {
        // Noise patches of weathered copper over a cut copper floor.
        double patch = BridgeGorge.noise(seed + 11, u / 4.5 + 50.0, v / 4.5 + 50.0);
        double h = BridgeGorge.hash(seed + 2, lu, lv);
        // The thresholds form bands: above 0.72 oxidized, 0.66–0.72 weathered, 0.58–0.66 exposed.
        // Only the remaining floor uses the hash.
        if (patch > 0.72) {
            return PATINA;
        }
        if (patch > 0.66) {
            return Material.WAXED_WEATHERED_CUT_COPPER;
        }
        if (patch > 0.58) {
            return Material.WAXED_EXPOSED_CUT_COPPER;
        }
        // A hash above 0.95 gives smooth stone and 0.9–0.95 a copper block; the rest is cut
        // copper.
        return h > 0.95 ? SMOOTH : h > 0.9 ? COPPER_BLOCK : COPPER;
    }

    @Override
    Material rim(int seed, int lu, int lv) {
        // A hash above 0.86 gives a chiseled block, the rest is bricks.
        return BridgeGorge.hash(seed + 5, lu, lv) > 0.86 ? CHISELED : BRICKS;
    }

    @Override
    Material path() {
        return SMOOTH;
    }

    @Override
    Material centerFloor() {
        return STONE;
    }

    /** Half-width of the hall across the island. */
    private static double hallSide(SkyWarsMap.Plan plan) {
        // Half-width is holeReach plus 2.5.
        return SkyWarsMap.holeReach(plan.teamSize()) + 2.5;
    }

    /** u of the hall's back wall. */
    private static double hallBack(SkyWarsMap.Plan plan) {
        return plan.teamHalf() - SkyWarsMap.HALL_BACK;
    }

    @Override
    int landmarkHeight(SkyWarsMap.Plan plan, double u, double v) {
        // The hall starts at u 1.5 and spans |v| up to hallSide; columns outside it get no
        // landmark.
        if (u < 1.5 || Math.abs(v) > hallSide(plan)) {
            return 0;
        }
        // The back wall rises to the peak; the rest of the hall stops at the roof.
        return u >= hallBack(plan) ? SkyWarsMap.peak(plan.teamSize()) - 1 : ROOF;
    }

    @Override
    Material landmarkBase(int seed, int lu, int lv) {
        return STONE;
    }

    @Override
    void landmarkColumn(World w, int x, int y0, int z, int seed, int height, SkyWarsMap.Plan plan,
                        double u, double v, int lu, int lv) {
        // The interior band keeps a wall at least one block thick at the sides and front. Interior
        // columns always have u below hallBack, so their height is ROOF.
        boolean inside = u >= 2.5 && u < hallBack(plan) && Math.abs(v) < hallSide(plan) - 1.0;
        for (int k = 1; k <= height; k++) {
            Material m;
            if (inside) {
                // Layers below ROOF − 1 stay empty, so with ROOF 6 only k 5 (ceiling) and k 6
                // (roof) are placed.
                if (k < ROOF - 1) {
                    continue;
                }
                m = k == ROOF ? COPPER
                        : (Math.floorMod(lu * 3 + lv * 5, 4) == 0 ? GLOW : BRICKS);
            } else {
                // Height sets the pattern. A 6-high wall reads bottom up: blackstone, bricks,
                // patina band, bricks, a glow or chiseled layer, and a copper top. Top-first
                // ordering means a column 3 high ends in copper, not patina.
                m = k == height ? COPPER
                        : k == height - 1 ? (Math.floorMod(lu + lv, 3) == 0 ? GLOW : CHISELED)
                        : k == 3 ? PATINA
                        : k == 1 ? RAW : BRICKS;
            }
            BedWarsOrbita.set(w, x, y0 + k, z, m);
        }
    }

    @Override
    void landmarkExtras(World w, int ox, int oy, int oz, SkyWarsMap.Plan plan, SkyWarsMap.Island team) {
        int peak = SkyWarsMap.peak(plan.teamSize());
        int y0 = oy + team.y();
        int count = SkyWarsMap.teamChests(plan.teamSize());
        double side = hallSide(plan);
        double back = hallBack(plan);
        // Stores each chest's v so the furnaces can sit halfway between neighbours.
        double[] along = new double[count];

        for (int i = 0; i < count; i++) {
            double[] spot = SkyWarsMap.teamChestSpot(plan, i, count);
            // Clear a nook in front of each chest and cap the chest spot.
            along[i] = spot[1];
            // The bounds 1.26 and 0.76 absorb float drift so the last half step runs. This gives a
            // 4 by 4 sample grid at u 1.25 to 2.75, cleared two blocks high.
            for (double du = -0.25; du <= 1.26; du += 0.5) {
                for (double dv = -0.75; dv <= 0.76; dv += 0.5) {
                    int[] c = at(ox, oz, plan, team, 1.5 + du, spot[1] + dv);
                    for (int k = 1; k <= 2; k++) {
                        BedWarsOrbita.set(w, c[0], y0 + k, c[1], Material.AIR);
                    }
                }
            }
            int[] c = at(ox, oz, plan, team, spot[0], spot[1]);
            // Caps the spot above the chest with a copper block and bricks at heights 3 and 4.
            BedWarsOrbita.set(w, c[0], y0 + 3, c[1], COPPER_BLOCK);
            BedWarsOrbita.set(w, c[0], y0 + 4, c[1], BRICKS);
        }

        // Blast furnaces along the back wall, between the chests.
        for (int i = 0; i + 1 < count; i++) {
            int[] c = at(ox, oz, plan, team, back - 0.5, (along[i] + along[i + 1]) / 2.0);
            if (w.getBlockAt(c[0], y0 + 1, c[1]).getType().isAir()) {
                // Facing comes from the block's offset to ox, oz.
                BedWarsOrbita.directional(w, c[0], y0 + 1, c[1], Material.BLAST_FURNACE,
                        SkyWarsMap.facing(c[0] - ox, c[1] - oz, 0.0, 0.0));
            }
        }
        // Anvils at both sides of the hall.
        for (int s : new int[]{-1, 1}) {
            // One anvil per side at u 3, 1.5 inside hallSide.
            int[] c = at(ox, oz, plan, team, 3.0, s * (side - 1.5));
            air(w, c[0], y0 + 1, c[1], Material.ANVIL);
        }

        // A sun with rays above the roof at the front of the hall.
        double front = 2.0;
        // dy starts at 1, so only the upper half of the sun is drawn. r is the distance from the
        // roof + 1 centre.
        for (double v = -3.5; v <= 3.5; v += 0.5) {
            for (int dy = 1; dy <= 4; dy++) {
                double r = Math.hypot(v, dy - 1);
                // Outside the r 2.5 disc only rays stay: vertical where |v| is under 0.3, diagonal
                // where |v| ≈ dy − 1, and only out to 3.6. For v 2, dy 3: r is 2.83 and the point
                // is on the diagonal, so it gets a copper block. For v 3, dy 4, r is 4.24 and the
                // point is skipped.
                boolean ray = r <= 3.6 && (Math.abs(v) < 0.3 || Math.abs(Math.abs(v) - (dy - 1)) < 0.3);
                if (r > 2.5 && !ray) {
                    continue;
                }
                int[] c = at(ox, oz, plan, team, front, v);
                BedWarsOrbita.set(w, c[0], y0 + ROOF + dy, c[1],
                        r <= 1.2 ? SUN : r <= 2.5 ? GLOW : COPPER_BLOCK);
            }
        }

        // Three chimneys on top of the back wall, the middle one taller.
        double stack = Math.min(plan.teamHalf() - 1.0, back + 1.0);
        for (double vc : new double[]{-(side - 1.5), 0.0, side - 1.5}) {
            // Chimneys rise from the peak: 3 layers in the middle, 2 at the sides. The top is
            // magma with shroomlight under it, and copper marks every fourth y from y0.
            int top = y0 + peak + (vc == 0.0 ? 3 : 2);
            for (double du = -0.5; du <= 0.5; du += 0.5) {
                for (double dv = -0.5; dv <= 0.5; dv += 0.5) {
                    int[] c = at(ox, oz, plan, team, stack + du, vc + dv);
                    for (int y = y0 + peak; y <= top; y++) {
                        BedWarsOrbita.set(w, c[0], y, c[1],
                                y == top ? EMBER
                                : y == top - 1 ? GLOW
                                : (Math.floorMod(y - y0, 4) == 0 ? COPPER_BLOCK : BRICKS));
                    }
                }
            }
        }

        // A post and a rock outcrop on each side of the hall.
        for (int s : new int[]{-1, 1}) {
            // Posts stand in front of the hall at u −1; the outcrops sit further out at u 4.
            int[] c = at(ox, oz, plan, team, -1.0, s * (side + 2.5));
            post(w, c[0], y0 + 1, c[1], 3);
            c = at(ox, oz, plan, team, 4.0, s * (side + 3.0));
            rock(w, c[0], y0, c[1]);
        }
    }

    @Override
    Material holeLight() {
        return GLOW;
    }

    @Override
    Material under(int seed, int lu, int lv, int k, int depth, int total, boolean rim, boolean speckled) {
        // Rim blocks at depth k become shroomlight when the hash exceeds 0.6.
        if (rim) {
            return k == depth && BridgeGorge.hash(seed + 7, lu, lv) > 0.6 ? GLOW : BRICKS;
        }
        if (k == total) {
            // The last layer is magma only when total exceeds depth.
            return total > depth ? EMBER : RAW;
        }
        // Below depth, speckled columns get copper where the hash exceeds 0.8. Otherwise layer 1
        // is polished blackstone and deeper layers are raw blackstone.
        return speckled && k > depth && BridgeGorge.hash(seed + 29, lu * 7 + k, lv) > 0.8
                ? COPPER_BLOCK : (k == 1 ? STONE : RAW);
    }

    // A chain with a lantern hanging below it.
    @Override
    void hanging(World w, int x, int y, int z) {
        BedWarsOrbita.set(w, x, y, z, Material.IRON_CHAIN);
        lantern(w, x, y - 1, z, Material.LANTERN, true);
    }

    @Override
    void fittings(World w, int ox, int oy, int oz, SkyWarsMap.Plan plan,
                  SkyWarsMap.Ring ring, SkyWarsMap.Island is) {
        int y0 = oy + is.y();
        double radius = ring.radius();
        // The extra 0.45 widens the ring half-length used for placement.
        double half = ring.half() + 0.45;

        if (ring.form() == SkyWarsMap.Form.RAY) {
            // Posts of alternating height along the ray, braziers at its inner end
            // and one between neighbouring rays.
            int n = 0;
            // Posts step 5 inward from u −2.5 while u ≥ −half + 5, alternating 3 and 2 high.
            for (double u = -2.5; u >= -half + 5.0; u -= 5.0, n++) {
                // Width narrows linearly from 5.5 at u = −half to 1.5 at u = +half. With half
                // 20.45 and u −2.5, width is about 3.74, so posts stand at about ±2.44.
                double width = 5.5 + -4.0 * (u + half) / (2.0 * half);
                for (int s : new int[]{-1, 1}) {
                    int[] c = polar(ox, oz, is.angle(), radius + u, s * (width - 1.3));
                    post(w, c[0], y0 + 1, c[1], n % 2 == 0 ? 3 : 2);
                }
            }
            for (int s : new int[]{-1, 1}) {
                int[] c = polar(ox, oz, is.angle(), radius - half + 2.5, s * 3);
                feature(w, c[0], y0, c[1]);
            }
            // Shifted by π/teams radians from this ray's angle.
            int[] c = polar(ox, oz, is.angle() + Math.PI / plan.teams(), radius, 0.0);
            feature(w, c[0], y0, c[1]);
            return;
        }

        // Forms other than RAY and CORONA use the base theme's fittings.
        if (ring.form() != SkyWarsMap.Form.CORONA) {
            super.fittings(w, ox, oy, oz, plan, ring, is);
            return;
        }
        // Posts near the ends of the arc and a glowing pillar between the teams.
        for (int sign : new int[]{-1, 1}) {
            for (int s : new int[]{-1, 1}) {
                int[] c = SkyWarsMap.onArc(is, radius, s * (half - 1.5), sign * 5);
                post(w, ox + c[0], y0 + 1, oz + c[1], 3);
            }
        }
        // Turns π/teams radians into arc length at this radius; 4 teams at radius 30 gives about
        // 23.56.
        double mid = Math.PI / plan.teams() * radius;
        for (double du = 0.5; du <= 1.5; du += 0.5) {
            for (double dv = -0.5; dv <= 0.5; dv += 0.5) {
                int[] c = SkyWarsMap.onArc(is, radius, du, mid + dv);
                // A 6-high pillar: magma top, shroomlight below it, a copper band at 3, bricks
                // elsewhere.
                for (int k = 1; k <= 6; k++) {
                    BedWarsOrbita.set(w, ox + c[0], y0 + k, oz + c[1],
                            k == 6 ? EMBER : k == 5 ? GLOW : k == 3 ? COPPER_BLOCK : BRICKS);
                }
            }
        }
    }

    // Copper post, topped with a lightning rod when tall, otherwise with a lantern.
    @Override
    void post(World w, int x, int y, int z, int height) {
        // The shaft is height + 1 blocks, with the cap placed above it. For height 3 the blocks
        // run y to y+3 and the rod sits at y+4.
        int tall = height + 1;
        for (int k = 0; k < tall; k++) {
            BedWarsOrbita.set(w, x, y + k, z,
                    k == 0 ? CHISELED : k == tall - 1 ? Material.WAXED_CHISELED_COPPER : COPPER_BLOCK);
        }
        if (height >= 3) {
            BedWarsOrbita.set(w, x, y + tall, z, Material.LIGHTNING_ROD);
        } else {
            lantern(w, x, y + tall, z, Material.LANTERN, false);
        }
    }

    // A small outcrop of blackstone and basalt, some tops in patina.
    @Override
    void rock(World w, int x, int y0, int z) {
        Material[] rock = {RAW, Material.BASALT, STONE};
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Hashing world coordinates with a fixed seed gives the same outcrop shape at the
                // same spot.
                double h = BridgeGorge.hash(4520, x + dx, z + dz);
                // The centre is 3 high. Edges are 1 plus twice the hash truncated; corners are 1.6
                // times the hash truncated, so a low hash leaves a corner empty.
                int height = dx == 0 && dz == 0 ? 3
                        : dx != 0 && dz != 0 ? (int) (h * 1.6) : 1 + (int) (h * 2.0);
                for (int k = 1; k <= height; k++) {
                    BedWarsOrbita.set(w, x + dx, y0 + k, z + dz,
                            k == height && h > 0.7 ? PATINA
                                    : rock[Math.floorMod(x + dx + 3 * (z + dz) + k, rock.length)]);
                }
            }
        }
    }

    // A brick pillar with a glowing top and an end rod, orange glass at its foot.
    @Override
    void spike(World w, int x, int y, int z, int height) {
        for (int k = 0; k < height; k++) {
            BedWarsOrbita.set(w, x, y + k, z, k == height - 1 ? GLOW : BRICKS);
        }
        // The end rod sits on top of the shaft. The foot gets copper and glass on the +x side and
        // glass two high on the −z side.
        BedWarsOrbita.set(w, x, y + height, z, Material.END_ROD);
        BedWarsOrbita.set(w, x + 1, y, z, COPPER_BLOCK);
        BedWarsOrbita.set(w, x + 1, y + 1, z, Material.ORANGE_STAINED_GLASS);
        BedWarsOrbita.set(w, x, y, z - 1, Material.ORANGE_STAINED_GLASS);
        BedWarsOrbita.set(w, x, y + 1, z - 1, Material.ORANGE_STAINED_GLASS);
    }

    // A brazier: a low ring around a glowing core, lanterns on the corners.
    @Override
    void feature(World w, int x, int y0, int z) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // The core is a single shroomlight at y0+1, surrounded by 2-high sides.
                if (dx == 0 && dz == 0) {
                    BedWarsOrbita.set(w, x, y0 + 1, z, GLOW);
                    continue;
                }
                boolean corner = dx != 0 && dz != 0;
                for (int k = 1; k <= 2; k++) {
                    // Corners are copper columns topped with lanterns; edges are bricks with a
                    // chiseled top.
                    BedWarsOrbita.set(w, x + dx, y0 + k, z + dz, corner ? COPPER_BLOCK
                            : k == 2 ? CHISELED : BRICKS);
                }
                if (corner) {
                    lantern(w, x + dx, y0 + 3, z + dz, Material.LANTERN, false);
                }
            }
        }
    }

    // A copper gate with a froglight on top and a lantern hanging under the lintel.
    @Override
    void gate(World w, int ox, int y0, int oz, double a, double rho) {
        for (double l = -2.5; l <= 2.5; l += 0.5) {
            int[] c = polar(ox, oz, a, rho, l);
            // Legs sit at l = ±2; the 0.01 tolerance guards the float comparison.
            boolean leg = Math.abs(Math.abs(l) - 2.0) < 0.01;
            if (leg) {
                for (int y = 1; y <= 4; y++) {
                    BedWarsOrbita.set(w, c[0], y0 + y, c[1], y == 1 ? CHISELED : COPPER_BLOCK);
                }
            }
            // The lintel at y0+5 spans all eleven half steps, with chiseled copper over the legs.
            BedWarsOrbita.set(w, c[0], y0 + 5, c[1], leg ? Material.WAXED_CHISELED_COPPER : COPPER);
        }
        int[] c = polar(ox, oz, a, rho, 0.0);
        // The froglight sits above the lintel; the lantern hangs at y0+4, just below it.
        BedWarsOrbita.set(w, c[0], y0 + 6, c[1], SUN);
        lantern(w, c[0], y0 + 4, c[1], Material.LANTERN, true);
    }

    // A blackstone wall with a lantern on top.
    @Override
    void marker(World w, int x, int y, int z) {
        BedWarsOrbita.set(w, x, y, z, Material.POLISHED_BLACKSTONE_WALL);
        lantern(w, x, y + 1, z, Material.LANTERN, false);
    }

    @Override
    Material terrace(int x, int z, boolean top, boolean rim, boolean column, boolean light) {
        if (top) {
            // Both noise and hash inputs use block x, z, with fixed seed 4620.
            return rim ? rim(4620, x, z) : ground(4620, x, z, x, z);
        }
        // Below the top, inner blocks are polished blackstone. Rim blocks are copper for columns,
        // shroomlight for lights and bricks otherwise.
        return !rim ? STONE : column ? COPPER_BLOCK : light ? GLOW : BRICKS;
    }

    @Override
    Material stairs() {
        return Material.WAXED_CUT_COPPER_STAIRS;
    }

    @Override
    Material stairFill() {
        return COPPER;
    }

    // The spire: a shaft under a glowing sphere with end rod spines.
    @Override
    void spire(World w, int ox, int y0, int oz, int base) {
        // The sphere centre sits 7 above the roof. The shaft ends at cy − 3, just under the lowest
        // sphere layer (dy −2, since dy −3 gives d 3). A base at or above that height leaves no
        // shaft.
        int cy = y0 + ROOF + 7;
        for (int y = base + 1; y <= y0 + ROOF + 4; y++) {
            BedWarsOrbita.set(w, ox, y, oz, Math.floorMod(y - base, 4) == 0 ? COPPER_BLOCK : BRICKS);
        }
        for (int dx = -3; dx <= 3; dx++) {
            for (int dy = -3; dy <= 3; dy++) {
                for (int dz = -3; dz <= 3; dz++) {
                    double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    // Within d 2.6 the inner core (d ≤ 1.5) is froglight. The shell is
                    // shroomlight, or magma where the hash exceeds 0.82.
                    if (d > 2.6) {
                        continue;
                    }
                    BedWarsOrbita.set(w, ox + dx, cy + dy, oz + dz,
                            d <= 1.5 ? SUN : BridgeGorge.hash(4630, dx * 7 + dy, dz) > 0.82 ? EMBER : GLOW);
                }
            }
        }
        for (BlockFace f : new BlockFace[]{BlockFace.EAST, BlockFace.WEST, BlockFace.SOUTH, BlockFace.NORTH}) {
            // Rods start at distance 3, just outside the 2.6 sphere, and point outward along each
            // face.
            for (int k = 3; k <= 5; k++) {
                BedWarsOrbita.directional(w, ox + f.getModX() * k, cy, oz + f.getModZ() * k, Material.END_ROD, f);
            }
        }
        for (int k = 3; k <= 4; k++) {
            BedWarsOrbita.directional(w, ox, cy + k, oz, Material.END_ROD, BlockFace.UP);
        }
    }
}
