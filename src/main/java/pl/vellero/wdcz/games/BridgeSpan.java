package pl.vellero.wdcz.games;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;

/**
 * "Przęsło" — The Bridge field hung in a broken suspension bridge: a pylon behind each gate, main
 * cables with hangers down to the side girders, and a glowing core below the gap in the middle.
 * The deck between the girders is missing, so the field's play volume stays clear.
 */
final class BridgeSpan {
    private BridgeSpan() {}

    static final BridgeField.Look LOOK = new BridgeField.Look(
            Material.DEEPSLATE_TILES,
            Material.DEEPSLATE_BRICKS,
            Material.POLISHED_DEEPSLATE,
            Material.BLACK_CONCRETE,
            Material.CYAN_CONCRETE,
            Material.SEA_LANTERN,
            Material.POLISHED_DEEPSLATE_STAIRS,
            Material.POLISHED_DEEPSLATE_WALL,
            Material.END_ROD);

    /** Pylon legs span x PYLON_X..PYLON_X + 2 and |z| LEG_Z - 1..LEG_Z + 1, from FOOT to TOP. */
    private static final int PYLON_X = 47, LEG_Z = 14, FOOT = -36, TOP = 36;
    /** The girders run over |x| <= GIRDER_X, the edge of the field's barrier box. */
    private static final int GIRDER_X = 36;
    /** Height of the core sphere's centre under the middle of the field. */
    private static final int CORE_Y = -28;

    /** BridgeField first, then the bridge around it, then BridgeField.close, as in BridgeGorge. */
    static void build(World w, int ox, int oy, int oz) {
        BridgeField.build(w, ox, oy, oz, LOOK);
        for (int s = -1; s <= 1; s += 2) {
            pylon(w, ox, oy, oz, s);
            cable(w, ox, oy, oz, s);
            girder(w, ox, oy, oz, s);
        }
        core(w, ox, oy, oz);
        BridgeField.close(w, ox, oy, oz);
    }

    /** Cable height: 12 over the middle, rising to 33 next to the pylons (above the gates' 24). */
    private static int cableY(int x) {
        return 12 + (int) Math.round(22.0 * x * x / (PYLON_X * PYLON_X));
    }

    /** An H-shaped pylon on side s: two legs joined by a low and a high crossbeam. */
    private static void pylon(World w, int ox, int oy, int oz, int s) {
        for (int x = PYLON_X; x <= PYLON_X + 2; x++)
            for (int sz = -1; sz <= 1; sz += 2)
                for (int z = LEG_Z - 1; z <= LEG_Z + 1; z++) {
                    boolean corner = x != PYLON_X + 1 && z != LEG_Z;
                    for (int y = FOOT; y <= TOP; y++)
                        set(w, ox, oy, oz, s * x, y, sz * z, y == TOP ? LOOK.lamp()
                                : Math.floorMod(y, 8) == 0 ? LOOK.stripe() : corner ? LOOK.smooth() : LOOK.tile());
                }
        for (int y : new int[]{-20, 28, 29, 30})
            for (int x = PYLON_X; x <= PYLON_X + 2; x++)
                for (int z = -LEG_Z + 2; z <= LEG_Z - 2; z++)
                    set(w, ox, oy, oz, s * x, y, z, y == 29 && z % 4 == 0 ? LOOK.lamp() : LOOK.brick());
        // a rod on each leg's top
        for (int sz = -1; sz <= 1; sz += 2) {
            set(w, ox, oy, oz, s * (PYLON_X + 1), TOP + 1, sz * LEG_Z, LOOK.post());
            BridgeField.directional(w, ox + s * (PYLON_X + 1), oy + TOP + 2, oz + sz * LEG_Z, LOOK.rod(), BlockFace.UP);
        }
    }

    /** Hangers every 4 blocks over the girder, then the main cable at z = sz * LEG_Z over them. */
    private static void cable(World w, int ox, int oy, int oz, int sz) {
        for (int x = -GIRDER_X; x <= GIRDER_X; x += 4)
            for (int y = 0; y < cableY(x); y++) set(w, ox, oy, oz, x, y, sz * LEG_Z, LOOK.post());
        // The cable stops at the pylon legs' inner face.
        for (int x = -PYLON_X + 1; x < PYLON_X; x++) {
            int y = cableY(x);
            // Filled down to just above the neighbour nearer the middle, so the cable has no gaps.
            int below = x == 0 ? y : cableY(x - Integer.signum(x)) + 1;
            for (int yy = Math.min(below, y); yy <= y; yy++)
                set(w, ox, oy, oz, x, yy, sz * LEG_Z, x % 6 == 0 && yy == y ? LOOK.lamp() : LOOK.dark());
        }
    }

    /** A side girder 3 wide and 3 deep under the cable, with a cyan line and lamps on top. */
    private static void girder(World w, int ox, int oy, int oz, int sz) {
        for (int x = -GIRDER_X; x <= GIRDER_X; x++)
            for (int z = LEG_Z - 1; z <= LEG_Z + 1; z++)
                for (int y = -3; y <= -1; y++) {
                    Material m = y == -1 ? (z == LEG_Z ? (x % 6 == 0 ? LOOK.lamp() : LOOK.stripe()) : LOOK.smooth())
                            : y == -3 ? LOOK.dark() : LOOK.brick();
                    set(w, ox, oy, oz, x, y, sz * z, m);
                }
    }

    /** A core sphere below the gap, a lamp ring over it and two struts up to the girders. */
    private static void core(World w, int ox, int oy, int oz) {
        for (int x = -6; x <= 6; x++)
            for (int y = -6; y <= 6; y++)
                for (int z = -6; z <= 6; z++) {
                    double d = Math.sqrt(x * x + y * y + z * z);
                    if (d <= 5.0 && d > 3.7)
                        set(w, ox, oy, oz, x, CORE_Y + y, z, ((x + y + z) & 1) != 0 ? LOOK.lamp() : Material.CYAN_STAINED_GLASS);
                }
        for (int x = -9; x <= 9; x++)
            for (int z = -9; z <= 9; z++) {
                double d = Math.hypot(x, z);
                if (d >= 7.5 && d <= 9.01)
                    set(w, ox, oy, oz, x, -18, z, Math.floorMod(x + z, 4) == 0 ? LOOK.lamp() : LOOK.tile());
            }
        for (int sz = -1; sz <= 1; sz += 2) {
            for (int z = 10; z < LEG_Z; z++) set(w, ox, oy, oz, 0, -18, sz * z, LOOK.brick());
            for (int y = -18; y <= -4; y++) set(w, ox, oy, oz, 0, y, sz * LEG_Z, LOOK.brick());
        }
    }

    /** Sets a block relative to the origin, except where BridgeGorge.keepOut keeps the field clear. */
    private static void set(World w, int ox, int oy, int oz, int x, int y, int z, Material m) {
        if (BridgeGorge.keepOut(x, y, z)) return;
        BridgeField.set(w, ox + x, oy + y, oz + z, m);
    }
}
