package pl.vellero.wdcz.games;

/** mapa wyścigu: gdzie wolno budować i gdzie jest meta */
enum BridgeCourse {

    /**
     * ZIGZAG has no checkpoints; its two pads sit on opposite sides of the lane, at z 7 and z -7.
     */
    SPRINT("sprint", 48, 52, 0, 3, 5,
            new int[]{33, 43}, new int[0][], new long[]{4500, 6500, 9000, 13000}),
    LONG("long", 73, 77, 0, 3, 5,
            new int[]{33, 43, 53, 63}, new int[0][], new long[]{9000, 13000, 18000, 26000}),
    STAIRS("stairs", 48, 52, 5, 3, 10,
            new int[]{33, 43}, new int[0][], new long[]{6000, 8500, 12000, 16000}),
    ZIGZAG("zigzag", 48, 52, 0, 9, 5,
            new int[0], new int[][]{{30, 7}, {38, -7}}, new long[]{7000, 9500, 13000, 18000});

    // od tej linii x wolno budować
    static final int GAP_FROM = 23;
    // granice swobodnego budowania
    static final int FREE_X_TO = 80;
    static final int FREE_Z = 14;
    static final int FREE_Y_FROM = -4, FREE_Y_TO = 14;

    // meta: x od finishFrom do finishTo włącznie, na wysokości finishY
    final String id;
    final int finishFrom, finishTo, finishY;
    // wolno budować tylko w |z| <= laneZ, maksymalnie do wysokości maxY
    final int laneZ, maxY;
    // x checkpointów
    final int[] checkpoints;
    // x,z podbijaków
    final int[][] pads;
    // granice medali: warp, złoty, srebrny, brąz (wolniej -> brak medalu)
    final long[] medals;

    BridgeCourse(String id, int finishFrom, int finishTo, int finishY, int laneZ, int maxY,
                 int[] checkpoints, int[][] pads, long[] medals) {
        this.id = id; this.finishFrom = finishFrom; this.finishTo = finishTo; this.finishY = finishY;
        this.laneZ = laneZ; this.maxY = maxY; this.checkpoints = checkpoints;
        this.pads = pads; this.medals = medals;
    }

    /**
     * An unknown or null id falls back to SPRINT instead of failing.
     */
    static BridgeCourse of(String id) {
        for (BridgeCourse c : values()) if (c.id.equals(id)) return c;
        return SPRINT;
    }

    boolean canPlace(int x, int y, int z) {
        // x stops one block before finishFrom, so nothing can be built on the finish. For example,
        // SPRINT allows x 23..47.
        return x >= GAP_FROM && x < finishFrom && Math.abs(z) <= laneZ && y >= -3 && y <= maxY;
    }

    static boolean canPlaceFree(int x, int y, int z) {
        return x >= GAP_FROM && x <= FREE_X_TO && Math.abs(z) <= FREE_Z && y >= FREE_Y_FROM && y <= FREE_Y_TO;
    }

    boolean onFinish(double x, double y, double z) {
        // x < finishTo + 1 includes the whole finishTo block. The y window starts where feet rest
        // on a block at finishY, so SPRINT accepts 1.0 <= y < 2.5.
        return x >= finishFrom && x < finishTo + 1 && Math.abs(z) <= 2.5
                && y >= finishY + 1 && y < finishY + 2.5;
    }

    /** gracz stoi na podbijaku nr i z `pads` (zapas na bok kwadratu 3x3) */
    boolean onPad(int i, double x, double y, double z) {
        int[] p = pads[i];
        // A reach of 1.6 from the pad centre covers the 1.5 half-width of the 3x3 square plus a
        // 0.1 margin.
        return Math.abs(x - (p[0] + 0.5)) <= 1.6 && Math.abs(z - (p[1] + 0.5)) <= 1.6
                && y >= 1.0 && y < 2.5;
    }

    String medal(long ms) {
        String[] names = {"warp", "gold", "silver", "bronze"};
        // Limits must be ascending and as many as names. The first limit not exceeded wins, so
        // SPRINT at exactly 4500 ms is warp. Null means no medal.
        for (int i = 0; i < medals.length; i++) if (ms <= medals[i]) return names[i];
        return null;
    }

    /** wysokość mostu nad danym x: schody rosną co 5 kratek aż do wysokości mety */
    int riseAt(int x) {
        if (this != STAIRS) return 0;
        // The max clamps x left of GAP_FROM to 0. On STAIRS, x 28 gives 1, and x 48 or more caps
        // at finishY 5.
        return Math.max(0, Math.min(finishY, (x - GAP_FROM) / 5));
    }
}
