/*
 * Animates the decorative display entities of a space-station training deck: spinning holo logos
 * and halos, ring lights, sliding doors, a patrol drone, warp and reactor rings, tilting panels, a
 * crown ring, an armory sword and a looping shuttle. The constructor registers one Part per
 * entity, holding a zone filter, an extra visibility gate, an update period in ticks, a spawn
 * factory and a Poser that maps a Ctx to a Pose. Each tick call then despawns parts whose zone or
 * gate is off, spawns missing ones once their chunk is loaded, and moves or reshapes live ones
 * with client interpolation. Warp speed and the crown flash are shared state that boostWarp and
 * flashCrown set and tick advances or clears; remove despawns everything, and a later tick spawns
 * it again.
 */
package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

final class StationMotion {

    /**
     * Snapshot passed to every Poser each tick: t is the time that drives all motion, zone is the
     * viewer's current zone, px/py/pz its deck-relative position, zones the set of zones whose
     * parts stay active, and others further positions read as {x, y, z}.
     */
    record Ctx(double t, TrainingDeck.Zone zone, double px, double py, double pz,
               Set<TrainingDeck.Zone> zones, List<double[]> others) {

        /**
         * Single-viewer form: only the viewer's own zone stays active and there are no other
         * positions, so doors react to px/py/pz alone.
         */
        Ctx(double t, TrainingDeck.Zone zone, double px, double py, double pz) {
            this(t, zone, px, py, pz, Set.of(zone), List.of());
        }
    }

    /**
     * Target state for one display: deck-relative position plus its transformation; jump true
     * makes the move and reshape instant instead of interpolated.
     */
    record Pose(double x, double y, double z, Transformation tf, boolean jump) {
    }

    interface Poser {

        Pose at(Ctx ctx);
    }

    /**
     * One managed display entity; d is null while it is despawned, and parts are updated in the
     * order they were added.
     */
    private final class Part {

        final TrainingDeck.Zone zone;
        final BooleanSupplier when;
        final int every;
        final Supplier<Display> create;
        final Poser pose;
        /**
         * Live entity, or null; tick sets it back to null whenever the part goes inactive.
         */
        Display d;
        /**
         * Last raw pose transformation sent, so tick can skip identical updates.
         */
        Transformation last;
        /**
         * Zone name seen at the last update; starts empty so the first update counts as a zone
         * change.
         */
        String lastZone = "";
        /**
         * Height the entity sits below its pose, set once at spawn; the transformation is lifted
         * by the same amount through Cull.lift.
         */
        float drop;

        Part(TrainingDeck.Zone zone, BooleanSupplier when, int every,
             Supplier<Display> create, Poser pose) {
            this.zone = zone;
            this.when = when;
            this.every = every;
            this.create = create;
            this.pose = pose;
        }
    }

    private final World world;
    /**
     * Z offset added to every deck coordinate by at, and used for the chunk check in tick.
     */
    private final int oz;
    private final List<Part> parts = new ArrayList<>();
    /**
     * Rotation of both warp rings, advanced in tick faster while a boost is running.
     */
    private double warpAngle;
    private double warpBoostUntil;
    /**
     * t of the previous tick; boostWarp and flashCrown time their effects from it.
     */
    private double lastT;
    /**
     * Time at which the crown glow ends; 0 means no flash is pending.
     */
    private double flashUntil;
    private final List<Part> crown = new ArrayList<>();
    private final String theme;
    private final StationLayout layout;
    /**
     * Default logo centre, used when the holo module has no placed position.
     */
    static final double HOLO_X = 0.5;
    static final double HOLO_Y = 10.5;
    static final double HOLO_Z = 0.5;

    StationMotion(World world, int oz) {
        this(world, oz, () -> false);
    }

    StationMotion(World world, int oz, BooleanSupplier pack) {
        this(world, oz, pack, null, null);
    }

    StationMotion(World world, int oz, BooleanSupplier pack,
                  ShipSettings ship, String rank) {
        this(world, oz, pack, ship, rank, StationLayout.TEMPLATE);
    }

    StationMotion(World world, int oz, BooleanSupplier pack,
                  ShipSettings ship, String rank, StationLayout layout) {
        this.world = world;
        this.oz = oz;
        // A null layout falls back to TEMPLATE, and a null ship to fresh ShipSettings, so every
        // base module below is built from defaults.
        this.layout = layout == null ? StationLayout.TEMPLATE : layout;
        ShipSettings s = ship == null ? new ShipSettings() : ship;
        this.theme = s.theme;
        logo(pack, s.base("holo"), rank);
        ringLights(s.base("lights"));
        doors();
        bridge();
        radar(s.base("radar"));
        reactor(s.base("reactor"));
        panels();
        arena();
        armory();
        shuttle(s.base("shuttle"));
        // Extra module copies add more instances of the same kinds; a kind without a case here
        // adds nothing.
        for (ShipSettings.Module m : s.copies()) {
            switch (m.kind) {
                case "holo" -> logo(pack, m, rank);
                case "lights" -> ringLights(m);
                case "radar" -> radar(m);
                case "reactor" -> reactor(m);
                case "shuttle" -> shuttle(m);
                default -> {
                }
            }
        }
    }

    /**
     * A null module counts as switched on; only an existing module with on false disables its
     * builder.
     */
    private static boolean off(ShipSettings.Module m) {
        return m != null && !m.on;
    }

    /**
     * Returning null for a placed module makes its parts active in every zone, since tick treats a
     * null zone as always on.
     */
    private static TrainingDeck.Zone zone(ShipSettings.Module m, TrainingDeck.Zone home) {
        return m != null && m.placed() ? null : home;
    }

    private static float size(ShipSettings.Module m) {
        return m == null ? 1f : m.size;
    }

    private static float speed(ShipSettings.Module m) {
        return m == null ? 1f : m.speed;
    }

    record Halo(float r, float tilt, float spin, float phase, Color color, float run) {

        /**
         * The X turn of a quarter circle plus tilt is applied to vectors first, tipping the ring's
         * XY plane almost flat, then the Y turn spins it by phase plus t times spin.
         */
        Quaternionf at(double t) {
            return new Quaternionf()
                    .rotateY((float) (phase + t * spin))
                    .rotateX((float) (Math.PI / 2 + tilt));
        }

        /**
         * Point on the ring's circle at angle t times run, carried through the same rotation as
         * the ring so the glint rides on the halo.
         */
        Vector3f spark(double t) {
            double a = t * run;
            return at(t).transform(new Vector3f(
                    (float) (Math.cos(a) * r), (float) (Math.sin(a) * r), 0));
        }
    }

    /**
     * Two halos at radius 4.4 and 5.1, tilted and spinning in opposite directions; only the first
     * takes a module tint in logo.
     */
    static final List<Halo> HALOS = List.of(
            new Halo(4.4f, 0.28f, 0.42f, 0f, Color.fromRGB(0x22D3EE), 0.90f),
            new Halo(5.1f, -0.38f, -0.30f, 1.7f, Color.fromRGB(0x8B5CF6), -0.70f));
    static final float DOOR_WING = 2.6f;
    static final float DOOR_SHUT = 1.3f;
    /**
     * Leaf offsets from the doorway centre; shut 1.3 is half of the 2.6 wing, so the two leaves
     * meet at the centre.
     */
    static final float DOOR_OPEN = 4.02f;

    private void logo(BooleanSupplier pack, ShipSettings.Module mod, String rank) {
        if (off(mod)) {
            return;
        }
        // Gate for the block-built fallback rings, which show only while pack reports false; the
        // sprites use pack directly.
        BooleanSupplier none = () -> !pack.getAsBoolean();
        TrainingDeck.Zone zone = zone(mod, TrainingDeck.Zone.HUB);
        boolean placed = mod != null && mod.placed();
        double hx = placed ? mod.x : HOLO_X;
        double hy = placed ? mod.y : HOLO_Y;
        double hz = placed ? mod.z : HOLO_Z;
        float k = size(mod);
        float spd = speed(mod);
        String logo = mod == null ? "wd" : mod.logo;
        float mark = 7.1111116f * k;
        // An "img:" logo adds no central sprite, but the halos, glints and fallback rings below
        // are still added.
        if (!logo.startsWith("img:")) {
            String sprite = switch (logo) {
                case "aurora", "eclipse", "solaris" -> "holo_" + logo;
                case "rank" -> "holo_rank";
                default -> "holo";
            };
            Color tint = "rank".equals(logo) ? Color.fromRGB(RankBadge.color(rank).value()) : null;
            // Central sprite bobs 0.18 times k up and down at 0.8 radians per unit of t, e.g. at t
            // of about 1.96 it sits 0.18k above hy.
            add(zone, pack, 4,
                    () -> sprite(sprite, tint, Display.Billboard.VERTICAL, hx, hy, hz),
                    c -> new Pose(hx, hy + 0.18 * k * Math.sin(c.t() * 0.8), hz,
                            scaled(new Quaternionf(), mark), false));
        }
        // -1 means no module tint, so every halo keeps its built-in colour.
        int tint = mod == null ? -1 : mod.rgb();
        for (int i = 0; i < HALOS.size(); i++) {
            Halo base = HALOS.get(i);
            Color color = i == 0 && tint >= 0 ? Color.fromRGB(tint) : base.color();
            // Radius follows module size, and both spin and glint speed follow module speed.
            Halo h = new Halo(base.r() * k, base.tilt(), base.spin() * spd,
                    base.phase(), color, base.run() * spd);
            // Sprite scale grows in proportion to the halo radius.
            float size = h.r() / 0.484375f;
            add(zone, pack, 10,
                    () -> sprite("halo", h.color(), Display.Billboard.FIXED, hx, hy, hz),
                    c -> new Pose(hx, hy, hz, scaled(h.at(c.t()), size), false));
            // Each halo also gets a white glint updated every 2 ticks, moving along the halo's
            // circle.
            add(zone, pack, 2,
                    () -> sprite("glint", Color.WHITE, Display.Billboard.CENTER, hx, hy, hz),
                    c -> {
                        Vector3f p = h.spark(c.t());
                        return new Pose(hx + p.x, hy + p.y, hz + p.z,
                                scaled(new Quaternionf(), 0.9f), false);
                    });
        }
        // Fallback rings hang 5.9 below the logo: two upright rings of 10 blocks, radius 2.2k,
        // centred 1.2k left and right, spinning about Y together.
        double fy = hy - 5.9;
        for (int ring = 0; ring < 2; ring++) {
            Material m = ring == 0 ? Material.SEA_LANTERN : Material.AMETHYST_BLOCK;
            float cx = (ring == 0 ? -1.2f : 1.2f) * k;
            for (int i = 0; i < 10; i++) {
                double a = i * Math.PI * 2 / 10;
                Vector3f off = new Vector3f(
                        cx + (float) (Math.cos(a) * 2.2 * k), (float) (Math.sin(a) * 2.2 * k), 0);
                add(zone, none, 10, () -> block(hx, fy, hz, m),
                        c -> new Pose(hx, fy, hz, cube(new Quaternionf()
                                .rotateY((float) (c.t() * 0.6 * spd)), off, 0.42f * k), false));
            }
        }
    }

    /**
     * Four lamps a quarter turn apart orbit a centre at radius 13 times size, 0.25 radians per
     * unit of t times speed.
     */
    private void ringLights(ShipSettings.Module mod) {
        if (off(mod)) {
            return;
        }
        boolean placed = mod != null && mod.placed();
        double cx = placed ? mod.x : 0.5;
        double cy = placed ? mod.y : 23.1;
        double cz = placed ? mod.z : 0.5;
        Material lamp = ShipSettings.glow(mod == null ? null : mod.color, Material.SEA_LANTERN);
        float r = 13f * size(mod);
        float spd = speed(mod);
        TrainingDeck.Zone zone = zone(mod, TrainingDeck.Zone.HUB);
        for (int i = 0; i < 4; i++) {
            double phase = i * Math.PI / 2;
            add(zone, 10, () -> block(cx, cy, cz, lamp),
                    c -> new Pose(cx, cy, cz, cube(new Quaternionf()
                            .rotateY((float) (c.t() * 0.25 * spd + phase)),
                            new Vector3f(r, 0, 0), 1.1f), false));
        }
    }

    private void doors() {
        // Each row is {x, z, axis}; axis 1 means the leaves slide along X, 0 along Z.
        double[][] doors = {{0.5, -16.5, 1}, {17.5, 0.5, 0}, {0.5, 14.5, 1}, {-16.5, 0.5, 0}};
        for (double[] door : doors) {
            boolean alongX = door[2] == 1;
            // Per-doorway state shared by both leaves: index 0 is the viewer, index i is
            // others.get(i - 1); last stores {x, z}, so prev[1] is a z value.
            List<Boolean> open = new ArrayList<>();
            List<double[]> last = new ArrayList<>();
            // Leaf -1 is added first, so within a tick it refreshes the shared state before leaf
            // +1 reads it.
            for (int side = -1; side <= 1; side += 2) {
                int s = side;
                add(null, 4, () -> block(door[0], 1, door[1], ShipSettings.doorMaterial(theme)),
                        c -> {
                            // only the first leaf updates the shared open state; both leaves read it
                            if (s < 0) {
                                int n = 1 + c.others().size();
                                // The lists grow to the current number of positions but never
                                // shrink; surplus slots are reset to closed below.
                                while (open.size() < n) {
                                    open.add(false);
                                    last.add(null);
                                }
                                for (int i = 0; i < open.size(); i++) {
                                    double[] at = i == 0 ? new double[]{c.px(), c.py(), c.pz()}
                                            : i - 1 < c.others().size() ? c.others().get(i - 1) : null;
                                    if (at == null) {
                                        open.set(i, false);
                                        last.set(i, null);
                                        continue;
                                    }
                                    double[] prev = last.get(i);
                                    // Motion since this part's last update; the first sample has
                                    // none, so only the inside-doorway test can open it.
                                    double mx = prev == null ? 0 : at[0] - prev[0];
                                    double mz = prev == null ? 0 : at[2] - prev[1];
                                    last.set(i, new double[]{at[0], at[2]});
                                    // Positions more than 4 blocks above or below the door base at
                                    // y 1 never hold it open.
                                    boolean near = Math.abs(at[1] - 1) < 4;
                                    open.set(i, near && doorOpen(open.get(i), at[0] - door[0], at[2] - door[1],
                                            mx, mz, alongX));
                                }
                            }
                            // The door opens for anyone: one open slot is enough to slide both
                            // leaves.
                            boolean anyOpen = false;
                            for (boolean b : open) {
                                anyOpen |= b;
                            }
                            // Leaf spans: shut, centre plus or minus 1.3 with width 2.6 covers 0
                            // to 2.6 on each side; open, 4.02 moves it to cover 2.72 to 5.32.
                            float shift = s * (anyOpen ? DOOR_OPEN : DOOR_SHUT);
                            Vector3f size = alongX ? new Vector3f(DOOR_WING, 5, 0.3f) : new Vector3f(0.3f, 5, DOOR_WING);
                            Vector3f off = alongX ? new Vector3f(shift, 2.5f, 0) : new Vector3f(0, 2.5f, shift);
                            return new Pose(door[0], 1, door[1], box(new Quaternionf(), off, size), false);
                        });
            }
        }
    }

    /**
     * Decides one position's open state from its offset dx/dz to the doorway centre and its motion
     * mx/mz since the last sample.
     */
    static boolean doorOpen(boolean wasOpen, double dx, double dz, double mx, double mz, boolean alongX) {
        double d = Math.hypot(dx, dz);
        double across = alongX ? Math.abs(dz) : Math.abs(dx);
        double along = alongX ? Math.abs(dx) : Math.abs(dz);
        // Standing in the doorway itself: within 0.9 across the opening and 2.5 along it.
        if (across < 0.9 && along < 2.5) {
            return true;
        }
        double moved = Math.hypot(mx, mz);
        // Speed toward the centre, the negative of motion projected on the outward direction; e.g.
        // dx 3, dz 0, mx -0.3 gives toward 0.3, and with d 3 under 4.5 the door opens.
        double toward = d < 1e-6 ? 0 : -(dx * mx + dz * mz) / d;
        if (toward > 0.15 && d < 4.5) {
            return true;
        }
        // An open door stays open only while the position is within 2.5 and still moving more than
        // 0.05 per sample.
        return wasOpen && d < 2.5 && moved > 0.05;
    }

    private void bridge() {
        // Drone sweeps x over 58 plus or minus 30 and z over 0.5 plus or minus 8 at different
        // rates, bobs 0.4 in y and turns about Y.
        Poser drone = c -> new Pose(58 + 30 * Math.sin(c.t() * 0.12),
                24 + 0.4 * Math.sin(c.t() * 1.3),
                0.5 + 8 * Math.sin(c.t() * 0.4),
                box(new Quaternionf().rotateY((float) (c.t() * 0.5)),
                        new Vector3f(), new Vector3f(1.4f, 0.45f, 1.4f)), false);
        add(TrainingDeck.Zone.BRIDGE, 10, () -> block(58, 24, 0.5, Material.IRON_BLOCK), drone);
        // Light follows the drone pose 0.45 lower, reusing the drone Poser so both stay in step.
        add(TrainingDeck.Zone.BRIDGE, 10, () -> block(58, 24, 0.5, Material.SEA_LANTERN),
                c -> {
                    Pose p = drone.at(c);
                    return new Pose(p.x(), p.y() - 0.45, p.z(),
                            box(new Quaternionf(), new Vector3f(), new Vector3f(0.5f, 0.3f, 0.5f)), false);
                });
        // Two warp rings of 8 cubes in the YZ plane, radius 4.2 and 5.6, turning about X in
        // opposite directions by the shared warpAngle rather than by t.
        for (int ring = 0; ring < 2; ring++) {
            float r = ring == 0 ? 4.2f : 5.6f;
            int dir = ring == 0 ? 1 : -1;
            Material m = ShipSettings.warpMaterials(theme)[ring];
            for (int i = 0; i < 8; i++) {
                double a = i * Math.PI * 2 / 8;
                Vector3f off = new Vector3f(0, (float) (Math.sin(a) * r), (float) (Math.cos(a) * r));
                add(TrainingDeck.Zone.BRIDGE, 10, () -> block(TrainingDeck.WARP_X, TrainingDeck.WARP_Y, 0.5, m),
                        c -> new Pose(TrainingDeck.WARP_X, TrainingDeck.WARP_Y, 0.5,
                                cube(new Quaternionf().rotateX((float) (dir * warpAngle)), off, 0.8f), false));
            }
        }
    }

    /**
     * One flattened dish, 3.2k wide, lifted 0.6k, spinning about Y and tipped -0.9 radians about
     * X.
     */
    private void radar(ShipSettings.Module mod) {
        if (off(mod)) {
            return;
        }
        boolean placed = mod != null && mod.placed();
        double rx = placed ? mod.x : 96.5;
        double rz = placed ? mod.z : -69.5;
        double ry = placed ? mod.y : 22.0;
        float k = size(mod);
        float spd = speed(mod);
        add(zone(mod, TrainingDeck.Zone.BRIDGE), 10, () -> block(rx, ry, rz, Material.SMOOTH_QUARTZ),
                c -> new Pose(rx, ry, rz,
                        box(new Quaternionf().rotateY((float) (c.t() * 0.7 * spd)).rotateX(-0.9f),
                                new Vector3f(0, 0.6f * k, 0), new Vector3f(3.2f * k, 0.25f * k, 3.2f * k)), false));
    }

    /**
     * Two horizontal rings of 8 cubes, radius 4k and 5.5k; the outer sits 1.2k higher and turns
     * the other way at 0.4 against 0.6.
     */
    private void reactor(ShipSettings.Module mod) {
        if (off(mod)) {
            return;
        }
        boolean placed = mod != null && mod.placed();
        double cx = placed ? mod.x : 80.5;
        double cz = placed ? mod.z : -43.5;
        double base = placed ? mod.y : 21.2;
        float k = size(mod);
        float spd = speed(mod);
        TrainingDeck.Zone zone = zone(mod, TrainingDeck.Zone.BRIDGE);
        for (int ring = 0; ring < 2; ring++) {
            float r = (ring == 0 ? 4.0f : 5.5f) * k;
            double y = base + (ring == 0 ? 0 : 1.2 * k);
            double speed = (ring == 0 ? 0.6 : -0.4) * spd;
            Material m = ring == 0 ? ShipSettings.glow(mod == null ? null : mod.color, Material.AMETHYST_BLOCK) : Material.SEA_LANTERN;
            for (int i = 0; i < 8; i++) {
                double a = i * Math.PI * 2 / 8;
                Vector3f off = new Vector3f((float) (Math.cos(a) * r), 0, (float) (Math.sin(a) * r));
                add(zone, 10, () -> block(cx, y, cz, m),
                        c -> new Pose(cx, y, cz,
                                cube(new Quaternionf().rotateY((float) (c.t() * speed)), off, 0.7f * k), false));
            }
        }
    }

    private void panels() {
        int i = 0;
        // x runs 30, 39 and so on to 93, two rows each, so 16 panels; index k shifts each panel's
        // rocking phase by 0.05.
        for (int x = 30; x <= 94; x += 9) {
            for (int z : new int[]{-24, -31}) {
                int k = i++;
                double px = x + 0.5, pz = z + 0.5;
                double py = 20.3;
                // Panels update only every 20 ticks and rely on interpolation for their slow
                // 0.45-radian rocking.
                add(TrainingDeck.Zone.BRIDGE, 20, () -> block(px, py, pz, Material.BLUE_CONCRETE),
                        c -> new Pose(px, py, pz,
                                box(new Quaternionf().rotateX((float) (0.45 * Math.sin(c.t() * 0.1 + k * 0.05))),
                                        new Vector3f(), new Vector3f(7f, 0.15f, 4.5f)), false));
            }
        }
    }

    /**
     * Eight cubes orbit at radius 7 an eighth of a turn apart; they form the crown list that
     * flashCrown lights.
     */
    private void arena() {
        for (int i = 0; i < 8; i++) {
            double phase = i * Math.PI * 2 / 8;
            Part p = add(TrainingDeck.Zone.SPARRING, 10,
                    () -> block(0.5, 15.0, 28.5, ShipSettings.crownMaterial(theme)),
                    c -> new Pose(0.5, 15.0, 28.5,
                            cube(new Quaternionf().rotateY((float) (c.t() * 0.3 + phase)), new Vector3f(7, 0, 0), 0.9f), false));
            crown.add(p);
        }
    }

    private void armory() {
        // The sword's spot comes from the layout, with the given numbers as its default.
        double[] s = layout.point("armory", -24.5, 3.8, 0.5);
        add(TrainingDeck.Zone.ARMORY, 10,
                () -> world.spawn(at(s[0], s[1], s[2]), ItemDisplay.class, d -> {
                    setup(d);
                    d.setItemStack(new ItemStack(Material.DIAMOND_SWORD));
                }),
                c -> new Pose(s[0], s[1], s[2],
                        new Transformation(new Vector3f(), new Quaternionf().rotateY((float) (c.t() * 0.9)),
                                new Vector3f(1.6f), new Quaternionf()), false));
    }

    private void shuttle(ShipSettings.Module mod) {
        if (off(mod)) {
            return;
        }
        boolean placed = mod != null && mod.placed();
        float k = size(mod);
        float spd = speed(mod);
        // Each row is {block, centre offset, size}, scaled by module size before use.
        Object[][] bits = {
                {Material.LIGHT_GRAY_CONCRETE, new Vector3f(0, 0, 0), new Vector3f(3, 2, 8)},
                {Material.WHITE_CONCRETE, new Vector3f(0, -0.1f, 4.8f), new Vector3f(2, 1.6f, 1.6f)},
                {Material.POLISHED_DEEPSLATE, new Vector3f(0, -0.6f, -1), new Vector3f(9, 0.3f, 2.6f)},
                {Material.POLISHED_DEEPSLATE, new Vector3f(0, 1.6f, -2.8f), new Vector3f(0.3f, 1.4f, 2f)},
                {Material.SEA_LANTERN, new Vector3f(0, 0, -4.15f), new Vector3f(2.2f, 1.3f, 0.3f)}
        };
        for (Object[] b : bits) {
            Material m = (Material) b[0];
            Vector3f off = new Vector3f((Vector3f) b[1]).mul(k);
            Vector3f size = new Vector3f((Vector3f) b[2]).mul(k);
            // Shuttle parts have no zone, so they exist everywhere; without a placement their path
            // follows the viewer's current zone.
            add(null, 5, () -> block(0.5, 40.0, 0.5, m), c -> {
                double t = c.t() * spd;
                double[] p = placed ? loopAt(mod, t) : shuttleAt(c.zone(), t);
                double[] q = placed ? loopAt(mod, t + 0.5) : shuttleAt(c.zone(), t + 0.5);
                // Heading is taken from the current point toward the point 0.5 ahead in t, so the
                // hull faces along its path.
                float yaw = (float) Math.atan2(q[0] - p[0], q[2] - p[2]);
                return new Pose(p[0], p[1], p[2], box(new Quaternionf().rotateY(yaw), off, size), false);
            });
        }
    }

    /**
     * Circle of radius 30 times size around the module's point, with a 0.6 bob in y.
     */
    static double[] loopAt(ShipSettings.Module mod, double t) {
        double a = t * 0.16, r = 30f * mod.size;
        return new double[]{mod.x + r * Math.cos(a), mod.y + Math.sin(t * 0.5) * 0.6, mod.z + r * Math.sin(a)};
    }

    static double[] shuttleAt(TrainingDeck.Zone zone, double t) {
        // {center x, center z, radius x, radius z, height}
        double[] e = switch (zone) {
            case SPARRING -> new double[]{0, 58, 34, 10, 8};
            case RANGE -> new double[]{-44, -50, 20, 32, 9};
            case BRIDGE -> new double[]{64, 40, 40, 15, 11};
            case ARMORY -> new double[]{-54, 0, 10, 32, 6};
            default -> new double[]{0, 0, 42, 42, 40};
        };
        // Ellipse around {e0, e1} with radii e2 and e3 at height e4; e.g. SPARRING at t 0 gives x
        // 34, y 8, z 58.
        double a = t * 0.16;
        return new double[]{e[0] + e[2] * Math.cos(a), e[4] + Math.sin(t * 0.5) * 0.6, e[1] + e[3] * Math.sin(a)};
    }

    /**
     * Fast warp spin for 2.5 units of t past the last tick.
     */
    void boostWarp() {
        warpBoostUntil = lastT + 2.5;
    }

    /**
     * Glows every live crown cube white at once; tick clears the glow 1.2 units of t later.
     */
    void flashCrown() {
        flashUntil = lastT + 1.2;
        for (Part p : crown) {
            if (p.d != null && p.d.isValid()) {
                p.d.setGlowColorOverride(Color.WHITE);
                p.d.setGlowing(true);
            }
        }
    }

    void tick(long ticks, Ctx c) {
        // Elapsed time is clamped to 0 to 1, so a reset or large jump in t cannot spin the warp
        // rings backwards or wildly.
        double dt = Math.max(0, Math.min(1, c.t() - lastT));
        lastT = c.t();
        // Warp advances 2.6 per unit of t while boosted, 0.5 otherwise; e.g. dt 0.05 gives 0.13
        // against 0.025.
        warpAngle += dt * (c.t() < warpBoostUntil ? 2.6 : 0.5);
        // Zero marks no pending flash, so this runs once per flash.
        if (flashUntil > 0 && c.t() >= flashUntil) {
            flashUntil = 0;
            for (Part p : crown) {
                if (p.d != null && p.d.isValid()) {
                    p.d.setGlowing(false);
                }
            }
        }
        for (Part p : parts) {
            // A part stays active when its zone is null or listed in zones and its gate passes;
            // otherwise its entity is despawned.
            boolean active = (p.zone == null || c.zones().contains(p.zone))
                    && p.when.getAsBoolean();
            if (!active) {
                if (p.d != null) {
                    p.d.remove();
                    p.d = null;
                }
                continue;
            }
            // Live parts update only on ticks divisible by every; missing ones may spawn on any
            // tick.
            if (ticks % p.every != 0 && p.d != null) {
                continue;
            }
            Pose pose = p.pose.at(c);
            // Any change of the viewer's zone forces an instant update, so nothing glides across
            // from an old path.
            boolean jump = pose.jump() || !p.lastZone.equals(c.zone().name());
            p.lastZone = c.zone().name();
            if (p.d != null && p.d.isValid()) {
                Location to = at(pose.x(), pose.y() - p.drop, pose.z());
                // Moves under 0.01 blocks are skipped; the glide time is the part's period, capped
                // at 59.
                if (to.distanceSquared(p.d.getLocation()) > 0.0001) {
                    p.d.setTeleportDuration(jump ? 0 : Math.min(59, p.every));
                    p.d.teleport(to);
                }
                // This compares against the raw pose transformation, so p.last below must store
                // pose.tf(), not the lifted one.
                if (!pose.tf().equals(p.last)) {
                    // Only the transformation is lifted by the fixed drop; the bounds from Cull
                    // are grown to cover the new shape before it is applied.
                    Transformation tf = Cull.lift(pose.tf(), p.drop);
                    Cull.Bounds b = Cull.bounds(p.d);
                    if (b != null) {
                        Cull.grow(p.d, b, tf);
                    }
                    p.d.setInterpolationDelay(0);
                    p.d.setInterpolationDuration(jump ? 0 : p.every);
                    p.d.setTransformation(tf);
                    p.last = pose.tf();
                }
                continue;
            }
            // Chunk coordinates of the pose, including the oz offset; spawning waits until that
            // chunk is loaded and retries on a later tick.
            if (!world.isChunkLoaded(
                    Math.floorDiv((int) Math.floor(pose.x()), 16),
                    Math.floorDiv(oz + (int) Math.floor(pose.z()), 16))) {
                continue;
            }
            p.d = p.create.get();
            Cull.Bounds b = Cull.bounds(p.d);
            // The drop is chosen once from the spawned entity's bounds, billboard mode and first
            // pose, and reused for its whole life.
            p.drop = b == null ? 0 : Cull.dropTurning(b, Cull.billboard(p.d), pose.tf());
            p.d.teleport(at(pose.x(), pose.y() - p.drop, pose.z()));
            p.d.setTransformation(Cull.lift(pose.tf(), p.drop));
            if (b != null) {
                if (p.drop > 0) {
                    Cull.boxTurning(p.d, b, pose.tf(), p.drop);
                } else {
                    Cull.fit(p.d, b, pose.tf());
                }
            }
            p.last = pose.tf();
        }
    }

    /**
     * Despawns every entity; the parts stay registered, so a later tick can spawn them again.
     */
    void remove() {
        for (Part p : parts) {
            if (p.d != null) {
                p.d.remove();
            }
            p.d = null;
        }
    }

    /**
     * Always-on gate for parts that depend only on their zone.
     */
    private Part add(TrainingDeck.Zone zone, int every, Supplier<Display> create, Poser pose) {
        return add(zone, () -> true, every, create, pose);
    }

    /**
     * Returns the Part so callers such as arena can keep a handle to its live entity.
     */
    private Part add(TrainingDeck.Zone zone, BooleanSupplier when, int every,
                     Supplier<Display> create, Poser pose) {
        Part p = new Part(zone, when, every, create, pose);
        parts.add(p);
        return p;
    }

    private ItemDisplay sprite(String name, Color tint, Display.Billboard billboard,
                               double x, double y, double z) {
        return world.spawn(at(x, y, z), ItemDisplay.class, d -> {
            setup(d);
            d.setItemStack(MatchFx.sprite(name, tint));
            // FIXED is skipped here since it needs no setBillboard call.
            if (billboard != Display.Billboard.FIXED) {
                d.setBillboard(billboard);
            }
        });
    }

    /**
     * Uniform scale and rotation with no translation; the rotation is copied.
     */
    static Transformation scaled(Quaternionf r, float size) {
        return new Transformation(new Vector3f(), new Quaternionf(r),
                new Vector3f(size), new Quaternionf());
    }

    private Location at(double x, double y, double z) {
        // Deck coordinates to world: y is raised by TrainingDeck.Y, z shifted by oz, and x used as
        // is.
        return new Location(world, x, TrainingDeck.Y + y, oz + z);
    }

    private BlockDisplay block(double x, double y, double z, Material m) {
        return world.spawn(at(x, y, z), BlockDisplay.class, d -> {
            setup(d);
            d.setBlock(m.createBlockData());
        });
    }

    private static void setup(Display d) {
        // Not saved with the chunk, fully lit regardless of surroundings, view range multiplier
        // 2.5, no shadow.
        d.setPersistent(false);
        d.setBrightness(new Display.Brightness(15, 15));
        d.setViewRange(2.5f);
        d.setShadowRadius(0);
    }

    static Transformation cube(Quaternionf r, Vector3f offset, float size) {
        return box(r, offset, new Vector3f(size));
    }

    /**
     * Places a size-scaled unit block so its centre lands at offset turned by r: the corner at
     * offset minus size/2 is rotated, and the model's own rotation carries the half-size back to
     * that centre.
     */
    static Transformation box(Quaternionf r, Vector3f offset, Vector3f size) {
        Vector3f t = new Vector3f(offset).sub(size.x / 2, size.y / 2, size.z / 2);
        r.transform(t);
        return new Transformation(t, new Quaternionf(r), new Vector3f(size), new Quaternionf());
    }
}
