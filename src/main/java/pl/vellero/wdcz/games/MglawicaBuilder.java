/*
 * Draws the Mgławica arena block by block through KitCanvas. depths() gives each column of an oval
 * island its underside depth. build() lays the field floor, rim and terrace on top, hangs the
 * visible part of the underside, adds edge pillars, then the shared features and lights, a
 * three-tier oval stand, a glass bridge and debris. field() redraws only the field surface and its
 * features. SPEC hands build, field, crowdSpots and features to KitArena together with the LOOK
 * show.
 */
package pl.vellero.wdcz.games;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;

/**
 * Arena Mgławicy: owalna wyspa z obsydianu zawieszona w pustce, z trybuną
 * kibiców za mostem ze szkła i gruzem wokół.
 */
final class MglawicaBuilder {

    private MglawicaBuilder() {}

    /** Wersja rysunku przekazywana do Spec. */
    static final int VERSION = 2;

    /** Półosie owalu wyspy i największa głębokość jej spodu. */
    static final int IX = 24 + 28, IZ = 20 + 20, DEEP = 30;

    private static final Material ROCK = Material.OBSIDIAN;
    private static final Material DARK = Material.POLISHED_BLACKSTONE;
    private static final Material BLACK = Material.BLACK_CONCRETE;
    private static final Material BASALT = Material.SMOOTH_BASALT;
    private static final Material TEAR = Material.CRYING_OBSIDIAN;
    private static final Material GEM = Material.AMETHYST_BLOCK;
    private static final Material BAND = Material.PURPLE_CONCRETE;
    private static final Material LAMP = Material.PEARLESCENT_FROGLIGHT;
    /** Most prowadzący do trybuny. */
    private static final Material BRIDGE = Material.PURPLE_STAINED_GLASS;

    static final KitArenaShow.Look LOOK = new KitArenaShow.Look(
            "mglawica", "eclipse",
            DuelsFx.Theme.ECLIPSE, TextColor.color(0xA78BFA),
            java.util.List.of(
                    new KitArenaShow.Shot(new double[]{-70, -20, -40}, new double[]{-56, 7, -30},
                            new double[]{0, 0, 0}, 50),
                    new KitArenaShow.Shot(new double[]{0, 5, -10}, new double[]{0, 7, -14},
                            new double[]{20, 52, 72}, 35),
                    new KitArenaShow.Shot(new double[]{0, 27, 30}, new double[]{0, 26, 28},
                            new double[]{0, 1.5, 0}, 50)),
            new KitArenaShow.Shot(new double[]{-6, 6, -8}, new double[]{-5, 7, -10},
                    new double[]{20, 52, 72}, 44),
            java.util.List.of(
                    new KitArenaShow.Disc(new double[]{20, 52, 72}, 20, 18, i -> BLACK, BRIDGE, 25)),
            null, new double[]{20, 52, 72}, Particle.REVERSE_PORTAL);

    static final KitArena.Spec SPEC = new KitArena.Spec(
            VERSION, MglawicaBuilder::build, MglawicaBuilder::field,
            MglawicaBuilder::crowdSpots, 13, "void",
            ctx -> new KitArenaShow(ctx, LOOK), 82, 82, 44, 54,
            MglawicaBuilder::features);

    /** Podłoga pola: pierścień lamp wokół środka, rzadkie ametysty, reszta w szachownicę. */
    private static Material floor(int x, int z) {
        double c = Math.hypot(x, z);
        if (c > 5 && c < 6.3) return LAMP;
        // Checked before the checkerboard, so a gem can replace either tile colour but never a
        // lamp in the ring; for example (5, 2) has c ≈ 5.39 and is always a lamp.
        if (KitCanvas.hash(x * 3, z * 5) < 0.05) return GEM;
        return ((x + z) & 1) != 0 ? DARK : ROCK;
    }

    private static Material rim(int x, int z) {
        // One diagonal in four lights up: (1, 3) sums to 4 and gives LAMP, while (1, 2) gives
        // TEAR.
        return ((x + z) & 3) == 0 ? LAMP : TEAR;
    }

    static void features(World w, int ox, int oy, int oz) {
        // build() and field() both call this, so the rebuilt field gets the same dressing as the
        // full arena.
        KitFields.wide(w, ox, oy, oz,
                (x, y, z, top, i, end) -> top ? LAMP : (KitCanvas.hash(x, z + (y - 1)) < 0.30 ? BAND : GEM),
                (x, y, z, top, front) -> top ? BLACK : (front ? TEAR : ROCK));
    }

    static void field(World w, int ox, int oy, int oz) {
        DuelsField f = DuelsField.WIDE;
        new KitCanvas(w, ox, oy, oz)
                .floor(f,
                        (x, z, e) -> floor(x, z),
                        (x, z, e) -> rim(x, z),
                        (x, z, e) -> ROCK,
                        (x, z, e) -> ((x + z) & 1) != 0 ? BASALT : DARK,
                        -f.rx() - 3, f.rx() + 3, -f.rz() - 3, f.rz() + 3,
                        f.rx() * 1.08 + 1, f.rz() * 1.08 + 1);
        features(w, ox, oy, oz);
        KitFields.lights(w, ox, oy, oz, DuelsField.WIDE);
    }

    /** Głębokość spodu wyspy dla każdej kolumny: największa w środku, z postrzępioną krawędzią. */
    static Map<Long, Integer> depths() {
        Map<Long, Integer> out = new HashMap<>();
        int rx = 56, rz = 44;
        for (int x = -rx; x <= rx; x++) {
            for (int z = -rz; z <= rz; z++) {
                double e = (x * x) / (double) (IX * IX) + (z * z) / (double) (IZ * IZ);
                // The angle is rounded to steps of 1/18 radian, so all columns in one angular
                // sector share one edge threshold. This gives a jagged rather than a noisy
                // outline. The scan box of 56 by 44 is wider than IX by IZ, which leaves room for
                // edges pushed outward.
                if (e > 1.0 + (KitCanvas.hash(Math.round(Math.atan2(z, x) * 18), 3) - .5) * .14) continue;
                // The depth falls off as (1 − e)^0.7 plus a little noise, with a floor of 1. At e
                // = 0.5 the base is 30 · 0.616 ≈ 18.5.
                out.put(key(x, z), Math.max(1, (int) Math.round(
                        DEEP * Math.pow(Math.max(0, 1 - e), 0.7) + KitCanvas.hash(x, z) * 3)));
            }
        }
        return out;
    }

    private static long key(int x, int z) {
        // The mask keeps a negative z from sign-extending over x. For x = −1 and z = −1 the key is
        // all ones: >> 32 gives back −1, and the int cast gives back −1.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    static void build(World w, int ox, int oy, int oz) {
        DuelsField f = DuelsField.WIDE;
        f.enclose(w, ox, oy, oz);
        KitCanvas g = new KitCanvas(w, ox, oy, oz);
        Map<Long, Integer> depth = depths();
        for (Map.Entry<Long, Integer> entry : depth.entrySet()) {
            int x = (int) (entry.getKey() >> 32), z = (int) (long) entry.getKey();
            int d = entry.getValue();
            // The field ellipse uses DuelsField.WIDE radii, not IX and IZ, so floor, rim and
            // terrace follow the play field inside the larger island.
            double e = (double) (x * x) / (f.rx() * f.rx()) + (double) (z * z) / (f.rz() * f.rz());
            // Pole, obręcz wokół niego, dalej taras wyspy.
            if (e <= 1.0001) g.set(x, 0, z, floor(x, z));
            else if (e <= 1.16) { g.set(x, 1, z, rim(x, z)); g.set(x, 0, z, ROCK); }
            else g.set(x, 0, z, ((x + z) & 1) != 0 ? BASALT : DARK);
            // Spód stawiany tylko tam, gdzie widać go z boku – od najpłytszego sąsiada w dół.
            int minN = Integer.MAX_VALUE;
            for (int[] n : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                minN = Math.min(minN, depth.getOrDefault(key(x + n[0], z + n[1]), 0));
            }
            // Missing neighbours count as depth 0. An edge column therefore starts at y = −1 and
            // gets its full height. An inner column of depth 20 whose shallowest neighbour is 19
            // places only y = −20.
            for (int y = -Math.min(d, minN + 1); y >= -d; y--) {
                // floorMod(y − 1, 4) marks y = −3, −7 and so on as dark bands; floorMod keeps this
                // right for negative y.
                if (y < 0) g.set(x, y, z, KitCanvas.hash(x * 3 + (y - 1), z) < 0.05 ? LAMP
                        : Math.floorMod(y - 1, 4) == 0 ? DARK : ROCK);
            }
            // Rzadkie kryształowe słupki przy krawędzi.
            if (e > 1.3 && KitCanvas.hash(x * 11, z * 13) < 0.025) {
                // Heights run from 3 upward. The y % 3 == 2 test lights the third and sixth
                // blocks.
                int h = 3 + (int) Math.floor(KitCanvas.hash(x, z * 2) * 6);
                for (int y = 0; y < h; y++) {
                    g.set(x, y + 1, z, y % 3 == 2 ? LAMP : GEM);
                }
            }
        }
        features(w, ox, oy, oz);
        KitFields.lights(w, ox, oy, oz, DuelsField.WIDE);
        // Owalna trybuna kibiców z trzema stopniami.
        KitCanvas m = new KitCanvas(w, ox, oy + 1, oz);
        for (int x = -24; x <= 24; x++) {
            for (int z = 50; z <= 62; z++) {
                // 576 and 49 are the squares of 24 and 7, so this is an ellipse 24 wide and 7
                // deep, centred on row 56.
                if (x * x / 576.0 + (z - 56) * (z - 56) / 49.0 > 1) continue;
                int tier = tier(z);
                // Each column's bottom rises by one block per 8 of |x|, so the stand thins toward
                // its sides.
                for (int y = -6 + (int) Math.round(Math.abs(x) / 8.0); y <= tier; y++) {
                    m.set(x, y, z, y == tier ? BLACK : ROCK);
                }
            }
        }
        // The bridge sits at y = −1 of the oy + 1 canvas, that is at the field level oy. It runs
        // three blocks wide from row 38 to row 50, where the stand starts.
        for (int z = 38; z <= 50; z++) for (int x = -1; x <= 1; x++) m.set(x, -1, z, BRIDGE);
        m.debris(140, 62, 80, -40, 50, new Material[]{ROCK, DARK, LAMP, GEM}, 41);
    }

    /** Wysokość stopnia trybuny dla danego rzędu. */
    static int tier(int z) {
        // Rows below 54 get step 1, rows below 58 get step 3, and the rest get step 5.
        // crowdSpots() relies on this to put rows 52, 56 and 60 on separate steps.
        return z < 54 ? 1 : z < 58 ? 3 : 5;
    }

    /** Miejsca kibiców na stopniach trybuny, mniej więcej co drugie. */
    static List<Spot> crowdSpots() {
        KitCanvas.Seats s = new KitCanvas.Seats();
        for (int x = -24; x <= 24; x++) {
            for (int z : new int[] {52, 56, 60}) {
                // The same ellipse test as build() keeps seats on the stand's footprint. (24, 56)
                // passes, while (24, 52) gives 1 + 16/49 and is dropped.
                if (x * x / 576.0 + (z - 56) * (z - 56) / 49.0 > 1) continue;
                if (KitCanvas.hash(x * 5, z) < 0.50) s.add(x, tier(z) + 2, z);
            }
        }
        return s.list;
    }
}
