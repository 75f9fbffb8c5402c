package pl.vellero.wdcz.games;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;

/**
 * Field structures built from set-block calls, each generated from a small
 * set of shape data. The same data answers "is this terrain?" for the
 * decorator ({@link #feature}), so the map and its decoration agree.
 */
final class KitFields {
    private KitFields() {}

    /**
     * Material choice per block; a null result leaves the block untouched.
     * ({@code top} = the topmost block of that column.)
     */
    interface Paint {
        Material at(int dx, int dy, int dz, boolean top);
    }

    // ------------------------------------------------------------------
    // MACE: four pillars, two ledges with side steps, and two covers.
    // Coordinates are relative to the arena center.
    // ------------------------------------------------------------------

    /** {dx, dz} centers of the 3x3 pillars. */
    static final int[][] PILLARS = {{-10, -8}, {10, 8}, {-10, 8}, {10, -8}};

    static final int PILLAR_H = 7;
    static final int LEDGE_H = 4;
    static final int STEP_H = 2;
    static final int COVER_H = 2;
    static final int LEDGE_Z = 14;
    static final int LEDGE_HALF = 3;
    /** {dx, dz} centers of the 1x3 covers. */
    static final int[][] MACE_COVERS = {{-5, 3}, {5, -3}};

    /**
     * Each Paint gets offsets local to the piece being built, not to the arena: pillars get dx and
     * dz in -1..1, ledges get dx in -3..3 with steps at dx = ±4, and covers always get dx 0.
     */
    static void mace(World w, int ox, int oy, int oz, Paint pillar, Paint ledge, Paint cover) {
        // Pillars: 3x3, PILLAR_H high.
        for (int[] p : PILLARS)
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++)
                    for (int dy = 1; dy <= PILLAR_H; dy++)
                        set(w, ox + p[0] + dx, oy + dy, oz + p[1] + dz, pillar.at(dx, dy, dz, dy == PILLAR_H));

        // Ledges at both ends: 7 wide, 3 deep, LEDGE_H high, with a STEP_H
        // high step column on each side.
        for (int cz : new int[] {-LEDGE_Z, LEDGE_Z}) {
            // With LEDGE_HALF = 3 the ledge spans dx -3..3, which makes it 7 wide.
            for (int dx = -LEDGE_HALF; dx <= LEDGE_HALF; dx++)
                for (int dz = -1; dz <= 1; dz++)
                    for (int dy = 1; dy <= LEDGE_H; dy++)
                        set(w, ox + dx, oy + dy, oz + cz + dz, ledge.at(dx, dy, dz, dy == LEDGE_H));
            // Step columns sit just outside the ledge, at dx = -4 and 4, and are only STEP_H high.
            for (int sx : new int[] {-LEDGE_HALF - 1, LEDGE_HALF + 1})
                for (int dz = -1; dz <= 1; dz++)
                    for (int dy = 1; dy <= STEP_H; dy++)
                        set(w, ox + sx, oy + dy, oz + cz + dz, ledge.at(sx, dy, dz, dy == STEP_H));
        }

        // Covers: 1 wide, 3 deep, 2 high.
        for (int[] c : MACE_COVERS)
            for (int dz = -1; dz <= 1; dz++)
                for (int dy = 1; dy <= STEP_H; dy++)
                    set(w, ox + c[0], oy + dy, oz + c[1] + dz, cover.at(0, dy, dz, dy == STEP_H));
    }

    /** Every block the mace generator places above the floor, for the decorator. */
    static boolean maceFeature(int dx, int dy, int dz) {
        // The floor and anything below it never count, matching the generators, whose dy loops
        // start at 1.
        if (dy < 1) return false;
        // This must describe the same blocks as mace(). The shared constants keep the sizes in
        // step, but a new shape has to be added to both methods.
        for (int[] p : PILLARS)
            if (dy <= PILLAR_H && Math.abs(dx - p[0]) <= 1 && Math.abs(dz - p[1]) <= 1) return true;
        for (int cz : new int[] {-LEDGE_Z, LEDGE_Z}) {
            if (Math.abs(dz - cz) <= 1) {
                if (Math.abs(dx) <= LEDGE_HALF && dy <= LEDGE_H) return true;
                // This matches the step columns at |dx| = LEDGE_HALF + 1 = 4.
                if (Math.abs(dx) == LEDGE_HALF + 1 && dy <= STEP_H) return true;
            }
        }
        // Covers are checked against STEP_H, the same height mace() builds them to.
        for (int[] c : MACE_COVERS)
            if (dx == c[0] && Math.abs(dz - c[1]) <= 1 && dy <= STEP_H) return true;
        return false;
    }

    // ------------------------------------------------------------------
    // WIDE: wall rectangles {xMin, zMin, xMax, zMax, height} plus a terrace
    // on each end.
    // ------------------------------------------------------------------

    /** Wall rectangles (wall blocks stand on the floor). */
    static final int[][] WALLS = {
            {-16, -10, -16, -6, 3}, {16, 6, 16, 10, 3},
            {-10, 10, -6, 10, 3}, {6, -10, 10, -10, 3},
            {-25, 11, -23, 13, 2}, {23, -13, 25, -11, 2},
            {-33, -2, -33, 2, 3}, {33, -2, 33, 2, 3},
            {-2, 0, 2, 0, 2}, {0, -2, 0, 2, 2}, // central cross cover
            {-22, -17, -19, -17, 2}, {19, 17, 22, 17, 2},
    };

    /** Terraces span |z| from TERRACE_FROM to TERRACE_TO, full height within |x| <= TERRACE_HALF. */
    static final int TERRACE_HALF = 12;
    static final int TERRACE_FROM = 20;
    static final int TERRACE_TO = 25;
    static final int TERRACE_H = 3;

    /** Wall paint: {@code corner} marks the first and last block of each wall rectangle. */
    interface WallPaint {
        Material at(int dx, int dy, int dz, boolean top, int wall, boolean corner);
    }

    /** Terrace paint: {@code front} marks the innermost terrace row. */
    interface TerracePaint {
        Material at(int dx, int dy, int dz, boolean top, boolean front);
    }

    /**
     * Unlike mace(), the paints here receive arena-relative x and z, plus the wall's index into
     * WALLS.
     */
    static void wide(World w, int ox, int oy, int oz, WallPaint wall, TerracePaint terrace) {
        for (int i = 0; i < WALLS.length; i++) {
            int[] c = WALLS[i];
            for (int x = c[0]; x <= c[2]; x++)
                for (int z = c[1]; z <= c[3]; z++)
                    for (int dy = 1; dy <= c[4]; dy++) {
                        // The corners are the (xMin, zMin) and (xMax, zMax) ends. For a one-block
                        // rectangle, every block is a corner.
                        boolean corner = (x == c[0] && z == c[1]) || (x == c[2] && z == c[3]);
                        set(w, ox + x, oy + dy, oz + z, wall.at(x, dy, z, dy == c[4], i, corner));
                    }
        }
        // Terraces on both ends, tapering at the two outermost columns of each side.
        for (int sd : new int[] {-1, 1})
            for (int k = TERRACE_FROM; k <= TERRACE_TO; k++)
                for (int x = -TERRACE_HALF - 2; x <= TERRACE_HALF + 2; x++) {
                    // x runs only to ±(TERRACE_HALF + 2), so h is never 0 here: 3 inside, 2 at |x|
                    // = 13, and 1 at |x| = 14.
                    int h = terraceHeight(x);
                    for (int dy = 1; dy <= h; dy++)
                        set(w, ox + x, oy + dy, oz + sd * k, terrace.at(x, dy, sd * k, dy == h, k == TERRACE_FROM));
                }
    }

    /** Terrace height at x: full within TERRACE_HALF, then one lower per column outward. */
    static int terraceHeight(int x) {
        int dist = Math.abs(x);
        // For example, x = 12 gives 3, x = 13 gives 2, x = 14 gives 1, and x = 15 gives 0.
        return dist <= TERRACE_HALF ? TERRACE_H : dist == TERRACE_HALF + 1 ? TERRACE_H - 1
                : dist == TERRACE_HALF + 2 ? 1 : 0;
    }

    static void clearWide(World w, int ox, int oy, int oz) {
        // This walks exactly the blocks wide() places, so it removes the structure without
        // touching other blocks.
        wide(w, ox, oy, oz, (x, y, z, top, i, corner) -> Material.AIR,
                (x, y, z, top, front) -> Material.AIR);
    }

    static boolean wideFeature(int dx, int dy, int dz) {
        if (dy < 1) return false;
        for (int[] c : WALLS)
            if (dx >= c[0] && dx <= c[2] && dz >= c[1] && dz <= c[3] && dy <= c[4]) return true;
        int k = Math.abs(dz);
        // The check uses |dz|, so both terrace ends are covered. Outside |x| = 14 the height is 0,
        // so no dy >= 1 matches.
        return k >= TERRACE_FROM && k <= TERRACE_TO && dy <= terraceHeight(dx);
    }

    // ------------------------------------------------------------------
    // Lights (light blocks at level 12)
    // ------------------------------------------------------------------

    private static final BlockData GLOW = glow();

    private static BlockData glow() {
        BlockData d = Material.LIGHT.createBlockData();
        // The level is set only if the block data is Levelled. Otherwise the light keeps its
        // default level.
        if (d instanceof Levelled l) l.setLevel(12);
        return d;
    }

    /**
     * Places a light block 5 above the floor on a 5-block grid, inside the
     * field and only where no feature occupies that block.
     */
    static void lights(World w, int ox, int oy, int oz, DuelsField field) {
        // floorMod keeps the grid regular across negative offsets: dx is one of ..., -8, -3, 2, 7,
        // 12, ...
        for (int dx = -field.rx(); dx <= field.rx(); dx++)
            for (int dz = -field.rz(); dz <= field.rz(); dz++)
                if (Math.floorMod(dx, 5) == 2 && Math.floorMod(dz, 5) == 2
                        && field.radius(dx, dz, 0) <= 0.97 && !feature(field, dx, 5, dz))
                    w.getBlockAt(ox + dx, oy + 5, oz + dz).setBlockData(GLOW, false);
    }

    /** Whether the field's generator places a block at this offset. */
    static boolean feature(DuelsField field, int dx, int dy, int dz) {
        if (field == DuelsField.MACE) return maceFeature(dx, dy, dz);
        if (field == DuelsField.WIDE) return wideFeature(dx, dy, dz);
        // Other fields have no generated structures, so nothing is ever treated as occupied.
        return false;
    }

    private static void set(World w, int x, int y, int z, Material m) {
        // A null material leaves the block as it is. false places the block without physics
        // updates.
        if (m != null) w.getBlockAt(x, y, z).setType(m, false);
    }
}
