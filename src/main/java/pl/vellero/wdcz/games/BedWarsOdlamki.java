/*
 * Places the blocks of one BedWars arena into a World around the origin (ox, oy, oz). build runs
 * the four base stations, then for each slot k from 0 to 3 a diamond shard, a relay shard and an
 * axis shard, then the centre island, and finally calls BedWarsScenery.shards and
 * BedWarsOrbita.walls. Geometry comes from BedWarsLayout.ODLAMKI, whose Frames map local (a, p)
 * coordinates to world offsets for each base or slot. Materials come from the shared LOOK palette.
 * Every block goes through BedWarsOrbita.set, so the order of calls is the order in which cells
 * are written. One shard routine draws the face, the narrowing hull and the tip of each floating
 * island.
 */
package pl.vellero.wdcz.games;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;

/**
 * Odłamki (shards): cztery stacje baz, odłamki z diamentami, przekaźniki i odłamki na osiach
 * oraz wyspa środkowa z rdzeniem i zaćmieniem pod spodem.
 */
final class BedWarsOdlamki {
    private BedWarsOdlamki() {}

    static final int VERSION = 4;
    /**
     * Built from VERSION, so changing VERSION also changes ID; with VERSION 4 it ends in "v4".
     */
    static final String ID = "bedwars-odlamki:v" + VERSION;

    private static final BedWarsLayout LAYOUT = BedWarsLayout.ODLAMKI;
    private static final BedWarsOrbita.Look LOOK = BedWarsScenery.ODLAMKI;

    private static final Material CALCITE = LOOK.tile();
    private static final Material BRICK = LOOK.brick();
    private static final Material SMOOTH = LOOK.smooth();
    private static final Material STRIPE = LOOK.stripe();
    private static final Material LAMP = LOOK.lamp();
    private static final Material GLASS = LOOK.glass();
    private static final Material CHISEL = LOOK.chisel();
    private static final Material STAIRS = LOOK.stairs();
    private static final Material AMETHYST = Material.AMETHYST_BLOCK;
    private static final Material CRYING = Material.CRYING_OBSIDIAN;

    /** Kolumna pionowej orbity stacji oraz zakres schodków na wyspę środkową. */
    static final int ECLIPSE_A = 17;
    /**
     * stairsUp reads these: u runs over three columns, 6 to 8, and v over five rows, 0 to STAIR_V.
     */
    static final int STAIR_U0 = 6, STAIR_U1 = 8, STAIR_V = 4;

    static void build(World w, int ox, int oy, int oz) {
        // Stations are indexed 1 to 4, and that index also picks the team colour; shard slots
        // below use 0 to 3.
        for (int i = 1; i <= 4; i++) station(w, ox, oy, oz, i);
        // The first two extras are taken as relay and axis, so their order in LAYOUT.extras
        // decides which shape gets which builder.
        BedWarsLayout.Extra relay = LAYOUT.extras.get(0);
        BedWarsLayout.Extra axis  = LAYOUT.extras.get(1);
        for (int k = 0; k < 4; k++) {
            diamondShard(w, ox, oy, oz, k);
            relay(w, ox, oy, oz, relay, k);
            axisShard(w, ox, oy, oz, axis, k);
        }
        center(w, ox, oy, oz);
        BedWarsScenery.shards(w, ox, oy, oz);
        BedWarsOrbita.walls(w, ox, oy, oz);
    }

    /** Spoina: pole nad powierzchnią, które sąsiaduje z polem zapadniętym. */
    private static boolean seam(int a, int b) {
        // Only the four direct neighbours are checked, so a raised cell touching a sunk cell only
        // at a corner is not a seam.
        return !BedWarsLayout.odlamkiSunk(a, b) && (
                BedWarsLayout.odlamkiSunk(a - 1, b) || BedWarsLayout.odlamkiSunk(a + 1, b)
                        || BedWarsLayout.odlamkiSunk(a, b - 1) || BedWarsLayout.odlamkiSunk(a, b + 1));
    }

    private static void station(World w, int ox, int oy, int oz, int i) {
        BedWarsLayout.Frame f = LAYOUT.base(i);
        Material team = ArenaBuilder.bwColor(i, "CONCRETE");

        // The checks run in priority order: team colour on edges and chevrons wins over crying
        // obsidian on seams and cracks, which wins over the lattice pattern.
        BedWarsStation.floor(w, ox, oy, oz, LAYOUT, i, LOOK, (a, b, edge) -> {
            if (edge || BedWarsOrbita.chevron(a, b)) return team;
            if (seam(a, b) || BedWarsLayout.odlamkiCrack(a, b)) return CRYING;
            int u = Math.floorMod(a + 2 * b, 7), v = Math.floorMod(a - 2 * b, 7);
            if (u == 0 && v == 0 && a < 5) return LAMP;
            if (u == 0 || v == 0) return STRIPE;
            return Math.floorMod(Math.floorDiv(a + 2 * b, 7) + Math.floorDiv(a - 2 * b, 7), 2) == 1 ? BRICK : SMOOTH;
        }, BedWarsLayout::odlamkiSunk);

        int deck = oy + 2;
        BedWarsStation.fittings(w, ox, oz, deck, f, i, LOOK);

        // Pionowa orbita: obsydianowy rdzeń, pierścień lamp i szklane promienie.
        int ea = ECLIPSE_A, ey = deck + 8;
        // This is a vertical disc in the plane at a = ECLIPSE_A, with the second frame coordinate
        // as horizontal and its centre at ey = deck+8. Within radius 3.5 it is obsidian and up to
        // 4.6 it is a lamp ring; beyond that only the glass spokes are placed.
        for (int a = -9; a <= 9; a++) {
            for (int y = deck + 1; y <= deck + 17; y++) {
                double r = Math.hypot(a, y - ey);
                double ang = Math.atan2(y - ey, a);
                Material m = null;
                if (r <= 3.5) m = Material.OBSIDIAN;
                else if (r <= 4.6) m = LAMP;
                else {
                    // Spokes are centred halfway between the axes, at 22.5°, 67.5° and so on.
                    // Example: at 22.5° the value ang/(π/4) is 0.5, which rounds to spoke 0, so
                    // around is 22.5°. A cell is glass within 0.6 blocks of that ray, out to
                    // 4.6+3.8 for even spokes or 4.6+2.2 for odd ones.
                    long spoke = Math.round(ang / (Math.PI / 4) - 0.5);
                    double around = (spoke + 0.5) * (Math.PI / 4);
                    if (r * Math.abs(Math.sin(ang - around)) < 0.6
                            && r < 4.6 + (Math.floorMod(spoke, 2) == 1 ? 2.2 : 3.8)) m = GLASS;
                }
                if (m != null) BedWarsOrbita.set(w, ox + f.x(ea, a), y, oz + f.z(ea, a), m);
            }
        }
        // These are written after the disc, in the same plane two columns each side of its centre,
        // in the three levels just above the deck.
        for (int a : new int[]{-2, 2})
            for (int y = deck + 1; y <= deck + 3; y++) BedWarsOrbita.set(w, ox + f.x(ea, a), y, oz + f.z(ea, a), Material.END_ROD);

        tower(w, ox, oy, oz, f, deck);
        crystal(w, ox, oz, f, 16, 8, deck + 1, 3);
        crystal(w, ox, oz, f, 8, -11, deck + 1, 2);

        // Fundament pod stacją: najgłębszy blisko środka, z ametystem na dnie głębokich słupów.
        for (int a = -16; a <= 19; a++)
            for (int p = -16; p <= 16; p++) {
                // The loop box is wider than the base; inBase limits the foundation to base cells.
                if (!LAYOUT.inBase(a, p)) continue;
                double rc = Math.hypot(a - 3, p);
                // The depth falls off with distance rc from (3,0), where h is the hash term. At
                // (3,0) the depth is round(15+3h). At rc ≥ 17 the power term is zero and the depth
                // is round(2+3h).
                int depth = (int) Math.round(2 + 13 * Math.pow(Math.max(0, 1 - rc / 17), 1.2)
                        + 3 * BridgeGorge.hash(1401, a, p));
                // Columns start one block lower under sunk cells, because those cells sit one
                // level lower.
                int top = oy - (BedWarsLayout.odlamkiSunk(a, p) ? 3 : 2);
                for (int d = 0; d < depth; d++) {
                    // Only columns deeper than 6 get amethyst at the bottom. Otherwise a high hash
                    // gives crying obsidian, and each fourth layer (d = 3, 7, …) is a stripe.
                    Material m = d == depth - 1 && depth > 6 ? AMETHYST
                            : BridgeGorge.hash(1403 + d, a, p) > 0.94 ? CRYING
                            : d % 4 == 3 ? STRIPE : SMOOTH;
                    BedWarsOrbita.set(w, ox + f.x(a, p), top - d, oz + f.z(a, p), m);
                }
            }

        BedWarsStation.dock(w, ox, oy, oz, f, 19, LOOK, STRIPE, a -> BedWarsScenery.broken(i, a));
    }

    private static void tower(World w, int ox, int oy, int oz, BedWarsLayout.Frame f, int deck) {
        // The shaft fills y from deck+1 (oy+3) to top-1 (oy+9), which is seven layers of a
        // Manhattan-radius-2 diamond centred at (12,-8).
        int ba = 12, bp = -8, top = oy + 10;
        for (int y = deck + 1; y < top; y++)
            for (int da = -2; da <= 2; da++)
                for (int dp = -2; dp <= 2; dp++) {
                    int d = Math.abs(da) + Math.abs(dp);
                    if (d > 2) continue;
                    // The outer ring is glass except at (da,dp) = (-2,0), which is amethyst; that
                    // cell is next to the ladder column at a = ba-3.
                    Material m = d == 0 ? LAMP : d == 2 && (da != -2 || dp != 0) ? GLASS : AMETHYST;
                    BedWarsOrbita.set(w, ox + f.x(ba + da, bp + dp), y, oz + f.z(ba + da, bp + dp), m);
                }
        for (int da = -3; da <= 3; da++)
            for (int dp = -3; dp <= 3; dp++) {
                int d = Math.abs(da) + Math.abs(dp);
                // The cap has Manhattan radius 3, but the cell at da=-3, dp=0 is left out, because
                // the ladder runs up through it to top.
                if (d > 3 || (da == -3 && dp == 0)) continue;
                BedWarsOrbita.set(w, ox + f.x(ba + da, bp + dp), top, oz + f.z(ba + da, bp + dp),
                        d == 3 ? STRIPE : d == 0 ? LAMP : CALCITE);
            }
        BedWarsStation.ladder(w, ox, oz, f, ba - 3, bp, deck + 1, top);

        int tipTop = top + 9;
        double lean = 2.5;
        for (int y = top + 1; y <= tipTop; y++) {
            // h goes from 0 to 1 over nine levels, so r shrinks from 1.9 to 0.3 and drift grows to
            // round(2.5) = 3 toward negative p. Example: at top+1 only d ≤ 1 fits; d=1 exceeds r-1
            // = 0.9, so it is glass around the core.
            double h = (y - top - 1) / 8.0, r = 1.6 * (1 - h) + 0.3;
            int drift = (int) Math.round(h * lean);
            for (int da = -2; da <= 2; da++)
                for (int dp = -2; dp <= 2; dp++) {
                    int d = Math.abs(da) + Math.abs(dp);
                    if (d > r) continue;
                    Material m = d == 0 ? (Math.floorMod(y - oy, 4) == 0 ? LAMP : AMETHYST)
                            : d > r - 1 ? GLASS : AMETHYST;
                    BedWarsOrbita.set(w, ox + f.x(ba + da, bp - drift + dp), y, oz + f.z(ba + da, bp - drift + dp), m);
                }
        }
        // -11 is bp minus the final drift of 3, so the tip sits right above the last, most shifted
        // core block.
        BedWarsStation.crystalTip(w, ox + f.x(ba, -11), tipTop + 1, oz + f.z(ba, -11));
    }

    /**
     * Stacks h amethyst blocks from y = from and puts a crystal tip on top, at from+h.
     */
    private static void crystal(World w, int ox, int oz, BedWarsLayout.Frame f, int a, int b, int from, int h) {
        int x = ox + f.x(a, b), z = oz + f.z(a, b);
        for (int y = from; y < from + h; y++) BedWarsOrbita.set(w, x, y, z, AMETHYST);
        BedWarsStation.crystalTip(w, x, from + h, z);
    }

    /** Materiał górnej tafli odłamka dla pola (a, b); edge oznacza pole na obrzeżu. */
    private interface Face { Material at(int a, int b, boolean edge); }

    private static Material shardTop(int a, int b, boolean edge) {
        // Rim cells get calcite; inside, the colour alternates by the parity of a+b.
        return edge ? CALCITE : Math.floorMod(a + b, 2) == 0 ? BRICK : SMOOTH;
    }

    /**
     * Odłamek: płaska tafla, pod nią kadłub zwężający się z każdą warstwą w dół
     * i pojedynczy blok grotu pod środkiem.
     */
    private static void shard(World w, int ox, int oz, BedWarsLayout.Frame f, int top, int far,
                              BedWarsLayout.Shape shape, Face face, int fang,
                              Hull hull, Material tip) {
        // A cell counts as an edge when any of its four neighbours lies outside the shape. Each
        // face cell also gets a smooth block directly below it.
        for (int a = -far; a <= far; a++)
            for (int b = -far; b <= far; b++)
                if (shape.in(a, b)) {
                    boolean edge = !shape.in(a + 1, b) || !shape.in(a - 1, b)
                            || !shape.in(a, b + 1) || !shape.in(a, b - 1);
                    BedWarsOrbita.set(w, ox + f.x(a, b), top, oz + f.z(a, b), face.at(a, b, edge));
                    BedWarsOrbita.set(w, ox + f.x(a, b), top - 1, oz + f.z(a, b), SMOOTH);
                }
        for (int d = 1; d <= fang; d++) {
            // Layer d tests the shape at (a/s, b/s), so its footprint is the face scaled by s = 1
            // - d/(fang+2). Example: with fang 7, layer 1 keeps 8/9 of the size and layer 7 keeps
            // 2/9.
            double s = 1 - d / (fang + 2.0);
            for (int a = -far; a <= far; a++)
                for (int b = -far; b <= far; b++) {
                    if (!shape.in(a / s, b / s)) continue;
                    BedWarsOrbita.set(w, ox + f.x(a, b), top - 1 - d, oz + f.z(a, b), hull.at(a, b, d));
                }
        }
        // top-fang-2 is one block below the last hull layer (top-1-fang).
        BedWarsOrbita.set(w, ox + f.cx(), top - fang - 2, oz + f.cz(), tip);
    }

    private interface Hull { Material at(int a, int b, int d); }

    private static void diamondShard(World w, int ox, int oy, int oz, int k) {
        BedWarsLayout.Frame f = LAYOUT.diamond(k);
        int top = oy + LAYOUT.diamondY;
        // The hull seed shifts a by d*5, so the crying pattern changes from layer to layer; every
        // third layer is a stripe.
        shard(w, ox, oz, f, top, LAYOUT.diamondR, LAYOUT::inDiamond,
                BedWarsOdlamki::shardTop, 7,
                (a, b, d) -> BridgeGorge.hash(1411, a + d * 5, b) > 0.9 ? CRYING
                        : d % 3 == 0 ? STRIPE : CALCITE, AMETHYST);
        // This overwrites the face's central 3×3 cells: a diamond block in the middle with a
        // chiselled ring around it.
        for (int a = -1; a <= 1; a++)
            for (int b = -1; b <= 1; b++)
                BedWarsOrbita.set(w, ox + f.x(a, b), top, oz + f.z(a, b),
                        a == 0 && b == 0 ? Material.DIAMOND_BLOCK : CHISEL);
        // The tip is at top-9, so this lamp hangs one block below it.
        BedWarsOrbita.set(w, ox + f.cx(), top - 10, oz + f.cz(), LAMP);
    }

    private static void relay(World w, int ox, int oy, int oz, BedWarsLayout.Extra e, int k) {
        BedWarsLayout.Frame f = e.frame(k);
        int top = oy + e.y();
        // The relay is a 5-layer shard with a lamp tip, plus a chisel block, iron bars and an end
        // rod stacked on the face centre.
        shard(w, ox, oz, f, top, e.r(), e.shape(),
                BedWarsOdlamki::shardTop, 5, (a, b, d) -> d == 2 ? STRIPE : CALCITE, LAMP);
        BedWarsOrbita.set(w, ox + f.cx(), top + 1, oz + f.cz(), CHISEL);
        BedWarsOrbita.set(w, ox + f.cx(), top + 2, oz + f.cz(), Material.IRON_BARS);
        BedWarsOrbita.set(w, ox + f.cx(), top + 3, oz + f.cz(), Material.END_ROD);
    }

    private static void axisShard(World w, int ox, int oy, int oz, BedWarsLayout.Extra e, int k) {
        // The axis shard is 4 layers deep with a lamp at the face centre; hull layer 2 is a stripe
        // and the rest is amethyst.
        shard(w, ox, oz, e.frame(k), oy + e.y(), e.r(), e.shape(),
                (a, b, edge) -> edge ? CALCITE : a == 0 && b == 0 ? LAMP : BRICK, 4,
                (a, b, d) -> d == 2 ? STRIPE : AMETHYST, LAMP);
    }

    private static void center(World w, int ox, int oy, int oz) {
        int far = LAYOUT.centerR, y0 = oy + LAYOUT.centerY, core = oy + LAYOUT.coreY;
        for (int x = -far; x <= far; x++)
            for (int z = -far; z <= far; z++) {
                if (!BedWarsLayout.odlamkiShards(x, z)) continue;
                // Gap cells get no face; crying obsidian and smooth go two and three blocks below
                // the deck level y0.
                if (BedWarsLayout.odlamkiGap(x, z)) {
                    BedWarsOrbita.set(w, ox + x, y0 - 2, oz + z, CRYING);
                    BedWarsOrbita.set(w, ox + x, y0 - 3, oz + z, SMOOTH);
                    continue;
                }
                // The edge test uses inCenter, not odlamkiShards.
                boolean edge = !LAYOUT.inCenter(x + 1, z) || !LAYOUT.inCenter(x - 1, z)
                        || !LAYOUT.inCenter(x, z + 1) || !LAYOUT.inCenter(x, z - 1);
                Material m = edge ? BridgeGorge.hash(1421, x, z) > 0.8 ? LAMP : STRIPE
                        : BridgeGorge.hash(1423, x, z) > 0.93 ? CRYING : Math.floorMod(x + z, 2) == 0 ? BRICK : SMOOTH;
                BedWarsOrbita.set(w, ox + x, y0, oz + z, m);
                BedWarsOrbita.set(w, ox + x, y0 - 1, oz + z, SMOOTH);
            }

        int depth = 9;
        // The hull is shaped by inCenter scaled by s = 1 - d/11, over nine layers from y0-2 down
        // to y0-10, and it does not check odlamkiGap.
        for (int d = 1; d <= depth; d++) {
            double s = 1 - d / (depth + 2.0);
            for (int x = -far; x <= far; x++)
                for (int z = -far; z <= far; z++) {
                    if (!LAYOUT.inCenter(x / s, z / s)) continue;
                    BedWarsOrbita.set(w, ox + x, y0 - 1 - d, oz + z,
                            BridgeGorge.hash(1425 + d, x, z) > 0.9 ? CRYING : d % 4 == 0 ? STRIPE : CALCITE);
                }
        }
        for (int y = y0 - 16; y < core; y++) {
            // At y0-2 and above the scale is 1. Below that it shrinks by 1/18 per block, so at the
            // bottom level y0-16 it is 4/18.
            double s = y >= y0 - 2 ? 1.0 : 1 - (y0 - 2 - y) / 18.0;
            for (int x = -6; x <= 6; x++)
                for (int z = -6; z <= 6; z++) {
                    double r = Math.hypot(x, z);
                    // |sin 3θ| gives six bulges around the column; at scale 1 the radius ranges
                    // from 5.06 to 5.72, which fits the -6..6 loop.
                    if (r > s * 5.5 * (0.92 + 0.12 * Math.abs(Math.sin(3 * Math.atan2(z, x))))) continue;
                    BedWarsOrbita.set(w, ox + x, y, oz + z, BridgeGorge.hash(1431 + (y - oy), x, z) > 0.93 ? CRYING
                            : Math.floorMod(y - oy, 4) == 0 ? STRIPE : AMETHYST);
                }
        }
        BedWarsOrbita.coreRing(w, ox, core, oz, STRIPE, LAMP, SMOOTH, SMOOTH);
        // The cells with hypot < 2.4 form the 5×5 square minus its four corners, which is 21
        // cells; the centre is skipped, leaving 20 obsidian blocks around it.
        for (int x = -2; x <= 2; x++)
            for (int z = -2; z <= 2; z++)
                if ((x != 0 || z != 0) && Math.hypot(x, z) < 2.4) BedWarsOrbita.set(w, ox + x, core, oz + z, Material.OBSIDIAN);

        for (int k = 0; k < 4; k++) stairsUp(w, ox, oz, y0, k);
        // Two crystals stand at radius 12 for each k, at ±0.45 rad from the axis. Example: for k=0
        // they land at (11,5) and (11,-5).
        for (int k = 0; k < 4; k++)
            for (double off : new double[]{-0.45, 0.45}) {
                double a = k * Math.PI / 2 + off;
                int x = (int) Math.round(12 * Math.cos(a)), z = (int) Math.round(12 * Math.sin(a));
                for (int y = y0 + 1; y <= y0 + 2; y++) BedWarsOrbita.set(w, ox + x, y, oz + z, AMETHYST);
                BedWarsStation.crystalTip(w, ox + x, y0 + 3, oz + z);
            }

        // y0-17 is one block below the bottom of the pillar.
        BedWarsScenery.eclipse(w, ox, oy, oz, y0 - 17);
    }

    private static void stairsUp(World w, int ox, int oz, int y0, int k) {
        // up is the (0,-1) direction turned by the same k as the stair cells, so the stair blocks
        // face the v=0 landing.
        int[] up = BedWarsLayout.turn(0, -1, k);
        BlockFace facing = BedWarsOrbita.face(up[0], up[1]);

        for (int u = STAIR_U0; u <= STAIR_U1; u++)
            for (int v = 0; v <= STAIR_V; v++) {
                // min(5-v, 4) gives tops of +4 at v=0 and v=1, then +3, +2 and +1. The flight
                // steps down toward the deck at v=4.
                int top = y0 + Math.min(5 - v, 4);
                int[] c = BedWarsLayout.turn(u, v, k);
                int x = ox + c[0], z = oz + c[1];
                for (int y = y0 - 1; y < top; y++)
                    BedWarsOrbita.set(w, x, y, z, u == STAIR_U1 && y > y0 ? BRICK : SMOOTH);
                // The v=0 row is a flat landing, with a lamp in the outer column (u = STAIR_U1)
                // and stripes in the others.
                if (v == 0) BedWarsOrbita.set(w, x, top, z, u == STAIR_U1 ? LAMP : STRIPE);
                else BedWarsOrbita.directional(w, x, top, z, STAIRS, facing);
            }
    }
}
