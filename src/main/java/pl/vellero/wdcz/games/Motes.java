package pl.vellero.wdcz.games;

import java.util.Random;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Drobne świecące drobiny z wyświetlaczy przedmiotów: lecą od punktu do punktu,
 * rosną, obracają się i maleją do zera.
 */
final class Motes {

    private Motes() {}

    /** Paleta barw drobin. */
    static final Color CYAN = Color.fromRGB(0x22D3EE);
    static final Color VIOLET = Color.fromRGB(0x8B5CF6);
    static final Color ICE = Color.fromRGB(0xCFE9FF);
    static final Color EMBER = Color.fromRGB(0xFFA040);
    static final Color EMBER_DEEP = Color.fromRGB(0xFF7A2A);
    static final Color EMBER_PALE = Color.fromRGB(0xFFC46B);
    static final Color GOLD = Color.fromRGB(0xF6D03E);

    private static final float TAU = (float) (Math.PI * 2);
    private static final Random RANDOM = new Random();

    /**
     * These caches are shared by all callers. null means not checked yet, and the result is never
     * rechecked.
     */
    private static Boolean sprites;
    private static Boolean faces;

    /** Drobiny tylko przy otwartym tłumie i gdy da się zbudować sprite; wynik sprawdzenia zapamiętany. */
    static boolean on(Plugin plugin) {
        // The crowd check is repeated on every call; only the sprite result is cached.
        if (!Crowd.openFor(plugin)) return false;
        if (sprites == null) {
            try {
                sprites = MatchFx.sprite("glint", Color.WHITE) != null;
            } catch (RuntimeException | LinkageError e) {
                sprites = false;
            }
        }
        return sprites;
    }

    static Color pick(Color... colors) {
        return colors[RANDOM.nextInt(colors.length)];
    }

    /** Losowa wartość z przedziału od -half do half. */
    static double spread(double half) {
        return (RANDOM.nextDouble() * 2 - 1) * half;
    }

    /**
     * Jedna drobina z {@code from} do {@code to}: szybko rośnie na ćwierci drogi,
     * potem maleje, obracając się o {@code turns} pełnych obrotów.
     */
    static void fly(MatchFx fx, Location from, Location to, String sprite, Color tint,
                           float size, int delay, int life, float turns) {
        Vector3f d = new Vector3f((float) (to.getX() - from.getX()), (float) (to.getY() - from.getY()), (float) (to.getZ() - from.getZ()));
        Vector3f mid = new Vector3f(d).mul(0.25f);
        // The growth phase takes at least 2 ticks. For example, life 30 gives 5 ticks.
        int rise = Math.max(2, life / 6);
        float r0 = RANDOM.nextFloat() * TAU;
        // By the middle keyframe a quarter of the total rotation has been done.
        float r1 = r0 + turns * TAU * 0.25f;
        float r2 = r0 + turns * TAU;
        Display.Billboard facing = facing(from);
        // There are three keyframes: at tick 0, 0.2 × size at the start point; at `rise`, full
        // size a quarter of the way along; at `life`, 0.04 × size at the target.
        fx.driveItem(from, MatchFx.facingSprite(sprite, tint, facing), facing, delay,
                new int[]{0, rise, life},
                new Transformation[]{
                        flat(r0, new Vector3f(), size * 0.2f),
                        flat(r1, mid, size),
                        flat(r2, d, size * 0.04f)});
    }

    /**
     * Wybuch {@code n} drobin we wszystkich kierunkach ze środka {@code c};
     * drobiny "glint" i "disc" się nie obracają.
     */
    static void burst(MatchFx fx, Location c, int n, double reach, double up,
                             String sprite, float size, int life, Color... tints) {
        for (int i = 0; i < n; i++) {
            double a = RANDOM.nextDouble() * Math.PI * 2;
            // Taking asin of a uniform value makes the directions spread evenly over the sphere
            // instead of bunching at the poles.
            double e = Math.asin(RANDOM.nextDouble() * 2 - 1);
            // Distance is 40–100 % of `reach`, and `up` is added to the height on top of that.
            double r = reach * (0.4 + 0.6 * RANDOM.nextDouble());
            Location to = c.clone().add(
                    Math.cos(a) * Math.cos(e) * r,
                    Math.sin(e) * r + up,
                    Math.sin(a) * Math.cos(e) * r);
            fly(fx, c, to, sprite, pick(tints),
                    size * (0.8f + 0.4f * RANDOM.nextFloat()),
                    RANDOM.nextInt(3), life + RANDOM.nextInt(12),
                    sprite.equals("glint") || sprite.equals("disc") ? 0f : 0.7f);
        }
    }

    /** Płaska klatka: obrót wokół osi Z, grubość ograniczona do 1.6. */
    private static Transformation flat(float spin, Vector3f at, float scale) {
        return new Transformation(at, new Quaternionf().rotateZ(spin),
                new Vector3f(scale, scale, Math.min(scale, 1.6f)), new Quaternionf());
    }

    /**
     * Próbny wyświetlacz sprawdza raz, czy serwer obsługuje obracanie do patrzącego;
     * jeśli nie, drobiny zostają nieruchome.
     */
    private static Display.Billboard facing(Location at) {
        if (faces == null) {
            try {
                // The probe is non-persistent and is removed straight away. Any exception selects
                // FIXED for every later mote.
                ItemDisplay probe = at.getWorld().spawn(at, ItemDisplay.class, display -> {
                    display.setPersistent(false);
                    display.setBillboard(Display.Billboard.CENTER);
                });
                probe.remove();
                faces = true;
            } catch (RuntimeException | LinkageError e) {
                faces = false;
            }
        }
        return Boolean.TRUE.equals(faces) ? Display.Billboard.CENTER : Display.Billboard.FIXED;
    }
}
