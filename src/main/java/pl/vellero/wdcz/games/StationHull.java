package pl.vellero.wdcz.games;

import java.util.ArrayDeque;

/**
 * The outline of the training station's hull, with its roof heights and windows. The outline is a
 * polygon rasterised once into a one-cell wall; {@link #get()} gives the shared grid.
 */
final class StationHull {

    /**
     * Hull corners (x, z), in order round the deck: range wing, hangar mouth, south-east block
     * with the dock bay, bridge wing side, arena wing, armory wing with its bay.
     */
    private static final int[][] VERTICES = {
            {-14, -85}, {39, -85}, {39, -90}, {73, -90}, {73, -85}, {107, -85}, {107, -40},
            {112, -40}, {112, -20}, {107, -20}, {107, 17}, {17, 17}, {17, 37}, {11, 42},
            {-11, 42}, {-17, 37}, {-17, 14}, {-32, 14}, {-32, 8}, {-35, 8}, {-35, -8},
            {-32, -8}, {-32, -14}, {-17, -14}, {-17, -17}, {-14, -17}};

    /** The grid: one cell beyond the outline on every side, so the outside is connected. */
    private static final int X0 = -36, X1 = 113, Z0 = -91, Z1 = 43;

    private static final StationHull HULL = new StationHull();

    private final boolean[][] wall = new boolean[X1 - X0 + 1][Z1 - Z0 + 1];
    private final boolean[][] inside = new boolean[X1 - X0 + 1][Z1 - Z0 + 1];

    private StationHull() {
        for (int i = 0; i < VERTICES.length; i++) {
            int[] a = VERTICES[i], b = VERTICES[(i + 1) % VERTICES.length];
            edge(a[0], a[1], b[0], b[1]);
        }
        // Everything the outside cannot reach without crossing the wall is inside, wall included.
        boolean[][] out = new boolean[X1 - X0 + 1][Z1 - Z0 + 1];
        ArrayDeque<int[]> todo = new ArrayDeque<>();
        todo.add(new int[] {0, 0});
        out[0][0] = true;
        while (!todo.isEmpty()) {
            int[] c = todo.poll();
            for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int x = c[0] + d[0], z = c[1] + d[1];
                if (x < 0 || z < 0 || x >= out.length || z >= out[0].length) continue;
                if (out[x][z] || wall[x][z]) continue;
                out[x][z] = true;
                todo.add(new int[] {x, z});
            }
        }
        for (int x = 0; x < out.length; x++)
            for (int z = 0; z < out[0].length; z++) inside[x][z] = !out[x][z];
    }

    /** Marks one edge as a 4-connected line of cells, so no gap opens at a slant. */
    private void edge(int x0, int z0, int x1, int z1) {
        int dx = Math.abs(x1 - x0), dz = Math.abs(z1 - z0);
        int sx = Integer.signum(x1 - x0), sz = Integer.signum(z1 - z0);
        int x = x0, z = z0;
        wall[x - X0][z - Z0] = true;
        for (int ix = 0, iz = 0; ix < dx || iz < dz; ) {
            // Step along the axis whose next cell border the ideal line crosses first.
            if (iz >= dz || (ix < dx && (2L * ix + 1) * dz < (2L * iz + 1) * dx)) {
                ix++;
                x += sx;
            } else {
                iz++;
                z += sz;
            }
            wall[x - X0][z - Z0] = true;
        }
    }

    static StationHull get() {
        return HULL;
    }

    /** Whether a column is part of the hull wall. */
    boolean wall(int x, int z) {
        return x >= X0 && x <= X1 && z >= Z0 && z <= Z1 && wall[x - X0][z - Z0];
    }

    /** Whether a column lies within the hull, its wall included. */
    boolean inside(int x, int z) {
        return x >= X0 && x <= X1 && z >= Z0 && z <= Z1 && inside[x - X0][z - Z0];
    }

    /**
     * Roof height over an inside column: 17 on the wall, right on its top at 16, then a bevel to
     * the high roof at 19.
     */
    int roofY(int x, int z) {
        if (wall(x, z)) return 17;
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) if (wall(x + dx, z + dz)) return 18;
        return 19;
    }

    /** Hull corners stand as pillars. */
    static boolean vertex(int x, int z) {
        for (int[] v : VERTICES) if (v[0] == x && v[1] == z) return true;
        return false;
    }

    /**
     * Window kind of a hull wall cell, or null for plain wall: 5-wide panes between the stripes
     * every 8 blocks along the wall, framed round, from y 2 to 11.
     */
    static String window(int x, int y, int z) {
        if (y < 2 || y > 11) return null;
        StationHull h = get();
        int k = Math.floorMod(h.wall(x - 1, z) || h.wall(x + 1, z) ? x : z, 8);
        if (k == 0) return null;
        return y == 2 || y == 11 || k == 1 || k == 7 ? "frame" : "glass";
    }

    /** The hangar mouth: the hull wall across the open side of the bay, under its striped frame. */
    static boolean hangarOpening(int x, int y, int z) {
        return z == -90 && x >= 40 && x <= 72 && y >= 1 && y <= 12;
    }

    /** The footprint of the spine hall over the bridge room. */
    static boolean spine(int x, int z) {
        return x >= 17 && x <= 98 && Math.abs(z) <= 17;
    }

    /** The spine's arched roof: 31 over the middle, 26 on the side walls, one step at a time. */
    static int spineRoofY(int z) {
        return 31 - z * z / 50;
    }

    /** Window kind of a spine side wall cell, or null: panes like the hull's, from y 19 to 24. */
    static String spineWindow(int x, int y) {
        int k = Math.floorMod(x, 8);
        if (y < 19 || y > 24 || k == 0) return null;
        return y == 19 || y == 24 || k == 1 || k == 7 ? "frame" : "glass";
    }

    /** The roof opening under the atrium's glass dome (radius 12.5). */
    static boolean atriumHole(int x, int z) {
        return Math.hypot(x, z) <= 12.5;
    }

    /** The roof opening under the arena's dome (radius 11 round (0, 28)). */
    static boolean arenaHole(int x, int z) {
        return Math.hypot(x, z - 28) <= 11;
    }
}
