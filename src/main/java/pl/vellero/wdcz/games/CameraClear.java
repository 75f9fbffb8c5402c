package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.util.Vector;

/**
 * Keeps cinematic and replay camera shots clear of blocks: a shot is tested pose by pose against
 * the world, and a blocked one gives way to a re-framed variant of itself.
 */
final class CameraClear {

    /** Which blocks count as obstacles, by world block coordinates. */
    @FunctionalInterface
    interface Counts {
        boolean test(int x, int y, int z);
    }

    /** Every block counts. */
    static final Counts ALL = (x, y, z) -> true;

    /** Poses are sampled at least every half block of eye travel and every 5 ticks, capped. */
    private static final double STEP = 0.5;
    private static final int STEP_TICKS = 5;
    private static final int MAX_SAMPLES = 48;
    /** Half size of the cube round the eye that must be free of blocks. */
    private static final double EYE = 0.25;
    /** A sight line to a look point stops this far short of it; the point may sit in a floor. */
    private static final double SHORT = 2.0;
    /** A person's body round the feet: horizontal radius and height range. */
    private static final double BODY_R = 0.7, BODY_LOW = -0.3, BODY_HIGH = 2.1;
    /** Subjects are aimed at the head first, then the chest. */
    private static final double[] AIM = {1.6, 1.0};
    /** Arc re-framings (degrees, raise, pull), tried on the shot and on its mirror. */
    private static final double[][] ARC_MOVES = {
            {25, 0, 1}, {-25, 0, 1}, {50, 0, 1}, {-50, 0, 1}, {0, 1.5, 1}, {0, 0, 0.75}, {0, 1, 0.55}};
    /** Moves of a straight shot's ends (pull toward the look point, raise), smallest first. */
    private static final double[][] EYE_MOVES = {
            {0.8, 0}, {1, 1}, {0.8, 1}, {0.65, 0}, {1, 2}, {0.65, 1}, {0.5, 0}, {0.8, 2},
            {0.5, 1}, {1, 3.5}, {0.65, 2}, {0.5, 2}};
    /** An eye is never pulled closer than this to its look point. */
    private static final double MIN_PULL = 1.5;

    /** Cache bits: counted and blocks the eye; counted and hides what is behind it. */
    private static final int EYE_BIT = 1, SIGHT_BIT = 2;

    private CameraClear() {}

    /** Only blocks inside the duel field whose origin is (ox, oy, oz) count. */
    static Counts field(int ox, int oy, int oz, DuelsField f) {
        return (x, y, z) -> f.interior(x - ox, y - oy, z - oz);
    }

    /** The shot itself when clear, else its first clear variant, or null when none is clear. */
    static Cinematic.Shot firstClear(World w, Cinematic.Shot shot, Counts counts) {
        Probe p = new Probe(w, counts, List.of());
        for (Cinematic.Shot v : variants(shot, true, true)) {
            if (keeps(shot, v, counts) && p.blocked(v, 1) == 0) return v;
        }
        return null;
    }

    /** Like {@link #firstClear}, but never null: with no clear variant, the least blocked one. */
    static Cinematic.Shot fit(World w, Cinematic.Shot shot, Counts counts) {
        Probe p = new Probe(w, counts, List.of());
        Cinematic.Shot best = shot;
        int least = Integer.MAX_VALUE;
        for (Cinematic.Shot v : variants(shot, true, true)) {
            if (!keeps(shot, v, counts)) continue;
            // Counting stops at the best so far, so a tie keeps the earlier variant.
            int n = p.blocked(v, least);
            if (n < least) {
                best = v;
                least = n;
            }
            if (least == 0) break;
        }
        return best;
    }

    static void fix(Cinematic c, World w, Counts counts) {
        fix(c, w, counts, List.of());
    }

    /**
     * Replaces each blocked shot of the cinematic in place with a clear variant. The number,
     * order and length of the shots stay, and so do the glides between them; the eye also keeps
     * out of the given people's bodies.
     */
    static void fix(Cinematic c, World w, Counts counts, List<Vector> people) {
        if (counts == null) return;
        List<Cinematic.Shot> shots = c.shots();
        Probe p = new Probe(w, counts, people == null ? List.of() : people);
        int n = shots.size();
        // glide[i]: shot i starts where shot i-1 ends, so no cut is played there.
        boolean[] glide = new boolean[n + 1];
        for (int i = 1; i < n; i++) glide[i] = shots.get(i).from().equals(shots.get(i - 1).to());
        for (int i = 0; i < n; i++) {
            Cinematic.Shot s = shots.get(i);
            if (p.blocked(s, 1) == 0) continue;
            // A glided-in start stays put, and so does an end that the next arc starts from.
            boolean from = !glide[i];
            boolean to = !(glide[i + 1] && shots.get(i + 1).arc() != null);
            for (Cinematic.Shot v : variants(s, from, to)) {
                if (v == s || !keeps(s, v, counts) || p.blocked(v, 1) > 0) continue;
                shots.set(i, v);
                if (glide[i + 1] && !v.to().equals(s.to())) {
                    Cinematic.Shot next = shots.get(i + 1);
                    shots.set(i + 1, new Cinematic.Shot(v.to(), next.to(), next.lookFrom(),
                            next.lookTo(), next.ticks(), next.subjects(), null));
                }
                break;
            }
        }
    }

    /** The shot itself first, then its re-framings; from/to false pins that end of the eye. */
    private static List<Cinematic.Shot> variants(Cinematic.Shot s, boolean from, boolean to) {
        List<Cinematic.Shot> out = new ArrayList<>();
        out.add(s);
        Cinematic.Arc a = s.arc();
        if (a != null) {
            // Every arc variant moves both ends.
            if (!from || !to) return out;
            Cinematic.Arc m = a.mirrored();
            List<Cinematic.Arc> arcs = new ArrayList<>();
            arcs.add(m);
            for (Cinematic.Arc b : List.of(a, m))
                for (double[] t : ARC_MOVES) arcs.add(b.moved(t[0], t[1], t[2]));
            arcs.add(a.moved(0, 0, 1.2));
            for (Cinematic.Arc b : arcs) out.add(Cinematic.Shot.arc(b, s.ticks()).showing(s.subjects()));
            return out;
        }
        if (!from && !to) return out;
        for (double[] t : EYE_MOVES) {
            Vector f = from ? moveEye(s.from(), s.lookFrom(), t[0], t[1]) : s.from();
            Vector e = to ? moveEye(s.to(), s.lookTo(), t[0], t[1]) : s.to();
            out.add(new Cinematic.Shot(f, e, s.lookFrom(), s.lookTo(), s.ticks(), s.subjects(), null));
        }
        return out;
    }

    /** The eye pulled toward its look point (keeping MIN_PULL from it) and raised. */
    private static Vector moveEye(Vector eye, Vector look, double pull, double raise) {
        double d = dist(eye, look);
        double k = d < 1e-9 ? 1 : Math.max(pull, Math.min(1, MIN_PULL / d));
        return new Vector(look.getX() + (eye.getX() - look.getX()) * k,
                look.getY() + (eye.getY() - look.getY()) * k + raise,
                look.getZ() + (eye.getZ() - look.getZ()) * k);
    }

    /**
     * An eye end that started in counted space stays there: outside it nothing is checked, so a
     * moved eye could otherwise hide inside decor.
     */
    private static boolean keeps(Cinematic.Shot s, Cinematic.Shot v, Counts counts) {
        return keeps(s.from(), v.from(), counts) && keeps(s.to(), v.to(), counts);
    }

    private static boolean keeps(Vector was, Vector now, Counts counts) {
        return !counts.test(block(was.getX()), block(was.getY()), block(was.getZ()))
                || counts.test(block(now.getX()), block(now.getY()), block(now.getZ()));
    }

    private static double dist(Vector a, Vector b) {
        double dx = a.getX() - b.getX(), dy = a.getY() - b.getY(), dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static int block(double v) {
        return (int) Math.floor(v);
    }

    /** One call's look at the world; every block is read at most once and never loaded. */
    private static final class Probe {
        private final World world;
        private final Counts counts;
        private final List<Vector> people;
        private final Map<Long, Integer> cache = new HashMap<>();

        Probe(World world, Counts counts, List<Vector> people) {
            this.world = world;
            this.counts = counts;
            this.people = people;
        }

        /** Blocked sampled poses of a shot, counted up to limit; 0 means clear. */
        int blocked(Cinematic.Shot s, int limit) {
            Cinematic.Arc arc = s.arc();
            double length = arc != null ? Math.abs(arc.a1() - arc.a0()) * arc.radius()
                    : dist(s.from(), s.to());
            // A zero-tick shot only shows its end pose.
            int n = s.ticks() <= 0 ? 0 : (int) Math.min(MAX_SAMPLES,
                    Math.max(Math.ceil(length / STEP), Math.ceil(s.ticks() / (double) STEP_TICKS)));
            int out = 0;
            for (int i = 0; i <= n && out < limit; i++) {
                // Even steps in space: the shot's own easing would bunch samples at the ends.
                double e = n == 0 ? 1 : (double) i / n;
                Vector eye, look;
                if (arc != null) {
                    Vector[] at = arc.at(e);
                    eye = at[0];
                    look = at[1];
                } else {
                    eye = lerp(s.from(), s.to(), e);
                    look = lerp(s.lookFrom(), s.lookTo(), e);
                }
                if (!clear(eye, look, s.subjects())) out++;
            }
            return out;
        }

        private boolean clear(Vector eye, Vector look, List<Vector> subjects) {
            double x = eye.getX(), y = eye.getY(), z = eye.getZ();
            for (int bx = block(x - EYE); bx <= block(x + EYE); bx++)
                for (int by = block(y - EYE); by <= block(y + EYE); by++)
                    for (int bz = block(z - EYE); bz <= block(z + EYE); bz++)
                        if ((flags(bx, by, bz) & EYE_BIT) != 0) return false;
            for (Vector p : people) {
                double dx = x - p.getX(), dz = z - p.getZ();
                if (dx * dx + dz * dz < BODY_R * BODY_R && y >= p.getY() + BODY_LOW
                        && y <= p.getY() + BODY_HIGH) return false;
            }
            if (subjects.isEmpty()) {
                double d = dist(eye, look);
                if (d <= SHORT) return true;
                double k = (d - SHORT) / d;
                return seen(x, y, z, x + (look.getX() - x) * k, y + (look.getY() - y) * k,
                        z + (look.getZ() - z) * k);
            }
            // Every subject must be in sight; any aimed point of its body will do.
            for (Vector f : subjects) {
                boolean any = false;
                for (double up : AIM) {
                    if (seen(x, y, z, f.getX(), f.getY() + up, f.getZ())) {
                        any = true;
                        break;
                    }
                }
                if (!any) return false;
            }
            return true;
        }

        /** Whether no counted opaque block lies on the segment, walked block by block. */
        private boolean seen(double ax, double ay, double az, double bx, double by, double bz) {
            int x = block(ax), y = block(ay), z = block(az);
            int ex = block(bx), ey = block(by), ez = block(bz);
            double dx = bx - ax, dy = by - ay, dz = bz - az;
            int sx = dx > 0 ? 1 : -1, sy = dy > 0 ? 1 : -1, sz = dz > 0 ? 1 : -1;
            // t runs 0..1 along the segment: where the next face on each axis is crossed, and
            // how much t one block takes. An axis without movement never steps.
            double tx = dx == 0 ? 2 : (dx > 0 ? x + 1 - ax : ax - x) / Math.abs(dx);
            double ty = dy == 0 ? 2 : (dy > 0 ? y + 1 - ay : ay - y) / Math.abs(dy);
            double tz = dz == 0 ? 2 : (dz > 0 ? z + 1 - az : az - z) / Math.abs(dz);
            double stx = dx == 0 ? 2 : 1 / Math.abs(dx);
            double sty = dy == 0 ? 2 : 1 / Math.abs(dy);
            double stz = dz == 0 ? 2 : 1 / Math.abs(dz);
            while (true) {
                if ((flags(x, y, z) & SIGHT_BIT) != 0) return false;
                if (x == ex && y == ey && z == ez) return true;
                if (tx <= ty && tx <= tz) {
                    if (tx > 1) return true;
                    x += sx;
                    tx += stx;
                } else if (ty <= tz) {
                    if (ty > 1) return true;
                    y += sy;
                    ty += sty;
                } else {
                    if (tz > 1) return true;
                    z += sz;
                    tz += stz;
                }
            }
        }

        private int flags(int x, int y, int z) {
            long k = ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
            Integer f = cache.get(k);
            if (f == null) {
                f = read(x, y, z);
                cache.put(k, f);
            }
            return f;
        }

        private int read(int x, int y, int z) {
            // Unloaded chunks read as air: a load here would stall the tick.
            if (!counts.test(x, y, z) || !world.isChunkLoaded(x >> 4, z >> 4)) return 0;
            Material m = world.getBlockAt(x, y, z).getType();
            int f = 0;
            // Invisible barriers do not spoil the picture; a lens in liquid does.
            if ((m.isSolid() && m != Material.BARRIER) || m == Material.WATER || m == Material.LAVA)
                f |= EYE_BIT;
            if (m.isOccluding()) f |= SIGHT_BIT;
            return f;
        }
    }

    private static Vector lerp(Vector a, Vector b, double e) {
        return new Vector(a.getX() + (b.getX() - a.getX()) * e, a.getY() + (b.getY() - a.getY()) * e,
                a.getZ() + (b.getZ() - a.getZ()) * e);
    }
}
