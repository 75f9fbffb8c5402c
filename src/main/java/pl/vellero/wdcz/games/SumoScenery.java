package pl.vellero.wdcz.games;

import org.bukkit.Material;

/** Round stepped stands around a sumo platform; one geometry for the blocks and the seats. */
final class SumoScenery {
    private SumoScenery() {}

    /** Material of a stand cell; row counts from the inner row, r is the distance from the centre. */
    interface Paint {
        Material at(int x, int y, int z, int row, double r);
    }

    /** How far the top row runs on behind outer, as a walkway. */
    private static final double WALK = 2.5;

    /**
     * Rows of radial depth {@code depth} from {@code inner} to {@code outer}; row k has its tread at
     * canvas y0 + floor(k * rise) with a body {@code n} blocks deep under it. With a canvas it
     * builds (top paints the tread, side the body); with seats it adds one seat line along each
     * row's front, each cell kept with chance {@code p}. Returns the canvas y of the top row.
     */
    static int amphi(KitCanvas m, KitCanvas.Seats s, int inner, int outer, double depth, int y0,
            int n, double rise, double p, Paint top, Paint side) {
        int rows = (int) Math.ceil((outer - inner) / depth - 1e-9);
        int last = rows - 1;
        // The scan reaches the walkway behind the top row.
        int reach = (int) Math.ceil(outer + WALK);
        for (int x = -reach; x <= reach; x++) {
            for (int z = -reach; z <= reach; z++) {
                double r = Math.hypot(x, z);
                if (r < inner || r >= outer + WALK) continue;
                int row = Math.min(last, (int) Math.floor((r - inner) / depth));
                int y = y0 + (int) Math.floor(row * rise);
                if (m != null) {
                    m.set(x, y, z, top.at(x, y, z, row, r));
                    for (int k = 1; k <= n; k++) m.set(x, y - k, z, side.at(x, y - k, z, row, r));
                }
                // The seat line is the first block of each row's depth.
                if (s != null && r < inner + row * depth + 1 && KitCanvas.hash(x * 7 + row, z * 3) < p) {
                    s.add(x, y + 2, z);
                }
            }
        }
        return y0 + (int) Math.floor(last * rise);
    }
}
