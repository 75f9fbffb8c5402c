/*
 * Runs one duel match on a Bukkit world: it picks or builds an arena, stages the crowd and arena
 * show, fights rounds with a chosen kit, and tears everything down afterwards. Preparation is
 * split into deadline-bounded steps (prepareStep, layFieldStep) that run before buildArena
 * finishes the setup in one go. During rounds, a per-second clock drives the HUD, the round time
 * limit and the collapsing sumo field. Hits go onto a replay tape, so the match-winning finisher
 * can replay the last fatal blow. The cinematic, ambient task, crowd and held chunks are kept in
 * fields so that afterEnd can stop and release each of them.
 */
package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

import pl.vellero.wdcz.Models;
import pl.vellero.wdcz.ResourcePackService;

/**
 * Pojedynek – {@link GameKind#DUELS}. Dwie strony grają rundy do
 * {@code winsNeeded} wygranych.
 */
public final class DuelsGame extends Game {

    /**
     * @param kit {@code null} → {@link DuelsKit#UHC}.
     */
    DuelsGame(GameManager gm, int slot, List<Player> s1, List<Player> s2,
              int winsNeeded, Models.MatchRef ref, DuelsKit kit) {
        // Delegates with a null map, so the arena comes from the pool or is picked at random.
        this(gm, slot, s1, s2, winsNeeded, ref, kit, null);
    }

    /**
     * @param map stała mapa meczu; {@code null} → arena z puli albo
     *            losowana.
     */
    DuelsGame(GameManager gm, int slot, List<Player> s1, List<Player> s2,
              int winsNeeded, Models.MatchRef ref, DuelsKit kit, DuelsMap map) {
        super(gm, GameKind.DUELS, slot, s1, s2, winsNeeded, ref);
        // A null kit falls back to UHC, so kit is never null for the rest of the match.
        this.kit = kit == null ? DuelsKit.UHC : kit;
        this.map = map;
    }

    /** Stała mapa; {@code null} dla ścieżki z puli aren. */
    private final DuelsMap map;
    /** Sekundy do zwolnienia zapasowych aren z puli. */
    private int spareIn;

    /** Zestaw tego meczu. */
    private final DuelsKit kit;
    /** Ostatnia pozycja każdego gracza stojącego na polu sumo. */
    private final Map<UUID, Location> grounded = new HashMap<>();

    /**
     * Package-level accessor for the kit, which stays fixed for the whole match.
     */
    DuelsKit kit() { return kit; }

    /**
     * Set once in buildArena, either from the step-built crowd or from a direct spawn, and removed
     * in afterEnd.
     */
    private Crowd crowd;
    /**
     * Stays null until pickArena runs; tone, field, owns, clearLoose and arenaId fall back to
     * defaults while it is null.
     */
    private DuelsArena arena;
    /**
     * Chunks held around the arena in buildArena; afterEnd releases them as its last step.
     */
    private List<Chunk> held = new ArrayList<>();
    /**
     * Created by stageShow during preparation or, failing that, in buildArena; every caller checks
     * it for null because staging may have thrown.
     */
    private DuelsArena.ArenaShow show;
    /**
     * Only one cinematic plays at a time: play stops the previous one before starting the next.
     */
    private Cinematic playing;
    /**
     * Repeating task that refreshes the show and crowd for online players; it is cancelled in
     * afterEnd.
     */
    private BukkitTask ambient;
    private final DuelsHud hud = new DuelsHud();
    /**
     * Records hits and swings for the current round and is cleared at each round start.
     */
    private final ReplayTape tape = new ReplayTape();
    /** Ostatnie śmiertelne uderzenie – puenta meczu je powtarza. */
    private ReplayTape.Blow lastBlow;

    /**
     * Fight time summed over all rounds, counted only while the phase is LIVE; roundSeconds
     * restarts at zero each round.
     */
    private long seconds;
    /** Zegar bieżącej rundy. */
    private long roundSeconds;

    /** Budowanie widowni rozłożone na kroki przygotowania. */
    private Crowd.Builder crowdBuilder;
    /**
     * Becomes true once crowdBuilder.step reports completion, after which prepareStep stops
     * stepping the builder.
     */
    private boolean crowdReady;

    /** Plan ułożenia pola wybranego zestawu na już zbudowanej mapie. */
    private ArenaPlan fieldPlan;
    /** Pole zostało już ułożone dla tego meczu. */
    private boolean fieldLaid;

    /** Długość wstępnego ładowania intra. */
    static final int INTRO_WAIT = 160;

    // — świat gry — //

    @Override
    protected int viewDistance() {
        // A config value of 0 is the default when the key is absent.
        return plugin.getConfig().getInt("minigames.duels-view-distance", 0);
    }

    @Override
    protected int simulationDistance() {
        return plugin.getConfig().getInt("minigames.duels-simulation-distance", 0);
    }

    @Override protected World gameWorld() { return GamesWorld.arenas(plugin); }

    @Override
    protected int originX() {
        return map == null ? GamesWorld.arenaX(slot) : GamesWorld.arenaX(slot);
    }

    @Override
    protected int originZ() {
        // Fixed maps sit on their pool row's Z; pool arenas use Z 0.
        return map == null ? 0 : map.pool.rowZ();
    }

    @Override
    protected int[] startArea() {
        // A fixed map knows its reach up front; otherwise the reach of an arena already built at
        // the origin is used, and the superclass default applies when none stands there.
        if (map != null) return new int[]{map.pool.reachX(), map.pool.reachZ()};
        DuelsArena built = ArenaPool.builtAt(plugin, world, ox, oy, oz);
        return built != null ? new int[]{built.reachX(), built.reachZ()}
                : super.startArea();
    }

    @Override
    protected boolean holdsStartArea() {
        return true;
    }

    @Override
    protected BooleanSupplier requestBuild() {
        // Fixed maps use their own build request; otherwise a pool arena is queued only when the
        // slot has neither a built arena nor a queued one, so repeated calls do not enqueue twice.
        if (map != null) return requestFixedBuild(map.pool);
        // ścieżka z puli: zamów arenę, jeśli slot jeszcze żadnej nie ma
        if (ArenaPool.builtAt(plugin, world, ox, oy, oz) == null
                && !ArenaPool.queued(world, slot, oz)) {
            ArenaPool.enqueue(plugin, world, slot, ArenaPool.planned(plugin, slot));
        }
        return super.requestBuild();
    }

    @Override
    protected boolean prepareStep(long deadline) {
        // Called on every step but returns at once after the first, so the arena stays the same
        // across steps.
        pickArena();
        // Field laying must finish before the crowd builder is created, because the crowd is built
        // for arena.field() on the same spot.
        if (!layFieldStep(deadline)) return false;
        if (crowdBuilder == null) crowdBuilder = Crowd.builderForMatch(plugin, world,
                ox, oy, oz, arena.crowdSpots(), arena.crowdVariantFrom(),
                arena.id(), arena.field());
        if (!crowdReady) {
            // Each call advances the builder until the deadline; returning false makes the caller
            // come back for another step.
            crowdReady = crowdBuilder.step(deadline);
            return false;
        }
        if (show == null) {
            try {
                // The show is staged at most once here; a failure is logged and preparation still
                // reports done, and buildArena retries while show is still null.
                show = stageShow(crowdBuilder.crowd());
            } catch (RuntimeException ex) {
                plugin.getLogger().warning("Oprawa areny " + arena.id() + ": " + ex);
            }
        }
        return true;
    }

    /**
     * Krok po kroku układa pole wybranego zestawu na już zbudowanej mapie;
     * {@code false}, dopóki praca trwa.
     */
    private boolean layFieldStep(long deadline) {
        // Nothing to lay, so done, when the field is already laid or the arena is not a switchable
        // KitArena.
        if (fieldLaid || !(arena instanceof KitArena kit) || !kit.switchable()) return true;
        if (fieldPlan == null) {
            // If the fixed map is not standing yet or is still queued, this step counts as done
            // and buildArena later lays the field through its shuffle path.
            if (!ArenaBuilder.isBuilt(world, ox, oy, oz, map.pool.id())
                    || ArenaPool.queued(world, slot, oz)) return true;
            int x = ox;
            int y = oy;
            int z = oz;
            // The first call only records the layout into a plan and returns false; later calls
            // apply it in deadline-bounded slices.
            fieldPlan = ArenaPlan.recordPartial(world.getName(), fake -> kit.layout(fake, x, y, z));
            return false;
        }
        if (!fieldPlan.step(world, deadline)) return false;
        fieldPlan = null;
        fieldLaid = true;
        return true;
    }

    private DuelsArena.ArenaShow stageShow(Crowd crowd) {
        ResourcePackService packs = plugin.resourcePacks();
        // Without a resource pack service, every player counts as having no pack.
        Predicate<UUID> hasPack = id -> packs != null && packs.hasPack(id);
        return arena.stage(new DuelsArena.Stage(plugin, world, ox, oy, oz, crowd,
                onlinePlayers(), msg, hasPack, arena.field()));
    }

    @Override
    protected void prepareAbandoned() {
        // Drops unfinished preparation so that a later prepareStep starts over with a fresh
        // builder and plan.
        if (crowdBuilder != null) crowdBuilder.discard();
        crowdBuilder = null;
        fieldPlan = null;
        // A show staged for a match that never began is removed here; once the match has begun,
        // afterEnd removes it instead.
        if (show != null && !begun()) {
            show.removeLater(plugin);
            show = null;
        }
    }

    /**
     * Wybiera arenę meczu: ze stałej mapy, z puli albo losowo.
     */
    private void pickArena() {
        // The choice happens once per match; later calls keep the first arena.
        if (arena != null) return;
        if (map != null) {
            arena = map.arena(kit);
            return;
        }
        // A queued pool build for this slot is claimed first, so a finished pool arena at the
        // origin can be found.
        if (ArenaPool.queued(world, slot, oz)) ArenaPool.claim(plugin, world, slot);
        arena = ArenaPool.builtAt(plugin, world, ox, oy, oz);
        // When nothing stands at the origin, a random arena is picked and built later by
        // arena.build.
        if (arena == null) arena = DuelsArena.pick(plugin, new Random());
    }

    @Override
    protected void buildArena() {
        if (map != null) {
            ArenaPool.FixedMap m = map.pool;
            // mapa jeszcze w kolejce albo nie stoi – pole trzeba ułożyć od nowa
            if (ArenaPool.queued(world, slot, oz)
                    || !ArenaBuilder.isBuilt(world, ox, oy, oz, m.id())) fieldLaid = false;
            ArenaPool.claim(plugin, world, slot, oz);
            pickArena();
            if (!ArenaBuilder.isBuilt(world, ox, oy, oz, m.id())) {
                // budowa jednym ciągiem; inna stojąca tu mapa jest najpierw czyszczona
                long t0 = System.nanoTime();
                // Blocks of a different map at the origin are cleared over this map's full box
                // (reach on X and Z, depth below, top above) before raising.
                if (ArenaBuilder.builtId(world, ox, oy, oz) != null) {
                    ArenaBuilder.clear(world, ox - m.reachX(), oy - m.depth(), oz - m.reachZ(),
                            ox + m.reachX(), oy + m.top(), oz + m.reachZ());
                }
                arena.raise(world, ox, oy, oz);
                ArenaBuilder.markBuilt(world, ox, oy, oz, m.id());
                Perf.BUILD.add(System.nanoTime() - t0);
                plugin.getLogger().info(String.format(Locale.ROOT,
                        "Duels: stanowisko %d – mapa %s zbudowana jednym ciągiem (%.0f ms)",
                        slot, map.id, (System.nanoTime() - t0) / 1e6));
            }
            // Starts the countdown that everySecond uses to release spare pool arenas.
            spareIn = ArenaPool.SPARE_AFTER_SECONDS;
        } else {
            ArenaPool.claim(plugin, world, slot);
            pickArena();
        }

        // Chunks across the arena's reach are held before any block work or crowd spawn happens.
        held = Crowd.hold(plugin, world, ox, oz, arena.reachX(), arena.reachZ());
        long t0 = System.nanoTime();
        // Only pool arenas build here; build time is recorded only when build reports that it did
        // work.
        if (map == null && arena.build(world, ox, oy, oz)) {
            Perf.BUILD.add(System.nanoTime() - t0);
            Perf.BUILD_STEP.add(System.nanoTime() - t0);
        }
        // Restores blocks from the previous match before the field is shuffled and the crowd
        // spawned.
        resetArena();
        if (!fieldLaid) arena.shuffle(world, ox, oy, oz);
        fieldLaid = true;

        ResourcePackService packs = plugin.resourcePacks();
        Predicate<UUID> hasPack = id -> packs != null && packs.hasPack(id);
        // Uses the crowd prepared step by step when one exists; otherwise the whole crowd is
        // spawned now.
        crowd = crowdBuilder != null ? crowdBuilder.finish(onlinePlayers(), hasPack)
                : Crowd.spawnForMatch(plugin, world, ox, oy, oz, arena.crowdSpots(),
                onlinePlayers(), hasPack, arena.crowdVariantFrom(), arena.id(),
                arena.field());
        crowdBuilder = null;

        try {
            if (show == null) show = stageShow(crowd);
            // After a delay of 20 ticks, runs every 10 ticks and re-sends the show and crowd to
            // each online player, so players who join or reload still see them.
            ambient = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
                if (show != null) show.ambient(onlinePlayers());
                for (Player p : onlinePlayers()) {
                    if (show != null) show.showTo(p, hasPack.test(p.getUniqueId()));
                    if (crowd != null) crowd.ensure(p, hasPack.test(p.getUniqueId()));
                }
            }, 20L, 10L);
        } catch (RuntimeException ex) {
            // oprawa jest dekoracją – jej błąd nie może przerwać meczu
            plugin.getLogger().warning("Oprawa areny " + arena.id() + ": " + ex);
        }
    }

    // — przerywniki kamery — //

    /** Odgrywa przerywnik i zwraca jego długość; przy błędzie od razu woła
     * {@code then}. */
    private int play(Supplier<Cinematic> make, CameraClear.Counts counts, Runnable then) {
        return play(make, counts, people(), then);
    }

    /** Jak wyżej, z podanymi pozycjami postaci, które kamera ma omijać. */
    private int play(Supplier<Cinematic> make, CameraClear.Counts counts,
                     List<Vector> people, Runnable then) {
        // Stopping the running cinematic first keeps two from fighting over the camera.
        if (playing != null) playing.stop();
        try {
            Cinematic c = make.get();
            if (counts != null) {
                try {
                    // Camera adjustment is optional: if it fails, the cinematic plays with its
                    // unadjusted path.
                    CameraClear.fix(c, world, counts, people);
                } catch (RuntimeException ex) {
                    plugin.getLogger().warning("Kamera przerywnika: " + ex);
                }
            }
            // pasy kinowe można wyłączyć w konfiguracji
            if (plugin.getConfig().getBoolean("minigames.duels-cinema", true)) {
                c.screen(this::hasPack, tone());
            }
            playing = c;
            c.play(onlinePlayers(), then);
            // The returned length lets callers wait for the cinematic; the failure path returns 0
            // after running then right away, so the match flow never stalls.
            return c.length();
        } catch (RuntimeException ex) {
            plugin.getLogger().warning("Przerywnik: " + ex);
            playing = null;
            then.run();
            return 0;
        }
    }

    /** Pozycje graczy online – do rozbrajania kamery przerywnika. */
    private List<Vector> people() {
        List<Vector> out = new ArrayList<>();
        for (Player p : onlinePlayers()) out.add(p.getLocation().toVector());
        return out;
    }

    /**
     * Black is the tone before an arena is picked.
     */
    private String tone() { return arena == null ? "black" : arena.tone(); }

    /**
     * Classic is the field before an arena is picked.
     */
    private DuelsField field() { return arena == null ? DuelsField.CLASSIC : arena.field(); }

    @Override
    protected void playIntro(Runnable then) {
        // intro tylko dla meczów testowych i rankingowych
        boolean wanted = plugin.getConfig().getBoolean("minigames.intro", true)
                && (reportTo == null || reportTo.ranked());
        // The intro needs the config flag, a test match (no reportTo) or a ranked one, and a
        // staged show; otherwise then runs immediately.
        if (wanted && show != null) {
            int rx = arena.reachX();
            int rz = arena.reachZ();
            // Preloads the square spanned by the arena's reach for INTRO_WAIT before the intro
            // plays.
            play(() -> show.intro(onlinePlayers(),
                            sideName(1), sideName(2), introLabel())
                    .preload(ox - rx, oz - rz, ox + rx, oz + rz, INTRO_WAIT),
                    CameraClear.field(ox, oy, oz, field()), then);
        } else {
            then.run();
        }
    }

    /** Napis intra: zestaw oraz rangi obu stron albo rodzaj meczu. */
    private Function<GameMessages, String> introLabel() {
        String prefix = kit.label + "  ·  ";
        // Test match: kit label plus the test caption. Ranked with no known rank for either side:
        // the ranked caption.
        if (reportTo == null) return m -> prefix + m.get("show_test");
        Player a = first(1), b = first(2);
        String ra = a == null ? null : rankOf(a.getUniqueId());
        String rb = b == null ? null : rankOf(b.getUniqueId());
        if (ra == null && rb == null) return m -> prefix + m.get("show_ranked");
        // With at least one rank known, each side shows its rank or the placement caption, e.g.
        // "kit  ·  rankA  ·  placement" when only side 1 has a rank.
        return m -> prefix + (ra == null ? m.get("show_placement") : ra) + "  ·  "
                + (rb == null ? m.get("show_placement") : rb);
    }

    @Override
    protected void onRoundWon(int side, boolean matchOver) {
        // The HUD is refreshed even for the deciding round, which then goes to playFinisher
        // instead of the round accent.
        updateHud();
        // wygrana runda ma swój przerywnik; wygrany mecz przechodzi do puenty
        if (!matchOver && show != null) {
            // The empty callback means nothing waits for the accent to end.
            play(() -> show.roundAccent(onlinePlayers(), roundsPlayed(), sideName(side)),
                    CameraClear.field(ox, oy, oz, field()), () -> { });
        }
    }

    // — cykl walki — //

    @Override
    protected int protectionSeconds() {
        // Defaults to 3 seconds when not configured.
        return plugin.getConfig().getInt("minigames.protection-seconds", 3);
    }

    // — zasady walki — //

    @Override
    protected boolean hunger() {
        // zestawy bez obrażeń nie mają głodu
        return !kit.harmless();
    }

    /**
     * These three rule switches come straight from the kit.
     */
    @Override boolean legacyCombat() { return kit.legacyCombat(); }
    @Override protected boolean harmless() { return kit.harmless(); }
    /**
     * Natural regeneration is disabled when the kit does not allow it.
     */
    @Override protected boolean noNaturalRegen() { return !kit.naturalRegen; }

    @Override
    void handlePearl(PlayerTeleportEvent e) {
        Location to = e.getTo();
        // A pearl teleport is cancelled when there is no world, the target is in another world, or
        // the target lies outside the field interior measured from the arena origin.
        if (world == null || !to.getWorld().equals(world)
                || !field().interior(to.getBlockX() - ox, to.getBlockY() - oy,
                        to.getBlockZ() - oz)) e.setCancelled(true);
    }

    @Override
    protected boolean buildable(Block b) {
        int dx = b.getX() - ox, dy = b.getY() - oy, dz = b.getZ() - oz;
        // Building requires a live round, a block inside the arena bounds, an arena that allows
        // building, a spot inside the field interior, and a spot not marked as cover.
        return live() && owns(b) && arena.buildable()
                && field().interior(dx, dy, dz) && !arena.cover(dx, dy, dz);
    }

    @Override
    protected boolean owns(Block b) {
        // Bounds are inclusive on X and Z only, with no Y limit; for example ox 1000 with reach 40
        // owns X 960 to 1040. Before an arena is chosen, the default reach constants apply.
        return world != null && b.getWorld().equals(world)
                && Math.abs(b.getX() - ox) <= (arena == null ? ArenaBuilder.ARENA_REACH_X : arena.reachX())
                && Math.abs(b.getZ() - oz) <= (arena == null ? ArenaBuilder.ARENA_REACH_Z : arena.reachZ());
    }

    @Override
    protected void afterEnd() {
        // Teardown order: stop cinematic and timers, close the HUD, remove the show, loose
        // entities and crowd, discard preparation, and release the held chunks last.
        if (playing != null) playing.stop();
        playing = null;
        if (ambient != null) ambient.cancel();
        ambient = null;
        stopEverySecond();
        stopTaping(tape);
        hud.close(onlinePlayers());
        if (show != null) show.removeLater(plugin);
        show = null;
        clearLoose();
        if (crowd != null) crowd.removeLater(plugin);
        crowd = null;
        prepareAbandoned();
        Crowd.release(plugin, held);
    }

    /**
     * Removes projectiles and dropped items from the arena so none carry over into the next round
     * or match.
     */
    private void clearLoose() {
        if (world == null) return;
        Location center = new Location(world, ox, oy, oz);
        int rx = arena == null ? ArenaBuilder.ARENA_REACH_X : arena.reachX();
        int rz = arena == null ? ArenaBuilder.ARENA_REACH_Z : arena.reachZ();
        // The box is centred on the origin with half-sizes of the reach on X and Z and ceiling
        // plus 2 on Y.
        for (Entity e : world.getNearbyEntities(center,
                rx, field().ceiling() + 2, rz)) {
            if (e instanceof Projectile
                    || e instanceof Item) e.remove();
        }
    }

    @Override
    protected Location spawn(int side, int index) {
        // The arena gives each side one offset; index is not used, so players on one side share a
        // spawn point.
        int[] at = arena.spawn(side);
        // twarzą do środka areny
        float yaw = (float) Math.toDegrees(Math.atan2(at[0], -at[2]));
        return new Location(world, ox + at[0] + 0.5, oy + at[1], oz + at[2] + 0.5, yaw, 0f);
    }

    /** Układy ekwipunku ustawione przez graczy w czasie przygotowania meczu. */
    private final Map<UUID, Map<Integer, Integer>> matchLayouts = new HashMap<>();

    @Override
    protected void giveKit(Player player, int side) {
        // A layout arranged during this match's prep wins over the player's saved layout for this
        // kit.
        Map<Integer, Integer> layout = matchLayouts.get(player.getUniqueId());
        kit.give(player, layout != null
                ? layout : manager.layouts().get(player.getUniqueId(), kit.layoutKey()));
    }

    @Override
    protected String arenaId() { return arena == null ? null : arena.id(); }

    @Override
    protected int prepSeconds() {
        // Kits without items skip the preparation phase entirely.
        if (kit.items().isEmpty()) return 0;
        return plugin.getConfig().getInt("minigames.kit-prep-seconds", 15);
    }

    @Override
    protected void onPrepared() {
        // zapamiętaj i zapisz układ ekwipunku ustawiony w czasie przygotowania
        Set<Integer> ids = kit.items().keySet();
        for (Player p : onlinePlayers()) {
            PlayerInventory inv = p.getInventory();
            // A null read means there is nothing to store, and that player keeps any earlier
            // layout.
            Map<Integer, Integer> layout = KitLayouts.read(inv::getItem, ids);
            if (layout == null) continue;
            // The layout is kept for respawns in this match and also saved for future matches.
            matchLayouts.put(p.getUniqueId(), layout);
            manager.saveLayout(p.getUniqueId(), kit, layout);
        }
    }

    // — trafienie, punkt, puenta — //

    @Override
    protected void hurt(Player victim, UUID attacker, boolean proj, boolean fatal) {
        // taśma notuje każde trafienie; śmiertelne zostaje do powtórki
        tape.hurt(victim.getUniqueId());
        // Only a fatal hit replaces lastBlow, so the replay always shows the most recent killing
        // blow.
        if (fatal) lastBlow = tape.blow(victim, attacker, proj, onlinePlayers());
    }

    @Override
    protected void onFatal(Player victim) {
        // Deaths outside the live phase score nothing, which keeps a sumo fall or late damage from
        // counting twice.
        if (phase != Phase.LIVE) return;
        recordDeath(victim);
        // punkt dla strony przeciwnej
        int loserSide = sideOf(victim.getUniqueId());
        // Any side value other than 1 gives the point to side 1.
        pointFor(loserSide == 1 ? 2 : 1);
    }

    @Override
    protected void swung(Player p) { tape.swing(p.getUniqueId()); }

    private Player first(int side) {
        List<UUID> ids = side == 1 ? side1 : side2;
        // Null when the side list is empty or its first player is offline.
        return ids.isEmpty() ? null : Bukkit.getPlayer(ids.get(0));
    }

    // — runda — //

    @Override
    protected void onRoundStart() {
        // Per-round state is reset before taping and the per-second clock restart, so stale
        // positions and blows cannot leak into the new round.
        roundSeconds = 0L;
        grounded.clear();
        tape.clear();
        lastBlow = null;
        startTaping(tape, this::onlinePlayers);
        if (crowd != null) crowd.wave();
        startEverySecond(this::everySecond);
        updateHud();
    }

    @Override
    protected void onCountdown(int secondsLeft) {
        if (show != null) show.countdown(secondsLeft);
    }

    @Override
    protected void onLive() {
        if (show != null) {
            show.go();
        }
    }

    @Override
    protected int playFinisher(int winnerSide) {
        // Returns 0, meaning no finisher to wait for, when there is no show or either lead player
        // is offline.
        if (show == null) return 0;
        Player winner = first(winnerSide);
        Player loser = first(winnerSide == 1 ? 2 : 1);
        if (winner == null || loser == null) return 0;
        String scoreText = score.score1() + " : " + score.score2();
        UUID winnerId = winner.getUniqueId();
        // Built lazily, so the rating change is read when the subtitle is shown; a score of 3 : 1
        // with delta 12 and a rank gives "3 : 1  ·  +12 LY  ·  rank", and a delta of -5 gives "-5
        // LY".
        Supplier<String> subtitle = () -> {
            Models.LyChange ly = lyOf(winnerId);
            if (ly == null || ly.delta() == null) return scoreText;
            int d = ly.delta();
            String lyText = (d >= 0 ? "+" : "") + d + " LY";
            return scoreText + "  ·  " + lyText
                    + (ly.rank() == null ? "" : "  ·  " + ly.rank());
        };
            Actor w = Actor.of(winner);
            Actor l = Actor.of(loser);
            ReplayTape.Blow blow = lastBlow;
            // Clearing the field means a second finisher call cannot replay the same blow.
            lastBlow = null; // jedna puenta, jedna powtórka
            return play(() -> {
                Cinematic fin = show.finisher(onlinePlayers(), w, l,
                        sideName(winnerSide), subtitle);
                try {
                    // Camera adjustment for the finisher avoids only the winner and loser, not
                    // every online player.
                    CameraClear.fix(fin, world, CameraClear.ALL,
                            List.of(w.at().toVector(), l.at().toVector()));
                } catch (RuntimeException ex) {
                    plugin.getLogger().warning("Kamera przerywnika: " + ex);
                }
                // powtórka tylko, gdy ostatni cios trafił przegranego
                if (blow != null && blow.victim().equals(loser.getUniqueId())
                        && plugin.getConfig().getBoolean("minigames.duels-replay", true)) {
                    try {
                        DuelsReplay.prepend(fin, plugin, world, blow,
                                show.effects(), CameraClear.ALL);
                    } catch (RuntimeException ex) {
                        plugin.getLogger().warning("Powtórka ostatniego ciosu: " + ex);
                    }
                }
                return fin;
            }, null, List.of(), () -> { });
    }

    @Override
    protected void onRoundOver() {
        // Crowd roar for 2500 milliseconds when a round ends.
        if (crowd != null) crowd.roar(2500L);
    }

    @Override
    protected void rejoined(Player p) {
        // Forgets the cached HUD state so the rejoined player gets the full board again on the
        // next update.
        hud.forget(p.getUniqueId());
    }

    // — koniec i areny — //

    @Override
    protected void resetArena() {
        // dziennik bloków cofa zmiany; bez niego, po przepełnieniu i w sumo pełny reset
        BlockJournal j = journal();
        long t0 = System.nanoTime();
        int restored;
        // Full rebuild when there is no journal, when it overflowed, or on the sumo field; a fresh
        // journal then starts from the rebuilt state.
        if (j == null || j.overflowed() || sumo()) {
            arena.reset(world, ox, oy, oz);
            ArenaBuilder.freshJournal(world, ox, oy, oz);
            // -1 tells the performance log that a full reset ran instead of a block count.
            restored = -1;
        } else {
            restored = j.restore(world);
        }
        Perf.arenaReset(System.nanoTime() - t0, restored);
        // Loose entities are cleared after every reset, including the one in buildArena.
        clearLoose();
    }

    private BlockJournal journal() {
        return world == null ? null : ArenaBuilder.journal(world, ox, oy, oz);
    }

    /**
     * Sumo rules apply only when both the kit and the arena's field are sumo.
     */
    private boolean sumo() { return kit == DuelsKit.SUMO && arena != null
            && arena.field() == DuelsField.SUMO; }

    /** Zegar sekundowy: zwolnienie zapasu aren, czas rundy, limit rundy
     *  i zawalanie pola sumo. */
    private void everySecond() {
        // The countdown applies only to fixed maps; spare arenas are released once, on the tick
        // where spareIn reaches zero.
        if (map != null && spareIn > 0 && --spareIn == 0) {
            ArenaPool.spare(plugin, world, manager::slotTaken, map.pool);
        }
        if (phase == Phase.LIVE) {
            seconds++;
            roundSeconds++;
            int limit = plugin.getConfig().getInt("minigames.duels-round-limit-minutes", 20);
            // The default of 20 minutes aborts a round at 1200 seconds; a limit of zero or below
            // turns the check off.
            if (limit > 0 && roundSeconds >= limit * 60L) {
                abort(m -> m.get("mg_du_round_limit", limit));
                // Returning skips the HUD update for an aborted match.
                return;
            }
            if (sumo()) crumble(SumoField.event(roundSeconds));
        }
        updateHud();
    }

    /** Zawalanie pola sumo: zdarzenie ujemne zapowiada upadek pierścienia,
     *  dodatnie go zawala. */
    private void crumble(int event) {
        // Event 0 means nothing happens this second. The sign picks warning or collapse, and the
        // magnitude names the ring.
        if (event == 0 || world == null) return;
        int ring = Math.abs(event);
        double[][] edge = SumoField.edge(ring, 48);
        // The particle texture is taken from the floor block just inside the first edge point, at
        // the origin's Z.
        BlockData dust = world.getBlockAt(ox + (int) Math.floor(edge[0][0] - 0.6), oy, oz)
                .getBlockData();
        for (double[] e : edge) {
            Location at = new Location(world, ox + e[0], oy + 1.05, oz + e[1]);
            if (event < 0) world.spawnParticle(Particle.BLOCK, at, 6, 0.3, 0.1, 0.3, 0.0, dust);
            else world.spawnParticle(Particle.BLOCK, at.clone().add(0, -0.6, 0), 14, 0.4, 0.4, 0.4, 0.0, dust);
        }
        Location center = new Location(world, ox + 0.5, oy + 1, oz + 0.5);
        if (event < 0) {
            world.playSound(center, Sound.BLOCK_POINTED_DRIPSTONE_LAND, 1.2f, 0.5f);
            // Negative event: a warning with light dust and a low sound, announced to every
            // participant.
            manager.barTo(allIds(), m -> m.get("mg_sumo_crumble"));
        } else {
            // Positive event: the ring's blocks collapse, and the new playable diameter 2r+1 is
            // announced, e.g. radius 5 gives 11.
            SumoField.collapse(world, ox, oy, oz, ring);
            world.playSound(center, Sound.BLOCK_DEEPSLATE_BREAK, 1.6f, 0.6f);
            world.playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 0.5f, 1.6f);
            manager.barTo(allIds(), m -> m.get("mg_sumo_gone", 2 * SumoField.radiusAt(roundSeconds) + 1));
        }
    }

    /**
     * Sumo: spadnięcie poniżej pola w czasie walki przegrywa rundę (gracz
     * wraca na krawędź); poza odliczaniem i walką gracz wraca na spawn.
     */
    @Override
    void handleMove(PlayerMoveEvent e) {
        // Base movement rules run first; everything below applies only to sumo.
        super.handleMove(e);
        if (!sumo()) return;
        Player p = e.getPlayer();
        Location to = e.getTo();
        // Anything at or above oy - 0.5 counts as on or above the field; for oy 64, y 63.6 is
        // still up and y 63.4 has fallen.
        if (to.getY() >= oy + 1 - 1.5) {
            // Only firm footing at floor height during a live round is recorded as the last
            // grounded spot.
            if (phase == Phase.LIVE && p.isOnGround() && to.getY() >= oy + 1 - 0.01) {
                grounded.put(p.getUniqueId(), to.clone());
            }
            return;
        }
        // Falls during the countdown are left alone here.
        if (phase == Phase.COUNTDOWN) return;
        int side = sideOf(p.getUniqueId());
        Location back = phase == Phase.LIVE
                ? brink(p)
                : spawn(side, Math.max(0, teams.get(side - 1).indexOf(p.getUniqueId())));
        // Fall distance and velocity are zeroed before teleporting so the player lands without
        // fall damage or carried momentum.
        p.setFallDistance(0f);
        p.setVelocity(new Vector());
        p.teleport(back);
        // A fall during a live round scores like a death, and the point goes to the other side.
        if (phase == Phase.LIVE) onFatal(p);
    }

    /** Punkt w obecnym polu najbliższy ostatniej pozycji gracza na ziemi. */
    private Location brink(Player p) {
        Location last = grounded.get(p.getUniqueId());
        int side = sideOf(p.getUniqueId());
        // No grounded spot recorded this round sends the player to their side's spawn.
        if (last == null) return spawn(side, 0);
        double dx = last.getX() - (ox + 0.5);
        double dz = last.getZ() - (oz + 0.5);
        double d = Math.hypot(dx, dz);
        // The distance is clamped to 0.6 inside the current radius; a spot 10 from centre with
        // radius 6 gives r 5.4, k 0.54, the same direction scaled in.
        double r = Math.min(d, SumoField.radiusAt(roundSeconds) - 0.6);
        // A spot right at the centre gives k 0, so the player returns to the centre.
        double k = d < 0.001 ? 0 : r / d;
        return new Location(world, ox + 0.5 + dx * k, oy + 1, oz + 0.5 + dz * k,
                last.getYaw(), 0f);
    }

    private void updateHud() {
        List<DuelsHud.Entry> entries = new ArrayList<>();
        // Entries list side 1 then side 2, each in team order, with damage dealt and taken from
        // the match details.
        for (int side = 1; side <= 2; side++) {
            for (UUID id : teams.get(side - 1)) {
                entries.add(new DuelsHud.Entry(id, nameOf(id), side,
                        details.dealt(id), details.taken(id)));
            }
        }
        hud.update(onlinePlayers(), entries, this::hudView, this::sideOf);
        showRanks();
    }

    /** Stan tablicy HUD w języku danego odbiorcy. */
    DuelsHud.View hudView(GameMessages m) {
        if (sumo()) {
            int next = -1;
            // Counts down to the next threshold of 30, 40, 50… seconds, one per entry of
            // SumoField.RINGS; at roundSeconds 34 the result is 6, and it stays -1 once all
            // thresholds have passed.
            for (int k = 0; k < SumoField.RINGS.length; k++) {
                long at = 30 + 10L * k;
                if (roundSeconds < at) { next = (int) (at - roundSeconds); break; }
            }
            // The sumo board also shows the current field diameter; the countdown is shown only
            // during a live round.
            return new DuelsHud.View(arena.id(), seconds, sideName(1, m), sideName(2, m),
                    score.score1(), score.score2(), score.target(), kit.label,
                    2 * SumoField.radiusAt(roundSeconds) + 1,
                    phase == Phase.LIVE ? next : -1);
        }
        // Arena id may be null before an arena is picked.
        return new DuelsHud.View(arena == null ? null : arena.id(), seconds,
                sideName(1, m), sideName(2, m),
                score.score1(), score.score2(), score.target(), kit.label);
    }
}
