package pl.vellero.wdcz.games;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Rozpad bazy jednej strony w BedWars: bloki bazy i wszystko, co się z nimi sześciospójnie
 * łączy, znikają po [PER_TICK] na tick — od najdalszych od środka bazy, a w każdym
 * pierścieniu od góry. Co pewien czas emitujemy pył i dźwięk.
 *
 * Wszystkie bloki do usunięcia są zapisywane w dzienniku przy tworzeniu; [#restore]
 * cofa rozpad.
 */
final class BedWarsCollapse {
    /** Bloków na tick. */
    static final int PER_TICK = 160;
    /** Bezpiecznik: maksymalna liczba bloków do usunięcia. */
    static final int LIMIT = 60_000;
    /** Zasięg rozrostu wzdłuż i w poprzek ramy bazy. */
    static final int REACH = 26;
    /** Jak głęboko pod poziom bazy sięga rozrost. */
    static final int BELOW = 40;

    private final Plugin plugin;
    private final World world;
    private final List<Block> order;
    private final BlockJournal journal = new BlockJournal();
    private final Location center;
    private BukkitTask task;
    private int next;

    BedWarsCollapse(Plugin plugin, World world, int ox, int oy, int oz,
                    BedWarsLayout layout, int side) {
        this.plugin = plugin;
        this.world = world;
        BedWarsLayout.Frame f = layout.base(side);
        // The centre is the middle of the base's centre block, one level above the floor layer.
        this.center = new Location(world, ox + f.cx() + 0.5, oy + 1, oz + f.cz() + 0.5);
        this.order = blocks(world, ox, oy, oz, layout, side);
        // Everything is journaled before any removal, so restore returns the state at construction
        // time.
        for (Block b : order) journal.record(b);
    }

    /** Zbiera bloki bazy: ziarnem są stałe bloki dwóch warstw podłogi bazy, dalej BFS
     *  sześciospójny w granicach [REACH] i [BELOW], najwyżej [LIMIT] bloków. Wynik jest
     *  posortowany od zewnątrz do środka, a w pierścieniu od góry. */
    static List<Block> blocks(World w, int ox, int oy, int oz, BedWarsLayout layout, int side) {
        BedWarsLayout.Frame f = layout.base(side);
        ArrayDeque<Block> queue = new ArrayDeque<>();
        Set<Long> seen = new HashSet<>();
        List<Block> out = new ArrayList<>();
        // ziarna: warstwy oy-1 i oy w obrysie bazy
        for (int a = -22; a <= 22; a++)
            for (int p = -22; p <= 22; p++) {
                if (!layout.inBase(a, p)) continue;
                for (int dy = -1; dy <= 0; dy++) {
                    Block b = w.getBlockAt(ox + f.x(a, p), oy + dy, oz + f.z(a, p));
                    if (solid(b) && seen.add(BlockJournal.key(b.getX(), b.getY(), b.getZ())))
                        queue.add(b);
                }
            }
        int[][] sides = {{1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1}};
        // The LIMIT cap stops collection. Blocks still queued are neither removed nor journaled.
        while (!queue.isEmpty() && out.size() < LIMIT) {
            Block b = queue.poll();
            out.add(b);
            for (int[] d : sides) {
                int x = b.getX() + d[0], y = b.getY() + d[1], z = b.getZ() + d[2];
                // Bounds are checked in frame coordinates, and height runs from oy-40 up to oy+31
                // inclusive.
                int a = f.along(x - ox, z - oz), p = f.across(x - ox, z - oz);
                if (Math.abs(a) > REACH || Math.abs(p) > REACH
                        || y < oy - BELOW || y >= oy + 32) continue;
                // Non-solid positions are marked seen too, so each position is examined at most
                // once.
                if (!seen.add(BlockJournal.key(x, y, z))) continue;
                Block n = w.getBlockAt(x, y, z);
                if (solid(n)) queue.add(n);
            }
        }
        double cx = ox + f.cx(), cz = oz + f.cz();
        // Rings are 2.5 blocks wide, and the negated ring index sorts farthest first. For example,
        // distance 10 gives ring 4 and distance 7 gives ring 2. Inside a ring, higher Y goes
        // first.
        out.sort(Comparator
                .comparingInt((Block b) -> -(int) (Math.hypot(b.getX() - cx, b.getZ() - cz) / 2.5))
                .thenComparingInt(b -> -b.getY()));
        return out;
    }

    private static boolean solid(Block b) {
        Material m = b.getType();
        return !m.isAir() && m != Material.BARRIER && m != Material.LIGHT
                && m != Material.STRUCTURE_VOID;
    }

    int size() { return order.size(); }
    boolean done() { return next >= order.size(); }

    void start() {
        // Calling this twice is harmless. An empty order never schedules a task, and done() is
        // already true.
        if (task != null || order.isEmpty()) return;
        world.playSound(center, Sound.BLOCK_BEACON_DEACTIVATE, 4f, 0.6f);
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::step, 1L, 1L);
    }

    /** Usuwa kolejną paczkę bloków. */
    void step() {
        int end = Math.min(order.size(), next + PER_TICK);
        for (int i = next; i < end; i++) {
            Block b = order.get(i);
            // Blocks already gone, such as broken by players, are skipped without effects.
            if (b.getType().isAir()) continue;
            BlockData was = b.getBlockData();
            // Physics is off, so neighbours are not updated and nothing drops or falls for each
            // removal.
            b.setType(Material.AIR, false);
            // Dust appears at every 30th index, about 5–6 puffs per 160-block batch.
            if (i % 30 == 0)
                world.spawnParticle(Particle.BLOCK, b.getLocation().add(0.5, 0.5, 0.5),
                        8, 0.4, 0.4, 0.4, 0, was);
        }
        // next / PER_TICK is the batch number, so the sound plays on batch 0 and then every 6th
        // tick.
        if ((next / PER_TICK) % 6 == 0)
            world.playSound(center, Sound.BLOCK_DEEPSLATE_BREAK, 3f, 0.5f);
        next = end;
        if (done() && task != null) { task.cancel(); task = null; }
    }

    /** Zatrzymuje rozpad i odbudowuje bloki z dziennika. */
    void restore() {
        if (task != null) task.cancel();
        task = null;
        journal.restore(world);
        // With task null and next reset, start can run the collapse again from the beginning.
        next = 0;
    }
}
