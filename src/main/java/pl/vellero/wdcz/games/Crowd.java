package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * A crowd of spectator figures around a field. Each viewer is shown either the dressed figures or
 * mannequin copies, and the crowd animates every 5 server ticks while a player is within
 * WATCH_RANGE of the centre.
 */
final class Crowd {

    /** Number of outfit variants a figure is drawn from. */
    static final int VARIANTS = 6;

    /** How a figure is shown to and hidden from players. */
    interface Visibility {
        void hideFromEveryone(Entity e);
        void show(Player viewer, Entity e);
        void hide(Player viewer, Entity e);
    }

    static Visibility paper(Plugin plugin) {
        return new Visibility() {
            @Override public void hideFromEveryone(Entity e) { e.setVisibleByDefault(false); }
            @Override public void show(Player viewer, Entity e) { viewer.showEntity(plugin, e); }
            @Override public void hide(Player viewer, Entity e) { viewer.hideEntity(plugin, e); }
        };
    }

    /** Spectators who opted out of every crowd; shared by all crowds for the life of the server. */
    private static final Set<UUID> OFF = ConcurrentHashMap.newKeySet();

    // The crowds currently running, for stats() and setOff().
    private static final Set<Crowd> LIVE = ConcurrentHashMap.newKeySet();

    private final Visibility visibility;

    private final CrowdFigures.Kind dressedKind;
    private final CrowdFigures.Kind plainKind;

    /**
     * An open crowd leaves its dressed figures visible to everyone by default and only hides them
     * from the players in {@link #dressedHidden}; a closed crowd hides them from everyone and shows
     * them per viewer.
     */
    private final boolean open;

    /** Players of an open crowd who must not see its dressed figures. */
    private final Set<UUID> dressedHidden = new HashSet<>();

    /** Players within this many blocks of the centre, on both axes, keep the crowd ticking. */
    static final int WATCH_RANGE = 150;

    /** Most figures a crowd keeps; extra spots are thinned out. */
    static final int MAX_SPECTATORS = 160;

    /** Distance past the field's edge below which a spot is in the nearest tier. */
    static final double NEAR_TO = 7.0;

    /** Distance past the field's edge from which a spot is in the farthest tier. */
    static final double FAR_FROM = 12.0;

    private static final class Member {
        final CrowdFigures.Figure dressed;
        /** Built only when a pack-less player first watches. */
        CrowdFigures.Figure plain;
        final Location at;
        final int variant;
        final long seed;
        final double angle;
        final double phase;
        /** The pose this figure takes during a roar. */
        final CrowdPose roarPose;
        CrowdPose idlePose = CrowdPose.CHEER;
        CrowdPose pose = CrowdPose.CALM;
        /**
         * This starts at 0, so a figure may pick an idle pose on its first calm run.
         */
        long activeUntil;

        Member(CrowdFigures.Figure dressed, Location at, int variant, long seed,
               double angle, double phase, CrowdPose roarPose) {
            this.dressed = dressed; this.at = at; this.variant = variant; this.seed = seed;
            this.angle = angle; this.phase = phase; this.roarPose = roarPose;
        }
    }

    private final List<Member> members = new ArrayList<>();

    private BukkitTask task;
    private long ticks;
    /**
     * A value of 0 means no wave is running.
     */
    private long waveStart;

    // Shared pool of rig parts, created on first use.
    private CrowdFigures.PartPool parts;

    private CrowdFigures.PartPool pool(World world) {
        // Parts the pool spawns are revealed as dressed entities, like a rig's own parts.
        if (parts == null) parts = new CrowdFigures.PartPool(world, e -> reveal(e, true));
        return parts;
    }

    // Until when the whole crowd roars.
    private long roarUntil;

    private org.bukkit.World world;
    private int cx, cz;
    private boolean watched() {
        if (world == null) return true; // no world to check: always tick
        // Checks the players once rather than once per figure.
        for (Player p : world.getPlayers()) {
            Location l = p.getLocation();
            // The comparison is strict: a player exactly 150 blocks off on either axis does not
            // count.
            if (Math.abs(l.getX() - cx) < WATCH_RANGE && Math.abs(l.getZ() - cz) < WATCH_RANGE) return true;
        }
        return false;
    }

    private final Map<UUID, Boolean> shown = new ConcurrentHashMap<>();
    private final Random random = new Random();

    private Crowd(Visibility visibility, CrowdFigures.Kind dressedKind, CrowdFigures.Kind plainKind,
                  boolean open) {
        this.visibility = visibility;
        this.dressedKind = dressedKind;
        this.plainKind = plainKind;
        this.open = open;
    }

    /**
     * Whether a crowd may be open: the resource pack is assumed loaded
     * (resource-pack.assume-loaded), or it is both enabled and required.
     */
    static boolean openFor(Plugin plugin) {
        FileConfiguration cfg = plugin.getConfig();
        // With no config at all, assume-loaded is false while enabled and required default to
        // true, so the crowd is open.
        if (cfg.getBoolean("resource-pack.assume-loaded", false)) return true;
        return cfg.getBoolean("resource-pack.enabled", true)
                && cfg.getBoolean("resource-pack.required", true);
    }

    /**
     * Spawns a closed crowd on the given spots around (ox, oy, oz) and shows it to the viewers:
     * dressed figures to those with the pack, mannequins to the rest.
     */
    static Crowd spawn(Plugin plugin, World world, int ox, int oy, int oz,
                       List<Spot> spots, Collection<Player> viewers, Predicate<UUID> hasPack) {
        return spawn(plugin, world, ox, oy, oz, spots, viewers, hasPack, 1);
    }

    static Crowd spawn(Plugin plugin, World world, int ox, int oy, int oz,
                       List<Spot> spots, Collection<Player> viewers, Predicate<UUID> hasPack,
                       int firstVariant) {
        return spawn(plugin, paper(plugin), CrowdFigures.RIG, CrowdFigures.MANNEQUINS,
                world, ox, oy, oz, spots, viewers, hasPack, firstVariant, false);
    }

    /** Spawns a crowd for a match, open when {@link #openFor} allows it. */
    static Crowd spawnForMatch(Plugin plugin, World world, int ox, int oy, int oz,
                               List<Spot> spots, Collection<Player> viewers, Predicate<UUID> hasPack,
                               int firstVariant) {
        return spawnForMatch(plugin, world, ox, oy, oz, spots, viewers, hasPack, firstVariant, null);
    }

    /** As above, naming the arena whose sectors are built when the crowd is open and {@code crowd.sectors} is on. */
    static Crowd spawnForMatch(Plugin plugin, World world, int ox, int oy, int oz,
                               List<Spot> spots, Collection<Player> viewers, Predicate<UUID> hasPack,
                               int firstVariant, String arena) {
        return spawnForMatch(plugin, world, ox, oy, oz, spots, viewers, hasPack, firstVariant, arena,
                DuelsField.CLASSIC);
    }

    /** As above, on the given field. */
    static Crowd spawnForMatch(Plugin plugin, World world, int ox, int oy, int oz,
                               List<Spot> spots, Collection<Player> viewers, Predicate<UUID> hasPack,
                               int firstVariant, String arena, DuelsField field) {
        boolean open = openFor(plugin);
        // Sectors are built only for an open crowd with crowd.sectors on, which is the default.
        return spawn(plugin, paper(plugin), CrowdFigures.RIG, CrowdFigures.MANNEQUINS,
                world, ox, oy, oz, spots, viewers, hasPack, firstVariant, open,
                open && plugin.getConfig().getBoolean("crowd.sectors", true) ? arena : null, field);
    }

    /**
     * Each figure's variant, pose roll and animation phase, drawn from a fixed seed so the same
     * spots always get the same layout.
     */
    record Layout(int[] variants, double[] rolls, double[] phases) {}

    static Layout layout(List<Spot> chosen, int firstVariant) {
        // With a fixed seed, the same number of spots always yields the same arrays. Variants fall
        // in firstVariant to firstVariant + 5 and phases in 0 to 2π. Index i belongs to
        // chosen.get(i), so the order of the spot list matters.
        Random pick = new Random(3);
        int n = chosen.size();
        int[] variants = new int[n];
        double[] rolls = new double[n];
        double[] phases = new double[n];
        for (int i = 0; i < n; i++) {
            variants[i] = firstVariant + pick.nextInt(VARIANTS);
            rolls[i] = pick.nextDouble();
            phases[i] = pick.nextDouble() * Math.PI * 2;
        }
        return new Layout(variants, rolls, phases);
    }

    /** As above, with the visibility and the figure kinds given. */
    static Crowd spawn(Plugin plugin, Visibility visibility, CrowdFigures.Kind dressedKind, CrowdFigures.Kind plainKind,
                       World world, int ox, int oy, int oz,
                       List<Spot> spots, Collection<Player> viewers, Predicate<UUID> hasPack) {
        return spawn(plugin, visibility, dressedKind, plainKind, world, ox, oy, oz, spots, viewers, hasPack, 1);
    }

    /** As above, with every figure's variant drawn from {@code firstVariant} onwards. */
    static Crowd spawn(Plugin plugin, Visibility visibility, CrowdFigures.Kind dressedKind, CrowdFigures.Kind plainKind,
                       World world, int ox, int oy, int oz,
                       List<Spot> spots, Collection<Player> viewers, Predicate<UUID> hasPack,
                       int firstVariant) {
        return spawn(plugin, visibility, dressedKind, plainKind, world, ox, oy, oz, spots, viewers, hasPack, firstVariant, false);
    }

    /** As above, optionally as an open crowd. */
    static Crowd spawn(Plugin plugin, Visibility visibility, CrowdFigures.Kind dressedKind, CrowdFigures.Kind plainKind,
                       World world, int ox, int oy, int oz,
                       List<Spot> spots, Collection<Player> viewers, Predicate<UUID> hasPack,
                       int firstVariant, boolean open) {
        return spawn(plugin, visibility, dressedKind, plainKind, world, ox, oy, oz, spots, viewers, hasPack,
                firstVariant, open, null);
    }

    /** As above, with the arena whose sectors to build, or null for none. */
    static Crowd spawn(Plugin plugin, Visibility visibility, CrowdFigures.Kind dressedKind, CrowdFigures.Kind plainKind,
                       World world, int ox, int oy, int oz,
                       List<Spot> spots, Collection<Player> viewers, Predicate<UUID> hasPack,
                       int firstVariant, boolean open, String sectors) {
        return spawn(plugin, visibility, dressedKind, plainKind, world, ox, oy, oz, spots, viewers, hasPack,
                firstVariant, open, sectors, DuelsField.CLASSIC);
    }

    /** As above, on the field the crowd is stood around. */
    static Crowd spawn(Plugin plugin, Visibility visibility, CrowdFigures.Kind dressedKind, CrowdFigures.Kind plainKind,
                       World world, int ox, int oy, int oz,
                       List<Spot> spots, Collection<Player> viewers, Predicate<UUID> hasPack,
                       int firstVariant, boolean open, String sectors, DuelsField field) {
        Builder b = new Builder(plugin, visibility, dressedKind, plainKind, world, ox, oy, oz, spots, firstVariant, open, sectors, field);
        // This builds every figure in one go.
        b.step(Long.MAX_VALUE);
        return b.finish(viewers, hasPack);
    }

    /** A builder for a match's crowd, so it can be built in steps. */
    static Builder builderForMatch(Plugin plugin, World world, int ox, int oy, int oz,
                                   List<Spot> spots, int firstVariant, String arena, DuelsField field) {
        boolean open = openFor(plugin);
        return new Builder(plugin, paper(plugin), CrowdFigures.RIG, CrowdFigures.MANNEQUINS, world, ox, oy, oz,
                spots, firstVariant, open,
                open && plugin.getConfig().getBoolean("crowd.sectors", true) ? arena : null, field);
    }

    /** Builds a crowd in steps, each bounded by a deadline. */
    static final class Builder {
        private final Plugin plugin;
        private final Crowd crowd;
        private final World world;
        private final int ox, oy, oz;
        private final List<Spot> chosen;
        private final Layout lay;
        private final DuelsField field;
        private final List<CrowdSectors.Sector> plan;
        private final Map<Integer, CrowdFigures.Figure> merged = new HashMap<>();
        private int nextSector;
        private int next;

        Builder(Plugin plugin, Visibility visibility, CrowdFigures.Kind dressedKind, CrowdFigures.Kind plainKind,
                World world, int ox, int oy, int oz,
                List<Spot> spots, int firstVariant, boolean open, String sectors, DuelsField field) {
            this.plugin = plugin;
            this.crowd = new Crowd(visibility, dressedKind, plainKind, open);
            crowd.world = world;
            crowd.cx = ox;
            crowd.cz = oz;
            this.world = world;
            this.ox = ox;
            this.oy = oy;
            this.oz = oz;
            this.field = field;
            this.chosen = thin(spots, MAX_SPECTATORS);
            this.lay = layout(chosen, firstVariant);
            // Sectors are only built when asked for and the dressed figures are rigs.
            this.plan = sectors != null && dressedKind == CrowdFigures.RIG
                    ? CrowdSectors.plan(sectors, chosen, lay.variants(), field)
                    : List.of();
        }

        /** True once every figure is built. */
        boolean step(long deadline) {
            // When the drain reports false, this step builds nothing and reports not done.
            if (!EntitySweep.drain(deadline)) return false;
            // Sectors first, so their figures stand in for the members they cover.
            while (nextSector < plan.size()) {
                CrowdSectors.Sector sec = plan.get(nextSector++);
                CrowdSectors.Group g = new CrowdSectors.Group(world, ox, oy, oz, sec);
                crowd.sectors.add(g);
                for (int k = 0; k < sec.figures().size(); k++)
                    merged.put(sec.figures().get(k).member(), g.figure(k));
                // The deadline is checked only after a unit is built, so every step makes
                // progress. With Long.MAX_VALUE it never stops early.
                if (System.nanoTime() >= deadline) return false;
            }
            while (next < chosen.size()) {
                spawnMember(next++);
                // Reports true when the member just built was the last one.
                if (System.nanoTime() >= deadline) return next >= chosen.size();
            }
            return true;
        }

        private void spawnMember(int i) {
            Spot s = chosen.get(i);
            int variant = lay.variants()[i];
            long seed = seedOf(s);
            Location at = new Location(world, ox + s.dx() + 0.5, oy + s.dy(),
                    oz + s.dz() + 0.5, s.yaw(), 0f);
            CrowdFigures.Figure sector = merged.get(i);
            CrowdFigures.Figure dressed = sector != null ? sector
                    : crowd.dressedKind.spawn(world, at, variant, seed, true, tier(s, field));
            // A closed crowd stays hidden until shown to each viewer.
            if (!crowd.open) for (Entity e : dressed.entities()) crowd.visibility.hideFromEveryone(e);
            if (dressed instanceof CrowdFigures.Rig rig) {
                rig.onSpawn(e -> crowd.reveal(e, true)); // parts the rig spawns later
                rig.usePool(crowd.pool(world));
            }
            // Angle around the field, followed by the wave.
            double angle = Math.atan2(s.dz() * (double) field.rx(), s.dx() * (double) field.rz()) + Math.PI;
            double r = lay.rolls()[i];
            // A figure with a flag waves it below .5, cheers from .5 to .75 and claps above. A
            // figure without one cheers below .75 and claps above.
            CrowdPose roar = CrowdFigures.hasFlag(seed) && r < .5 ? CrowdPose.FLAG
                    : r < .75 ? CrowdPose.CHEER : CrowdPose.CLAP;
            crowd.members.add(new Member(dressed, at, variant, seed, angle, lay.phases()[i], roar));
        }

        Crowd finish(Collection<Player> viewers, Predicate<UUID> hasPack) {
            // Build whatever is left without a deadline.
            step(Long.MAX_VALUE);
            for (Player p : viewers) crowd.show(p, hasPack.test(p.getUniqueId()));
            // Only a finished crowd is listed, so stats() and setOff() never see one that is half
            // built.
            LIVE.add(crowd);
            // The first run comes after 5 server ticks, then one every 5.
            crowd.task = Bukkit.getScheduler().runTaskTimer(plugin, crowd::tick, 5, 5);
            return crowd;
        }

        Crowd crowd() { return crowd; }

        /** Takes down whatever has been spawned so far, spread over later ticks. */
        void discard() { crowd.removeLater(plugin); }
    }

    /** Adds a plugin chunk ticket to every chunk the crowd may stand in, so they stay loaded. */
    static List<Chunk> hold(Plugin plugin, World world, int ox, int oz) {
        return hold(plugin, world, ox, oz, 49, 44);
    }

    // As above, with the reach on each axis given.
    static List<Chunk> hold(Plugin plugin, World world, int ox, int oz, int reachX, int reachZ) {
        List<Chunk> held = new ArrayList<>();
        int rx = reachX + 1, rz = reachZ + 1;
        // Shifting right by 4 is floor division by 16, which also gives the right chunk for
        // negative coordinates. With ox = 0 and reach 49 the x chunks run from -4 to 3; with oz =
        // 0 and reach 44 the z chunks run from -3 to 2, 48 chunks in all.
        for (int cx = (ox - rx) >> 4; cx <= (ox + rx) >> 4; cx++)
            for (int cz = (oz - rz) >> 4; cz <= (oz + rz) >> 4; cz++) {
                Chunk c = world.getChunkAt(cx, cz);
                c.addPluginChunkTicket(plugin);
                held.add(c);
            }
        return held;
    }

    static void release(Plugin plugin, List<Chunk> held) {
        for (Chunk c : held) c.removePluginChunkTicket(plugin);
        // Clearing the list makes a second release do nothing.
        held.clear();
    }

    /** A figure's tier by its distance past the field's edge: 0 nearest, 1 further back, 2 farthest. */
    static int tier(Spot s) {
        return tier(s, DuelsField.CLASSIC);
    }

    static int tier(Spot s, DuelsField field) {
        // Distance from the spot to the field's ellipse, along the line to the centre.
        double r = Math.hypot((double) s.dx() / field.rx(), (double) s.dz() / field.rz());
        double edge = r <= 1 ? 0 : Math.hypot(s.dx(), s.dz()) * (1 - 1 / r);
        return edge < NEAR_TO ? 0 : edge < FAR_FROM ? 1 : 2;
    }

    static long seedOf(Spot s) {
        // This packs dx into the high 32 bits, dy from bit 16 and dz into the low 16. For dx = 1,
        // dy = 2, dz = 3 the seed is 4294967296 + 131072 + 3 = 4295098371. A negative dz keeps
        // only its low 16 bits, so -1 becomes 65535.
        return ((long) s.dx() << 32) ^ ((long) s.dy() << 16) ^ (s.dz() & 0xFFFFL);
    }

    /**
     * Keeps at most {@code max} spots, dropping higher rows more readily. The pick depends only on
     * the spots, so the same spots always thin the same way.
     */
    static List<Spot> thin(List<Spot> spots, int max) {
        // When nothing has to be dropped, the given list itself is returned.
        if (spots.size() <= max) return spots;
        // The lowest scores are kept; height raises a spot's score.
        int low = spots.stream().mapToInt(Spot::dy).min().orElse(0);
        int high = spots.stream().mapToInt(Spot::dy).max().orElse(0);
        // The span is at least 1, so a crowd on a single row does not divide by zero. The factor
        // runs from 1 on the lowest row to 2.5 on the highest: a top-row spot that draws 0.4
        // scores 1.0 and loses to a bottom-row spot that draws 0.9.
        double span = Math.max(1, high - low);
        Map<Spot, Double> score = new HashMap<>();
        // Each draw comes from a Random seeded by the spot's own offsets, so it depends neither on
        // the other spots nor on their order.
        for (Spot s : spots)
            score.put(s, new Random(seedOf(s) * 31 + 7).nextDouble()
                    * (1 + 1.5 * (s.dy() - low) / span));
        Set<Spot> keep = new HashSet<>(spots.stream()
                .sorted(Comparator.comparingDouble(score::get)).limit(max).toList());
        // Order matters here, because layout and the sector plan index figures by their position
        // in this list.
        return spots.stream().filter(keep::contains).toList(); // keeps the original order
    }

    /** Reveals a newly spawned entity of the dressed or plain set to the viewers who should see it. */
    private void reveal(Entity e, boolean dressed) {
        if (open && dressed) {
            // Visible by default: only hide it from those kept off the dressed figures.
            for (UUID id : dressedHidden) {
                Player p = Bukkit.getPlayer(id);
                if (p != null) visibility.hide(p, e);
            }
            return;
        }
        visibility.hideFromEveryone(e);
        for (var v : shown.entrySet()) {
            // Viewers who opted out are left out here.
            if (v.getValue() == dressed && !OFF.contains(v.getKey())) {
                Player p = Bukkit.getPlayer(v.getKey());
                if (p != null) visibility.show(p, e);
            }
        }
    }

    /**
     * Shows this viewer the dressed figures ({@code withPack}) or the mannequins, hiding the other
     * set, or nothing at all if they opted out. Called again whenever the viewer's state changes.
     */
    void show(Player viewer, boolean withPack) {
        UUID id = viewer.getUniqueId();
        shown.put(id, withPack);
        // The viewer stays recorded in shown with their pack state, so setOff can show the crowd
        // to them again later. Joining dressedHidden also hides dressed parts that an open crowd
        // spawns later.
        if (OFF.contains(id)) { // this spectator asked for no part in any crowd
            dressedHidden.add(id);
            for (Member m : members) {
                for (Entity e : m.dressed.entities()) visibility.hide(viewer, e);
                if (m.plain != null) for (Entity e : m.plain.entities()) visibility.hide(viewer, e);
            }
            if (parts != null)
                for (Entity e : parts.entities()) visibility.hide(viewer, e);
            return;
        }
        // In an open crowd the dressed figures are already visible to this viewer unless they were
        // in dressedHidden. They are therefore shown again only when remove() takes the viewer out
        // of that set. The remove runs only for a viewer with the pack.
        boolean showDressed = withPack && (!open || dressedHidden.remove(id));
        if (!withPack) dressedHidden.add(id); // no dressed figures without the pack
        // Mannequins are spawned the first time a pack-less viewer needs them.
        for (Member m : members) {
            if (!withPack && m.plain == null) {
                // Mannequins spawn at tier 0 and are hidden from everyone before being shown, so
                // viewers with the pack never see them.
                m.plain = plainKind.spawn(m.at.getWorld(), m.at, m.variant, m.seed, false, 0);
                for (Entity e : m.plain.entities()) visibility.hideFromEveryone(e);
            }
            if (showDressed) for (Entity e : m.dressed.entities()) visibility.show(viewer, e);
            if (!withPack) for (Entity e : m.plain.entities()) visibility.show(viewer, e);
            CrowdFigures.Figure other = withPack ? m.plain : m.dressed;
            if (other != null) for (Entity e : other.entities()) visibility.hide(viewer, e);
        }
        // Pool parts follow the dressed set: they are shown with it and hidden without the pack.
        // For a pack holder of an open crowd who was not hidden, they are left as they are.
        if (parts != null) for (Entity e : parts.entities()) {
            if (showDressed) visibility.show(viewer, e);
            else if (!withPack) visibility.hide(viewer, e);
        }
        if (withPack) dropPlainIfUnused();
    }

    /** Removes the mannequins once no viewer is shown them. */
    private void dropPlainIfUnused() {
        // Any viewer still recorded as without the pack keeps the mannequins, including one who
        // has opted out.
        if (shown.containsValue(false)) return;
        for (Member m : members) {
            if (m.plain == null) continue;
            m.plain.remove();
            m.plain = null;
        }
    }

    /** Shows this viewer the set for its pack state, unless it is already shown that set. */
    void ensure(Player viewer, boolean withPack) {
        Boolean now = shown.get(viewer.getUniqueId());
        // The null check comes first, so the comparison never unboxes null.
        if (now == null || now != withPack) show(viewer, withPack);
    }

    /** What this viewer is currently shown: true for dressed, false for mannequins, null if we
     *  have never set them up. */
    Boolean shownTo(UUID viewer) { return shown.get(viewer); }

    /** Drops a leaver so the map cannot grow without bound. */
    void forget(UUID viewer) { shown.remove(viewer); dressedHidden.remove(viewer); dropPlainIfUnused(); }

    /** Whether this spectator has asked to be left out of every crowd. */
    static boolean off(UUID viewer) { return OFF.contains(viewer); }

    /** Sets the opt-out and applies it at once in every running crowd that shows this viewer. */
    static void setOff(Player viewer, boolean off) {
        if (off) OFF.add(viewer.getUniqueId());
        else OFF.remove(viewer.getUniqueId());
        // Only crowds that have already set this viewer up are updated.
        for (Crowd c : LIVE) {
            Boolean withPack = c.shown.get(viewer.getUniqueId());
            if (withPack != null) c.show(viewer, withPack);
        }
    }

    /** The running crowds as {@code people / entities / statues}. */
    static String stats() {
        int people = 0, entities = 0, statues = 0;
        for (Crowd c : LIVE) for (Member m : c.members) {
            people++;
            entities += m.dressed.entities().size();
            // A rig reporting statue() counts as a statue, and so does any Mini figure.
            if (m.dressed instanceof CrowdFigures.Rig r ? r.statue()
                    : m.dressed instanceof CrowdFigures.Mini) statues++;
        }
        return people + " / " + entities + " / " + statues;
    }

    /** Starts a wave travelling round the crowd. */
    void wave() { waveStart = System.currentTimeMillis(); }

    /** Makes the whole crowd roar for the given time. */
    void roar(long millis) { roarUntil = System.currentTimeMillis() + millis; }

    int size() { return members.size(); }

    /** How many figures are out of the calm pose right now. */
    long cheering() { return members.stream().filter(m -> m.pose != CrowdPose.CALM).count(); }

    void tick() {
        if (!watched()) return;
        long now = System.currentTimeMillis();
        // The timer runs every 5 server ticks, so t grows by 0.25 per run, one unit per second at
        // 20 ticks a second. It does not advance while the crowd is unwatched.
        double t = ++ticks * 0.25;
        // The wave's front as an angle around the field; it ends a little past a full turn.
        double front = waveStart > 0
                ? (now - waveStart) / 2500.0 * 2 * Math.PI : -1;
        // At 2500 ms per turn, the wave is dropped about 2739 ms after wave() is called. From the
        // next run the front reads -1 and figures go back to idle poses.
        if (front > 2 * Math.PI + 0.6) waveStart = 0;
        for (Member m : members) {
            CrowdPose pose;
            // A roar wins over the wave, and the wave wins over idle poses. During a wave a figure
            // cheers while the front is within 0.9 rad of its angle.
            if (now < roarUntil) pose = m.roarPose; // a roar: everyone takes their roar pose
            else if (front >= 0) pose = Math.abs(m.angle - front) < .9 ? CrowdPose.CHEER : CrowdPose.CALM;
            else {
                // Now and then a calm figure picks an idle pose and holds it for a second or two.
                if (m.activeUntil < now && random.nextDouble() < 0.01) {
                    // The idle pose is held for 900 to 2299 ms. At a 1 % chance per run and four
                    // runs a second, a calm figure picks one about every 25 seconds on average.
                    m.activeUntil = now + 900 + random.nextInt(1400);
                    double r = random.nextDouble();
                    // The split is 40 % cheer, 30 % clap, 15 % flag for a figure with a flag
                    // (point otherwise), and 15 % point.
                    m.idlePose = r < .4 ? CrowdPose.CHEER : r < .7 ? CrowdPose.CLAP
                            : r < .85 && CrowdFigures.hasFlag(m.seed) ? CrowdPose.FLAG : CrowdPose.POINT;
                }
                pose = m.activeUntil > now ? m.idlePose : CrowdPose.CALM;
            }
            m.pose = pose;
            m.dressed.pose(pose, t, m.phase);
            if (m.plain != null) m.plain.pose(pose, t, m.phase);
        }
        if (parts != null) parts.trim();
    }

    void remove() {
        LIVE.remove(this);
        if (task != null) task.cancel();
        for (Member m : members) {
            m.dressed.remove();
            if (m.plain != null) m.plain.remove();
        }
        members.clear();
        if (parts != null) parts.remove();
    }

    /** Stops the crowd and hands all its entities to {@link EntitySweep} to remove over later ticks. */
    void removeLater(Plugin plugin) {
        LIVE.remove(this);
        if (task != null) task.cancel();
        task = null;
        // The list is collected before members is cleared and parts is dropped, since entities()
        // reads both. Setting parts to null afterwards keeps remove() from removing the pool a
        // second time.
        List<Entity> all = entities();
        members.clear();
        parts = null; // its entities are already in the list
        EntitySweep.later(plugin, all);
    }

    /** This crowd's sector groups. */
    private final List<CrowdSectors.Group> sectors = new ArrayList<>();

    List<CrowdSectors.Group> sectors() { return sectors; }

    /** Every entity this crowd holds. */
    List<Entity> entities() {
        List<Entity> all = new ArrayList<>();
        for (Member m : members) {
            all.addAll(m.dressed.entities());
            if (m.plain != null) all.addAll(m.plain.entities());
        }
        if (parts != null) {
            // Pool parts may already be listed under a figure.
            Set<Entity> seen = new HashSet<>(all);
            for (Entity e : parts.entities())
                if (seen.add(e)) all.add(e);
        }
        return all;
    }
}
