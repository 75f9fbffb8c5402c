package pl.vellero.wdcz.games;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The Bridge's twists: the Overclock Charge node that appears over the middle of
 * the bridge, the team anchors, and the anomaly that belongs to each map. At
 * Przesło a span grows over the gap, in the Canyon the vents throw players up,
 * in the Rift placed blocks freeze.
 *
 * <p>Driven once per match second through {@link #second}; a light ticker only
 * animates the effects.</p>
 */
final class BridgeTwists {

    static final double NODE_Y = 1.6;
    static final double NODE_REACH = 1.4;
    static final double DASH_FORWARD = 0.9;
    static final double DASH_UP = 0.55;
    static final int SPAN = 9;

    record Settings(
            boolean charge, int chargeFirst, int chargeEvery, int chargeLife,
            boolean anomaly, int anomalyFirst, int anomalyEvery, int anomalyLength, int anomalyWarning,
            boolean anchors) {

        static final Settings DEFAULT =
                new Settings(true, 60, 45, 20, true, 90, 60, 15, 5, true);

        static Settings from(ConfigurationSection c) {
            // A missing section means all defaults.
            if (c == null) return DEFAULT;
            Settings d = DEFAULT;
            // The floors keep every interval at least 1 (anomaly-every at least 2), so nextAt and
            // startsAt never divide by zero. A warning of 0 switches the warning off.
            return new Settings(
                    c.getBoolean("charge", d.charge),
                    Math.max(1, c.getInt("charge-first", d.chargeFirst)),
                    Math.max(1, c.getInt("charge-every", d.chargeEvery)),
                    Math.max(1, c.getInt("charge-life", d.chargeLife)),
                    c.getBoolean("anomaly", d.anomaly),
                    Math.max(1, c.getInt("anomaly-first", d.anomalyFirst)),
                    Math.max(2, c.getInt("anomaly-every", d.anomalyEvery)),
                    Math.max(1, c.getInt("anomaly-length", d.anomalyLength)),
                    Math.max(0, c.getInt("anomaly-warning", d.anomalyWarning)),
                    c.getBoolean("anchors", d.anchors));
        }
    }

    /**
     * What the HUD shows for the rhythm this module owns.
     *
     * <p>{@code anomalyKey} is set whenever the anomaly is enabled; {@code anomalyIn}
     * counts down while no anomaly is running and {@code anomalyLeft} while one is.</p>
     */
    record Hud(boolean charge, int nodeIn, boolean nodeUp,
               String anomalyKey, int anomalyIn, int anomalyLeft) {}

    /** The first event second at or after {@code sec}. */
    static int nextAt(int first, int every, int sec) {
        if (sec <= first) return first;
        // Ceiling division, so a second between two events rounds up to the later one. With first
        // 90, every 60 and sec 100, k = (10 + 59) / 60 = 1, giving 150; sec 150 itself also gives
        // 150. Needs every of at least 1, which Settings.from enforces.
        int k = (sec - first + every - 1) / every;
        return first + k * every;
    }

    /** Whether {@code sec} opens an event (not just sits between two). */
    static boolean startsAt(int first, int every, int sec) {
        // True only on the exact event seconds: with first 90 and every 60, at 90, 150 and 210,
        // never at 100.
        return sec >= first && (sec - first) % every == 0;
    }

    // ---------------------------------------------------------------- geometry

    // Source-coordinate ventilator mouths; a shaft is the 3x3 column around each.
    static final int[][] VENTS = {{-6, 5}, {6, -5}};
    static final int VENT_TOP = 8;       // top of the shaft
    static final double VENT_UP = 1.35;  // upward velocity of a vent throw
    static final double VENT_PUSH = 0.35; // horizontal push along the look direction

    static final long VENT_COOLDOWN_MS = 900;

    /** How far the frost reaches from midfield. */
    static final int FROST_HALF = 10;

    /** Chance that a frozen placed block shatters instead of thawing when the frost ends. */
    static final double MELT = 0.35;

    /** The twist kind of an item. */
    static String kindOf(ItemStack item) {
        return TwistItems.kindOf(item);
    }

    /** The Overclock Charge item. */
    static ItemStack chargeItem(GameMessages m) {
        return TwistItems.charge(m);
    }

    static final String CHARGE = "charge";
    static final String ANCHOR = "anchor";

    /** A Terracotta Anchor item, named in the owner's tongue, stamped with the team. */
    static ItemStack anchorItem(GameMessages m, int side) {
        return TwistItems.tagged(anchorBlock(side), ANCHOR, m,
                "mg_br_anchor", "mg_br_anchor_d",
                side == 1 ? NamedTextColor.BLUE : NamedTextColor.RED);
    }

    Set<Block> anchors() {
        return anchors.keySet();
    }

    /** The anchor block in the team's colour. */
    static org.bukkit.Material anchorBlock(int side) {
        return ArenaBuilder.bwColor(side, "GLAZED_TERRACOTTA");
    }

    /** Inventory slots for the anchor and the charge. */
    static final int ANCHOR_SLOT = 6;
    static final int CHARGE_SLOT = 7;

    boolean isAnchorItem(ItemStack item) {
        return ANCHOR.equals(kindOf(item));
    }

    /** Records a placed anchor and marks it. */
    void anchorPlaced(Player p, Block b, int side) {
        // The anchor is recorded before the effects run. If the marker or sounds fail, guard
        // swallows the failure and the anchor still counts as placed and the player's anchor as
        // used.
        anchorUsed.add(p.getUniqueId());
        anchors.put(b, side);
        guard(() -> {
            anchorGlow.put(b, Crowd.openFor(plugin) ? anchorFrame(b, side) : anchorOutline(b, side));
            fx.ring(b.getLocation().add(0.5, 1.02, 0.5),
                    ArenaBuilder.bwColor(side, "STAINED_GLASS"), 0.4, 1.8, 8, 0, 0.08F);
            world.playSound(b.getLocation(), org.bukkit.Sound.BLOCK_RESPAWN_ANCHOR_SET_SPAWN, 0.8F, 1.2F);
            p.sendActionBar(net.kyori.adventure.text.Component.text(
                    GameMessages.of(p).get("mg_br_anchor_set"),
                    side == 1
                            ? net.kyori.adventure.text.format.NamedTextColor.BLUE
                            : net.kyori.adventure.text.format.NamedTextColor.RED));
        });
    }

    /** A team-coloured frame sprite around the anchor. */
    private ItemDisplay anchorFrame(Block b, int side) {
        Transformation tf = new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1F), new Quaternionf());
        return world.spawn(b.getLocation().add(0.5, 0.5, 0.5), ItemDisplay.class, e -> {
            e.setPersistent(false);
            e.setItemStack(MatchFx.sprite("frame", MatchFx.teamColor(side)));
            e.setBrightness(new Display.Brightness(15, 15));
            e.setViewRange(2.0F);
            e.setShadowRadius(0F);
            e.setTransformation(tf);
            Cull.fit(e, Cull.ITEM, tf);
        });
    }

    /** A slightly larger glowing copy of the anchor block, in the team's glow colour. */
    private BlockDisplay anchorOutline(Block b, int side) {
        BlockDisplay glow = ShowKit.block(world, b.getLocation(), anchorBlock(side),
                new Transformation(new Vector3f(-0.03F), new Quaternionf(),
                        new Vector3f(1.06F), new Quaternionf()), 15);
        glow.setGlowing(true);
        glow.setGlowColorOverride(MatchFx.teamColor(side));
        return glow;
    }

    private final Random random = new Random();

    Settings settings;
    private final Plugin plugin;
    private final World world;
    private final int ox, oy, oz;
    private final BridgeMap map;
    private final MatchFx fx;
    /** Placed blocks the frost anomaly freezes and melts. */
    private final Set<Block> placed;

    /** Placed anchors and the side that owns each. */
    private final Map<Block, Integer> anchors = new LinkedHashMap<>();
    /** The display marking each anchor. */
    private final Map<Block, org.bukkit.entity.Display> anchorGlow = new HashMap<>();
    /** Players who have already placed their anchor; cleared on reset. */
    private final Set<UUID> anchorUsed = new HashSet<>();

    /** The floating node's displays. Null between spawns. */
    private List<BlockDisplay> node;
    private int nodeBorn;
    private float nodeAngle;

    /** The second the running anomaly started. -1 = dormant. */
    private int anomalySince = -1;

    /** PRZESLO: the span blocks, in build order. */
    private final List<Block> span = new ArrayList<>();

    /** ROZPADLINA: floor blocks that froze, with the material they were. */
    private final Map<Block, Material> frozen = new LinkedHashMap<>();

    /** KANION: last vent throw per player, for the cooldown. */
    private final Map<UUID, Long> ventAt = new HashMap<>();

    private final List<BukkitTask> tasks = new ArrayList<>();
    private BukkitTask ticker;

    BridgeTwists(Plugin plugin, World world, int ox, int oy, int oz,
                 BridgeMap map, MatchFx fx, Set<Block> placed) {
        this.plugin = plugin;
        this.world = world;
        this.ox = ox; this.oy = oy; this.oz = oz;
        this.map = map;
        this.fx = fx;
        this.placed = placed;
        this.settings = Settings.from(
                plugin.getConfig().getConfigurationSection("minigames.bridge-twists"));
    }

    /** Keeps the timings but switches each twist on or off. */
    void only(boolean charge, boolean anomaly, boolean anchors) {
        Settings d = settings;
        this.settings = new Settings(charge, d.chargeFirst(), d.chargeEvery(), d.chargeLife(),
                anomaly, d.anomalyFirst(), d.anomalyEvery(), d.anomalyLength(),
                d.anomalyWarning(), anchors);
    }

    void kit(Player p, int side) {
        // Each player gets one anchor until reset clears anchorUsed.
        if (!settings.anchors || anchorUsed.contains(p.getUniqueId())) return;
        p.getInventory().setItem(ANCHOR_SLOT, anchorItem(GameMessages.of(p), side));
    }

    /** Forgets a broken anchor and removes its marker; false if the block was no anchor. */
    boolean anchorBroken(Block b) {
        // Only blocks recorded as anchors count, and their marker goes with them.
        if (anchors.remove(b) == null) return false;
        org.bukkit.entity.Display glow = anchorGlow.remove(b);
        if (glow != null && glow.isValid()) glow.remove();
        return true;
    }

    void reset() {
        anchorUsed.clear();
        stopRound();
    }

    /** The pulse that moves the node and breathes the ventilators. */
    void roundStart() {
        // Started once per match; stopRound leaves it running and only end cancels it.
        if (ticker == null) ticker = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 2L, 2L);
    }

    /** Once per match second, at second {@code sec}. */
    void second(int sec, List<Player> players) {
        if (settings.charge) {
            // Expiry is checked before spawning, so a node that runs out in the very second a new
            // one is due is replaced at once. If chargeLife is not below chargeEvery, the old node
            // is still up on the next spawn second and that spawn is skipped, not delayed. With
            // the defaults the node is up from 60 to 80 and the next one comes at 105.
            if (node != null && sec - nodeBorn >= settings.chargeLife) removeNode(true);
            if (node == null && startsAt(settings.chargeFirst, settings.chargeEvery, sec)) spawnNode(sec, players);
            for (Player p : players) nearNode(p, p.getLocation());
        }
        if (!settings.anomaly) return;

        // While an anomaly runs the schedule is not consulted. A start second that falls inside a
        // running anomaly (anomalyLength at or above anomalyEvery) is skipped, along with its
        // warning.
        if (anomalySince >= 0) {
            // With the defaults, an anomaly started at 90 with length 15 has 3 left at 102 (the
            // stripes turn red) and 0 at 105, when it ends. left == 3 is reached only with an
            // anomalyLength of 4 or more.
            int left = settings.anomalyLength - (sec - anomalySince);
            if (left == 3) anomalyEnding();
            // No new blocks freeze in the ending second; melt handles what froze already.
            if (left <= 0) endAnomaly();
            else if (map == BridgeMap.ROZPADLINA) freezeNew(); // waves keep arriving
            return;
        }
        int next = nextAt(settings.anomalyFirst, settings.anomalyEvery, sec);
        // Fires only when the distance matches exactly: first 90 with warning 5 warns at 85. A
        // warning of 0 means no warning.
        if (settings.anomalyWarning > 0 && next - sec == settings.anomalyWarning) warn(players);
        if (next == sec) startAnomaly(sec, players);
    }

    /** What the HUD shows for this moment; disabled parts read -1 or {@code null}. */
    Hud hud(int sec) {
        // Counts to the next spawn strictly after sec, so on a spawn second it already shows the
        // following one. At 60 with the defaults it reads 105 - 60 = 45. It keeps counting while a
        // node is up.
        int nodeIn = settings.charge ? nextAt(settings.chargeFirst, settings.chargeEvery,
                Math.max(sec + 1, 0)) - sec : -1;
        String key = settings.anomaly ? anomalyKey(map) : null;
        int anomalyIn = -1;
        int anomalyLeft = -1;
        if (settings.anomaly) {
            if (anomalySince >= 0) {
                anomalyLeft = Math.max(0, settings.anomalyLength - (sec - anomalySince));
            } else {
                anomalyIn = nextAt(settings.anomalyFirst, settings.anomalyEvery, sec) - sec;
            }
        }
        return new Hud(settings.charge, nodeIn, node != null, key, anomalyIn, anomalyLeft);
    }

    /** The anomaly's own i18n key: one string per map. */
    static String anomalyKey(BridgeMap map) {
        return "mg_br_anom_" + map.id;
    }

    // --------------------------------------------------------------------- fx

    private void tick() {
        guard(() -> {
            if (node != null) spinNode();
            if (anomalySince < 0) return;
            if (map == BridgeMap.KANION) ventParticles(true);
            else if (map == BridgeMap.ROZPADLINA) frostParticles();
        });
    }

    private Location nodeAt() {
        return new Location(world, ox + 0.5, oy + NODE_Y, oz + 0.5);
    }

    private void spawnNode(int sec, List<Player> players) {
        nodeBorn = sec;
        // The list is set before the displays are spawned inside guard. Even if spawning fails,
        // the node counts as up for the HUD, for pickup and for expiry.
        node = new ArrayList<>();
        guard(() -> {
            Location at = nodeAt();
            // A glass shell around a lantern core; both spin.
            BlockDisplay shell = ShowKit.block(world, at, org.bukkit.Material.LIGHT_BLUE_STAINED_GLASS, nodeShape(0F, 0.8F), 15);
            BlockDisplay core = ShowKit.block(world, at, org.bukkit.Material.SEA_LANTERN, nodeShape(0F, 0.36F), 15);
            for (BlockDisplay d : List.of(shell, core)) {
                d.setGlowing(true);
                d.setGlowColorOverride(Color.fromRGB(0x22D3EE));
                node.add(d);
            }
            // A beam up from below marks where the node is.
            fx.beam(new Location(world, ox + 0.5, oy - 10, oz + 0.5),
                    org.bukkit.Material.LIGHT_BLUE_STAINED_GLASS, 0.18F, 26F, 6, 14, 10, false, 0);
            fx.ring(at.clone().add(0, -0.4, 0), org.bukkit.Material.LIGHT_BLUE_STAINED_GLASS, 0.3, 2.6, 10, 0, 0.08F);
        });
        for (Player p : players) {
            p.showTitle(net.kyori.adventure.title.Title.title(
                    net.kyori.adventure.text.Component.empty(),
                    net.kyori.adventure.text.Component.text(
                            GameMessages.of(p).get("mg_br_node_up"),
                            net.kyori.adventure.text.format.NamedTextColor.AQUA),
                    net.kyori.adventure.title.Title.Times.times(Duration.ofMillis(150), Duration.ofMillis(1600), Duration.ofMillis(300))));
            guard(() -> p.playSound(p.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 0.6F, 1.6F));
        }
    }

    private static Transformation nodeShape(float angle, float size) {
        // Rotated cube: boxes read as crystals once a corner points at you.
        Quaternionf q = new Quaternionf().rotateY(angle).rotateX((float) Math.PI / 4).rotateZ((float) Math.PI / 4);
        return ShowKit.boxAt(q, new Vector3f(), new Vector3f(size));
    }

    private void spinNode() {
        nodeAngle += 0.35F;
        // The node bobs up to 0.12 blocks up and down, slower than the spin.
        float bob = (float) Math.sin(nodeAngle * 0.7) * 0.12F;
        for (int i = 0; i < node.size(); i++) {
            BlockDisplay d = node.get(i);
            if (!d.isValid()) continue;
            // Index 0 is the shell. Index 1 is the core, which turns the other way 1.6 times as
            // fast.
            Transformation t = nodeShape(nodeAngle * (i == 0 ? 1F : -1.6F), i == 0 ? 0.8F : 0.36F);
            // The 2-tick interpolation matches the ticker period, so each pose blends into the
            // next.
            d.setInterpolationDelay(0);
            d.setInterpolationDuration(2);
            d.setTransformation(new Transformation(
                    new Vector3f(t.getTranslation()).add(0, bob, 0),
                    t.getLeftRotation(), t.getScale(), t.getRightRotation()));
        }
        if (!motes()) {
            world.spawnParticle(org.bukkit.Particle.END_ROD, nodeAt(), 1, 0.35, 0.35, 0.35, 0.01);
        } else if (random.nextInt(3) == 0) {
            // A glint mote now and then.
            Location a = nodeAt().add(Motes.spread(0.4), Motes.spread(0.4), Motes.spread(0.4));
            Motes.fly(fx, a, a.clone().add(0, 0.35, 0), "glint",
                    Motes.pick(Motes.CYAN, Motes.VIOLET), 0.3F, 0, 30, 0F);
        }
    }

    /**
     * Whether mote effects are available; otherwise plain particles are used.
     */
    private boolean motes() {
        return fx != null && Motes.on(plugin);
    }

    private void removeNode(boolean fizzle) {
        if (node == null) return;
        for (BlockDisplay d : node) if (d.isValid()) d.remove();
        node = null;
        if (fizzle) guard(() -> fx.flash(nodeAt(), org.bukkit.Material.LIGHT_BLUE_STAINED_GLASS, 1.2F, 3, 5));
    }

    // -------------------------------------------------------------- pickup/use

    /** Checks node pickup and vent throws for a player's move. */
    void move(Player p, Location to) {
        nearNode(p, to);
        if (anomalySince < 0 || map != BridgeMap.KANION) return;
        if (inVent(to.getBlockX() - ox, to.getBlockY() - oy, to.getBlockZ() - oz)) vent(p, to);
    }

    private void nearNode(Player p, Location at) {
        if (node == null || !world.equals(at.getWorld())) return;
        double dx = at.getX() - (ox + 0.5), dz = at.getZ() - (oz + 0.5);
        // Pickup reach is within 1.4 blocks of the column centre horizontally, with feet between
        // 0.5 below and 2.5 above the origin level.
        if (Math.hypot(dx, dz) <= NODE_REACH && at.getY() >= oy - 0.5 && at.getY() <= oy + 2.5) take(p);
    }

    /**
     * The node is cleared first, so in the per-second loop over players only the first player in
     * reach gets the charge; later ones find node null.
     */
    private void take(Player p) {
        removeNode(false);
        guard(() -> {
            fx.flash(nodeAt(), org.bukkit.Material.LIGHT_BLUE_STAINED_GLASS, 1.8F, 3, 6);
            fx.ring(nodeAt().add(0, -0.4, 0), org.bukkit.Material.LIGHT_BLUE_STAINED_GLASS, 0.4, 3.2, 8, 0, 0.1F);
        });
        GameMessages m = GameMessages.of(p);
        p.getInventory().setItem(CHARGE_SLOT, chargeItem(m));
        p.sendActionBar(net.kyori.adventure.text.Component.text(
                m.get("mg_br_node_got"), net.kyori.adventure.text.format.NamedTextColor.AQUA));
        guard(() -> world.playSound(nodeAt(), org.bukkit.Sound.BLOCK_BEACON_POWER_SELECT, 1.0F, 1.5F));
    }

    // ----------------------------------------------------------------- charge

    /**
     * Handles a charge item: true if the item is a charge. While live the charge is
     * used up and the player dashes.
     */
    boolean useCharge(Player p, ItemStack item, EquipmentSlot hand, boolean live) {
        if (!CHARGE.equals(kindOf(item))) return false;
        // Outside live play the item is still claimed as a charge, but it is kept and nothing
        // happens.
        if (!live) return true;
        // A null hand falls back to the main hand.
        p.getInventory().setItem(hand == null ? EquipmentSlot.HAND : hand, null);
        TwistItems.dash(plugin, p, fx, tasks);
        return true;
    }

    // ---------------------------------------------------------------- anomaly

    private void warn(List<Player> players) {
        for (Player p : players) {
            GameMessages m = GameMessages.of(p);
            p.showTitle(net.kyori.adventure.title.Title.title(
                    net.kyori.adventure.text.Component.empty(),
                    net.kyori.adventure.text.Component.text(m.get("mg_br_anom_soon",
                            m.get(anomalyKey(map)), settings.anomalyWarning),
                            net.kyori.adventure.text.format.NamedTextColor.GOLD),
                    net.kyori.adventure.title.Title.Times.times(Duration.ofMillis(150), Duration.ofMillis(1800), Duration.ofMillis(300))));
            guard(() -> p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BELL, 0.6F, 0.9F));
        }
        if (map == BridgeMap.KANION) guard(() -> ventParticles(false));
    }

    private void startAnomaly(int sec, List<Player> players) {
        anomalySince = sec;
        for (Player p : players) {
            GameMessages m = GameMessages.of(p);
            p.showTitle(net.kyori.adventure.title.Title.title(
                    net.kyori.adventure.text.Component.text(m.get(anomalyKey(map)),
                            net.kyori.adventure.text.format.NamedTextColor.GOLD),
                    net.kyori.adventure.text.Component.text(m.get(anomalyKey(map) + "_d")),
                    net.kyori.adventure.title.Title.Times.times(Duration.ofMillis(150), Duration.ofMillis(2000), Duration.ofMillis(400))));
        }
        guard(() -> {
            switch (map) {
                case PRZESLO -> extendSpan();
                case KANION -> world.playSound(new Location(world, ox, oy, oz),
                        Sound.ENTITY_BREEZE_WIND_BURST, 1.5F, 0.6F);
                case ROZPADLINA -> {
                    freezeNew();
                    world.playSound(new Location(world, ox, oy, oz),
                            Sound.BLOCK_POWDER_SNOW_PLACE, 1.5F, 0.7F);
                }
                default -> {}
            }
        });
    }

    /** Three seconds before the span retracts, its edge stripes turn red. */
    private void anomalyEnding() {
        if (map != BridgeMap.PRZESLO) return;
        guard(() -> {
            for (Block b : span) {
                // Only edge blocks (off the centre line) still of the stripe material turn red.
                // They stay in span and are cleared on retraction like the rest.
                if (b.getZ() != oz && b.getType() == map.look.stripe())
                    b.setType(org.bukkit.Material.RED_CONCRETE, false);
            }
            world.playSound(new Location(world, ox, oy, oz), Sound.BLOCK_NOTE_BLOCK_BASEDRUM, 1.2F, 0.6F);
        });
    }

    private void endAnomaly() {
        anomalySince = -1;
        guard(() -> {
            switch (map) {
                case PRZESLO -> retractSpan(true);
                case KANION -> ventAt.clear();
                case ROZPADLINA -> melt();
                default -> {}
            }
        });
    }

    // ---------------------------------------------------------- przesło: span

    /**
     * Builds a span over the gap, one ring per tick out from the centre, only into
     * air: map stripes on the edges, lamps every fourth block, deck between.
     */
    private void extendSpan() {
        org.bukkit.Material edge = map.look.stripe();
        org.bukkit.Material deck = map.look.smooth();
        org.bukkit.Material lamp = map.look.lamp();
        // Ring r is built r ticks after the start. The span covers 19 columns from -9 to 9 and is
        // three blocks wide, at most 57 blocks.
        for (int r = 0; r <= SPAN; r++) {
            final int ring = r;
            tasks.add(Bukkit.getScheduler().runTaskLater(plugin, () -> guard(() -> {
                // A ring scheduled before the anomaly ended or the round stopped builds nothing,
                // so a retraction is not followed by stray blocks.
                if (anomalySince < 0) return; // the anomaly already ended
                for (int x : ring == 0 ? new int[]{0} : new int[]{-ring, ring}) {
                    for (int z = -1; z <= 1; z++) {
                        Block b = world.getBlockAt(ox + x, oy, oz + z);
                        // Existing blocks are left alone and not recorded in span, so a retraction
                        // clears only what the span itself set.
                        if (!b.getType().isAir()) continue;
                        // Java's remainder keeps the sign, so -4 % 4 is 0 as well; lamps sit on
                        // the centre line at x 0, ±4 and ±8.
                        b.setType(z != 0 ? edge : (x % 4 == 0 ? lamp : deck), false);
                        span.add(b);
                    }
                }
                if (ring % 3 == 0)
                    world.playSound(new Location(world, ox + 0.5, oy, oz + 0.5),
                            Sound.BLOCK_PISTON_EXTEND, 0.8F, 0.8F);
            }), ring));
        }
    }

    /**
     * Removes the span ring by ring from the outer ends inward. With
     * {@code animate=false} it is an instant wipe, for round reset and shutdown.
     */
    private void retractSpan(boolean animate) {
        // The list is copied first, so the delayed ring tasks work on their own list. An instant
        // wipe clears span at once; the animated retraction drops each block from span as its
        // ring is cleared, so a stop midway still wipes what is left.
        List<Block> all = new ArrayList<>(span);
        if (!animate) {
            span.clear();
            for (Block b : all) b.setType(org.bukkit.Material.AIR, false);
            return;
        }
        // Ring r is cleared after SPAN - r ticks: ring 9 at once, and the centre ring 0 last,
        // after 9 ticks.
        for (int r = SPAN; r >= 0; r--) {
            final int ring = r;
            tasks.add(Bukkit.getScheduler().runTaskLater(plugin, () -> guard(() -> {
                for (Block b : all) if (Math.abs(b.getX() - ox) == ring) {
                    b.setType(org.bukkit.Material.AIR, false);
                    span.remove(b);
                }
                if (ring % 3 == 0)
                    world.playSound(new Location(world, ox + 0.5, oy, oz + 0.5),
                            Sound.BLOCK_PISTON_CONTRACT, 0.8F, 0.8F);
            }), SPAN - ring));
        }
    }

    // ----------------------------------------------------- kanion: ventilators

    /**
     * Whether source coordinates lie inside a vent shaft, up to {@link #VENT_TOP}.
     */
    static boolean inVent(int x, int y, int z) {
        if (y < -14 || y > VENT_TOP) return false;
        // A shaft is the 3x3 column around each mouth, from 14 below the origin up to VENT_TOP.
        for (int[] v : VENTS) if (Math.abs(x - v[0]) <= 1 && Math.abs(z - v[1]) <= 1) return true;
        return false;
    }

    private void vent(Player p, Location to) {
        long now = System.currentTimeMillis();
        Long last = ventAt.get(p.getUniqueId());
        // Wall-clock cooldown per player: moves within 900 ms of the last throw in a shaft do
        // nothing.
        if (last != null && now - last < VENT_COOLDOWN_MS) return;
        ventAt.put(p.getUniqueId(), now);
        // A small push along the look direction, then the lift.
        Vector push = p.getLocation().getDirection().setY(0);
        // Looking straight up or down leaves almost no horizontal component, and normalizing it
        // would give NaN. In that case the push is zero and the throw goes straight up.
        push = push.lengthSquared() < 1.0E-4 ? new Vector() : push.normalize().multiply(VENT_PUSH);
        p.setVelocity(push.setY(VENT_UP));
        // Clears fall distance gathered before the throw.
        p.setFallDistance(0);
        guard(() -> {
            world.playSound(to, Sound.ENTITY_BREEZE_JUMP, 1.0F, 0.8F);
            if (motes()) Motes.burst(fx, to, 4, 0.8, 0.6, "disc", 0.24F, 30, Motes.EMBER, Motes.EMBER_PALE);
            else world.spawnParticle(org.bukkit.Particle.FLAME, to, 12, 0.4, 0.2, 0.4, 0.05);
        });
    }

    private void ventParticles(boolean strong) {
        for (int[] v : VENTS) {
            double x = ox + v[0] + 0.5, z = oz + v[1] + 0.5;
            if (motes()) {
                if (!strong) {
                    Location a = new Location(world, x + Motes.spread(0.5), oy - 6, z + Motes.spread(0.5));
                    Motes.fly(fx, a, a.clone().add(0, 2.0, 0), "disc",
                            Motes.EMBER_DEEP, 0.2F, 0, 30, 0F);
                    continue;
                }
                if (random.nextBoolean()) {
                    Location a = new Location(world, x + Motes.spread(0.6),
                            oy - 14 + random.nextDouble() * (VENT_TOP + 14) * 0.6, z + Motes.spread(0.6));
                    Motes.fly(fx, a, a.clone().add(Motes.spread(0.3), 3 + random.nextDouble() * 2, Motes.spread(0.3)), "disc",
                            Motes.pick(Motes.EMBER, Motes.EMBER_DEEP, Motes.EMBER_PALE), 0.2F + random.nextFloat() * 0.1F, 0, 40, 0F);
                }
                if (random.nextInt(10) == 0) {
                    Location a = new Location(world, x, oy - 2, z);
                    Motes.fly(fx, a, a.clone().add(Motes.spread(1.0), 2.5, Motes.spread(1.0)), "shard",
                            Motes.GOLD, 0.22F, 0, 50, 1.5F);
                }
                continue;
            }
            if (!strong) {
                world.spawnParticle(org.bukkit.Particle.CAMPFIRE_COSY_SMOKE,
                        new Location(world, x, oy - 6, z), 10, 0.6, 0.6, 0.6, 0.02);
                continue;
            }
            for (int i = 0; i < 3; i++) {
                double y = oy - 14 + random.nextDouble() * (VENT_TOP + 14);
                world.spawnParticle(org.bukkit.Particle.CLOUD,
                        new Location(world, x + random.nextGaussian() * 0.4, y, z + random.nextGaussian() * 0.4),
                        0, 0, 1, 0, 0.45);
            }
            world.spawnParticle(org.bukkit.Particle.FLAME, new Location(world, x, oy - 8, z), 2, 0.5, 0.3, 0.5, 0.03);
            if (random.nextInt(6) == 0)
                world.spawnParticle(org.bukkit.Particle.LAVA, new Location(world, x, oy - 9, z), 1, 0.4, 0.2, 0.4, 0);
        }
    }

    // ------------------------------------------------------ rozpadlina: frost

    static boolean inFrost(int x) {
        // x is relative to the origin: the band spans 21 columns, from -10 to 10.
        return Math.abs(x) <= FROST_HALF;
    }

    /**
     * Freezes every block in {@link #placed} inside the frost band that is not frozen
     * yet; runs on start and every second of the anomaly, so new blocks freeze too.
     */
    private void freezeNew() {
        for (Block b : placed) {
            // Blocks already of packed ice or air are skipped. The first material seen is kept, so
            // a later call cannot overwrite it with ice.
            if (frozen.containsKey(b) || !inFrost(b.getX() - ox) || b.getType() == org.bukkit.Material.PACKED_ICE
                    || b.getType().isAir()) continue;
            frozen.put(b, b.getType());
            b.setType(org.bukkit.Material.PACKED_ICE, false);
        }
    }

    private void frostParticles() {
        if (motes()) {
            // Star motes drifting down over the band.
            if (random.nextBoolean()) {
                Location a = new Location(world,
                        ox + 0.5 + random.nextGaussian() * FROST_HALF / 2.0,
                        oy + 4 + random.nextDouble() * 4,
                        oz + 0.5 + random.nextGaussian() * 2.5);
                Motes.fly(fx, a, new Location(world, a.getX() + Motes.spread(0.8), oy + 0.8, a.getZ()), "star",
                        Color.WHITE, 0.26F + random.nextFloat() * 0.1F, 0, 80, 1.2F);
            }
            return;
        }
        for (int i = 0; i < 4; i++)
            world.spawnParticle(org.bukkit.Particle.SNOWFLAKE,
                    new Location(world,
                            ox + 0.5 + random.nextGaussian() * FROST_HALF / 2.0,
                            oy + 4 + random.nextDouble() * 4,
                            oz + 0.5 + random.nextGaussian() * 2.5),
                    0, 0, -0.4, 0, 0.3);
    }

    /** Ends the frost: some frozen placed blocks shatter, the rest thaw back to their material. */
    private void melt() {
        boolean any = false;
        for (var e : frozen.entrySet()) {
            Block b = e.getKey();
            // Only blocks still placed and still ice are handled; broken or replaced ones are
            // dropped along with the map.
            if (!placed.contains(b) || b.getType() != org.bukkit.Material.PACKED_ICE) continue;
            // About 35% shatter to air and leave placed, so they are not frozen again; the rest
            // return to the material they had.
            if (random.nextDouble() < MELT) {
                b.setType(org.bukkit.Material.AIR, false);
                placed.remove(b);
                guard(() -> {
                    Location at = b.getLocation().add(0.5, 0.2, 0.5);
                    if (motes()) {
                        for (int i = 0; i < 2; i++)
                            Motes.fly(fx, at, at.clone().add(Motes.spread(0.3), -1.5, Motes.spread(0.3)), "shard",
                                    Motes.ICE, 0.22F, i * 3, 20, 0.6F);
                    } else
                        world.spawnParticle(org.bukkit.Particle.FALLING_WATER, at, 6, 0.3, 0.1, 0.3, 0);
                });
                any = true;
            } else b.setType(e.getValue(), false);
        }
        frozen.clear();
        if (any) guard(() -> world.playSound(
                new Location(world, ox, oy, oz), Sound.BLOCK_GLASS_BREAK, 1.2F, 0.7F));
    }

    /** A broken block is no longer restored by the frost. */
    void blockBroken(Block b) {
        // Dropping the block here means neither melt nor stopRound puts its old material back.
        frozen.remove(b);
    }

    // ------------------------------------------------------------------ round

    void stopRound() {
        removeNode(false);
        // Pending span tasks are cancelled before the instant wipe, so none can rebuild or
        // re-clear afterwards.
        tasks.forEach(BukkitTask::cancel);
        tasks.clear();
        // Nothing is touched if no anomaly is running and nothing is left to undo.
        if (anomalySince >= 0 || !span.isEmpty() || !frozen.isEmpty()) {
            anomalySince = -1;
            guard(() -> {
                retractSpan(false);
                for (var e : frozen.entrySet())
                    if (e.getKey().getType() == org.bukkit.Material.PACKED_ICE) e.getKey().setType(e.getValue(), false);
            });
            frozen.clear();
            ventAt.clear();
        }
    }

    void end() {
        stopRound();
        if (ticker != null) ticker.cancel();
        ticker = null;
        // Placed anchors are cleared from the world along with their markers.
        for (Block b : anchors.keySet()) b.setType(org.bukkit.Material.AIR, false);
        anchors.clear();
        anchorGlow.values().forEach(d -> { if (d.isValid()) d.remove(); });
        anchorGlow.clear();
    }

    /**
     * An exception or linkage error in effect code is logged at fine level and swallowed. The
     * state changes made around the call stand whether or not the effect worked.
     */
    private void guard(Runnable r) {
        try {
            r.run();
        } catch (RuntimeException | LinkageError e) {
            plugin.getLogger().fine("The Bridge – wyróżniki: " + e);
        }
    }
}
