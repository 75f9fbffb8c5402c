package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.plugin.Plugin;

/**
 * One {@link TrainingDeck} build or teardown, run in time-limited steps: it
 * first clears the plan's boxes, then places the plan's blocks.
 */
final class DeckBuild {

    /** The deadline is checked once per this many blocks. */
    private static final int CLOCK_EVERY = 8;

    final int slot;
    /** Built or torn down. */
    final boolean full;

    private final Supplier<TrainingDeck.Plan> planner;
    private final Blocks blocks;
    private TrainingDeck.Plan plan;
    private final List<Runnable> done = new ArrayList<>();
    /**
     * Cursors kept across steps: the current clear box, the cell within it, and the next op.
     */
    private int box;
    private long cell;
    private int op;
    private boolean ready;
    /** Set once the chunk load has been issued. */
    private boolean loading;
    private Runnable release = () -> {};
    // Cost reporting for summary().
    private long startedNs;
    private long maxStepNs;
    private int steps;

    DeckBuild(int slot, boolean full, Supplier<TrainingDeck.Plan> planner, Blocks blocks) {
        this.slot = slot;
        this.full = full;
        this.planner = planner;
        this.blocks = blocks;
    }

    /** The load has been issued, not necessarily completed. */
    boolean loading() {
        return loading;
    }

    /**
     * Loads the whole field's chunks; {@link #ready} turns true once they are
     * all loaded. The chunks are held until {@link #finish} or {@link #cancel}.
     */
    void loadChunks(Plugin plugin, World world, int oz) {
        loading = true;
        // Reset so a fresh load is awaited even if an earlier one finished.
        ready = false;
        DeckChunks chunks = new DeckChunks();
        release = chunks::release;
        chunks.load(plugin, world, oz, () -> ready = true);
    }

    boolean ready() {
        return ready;
    }

    void then(Runnable r) {
        done.add(r);
    }

    /**
     * Works until {@code deadline} (a {@link System#nanoTime}) or done,
     * returning whether the whole build has landed.
     */
    boolean step(long deadline) {
        long t0 = System.nanoTime();
        if (startedNs == 0) {
            startedNs = t0;
        }
        steps++;
        try {
            return work(deadline);
        } finally {
            // Recorded in finally, so a step that throws still counts.
            maxStepNs = Math.max(maxStepNs, System.nanoTime() - t0);
        }
    }

    /** A one-line report of what the build cost. */
    String summary() {
        // Locale.ROOT keeps the decimal point a dot.
        return String.format(Locale.ROOT,
                "%s w %d ms (%d ticków, najdłuższy krok %.1f ms, %d bloków)",
                full ? "zbudowana" : "posprzątana", (System.nanoTime() - startedNs) / 1_000_000,
                steps, maxStepNs / 1e6, plan == null ? 0 : plan.ops().size());
    }

    /**
     * Plans on first use, then clears every box (optionally only one
     * material) before placing the plan's blocks.
     */
    private boolean work(long deadline) {
        if (plan == null) {
            // Planned once, on the first step; later steps reuse the same plan.
            plan = planner.get();
        }
        int n = 0;
        var clears = plan.clears();
        while (box < clears.size()) {
            TrainingDeck.Box b = clears.get(box);
            // Checked before computing a cell, so a box of zero volume is skipped.
            if (cell >= b.volume()) {
                box++;
                cell = 0;
                continue;
            }
            int w = b.x2() - b.x1() + 1;
            int h = b.y2() - b.y1() + 1;
            // x runs fastest, then y, then z. With w 3 and h 2, cell 7 is (1, 0, 1) from the box
            // corner. w·h is computed as long so large boxes do not overflow.
            long i = cell++;
            int x = b.x1() + (int) (i % w);
            int y = b.y1() + (int) (i / w % h);
            int z = b.z1() + (int) (i / ((long) w * h));
            Material now = blocks.get(x, y, z);
            // Air is never rewritten. When only is set, other materials stay.
            if (!air(now) && (b.only() == null || b.only() == now)) {
                blocks.set(x, y, z, Material.AIR, null);
            }
            n++;
            // The clock is read every 8th block, so a step can overrun by up to 7 blocks. The
            // cursors resume at that point on the next step.
            if (n % CLOCK_EVERY == 0 && System.nanoTime() > deadline) {
                return false;
            }
        }
        var ops = plan.ops();
        while (op < ops.size()) {
            TrainingDeck.Op o = ops.get(op++);
            blocks.set(o.x(), o.y(), o.z(), o.m(), o.state());
            n++;
            if (n % CLOCK_EVERY == 0 && System.nanoTime() > deadline) {
                // Returns true if the deadline hit on the last op, so no extra step is needed.
                return op >= ops.size();
            }
        }
        return true;
    }

    /** Any of the air materials. */
    static boolean air(Material m) {
        return m == Material.AIR || m == Material.CAVE_AIR || m == Material.VOID_AIR;
    }

    /** Releases the chunks and runs the completion callbacks. */
    void finish() {
        // Chunks are released before the callbacks run.
        release.run();
        for (Runnable r : done) {
            r.run();
        }
        // Cleared so a second finish runs nothing.
        done.clear();
    }

    /** Releases the chunks and drops the completion callbacks unrun. */
    void cancel() {
        release.run();
        done.clear();
    }

    /**
     * Block access in the world, with local coordinates offset by 100 in y and
     * {@code oz} in z.
     */
    static Blocks world(World world, int oz) {
        Map<String, BlockData> cache = new HashMap<>();
        return new Blocks() {
            public Material get(int x, int y, int z) {
                // Local y 0 is world y 100.
                return world.getBlockAt(x, TrainingDeck.Y + y, oz + z).getType();
            }

            public void set(int x, int y, int z, Material m, String state) {
                Block b = world.getBlockAt(x, TrainingDeck.Y + y, oz + z);
                if (state == null) {
                    // Only a changed type is written.
                    if (b.getType() != m) {
                        // Passing false skips physics updates to neighbouring blocks.
                        b.setType(m, false);
                    }
                    return;
                }
                // Parsed block data is cached per material and state string, and shared by every
                // block set with it.
                BlockData data = cache.computeIfAbsent(m.name() + state, k -> m.createBlockData(state));
                // With a state given, the data is written even if the block already matches.
                b.setBlockData(data, false);
            }
        };
    }

    /** Block access used by a build. */
    interface Blocks {

        Material get(int x, int y, int z);

        void set(int x, int y, int z, Material type, String state);
    }
}
