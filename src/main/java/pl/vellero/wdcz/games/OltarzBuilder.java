/*
 * Builds one themed duel arena into a world and packages it, with its camera show, for the arena
 * system. field lays the round platform through SumoField.platform, which asks top and under for
 * each cell's material, and then adds the SUMO field lights. build calls field first and then
 * decorates through a KitCanvas: a funnel beneath the platform, eight pillars, an amphitheatre and
 * scattered debris. crowdSpots repeats the amphitheatre call with a seat collector instead of a
 * canvas, so spectator spots follow the same layout. SPEC bundles the three methods with LOOK.
 */
package pl.vellero.wdcz.games;

import java.util.List;

import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;

final class OltarzBuilder {

    static final int VERSION = 1;

    private OltarzBuilder() {
    }

    private static final Material OBSIDIAN = Material.OBSIDIAN;
    private static final Material TEAR = Material.CRYING_OBSIDIAN;
    private static final Material DARK = Material.POLISHED_BLACKSTONE;
    private static final Material BLACK = Material.BLACK_CONCRETE;
    private static final Material BRICK = Material.POLISHED_BLACKSTONE_BRICKS;
    private static final Material GEM = Material.AMETHYST_BLOCK;
    private static final Material BAND = Material.PURPLE_CONCRETE;
    private static final Material LAMP = Material.PEARLESCENT_FROGLIGHT;

    /** Wygląd pokazu areny: motyw, kolor, ujęcia kamery, dysk i cząsteczki. */
    static final KitArenaShow.Look LOOK = new KitArenaShow.Look(
            "oltarz", "eclipse", DuelsFx.Theme.ECLIPSE, TextColor.color(0xA78BFA),
            List.of(
                    new KitArenaShow.Shot(
                            new double[]{-34, 22, 28}, new double[]{-25, 16, 21},
                            new double[]{0, 0, 0}, 50),
                    new KitArenaShow.Shot(
                            new double[]{4, 3, 6}, new double[]{5, 4, 8},
                            new double[]{-80, 56, 30}, 35),
                    new KitArenaShow.Shot(
                            new double[]{0, 8, 11}, new double[]{0, 7.5, 10},
                            new double[]{0, 1.5, 0}, 50)),
            new KitArenaShow.Shot(
                    new double[]{6, 5, -7}, new double[]{5, 6, -8},
                    new double[]{-80, 56, 30}, 44),
            List.of(new KitArenaShow.Disc(new double[]{-80, 56, 30}, 20, 18,
                    i -> Material.BLACK_CONCRETE, Material.PURPLE_STAINED_GLASS, 25)),
            null, new double[]{0, 46, 0},
            Particle.REVERSE_PORTAL);

    /**
     * Wires build, field and crowdSpots into the arena spec; each show gets a new KitArenaShow
     * bound to the shared LOOK, whose disc centre {-80, 56, 30} is also the third vector of the
     * second and closing shots.
     */
    static final KitArena.Spec SPEC = new KitArena.Spec(
            VERSION, OltarzBuilder::build, OltarzBuilder::field, OltarzBuilder::crowdSpots,
            13, "void", ctx -> new KitArenaShow(ctx, LOOK), 40, 40, 30, 30);

    /** Wierzch pola: pierścienie brzegowe, ametyst w środku, fioletowy pas i szachownica. */
    private static Material top(int x, int z, double r, int ring) {
        // Rings 1 to 3 are the outer edge bands; every other cell is chosen by its radius r.
        return switch (ring) {
            case 1 -> TEAR;
            case 2 -> OBSIDIAN;
            case 3 -> DARK;
            // Checked in order: r of at most 1.5 gives the amethyst centre, r between 2.4 and 3.3
            // gives the purple band, and anything else alternates on the parity of x + z. The & 1
            // test also works for negative coordinates, for example x + z = -3 gives 1.
            default -> r <= 1.5 ? GEM
                    : r > 2.4 && r < 3.3 ? BAND
                    : ((x + z) & 1) != 0 ? BRICK : BLACK;
        };
    }

    /**
     * Ignores every argument, so the whole underside is obsidian.
     */
    private static Material under(int x, int z, double r, int ring) {
        return OBSIDIAN;
    }

    static void field(World w, int ox, int oy, int oz) {
        SumoField.platform(w, ox, oy, oz, OltarzBuilder::top, OltarzBuilder::under);
        KitFields.lights(w, ox, oy, oz, DuelsField.SUMO);
    }

    /** Ołtarz: pole z lejem pod spodem, osiem słupów, amfiteatr i rumowisko. */
    static void build(World w, int ox, int oy, int oz) {
        // The platform must exist before the canvas decorates around and below it.
        field(w, ox, oy, oz);
        KitCanvas m = new KitCanvas(w, ox, oy + 1, oz);

        /* Lej pod polem: coraz węższe pierścienie, co trzeci z płaczącego obsydianu. */
        for (int k = 0; k <= 12; k++) {
            // The lambda needs an effectively final copy of the loop counter.
            final int kk = k;
            // The radius shrinks by 0.45 per level: from 5.6 at k = 0 to 0.2 at k = 12, one level
            // lower each step. Levels k = 2, 5, 8 and 11 use crying obsidian.
            m.ring(0, -3 - k, 0, 0.0, 5.6 - k * 0.45,
                    (dx, dy, dz) -> (kk % 3 == 2) ? TEAR : BRICK);
        }

        /* Osiem słupów 2×2 wokół pola, zwieńczonych ametystem i lampą. */
        for (int i = 0; i < 8; i++) {
            // The π/8 offset moves the pillars off the axes; i = 0 gives a ≈ 0.393, so cx =
            // round(12.93) = 13 and cz = round(5.36) = 5.
            double a = (i / 8.0) * Math.PI * 2 + Math.PI / 8;
            int cx = (int) Math.round(14 * Math.cos(a));
            int cz = (int) Math.round(14 * Math.sin(a));
            // Each 2×2 column spans 31 levels. Levels 15 and 16 are amethyst, and the levels where
            // y is a multiple of 7 (-14, -7, 0, 7 and 14) are crying obsidian.
            for (int y = -14; y <= 16; y++) {
                for (int dx = 0; dx <= 1; dx++) {
                    for (int dz = 0; dz <= 1; dz++) {
                        m.set(cx + dx, y, cz + dz,
                                y >= 15 ? GEM : (Math.floorMod(y, 7) == 0 ? TEAR : BRICK));
                    }
                }
            }
            // The lamp sits on only one of the four columns, directly above the amethyst cap.
            m.set(cx, 17, cz, LAMP);
        }

        /* Amfiteatr z pasem i lampami co trzeci rząd. */
        SumoScenery.amphi(m, null, 18, 32, 1.75, -3, 8, 1.3, 0.10,
                (x, y, z, row, r) -> row % 3 == 2 ? BAND
                        : ((x + z) & 1) != 0 ? BRICK : DARK,
                (x, y, z, row, r) -> row % 3 == 2 ? LAMP : OBSIDIAN);

        // The debris is drawn from the four listed palette materials.
        m.debris(40, 18, 36, -22, 24,
                new Material[]{OBSIDIAN, GEM, TEAR, BRICK}, 13);
    }

    /**
     * The call must pass the same amphitheatre numbers as build, or the spectator spots will not
     * line up with the built seats.
     */
    static List<Spot> crowdSpots() {
        KitCanvas.Seats s = new KitCanvas.Seats();
        SumoScenery.amphi(null, s, 18, 32, 1.75, -3, 8, 1.3, 0.10, null, null);
        return s.list;
    }
}
