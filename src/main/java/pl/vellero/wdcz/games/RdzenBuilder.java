/*
 * Builds an oval arena into a world around the origin (ox, oy, oz) and can later restore its
 * central plaza. build clears the area, then walks a 99×89 grid of columns, sorts each column by
 * its ring from ArenaGeo.ring and by the bay test, and fills it with rail, moat, bay floor,
 * stands, hull or buttress. Point features are placed after that loop and overwrite it: pylons,
 * colonnade, spires, dome, bay window and the energy well. The ceiling and reset come last. height
 * and seats define one cross-section, used both for building the benches and for placing
 * spectators in crowdSpots.
 */
package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Levelled;

/**
 * „Rdzeń": owalny amfiteatr z trybunami, kolumnadą, kopułą i studnią energii w zatoce.
 */
final class RdzenBuilder {

    /** Wersja geometrii. */
    static final int VERSION = 1;

    // Profil poprzeczny (promienie owala):
    static final int RAIL = 1;
    /**
     * Rings 2..4 form a moat of glass over lamps, flush with the plaza. Ring 5 is the rim, three
     * blocks high; inside the bay it becomes the wall dropping to the bay floor.
     */
    static final int MOAT_TO = 4;
    static final int RIM = 5;
    /** r=6..13 — ławy parteru. */
    static final int LOWER_TO = 13;
    /** r=14..15 — gzyms piętra. */
    static final int CONCOURSE_TO = 15;
    /** r=16..23 — ławy piętra. */
    static final int UPPER_TO = 23;
    /** r=24..25 — galeria z kolumnadą. */
    static final int GALLERY_TO = 25;
    /** r=26..28 — powłoka zewnętrzna. */
    static final int HULL_TO = 28;

    /**
     * These are solid heights above the plaza. They join the bench slopes exactly: height(13)=11
     * matches CONCOURSE_H, and height(23)=24 sits one below GALLERY_H=25.
     */
    static final int CONCOURSE_H = 11;
    static final int GALLERY_H = 25;
    /** Nadproże kolumnady. */
    static final int LINTEL_H = 33;
    /** Wysokość powłoki zewnętrznej. */
    static final int HULL_H = 34;
    /** Szczyt kopuły: y + DOME_TOP. */
    static final int DOME_TOP = 46;
    /** Pół-szerokość otwartej zatoki trybun (dz < 0). */
    static final int BAY_HALF = 10;
    /** Dno zatoki względem poziomu placu. */
    static final int BAY_FLOOR = -4;

    // Studnia energii w zatoce.
    static final int CORE_Z = -25;
    static final int CORE_R = 3;
    static final int CORE_TOP = 40;
    static final int RIBS = 12;

    private RdzenBuilder() {}

    // jeden zestaw materiałów na całą arenę
    private static final Material TILE = Material.DEEPSLATE_TILES;
    private static final Material BRICK = Material.DEEPSLATE_BRICKS;
    private static final Material SMOOTH = Material.POLISHED_DEEPSLATE;
    private static final Material CARVED = Material.CHISELED_DEEPSLATE;
    private static final Material DARK = Material.BLACK_CONCRETE;
    private static final Material STRIPE = Material.CYAN_CONCRETE;
    private static final Material LAMP = Material.SEA_LANTERN;
    private static final Material GLASS = Material.CYAN_STAINED_GLASS;
    private static final Material PALE = Material.LIGHT_BLUE_STAINED_GLASS;
    private static final Material VIOLET = Material.AMETHYST_BLOCK;

    static void build(World w, int ox, int oy, int oz) {
        // These are the half-extents of the scanned grid; crowdSpots repeats the same bounds.
        int rx = 49, rz = 44;
        ArenaGeo.clear(w, ox, oy, oz);

        for (int dx = -rx; dx <= rx; dx++) {
            for (int dz = -rz; dz <= rz; dz++) {
                int ring = ArenaGeo.ring(dx, dz);
                // Columns past ring 31 stay as ArenaGeo.clear left them. Rings 29..31 are the
                // buttress band.
                if (ring > UPPER_TO + 8) continue;
                int x = ox + dx, z = oz + dz;
                if (ring == 0) {
                    // podbudowa placu; nawierzchnię kładzie reset
                    for (int y = oy - 5; y <= oy - 2; y++) ArenaGeo.set(w, x, y, z, TILE);
                } else if (ring == RAIL) {
                    rail(w, x, oy, z, dx, dz);
                } else if (ring <= MOAT_TO) {
                    moat(w, x, oy, z);
                } else if (bay(dx, dz, ring)) {
                    bayFloor(w, x, oy, z, dx, dz, ring);
                } else if (ring <= HULL_TO) {
                    stands(w, x, oy, z, dx, dz, ring);
                } else {
                    fin(w, x, oy, z, dx, dz, ring);
                }
            }
        }

        // These run after the terrain loop because they overwrite its columns. dome only fills the
        // block under a rib when it is air, so it must follow the hull and spires.
        pylons(w, ox, oy, oz);
        colonnade(w, ox, oy, oz);
        spires(w, ox, oy, oz);
        dome(w, ox, oy, oz);
        window(w, ox, oy, oz);
        core(w, ox, oy, oz);
        ArenaBuilder.ceiling(w, ox, oy, oz);
        reset(w, ox, oy, oz, Covers.NONE);
    }

    // ====== kształt terenu ======

    /** Otwarta zatoka na południowym skraju trybun. */
    static boolean bay(int dx, int dz, int ring) {
        // Example: dx=5, dz=-20 lies in the bay if its ring is in 5..28. Including RIM lets
        // bayFloor raise the rim wall there.
        return dz < 0 && Math.abs(dx) <= BAY_HALF && ring >= RIM && ring <= HULL_TO;
    }

    /** Czy ring ma ławy (parter lub piętro). */
    static boolean seats(int ring) {
        // Rings 6..13 and 16..23 qualify. The rim, the concourse rings 14..15 and the gallery are
        // excluded.
        return (ring > RIM && ring <= LOWER_TO) || (ring > CONCOURSE_TO && ring <= UPPER_TO);
    }

    /** Wysokość litej bryły danego ringa nad poziomem placu. */
    static int height(int ring) {
        // Lower benches rise one block per ring: ring 6 gives 4 and ring 13 gives 11. Upper
        // benches rise by 1.5 per ring, floored. Ring 16 gives 11+1+1+0=13, ring 20 gives
        // 11+1+5+2=19, and ring 23 gives 24.
        if (ring <= RIM) return 3;
        if (ring <= LOWER_TO) return ring - 2;         // ławy parteru
        if (ring <= CONCOURSE_TO) return CONCOURSE_H;  // gzyms piętra
        if (ring <= UPPER_TO) return CONCOURSE_H + 1 + (ring - CONCOURSE_TO) + (ring - CONCOURSE_TO) / 2;
        if (ring <= GALLERY_TO) return GALLERY_H;      // galeria
        return HULL_H;                                  // powłoka
    }

    // ====== drobiazgi bryłowe ======

    private static void rail(World w, int x, int oy, int z, int dx, int dz) {
        for (int y = oy - 5; y <= oy; y++) ArenaGeo.set(w, x, y, z, SMOOTH);
        ArenaGeo.set(w, x, oy + 1, z, TILE);
        // The lamp and glass pattern repeats diagonally. A cell gets a lamp when 7·dx+3·dz is
        // divisible by 8.
        ArenaGeo.set(w, x, oy + 2, z, Math.floorMod(dx * 7 + dz * 3, 8) == 0 ? LAMP : GLASS);
        // niewidzialna ściana nad parapetem
        for (int y = oy + 3; y < oy + 20; y++) ArenaGeo.set(w, x, y, z, Material.BARRIER);
    }

    private static void moat(World w, int x, int oy, int z) {
        for (int y = oy - 5; y <= oy - 2; y++) ArenaGeo.set(w, x, y, z, TILE);
        ArenaGeo.set(w, x, oy - 1, z, LAMP);
        ArenaGeo.set(w, x, oy, z, GLASS);
    }

    /**
     * The floor surface lies at oy-4 with two blocks beneath it. Cells on the central three-wide
     * strip, or on every fourth dx or dz line, show glass over a lamp. Example: dx=4, dz=-10 gives
     * GLASS. dx=2, dz=-9 gives DARK over TILE.
     */
    private static void bayFloor(World w, int x, int oy, int z, int dx, int dz, int ring) {
        ArenaGeo.set(w, x, oy + BAY_FLOOR - 2, z, TILE);
        boolean flue = Math.abs(dx) <= 1 || Math.floorMod(dx, 4) == 0 || Math.floorMod(dz, 4) == 0;
        ArenaGeo.set(w, x, oy + BAY_FLOOR - 1, z, flue ? LAMP : TILE);
        ArenaGeo.set(w, x, oy + BAY_FLOOR, z, flue ? (Math.abs(dx) <= 1 ? PALE : GLASS) : DARK);
        // Only the rim ring rises from the bay floor up to plaza level, which forms the bay's
        // inner wall. Its central strip is pale glass.
        if (ring == RIM) for (int y = oy + BAY_FLOOR + 1; y <= oy; y++)
            ArenaGeo.set(w, x, y, z, Math.abs(dx) <= 1 ? PALE : SMOOTH);
    }

    // ====== trybuny ======

    private static void stands(World w, int x, int oy, int z, int dx, int dz, int ring) {
        int h = height(ring);
        // boczne ściany zatoki
        boolean wall = Math.abs(dx) == 11 && dz < 0;
        double deg = ArenaGeo.angle(dx, dz, ring);
        // Rings 26..28 take the hull profile instead of the bench profile.
        if (ring > GALLERY_TO) {
            hull(w, x, oy, z, dx, dz, ring, deg);
            return;
        }
        boolean seats = seats(ring);
        // świetlne linie co 30° na ławach oraz na obu gzymsach
        boolean line = seats && ArenaGeo.near(deg, 30, 0, 1.4) || ring == CONCOURSE_TO - 1 || ring == UPPER_TO + 1;
        for (int y = oy - 5; y < oy + h; y++) {
            boolean top = y == oy + h - 1;
            Material m = BRICK;
            // Material choice follows a fixed priority: bay wall first, then the light line (glass
            // on top, lamp just below it), then a seat top striped on every third ring, then a
            // plain top. Everything else is BRICK.
            if (wall) m = Math.floorMod(dz, 4) == 0 && y > oy - 4 ? LAMP : SMOOTH;
            else if (line && top) m = GLASS;
            else if (line && y == oy + h - 2) m = LAMP;
            else if (top && seats) m = ring % 3 == 0 ? STRIPE : TILE;
            else if (top) m = SMOOTH;
            ArenaGeo.set(w, x, y, z, m);
        }
        if (wall) ArenaGeo.set(w, x, oy + h, z, Math.floorMod(dz, 4) == 0 ? LAMP : GLASS);
        // Rings 24 and 25 get a beam at oy+32, which the colonnade columns reach from below. Ring
        // 24 also gets an alternating lamp course under that beam.
        if (ring > UPPER_TO) {               // r=24,25: belka pod nadprożem
            ArenaGeo.set(w, x, oy + LINTEL_H - 1, z, TILE);
            if (ring == UPPER_TO + 1) ArenaGeo.set(w, x, oy + LINTEL_H - 2, z, Math.floorMod(dx + dz, 3) == 0 ? LAMP : SMOOTH);
        }
    }

    private static void hull(World w, int x, int oy, int z, int dx, int dz, int ring, double deg) {
        // Ring 28 stops at 30 so the spires can start right on top of it. Rings 26 and 27 run to
        // oy+33. A band every eight blocks uses dy%8==7, and negative dy never matches it.
        boolean spine = ring == GALLERY_TO + 3;
        int top = spine ? HULL_H - 4 : HULL_H;
        for (int y = oy - 5; y < oy + top; y++) {
            int dy = y - oy;
            Material m = dy % 8 == 7 ? SMOOTH : TILE;
            // Rings 26 and 27 carry a glazed band at dy 27..29, with the lamp course in its middle
            // at dy 28.
            if (!spine && dy >= HULL_H - 7 && dy <= HULL_H - 5) m = dy == HULL_H - 6 ? LAMP : GLASS;
            else if (spine && dy >= 6 && dy <= HULL_H - 8 && dy % 8 >= 2 && dy % 8 <= 4 && ArenaGeo.near(deg, 7.5, 3.75, 1.1))
                m = PALE;  // okna w zewnętrznej ścianie
            else if (spine && dy % 8 == 0) m = STRIPE;
            ArenaGeo.set(w, x, y, z, m);
        }
        // blanki na szczycie powłoki
        if (!spine && ring == GALLERY_TO + 2 && Math.floorMod(dx + dz, 2) == 0) ArenaGeo.set(w, x, oy + HULL_H, z, SMOOTH);
    }

    /** Przypory na zewnątrz powłoki; maleją z każdym ringiem. */
    private static void fin(World w, int x, int oy, int z, int dx, int dz, int ring) {
        double deg = ArenaGeo.angle(dx, dz, ring);
        if (!ArenaGeo.near(deg, 30, 15, 1.0)) return;
        // bez przypór przed zatoką
        if (dz < 0 && Math.abs(dx) <= 12) return;
        // The buttress shrinks by eight per ring outward: ring 29 reaches 20, ring 30 reaches 12
        // and ring 31 reaches 4. Each gets a lamp on top.
        int top = HULL_TO - (ring - HULL_TO) * 8;
        for (int y = oy - 5; y < oy + top; y++) ArenaGeo.set(w, x, y, z, (y - oy) % 8 == 0 ? STRIPE : SMOOTH);
        ArenaGeo.set(w, x, oy + top, z, LAMP);
    }

    private static boolean inBay(int dx, int dz) {
        // This test uses one column wider than BAY_HALF so it also covers the bay side walls.
        // Posts and columns are never set on them.
        return dz < 0 && Math.abs(dx) <= 11;
    }

    // ====== lampiony-obeliski ======

    /** Słupki z lampami na gzymsie piętra. */
    private static void pylons(World w, int ox, int oy, int oz) {
        for (int i = 0; i < 24; i++) {
            // There are 24 posts on ring 15, offset 7.5° from the 30° light lines. Their base y
            // equals height(15), so each post stands on the concourse surface.
            int[] p = ArenaGeo.at(i * 15 + 7.5, 15.0);
            if (inBay(p[0], p[1])) continue;
            int x = ox + p[0], z = oz + p[1];
            int y = oy + CONCOURSE_H;
            ArenaGeo.set(w, x, y, z, CARVED);
            for (int k = 1; k <= 3; k++) ArenaGeo.set(w, x, y + k, z, SMOOTH);
            ArenaGeo.set(w, x, y + 4, z, LAMP);
            ArenaGeo.set(w, x, y + 5, z, Material.END_ROD);
        }
    }

    /** r=24: kolumnada galerii aż do nadproża. */
    private static void colonnade(World w, int ox, int oy, int oz) {
        for (int i = 0; i < 48; i++) {
            int[] p = ArenaGeo.at(i * 7.5, 24.0);
            if (inBay(p[0], p[1])) continue;
            int x = ox + p[0], z = oz + p[1];
            // Columns run from GALLERY_H to oy+31, directly under the beam that stands sets at
            // oy+32. Even-indexed columns carry a lamp three blocks up.
            for (int y = oy + GALLERY_H; y < oy + LINTEL_H - 1; y++) {
                int dy = y - oy - GALLERY_H;
                ArenaGeo.set(w, x, y, z, dy == 0 ? CARVED : (i % 2 == 0 && dy == 3 ? LAMP : SMOOTH));
            }
        }
    }

    /** r=28: dwanaście iglic z piorunochronami nad powłoką. */
    private static void spires(World w, int ox, int oy, int oz) {
        for (int i = 0; i < 12; i++) {
            int[] p = ArenaGeo.at(i * 360.0 / 12 + 15, 28.0);
            int x = ox + p[0], z = oz + p[1];
            // The shaft starts at oy+30, where the ring-28 spine ends, and rises to oy+38. The
            // violet block, lamp and lightning rod follow at oy+39..41.
            for (int y = oy + HULL_H - 4; y < oy + HULL_H + 5; y++) ArenaGeo.set(w, x, y, z, SMOOTH);
            ArenaGeo.set(w, x, oy + HULL_H + 5, z, VIOLET);
            ArenaGeo.set(w, x, oy + HULL_H + 6, z, LAMP);
            ArenaGeo.set(w, x, oy + HULL_H + 7, z, Material.LIGHTNING_ROD);
        }
    }

    // ====== kopuła ======

    /** Wysokość żebra kopuły dla parametru t ∈ [0, 1] (łuk sinusoidalny od powłoki do szczytu). */
    static int domeY(double t) {
        // t=0 gives 34 and t=1 gives 46. For t=0.5, 12·sin(π/4)=8.49 rounds to 8, giving 42.
        return HULL_H + (int) Math.round((DOME_TOP - HULL_H) * Math.sin(t * Math.PI / 2));
    }

    /** Promień żebra kopuły dla parametru t ∈ [0, 1]. */
    static double domeRing(double t) {
        // The radius is 27 at t=0 and falls linearly to -6 at t=1, passing 0 at t≈0.818. These
        // values go unchanged to ArenaGeo.at and ellipseRing.
        return 27.0 - 33.0 * t;
    }

    /** Parametry t poziomych obręczy kopuły. */
    static final double[] HOOPS = {0.3, 0.58, 0.82};

    /**
     * A LIGHT block at level 12, placed by reset as invisible plaza lighting.
     */
    private static final BlockData GLOW = glow();

    private static void dome(World w, int ox, int oy, int oz) {
        // żebra: każde złożone z dwóch równoległych linii
        for (int i = 0; i < 12; i++) {
            double deg = i * 360.0 / 12 + 15;
            // Each rib has 201 samples from hull to crown. The two lines sit at an angular offset
            // of 0.6·60/(26+ring) degrees, about 0.68° at ring 27 and 1.8° at ring -6.
            for (int s = 0; s <= 200; s++) {
                double t = s / 200.0;
                double ring = domeRing(t);
                int y = oy + domeY(t);
                for (double side = -0.6; side <= 0.6; side += 1.2) {
                    int[] p = ArenaGeo.at(deg + side * 60 / (18 + ring + 8), ring);
                    ArenaGeo.set(w, ox + p[0], y, oz + p[1], TILE);
                    // The underside block is added only where there is air, so existing geometry
                    // is kept. Samples 10, 30, … 190 give ten lamps per line.
                    if (w.getBlockAt(ox + p[0], y - 1, oz + p[1]).getType() == Material.AIR) ArenaGeo.set(w, ox + p[0], y - 1, oz + p[1], s % 20 == 10 ? LAMP : SMOOTH);
                }
            }
        }
        for (double t : HOOPS) {
            double ring = domeRing(t);
            ArenaGeo.ellipseRing(w, ox, oy + domeY(t), oz, ring, SMOOTH, STRIPE, 3);
        }
        // lampy podwieszone pod obręczami na każdym żebrze
        for (double t : HOOPS) for (int i = 0; i < 12; i++) {
            int[] p = ArenaGeo.at(i * 360.0 / 12 + 15, domeRing(t));
            ArenaGeo.set(w, ox + p[0], oy + domeY(t) - 1, oz + p[1], LAMP);
            // Physics is off so the downward-facing end rod stays as set below the lamp.
            w.getBlockAt(ox + p[0], oy + domeY(t) - 2, oz + p[1]).setBlockData(ROD_DOWN, false); // podwieszona
        }
        // -6.0 equals domeRing(1), the radius where the ribs end, so these two rings cap the
        // crown.
        ArenaGeo.ellipseRing(w, ox, oy + DOME_TOP, oz, -6.0, SMOOTH, LAMP, 4);
        ArenaGeo.ellipseRing(w, ox, oy + DOME_TOP + 1, oz, -7.0, TILE, VIOLET, 9);
    }

    // ====== okno w zatoce — powłoka r=26..28 ======

    /** Przeszklona ściana powłoki nad zatoką (r=27) z obramowaniem na r=26 i r=28. */
    private static void window(World w, int ox, int oy, int oz) {
        // The scan covers bay columns on rings 26..28, which bayFloor left empty above the floor.
        // Ring 27 gets a glazed wall with bars every fifth dx and sixth dy. Rings 26 and 28 only
        // get the frame: the band from dy 30 upward and the two edge columns at |dx|=10.
        for (int dx = -BAY_HALF; dx <= BAY_HALF; dx++) for (int dz = -44; dz < 0; dz++) {
            int ring = ArenaGeo.ring(dx, dz);
            if (ring < GALLERY_TO + 1 || ring > HULL_TO) continue;
            int x = ox + dx, z = oz + dz;
            for (int y = oy + BAY_FLOOR + 1; y < oy + HULL_H; y++) {
                int dy = y - oy;
                boolean frame = dy >= LINTEL_H - 3 || Math.abs(dx) == BAY_HALF;
                boolean bar = Math.floorMod(dx, 5) == 0 || Math.floorMod(dy, 6) == 0;
                if (ring == GALLERY_TO + 2) ArenaGeo.set(w, x, y, z, frame ? SMOOTH : (bar ? TILE : PALE));
                else if (frame) ArenaGeo.set(w, x, y, z, dy == LINTEL_H - 3 && Math.floorMod(dx, 2) == 0 ? LAMP : TILE);
            }
        }
    }

    // ====== studnia energii ======

    private static void core(World w, int ox, int oy, int oz) {
        int cx = ox, cz = oz + CORE_Z;
        int base = oy + BAY_FLOOR;
        // Here dist is the lambda's distance argument. The outer edge above 5.4 alternates lamps
        // using the second argument.
        ArenaGeo.disc(w, cx, base + 1, cz, 6.4, (dist, n) -> dist > 5.4 ? (n % 3 == 0 ? LAMP : SMOOTH) : CARVED);
        ArenaGeo.disc(w, cx, base + 2, cz, 5.0, (dist, n) -> dist > 4.0 ? SMOOTH : TILE);
        // piramida pod beaconem
        for (int i = -1; i <= 1; i++) for (int k = -1; k <= 1; k++) ArenaGeo.set(w, cx + i, base + 1, cz + k, Material.IRON_BLOCK);
        ArenaGeo.set(w, cx, base + 2, cz, Material.BEACON);
        // The shaft runs from oy-1 to oy+40. With floorMod, collars fall at dy 4, 12, 20, 28 and
        // 36. Between collars a glass tube with lamps on its axes surrounds a pale inner core that
        // is filled every other layer.
        for (int y = base + 3; y <= oy + CORE_TOP; y++) {
            int dy = y - oy;
            boolean collar = Math.floorMod(dy, 8) == 4;
            for (int i = -4; i <= 4; i++) for (int k = -4; k <= 4; k++) {
                double d = Math.sqrt(i * i + k * k);
                if (i == 0 && k == 0) continue;   // oś wolna dla promienia beaconu
                if (collar && d > 2.4 && d <= 4.2) ArenaGeo.set(w, cx + i, y, cz + k, i != 0 && k != 0 ? SMOOTH : LAMP);
                else if (d > 2.4 && d <= 3.4) ArenaGeo.set(w, cx + i, y, cz + k, i != 0 && k != 0 ? GLASS : LAMP);
                else if (d <= 1.5 && dy % 2 == 0) ArenaGeo.set(w, cx + i, y, cz + k, PALE);
            }
        }
        // Set after the loop on the open axis directly over the beacon. Stained glass lets the
        // beam through and tints it.
        ArenaGeo.set(w, cx, base + 3, cz, GLASS);
        int top = oy + CORE_TOP;
        // Both caps keep glass at the centre so the beam can exit. The four violet posts at
        // distance 3 stand on the wider lower cap, just outside the upper one.
        ArenaGeo.disc(w, cx, top + 1, cz, 4.4, (dist, n) -> dist < 0.5 ? GLASS : dist > 3.0 ? SMOOTH : TILE);
        ArenaGeo.disc(w, cx, top + 2, cz, 2.6, (dist, n) -> dist < 0.5 ? GLASS : CARVED);
        for (int i = 0; i < 4; i++) {
            int sx = cx + (i < 2 ? (i == 0 ? 3 : -3) : 0);
            int sz = cz + (i >= 2 ? (i == 2 ? 3 : -3) : 0);
            ArenaGeo.set(w, sx, top + 2, sz, VIOLET);
            ArenaGeo.set(w, sx, top + 3, sz, Material.END_ROD);
        }
    }

    private static final BlockData ROD_DOWN = rodDown();

    private static BlockData rodDown() {
        BlockData d = Material.END_ROD.createBlockData();
        // The instanceof guard leaves the default facing if the data is not Directional.
        if (d instanceof Directional dir) dir.setFacing(BlockFace.DOWN);
        return d;
    }

    private static BlockData glow() {
        BlockData d = Material.LIGHT.createBlockData();
        if (d instanceof Levelled l) l.setLevel(12);
        return d;
    }

    // ====== plac ======

    static double[][] rings() {
        return new double[][]{ {6.5, 10, 24}, {9, 19, -18}, {11.5, 28, 14} };
    }

    /** Odtwarza nawierzchnię placu, osłony i oświetlenie, czyszcząc resztę przestrzeni nad placem. */
    static void reset(World w, int ox, int oy, int oz, Covers covers) {
        for (int dx = -18; dx <= 18; dx++) for (int dz = -13; dz <= 13; dz++) {
            // Only cells with e ≤ 1 are touched. The outer band, e > 0.93, becomes a smooth border
            // without grid lines.
            double e = ArenaBuilder.fieldRadius(dx, dz, 0);
            if (e > 1.0) continue;
            int x = ox + dx, z = oz + dz;
            Material logo = logo(dx, dz);
            boolean grid = logo == null && e <= 0.93 && (Math.floorMod(dx, 4) == 0 || Math.floorMod(dz, 4) == 0);
            ArenaGeo.set(w, x, oy - 1, z, grid ? LAMP : TILE);
            // The logo takes precedence over the grid. Grid cells show glass over a lamp, and the
            // remaining cells are dark.
            ArenaGeo.set(w, x, oy, z, logo != null ? logo : e > 0.93 ? SMOOTH : grid ? GLASS : DARK);
            for (int y = oy + 1; y < oy + 20; y++) {
                Covers.Part part = covers.at(dx, y - oy, dz);
                if (part != null) { ArenaGeo.set(w, x, y, z, COVER.of(part)); continue; }
                // niewidzialne źródła światła w siatce 5×5
                if (y == oy + 5 && Math.floorMod(dx, 5) == 2 && Math.floorMod(dz, 5) == 2) { w.getBlockAt(x, y, z).setBlockData(GLOW, false); continue; }
                // Only non-air blocks are written, which skips needless block updates across the
                // 19-block-high volume.
                if (w.getBlockAt(x, y, z).getType() != Material.AIR) ArenaGeo.set(w, x, y, z, Material.AIR);
            }
        }
    }

    /** Logo na środku placu: dwa zazębione pierścienie. */
    static Material logo(int dx, int dz) {
        double left = Math.hypot(dx + 2, dz);
        double right = Math.hypot(dx - 2, dz);
        // The right ring is tested first, so overlaps are violet. Example: dx=0, dz=2 is 2.83 from
        // both centres and gets VIOLET.
        if (right >= 2.6 && right <= 3.6) return VIOLET;
        if (left >= 2.6 && left <= 3.6) return LAMP;
        return null;
    }

    /**
     * The switch expression must cover every Covers.Part, so a new part needs a case here.
     */
    static final Covers.Theme COVER = part -> switch (part) {
        case BASE -> CARVED;
        case BODY -> SMOOTH;
        case BAND -> STRIPE;
        case CAP -> TILE;
        case LIGHT -> LAMP;
        case GLASS -> GLASS;
    };

    /** Miejsca widzów na ławach, z pominięciem słupków, zatoki i linii świetlnych. */
    static List<Spot> crowdSpots() {
        List<Spot> out = new ArrayList<>();
        Set<List<Integer>> posts = new HashSet<>();
        for (int i = 0; i < 24; i++) posts.add(asList(ArenaGeo.at(i * 15 + 7.5, 15.0)));
        for (int i = 0; i < 48; i++) posts.add(asList(ArenaGeo.at(i * 7.5, 24.0)));
        for (int dx = -49; dx <= 49; dx++)
            for (int dz = -44; dz <= 44; dz++) {
                int ring = ArenaGeo.ring(dx, dz);
                // Striped rings (ring%3==0) get no spectators. The light-line tolerance of 2.2 is
                // wider than the 1.4 used in stands. The residue test keeps only residues 0..2 of
                // 11. Example: dx=1, dz=0 gives 13 mod 11 = 2, so the spot is kept if its other
                // tests pass.
                if (!seats(ring) || ring % 3 == 0) continue;
                if (posts.contains(List.of(dx, dz)) || (dz < 0 && Math.abs(dx) <= 12)
                    || ArenaGeo.near(ArenaGeo.angle(dx, dz, ring), 30, 0, 2.2)
                    || Math.floorMod(dx * 13 + dz * 7, 11) > 2) continue;
                // twarzą do środka areny
                float yaw = (float) Math.toDegrees(Math.atan2(dx, -dz));
                // The bench top block lies at height-1, so height(ring) is the first free level
                // above it, relative to the plaza.
                out.add(new Spot(dx, height(ring), dz, yaw));
            }
        return out;
    }

    /**
     * Arrays compare by identity, so the pair is wrapped in a List to get value equality for the
     * HashSet lookup.
     */
    private static List<Integer> asList(int[] p) { return List.of(p[0], p[1]); }
}
