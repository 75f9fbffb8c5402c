/*
 * Builds three tilted rings of BlockDisplay segments around the arena core and keeps them turning
 * with a timer task, then scripts the intro, round and finisher cinematics around them. The timer
 * (move) and pulse share the tick counter and the two deadlines: a pulse speeds the spin and
 * lights the glow, and move later turns the glow off and returns to the slow rhythm. Finishers
 * pick one of two scenes at random, spawn temporary displays that are kept in one-element arrays
 * so later timeline steps can reach them, and end by calling clearProps.
 */
package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * <b>Oś Rdzenia</b> — trzy współśrodkowe pierścienie obracające się wokół rdzenia
 * na różne strony.
 */
final class RdzenShow extends ArenaShowBase {
    /** Prędkość obrotu, kołysanie i faza każdego z trzech pierścieni. */
    static final double[] SPIN = {0.55, -0.4, 0.30}, SWAY = {0.12, -0.09, 0.07}, PHASE = {0.0, 2.1, 4.2};
    /** Wiązki na pierścień — im szerszy krąg, tym więcej odcinków, żeby nie prześwitywał. */
    static final int[] SEGMENTS = {16, 20, 24};
    /**
     * Width and height of every segment; only the length along the circle (the chord) changes from
     * ring to ring.
     */
    static final float THICK = 0.7f;

    /** Wiązka pierścienia i jej miejsce na obwodzie. */
    private record Segment(BlockDisplay d, int ring, double at) {}

    /**
     * Every spawned segment in spawn order; move animates them, scenery exposes them and
     * forgetScenery only drops the references.
     */
    private final List<Segment> rings = new ArrayList<>();

    /** Kąt obrotu wszystkich pierścieni, w radianach. */
    private double angle;
    /**
     * Counts server ticks since the timer started; it rises by 2 per call because the timer period
     * is 2 ticks.
     */
    private long ticks;
    /** Do kiedy trwa puls — pierścienie obracają się wtedy szybciej. */
    private long boostUntil;
    /**
     * Tick at which the glow is switched off; 0 means no switch-off is pending.
     */
    private long glowUntil;

    /**
     * A runtime failure while spawning is logged, not thrown; the timer is then never started, and
     * segments spawned before the failure stay in rings.
     */
    RdzenShow(DuelsArena.Stage ctx) {
        super(ctx, DuelsFx.Theme.RDZEN);
        try {
            spawnRings();
            // The first call comes after 2 ticks and then every 2 ticks, which is why move adds 2
            // to ticks.
            motion = Bukkit.getScheduler().runTaskTimer(ctx.plugin(), this::move, 2L, 2L);
        } catch (RuntimeException e) {
            ctx.plugin().getLogger().warning("Pierścienie rdzenia: " + e);
        }
    }

    /** Punkt nad rdzeniem na podanej wysokości. */
    private Vector core(double dy) {
        // Horizontal position is fixed at x 0 and RdzenBuilder.CORE_Z, so only the height varies.
        return v(0.0, dy, RdzenBuilder.CORE_Z);
    }

    /** Buduje każdy pierścień z segmentów BlockDisplay rozłożonych po obwodzie. */
    private void spawnRings() {
        // Each row gives radius (index 0), height above the core (index 1) and tilt in degrees
        // (index 2); SEGMENTS is indexed by the same row, so it needs one entry per row.
        double[][] spec = RdzenBuilder.rings();
        for (int i = 0; i < spec.length; i++) {
            int ring = i;
            float drop = drop(i);
            // The entity is placed drop blocks below the ring height, and the same drop is handed
            // to Cull.lift and Cull.boxTurning for its transformation.
            Location at = core(spec[i][1]).toLocation(ctx.world()).subtract(0, drop, 0);
            for (int k = 0; k < SEGMENTS[i]; k++) {
                // Even spacing around the circle: in ring 0 (16 segments) k 4 sits at 2π·4/16 =
                // π/2.
                double a = 2.0 * Math.PI * k / SEGMENTS[i];
                // Every fourth segment (k 0, 4, 8…) is a lantern; in the middle ring only, k 2, 6,
                // 10… are amethyst, and the rest are deepslate.
                Material m = k % 4 == 0 ? Material.SEA_LANTERN
                        : (i == 1 && k % 4 == 2 ? Material.AMETHYST_BLOCK : Material.POLISHED_DEEPSLATE);
                BlockDisplay d = ctx.world().spawn(at, BlockDisplay.class, e -> {
                    e.setPersistent(false);
                    e.setBlock(m.createBlockData());
                    e.setBrightness(new Display.Brightness(15, 15));
                    e.setViewRange(2.0f);
                    e.setShadowRadius(0.0f);
                    e.setGlowColorOverride(Color.AQUA);
                    // Pose with spin angle 0; move later rebuilds it from the stored position on
                    // the circle.
                    e.setTransformation(Cull.lift(pose(ring, a, 0.0), drop));
                    Cull.boxTurning(e, Cull.BLOCK, pose(ring, a, 0.0), drop);
                });
                rings.add(new Segment(d, ring, a));
            }
        }
    }

    /** Obniżenie pierścienia wyliczone przez Cull dla obracanego bloku. */
    static float drop(int ring) {
        // Computed from the ring's pose at circle position 0 and angle 0, so all segments of one
        // ring get the same drop whatever their place or the current angle.
        return Cull.dropTurning(Cull.BLOCK, Display.Billboard.FIXED, pose(ring, 0.0, 0.0));
    }

    /** Transformacja segmentu: miejsce na obwodzie, nachylenie pierścienia i bieżący kąt obrotu. */
    static Transformation pose(int ring, double at, double angle) {
        double[] spec = RdzenBuilder.rings()[ring];
        // 2·r·sin(π/n) is the side of a regular n-gon of radius r, plus 0.06 of overlap between
        // neighbours; for a radius of 5 with 16 segments that is 10·0.195 + 0.06 ≈ 2.01.
        float chord = (float) (2.0 * spec[0] * Math.sin(Math.PI / SEGMENTS[ring])) + 0.06f;
        // Rotations compose right to left on the segment: it first turns around Y to its place on
        // the circle plus the spin, then the ring plane tilts around X, then the whole tilted ring
        // yaws by its phase plus a slow sway; a negative SPIN turns that ring the other way.
        Quaternionf q = new Quaternionf().rotateY((float) (PHASE[ring] + angle * SWAY[ring]))
                .rotateX((float) Math.toRadians(spec[2])).rotateY((float) -(at + angle * SPIN[ring]));
        // The box is pushed out by the radius along X with its long side along Z, so after the Y
        // turn it lies tangent to the circle.
        return StationMotion.box(q,
                new Vector3f((float) spec[0], 0f, 0f), new Vector3f(THICK, THICK, chord));
    }

    private void move() {
        ticks += 2;
        boolean boost = ticks < boostUntil;
        /* Blask gaśnie razem z końcem pulsu. */
        if (glowUntil > 0 && ticks >= glowUntil) {
            glowUntil = 0;
            for (Segment s : rings) if (s.d().isValid()) s.d().setGlowing(false);
        }
        // Outside a pulse the rings step only when ticks is a multiple of 10 (every fifth call);
        // during a pulse they step on every call.
        if (!boost && ticks % 10 != 0) return;
        int every = boost ? 2 : 10;
        // Normal: 10/20·1 = 0.5 rad per 10 ticks; pulse: 2/20·5 = 0.5 rad per 2 ticks, so five
        // times as fast. Ring 0 then turns 0.55·0.5 = 0.275 rad per step.
        angle += (every / 20.0) * (boost ? 5 : 1);
        for (Segment s : rings) {
            if (!s.d().isValid()) continue;
            Transformation tf = Cull.lift(pose(s.ring(), s.at(), angle), drop(s.ring()));
            Cull.grow(s.d(), Cull.BLOCK, tf);
            // Interpolation lasts exactly until the next step (2 or 10 ticks), so the client shows
            // one continuous turn rather than jumps.
            s.d().setInterpolationDelay(0);
            s.d().setInterpolationDuration(every);
            s.d().setTransformation(tf);
        }
    }

    /**
     * A new pulse overwrites both deadlines, so it can shorten one still running; the deadlines
     * count the timer's ticks, not the cinematic's.
     */
    private void pulse(int forTicks) {
        boostUntil = ticks + forTicks;
        glowUntil = ticks + forTicks;
        for (Segment s : rings) if (s.d().isValid()) s.d().setGlowing(true);
    }

    /**
     * With the pack the count is quartered and capped at 14: 60 gives 14, 24 gives 6.
     */
    private void sparks(double dy, int count) {
        Location at = core(dy).toLocation(ctx.world());
        if (fx.packed()) {
            fx.spray(at, 2.2, 6.0, Math.min(14, count / 4));
        } else {
            ctx.world().spawnParticle(Particle.END_ROD, at, count, 2.2, 6.0, 2.2, 0.08);
        }
    }

    /** Cząsteczki w punkcie — przez efekty paczki zasobów albo zwykłe cząsteczki. */
    private void spark(Location at, Particle vanilla, int count,
                       double wide, double tall, double speed) {
        // Unlike sparks, the quartered count is kept between 2 and 14: 8 gives 2, 80 gives 14.
        if (fx.packed()) {
            fx.spray(at, wide, tall, Math.max(2, Math.min(14, count / 4)));
        } else {
            ctx.world().spawnParticle(vanilla, at, count, wide, tall, wide, speed);
        }
    }

    @Override
    public Cinematic intro(List<Player> players, String left, String right,
                           Function<GameMessages, String> label) {
        Cinematic c = new Cinematic(ctx.plugin(), ctx.world())
                .shot(new Cinematic.Shot(v(-15, 1.6, 7), v(-5, 2.6, 2), v(0, 3.0, -8), core(9), 50))
                .shot(Cinematic.Shot.move(v(-10, 6.0, -9), v(-9, 15.0, -11), core(16), 35))
                .shot(Cinematic.Shot.move(v(0, 12.8, 11.3), v(0, 12.2, 10.7), v(0, 1.5, 0), 50)
                        .showing(ShowKit.spawns(ctx)));
        // Only players without the pack get the sounds scheduled below.
        List<Player> bare = ShowKit.withoutPack(players, ctx.hasPack());
        c.at(0, () -> {
            ShowKit.arenaIntro(players, ctx.hasPack(), "rdzen");
        });
        c.at(0, () -> { ShowKit.sound(bare, Sound.BLOCK_BEACON_AMBIENT, 1.0f, 0.8f); if (ctx.crowd() != null) ctx.crowd().wave(); });
        // Chimes at 10, 20, 30 and 40 with a random pitch from 0.7 up to 1.2.
        for (int t = 10; t < 50; t += 10) {
            c.at(t, () -> {
                ShowKit.sound(bare, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.0f, 0.7f + random.nextFloat() * 0.5f);
            });
        }
        c.at(50, () -> { ShowKit.sound(bare, Sound.BLOCK_BEACON_ACTIVATE, 1.0f, 0.8f);
            // Pulse of 50 timer ticks: fast spin and glow as the second shot begins.
            pulse(50); });   /* przyspieszenie i blask pierścieni */
        c.at(60, () -> {
            ShowKit.title(players, m -> Component.text(m.get("show_rdzen"), NamedTextColor.AQUA, TextDecoration.BOLD),
                    m -> Component.text("Duels UHC", NamedTextColor.WHITE), 5, 25, 8);
            sparks(16.0, 60);
        });
        c.at(89, () -> {
            ShowKit.title(players, m -> Component.text(left + "  vs  " + right, NamedTextColor.WHITE, TextDecoration.BOLD),
                    m -> Component.text(label.apply(m), NamedTextColor.GOLD), 5, 35, 8);
            ShowKit.sound(bare, Sound.BLOCK_CONDUIT_ACTIVATE, 1.0f, 0.8f);
            if (ctx.crowd() != null) ctx.crowd().roar(2500);
        });
        c.at(129, () -> ShowKit.sound(bare, Sound.BLOCK_BEACON_POWER_SELECT, 1.0f, 1.2f));
        return c;
    }

    @Override
    public Cinematic roundAccent(List<Player> players, int round, String winner) {
        Cinematic c = new Cinematic(ctx.plugin(), ctx.world())
                .shot(Cinematic.Shot.move(v(-10, 11.0, -9), v(-8, 14.0, -11), core(19), 44));
        c.at(0, () -> ShowKit.title(players,
                m -> Component.text(m.get("show_round", round), NamedTextColor.AQUA, TextDecoration.BOLD),
                m -> Component.text(winner, NamedTextColor.WHITE), 3, 30, 6));
        c.at(4, () -> {
            pulse(36);
            sparks(19.0, 80);
            ShowKit.sound(players, Sound.BLOCK_BEACON_POWER_SELECT, 1.0f, 0.9f);
            if (ctx.crowd() != null) ctx.crowd().roar(1500);
        });
        return c;
    }

    @Override
    public Cinematic finisher(List<Player> players, Actor winner, Actor loser, String winnerName,
                              java.util.function.Supplier<String> score) {
        // Even chance between the two finishers.
        return random.nextBoolean()
                ? overload(players, winner, loser, winnerName, score)
                : eject(players, winner, loser, winnerName, score);
    }

    /* ===== Overload =========================================================== */

    /** Rdzeń wciąga przegranego promieniem, zmniejsza go w locie i rozbija w błysku. */
    Cinematic overload(List<Player> players, Actor winner, Actor loser, String winnerName,
                       java.util.function.Supplier<String> score) {
        Vector l = loser.at().toVector();
        // Index 0 is taken as the inward direction and index 1 as the side direction; all camera
        // offsets below are built from them.
        Vector[] d = ShowKit.inward(v(0, 0, 0), l);
        Vector in = d[0], side = d[1];
        Vector source = core(12.0);
        // Horizontal direction from the core beam source out to the loser, used to place the
        // camera behind the loser looking back at the core.
        Vector away = l.clone().subtract(source).setY(0).normalize();

        Cinematic c = new Cinematic(ctx.plugin(), ctx.world())
                .shot(Cinematic.Shot.move(ShowKit.offset(l, in, side, 4.0, 3.0, 2.2),
                        ShowKit.offset(l, in, side, 4.0, -3.0, 2.2), l.clone().add(new Vector(0, 1, 0)), 30))
                .shot(Cinematic.Shot.move(l.clone().add(away.clone().multiply(4)).add(new Vector(0, 2.6, 0)),
                        l.clone().add(away.clone().multiply(3)).add(new Vector(0, 2.2, 0)),
                        core(13.0), 36))
                .shot(new Cinematic.Shot(ShowKit.offset(l, in, side, 8, 5.0, 4.0),
                        ShowKit.offset(l, in, side, 9.0, 6.0, 6.0), l.clone().add(new Vector(0, 2, 0)), source, 44))
                .shot(ShowKit.winnerShot(winner, 40));

        // One-element array so the steps at 66, 70–98 and 99 share the beam created later.
        BlockDisplay[] ray = new BlockDisplay[1];
        Vector chest = l.clone().add(new Vector(0, 1.0, 0));
        c.at(0, () -> { ShowKit.kneel(loser.figure().apply(c));
            ShowKit.sound(players, Sound.BLOCK_BEACON_DEACTIVATE, 1.0f, 0.7f); });
        c.at(26, () -> { pulse(72);
            ShowKit.sound(players, Sound.BLOCK_RESPAWN_ANCHOR_CHARGE, 1.0f, 0.6f); });
        c.at(32, () -> ShowKit.sound(players, Sound.ENTITY_WARDEN_SONIC_CHARGE, 1.0f, 1.0f));
        // Charge sparks at 34, 38 … 62, eight bursts.
        for (int t = 34; t < 66; t += 4) c.at(t, () -> sparks(14.0, 24));
        c.at(66, () -> {
            ray[0] = ctx.world().spawn(source.toLocation(ctx.world()), BlockDisplay.class, e -> {
                e.setPersistent(false);
                e.setBlock(Material.SEA_LANTERN.createBlockData());
                e.setBrightness(new Display.Brightness(15, 15));
                e.setViewRange(2.0f);
                e.setShadowRadius(0.0f);
                e.setTransformation(ShowKit.beam(source, chest, 0.4f));
            });
            props.add(ray[0]);
            ShowKit.sound(players, Sound.ENTITY_WARDEN_SONIC_BOOM, 1.0f, 1.1f);
            ShowKit.sound(players, Sound.ENTITY_LIGHTNING_BOLT_IMPACT, 0.8f, 1.2f);
            spark(chest.toLocation(ctx.world()), Particle.ELECTRIC_SPARK, 60, 0.5, 0.8, 0.3);
        });
        // Steps 0 to 28; f runs from 0 to 1 and ease = f² makes the pull start slow and speed up.
        for (int t = 70; t <= 98; t++) {
            int step = t - 70;
            c.at(t, () -> {
                Mannequin m = loser.figure().apply(c);
                double f = step / 28.0;
                double ease = f * f;
                Vector pos = l.clone().add(source.clone().subtract(l).multiply(ease))
                        .add(new Vector(0, Math.sin(f * Math.PI) * 3.0, 0));
                if (m != null) {
                    Location loc = pos.toLocation(ctx.world());
                    // 30° per step, a full turn every 12 steps.
                    loc.setYaw(step * 30f);   /* w locie się obraca */
                    m.teleport(loc);
                    AttributeInstance scale = m.getAttribute(Attribute.SCALE);
                    if (scale != null) scale.setBaseValue(Math.max(0.15, 1.0 - ease * 0.85));
                }
                if (ray[0] != null && ray[0].isValid()) {
                    ray[0].setInterpolationDelay(0);
                    ray[0].setInterpolationDuration(1);
                    // The beam end follows the loser, aiming 1.0 above the feet at first and 0.2
                    // at the end, matching the shrinking figure.
                    ray[0].setTransformation(ShowKit.beam(source,
                            pos.clone().add(new Vector(0, 1.0 - ease * 0.8, 0)), 0.4f));
                }
                if (step % 3 == 0)
                    spark(pos.toLocation(ctx.world()).add(0, 1.0, 0), Particle.END_ROD, 8, 0.3, 0.4, 0.03);
            });
        }
        // After the last pull step the figure is hidden rather than removed, and the beam is taken
        // away before the burst at the source.
        c.at(99, () -> {
            Mannequin m = loser.figure().apply(c);
            if (m != null) m.setInvisible(true);
            if (ray[0] != null) ray[0].remove();
            fx.burst(source.toLocation(ctx.world()));
            ShowKit.sound(players, Sound.ENTITY_GENERIC_EXPLODE, 0.8f, 1.4f);
            ShowKit.sound(players, Sound.BLOCK_BEACON_POWER_SELECT, 1.0f, 0.6f);
        });
        c.at(122, () -> winnerScreen(players, winner, winnerName, score));
        // Scheduled at the cinematic's full length, after the winner shot.
        c.at(c.length(), this::clearProps);
        return c;
    }

    /* ===== Eject ============================================================== */

    /** Przegrany zostaje zamknięty w kapsule i wystrzelony w górę z płyty pod nim. */
    Cinematic eject(List<Player> players, Actor winner, Actor loser, String winnerName,
                    java.util.function.Supplier<String> score) {
        Vector l = loser.at().toVector();
        Vector[] d = ShowKit.inward(v(0, 0, 0), l);
        Vector in = d[0], side = d[1];

        Cinematic c = new Cinematic(ctx.plugin(), ctx.world())
                .shot(Cinematic.Shot.move(ShowKit.offset(l, in, side, 4.0, 3.0, 2.2),
                        ShowKit.offset(l, in, side, 4.0, -3.0, 2.2), l.clone().add(new Vector(0, 1, 0)), 30))
                .shot(Cinematic.Shot.move(ShowKit.offset(l, in, side, 3.6, 1.0, 2.6),
                        ShowKit.offset(l, in, side, 2.6, 0.6, 2.0), l.clone().add(new Vector(0, 1, 0)), 44))
                .shot(new Cinematic.Shot(ShowKit.offset(l, in, side, 7.0, 2.0, 1.2),
                        ShowKit.offset(l, in, side, 7.5, 2.0, 1.2),
                        l.clone().add(new Vector(0, 1.5, 0)), l.clone().add(new Vector(0, 15, 0)), 26))
                .shot(ShowKit.winnerShot(winner, 50));

        // Shared between the steps that create, move and remove the plate and the capsule.
        BlockDisplay[] pad = new BlockDisplay[1];
        BlockDisplay[] pod = new BlockDisplay[1];
        Location base = l.toLocation(ctx.world());

        c.at(0, () -> ShowKit.kneel(loser.figure().apply(c)));
        /* Płyta rozsuwa się pod przegranym. */
        c.at(30, () -> {
            // The plate starts almost flat and tiny and widens to 2.6 by 2.6 over 10 ticks.
            pad[0] = prop(base, Material.SEA_LANTERN, new Vector3f(0.01f, 0.08f, 0.01f));
            ShowKit.morph(ctx.plugin(), pad[0],
                    ShowKit.standing(new Vector3f(2.6f, 0.08f, 2.6f)), 10);
            ShowKit.sound(players, Sound.BLOCK_BEACON_ACTIVATE, 1.0f, 1.3f);
        });
        // Floor sparks at 34, 37 … 73, fourteen bursts.
        for (int t = 34; t < 76; t += 3)
            c.at(t, () -> spark(base.clone().add(0, 0.2, 0), Particle.END_ROD, 6, 0.8, 0.1, 0.02));
        c.at(46, () -> {
            // The glass capsule starts 0.01 high and grows to 2.5 high over 18 ticks around the
            // kneeling loser.
            pod[0] = prop(base, Material.LIGHT_BLUE_STAINED_GLASS, new Vector3f(1.7f, 0.01f, 1.7f));
            ShowKit.morph(ctx.plugin(), pod[0],
                    ShowKit.standing(new Vector3f(1.7f, 2.5f, 1.7f)), 18);
            ShowKit.sound(players, Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 1.0f, 0.7f);
        });
        c.at(68, () -> ShowKit.sound(players, Sound.BLOCK_RESPAWN_ANCHOR_CHARGE, 1.0f, 1.4f));
        c.at(78, () -> {
            ShowKit.sound(players, Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 1.0f, 0.7f);
            if (pad[0] != null) pad[0].remove();
        });
        // Steps 0 to 14 with height 22·(step/14)²: 5.5 at step 7 and 22 at step 14, where the
        // burst at 93 goes off.
        for (int t = 78; t <= 92; t++) {
            int step = t - 78;
            c.at(t, () -> {
                double up = 22.0 * (step / 14.0) * (step / 14.0);   /* przyspiesza */
                Location to = base.clone().add(0, up, 0);
                Mannequin m = loser.figure().apply(c);
                if (m != null) m.teleport(to);
                if (pod[0] != null && pod[0].isValid()) {
                    // One-tick teleport smoothing so the capsule glides with the figure rather
                    // than jumping each tick.
                    pod[0].setTeleportDuration(1);
                    pod[0].teleport(new Location(ctx.world(), to.getX(), to.getY(), to.getZ()));
                }
                spark(to, Particle.END_ROD, 10, 0.3, 0.6, 0.02);
            });
        }
        c.at(93, () -> {
            Mannequin m = loser.figure().apply(c);
            if (m != null) m.setInvisible(true);
            if (pod[0] != null) pod[0].remove();
            // Burst at 22 blocks, the height reached at the last launch step.
            fx.burst(base.clone().add(0, 22.0, 0));
            ShowKit.sound(players, Sound.ENTITY_FIREWORK_ROCKET_TWINKLE, 1.0f, 1.0f);
        });
        c.at(112, () -> winnerScreen(players, winner, winnerName, score));
        c.at(c.length(), this::clearProps);
        return c;
    }

    @Override
    protected void onWinner() {
        // Winner moment: 60 ticks of fast spin and glow.
        pulse(60);
    }

    @Override
    protected void ambientPacked() {
        // Pack clients get a single spray over the core column per ambient call.
        fx.spray(core(14.0).toLocation(ctx.world()), 2.4, 8.0, 1);
    }

    @Override
    protected void ambientPlain(List<Player> players) {
        Location column = core(14.0).toLocation(ctx.world());
        Location field = v(0, 1, 0).toLocation(ctx.world());
        for (Player p : players) {
            // Sent per player: a tall column of rods over the core and sparks spread 21 by 16
            // blocks across the floor around the origin.
            p.spawnParticle(Particle.END_ROD, column, 4, 2.4, 10.0, 2.4, 0.01);
            p.spawnParticle(Particle.ELECTRIC_SPARK, field, 3, 21.0, 0.2, 16.0, 0.01);
        }
    }

    @Override
    protected List<Entity> scenery() {
        List<Entity> out = new ArrayList<>();
        // Returns every stored segment, including ones no longer valid.
        for (Segment s : rings) out.add(s.d());
        return out;
    }

    @Override
    protected void forgetScenery() {
        // Only forgets the references; the entities themselves are left as they are.
        rings.clear();
    }

}
