package pl.vellero.wdcz.games;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Pozy kibica. Każda poza to klatka z kierunkami rąk, skokiem i ruchem głowy, zależna od
 * czasu i fazy figury.
 */
enum CrowdPose {
    /** Ręce wzdłuż ciała. */
    CALM,
    /** Ręce w górze, kołysane co takt. */
    CHEER,
    /** Klaskanie – ręce przed sobą, co takt na przemian. */
    CLAP,
    /** Machanie flagą prawą ręką. */
    FLAG,
    /** Wskazywanie prawą ręką. */
    POINT;

    static final Vector3f DOWN = new Vector3f(0, -1, 0);

    /** Klatka pozy: kierunki rąk, skok, ruch głowy i widoczność flagi. */
    record Frame(Vector3f right, Vector3f left, float jump, float headUp, float headTurn, boolean flag) {}

    private static Vector3f v(double x, double y, double z) {
        // Unit length: Rig.frame scales these directly into hand positions.
        return new Vector3f((float) x, (float) y, (float) z).normalize();
    }

    /** Klatka tej pozy w chwili {@code t}; faza przesuwa takt między figurami. */
    Frame frame(double t, double phase) {
        // Takt co ćwierć jednostki czasu, przesunięty fazą figury.
        long k = Math.round(t * 4) + (long) (phase * 10);
        // Example: t = 1.0, phase 0.3 gives k = 4 + 3 = 7, an odd beat; phase counts in whole
        // tenths, truncated.
        boolean even = Math.floorMod(k, 2) == 0;
        return switch (this) {
            case CALM -> new Frame(v(0.02, -1, 0), v(-0.02, -1, 0), 0, 0, 0, false);
            case CHEER -> {
                double w = even ? 0.12 : -0.12;
                yield new Frame(v(0.3 + w, 1, -0.25), v(-0.3 - w, 1, -0.25), 0, 0, 0, false);
            }
            case CLAP -> even
                    ? new Frame(v(0.15, 0.1, -1), v(-0.15, 0.1, -1), 0, 0, 0, false)
                    : new Frame(v(-0.5, 0.1, -1), v(0.5, 0.1, -1), 0, 0, 0, false);
            // Wychylenie flagi w cyklu czterech taktów: prawo, środek, lewo, środek.
            case FLAG -> {
                // k mod 4: 0 right, 2 left, 1 and 3 centre.
                double dx = switch (Math.floorMod(k, 4)) { case 0 -> 0.4; case 2 -> -0.4; default -> 0; };
                yield new Frame(v(dx, 1, -0.2), v(-0.05, -1, 0), 0, 0, 0, true);
            }
            case POINT -> new Frame(v(0.05, even ? 0.15 : 0.05, -1), v(-0.05, -1, 0), 0, 0, 0, false);
        };
    }

    /** Obrót ręki z pozycji opuszczonej tak, by wskazywała kierunek {@code dir}. */
    static Quaternionf arm(Vector3f dir) {
        Vector3f d = new Vector3f(dir).normalize();
        // Straight down gives lift 0, horizontal π/2, straight up π; clamping keeps rounding
        // outside [-1, 1] from giving NaN.
        float lift = (float) Math.acos(Math.max(-1f, Math.min(1f, -d.y)));
        float turn = (float) -Math.atan2(d.x, Math.max(-d.z, 0.35f)); // dolna granica – ręka w pionie nie obraca się gwałtownie
        // The lift about X is applied first, then the turn about Y.
        return new Quaternionf().rotationY(turn).rotateX(lift);
    }

    /** Obrót głowy: skręt wokół pionu, potem pochylenie. */
    static Quaternionf head(float up, float turn) {
        return new Quaternionf().rotationY(turn).rotateX(up);
    }
}
