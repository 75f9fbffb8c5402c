package pl.vellero.wdcz.games;

import java.util.List;

/**
 * The geometry of one Bed Wars map: four team bases on the axes, four diamond islands, the extra
 * islets, the centre island and the core above it. The builders draw blocks; this class only
 * answers where things are and which cells belong to which shape.
 *
 * <p>All coordinates are offsets from the arena origin. A frame's {@code a} runs along its axis
 * ({@code +a} away from the arena centre for bases) and {@code p} across it, to the right.
 */
final class BedWarsLayout {

    /** A footprint in frame (or origin-relative) coordinates. */
    @FunctionalInterface
    interface Shape { boolean in(double u, double v); }

    /** A local frame: centre (cx, cz), unit axis d and unit side p, all origin-relative. */
    record Frame(int cx, int cz, int dx, int dz, int px, int pz) {
        int x(int a, int p) { return cx + dx * a + px * p; }
        int z(int a, int p) { return cz + dz * a + pz * p; }
        /** Inverse of x/z: the frame coordinates of an origin-relative cell. */
        int along(int x, int z) { return (x - cx) * dx + (z - cz) * dz; }
        int across(int x, int z) { return (x - cx) * px + (z - cz) * pz; }
    }

    /** An islet repeated four times by quarter turns; copy 0 is centred at (x0, z0). */
    record Extra(int x0, int z0, int y, int r, Shape shape) {
        Frame frame(int k) {
            int[] c = turn(x0, z0, k);
            return BedWarsLayout.frame(c[0], c[1], k, true);
        }
    }

    /** p of the spawn pads at a = 10 on the dais, clear of the tower ladder at p = -8. */
    static final int[] SPAWN_P = {-3, -1, 1, 3};

    /** Bed foot row; the head lies one row nearer the centre. */
    private static final int BED_A = 3;

    /** Korona base: a disc of radius 15.5 around (a = 1, p = 0), rays out to 20.5 every 60 degrees. */
    private static final double KORONA_DISC = 15.5;
    private static final double KORONA_TIP = 20.5;

    /*
     * Arguments: base distance, diamond 0 centre (x, z), diamondY, diamondR, centerY, centerR,
     * coreY, then the base, diamond and centre shapes and the extras.
     */
    static final BedWarsLayout ORBITA = new BedWarsLayout(58, 36, 36, 0, 5, 0, 17, 11,
            // a rounded rectangle, a -14..16 and p -14..14
            (a, p) -> Math.hypot(Math.max(0, Math.abs(a - 1) - 9), Math.max(0, Math.abs(p) - 8)) <= 6,
            (u, v) -> Math.max(Math.abs(u), Math.abs(v)) <= 5 && Math.abs(u) + Math.abs(v) <= 8,
            // a ring: the reactor column fills the hole
            (x, z) -> Math.hypot(x, z) > 4.5 && Math.hypot(x, z) <= 16.5,
            List.of(new Extra(28, 22, 3, 2, (u, v) -> Math.hypot(u, v) <= 2.3)));

    static final BedWarsLayout KORONA = new BedWarsLayout(58, 36, 36, 3, 7, 0, 18, 12,
            (a, p) -> koronaDisc(a, p) || koronaRay(a, p) > 0,
            (u, v) -> Math.hypot(u, v) <= 6.5,
            // the hole is the sun's light column
            (x, z) -> Math.hypot(x, z) > 2.2 && Math.hypot(x, z) <= koronaOuter(x, z),
            List.of(new Extra(29, 14, 4, 3, (u, v) -> Math.hypot(u, v) <= 2.6),
                    new Extra(29, -14, 4, 3, (u, v) -> Math.hypot(u, v) <= 2.6)));

    static final BedWarsLayout ODLAMKI = new BedWarsLayout(58, 38, 34, 2, 7, 0, 17, 4,
            BedWarsLayout::odlamkiBase,
            (u, v) -> Math.abs(u) / 6.5 + Math.abs(v) / 4.5
                    + 0.12 * (BridgeGorge.noise(1457, u / 2.5, v / 2.5) - 0.5) <= 1.0,
            (x, z) -> odlamkiShards(x, z) && !odlamkiGap(x, z),
            // the relay first, then the axis shard
            List.of(new Extra(25, 17, 3, 3, (u, v) -> Math.abs(u) + Math.abs(v) <= 3.5),
                    new Extra(27, 0, 1, 5, (u, v) -> Math.abs(u) / 4.5 + Math.abs(v) / 2.5 <= 1.0)));

    final int centerR;
    final int centerY;
    final int coreY;
    final int diamondY;
    final int diamondR;
    final List<Extra> extras;

    private final int baseAt;
    private final int diamondX, diamondZ;
    private final Shape base, diamond, center;

    private BedWarsLayout(int baseAt, int diamondX, int diamondZ, int diamondY, int diamondR,
                          int centerY, int centerR, int coreY,
                          Shape base, Shape diamond, Shape center, List<Extra> extras) {
        this.baseAt = baseAt;
        this.diamondX = diamondX;
        this.diamondZ = diamondZ;
        this.diamondY = diamondY;
        this.diamondR = diamondR;
        this.centerY = centerY;
        this.centerR = centerR;
        this.coreY = coreY;
        this.base = base;
        this.diamond = diamond;
        this.center = center;
        this.extras = extras;
    }

    // --- frames ----------------------------------------------------------------------------

    /** (u, v) turned by k quarter turns; k = 1 takes +x to +z. */
    static int[] turn(int u, int v, int k) {
        return StationLayout.rotCell(k, u, v);
    }

    /** A frame at (cx, cz) with d = +x turned {@code turns} times and p to its right (else mirrored). */
    static Frame frame(int cx, int cz, int turns, boolean right) {
        int[] d = turn(1, 0, turns);
        int[] p = turn(0, right ? 1 : -1, turns);
        return new Frame(cx, cz, d[0], d[1], p[0], p[1]);
    }

    /** Quarter turns of a base: side 1 east, 2 west, 3 south, 4 north; 1 and 2 face each other. */
    static int turnsOf(int side) {
        return switch (side) {
            case 2 -> 2;
            case 3 -> 1;
            case 4 -> 3;
            default -> 0;
        };
    }

    /** The base of side 1..4, on its axis with +a pointing away from the centre. */
    Frame base(int side) {
        int t = turnsOf(side);
        int[] c = turn(baseAt, 0, t);
        return frame(c[0], c[1], t, true);
    }

    /** Diamond island k = 0..3, copies of island 0 by quarter turns. */
    Frame diamond(int k) {
        int[] c = turn(diamondX, diamondZ, k);
        return frame(c[0], c[1], k, true);
    }

    // --- footprints ------------------------------------------------------------------------

    boolean inBase(double a, double p) {
        return base.in(a, p);
    }

    /** A base cell with a side neighbour outside the footprint. */
    boolean baseEdge(int a, int p) {
        return inBase(a, p) && (!inBase(a + 1, p) || !inBase(a - 1, p)
                || !inBase(a, p + 1) || !inBase(a, p - 1));
    }

    boolean inCenter(double x, double z) {
        return center.in(x, z);
    }

    boolean inDiamond(double u, double v) {
        return diamond.in(u, v);
    }

    /** Whether a player stands on the core; x and z from the origin block's centre, y from oy. */
    boolean inCore(double x, double y, double z) {
        return Math.hypot(x, z) <= 5.5 && y >= coreY + 0.5 && y <= coreY + 4;
    }

    // --- beds and building -----------------------------------------------------------------

    /** World x of the foot or head of a side's bed; beds stand at oy + 1 and face the centre. */
    int bedX(int ox, int side, boolean head) {
        return ox + base(side).x(head ? BED_A - 1 : BED_A, 0);
    }

    int bedZ(int oz, int side, boolean head) {
        return oz + base(side).z(head ? BED_A - 1 : BED_A, 0);
    }

    /** p of player {@code index} of {@code n}: two apart and centred, on the pads when n is even. */
    static double spawnAcross(int index, int n) {
        return (index - (n - 1) / 2.0) * 2.0;
    }

    /** The build box inside the barrier walls (|x|, |z| < 90, ceiling at +32). */
    static boolean buildable(int x, int y, int z) {
        return Math.abs(x) <= 89 && Math.abs(z) <= 89 && y >= -12 && y <= 31;
    }

    /** Spawn pads, forge and shop of the playing sides, and the field generators. */
    boolean noBuild(int teams, int x, int y, int z) {
        for (int side = 1; side <= Math.min(teams, 4); side++) {
            Frame f = base(side);
            int a = f.along(x, z), p = f.across(x, z);
            // The deck is at +2, so players and keepers stand at +3.
            if (y >= 3 && y <= 4 && ((a >= 9 && a <= 11 && Math.abs(p) <= 4)
                    || (a >= 12 && a <= 14 && p >= -1 && p <= 5))) return true;
        }
        for (int k = 0; k < 4; k++) {
            Frame d = diamond(k);
            if (y >= diamondY + 1 && y <= diamondY + 2
                    && Math.abs(x - d.cx()) <= 1 && Math.abs(z - d.cz()) <= 1) return true;
        }
        return y >= coreY + 1 && y <= coreY + 2 && Math.abs(x) <= 1 && Math.abs(z) <= 1;
    }

    // --- KORONA ----------------------------------------------------------------------------

    /** The Korona base disc around (a = 1, p = 0). */
    static boolean koronaDisc(double a, double p) {
        return Math.hypot(a - 1, p) <= KORONA_DISC;
    }

    /** Radius from (1, 0) on the six tapering rays outside the disc; 0 off the rays. */
    static double koronaRay(double a, double p) {
        double r = Math.hypot(a - 1, p);
        if (r <= KORONA_DISC || r > KORONA_TIP) return 0;
        double step = Math.PI / 3;
        double ang = Math.atan2(p, a - 1);
        double off = ang - Math.round(ang / step) * step;
        double width = 0.6 + 1.8 * (KORONA_TIP - r) / (KORONA_TIP - KORONA_DISC);
        return r * Math.abs(Math.sin(off)) <= width ? r : 0;
    }

    /** Outer radius of the Korona centre at the angle of (x, z): eight points, 15.5 to 17.5. */
    static double koronaOuter(double x, double z) {
        return 15.5 + 2.0 * Math.abs(Math.cos(4 * Math.atan2(z, x)));
    }

    // --- ODLAMKI ---------------------------------------------------------------------------

    /** An octagon around (a = 1, p = 0) with a slightly broken outline. */
    private static boolean odlamkiBase(double a, double p) {
        double u = Math.abs(a - 1), v = Math.abs(p);
        double k = Math.max(Math.max(u / 17.0, v / 16.0), (u + v) / 26.0);
        return k + 0.08 * (BridgeGorge.noise(1409, a / 4.0, p / 4.0) - 0.5) <= 1.0;
    }

    /** Sunk patches of the lower deck, kept off the bed and the stairs. */
    static boolean odlamkiSunk(int a, int b) {
        if (a >= 4 || (a >= 0 && Math.abs(b) <= 2)) return false;
        return BridgeGorge.noise(1405, a / 4.0, b / 4.0) > 0.7;
    }

    static boolean odlamkiCrack(int a, int b) {
        return Math.abs(BridgeGorge.noise(1407, a / 7.0, b / 7.0) - 0.5) < 0.02;
    }

    /** The centre island with its gaps. */
    static boolean odlamkiShards(double x, double z) {
        return Math.hypot(x, z) <= 13.5 + 3.5 * BridgeGorge.noise(1451, x / 5.0, z / 5.0);
    }

    /** Jagged cracks along the four diagonals, from 7.5 out; clear of the stairs and crystals. */
    static boolean odlamkiGap(double x, double z) {
        if (!odlamkiShards(x, z)) return false;
        for (int k = 0; k < 4; k++) {
            int[] d = turn(1, 1, k);
            double along = (x * d[0] + z * d[1]) / Math.sqrt(2);
            double across = (z * d[0] - x * d[1]) / Math.sqrt(2);
            double jitter = BridgeGorge.noise(1453 + k, along / 3.0, 0) - 0.5;
            if (along >= 7.5 && Math.abs(across - jitter) < 0.75) return true;
        }
        return false;
    }
}
