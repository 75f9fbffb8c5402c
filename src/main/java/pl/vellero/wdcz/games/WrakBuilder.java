/*
 * Builds the "wrak" arena on the MACE duel field. field() lays only the playing surface: a banded
 * floor, lamp-studded rim and holey apron, plus the MACE features and lights. build() first
 * encloses the field and lays the same surface with fixed bounds, then adds nine elliptical hull
 * ribs, partial plating on both sides, two catwalks and debris. crowdSpots() reuses CATWALKS and
 * the rib spacing to place seats, and SPEC wires the version, both builders, the seats and a show
 * built from LOOK.
 */
package pl.vellero.wdcz.games;

import java.util.List;

import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;

/**
 * WDUELS WRAK — lokacja MACE (v2). Pole z kolumnami pod kadłubem wraku: dziewięć
 * łukowych żeber (dwa z wyłamanym fragmentem), dziurawe poszycie po obu burtach,
 * pomosty dla widowni i rozrzucone odłamki.
 */
final class WrakBuilder {
    static final int VERSION = 2;
    private WrakBuilder() {}

    private static final Material ROCK  = Material.OBSIDIAN;
    private static final Material DARK  = Material.POLISHED_BLACKSTONE;
    private static final Material BLACK = Material.BLACK_CONCRETE;
    private static final Material BRICK = Material.POLISHED_BLACKSTONE_BRICKS;
    private static final Material TEAR  = Material.CRYING_OBSIDIAN;
    private static final Material GEM   = Material.AMETHYST_BLOCK;
    private static final Material BAND  = Material.PURPLE_CONCRETE;
    private static final Material LAMP  = Material.PEARLESCENT_FROGLIGHT;
    private static final Material BASALT = Material.SMOOTH_BASALT;
    private static final Material GLASS = Material.PURPLE_STAINED_GLASS;

    static final KitArenaShow.Look LOOK = new KitArenaShow.Look(
            "wrak", "eclipse", DuelsFx.Theme.ECLIPSE, TextColor.color(0xA78BFA),
            List.of(new KitArenaShow.Shot(new double[]{-40, 30, 10}, new double[]{-20, 26, 6}, new double[]{0, 10, 0}, 50),
                    new KitArenaShow.Shot(new double[]{2, 4, -10}, new double[]{4, 5, -6}, new double[]{30, 62, 66}, 35),
                    new KitArenaShow.Shot(new double[]{0, 17, 14}, new double[]{0, 16.5, 13}, new double[]{0, 1.5, 0}, 50)),
            new KitArenaShow.Shot(new double[]{-4, 5, -8}, new double[]{-3, 6, -10}, new double[]{30, 62, 66}, 44),
            List.of(new KitArenaShow.Disc(new double[]{30, 62, 66}, 20, 18, i -> Material.BLACK_CONCRETE, Material.PURPLE_STAINED_GLASS, 25)),
            null, new double[]{6, 58, 8}, Particle.REVERSE_PORTAL);

    // Szachownica DARK/BLACK w kratce z pasów BAND co 5 bloków, z rzadkim TEAR.
    private static Material floor(int x, int z) {
        // Bands win before any other test, so TEAR never lands on a band; floorMod keeps the
        // 5-block grid even for negative x or z. Off the bands, odd x+z gives DARK, e.g. (1,2) is
        // DARK and (1,1) is BLACK.
        if (Math.floorMod(x, 5) == 0 || Math.floorMod(z, 5) == 0) return BAND;
        if (KitCanvas.hash(x, z) < 0.04) return TEAR;
        return ((x + z) & 1) != 0 ? DARK : BLACK;
    }

    private static Material rim(int x, int z) {
        // Coordinates are scaled before hashing so the lamp pattern differs from the floor's TEAR
        // pattern.
        return KitCanvas.hash(x * 3, z * 5) < .22 ? LAMP : ROCK;
    }

    // Im dalej za krawędzią (e > 1.5), tym więcej dziur w obrzeżu.
    private static Material apron(int x, int z, double e) {
        // The hole threshold (e-1.5)*2.4 is zero at e=1.5, 0.6 at e=1.75 and reaches 1 at about
        // e=1.92. A null result leaves that apron spot without a material.
        if (e > 1.5 && KitCanvas.hash(x * 7, z * 11) < (e - 1.5) * 2.4) return null;
        return ((x + z) & 1) != 0 ? BASALT : DARK;
    }

    // Elementy pola MACE oraz losowe łaty DARK na filarach (z pominięciem miejsc na lampy).
    private static void features(World w, int ox, int oy, int oz) {
        // The three lambdas supply materials for the MACE parts; the first puts LAMP on diagonal
        // corners (|dx|+|dz|==2) at dy 3 and 6.
        KitFields.mace(w, ox, oy, oz,
                (dx, dy, dz, top) -> top ? BRICK : (Math.abs(dx) + Math.abs(dz) == 2 && (dy == 3 || dy == 6) ? LAMP : ROCK),
                (dx, dy, dz, top) -> top && dz != 0 ? BAND : BASALT,
                (dx, dy, dz, top) -> top ? GEM : BRICK);
        for (int[] p : KitFields.PILLARS)
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++)
                    for (int dy = 1; dy < 7; dy++) {
                        // Skips exactly those lamp positions so the random DARK patches never
                        // overwrite a pillar lamp.
                        if (Math.abs(dx) + Math.abs(dz) == 2 && (dy == 3 || dy == 6)) continue;
                        if (KitCanvas.hash(p[0] * 5 + dx + (dy - 1) * 3, p[1] * 7 + dz) < .25)
                            w.getBlockAt(ox + p[0] + dx, oy + dy, oz + p[1] + dz).setType(DARK, false);
                    }
    }

    /** Samo pole walki z obrzeżem, bez kadłuba. */
    static void field(World w, int ox, int oy, int oz) {
        DuelsField f = DuelsField.MACE;
        // Bounds reach 3 blocks past each field radius, and the ellipse radii are 1.08 times the
        // field radii plus 1. For example, rx=30 would give x from -33 to 33 and a radius of 33.4.
        new KitCanvas(w, ox, oy, oz).floor(f, (x, z, e) -> floor(x, z), (x, z, e) -> rim(x, z), null, WrakBuilder::apron,
                -f.rx() - 3, f.rx() + 3, -f.rz() - 3, f.rz() + 3, f.rx() * 1.08 + 1, f.rz() * 1.08 + 1);
        features(w, ox, oy, oz);
        KitFields.lights(w, ox, oy, oz, DuelsField.MACE);
    }

    static void build(World w, int ox, int oy, int oz) {
        DuelsField f = DuelsField.MACE;
        // Runs before the floor and hull so that the blocks placed afterwards take precedence.
        f.enclose(w, ox, oy, oz);
        // Klepisko
        new KitCanvas(w, ox, oy, oz).floor(f, (x1, z1, e) -> floor(x1, z1), (x1, z1, e) -> rim(x1, z1), null, WrakBuilder::apron,
                -38, 38, -30, 30, 38, 30);
        features(w, ox, oy, oz);
        KitFields.lights(w, ox, oy, oz, DuelsField.MACE);

        // The canvas is raised one block, so rib and plating y values count from one block above
        // oy.
        KitCanvas m = new KitCanvas(w, ox, oy + 1, oz);
        int nrib = 9;
        // Żebra: półeliptyczne łuki szerokie na 2 bloki co 12 bloków; dwa mają wyłamany fragment
        for (int i = 0; i < nrib; i++) {
            // x0 runs from -48 to 48, and each rib also fills x0+1, so the hull spans x -48..49,
            // the same range the plating loops cover.
            int x0 = -48 + i * 12;
            boolean broken = i == 2 || i == 6;
            for (int s = 0; s <= 700; s++) {
                double th = s / 700.0 * Math.PI;
                // Ribs 2 and 6 skip angles between 1.75 and 2.5 rad, roughly steps 390 to 557,
                // which leaves a gap on the positive-z side.
                if (broken && th > 1.75 && th < 2.5) continue;
                for (int k = 0; k < 3; k++) {
                    // k shrinks both radii to give three layers. At th=0 a block lands at z=-40,
                    // y=-1; at th=π/2 it lands at z=0, y=71 for k=0.
                    int z = (int) Math.round(-(40 - k) * Math.cos(th));
                    int y = (int) Math.round((72 - k) * Math.sin(th)) - 1;
                    // Only the inner layer (k=2) gets lamps, at s=0,50,…,700, so each rib carries
                    // 15 lamp positions.
                    Material mat = (s % 50 == 0 && k == 2) ? LAMP : (k == 2 ? BRICK : DARK);
                    for (int dx = 0; dx <= 1; dx++) m.set(x0 + dx, y, z, mat);
                }
            }
        }
        // Dziurawe poszycie przy dolnej części jednej burty
        for (int x = -48; x <= 49; x++)
            for (int s = 0; s <= 160; s++) {
                // th only reaches 0.62 rad, so the plating ends near z=-33, y=41. Holes are cut in
                // 3×3 cells through floorDiv.
                double th = s / 160.0 * 0.62;
                int z = (int) Math.round(-40.0 * Math.cos(th));
                int y = (int) Math.round(72.0 * Math.sin(th)) - 1;
                if (KitCanvas.hash(Math.floorDiv(x, 3), Math.floorDiv(y, 3)) < 0.28) continue;
                // y>>2 alternates BRICK and DARK in bands of four rows.
                m.set(x, y, z, KitCanvas.hash(x, y) < .08 ? LAMP : ((y >> 2) & 1) != 0 ? BRICK : DARK);
            }
        // Resztki poszycia przy drugiej burcie
        for (int x = -48; x <= 49; x++)
            for (int s = 0; s <= 60; s++) {
                // th runs from π down to π-0.3, which covers z from 40 to 38 and y from -1 to 20.
                // About half of the 4-wide chunks are skipped.
                double th = Math.PI - s / 60.0 * 0.3;
                int z = (int) Math.round(-40.0 * Math.cos(th));
                int y = (int) Math.round(72.0 * Math.sin(th)) - 1;
                if (KitCanvas.hash(Math.floorDiv(x, 4), s >> 2) < .55) continue;
                m.set(x, y, z, ROCK);
            }
        // Pomosty widowni: dwurzędowa kładka, szyba nad krawędzią i lampy pod nią
        for (int[] c : CATWALKS)
            for (int x = -34; x <= 34; x++) {
                // Each walkway is two rows deep, at z=c[1]-1 and c[1]. Glass sits one block above
                // on the outer edge (c[1]+1), with a lamp one block below it.
                for (int z = c[1] - 1; z <= c[1]; z++)
                    m.set(x, c[0], z, (x & 1) != 0 ? BRICK : DARK);
                m.set(x, c[0] + 1, c[1] + 1, GLASS);
                m.set(x, c[0] - 1, c[1] + 1, LAMP);
            }
        // Odłamki
        m.debris(120, 52, 70, -30, 60, new Material[]{ROCK, DARK, LAMP}, 21);
    }

    /** Pomosty widowni: {wysokość, z}. */
    static final int[][] CATWALKS = {{10, -33}, {20, -36}};

    static List<Spot> crowdSpots() {
        KitCanvas.Seats s = new KitCanvas.Seats();
        for (int[] c : CATWALKS)                        // miejsca na pomostach, poza żebrami
            for (int x = -34; x <= 34; x++)
                if (Math.floorMod(x + 48, 12) > 1 && KitCanvas.hash(x * 3 + c[0], 5.0) < .45)
                    s.add(x, c[0] + 2, c[1] - 1);
        return s.list;
    }

    /**
     * The show factory wraps LOOK, and the build, field and seat methods are passed as references.
     */
    static final KitArena.Spec SPEC = new KitArena.Spec(VERSION, WrakBuilder::build, WrakBuilder::field,
            WrakBuilder::crowdSpots, 13, "void", c -> new KitArenaShow(c, LOOK), 72, 72, 34, 76);
}
