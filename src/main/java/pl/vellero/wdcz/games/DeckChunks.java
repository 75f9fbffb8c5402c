package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Loads a field's chunks and holds them with plugin tickets until
 * {@link #release()}.
 */
final class DeckChunks {

    private final List<Chunk> held = new ArrayList<>();
    private final Set<Long> keys = new HashSet<>();
    private Plugin plugin;
    private boolean released;
    private boolean ready;
    /** How many chunks {@link #loadArea} asked for. */
    private int requested;

    /**
     * Loads the whole field's chunks around {@code oz}.
     */
    DeckChunks load(Plugin plugin, World world, int oz, Runnable onReady) {
        Set<Long> set = new LinkedHashSet<>();
        // With oz 0 this spans cx -3..7 and cz -6..2, which is 99 chunks.
        for (int cx = Math.floorDiv(-36, 16); cx <= Math.floorDiv(117 - 4, 16); cx++) {
            for (int cz = Math.floorDiv(oz - 48 - 42 - 1, 16);
                 cz <= Math.floorDiv(oz + 42 + 1, 16); cz++) {
                set.add(key(cx, cz));
            }
        }
        return load(plugin, world, set, onReady);
    }

    /**
     * Loads only the chunks the training deck's fixtures stand in.
     */
    DeckChunks loadFixtures(Plugin plugin, World world, int oz, Runnable onReady) {
        return loadFixtures(plugin, world, oz, Arrays.asList(TrainingDeck.FIXTURES), onReady);
    }

    /** True once the requested chunks have all completed loading. */
    boolean ready() {
        return ready;
    }

    /**
     * Adds the chunks of more points to a held field, skipping chunks already
     * requested. Does nothing once released.
     */
    void hold(Plugin plugin, World world, int oz, List<double[]> points) {
        if (released) {
            return;
        }
        Set<Long> more = chunksOf(oz, points);
        // Chunks already requested, whether loaded or still pending, are not asked for again.
        more.removeAll(keys);
        if (!more.isEmpty()) {
            // This batch counts only its own chunks and sets ready when they complete.
            load(plugin, world, more, null);
        }
    }

    /** The chunks a set of points stands in, with z offset by {@code oz}. */
    private static Set<Long> chunksOf(int oz, List<double[]> points) {
        Set<Long> set = new LinkedHashSet<>();
        for (double[] p : points) {
            // Flooring before the cast sends -0.5 to block -1, and floorDiv puts block -1 in chunk
            // -1.
            set.add(key(Math.floorDiv((int) Math.floor(p[0]), 16),
                    Math.floorDiv(oz + (int) Math.floor(p[1]), 16)));
        }
        return set;
    }

    DeckChunks loadFixtures(Plugin plugin, World world, int oz, List<double[]> points, Runnable onReady) {
        return load(plugin, world, chunksOf(oz, points), onReady);
    }

    /** Loads the chunks of a block box without urgency. */
    DeckChunks loadBox(Plugin plugin, World world, int minX, int minZ, int maxX, int maxZ, Runnable onReady) {
        return loadBox(plugin, world, minX, minZ, maxX, maxZ, onReady, false);
    }

    /**
     * Loads the chunks of a block box; {@code urgent} is passed on to the
     * asynchronous chunk request.
     */
    DeckChunks loadBox(Plugin plugin, World world, int minX, int minZ, int maxX, int maxZ,
                       Runnable onReady, boolean urgent) {
        Set<Long> set = new LinkedHashSet<>();
        for (int cx = Math.floorDiv(minX, 16); cx <= Math.floorDiv(maxX, 16); cx++) {
            for (int cz = Math.floorDiv(minZ, 16); cz <= Math.floorDiv(maxZ, 16); cz++) {
                set.add(key(cx, cz));
            }
        }
        return load(plugin, world, set, onReady, urgent);
    }

    /** Loads the chunks of a block box and remembers how many there are. */
    DeckChunks loadArea(Plugin plugin, World world, int minX, int minZ, int maxX, int maxZ) {
        Set<Long> set = new LinkedHashSet<>();
        for (int cx = Math.floorDiv(minX, 16); cx <= Math.floorDiv(maxX, 16); cx++) {
            for (int cz = Math.floorDiv(minZ, 16); cz <= Math.floorDiv(maxZ, 16); cz++) {
                set.add(key(cx, cz));
            }
        }
        // Only loadArea sets this; size() returns 0 after the other loads.
        requested = set.size();
        return load(plugin, world, set, null, true);
    }

    int size() {
        return requested;
    }

    static long key(int cx, int cz) {
        // cx fills the upper 32 bits. The mask keeps a negative cz from filling them too, so (0,
        // -1) is 0x00000000FFFFFFFF.
        return (long) cx << 32 | (cz & 0xffff_ffffL);
    }

    private DeckChunks load(Plugin plugin, World world, Set<Long> chunks, Runnable onReady) {
        return load(plugin, world, chunks, onReady, true);
    }

    private DeckChunks load(Plugin plugin, World world, Set<Long> chunks, Runnable onReady, boolean urgent) {
        this.plugin = plugin;
        keys.addAll(chunks);
        // Nothing to load: ready is set at once and onReady runs before returning.
        if (chunks.isEmpty()) {
            ready = true;
            if (onReady != null) {
                onReady.run();
            }
            return this;
        }
        // A one-element array, so the callbacks can count down a shared value.
        int[] pending = {chunks.size()};
        for (long k : chunks) {
            // The arithmetic shift restores cx's sign, and the int cast keeps the low half as cz.
            int cx = (int) (k >> 32);
            int cz = (int) k;
            // Passing true generates chunks that do not exist yet.
            world.getChunkAtAsync(cx, cz, true, urgent).whenComplete((c, err) -> {
                try {
                    // A chunk arriving after release gets no ticket.
                    if (c != null && !released) {
                        c.addPluginChunkTicket(plugin);
                        held.add(c);
                    }
                } catch (RuntimeException ignored) {
                    // A failed ticket must not keep the rest from completing.
                }
                // Failed or null chunks still count down, so ready still comes. After release it
                // never does.
                if (--pending[0] == 0 && !released) {
                    ready = true;
                    if (onReady != null) {
                        onReady.run();
                    }
                }
            });
        }
        return this;
    }

    /** Returns the tickets; chunks completing afterwards are not held. */
    void release() {
        // Set first so callbacks still in flight skip their tickets.
        released = true;
        for (Chunk c : held) {
            // Tickets are removed under the plugin passed to the latest load.
            c.removePluginChunkTicket(plugin);
        }
        held.clear();
    }
}
