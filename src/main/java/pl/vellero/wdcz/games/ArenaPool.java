package pl.vellero.wdcz.games;

import java.util.List;

import org.bukkit.World;

/**
 * Arenas prepared before a game asks for them. Every build goes onto one
 * shared queue; a per-tick worker steps the job at its head within a fixed
 * time budget.
 */
final class ArenaPool {

    /** Step budget while players are online. */
    static final long BUILD_BUDGET_NS = 5_000_000L;

    /** Step budget when no player is online. */
    static final long BUILD_BUDGET_EMPTY_NS = 12_000_000L;

    /** Step budget for a job a game is waiting for. */
    static final long BUILD_BUDGET_URGENT_NS = 10_000_000L;

    /** Ticks to wait for preloaded chunks before stepping anyway. */
    private static final int PRELOAD_WAIT_TICKS = 200;

    private ArenaPool() {
    }

    /** Places an arena with its origin at the given coordinates. */
    interface Raise {
        void at(World w, int ox, int oy, int oz);
    }

    private static final class Job {
        final World w;
        final int slot;
        final DuelsArena arena;
        final String name;
        final String buildId;
        final Raise raise;
        final int ox;
        final int oy;
        final int oz;
        /**
         * Written by the asynchronous recording task and read by the per-tick worker on the main
         * thread; volatile makes the finished plan visible without a lock.
         */
        volatile ArenaPlan plan;
        /**
         * Set only by the asynchronous task; the worker checks it first on each tick and then
         * drops the job or falls back to a one-shot build.
         */
        volatile boolean failed;
        /**
         * Main-thread flag that keeps a second recording from being started while the first is
         * still running with the plan still null.
         */
        boolean planning;
        DeckChunks chunks;
        boolean preloading;
        int waiting;
        long startedNs;
        long maxStepNs;
        long maxCpuNs;
        long gcMs;
        int steps;
        /** Reset of an arena already standing, not a first build. */
        boolean renew;
        Runnable after = () -> {
        };
        /** A game is waiting: the job goes first and gets a larger budget. */
        boolean urgent;

        Job(World w, int slot, DuelsArena arena) {
            this(w, slot, 0, arena, arena.id(), arena.buildId(), arena::raise);
        }

        Job(World w, int slot, int oz, DuelsArena arena, String name, String buildId, Raise raise) {
            this.w = w;
            this.slot = slot;
            this.arena = arena;
            this.name = name;
            this.buildId = buildId;
            this.raise = raise;
            this.ox = GamesWorld.arenaX(slot);
            // Every arena origin is at y = 100, and x is derived from the slot.
            this.oy = Game.ARENA_Y;
            this.oz = oz;
        }
    }

    /** Jobs in order; the worker steps the one at the head. */
    private static final java.util.ArrayDeque<Job> QUEUE = new java.util.ArrayDeque<>();

    private static org.bukkit.scheduler.BukkitTask worker;

    /** Slots in the grid of one fixed map. */
    static final int FIXED_SLOTS = 16;

    static int building() {
        return QUEUE.size();
    }

    /** Whether the plan of the queued build on the slot is recorded. */
    static boolean planReady(World w, int slot) {
        // Matches the first job on the slot in any row, unlike queued, which also compares oz.
        for (Job j : QUEUE) {
            if (j.slot == slot && j.w == w) {
                return j.plan != null;
            }
        }
        return false;
    }

    /** Prepare arenas in advance; off = everything is built on demand. */
    static boolean enabled(org.bukkit.plugin.Plugin plugin) {
        return plugin.getConfig().getBoolean("minigames.arena-pool", true);
    }

    /** Place the plan step by step over many ticks instead of in one go. */
    static boolean sliced(org.bukkit.plugin.Plugin plugin) {
        return plugin.getConfig().getBoolean("minigames.arena-build-sliced", true);
    }

    /** Queue a build of the duels arena on the slot. */
    static void enqueue(org.bukkit.plugin.Plugin plugin, World w, int slot, DuelsArena arena) {
        enqueue(plugin, new Job(w, slot, arena));
    }

    /** Queue the job unless its place is already queued, and start the worker if needed. */
    private static void enqueue(org.bukkit.plugin.Plugin plugin, Job job) {
        // Deduplication is by world identity, slot and row. The job already queued is kept and the
        // new one is discarded, including its settings.
        if (queued(job.w, job.slot, job.oz)) {
            return;
        }
        QUEUE.add(job);
        // The worker cancels itself when the queue empties, so every path that adds a job must
        // restart it here.
        if (worker == null) {
            worker = org.bukkit.Bukkit.getScheduler().runTaskTimer(plugin, () -> work(plugin), 1L, 1L);
        }
    }

    /** A job for this place is already in the queue. */
    static boolean queued(World w, int slot, int oz) {
        for (Job j : QUEUE) {
            if (j.slot == slot && j.oz == oz && j.w == w) {
                return true;
            }
        }
        return false;
    }

    private static void work(org.bukkit.plugin.Plugin plugin) {
        final Job job = QUEUE.peek();
        // An empty queue stops the timer, so it costs nothing while idle. enqueue and buildFirst
        // start it again.
        if (job == null) {
            if (worker != null) {
                worker.cancel();
            }
            worker = null;
            return;
        }
        if (job.failed) {
            QUEUE.poll();
            release(job);
            // Planning failed: reset or build in one go instead.
            if (job.renew) {
                // resetNow does not use the random cover layout chosen in renew.
                resetNow(plugin, job.w, job.slot, job.arena);
            } else if (job.arena != null) {
                buildNow(plugin, job.w, job.slot, job.arena);
            } else if (job.urgent) {
                // Planless urgent buildFirst: build immediately so the game does not wait.
                job.raise.at(job.w, job.ox, job.oy, job.oz);
                ArenaBuilder.markBuilt(job.w, job.ox, job.oy, job.oz, job.buildId);
                job.after.run();
            }
            return;
        }
        if (job.plan == null) {
            if (job.planning) {
                return;
            }
            job.planning = true;
            job.startedNs = System.nanoTime();
            final String world = job.w.getName();
            // Only the plan recording runs off the main thread. It touches nothing but job.plan
            // and job.failed, and the queue itself is only used from the main thread.
            org.bukkit.Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    // The plan is recorded off the main thread against a fake world;
                    // a reset records only a partial plan.
                    job.plan = job.renew
                            ? ArenaPlan.recordPartial(
                            world, fake -> job.raise.at(fake, job.ox, job.oy, job.oz))
                            : ArenaPlan.record(
                            world, fake -> job.raise.at(fake, job.ox, job.oy, job.oz));
                } catch (RuntimeException | LinkageError e) {
                    plugin.getLogger().warning("Pula aren: stanowisko " + job.slot + " – plan budowy: " + e);
                    job.failed = true;
                }
            });
            return;
        }
        // Preload the chunks the plan touches before the first step.
        if (job.chunks == null) {
            int[] b = job.plan.bounds();
            job.chunks = new DeckChunks();
            try {
                if (b != null) {
                    // Only the x and z entries of the bounds are passed, so the chunk box covers
                    // full columns. The step waits at least one tick after this request.
                    job.chunks.loadBox(plugin, job.w, b[0], b[2], b[3], b[5], null, job.urgent);
                    job.preloading = true;
                    return;
                }
            } catch (RuntimeException ignored) {
                // Chunk request failed — build without preloading.
            }
        }
        // Waits at most PRELOAD_WAIT_TICKS (200 ticks, about 10 s at 20 ticks per second) for the
        // chunks, then steps even if some are not loaded.
        if (job.preloading && !job.chunks.ready() && ++job.waiting < PRELOAD_WAIT_TICKS) {
            return;
        }
        // Larger budget when nobody is online or a game is waiting.
        final long t0 = System.nanoTime();
        // An empty server wins over urgency: with nobody online, an urgent job also gets 12 ms
        // rather than 10 ms.
        final long budget = org.bukkit.Bukkit.getOnlinePlayers().isEmpty()
                ? BUILD_BUDGET_EMPTY_NS : job.urgent ? BUILD_BUDGET_URGENT_NS : BUILD_BUDGET_NS;
        final long gc0 = Perf.gcPauseMillis();
        final long cpu0 = Perf.cpuNanos();
        final boolean done;
        try {
            done = job.plan.step(job.w, t0 + budget);
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Pula aren: stanowisko " + job.slot + ": " + e);
            // A step that throws drops the job with no fallback build, and its after callback
            // never runs.
            QUEUE.poll();
            release(job);
            return;
        }
        final long took = System.nanoTime() - t0;
        final long gc = Math.max(0, Perf.gcPauseMillis() - gc0);
        final long cpu = Perf.cpuNanos() - cpu0;
        // GC pauses are subtracted from the step time.
        job.steps++;
        // GC time is in milliseconds and is scaled to nanoseconds before it is subtracted. For
        // example, a 9 ms step with 4 ms of GC records 5 ms. The result is clamped at 0 because
        // the GC counter has coarser resolution.
        job.maxStepNs = Math.max(job.maxStepNs, Math.max(0, took - gc * 1_000_000));
        job.gcMs += gc;
        // A negative reading means CPU time is unavailable.
        if (cpu0 >= 0) {
            job.maxCpuNs = Math.max(job.maxCpuNs, cpu);
        }
        if (!done) {
            return;
        }
        QUEUE.poll();
        finish(plugin, job);
    }

    private static void finish(org.bukkit.plugin.Plugin plugin, Job job) {
        // A reset keeps the build id already stored.
        if (!job.renew) {
            ArenaBuilder.markBuilt(job.w, job.ox, job.oy, job.oz, job.buildId);
        }
        release(job);
        // A failing callback must not skip the stats and the log.
        try {
            job.after.run();
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Pula aren: stanowisko " + job.slot + ": " + e);
        }
        Perf.BUILD.add(System.nanoTime() - job.startedNs);
        Perf.BUILD_STEP.add(job.maxStepNs);
        plugin.getLogger().info(String.format(java.util.Locale.ROOT,
                "Pula aren: stanowisko %d – %s %s (%.1f s, %d kroków, najdłuższy %.1f ms, "
                        + "procesor najwyżej %.1f ms, odśmiecanie w krokach %d ms, %d bloków)",
                job.slot, job.name, job.renew ? "odnowiona kawałkami" : "zbudowana", (System.nanoTime() - job.startedNs) / 1e9, job.steps,
                job.maxStepNs / 1e6, job.maxCpuNs / 1e6, job.gcMs, job.plan.placed()));
    }

    private static void release(Job job) {
        if (job.chunks != null) {
            job.chunks.release();
        }
        // Cleared after releasing, so a second call, from finish, failure or shutdown, does
        // nothing.
        job.chunks = null;
    }

    /**
     * Finish the queued build on the slot at once, on the calling thread.
     * A job whose plan is not recorded yet is dropped.
     */
    static void claim(org.bukkit.plugin.Plugin plugin, World w, int slot) {
        claim(plugin, w, slot, 0);
    }

    /** Same, for a given row. */
    static void claim(org.bukkit.plugin.Plugin plugin, World w, int slot, int oz) {
        java.util.Iterator<Job> it = QUEUE.iterator();
        while (it.hasNext()) {
            Job job = it.next();
            if (job.slot == slot && job.oz == oz && job.w == w) {
                // Every matching job is removed, not only the first.
                it.remove();
                ArenaPlan plan = job.plan;
                // A recording still running for this job is ignored when it finishes, because the
                // job is no longer queued.
                if (plan == null) {
                    release(job);
                    continue;
                }
                long t0 = System.nanoTime();
                // A deadline of Long.MAX_VALUE makes the step run the rest of the plan in one call
                // on this thread.
                try {
                    plan.step(w, Long.MAX_VALUE);
                } catch (RuntimeException e) {
                    plugin.getLogger().warning("Pula aren: stanowisko " + job.slot + ": " + e);
                    release(job);
                    continue;
                }
                job.steps++;
                job.maxStepNs = Math.max(job.maxStepNs, System.nanoTime() - t0);
                finish(plugin, job);
            }
        }
    }

    /** Mark the queued build on the place urgent and move it to the front. */
    static boolean hurry(World w, int slot, int oz) {
        Job found = null;
        for (Job j : QUEUE) {
            if (j.slot == slot && j.oz == oz && j.w == w) {
                found = j;
                break;
            }
        }
        if (found == null) {
            return false;
        }
        found.urgent = true;
        // The job moves to the head even if another job already has preloaded chunks. The worker
        // steps only the head, so the displaced job waits.
        if (QUEUE.peek() != found) {
            QUEUE.remove(found);
            QUEUE.addFirst(found);
        }
        return true;
    }

    /**
     * Build a prefab ahead of every other job. Without the pool or slicing
     * it is raised at once.
     */
    static void buildFirst(org.bukkit.plugin.Plugin plugin, World w, int slot, int oz,
                           String name, String buildId, int reach, int depth, int top,
                           Raise raise, Runnable after) {
        Job job = new Job(w, slot, oz, null, name, buildId, (fake, x, y, z) -> {
            // Touch the corners so the plan covers the whole box.
            fake.getBlockAt(x - reach, y - depth, z - reach);
            fake.getBlockAt(x + reach, y + top, z + reach);
            raise.at(fake, x, y, z);
        });
        job.after = after;
        job.urgent = true;
        // The fallback raises into the real world at once, on the calling thread, and runs after
        // before returning.
        if (!enabled(plugin) || !sliced(plugin)) {
            raise.at(w, job.ox, job.oy, job.oz);
            ArenaBuilder.markBuilt(w, job.ox, job.oy, job.oz, buildId);
            after.run();
            return;
        }
        // Replace any older job on the same place.
        java.util.Iterator<Job> it = QUEUE.iterator();
        while (it.hasNext()) {
            Job old = it.next();
            if (old.slot == slot && old.oz == oz && old.w == w) {
                it.remove();
                release(old);
            }
        }
        QUEUE.addFirst(job);
        if (worker == null) {
            worker = org.bukkit.Bukkit.getScheduler().runTaskTimer(plugin, () -> work(plugin), 1L, 1L);
        }
    }

    /** Release the chunks of all queued jobs, drop them and stop the worker. */
    static void shutdown() {
        for (Job job : QUEUE) {
            release(job);
        }
        QUEUE.clear();
        if (worker != null) {
            worker.cancel();
        }
        worker = null;
    }

    static int size(org.bukkit.plugin.Plugin plugin) {
        // At least 1, even if the configured value is zero or negative.
        return Math.max(1, plugin.getConfig().getInt("minigames.max-parallel-games", 4));
    }

    /**
     * Pick a duels slot: a free one that already holds the preferred arena,
     * else a free one with any arena built, else the first free slot.
     */
    static int pickSlot(org.bukkit.plugin.Plugin plugin, World w, java.util.function.IntPredicate taken,
                        java.util.Random random, String preferred) {
        final int n = size(plugin);
        java.util.List<Integer> ready = new java.util.ArrayList<>();
        java.util.List<Integer> wanted = new java.util.ArrayList<>();
        for (int s = 0; s < n; s++) {
            if (taken.test(s)) {
                continue;
            }
            DuelsArena built = builtAt(plugin, w, GamesWorld.arenaX(s), Game.ARENA_Y, 0);
            if (built != null) {
                ready.add(s);
                // equalsIgnoreCase(null) is false, so with no preferred arena the wanted list
                // stays empty and any built slot is chosen.
                if (built.id().equalsIgnoreCase(preferred)) {
                    wanted.add(s);
                }
            }
        }
        if (!wanted.isEmpty()) {
            return wanted.get(random.nextInt(wanted.size()));
        }
        if (!ready.isEmpty()) {
            return ready.get(random.nextInt(ready.size()));
        }
        int s = 0;
        // May return a slot at or beyond size(plugin) when every pool slot is taken. The loop ends
        // only once the predicate reports a free slot.
        while (taken.test(s)) {
            s++;
        }
        return s;
    }

    static int pickSlot(org.bukkit.plugin.Plugin plugin, World w, java.util.function.IntPredicate taken,
                        java.util.Random random) {
        return pickSlot(plugin, w, taken, random, null);
    }

    /** First free slot past the duels pool. */
    static int pickOther(org.bukkit.plugin.Plugin plugin, java.util.function.IntPredicate taken) {
        // Starts right after the duels slots, which occupy 0 to size-1.
        int s = size(plugin);
        while (taken.test(s)) {
            s++;
        }
        return s;
    }

    /** A minigame map with its own slot grid in the row at z = rowZ. */
    record FixedMap(String name, String id, int rowZ, int firstSlot, int stride,
                    int reachX, int reachZ, int depth, int top, Raise raise) {
        /** Slot for index i in this map's grid starting at from. */
        int slot(int from, int i) {
            // For example, with from = 20 and stride = 2, the index 3 gives slot 26.
            return from + i * stride;
        }
    }

    static final FixedMap BEDWARS = BedWarsMap.ORBITA.pool;

    static final int SPARE_AFTER_SECONDS = 10;

    /** The arena is there, the stand is free, and its preparation isn't in progress. */
    static boolean ready(org.bukkit.plugin.Plugin plugin, World w,
                         java.util.function.IntPredicate taken, FixedMap map) {
        // Fixed-map grids begin after the duels slots. With 4 parallel games and firstSlot 16, the
        // grid starts at slot 20.
        int from = size(plugin) + map.firstSlot();
        for (int i = 0; i < FIXED_SLOTS; i++) {
            int s = map.slot(from, i);
            if (taken.test(s)) {
                continue;
            }
            if (fixedBuilt(w, s, map) && !queued(w, s, map.rowZ())) {
                return true;
            }
        }
        return false;
    }

    /** The slot holds a build with this map's id. */
    private static boolean fixedBuilt(World w, int slot, FixedMap map) {
        return ArenaBuilder.isBuilt(w, GamesWorld.arenaX(slot), Game.ARENA_Y, map.rowZ(), map.id());
    }

    /**
     * Slot for a fixed map: free, built and idle; else free and built but
     * still queued; else the first free one; else the first free slot past
     * the grid.
     */
    static int pick(org.bukkit.plugin.Plugin plugin, World w,
                    java.util.function.IntPredicate taken, FixedMap map) {
        int from = size(plugin) + map.firstSlot();
        int busy = -1, free = -1;
        for (int i = 0; i < FIXED_SLOTS; i++) {
            int s = map.slot(from, i);
            if (taken.test(s)) {
                continue;
            }
            if (free < 0) {
                free = s;
            }
            if (!fixedBuilt(w, s, map)) {
                continue;
            }
            if (!queued(w, s, map.rowZ())) {
                return s;
            }
            if (busy < 0) {
                busy = s;
            }
        }
        if (busy >= 0) {
            return busy;
        }
        if (free >= 0) {
            return free;
        }
        // Past the 16-slot grid, it keeps stepping by the stride until a slot is free.
        int s = map.slot(from, FIXED_SLOTS);
        while (taken.test(s)) {
            s += map.stride();
        }
        return s;
    }

    /** Queue a build of the fixed map on the slot. */
    static void enqueue(org.bukkit.plugin.Plugin plugin, World w, int slot, FixedMap map) {
        enqueue(plugin, new Job(w, slot, map.rowZ(), null, map.name(), map.id(), (fake, ox, oy, oz) -> {
            // Touch the corners so the plan covers the whole box.
            fake.getBlockAt(ox - map.reachX(), oy - map.depth(), oz - map.reachZ());
            fake.getBlockAt(ox + map.reachX(), oy + map.top(), oz + map.reachZ());
            map.raise().at(fake, ox, oy, oz);
        }));
    }

    /** Queue the first slot of the map's grid and every free slot that already holds a build. */
    private static void prepare(org.bukkit.plugin.Plugin plugin, World w,
                                java.util.function.IntPredicate taken, FixedMap map) {
        int from = size(plugin) + map.firstSlot();
        for (int i = 0; i < FIXED_SLOTS; i++) {
            int s = map.slot(from, i);
            if (taken.test(s)) {
                continue;
            }
            String id = ArenaBuilder.builtId(w, GamesWorld.arenaX(s), Game.ARENA_Y, map.rowZ());
            // The first grid slot is always queued. Any other slot is queued only if it already
            // holds some build, whatever its id, so that it is rebuilt as this map.
            if (s != from && id == null) {
                continue;
            }
            enqueue(plugin, w, s, map);
        }
    }

    /** Queue one more build of the map unless a free slot is already built or queued. */
    static void spare(org.bukkit.plugin.Plugin plugin, World w,
                      java.util.function.IntPredicate taken, FixedMap map) {
        boolean on = enabled(plugin) && sliced(plugin);
        if (!on) {
            return;
        }
        int from = size(plugin) + map.firstSlot();
        int empty = -1;
        for (int i = 0; i < FIXED_SLOTS; i++) {
            int s = map.slot(from, i);
            if (taken.test(s)) {
                continue;
            }
            // One built or queued free slot is enough; only when none exists is the first empty
            // free slot queued.
            if (fixedBuilt(w, s, map) || queued(w, s, map.rowZ())) {
                return;
            }
            if (empty < 0) {
                empty = s;
            }
        }
        if (empty >= 0) {
            enqueue(plugin, w, empty, map);
        }
    }

    /** BedWars slot, as {@link #pick}. */
    static int pickBedWars(org.bukkit.plugin.Plugin plugin, World w,
                           java.util.function.IntPredicate taken) {
        return pick(plugin, w, taken, BEDWARS);
    }

    /** Spare BedWars slot, as {@link #spare}. */
    static void spareBedWars(org.bukkit.plugin.Plugin plugin, World w,
                             java.util.function.IntPredicate taken) {
        spare(plugin, w, taken, BEDWARS);
    }

    /** Duels arena for the slot: round robin over the configured list. */
    static DuelsArena planned(org.bukkit.plugin.Plugin plugin, int slot) {
        final java.util.List<String> names = arenaNames(plugin);
        // Round robin by slot: with 3 configured names, slot 4 gets the name at index 1. An empty
        // list throws ArithmeticException, which prepare catches and logs.
        return DuelsArena.byName(names.get(slot % names.size()));
    }

    /** Configured duels arena names. */
    static List<String> arenaNames(org.bukkit.plugin.Plugin plugin) {
        return DuelsArena.configured(plugin);
    }

    /**
     * Duels arena built at the place, if the stored build id names a
     * configured arena and matches its current build id.
     */
    static DuelsArena builtAt(org.bukkit.plugin.Plugin plugin, World w, int ox, int oy, int oz) {
        final String id = ArenaBuilder.builtId(w, ox, oy, oz);
        // Stored ids have the form name:rest. An id without a colon cannot be a duels build.
        if (id == null || id.indexOf(':') < 0) {
            return null;
        }
        final String name = id.substring(0, id.indexOf(':'));
        if (arenaNames(plugin).stream().noneMatch(name::equalsIgnoreCase)) {
            return null;
        }
        final DuelsArena arena = DuelsArena.byName(name);
        // An arena whose build id has changed since it was placed counts as not built, so prepare
        // builds it again.
        return arena != null && arena.buildId().equals(id) ? arena : null;
    }

    /** Schedule preparation of every pool, one every 40 ticks. */
    static void warmUp(org.bukkit.plugin.Plugin plugin, java.util.function.IntPredicate taken) {
        World w = GamesWorld.arenas(plugin);
        int n = size(plugin);
        for (int slot = 0; slot < n; slot++) {
            final int s = slot;
            // Starts are staggered 40 ticks apart. With 4 slots, duels run at ticks 40 to 160 and
            // the first fixed map at 200. enabled is read when each task runs, so turning the pool
            // off later skips pending work.
            org.bukkit.Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (enabled(plugin)) {
                    prepare(plugin, w, s, taken);
                }
            }, 40L + 40L * slot);
        }
        // sliced is read only once here, so fixed maps and SkyWars are never prepared when slicing
        // is off at startup.
        if (!sliced(plugin)) {
            return;
        }
        int k = 0;
        for (BedWarsMap map : BedWarsMap.configured(plugin)) {
            org.bukkit.Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (enabled(plugin)) {
                    prepare(plugin, w, taken, map.pool);
                }
            }, 40L + 40L * (n + k));
            k++;
        }
        for (BridgeMap map : BridgeMap.configured(plugin)) {
            org.bukkit.Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (enabled(plugin)) {
                    prepare(plugin, w, taken, map.pool);
                }
            }, 40L + 40L * (n + k));
            k++;
        }
        for (FlagWarsMap map : FlagWarsMap.configured(plugin)) {
            org.bukkit.Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (enabled(plugin)) {
                    prepare(plugin, w, taken, map.pool);
                }
            }, 40L + 40L * (n + k));
            k++;
        }
        for (DuelsMap map : DuelsMap.configured(plugin)) {
            org.bukkit.Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (enabled(plugin)) {
                    prepare(plugin, w, taken, map.pool);
                }
            }, 40L + 40L * (n + k));
            k++;
        }
        org.bukkit.Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (enabled(plugin)) {
                prepareSkyWars(plugin, w, taken);
            }
        }, 40L + 40L * (n + k));
    }

    /** Reserve the empty SkyWars place once, unless it is taken, queued or built. */
    private static void prepareSkyWars(org.bukkit.plugin.Plugin plugin, World w,
                                       java.util.function.IntPredicate taken) {
        // SkyWars uses one place 256 slots past the duels pool in row z = 2600.
        int slot = size(plugin) + 256;
        if (taken.test(slot) || queued(w, slot, SkyWarsGame.ROW_Z)) {
            return;
        }
        if (ArenaBuilder.builtId(w, GamesWorld.arenaX(slot), Game.ARENA_Y, SkyWarsGame.ROW_Z) != null) {
            return;
        }
        int reach = SkyWarsGame.REACH;
        enqueue(plugin, new Job(w, slot, SkyWarsGame.ROW_Z, null, "SkyWars – miejsce",
                "skywars:empty", (fake, x, y, z) -> {
            // The raise only touches two corners, 305 blocks apart in x and z and 61 apart in y.
            // The recorded plan then spans that box, and the build id is still stored once it
            // finishes.
            fake.getBlockAt(x - reach, y - SkyWarsGame.DEPTH, z - reach);
            fake.getBlockAt(x + reach, y + SkyWarsGame.TOP, z + reach);
        }));
    }

    /** Build a duels arena on a free slot, or reset the one standing there if it has no journal. */
    private static void prepare(org.bukkit.plugin.Plugin plugin, World w, int slot,
                                java.util.function.IntPredicate taken) {
        if (taken.test(slot)) {
            return;
        }
        final int ox = GamesWorld.arenaX(slot);
        final int oy = Game.ARENA_Y;
        try {
            DuelsArena ready = builtAt(plugin, w, ox, oy, 0);
            if (ready == null) {
                if (sliced(plugin)) {
                    enqueue(plugin, w, slot, planned(plugin, slot));
                } else {
                    buildNow(plugin, w, slot, planned(plugin, slot));
                }
            } else if (ArenaBuilder.journal(w, ox, oy, 0) == null) {
                if (sliced(plugin)) {
                    renew(plugin, w, slot, ready);
                } else {
                    resetNow(plugin, w, slot, ready);
                }
            }
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Pula aren: stanowisko " + slot + ": " + e);
        }
    }

    /** Warp arenas are reset through the queue with a new cover layout; others are reset at once. */
    private static void renew(org.bukkit.plugin.Plugin plugin, World w, int slot, DuelsArena arena) {
        if (arena instanceof WarpArena warp) {
            int ox = GamesWorld.arenaX(slot);
            int oy = Game.ARENA_Y;
            // A fresh random cover layout is chosen for each reset. It is recorded by the callback
            // only after the partial plan has been placed.
            final Covers layout = Covers.random(new java.util.Random().nextLong());
            Job job = new Job(w, slot, 0, arena, arena.id(), arena.buildId(),
                    (fake, x, y, z) -> warp.resetField(fake, x, y, z, layout));
            job.renew = true;
            job.after = () -> {
                Covers.placed(w, ox, oy, 0, layout);
                ArenaBuilder.freshJournal(w, ox, oy, 0);
            };
            enqueue(plugin, job);
            return;
        }
        resetNow(plugin, w, slot, arena);
    }

    private static void resetNow(org.bukkit.plugin.Plugin plugin, World w, int slot, DuelsArena arena) {
        final int ox = GamesWorld.arenaX(slot);
        final int oy = Game.ARENA_Y;
        try {
            final long t0 = System.nanoTime();
            arena.reset(w, ox, oy, 0);
            ArenaBuilder.freshJournal(w, ox, oy, 0);
            Perf.RESET_FULL.add(System.nanoTime() - t0);
            plugin.getLogger().info(String.format(java.util.Locale.ROOT,
                    "Pula aren: stanowisko %d – %s odnowiona (%.0f ms)", slot, arena.id(),
                    (System.nanoTime() - t0) / 1e6));
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Pula aren: stanowisko " + slot + ": " + e);
        }
    }

    private static void buildNow(org.bukkit.plugin.Plugin plugin, World w, int slot, DuelsArena arena) {
        final int ox = GamesWorld.arenaX(slot);
        final int oy = Game.ARENA_Y;
        try {
            final long t0 = System.nanoTime();
            // A false result means nothing was built, so no stats or log entry are written.
            if (!arena.build(w, ox, oy, 0)) {
                return;
            }
            Perf.BUILD.add(System.nanoTime() - t0);
            // A one-shot build is a single step, so the full build time is recorded as the longest
            // step.
            Perf.BUILD_STEP.add(System.nanoTime() - t0);
            plugin.getLogger().info(String.format(java.util.Locale.ROOT,
                    "Pula aren: stanowisko %d – %s zbudowana (%.0f ms)", slot, arena.id(),
                    (System.nanoTime() - t0) / 1e6));
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Pula aren: stanowisko " + slot + ": " + e);
        }
    }
}
