package pl.vellero.wdcz.games;

import org.bukkit.Material;
import org.bukkit.World;

/** Geometria pola i widowni oparta na elipsie pola. */
final class ArenaGeo {

    // Glebokosc czyszczenia pod arena.
    static final int UNDER = 16;

    private ArenaGeo() {}

    /**
     * Numer pierscienia elipsy, w ktorym lezy kolumna: 0 to samo pole, potem kolejne pierscienie
     * do 40, a dalej 41.
     */
    static int ring(int dx, int dz) {
        // Ring r is the ellipse enlarged by r blocks. The first ring that contains the column
        // wins.
        if (ArenaBuilder.fieldRadius(dx, dz, 0) <= 1.0) return 0;
        for (int r = 1; r <= 40; r++)
            if (ArenaBuilder.fieldRadius(dx, dz, r) <= 1.0) return r;
        return 41;
    }

    /** Kat parametryczny punktu na elipsie danego pierscienia, w zakresie 0..360. */
    static double angle(int dx, int dz, double ring) {
        // Dividing by the semi-axes gives the parametric angle used by at(). ring is a double, so
        // the division is not integer.
        double a = Math.toDegrees(Math.atan2(dz / (ArenaBuilder.FIELD_RZ + ring),
            dx / (ArenaBuilder.FIELD_RX + ring)));
        return a < 0 ? a + 360 : a;
    }

    /**
     * True when deg is within tol of offset + k*every, on either side. For example, every 90,
     * offset 0, tol 2: 359 gives m = 89, and 90 - 89 = 1 is within tol.
     */
    static boolean near(double deg, double every, double offset, double tol) {
        double m = (deg - offset) % every;
        if (m < 0) m += every;
        return m <= tol || every - m <= tol;
    }

    static int[] at(double deg, double ring) {
        double a = Math.toRadians(deg);
        // The point is rounded to whole blocks, so nearby angles can land on the same block.
        return new int[] { (int) Math.round(Math.cos(a) * (ArenaBuilder.FIELD_RX + ring)),
            (int) Math.round(Math.sin(a) * (ArenaBuilder.FIELD_RZ + ring)) };
    }

    static void set(World w, int x, int y, int z, Material m) {
        w.getBlockAt(x, y, z).setType(m, false);
    }

    interface DiscFill {
        Material at(double dist, int index);
    }

    static void disc(World w, int cx, int y, int cz, double r, DiscFill fill) {
        // Loops over a square of side 2*ceil(r)+1. Only points with distance <= r are filled.
        int n = (int) Math.ceil(r);
        int k = 0;
        for (int i = -n; i <= n; i++)
            for (int j = -n; j <= n; j++) {
                double d = Math.sqrt(i * i + j * j);
                if (d > r) continue;
                // Indeks rosnie tylko dla punktow wewnatrz kola; null pomija blok.
                Material m = fill.at(d, k++);
                if (m != null) set(w, cx + i, y, cz + j, m);
            }
    }

    /** Obrys elipsy pierscienia, co every-ty kolejny blok w materiale akcentu. */
    static void ellipseRing(World w, int ox, int y, int oz, double ring, Material m, Material accent, int every) {
        int n = 0, s = 0;
        int[] last = null;
        // Steps every quarter degree. Only a repeat of the previous point is skipped, so the
        // accent count follows placed blocks.
        for (; s < 1440; s++) {
            int[] p = at(s / 4.0, ring);
            if (last != null && last[0] == p[0] && last[1] == p[1]) continue;
            last = p;
            set(w, ox + p[0], y, oz + p[1], (n++ % every == 0) ? accent : m);
        }
    }

    /** Czysci caly zasieg areny wraz z przestrzenia pod nia. */
    static void clear(World w, int ox, int oy, int oz) {
        int rx = ArenaBuilder.ARENA_REACH_X;
        int rz = ArenaBuilder.ARENA_REACH_Z;
        // Clears one block beyond the reach on x and z, UNDER blocks below, and ARENA_TOP blocks
        // above.
        ArenaBuilder.clear(w, ox - rx - 1, oy - UNDER, oz - rz - 1,
                               ox + rx + 1, oy + ArenaBuilder.ARENA_TOP, oz + rz + 1);
    }

    /** Deterministyczny szum z zakresu 0..1 liczony ze wspolrzednych. */
    static double hash(int x, int y, int z) {
        // int multiplication wraps on overflow in Java. The result stays the same for the same
        // coordinates.
        int h = x * 374761393 + y * 668265263 + z * 1274126177;
        h = (h ^ (h >>> 13)) * 1103515245;
        // Masking to non-negative and dividing by Integer.MAX_VALUE gives a value from 0 to 1
        // inclusive.
        return ((h ^ (h >>> 16)) & 0x7FFFFFFF) / (double) 0x7FFFFFFF;
    }
}
