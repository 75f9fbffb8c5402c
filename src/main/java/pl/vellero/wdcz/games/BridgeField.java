/*
 * Builds the two mirrored halves of a race field around an origin (ox, oy, oz), placing blocks
 * straight into a Bukkit world. build() runs platform, walkway and gate once per side, with sign()
 * turning side 1 or 2 into a -x or +x mirror factor. close() then adds invisible light blocks and
 * a barrier box around the field. flare() repaints only the front face of one gate, so it expects
 * build() to have run first. All materials except team colours and glass come from a Look record.
 */
package pl.vellero.wdcz.games;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Levelled;

/** geometria pola wyścigu: platformy, kładki, bramy, światła i ściany */
final class BridgeField {
    private BridgeField() {}

    /** materiały wyglądu pola */
    record Look(Material tile, Material brick, Material smooth, Material dark,
                   Material stripe, Material lamp, Material bracket, Material post, Material rod) {}

    /**
     * Every x offset is multiplied by s, so one set of positive-x geometry serves both sides.
     */
    static void build(World w, int ox, int oy, int oz, Look look) {
        for (int side = 1; side <= 2; side++) {
            int s = sign(side);
            platform(w, ox, oy, oz, s, side, look);
            walkway(w, ox, oy, oz, s, look);
            gate(w, ox, oy, oz, s, side, look);
        }
    }

    /** zamyka pole: światła i ściany z barier */
    static void close(World w, int ox, int oy, int oz) {
        lights(w, ox, oy, oz);
        walls(w, ox, oy, oz);
    }

    /** sign(1)=-1 -> strona -x; sign(2)=+1 -> strona +x */
    static int sign(int side) { return side == 1 ? -1 : 1; }

    // ============================================================== pole
    // platforma drużyny
    static final int PLATFORM_INNER = 23;
    static final int PLATFORM_OUTER = 33;
    static final int PLATFORM_HALF_Z = 6;
    /**
     * The gate's front face is at x=43 and its back at 44; its centre is GATE_Y above oy, and the
     * rings reach out to a radius of GATE_R.
     */
    static final int GATE_X = 43;
    static final int GATE_Y = 6;
    static final int GATE_R = 17;
    private static final double GATE_HOLE = 14.4;
    /**
     * With depth 3 the goal pit spans x=31..33, ending at the platform's outer edge.
     */
    static final int GOAL_DEPTH = 3;
    // granice Y pola i budowania
    static final int FLOOR = -14, CEILING = 22, BUILD_MIN = -2, BUILD_MAX = 14;
    // połowa wymiarów pola (ściany z barier)
    final static int HALF_X = 36, HALF_Z = 9;

    /**
     * Matches the pit that platform() carves out; for example, x=32, z=-1 is inside the pit, while
     * x=30 is its front frame.
     */
    static boolean goalColumn(int x, int z) {
        return x >= PLATFORM_OUTER - GOAL_DEPTH + 1 && x <= PLATFORM_OUTER && Math.abs(z) <= 1;
    }

    private static final int[][] CHEVRONS = {{24, 4}, {27, 2}};

    static boolean chevron(int x, int z) {
        if (x > PLATFORM_INNER + 6) return false;
        // lead stays the same along a diagonal, so each chevron is a V of two-block-thick
        // diagonals pointing to +x. For example, x=26, z=2 gives lead 24 with |z|<=4, so it is
        // coloured.
        int lead = x - Math.abs(z);
        for (int[] c : CHEVRONS)
            if (Math.abs(z) <= c[1] && (lead == c[0] || lead == c[0] + 1)) return true;
        return false;
    }

    static Material deck(int x, int z, Material team, Look look) {
        if (chevron(x, z)) return team;
        // Tile lines run every third x (x=26, 29, 32) and at z divisible by 3, and bricks fill the
        // cells between them. The z%3 test also works for negative z, because Java gives -3%3 ==
        // 0.
        return (x - PLATFORM_INNER - 1) % 3 != 2 && z % 3 != 0 ? look.brick() : look.tile();
    }

    private static void platform(World w, int ox, int oy, int oz, int s, int side, Look look) {
        Material team   = ArenaBuilder.bwColor(side, "CONCRETE");
        Material TILE   = look.tile();
        Material BRICK  = look.brick();
        Material DARK   = look.dark();
        Material STRIPE = look.stripe();
        Material LAMP   = look.lamp();
        for (int x = PLATFORM_INNER; x <= PLATFORM_OUTER; x++)
            for (int z = -PLATFORM_HALF_Z; z <= PLATFORM_HALF_Z; z++) {
                boolean edge = x == PLATFORM_INNER || x == PLATFORM_OUTER || Math.abs(z) == PLATFORM_HALF_Z;
                // Lamps sit at x=24, 28, 32 and z in {-4, 0, 4}. They are checked before deck(),
                // so a lamp wins over a chevron, as at x=24, z=0.
                boolean lamp = (x - PLATFORM_INNER - 1) % 4 == 0 && z % 4 == 0;
                set(w, ox + s * x, oy,     oz + z, edge ? team : lamp ? LAMP : deck(x, z, team, look));
                set(w, ox + s * x, oy - 1, oz + z, edge ? TILE : BRICK);
                set(w, ox + s * x, oy - 2, oz + z, edge ? STRIPE : BRICK);
                set(w, ox + s * x, oy - 3, oz + z, edge ? TILE : DARK);
            }
        // This pass must follow the deck loop, because it overwrites the top three layers with air
        // and puts team glass over a lamp below them.
        for (int x = PLATFORM_OUTER - GOAL_DEPTH + 1; x <= PLATFORM_OUTER; x++)
            for (int z = -1; z <= 1; z++) {
                for (int y = -2; y <= 0; y++) set(w, ox + s * x, oy + y, oz + z, Material.AIR);
                set(w, ox + s * x, oy - 3, oz + z, ArenaBuilder.bwColor(side, "STAINED_GLASS"));
                set(w, ox + s * x, oy - 3 - 1, oz + z, LAMP);
            }
        // Frames the pit in team colour on three sides; the fourth side, x=33, is already the
        // platform's team-coloured edge.
        for (int z = -2; z <= 2; z++) set(w, ox + s * (PLATFORM_OUTER - GOAL_DEPTH), oy, oz + z, team);
        for (int x = PLATFORM_OUTER - GOAL_DEPTH + 1; x < PLATFORM_OUTER; x++)
            for (int z : new int[]{-2, 2}) set(w, ox + s * x, oy, oz + z, team);
    }

    private static void walkway(World w, int ox, int oy, int oz, int s, Look look) {
        Material TILE   = look.tile();
        Material SMOOTH = look.smooth();
        Material STRIPE = look.stripe();
        Material LAMP   = look.lamp();
        Material BRACKET = look.bracket();
        Material POST   = look.post();
        Material ROD    = look.rod();
        // The walkway covers x=37..42, so x=34..36 stays open between the platform and the
        // walkway.
        for (int x = PLATFORM_OUTER + 4; x < GATE_X; x++)
            for (int z = -3; z <= 3; z++) {
                boolean edge = Math.abs(z) == 3;
                set(w, ox + s * x, oy, oz + z, edge ? TILE : z == 0 ? (x % 2 == 0 ? LAMP : STRIPE) : SMOOTH);
                // The brackets hang under both edge rows, with their facing chosen by the sign of
                // z so that the two rows mirror each other.
                if (edge) shaped(w, ox + s * x, oy - 1, oz + z, BRACKET,
                        z < 0 ? BlockFace.SOUTH : BlockFace.NORTH, true);
            }
        // Posts with rods on top mark the four corners of the walkway, at x=37 and x=42.
        for (int x : new int[]{PLATFORM_OUTER + 4, GATE_X - 1})
            for (int z : new int[]{-3, 3}) {
                set(w, ox + s * x, oy + 1, oz + z, POST);
                directional(w, ox + s * x, oy + 2, oz + z, ROD, BlockFace.UP);
            }
    }

    static enum Ring { NONE, OUTER, BODY, RIM, DISC, CORE }

    /** część bramy według odległości od jej środka */
    static Ring ring(int dy, int dz) {
        // Distance bands: above 17 is nothing, (16,17] is OUTER, (15.2,16] is BODY, (14.4,15.2] is
        // RIM, (2.5,14.4] is DISC and 2.5 or less is CORE.
        double d = Math.hypot(dy, dz);
        if (d > GATE_R) return Ring.NONE;
        if (d > 16.0) return Ring.OUTER;
        if (d > 15.2) return Ring.BODY;
        if (d > GATE_HOLE)       return Ring.RIM;
        return d <= 2.5 ? Ring.CORE : Ring.DISC;
    }

    static boolean gateLamp(int dy, int dz) {
        // Sixteen points spaced π/8 apart on radius 15.6 are rounded to cells. k=0 gives (0,16)
        // and k=1 gives (6,14), distance 15.23. Both are in BODY, so the lamp tests in gate and
        // flare catch them.
        for (int k = 0; k < 16; k++) {
            double a = k * Math.PI / 8;
            if (dy == (int) Math.round(15.6 * Math.sin(a))
                    && dz == (int) Math.round(15.6 * Math.cos(a))) return true;
        }
        return false;
    }

    private static void gate(World w, int ox, int oy, int oz, int s, int side, Look look) {
        Material glass  = ArenaBuilder.bwColor(side, "STAINED_GLASS");
        Material TILE   = look.tile();
        Material SMOOTH = look.smooth();
        Material STRIPE = look.stripe();
        Material LAMP   = look.lamp();
        int front = ox + s * GATE_X, back = ox + s * (GATE_X + 1);
        for (int dy = -GATE_R; dy <= GATE_R; dy++)
            for (int dz = -GATE_R; dz <= GATE_R; dz++) {
                int y = oy + GATE_Y + dy, z = oz + dz;
                boolean lamp = gateLamp(dy, dz);
                // DISC and CORE leave the front face unset, so the hole shows the back glass; CORE
                // also adds a lamp one block further out.
                switch (ring(dy, dz)) {
                    case OUTER -> { set(w, front, y, z, TILE); set(w, back, y, z, TILE); }
                    case BODY  -> { set(w, front, y, z, lamp ? glass : SMOOTH);
                                     set(w, back, y, z, lamp ? LAMP : SMOOTH); }
                    case RIM   -> { set(w, front, y, z, lamp ? glass : SMOOTH);
                                     set(w, back, y, z, lamp ? LAMP : TILE); }
                    case DISC  -> set(w, back, y, z, glass);
                    case CORE  -> { set(w, back, y, z, glass);
                                     set(w, ox + s * (GATE_X + 2), y, z, LAMP); }
                    default    -> { }
                }
            }
        // Eight 3x3 studs centred on radius 16 go on the layers just outside the gate faces (front
        // - s and back + s). Cells that fall inside the hole are skipped, and corners past radius
        // 17 are still placed.
        for (int k = 0; k < 8; k++) {
            int cy = (int) Math.round(16.0 * Math.sin(k * Math.PI / 4));
            int cz = (int) Math.round(16.0 * Math.cos(k * Math.PI / 4));
            for (int dy = -1; dy <= 1; dy++)
                for (int dz = -1; dz <= 1; dz++) {
                    if (ring(cy + dy, cz + dz) == Ring.DISC || ring(cy + dy, cz + dz) == Ring.CORE) continue;
                    Material m = dy == 0 && dz == 0 ? STRIPE : TILE;
                    set(w, front - s, oy + GATE_Y + cy + dy, oz + cz + dz, m);
                    set(w, back + s, oy + GATE_Y + cy + dy, oz + cz + dz, m);
                }
        }
    }

    /** podświetla obręcz bramy danej strony (on) albo przywraca jej zwykły wygląd */
    static void flare(World w, int ox, int oy, int oz, int side, boolean on, Look look) {
        Material SMOOTH = look.smooth();
        Material LAMP   = look.lamp();
        int s = sign(side);
        Material glass = ArenaBuilder.bwColor(side, "STAINED_GLASS");
        int front = ox + s * GATE_X;
        for (int dy = -GATE_R; dy <= GATE_R; dy++)
            for (int dz = -GATE_R; dz <= GATE_R; dz++) {
                Ring part = ring(dy, dz);
                boolean lamp = gateLamp(dy, dz) && (part == Ring.BODY || part == Ring.RIM);
                // Turning the flare off restores the front face exactly as gate() drew it: glass
                // at lamp cells and smooth elsewhere on the RIM.
                if (part == Ring.RIM || lamp)
                    w.getBlockAt(front, oy + GATE_Y + dy, oz + dz)
                            .setType(on ? LAMP : lamp ? glass : SMOOTH, false);
            }
    }

    private static void lights(World w, int ox, int oy, int oz) {
        BlockData glow = Material.LIGHT.createBlockData();
        // The level is set only when the block data is Levelled; otherwise the default light data
        // is placed.
        if (glow instanceof Levelled lv) lv.setLevel(15);
        // światło pod środkiem pola
        for (int x = -20; x <= 20; x += 4)
            for (int z : new int[]{-5, 0, 5}) w.getBlockAt(ox + x, oy - 2 - 2, oz + z).setBlockData(glow, false);
        // światło wzdłuż ścian i nad granicą budowania
        for (int x = -32; x <= 32; x += 4)
            for (int z : new int[]{-8, 8}) w.getBlockAt(ox + x, oy + 2, oz + z).setBlockData(glow, false);
        for (int x = -32; x <= 32; x += 4)
            for (int z : new int[]{-4, 4}) w.getBlockAt(ox + x, oy + BUILD_MAX + 3, oz + z).setBlockData(glow, false);
    }

    private static void walls(World w, int ox, int oy, int oz) {
        // The side walls run from FLOOR to CEILING at z=±9 and x=±36; no floor is placed.
        for (int y = FLOOR; y <= CEILING; y++) {
            for (int x = -HALF_X; x <= HALF_X; x++) {
                set(w, ox + x, oy + y, oz - HALF_Z, Material.BARRIER);
                set(w, ox + x, oy + y, oz + HALF_Z, Material.BARRIER);
            }
            for (int z = -HALF_Z; z <= HALF_Z; z++) {
                set(w, ox - HALF_X, oy + y, oz + z, Material.BARRIER);
                set(w, ox + HALF_X, oy + y, oz + z, Material.BARRIER);
            }
        }
        // The ceiling fills the whole rectangle at CEILING and overlaps the top row of the walls.
        for (int x = -HALF_X; x <= HALF_X; x++)
            for (int z = -HALF_Z; z <= HALF_Z; z++) set(w, ox + x, oy + CEILING, oz + z, Material.BARRIER);
    }

    // ============================================================== narzędzia
    static void set(World w, int x, int y, int z, Material m) {
        // Passing false to setType skips physics updates, so blocks placed next to each other do
        // not disturb one another during the build.
        w.getBlockAt(x, y, z).setType(m, false);
    }

    static void shaped(World w, int x, int y, int z, Material m, BlockFace facing, boolean upper) {
        Block block = w.getBlockAt(x, y, z);
        block.setType(m, false);
        // The block data is read after setType so it belongs to the new material; the facing and
        // half are applied only when that material supports them.
        BlockData data = block.getBlockData();
        if (data instanceof Directional d && facing != null) d.setFacing(facing);
        if (data instanceof Bisected b) b.setHalf(upper ? Bisected.Half.TOP : Bisected.Half.BOTTOM);
        block.setBlockData(data, false);
    }

    static void directional(World w, int x, int y, int z, Material m, BlockFace facing) {
        Block block = w.getBlockAt(x, y, z);
        block.setType(m, false);
        // For materials that are not Directional, the block keeps its default data.
        if (block.getBlockData() instanceof Directional data) {
            data.setFacing(facing);
            block.setBlockData(data, false);
        }
    }
}
