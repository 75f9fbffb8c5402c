package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.BiFunction;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The match's one-shot showpieces. Everything is a real {@code BlockDisplay} /
 * {@code ItemDisplay} / {@code TextDisplay} that interpolation animates
 * and that is removed again afterwards; none of it is persistent.
 *
 * <p>One visual language runs through all of it: <b>team colour owns the
 * structure, white owns the event</b>.
 */
final class MatchFx {

    /** Ticks between a display's spawn and its first keyframe. */
    static final int SETTLE = 2;

    private static final Display.Brightness FULL = new Display.Brightness(15, 15);
    private static final float TAU = (float) (2 * Math.PI);

    private final Plugin plugin;
    private final World world;
    private final List<Entity> live = new ArrayList<>();
    private final List<BukkitTask> tasks = new ArrayList<>();

    private final List<Marker> markers = new ArrayList<>();
    private final Random random = new Random();

    MatchFx(Plugin plugin, World world) {
        this.plugin = plugin;
        this.world = world;
    }

    /** Display colours per team side. */
    static Color teamColor(int side) {
        Color color;
        // Sides 1 to 3 have their own colour; every other value, including 0 and negatives, gets
        // yellow.
        switch (side) {
            case 1 -> color = Color.fromRGB(0x4F6BFF);
            case 2 -> color = Color.fromRGB(0xE0453A);
            case 3 -> color = Color.fromRGB(0x7FBF2A);
            default -> color = Color.fromRGB(0xF4CF2E);
        }
        return color;
    }

    private BukkitTask spin;
    private static final int SPIN_TICKS = 10;

    /** Clear on match end/stop — after, every task is dead and none should run. */
    void clear() {
        // spin is not in tasks, so it is cancelled on its own below.
        tasks.forEach(BukkitTask::cancel);
        tasks.clear();
        if (spin != null) {
            spin.cancel();
        }
        spin = null;
        for (var e : live) {
            if (e.isValid()) {
                e.remove();
            }
        }
        live.clear();
        // Without this the next spin timer would keep turning markers from the previous match.
        markers.clear();
    }

    /** A bed is broken: a flash, beams, rings and shards in the team's colour. */
    void bedDestroyed(Location bed, int side) {
        guard(() -> {
            var glass = ArenaBuilder.bwColor(side, "STAINED_GLASS");
            var wool = ArenaBuilder.bwColor(side, "WOOL");
            var floor = bed.clone().add(0, -0.24, 0);

            // The event: a white fireball where the bed was.
            flash(bed.clone().add(0, 0.6, 0), Material.WHITE_STAINED_GLASS, 2.6f, 3, 5);
            // The structure: a beam going up from the bed.
            beam(bed, glass, 0.9f, 16f, 4, 4, 18, false, 0);
            beam(bed, Material.WHITE_STAINED_GLASS, 0.28f, 16f, 4, 2, 12, false, 0);
            // Expanding rings on the floor around it.
            ring(floor, glass, 0.5, 6.5, 12, 0, 0.3f);
            ring(floor, Material.WHITE_STAINED_GLASS, 0.4, 4.2, 10, 5, 0.18f);
            ring(floor, glass, 0.4, 2.8, 9, 10, 0.14f);
            shards(bed, List.of(wool, Material.WHITE_WOOL,
                            ArenaBuilder.bwColor(side, "CONCRETE")),
                    20, 4.4, 3.2, 28, 0, 0.36f, 0.30);
            if (Motes.on(plugin)) {
                Motes.burst(this, bed.clone().add(0, 0.5, 0), 12,
                        1.8, 0.6, "shard", 0.40f, 46, teamColor(side), Color.WHITE);
            } else {
                world.spawnParticle(Particle.DUST, bed.clone().add(0, 0.5, 0),
                        60, 0.9, 0.6, 0.9, 0, new Particle.DustOptions(teamColor(side), 1.6f));
            }
            world.playSound(bed, Sound.ENTITY_GENERIC_EXPLODE, 0.7f, 1.3f);
            world.playSound(bed, Sound.BLOCK_BEACON_DEACTIVATE, 1f, 1.2f);
        });
    }

    /** A death, and — at the last stand — more of it. */
    void playerDown(Location feet, int side, boolean last, boolean fell) {
        guard(() -> {
            var team = ArenaBuilder.bwColor(side, "CONCRETE");
            var glass = ArenaBuilder.bwColor(side, "STAINED_GLASS");

            // A fall leaves no body: only rings in the team's colour.
            if (fell) {
                ring(feet, glass, 0.4, last ? 4.2 : 2.8, 12, 0, 0.16f);
                if (last) {
                    ring(feet, Material.WHITE_STAINED_GLASS, 0.4, 2.6, 10, 5, 0.12f);
                }
                world.playSound(feet, Sound.BLOCK_BEACON_DEACTIVATE, 0.7f, 1.7f);
                // A fall returns early, so no flash, shards or death sound is played.
                return;
            }

            var mid = feet.clone().add(0, 1.0, 0);
            // The hit that did it: one white spark at the body.
            flash(mid, Material.WHITE_STAINED_GLASS,
                    last ? 1.9f : 1.3f, 2, 4);
            // Shards in three materials.
            shards(mid, List.of(team, glass, Material.WHITE_CONCRETE),
                    last ? 18 : 10, last ? 3.4 : 2.2, last ? 2.2 : 1.4,
                    last ? 26 : 18, 0, 0.24f, 1.2);
            // And a flat ring on the floor in their colour.
            ring(feet.clone().add(0, 0.08, 0), glass,
                    0.30, last ? 3.6 : 2.0, last ? 12 : 9, 0, 0.12f);

            if (last) {
                beam(feet, glass, 0.8f, 10f, 3, 6, 10, true, 0);
            }
            world.playSound(feet, last ? Sound.BLOCK_RESPAWN_ANCHOR_DEPLETE
                            : Sound.BLOCK_GLASS_BREAK,
                    0.8f, last ? 0.9f : 1.2f);
        });
    }

    /** Respawn: two beams and a shrinking ring at the feet. */
    void playerBack(Location feet, int side) {
        guard(() -> {
            var glass = ArenaBuilder.bwColor(side, "STAINED_GLASS");
            beam(feet, glass, 0.9f, 8f, 3, 5, 9, true, 0);
            beam(feet, Material.WHITE_STAINED_GLASS, 0.3f, 8f, 3, 3, 7, true, 0);
            // r0 above r1 is allowed: this ring shrinks inwards instead of growing.
            ring(feet.clone().add(0, 0.08, 0), glass, 2.2, 0.5, 9, 0, 0.12f);
            world.playSound(feet, Sound.BLOCK_BEACON_ACTIVATE, 0.7f, 1.7f);
        });
    }

    /** A team is gone: their base goes dark. */
    void teamOut(Location base, int side) {
        guard(() -> {
            var glass = ArenaBuilder.bwColor(side, "STAINED_GLASS");
            // A towering column in the team's colour.
            beam(base, glass, 2.6f, 26f, 6, 12, 16, true, 0);

            // Three staggered rings: team glass, white, team glass again.
            ring(base, glass, 1.0, 13.0, 14, 0, 0.22f);
            ring(base, Material.WHITE_STAINED_GLASS, 1.0, 11.0, 14, 6, 0.22f);
            ring(base, glass, 1.0, 9.0, 14, 12, 0.22f);

            shards(base, List.of(ArenaBuilder.bwColor(side, "CONCRETE"),
                            Material.LIGHT_GRAY_CONCRETE),
                    18, 7.0, 5.0, 26, 4, 0.34f, 0.30);

            // A large cross above the base in the team's colour.
            holo(base.clone().add(0, 10.0, 0),
                    Component.text("✖", TextColor.color(teamColor(side).asRGB()))
                            .decorate(TextDecoration.BOLD),
                    14f, 5, 70, 10, 8, true);
            world.playSound(base, Sound.BLOCK_RESPAWN_ANCHOR_DEPLETE, 1.6f, 0.7f);
            world.playSound(base, Sound.BLOCK_BEACON_DEACTIVATE, 1.6f, 0.6f);
        });
    }

    /** The win: confetti bursts and rings over every winner. */
    void victory(List<Location> winners, int side) {
        guard(() -> {
            var glass = ArenaBuilder.bwColor(side, "STAINED_GLASS");
            var confetti = List.of(
                    ArenaBuilder.bwColor(side, "CONCRETE"), Material.WHITE_CONCRETE,
                    Material.CYAN_CONCRETE, ArenaBuilder.bwColor(side, "WOOL"));
            for (int burst = 0; burst < 3; burst++) {
                for (int i = 0; i < winners.size(); i++) {
                    var at = winners.get(i);
                    // Bursts are 22 ticks apart and winners 4 ticks apart within a burst; the
                    // second winner's third burst starts at 2·22 + 1·4 = 48 ticks. An empty list
                    // spawns nothing.
                    int delay = burst * 22 + i * 4;
                    // A fountain of tumbling boxes above the head.
                    shards(at.clone().add(0, 2.1, 0), confetti,
                            20, 3.4, 2.6, 52, delay, 0.24f, 2.0);
                    ring(at.clone().add(0, 0.06, 0), glass,
                            0.4, 2.2, 10, delay, 0.1f);
                }
            }
        });
    }

    /**
     * A generator levels up: a flat ring on the floor, and the new level as a
     * roman numeral above the marker.
     */
    void forgeUp(Location marker, int level) {
        guard(() -> {
            // Lowered slightly so the ring lies at the floor under the marker.
            ring(marker.clone().add(0, -0.1, 0), Material.YELLOW_STAINED_GLASS,
                    0.25, 1.9, 8, 0, 0.07f);
            holo(marker.clone().add(0, 0.95, 0),
                    Component.text(GeneratorSchedule.roman(level),
                            TextColor.color(0xF6D03E)).decorate(TextDecoration.BOLD),
                    2.2f, 4, 36, 8, 0, false);
        });
    }

    /** A generator spot's one persistent display, turned in place. */
    final class Marker {
        private final Location at;
        private final ItemDisplay item;
        private final List<BlockDisplay> pips = new ArrayList<>();
        private TextDisplay label;
        private float angle;

        private Marker(Location at, ItemDisplay item) {
            this.at = at;
            this.item = item;
        }

        Location at() {
            return at.clone();
        }

        /** One gem per level, on a ring a step below the body. */
        void level(int n) {
            guard(() -> {
                // Old pips are removed from the world and from live before the new set is built. n
                // of zero or less leaves none.
                for (var p : pips) {
                    p.remove();
                }
                live.removeAll(pips);
                pips.clear();
                for (int i = 0; i < n; i++) {
                    // The first two gems are gold, any beyond that emerald. They spawn at the
                    // current angle, so they line up with the next turn.
                    var pip = ShowKit.block(world, at,
                            i >= 2 ? Material.EMERALD_BLOCK : Material.GOLD_BLOCK,
                            pip(i, n, angle), 15);
                    Cull.fit(pip, Cull.BLOCK, pip(i, n, angle));
                    pips.add(pip);
                    live.add(pip);
                }
            });
        }

        /** A plain text line under the item, no background. */
        void label(Component text) {
            guard(() -> {
                // The line is spawned on first use only; later calls change only its text.
                if (label == null) {
                    label = world.spawn(at.clone().add(0, -0.62, 0), TextDisplay.class, e -> {
                        e.setPersistent(false);
                        e.setBillboard(Display.Billboard.CENTER);
                        e.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
                        e.setShadowed(true);
                        e.setBrightness(FULL);
                        e.setViewRange(1.2f);
                    });
                    live.add(label);
                }
                label.text(text);
            });
        }

        private Transformation pip(int i, int n, float phase) {
            // Pips sit evenly spaced and orbit at 0.6 of the item's turn rate. The caller keeps n
            // above zero, since level(0) never calls this.
            float a = phase * 0.6f + TAU * i / n;
            return ShowKit.boxAt(new Quaternionf().rotateY(-a),
                    new Vector3f((float) Math.cos(a) * 0.52f, -0.22f, (float) Math.sin(a) * 0.52f),
                    new Vector3f(0.11f, 0.11f, 0.11f));
        }

        private void turn() {
            if (!item.isValid()) {
                return;
            }
            // Each step is a third of a turn, so a full revolution takes 3 × SPIN_TICKS = 30
            // ticks. A step under half a turn keeps the interpolated rotation going the same way.
            angle += TAU / 3;
            item.setInterpolationDelay(0);
            item.setInterpolationDuration(SPIN_TICKS);
            item.setTransformation(new Transformation(new Vector3f(),
                    new Quaternionf().rotateY(angle), new Vector3f(0.75f), new Quaternionf()));
            for (int i = 0; i < pips.size(); i++) {
                var p = pips.get(i);
                if (p.isValid()) {
                    p.setInterpolationDelay(0);
                    p.setInterpolationDuration(SPIN_TICKS);
                    p.setTransformation(pip(i, pips.size(), angle));
                }
            }
        }
    }

    /** Sprites that have a "_flat" twin for camera-facing displays. */
    static final Set<String> FACING_FLAT =
            Set.of("star", "disc", "shard");

    static ItemStack sprite(String name, Color tint) {
        return sprites.apply(name, tint);
    }

    /**
     * The model for a billboard mode: a camera-facing display of a sprite in
     * {@link #FACING_FLAT} uses its "_flat" twin.
     */
    static ItemStack facingSprite(String name, Color tint,
            Display.Billboard billboard) {
        // Only CENTER billboards switch to the "_flat" model; every other mode, and any name
        // outside the set, keeps the plain one.
        return sprite(billboard == Display.Billboard.CENTER && FACING_FLAT.contains(name)
                ? name + "_flat" : name, tint);
    }

    /** The sprite factory; replaceable. */
    static BiFunction<String, Color, ItemStack> sprites =
            MatchFx::packSprite;

    /** A leather horse armour item with the pack's model, dyed with the tint. */
    private static ItemStack packSprite(String name, Color tint) {
        var item = new ItemStack(Material.LEATHER_HORSE_ARMOR);
        ItemMeta meta = item.getItemMeta();
        meta.setItemModel(new NamespacedKey("wdcz", "fx_" + name));
        // A null tint leaves the item undyed.
        if (tint != null && meta instanceof LeatherArmorMeta dyed) {
            dyed.setColor(tint);
        }
        item.setItemMeta(meta);
        return item;
    }

    /** Spawns a tracked, non-persistent item display. */
    private ItemDisplay item(Location c, ItemStack stack,
            Display.Billboard billboard, Transformation tf) {
        // Copying only the coordinates gives the display zero yaw and pitch, whatever the facing
        // of c.
        var d = world.spawn(new Location(world, c.getX(), c.getY(),
                c.getZ()), ItemDisplay.class, e -> {
            e.setPersistent(false);
            e.setItemStack(stack);
            // FIXED is the default billboard, so only other modes need setting.
            if (billboard != Display.Billboard.FIXED) {
                e.setBillboard(billboard);
            }
            e.setBrightness(FULL);
            e.setViewRange(2f);
            e.setShadowRadius(0f);
            e.setTransformation(tf);
            Cull.fit(e, Cull.ITEM, tf);
        });
        live.add(d);
        return d;
    }

    /** {@link #drive} for icons: the same lift applied to transforms. */
    void driveItem(Location c, ItemStack stack, Display.Billboard billboard,
            int delay, int[] at, Transformation[] tf) {
        float drop = Cull.drop(Cull.ITEM, billboard, tf);
        var lifted = lift(tf, drop);
        var low = c.clone().subtract(0, drop, 0);
        later(delay, () -> {
            var d = item(low, stack, billboard, lifted[0]);
            // One box sized across every keyframe.
            Cull.fit(d, Cull.ITEM, lifted);
            for (int i = 1; i < at.length; i++) {
                morphAt(d, SETTLE + at[i - 1], at[i] - at[i - 1], lifted[i]);
            }
            later(SETTLE + at[at.length - 1] + 1, () -> drop(d));
        });
    }

    /** A lasting, posable prop — no clock, no removal. */
    ItemDisplay propItem(Location c, ItemStack stack,
            Display.Billboard billboard, Transformation tf) {
        // The array carries the spawned display out of the guard; if the spawn throws, null is
        // returned.
        ItemDisplay[] out = new ItemDisplay[1];
        guard(() -> out[0] = item(c, stack, billboard, tf));
        return out[0];
    }

    /** Scale of a marker's halo. */
    static final float HALO_SIZE = 1.4f;

    /** How far the halo is pushed back along local -Z. */
    static final float HALO_BACK = 0.4f;

    /**
     * The generator's marker item — one persistent display, turned a third of
     * a revolution every {@link #SPIN_TICKS} ticks.
     */
    Marker marker(Location at, Material material, Color glow) {
        // Stays null if the spawn fails, and then no halo is added.
        Marker[] out = new Marker[1];
        // Read once, outside the guard, so the glow choice and the halo below follow the same
        // answer.
        boolean pack = Crowd.openFor(plugin);
        guard(() -> {
            var item = world.spawn(at, ItemDisplay.class, e -> {
                e.setPersistent(false);
                e.setItemStack(new ItemStack(material));
                e.setBrightness(FULL);
                e.setViewRange(1.2f);
                e.setShadowRadius(0f);
                // With the pack, the halo is the glow; without it, the outline.
                if (!pack) {
                    e.setGlowing(true);
                    e.setGlowColorOverride(glow);
                }
                var tf = new Transformation(new Vector3f(), new Quaternionf(),
                        new Vector3f(0.75f), new Quaternionf());
                e.setTransformation(tf);
                Cull.fit(e, Cull.ITEM, tf);
            });
            live.add(item);
            out[0] = new Marker(at.clone(), item);
            markers.add(out[0]);
            // One shared timer turns every marker; its first run waits 2 ticks (SETTLE) after the
            // spawns. clear() cancels it and sets it back to null, so the next marker starts a
            // fresh one.
            if (spin == null) {
                // One task turns every marker, 2 ticks after the spawns.
                spin = Bukkit.getScheduler().runTaskTimer(plugin,
                        () -> markers.forEach(Marker::turn), SETTLE, (long) SPIN_TICKS);
            }
        });
        // The halo is only added when the marker itself spawned; it is tracked in live but not in
        // the Marker.
        if (out[0] != null && pack) {
            guard(() -> live.add(halo(at, glow)));
        }
        return out[0];
    }

    /** One camera-facing glow sprite in the given colour, behind the marker. */
    private ItemDisplay halo(Location at, Color tint) {
        return world.spawn(at, ItemDisplay.class, e -> {
            e.setPersistent(false);
            e.setItemStack(sprite("glow", tint));
            e.setBrightness(FULL);
            e.setViewRange(1.2f);
            e.setShadowRadius(0f);
            e.setTransformation(new Transformation(new Vector3f(0, 0, -HALO_BACK),
                    new Quaternionf(), new Vector3f(HALO_SIZE), new Quaternionf()));
            e.setBillboard(Display.Billboard.CENTER);
        });
    }

    // ---- live display helpers ----

    /**
     * Eight thin bars around a circle, morphed from radius r0 to r1 and then
     * thinned out.
     */
    void ring(Location c, Material m, double r0, double r1, int ticks, int delay, float thick) {
        for (int i = 0; i < 8; i++) {
            // The eight bars sit at 22.5°, 67.5°, ... so each one is centred on a side of the
            // octagon.
            float a = (float) ((i + 0.5) * Math.PI / 4);
            // Turning by -a puts the bar's long local Z side along the circle's tangent.
            var q = new Quaternionf().rotateY(-a);
            // Three keyframes: start radius, end radius, vanish.
            drive(c, m, delay,
                    new int[]{0, ticks, ticks + 5},
                    new Transformation[]{
                            bar(q, a, r0, thick, 0.10f),
                            bar(q, a, r1, thick, 0.10f),
                            bar(q, a, r1 * 1.04, 0.01f, 0.02f),
                    });
        }
    }

    private static Transformation bar(Quaternionf q, float a, double r, float thick, float tall) {
        // 2·r·tan(π/8) is the side of a regular octagon whose centre-to-side distance is r; adding
        // thick closes the corners. For r = 2 and thick 0.3 the bar is about 1.96 long.
        float len = (float) (2 * r * Math.tan(Math.PI / 8)) + thick;
        return ShowKit.boxAt(new Quaternionf(q),
                new Vector3f((float) (Math.cos(a) * r), 0f, (float) (Math.sin(a) * r)),
                new Vector3f(thick, tall, len));
    }

    /**
     * A flat square rising into a column, held, then gone: with {@code drop}
     * it collapses to a wider pad on the ground, otherwise it thins to a line.
     */
    void beam(Location c, Material m, float width, float height,
              int rise, int hold, int fade, boolean drop, int delay) {
        var q = new Quaternionf();
        // Centred at half the height so the column stands on c rather than sinking into it. The
        // same pose is used twice below, so it holds still for hold ticks.
        var tall = ShowKit.boxAt(new Quaternionf(q),
                new Vector3f(0, height / 2, 0), new Vector3f(width, height, width));
        drive(c, m, delay,
                new int[]{0, rise, rise + hold, rise + hold + fade},
                new Transformation[]{
                        ShowKit.boxAt(new Quaternionf(q), new Vector3f(0, 0.05f, 0),
                                new Vector3f(width, 0.1f, width)),
                        tall, tall,
                        drop
                                ? ShowKit.boxAt(new Quaternionf(q), new Vector3f(0, 0.03f, 0),
                                new Vector3f(width * 1.25f, 0.05f, width * 1.25f))
                                : ShowKit.boxAt(new Quaternionf(q), new Vector3f(0, height / 2, 0),
                                new Vector3f(0.02f, height, 0.02f)),
                });
    }

    /** A tumbling block that grows to {@code size} and shrinks away. */
    void flash(Location c, Material m, float size, int grow, int fade) {
        // Each keyframe has a different rotation, so the block tumbles as it grows from 0.3 to
        // size and shrinks to 0.02.
        drive(c, m, 0,
                new int[]{0, grow, grow + fade},
                new Transformation[]{
                        ShowKit.boxAt(new Quaternionf().rotateY(0.78f), new Vector3f(), new Vector3f(0.3f)),
                        ShowKit.boxAt(new Quaternionf().rotateXYZ(0.6f, 1.2f, 0.3f), new Vector3f(), new Vector3f(size)),
                        ShowKit.boxAt(new Quaternionf().rotateXYZ(1.2f, 2.0f, 0.6f), new Vector3f(), new Vector3f(0.02f)),
                });
    }

    /**
     * Fragments that fly out as tumbling boxes, rise, and fall away.
     */
    void shards(Location c, List<Material> materials, int n, double reach, double lift,
                int ticks, int delay, float size, double fall) {
        for (int i = 0; i < n; i++) {
            // Even spacing plus up to half a radian of jitter, so shards never stack on one line.
            double a = 2 * Math.PI * i / n + random.nextDouble() * 0.5;
            // Each shard lands at 55%–115% of reach; its peak is 70%–130% of lift, its size
            // 70%–130% of size.
            double d = reach * (0.55 + random.nextDouble() * 0.6);
            double up = lift * (0.7 + random.nextDouble() * 0.6);
            float s = size * (0.7f + random.nextFloat() * 0.6f);
            float x = (float) Math.cos(a), z = (float) Math.sin(a);
            float rx = random.nextFloat() * 3f;
            float ry = random.nextFloat() * 3f;
            float rz = random.nextFloat() * 3f;
            // out · up · fall — three keyframes let them tumble.
            drive(c, materials.get(i % materials.size()), delay, new int[]{
                            0, Math.max(1, (int) Math.round(ticks * 0.42)), ticks},
                    new Transformation[]{
                            ShowKit.boxAt(new Quaternionf(), new Vector3f(x * 0.3f, 0.2f, z * 0.3f),
                                    new Vector3f(s)),
                            ShowKit.boxAt(new Quaternionf().rotateXYZ(rx, ry, rz),
                                    new Vector3f((float) (x * d * 0.6), (float) up,
                                            (float) (z * d * 0.6)), new Vector3f(s)),
                            ShowKit.boxAt(new Quaternionf().rotateXYZ(rx * 2.2f, ry * 2.2f, rz * 2.2f),
                                    new Vector3f((float) (x * d), (float) -fall,
                                            (float) (z * d)), new Vector3f(0.04f)),
                    });
        }
    }

    /**
     * A label that pops: it grows from nothing to {@code size}, holds, then
     * shrinks away while rising half a block.
     */
    void holo(Location c, Component text, float size, int in, int hold, int out,
              int delay, boolean through) {
        later(delay, () -> {
            var t = world.spawn(c, TextDisplay.class, e -> {
                e.setPersistent(false);
                e.text(text);
                e.setBillboard(Display.Billboard.CENTER);
                e.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
                e.setShadowed(true);
                e.setSeeThrough(through);
                e.setBrightness(FULL);
                e.setViewRange(3f);
                // Spawned tiny, so it can grow in.
                e.setTransformation(scaled(0.01f, 0f));
            });
            live.add(t);
            // Grow in, hold, shrink out half a block up.
            morphAt(t,SETTLE, in, scaled(size, 0f));
            morphAt(t,SETTLE + in + hold, out, scaled(0.01f, 0.5f));
            // For teamOut's cross (delay 8, in 5, hold 70, out 10) it grows from tick 10, shrinks
            // from 85 and is removed at 96.
            later(SETTLE + in + hold + out + 1, () -> drop(t));
        });
    }

    /**
     * The lift moves the label up as it shrinks; rotations stay at identity.
     */
    private static Transformation scaled(float size, float lift) {
        return new Transformation(new Vector3f(0, lift, 0), new Quaternionf(),
                new Vector3f(size), new Quaternionf());
    }

    /**
     * Drive a display through several poses: spawn static, then interpolate
     * between consecutive keyframes. The shape primitives above are built
     * entirely from this.
     */
    void drive(Location c, Material m, int delay, int[] at, Transformation[] tf) {
        drive(c, m, null, delay, at, tf);
    }

    /** {@link #drive} with the display glowing in the given colour. */
    void drive(Location c, Material m, Color glow, int delay, int[] at, Transformation[] tf) {
        // The display is spawned lower and every pose lifted by the same amount.
        float drop = Cull.drop(Cull.BLOCK, Display.Billboard.FIXED, tf);
        var lifted = lift(tf, drop);
        var low = c.clone().subtract(0, drop, 0);
        later(delay, () -> {
            var d = ShowKit.block(world, low, m, lifted[0], 15);
            // One box for the whole path, sized across every pose.
            Cull.fit(d, Cull.BLOCK, lifted);
            live.add(d);
            if (glow != null) {
                d.setGlowColorOverride(glow);
                d.setGlowing(true);
            }
            // Keyframe i is reached SETTLE + at[i] ticks after spawn, and each segment runs from
            // the previous keyframe. For ring(..., ticks 12): at = {0, 12, 17}, so morphs start at
            // 2 (over 12) and 14 (over 5), and the display is removed at 20.
            for (int i = 1; i < at.length; i++) {
                morphAt(d,SETTLE + at[i - 1], at[i] - at[i - 1], lifted[i]);
            }
            // Removal comes one tick after the last segment ends, so the final pose is shown
            // before the entity goes. at and tf must be the same length and must not be empty.
            later(SETTLE + at[at.length - 1] + 1, () -> drop(d));
        });
    }

    /** Every pose lifted by {@code dy}. */
    private static Transformation[] lift(Transformation[] tf, float dy) {
        var out = new Transformation[tf.length];
        for (int i = 0; i < tf.length; i++) {
            out[i] = Cull.lift(tf[i], dy);
        }
        return out;
    }

    /** A lasting, posable prop — no clock, no removal, fixed pose. */
    BlockDisplay prop(Location c, Material m, Transformation tf) {
        BlockDisplay[] out = new BlockDisplay[1];
        guard(() -> {
            out[0] = ShowKit.block(world, c, m, tf, 15);
            Cull.fit(out[0], Cull.BLOCK, tf);
            live.add(out[0]);
        });
        return out[0];
    }

    /**
     * Animate an existing display through the given keyframes, then remove it.
     */
    void play(Display d, int[] at, Transformation[] tf) {
        if (d == null) {
            return;
        }
        // Unlike drive, there is no SETTLE and no spawn pose: the first segment starts at once and
        // lasts at[0] ticks, so at[0] is a duration, not a start time.
        for (int i = 0; i < at.length; i++) {
            morphAt(d,i == 0 ? 0 : at[i - 1], at[i] - (i == 0 ? 0 : at[i - 1]), tf[i]);
        }
        later(at[at.length - 1] + 1, () -> drop(d));
    }

    /** Move a prop to a new pose over {@code ticks}. */
    void move(Display d, Transformation to, int ticks) {
        if (d != null) {
            morphAt(d,0, ticks, to);
        }
    }

    /** Take a prop down. */
    void remove(Display d) {
        if (d != null) {
            drop(d);
        }
    }

    /**
     * Interpolate a display to a pose after {@code when} ticks, over
     * {@code ticks} ticks.
     */
    private void morphAt(Display d, int when, int ticks, Transformation to) {
        // The display may have been removed by clear() or drop() before this fires, so a stale
        // morph just does nothing.
        later(when, () -> {
            if (!d.isValid()) {
                return;
            }
            // Grow the box before the pose changes.
            var b = Cull.bounds(d);
            if (b != null) {
                Cull.grow(d, b, to);
            }
            d.setInterpolationDelay(0);
            // A zero-tick segment would jump to the pose; at least one tick keeps it an
            // interpolation.
            d.setInterpolationDuration(Math.max(1, ticks));
            d.setTransformation(to);
        });
    }

    private void drop(Entity e) {
        if (e.isValid()) {
            e.remove();
        }
        // Always taken out of live, even when the entity was already gone.
        live.remove(e);
    }

    /**
     * A delay of zero or less runs the action at once on the caller's thread, outside any guard
     * and not tracked; only a positive delay becomes a tracked task that clear() can cancel.
     */
    void later(int ticks, Runnable run) {
        if (ticks <= 0) {
            run.run();
            return;
        }
        // The array gives the lambda a handle to its own task; runTaskLater returns before a delay
        // of at least one tick can run it, so self[0] is always set by then.
        BukkitTask[] self = new BukkitTask[1];
        self[0] = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // A task that has fired takes itself out of the list first, so the list holds only
            // pending work and clear() cancels nothing that has already run.
            tasks.remove(self[0]);
            guard(run);
        }, ticks);
        tasks.add(self[0]);
    }

    /** A one-shot FX must never break the plugin. */
    private void guard(Runnable run) {
        try {
            run.run();
        } catch (RuntimeException | LinkageError ignored) {
            // An effect is not worth the match; linkage errors included.
        }
    }
}
