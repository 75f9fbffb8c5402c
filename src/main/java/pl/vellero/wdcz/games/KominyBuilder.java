/*
 * Builds the kominy arena on the DuelsField.MACE base and bundles its camera and crowd setup into
 * SPEC. The block at each floor position comes from the pure functions floor(), rim() and apron().
 * build() and field() share these functions and the features()/lights() passes, so both produce
 * the same floor pattern. build() also encloses the field and adds the stands, towers, dome and
 * glowing strips. field() covers only the floor, features and lights, with bounds taken from the
 * field radii. crowdSpots() seats are set on the stand tiers that build() places, so the two loops
 * must change together.
 */
package pl.vellero.wdcz.games;

import java.util.List;

import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;

/** "Kominy" — copper-and-gold arena on the DuelsField.MACE base: gold grid lines on a copper /
 *  cut-copper mosaic floor, magma-flecked blackstone rim, copper towers and a domed centrepiece. */
final class KominyBuilder {
    static final int VERSION = 2;
    private KominyBuilder() {}

    /**
     * Each pair is an x, z offset; build() raises one tower at each of these four corner points.
     */
    static final int[][] TOWERS = {{-44, -20}, {44, -20}, {-44, 20}, {44, 20}};

    private static final Material COPPER = Material.WAXED_COPPER_BLOCK,
        CUT = Material.WAXED_CUT_COPPER, WORN = Material.WAXED_EXPOSED_COPPER,
        GOLD = Material.GOLD_BLOCK, MAGMA = Material.MAGMA_BLOCK, DARK = Material.POLISHED_BLACKSTONE,
        BASALT = Material.SMOOTH_BASALT, DECK = Material.SMOOTH_STONE, IRON = Material.IRON_BLOCK,
        STEEL = Material.GRAY_CONCRETE, MOLTEN = Material.SHROOMLIGHT, GLASS = Material.ORANGE_STAINED_GLASS;

    static final KitArenaShow.Look LOOK = new KitArenaShow.Look("kominy", "solaris",
        DuelsFx.Theme.SOLARIS, TextColor.color(0xFBBF24),
        List.of(
            new KitArenaShow.Shot(new double[]{-30, 4, -24}, new double[]{-20, 5, -22}, new double[]{0, 30, -46}, 50),
            new KitArenaShow.Shot(new double[]{0, 5, 8}, new double[]{0, 8, 4}, new double[]{0, 40, -60}, 35),
            new KitArenaShow.Shot(new double[]{0, 17, 14}, new double[]{0, 16.5, 13}, new double[]{0, 1.5, 0}, 50)),
        new KitArenaShow.Shot(new double[]{-4, 5, 6}, new double[]{-3, 6, 8}, new double[]{0, 40, -60}, 44),
        List.of(new KitArenaShow.Disc(new double[]{0, 54, -88}, 26, 22, SolarisShow::band, GLASS, 31)),
        null, new double[]{16, 64, -24}, Particle.ASH);

    static final KitArena.Spec SPEC = new KitArena.Spec(VERSION, KominyBuilder::build, KominyBuilder::field,
        KominyBuilder::crowdSpots, 19, "ember",
        ctx -> new KitArenaShow(ctx, LOOK), 51, 58, 2, 56);

    private static Material floor(int x, int z) {
        // Java's % gives 0 for negative multiples too, so the gold lines also run at -12, -24 and
        // so on. Example: (12, 5) is gold, (3, 4) is copper because 7 is odd, and (3, 5) is cut
        // copper.
        if (x % 12 == 0 || z % 12 == 0) return GOLD;
        return ((x + z) & 1) != 0 ? COPPER : CUT;
    }
    /**
     * floorMod keeps the result in 0..4 even for negative coordinates. For example, x = 0, z = 5
     * gives 15 mod 5 = 0, so that block is magma.
     */
    private static Material rim(int x, int z) { return Math.floorMod(x * 7 + z * 3, 5) == 0 ? MAGMA : DARK; }
    private static Material apron(int x, int z, double e) {
        if (e < 1.6) return ((x + z) & 1) != 0 ? BASALT : DARK;
        // x & 3 picks every fourth column, including negative x, since & works on the
        // two's-complement bits.
        return (x & 3) == 0 ? WORN : BASALT;
    }

    private static void features(World w, int ox, int oy, int oz) {
        KitFields.mace(w, ox, oy, oz,
            (dx, dy, dz, end) -> end ? GOLD
                : dy == 4 && ((dx == 0) != (dz == 0)) ? MAGMA : dy % 3 == 1 ? COPPER : WORN,  // magma seams on the cardinal ribs
            (dx, dy, dz, side) -> side ? DECK : dz != 0 && dy == 2 ? MAGMA : DARK,
            (dx, dy, dz, side) -> side ? IRON : STEEL);
    }

    static void field(World w, int ox, int oy, int oz) {
        DuelsField f = DuelsField.MACE;
        // The floor bounds reach three blocks past the field radii on each side.
        new KitCanvas(w, ox, oy, oz).floor(f, (x, z, i) -> floor(x, z), (x, z, i) -> rim(x, z), null,
            KominyBuilder::apron, -f.rx() - 3, f.rx() + 3, -f.rz() - 3, f.rz() + 3, f.rx() * 1.08 + 1.0, f.rz() * 1.08 + 1.0);
        features(w, ox, oy, oz);
        KitFields.lights(w, ox, oy, oz, DuelsField.MACE);
    }

    static void build(World w, int ox, int oy, int oz) {
        DuelsField f = DuelsField.MACE;
        // The enclosure is placed before the floor, so the floor blocks are written over whatever
        // it leaves at those positions.
        f.enclose(w, ox, oy, oz);
        new KitCanvas(w, ox, oy, oz).floor(f, (x, z, i) -> floor(x, z), (x, z, i) -> rim(x, z), null,
            KominyBuilder::apron, -40, 40, -31, 31, 40, 31);
        features(w, ox, oy, oz);
        KitFields.lights(w, ox, oy, oz, DuelsField.MACE);
        // This canvas is raised one block, so y = -1 on m is world height oy.
        KitCanvas m = new KitCanvas(w, ox, oy + 1, oz);
        // glowing strip along the north edge
        for (int x = -36; x <= 36; x++) for (int z : new int[]{-27, -28})
            m.set(x, -1, z, MOLTEN);
        // three stepped stands along the south side
        for (int x = -26; x <= 26; x++) for (int k = 0; k < 3; k++) {
            // Tier tops are at by = 1, 4 and 7. Each tier is two rows deep (z 30–31, 32–33,
            // 34–35), with a copper front edge, a deck behind it and worn copper filled down to y
            // = -1.
            int by = 1 + k * 3;
            for (int z = 30 + k * 2; z <= 31 + k * 2; z++) {
                for (int y = -1; y <= by; y++)
                    m.set(x, y, z, y == by ? (z == 30 + k * 2 ? COPPER : DECK) : WORN);
            }
        }
        // glass front, back wall with a window band, and roof over the stands
        for (int x = -26; x <= 26; x++) {
            for (int y = 0; y <= 9; y++) m.set(x, y, 29, y == 0 ? WORN : GLASS);
            for (int y = -1; y <= 20; y++) {
                // The window band covers y 12–16, but every x divisible by 5 stays solid, leaving
                // copper or worn columns between the panes.
                m.set(x, y, 37, y >= 12 && y <= 16 && x % 5 != 0 ? GLASS : (y % 5 == 0 ? COPPER : WORN));
            }
            for (int z = 29; z <= 37; z++) m.set(x, 20, z, z == 29 ? GOLD : COPPER);
        }
        for (int[] t : TOWERS) {
            m.tower(t[0], t[1], 6.0, 50, (dx, y, dz) -> {
                double a = Math.atan2(dz, dx) * 4.0 / Math.PI;   // angle in eighths of a turn
                // Magma appears where y mod 8 is 3 or 4 and the angle is within 0.2 eighths of a
                // whole eighth, giving eight short vertical seams 45° apart on each band.
                if (Math.floorMod(y, 8) >= 3 && Math.floorMod(y, 8) <= 4 && Math.abs(a - Math.round(a)) < 0.2) return MAGMA;
                return Math.floorMod(y, 8) == 0 ? COPPER : WORN;
            }, GOLD);
        }
        // domed centrepiece to the north with a glowing ring beneath it
        m.sphere(0, 34, -46, 11, 1.4,
            (dx, dy, dz) -> dy == 0 ? GOLD : dy % 3 == 0 ? COPPER : WORN, (dx, dy, dz) -> dy <= 0 ? GOLD : null);
        // The ring sits at y 33, one block below the dome centre at y 34.
        m.ring(0, 33, -46, 0, 9.6, (dx, y, dz) -> MOLTEN);
        // support pillars either side of the dome
        for (int sx : new int[]{-12, 12}) {
            for (int y = -1; y <= 33; y++) {
                // Each pillar is two blocks wide (x -12 and -11, then 12 and 13) and has a gold
                // band every sixth level.
                for (int k = 0; k < 2; k++) m.set(sx + k, y, -46, y % 6 == 0 ? GOLD : WORN);
            }
        }
        // A molten column runs from the floor up to the ring height at z = -35. The strip below
        // continues it along the floor to z = -28, where it meets the north-edge strip.
        for (int y = -1; y <= 33; y++) m.set(0, y, -35, MOLTEN);
        for (int z = -35; z <= -28; z++) m.set(0, -1, z, MOLTEN);
    }

    static List<Spot> crowdSpots() {
        KitCanvas.Seats s = new KitCanvas.Seats();
        for (int x = -26; x <= 26; x++) {
            for (int k = 0; k < 3; k++) {
                // z = 31 + 2k is the back row of stand tier k, and by uses the same 1 + 3k as
                // build(). Each candidate is kept only if KitCanvas.hash is below 0.45.
                int by = 1 + k * 3, z = 31 + k * 2;
                if (KitCanvas.hash(x * 5 + k, z) < 0.45) s.add(x, by + 2, z);
            }
        }
        return s.list;
    }
}
