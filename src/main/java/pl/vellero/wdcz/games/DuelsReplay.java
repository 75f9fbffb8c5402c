package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Mannequin;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

/**
 * Powtórka ciosu doklejana przed bieżącą scenę: manekiny odgrywają nagrane
 * klatki w zwolnionym tempie, kamera krąży wokół miejsca uderzenia.
 */
final class DuelsReplay {

    private DuelsReplay() {}

    /** Tempo odtwarzania taśmy w klatkach na tick. */
    static final double SPEED = 0.35;

    /** Ile klatek taśmy przed ciosem pokazuje powtórka. */
    static final int   BEFORE       = 14;
    /** Długość lotu po ciosie w klatkach taśmy. */
    static final int   KNOCK_TICKS  = 14;
    /** Ticki bezruchu na początku powtórki. */
    static final int   LEAD         = 2;
    /** Ticki zwolnionego dojścia do ciosu. */
    static final int   PRE          = (int) Math.ceil(BEFORE / SPEED);
    /**
     * The hit frame freezes for HOLD ticks, and pose, knockAt and the trail use HOLD for it too.
     * The defaults give PRE = POST = 40, HIT = 42 and LENGTH = 92.
     */
    static final int   HOLD         = 8;
    /** Ticki lotu po ciosie. */
    static final int   POST         = (int) Math.ceil(KNOCK_TICKS / SPEED);
    static final int   TAIL         = 2;
    /** Tick uderzenia. */
    static final int   HIT          = LEAD + PRE;

    /** Długość powtórki w tickach. */
    static final int   LENGTH       = HIT + HOLD + POST + TAIL;

    /** Najwięcej klatek taśmy odgrywanych po ciosie. */
    static final int   AFTER_MAX    = 16;
    /** Ticki po ciosie, gdy nie ma ani odrzutu, ani klatek po nim. */
    static final int   LINGER       = 12;

    /** Największy dystans odrzutu i jego wysokość. */
    static final double KNOCK     = 3.0;
    static final double KNOCK_UP  = 1.2;
    /** Do tego dystansu cios liczy się jako wręcz. */
    static final double MELEE     = 4.5;
    static final double RADIUS = 6.5;
    static final double HEIGHT = 1.1;
    static final double A0     = -1.1;
    static final double A1     = 0.5;

    /**
     * Ustawienie powtórki względem taśmy: ile klatek od końca leży cios, ile
     * klatek po nim odegrać i czy dograć odrzut.
     */
    record Timing(int fromEnd, int after, boolean knock) {
        /**
         * Both put the hit on the last frame. DUELS then plays knockback, while GOAL lingers in
         * place.
         */
        static final Timing DUELS = new Timing(0, 0, true);
        static final Timing GOAL  = new Timing(0, 0, false);

        /**
         * Otherwise only recorded frames after the hit play, capped by fromEnd and by AFTER_MAX:
         * fromEnd 5 gives 5, and fromEnd 30 gives 16.
         */
        static Timing fall(int fromEnd) {
            return fromEnd <= 0
                ? DUELS
                : new Timing(fromEnd, Math.min(fromEnd, AFTER_MAX), false);
        }

        /**
         * Recorded frames take precedence over knockback, and knockback over lingering. An after
         * of 16 gives 46 ticks, DUELS gives 40 and GOAL gives 12, so GOAL lasts 64 ticks.
         */
        int post() { return after > 0 ? (int) Math.ceil(after / SPEED) : knock ? POST : LINGER; }
        int length() { return HIT + HOLD + post() + TAIL; }
    }

    /** Geometria powtórki: pozycje uczestników, osie kadru, miejsce kontaktu,
     *  lądowania i środek orbity kamery. */
    record Plan(Vector victim, Vector attacker,
                Vector axis, Vector side, Vector contact,
                Vector land, double knockUp, Vector center, List<Vector> show) {
        List<Vector> subjects() { return show; }
    }

    /** Pozycja klatki bez jej kąta. */
    static Vector at(ReplayTape.Frame f) { return new Vector(f.x(), f.y(), f.z()); }

    /**
     * Klatka taśmy leżąca tyle samo klatek od końca, co wskazana klatka drugiej taśmy.
     */
    static ReplayTape.Frame aligned(List<ReplayTape.Frame> tape, List<ReplayTape.Frame> focus, int focusIndex) {
        // Tapes are matched by distance from their ends, then clamped: a tape of 50, a focus of 40
        // and index 39 give 49. The tape must not be empty.
        int i = tape.size() - 1 - (focus.size() - 1 - focusIndex);
        return tape.get(Math.max(0, Math.min(tape.size() - 1, i)));
    }

    static Plan plan(ReplayTape.Blow blow, Predicate<Vector> free) {
        return plan(blow, free, Timing.DUELS);
    }

    static Plan plan(ReplayTape.Blow blow, Predicate<Vector> free, Timing timing) {
        List<ReplayTape.Frame> v = blow.frames().get(blow.victim());
        if (v == null || v.size() <= timing.fromEnd()) return null;
        int m = v.size() - 1 - timing.fromEnd();
        ReplayTape.Frame vf = v.get(m);
        Vector victim = at(vf);

        List<ReplayTape.Frame> a = blow.attacker() == null ? null : blow.frames().get(blow.attacker());
        Vector attacker = a == null || a.isEmpty() ? null : at(aligned(a, v, m));

        // Oś kadru — od atakującego w stronę ofiary.
        Vector axis = attacker == null ? null : victim.clone().subtract(attacker).setY(0);
        // When the two are under 0.3 blocks apart, or there is no attacker, the axis points
        // against the victim's facing.
        if (axis == null || axis.lengthSquared() < 0.09) {
            axis = new Location(null, 0, 0, 0, vf.yaw(), 0).getDirection().setY(0).multiply(-1);
        }
        axis.normalize();
        Vector side = new Vector(-axis.getZ(), 0, axis.getX());
        double dist = attacker == null ? Double.MAX_VALUE
            : attacker.clone().setY(0).distance(victim.clone().setY(0));
        boolean melee = !blow.projectile() && dist <= DuelsReplay.MELEE;

        // The contact sits back from the victim by half the distance, clamped to 0.8–1.4. Ranged
        // hits use 1.0.
        double before = melee ? Math.max(0.8, Math.min(1.4, dist * 0.5)) : 1.0;
        Vector contact = victim.clone()
            .subtract(axis.clone().multiply(before))
            .add(new Vector(0, 1.05, 0));
        double up = 0;
        Vector land;
        if (timing.after() > 0) {
            // after never exceeds fromEnd, so this index stays on the tape.
            land = at(v.get(m + timing.after()));
        } else if (timing.knock() && attacker != null) {
            // Knockback needs an attacker. A reach of 1.5 gives an arc height of 1.2 · 1.5 / 3 =
            // 0.6.
            double knock = reach(victim, axis, free);
            land = victim.clone().add(axis.clone().multiply(knock));
            // Wysokość łuku rośnie z dystansem odrzutu, względem największego możliwego.
            up = DuelsReplay.KNOCK_UP * knock / DuelsReplay.KNOCK;
        } else {
            land = victim.clone();
        }
        Vector center = (melee ? attacker : victim).clone()
            .add(timing.after() > 0 ? victim : land).multiply(0.5);
        center.setY(victim.getY() + 0.7);

        List<Vector> show = new java.util.ArrayList<>();
        // The attacker is framed only within 8 blocks. The landing point is framed only if it
        // differs from the victim and no recorded frames follow the hit.
        if (attacker != null && attacker.distance(victim) <= 8) show.add(attacker);
        show.add(victim);
        if (timing.after() == 0 && land.distanceSquared(victim) > 0.01) show.add(land);
        return new Plan(victim, attacker, axis, side, contact, land, up,
            center, List.copyOf(show));
    }

    /**
     * Plan powtórki gola: oś z rozbiegu ostatnich klatek, kontakt tuż nad
     * podłogą w ostatniej pozycji.
     */
    static Plan goalPlan(ReplayTape.Blow blow, double floorY) {
        List<ReplayTape.Frame> s = blow.frames().get(blow.victim());
        // The run start is ten frames back and the framed point eight back, both clamped to the
        // first frame.
        if (s == null || s.size() < 4) return null;
        Vector at = at(s.get(s.size() - 1));
        Vector run = at(s.get(Math.max(0, s.size() - 11)));
        Vector seen = at(s.get(Math.max(0, s.size() - 9)));
        Vector axis = at.clone().subtract(run).setY(0);
        if (axis.lengthSquared() < 0.09) {
            axis = new Location(null, 0, 0, 0, s.get(s.size() - 1).yaw(), 0).getDirection().setY(0);
        }
        axis.normalize();
        Vector side = new Vector(-axis.getZ(), 0, axis.getX());
        Vector contact = new Vector(at.getX(), floorY + 0.05, at.getZ());
        Vector center = run.clone().add(at).multiply(0.5);
        center.setY(floorY + 1.2);

        seen.setY(Math.max(seen.getY(), floorY));
        return new Plan(at, null, axis, side, contact, at, 0, center, List.of(seen));
    }

    /** Jak daleko ofiarę da się odrzucić wzdłuż osi, sprawdzając miejsce co ćwierć bloku. */
    static double reach(Vector from, Vector axis, Predicate<Vector> free) {
        double ok = 0;
        // The scan stops at the first blocked step, so 0 means even 0.25 blocks is blocked. The
        // 1e-9 keeps the 3.0 step despite rounding.
        for (double d = 0.25; d <= DuelsReplay.KNOCK + 1e-9; d += 0.25) {
            if (!free.test(from.clone().add(axis.clone().multiply(d)))) break;
            ok = d;
        }
        return ok;
    }

    /** Test ciała zgodny z AABB ofiary {@code 0.6/1.8}: brak bloków w ciele
     *  i stały grunt pod stopami. */
    static Predicate<Vector> body(World w) {
        // This samples the corners of the 0.6-wide box at three heights. The ground is checked
        // only under the centre.
        return feet -> {
            for (double r : new double[]{-0.3, 0.3}) {
                for (double q : new double[]{-0.3, 0.3}) {
                    for (double up : new double[]{0.1, 1.0, 1.8}) {
                        Block b = w.getBlockAt((int) Math.floor(feet.getX() + r),
                            (int) Math.floor(feet.getY() + up),
                            (int) Math.floor(feet.getZ() + q));
                        if (b.getType().isSolid()) return false;
                    }
                }
            }
            return w.getBlockAt((int) Math.floor(feet.getX()),
                (int) Math.floor(feet.getY() - 0.5),
                (int) Math.floor(feet.getZ())).getType().isSolid();
        };
    }

    /** Pozycja na taśmie w tiku powtórki. */
    static double tapeAt(int t, int hit) {
        // (HIT − TAIL) · SPEED = 40 · 0.35 = 14 = BEFORE, so the ramp reaches the hit exactly at
        // HIT and holds there.
        if (t <= TAIL) return hit - BEFORE;
        if (t < HIT) return (hit - BEFORE) + (t - TAIL) * SPEED;
        return hit;
    }

    /** Postęp odrzutu (0..1), wyhamowujący kwadratowo. */
    static double knockAt(int t) {
        // Knockback starts after the hold, at tick 50, and uses POST whatever the timing. A raw
        // progress of 0.5 eases to 0.75.
        if (t < HIT + HOLD) return 0;
        double k = Math.min(1, (t - HIT - HOLD) / (double) POST);
        return 1 - (1 - k) * (1 - k);
    }

    static Vector knockedAt(Plan plan, int t) {
        double k = knockAt(t);
        double raw = t < HIT + HOLD ? 0 : Math.min(1, (t - HIT - HOLD) / (double) POST);
        // The height follows 4·r·(1−r) on the raw progress, peaking at knockUp halfway and
        // returning to zero on landing.
        return plan.victim().clone()
            .add(plan.land().clone().subtract(plan.victim()).multiply(k))
            .add(new Vector(0, 4 * raw * (1 - raw) * plan.knockUp(), 0));
    }

    static Cinematic.Shot shot(Plan plan) {
        return shot(plan, LENGTH, DuelsReplay.RADIUS, DuelsReplay.HEIGHT);
    }

    static Cinematic.Shot shot(Plan plan, int ticks, double radius, double height) {
        return Cinematic.Shot.arc(new Cinematic.Arc(plan.center(), radius, height,
            DuelsReplay.A0, DuelsReplay.A1, plan.axis(), plan.side()), ticks).showing(plan.subjects());
    }

    static Cinematic.Shot camera(World world, Plan plan, CameraClear.Counts counts) {
        return CameraClear.firstClear(world, shot(plan), counts);
    }

    static boolean prepend(Cinematic fin, Plugin plugin, World world,
                           ReplayTape.Blow blow, DuelsFx fx,
                           CameraClear.Counts counts) {
        // Returns false, with nothing scheduled, when the blow, a long enough victim tape or a
        // camera shot is lacking.
        if (blow == null) return false;
        Plan plan = plan(blow, body(world));
        if (plan == null) return false;
        Cinematic.Shot camera = camera(world, plan, counts);
        if (camera == null) return false;
        // The victim's hurt animation plays here, since pose skips it on the hit frame.
        prepend(fin, plugin, world, blow, plan, Timing.DUELS, camera, () -> {
            Mannequin m = fin.standIn(blow.victim());
            if (m != null) m.playHurtAnimation(0);
            // Efekt ciosu w chwili uderzenia.
            if (fx != null) fx.hit(plan.contact().toLocation(world), plan.axis());
        }, fx == null ? null : fx::trail);
        return true;
    }

    static void prepend(Cinematic fin, Plugin plugin, World world,
                        ReplayTape.Blow blow, Plan plan, Timing timing,
                        Cinematic.Shot camera, Runnable onMoment, Consumer<Location> trail) {
        int length = timing.length();
        // This keeps the camera path but stretches it to this timing's length.
        Cinematic.Shot shot = new Cinematic.Shot(camera.from(), camera.to(),
            camera.lookFrom(), camera.lookTo(), length, camera.subjects(), camera.arc());
        Cinematic head = new Cinematic(plugin, world).shot(shot).dipAt(0)
            .flashAt(DuelsReplay.HIT).shake(HIT, 10, 0.18).tag(TAIL, length - TAIL);

        // Pozycje manekinów sprzed powtórki, przywracane na jej końcu.
        Map<UUID, Location> home = new HashMap<>();
        // Ostatnia odegrana pozycja na taśmie każdej postaci, by nie zgubić
        // zdarzeń z klatek przeskoczonych między tickami.
        Map<UUID, Double> last = new HashMap<>();
        for (int t = 0; t < length; t++) {
            int now = t;
            head.at(t, () -> pose(fin, world, blow, plan, timing, now, home, last));
        }
        head.at(HIT, onMoment);
        // The trail plays only while the victim moves. Note that && binds before ||.
        if (trail != null && (timing.after() > 0 || timing.knock() && plan.land().distanceSquared(plan.victim()) > 0.01)) {
            for (int t = HIT + HOLD + 1; t < HIT + HOLD + timing.post() - 2; t += 2) {
                int now = t;
                head.at(t, () -> {
                    Mannequin m = fin.standIn(blow.victim());
                    if (m == null) return;
                    // now / 2 flips parity on each spawn, so trail points alternate sides.
                    double s = ((now / 2) % 2 == 0) ? 0.68 : -0.68;
                    trail.accept(m.getLocation().add(plan.side().clone().multiply(s)).add(0, 1.25, 0));
                });
            }
        }
        head.at(length - 1, () -> {
            for (Map.Entry<UUID, Location> e : home.entrySet()) {
                Mannequin m = fin.standIn(e.getKey());
                if (m != null) m.teleport(e.getValue());
            }
        });

        fin.prepend(head);
    }

    /**
     * Jedna klatka: ustawia każdego manekina w interpolowanej pozycji z taśmy
     * (ofiarę po ciosie na torze odrzutu) i odgrywa zamachy, obrażenia
     * i zmiany przedmiotu z klatek, przez które przeszedł.
     */
    private static void pose(Cinematic fin, World world,
                             ReplayTape.Blow blow, Plan plan, Timing timing, int t, Map<UUID, Location> home,
                             Map<UUID, Double> last) {
        for (Map.Entry<UUID, List<ReplayTape.Frame>> e : blow.frames().entrySet()) {
            Mannequin m = fin.standIn(e.getKey());
            List<ReplayTape.Frame> f = e.getValue();
            if (m == null || f.isEmpty()) continue;
            if (t == 0) home.put(e.getKey(), m.getLocation());

            // Each tape takes its hit from its own end, so tapes line up by their last frame.
            int hit = f.size() - 1 - timing.fromEnd();
            int end = Math.min(f.size() - 1, hit + timing.after());
            // After the hold, the tape advances at SPEED up to end. With no frames after the hit,
            // it stays on the hit frame.
            double g = t < HIT + HOLD ? Math.max(0, tapeAt(t, hit))
                : Math.min(end, hit + (t - HIT - HOLD) * SPEED);
            int i = (int) Math.floor(g);
            ReplayTape.Frame a = f.get(Math.max(0, Math.min(i, end)));
            ReplayTape.Frame b = f.get(Math.max(0, Math.min(i + 1, end)));
            double u = g - i;
            Location at = new Location(world,
                a.x() + (b.x() - a.x()) * u,
                a.y() + (b.y() - a.y()) * u,
                a.z() + (b.z() - a.z()) * u,
                lerpYaw(a.yaw(), b.yaw(), u),
                (float) (a.pitch() + (b.pitch() - a.pitch()) * u));
            if (e.getKey().equals(blow.victim()) && timing.knock() && t >= HIT + HOLD) {
                Vector k = knockedAt(plan, t);
                at.set(k.getX(), k.getY(), k.getZ());
            }
            m.teleport(at);
            m.setRotation(at.getYaw(), at.getPitch());

            // Zdarzenia ze wszystkich klatek od poprzedniego ticka; obrażenia ofiary
            // w chwili ciosu gra osobno moment uderzenia.
            Double was = last.put(e.getKey(), g);
            // The first visit plays only the current frame. Later ticks play the frames after the
            // last one played, so a frozen g replays nothing.
            int from = was == null ? (int) Math.floor(g) : (int) Math.floor(was) + 1;
            for (int k = Math.max(0, from); k <= Math.min(i, end); k++) {
                ReplayTape.Frame fr = f.get(k);
                if (fr.swing()) m.swingMainHand();
                if (fr.hurt() && (k != hit || !e.getKey().equals(blow.victim()))) {
                    m.playHurtAnimation(0);
                }
                if (fr.hand() != null && !fr.hand().isSimilar(m.getEquipment().getItemInMainHand())) {
                    m.getEquipment().setItemInMainHand(fr.hand());
                }
            }
        }
    }

    private static float lerpYaw(float a, float b, double u) {
        // This takes the shortest turn, in [−180, 180): going from 350 to 10 gives 20, not −340.
        double d = ((b - a) % 360 + 540) % 360 - 180;
        return (float) (a + d * u);
    }

}
