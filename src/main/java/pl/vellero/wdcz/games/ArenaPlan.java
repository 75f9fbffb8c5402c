/*
 * Records the block edits a builder makes against a proxy World into a sparse in-memory grid, then
 * replays them onto a real world in time-boxed slices. record runs the builder once against a fake
 * World whose getBlockAt hands out proxy Blocks backed by the grid, and every such request widens
 * a bounding box. step walks that box in x, then z, then y order, setting stored materials or
 * block data and clearing air, and saves its cursor so later calls resume. In partial mode only
 * cells the builder looked at or wrote are applied; otherwise every cell in the box is made to
 * match the plan.
 */
package pl.vellero.wdcz.games;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;

final class ArenaPlan {

    /**
     * The deadline is checked only on every fourth applied cell, so a slice can run up to three
     * placements past it.
     */
    private static final int CLOCK_EVERY = 4;

    // Marks a cell that was only looked at during recording (partial plans).
    private static final Object READ = new Object();

    private static final Class<?>[] WORLD = {World.class};
    private static final Class<?>[] BLOCK = {Block.class};

    /**
     * Cell i holds y = lo + i; anything outside the array reads as null.
     */
    private static final class Column {
        int lo;
        Object[] cells = new Object[0];

        Object get(int y) {
            int i = y - lo;
            return i < 0 || i >= cells.length ? null : cells[i];
        }

        void set(int y, Object what) {
            if (cells.length == 0) {
                // The first write leaves 8 slots below y and 23 above, e.g. y=64 gives lo=56
                // covering 56..87.
                lo = y - 8;
                cells = new Object[32];
            } else if (y < lo) {
                // Old cells shift up by grow, leaving 16 spare slots below y; e.g. lo=56, y=50
                // gives grow=22 and a new lo of 34.
                int grow = lo - y + 16;
                Object[] next = new Object[cells.length + grow];
                System.arraycopy(cells, 0, next, grow, cells.length);
                cells = next;
                lo -= grow;
            } else if (y - lo >= cells.length) {
                // Growing upward keeps 16 spare slots above y.
                cells = Arrays.copyOf(cells, y - lo + 17);
            }
            cells[y - lo] = what;
        }
    }

    /**
     * Each cell holds a Material, an interned BlockData, or READ.
     */
    private final Map<Long, Column> columns = new HashMap<>();
    /**
     * Interns recorded BlockData so equal states share one stored clone; it is emptied once
     * recording ends.
     */
    private final Map<BlockData, BlockData> states = new HashMap<>();

    /**
     * Bounding box of every coordinate passed to getBlockAt, whether read or written; min greater
     * than max means nothing was requested.
     */
    private int minX = Integer.MAX_VALUE;
    private int minY = Integer.MAX_VALUE;
    private int minZ = Integer.MAX_VALUE;
    private int maxX = Integer.MIN_VALUE;
    private int maxY = Integer.MIN_VALUE;
    private int maxZ = Integer.MIN_VALUE;
    private int written;
    private boolean partial;

    /**
     * Resume cursor for step, kept between calls.
     */
    private int cx;
    private int cy;
    private int cz;
    private boolean started;
    private boolean done;
    private int placed;

    private ArenaPlan() {
    }

    static ArenaPlan record(String worldName, Consumer<World> builder) {
        return record(worldName, builder, false);
    }

    static ArenaPlan recordPartial(String worldName, Consumer<World> builder) {
        return record(worldName, builder, true);
    }

    private static ArenaPlan record(String worldName, Consumer<World> builder, boolean partial) {
        ArenaPlan plan = new ArenaPlan();
        plan.partial = partial;
        // Only getBlockAt with three ints, getName and the Object methods work; any other World
        // call from the builder throws.
        World fake = (World) Proxy.newProxyInstance(
                ArenaPlan.class.getClassLoader(), WORLD,
                (proxy, method, args) -> switch (method.getName()) {
                    case "getBlockAt" -> {
                        if (args != null && args.length == 3
                                && args[0] instanceof Integer x
                                && args[1] instanceof Integer y
                                && args[2] instanceof Integer z) {
                            yield plan.block(x, y, z);
                        }
                        throw new UnsupportedOperationException(
                                "Plan areny: World." + method.getName());
                    }
                    case "getName" -> worldName;
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    case "toString" -> "ArenaPlan(" + worldName + ")";
                    default -> throw new UnsupportedOperationException(
                            "Plan areny: World." + method.getName());
                });
        builder.accept(fake);
        plan.states.clear();
        return plan;
    }

    /**
     * Proxy Block handler whose reads and writes go to the plan's grid at its fixed coordinates,
     * never to a real world.
     */
    private final class Cell implements InvocationHandler {
        private final int x;
        private final int y;
        private final int z;

        Cell(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            return switch (method.getName()) {
                case "getType" -> type(x, y, z);
                // Unset and READ cells both count as air.
                case "isEmpty" -> type(x, y, z).isAir();
                case "getBlockData" -> data(x, y, z);
                case "setType" -> {
                    put(x, y, z, (Material) args[0]);
                    yield null;
                }
                case "setBlockData" -> {
                    // Stored through state, so later changes to the caller's BlockData do not
                    // reach the plan.
                    put(x, y, z, state((BlockData) args[0]));
                    yield null;
                }
                case "getX" -> x;
                case "getY" -> y;
                case "getZ" -> z;
                case "hashCode" -> System.identityHashCode(proxy);
                case "equals" -> proxy == args[0];
                case "toString" -> "ArenaPlan.Block(" + x + "," + y + "," + z + ")";
                default -> throw new UnsupportedOperationException(
                        "Plan areny: Block." + method.getName());
            };
        }
    }

    private Block block(int x, int y, int z) {
        // A cell requested but not yet set is marked READ, so step will clear it to air in the
        // real world; cells never requested stay null and are skipped.
        if (partial && at(x, y, z) == null) {
            columns.computeIfAbsent(key(x, z), k -> new Column()).set(y, READ);
        }
        if (x < minX) {
            minX = x;
        }
        if (x > maxX) {
            maxX = x;
        }
        if (y < minY) {
            minY = y;
        }
        if (y > maxY) {
            maxY = y;
        }
        if (z < minZ) {
            minZ = z;
        }
        if (z > maxZ) {
            maxZ = z;
        }
        return (Block) Proxy.newProxyInstance(
                ArenaPlan.class.getClassLoader(), BLOCK, new Cell(x, y, z));
    }

    // Packs x into the high and z into the low 32 bits.
    private static long key(int x, int z) {
        // Masking z stops a negative z from sign-extending over x; e.g. x=1, z=-1 gives
        // 0x00000001FFFFFFFF.
        return (long) x << 32 | (z & 0xffffffffL);
    }

    private Object at(int x, int y, int z) {
        Column c = columns.get(key(x, z));
        return c == null ? null : c.get(y);
    }

    private Material type(int x, int y, int z) {
        Object o = at(x, y, z);
        return o == null || o == READ ? Material.AIR
                : o instanceof Material m ? m : ((BlockData) o).getMaterial();
    }

    private BlockData data(int x, int y, int z) {
        Object o = at(x, y, z);
        // Returns a fresh clone each time, so a caller mutating the result cannot change the
        // stored state.
        return o == null || o == READ ? Material.AIR.createBlockData()
                : o instanceof Material m ? m.createBlockData() : ((BlockData) o).clone();
    }

    private BlockData state(BlockData d) {
        // Lookup is by equality, so equal BlockData values from the builder map to the same stored
        // instance.
        BlockData same = states.get(d);
        if (same != null) {
            return same;
        }
        BlockData copy = d.clone();
        states.put(copy, copy);
        return copy;
    }

    private void put(int x, int y, int z, Object what) {
        columns.computeIfAbsent(key(x, z), k -> new Column()).set(y, what);
        // Counts every setType or setBlockData call, including repeated writes to the same cell.
        written++;
    }

    int written() {
        return written;
    }

    int placed() {
        return placed;
    }

    boolean done() {
        return done;
    }

    int[] bounds() {
        // Order is min x, y, z then max x, y, z; null when the builder requested no blocks.
        return minX > maxX ? null : new int[]{minX, minY, minZ, maxX, maxY, maxZ};
    }

    // Applies the plan to the world, resuming where the last call stopped; returns true when finished.
    boolean step(World w, long deadlineNs) {
        if (done) {
            return true;
        }
        // An empty plan finishes at once.
        if (minX > maxX) {
            return finish();
        }
        if (!started) {
            cx = minX;
            cy = minY;
            cz = minZ;
            started = true;
        }
        int n = 0;
        while (cx <= maxX) {
            while (cz <= maxZ) {
                Column col = columns.get(key(cx, cz));
                while (cy <= maxY) {
                    Object want = col == null ? null : col.get(cy);
                    // In full mode every cell in the box is visited and missing ones become air;
                    // in partial mode null cells are skipped.
                    if (want != null || !partial) {
                        if (want == READ) {
                            want = null;
                        }
                        if (want instanceof BlockData d) {
                            // The false argument turns off physics updates for the placement, as
                            // in the other writes below.
                            w.getBlockAt(cx, cy, cz).setBlockData(d, false);
                            placed++;
                        } else if (want == null || want == Material.AIR) {
                            // Air is written only where the world is not already air, so placed
                            // counts real changes.
                            if (w.getType(cx, cy, cz) != Material.AIR) {
                                w.getBlockAt(cx, cy, cz).setType(Material.AIR, false);
                                placed++;
                            }
                        } else {
                            w.getBlockAt(cx, cy, cz).setType((Material) want, false);
                            placed++;
                        }
                        // cy is advanced before returning so the next call starts at the following
                        // cell rather than reapplying this one.
                        if (++n % CLOCK_EVERY == 0 && System.nanoTime() > deadlineNs) {
                            cy++;
                            return false;
                        }
                    }
                    cy++;
                }
                cz++;
                // y restarts at minY for each new column, and z at minZ for each new x.
                cy = minY;
            }
            cx++;
            cz = minZ;
        }
        return finish();
    }

    private boolean finish() {
        done = true;
        // Frees the grid; later calls return true through done.
        columns.clear();
        return true;
    }
}
