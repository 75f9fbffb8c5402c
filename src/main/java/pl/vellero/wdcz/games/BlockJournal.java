package pl.vellero.wdcz.games;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

/**
 * The match's memory of the world as it was, so changed blocks can be put
 * back.
 * <p>
 * <b>The first state at a position is the one that survives.</b> Past
 * {@link #LIMIT} positions the journal drops its record and reports
 * {@link #overflowed()} instead.
 */
final class BlockJournal {

    /** Most positions kept before the journal overflows. */
    static final int LIMIT = 100_000;

    /** First recorded state per position, packed by {@link #key}. */
    private final Map<Long, BlockData> original = new HashMap<>();
    /** True once the record was dropped for growing past the limit, until {@link #clear()}. */
    private boolean overflow;

    void record(Block b) {
        record(b.getX(), b.getY(), b.getZ(), b.getBlockData());
    }

    void record(BlockState s) {
        record(s.getX(), s.getY(), s.getZ(), s.getBlockData());
    }

    void record(int x, int y, int z, BlockData before) {
        if (overflow) return;
        long k = key(x, y, z);
        // first-state-survives: a block touched twice still returns to where
        // it began, not to what the first change wrote over it.
        if (original.containsKey(k)) return;
        // Holds at most LIMIT positions. The next new position clears the record, so a later
        // restore writes nothing until clear().
        if (original.size() >= LIMIT) { overflow = true; original.clear(); return; }
        // Cloned so the stored state stays apart from later changes to the caller's data.
        original.put(k, before.clone());
    }

    boolean overflowed() { return overflow; }
    int size() { return original.size(); }

    /** Write the record back. Returns how many blocks had actually changed. */
    int restore(World w) {
        int changed = 0;
        for (Map.Entry<Long, BlockData> e : original.entrySet()) {
            long k = e.getKey();
            Block b = w.getBlockAt(x(k), y(k), z(k));
            // Unchanged blocks are skipped. false suppresses physics updates, so neighbours do not
            // react while the world is restored.
            if (!b.getBlockData().equals(e.getValue())) {
                b.setBlockData(e.getValue(), false);
                changed++;
            }
        }
        // Also resets overflow, so recording works again.
        clear();
        return changed;
    }

    void clear() { original.clear(); overflow = false; }

    /**
     * Packs a position: bits 0..11 hold y, bits 12..37 z and bits 38..63 x,
     * each as two's complement of its width.
     */
    static long key(int x, int y, int z) {
        // x and z keep 26 bits (-33,554,432..33,554,431) and y keeps 12 bits (-2048..2047). Wider
        // values alias other positions. For example, y = -1 packs as 0xFFF.
        return (((long) (x & 0x3FFFFFF)) << 38)
               | (((long) (z & 0x3FFFFFF)) << 12)
               |  ((long) (y & 0xFFF));
    }

    static int x(long k) { return (int) (k >> 38); }
    /**
     * Shifting left and then arithmetically right sign-extends each field, so 0xFFF in the y bits
     * comes back as -1.
     */
    static int y(long k) { return (int) ((k << 52) >> 52); }
    static int z(long k) { return (int) ((k << 26) >> 38); }
}
