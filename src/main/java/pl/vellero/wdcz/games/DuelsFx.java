/*
 * Stages the visual effects of a Duels match in one of four themes: countdown, start, hit, winner,
 * goal, trail, ambient motes and sprays. Each public entry point turns a world Location into an
 * offset from the arena centre with rel, then runs the theme's scene inside guard, which logs a
 * failure instead of throwing it. Scenes are display entities that the shared MatchFx creates,
 * moves and removes, and fx.later queues their timed steps. The countdown shapes live in fields
 * (reels, frost, sun/moon/corona, star) across calls, so countdown steps come before go; go
 * detaches and dismantles them, and clear forgets them. Each shape uses a resource-pack sprite
 * when pack() allows it and otherwise builds the same outline from scaled blocks.
 */
package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.IntFunction;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Oprawa wizualna meczu Duels w jednym z czterech motywów: odliczanie, start,
 * trafienie, zwycięzca oraz drobne efekty boiska. Korzysta ze sprite'ów paczki
 * zasobów, a bez niej składa te same kształty z bloków.
 */
final class DuelsFx {

    /** Motyw oprawy areny. */
    enum Theme { RDZEN, AURORA, ECLIPSE, SOLARIS }

    // Kolory wspólne motywów.
    static final Color CYAN = Color.fromRGB(0x22D3EE);
    static final Color VIOLET = Color.fromRGB(0x8B5CF6);
    static final Color CREAM = Color.fromRGB(0xF8ECC9);
    static final Color INK = Color.fromRGB(0x0B0914);
    static final Color PALE_GOLD = Color.fromRGB(0xF6D9A0);

    /**
     * A full turn in radians, divided by a count to space items evenly; for example, TAU * i / 18
     * puts the 18 RDZEN shards 20 degrees apart.
     */
    private static final float TAU = (float) (Math.PI * 2);
    /**
     * Every countdown shape is placed through mid(z), so this is their height above the arena
     * origin.
     */
    private static final float MID_Y = 6.2f;   // wysokość sceny odliczania
    /**
     * Shards from shards() land at this height relative to the arena origin, whatever height they
     * were thrown from.
     */
    private static final float FLOOR = 1.06f;  // wysokość murawy
    /**
     * A target size divided by this gives the sprite scale: the winner mark wants 2.4, so its
     * scale is 2.4 / 0.9 ≈ 2.67.
     */
    private static final float MARK_SPAN = 0.9f;   // obrys sprite'a "mark" przy skali 1
    /**
     * flat() caps the Z scale here so large flat sprites stay thin; a scale of 7.5 still gets a
     * depth of only 1.6.
     */
    private static final float DEPTH = 1.6f;       // górna granica grubości płaskiego sprite'a

    private final Plugin plugin;
    /**
     * Every display this class spawns passes through this one MatchFx, which is why a single
     * fx.clear() in clear() can remove all of them.
     */
    private final MatchFx fx;
    private final World world;
    private final Location center;
    private final Theme theme;
    /**
     * The shared source of randomness for range, spinQ, rain, sparks and the random start delays
     * of motes.
     */
    private final Random random = new Random();

    /**
     * Null until the first RDZEN countdown step, and null again after rdzenGo or clear; the array
     * always holds two rings.
     */
    private Ring[] reels;      // rdzeń: dwie zębatki odliczania
    private Frost frost;       // aurora: rosnący kryształ
    /**
     * sun and moon are set and cleared together; moon holds two discs when set.
     */
    private Disc sun;          // zaćmienie: tarcza słońca i dwa księżyce
    private Disc[] moon;
    /**
     * Created only in the last countdown step, on a 10-tick delay, so it can still be null when
     * go() runs.
     */
    private Halo corona;
    private Sun star;          // solaris: żar odliczania
    /**
     * Supplies spawnDx for the RDZEN start and rx, rz and radius for picking points in onField.
     */
    private final DuelsField field;
    /**
     * Three states: null means not probed yet, otherwise the cached probe result. It is per
     * instance, unlike the static faces flag.
     */
    private Boolean sprites;   // paczka zasobów działa? liczone raz na arenę

    DuelsFx(Plugin plugin, World world, int ox, int oy, int oz, Theme theme) {
        // Falls back to DuelsField.CLASSIC when the caller gives no field.
        this(plugin, world, ox, oy, oz, theme, DuelsField.CLASSIC);
    }

    DuelsFx(Plugin plugin, World world, int ox, int oy, int oz, Theme theme, DuelsField field) {
        this.plugin = plugin;
        this.world = world;
        // Centres on the block in X and Z (+0.5) but keeps the raw Y. Every relative vector in
        // this class, from rel() and used by at(), is measured from this point.
        this.center = new Location(world, ox + 0.5, oy, oz + 0.5);
        this.theme = theme;
        this.field = field;
        this.fx = new MatchFx(plugin, world);
    }

    /** Oprawa areny ze sceny gry. */
    static DuelsFx of(DuelsArena.Stage ctx, Theme theme) {
        // Copies the plugin, world, origin and field straight from the stage record.
        return new DuelsFx(ctx.plugin(), ctx.world(), ctx.ox(), ctx.oy(), ctx.oz(),
                theme, ctx.field());
    }

    /** Usuwa wszystkie efekty i zapomina stan odliczania. */
    void clear() {
        // The fields are nulled after fx.clear() so the next countdown builds new shapes instead
        // of moving displays that were just removed.
        fx.clear();
        reels = null;
        frost = null;
        sun = null;
        moon = null;
        corona = null;
        star = null;
    }

    /**
     * Czy można użyć sprite'ów paczki zasobów: wymaga zgody [Crowd.openFor]
     * i działającego sprite'a; wynik sprawdzenia sprite'a jest zapamiętywany.
     */
    private boolean pack() {
        // Crowd.openFor is checked on every call and is not cached, so sprites stop being used as
        // soon as it returns false; only the sprite probe below is remembered.
        if (!Crowd.openFor(plugin)) {
            return false;
        }
        if (sprites == null) {
            try {
                // The probe asks MatchFx for a white "ring" sprite. A null result, an exception or
                // a linkage error all cache false, so the probe runs at most once per instance.
                sprites = MatchFx.sprite("ring", org.bukkit.Color.WHITE) != null;
            } catch (RuntimeException | LinkageError ignored) {
                sprites = false;
            }
        }
        return sprites;
    }

    // ---- Odliczanie przed startem ----

    /** Jeden krok odliczania (3, 2, 1) w bieżącym motywie; inne wartości są pomijane. */
    void countdown(int secondsLeft) {
        // Only 3, 2 and 1 produce a scene; 0, negatives and anything above 3 return without
        // drawing.
        if (secondsLeft < 1 || secondsLeft > 3) {
            return;
        }
        // This step indexes REEL_OFF, FROST_ARM and MOON_OFF. secondsLeft 3 gives step 0 and
        // secondsLeft 1 gives step 2, the final and most closed-in pose.
        int step = 3 - secondsLeft; // 0, 1, 2
        guard(() -> {
            switch (theme) {
                case RDZEN -> rdzenCountdown(step);
                case AURORA -> auroraCountdown(step);
                case ECLIPSE -> eclipseCountdown(step);
                case SOLARIS -> solarisCountdown(step);
            }
        });
    }

    /** Start meczu: rozwiązuje scenę odliczania. */
    void go() {
        // If no countdown ran in this theme, each *Go method finds its field null and returns, so
        // go() on its own draws nothing.
        guard(() -> {
            switch (theme) {
                case RDZEN -> rdzenGo();
                case AURORA -> auroraGo();
                case ECLIPSE -> eclipseGo();
                case SOLARIS -> solarisGo();
            }
        });
    }

    // ---- Wybuch w miejscu trafienia ----

    void burst(Location at) {
        // The offset is taken from the arena centre before the scene runs, so every theme works in
        // arena-relative coordinates.
        Vector3f c = rel(at);
        guard(() -> {
            switch (theme) {
                case RDZEN -> rdzenBurst(c);
                case AURORA -> auroraBurst(c);
                case ECLIPSE -> eclipseBurst(c);
                case SOLARIS -> solarisBurst(c);
            }
        });
    }

    // ---- Triumf nad zwycięzcą ----

    void winner(Location feet) {
        Vector3f w = rel(feet);
        guard(() -> {
            switch (theme) {
                case RDZEN -> rdzenWinner(w);
                case AURORA -> auroraWinner(w);
                case ECLIPSE -> eclipseWinner(w);
                case SOLARIS -> solarisWinner(w);
            }
        });
    }

    /**
     * Only errors thrown while scene.run() is on the stack are caught and logged with the theme
     * name. Steps queued with fx.later that run after this returns are outside this try.
     */
    private void guard(Runnable scene) {
        try {
            scene.run();
        } catch (RuntimeException | LinkageError ex) {
            plugin.getLogger().warning("Oprawa Duels (" + theme + "): " + ex);
        }
    }

    // ================= RDZEŃ =================

    /** Odsunięcie zębatek od środka w kolejnych krokach odliczania. */
    private static final float[] REEL_OFF = {3.1f, 2.05f, 1.04f};
    /**
     * The radius both reels grow to once created; the last-second pulse briefly adds 0.24 to it.
     */
    private static final float REEL_R = 2.0f;

    private void rdzenCountdown(int step) {
        float off = REEL_OFF[step];
        // The reels are built at whatever step comes first, so a countdown that starts at 2
        // creates them already at the 2.05 offset. They spawn at radius 0.05 and grow to REEL_R
        // over 6 ticks, queued 2 ticks after creation.
        if (reels == null) {
            Ring[] made = {
                    new Ring(mid(-off), 0.05f, CYAN, Material.CYAN_CONCRETE, true,
                            faceX(), Display.Billboard.FIXED),
                    new Ring(mid(off), 0.05f, VIOLET, Material.PURPLE_CONCRETE, true,
                            faceX(), Display.Billboard.FIXED)};
            // Lambdas capture the local array, so queued moves still reach these rings even if
            // go() or clear() later sets reels to null.
            reels = made;
            fx.later(2, () -> {
                made[0].to(mid(-off), REEL_R, 6);
                made[1].to(mid(off), REEL_R, 6);
            });
        } else {
            reels[0].to(mid(-off), REEL_R, 6);
            reels[1].to(mid(off), REEL_R, 6);
        }
        // On step 2 the reels first move to their final 1.04 offset. At tick 8 they swell to 2.24
        // over 3 ticks, and at tick 12 they return to 2.0 over 4 ticks.
        if (step == 2) {
            // Ostatnia sekunda: krótkie pulsowanie zębatek.
            Ring[] made = reels;
            fx.later(8, () -> {
                made[0].to(mid(-off), REEL_R + 0.24f, 3);
                made[1].to(mid(off), REEL_R + 0.24f, 3);
            });
            fx.later(12, () -> {
                made[0].to(mid(-off), REEL_R, 4);
                made[1].to(mid(off), REEL_R, 4);
            });
        }
    }

    /**
     * The field is cleared before the animation so a later countdown starts fresh. The captured
     * rings fly out to x = ±spawnDx at height 4.6 while shrinking to 0.9 over 12 ticks.
     */
    private void rdzenGo() {
        if (reels == null) {
            return;
        }
        Ring[] made = reels;
        reels = null;
        made[0].to(new Vector3f(-field.spawnDx(), 4.6f, 0), 0.9f, 12);
        made[1].to(new Vector3f(field.spawnDx(), 4.6f, 0), 0.9f, 12);
        // The vanish at tick 22 starts after the 12-tick fly-out has finished.
        fx.later(22, () -> {
            made[0].vanish(5);
            made[1].vanish(5);
        });
    }

    /**
     * The ring flashes start at delays 0, 1 and 3. The cyan and white rings use faceX and the
     * violet ring the identity rotation, so the two large rings stand at right angles to each
     * other.
     */
    private void rdzenBurst(Vector3f c) {
        // Trzy rozbłyski pierścieni i rozrzucone odłamki.
        flash(c, 5.2f, CYAN, Material.CYAN_CONCRETE, faceX(), 9, 0);
        flash(c, 5.2f, VIOLET, Material.PURPLE_CONCRETE, new Quaternionf(), 9, 1);
        flash(c, 2.6f, Color.WHITE, Material.WHITE_CONCRETE, faceX(), 6, 3);
        // pack() is read once before the loop so all 18 pieces use the same kind.
        boolean pack = pack();
        for (int i = 0; i < 18; i++) {
            float a = TAU * i / 18;
            // elev and d turn angle a into a point on a sphere: cos(elev) scales the horizontal
            // part and sin(elev) gives the height, so the point is exactly d away from c. With
            // elev = 0 and a = 0 the piece flies straight along +X.
            float elev = range(-0.8f, 0.8f);
            float d = range(3.4f, 5.0f);
            Vector3f to = new Vector3f(c).add(
                    (float) (Math.cos(a) * Math.cos(elev)) * d,
                    (float) Math.sin(elev) * d,
                    (float) (Math.sin(a) * Math.cos(elev)) * d);
            // A sprite piece is a 0.95 mark. Block pieces alternate cyan and purple through
            // BRAND[i % 2] at 0.22.
            Piece p = pack ? new Piece(null, MatchFx.sprite("mark", null), new Vector3f(0.95f))
                    : new Piece(BRAND[i % 2], null, new Vector3f(0.22f));
            // Each piece reaches its outward point in 10 ticks, then sinks 2.6 lower and shrinks
            // to 5% by tick 31.
            throwPiece(p, c, to, new Vector3f(to).add(0, -2.6f, 0), 0, 10, 31);
        }
    }

    private void rdzenWinner(Vector3f w) {
        // The mark or rings hang 3.5 above the winner's feet.
        Vector3f h = new Vector3f(w).add(0, 3.5f, 0);
        boolean shown = false;
        if (pack()) {
            float s = 2.4f / MARK_SPAN; // docelowy rozmiar 2.4 przy obrysie sprite'a 0.9
            try {
                // The keyframes at ticks 0, 6, 116 and WINNER_TICKS (124) make the mark pop in
                // from 0.05, hold at full size, then shrink back before the scene ends.
                fx.driveItem(center, MatchFx.sprite("mark", null), Display.Billboard.VERTICAL, 0,
                        new int[]{0, 6, 116, WINNER_TICKS},
                        new Transformation[]{
                                flat(new Quaternionf(), h, 0.05f),
                                flat(new Quaternionf(), h, s),
                                flat(new Quaternionf(), h, s),
                                flat(new Quaternionf(), h, 0.05f)
                        });
                // The flag is set only after driveItem returns normally, so an exception here
                // still leads to the block fallback.
                shown = true;
            } catch (RuntimeException | LinkageError ignored) {
                // Bez sprite'a znak składa się z pierścieni poniżej.
            }
        }
        if (!shown) {
            // side takes only the values -1 and +1, giving a cyan ring 0.41 toward -Z and a violet
            // ring 0.41 toward +Z. Each grows to 0.78 and vanishes at tick 116.
            for (int side = -1; side <= 1; side += 2) {
                Vector3f at = new Vector3f(h).add(0, 0, side * 0.41f);
                Ring ring = new Ring(at, 0.05f, side < 0 ? CYAN : VIOLET,
                        side < 0 ? Material.CYAN_CONCRETE : Material.PURPLE_CONCRETE, true,
                        faceX(), Display.Billboard.FIXED);
                fx.later(2, () -> ring.to(at, 0.78f, 6));
                fx.later(116, () -> ring.vanish(6));
            }
        }
        // The spotlights start from the arena's inner side: a winner at x = 8 gets beams starting
        // at x = -1, and one at x = -8 gets them at x = 1.
        float in = w.x > 0 ? -9f : 9f; // dwa reflektory od strony środka areny
        // The beams start 9 either side of the winner in Z at height 17 and aim 1 above the feet.
        // The second starts 4 ticks later and ends its hold 4 ticks sooner (106 instead of 110).
        beam(new Vector3f(w.x + in, 17f, w.z - 9f),
                new Vector3f(w).add(0, 1f, 0), Material.WHITE_STAINED_GLASS, 0, 110, 0.8f);
        beam(new Vector3f(w.x + in, 17f, w.z + 9f),
                new Vector3f(w).add(0, 1f, 0), Material.WHITE_STAINED_GLASS, 4, 106, 0.8f);
        boolean pack = pack();
        // 70 pieces fall over a 3.6 radius. With the pack, every sixth piece (i = 0, 6, 12, …) is
        // a mark sprite; the rest are thin BRAND tiles cycling through all four materials, falling
        // in 26–35 ticks.
        rain(w, 70, 3.6f, 6.4f, FALL_SPREAD, i -> pack && i % 6 == 0
                ? new Piece(null, MatchFx.sprite("mark", null), new Vector3f(0.5f))
                : new Piece(BRAND[i % 4], null, new Vector3f(0.3f, 0.02f, 0.15f)), 26, 10, false);
    }

    // ================= AURORA =================

    private static final Material[] ICE = {Material.PACKED_ICE, Material.SNOW_BLOCK, Material.BLUE_ICE};
    /** Długość ramion kryształu w kolejnych krokach odliczania. */
    private static final float[] FROST_ARM = {1.7f, 3.0f, 4.2f};
    private static final float FROST_SIZE = 1.25f;

    /**
     * The first call builds the crystal and poses it after 2 ticks; later calls pose it at once.
     * Either way it also turns a further 0.25 radians over 12 ticks starting at tick 9, so it
     * keeps rotating within each second.
     */
    private void auroraCountdown(int step) {
        if (frost == null) {
            frost = new Frost(mid(0), FROST_SIZE, false);
            Frost made = frost;
            fx.later(2, () -> made.pose(FROST_ARM[step], step, step * 0.3f, 6));
        } else {
            frost.pose(FROST_ARM[step], step, step * 0.3f, 6);
        }
        Frost made = frost;
        fx.later(9, () -> made.pose(FROST_ARM[step], step, step * 0.3f + 0.25f, 12));
    }

    /**
     * The crystal swells to 1.3 scale over 3 ticks and is removed at tick 4, while 22 ice shards
     * fly out in a vertical plane from the same centre after 3 ticks.
     */
    private void auroraGo() {
        if (frost == null) {
            return;
        }
        Frost made = frost;
        frost = null;
        made.swell(3);
        fx.later(4, made::remove);
        shards(mid(0), 22, 3, 3.6f, 0.6f, ICE, true);
    }

    /**
     * The crystal here is built flat (the X–Z plane) just above the feet, grows through the step 1
     * and step 2 poses, swells at tick 28 and is removed at tick 32.
     */
    private void auroraBurst(Vector3f feet) {
        // Lodowe odłamki i płaski kryształ pod stopami.
        shards(new Vector3f(feet).add(0, 1.2f, 0), 18, 0, 4.2f, 2.2f, ICE, false);
        Frost flat = new Frost(new Vector3f(feet).add(0, 0.08f, 0), 1.15f, true);
        fx.later(2, () -> flat.pose(FROST_ARM[1], 1, 0.1f, 5));
        fx.later(8, () -> flat.pose(FROST_ARM[2], 2, 0.3f, 6));
        fx.later(28, () -> flat.swell(3));
        fx.later(32, flat::remove);
    }

    private void auroraWinner(Vector3f w) {
        // Trzy warstwy zorzy wokół zwycięzcy i opad śniegu.
        curtain(w, Material.LIME_STAINED_GLASS, 0, 0);
        // The three layers are offset in phase by 2.1 radians and start 4 ticks apart, so the
        // panels of different colours do not line up.
        curtain(w, Material.CYAN_STAINED_GLASS, 2.1f, 4);
        curtain(w, Material.PURPLE_STAINED_GLASS, 4.2f, 8);
        boolean pack = pack();
        // With the pack, two of every three pieces (i % 3 != 0) are white star sprites; the rest
        // are small snow tiles, falling in 42–57 ticks.
        rain(w, 46, 4.0f, 6.6f, FALL_SPREAD, i -> pack && i % 3 != 0
                ? new Piece(null, MatchFx.sprite("star", Color.WHITE), new Vector3f(0.42f))
                : new Piece(Material.SNOW_BLOCK, null, new Vector3f(0.12f, 0.02f, 0.12f)), 42, 16, false);
    }

    /** Jedna warstwa zorzy: dziewięć szklanych paneli krążących wokół zwycięzcy. */
    private void curtain(Vector3f w, Material glass, float phase, int delay) {
        for (int i = 0; i < 9; i++) {
            // Panel i starts 0.42 radians further round, 0.44 higher and 0.05 closer in than the
            // previous one: panel 8 orbits at radius 1.9, 5.92 above the feet.
            float a0 = phase + i * 0.42f;
            float y1 = w.y + 2.4f + i * 0.44f;
            float rad = 2.3f - i * 0.05f;
            // Eight keyframes: seven orbit frames for k = 0..6 at ticks 0, 20, …, 120, then the
            // last slot at WINNER_TICKS.
            int[] at = new int[8];
            Transformation[] tf = new Transformation[8];
            Vector3f size = new Vector3f(0.07f, 2.4f, 0.95f);
            for (int k = 0; k <= 6; k++) {
                float a = a0 + k * 0.75f;
                // The k = 0 frame sits 7 above the orbit so the panel drops in. Later frames bob
                // by up to 0.25 with a sine whose phase depends on both k and the panel index.
                float y = k == 0 ? y1 + 7.0f
                        : y1 + (float) Math.sin(k * 1.3 + i) * 0.25f;
                at[k] = k * 20;
                // The Y rotation follows the orbit angle, so the panel keeps the same attitude
                // relative to the circle as it goes round.
                tf[k] = ShowKit.boxAt(new Quaternionf().rotateY(-a), new Vector3f(
                                w.x + (float) Math.cos(a) * rad,
                                y,
                                w.z + (float) Math.sin(a) * rad), size);
            }
            // The final angle a0 + 4.5 equals the k = 6 angle (6 × 0.75), so the last frame does
            // not move the panel round the circle. It only drops it to y1 and shrinks it to a
            // sliver.
            float a = a0 + 4.5f; // ostatnia klatka: panel znika
            at[7] = WINNER_TICKS;
            tf[7] = ShowKit.boxAt(new Quaternionf().rotateY(-a), new Vector3f(
                            w.x + (float) Math.cos(a) * rad,
                            y1,
                            w.z + (float) Math.sin(a) * rad), new Vector3f(0.02f, 0.05f, 0.95f));
            // Panels within a layer start 2 ticks apart after the layer's delay.
            fx.drive(center, glass, delay + i * 2, at, tf);
        }
    }

    // ================= ZAĆMIENIE =================

    private static final Material[] VOID = {Material.AMETHYST_BLOCK, Material.OBSIDIAN,
            Material.PURPLE_CONCRETE, Material.CRYING_OBSIDIAN};
    /** Odsunięcie księżyców w osi Z w kolejnych krokach, ostatnie to pełne zaćmienie. */
    private static final float[] MOON_OFF = {3.4f, 2.2f, 1.1f, 0.0f};
    private static final float SUN_R = 1.5f;
    /**
     * The moon is slightly smaller than the sun (1.42 against 1.5) and the corona larger (1.72),
     * so the corona rim shows around the covered sun.
     */
    private static final float MOON_R = 1.42f;
    private static final float CORONA_R = 1.72f;

    private void eclipseCountdown(int step) {
        if (sun == null) {
            // Every eclipse shape starts at radius 0.05 and grows 2 ticks later.
            Disc s = new Disc(mid(0), 0.05f, CREAM, Material.PEARLESCENT_FROGLIGHT, faceX(),
                    Display.Billboard.FIXED);
            Disc[] m = {
                    new Disc(moonAt(-1, MOON_OFF[step]), 0.05f, INK, Material.BLACK_CONCRETE, faceX(),
                            Display.Billboard.FIXED),
                    new Disc(moonAt(1, MOON_OFF[step]), 0.05f, INK, Material.BLACK_CONCRETE, faceX(),
                            Display.Billboard.FIXED)};
            sun = s;
            moon = m;
            // The first call grows sun and moons at their current step offset, then from tick 9
            // slides the moons to the next offset over 11 ticks. Starting at step 0 takes them
            // from 3.4 to 2.2.
            fx.later(2, () -> {
                s.to(mid(0), SUN_R, 6);
                for (int i = 0; i < 2; i++) {
                    m[i].to(moonAt(i == 0 ? -1 : 1, MOON_OFF[step]), MOON_R, 6);
                }
            });
            fx.later(9, () -> {
                for (int i = 0; i < 2; i++) {
                    m[i].to(moonAt(i == 0 ? -1 : 1, MOON_OFF[step + 1]), MOON_R, 11);
                }
            });
        } else {
            // Later calls slide the moons one entry closer: 14 ticks normally, 9 on the last step
            // so the eclipse closes before go.
            for (int i = 0; i < 2; i++) {
                moon[i].to(moonAt(i == 0 ? -1 : 1, MOON_OFF[step + 1]), MOON_R, step == 2 ? 9 : 14);
            }
        }
        if (step == 2) {
            // Ostatnia sekunda: pojawia się korona.
            fx.later(10, () -> {
                // go() may run during these 10 ticks and null sun; the corona is then skipped
                // instead of being left behind.
                if (sun == null) {
                    return;
                }
                Halo h = new Halo(mid(0), 1.2f, faceX(), Display.Billboard.FIXED);
                corona = h;
                // The corona appears at 1.2 and opens to CORONA_R with a 0.3 roll over 3 ticks.
                fx.later(2, () -> h.to(mid(0), CORONA_R, 0.3f, 3));
            });
        }
    }

    private Vector3f moonAt(int side, float off) {
        // The ±0.1 X offset puts one moon just in front of the sun's plane and the other just
        // behind it, since faceX stands the discs in the Y–Z plane.
        return new Vector3f(side * 0.1f, MID_Y, off);
    }

    /**
     * The shapes are taken into locals and the fields cleared first, so the timed steps below act
     * on these shapes and a new countdown builds new ones.
     */
    private void eclipseGo() {
        if (sun == null) {
            return;
        }
        Disc s = sun;
        Disc[] m = moon;
        Halo h = corona;
        sun = null;
        moon = null;
        corona = null;
        if (h != null) {
            // The corona widens to radius 9 while rolling 1.2 over 14 ticks and is removed at tick
            // 15; it is skipped if the last-second timer never created it.
            h.to(mid(0), 9.0f, 1.2f, 14); // korona rozlewa się szeroko
            fx.later(15, h::remove);
        }
        // The sun flares to 2.3 over 4 ticks, then collapses to 0.02 over 3. Sun and moons are
        // removed at tick 8, after both moves have finished.
        s.to(mid(0), 2.3f, 4);
        fx.later(4, () -> s.to(mid(0), 0.02f, 3));
        for (Disc d : m) {
            // Disc.at holds each moon's last target, so the moons shrink where they are.
            d.to(new Vector3f(d.at), 0.02f, 6);
        }
        fx.later(8, () -> {
            s.remove();
            for (Disc d : m) {
                d.remove();
            }
        });
    }

    private void eclipseBurst(Vector3f c) {
        // Odłamki ściągane z otoczenia do punktu trafienia.
        for (int i = 0; i < 20; i++) {
            // Same sphere placement as rdzenBurst, with elevation up to ±1.0. Here the pieces
            // start on the shell and converge onto c in 7 ticks, shrinking from 0.22 to 0.05.
            float a = TAU * i / 20;
            float elev = range(-1.0f, 1.0f);
            float d = range(3.5f, 5.0f);
            Vector3f from = new Vector3f(c).add(
                    (float) (Math.cos(a) * Math.cos(elev)) * d,
                    (float) Math.sin(elev) * d,
                    (float) (Math.sin(a) * Math.cos(elev)) * d);
            // i % 3 uses only the first three VOID materials; i % 4 spreads the starts over 0–3
            // ticks.
            fx.drive(center, VOID[i % 3], i % 4, new int[]{0, 7},
                    new Transformation[]{
                            ShowKit.boxAt(spinQ(), from, new Vector3f(0.22f)),
                            ShowKit.boxAt(spinQ(), new Vector3f(c), new Vector3f(0.05f))
                    });
        }
        // Ciemna tarcza z koroną, zwrócona ku środkowi boiska.
        Vector3f toField = new Vector3f(-c.x, 0, -c.z);
        // Within one block of the centre (lengthSquared < 1) the direction is unreliable, so it
        // falls back to faceX. Otherwise the disc's local +Z is turned toward the middle of the
        // field.
        Quaternionf face = toField.lengthSquared() < 1 ? faceX()
                : new Quaternionf().rotationTo(new Vector3f(0, 0, 1), toField.normalize());
        // The disc appears at tick 7, when the converging pieces arrive. Its steps are relative to
        // that: grow over 5 ticks, corona spins from 9, collapse at 24, remove at 31 (38 ticks
        // after the hit).
        fx.later(7, () -> {
            Disc dark = new Disc(c, 0.2f, INK, Material.BLACK_CONCRETE,
                    new Quaternionf(face), Display.Billboard.FIXED);
            Halo halo = new Halo(c, 0.3f, new Quaternionf(face), Display.Billboard.FIXED);
            fx.later(2, () -> {
                dark.to(c, 3.1f, 5);
                halo.to(c, 3.5f, 0.4f, 5);
            });
            fx.later(9, () -> halo.to(c, 3.5f, 1.3f, 14));
            fx.later(24, () -> {
                dark.to(c, 0.02f, 6);
                halo.to(c, 0.05f, 2.2f, 6);
            });
            fx.later(31, () -> {
                dark.remove();
                halo.remove();
            });
        });
        // Złoty rozbłysk po zaćmieniu.
        fx.later(12, () -> flash(c, 7.5f, PALE_GOLD, Material.OCHRE_FROGLIGHT,
                new Quaternionf(face), 12, 0));
    }

    private void eclipseWinner(Vector3f w) {
        Vector3f h = new Vector3f(w).add(0, 3.7f, 0);
        boolean pack = pack(); // sprite'y obracają się do gracza, bloki stoją w osi X
        // Sprites use a VERTICAL billboard with no extra rotation so they turn toward the viewer;
        // block shapes cannot, so they stay FIXED in the Y–Z plane through faceX.
        Display.Billboard look = pack ? Display.Billboard.VERTICAL : Display.Billboard.FIXED;
        Quaternionf face = pack ? new Quaternionf() : faceX();
        Disc dark = new Disc(h, 0.05f, INK, Material.BLACK_CONCRETE,
                new Quaternionf(face), look);
        Halo halo = new Halo(h, 0.2f, new Quaternionf(face), look);
        fx.later(2, () -> {
            dark.to(h, 0.95f, 6);
            halo.to(h, 1.08f, 0.2f, 6);
        });
        // k runs from 1 to 5 (5 × 20 = 100 < 112). Each step starts at k × 20 − 10 (ticks 10, 30,
        // 50, 70, 90) and rolls the corona to 0.2 + 0.9k over 20 ticks; k = 5 reaches 4.7.
        for (int k = 1; k * 20 < 112; k++) {
            float roll = 0.2f + k * 0.9f;
            fx.later(k * 20 - 10, () -> halo.to(h, 1.08f, roll, 20)); // korona się obraca
        }
        // At tick 116 both shapes shrink over 6 ticks while the corona spins out to 6.5; they are
        // removed at WINNER_TICKS.
        fx.later(116, () -> {
            dark.to(h, 0.02f, 6);
            halo.to(h, 0.05f, 6.5f, 6);
        });
        fx.later(WINNER_TICKS, () -> {
            dark.remove();
            halo.remove();
        });
        // up = true makes these pieces rise from the ground. Sizes are random cubes of 0.12–0.3
        // cycling through all four VOID materials, with a rise time of 40–59 ticks.
        rain(w, 54, 3.8f, 6.8f, FALL_SPREAD,
                i -> new Piece(VOID[i % 4], null, new Vector3f(range(0.12f, 0.3f))), 40, 20, true);
    }

    // ================= SOLARIS =================

    private static final Material[] SUNLIGHT = {Material.OCHRE_FROGLIGHT, Material.SHROOMLIGHT,
            Material.GOLD_BLOCK};
    private static final Material[] RAY = {Material.YELLOW_CONCRETE, Material.ORANGE_CONCRETE};
    private static final Material[] SPARK = {Material.GOLD_BLOCK, Material.OCHRE_FROGLIGHT, Material.SHROOMLIGHT};

    /** Każdy krok odliczania odsłania kolejną grupę promieni i obraca żar. */
    private void solarisCountdown(int step) {
        if (star == null) {
            star = new Sun(mid(0));
            Sun made = star;
            fx.later(2, () -> made.pose(step + 1, step * 0.3f, 1.75f, 1.3f, 0.12f, 1.0f, 6));
        } else {
            star.pose(step + 1, step * 0.3f, 1.75f, 1.3f, 0.12f, 1.0f, 6);
        }
        Sun made = star;
        fx.later(9, () -> made.pose(step + 1, step * 0.3f + 0.25f, 1.75f, 1.3f, 0.12f, 1.0f, 12));
    }

    /**
     * The rays shoot out to distance 5 with length 3 and the orb grows to 1.7 over 5 ticks. From
     * tick 6 everything moves outward and shrinks to near zero over 6 ticks; removal at 13 follows
     * that move.
     */
    private void solarisGo() {
        if (star == null) {
            return;
        }
        Sun made = star;
        star = null;
        // Wybuch żaru: promienie wystrzeliwują, potem wszystko gaśnie.
        made.pose(3, 1.0f, 5.0f, 3.0f, 0.08f, 1.7f, 5);
        fx.later(6, () -> made.pose(3, 1.1f, 7.0f, 0.4f, 0.02f, 0.03f, 6));
        fx.later(13, made::remove);
    }

    private void solarisBurst(Vector3f feet) {
        Vector3f c = new Vector3f(feet).add(0, 1.2f, 0);
        // Promienie rozchodzące się z punktu trafienia.
        for (int i = 0; i < 16; i++) {
            float a = TAU * i / 16;
            // Elevation is limited to 0.1–1.2 radians, so every ray leaves above the horizontal.
            float elev = range(0.1f, 1.2f);
            Vector3f dir = new Vector3f(
                    (float) (Math.cos(a) * Math.cos(elev)),
                    (float) Math.sin(elev),
                    (float) (Math.sin(a) * Math.cos(elev)));
            Quaternionf q = along(dir);
            // The keyframes at 0, 6, 12 and 16 push each ray out from 0.4 to 4.8 along its
            // direction while its length goes 0.3 → 3.2 → 1.2 → 0.1, a streak that lengthens and
            // then fades.
            fx.drive(center, SUNLIGHT[i % 3], 0, new int[]{0, 6, 12, 16}, new Transformation[]{
                    ray(q, c, dir, 0.4f, 0.3f, 0.14f),
                    ray(q, c, dir, 2.4f, 3.2f, 0.14f),
                    ray(q, c, dir, 4.2f, 1.2f, 0.05f),
                    ray(q, c, dir, 4.8f, 0.1f, 0.02f)
            });
        }
        // Kula z trzech różnie obróconych kostek, która rośnie i gaśnie.
        for (int j = 0; j < 3; j++) {
            // The three cubes reach sizes 2.2, 1.8 and 1.4 at tick 4, each turned differently so
            // together they read as a rounded ball, then shrink to 0.03 by tick 9.
            Quaternionf q = new Quaternionf().rotateXYZ(j * 0.6f, 0.4f + j * 0.8f, j * 0.5f);
            fx.drive(center, SUNLIGHT[j], 0, new int[]{0, 4, 9}, new Transformation[]{
                    ShowKit.boxAt(new Quaternionf(q), new Vector3f(c), new Vector3f(0.2f)),
                    ShowKit.boxAt(new Quaternionf(q), new Vector3f(c), new Vector3f(2.2f - j * 0.4f)),
                    ShowKit.boxAt(new Quaternionf(q), new Vector3f(c), new Vector3f(0.03f))
            });
        }
        // The sparks land 0.06 above the feet, not at c, and their starts are spread over 22 ticks
        // after a 2-tick delay.
        sparks(c, 34, 22, 4.4f, feet.y + 0.06f, 2);
    }

    private void solarisWinner(Vector3f w) {
        Vector3f h = new Vector3f(w).add(0, 3.6f, 0);
        // The crown variant lays its 10 rays horizontally and spins the orb about Y.
        Sun crown = new Sun(h, true);
        fx.later(2, () -> crown.pose(3, 0.3f, 1.0f, 0.8f, 0.09f, 0.42f, 6));
        // k runs from 1 to 11 (110 < 112). Each step starts exactly when the previous 10-tick move
        // ends, so the crown turns smoothly by 0.3 per step, reaching 3.6 at tick 110.
        for (int k = 1; k * 10 < 112; k++) {
            float angle = 0.3f + k * 0.3f;
            fx.later(k * 10, () -> crown.pose(3, angle, 1.0f, 0.8f, 0.09f, 0.42f, 10)); // korona się obraca
        }
        // The jump to angle 12.0 during the final 6-tick shrink gives a fast spin as the crown
        // goes out.
        fx.later(116, () -> crown.pose(3, 12.0f, 0.2f, 0.05f, 0.02f, 0.03f, 6)); // zgaszenie
        fx.later(WINNER_TICKS, crown::remove);
        // Świetlny słup na zwycięzcę, iskry i złoty opad.
        beam(new Vector3f(w.x, 15f, 24f), new Vector3f(w).add(0, 1f, 0),
                Material.ORANGE_STAINED_GLASS, 0, 112, 1.3f);
        // 60 sparks fall from 3.4 above the winner, starting at random over 108 ticks.
        sparks(new Vector3f(w).add(0, 3.4f, 0), 60, 108, 4.2f, w.y + 0.06f, 0);
        rain(w, 34, 3.6f, 6.4f, FALL_SPREAD, i -> new Piece(
                        i % 2 == 0 ? Material.GOLD_BLOCK : Material.WAXED_CUT_COPPER, null,
                        new Vector3f(0.22f, 0.02f, 0.22f)), 34, 14, false);
    }

    // ================= kompozyty =================

    /** Obrys sprite'a pierścienia przy skali 1. */
    private static final float RING_SPAN = 0.453125f;

    /** Obrót płaskich kształtów tak, by leżały w płaszczyźnie YZ. */
    private static Quaternionf faceX() {
        // A quarter turn about Y, which stands shapes drawn in local X–Y into the Y–Z plane.
        return new Quaternionf().rotateY((float) (Math.PI / 2));
    }

    /**
     * A ring is either one sprite display or eight block bars forming an octagon, with a hub block
     * as a ninth part when hub is set. to() and vanish() address bars by index 0–7 and the hub by
     * index 8.
     */
    final class Ring {

        private final java.util.List<Display> parts = new java.util.ArrayList<>();
        /**
         * Bars and the sprite are laid out in local X–Y and turned by this rotation; it is never
         * changed after construction.
         */
        private final Quaternionf face;       // płaszczyzna pierścienia = lokalne XY
        /**
         * Also chooses the "reel" sprite instead of "ring".
         */
        private final boolean hub;
        private boolean sprite;
        /**
         * The last target position and radius are kept so vanish() shrinks the ring where it
         * currently is.
         */
        private Vector3f at;
        private float r;

        Ring(Vector3f at, float r, Color color, Material block, boolean hub,
             Quaternionf face, Display.Billboard look) {
            this.face = face;
            this.hub = hub;
            this.at = new Vector3f(at);
            this.r = r;
            // The sprite is tried first. A null from propItem leaves sprite false, and the block
            // octagon is built instead.
            if (pack()) {
                try {
                    Display d = fx.propItem(center,
                            MatchFx.sprite(hub ? "reel" : "ring", color),
                            look, flatRing(at, r));
                    if (d != null) {
                        parts.add(d);
                        sprite = true;
                    }
                } catch (RuntimeException | LinkageError ignored) {
                    // Bez sprite'a pierścień powstaje z bloków.
                }
            }
            if (!sprite) {
                for (int i = 0; i < 8; i++) { // ośmiokąt z ośmiu belek
                    add(fx.prop(center, block, bar(i, at, r, false)));
                }
                if (hub) {
                    add(fx.prop(center, block, hubBox(at, r)));
                }
            }
        }

        private void add(Display d) {
            if (d != null) {
                parts.add(d);
            }
        }

        private Transformation flatRing(Vector3f at, float r) {
            return DuelsFx.flat(new Quaternionf(face), at, r / RING_SPAN);
        }

        /** Jedna belka ośmiokąta; cienka przy znikaniu. */
        private Transformation bar(int i, Vector3f at, float r, boolean thin) {
            // Bar i is centred at (i + 0.5) × 45°, so bar 0 sits at 22.5°. Each bar centre lies at
            // distance r, which makes r the octagon's inner radius.
            float a = (float) ((i + 0.5) * Math.PI / 4);
            float thick = thin ? 0.01f : Math.max(0.06f, r * 0.17f);
            // The side of an octagon with inner radius r is 2r·tan(π/8); thick is added so corners
            // overlap. For r = 2: thick = 0.34, len ≈ 1.657 + 0.34 ≈ 2.0.
            float len = (float) (2.0f * r * Math.tan(Math.PI / 8)) + thick;
            // The point is placed in the ring's local plane, turned by face, then moved to the
            // ring centre.
            Vector3f p = face.transform(new Vector3f(
                    (float) Math.cos(a) * r, (float) Math.sin(a) * r, 0)).add(at);
            // Rotating by a turns the bar's long Y axis to a + 90°, tangent to the circle at its
            // centre point. The depth stays between 0.05 and 0.12.
            return ShowKit.boxAt(new Quaternionf(face).rotateZ(a), p,
                    new Vector3f(thick, len, thin ? 0.01f : Math.min(0.12f, Math.max(0.05f, r * 0.08f))));
        }

        private Transformation hubBox(Vector3f at, float r) {
            // A diamond (square turned 45°) of side r × 0.36, at least 0.03, with depth capped at
            // 0.14: r = 2 gives 0.72 × 0.72 × 0.14.
            float s = Math.max(0.03f, r * 0.36f);
            return ShowKit.boxAt(new Quaternionf(face).rotateZ((float) (Math.PI / 4)), new Vector3f(at),
                    new Vector3f(s, s, Math.min(0.14f, s)));
        }

        void to(Vector3f at, float r, int ticks) {
            this.at = new Vector3f(at);
            this.r = r;
            if (sprite) {
                fx.move(parts.get(0), flatRing(at, r), ticks);
                return;
            }
            // Math.min keeps the loop inside the list when fewer than eight bars were spawned.
            for (int i = 0; i < Math.min(8, parts.size()); i++) {
                fx.move(parts.get(i), bar(i, at, r, false), ticks);
            }
            if (hub && parts.size() > 8) {
                fx.move(parts.get(8), hubBox(at, r), ticks);
            }
        }

        /** Zwija pierścień do zera i usuwa go po zakończeniu animacji. */
        void vanish(int ticks) {
            // A sprite shrinks to 0.02 scale. Block bars keep their radius and thin to 0.01, so
            // the octagon fades in place rather than collapsing.
            if (sprite) {
                fx.move(parts.get(0), DuelsFx.flat(new Quaternionf(face), at, 0.02f), ticks);
            } else {
                for (int i = 0; i < Math.min(8, parts.size()); i++) {
                    fx.move(parts.get(i), bar(i, at, r, true), ticks);
                }
                if (hub && parts.size() > 8) {
                    fx.move(parts.get(8), hubBox(at, 0.02f), ticks);
                }
            }
            // Removal is queued one tick after the shrink ends.
            fx.later(ticks + 1, this::remove);
        }

        void remove() {
            for (Display d : parts) {
                fx.remove(d);
            }
            // The list is emptied, so a second remove() call (for example after vanish already
            // removed the ring) finds nothing to remove.
            parts.clear();
        }
    }

    /** Pierścień, który rozszerza się do promienia r i znika. */
    private void flash(Vector3f c, float r, Color color, Material block, Quaternionf face,
                       int ticks, int delay) {
        // The whole effect is shifted by delay: the ring appears at 0.3, grows to r from delay +
        // 2, and vanishes from delay + 2 + ticks over 5 ticks.
        fx.later(delay, () -> {
            Ring ring = new Ring(c, 0.3f, color, block, false, face, Display.Billboard.FIXED);
            fx.later(2, () -> ring.to(c, r, ticks));
            fx.later(2 + ticks, () -> ring.vanish(5));
        });
    }

    /** Obrys sprite'a tarczy przy skali 1. */
    private static final float DISC_SPAN = 0.4921875f;

    /** Pełna tarcza: sprite albo siedem poziomych pasów z bloków. */
    final class Disc {

        private static final int STRIPS = 7;
        private final java.util.List<Display> parts = new java.util.ArrayList<>();
        private final Quaternionf face;
        private boolean sprite;
        /**
         * The last target position; eclipseGo reads it to shrink the moons in place.
         */
        private Vector3f at;

        Disc(Vector3f at, float r, Color color, Material block, Quaternionf face,
             Display.Billboard look) {
            this.face = face;
            this.at = new Vector3f(at);
            if (pack()) {
                try {
                    Display d = fx.propItem(center, MatchFx.sprite("disc", color), look,
                            flat(new Quaternionf(face), at, r / DISC_SPAN));
                    if (d != null) {
                        parts.add(d);
                        sprite = true;
                    }
                } catch (RuntimeException | LinkageError ignored) {
                    // Bez sprite'a tarcza powstaje z pasów.
                }
            }
            if (!sprite) {
                for (int i = 0; i < STRIPS; i++) {
                    Display d = fx.prop(center, block, strip(i, at, r));
                    if (d != null) {
                        parts.add(d);
                    }
                }
            }
        }

        /** Pas i-ty: szerokość wynika z cięciwy koła na jego wysokości. */
        private Transformation strip(int i, Vector3f at, float r) {
            // Seven strips of equal height 2r/7 stacked from -r to r. For r = 1.5 each is ≈0.43
            // tall; strip 0 is centred at y ≈ -1.29 and is 2·√(2.25 − 1.65) ≈ 1.54 wide, while the
            // middle strip 3 is the full 3.0.
            float tall = 2.0f * r / STRIPS;
            float y = -r + (i + 0.5f) * tall;
            // The floor of 0.0001 keeps the square root away from zero or negative values, giving
            // a tiny width instead.
            float wide = 2.0f * (float) Math.sqrt(Math.max(0.0001, r * r - y * y));
            return ShowKit.boxAt(new Quaternionf(face), face.transform(new Vector3f(0, y, 0)).add(at),
                    new Vector3f(wide, tall + 0.02f, Math.min(0.1f, Math.max(0.02f, r * 0.1f))));
        }

        /**
         * The radius is not stored; each call recomputes every strip from the r passed in.
         */
        void to(Vector3f at, float r, int ticks) {
            this.at = new Vector3f(at);
            if (sprite) {
                fx.move(parts.get(0), flat(new Quaternionf(face), at, r / DISC_SPAN), ticks);
                return;
            }
            for (int i = 0; i < parts.size(); i++) {
                fx.move(parts.get(i), strip(i, at, r), ticks);
            }
        }

        void remove() {
            for (Display d : parts) {
                fx.remove(d);
            }
            parts.clear();
        }
    }

    /** Obrys sprite'a korony przy skali 1. */
    private static final float CORONA_SPAN = 0.3359375f;

    /** Korona zaćmienia: sprite "corona" albo ametystowy pierścień. */
    final class Halo {
        private final Quaternionf face;
        private Display sprite;
        private Ring ring;

        /**
         * Without a sprite the corona is an amethyst block ring, which stays FIXED whatever
         * billboard was asked for.
         */
        Halo(Vector3f at, float r, Quaternionf face, Display.Billboard look) {
            this.face = face;
            if (pack()) {
                try {
                    sprite = fx.propItem(center, MatchFx.sprite("corona", null), look,
                            flat(new Quaternionf(face), at, r / CORONA_SPAN));
                } catch (RuntimeException | LinkageError ignored) {
                    // Bez sprite'a korona powstaje z pierścienia.
                }
            }
            if (sprite == null) {
                ring = new Ring(at, r, VIOLET, Material.AMETHYST_BLOCK, false, new Quaternionf(face),
                        Display.Billboard.FIXED);
            }
        }

        /**
         * roll only turns the sprite; the block ring fallback ignores it and only moves and
         * resizes.
         */
        void to(Vector3f at, float r, float roll, int ticks) {
            if (sprite != null) {
                fx.move(sprite, flat(new Quaternionf(face).rotateZ(roll), at, r / CORONA_SPAN), ticks);
            } else {
                ring.to(at, r, ticks);
            }
        }

        void remove() {
            if (sprite != null) {
                fx.remove(sprite);
            }
            if (ring != null) {
                ring.remove();
            }
        }
    }

    /** Sześcioramienny kryształ: trzy belki przez środek i do dwóch rzędów gałązek. */
    final class Frost {
        /**
         * Row 0 twigs branch 0.85 × size from the centre and are 0.62 × size long; row 1 twigs
         * branch at 1.55 × size and are 0.5 × size long.
         */
        private static final float[][] ROWS = {{0.85f, 0.62f}, {1.55f, 0.5f}}; // {odległość, długość}
        /**
         * Three beams through the centre at 0°, 60° and 120° give the six arms.
         */
        private final Display[] arms = new Display[3];
        /**
         * Two rows × six arms × two sides = 24 twigs. Twigs in rows not yet shown are collapsed to
         * 0.02 slivers.
         */
        private final Display[] twigs = new Display[24];
        private final Vector3f at;
        private final float size;
        /**
         * The crystal's plane is e1–e2: upright Y–Z when standing, or horizontal X–Z when flat.
         */
        private final Vector3f e1;
        private final Vector3f e2;
        /**
         * The initial arm length, and rows = 0, give a small bare crystal until the first pose.
         */
        private float armLen = 0.3f;
        private float angle;
        private int rows;

        Frost(Vector3f at, float size, boolean flat) {
            this.at = new Vector3f(at);
            this.size = size;
            e1 = flat ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
            e2 = new Vector3f(0, 0, 1);
            for (int i = 0; i < arms.length; i++) {
                arms[i] = fx.prop(center, ICE[i % 2], arm(i, 1.0f));
            }
            for (int i = 0; i < twigs.length; i++) {
                twigs[i] = fx.prop(center, Material.SNOW_BLOCK, twig(i, 1.0f));
            }
        }

        private Vector3f dir(float a) {
            return new Vector3f(e1).mul((float) Math.cos(a)).add(new Vector3f(e2).mul((float) Math.sin(a)));
        }

        private Transformation arm(int i, float scale) {
            Vector3f d = dir(i * (float) Math.PI / 3 + angle);
            float thick = 0.14f * size * scale;
            return ShowKit.boxAt(along(d), new Vector3f(at), new Vector3f(thick, armLen * size * scale, thick));
        }

        /** Gałązka: 12 na rząd, po dwie na każde z sześciu ramion; ukryte rzędy są zwinięte. */
        private Transformation twig(int i, float scale) {
            // Twig 13 is row 1, arm 0, side +1: it branches off arm 0 in the second row, 0.96
            // radians to one side.
            int row = i / 12;
            int k = i % 12 / 2;
            int side = i % 2 == 0 ? -1 : 1;
            float a = k * (float) Math.PI / 3 + angle;
            float len = row < rows ? ROWS[row][1] * size * scale : 0.02f;
            Vector3f t = dir(a + side * 0.96f);
            // The base lies on the arm at the row's distance. Moving the box centre half the twig
            // length along t makes the twig start at the arm rather than straddle it.
            Vector3f base = dir(a).mul(ROWS[row][0] * size * scale).add(at);
            float thick = row < rows ? 0.09f * size * scale : 0.02f;
            return ShowKit.boxAt(along(t), base.add(new Vector3f(t).mul(len / 2)),
                    new Vector3f(thick, len, thick));
        }

        /**
         * The pose is stored so that swell() can repeat it at a larger scale.
         */
        void pose(float armLen, int rows, float angle, int ticks) {
            this.armLen = armLen;
            this.rows = rows;
            this.angle = angle;
            apply(1.0f, ticks);
        }

        void swell(int ticks) {
            // Reapplies the last pose at 1.3 scale.
            apply(1.3f, ticks);
        }

        private void apply(float scale, int ticks) {
            for (int i = 0; i < arms.length; i++) {
                fx.move(arms[i], arm(i, scale), ticks);
            }
            for (int i = 0; i < twigs.length; i++) {
                fx.move(twigs[i], twig(i, scale), ticks);
            }
        }

        void remove() {
            for (Display d : arms) {
                fx.remove(d);
            }
            for (Display d : twigs) {
                fx.remove(d);
            }
        }
    }

    /** Żar: trzy obrócone kostki jako kula i promienie wokół; korona ma promienie poziome. */
    final class Sun {
        /**
         * The three orb cubes use SUNLIGHT[j]; the rays alternate between the two RAY materials.
         */
        private final Display[] orb = new Display[3];
        private final Display[] rays;
        private final Vector3f at;
        private final boolean crown;

        Sun(Vector3f at) {
            this(at, false);
        }

        Sun(Vector3f at, boolean crown) {
            this.at = new Vector3f(at);
            this.crown = crown;
            // The countdown ember has 12 rays, four groups of three for groups to reveal; the
            // crown has 10.
            rays = new Display[crown ? 10 : 12];
            for (int j = 0; j < orb.length; j++) {
                orb[j] = fx.prop(center, SUNLIGHT[j], core(j, 0.05f, 0));
            }
            for (int i = 0; i < rays.length; i++) {
                rays[i] = fx.prop(center, RAY[i % 2], ray(i, 0, 0, 1.05f, 0.02f, 0.02f));
            }
        }

        private Transformation core(int j, float scale, float angle) {
            // Cube sizes are 1.3, ≈1.07 and ≈0.83 times scale. The angle spins the ember about X
            // and the crown about Y.
            float s = 1.3f * (1.0f - j * 0.18f) * scale;
            return ShowKit.boxAt(new Quaternionf()
                            .rotateXYZ(j * 0.6f + (crown ? 0 : angle), j * 0.8f + 0.4f + (crown ? angle : 0), j * 0.5f),
                    new Vector3f(at), new Vector3f(s));
        }

        /** Promień i-ty; poza koroną widać tylko pierwsze `groups` z każdej trójki. */
        private Transformation ray(int i, int groups, float angle, float dist, float len, float thick) {
            float a = i * TAU / rays.length + angle;
            // The countdown ember's rays fan out in the vertical Y–Z plane, facing the same way as
            // the other countdown shapes; the crown's rays lie flat.
            Vector3f d = crown ? new Vector3f((float) Math.cos(a), 0, (float) Math.sin(a))
                    : new Vector3f(0, (float) Math.cos(a), (float) Math.sin(a));
            // groups = 1 shows rays 0, 3, 6 and 9. The crown shows all rays regardless of groups.
            boolean shown = crown || i % 3 < groups;
            // Odd crown rays are 62% as long and sit at 85% of the distance, giving alternating
            // long and short points.
            float l = shown ? (crown && i % 2 == 1 ? len * 0.62f : len) : 0.02f;
            // Hidden rays stay parked at distance 1.05 as 0.02 slivers, the same pose the
            // constructor gives them.
            float at0 = shown ? (crown && i % 2 == 1 ? dist * 0.85f : dist) : 1.05f;
            return DuelsFx.ray(along(d), at, d, at0, l, shown ? thick : 0.02f);
        }

        void pose(int groups, float angle, float dist, float len, float thick, float orbScale, int ticks) {
            for (int j = 0; j < orb.length; j++) {
                fx.move(orb[j], core(j, orbScale, angle), ticks);
            }
            for (int i = 0; i < rays.length; i++) {
                fx.move(rays[i], ray(i, groups, angle, dist, len, thick), ticks);
            }
        }

        void remove() {
            for (Display d : orb) {
                fx.remove(d);
            }
            for (Display d : rays) {
                fx.remove(d);
            }
        }
    }

    /**
     * Static, so the billboard probe runs at most once for every arena sharing this class, unlike
     * the per-instance sprites flag.
     */
    private static Boolean faces;   // czy ItemDisplay przyjmuje billboard CENTER; sprawdzane raz

    /** Czas trwania sceny zwycięzcy w tickach. */
    static final int WINNER_TICKS = 124;

    /** Rozrzut startu spadających kawałków w tickach. */
    private static final int FALL_SPREAD = 76;

    /** Czy oprawa używa sprite'ów paczki zasobów. */
    boolean packed() {
        return pack();
    }

    /** Efekt trafienia ustawiony prostopadle do poziomej osi uderzenia. */
    void hit(Location at, Vector axis) {
        Vector3f c = rel(at);
        // Only the horizontal part of the axis is kept; a vertical or zero axis falls back to +X.
        Vector3f ax = new Vector3f((float) axis.getX(), 0, (float) axis.getZ());
        if (ax.lengthSquared() < 1e-6f) {
            ax.set(1, 0, 0);
        }
        ax.normalize();
        // Turning (x, z) by 90° gives the horizontal perpendicular: an axis along +X gives side
        // (0, 0, 1).
        Vector3f side = new Vector3f(-ax.z, 0, ax.x); // prostopadła do osi w poziomie
        // Turns local +Z onto the axis, so flat shapes drawn in local X–Y stand across the line of
        // the hit.
        Quaternionf face = new Quaternionf().rotationTo(new Vector3f(0, 0, 1), ax);
        guard(() -> {
            switch (theme) {
                case RDZEN -> {
                    // Two small rings sit 0.45 to either side of the hit point, the violet one 2
                    // ticks after the cyan one, both facing along the hit.
                    flash(new Vector3f(side).mul(-0.45f).add(c), 1.2f, CYAN, Material.CYAN_CONCRETE, face, 14, 0);
                    flash(new Vector3f(side).mul(0.45f).add(c), 1.2f, VIOLET, Material.PURPLE_CONCRETE, face, 14, 2);
                    burstFlat(c, side, 18, "glint", new Color[]{CYAN, VIOLET, Color.WHITE},
                            Material.WHITE_CONCRETE, 0.9f, 1.7f, 0.34f, 48, 0);
                }
                case AURORA -> {
                    flash(c, 1.3f, ICE_C, Material.WHITE_STAINED_GLASS, face, 14, 0);
                    burstFlat(c, side, 12, "shard", new Color[]{ICE_C, ICE_B, Color.WHITE},
                            Material.PACKED_ICE, 1.0f, 1.8f, 0.46f, 46, 0);
                    burstFlat(c, side, 8, "star", new Color[]{Color.WHITE},
                            Material.SNOW_BLOCK, 0.5f, 1.1f, 0.3f, 62, 3);
                }
                case ECLIPSE -> {
                    // A small dark disc grows to 0.85 over 8 ticks, collapses at tick 28 and is
                    // removed at 35, under two ring flashes and a glint burst.
                    Disc d = new Disc(c, 0.05f, INK, Material.BLACK_CONCRETE,
                            face, Display.Billboard.FIXED);
                    fx.later(2, () -> d.to(c, 0.85f, 8));
                    fx.later(28, () -> d.to(c, 0.02f, 6));
                    fx.later(35, d::remove);
                    flash(c, 1.1f, CORONA_C, Material.PURPLE_CONCRETE, face, 10, 0);
                    flash(c, 1.7f, PALE_GOLD, Material.GOLD_BLOCK, face, 24, 4);
                    burstFlat(c, side, 12, "glint", new Color[]{CORONA_C, PALE_GOLD},
                            Material.AMETHYST_BLOCK, 0.7f, 1.4f, 0.3f, 44, 2);
                }
                case SOLARIS -> {
                    // Osiem promieni w płaszczyźnie trafienia.
                    flash(c, 0.9f, GOLD_C, Material.GOLD_BLOCK, face, 10, 0);
                    for (int i = 0; i < 8; i++) {
                        float a = TAU * i / 8;
                        // The directions lie in the vertical plane through side: a = 0 points
                        // along side, a = π/2 straight up, a = π the other way.
                        Vector3f dir = new Vector3f(side).mul((float) Math.cos(a))
                                .add(0, (float) Math.sin(a), 0);
                        Quaternionf q = along(dir);
                        fx.drive(center, i % 2 == 0 ? Material.GOLD_BLOCK : Material.YELLOW_CONCRETE,
                                0, new int[]{0, 10, 24}, new Transformation[]{
                                        ray(q, c, dir, 0.3f, 0.2f, 0.06f),
                                        ray(q, c, dir, 1.1f, 1.2f, 0.06f),
                                        ray(q, c, dir, 1.7f, 0.1f, 0.01f)
                                });
                    }
                    burstFlat(c, side, 16, "disc", new Color[]{EMBER_A, EMBER_C, EMBER_B},
                            Material.ORANGE_CONCRETE, 0.8f, 1.6f, 0.22f, 44, 0);
                }
            }
        });
    }

    /** Efekt gola: dwa płaskie pierścienie na ziemi i unoszące się drobinki. */
    void goal(Location floor) {
        Vector3f c = rel(floor);
        // A -90° turn about X lays shapes drawn in local X–Y flat on the ground.
        Quaternionf flat = new Quaternionf().rotateX((float) -(Math.PI / 2));
        guard(() -> {
            // The first ring is gold for SOLARIS, ice-blue for AURORA, and cyan for RDZEN and
            // ECLIPSE. The second is violet only for RDZEN, white otherwise.
            Color first = theme == Theme.SOLARIS ? GOLD_C
                    : theme == Theme.AURORA ? ICE_C : CYAN;
            Color second = theme == Theme.RDZEN ? VIOLET : Color.WHITE;
            for (int k = 0; k < 2; k++) {
                // The outer ring grows to 3.2 and the inner to 2.2. The inner ring starts 3 ticks
                // later and 0.02 higher, so the two flat rings do not share a plane.
                float r1 = k == 0 ? 3.2f : 2.2f;
                Color col = k == 0 ? first : second;
                Material block = k == 0
                        ? (theme == Theme.SOLARIS ? Material.GOLD_BLOCK : Material.CYAN_CONCRETE)
                        : Material.WHITE_CONCRETE;
                Vector3f at = new Vector3f(c).add(0, 0.05f + k * 0.02f, 0);
                fx.later(k * 3, () -> {
                    // Both rings start at radius 1.0, grow over 10 ticks and start vanishing at
                    // tick 12, right after the growth ends.
                    Ring ring = new Ring(at, 1.0f, col, block, false, flat, Display.Billboard.FIXED);
                    fx.later(2, () -> ring.to(at, r1, 10));
                    fx.later(12, () -> ring.vanish(8));
                });
            }
            for (int i = 0; i < 20; i++) {
                float a = range(0, TAU);
                // The motes start in a ring 1.6–2.4 from the goal point, 0.25 above it, and each
                // rises 1.6–3.0.
                float r = range(1.6f, 2.4f);
                Vector3f from = new Vector3f(c).add((float) Math.cos(a) * r, 0.25f, (float) Math.sin(a) * r);
                Vector3f to = new Vector3f(from).add(0, range(1.6f, 3.0f), 0);
                switch (theme) {
                    case AURORA -> mote(i % 2 == 0 ? "star" : "shard",
                            i % 3 == 0 ? Color.WHITE : ICE_C, Material.PACKED_ICE,
                            from, to, range(0.26f, 0.36f), random.nextInt(4), 50, 0.8f);
                    case ECLIPSE -> mote("shard",
                            random.nextBoolean() ? AMETHYST_C : OBSIDIAN_C, Material.OBSIDIAN,
                            from, to, range(0.28f, 0.4f), random.nextInt(4), 50, 0.6f);
                    case SOLARIS -> mote("disc",
                            random.nextBoolean() ? EMBER_A : EMBER_C, Material.ORANGE_CONCRETE,
                            from, to, range(0.2f, 0.3f), random.nextInt(4), 44, 0);
                    // default covers RDZEN, the only theme without its own case.
                    default -> mote("glint",
                            i % 3 == 0 ? Color.WHITE : (i % 2 == 0 ? CYAN : VIOLET),
                            Material.CYAN_CONCRETE, from, to, range(0.28f, 0.38f), random.nextInt(4), 40, 0);
                }
            }
        });
    }

    /** Pojedyncza drobinka śladu w podanym miejscu. */
    void trail(Location at) {
        Vector3f p = rel(at);
        guard(() -> {
            switch (theme) {
                // Each theme drifts its mote a short way: RDZEN 0.25 up, AURORA 0.3 down, ECLIPSE
                // 0.7 up, SOLARIS 0.45 down.
                case RDZEN ->
                        mote("glint", random.nextBoolean() ? CYAN : VIOLET, Material.CYAN_CONCRETE, p, new Vector3f(p).add(0, 0.25f, 0), 0.3f, 0, 40, 0);
                case AURORA ->
                        mote(random.nextBoolean() ? "star" : "shard", random.nextBoolean() ? ICE_C : Color.WHITE, Material.PACKED_ICE, p, new Vector3f(p).add(0, -0.3f, 0), 0.28f, 0, 46, 0.6f);
                case ECLIPSE ->
                        mote("shard", random.nextBoolean() ? OBSIDIAN_C : AMETHYST_C, Material.OBSIDIAN, p, new Vector3f(p).add(0, 0.7f, 0), 0.3f, 0, 54, 0.5f);
                case SOLARIS ->
                        mote("disc", random.nextBoolean() ? EMBER_A : EMBER_B, Material.ORANGE_CONCRETE, p, new Vector3f(p).add(0, -0.45f, 0), 0.22f, 0, 40, 0);
            }
        });
    }

    /** Tło boiska: kilka drobinek w losowych miejscach pola. */
    void ambient() {
        guard(() -> {
            switch (theme) {
                case RDZEN -> {
                    for (int i = 0; i < 2; i++) {
                        // The argument of onField is the height, so RDZEN glints appear anywhere
                        // from 1.3 to 7 high and rise 1.3.
                        Vector3f a = onField(range(1.3f, 7.0f));
                        mote("glint", i == 0 ? CYAN : VIOLET, Material.CYAN_CONCRETE, a,
                                new Vector3f(a).add(0, 1.3f, 0), range(0.26f, 0.38f),
                                random.nextInt(10), 60, 0);
                    }
                }
                case AURORA -> {
                    // Płatki opadające na murawę.
                    for (int i = 0; i < 2; i++) {
                        Vector3f a = onField(range(7.0f, 11.0f));
                        // Flakes start 7–11 high, drift up to 0.8 sideways in X and settle at
                        // 1.26, just above the FLOOR height, over 140 ticks.
                        mote("star", Color.WHITE, Material.SNOW_BLOCK, a,
                                new Vector3f(a.x + range(-0.8f, 0.8f), 1.26f, a.z),
                                range(0.24f, 0.36f), random.nextInt(10), 140, 1.2f);
                    }
                }
                case ECLIPSE -> {
                    // Odłamki unoszące się z murawy.
                    for (int i = 0; i < 2; i++) {
                        Vector3f a = onField(1.26f);
                        mote("shard",
                                i == 0 ? OBSIDIAN_C : AMETHYST_C, Material.OBSIDIAN, a,
                                new Vector3f(a).add(0, range(2.4f, 3.6f), 0),
                                range(0.3f, 0.46f), random.nextInt(10), 110, 0.8f);
                    }
                    // One extra corona-coloured glint per call, next to the two shards.
                    Vector3f g = onField(range(1.5f, 6.0f));
                    mote("glint", CORONA_C, Material.AMETHYST_BLOCK, g,
                            new Vector3f(g).add(0, 0.4f, 0), 0.28f, random.nextInt(10), 40, 0);
                }
                case SOLARIS -> {
                    // Żar unoszący się nisko i złote odłamki opadające z góry.
                    for (int i = 0; i < 2; i++) {
                        Vector3f a = onField(range(1.1f, 2.5f));
                        mote("disc", i == 0 ? EMBER_A : EMBER_C, Material.ORANGE_CONCRETE, a,
                                new Vector3f(a).add(range(-0.3f, 0.3f), range(1.4f, 2.0f), 0),
                                range(0.16f, 0.26f), random.nextInt(10), 70, 0);
                    }
                    Vector3f g = onField(range(6.0f, 9.0f));
                    // The gold shard falls from 6–9 down to 2–4 in height, keeping its X and Z,
                    // over 120 ticks.
                    mote("shard", GOLD_C, Material.GOLD_BLOCK, g,
                            new Vector3f(g.x, range(2.0f, 4.0f), g.z), 0.2f, random.nextInt(10), 120, 1.5f);
                }
            }
        });
    }

    /** n drobinek rozrzuconych w prostopadłościanie wokół punktu, lecących na zewnątrz. */
    void spray(Location at, double wide, double tall, int n) {
        Vector3f c = rel(at);
        guard(() -> {
            for (int i = 0; i < n; i++) {
                // wide bounds X and Z and tall bounds Y, each from -1 to 1 times the value, so the
                // start points fill a box centred on the point.
                Vector3f a = new Vector3f(c).add(
                        range(-1.0f, 1.0f) * (float) wide,
                        range(-1.0f, 1.0f) * (float) tall,
                        range(-1.0f, 1.0f) * (float) wide);
                Vector3f out = new Vector3f(a).sub(c);
                // A point that lands on the centre has no outward direction, so it is sent
                // straight up instead of normalising a zero vector.
                if (out.lengthSquared() < 0.0001f) {
                    out.set(0, 1, 0);
                }
                out.normalize();
                switch (theme) {
                    // RDZEN and AURORA move along the outward direction (up 0.3 and down 0.6
                    // respectively). ECLIPSE and SOLARIS keep only a small horizontal push and
                    // rise 0.8–1.6 or 0.6–1.4.
                    case RDZEN -> mote("glint", i % 3 == 0 ? Color.WHITE : (i % 2 == 0 ? CYAN : VIOLET),
                            Material.CYAN_CONCRETE, a,
                            new Vector3f(out).mul(range(0.5f, 1.2f)).add(a).add(0, 0.3f, 0),
                            range(0.24f, 0.36f), random.nextInt(4), 26 + random.nextInt(14), 0);
                    case AURORA -> mote(i % 2 == 0 ? "shard" : "star", i % 3 == 0 ? Color.WHITE : ICE_C,
                            Material.PACKED_ICE, a,
                            new Vector3f(out).mul(range(0.5f, 1.1f)).add(a).add(0, -0.6f, 0),
                            range(0.24f, 0.36f), random.nextInt(4), 34 + random.nextInt(14), 0.8f);
                    case ECLIPSE -> mote(i % 3 == 0 ? "glint" : "shard", i % 2 == 0 ? AMETHYST_C : OBSIDIAN_C,
                            Material.OBSIDIAN, a,
                            new Vector3f(a).add(out.x * 0.3f, range(0.8f, 1.6f), out.z * 0.3f),
                            range(0.26f, 0.38f), random.nextInt(4), 40 + random.nextInt(16), 0.6f);
                    case SOLARIS -> mote(i % 4 == 0 ? "shard" : "disc",
                            i % 4 == 0 ? GOLD_C : (i % 2 == 0 ? EMBER_A : EMBER_B),
                            Material.ORANGE_CONCRETE, a,
                            new Vector3f(a).add(out.x * 0.4f, range(0.6f, 1.4f), out.z * 0.4f),
                            range(0.16f, 0.26f), random.nextInt(4), 30 + random.nextInt(14), 0);
                }
            }
        });
    }

    /** Drobinki rozchodzące się w płaszczyźnie wyznaczonej przez `side` i pion. */
    private void burstFlat(Vector3f c, Vector3f side, int n, String sprite, Color[] tints, Material block,
                           float reach0, float reach1, float size, int life, int delay) {
        for (int i = 0; i < n; i++) {
            // The angles are evenly spaced with up to 0.35 radians of jitter. Each mote starts
            // 0.15 out from c and ends reach0–reach1 away.
            float a = TAU * i / n + range(0, 0.35f);
            float d = range(reach0, reach1);
            Vector3f dir = new Vector3f(side).mul((float) Math.cos(a)).add(0, (float) Math.sin(a), 0);
            // Glints do not spin; the other sprites turn 0.7 of a full turn. Life gets up to 11
            // extra random ticks.
            mote(sprite, tints[i % tints.length], block, new Vector3f(dir).mul(0.15f).add(c),
                    new Vector3f(dir).mul(d).add(c), size * range(0.8f, 1.2f), delay,
                    life + random.nextInt(12), sprite.equals("glint") ? 0 : 0.7f);
        }
    }

    /**
     * Pojedyncza drobinka lecąca z `from` do `to`: rośnie przez pierwszą szóstą
     * życia i kurczy się do końca; sprite obraca się o `turns` pełnych obrotów.
     */
    private void mote(String sprite, Color tint, Material block, Vector3f from, Vector3f to, float size,
                      int delay, int life, float turns) {
        // The mote is largest a quarter of the way along its path.
        Vector3f mid = new Vector3f(from).lerp(to, 0.25f);
        // Growth takes a sixth of the life, at least 2 ticks: a life of 48 peaks at tick 8, while
        // a life of 10 still peaks at tick 2.
        int rise = Math.max(2, life / 6);
        if (pack()) {
            float r0 = range(0, TAU);
            // A quarter of the total spin happens during growth and the rest while shrinking; the
            // start angle is random.
            float r1 = r0 + turns * TAU * 0.25f;
            float r2 = r0 + turns * TAU;
            Display.Billboard facing = facing();
            // The scale goes 0.2 × size → size → 0.04 × size across the three keyframes.
            fx.driveItem(center, MatchFx.facingSprite(sprite, tint, facing), facing, delay,
                    new int[]{0, rise, life}, new Transformation[]{
                            flat(new Quaternionf().rotateZ(r0), from, size * 0.2f),
                            flat(new Quaternionf().rotateZ(r1), mid, size),
                            flat(new Quaternionf().rotateZ(r2), to, size * 0.04f)
                    });
        } else {
            // Block motes are capped at 0.14 and spin randomly between keyframes instead of
            // turning evenly.
            float s = Math.min(0.14f, size * 0.4f);
            fx.drive(center, block, delay, new int[]{0, rise, life}, new Transformation[]{
                    ShowKit.boxAt(spinQ(), new Vector3f(from), new Vector3f(s * 0.3f)),
                    ShowKit.boxAt(spinQ(), mid, new Vector3f(s)),
                    ShowKit.boxAt(spinQ(), new Vector3f(to), new Vector3f(0.01f))
            });
        }
    }

    /** Billboard drobinek: CENTER, jeśli serwer go przyjmuje dla ItemDisplay, inaczej FIXED. */
    private Display.Billboard facing() {
        if (faces == null) {
            try {
                // A throwaway non-persistent ItemDisplay is spawned with a CENTER billboard and
                // removed at once. Success caches true; an exception or linkage error caches
                // false, and FIXED is used from then on.
                ItemDisplay probe = world.spawn(center, ItemDisplay.class, d -> {
                    d.setPersistent(false);
                    d.setBillboard(Display.Billboard.CENTER);
                });
                probe.remove();
                faces = true;
            } catch (RuntimeException | LinkageError ignored) {
                faces = false;
            }
        }
        return faces ? Display.Billboard.CENTER : Display.Billboard.FIXED;
    }

    /** Losowy punkt wewnątrz pola na wysokości y; po 20 nieudanych próbach środek. */
    private Vector3f onField(float y) {
        // Points are drawn uniformly in the ±rx by ±rz rectangle and kept when field.radius(x, z,
        // 0) is at most 0.85. After 20 rejected tries the field centre is used.
        for (int i = 0; i < 20; i++) {
            float x = range(-1.0f, 1.0f) * field.rx();
            float z = range(-1.0f, 1.0f) * field.rz();
            if (field.radius(x, z, 0) <= 0.85) {
                return new Vector3f(x, y, z);
            }
        }
        return new Vector3f(0, y, 0);
    }

    // ================= kawałki =================

    /** Rzut kawałka: wylot do `out`, potem opadanie do `down` z kurczeniem. */
    private void throwPiece(Piece p, Vector3f from, Vector3f out, Vector3f down, int delay, int flight, int total) {
        // Each rotation builds on the previous one, so the piece keeps tumbling in the same sense
        // through both legs.
        Quaternionf q0 = spinQ();
        Quaternionf q1 = new Quaternionf(q0).rotateXYZ(2.0f, 1.4f, 0.8f);
        Quaternionf q2 = new Quaternionf(q1).rotateXYZ(2.0f, 1.5f, 0.9f);
        drive(p, delay, new int[]{0, flight, total},
                new Transformation[]{pose(p, q0, from, 1f), pose(p, q1, out, 1f), pose(p, q2, down, 0.05f)});
    }

    /**
     * A non-null item selects the item display path in pose and drive; otherwise block is used.
     */
    private record Piece(Material block, ItemStack item, Vector3f size) {
    }

    /** Transformacja kawałka: przedmiot skalowany wprost, blok przez [ShowKit.boxAt]. */
    private Transformation pose(Piece p, Quaternionf q, Vector3f at, float scale) {
        // Items get the size as a plain scale centred at the point; blocks go through
        // ShowKit.boxAt.
        Vector3f size = new Vector3f(p.size()).mul(scale);
        return p.item() != null
                ? new Transformation(new Vector3f(at), q, size, new Quaternionf())
                : ShowKit.boxAt(q, new Vector3f(at), size);
    }

    private void drive(Piece p, int delay, int[] at, Transformation[] tf) {
        if (p.item() != null) {
            fx.driveItem(center, p.item(), Display.Billboard.FIXED, delay, at, tf);
        } else {
            fx.drive(center, p.block(), delay, at, tf);
        }
    }

    /**
     * Deszcz n kawałków w kole o promieniu `radius` wokół `c`; przy `up` kawałki
     * wznoszą się od ziemi zamiast spadać.
     */
    private void rain(Vector3f c, int n, float radius, float top, int spread, IntFunction<Piece> make,
                      int fallMin, int fallVar, boolean up) {
        for (int i = 0; i < n; i++) {
            float a = random.nextFloat() * TAU;
            // Taking the square root of a uniform value spreads the pieces evenly over the disc's
            // area instead of crowding them near the centre.
            float r = (float) Math.sqrt(random.nextFloat()) * radius;
            float drift = range(-0.6f, 0.6f);
            float x = c.x + (float) Math.cos(a) * r;
            float z = c.z + (float) Math.sin(a) * r;
            // The high end is top above c, lowered by up to 1.2 at random; the low end is just
            // 0.06 above c.
            float hi = c.y + top - random.nextFloat() * 1.2f;
            float lo = c.y + 0.06f;
            // up swaps the ends, so the same path runs from the ground up.
            float y0 = up ? lo : hi;
            float y1 = up ? hi : lo;
            int fall = fallMin + random.nextInt(fallVar);
            Piece p = make.apply(i);
            Quaternionf q0 = spinQ();
            Quaternionf q1 = new Quaternionf(q0).rotateXYZ(1.9f, 1.3f, 1.6f);
            Quaternionf q2 = new Quaternionf(q1).rotateXYZ(1.7f, 1.9f, 1.2f);
            Vector3f end = new Vector3f(x + drift * 0.4f, y1, z + drift * 0.5f);
            // The keyframes are 0, fall/2, fall, then fall + 2 or fall + 14. Falling pieces rest
            // 14 ticks on the ground before shrinking; rising pieces shrink almost at once. With
            // fallMin 26 and fallVar 10, fall is 26–35.
            drive(p, random.nextInt(spread), new int[]{0, fall / 2, fall, fall + (up ? 2 : 14)},
                    new Transformation[]{
                            pose(p, q0, new Vector3f(x, y0, z), up ? 0.1f : 1.0f),
                            pose(p, q1, new Vector3f(x + drift, y0 + (y1 - y0) * 0.52f, z - drift * 0.6f), 1.0f),
                            pose(p, q2, end, up ? 0.1f : 1.0f),
                            pose(p, q2, end, 0.08f)
                    });
        }
    }

    /**
     * RDZEN bursts use only the first two materials (i % 2); RDZEN winner rain cycles all four.
     */
    private static final Material[] BRAND = {Material.CYAN_CONCRETE, Material.PURPLE_CONCRETE,
            Material.WHITE_CONCRETE, Material.GOLD_BLOCK};

    // ================= wspólne klocki =================

    /** Iskry wylatujące łukiem z `c` i opadające na wysokość `floor`. */
    private void sparks(Vector3f c, int n, int spread, float reach, float floor, int delay) {
        for (int i = 0; i < n; i++) {
            // Each spark arcs out to 55% of its distance and 0.3–1.4 above c, then drops to the
            // floor height at the full distance, lying along each leg.
            float a = random.nextFloat() * TAU;
            float d = range(reach * 0.5f, reach);
            int fall = 12 + random.nextInt(8);
            Vector3f mid = new Vector3f(c).add(
                    (float) Math.cos(a) * d * 0.55f, range(0.3f, 1.4f), (float) Math.sin(a) * d * 0.55f);
            Vector3f end = new Vector3f(c.x + (float) Math.cos(a) * d, floor, c.z + (float) Math.sin(a) * d);
            Quaternionf up = along(new Vector3f(mid).sub(c));
            Quaternionf down = along(new Vector3f(end).sub(mid));
            // Math.max(1, spread) keeps nextInt valid when spread is 0, so every spark then starts
            // at exactly delay. The middle keyframe falls at 9/20 of the flight: a 12-tick fall
            // peaks at tick 5.
            fx.drive(center, SPARK[i % SPARK.length], delay + random.nextInt(Math.max(1, spread)),
                    new int[]{0, Math.max(1, fall * 9 / 20), fall}, new Transformation[]{
                            ShowKit.boxAt(up, new Vector3f(c), new Vector3f(0.05f, 0.42f, 0.05f)),
                            ShowKit.boxAt(down, mid, new Vector3f(0.05f, 0.42f, 0.05f)),
                            ShowKit.boxAt(new Quaternionf(down), end, new Vector3f(0.03f, 0.1f, 0.03f))
                    });
        }
    }

    /** Odłamki wyrzucane z `c` w pionowej płaszczyźnie (`plane`) albo dookoła, lądujące na murawie. */
    private void shards(Vector3f c, int n, int delay, float reach, float lift, Material[] colors, boolean plane) {
        for (int i = 0; i < n; i++) {
            float a = TAU * i / n + range(0, 0.4f);
            float d = range(reach * 0.5f, reach);
            float up = range(lift * 0.3f, lift);
            // With plane, directions circle in the vertical Y–Z plane; without it they spread
            // horizontally with a fixed 0.35 upward tilt.
            Vector3f dir = plane ? new Vector3f(0, (float) Math.cos(a), (float) Math.sin(a))
                    : new Vector3f((float) Math.cos(a), 0.35f, (float) Math.sin(a));
            Vector3f from = new Vector3f(c).add(new Vector3f(dir).mul(0.5f));
            Vector3f mid = new Vector3f(c).add(new Vector3f(dir).mul(d)).add(0, up, 0);
            // The landing point is 0.8 further along the throw's horizontal direction, at FLOOR
            // height whatever height c is.
            Vector3f end = new Vector3f(mid.x + dir.x * 0.8f, FLOOR, mid.z + dir.z * 0.8f);
            Quaternionf q = along(new Vector3f(mid).sub(c));
            Quaternionf q2 = new Quaternionf(q).rotateXYZ(2.4f, 1.0f, 2.0f);
            // The keyframes at 0, 8, 24 and 36 throw the shard out, drop and re-turn it onto the
            // floor at a smaller size, then shrink it away.
            fx.drive(center, colors[i % colors.length], delay, new int[]{0, 8, 24, 36}, new Transformation[]{
                    ShowKit.boxAt(new Quaternionf(q), from, new Vector3f(0.16f, 0.9f, 0.16f)),
                    ShowKit.boxAt(new Quaternionf(q), mid, new Vector3f(0.16f, 0.9f, 0.16f)),
                    ShowKit.boxAt(new Quaternionf(q2), end, new Vector3f(0.1f, 0.5f, 0.1f)),
                    ShowKit.boxAt(new Quaternionf(q2), end, new Vector3f(0.02f, 0.05f, 0.02f))
            });
        }
    }

    /** Szklany promień od `from` do `to`: rozszerza się, trwa do `hold` i zwęża. */
    private void beam(Vector3f from, Vector3f to, Material glass, int delay, int hold, float wide) {
        // The display is anchored at the beam's source point. a and b are world-space vectors, so
        // ShowKit.beam receives absolute ends.
        Location src = at(from);
        Vector a = src.toVector();
        Vector b = at(to).toVector();
        // The width goes from 0.02 to wide in 5 ticks, holds until hold, and narrows back to 0.02
        // by hold + 8.
        fx.drive(src, glass, delay, new int[]{0, 5, hold, hold + 8}, new Transformation[]{
                ShowKit.beam(a, b, 0.02f),
                ShowKit.beam(a, b, wide),
                ShowKit.beam(a, b, wide),
                ShowKit.beam(a, b, 0.02f)
        });
    }

    /** Obrót ustawiający oś Y wzdłuż kierunku; dla zerowego wektora brak obrotu. */
    private static Quaternionf along(Vector3f dir) {
        Vector3f d = new Vector3f(dir);
        if (d.lengthSquared() < 1e-6f) {
            return new Quaternionf();
        }
        // Maps local +Y onto the direction, since the ray, arm, twig and spark boxes keep their
        // long side in Y.
        return new Quaternionf().rotationTo(new Vector3f(0, 1, 0), d.normalize());
    }

    private static Transformation ray(Quaternionf q, Vector3f from, Vector3f dir, float dist, float len, float thick) {
        // The box sits dist along dir from the start point, with its long Y side along dir once q
        // comes from along(dir).
        return ShowKit.boxAt(new Quaternionf(q), new Vector3f(from).add(new Vector3f(dir).mul(dist)),
                new Vector3f(thick, len, thick));
    }

    private static Transformation flat(Quaternionf q, Vector3f at, float scale) {
        // The scale is uniform except depth, which is capped at DEPTH; the right-hand rotation is
        // the identity.
        return new Transformation(new Vector3f(at), q, new Vector3f(scale, scale, Math.min(scale, DEPTH)),
                new Quaternionf());
    }

    private Quaternionf spinQ() {
        // Each Euler angle is drawn from 0 to 3 radians.
        return new Quaternionf().rotateXYZ(range(0, 3), range(0, 3), range(0, 3));
    }

    private float range(float from, float to) {
        // A uniform value from from up to, but excluding, to.
        return from + random.nextFloat() * (to - from);
    }

    private static Vector3f mid(float z) {
        return new Vector3f(0, MID_Y, z);
    }

    /** Pozycja względem środka areny. */
    private Vector3f rel(Location l) {
        // The inverse of at(): turns a world Location into float offsets from center.
        return new Vector3f((float) (l.getX() - center.getX()), (float) (l.getY() - center.getY()),
                (float) (l.getZ() - center.getZ()));
    }

    private Location at(Vector3f v) {
        // Clones center first, because Location.add changes the Location it is called on.
        return center.clone().add(v.x, v.y, v.z);
    }

    private static final Color ICE_C = Color.fromRGB(0xCFE9FF);
    private static final Color ICE_B = Color.fromRGB(0x8DB4FA);
    private static final Color CORONA_C = Color.fromRGB(0xB57BF0); // korona zaćmienia, jaśniejszy fiolet
    private static final Color AMETHYST_C = Color.fromRGB(0xA56BD9);
    private static final Color OBSIDIAN_C = Color.fromRGB(0x4A2D6B);
    private static final Color EMBER_A = Color.fromRGB(0xFFA040);
    private static final Color EMBER_B = Color.fromRGB(0xFF7A2A);
    private static final Color EMBER_C = Color.fromRGB(0xFFC46B);
    private static final Color GOLD_C = Color.fromRGB(0xF6D03E);
}
