package pl.vellero.wdcz.games;

import org.bukkit.Material;
import org.bukkit.World;

/**
 * Eliptyczne pole walki duela otoczone barierami.
 */
record DuelsField(String id, int rx, int rz, int spawnDx, int ceiling) {
    /**
     * rx and rz are the ellipse semi-axes, spawnDx is the spawn offset on X, and ceiling is the dy
     * of the barrier roof. For CLASSIC the spawns at ±11 sit well inside rx 18.
     */
    static final DuelsField CLASSIC = new DuelsField("classic", 18, 13, 11, 20);
    static final DuelsField MACE = new DuelsField("mace", 25, 19, 17, 100);
    static final DuelsField WIDE = new DuelsField("wide", 40, 30, 28, 100);
    static final DuelsField SUMO = new DuelsField("sumo", 7, 7, 3, 20);

    /** Znormalizowana odległość eliptyczna (półosie powiększone o inflate); <= 1 oznacza wnętrze. */
    double radius(double dx, double dz, int inflate) { double ax = rx + inflate, az = rz + inflate; return Math.sqrt(dx * dx / (ax * ax) + dz * dz / (az * az)); }

    /** Czy punkt leży we wnętrzu pola: nad podłogą, pod sufitem i w elipsie. */
    boolean interior(int dx, int dy, int dz) { return dy >= 1 && dy < ceiling && radius(dx, dz, 0) <= 1D; }

    /** Spawn strony: strona 1 po ujemnej stronie X, druga po dodatniej. */
    int[] spawn(int side) { return new int[] { side == 1 ? -spawnDx : spawnDx, 1, 0 }; }

    /** Stawia barierowy sufit nad elipsą i barierowe ściany w pierścieniu tuż za nią. */
    void enclose(World w, int ox, int oy, int oz) {
        // The loop box reaches 2 past each semi-axis so it covers the ellipse inflated by 1, which
        // the ring below needs.
        for (int dx = -rx - 2; dx <= rx + 2; dx++) for (int dz = -rz - 2; dz <= rz + 2; dz++) {
            // The roof covers the inflated ellipse, so the wall ring is capped as well. The false
            // flag skips physics updates while placing.
            if (radius(dx, dz, 1) > 1D) continue; w.getBlockAt(ox + dx, oy + ceiling, oz + dz).setType(Material.BARRIER, false);
            // Wall columns go only in the ring outside the base ellipse but inside the inflated
            // one. For CLASSIC on the X axis, dx 19 gets a wall (19/18 > 1, 19/19 = 1) and dx 20
            // does not.
            if (radius(dx, dz, 0) <= 1D) continue;
            // Walls span dy 1 to ceiling-1, the same vertical range that interior() treats as
            // inside.
            for (int dy = 1; dy < ceiling; dy++) w.getBlockAt(ox + dx, oy + dy, oz + dz).setType(Material.BARRIER, false);
        }
    }
}
