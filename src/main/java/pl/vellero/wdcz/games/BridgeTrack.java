/*
 * Runs a bridge-building track for one host and any number of guest riders, in the mode named by
 * settings.mode: "timed" runs, "clutch" knockback practice or "free" building. setup spawns the
 * records board and builds the course; onPlace and guestPlace record blocks and start timed runs;
 * tick and guestTick sample the path, count pads and checkpoints and flag assists; checkFinish and
 * guestFinish end runs and report through onResult or onGuestResult before a delayed return to
 * start. onFall and guestFall handle drops. Saved records arrive through records() and, together
 * with this session's bests, feed bestMs, bestSplits, bestPath and the board. The host's placed
 * set, each rider's set, the structure set and the marker list are the shared state that the clear
 * methods empty.
 */
package pl.vellero.wdcz.games;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.plugin.Plugin;

/**
 * Bridge engine for the deck's block track: timed runs, Bridge Clutch and Free Build -
 * placing, run tracking, finish, records board and the personal-best ghost.
 *
 * Guests ride the same track with their own run state; in Free Build their blocks
 * stay after they leave.
 */
final class BridgeTrack {

    /**
     * Minimum run time in milliseconds between two path samples; with MAX_PATH at 600 this covers
     * about the first 60 seconds of a run, and later positions are not recorded.
     */
    static final long SAMPLE_MS = 100;
    static final int MAX_PATH = 600;
    /**
     * Delay passed to runTaskLater before the finish return; 40 ticks is two seconds at the
     * server's normal 20 ticks per second.
     */
    static final long FINISH_RESET_TICKS = 40L;

    /**
     * Supplies the world, zone-local to world conversions, block lookup and zone checks; every
     * coordinate in this class is local to the "bridge" zone.
     */
    private final TrainingMode.Instance inst;
    private final Plugin plugin;
    /**
     * Receives host results: timed maps with course, timeMs, splits and ghost, and clutch maps
     * with course "clutch" and streak.
     */
    private final Consumer<Map<String, Object>> onResult;

    /** Timed-run wiring, set by the parent. */
    Runnable onRecord = () -> {};

    /** The player's saved bridge settings. */
    BridgeSettings settings = new BridgeSettings();

    /** Blocks placed by the host. */
    final Set<Block> placed = new HashSet<>();
    /** Course geometry: finish platform, finish arch and pads. */
    private final Set<Block> structure = new HashSet<>();
    /** The run stood on another player's blocks - no result. */
    private boolean assisted;
    // Run tracking.
    long runStart = -1;
    /**
     * Set by finish so that tick and canPlace stop working during the delayed return; only
     * resetRun clears it.
     */
    boolean finishing;
    /**
     * Counted in every mode since the last resetRun; it feeds the blocks-per-second figure on the
     * action bar.
     */
    private int blocksPlaced;
    /**
     * Index of the next checkpoint not yet reached in the course's checkpoints array.
     */
    private int nextCheckpoint;
    /**
     * Pads reached in order; it is also the index of the next pad passed to onPad.
     */
    private int padsTouched;
    /**
     * Elapsed time of the last sample; starting at 0 means the first sample waits until 100 ms
     * into the run.
     */
    private long lastSample;
    /**
     * Elapsed milliseconds at each checkpoint and pad, in crossing order; index i is compared with
     * entry i of bestSplits.
     */
    private final List<Long> splits = new ArrayList<>();
    /** The ghost run, throttled so a run stays within {@link #MAX_PATH} samples. */
    private final List<double[]> path = new ArrayList<>();
    /** Best time for the latest split, for the actionbar delta; null = no comparison. */
    private Long lastSplitBest;

    /** Records wiring: plus account flag, saved records and saved ghosts. */
    private boolean plus;
    /**
     * Saved account records, read as nested maps: "courses" to course to "bestMs", and "clutch" to
     * "best".
     */
    private Map<String, Object> records;
    /**
     * Saved ghosts per course, each a map with "bestMs", "splits" and "ghost" entries.
     */
    private Map<String, Object> ghosts;
    /** This session's bests, used until the saved records catch up. */
    private final Map<String, Long> sessionBest = new HashMap<>();
    /**
     * Replaced together with sessionBest, so the best time, splits and path for a course always
     * come from the same run.
     */
    private final Map<String, List<Long>> sessionSplits = new HashMap<>();
    private final Map<String, List<double[]>> sessionPath = new HashMap<>();

    /** Bridge Clutch state. */
    private int sessionClutch;
    /**
     * Earliest time the next clutch knockback may fire.
     */
    private long nextHitAt;
    /**
     * Time of the knockback still waiting to be judged as a save; 0 when none is pending.
     */
    private long pendingHit;
    /**
     * Clutch saves in a row since the last fall.
     */
    private int streak;

    /**
     * The board is not spawned here, so renderBoard does nothing until setup has run.
     */
    BridgeTrack(TrainingMode.Instance inst, Plugin plugin, Consumer<Map<String, Object>> onResult) {
        this.inst = inst;
        this.plugin = plugin;
        this.onResult = onResult;
    }

    /** The selected course. */
    BridgeCourse course() {
        // Resolved from settings.course on each call, so placing and finish checks follow a
        // changed setting at once, even before the rebuild.
        return BridgeCourse.of(settings.course);
    }

    /** Per-player message lookup. */
    private static String m(Player p, String key, Object... args) {
        return GameMessages.of(p).get(key, args);
    }

    /** Start point of the track. */
    Location start() {
        // Faces yaw -90, the same yaw the ghost is given on every teleport.
        return at(20.5, 1.0, 0.5, -90f);
    }

    /** Zone-local position to world location. */
    private Location at(double x, double y, double z, float yaw) {
        return inst.at("bridge", x, y, z, yaw);
    }

    /**
     * Spawns the board, records which course and mode the structure is built for (settingsChanged
     * compares against these), then builds and renders.
     */
    void setup(Player p) {
        board = inst.world.spawn(at(20.5, 4.6, -4.2, 0f), TextDisplay.class, d -> {
            d.setPersistent(false);
            d.setBillboard(Display.Billboard.VERTICAL);
            d.setShadowed(false);
            d.setDefaultBackground(false);
            d.setBackgroundColor(Color.fromARGB(210, 4, 8, 18));
            d.setBrightness(new Display.Brightness(15, 15));
            d.setLineWidth(240);
        });
        builtCourse = settings.course;
        builtMode = settings.mode;
        build(p);
        renderBoard(p);
    }

    /** Course and mode the structure was last built for. */
    private String builtCourse = "sprint";
    private String builtMode = "timed";

    /** Rebuilds when course or mode changed, otherwise only re-renders the board. */
    void settingsChanged(Player p) {
        // A change to only the ghost or block setting leaves both equal, so only the board is
        // redrawn.
        boolean changed = !settings.course.equals(builtCourse) || !settings.mode.equals(builtMode);
        builtCourse = settings.course;
        builtMode = settings.mode;
        if (changed) {
            rebuild(p, true);
        } else {
            renderBoard(p);
        }
    }

    /** Host left: the run ends and placed blocks go, except in Free Build. */
    void leave() {
        // Clearing pendingHit stops a knockback still pending when the host leaves from being
        // judged later.
        resetRun();
        pendingHit = 0;
        if (!settings.mode.equals("free")) {
            clearPlaced();
        }
    }

    /** Rebuilds the course structure; a course or mode change also resets runs and placed blocks. */
    void rebuild(Player p, boolean courseOrModeChanged) {
        // A different course or mode makes old runs, blocks and streaks meaningless, so all of
        // them are dropped before the rebuild.
        if (courseOrModeChanged) {
            resetRun();
            clearPlaced();
            // clearGuests resets riders but keeps their map entries.
            clearGuests();
            streak = 0;
            pendingHit = 0;
        }
        // The structure is torn down and rebuilt even when only the host rejoins, and markers are
        // respawned along with it.
        clearStructure();
        build(p);
        renderBoard(p);
    }

    private void build(Player p) {
        // Free Build gets no structure, so switching to free leaves the area without finish, ring,
        // pads or labels.
        if (settings.mode.equals("free")) {
            return;
        }
        BridgeCourse c = course();
        int fy = c.finishY;
        // Finish landing: quartz platform with a gold centre.
        for (int x = c.finishFrom; x <= c.finishTo; x++) {
            for (int z = -2; z <= 2; z++) {
                put(x, fy, z, Math.abs(x - (c.finishFrom + 2)) <= 1 && Math.abs(z) <= 1
                        ? Material.GOLD_BLOCK : Material.SMOOTH_QUARTZ);
            }
        }
        // Gold ring over the far end of the finish, studded with glowstone.
        for (int dz = -6; dz <= 6; dz++) {
            for (int dy = 0; dy <= 11; dy++) {
                double d = Math.hypot(dz, dy - 5);
                if (d <= 6 && d > 4.7) {
                    put(c.finishTo, fy + dy, dz, (Math.abs(dz) + dy) % 3 == 0 ? Material.GLOWSTONE : Material.GOLD_BLOCK);
                }
            }
        }
        // Pads: a 3x3 cyan rim with a sea lantern centre and a number floating above.
        for (int i = 0; i < c.pads.length; i++) {
            int[] pad = c.pads[i];
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    put(pad[0] + dx, 0, pad[1] + dz, (dx == 0 && dz == 0) ? Material.SEA_LANTERN : Material.CYAN_CONCRETE);
                }
            }
            marker(pad[0] + 0.5, 2.6, pad[1] + 0.5, String.valueOf(i + 1), NamedTextColor.AQUA);
        }
        // Checkpoint labels show the distance from the build start.
        for (int cp : c.checkpoints) {
            marker(cp + 0.5, 2.8 + c.riseAt(cp), -3.6, m(p, "br_checkpoint", cp - BridgeCourse.GAP_FROM), TextColor.color(0xA78BFA));
        }
    }

    /**
     * The false flag skips physics updates; every block goes into structure so clearStructure can
     * reset it to air.
     */
    private void put(int x, int y, int z, Material m) {
        Block b = inst.block("bridge", x, y, z);
        b.setType(m, false);
        structure.add(b);
    }

    /**
     * Every marker is kept in markers so clearStructure can remove it.
     */
    private void marker(double x, double y, double z, String text, TextColor color) {
        markers.add(inst.world.spawn(at(x, y, z, 0f), TextDisplay.class, d -> {
            d.setPersistent(false);
            d.text(Component.text(text, color).decoration(TextDecoration.BOLD, true));
            d.setBillboard(Display.Billboard.CENTER);
            d.setDefaultBackground(false);
            d.setBackgroundColor(Color.fromARGB(160, 8, 13, 26));
            d.setBrightness(new Display.Brightness(15, 15));
        }));
    }

    private final List<Entity> markers = new ArrayList<>();

    /**
     * Structure blocks are set to air whatever they currently hold.
     */
    private void clearStructure() {
        for (Block b : structure) {
            b.setType(Material.AIR, false);
        }
        structure.clear();
        for (Entity e : markers) {
            e.remove();
        }
        markers.clear();
    }

    private TextDisplay board;

    /** Mannequin replaying the comparison run. */
    private Mannequin ghost;
    /** The active comparison path - the account's ghost run or this session's own best. */
    private List<double[]> ghostPath = List.of();

    /**
     * Full teardown, also dropping rider entries and the board; renderBoard does nothing after
     * this until setup runs again.
     */
    void clear() {
        resetRun();
        clearPlaced();
        clearGuests();
        riders.clear();
        clearStructure();
        if (board != null) {
            board.remove();
        }
        board = null;
    }

    void clearPlaced() {
        clearBlocks(placed);
    }

    /**
     * Shared by host and riders: blocks already air are skipped, then the set is emptied.
     */
    private static void clearBlocks(Set<Block> blocks) {
        for (Block b : blocks) {
            if (b.getType() != Material.AIR) {
                b.setType(Material.AIR, false);
            }
        }
        blocks.clear();
    }

    /** Removes a player-placed block from tracking; in Free Build anyone's block counts. */
    boolean breakPlaced(UUID id, boolean host, Block b) {
        Rider own = host ? null : riders.get(id);
        if (host ? placed.remove(b) : own != null && own.placed.remove(b)) {
            return true;
        }
        if (!settings.mode.equals("free")) {
            return false;
        }
        if (placed.remove(b)) {
            return true;
        }
        for (Rider r : riders.values()) {
            if (r.placed.remove(b)) {
                return true;
            }
        }
        return false;
    }

    /** No placing while finishing; otherwise the mode's geometry decides. */
    boolean canPlace(int x, int y, int z) {
        if (finishing) {
            return false;
        }
        if (settings.mode.equals("free")) {
            return BridgeCourse.canPlaceFree(x, y, z);
        }
        return course().canPlace(x, y, z);
    }

    /**
     * Only timed mode starts a run, on the first block; clutch and free blocks are still tracked
     * and counted.
     */
    void onPlace(Player p, Block b, long now) {
        placed.add(b);
        blocksPlaced++;
        if (settings.mode.equals("timed") && runStart < 0) {
            startRun(now);
        }
    }

    /**
     * The ghost path is chosen once here, so records arriving mid-run don't change the comparison.
     */
    private void startRun(long now) {
        runStart = now;
        assisted = false;
        lastSample = 0;
        splits.clear();
        path.clear();
        nextCheckpoint = 0;
        padsTouched = 0;
        lastSplitBest = null;
        // Empty when the ghost setting is off or no best path exists for the course, in which case
        // no mannequin spawns.
        ghostPath = settings.ghost ? bestPath(settings.course) : List.of();
        if (!ghostPath.isEmpty()) {
            spawnGhost();
        }
    }

    /**
     * lastSample and lastSplitBest are left alone; startRun and split set them before they are
     * read again.
     */
    void resetRun() {
        runStart = -1;
        finishing = false;
        assisted = false;
        blocksPlaced = 0;
        splits.clear();
        path.clear();
        nextCheckpoint = 0;
        padsTouched = 0;
        removeGhost();
    }

    /**
     * Clutch is handled entirely by clutchTick, whatever the run state; timed ticks then sample,
     * flag assists, split, move the ghost and draw the bar, in that order.
     */
    void tick(Player p, long now, boolean showBar) {
        double[] q = inst.local("bridge", p.getLocation());
        double x = q[0], y = q[1], z = q[2];
        if (settings.mode.equals("clutch")) {
            clutchTick(p, now, x, y, showBar);
            return;
        }
        if (runStart < 0 || finishing) {
            return;
        }
        long elapsed = now - runStart;
        // With lastSample 100, a tick at elapsed 180 is skipped and one at 250 records a sample;
        // the next comes at 350 or later, with coordinates rounded to hundredths.
        if (elapsed - lastSample >= SAMPLE_MS && path.size() < MAX_PATH) {
            lastSample = elapsed;
            path.add(new double[]{elapsed, round(x), round(y), round(z)});
        }
        // The flag stays set for the rest of the run once the player stands on another's block.
        if (!assisted && standsOnOthers(p, null)) {
            assisted = true;
        }
        BridgeCourse c = course();
        // At most one checkpoint is taken per tick; a second one passed in the same tick splits on
        // the next tick.
        if (nextCheckpoint < c.checkpoints.length && x >= c.checkpoints[nextCheckpoint]) {
            split(p, elapsed, c.checkpoints[nextCheckpoint] - BridgeCourse.GAP_FROM);
        }
        /* Pads crossed in order - a skipped pad leaves the count short at the finish. */
        if (padsTouched < c.pads.length && c.onPad(padsTouched, x, y, z)) {
            padsTouched++;
            // Pitch rises by 0.2 per pad: 1.4 for the first, 1.6 for the second.
            p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, 0.8f, 1.2f + padsTouched * 0.2f);
            // The pad number is passed negated so that split can tell it apart from a checkpoint
            // distance.
            split(p, elapsed, -padsTouched);
        }
        // The ghost is placed at the same run time as the player, interpolated between its
        // samples.
        if (ghost != null && ghost.isValid()) {
            double[] g = ghostAt(ghostPath, elapsed);
            if (g != null) {
                ghost.teleport(at(g[1], g[2], g[3], -90f));
            }
        }
        // delta with a null best is always null, so the bar shows a dash until a split exists that
        // has a comparison.
        if (showBar) {
            String d = delta(elapsed, null);
            if (!splits.isEmpty() && lastSplitBest != null) {
                d = delta(splits.get(splits.size() - 1), lastSplitBest);
            }
            p.sendActionBar(Component.text(
                    m(p, "br_bar", TrainingStats.seconds(elapsed), d == null ? "—" : d, bps(blocksPlaced, elapsed)),
                    NamedTextColor.WHITE));
        }
    }

    /**
     * i is the index this split takes, and the best run's split at the same index is the
     * reference; with best splits [5200, 9100], a third split gets no delta.
     */
    private void split(Player p, long elapsed, int blocks) {
        int i = splits.size();
        splits.add(elapsed);
        if (blocks > 0) {
            nextCheckpoint++;
        }
        List<Long> best = bestSplits(settings.course);
        lastSplitBest = best != null && i < best.size() ? best.get(i) : null;
        // Checkpoints show distance and time, pads their number (passed negated).
        String head = blocks > 0
                ? m(p, "br_split", blocks, TrainingStats.seconds(elapsed))
                : m(p, "br_pad", -blocks);
        // Green when the delta starts with the minus sign (a tie counts), red when behind, aqua
        // when there is nothing to compare.
        String d = delta(elapsed, lastSplitBest);
        p.showTitle(Title.title(Component.empty(),
                Component.text(d == null ? head : head + " · " + d,
                        d == null ? NamedTextColor.AQUA : d.startsWith("−") ? NamedTextColor.GREEN : NamedTextColor.RED),
                Title.Times.times(Duration.ZERO, Duration.ofMillis(900), Duration.ofMillis(200))));
    }

    /**
     * Returns true when the finish was handled. Checked in order: free or finishing, finish
     * geometry, clutch, no run started, pads missing.
     */
    boolean checkFinish(Player p, double x, double y, double z, long now) {
        if (settings.mode.equals("free") || finishing) {
            return false;
        }
        BridgeCourse c = course();
        if (!c.onFinish(x, y, z)) {
            return false;
        }
        // Clutch: reaching the finish clears the bridge and sends the player back to start.
        if (settings.mode.equals("clutch")) {
            // In clutch, reaching the finish only clears the bridge; the streak and counters stay.
            clearPlaced();
            p.teleport(start());
            p.setFallDistance(0f);
            return true;
        }
        // A timed player who reaches the finish without placing a block has no run and gets
        // nothing.
        if (runStart < 0) {
            return false;
        }
        // Arriving with fewer pads than the course has shows a warning, and the run keeps going.
        if (padsTouched < c.pads.length) {
            p.sendActionBar(Component.text(m(p, "br_pads_missing"), NamedTextColor.RED));
            return false;
        }
        finish(p, now);
        return true;
    }

    /**
     * Assisted runs show their time but are not compared, stored in session bests or reported.
     */
    private void finish(Player p, long now) {
        long ms = now - runStart;
        finishing = true;
        removeGhost();
        BridgeCourse c = course();
        if (assisted) {
            p.showTitle(Title.title(
                    Component.text(m(p, "tr_bridge_time", TrainingStats.seconds(ms)), NamedTextColor.GOLD),
                    Component.text(m(p, "br_assisted"), NamedTextColor.GRAY)));
            p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 1f);
            backToStart(p, () -> inst.zone == TrainingDeck.Zone.BRIDGE, () -> {
                resetRun();
                clearPlaced();
            });
            return;
        }
        String medal = c.medal(ms);
        Long prev = bestMs(settings.course);
        // Only a strictly faster time is a record; equalling the best is not.
        boolean record = prev == null || ms < prev;
        // Keep this session's best, so the board shows it before the saved records update.
        if (record || !sessionBest.containsKey(settings.course) || ms < sessionBest.get(settings.course)) {
            sessionBest.put(settings.course, ms);
            sessionSplits.put(settings.course, List.copyOf(splits));
            sessionPath.put(settings.course, List.copyOf(path));
        }
        String time = m(p, "tr_bridge_time", TrainingStats.seconds(ms));
        String mc = medal == null ? "" : m(p, "br_medal_" + medal);
        String d = delta(ms, prev);
        String sub = record ? m(p, "br_record") : (d == null ? "" : m(p, "br_delta", d));
        p.showTitle(Title.title(
                Component.text(time, NamedTextColor.GOLD),
                Component.text(mc.isEmpty() ? sub : m(p, "br_finish_sub", mc, sub),
                        record ? NamedTextColor.GREEN : NamedTextColor.WHITE)));
        p.playSound(p.getLocation(), record ? Sound.UI_TOAST_CHALLENGE_COMPLETE : Sound.ENTITY_PLAYER_LEVELUP, 0.6f, 1.2f);
        if (record) {
            // Runs before onResult, so the parent's record wiring sees the record before the
            // result map.
            onRecord.run();
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("course", settings.course);
        result.put("timeMs", ms);
        result.put("splits", List.copyOf(splits));
        // tick stops adding at MAX_PATH, and the subList guard caps the list as well; each sample
        // is copied into a new four-value array.
        List<double[]> ghostOut = path.size() > MAX_PATH ? path.subList(0, MAX_PATH) : path;
        result.put("ghost", ghostOut.stream().map(v -> new double[]{v[0], v[1], v[2], v[3]}).toList());
        onResult.accept(result);
        // Redrawn right away from the updated session best, before the saved records catch up.
        renderBoard(p);
        // The return only happens while the host is still in the bridge zone.
        backToStart(p, () -> inst.zone == TrainingDeck.Zone.BRIDGE, () -> {
            resetRun();
            clearPlaced();
        });
    }

    /**
     * After FINISH_RESET_TICKS the player is checked for being online and stillHere; the reset
     * runs only together with the teleport.
     */
    private void backToStart(Player p, BooleanSupplier stillHere, Runnable reset) {
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!p.isOnline() || !stillHere.getAsBoolean()) {
                return;
            }
            reset.run();
            p.teleport(start());
            p.setFallDistance(0f);
        }, FINISH_RESET_TICKS);
    }

    /**
     * Free only shows a message; clutch ends the streak and reports it when above zero; timed
     * drops the run and the blocks. Every mode teleports to start with fall distance cleared.
     */
    void onFall(Player p) {
        switch (settings.mode) {
            case "free" -> p.sendActionBar(Component.text(m(p, "br_free_fall"), NamedTextColor.AQUA));
            case "clutch" -> {
                if (streak > 0) {
                    sessionClutch = Math.max(sessionClutch, streak);
                    // Each ended streak above zero is reported, not only a new best.
                    onResult.accept(Map.of("course", "clutch", "streak", streak));
                }
                p.sendActionBar(Component.text(m(p, "br_clutch_fail", streak), NamedTextColor.RED));
                streak = 0;
                pendingHit = 0;
                clearPlaced();
                renderBoard(p);
            }
            default -> {
                resetRun();
                clearPlaced();
                p.sendActionBar(Component.text(m(p, "tr_bridge_fall"), NamedTextColor.RED));
            }
        }
        p.teleport(start());
        p.setFallDistance(0f);
    }

    /* ------------------------ riders (shared track) ------------------------ */

    /** One guest's run on the shared block track: their own run state, path, assist flag. */
    private static final class Rider {
        final Set<Block> placed = new HashSet<>();
        final List<double[]> path = new ArrayList<>();
        long start = -1, lastSample;
        int blocks, pads;
        boolean assisted, finishing;

        void reset() {
            start = -1;
            lastSample = 0;
            blocks = 0;
            pads = 0;
            assisted = false;
            finishing = false;
            path.clear();
        }
    }

    /**
     * An entry is created on a guest's first placement and removed only by guestLeave or clear.
     */
    private final Map<UUID, Rider> riders = new HashMap<>();

    /** Called with a guest's unassisted timed result. */
    BiConsumer<UUID, Map<String, Object>> onGuestResult = (id, r) -> {};

    /** Block material for a rider: cycles through the block types other than the host's. */
    Material guestBlock(int index) {
        List<String> others = new ArrayList<>(BridgeSettings.BLOCKS);
        others.remove(settings.blocks);
        return BridgeSettings.blockMaterial(others.get(Math.floorMod(index - 1, others.size())));
    }

    /**
     * A guest without a Rider entry yet is judged by geometry alone.
     */
    boolean guestCanPlace(UUID id, int x, int y, int z) {
        Rider r = riders.get(id);
        if (r != null && r.finishing) {
            return false;
        }
        return settings.mode.equals("free") ? BridgeCourse.canPlaceFree(x, y, z) : course().canPlace(x, y, z);
    }

    /**
     * The Rider is created here if missing; as with the host, only timed mode starts the clock.
     */
    void guestPlace(Player p, Block b, long now) {
        Rider r = riders.computeIfAbsent(p.getUniqueId(), k -> new Rider());
        r.placed.add(b);
        r.blocks++;
        if (settings.mode.equals("timed") && r.start < 0) {
            r.start = now;
        }
    }

    /** Guest counterpart of {@link #tick} for timed runs: path, pads, assist check, action bar. */
    void guestTick(Player p, long now, boolean showBar) {
        Rider r = riders.get(p.getUniqueId());
        if (r == null || r.start < 0 || r.finishing || !settings.mode.equals("timed")) {
            return;
        }
        long elapsed = now - r.start;
        double[] q = inst.local("bridge", p.getLocation());
        double x = q[0], y = q[1], z = q[2];
        if (elapsed - r.lastSample >= SAMPLE_MS && r.path.size() < MAX_PATH) {
            r.lastSample = elapsed;
            r.path.add(new double[]{elapsed, round(x), round(y), round(z)});
        }
        BridgeCourse c = course();
        if (r.pads < c.pads.length && c.onPad(r.pads, x, y, z)) {
            r.pads++;
            p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, 0.8f, 1.2f + r.pads * 0.2f);
        }
        // Passing the guest's own id means the host's blocks and every other rider's count as
        // someone else's.
        if (!r.assisted && standsOnOthers(p, p.getUniqueId())) {
            r.assisted = true;
        }
        if (showBar) {
            p.sendActionBar(Component.text(
                    m(p, "br_bar", TrainingStats.seconds(elapsed), "—", bps(r.blocks, elapsed)),
                    NamedTextColor.WHITE));
        }
    }

    /** Returns true when the rider crossed their finish (handled - stop the caller). */
    boolean guestFinish(Player p, double x, double y, double z, long now) {
        if (!settings.mode.equals("timed")) {
            return false;
        }
        UUID id = p.getUniqueId();
        Rider r = riders.get(id);
        BridgeCourse c = course();
        if (r == null || r.start < 0 || r.finishing || !c.onFinish(x, y, z)) {
            return false;
        }
        if (r.pads < c.pads.length) {
            p.sendActionBar(Component.text(m(p, "br_pads_missing"), NamedTextColor.RED));
            return false;
        }
        long ms = now - r.start;
        r.finishing = true;
        String medal = c.medal(ms);
        // An assisted run shows a label instead of a medal and is timed but not reported.
        String sub = r.assisted ? m(p, "br_assisted") : (medal == null ? "" : m(p, "br_medal_" + medal));
        TextColor subColor = r.assisted ? NamedTextColor.GRAY : medal == null ? NamedTextColor.WHITE : medalColor(medal);
        p.showTitle(Title.title(
                Component.text(m(p, "tr_bridge_time", TrainingStats.seconds(ms)), NamedTextColor.GOLD),
                Component.text(sub, subColor)));
        p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.6f, 1.2f);
        if (!r.assisted) {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("course", settings.course);
            result.put("timeMs", ms);
            result.put("ghost", r.path.stream().map(v -> new double[]{v[0], v[1], v[2], v[3]}).toList());
            onGuestResult.accept(id, result);
        }
        // The return goes ahead only if the same Rider object is still registered and the player
        // is still on the track; a rider who left, or a clear() that emptied the map, stops it.
        backToStart(p, () -> riders.get(id) == r && onTrack(p), () -> {
            r.reset();
            clearBlocks(r.placed);
        });
        return true;
    }

    /**
     * In Free Build the rider's run resets but their blocks stay tracked in their set.
     */
    void guestFall(Player p) {
        Rider r = riders.get(p.getUniqueId());
        boolean free = settings.mode.equals("free");
        if (r != null) {
            r.reset();
            if (!free) {
                clearBlocks(r.placed);
            }
        }
        p.sendActionBar(Component.text(m(p, free ? "br_free_fall" : "tr_bridge_fall"),
                free ? NamedTextColor.AQUA : NamedTextColor.RED));
        p.teleport(start());
        p.setFallDistance(0f);
    }

    /** Rider left: their track blocks persist in Free Build, go otherwise. */
    void guestLeave(UUID id) {
        Rider r = riders.remove(id);
        if (r == null) {
            return;
        }
        if (settings.mode.equals("free")) {
            placed.addAll(r.placed);
        } else {
            clearBlocks(r.placed);
        }
    }

    /**
     * Map entries stay, so riders keep their block colour slot and can start again.
     */
    void clearGuests() {
        for (Rider r : riders.values()) {
            r.reset();
            clearBlocks(r.placed);
        }
    }

    /** Is the player still on the track (same world, bridge zone)? */
    private boolean onTrack(Player p) {
        Location l = p.getLocation();
        return p.getWorld().equals(inst.world) && inst.zoneAt(l) == TrainingDeck.Zone.BRIDGE;
    }

    /** Whether the player stands on a block placed by someone else (self null = the host). */
    private boolean standsOnOthers(Player p, UUID self) {
        if (!p.isOnGround()) {
            return false;
        }
        Block under = p.getLocation().subtract(0, 0.05, 0).getBlock();
        if (self != null && placed.contains(under)) {
            return true;
        }
        for (Map.Entry<UUID, Rider> e : riders.entrySet()) {
            if (!e.getKey().equals(self) && e.getValue().placed.contains(under)) {
                return true;
            }
        }
        return false;
    }

    /* ------------------------ clutch ------------------------ */

    private int attempts;
    private int saves;

    /**
     * On the bridge means x from 24 up to finishFrom - 1 exclusive, y at least 0.9, and on the
     * ground. A hit is judged once more than 1200 ms have passed: still on the bridge is a save,
     * while off the bridge it stays pending until onFall clears it.
     */
    private void clutchTick(Player p, long now, double x, double y, boolean showBar) {
        BridgeCourse c = course();
        boolean onBridge = x >= 24.0 && x < c.finishFrom - 1 && y >= 0.9 && p.isOnGround();
        if (pendingHit > 0 && now - pendingHit > 1200) {
            if (onBridge) {
                // Saved: still on the bridge a while after the hit.
                pendingHit = 0;
                streak++;
                saves++;
                // The next hit comes 2000 to 4999 ms after a save, since nextLong(3000) returns 0
                // to 2999.
                nextHitAt = now + 2000 + ThreadLocalRandom.current().nextLong(3000);
                p.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.7f, 1.3f);
                p.sendActionBar(Component.text(m(p, "br_clutch_saved", streak), NamedTextColor.GREEN));
                return;
            }
        }
        if (!onBridge) {
            // Off the bridge: the next hit waits until the player has been back on it for a while.
            if (pendingHit == 0) {
                // Pushed forward each tick while off the bridge, so no hit lands within 1200 ms of
                // stepping back on.
                nextHitAt = Math.max(nextHitAt, now + 1200);
            }
        } else if (pendingHit == 0 && now >= nextHitAt) {
            double side = ThreadLocalRandom.current().nextBoolean() ? 1 : -1;
            // The zone-local push is -0.12 on x, 0.36 up, and 0.45 to 0.60 to a random side on z,
            // converted to world direction by dir.
            p.setVelocity(inst.dir("bridge", -0.12, 0.36, side * (0.45 + ThreadLocalRandom.current().nextDouble() * 0.15)));
            // Hurt flinch and sound so the hit reads.
            p.playHurtAnimation(0f);
            p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_HURT, 1f, 1f);
            pendingHit = now;
            attempts++;
            return;
        }
        // The bar is held back while a hit is pending so it doesn't cover the save message.
        if (showBar && pendingHit == 0) {
            p.sendActionBar(Component.text(m(p, "br_clutch_bar", streak, saves, attempts),
                    NamedTextColor.YELLOW));
        }
    }

    /* ------------------------ ghost rider ------------------------ */

    /** Ghost sample at run time t, interpolated between samples; null for an empty path. */
    static double[] ghostAt(List<double[]> path, long t) {
        if (path.isEmpty()) {
            return null;
        }
        if (t <= path.get(0)[0]) {
            return path.get(0);
        }
        for (int i = 1; i < path.size(); i++) {
            double[] b = path.get(i);
            if (t <= b[0]) {
                double[] a = path.get(i - 1);
                double k = b[0] == a[0] ? 1.0 : (t - a[0]) / (b[0] - a[0]);
                return new double[]{t, a[1] + (b[1] - a[1]) * k, a[2] + (b[2] - a[2]) * k, a[3] + (b[3] - a[3]) * k};
            }
        }
        return path.get(path.size() - 1);
    }

    /**
     * Callers spawn only with a non-empty ghostPath; any older mannequin is removed first.
     */
    private void spawnGhost() {
        removeGhost();
        double[] first = ghostPath.get(0);
        ghost = inst.world.spawn(at(first[1], first[2], first[3], -90f), Mannequin.class, d -> {
            d.setPersistent(false);
            d.setInvisible(true);
            d.setInvulnerable(true);
            d.setCollidable(false);
            d.setGravity(false);
            d.setImmovable(true);
            // Glowing, so the ghost shows through blocks.
            d.setGlowing(true);
            d.setDescription(Component.empty());
            var eq = d.getEquipment();
            eq.setHelmet(dyed(Material.LEATHER_HELMET));
            eq.setChestplate(dyed(Material.LEATHER_CHESTPLATE));
            eq.setLeggings(dyed(Material.LEATHER_LEGGINGS));
            eq.setBoots(dyed(Material.LEATHER_BOOTS));
        });
    }

    /**
     * The colour is applied only when the item's meta is leather armour meta.
     */
    private static ItemStack dyed(Material m) {
        ItemStack it = new ItemStack(m);
        if (it.getItemMeta() instanceof LeatherArmorMeta meta) {
            meta.setColor(Color.fromRGB(0x8B5CF6));
            it.setItemMeta(meta);
        }
        return it;
    }

    private void removeGhost() {
        if (ghost != null) {
            ghost.remove();
        }
        ghost = null;
    }

    /**
     * Two decimals, e.g. 20.456 becomes 20.46, which keeps the saved ghost compact.
     */
    private static double round(double v) {
        return Math.round(v * 100.0) / 100.0;
    }

    /* ------------------------ records board ------------------------ */

    void records(boolean plus, Map<String, Object> records, Map<String, Object> ghosts, Player p) {
        this.plus = plus;
        this.records = records;
        // A null ghosts map keeps the cached ghosts.
        if (ghosts != null) {
            this.ghosts = ghosts;
        }
        if (p != null) {
            renderBoard(p);
        }
    }

    /**
     * Null when records is missing or either level is not a map.
     */
    private Map<?, ?> accountCourse(String course) {
        if (records != null && records.get("courses") instanceof Map<?, ?> cs && cs.get(course) instanceof Map<?, ?> c) {
            return c;
        }
        return null;
    }

    /** Best of the saved record (if any) and this session's best. */
    Long bestMs(String course) {
        Long session = sessionBest.get(course);
        Map<?, ?> c = accountCourse(course);
        Long account = c != null && c.get("bestMs") instanceof Number n ? n.longValue() : null;
        if (account == null) {
            return session;
        }
        return session == null ? account : Math.min(account, session);
    }

    /** Split reference: the saved ghost's splits unless this session's best is faster. */
    List<Long> bestSplits(String course) {
        Long session = sessionBest.get(course);
        if (ghosts != null && ghosts.get(course) instanceof Map<?, ?> g && g.get("bestMs") instanceof Number n
                && (session == null || n.longValue() <= session) && g.get("splits") instanceof List<?> list) {
            List<Long> out = new ArrayList<>();
            for (Object o : list) {
                if (o instanceof Number v) {
                    out.add(v.longValue());
                }
            }
            return out;
        }
        return sessionSplits.get(course);
    }

    /** Ghost path matched to bestSplits's source - one comparison source, no ghost-a / splits-b mixes. */
    List<double[]> bestPath(String course) {
        Long session = sessionBest.get(course);
        if (ghosts != null && ghosts.get(course) instanceof Map<?, ?> g && g.get("bestMs") instanceof Number n
                && (session == null || n.longValue() <= session) && g.get("ghost") instanceof List<?> list) {
            List<double[]> out = new ArrayList<>();
            for (Object o : list) {
                if (o instanceof List<?> pt && pt.size() == 4) {
                    double[] v = new double[4];
                    for (int i = 0; i < 4; i++) {
                        v[i] = pt.get(i) instanceof Number num ? num.doubleValue() : 0;
                    }
                    out.add(v);
                }
            }
            return out;
        }
        return sessionPath.getOrDefault(course, List.of());
    }

    /**
     * Null when there is neither an account best nor a session streak; otherwise the larger of the
     * two.
     */
    private Integer clutchBest() {
        Integer account = records != null && records.get("clutch") instanceof Map<?, ?> c && c.get("best") instanceof Number n
                ? n.intValue() : null;
        if (account == null) {
            return sessionClutch > 0 ? sessionClutch : null;
        }
        return Math.max(account, sessionClutch);
    }

    /**
     * Needs the board from setup. It draws the title for plus or session, a line per course in
     * BridgeSettings.COURSES with best and medal, the clutch best, and one more line when plus is
     * false.
     */
    void renderBoard(Player p) {
        if (board == null || !board.isValid() || p == null) {
            return;
        }
        TextColor head = TextColor.color(0x22D3EE);
        TextColor dim = TextColor.color(0x8B98B3);
        TextComponent.Builder b = Component.text()
                .append(Component.text(m(p, plus ? "sp_board_title" : "sp_board_session"), head)
                        .decoration(TextDecoration.BOLD, true));
        // One line per timed course: best time and medal.
        for (String course : BridgeSettings.COURSES) {
            Long best = bestMs(course);
            String medal = best == null ? null : BridgeCourse.of(course).medal(best);
            b.append(Component.newline())
                    .append(Component.text(m(p, "br_course_" + course) + "  ", dim))
                    .append(Component.text(best == null ? "—" : TrainingStats.seconds(best) + " s", NamedTextColor.WHITE));
            if (medal != null) {
                b.append(Component.text("  " + m(p, "br_medal_" + medal), medalColor(medal)));
            }
        }
        Integer clutch = clutchBest();
        b.append(Component.newline())
                .append(Component.text(m(p, "br_mode_clutch") + "  ", dim))
                .append(Component.text(clutch == null ? "—" : m(p, "br_streak", clutch), NamedTextColor.WHITE));
        if (!plus) {
            b.append(Component.newline()).append(Component.text(m(p, "sp_board_plus"), TextColor.color(0xA78BFA)));
        }
        board.text(b.build());
    }

    /**
     * 31200 against 30000 gives "+" and the seconds of 1200; a tie gets the minus sign, the same
     * character split checks with startsWith, so the two must stay identical.
     */
    static String delta(long now, Long best) {
        if (best == null) {
            return null;
        }
        long d = now - best;
        return (d <= 0 ? "−" : "+") + TrainingStats.seconds(Math.abs(d));
    }

    /**
     * 42 blocks in 12500 ms is 3.36 and prints "3.4"; Locale.ROOT keeps the decimal point, and
     * zero or negative time prints "0.0".
     */
    static String bps(int blocks, long ms) {
        return ms <= 0 ? "0.0" : String.format(Locale.ROOT, "%.1f", blocks * 1000.0 / ms);
    }

    /**
     * Any medal name other than the three listed gets the last colour; the board and guest titles
     * share this mapping.
     */
    static TextColor medalColor(String medal) {
        return switch (medal) {
            case "warp" -> TextColor.color(0x22D3EE);
            case "gold" -> TextColor.color(0xF5C542);
            case "silver" -> TextColor.color(0xCBD5E1);
            default -> TextColor.color(0xD08A4F);
        };
    }
}
