package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.World;

/**
 * Stawia bloki aren względem punktu (ox, oy, oz): podłogi po elipsie areny
 * (rx/rz z [DuelsField]), ściany, pierścienie, wieże, kule i gruz.
 */
final class KitCanvas {
    final World w;
    final int ox, oy, oz;

    KitCanvas(World w, int ox, int oy, int oz) {
        this.w = w;
        this.ox = ox;
        this.oy = oy;
        this.oz = oz;
    }

    void set(int x, int y, int z, Material m) {
        // A null material leaves the block unchanged, so Flat and At functions may return null to
        // skip a cell. Blocks are set without physics updates.
        if (m != null) w.getBlockAt(ox + x, oy + y, oz + z).setType(m, false);
    }

    Material get(int x, int y, int z) {
        return w.getBlockAt(ox + x, oy + y, oz + z).getType();
    }

    void fill(int x1, int y1, int z1, int x2, int y2, int z2, Material m) {
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++)
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++)
                for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++)
                    set(x, y, z, m);
    }

    /**
     * Deterministic pseudo-random value in [0, 1): the fractional part of a scaled sine, so equal
     * inputs always give the same result.
     */
    static double hash(double a, double b) {
        double s = Math.sin(a * 127.1 + b * 311.7) * 43758.5453;
        return s - Math.floor(s);
    }

    /** Materiał w punkcie (x, z) podłogi; e to odległość eliptyczna od środka areny. */
    interface Flat {
        Material at(int x, int z, double e);
    }

    /**
     * Podłoga po elipsie areny: wnętrze, obrzeże (z warstwą pod nim) i otoczenie,
     * przycięte do elipsy apronRx/apronRz, gdy ta jest podana.
     */
    void floor(DuelsField f, Flat floor, Flat rim, Flat under, Flat apron,
            int x1, int x2, int z1, int z2, double apronRx, double apronRz) {
        for (int x = x1; x <= x2; x++)
            for (int z = z1; z <= z2; z++) {
                // Normalised ellipse distance: 1 on the arena edge; with rx = 20, the point x =
                // 10, z = 0 gives 0.25.
                double e = (double) x * x / ((double) f.rx() * f.rx())
                        + (double) z * z / ((double) f.rz() * f.rz());
                // The 0.0001 margin keeps cells lying exactly on the edge inside despite rounding.
                if (e <= 1.0001) set(x, 0, z, floor.at(x, z, e));
                else if (apronRx > 0 && x * x / (apronRx * apronRx) + z * z / (apronRz * apronRz) > 1.0001)
                    continue;
                else if (e <= 1.16) {
                    set(x, 1, z, rim.at(x, z, e));
                    // Without under, the apron material is used beneath the rim, and
                    // POLISHED_DEEPSLATE is used if that is null too.
                    Material u = under != null ? under.at(x, z, e) : apron.at(x, z, e);
                    set(x, 0, z, u != null ? u : Material.POLISHED_DEEPSLATE);
                } else set(x, 0, z, apron.at(x, z, e));
            }
    }

    interface At {
        Material at(int x, int y, int z);
    }

    /** Ściana wzdłuż elipsy rx/rz, grubości około 1.2 bloku, od y1 do y2. */
    void ellipseWall(double rx, double rz, int y1, int y2, At fn) {
        // Scans one block past the larger radius so the whole ellipse edge is covered.
        int r = (int) Math.ceil(Math.max(rx, rz)) + 1;
        for (int x = -r; x <= r; x++)
            for (int z = -r; z <= r; z++) {
                double e = (double) x * x / (rx * rx) + (double) z * z / (rz * rz);
                // The same ellipse shrunk by 1.2 blocks; only cells between the two ellipses form
                // the wall.
                double ei = (double) x * x / ((rx - 1.2) * (rx - 1.2))
                        + (double) z * z / ((rz - 1.2) * (rz - 1.2));
                if (e <= 1.0001 && ei > 1.0001)
                    for (int y = y1; y <= y2; y++) set(x, y, z, fn.at(x, y, z));
            }
    }

    /** Pierścień na wysokości y od promienia r1 do r2. */
    void ring(int cx, int y, int cz, double r1, double r2, At fn) {
        int r = (int) Math.ceil(r2);
        for (int dx = -r; dx <= r; dx++)
            for (int dz = -r; dz <= r; dz++) {
                double d = Math.hypot(dx, dz);
                if (d <= r2 + 0.01 && d >= r1 - 0.01) set(cx + dx, y, cz + dz, fn.at(dx, y, dz));
            }
    }

    /** Pusta wieża o ścianie grubości 1.2, z pełną koroną nad szczytem. */
    void tower(int cx, int cz, double r, int h, At fn, Material crown) {
        for (int y = 0; y <= h; y++) {
            // A copy of y, because the lambda cannot capture the loop variable; fn gets the
            // tower's own height.
            int yy = y;
            ring(cx, y, cz, r - 1.2, r, (dx, dy, dz) -> fn.at(dx, yy, dz));
        }
        // An inner radius of 0 makes the crown a full disc.
        ring(cx, h + 1, cz, 0, r, (dx, dy, dz) -> crown);
    }

    /**
     * Łupina kuli o grubości shell. Gdy keep jest podane, stawia tylko punkty,
     * dla których keep zwraca coś innego niż null.
     */
    void sphere(int cx, int cy, int cz, double r, double shell, At fn, At keep) {
        int R = (int) Math.ceil(r);
        for (int dx = -R; dx <= R; dx++)
            for (int dy = -R; dy <= R; dy++)
                for (int dz = -R; dz <= R; dz++) {
                    double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    // Keeps only cells with r - shell < distance <= r.
                    if (d <= r && d > r - shell && (keep == null || keep.at(dx, dy, dz) != null))
                        set(cx + dx, cy + dy, cz + dz, fn.at(dx, dy, dz));
                }
    }

    /** Rozrzuca n małych grudek bloków w pierścieniu rMin..rMax; układ zależy tylko od seed. */
    void debris(int n, double rMin, double rMax, int yMin, int yMax, Material[] mats, int seed) {
        for (int i = 0; i < n; i++) {
            double a = hash(i, seed) * Math.PI * 2;
            // Seed offsets +1 to +4 give angle, radius, height, size and material separate hash
            // streams for the same i.
            double r = rMin + hash(i, seed + 1) * (rMax - rMin);
            int y = (int) Math.round(yMin + hash(i, seed + 2) * (yMax - yMin));
            int x = (int) Math.round(Math.cos(a) * r);
            int z = (int) Math.round(Math.sin(a) * r);
            // Each clump has 1 to 5 blocks.
            int k = 1 + (int) Math.floor(hash(i, seed + 3) * 5);
            // Offsets per j: 0 (0,0,0), 1 (1,0,0), 2 (0,1,0), 3 (1,1,0), 4 (0,2,1).
            for (int j = 0; j < k; j++)
                set(x + (j & 1), y + (j >> 1), z + (j == 4 ? 1 : 0),
                        mats[(int) Math.floor(hash(i + j, seed + 4) * mats.length)]);
        }
    }

    /** Siedzenie: pozycja, yaw zwrócony do środka. */
    static Spot spot(int x, int y, int z) {
        // Yaw that faces the origin; a seat at (0, 0, 10) gets atan2(0, -10) = 180 degrees, which
        // looks toward -z.
        return new Spot(x, y, z, (float) Math.toDegrees(Math.atan2(x, -z)));
    }

    /** Lista miejsc na trybunach. */
    static final class Seats {
        final List<Spot> list = new ArrayList<>();

        void add(int x, int y, int z) {
            list.add(KitCanvas.spot(x, y, z));
        }
    }
}
