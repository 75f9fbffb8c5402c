/*
 * Builds and animates an aurora-themed arena. At construction it spawns either drape sprites or,
 * if those fail, glass strip displays along three waving ribbons, plus a banded planet disc. It
 * then schedules move every 5 ticks to reshape them by transformation. The shared clock t and the
 * tick counter drive the geometry functions wave, strip and veil and also the flare window, which
 * intro, roundAccent and both finishers extend through flare. The finishers build Cinematic
 * timelines whose callbacks share one-element arrays for displays created at one tick and removed
 * later, and scenery and forgetScenery hand the ribbon and planet displays to the base class.
 */
package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Aurora arena show. Three ribbons of light wave across the sky above the arena: either
 *  textured drape sprites ({@link #veils}) or, when those can't be spawned, stretched glass
 *  block displays at full brightness. A banded planet disc hangs above the horizon. */
final class AuroraShow extends ArenaShowBase {
    /** Per ribbon: height, z position, wave phase. */
    static final double[][] RIBBONS = {{32.0, -30.0, 0.0}, {38.0, -8.0, 1.0}, {44.0, 18.0, 2.0}};
    /**
     * Indexed by ribbon, so it must stay as long as RIBBONS; the constructor reads RIBBON_GLASS[i]
     * for each ribbon.
     */
    static final Material[] RIBBON_GLASS = {Material.CYAN_STAINED_GLASS, Material.LIME_STAINED_GLASS,
            Material.PURPLE_STAINED_GLASS};
    /**
     * Glass strips per ribbon; with STRIP_W 4 their centres run along x from -48 to 48.
     */
    static final int STRIPS = 25;
    static final float STRIP_W = 4.0f;
    /**
     * Base strip height; move multiplies it by 1.6 during a flare (22.4), and pour starts its
     * beams at RIBBON_H + 4.
     */
    static final float RIBBON_H = 14.0f;
    /** Planet centre x, y, z and radius. */
    static final double[] PLANET = {36.0, 62.0, -60.0, 14.0};
    static final TextColor TEAL = TextColor.color(0x5EEAD4);

    /**
     * ribbon indexes RIBBONS and x is the fixed strip centre; only the transformation changes
     * after spawning.
     */
    private record Strip(BlockDisplay d, int ribbon, double x) {}
    private final List<Strip> strips = new ArrayList<>();

    /** One drape tile: a cloud sprite following a ribbon.
     *  {@link #level} is the density of its sprite (0 thick ... 2 thin). */
    private static final class Veil {
        /**
         * k and rnd stay fixed per tile and feed veilLevel and veil on each update; level caches
         * the last density so move only swaps the item when it changes.
         */
        final ItemDisplay d; final int ribbon, k; final double x, rnd; int level;
        Veil(ItemDisplay d, int ribbon, int k, double x, double rnd, int level) { this.d = d; this.ribbon = ribbon; this.k = k; this.x = x; this.rnd = rnd; this.level = level; }
    }
    private final List<Veil> veils = new ArrayList<>();
    private final List<BlockDisplay> planet = new ArrayList<>();

    /** Animation clock and elapsed ticks of the motion task. */
    private double t; private long ticks;
    /** Tick until which the flare lasts. Same clock as {@link #ticks}. */
    private long flareUntil;

    /** Centerline of a ribbon at {@code x}: a slow swell with a finer, faster ripple on top. */
    static double wave(int ribbon, double x, double t) {
        double phase = RIBBONS[ribbon][2];
        // Two sines of amplitude 9 and 3 keep the z offset within ±12 of the ribbon's base z; the
        // per-ribbon phase keeps the three swells out of step.
        return Math.sin(x * 0.05 + t * 0.6 + phase) * 9.0
                + Math.sin(x * 0.13 - t * 0.4) * 3.0;
    }

    /** Transformation of one strip. The slope of the wave gives the rotation around Y, and the
     *  length grows with the slope so the curtain doesn't tear apart where it folds. */
    static Transformation strip(int ribbon, double x, double t, float h) {
        double phase = RIBBONS[ribbon][2];
        double dWave = Math.cos(x * 0.05 + t * 0.6 + phase) * 0.45
                    + Math.cos(x * 0.13 - t * 0.4) * 0.39;       // = d(wave)/dx
        // Length is the arc length of the wave over one strip width plus a small overlap: slope 0
        // gives 4.12, and slope 1 gives 4·√2 + 0.12 ≈ 5.78.
        float len = (float) (STRIP_W * Math.sqrt(1 + dWave * dWave)) + 0.12f;
        // Rotating by -atan(slope) about Y lays the strip along the curve's tangent in the x–z
        // plane.
        var orient = new Quaternionf().rotateY((float) -Math.atan(dWave));
        // Centring at h/2 puts the strip's bottom at the display's spawn height, which is the
        // ribbon height.
        return ShowKit.boxAt(orient, new Vector3f(0, h / 2f, (float) wave(ribbon, x, t)),
                new Vector3f(len, h, 0.25f));
    }

    /**
     * ctx must already be set by super before veils or the strips run. A RuntimeException during
     * setup is logged as a warning, and the motion task is then not scheduled, so whatever was
     * spawned stays still.
     */
    AuroraShow(DuelsArena.Stage ctx) {
        super(ctx, DuelsFx.Theme.AURORA);
        try {
            // glass strips stand in when the textured drapes can't be spawned
            if (!veils()) for (int i = 0; i < RIBBONS.length; i++) {
                for (int k = 0; k < STRIPS; k++) {
                    // Spacing of STRIP_W centred on 0: k=0 gives -48, k=12 gives 0 and k=24 gives
                    // 48.
                    double x = (k - (STRIPS - 1) / 2.0) * STRIP_W;
                    Location at = v(x, RIBBONS[i][0], RIBBONS[i][1]).toLocation(ctx.world());
                    // Shaped for t=0, the same clock value move starts from, so the first
                    // interpolation begins on the same curve.
                    var d = ShowKit.block(ctx.world(), at, RIBBON_GLASS[i],
                            strip(i, x, 0, RIBBON_H), 15);
                    d.setViewRange(4f);
                    strips.add(new Strip(d, i, x));
                }
            }
            Material[] bands = {Material.LIGHT_BLUE_CONCRETE, Material.LIGHT_BLUE_CONCRETE,
                    Material.WHITE_CONCRETE, Material.LIGHT_BLUE_CONCRETE_POWDER, Material.CYAN_CONCRETE};
            // The band function cycles through the five materials by index, so band 5 reuses light
            // blue.
            planet.addAll(ShowKit.skyDisc(ctx.world(), v(PLANET[0], PLANET[1], PLANET[2]).toLocation(ctx.world()),
                    v(0, 0, 0), PLANET[3], 14, 0.0, i -> bands[i % bands.length], 9));
            // Runs move every 5 ticks after a 5-tick delay; move itself decides whether a call
            // does any work.
            motion = Bukkit.getScheduler().runTaskTimer(ctx.plugin(), this::move, 5L, 5L);
        } catch (RuntimeException e) { ctx.plugin().getLogger().warning("Zorza: " + e); }
    }

    /** Updates the ribbons once a second, or every 5 ticks and three times faster during a flare.
     *  Moving is a transformation, not a respawn, the client interpolates. */
    private void move() {
        // Counts game ticks, so flare deadlines set from cinematics compare on the same scale.
        ticks += 5;
        boolean flare = ticks < flareUntil;
        // Outside a flare, only calls where ticks is divisible by 20 do work, which is once a
        // second.
        if (!flare && ticks % 20 != 0) return;
        int every = flare ? 5 : 20;
        // Clock advance per update is 20/20·1 = 1.0 normally, or 5/20·3 = 0.75 per 5 ticks in a
        // flare, which is 3.0 per second.
        t += every / 20.0 * (flare ? 3 : 1);
        float h = flare ? RIBBON_H * 1.6f : RIBBON_H;
        for (Strip s : strips) {
            // Displays that are no longer valid are skipped rather than updated.
            if (!s.d().isValid()) continue;
            // Interpolating over exactly the gap to the next update lets the client glide between
            // shapes.
            s.d().setInterpolationDelay(0);
            s.d().setInterpolationDuration(every);
            s.d().setTransformation(strip(s.ribbon(), s.x(), t, h));
        }
        float flareGrow = flare ? 1.6f : 1f;
        for (Veil v : veils) {
            if (!v.d.isValid()) continue;
            v.d.setInterpolationDelay(0);
            v.d.setInterpolationDuration(every);
            v.d.setTransformation(veil(v.ribbon, v.k, v.x, v.rnd, t, flareGrow));
            int level = veilLevel(v.k, v.rnd, t);
            // Comparing with the cached level avoids resending the item on every update.
            if (level != v.level) {
                v.level = level;            // a different density: the item is a new sprite
                v.d.setItemStack(MatchFx.sprite(veilModel(v.ribbon, level), null));
            }
        }
    }

    // ===== drape tiles =====
    /** Drape tiles per ribbon. */
    static final int VEIL_STRIPS = 40;
    /**
     * 40 tiles 2.5 wide centre on x from -48.75 to 48.75, about the same span as the glass strips.
     */
    static final float VEIL_W = 2.5f, VEIL_H = 17f;
    /** The display sits this far below the ribbon height; its transformation lifts it back. */
    static final float VEIL_DROP = 1.5f;
    /** Culling box size, see {@link Cull}. */
    static final float VEIL_BOX_W = 28f, VEIL_BOX_H = 38f;

    private boolean veils() {
        // Returns false without spawning anything when Crowd.openFor is false, so the constructor
        // uses glass instead.
        if (!Crowd.openFor(ctx.plugin())) return false;
        try {
            for (int i = 0; i < RIBBONS.length; i++) for (int k = 0; k < VEIL_STRIPS; k++) {
                // x is centred on 0 like the strips; rnd is fixed per (ribbon, k), so a tile keeps
                // its base height and timing across updates.
                double x = (k - (VEIL_STRIPS - 1) / 2.0) * VEIL_W, rnd = rnd(i, k);
                int level = veilLevel(k, rnd, 0);
                ItemStack item = MatchFx.sprite(veilModel(i, level), null);
                var tf = veil(i, k, x, rnd, 0, 1f);
                Location at = v(x, RIBBONS[i][0] - VEIL_DROP, RIBBONS[i][1]).toLocation(ctx.world());
                // Everything is set in the spawn callback, which runs before the entity is added
                // to the world, so a tile never appears without its sprite and shape.
                ItemDisplay d = ctx.world().spawn(at, ItemDisplay.class, disp -> {
                    // Not persistent, so the tiles are not saved with the chunk.
                    disp.setPersistent(false);
                    disp.setItemStack(item);
                    disp.setBrightness(new Display.Brightness(15, 15));
                    disp.setViewRange(4f);
                    disp.setShadowRadius(0f);
                    disp.setTransformation(tf);
                    Cull.box(disp, VEIL_BOX_W, VEIL_BOX_H);
                });
                veils.add(new Veil(d, i, k, x, rnd, level));
            }
            return true;
        } catch (RuntimeException | LinkageError e) {
            // undo a partial spawn; the caller falls back to glass strips
            for (Veil v : veils) v.d.remove();
            veils.clear();
            return false;
        }
    }

    /** Sprite model of one ribbon at one density level. */
    static String veilModel(int ribbon, int level) {
        // For example, ribbon 1 at level 2 gives veil_1_2, which makes 3 ribbons × 3 levels = 9
        // model names.
        return "veil_" + ribbon + "_" + level;
    }

    /** Stable pseudo-random value in [0, 1) per tile. */
    static double rnd(int ribbon, int k) {
        // Fractional part of a heavily scaled sine, which is deterministic for the same (ribbon,
        // k); the k + 1 keeps tile 0 of ribbon 0 away from sin(0) = 0.
        double s = Math.sin((k + 1) * 12.9898 + ribbon * 78.233) * 43758.5453;
        return s - Math.floor(s);
    }

    /** Density level of a tile at time {@code t}: 0 thick, 1 medium, 2 thin. */
    static int veilLevel(int k, double rnd, double t) {
        // v spans 0.24 to 1.0; the k·1.9 and rnd terms shift each tile so that tiles change
        // density at different times.
        double v = 0.62 + 0.38 * Math.sin(t * 1.3 + k * 1.9 + rnd * 6);
        // Worked thresholds: sin = 1 gives 1.0 and level 0, sin = 0 gives 0.62 and level 1, and
        // sin = -1 gives 0.24 and level 2.
        return v > 0.80 ? 0 : v > 0.50 ? 1 : 2;
    }

    /** Geometry of one drape tile: follows the same wave as the glass, with a per-tile height
     *  that varies over time. */
    static Transformation veil(int ribbon, int k, double x, double rnd, double t, float grow) {
        double phase = RIBBONS[ribbon][2];
        // Same angles as wave, so the tile's tilt matches the glass strips and wave's z offset.
        double a = x * 0.05 + t * 0.6 + phase, b = x * 0.13 - t * 0.4;
        double dWave = Math.cos(a) * 0.45 + Math.cos(b) * 0.39;   // = d(wave)/dx
        // The height factor runs from 0.46 to 1.24, so at grow 1 a tile is about 7.8 to 21.1
        // blocks tall; rnd fixes a per-tile base and the sine adds slow sway, and move passes grow
        // 1.6 during a flare.
        double vh = VEIL_H * grow * (0.60 + 0.50 * rnd + 0.14 * Math.sin(t * 0.9 + k * 0.7));
        // Vertical offset of up to ±1.6 that ripples along x, so the tile bottoms don't line up in
        // a straight edge.
        double off = 1.6 * Math.sin(x * 0.21 + t * 0.35 + phase);
        // Width follows the slope like the length in strip; slope 0 gives 2.8.
        float vw = (float) (VEIL_W * Math.sqrt(1 + dWave * dWave) + 0.3);
        // VEIL_DROP back: the bottom of the tile sits at the ribbon height
        Vector3f local = new Vector3f(0, (float) (off + vh / 2) + VEIL_DROP,
                (float) wave(ribbon, x, t));
        // Depth scale stays 1 and the yaw is the same tangent rotation that strip uses.
        return new Transformation(local, new Quaternionf().rotateY((float) -Math.atan(dWave)),
                new Vector3f(vw, (float) vh, 1), new Quaternionf());
    }

    /** Makes the ribbons flare (taller, faster) for the given number of ticks. */
    private void flare(int forTicks) { flareUntil = ticks + forTicks; }

    /** Snow flurry around a point: a pack spray when packed, vanilla snowflakes otherwise. */
    private void snow(Location at, int particles, double radius) {
        // The pack spray count is a quarter of the particle count clamped to 2..14, so 14 gives 3
        // and 60 gives 14.
        if (fx.packed()) fx.spray(at, radius, radius, Math.max(2, Math.min(14, particles / 4)));
        else ctx.world().spawnParticle(Particle.SNOWFLAKE, at, particles, radius, radius, radius, 0.02);
    }

    @Override
    public Cinematic intro(List<Player> players, String left, String right,
                           Function<GameMessages, String> label) {
        int[] d = AuroraBuilder.DOMES[0];
        Cinematic c = new Cinematic(ctx.plugin(), ctx.world())
                .shot(new Cinematic.Shot(v(-15, 1.6, 7),   v(-5, 2.6, 2),
                        v(0, 3.0, -8),  v(d[0], d[3] + 6, d[1]), 50))
                .shot(new Cinematic.Shot(v(8, 4, 8),   v(6, 9, 5),
                        v(0, 24, -14),  v(0, 40, -10),  35))
                .shot(Cinematic.Shot.move(v(0, 12.8, 11.3), v(0, 12.2, 10.7),
                        v(0, 1.5, 0), 50).showing(ShowKit.spawns(ctx)));
        // Sounds go only to this filtered list, while titles and the arena intro get all players.
        List<Player> bare = ShowKit.withoutPack(players, ctx.hasPack());
        c.at(0, () -> ShowKit.arenaIntro(players, ctx.hasPack(), "aurora"));
        c.at(0,  () -> { ShowKit.sound(bare, Sound.ENTITY_BREEZE_IDLE_AIR, 1f, 0.6f);
                         if (ctx.crowd() != null) ctx.crowd().wave(); });
        // Four chimes at ticks 10, 20, 30 and 40, each with a random pitch from 1.1 to 1.7.
        for (int t = 10; t < 50; t += 10)
            c.at(t, () -> ShowKit.sound(bare, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.8f, 1.1f + random.nextFloat() * 0.6f));
        // flare counts motion-task ticks from when this callback runs, so 50 means about ten fast
        // ribbon updates.
        c.at(50, () -> { flare(50);
                         ShowKit.sound(bare, Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 1f, 0.6f); });
        c.at(60, () -> ShowKit.title(players, m -> Component.text(m.get("show_aurora"), TEAL, TextDecoration.BOLD),
                m -> Component.text("Duels UHC", NamedTextColor.WHITE), 5, 25, 8));
        c.at(89, () -> { ShowKit.title(players, m -> Component.text(left + "  vs  " + right, NamedTextColor.WHITE, TextDecoration.BOLD),
                m -> Component.text(label.apply(m), NamedTextColor.GOLD), 5, 35, 8);
                         ShowKit.sound(bare, Sound.BLOCK_BEACON_ACTIVATE, 1f, 1.2f);
                         if (ctx.crowd() != null) ctx.crowd().roar(2500); });
        c.at(129, () -> ShowKit.sound(bare, Sound.BLOCK_BELL_RESONATE, 1f, 1.4f));
        return c;
    }

    @Override
    public Cinematic roundAccent(List<Player> players, int round, String winner) {
        Cinematic c = new Cinematic(ctx.plugin(), ctx.world())
                .shot(new Cinematic.Shot(v(-6, 3, 8),    v(-4, 5, 6),
                        v(0, 30, -12), v(0, 38, -8), 44));
        c.at(0, () -> ShowKit.title(players, m -> Component.text(m.get("show_round", round), TEAL, TextDecoration.BOLD),
                m -> Component.text(winner, NamedTextColor.WHITE), 3, 30, 6));
        // Flare of 36 ticks, starting at tick 4, so it ends at tick 40 of the 44-tick shot.
        c.at(4, () -> { flare(36);
                        ShowKit.sound(players, Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 1f, 0.8f);
                        if (ctx.crowd() != null) ctx.crowd().roar(1500); });
        return c;
    }

    // ===== finishers =====

    @Override
    public Cinematic finisher(List<Player> players, Actor winner, Actor loser,
                              String winnerName, Supplier<String> score) {
        // Even chance of either finisher.
        return random.nextBoolean()
                ? frost(players, winner, loser, winnerName, score)
                : crevasse(players, winner, loser, winnerName, score);
    }

    /** Frost: the loser is encased in ice, which then shatters. */
    Cinematic frost(List<Player> players, Actor winner, Actor loser,
                    String winnerName, Supplier<String> score) {
        Vector l = loser.at().toVector();
        // Index 0 serves as the inward direction and index 1 as the side direction for all camera
        // offsets around the loser.
        Vector[] io = ShowKit.inward(v(0, 0, 0), l);
        Vector in = io[0];
        Vector side = io[1];
        Location base = l.toLocation(ctx.world());
        var c = new Cinematic(ctx.plugin(), ctx.world())
                .shot(Cinematic.Shot.move(ShowKit.offset(l, in, side, 4, 3, 2.2),
                        ShowKit.offset(l, in, side, 4, -3, 2.2), l.clone().add(new Vector(0, 1, 0)), 30))
                .shot(Cinematic.Shot.move(ShowKit.offset(l, in, side, 3.6, 1, 2.4),
                        ShowKit.offset(l, in, side, 2.8, 0.6, 1.8), l.clone().add(new Vector(0, 1, 0)), 44))
                .shot(Cinematic.Shot.move(ShowKit.offset(l, in, side, 5, -2, 1.6),
                        ShowKit.offset(l, in, side, 5.5, -2.4, 1.8), l.clone().add(new Vector(0, 1, 0)), 26))
                .shot(ShowKit.winnerShot(winner, 50));
        // One-element holder so the callback at tick 38 can hand the ice display to the one at
        // tick 90.
        BlockDisplay[] ice = new BlockDisplay[1];
        c.at(0,  () -> ShowKit.kneel(loser.figure().apply(c)));
        c.at(30, () -> ShowKit.sound(players, Sound.ENTITY_PLAYER_HURT_FREEZE, 1f, 0.7f));
        // Snow every 3 ticks from 30 to 72, which is 15 puffs.
        for (int t = 30; t < 74; t += 3)
            c.at(t, () -> snow(base.clone().add(0, 1, 0), 14, 0.7));
        // The ice starts as a 0.02-high slab and morphs to 2.3 tall over 30 ticks, so it grows up
        // around the kneeling loser.
        c.at(38, () -> { ice[0] = prop(base, Material.ICE, new Vector3f(1.3f, 0.02f, 1.3f));
                         ShowKit.morph(ctx.plugin(), ice[0], ShowKit.standing(new Vector3f(1.3f, 2.3f, 1.3f)), 30);
                         ShowKit.sound(players, Sound.BLOCK_POWDER_SNOW_PLACE, 1f, 0.6f); });
        c.at(60, () -> ShowKit.sound(players, Sound.BLOCK_GLASS_PLACE, 1f, 0.5f));
        c.at(76, () -> ShowKit.sound(players, Sound.BLOCK_GLASS_HIT, 1f, 0.6f));
        c.at(84, () -> ShowKit.sound(players, Sound.BLOCK_GLASS_HIT, 1f, 0.8f));
        // The figure is hidden and the ice removed in the same tick as the burst, so the shatter
        // replaces the block; the null checks cover a figure or ice that doesn't exist.
        c.at(90, () -> { var m = loser.figure().apply(c);
                         if (m != null) m.setInvisible(true);
                         if (ice[0] != null) ice[0].remove();
                         fx.burst(base);
                         ShowKit.sound(players, Sound.BLOCK_GLASS_BREAK, 1f, 0.7f); });
        // light pours down over the winner
        c.at(100, () -> { flare(60); pour(winner.at());
                          ShowKit.sound(players, Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 1f, 0.7f); });
        c.at(112, () -> winnerScreen(players, winner, winnerName, score));
        // Scheduled at the timeline's end so the displays created by prop and pour are cleared.
        c.at(c.length(), this::clearProps);
        return c;
    }

    /** Six glass beams growing down from above onto the winner. */
    private void pour(Location at) {
        // Beams start 18 blocks above the winner.
        float start = RIBBON_H + 4f;
        for (int i = 0; i < 6; i++) {
            // Steps of 60°, spreading six beams evenly on a circle of radius 1.5.
            double a = Math.PI * i / 3;
            var q = new Quaternionf().rotateY((float) -a);
            var out = new Vector3f((float) (Math.cos(a) * 1.5), 0, (float) (Math.sin(a) * 1.5));
            Material m = i % 2 == 0 ? Material.LIME_STAINED_GLASS : Material.CYAN_STAINED_GLASS;
            // Starts as a 0.05-high plate at the start height.
            var d = ShowKit.block(ctx.world(), at, m, ShowKit.boxAt(q, new Vector3f(out).add(0, start, 0),
                    new Vector3f(0.15f, 0.05f, 0.9f)), 15);
            props.add(d);
            // Morphs over 16 ticks to a column 18 tall centred at 9, spanning from the winner's
            // feet up to the start height, so the beam appears to grow downward.
            ShowKit.morph(ctx.plugin(), d, ShowKit.boxAt(q, new Vector3f(out).add(0, start / 2, 0),
                    new Vector3f(0.15f, start, 0.9f)), 16);
        }
    }

    /** Crevasse: the ice opens under the loser and swallows them, then closes again. */
    Cinematic crevasse(List<Player> players, Actor winner, Actor loser,
                       String winnerName, Supplier<String> score) {
        Vector l = loser.at().toVector();
        Vector[] io = ShowKit.inward(v(0, 0, 0), l);
        Vector in = io[0];
        Vector side = io[1];
        Location base = l.toLocation(ctx.world());
        var c = new Cinematic(ctx.plugin(), ctx.world())
                .shot(Cinematic.Shot.move(ShowKit.offset(l, in, side, 4, 3, 2.2),
                        ShowKit.offset(l, in, side, 4, -3, 2.2), l.clone().add(new Vector(0, 1, 0)), 30))
                .shot(Cinematic.Shot.move(ShowKit.offset(l, in, side, 3.5, 1, 2.6),
                        ShowKit.offset(l, in, side, 2.4, 0.6, 2), l.clone().add(new Vector(0, 0.6, 0)), 60))
                .shot(ShowKit.winnerShot(winner, 50));
        // Holder shared by the callbacks that open (32), close (72) and remove (82) the crack.
        BlockDisplay[] gap = new BlockDisplay[1];
        c.at(0,  () -> ShowKit.kneel(loser.figure().apply(c)));
        c.at(22, () -> ShowKit.sound(players, Sound.BLOCK_GLASS_HIT, 1f, 0.5f));
        c.at(28, () -> ShowKit.sound(players, Sound.BLOCK_GLASS_HIT, 1f, 0.6f));
        // The crack starts 0.05 wide and 2.8 long, 0.02 above the loser's position.
        c.at(32, () -> { gap[0] = prop(base.clone().add(0, 0.02, 0), Material.BLACK_CONCRETE,
                            new Vector3f(0.05f, 0.04f, 2.8f));
                         // Brightness 0 keeps the crack dark whatever the surrounding light.
                         gap[0].setBrightness(new Display.Brightness(0, 0));
                         // Widens to 2.2 over 10 ticks.
                         ShowKit.morph(ctx.plugin(), gap[0], ShowKit.standing(new Vector3f(2.2f, 0.04f, 2.8f)), 10);
                         ShowKit.sound(players, Sound.BLOCK_GLASS_BREAK, 1f, 0.5f);
                         // ice splinters as the crack opens
                         if (fx.packed()) fx.spray(base.clone().add(0, 0.4, 0), 0.8, 0.2, 14);
                         else ctx.world().spawnParticle(Particle.BLOCK, base.clone().add(0, 0.2, 0),
                                 60, 0.8, 0.1, 0.8, 0.05, Material.PACKED_ICE.createBlockData()); });
        for (int t = 34; t < 76; t += 3)
            c.at(t, () -> snow(base.clone().add(0, 0.4, 0), 10, 0.6));
        // the loser sinks 2.4 blocks into the crack
        for (int t = 44; t <= 70; t += 2) {
            // step runs 0, 2, …, 26, so the depth step/26·2.4 goes from 0 to 2.4; for example, t =
            // 56 gives step 12 and about 1.11 blocks, over 14 teleports in all.
            int step = t - 44;
            c.at(t, () -> { var m = loser.figure().apply(c);
                            // Each teleport is measured from loser.at() rather than from the
                            // figure's current spot, so the depth does not accumulate.
                            if (m != null) m.teleport(loser.at().clone().add(0, -step / 26.0 * 2.4, 0)); });
        }
        c.at(72, () -> { var m = loser.figure().apply(c);
                         if (m != null) m.setInvisible(true);
                         // isValid skips a display that is already gone; the crack narrows back to
                         // its starting 0.05 width over 8 ticks.
                         if (gap[0] != null && gap[0].isValid()) {
                             gap[0].setInterpolationDelay(0);
                             gap[0].setInterpolationDuration(8);
                             gap[0].setTransformation(ShowKit.standing(new Vector3f(0.05f, 0.04f, 2.8f)));
                         }
                         ShowKit.sound(players, Sound.BLOCK_POWDER_SNOW_PLACE, 1f, 0.5f); });
        // Removed 10 ticks after closing starts, once the 8-tick close has finished.
        c.at(82, () -> { if (gap[0] != null) gap[0].remove();
                         fx.burst(base);
                         ShowKit.sound(players, Sound.BLOCK_GLASS_PLACE, 1f, 0.5f); });
        c.at(92, () -> flare(60));
        c.at(112, () -> winnerScreen(players, winner, winnerName, score));
        c.at(c.length(), this::clearProps);
        return c;
    }

    // ===== ambience =====

    @Override protected void ambientPlain(List<Player> players) {
        // gentle snow over the whole field
        Location field = v(0, 6, 0).toLocation(ctx.world());
        // Sent per player rather than to the world, spread 18 × 4 × 13 around the point (0, 6, 0).
        for (Player p : players) p.spawnParticle(Particle.SNOWFLAKE, field, 12, 18, 4, 13, 0.01);
    }
    @Override protected List<Entity> scenery() {
        // The base class works on this combined list of strip, veil and planet displays.
        var out = new ArrayList<Entity>();
        for (Strip s : strips) out.add(s.d());
        for (Veil v : veils)   out.add(v.d);
        out.addAll(planet);
        return out;
    }
    /**
     * Only empties the lists; it does not remove the displays themselves.
     */
    @Override protected void forgetScenery() { strips.clear(); veils.clear(); planet.clear(); }
}
