/*
 * Builds the Kra ice sumo arena and describes its intro show. field lays the platform with the top
 * and under pickers and adds lights. build then draws a tapering ice cone, icicles, thirteen
 * spires and debris through a KitCanvas one block above the origin. The spire table SPIRES is
 * computed once when the class loads and is read by both build and crowdSpots, so seats land on
 * the same spire tops that build draws. SPEC ties the builder methods, the seat list and LOOK
 * together.
 */
package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;

/**
 * Kra — arena sumo w motywie lodowym: płyta nad lodowym stożkiem, otoczona iglicami lodu
 * pod zorzą; widzowie stoją na szczytach iglic.
 */
final class KraBuilder {
    private KraBuilder() {}

    static final int VERSION = 1;

    private static final Material SNOW = Material.SNOW_BLOCK;
    private static final Material CALCITE = Material.CALCITE;
    private static final Material DIORITE = Material.DIORITE;
    private static final Material PALE = Material.LIGHT_BLUE_CONCRETE;
    private static final Material LAMP = Material.SEA_LANTERN;
    private static final Material WHITE = Material.WHITE_CONCRETE;
    private static final Material ICE = Material.PACKED_ICE;
    private static final Material BLUE = Material.BLUE_ICE;
    private static final Material TIP = Material.LIGHT_BLUE_STAINED_GLASS; // końcówki sopli

    // iglice: {kąt, odległość od osi, wys. szczytu, promień}
    private static final double[][] SPIRES = spires();

    /**
     * Each row is {angle, distance, top height, radius}. The 13 angles are evenly spaced with a
     * 0.2 rad offset. The other values come from KitCanvas.hash keyed by spire index with salts 1,
     * 2 and 4, so for hash values in [0, 1) distances lie in 23–34, heights in -5..4 and radii in
     * 2.4–4.2.
     */
    private static double[][] spires() {
        double[][] out = new double[13][];
        for (int i = 0; i < out.length; i++) {
            double a = (double) i / out.length * Math.PI * 2 + 0.2;
            double rr = 23 + KitCanvas.hash(i, 1) * 11;
            out[i] = new double[]{a, rr, Math.round(-5 + KitCanvas.hash(i, 2) * 9), 2.4 + KitCanvas.hash(i, 4) * 1.8};
        }
        return out;
    }

    /**
     * Rings 1 to 3 get fixed materials. Elsewhere the centre up to r 1.5 is a lantern, the band
     * between 2.4 and 3.3 is white, and the rest is split between calcite and snow by position
     * hash.
     */
    private static Material top(int x, int z, double r, int ring) {
        return switch (ring) {
            case 1 -> PALE; case 2 -> DIORITE; case 3 -> SNOW;
            default -> r <= 1.5 ? LAMP                  // świecący środek
                    : r > 2.4 && r < 3.3 ? WHITE        // biały pierścień wokół środka
                    : (KitCanvas.hash(x, z) < 0.5 ? CALCITE : SNOW);
        };
    }

    private static Material under(int x, int z, double r, int ring) {
        // Ring 0 gets blue ice and every other ring gets packed ice.
        return ring == 0 ? BLUE : ICE;
    }

    static void field(World w, int ox, int oy, int oz) {
        SumoField.platform(w, ox, oy, oz, KraBuilder::top, KraBuilder::under);
        KitFields.lights(w, ox, oy, oz, DuelsField.SUMO);
    }

    static void build(World w, int ox, int oy, int oz) {
        field(w, ox, oy, oz);
        KitCanvas m = new KitCanvas(w, ox, oy + 1, oz);

        // lodowy stożek pod płytą, zwężający się w dół
        for (int y = -3; y >= -18; y--) {
            final int yy = y;
            // The radius falls linearly from 5.0 at y = -3 to about 1.12 at y = -18. It would
            // reach 0.6 only at y = -20, below the loop.
            m.ring(0, y, 0, 0, 4.4 * (1 - (-3 - y) / 17.0) + 0.6,
                    (dx, dy, dz) -> KitCanvas.hash(dx * 3 + yy, dz) < 0.3 ? BLUE : ICE);
        }

        // sople zwisające pod płytą
        for (int i = 0; i < 14; i++) {
            double a = i / 14.0 * Math.PI * 2;
            int x = (int) Math.round(5 * Math.cos(a)), z = (int) Math.round(5 * Math.sin(a));
            // For hash values in [0, 1), each icicle is 2 to 6 blocks long.
            int n = 2 + (int) Math.floor(KitCanvas.hash(i, 3) * 5);
            // Only the last block, k = n - 1, is a glass tip; with n = 4, blocks y -3 to -5 are
            // ice and y -6 is the tip.
            for (int k = 0; k < n; k++) m.set(x, -3 - k, z, k > n - 2 ? TIP : ICE);
        }

        // iglice wokół areny, ze śnieżnym szczytem
        for (double[] s : SPIRES) {
            int cx = (int) Math.round(s[1] * Math.cos(s[0])), cz = (int) Math.round(s[1] * Math.sin(s[0]));
            int h = (int) s[2];
            double rad = s[3];
            for (int y = -34; y <= h; y++) {
                final int yy = y;
                // The top two layers, h - 1 and h, keep the full radius. Lower layers narrow
                // toward 0.65 of it at y = -34, so with rad 3 and h 0 the radius at y = -17 is
                // 2.475.
                double k = y > h - 2 ? rad // płaski szczyt
                        : rad * (0.65 + 0.35 * ((y + 34.0) / (h + 34))); // niżej węższy trzon
                m.ring(cx, y, cz, 0, k, (dx, dy, dz) ->
                        yy == h ? SNOW : (KitCanvas.hash(dx + yy, dz + cx) < 0.25 ? BLUE : ICE));
            }
        }

        m.debris(60, 15, 36, -26, 22, new Material[]{ICE, BLUE, SNOW, TIP}, 7);
    }

    /**
     * Miejsca widzów na szczytach iglic: próbki wzdłuż promienia iglicy, grupowane w przedziały kątowe
     * po 15°; z każdej iglicy bierzemy największy przedział, o ile ma co najmniej dwa miejsca.
     */
    static List<Spot> crowdSpots() {
        KitCanvas.Seats seats = new KitCanvas.Seats();
        for (double[] s : SPIRES) {
            int h = (int) s[2];
            Map<Integer, List<int[]>> byBucket = new TreeMap<>();
            Set<Long> taken = new HashSet<>();
            // Four sample points at fixed offsets along the spire's radial line, centred on its
            // axis.
            for (double off : new double[]{-1.2, -0.4, 0.4, 1.2}) {
                // Offsets further than rad - 0.8 from the axis are dropped, so a spire narrower
                // than 2.0 would keep only ±0.4.
                if (Math.abs(off) > s[3] - 0.8) continue; // za blisko krawędzi szczytu
                int x = (int) Math.round((s[1] + off) * Math.cos(s[0]));
                int z = (int) Math.round((s[1] + off) * Math.sin(s[0]));
                // The key puts x in the high 32 bits and z, masked to unsigned, in the low bits,
                // so a negative z cannot sign-extend over x.
                if (!taken.add(((long) x << 32) ^ (z & 0xFFFFFFFFL))) continue; // dwa przesunięcia na jednej komórce
                // Adding π shifts atan2 to the range 0 to 2π, so the bucket index runs upward from
                // 0 in 15° steps. Points in the same wedge around the arena axis share a bucket.
                int bucket = (int) Math.floor(Math.toDegrees(Math.atan2(z, x) + Math.PI) / 15);
                byBucket.computeIfAbsent(bucket, k -> new ArrayList<>()).add(new int[]{x, z});
            }
            // Stream.max keeps the first of equally large lists, and TreeMap iterates keys in
            // ascending order, so ties go to the lowest bucket.
            byBucket.values().stream()
                    .max(Comparator.comparingInt(List::size))
                    .filter(l -> l.size() >= 2)
                    .ifPresent(l -> l.forEach(p -> seats.add(p[0], h + 2, p[1])));
            // iglice z mniej niż dwoma miejscami pomijamy
        }
        return seats.list;
    }

    /**
     * The final standalone shot's third vector, {0, 60, -50}, repeats the second flyby shot's. The
     * disc list is empty, and aurora ribbons are passed instead.
     */
    static final KitArenaShow.Look LOOK = new KitArenaShow.Look("kra", "aurora", DuelsFx.Theme.AURORA,
            TextColor.color(0x5EEAD4),
            // przelot kamery
            List.of(new KitArenaShow.Shot(new double[]{-36, 6, 14}, new double[]{-28, 7, 8},
                            new double[]{0, 0, 0}, 50),
                    new KitArenaShow.Shot(new double[]{6, 3, -6}, new double[]{7, 4, -9},
                            new double[]{0, 60, -50}, 35),
                    new KitArenaShow.Shot(new double[]{0, 8, 11}, new double[]{0, 7.5, 10},
                            new double[]{0, 1.5, 0}, 50)),
            new KitArenaShow.Shot(new double[]{-6, 5, -7}, new double[]{-5, 6, -8},
                    new double[]{0, 60, -50}, 44),
            List.of(),
            // wstęgi zorzy
            new KitArenaShow.Ribbons(new double[][]{
                    {52, -62, 0}, {58, -36, 1.1}, {54, 46, 2.0}},
                    new Material[]{Material.LIME_STAINED_GLASS, Material.CYAN_STAINED_GLASS,
                            Material.PURPLE_STAINED_GLASS}, 22, 6, 14),
            new double[]{0, 50, -30}, Particle.SNOWFLAKE);

    /**
     * Same layout as the Kowadło spec: VERSION, the three builder methods and a show factory built
     * from LOOK.
     */
    static final KitArena.Spec SPEC = new KitArena.Spec(VERSION,
            KraBuilder::build, KraBuilder::field, KraBuilder::crowdSpots,
            7, "frost", ctx -> new KitArenaShow(ctx, LOOK),
            40, 40, 36, 28);
}
