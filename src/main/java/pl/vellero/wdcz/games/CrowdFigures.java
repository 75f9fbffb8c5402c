package pl.vellero.wdcz.games;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Mannequin;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Figury tłumu – ich wygląd i animacja według {@link CrowdPose}. */
final class CrowdFigures {

    private CrowdFigures() {}

    /** Podstawowa skala figury. */
    static final float S = 0.9375f;

    /** Zespół encji jednej figury. */
    interface Figure {

        /** Encje tworzące figurę. */
        List<Entity> entities();

        /** Ustawia pozę w chwili {@code t} z fazą {@code phase}. */
        void pose(CrowdPose pose, double t, double phase);

        /** Usuwa wszystkie encje figury. */
        default void remove() { for (Entity e : entities()) e.remove(); }
    }

    /** Rodzaj tłumu – tworzy figurę w danym miejscu. */
    interface Kind {
        Figure spawn(World world, Location at, int variant, long seed, boolean fromPack, int tier);
    }

    /** Czy sylwetka niesie flagę – co trzecie ziarno. */
    static boolean hasFlag(long seed) { return Math.floorMod(seed, 3) == 0; }

    /** Kolor flagi – czerwona albo żółta, zależnie od parzystości ziarna. */
    static Material flagColor(long seed) {
        // Together with hasFlag, flagged seeds alternate: 0 red, 3 yellow, 6 red.
        return Math.floorMod(seed, 2) == 0 ? Material.RED_BANNER : Material.YELLOW_BANNER;
    }

    // tier 2 i dalej – pojedynczy model; niżej – rig z częściami i statuą "_far" albo "_whole".
    static final Kind RIG = (world, at, variant, seed, fromPack, tier) -> {
        // Tier 1 gets the "_far" statue, tier 0 and below "_whole"; flag model names follow
        // flagColor.
        if (tier >= 2) return new Mini(world, at, "crowd_" + variant, heightOf(seed));
        return new Rig(world, at, "crowd_" + variant,
                hasFlag(seed)
                        ? (flagColor(seed) == Material.RED_BANNER ? "crowd_flag_red" : "crowd_flag_yellow")
                        : null,
                heightOf(seed), "crowd_" + variant + (tier == 1 ? "_far" : "_whole"));
        };

    /** Wzrost sylwetki – od 0.92 do 1.08, zależnie od ziarna. */
    static float heightOf(long seed) {
        // floorMod by 17 yields 0..16, so heights run 0.92..1.08 even when the product overflows;
        // seed 0 gives 0.92.
        return 0.92f + Math.floorMod(seed * 2654435761L, 17) / 100f;
    }

    /**
     * Figura z części (tułów, głowa, ręce, opcjonalnie flaga). Ze statuą w spokoju pokazuje jeden
     * model całości, a części tworzy dopiero przy ruchu.
     */
    static final class Rig implements Figure {

        private static final float WHOLE_DROP = 4 * 4f;

        private final World world;
        private final Location base;
        private final String prefix;
        private final String flagModel;
        private ItemDisplay body;
        private ItemDisplay head;
        private ItemDisplay armR;
        private ItemDisplay armL;
        private ItemDisplay flag;

        /** Statua – jeden model całej figury, albo null. */
        private final ItemDisplay whole;

        /** Model statuy. */
        private final ItemStack wholeItem;

        /** Co zrobić z nową encją – domyślnie nic. */
        private Consumer<Entity> onSpawn = e -> {};

        /** Wspólna pula części; bez niej części są tworzone i usuwane. */
        private PartPool pool;
        /**
         * The last pool sets this rig held, passed back to take so the same entities return,
         * usually without a teleport.
         */
        private ItemDisplay[] lastSet;
        private ItemDisplay[] lastFlag;

        /** Pula działa tylko dla figur ze statuą. */
        void usePool(PartPool pool) { if (whole != null) this.pool = pool; }

        private final ItemStack bodyItem, headItem, armRItem, armLItem, flagItem;

        private CrowdPose last;            // ostatnia narysowana poza
        private boolean statue;            // czy widać statuę zamiast części
        private int calmSteps;             // kroki spokoju z rzędu

        /** Skala figury z uwzględnieniem wzrostu. */
        private final float s;

        /**
         * No statue: parts exist for the whole lifetime and usePool has no effect.
         */
        Rig(World world, Location at, String prefix, String flagModel) {
            this(world, at, prefix, flagModel, 1f, null);
        }

        Rig(World world, Location at, String prefix, String flagModel, float height, String statueModel) {
            this.s = S * height;
            this.world = world;
            this.prefix = prefix;
            this.flagModel = flagModel;
            // Cloned so the caller's location is untouched; yaw turned by 180 degrees and pitch
            // zeroed so the displays stay upright.
            this.base = at.clone();
            base.setYaw(at.getYaw() + 180f);
            base.setPitch(0);
            this.bodyItem = model(prefix + "_body");
            this.headItem = model(prefix + "_head");
            this.armRItem = model(prefix + "_arm_r");
            this.armLItem = model(prefix + "_arm_l");
            this.flagItem = flagModel != null ? model(flagModel) : NOTHING;
            this.wholeItem = statueModel != null ? model(statueModel) : null;
            // With a statue no parts exist yet; last is CALM so the first moving pose starts the
            // hand-over.
            this.whole = statueModel != null ? part(world, base, wholeItem) : null;
            if (this.whole != null) {
                set(whole, new Vector3f(0, 1f * s, 0), new Quaternionf(), new Vector3f(s), 0);
                this.statue = true;
                this.last = CrowdPose.CALM;
            } else {
                // last is still null here, so this first frame is drawn without interpolation.
                spawnParts();
                pose(CrowdPose.CALM, 0, 0);
            }
        }

        /** Pusty przedmiot – ukrywa display bez usuwania encji. */
        private static final ItemStack NOTHING = new ItemStack(Material.AIR);

        /** Ustawia akcję wykonywaną dla każdej nowo utworzonej części. */
        void onSpawn(Consumer<Entity> action) { this.onSpawn = action; }

        /** Papier z modelem {@code wdcz:<name>}. */
        static ItemStack model(String name) {
            ItemStack item = new ItemStack(Material.PAPER);
            ItemMeta meta = item.getItemMeta();
            meta.setItemModel(new NamespacedKey("wdcz", name));
            item.setItemMeta(meta);
            return item;
        }

        private static ItemDisplay part(World world, Location base, ItemStack item) {
            return world.spawn(base, ItemDisplay.class, d -> {
                // Not persistent, so chunk saves never keep these displays.
                d.setPersistent(false);
                d.setItemStack(item);
                d.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
                d.setViewRange(2f);
                d.setBrightness(new Display.Brightness(15, 15));
                Cull.box(d, Rig.FIGURE_BOX_W, Rig.FIGURE_BOX_H);
            });
        }

        // Wymiary pudełka do cullingu jednej części figury.
        static final float FIGURE_BOX_W = 5f, FIGURE_BOX_H = 4f;

        @Override
        public List<Entity> entities() {
            List<Entity> all = new ArrayList<>();
            // The four body parts are always set and cleared together, so body alone decides.
            if (body != null) all.addAll(List.of(body, head, armR, armL));
            if (flag != null) all.add(flag);
            if (whole != null) all.add(whole);
            return all;
        }

        @Override
        public void pose(CrowdPose pose, double t, double phase) {
            // Ze statui: w spokoju oddaje części, przy ruchu najpierw je tworzy, a w kolejnym kroku
            // chowa statuę i zaczyna animować.
            if (whole != null && statue) {
                // A calm pose while the statue shows releases any parts, e.g. after movement that
                // lasted a single step.
                if (pose == CrowdPose.CALM) { dropParts(); return; }
                // The first moving step only spawns parts while the statue stays visible, so the
                // figure never blinks out; the next step hides the statue.
                if (body == null) { spawnParts(); return; }
                whole.setItemStack(NOTHING);
                statue = false;
                last = CrowdPose.CALM;
            }
            // The first calm pose after movement is animated; the next two calm calls raise
            // calmSteps to 2 and show the statue; the call after that releases the parts. Rigs
            // without a statue just skip the repeated frame.
            if (pose == CrowdPose.CALM && last == CrowdPose.CALM) {
                // Po dwóch krokach spokoju z rzędu wraca statua.
                if (whole != null && ++calmSteps >= 2) { whole.setItemStack(wholeItem); statue = true; }
                return;
            }
            calmSteps = 0;
            // Pierwsza poza bez interpolacji, kolejne płynnie przez 5 ticków.
            int ticks = last != null ? 5 : 0;
            last = pose;
            frame(pose.frame(t, phase), ticks);
        }

        boolean statue() { return statue; }

        /** Tworzy części – z puli albo jako nowe encje. */
        private void spawnParts() {
            if (pool != null) {
                // Set order is body, head, right arm, left arm.
                ItemDisplay[] set = pool.take(base, lastSet);
                lastSet = set;
                body = set[0]; head = set[1]; armR = set[2]; armL = set[3];
                if (flagModel != null) { lastFlag = pool.takeFlag(base, lastFlag); flag = lastFlag[0]; }
                // Transform before the models are put on, so parts from the shelf (empty items)
                // appear directly in the calm pose and not in a previous owner's pose.
                frame(CrowdPose.CALM.frame(0, 0), 0);
                body.setItemStack(bodyItem);
                head.setItemStack(headItem);
                armR.setItemStack(armRItem);
                armL.setItemStack(armLItem);
                if (flag != null) flag.setItemStack(flagItem);
                return;
            }
            body = part(world, base, bodyItem);
            head = part(world, base, headItem);
            armR = part(world, base, armRItem);
            armL = part(world, base, armLItem);
            flag = flagModel != null ? part(world, base, flagItem) : null;
            frame(CrowdPose.CALM.frame(0, 0), 0);
            // Pooled parts ran the pool's onSpawn when created, so only fresh entities run this
            // one.
            for (Entity e : entities()) if (e != whole) onSpawn.accept(e);
        }

        /** Oddaje części do puli albo je usuwa. */
        private void dropParts() {
            if (body == null) return;
            if (pool != null) {
                // Parts stay alive but empty; lastSet and lastFlag are kept so the next take can
                // reclaim them.
                pool.give(lastSet);
                if (flag != null) pool.giveFlag(lastFlag);
            } else for (Entity e : new Entity[]{body, head, armR, armL, flag}) if (e != null) e.remove();
            // A null body marks the parts as absent for entities(), pose and spawnParts.
            flag = armL = armR = head = body = null;
        }

        /** Ustawia transformacje wszystkich części według klatki pozy. */
        private void frame(CrowdPose.Frame f, int ticks) {
            Quaternionf no = new Quaternionf();
            Vector3f s = new Vector3f(this.s);
            set(body, new Vector3f(0, f.jump(), 0), no, s, ticks);
            set(head, new Vector3f(0, 1.5f * this.s + f.jump(), 0), CrowdPose.head(f.headUp(), f.headTurn()), s, ticks);
            Vector3f shoulderR = new Vector3f(0.375f * this.s, 1.375f * this.s + f.jump(), 0);
            set(armR, shoulderR, CrowdPose.arm(f.right()), s, ticks);
            set(armL, new Vector3f(-0.375f * this.s, 1.375f * this.s + f.jump(), 0), CrowdPose.arm(f.left()), s, ticks);
            if (flag != null) {
                // Flaga w dłoni prawej ręki, drzewcem wzdłuż ręki; poza bez flagi – skala zero.
                Vector3f hand = new Vector3f(f.right()).mul(0.625f * this.s).add(shoulderR);
                // Turns the pole's up axis onto the arm direction.
                Quaternionf pole = new Quaternionf().rotationTo(new Vector3f(0, 1, 0), f.right());
                set(flag, hand, pole, new Vector3f(f.flag() ? this.s : 0), ticks);
            }
        }

        private static void set(ItemDisplay d, Vector3f translation, Quaternionf rotation, Vector3f scale, int ticks) {
            // Delay 0 starts the interpolation at once; a duration of 0 snaps.
            d.setInterpolationDelay(0);
            d.setInterpolationDuration(ticks);
            d.setTransformation(new Transformation(
                    translation, rotation, scale, new Quaternionf(MODEL_FLIP)));
        }

        /** Obrót modelu o 180° wokół osi Y. */
        private static final Quaternionf MODEL_FLIP = new Quaternionf().rotationY((float) Math.PI);
    }

    /**
     * Wspólna pula części rigów – zdjęte części wracają na półkę zamiast znikać. Nadmiar jest
     * usuwany stopniowo, nie poniżej największego zapotrzebowania z ostatnich kroków.
     */
    static final class PartPool {

        /**
         * KEEP is the minimum number of sets kept, DEMAND_STEPS the number of trim calls
         * remembered, PARTS the displays per set.
         */
        static final int KEEP = 8, TRIM_PER_STEP = 4, DEMAND_STEPS = 120, PARTS = 4;
        private static final ItemStack NOTHING = new ItemStack(Material.AIR);

        private final Shelf sets, flags;

        PartPool(World world, Consumer<Entity> onSpawn) { this(world, KEEP, DEMAND_STEPS, onSpawn); }

        PartPool(World world, int keep, int demandSteps, Consumer<Entity> onSpawn) {
            this.sets = new Shelf(world, PARTS, keep, demandSteps, onSpawn);
            // Flagę niesie co trzecia figura.
            this.flags = new Shelf(world, 1, Math.max(1, (keep + 2) / 3), demandSteps, onSpawn);
        }

        ItemDisplay[] take(Location base) { return take(base, null); }

        /** Jeśli {@code own} leży na półce, dostaje się z powrotem ten sam zestaw. */
        ItemDisplay[] take(Location base, ItemDisplay[] own) { return sets.take(base, own); }

        ItemDisplay[] takeFlag(Location base, ItemDisplay[] own) { return flags.take(base, own); }

        void give(ItemDisplay[] set) { sets.give(set); }

        void giveFlag(ItemDisplay[] flag) { flags.give(flag); }

        void trim() { sets.trim(); flags.trim(); }

        /** Wszystkie encje puli, także wolne. */
        List<Entity> entities() {
            List<Entity> out = sets.entities();
            out.addAll(flags.entities());
            return out;
        }

        int free() { return sets.free.size(); }
        int sets() { return sets.all.size(); }
        int flags() { return flags.all.size(); }

        /** Usuwa wszystkie encje puli. */
        void remove() { sets.remove(); flags.remove(); }

        private static final class Shelf {

            private final World world;
            private final int size, keep;
            /** Szczyty zajętości z ostatnich kroków – trim nie schodzi poniżej największego z nich. */
            private final int[] demand;
            private int step, peak;
            private final Consumer<Entity> onSpawn;

            Shelf(World world, int size, int keep, int demandSteps, Consumer<Entity> onSpawn) {
                this.world = world;
                this.size = size;
                this.keep = keep;
                // At least one slot, even for demandSteps of 0 or less.
                this.demand = new int[Math.max(1, demandSteps)];
                this.onSpawn = onSpawn;
            }
            private final ArrayDeque<ItemDisplay[]> free = new ArrayDeque<>();
            private final List<ItemDisplay[]> all = new ArrayList<>();

            /** Wolny zestaw (najpierw własny) albo nowy; teleport tylko gdy stoi gdzie indziej. */
            ItemDisplay[] take(Location base, ItemDisplay[] own) {
                // give adds at the front, so pollLast takes the set that has lain free longest;
                // remove compares arrays by identity.
                ItemDisplay[] set = own != null && free.remove(own) ? own : free.pollLast();
                if (set != null) {
                    // Positions are compared exactly; an owner's own set still at the same spot is
                    // not teleported.
                    if (set != own || !standsAt(set[0], base)) for (ItemDisplay d : set) d.teleport(base);
                    // peak is the highest in-use count since the last trim.
                    peak = Math.max(peak, all.size() - free.size());
                    return set;
                }
                set = new ItemDisplay[size];
                for (int i = 0; i < size; i++) {
                    // New displays hold an empty item; the caller puts the models on.
                    set[i] = Rig.part(world, base, PartPool.NOTHING);
                    onSpawn.accept(set[i]);
                }
                all.add(set);
                peak = Math.max(peak, all.size() - free.size());
                return set;
            }

            private static boolean standsAt(ItemDisplay d, Location base) {
                Location at = d.getLocation();
                return at.getX() == base.getX() && at.getY() == base.getY() && at.getZ() == base.getZ();
            }

            /** Odkłada zestaw na półkę, chowając jego przedmioty. */
            void give(ItemDisplay[] set) {
                // Hidden, not removed; the displays keep their last position.
                for (ItemDisplay d : set) d.setItemStack(PartPool.NOTHING);
                free.addFirst(set);
            }

            /** Usuwa najwyżej {@link #TRIM_PER_STEP} wolnych zestawów ponad zapotrzebowanie. */
            void trim() {
                // Each trim stores the highest use of its step in a ring of demand.length entries,
                // then restarts peak from current use.
                demand[step++ % demand.length] = Math.max(peak, all.size() - free.size());
                peak = all.size() - free.size();
                int want = keep;
                // Example: keep 8 and a peak of 20 sets within the last 120 trims keeps 20 sets.
                for (int d : demand) want = Math.max(want, d);
                // Only free sets go, at most four per call, oldest first.
                for (int i = 0; i < TRIM_PER_STEP && all.size() > want && !free.isEmpty(); i++) {
                    ItemDisplay[] set = free.pollLast();
                    all.remove(set);
                    for (ItemDisplay d : set) d.remove();
                }
            }

            List<Entity> entities() {
                List<Entity> out = new ArrayList<>();
                for (ItemDisplay[] set : all) out.addAll(List.of(set));
                return out;
            }

            void remove() {
                for (ItemDisplay[] set : all) for (ItemDisplay d : set) d.remove();
                all.clear();
                free.clear();
            }
        }
    }

    /** Figura z jednego displaya: model spokojny albo z rękami w górze. */
    static final class Mini implements Figure {

        private final ItemDisplay whole;
        private final ItemStack calm, up;
        private boolean raised;

        Mini(World world, Location at, String prefix, float height) {
            float s = S * height;
            Location base = at.clone();
            base.setYaw(at.getYaw() + 180f);
            base.setPitch(0);
            this.calm = Rig.model(prefix + "_mini");
            this.up = Rig.model(prefix + "_mini_up");
            this.whole = Rig.part(world, base, calm);
            // Same placement and scale as the rig's statue.
            Rig.set(whole, new Vector3f(0, 1f * s, 0), new Quaternionf(), new Vector3f(s), 0);
        }

        @Override
        public List<Entity> entities() { return List.of(whole); }

        /** Ręce w górze przy każdej pozie poza spokojem; przy klaskaniu co drugi takt. */
        @Override
        public void pose(CrowdPose pose, double t, double phase) {
            // Same beat as CrowdPose.frame: clapping raises hands on even beats only.
            boolean want = pose != CrowdPose.CALM
                    && (pose != CrowdPose.CLAP
                        || Math.floorMod(Math.round(t * 4) + (long) (phase * 10), 2) == 0);
            if (want == raised) return;               // bez zmiany – nic do wysłania
            raised = want;
            whole.setItemStack(want ? up : calm);
        }

        boolean raised() { return raised; }
    }

    /** Tłum z manekinów. */
    static final Kind MANNEQUINS = (world, at, variant, seed, fromPack, tier) -> {
        Mannequin m = world.spawn(at, Mannequin.class, e -> {
            e.setPersistent(false);
            e.setImmovable(true);
            e.setGravity(false);
            e.setInvulnerable(true);
            e.setSilent(true);
            e.setCollidable(false);
            e.setDescription(Component.empty());
            // UUID z ziarna i wariantu – ta sama figura wygląda za każdym razem tak samo.
            var profile = ResolvableProfile.resolvableProfile()
                    .uuid(new UUID(seed, 95955009624576L + variant));
            // With the resource pack, the body skin comes from the pack texture for this variant.
            if (fromPack) profile.skinPatch(p -> p.body(
                    Key.key("wdcz", "entity/spectator/spectator_" + variant)));
            e.setProfile(profile.build());
            e.setRotation(at.getYaw(), 0);
            if (CrowdFigures.hasFlag(seed))
                e.getEquipment().setItemInMainHand(new ItemStack(CrowdFigures.flagColor(seed)));
        });
        return new Figure() {
            @Override public List<Entity> entities() { return List.of(m); }

            /** Każda poza poza spokojem to machnięcie ręką. */
            @Override public void pose(CrowdPose pose, double t, double phase) {
                // Swings on every non-calm call, so the wave repeats each step.
                if (pose != CrowdPose.CALM) m.swingMainHand();
            }
        };
    };

    /** Tłum ze stojaków na zbroję – ręce w górze przy każdej pozie poza spokojem. */
    static final Kind STANDS = (world, at, variant, seed, fromPack, tier) -> {
        ArmorStand a = world.spawn(at, ArmorStand.class, e -> {
            e.setPersistent(false);
            e.setGravity(false);
            // Marker stands have no hitbox.
            e.setMarker(true);
            e.setArms(true);
            e.setRotation(at.getYaw(), 0);
        });
        return new Figure() {
            @Override public List<Entity> entities() { return List.of(a); }

            @Override public void pose(CrowdPose pose, double t, double phase) {
                // -160 degrees about X lifts both arms almost straight up.
                EulerAngle arm = pose != CrowdPose.CALM ? new EulerAngle(Math.toRadians(-160), 0, 0) : EulerAngle.ZERO;
                a.setLeftArmPose(arm);
                a.setRightArmPose(arm);
            }
        };
    };
}
