/*
 * Builds the Solaris arena theme and scripts its cinematics. The constructor lays out two sky
 * discs of block-display strips around the sun centre: a larger stained-glass corona and a sun
 * whose rings are coloured by band(). Each cinematic method queues camera shots, sounds, titles,
 * particles and temporary props at tick offsets. Several of them call flare(), which rescales the
 * corona strips through halo() using the yaw stored at construction. Props spawned by a finisher
 * go into the inherited props list and are cleared on the cinematic's last tick; finisher() picks
 * one of the two sequences on each call.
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

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Solaris arena show: a sun built from block-display strips in the sky, with a
 * glass corona that flares during the cinematics, and two finishers.
 */
final class SolarisShow extends ArenaShowBase {

    /** Centre of the sun disc. */
    static final double[] SUN = {0, 34, 84};
    static final double SUN_R = 22;       // core
    static final double HALO_R = 26;      // corona ribbon
    /**
     * Strip count per disc. halo() passes the same count and each strip's index to discStrip, so
     * it must stay in step with what skyDisc was built with, or rescaled strips would be
     * misplaced.
     */
    static final int STRIPS = 22;

    /** Rings 0–6 orange, 7–14 yellow, the rest froglight. */
    static Material band(int ring) {
        // Example: ring 6 gives orange, ring 7 gives yellow, ring 14 gives yellow, and ring 15 or
        // above gives froglight.
        return ring < 7 ? Material.ORANGE_CONCRETE
                : ring < 15 ? Material.YELLOW_CONCRETE
                : Material.OCHRE_FROGLIGHT;
    }

    /**
     * Shared gold used for the show's title lines.
     */
    static final TextColor GOLD = TextColor.color(0xFBBF24);

    /**
     * Sun strips, kept only so scenery() can return them.
     */
    private final List<BlockDisplay> body = new ArrayList<>();
    /**
     * Corona strips, in the order skyDisc returned them; halo() relies on each strip's list index
     * matching the index it was built with.
     */
    private final List<BlockDisplay> halo = new ArrayList<>();
    /**
     * Set once in the constructor and reused by halo(), so rescaled strips keep the same facing as
     * when they were spawned.
     */
    private float yaw;

    /**
     * A RuntimeException while building is logged as a warning and not rethrown. The show can then
     * run with empty or partial strip lists, and halo() and scenery() just act on whatever was
     * added.
     */
    SolarisShow(DuelsArena.Stage ctx) {
        super(ctx, DuelsFx.Theme.SOLARIS);
        try {
            var sky = sun().toLocation(ctx.world());
            yaw = ShowKit.discYaw(sky, v(0.0, 0.0, 0.0));
            halo.addAll(ShowKit.skyDisc(ctx.world(), sky, v(0.0, 0.0, 0.0),
                    HALO_R, STRIPS, 0.8, r -> Material.ORANGE_STAINED_GLASS, 15));
            body.addAll(ShowKit.skyDisc(ctx.world(), sky, v(0.0, 0.0, 0.0),
                    SUN_R, STRIPS, 0, SolarisShow::band, 15));
        } catch (RuntimeException e) {
            ctx.plugin().getLogger().warning("Słońce: " + e);
        }
    }

    /**
     * Returns a fresh Vector on every call. This matters because solarFlare calls subtract on the
     * result, which in Bukkit changes that vector in place.
     */
    private Vector sun() { return v(SUN[0], SUN[1], SUN[2]); }

    /** Scales the corona strips by {@code scale} over {@code ticks} ticks. */
    private void halo(double scale, int ticks) {
        // Example: halo(1.3, 8) moves every strip to radius 26 × 1.3 = 33.8 over 8 ticks, and
        // halo(1.0, 0) snaps the strips back to radius 26 at once.
        for (int i = 0; i < halo.size(); i++) {
            var d = halo.get(i);
            // Strips that were removed or are no longer valid are skipped, not recreated.
            if (!d.isValid()) continue;
            // Delay 0 with a duration of ticks makes the client animate from the current transform
            // to the new one; a duration of 0 snaps it.
            d.setInterpolationDelay(0);
            d.setInterpolationDuration(ticks);
            d.setTransformation(
                    ShowKit.discStrip(yaw, HALO_R * scale, STRIPS, i, 0.8));
        }
    }

    private void flare(Cinematic c, int at) {
        // Example: flare(c, 52) swells the corona from tick 52 to 60, holds it, then settles it
        // back from tick 66 over 20 ticks, ending at 86.
        c.at(at, () -> halo(1.3, 8));
        c.at(at + 14, () -> halo(1.0, 20));
    }

    /** Flame and lava particles; a lighter spray when the resource pack is in use. */
    private void embers(Location at, int count, double spread) {
        if (fx.packed()) {
            // With the pack, the spray count is count/4 clamped to 2..14: a count of 14 or 12
            // gives 3, and 60 gives 14.
            fx.spray(at, spread, spread, Math.max(2, Math.min(14, count / 4)));
        } else {
            ctx.world().spawnParticle(Particle.FLAME, at, count,
                    spread, spread, spread, 0.03);
            // Lava uses count/6 with at least 1, so a count of 14 or 12 spawns 2 lava particles.
            ctx.world().spawnParticle(Particle.LAVA, at,
                    Math.max(1, count / 6), spread, spread / 2, spread, 0.0);
        }
    }

    // =====================================================================
    // Intro
    // =====================================================================

    @Override
    public Cinematic intro(List<Player> players, String left, String right,
            Function<GameMessages, String> label) {
        // Three shots of 50, 35 and 50 ticks; only the last one is told to show the spawn points.
        var c = new Cinematic(ctx.plugin(), ctx.world())
                .shot(new Cinematic.Shot(v(-21, 1.9, -4), v(-20, 2.4, 8),
                        v(-12, 1.5, 2), v(0, 6, 10), 50))
                .shot(Cinematic.Shot.move(v(0, 3, -6), v(0, 6, -9), sun(), 35))
                .shot(Cinematic.Shot.move(v(0, 12.8, 11.3), v(0, 12.2, 10.7),
                        v(0, 1.5, 0), 50)
                        .showing(ShowKit.spawns(ctx)));

        // Sounds below go only to this filtered list, while arenaIntro and the titles get every
        // player.
        var watchers = ShowKit.withoutPack(players, ctx.hasPack());
        c.at(0, () -> ShowKit.arenaIntro(players, ctx.hasPack(), "solaris"));
        c.at(0, () -> { ShowKit.sound(watchers, Sound.BLOCK_LAVA_AMBIENT, 1.0f, 0.8f);
            // The crowd may be absent, so it is null-checked at each use in this class.
            if (ctx.crowd() != null) ctx.crowd().wave(); });

        // Schedules lava pops at ticks 10, 20, 30 and 40. The pitch, 0.7 to 1.1, is drawn when
        // each pop runs, not when it is scheduled.
        for (int t = 10; t < 50; t += 10) {
            c.at(t, () -> ShowKit.sound(watchers, Sound.BLOCK_LAVA_POP,
                    1.0f, 0.7f + random.nextFloat() * 0.4f));
        }
        c.at(24, () -> ShowKit.sound(watchers, Sound.BLOCK_ANVIL_LAND, 0.35f, 0.6f));

        c.at(50, () -> ShowKit.sound(watchers, Sound.ENTITY_BLAZE_SHOOT, 0.8f, 0.6f));
        // The swell starts just after the blaze sound at 50, while the second shot, which looks at
        // the sun, is running.
        flare(c, 52);

        c.at(60, () -> ShowKit.title(players,
                l -> Component.text(l.get("show_solaris"), GOLD, TextDecoration.BOLD),
                l -> Component.text("Duels UHC", NamedTextColor.WHITE),
                5, 25, 8));

        // The match-up title builds its subtitle per player through label, so each player gets
        // their own language.
        c.at(89, () -> {
            ShowKit.title(players,
                    l -> Component.text(left + "  vs  " + right, NamedTextColor.WHITE, TextDecoration.BOLD),
                    l -> Component.text(label.apply(l), NamedTextColor.GOLD),
                    5, 35, 8);
            ShowKit.sound(watchers, Sound.BLOCK_RESPAWN_ANCHOR_CHARGE, 1.0f, 0.8f);
            if (ctx.crowd() != null) ctx.crowd().roar(2500);
        });
        c.at(129, () -> ShowKit.sound(watchers, Sound.BLOCK_ANVIL_LAND, 0.6f, 0.7f));
        return c;
    }

    // =====================================================================
    // Round accent
    // =====================================================================

    @Override
    public Cinematic roundAccent(List<Player> players, int round, String winner) {
        // A single 44-tick shot; the flare at tick 4 swells until 12 and settles from 18 to 38,
        // all inside it.
        var c = new Cinematic(ctx.plugin(), ctx.world())
                .shot(Cinematic.Shot.move(v(-4, 3, -6), v(-3, 4, -8), sun(), 44));
        c.at(0, () -> ShowKit.title(players,
                l -> Component.text(l.get("show_round", round), GOLD, TextDecoration.BOLD),
                l -> Component.text(winner, NamedTextColor.WHITE), 3, 30, 6));
        c.at(4, () -> {
            ShowKit.sound(players, Sound.BLOCK_ANVIL_LAND, 0.5f, 0.8f);
            ShowKit.sound(players, Sound.ENTITY_BLAZE_SHOOT, 0.7f, 0.7f);
            if (ctx.crowd() != null) ctx.crowd().roar(1500);
        });
        flare(c, 4);
        return c;
    }

    // =====================================================================
    // Finishers — one of two, picked at random
    // =====================================================================

    @Override
    public Cinematic finisher(List<Player> players, Actor winner, Actor loser,
            String winnerName, Supplier<String> score) {
        // Each call picks either finisher with equal chance, using the shared random.
        return random.nextBoolean()
                ? solarFlare(players, winner, loser, winnerName, score)
                : casting(players, winner, loser, winnerName, score);
    }

    /**
     * Solar flare: the loser kneels, a beam from the sun strikes their chest
     * and they shrink away in embers.
     */
    Cinematic solarFlare(List<Player> players, Actor winner, Actor loser,
            String winnerName, Supplier<String> score) {
        Vector l = loser.at().toVector();
        // The two vectors from inward place the cameras relative to the loser through
        // ShowKit.offset.
        var dir = ShowKit.inward(v(0.0, 0.0, 0.0), l);
        Vector in = dir[0], side = dir[1];
        var base = l.toLocation(ctx.world());
        // Chest point is one block above the loser's position.
        var chest = l.clone().add(new Vector(0, 1, 0));
        // beam origin: 36 blocks from the chest towards the sun
        var source = chest.clone().add(sun().subtract(chest)
                .normalize().multiply(36));
        var c = new Cinematic(ctx.plugin(), ctx.world())
                .shot(Cinematic.Shot.move(ShowKit.offset(l, in, side, 4, 3, 2.2),
                        ShowKit.offset(l, in, side, 4, -3, 2.2), chest, 30))
                .shot(Cinematic.Shot.move(l.clone().add(new Vector(1.5, 2.4, -4.5)),
                        l.clone().add(new Vector(0.8, 2.1, -3.5)), sun(), 40))
                .shot(Cinematic.Shot.move(ShowKit.offset(l, in, side, 6, -3, 2.0),
                        ShowKit.offset(l, in, side, 6.5, -3.4, 2.2), chest, 26))
                .shot(ShowKit.winnerShot(winner, 50));

        // One-element holder so the lambdas can assign the beam at tick 56 and read it at 78 and
        // 86; it is null until tick 56 runs.
        var ray = new BlockDisplay[1];

        c.at(0, () -> ShowKit.kneel(loser.figure().apply(c)));
        c.at(26, () -> {
            // The corona grows to 1.35 from tick 26 to 54, just before the beam appears at 56, and
            // stays there until tick 86.
            halo(1.35, 28);
            ShowKit.sound(players, Sound.BLOCK_FIRE_AMBIENT, 1.0f, 0.6f);
        });
        // flames around the loser's feet
        for (int t = 30; t < 56; t += 4) {
            c.at(t, () -> {
                if (fx.packed()) fx.spray(base.clone().add(0, 0.4, 0), 0.9, 0.2, 2);
                else ctx.world().spawnParticle(Particle.FLAME,
                        base.clone().add(0, 0.3, 0), 8, 0.9, 0.2, 0.9, 0.01);
            });
        }

        // the beam: a thin line first, then it widens
        c.at(44, () -> ShowKit.sound(players, Sound.BLOCK_RESPAWN_ANCHOR_CHARGE, 1.0f, 1.2f));
        c.at(56, () -> {
            // The beam is spawned 0.15 wide, then morphed to 0.9 over 6 ticks. It is added to
            // props so clearProps also removes it.
            ray[0] = ShowKit.block(ctx.world(), source.toLocation(ctx.world()),
                    Material.OCHRE_FROGLIGHT, ShowKit.beam(source, chest, 0.15f), 15);
            ray[0].setViewRange(4f);
            props.add(ray[0]);
            ShowKit.morph(ctx.plugin(), ray[0],
                    ShowKit.beam(source, chest, 0.9f), 6);
            ShowKit.flash(ctx.world(), chest.toLocation(ctx.world()));
            ShowKit.sound(players, Sound.ENTITY_BLAZE_SHOOT, 1.0f, 0.5f);
            ShowKit.sound(players, Sound.ENTITY_GENERIC_EXPLODE, 0.6f, 1.6f);
        });

        // the figure's scale shrinks step by step while embers rise
        for (int t = 60; t <= 76; t += 2) {
            // Copied to a local inside the loop because the lambda cannot capture the changing
            // loop variable t.
            int step = t - 60;
            c.at(t, () -> {
                Mannequin m = loser.figure().apply(c);
                if (m != null) {
                    AttributeInstance sc = m.getAttribute(Attribute.SCALE);
                    // Example: scale is 1.0 at tick 60 (step 0), 0.5 at tick 68 (step 8), and 1 −
                    // 16/16 = 0 at tick 76, which is clamped to 0.1. The embers sink from height
                    // 1.0 to 0.2 over the same steps.
                    if (sc != null) sc.setBaseValue(Math.max(0.1, 1.0 - step / 16.0));
                }
                embers(base.clone().add(0, 1.0 - step / 20.0, 0), 14, 0.35);
            });
        }
        // hide the figure and narrow the beam
        c.at(78, () -> {
            Mannequin m = loser.figure().apply(c);
            if (m != null) m.setInvisible(true);
            // The beam is null-checked and validity-checked because tick 56 may not have produced
            // a usable entity.
            if (ray[0] != null && ray[0].isValid()) {
                ray[0].setInterpolationDelay(0);
                ray[0].setInterpolationDuration(6);
                ray[0].setTransformation(ShowKit.beam(source, chest, 0.05f));
            }
            fx.burst(base);
            ShowKit.sound(players, Sound.BLOCK_FIRE_EXTINGUISH, 1.0f, 0.7f);
        });
        // The beam, narrowed to 0.05 at 78, has finished its 6-tick animation by 84 and is removed
        // here; the corona settles from 1.35 back to 1.0 over 20 ticks.
        c.at(86, () -> {
            if (ray[0] != null) ray[0].remove();
            halo(1.0, 20);
        });

        c.at(112, () -> winnerScreen(players, winner, winnerName, score));
        // On the last tick the corona snaps to its base scale and the props are cleared, leaving
        // the scenery at rest.
        c.at(c.length(), () -> { halo(1.0, 0); clearProps(); });
        return c;
    }

    /**
     * Casting: a ladle lowers over the kneeling loser, pours, and a gold
     * figure rises in their place.
     */
    Cinematic casting(List<Player> players, Actor winner, Actor loser,
            String winnerName, Supplier<String> score) {
        Vector l = loser.at().toVector();
        var dir = ShowKit.inward(v(0.0, 0.0, 0.0), l);
        Vector in = dir[0], side = dir[1];
        var base = l.toLocation(ctx.world());
        // The rotation is built from the loser's yaw, negated and in radians, so the gold torso
        // and head are turned like the loser.
        var heading = new Quaternionf().rotateY(
                (float) -Math.toRadians(loser.at().getYaw()));
        var c = new Cinematic(ctx.plugin(), ctx.world())
                .shot(Cinematic.Shot.move(ShowKit.offset(l, in, side, 4, 3, 2.2),
                        ShowKit.offset(l, in, side, 4, -3, 2.2), l.clone().add(new Vector(0, 1, 0)), 30))
                .shot(Cinematic.Shot.move(ShowKit.offset(l, in, side, 4.6, 1.5, 1.5),
                        ShowKit.offset(l, in, side, 3.8, 1.0, 1.3), l.clone().add(new Vector(0, 2.6, 0)), 54))
                .shot(Cinematic.Shot.move(ShowKit.offset(l, in, side, 4, -3, 1.8),
                        ShowKit.offset(l, in, side, 4, 3, 1.8), l.clone().add(new Vector(0, 1, 0)), 26))
                .shot(ShowKit.winnerShot(winner, 40));

        // the ladle: spawned high above the loser, lowered, then raised again
        var form = new ArrayList<BlockDisplay>();
        var stream = new BlockDisplay[1];

        c.at(0, () -> ShowKit.kneel(loser.figure().apply(c)));
        c.at(20, () -> {
            var free = base.clone().add(0, 15, 0);
            form.add(ShowKit.block(ctx.world(), free, Material.POLISHED_BLACKSTONE,
                    ShowKit.boxAt(new Quaternionf(),
                            new Vector3f(0, 0.7f, 0), new Vector3f(1.8f, 1.4f, 1.8f)), 11));
            form.add(ShowKit.block(ctx.world(), free, Material.SHROOMLIGHT,
                    ShowKit.boxAt(new Quaternionf(),
                            new Vector3f(0, 1.42f, 0), new Vector3f(1.4f, 0.1f, 1.4f)), 15));
            // the chain holding the ladle
            form.add(ShowKit.block(ctx.world(), free, Material.IRON_BLOCK,
                    ShowKit.boxAt(new Quaternionf(),
                            new Vector3f(0, 7.4f, 0), new Vector3f(0.16f, 12f, 0.16f)), 9));
            props.addAll(form);
            for (var d : form) {
                // The teleport duration is set before teleporting so the client glides each part
                // from 15 to 5 blocks above the loser over 24 ticks (ticks 20 to 44), instead of
                // jumping.
                d.setTeleportDuration(24);
                d.teleport(base.clone().add(0, 5, 0));
            }
            ShowKit.sound(players, Sound.BLOCK_CHAIN_PLACE, 1.0f, 0.5f);
        });
        // Chain steps at ticks 26, 32 and 38, during the descent.
        for (int t = 26; t < 44; t += 6) {
            c.at(t, () -> ShowKit.sound(players, Sound.BLOCK_CHAIN_STEP, 1.0f, 0.6f));
        }

        // pour: a flat stream grows down from the ladle
        c.at(48, () -> {
            // The stream starts as a flat sliver at height 5, where the lowered ladle hangs, and
            // morphs over 6 ticks into a tall column.
            stream[0] = ShowKit.block(ctx.world(), base, Material.SHROOMLIGHT,
                    ShowKit.boxAt(new Quaternionf(),
                            new Vector3f(0, 5, 0), new Vector3f(0.45f, 0.05f, 0.45f)), 15);
            props.add(stream[0]);
            ShowKit.morph(ctx.plugin(), stream[0],
                    ShowKit.boxAt(new Quaternionf(),
                            new Vector3f(0, 2.6f, 0), new Vector3f(0.45f, 4.8f, 0.45f)), 6);
            ShowKit.sound(players, Sound.ITEM_BUCKET_EMPTY_LAVA, 1.0f, 0.8f);
        });
        // Eight ember bursts, at ticks 52, 55 and so on up to 73.
        for (int t = 52; t < 76; t += 3) {
            c.at(t, () -> embers(base.clone().add(0, 0.8, 0), 12, 0.4));
        }

        // a gold torso rises from the ground, then a gold head replaces the figure
        c.at(56, () -> {
            // The torso starts 0.02 tall at ground level and morphs to 1.2 tall over 12 ticks,
            // finishing at tick 68.
            var torso = ShowKit.block(ctx.world(), base, Material.GOLD_BLOCK,
                    ShowKit.boxAt(heading, new Vector3f(0, 0.01f, 0),
                            new Vector3f(0.62f, 0.02f, 0.4f)), 15);
            props.add(torso);
            ShowKit.morph(ctx.plugin(), torso,
                    ShowKit.boxAt(heading, new Vector3f(0, 0.6f, 0),
                            new Vector3f(0.62f, 1.2f, 0.4f)), 12);
            ShowKit.sound(players, Sound.BLOCK_LAVA_POP, 1.0f, 0.6f);
        });
        c.at(66, () -> {
            Mannequin m = loser.figure().apply(c);
            // The loser is hidden at tick 66, at the moment the gold head appears in place of the
            // figure.
            if (m != null) m.setInvisible(true);
            var head = ShowKit.block(ctx.world(), base, Material.GOLD_BLOCK,
                    ShowKit.boxAt(heading, new Vector3f(0, 1.45f, 0),
                            new Vector3f(0.5f, 0.5f, 0.5f)), 15);
            props.add(head);
        });

        // cut the stream and raise the ladle back up
        c.at(74, () -> {
            // The stream collapses back to its starting sliver over 5 ticks (74 to 79), one tick
            // before it is removed at 80.
            if (stream[0] != null && stream[0].isValid()) {
                stream[0].setInterpolationDelay(0);
                stream[0].setInterpolationDuration(5);
                stream[0].setTransformation(ShowKit.boxAt(new Quaternionf(),
                        new Vector3f(0, 5, 0), new Vector3f(0.45f, 0.05f, 0.45f)));
            }
        });
        c.at(80, () -> {
            if (stream[0] != null) stream[0].remove();
            // Ladle parts that are no longer valid are skipped; the rest glide up to 16 blocks
            // over 24 ticks, arriving at 104, before they are removed at 106.
            for (var d : form) {
                if (!d.isValid()) continue;
                d.setTeleportDuration(24);
                d.teleport(base.clone().add(0, 16, 0));
            }
        });
        c.at(86, () -> {
            ShowKit.sound(players, Sound.BLOCK_ANVIL_LAND, 0.7f, 1.3f);
            fx.burst(base);
        });
        c.at(106, () -> { for (var d : form) d.remove(); });

        // Swells the corona from 104 to 112 and settles it from 118, ending at 138, around the
        // winner screen at 122.
        flare(c, 104);
        c.at(122, () -> winnerScreen(players, winner, winnerName, score));
        c.at(c.length(), this::clearProps);
        return c;
    }

    // =====================================================================
    // Ambience
    // =====================================================================

    @Override
    protected void ambientPlain(List<Player> players) {
        // The lava spreads ±21 blocks in x and ±16 in z around the arena floor, and the ash sits
        // about 5 blocks up.
        var heart = v(0.0, 0.8, 0.0).toLocation(ctx.world());
        var smoke = v(0.0, 5.0, 0.0).toLocation(ctx.world());
        for (var p : players) {
            // Particles are sent through each player, so only the listed players see them.
            p.spawnParticle(Particle.LAVA, heart, 3, 21.0, 0.1, 16.0, 0);
            p.spawnParticle(Particle.ASH, smoke, 10, 18.0, 4.0, 13.0, 0);
        }
    }

    @Override
    protected List<Entity> scenery() { return all(body, halo); }

    @Override
    protected void forgetScenery() { body.clear(); halo.clear(); }
}
