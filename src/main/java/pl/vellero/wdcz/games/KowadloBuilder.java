/*
 * Builds the Kowadło sumo arena around an origin in a world and describes its intro show. field
 * lays the platform through SumoField.platform, using the top and under material pickers, and then
 * adds lights. build calls field first, then draws the anvil stem, magma column, magma floor,
 * amphitheatre, copper pillars and debris through a KitCanvas placed one block above the origin.
 * crowdSpots reruns the same amphitheatre geometry without a canvas to collect seat positions, and
 * SPEC ties build, field, crowdSpots and LOOK together.
 */
package pl.vellero.wdcz.games;

import java.util.List;

import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;

/**
 * Kowadło — arena sumo w motywie kuźni: płyta na trzonie kowadła nad kolumną z magmą,
 * otoczona trybunami i miedzianymi kolumnami z żarem na szczytach.
 */
final class KowadloBuilder {
    private KowadloBuilder() {}

    static final int VERSION = 1;

    private static final Material COPPER = Material.WAXED_COPPER_BLOCK;
    private static final Material CUT = Material.WAXED_CUT_COPPER;
    private static final Material WORN = Material.WAXED_EXPOSED_COPPER;
    private static final Material GOLD = Material.GOLD_BLOCK;
    private static final Material MAGMA = Material.MAGMA_BLOCK;
    private static final Material DARK = Material.POLISHED_BLACKSTONE;
    private static final Material BASALT = Material.SMOOTH_BASALT;
    private static final Material MOLTEN = Material.SHROOMLIGHT;
    private static final Material GLOW = Material.ORANGE_STAINED_GLASS;

    /**
     * Picks the platform's top material. Rings 1 to 3 get fixed copper variants; everything else
     * is chosen by distance r, so r 1.0 gives shroomlight, r 3.0 gives gold and r 5.0 falls into a
     * checkerboard, where (x + z) & 1 gives the correct parity for negative coordinates too.
     */
    private static Material top(int x, int z, double r, int ring) {
        return switch (ring) {
            case 1 -> CUT; case 2 -> COPPER; case 3 -> WORN;
            default -> r <= 1.5 ? MOLTEN                 // świecący środek
                    : r > 2.4 && r < 3.3 ? GOLD          // złoty pierścień wokół środka
                    : ((x + z) & 1) != 0 ? DARK : BASALT;
        };
    }

    /**
     * Ignores its arguments but keeps the picker signature that SumoField.platform expects, so
     * every block under the platform is blackstone.
     */
    private static Material under(int x, int z, double r, int ring) {
        return DARK;
    }

    static void field(World w, int ox, int oy, int oz) {
        SumoField.platform(w, ox, oy, oz, KowadloBuilder::top, KowadloBuilder::under);
        KitFields.lights(w, ox, oy, oz, DuelsField.SUMO);
    }

    static void build(World w, int ox, int oy, int oz) {
        field(w, ox, oy, oz);
        // Canvas y 0 sits at oy + 1, so all y offsets below are relative to the block above the
        // platform origin.
        KitCanvas m = new KitCanvas(w, ox, oy + 1, oz);

        // trzon kowadła: zwęża się do y=-6 (złoty kołnierz), niżej znów się rozszerza
        for (int y = -3; y >= -9; y--) {
            // The radius shrinks by 0.75 per layer to 3.95 at y = -6, restarts at 4.7 for y = -7
            // and grows by 0.7 per layer to 6.1 at y = -9, which gives the anvil its waist.
            double r = y >= -6 ? 6.2 - (-3 - y) * 0.75 : 4.0 + (-6 - y) * 0.7;
            final int yy = y;
            // Only layer y = -6 gets gold, and only in the outer band past r - 1, which forms the
            // collar.
            m.ring(0, y, 0, 0, r, (dx, dy, dz) -> Math.hypot(dx, dz) > r - 1.0 && yy == -6 ? GOLD : DARK);
        }
        // kolumna pod trzonem, na zewnętrznej warstwie spirala z magmy
        for (int y = -33; y <= -10; y++) {
            final int yy = y;
            // atan2 times two rounds to an index from -6 to 6. Adding y and keeping multiples of 5
            // moves the magma cell one angle step per layer, so the band beyond 2.3 shows a
            // helical stripe.
            m.ring(0, y, 0, 0, 3.2, (dx, dy, dz) -> Math.hypot(dx, dz) > 2.3
                    && Math.floorMod(yy + (int) Math.round(Math.atan2(dz, dx) * 2), 5) == 0 ? MAGMA : DARK);
        }
        // Base disc of radius 24 at y = -34. It is dark past 22.5 and magma elsewhere, with
        // shroomlight wherever the position hash falls under 0.14.
        m.ring(0, -34, 0, 0, 24, (dx, dy, dz) -> Math.hypot(dx, dz) > 22.5 ? DARK
                : (KitCanvas.hash(dx, dz) < 0.14 ? MOLTEN : MAGMA)); // dno z magmy z rzadkimi świetlikami

        // trybuny amfiteatru
        SumoScenery.amphi(m, null, 16, 31, 1.5, -6, 6, 1.4, 0.1,
                (x, y, z, row, r) -> row % 4 == 3 ? GOLD : (((x + z) & 1) != 0 ? DARK : BASALT),
                (x, y, z, row, r) -> row % 4 == 1 && Math.floorMod(x + z, 3) == 0 ? MAGMA
                        : (row % 4 == 3 ? CUT : DARK));

        // 6 pustych kolumn za trybunami, z żarem w środku na szczycie
        for (int i = 0; i < 6; i++) {
            // Starting at π/6 spaces the six pillars 60° apart at 30°, 90° and so on; for i = 0
            // the centre rounds to (32, 19) at radius 37.
            double a = i / 6.0 * Math.PI * 2 + Math.PI / 6;
            int cx = (int) Math.round(37 * Math.cos(a));
            int cz = (int) Math.round(37 * Math.sin(a));
            for (int y = -6; y <= 13; y++) {
                final int yy = y;
                // The shell beyond 1.3 is dark, with copper bands wherever y is a multiple of 6
                // (-6, 0, 6, 12). Inside the shell only y = 12 gets a block, the glowing ember.
                m.ring(cx, y, cz, 0, 2.2,
                        (dx, dy, dz) -> Math.hypot(dx, dz) > 1.3 ? (Math.floorMod(yy, 6) == 0 ? COPPER : DARK)
                                : (yy == 12 ? MOLTEN : null));
            }
        }

        m.debris(14, 16, 30, -28, 10, new Material[]{MOLTEN, GLOW}, 11);
    }

    static List<Spot> crowdSpots() {
        KitCanvas.Seats s = new KitCanvas.Seats();
        SumoScenery.amphi(null, s, 16, 31, 1.5, -6, 6, 1.4, 0.1, null, null);
        return s.list;
    }

    /**
     * The final standalone shot's third vector, {70, 60, -60}, is also the disc's centre.
     */
    static final KitArenaShow.Look LOOK = new KitArenaShow.Look("kowadlo", "solaris", DuelsFx.Theme.SOLARIS,
            TextColor.color(0xFBBF24),
            // przelot kamery
            List.of(new KitArenaShow.Shot(new double[]{35, 22, -28}, new double[]{27, 16, -21},
                            new double[]{0, 0, 0}, 50),
                    new KitArenaShow.Shot(new double[]{-11, -6, 9}, new double[]{-12, -4, 7},
                            new double[]{0, 2, 0}, 35),
                    new KitArenaShow.Shot(new double[]{0, 8, 11}, new double[]{0, 7.5, 10},
                            new double[]{0, 1.5, 0}, 50)),
            new KitArenaShow.Shot(new double[]{-6, 5, 7}, new double[]{-5, 6, 8},
                    new double[]{70, 60, -60}, 44),
            List.of(new KitArenaShow.Disc(new double[]{70, 60, -60}, 22, 20, SolarisShow::band,
                    Material.ORANGE_STAINED_GLASS, 27)),
            null, new double[]{0, 44, 0}, Particle.ASH);

    /**
     * Passes VERSION first, then the three builder methods and a factory that creates the show
     * from LOOK.
     */
    static final KitArena.Spec SPEC = new KitArena.Spec(VERSION,
            KowadloBuilder::build, KowadloBuilder::field, KowadloBuilder::crowdSpots,
            19, "ember", ctx -> new KitArenaShow(ctx, LOOK),
            40, 40, 36, 16);
}
