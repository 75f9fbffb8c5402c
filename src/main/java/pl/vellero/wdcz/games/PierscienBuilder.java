/*
 * Builds the ring-themed duel arena and registers it, with its camera show, as a KitArena spec.
 * field paints the platform through per-cell callbacks: top picks the surface by edge ring and
 * radius, and under gives glass beneath the outer ring. build then adds, through a KitCanvas, a
 * glass shaft and a sphere below the field, an amphitheatre, a palisade and wreath placed relative
 * to the amphitheatre's returned top height, and two high rings. crowdSpots reruns the
 * amphitheatre layout with only a seat collector.
 */
package pl.vellero.wdcz.games;

import java.util.List;

import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;

final class PierscienBuilder {

    static final int VERSION = 1;

    private PierscienBuilder() {
    }

    private static final Material TILE = Material.DEEPSLATE_TILES;
    private static final Material SMOOTH = Material.POLISHED_DEEPSLATE;
    private static final Material BRICK = Material.DEEPSLATE_BRICKS;
    private static final Material LAMP = Material.SEA_LANTERN;
    private static final Material GLASS = Material.CYAN_STAINED_GLASS;
    private static final Material STRIPE = Material.CYAN_CONCRETE;
    private static final Material BAND = Material.PURPLE_CONCRETE;
    private static final Material GRAY = Material.GRAY_CONCRETE;
    private static final Material VIOLET = Material.AMETHYST_BLOCK;

    /**
     * This look has no discs and uses END_ROD particles. Its second shot aims at (0, 12, 0) and
     * its closing shot at (0, 26, 0).
     */
    static final KitArenaShow.Look LOOK = new KitArenaShow.Look(
            "pierscien", "rdzen", DuelsFx.Theme.RDZEN, TextColor.color(0x22D3EE),
            List.of(
                    new KitArenaShow.Shot(
                            new double[]{-34, 24, -26}, new double[]{-26, 18, -20},
                            new double[]{0, 0, 0}, 50),
                    new KitArenaShow.Shot(
                            new double[]{12, -5, -9}, new double[]{11, -3, -11},
                            new double[]{0, 12, 0}, 35),
                    new KitArenaShow.Shot(
                            new double[]{0, 8, 11}, new double[]{0, 7.5, 10},
                            new double[]{0, 1.5, 0}, 50)),
            new KitArenaShow.Shot(
                    new double[]{-6, 5, -7}, new double[]{-5, 6, -8},
                    new double[]{0, 26, 0}, 44),
            List.of(),
            null, new double[]{0, 44, 0},
            Particle.END_ROD);

    static final KitArena.Spec SPEC = new KitArena.Spec(VERSION,
            PierscienBuilder::build, PierscienBuilder::field, PierscienBuilder::crowdSpots,
            1, "black", ctx -> new KitArenaShow(ctx, LOOK),
            36, 36, 62, 32);

    /** Wierzch pola: pierścienie brzegowe, lampa w środku, fioletowy pas i szachownica. */
    private static Material top(int x, int z, double r, int ring) {
        // The edge rings are cyan, brick and gray; inner cells use the radius rules below.
        return switch (ring) {
            case 1 -> STRIPE;
            case 2 -> BRICK;
            case 3 -> GRAY;
            // Radius of at most 1.5 gives a lamp centre, a radius between 2.4 and 3.3 gives the
            // purple band, and other cells follow a checkerboard on x + z.
            default -> r <= 1.5 ? LAMP
                    : r > 2.4 && r < 3.3 ? BAND
                    : ((x + z) & 1) != 0 ? SMOOTH : TILE;
        };
    }

    private static Material under(int x, int z, double r, int ring) {
        // Only the outermost ring is glass underneath.
        return ring == 1 ? GLASS : TILE;
    }

    static void field(World w, int ox, int oy, int oz) {
        SumoField.platform(w, ox, oy, oz, PierscienBuilder::top, PierscienBuilder::under);
        KitFields.lights(w, ox, oy, oz, DuelsField.SUMO);
    }

    /** Pierścień: pole nad szklanym szybem z kulą, amfiteatr z palisadą i wiszące pierścienie. */
    static void build(World w, int ox, int oy, int oz) {
        field(w, ox, oy, oz);
        KitCanvas m = new KitCanvas(w, ox, oy + 1, oz);

        /* Szklany szyb pod polem, z lampami co szósty poziom, i kula na jego dnie. */
        for (int y = -40; y <= -3; y++) {
            // The lambda needs an effectively final copy of y.
            final int yy = y;
            // Cells farther than 2.7 from the axis form the glass wall, with lamps at y = -36,
            // -30, -24, -18, -12 and -6. Cells nearer the axis are a brick core.
            m.ring(0, y, 0, 0.0, 3.6, (dx, dy, dz) ->
                    Math.hypot(dx, dz) > 2.7 ? (Math.floorMod(yy, 6) == 0 ? LAMP : GLASS) : BRICK);
        }
        // The sphere alternates lamp and glass on the parity of dx + dy + dz, which stays correct
        // for negative offsets.
        m.sphere(0, -52, 0, 8.0, 1.3, (dx, dy, dz) ->
                ((dx + dy + dz) & 1) != 0 ? LAMP : GLASS, null);

        /* Amfiteatr z pasem i lampami co czwarty rząd; zwraca wysokość szczytu. */
        int top = SumoScenery.amphi(m, null, 15, 31, 1.5, -5, 4, 1.6, 0.11,
                (x, y, z, row, r) -> row % 4 == 3 ? STRIPE
                        : ((x + z) & 1) != 0 ? SMOOTH : BRICK,
                (x, y, z, row, r) -> row % 4 == 3 ? LAMP : TILE);

        /* Palisada 36 słupków na szczycie amfiteatru, co trzeci szary. */
        for (int i = 0; i < 36; i++) {
            // The posts are 10° apart. i = 0 gives (33, 0), since round(32.5) = 33; i = 9 gives
            // (0, 33).
            double angle = i / 36.0 * Math.PI * 2;
            int lx = (int) Math.round(32.5 * Math.cos(angle));
            int lz = (int) Math.round(32.5 * Math.sin(angle));
            // The posts start just above the height that amphi returns, so they follow any change
            // to the amphitheatre's size.
            for (int y = top + 1; y <= top + 6; y++) {
                // Twelve of the 36 posts are gray.
                m.set(lx, y, lz, i % 3 == 0 ? GRAY : BRICK);
            }
        }
        /* Wieniec na słupkach z pasami w regularnych odstępach kąta. */
        m.ring(0, top + 7, 0, 31.5, 33.6, (x, y, z) -> {
            // atan2 × 36 / π counts angle in 5° steps, and floorMod keeps negative angles
            // positive. Every sixth step, which is every 30°, is cyan: (33, 0) gives 0 and is
            // striped, while a 15° heading gives 3 and is brick.
            return Math.floorMod(Math.round(Math.atan2(z, x) * 36 / Math.PI), 6) == 0 ? STRIPE : BRICK;
        });

        // A lamp ring at y = 24 and a smaller amethyst ring at y = 29.
        m.ring(0, 24, 0, 9.2, 10.2, (dx, dy, dz) -> LAMP);
        m.ring(0, 29, 0, 5.4, 6.2, (dx, dy, dz) -> VIOLET);
    }

    /**
     * The numbers must match build's amphi call so that seats match the built rows.
     */
    static List<Spot> crowdSpots() {
        KitCanvas.Seats s = new KitCanvas.Seats();
        SumoScenery.amphi(null, s, 15, 31, 1.5, -5, 4, 1.6, 0.11, null, null);
        return s.list;
    }
}
