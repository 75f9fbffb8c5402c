package pl.vellero.wdcz.games;

import java.util.List;

import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;

/**
 * "Szyb Rdzenia" — MACE arena at the bottom of an oval deep-slate shaft: ribbed walls with cyan
 * bands and a window course, two spectator galleries, glowing conduits outside and a lamp halo
 * over the opening.
 */
final class SzybBuilder {
    static final int VERSION = 1;
    private SzybBuilder() {}

    private static final Material TILE = Material.DEEPSLATE_TILES;
    private static final Material BRICK = Material.DEEPSLATE_BRICKS;
    private static final Material SMOOTH = Material.POLISHED_DEEPSLATE;
    private static final Material DARK = Material.BLACK_CONCRETE;
    private static final Material STRIPE = Material.CYAN_CONCRETE;
    private static final Material LAMP = Material.SEA_LANTERN;
    private static final Material GLASS = Material.CYAN_STAINED_GLASS;
    private static final Material PALE = Material.LIGHT_BLUE_STAINED_GLASS;

    /** Outer radii of the shaft wall; the apron runs out to its inner face. */
    static final int WALL_RX = 33, WALL_RZ = 27;
    /** Canvas heights of the wall's foot and crown. */
    static final int WALL_FROM = -12, WALL_TO = 57;
    /** Canvas heights of the two gallery floors. */
    static final int[] GALLERIES = {10, 22};

    static final KitArenaShow.Look LOOK = new KitArenaShow.Look("szyb", "rdzen", DuelsFx.Theme.RDZEN,
            TextColor.color(0x22D3EE),
            List.of(new KitArenaShow.Shot(new double[]{-22, 60, -14}, new double[]{-14, 44, -9}, new double[]{0, 0, 0}, 50),
                    new KitArenaShow.Shot(new double[]{-2, 3, 6}, new double[]{0, 4, 8}, new double[]{0, 30, -24}, 35),
                    new KitArenaShow.Shot(new double[]{0, 17, 14}, new double[]{0, 16.5, 13}, new double[]{0, 1.5, 0}, 50)),
            new KitArenaShow.Shot(new double[]{-4, 5, 6}, new double[]{-3, 6, 8}, new double[]{0, 30, -24}, 44),
            List.of(), null, new double[]{0, 65, 0}, Particle.END_ROD);

    static final KitArena.Spec SPEC = new KitArena.Spec(VERSION, SzybBuilder::build, SzybBuilder::field,
            SzybBuilder::crowdSpots, 1, "black", ctx -> new KitArenaShow(ctx, LOOK), 62, 62, 20, 100);

    private static Material floor(int x, int z, double e) {
        if (Math.hypot(x, z) <= 1.5) return LAMP;
        // A cyan ring around the centre and cyan lines along both axes.
        if (e > 0.24 && e < 0.30) return STRIPE;
        if (x == 0 || z == 0) return STRIPE;
        return ((x + z) & 1) != 0 ? SMOOTH : TILE;
    }

    private static Material rim(int x, int z) {
        return Math.floorMod(x + z, 6) == 0 ? LAMP : DARK;
    }

    private static Material apron(int x, int z, double e) {
        if (e < 1.5) return ((x + z) & 1) != 0 ? BRICK : TILE;
        return KitCanvas.hash(x * 3, z * 5) < 0.06 ? LAMP : TILE;
    }

    /** Shaft wall: bands every 12 layers, sixteen smooth ribs, a glass course and a lit crown. */
    private static Material wall(int x, int y, int z) {
        double a = Math.atan2(z, x) * 8 / Math.PI; // sixteenths of a turn
        boolean rib = Math.abs(a - Math.round(a)) < 0.15;
        if (y == WALL_TO) return rib ? LAMP : STRIPE;
        if (Math.floorMod(y, 12) == 0) return rib ? LAMP : STRIPE;
        if (rib) return SMOOTH;
        if (y >= 28 && y <= 40) return GLASS;
        return KitCanvas.hash(x, y * 3 + z) < 0.3 ? BRICK : TILE;
    }

    /** Normalised distance on the ellipse drawn {@code in} blocks inside the wall's outer face. */
    private static double e(int x, int z, double in) {
        double rx = WALL_RX - in, rz = WALL_RZ - in;
        return x * x / (rx * rx) + z * z / (rz * rz);
    }

    /** Gallery line of a cell: 0 along the wall to 2 at the inner edge, -1 off the gallery. */
    static int line(int x, int z) {
        // The bands start at the wall's inner face (1.2 in) and are one block deep each.
        for (int k = 0; k < 3; k++)
            if (e(x, z, 1.2 + k) <= 1.0001 && e(x, z, 2.2 + k) > 1.0001) return k;
        return -1;
    }

    private static void features(World w, int ox, int oy, int oz) {
        KitFields.mace(w, ox, oy, oz,
                (dx, dy, dz, top) -> top ? LAMP : dy % 3 == 0 ? STRIPE : SMOOTH,
                (dx, dy, dz, top) -> top ? TILE : dy == 2 && dz != 0 ? STRIPE : BRICK,
                (dx, dy, dz, top) -> top ? STRIPE : DARK);
    }

    static void field(World w, int ox, int oy, int oz) {
        DuelsField f = DuelsField.MACE;
        new KitCanvas(w, ox, oy, oz).floor(f, SzybBuilder::floor, (x, z, e) -> rim(x, z), null, SzybBuilder::apron,
                -f.rx() - 3, f.rx() + 3, -f.rz() - 3, f.rz() + 3, f.rx() * 1.08 + 1, f.rz() * 1.08 + 1);
        features(w, ox, oy, oz);
        KitFields.lights(w, ox, oy, oz, DuelsField.MACE);
    }

    static void build(World w, int ox, int oy, int oz) {
        DuelsField f = DuelsField.MACE;
        f.enclose(w, ox, oy, oz);
        // The apron ellipse lies one block inside the wall's outer face, past its inner face, so
        // the floor meets the wall.
        new KitCanvas(w, ox, oy, oz).floor(f, SzybBuilder::floor, (x, z, e) -> rim(x, z), null, SzybBuilder::apron,
                -WALL_RX, WALL_RX, -WALL_RZ, WALL_RZ, WALL_RX - 1, WALL_RZ - 1);
        features(w, ox, oy, oz);
        KitFields.lights(w, ox, oy, oz, DuelsField.MACE);

        // This canvas sits one block higher, so y = -1 here is the floor level oy.
        KitCanvas m = new KitCanvas(w, ox, oy + 1, oz);
        m.ellipseWall(WALL_RX, WALL_RZ, WALL_FROM, WALL_TO, SzybBuilder::wall);

        // galleries: floor bands, a glass parapet on the inner edge and lamps under it
        for (int g : GALLERIES)
            for (int x = -WALL_RX; x <= WALL_RX; x++)
                for (int z = -WALL_RZ; z <= WALL_RZ; z++) {
                    int k = line(x, z);
                    if (k < 0) continue;
                    m.set(x, g, z, k == 2 ? STRIPE : k == 1 ? SMOOTH : TILE);
                    if (k == 2) {
                        m.set(x, g + 1, z, GLASS);
                        m.set(x, g - 1, z, Math.floorMod(x + z, 4) == 0 ? LAMP : BRICK);
                    }
                }

        // four conduits against the outside of the wall: a lamp core behind a glass casing
        for (int s : new int[]{-1, 1}) {
            m.fill(s * (WALL_RX + 1), WALL_FROM, -1, s * (WALL_RX + 2), WALL_TO, 1, PALE);
            m.fill(s * (WALL_RX + 1), WALL_FROM, 0, s * (WALL_RX + 1), WALL_TO, 0, LAMP);
            m.fill(-1, WALL_FROM, s * (WALL_RZ + 1), 1, WALL_TO, s * (WALL_RZ + 2), PALE);
            m.fill(0, WALL_FROM, s * (WALL_RZ + 1), 0, WALL_TO, s * (WALL_RZ + 1), LAMP);
        }

        // lamp halo over the opening, wider than the barrier roof below it
        m.ellipseWall(WALL_RX - 3, WALL_RZ - 3, 64, 64,
                (x, y, z) -> Math.floorMod(x + z, 3) == 0 ? LAMP : GLASS);

        m.debris(70, 40, 60, -20, 50, new Material[]{TILE, BRICK, LAMP, GLASS}, 17);
    }

    static List<Spot> crowdSpots() {
        KitCanvas.Seats s = new KitCanvas.Seats();
        // Seats stand on the middle line of each gallery, behind the parapet.
        for (int g : GALLERIES)
            for (int x = -WALL_RX; x <= WALL_RX; x++)
                for (int z = -WALL_RZ; z <= WALL_RZ; z++)
                    if (line(x, z) == 1 && KitCanvas.hash(x * 5 + g, z) < 0.45) s.add(x, g + 2, z);
        return s.list;
    }
}
