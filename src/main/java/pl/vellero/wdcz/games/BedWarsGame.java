/*
 * Runs one Bed Wars match on a pooled arena slot and applies the rules kept in BedWarsState to
 * blocks and players. resetArena rebuilds each round: beds, shop keepers, markers, twists and a
 * fresh state. Block, interact, inventory, move and death events are turned into state changes,
 * and checkWin awards the round. Once the match is live, a per-tick task advances the match clock,
 * drops resources from the generators, and runs bed expiry and sudden death. A once-a-second task
 * redraws the HUD and markers and reapplies team upgrades. On the deciding round, a final kill
 * scored by the winners can be replayed as a cinematic before the celebration.
 */
package pl.vellero.wdcz.games;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Egg;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Villager;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

import pl.vellero.wdcz.Messages;
import pl.vellero.wdcz.Models;
import pl.vellero.wdcz.ResourcePackService;

/**
 * A running Bed Wars match. The rules of respawns, beds and eliminations live in
 * {@link BedWarsState}; this class applies them to blocks and players.
 */
public final class BedWarsGame extends Game {

    /**
     * Used twice in onFatal: as the start of the title countdown and, times 1000, as the due time
     * stored in respawnAt (5 becomes 5000 ms).
     */
    private static final int RESPAWN_SECONDS = 5;
    /** Fuse of placed TNT, in ticks. */
    private static final int TNT_FUSE = 50;
    /** Cooldown between fireball throws, in ticks. */
    private static final int FIREBALL_COOLDOWN = 10;
    /** Explosion power of a thrown fireball. */
    private static final float FIREBALL_POWER = 2.0f;

    /** How high above the base point a dropped resource appears. */
    private static final double DROP_UP = 1.2;
    /** Height of the floating marker above the generators. */
    private static final double MARKER_UP = 2.55;

    /** Sound of a refused shop click. */
    private static final Sound SHOP_NO = Sound.BLOCK_NOTE_BLOCK_BASS;

    /** Horizontal distance from the throw before the egg starts laying blocks. */
    private static final double EGG_START = 2.5;
    /** Horizontal reach after which the egg bridge stops. */
    private static final double EGG_REACH = 42.0;
    /** How far below the throw the egg may fall before the bridge stops. */
    private static final double EGG_DROP = 9.0;

    /**
     * Supplies the arena id, title and pool row, and the layout behind every base, bed and
     * generator coordinate; theme and tone also switch on it for the end replay.
     */
    private final BedWarsMap map;

    /** Blocks placed during the match, removed on reset. */
    private final Set<Block> placed = new HashSet<>();
    /** Shop keepers spawned on the bases. */
    private final Set<UUID> shops = new HashSet<>();
    /** Which side each keeper belongs to, for its facing. */
    private final Map<UUID, Integer> shopSides = new HashMap<>();
    /**
     * Repeating task running keepersLook every 4 ticks; resetArena creates it only when it is
     * null, and clearEntities cancels it and sets it back to null.
     */
    private BukkitTask keepers;
    /** Match effects and floating markers. */
    private MatchFx fx;
    /** The map's twists. */
    private BedWarsTwists twists;
    /** Floating markers over the forges and the diamond and emerald generators. */
    private final MatchFx.Marker[] forgeMarkers = new MatchFx.Marker[4];
    /**
     * Always four entries, one per field diamond generator, whatever the team count; forgeMarkers
     * only gets entries for sides in play.
     */
    private final MatchFx.Marker[] diamondMarkers = new MatchFx.Marker[4];
    /**
     * The single marker over the centre emerald generator, placed at the layout's coreY.
     */
    private MatchFx.Marker emeraldMarker;
    /** Sides whose elimination was already shown. */
    private final boolean[] outShown = new boolean[4];
    /** Armor tier bought per player (1 chainmail, 2 iron, 3 diamond). */
    private final Map<UUID, Integer> armorTier = new HashMap<>();
    /** Players who bought shears; they get them back on respawn. */
    private final Set<UUID> shears = new HashSet<>();
    /** Players awaiting respawn: a countdown task per player. */
    private final Map<UUID, BukkitTask> respawns = new HashMap<>();
    /**
     * Wall-clock millisecond time at which each pending respawn is due; cancelRespawn removes the
     * entry together with the task in respawns.
     */
    private final Map<UUID, Long> respawnAt = new HashMap<>();
    /** Per-player ender chest contents. */
    private final Map<UUID, Inventory> vaults = new HashMap<>();
    /**
     * Replaced by a fresh BedWarsState in every resetArena, and the only source of bed, alive and
     * elimination status that the handlers consult.
     */
    private BedWarsState state;
    /**
     * Per-tick task running tickGenerators; onLive starts it and stopTasks cancels it and sets it
     * to null.
     */
    private BukkitTask generators;
    private final BedWarsHud hud = new BedWarsHud();
    /** Seconds until a spare arena of the pool is prepared. */
    private int spareIn;

    /** Records the fight for the end replay. */
    private final ReplayTape tape = new ReplayTape(100);
    /** The last final kill and its killer, replayed at the end when the winners scored it. */
    private ReplayTape.Blow finalBlow;
    /**
     * Null when the last final death had no attacker within the 6-second window in onFatal;
     * prepareEnd then falls back to a plain celebration.
     */
    private java.util.UUID finalKiller;
    /** A prepared end-of-match replay. */
    private record EndCinema(int side, DuelsReplay.Plan plan, DuelsReplay.Timing timing,
                             Cinematic.Shot camera, Cinematic.Shot winners,
                             List<Location> feet, Set<java.util.UUID> cast) {}
    /**
     * Set by onRoundWon only when the match is over; playFinisher reads it and clears it before
     * use, so a prepared replay plays at most once.
     */
    private EndCinema endCinema;
    /** Effects used by the end replay. */
    private DuelsFx replayFx;
    /** The end cinematic while it plays. */
    private Cinematic ending;
    /** Length of the winners' shot in ticks. */
    static final int WINNERS_TICKS = 100;
    /** Height relative to the arena origin at which void falls are shown. */
    private static final int VOID_FX_Y = -8;
    /** Where a player fell into the void, set while that death is handled. */
    private org.bukkit.Location abyss;

    /** Ticks since the match went live. */
    private int ticks;

    /** Base generator rate factor for the team size. */
    private final double teamFactor;
    /** Unused bases collapsing in a three-team match. */
    private final List<BedWarsCollapse> collapsed = new ArrayList<>();

    /** Resource tempo from the match rules: 1 normal, 2 fast. */
    private final int tempo;

    /**
     * Two-team form: the two rosters are wrapped into the list of sides, and the default map is
     * used.
     */
    BedWarsGame(GameManager manager, int slot, List<Player> team1, List<Player> team2, int winsNeeded,
                Models.MatchRef parent) {
        this(manager, slot, List.of(team1, team2), winsNeeded, parent);
    }

    /**
     * Picks ORBITA when no map is given.
     */
    BedWarsGame(GameManager manager, int slot, List<List<Player>> sides, int winsNeeded,
                Models.MatchRef parent) {
        this(manager, slot, sides, winsNeeded, parent, BedWarsMap.ORBITA);
    }

    /**
     * Main constructor. The generator factor comes from the largest roster, with 1 when there are
     * no teams, and the tempo rule is clamped into 1..2.
     */
    BedWarsGame(GameManager manager, int slot, List<List<Player>> sides, int winsNeeded,
                Models.MatchRef parent, BedWarsMap map) {
        super(manager, GameKind.BEDWARS, slot, sides, winsNeeded, parent);
        // teams is the field filled by the super call, so the state can only be built after it.
        this.state = new BedWarsState(teams);
        this.map = map;
        this.teamFactor = GeneratorSchedule.teamFactor(
                teams.stream().mapToInt(List::size).max().orElse(1));
        // Clamps the private-match rule: a value of 5 becomes 2, and 0 or a negative value becomes
        // 1.
        this.tempo = Math.max(1, Math.min(2, rule("tempo", 1)));
    }

    @Override
    protected String arenaId() {
        return map.id;
    }

    /** Title of the map being played. */
    String mapTitle() {
        return map.title;
    }

    @Override
    protected World gameWorld() {
        // Every slot shares the same arenas world; originX places the slot along X and originZ
        // picks the pool's row on Z.
        return GamesWorld.arenas(plugin);
    }

    @Override
    protected int originX() {
        return GamesWorld.arenaX(slot);
    }

    @Override
    protected int originZ() {
        return map.pool.rowZ();
    }

    @Override
    protected int[] startArea() {
        return new int[]{96, 96};
    }

    @Override
    protected java.util.function.BooleanSupplier requestBuild() {
        // The build request is tied to the map's pool, so slots of one pool are built from the
        // same fixed design.
        return requestFixedBuild(map.pool);
    }

    /**
     * Claims the slot, then raises the pool's design only when the slot's marker does not already
     * name this pool. spareIn is reset on every call, including the reuse case.
     */
    @Override
    protected void buildArena() {
        // Rebuild only when the slot does not already hold this arena; another one is cleared first.
        ArenaPool.claim(plugin, world, slot, oz);
        // The built-id marker at the origin decides reuse, so a slot that already holds this pool
        // skips the clear and raise completely.
        if (!ArenaBuilder.isBuilt(world, ox, oy, oz, map.pool.id())) {
            long t0 = System.nanoTime();
            int reach = 140;
            // A slot marked with another arena's id is cleared first. The box spans 140 blocks
            // each way horizontally, from 66 below to 32 above the origin.
            if (ArenaBuilder.builtId(world, ox, oy, oz) != null) {
                ArenaBuilder.clear(world, ox - reach, oy - 66, oz - reach,
                        ox + reach, oy + 32, oz + reach);
            }
            map.pool.raise().at(world, ox, oy, oz);
            // The marker is written only after raise returns, so an exception during the raise
            // leaves the slot reported as not built.
            ArenaBuilder.markBuilt(world, ox, oy, oz, map.pool.id());
            plugin.getLogger().info(String.format(java.util.Locale.ROOT,
                    "Bed Wars: stanowisko %d – mapa %s zbudowana jednym ciągiem (%.0f ms)",
                    slot, map.id, (System.nanoTime() - t0) / 1e6));
        }
        // everySecond counts this down and asks ArenaPool for a spare arena when it reaches zero.
        spareIn = ArenaPool.SPARE_AFTER_SECONDS;
    }

    // == Rules ==
    /** Players who left the match for good; they stay eliminated in later rounds. */
    private final Set<UUID> gone = new HashSet<>();

    /**
     * Ticks before a flashed offer is restored when nothing was missing; with a shortage flashDeal
     * uses 12 instead.
     */
    static final int FLASH_TICKS = 9;
    /**
     * Tick at which a shortage flash is wiped and redrawn, making it blink before it is shown
     * again at tick 7.
     */
    static final int BLINK_TICKS = 5;

    /**
     * Prepares a round. Tasks stop first, so no generator, bridge or respawn task touches the
     * arena while placed blocks, entities and storage are cleared and the beds are set again. Then
     * a new state is built and players who left for good are dropped from it. Finally upgrades and
     * generators are reset and shops, markers and twists are set up anew.
     */
    @Override
    protected void resetArena() {
        stopTasks();
        for (Block b : placed) {
            // The false flag skips physics, so removing a block does not update or pop
            // neighbouring blocks mid-reset.
            b.setType(Material.AIR, false);
        }
        placed.clear();
        clearEntities();
        BedWarsOrbita.placeBeds(world, ox, oy, oz, teams.size(), map.layout);
        clearStorage();

        state = new BedWarsState(teams);
        // Every participant is handed to manager.markBack, the counterpart of the markOut call in
        // eliminatedSpectator.
        for (UUID id : allIds()) {
            manager.markBack(id);
        }
        // Players who left for good stay out of the new round.
        for (UUID id : gone) {
            // sideOf yields 0 for an id without a side; only ids on a real side are dropped.
            int side = sideOf(id);
            if (side > 0) {
                state.drop(side, id);
            }
        }
        armorTier.clear();
        shears.clear();
        // Sharpness and protection reset here; forge levels reset in resetGenerators, which runs
        // just below.
        java.util.Arrays.fill(sharp, false);
        java.util.Arrays.fill(plating, 0);
        resetGenerators();
        java.util.Arrays.fill(outShown, false);
        for (int side = 1; side <= teams.size(); side++) {
            spawnShop(side);
        }
        // spawnMarkers creates fx on first use, so the twists built next already receive a
        // non-null fx.
        spawnMarkers();
        if (twists == null) {
            twists = new BedWarsTwists(plugin, world, ox, oy, oz, map, fx, new TwistHost());
            // A private match can switch single twists off by its rules.
            if (privateMatch() != null) {
                // A twist stays on only when both the config setting and the private-match rule
                // allow it; a missing rule defaults to 1, which keeps it on.
                twists.only(twists.settings.core() && rule("core", 1) == 1,
                        twists.settings.drops() && rule("drop", 1) == 1,
                        twists.settings.finale() && rule("finale", 1) == 1);
            }
        }
        // The twists object lives across rounds but is reset every round.
        twists.reset();
        if (keepers == null) {
            keepers = Bukkit.getScheduler().runTaskTimer(plugin, this::keepersLook, 4L, 4L);
        }
        // Starts the everySecond callback for this round.
        startEverySecond(this::everySecond);
    }

    /** With three teams the unused fourth base collapses once, at the first round start. */
    @Override
    protected void onRoundStart() {
        // Returns unless exactly three teams play and no collapse has run yet. With three teams
        // the loop below runs once, for side 4.
        if (teams.size() != 3 || !collapsed.isEmpty()) {
            return;
        }
        for (int side = teams.size() + 1; side <= 4; side++) {
            BedWarsCollapse c = new BedWarsCollapse(plugin, world, ox, oy, oz, map.layout, side);
            collapsed.add(c);
            c.start();
        }
        // Every participant, watchers included, is told on the action bar that the base is
        // collapsing.
        for (Player p : players()) {
            p.sendActionBar(Component.text(GameMessages.of(p).get("mg_bw_base_collapse"),
                    NamedTextColor.GRAY));
        }
    }

    /** The collapsing bases. */
    List<BedWarsCollapse> collapsed() {
        return collapsed;
    }

    /** Restores everything the match changed, including collapsed bases. */
    @Override
    protected void afterEnd() {
        // Tears the match down in roughly the reverse order of setup: cinematic and replay effects
        // first, then tasks, placed blocks, collapsed bases, entities, storage and twists, and
        // finally per-player effects and the HUD.
        if (ending != null) ending.stop();
        ending = null;
        stopTaping(tape);
        if (replayFx != null) replayFx.clear();
        replayFx = null;
        for (UUID id : allIds()) {
            manager.markBack(id);
        }
        stopTasks();
        // Runs after stopTasks, so no bridge or generator task can add to placed while it is being
        // emptied.
        for (Block b : placed) {
            b.setType(Material.AIR, false);
        }
        placed.clear();
        // Collapsed bases are restored and the list emptied, so the next match on this slot starts
        // intact and onRoundStart may collapse again.
        for (BedWarsCollapse c : collapsed) {
            c.restore();
        }
        collapsed.clear();
        clearEntities();
        clearStorage();
        if (twists != null) {
            twists.end();
        }
        stopEverySecond();
        // Sudden death gives playing players an endless GLOWING effect (duration -1); it is
        // removed here because nothing else would end it.
        for (Player p : players()) {
            p.removePotionEffect(PotionEffectType.GLOWING);
        }
        hud.close(players());
    }

    // == Match clock: spare arena + HUD ==
    /** Once a second: prepares the spare arena, redraws the HUD and markers, reapplies upgrades. */
    private void everySecond() {
        // The pre-decrement fires only on the step that reaches exactly zero, so the spare is
        // requested once: from 3 it goes 2, 1, then 0 and triggers. Later seconds skip, because
        // spareIn > 0 is then false.
        if (spareIn > 0 && --spareIn == 0) {
            ArenaPool.spare(plugin, world, manager::slotTaken, map.pool);
        }
        updateHud();
        updateMarkers();
        for (Player p : players()) {
            // Reapplied every second so swords, axes and armour picked up or moved since the last
            // purchase also carry the team's sharpness and protection.
            if (playing(p)) {
                applyUpgrades(p, sideOf(p.getUniqueId()));
            }
        }
        keepWatchersNear();
    }

    /** Eliminated watchers who wander off or leave the world are brought back to the middle. */
    private void keepWatchersNear() {
        // Only while live, and only for players the manager reports as out watchers. Squared
        // distances avoid a square root: a radius of 150 compares against 22500.
        if (phase != Phase.LIVE) return;
        for (Player p : players()) {
            if (!manager.isOutWatcher(p.getUniqueId())) continue;
            Location at = p.getLocation();
            double dx = at.getX() - ox;
            double dz = at.getZ() - oz;
            // The world check comes first; a watcher in another world is always teleported back,
            // whatever the coordinates.
            if (at.getWorld().equals(world)
                    && dx * dx + dz * dz <= WATCH_RADIUS * WATCH_RADIUS) continue;
            p.teleport(middle());
        }
    }

    @Override
    protected boolean playsOnWithoutQuitter() {
        // Returning true keeps the match running after a player leaves.
        return true;
    }

    /**
     * A player going away counts as a death for an ALIVE player, whatever outcome the state
     * returns. A pending countdown is cancelled, so a RESPAWNING player stays in that status until
     * onPlayerBack or onAwayExpired.
     */
    @Override
    protected void onPlayerAway(UUID id) {
        int side = sideOf(id);
        if (side == 0 || state == null || phase != Phase.LIVE) return;
        cancelRespawn(id);
        if (state.status(side, id) == BedWarsState.Status.ALIVE) {
            state.onDeath(side, id);
        }
        checkWin();
    }

    /**
     * Restores a returning player by status: a RESPAWNING player respawns at once, because the
     * countdown task was cancelled when they left. An ELIMINATED player becomes a spectator again,
     * and anyone else is put back by placeBack.
     */
    @Override
    protected void onPlayerBack(Player p) {
        UUID id = p.getUniqueId();
        int side = sideOf(id);
        if (side == 0 || state == null || phase == Phase.ENDED) return;
        if (state.status(side, id) == BedWarsState.Status.RESPAWNING) {
            respawn(id, side);
        } else if (state.status(side, id) == BedWarsState.Status.ELIMINATED) {
            eliminatedSpectator(p);
        } else {
            placeBack(p);
        }
    }

    /**
     * The id joins gone, so resetArena also drops it from every later round's state; checkWin may
     * then end the round for a side left empty.
     */
    @Override
    protected void onAwayExpired(UUID id) {
        int side = sideOf(id);
        if (side == 0 || state == null || phase == Phase.ENDED) return;
        gone.add(id);
        state.drop(side, id);
        checkWin();
    }

    @Override
    protected void rejoined(Player p) {
        // The HUD is drawn fresh for the returning player.
        hud.forget(p.getUniqueId());
    }

    /** Whether the player is already eliminated. */
    @Override
    protected boolean outOfPlay(UUID id) {
        // An id with no side (0) or a missing state counts as still in play.
        int side = sideOf(id);
        return side > 0 && state != null
                && state.status(side, id) == BedWarsState.Status.ELIMINATED;
    }

    /** An eliminated player who left counts as gone for the rest of the match. */
    @Override
    protected void leftWhileOut(UUID id) {
        // The id is released from the out list through markBack and kept out of later rounds
        // through gone.
        gone.add(id);
        manager.markBack(id);
    }

    /** Redraws the HUD with every player's state, kills and gear. */
    private void updateHud() {
        // One HUD entry per roster member, offline ones included; for those Bukkit.getPlayer is
        // null, so swordTier reports -1.
        java.util.List<BedWarsHud.Entry> entries = new java.util.ArrayList<>();
        for (int side = 1; side <= teams.size(); side++) {
            for (UUID id : teams.get(side - 1)) {
                entries.add(new BedWarsHud.Entry(id, nameOf(id), side,
                        state.status(side, id), stats.kills(id),
                        swordTier(Bukkit.getPlayer(id)),
                        armorTier.getOrDefault(id, 0)));
            }
        }
        hud.update(this, players(), entries);
        // showRanks runs after every HUD update, so it refreshes once a second.
        showRanks();
    }

    /** Best sword tier in the inventory: 0 wood or gold up to 3 diamond or netherite, -1 none. */
    static int swordTier(Player p) {
        // Takes the maximum over every inventory stack. An inventory with a wooden and an iron
        // sword gives max(0, 2) = 2, and a null player or no sword gives -1.
        int best = -1;
        if (p == null) return best;
        for (ItemStack it : p.getInventory().getContents()) {
            if (it == null) continue;
            best = Math.max(best, switch (it.getType()) {
                case WOODEN_SWORD, GOLDEN_SWORD -> 0;
                case STONE_SWORD -> 1;
                case IRON_SWORD -> 2;
                case DIAMOND_SWORD, NETHERITE_SWORD -> 3;
                default -> -1;
            });
        }
        return best;
    }

    BedWarsTwists twists() {
        return twists;
    }

    /** The HUD state for a side: team rows, upgrades, generator timers and match times. */
    BedWarsHud.View hudView(int side) {
        // Assembles the HUD view for one side. It holds a row per side with bed, alive count and
        // elimination, this side's upgrades, the field generator tiers with their countdowns, and
        // the bed and sudden-death countdowns.
        java.util.List<BedWarsHud.TeamRow> rows = new java.util.ArrayList<>();
        for (int s = 1; s <= teams.size(); s++) {
            rows.add(new BedWarsHud.TeamRow(s, state.bedAlive(s),
                    (int) state.alive(s), state.eliminated(s)));
        }
        long second = seconds();
        int dTier = GeneratorSchedule.tier(GeneratorSchedule.Resource.DIAMOND, second);
        int eTier = GeneratorSchedule.tier(GeneratorSchedule.Resource.EMERALD, second);
        // Watchers and unknown ids have side 0; the guard keeps them from indexing forge[-1] and
        // shows them zero upgrades.
        boolean mine = side >= 1 && side <= 4;
        return new BedWarsHud.View(second, rows,
                mine ? forge[side - 1] : 0, mine && sharp[side - 1],
                mine ? plating[side - 1] : 0,
                dTier, diamondMeter.secondsLeft(
                        GeneratorSchedule.fieldPerMinute(GeneratorSchedule.Resource.DIAMOND, dTier)
                                * tempo),
                eTier, emeraldMeter.secondsLeft(
                        GeneratorSchedule.fieldPerMinute(GeneratorSchedule.Resource.EMERALD, eTier)
                                * tempo),
                bedsGone ? 0
                        : bedsGoneAt < 0 ? -1
                        : (int) Math.max(1, bedsGoneAt - second),
                suddenDeathAt < 0 ? -1
                        : (int) Math.max(0, suddenDeathAt - second),
                twists == null ? null : twists.hud(second));
    }

    // == Storage ==
    private void clearStorage() {
        // Ender-chest vaults are closed for every viewer and emptied, then forgotten, so the next
        // round creates new ones lazily.
        for (Inventory vault : vaults.values()) {
            // The viewer list is copied first, since closing an inventory removes the viewer from
            // the live list being iterated.
            for (HumanEntity viewer : new ArrayList<>(vault.getViewers())) {
                viewer.closeInventory();
            }
            vault.clear();
        }
        vaults.clear();
        // Each base has a shared team chest that must be emptied too.
        for (int side = 1; side <= 4; side++) {
            BedWarsLayout.Frame f = map.layout.base(side);
            Block chest = world.getBlockAt(ox + f.x(13, 2), oy + 2 + 1,
                    oz + f.z(13, 2));
            if (chest.getState() instanceof Container box) {
                box.getInventory().clear();
            }
        }
    }

    @Override
    void handleInteract(org.bukkit.event.player.PlayerInteractEvent e) {
        // Handles right clicks only. Chests come first, then items the twists claim, then the fire
        // charge, and anything else is left to the game.
        Action action = e.getAction();
        if (action != Action.RIGHT_CLICK_BLOCK && action != Action.RIGHT_CLICK_AIR) return;
        Player p = e.getPlayer();
        boolean playing = playing(p);
        Block b = e.getClickedBlock();
        // Clicking air, or an event without a block, counts as AIR, so no chest branch can fire
        // without a block.
        Material clicked = action == Action.RIGHT_CLICK_BLOCK && b != null
                ? b.getType() : Material.AIR;
        if (clicked == Material.CHEST || clicked == Material.ENDER_CHEST) {
            // Watchers and players waiting to respawn open neither chest.
            if (!playing) { e.setCancelled(true); return; }
            if (clicked == Material.CHEST) return; // the team chest opens as usual
            // Sneaking with an item in hand places it instead of opening the chest.
            if (p.isSneaking() && !p.getInventory().getItemInMainHand().getType().isAir()) return;
            e.setCancelled(true);
            // One 27-slot vault per player, created on first use and kept across rounds until
            // clearStorage; VaultHolder marks it apart from shop inventories.
            p.openInventory(vaults.computeIfAbsent(p.getUniqueId(),
                    id -> Bukkit.createInventory(new VaultHolder(), 27,
                            Component.text(GameMessages.of(p).get("mg_bw_vault")))));
            // b is not null here: CHEST and ENDER_CHEST are only set for a block click with a
            // block.
            p.playSound(b.getLocation(), Sound.BLOCK_ENDER_CHEST_OPEN, 0.5f, 1.0f);
            return;
        }
        // The twists' items are handled first.
        ItemStack held = e.getItem();
        // The twists get the first chance at any held item, and are told whether the player is
        // playing so they can refuse watchers themselves.
        if (twists != null && twists.use(p, held, e.getHand(), playing)) {
            e.setCancelled(true);
            return;
        }
        // Off-hand fire charges return before the cancel, so only the main hand throws.
        if (held == null || held.getType() != Material.FIRE_CHARGE
                || e.getHand() != org.bukkit.inventory.EquipmentSlot.HAND) return;
        // Cancelled even when the throw is refused by status or cooldown, so the game never uses
        // the fire charge itself.
        e.setCancelled(true);
        if (!playing || p.hasCooldown(Material.FIRE_CHARGE)) return;
        throwFireball(p, held);
    }

    /** Throws a fireball from the held fire charge. */
    private void throwFireball(Player p, ItemStack held) {
        // Takes one charge, then starts the 10-tick (half-second) cooldown that handleInteract
        // checks before the next throw.
        held.setAmount(held.getAmount() - 1);
        p.setCooldown(Material.FIRE_CHARGE, FIREBALL_COOLDOWN);
        org.bukkit.entity.Fireball ball = p.launchProjectile(org.bukkit.entity.Fireball.class);
        // Power 2 and no fire: the explosion's block damage is then limited by handleExplode to
        // blocks placed during the match.
        ball.setYield(FIREBALL_POWER);
        ball.setIsIncendiary(false);
        p.playSound(p.getLocation(), Sound.ENTITY_BLAZE_SHOOT, 0.6f, 1.0f);
    }

    private boolean playing(Player p) {
        // Playing means the match is live and the player is ALIVE in the state; watchers and those
        // waiting to respawn both fail this test.
        return phase == Phase.LIVE
                && state.status(sideOf(p.getUniqueId()), p.getUniqueId()) == BedWarsState.Status.ALIVE;
    }

    @Override
    boolean owns(Location at) {
        // A square, not a circle: up to 92 blocks from the origin on X and on Z separately, in the
        // arena world.
        return world != null && world.equals(at.getWorld())
                && Math.abs(at.getX() - ox) <= 92.0 && Math.abs(at.getZ() - oz) <= 92.0;
    }

    @Override
    void handleExplode(EntityExplodeEvent e) {
        // Yield 0 makes destroyed blocks drop nothing. The filter keeps map blocks and glass
        // standing, and removing the rest from placed stops reset from touching blocks that are
        // already gone.
        e.setYield(0.0f);
        // Explosions only break blocks placed during the match, and never glass.
        e.blockList().removeIf(b -> !placed.contains(b) || blastProof(b.getType()));
        placed.removeAll(e.blockList());
    }

    static boolean blastProof(Material m) {
        // Matches plain glass and every colour of stained glass. Stained glass panes end in _PANE,
        // so they are not matched.
        return m == Material.GLASS || m.name().endsWith("_STAINED_GLASS");
    }

    @Override
    protected boolean owns(Block b) {
        return world != null && world.equals(b.getWorld())
                && Math.abs(b.getX() - ox) <= 92 && Math.abs(b.getZ() - oz) <= 92;
    }

    @Override
    protected boolean buildable(Block b) {
        int x = b.getX() - ox;
        int y = b.getY() - oy;
        int z = b.getZ() - oz;
        return phase == Phase.LIVE && BedWarsLayout.buildable(x, y, z)
                && !map.layout.noBuild(teams.size(), x, y, z);
    }

    @Override
    void handleBucketEmpty(PlayerBucketEmptyEvent e) {
        // Every bucket event is cancelled, so lava and other buckets never empty. Water is then
        // placed by the scheduled task below, only for a playing player.
        e.setCancelled(true);
        Player p = e.getPlayer();
        if (e.getBucket() != Material.WATER_BUCKET || !playing(p)) return;
        // The target is the event block when it is air, otherwise the block in front of the
        // clicked face.
        Block to = e.getBlock().getType().isAir() ? e.getBlock()
                : e.getBlockClicked().getRelative(e.getBlockFace());
        // Outside the build volume the refusal is silent; only a no-build zone inside the volume
        // gets the red message.
        if (!to.getType().isAir()
                || !BedWarsLayout.buildable(to.getX() - ox, to.getY() - oy, to.getZ() - oz)) return;
        if (!buildable(to)) {
            p.sendActionBar(Component.text(GameMessages.of(p).get("mg_bw_no_build"), NamedTextColor.RED));
            return;
        }
        // The water is placed by hand a tick later so it is tracked as a placed block.
        EquipmentSlot hand = e.getHand();
        // One tick later the hand must still hold a water bucket and the target must still be air.
        // The bucket is removed from the hand and no empty bucket is returned.
        Bukkit.getScheduler().runTask(plugin, () -> {
            ItemStack held = p.getInventory().getItem(hand);
            if (phase == Phase.LIVE && held != null && held.getType() == Material.WATER_BUCKET
                    && to.getType().isAir()) {
                p.getInventory().setItem(hand, null);
                to.setType(Material.WATER);
                // Tracked in placed, so reset removes it; the water that spreads from it is
                // tracked by handleFlow.
                placed.add(to);
                world.playSound(to.getLocation(), Sound.ITEM_BUCKET_EMPTY, 0.8f, 1.0f);
            }
        });
    }

    @Override
    void handleFlow(BlockFromToEvent e) {
        Block to = e.getToBlock();
        // Flow into anything other than air or water is cancelled, so liquid never washes away map
        // or placed blocks. Each accepted target is recorded so reset clears the spread liquid
        // too.
        if (!to.getType().isAir() && to.getType() != Material.WATER) {
            e.setCancelled(true);
        } else {
            placed.add(to);
        }
    }

    /** A thrown egg lays a wool bridge in the thrower's team color along its flight. */
    @Override
    void handleLaunch(ProjectileLaunchEvent e) {
        // Only player-thrown eggs make bridges; a watcher's throw is cancelled outright.
        if (!(e.getEntity() instanceof Egg egg) || !(egg.getShooter() instanceof Player p)) return;
        if (!playing(p)) {
            e.setCancelled(true);
            return;
        }
        int side = sideOf(p.getUniqueId());
        Location from = egg.getLocation();
        // One-element arrays let the repeating lambda update the last position and cancel its own
        // task.
        Location[] last = {from};
        BukkitTask[] task = new BukkitTask[1];
        // Each tick the egg's path since the previous tick is bridged. The task ends and the egg
        // is removed once the match is no longer live, the egg is no longer valid, or layBridge
        // reports the reach spent.
        task[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            Location now = egg.getLocation();
            if (phase == Phase.LIVE && egg.isValid() && layBridge(side, from, last[0], now)) {
                last[0] = now;
                return;
            }
            task[0].cancel();
            bridges.remove(task[0]);
            egg.remove();
        }, 1L, 1L);
        // Registered so stopTasks can cancel flights still running at the end of a round.
        bridges.add(task[0]);
    }

    /** Lays wool under the egg's path from a to b; false once the bridge is spent. */
    boolean layBridge(int side, Location from, Location a, Location b) {
        // The bridge is spent once the egg is more than 42 blocks from the throw horizontally, or
        // more than 9 blocks below it.
        if (Math.hypot(b.getX() - from.getX(), b.getZ() - from.getZ()) > EGG_REACH
                || from.getY() - b.getY() > EGG_DROP) return false;
        Material wool = teamBlock(side, "WOOL");
        // Samples about every half block: an egg that moved 1.6 blocks this tick gives ceil(3.2) =
        // 4 samples, at t = 0.25, 0.5, 0.75 and 1.
        int steps = Math.max(1, (int) Math.ceil(a.distance(b) * 2.0));
        boolean laid = false;
        for (int i = 1; i <= steps; i++) {
            double t = (double) i / steps;
            double x = a.getX() + (b.getX() - a.getX()) * t;
            double y = a.getY() + (b.getY() - a.getY()) * t;
            double z = a.getZ() + (b.getZ() - a.getZ()) * t;
            // Samples within 2.5 blocks of the throw horizontally are skipped, so the bridge does
            // not start under the thrower.
            if (Math.hypot(x - from.getX(), z - from.getZ()) < EGG_START) continue;
            int bx = (int) Math.floor(x);
            // Blocks go two below the egg's block: an egg at y 70.4 lays wool at y 68.
            int by = (int) Math.floor(y) - 2;
            int bz = (int) Math.floor(z);
            // The non-short-circuit | tries all three blocks (the sample and its -X and -Z
            // neighbours), giving a two-wide path.
            laid |= bridgeBlock(bx, by, bz, wool) | bridgeBlock(bx - 1, by, bz, wool)
                    | bridgeBlock(bx, by, bz - 1, wool);
        }
        if (laid) {
            world.playSound(b, Sound.ENTITY_CHICKEN_EGG, 0.5f, 1.3f);
        }
        // Returns true even when nothing was laid, for example over existing blocks, so the flight
        // goes on.
        return true;
    }

    /** Places one bridge block unless the spot is taken or a player stands in it. */
    private boolean bridgeBlock(int x, int y, int z, Material wool) {
        Block b = world.getBlockAt(x, y, z);
        // The wool goes down only on air that buildable accepts, which also includes the live
        // check and the no-build zones.
        if (!b.getType().isAir() || !buildable(b)) return false;
        // The half-extent 0.5 box around the block's centre catches any player overlapping that
        // cell.
        for (Entity e : world.getNearbyEntities(b.getLocation().add(0.5, 0.5, 0.5), 0.5, 0.5, 0.5)) {
            if (e instanceof Player) return false;
        }
        b.setType(wool);
        // Tracked so reset, explosions and breaking treat bridge wool like any block a player
        // placed.
        placed.add(b);
        return true;
    }

    /** Drunk potions leave no bottle behind. */
    @Override
    void handleConsume(PlayerItemConsumeEvent e) {
        if (e.getItem().getType() == Material.POTION) {
            // Only drinkable potions trigger this event, and the empty replacement means no glass
            // bottle is left in the hand.
            e.setReplacement(ItemStack.empty());
        }
    }

    /**
     * Cancels the generator task, all respawn countdowns and all egg-bridge tasks.
     */
    private void stopTasks() {
        if (generators != null) {
            generators.cancel();
            generators = null;
        }
        respawns.values().forEach(BukkitTask::cancel);
        respawns.clear();
        bridges.forEach(BukkitTask::cancel);
        bridges.clear();
    }

    /**
     * Removes shop keepers, stops their look task and clears fx, then nulls the marker references,
     * since the markers they point at were just cleared.
     */
    private void clearEntities() {
        for (UUID id : shops) {
            Entity e = world.getEntity(id);
            if (e != null) e.remove();
        }
        shops.clear();
        shopSides.clear();
        if (keepers != null) keepers.cancel();
        keepers = null;
        if (fx != null) fx.clear();
        Arrays.fill(forgeMarkers, null);
        Arrays.fill(diamondMarkers, null);
        emeraldMarker = null;
        // Leftover projectiles, dropped items and primed TNT go too.
        Location center = new Location(world, ox, oy, oz);
        // The box spans 90 blocks each way horizontally and 40 vertically from the origin, and
        // takes only projectiles, dropped items and primed TNT, so players and other entities
        // stay.
        for (Entity e : world.getNearbyEntities(center, 90.0, 40.0, 90.0)) {
            if (e instanceof Projectile || e instanceof Item || e instanceof TNTPrimed) {
                e.remove();
            }
        }
    }

    /** A point on a base deck: a steps forward, p steps across, up above the deck. */
    private Location onDeck(int side, double a, double p, double up, float yaw) {
        BedWarsLayout.Frame f = map.layout.base(side);
        return new Location(world, ox + f.cx() + f.dx() * a + f.px() * p + 0.5, oy + 2 + up,
                oz + f.cz() + f.dz() * a + f.pz() * p + 0.5, yaw, 0.0f);
    }

    /** The yaw facing forward from a side's base. */
    private static float frontYaw(int side) {
        // Maps the frame's forward vector to a fixed yaw: dx -1 gives -90, dx +1 gives 90, dz -1
        // gives 0, otherwise 180. Shops, spawns and the keepers' rest direction all use it.
        BedWarsLayout.Frame f = BedWarsLayout.frame(0, 0, BedWarsLayout.turnsOf(side), true);
        return f.dx() == -1 ? -90.0f : f.dx() == 1 ? 90.0f : f.dz() == -1 ? 0.0f : 180.0f;
    }

    private void spawnShop(int side) {
        // The keeper stands 13 steps forward, 4 across and 1 above the deck, facing frontYaw.
        Location at = onDeck(side, 13.0, 4.0, 1.0, frontYaw(side));
        Component name = Component.text(msg.get("mg_bw_shop_title"));
        Entity keeper = null;
        // A Mannequin is tried only when Crowd.openFor allows it; any RuntimeException or
        // LinkageError while spawning it, such as a class missing at runtime, falls through to the
        // villager below.
        if (Crowd.openFor(plugin)) {
            try {
                keeper = world.spawn(at, Mannequin.class, m -> {
                    m.setPersistent(false);
                    m.setImmovable(true);
                    m.setGravity(false);
                    m.setInvulnerable(true);
                    m.setSilent(true);
                    m.setCollidable(false);
                    m.setDescription(Component.empty());
                    m.setProfile(ResolvableProfile.resolvableProfile()
                            .uuid(new UUID(6288225034939420496L, side))
                            .skinPatch(s -> s.body(Key.key("wdcz", "entity/shop/shop_" + side))).build());
                    m.setRotation(at.getYaw(), 0.0f);
                    m.getEquipment().setItemInMainHand(new ItemStack(Material.EMERALD));
                    m.customName(name);
                    m.setCustomNameVisible(true);
                });
            } catch (RuntimeException | LinkageError e) {
                keeper = null;
            }
        }
        // Without mannequins the keeper is a villager.
        if (keeper == null) {
            keeper = world.spawn(at, Villager.class, villager -> {
                villager.setAI(false);
                villager.setInvulnerable(true);
                villager.setSilent(true);
                villager.setPersistent(false);
                villager.customName(name);
                villager.setCustomNameVisible(true);
            });
        }
        // The id is remembered for click handling, cleanup and keepersLook, and the side for the
        // keeper's rest yaw.
        shops.add(keeper.getUniqueId());
        shopSides.put(keeper.getUniqueId(), side);
    }

    /** Mannequin keepers turn their head towards the nearest playing player within six blocks. */
    private void keepersLook() {
        for (UUID id : shops) {
            // Only mannequin keepers turn; villager keepers are skipped.
            if (!(world.getEntity(id) instanceof Mannequin keeper)) continue;
            float front = frontYaw(shopSides.getOrDefault(id, 1));
            Location at = keeper.getLocation();
            Player near = null;
            // 36 is six blocks squared; the nearest playing player in the arena world inside that
            // range is tracked.
            double best = 36.0;
            for (Player p : players()) {
                if (!playing(p) || p.getWorld() != world) continue;
                double d = p.getLocation().distanceSquared(at);
                if (d < best) {
                    best = d;
                    near = p;
                }
            }
            float yaw = front;
            float pitch = 0.0f;
            if (near != null) {
                Location eye = near.getEyeLocation();
                double dx = eye.getX() - at.getX();
                double dz = eye.getZ() - at.getZ();
                double dy = eye.getY() - (at.getY() + 1.62);
                // Minecraft yaw from a horizontal offset: a player 3 blocks toward +X (dx 3, dz 0)
                // gives atan2(-3, 0) = -90 degrees.
                float want = (float) Math.toDegrees(Math.atan2(-dx, dz));
                // The turn away from the rest yaw is wrapped into -180..180 and clamped to 75
                // degrees each way; a player straight behind gives a turn of 180, which becomes
                // 75.
                float turn = want - front;
                while (turn > 180.0f) turn -= 360.0f;
                while (turn < -180.0f) turn += 360.0f;
                yaw = front + Math.max(-75.0f, Math.min(75.0f, turn));
                // The pitch is measured from a 1.62-block eye height and clamped to 25 degrees.
                // Its sign is flipped because negative pitch looks up, and the horizontal distance
                // is floored at 0.5 so a player right beside the keeper does not send the head to
                // the clamp.
                pitch = (float) Math.max(-25.0,
                        Math.min(25.0, -Math.toDegrees(Math.atan2(dy, Math.max(0.5, Math.hypot(dx, dz))))));
            }
            keeper.setRotation(yaw, pitch);
            // The body follows the head's yaw, so the keeper turns as a whole.
            keeper.setBodyYaw(yaw);
        }
    }

    /** The keeper nearest to the buyer swings its arm. */
    private void keeperSwings(Player p) {
        Entity keeper = null;
        // 64 is eight blocks squared; only the nearest keeper within that range is chosen, and
        // only a mannequin swings.
        double best = 64.0;
        for (UUID id : shops) {
            Entity e = world.getEntity(id);
            if (e == null) continue;
            double d = e.getLocation().distanceSquared(p.getLocation());
            if (d < best) {
                best = d;
                keeper = e;
            }
        }
        if (keeper instanceof Mannequin m) {
            m.swingMainHand();
        }
    }

    private void spawnMarkers() {
        // fx is created once and then reused across rounds; clearEntities only clears it.
        if (fx == null) {
            fx = new MatchFx(plugin, world);
        }
        for (int side = 1; side <= teams.size(); side++) {
            // Forge markers exist only for sides in play, and start at the side's current forge
            // level.
            forgeMarkers[side - 1] = fx.marker(onDeck(side, 13.0, 0.0, MARKER_UP, 0.0f), Material.IRON_INGOT,
                    MatchFx.teamColor(side));
            if (forgeMarkers[side - 1] != null) {
                forgeMarkers[side - 1].level(forge[side - 1]);
            }
        }
        for (int k = 0; k < 4; k++) {
            BedWarsLayout.Frame f = map.layout.diamond(k);
            // Field diamond markers sit over each of the layout's four diamond points at diamondY,
            // MARKER_UP above the generator.
            diamondMarkers[k] = fx.marker(new Location(world, ox + f.cx() + 0.5,
                    oy + map.layout.diamondY + MARKER_UP, oz + f.cz() + 0.5),
                    Material.DIAMOND, Color.fromRGB(6483428));
        }
        emeraldMarker = fx.marker(new Location(world, ox + 0.5, oy + map.layout.coreY + MARKER_UP, oz + 0.5),
                Material.EMERALD, Color.fromRGB(2804568));
        // Filled immediately so new markers do not start with an empty label.
        updateMarkers();
    }

    /** Shows the current tier and the seconds to the next drop over the field generators. */
    private void updateMarkers() {
        // Uses the same tier and meter readings as hudView, so the markers and the HUD agree.
        long second = seconds();
        int dTier = GeneratorSchedule.tier(GeneratorSchedule.Resource.DIAMOND, second);
        int eTier = GeneratorSchedule.tier(GeneratorSchedule.Resource.EMERALD, second);
        Component diamonds = markerLabel(dTier, diamondMeter.secondsLeft(
                GeneratorSchedule.fieldPerMinute(GeneratorSchedule.Resource.DIAMOND, dTier) * tempo),
                NamedTextColor.AQUA);
        // All four diamond markers share one label, because one meter drives all four drop points.
        for (MatchFx.Marker marker : diamondMarkers) {
            if (marker != null) marker.label(diamonds);
        }
        if (emeraldMarker != null) {
            emeraldMarker.label(markerLabel(eTier, emeraldMeter.secondsLeft(
                    GeneratorSchedule.fieldPerMinute(GeneratorSchedule.Resource.EMERALD, eTier) * tempo),
                    NamedTextColor.GREEN));
        }
    }

    static Component markerLabel(int tier, int seconds, NamedTextColor color) {
        // The tier as GeneratorSchedule.roman renders it, then " · N s" in white; a negative
        // countdown is shown as 0.
        return Component.text(GeneratorSchedule.roman(tier), color)
                .append(Component.text(" \u00b7 " + Math.max(0, seconds) + " s", NamedTextColor.WHITE));
    }

    @Override
    protected Location spawn(int side, int index) {
        // Spawn points sit 10 steps forward on the deck, spread across by spawnAcross for the
        // roster size, one block up.
        int n = teams.get(side - 1).size();
        return onDeck(side, 10.0, BedWarsLayout.spawnAcross(index, n), 1.0, frontYaw(side));
    }

    private Location middle() {
        // The arena centre, 14 blocks above the origin; watchers are sent here.
        return new Location(world, ox + 0.5, oy + 14, oz + 0.5);
    }

    @Override
    protected void giveKit(Player player, int side) {
        // The base kit is given first, then bought armour and shears on top. Upgrades come last,
        // so the new kit items also receive the team's enchantments.
        Kits.bedwars(player, side);
        applyArmorTier(player);
        if (shears.contains(player.getUniqueId())) {
            player.getInventory().addItem(Kits.unbreakable(Material.SHEARS));
        }
        applyUpgrades(player, side);
    }

    /** Puts the team's sharpness on weapons and protection on armor, matching the current levels. */
    private void applyUpgrades(Player p, int side) {
        int edge = sharp[side - 1] ? 1 : 0;
        int guard = plating[side - 1];
        PlayerInventory inv = p.getInventory();
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack it = inv.getItem(i);
            if (it == null) continue;
            String name = it.getType().name();
            boolean weapon = name.endsWith("_SWORD") || name.endsWith("_AXE");
            if (!weapon && !name.endsWith("_HELMET") && !name.endsWith("_CHESTPLATE")
                    && !name.endsWith("_LEGGINGS") && !name.endsWith("_BOOTS")) continue;
            Enchantment spell = weapon ? Enchantment.SHARPNESS : Enchantment.PROTECTION;
            int level = weapon ? edge : guard;
            // Stacks already at the wanted level are skipped, so the once-a-second call rewrites
            // only what changed.
            if (it.getEnchantmentLevel(spell) == level) continue;
            if (level == 0) {
                it.removeEnchantment(spell);
            } else {
                // The unsafe variant places the level without the game's item and level checks.
                it.addUnsafeEnchantment(spell, level);
            }
            // The changed stack is written back into its slot.
            inv.setItem(i, it);
        }
    }

    private void applyArmorTier(Player player) {
        // Only leggings and boots change: tier 1 chainmail, tier 2 iron, any higher tier diamond.
        // Tier 0 leaves the kit's armour.
        int tier = armorTier.getOrDefault(player.getUniqueId(), 0);
        if (tier <= 0) return;
        PlayerInventory inv = player.getInventory();
        inv.setLeggings(Kits.unbreakable(tier == 1 ? Material.CHAINMAIL_LEGGINGS
                : tier == 2 ? Material.IRON_LEGGINGS : Material.DIAMOND_LEGGINGS));
        inv.setBoots(Kits.unbreakable(tier == 1 ? Material.CHAINMAIL_BOOTS
                : tier == 2 ? Material.IRON_BOOTS : Material.DIAMOND_BOOTS));
    }

    @Override
    void handleInteractEntity(PlayerInteractEntityEvent e) {
        // Any click on a keeper is cancelled, so villager keepers never open trading. The shop
        // opens during countdown or live, and only for ALIVE players.
        if (!shops.contains(e.getRightClicked().getUniqueId())) return;
        e.setCancelled(true);
        if (phase != Phase.LIVE && phase != Phase.COUNTDOWN) return;
        Player p = e.getPlayer();
        if (state.status(sideOf(p.getUniqueId()), p.getUniqueId()) != BedWarsState.Status.ALIVE) return;
        openShop(p, 0);
    }

    void openShop(Player p, int category) {
        openShop(p, category, -1);
    }

    /** Opens a shop category; lacking is the index of a missing currency, or -1. */
    void openShop(Player p, int category, int lacking) {
        // The pack flag picks between two layouts: with the pack the title draws purse and prices,
        // without it item slots show them. ShopHolder records category and flag for click
        // handling.
        boolean pack = hasPack(p);
        ShopHolder holder = new ShopHolder(category, pack);
        Inventory inv = Bukkit.createInventory(holder, 36,
                ShopMenu.title(GameMessages.of(p), shopView(p, category, lacking), pack,
                        Messages.polish(p.locale())));
        fillShop(inv, p, category, pack);
        p.openInventory(inv);
    }

    private boolean hasPack(Player p) {
        ResourcePackService packs = plugin.resourcePacks();
        return packs != null && packs.hasPack(p.getUniqueId());
    }

    /** What the resource pack draws in the shop title: purse, prices and team upgrades. */
    ShopMenu.View shopView(Player p, int category, int lacking) {
        // The purse holds the count of each currency, in ShopMenu.CURRENCIES order. Each of the
        // nine cells yields a chip, or null when empty, rated OWNED, LOCKED, AFFORD or SHORT; 12
        // iron against a price of 24 gives SHORT.
        int side = sideOf(p.getUniqueId());
        GameMessages m = GameMessages.of(p);
        int[] purse = new int[ShopMenu.CURRENCIES.size()];
        for (int i = 0; i < purse.length; i++) {
            purse[i] = count(p, ShopMenu.CURRENCIES.get(i));
        }
        List<ShopMenu.Chip> chips = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            ShopCatalog.Entry e = shown(side, ShopCatalog.CATEGORIES.get(category).cell(i));
            if (e == null) {
                chips.add(null);
                continue;
            }
            Offer offer = offer(p, side, e);
            ShopMenu.Price price = offer == Offer.OWNED ? ShopMenu.Price.OWNED
                    : offer == Offer.LOCKED ? ShopMenu.Price.LOCKED
                    : count(p, e.currency()) >= e.price() ? ShopMenu.Price.AFFORD : ShopMenu.Price.SHORT;
            chips.add(new ShopMenu.Chip(ShopMenu.CURRENCIES.indexOf(e.currency()), e.price(), price));
        }
        // Side 0 or out of range gives no team name and zero upgrades instead of an index error.
        boolean valid = side >= 1 && side <= forge.length;
        NamedTextColor color = teamColor(side);
        return new ShopMenu.View(category, valid ? sideName(side, m) : null,
                color == null ? null : TextColor.color(color.value()), purse, chips,
                valid ? forge[side - 1] : 0, valid && sharp[side - 1], valid ? plating[side - 1] : 0,
                lacking);
    }

    private void fillShop(Inventory inv, Player p, int category, boolean pack) {
        // Category buttons fill slots 0 up to the number of categories. The first uses the side's
        // wool, and the selected one is aqua and, without the pack, flagged by the last label
        // argument.
        inv.clear();
        int side = sideOf(p.getUniqueId());
        GameMessages m = GameMessages.of(p);
        for (int i = 0; i < ShopCatalog.CATEGORIES.size(); i++) {
            ShopCatalog.Category c = ShopCatalog.CATEGORIES.get(i);
            String name = m.get("mg_shop_cat_" + c.id());
            ItemStack icon = i == 0 ? new ItemStack(teamBlock(side, "WOOL"))
                    : c.icon() == Material.POTION ? ShopMenu.categoryPotion() : new ItemStack(c.icon());
            inv.setItem(i, ShopMenu.label(icon, name,
                    i == category ? NamedTextColor.AQUA : NamedTextColor.WHITE, List.of(),
                    !pack && i == category));
        }
        for (int k = 0; k < 9; k++) {
            ShopCatalog.Entry e = shown(side, ShopCatalog.CATEGORIES.get(category).cell(k));
            if (e == null) continue;
            // Each offer's item goes in its offer slot. Without the pack a buyable offer gets a
            // price stack in the next slot, whose size is clamped to 1..64, so a price of 96 shows
            // 64 items.
            int slot = ShopCatalog.offerSlot(k);
            ItemStack item = shopItem(p, side, m, e);
            inv.setItem(slot, item);
            if (pack) {
                // With the pack the offer spans three slots; the extra two carry the same tooltip.
                List<String> lore = new ArrayList<>();
                // The tooltip is copied as plain text onto the two blank companion slots, so
                // hovering any of the three shows the same offer.
                for (Component line : item.getItemMeta().lore()) {
                    lore.add(PlainTextComponentSerializer.plainText().serialize(line));
                }
                String name = PlainTextComponentSerializer.plainText().serialize(item.getItemMeta().displayName());
                inv.setItem(slot + 1, ConsoleUi.blank(name, lore));
                inv.setItem(slot + 2, ConsoleUi.blank(name, lore));
            } else if (offer(p, side, e) == Offer.BUY) {
                inv.setItem(slot + 1, ShopMenu.label(
                        new ItemStack(e.currency(), Math.max(1, Math.min(64, e.price()))),
                        m.get("mg_bw_price", e.price(), currencyName(m, e.currency())),
                        count(p, e.currency()) >= e.price() ? NamedTextColor.GREEN : NamedTextColor.RED,
                        List.of(), false));
            }
        }
        // Slot 8 is the close button, and handleInventoryClick treats it that way.
        inv.setItem(8, pack ? ConsoleUi.blank(m.get("mg_shop_close"), List.of())
                : ShopMenu.label(new ItemStack(Material.BARRIER), m.get("mg_shop_close"),
                NamedTextColor.RED, List.of(), false));
    }

    /** For a team upgrade ladder, the next step after the side's current level. */
    private ShopCatalog.Entry shown(int side, ShopCatalog.Entry e) {
        // Entries outside the forge and protection ladders pass through ShopCatalog.next with
        // level 0; a side out of range returns the entry unchanged.
        if (e == null || side < 1 || side > forge.length) return e;
        return ShopCatalog.next(e, switch (e.kind()) {
            case FORGE -> forge[side - 1];
            case PROTECTION -> plating[side - 1];
            default -> 0;
        });
    }

    @Override
    boolean handleInventoryClick(org.bukkit.event.inventory.InventoryClickEvent e) {
        // Returns false only when the top inventory is not a shop. Every other click is cancelled,
        // so nothing can be taken out of the shop.
        if (!(e.getView().getTopInventory().getHolder() instanceof ShopHolder holder)) return false;
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player p)) return true;
        // Clicks in the player's own inventory do nothing.
        if (e.getClickedInventory() != e.getView().getTopInventory()) return true;
        int slot = e.getSlot();
        if (slot == 8) { // close
            // Closing and reopening are put off a tick, because inventory changes made inside a
            // click event are deferred by the server.
            org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> p.closeInventory());
            return true;
        }
        if (slot < ShopCatalog.CATEGORIES.size()) { // categories
            // Clicking the selected category does nothing; another category reopens the shop on
            // it.
            if (slot != holder.category) {
                p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.4f);
                Bukkit.getScheduler().runTask(plugin, () -> openShop(p, slot));
            }
            return true;
        }
        ShopCatalog.Entry entry = shown(sideOf(p.getUniqueId()),
                ShopCatalog.at(holder.category, slot));
        if (entry == null) return true;
        // The clicked slot is normalised to its offer's first slot, so clicks on a price or blank
        // companion slot flash the offer itself.
        int item = ShopCatalog.offerSlot(ShopCatalog.offerIndex(slot));
        Deal deal = buy(p, entry);
        Inventory top = e.getView().getTopInventory();
        if (holder.pack) {
            // The missing currency becomes its index in ShopMenu.CURRENCIES, or -1 when nothing
            // was short.
            int lacking = deal.missing() == null ? -1
                    : ShopMenu.CURRENCIES.indexOf(deal.missing());
            // With the pack the title shows the purse, so the shop is reopened to redraw it.
            Bukkit.getScheduler().runTask(plugin, () -> {
                // The reopen happens only if the player still has this very shop open. The flash
                // then targets the new inventory and its fresh holder, since the old holder's
                // token no longer matters.
                if (p.isOnline() && p.getOpenInventory().getTopInventory() == top) {
                    openShop(p, holder.category, lacking);
                    if (p.getOpenInventory().getTopInventory()
                            .getHolder() instanceof ShopHolder fresh) {
                        flashDeal(p.getOpenInventory().getTopInventory(),
                                fresh, p, item, deal);
                    }
                }
            });
            return true;
        }
        // Without the pack the same inventory is refilled in place, which shows the new purse
        // before the flash.
        fillShop(top, p, holder.category, false);
        flashDeal(top, holder, p, item, deal);
        return true;
    }

    /** How a purchase went; on a shortage, the missing currency and how much of it. */
    record Deal(boolean bought, org.bukkit.Material missing, int lack) {
        /**
         * A completed purchase: nothing missing.
         */
        static final Deal BOUGHT = new Deal(true, null, 0);
        /**
         * A refusal for an owned or locked offer: no currency is missing.
         */
        static final Deal REFUSED = new Deal(false, null, 0);
    }

    /**
     * Briefly marks the clicked offer green or red, and on a shortage shows the missing
     * amount beside it, then restores the shop. A token drops stale restores after a
     * newer click or when the shop was closed.
     */
    private void flashDeal(Inventory top, ShopHolder holder, Player p, int slot, Deal deal) {
        // Each flash takes a new token, and every scheduled step checks it together with the open
        // inventory. Any later click on the same holder therefore cancels the older restores.
        int token = ++holder.flash;
        Runnable mark = () -> top.setItem(slot, ShopMenu.label(new ItemStack(
                        deal.bought() ? Material.LIME_STAINED_GLASS_PANE
                                : Material.RED_STAINED_GLASS_PANE),
                deal.bought() ? "✔" : "✖",
                deal.bought() ? NamedTextColor.GREEN : NamedTextColor.RED, List.of(), false));
        mark.run();
        boolean lacking = deal.missing() != null;
        Runnable red = () -> {
            // With the pack the shortage already shows in the title, so no red pane is drawn.
            if (!lacking || holder.pack) return;
            GameMessages m = GameMessages.of(p);
            // The red pane's stack size is the shortfall, clamped 1..64.
            top.setItem(slot + 1, ShopMenu.label(new ItemStack(Material.RED_STAINED_GLASS_PANE,
                            Math.max(1, Math.min(64, deal.lack()))),
                    m.get("mg_bw_cant_afford", deal.lack(),
                            currencyName(m, deal.missing())),
                    NamedTextColor.RED, List.of(), false));
        };
        red.run();
        java.util.function.BooleanSupplier open = () -> holder.flash == token
                && p.getOpenInventory().getTopInventory() == top;
        // Timeline for a shortage without the pack: at tick 0 a cross and the shortage pane, at 5
        // a refill with only the cross, at 7 the shortage again, and the full restore at 12.
        if (lacking && !holder.pack) {
            // The shortage blinks: cleared at 5 ticks, shown again at 7.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!open.getAsBoolean()) return;
                fillShop(top, p, holder.category, false);
                mark.run();
            }, BLINK_TICKS);
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (open.getAsBoolean()) red.run();
            }, 7L);
        }
        // The final restore: at tick 12 after a shortage, otherwise at FLASH_TICKS. With the pack
        // and a shortage the shop is reopened instead, so the title drops it.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!open.getAsBoolean()) return;
            if (holder.pack && lacking) {
                // Reopened so the title drops the shortage.
                openShop(p, holder.category);
            } else {
                fillShop(top, p, holder.category, holder.pack);
            }
        }, lacking ? 12L : FLASH_TICKS);
    }

    private enum Offer { BUY, OWNED, LOCKED }

    /** A ladder step is owned up to the current level, buyable next, locked beyond. */
    private static Offer ladder(int level, int have) {
        // With have 1: level 1 is OWNED, level 2 BUY, level 3 LOCKED.
        return level <= have ? Offer.OWNED : level > have + 1 ? Offer.LOCKED : Offer.BUY;
    }

    /** Upgrades bought once for the whole team. */
    private static boolean teamUpgrade(ShopCatalog.Kind kind) {
        // shopItem passes the OWNED state of these kinds into the last argument of ShopMenu.label.
        return kind == ShopCatalog.Kind.FORGE || kind == ShopCatalog.Kind.SHARPNESS
                || kind == ShopCatalog.Kind.PROTECTION;
    }

    /** Whether the player can buy the entry, already owns it or must buy the level before. */
    private Offer offer(Player p, int side, ShopCatalog.Entry entry) {
        return switch (entry.kind()) {
            case FORGE -> ladder(entry.level(), forge[side - 1]);
            case PROTECTION -> ladder(entry.level(), plating[side - 1]);
            // Armour counts as owned when the bought tier is at or above the entry's level. Lower
            // tiers show as owned after a higher one, and higher tiers stay buyable without a
            // ladder lock.
            case ARMOR -> armorTier.getOrDefault(p.getUniqueId(), 0) >= entry.level()
                    ? Offer.OWNED : Offer.BUY;
            case SHEARS -> shears.contains(p.getUniqueId()) ? Offer.OWNED : Offer.BUY;
            case SHARPNESS -> sharp[side - 1] ? Offer.OWNED : Offer.BUY;
            // Blocks, tools and other consumables can always be bought again.
            default -> Offer.BUY;
        };
    }

    private ItemStack shopItem(Player p, int side, GameMessages m, ShopCatalog.Entry entry) {
        // The tooltip is the description line when a message exists for it, then one status line:
        // owned, locked, or the price, green when affordable and red when not.
        org.bukkit.inventory.ItemStack stack = make(entry, side);
        java.util.List<Component> lore = new java.util.ArrayList<>();
        if (m.has("mg_shop_" + entry.id() + "_d")) {
            lore.add(ShopMenu.line(m.get("mg_shop_" + entry.id() + "_d"), NamedTextColor.GRAY));
        }
        Offer offer = offer(p, side, entry);
        if (offer == Offer.OWNED) {
            lore.add(ShopMenu.line(m.get("mg_shop_owned"), NamedTextColor.GREEN));
        } else if (offer == Offer.LOCKED) {
            lore.add(ShopMenu.line(m.get("mg_shop_locked"), NamedTextColor.DARK_GRAY));
        } else {
            lore.add(ShopMenu.line(m.get("mg_bw_price", entry.price(),
                            currencyName(m, entry.currency())),
                    count(p, entry.currency()) >= entry.price() ? NamedTextColor.GREEN : NamedTextColor.RED));
        }
        // Amounts above 1 are appended to the name, for example "×16".
        String name = m.get("mg_shop_" + entry.id()) + (entry.amount() > 1 ? " ×" + entry.amount() : "");
        // Ladder upgrades show their level as the stack size.
        if (entry.kind() == ShopCatalog.Kind.FORGE || entry.kind() == ShopCatalog.Kind.PROTECTION) {
            // A forge level III entry is shown as a stack of three.
            stack.setAmount(entry.level());
        }
        return ShopMenu.label(stack, name, offer == Offer.LOCKED
                        ? NamedTextColor.GRAY : NamedTextColor.WHITE, lore,
                offer == Offer.OWNED && teamUpgrade(entry.kind()));
    }

    /** The item an entry gives, in the side's colors where it applies. */
    private org.bukkit.inventory.ItemStack make(ShopCatalog.Entry entry, int side) {
        // Team blocks take the side's colour, with the entry's extra as the material suffix.
        // Potions are built from extra, and enchanted entries get extra as their enchantment spec.
        org.bukkit.inventory.ItemStack stack = switch (entry.kind()) {
            case TEAM_BLOCK -> new org.bukkit.inventory.ItemStack(
                    teamBlock(side, entry.extra()), entry.amount());
            case POTION -> ShopMenu.potion(entry.extra());
            default -> new org.bukkit.inventory.ItemStack(entry.material(), entry.amount());
        };
        if (entry.kind() == ShopCatalog.Kind.ENCHANTED) {
            ShopMenu.enchant(stack, entry.extra());
        }
        // Bought tools and weapons never wear out.
        if (stack.getType().getMaxDurability() > 0) Kits.unbreakable(stack);
        return stack;
    }

    private static int count(Player p, Material currency) {
        // Sums the stack amounts of the currency over the whole player inventory, armour and
        // off-hand slots included.
        int have = 0;
        for (org.bukkit.inventory.ItemStack it : p.getInventory().getContents()) {
            if (it != null && it.getType() == currency) have += it.getAmount();
        }
        return have;
    }

    /** An action-bar note, if any, with a sound. */
    private static void notice(Player p, String text, NamedTextColor color,
                               Sound sound, float pitch) {
        if (text != null) p.sendActionBar(Component.text(text, color));
        p.playSound(p.getLocation(), sound, 0.6f, pitch);
    }

    /** Buys the entry: checks the offer and the currency, takes the price and hands out the goods. */
    Deal buy(Player p, ShopCatalog.Entry entry) {
        // The offer check runs before any currency is counted, so an owned or locked entry is
        // refused without a charge.
        org.bukkit.inventory.PlayerInventory inv = p.getInventory();
        UUID id = p.getUniqueId();
        int side = sideOf(id);
        GameMessages m = GameMessages.of(p);
        // Refused before any currency is taken.
        Offer offer = offer(p, side, entry);
        if (offer != Offer.BUY) {
            notice(p, m.get(offer == Offer.OWNED ? "mg_shop_have" : "mg_shop_locked"),
                    NamedTextColor.RED, SHOP_NO, 0.7f);
            return Deal.REFUSED;
        }
        int have = count(p, entry.currency());
        if (have < entry.price()) {
            notice(p, m.get("mg_bw_cant_afford", entry.price() - have,
                            currencyName(m, entry.currency())),
                    NamedTextColor.RED, SHOP_NO, 0.7f);
            // The shortage is reported as an amount: a price of 24 with 10 held gives a lack of
            // 14.
            return new Deal(false, entry.currency(), entry.price() - have);
        }

        // Runs only after the full price was counted, so removeItem takes the whole price, spread
        // over as many stacks as needed.
        inv.removeItem(new org.bukkit.inventory.ItemStack(entry.currency(), entry.price()));
        switch (entry.kind()) {
            case FORGE -> {
                // The level is set straight from the entry, which the ladder only lets be one
                // above the current level. The marker and its effect follow.
                forge[side - 1] = entry.level();
                teamUpgraded(side, "mg_bw_forge_up", entry.level());
                MatchFx.Marker marker = forgeMarkers[side - 1];
                if (marker != null) {
                    marker.level(entry.level());
                    fx.forgeUp(marker.at(), entry.level());
                }
            }
            case PROTECTION -> {
                plating[side - 1] = entry.level();
                teamUpgraded(side, "mg_bw_protect_up", entry.level());
            }
            case ARMOR -> {
                // The tier is stored before applyArmorTier so the same tier is given again with
                // every respawn kit.
                armorTier.put(id, entry.level());
                applyArmorTier(p);
            }
            case SHEARS -> {
                shears.add(id);
                give(p, make(entry, side));
            }
            case SHARPNESS -> {
                sharp[side - 1] = true;
                teamUpgraded(side, "mg_bw_sharp_up", entry.level());
            }
            default -> {
                // A bought sword replaces the wooden one.
                if (entry.material().name().endsWith("_SWORD")) {
                    // Every wooden sword is removed before the new sword is given.
                    inv.remove(Material.WOODEN_SWORD);
                }
                give(p, make(entry, side));
            }
        }
        // Runs after the goods are handed out, so a new sword or armour piece gets the team's
        // enchantments at once.
        applyUpgrades(p, side);
        if (plugin.skins() != null) {
            plugin.skins().dress(p);
        }
        notice(p, null, NamedTextColor.GREEN, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.4f);
        // The nearest mannequin keeper swings its arm as confirmation.
        keeperSwings(p);
        return Deal.BOUGHT;
    }

    /** Applies a team upgrade to the side's players and announces it to all of them. */
    private void teamUpgraded(int side, String key, int level) {
        // Offline members are skipped. Online ones who are not playing still get the title and
        // sound, and receive the enchantments later through giveKit.
        for (UUID id : teams.get(side - 1)) {
            Player mate = Bukkit.getPlayer(id);
            if (mate == null) continue;
            // Players waiting to respawn get the upgrade with their kit.
            if (playing(mate)) {
                applyUpgrades(mate, side);
            }
            mate.showTitle(net.kyori.adventure.title.Title.title(Component.empty(),
                    Component.text(GameMessages.of(mate).get(key,
                            GeneratorSchedule.roman(level)), NamedTextColor.GOLD),
                    net.kyori.adventure.title.Title.Times.times(java.time.Duration.ofMillis(200),
                            java.time.Duration.ofSeconds(2), java.time.Duration.ofMillis(400))));
            mate.playSound(mate.getLocation(), Sound.BLOCK_ANVIL_USE, 0.5f, 1.3f);
        }
    }

    /** Gives the item; what does not fit is dropped at the player's feet. */
    private void give(Player p, org.bukkit.inventory.ItemStack stack) {
        // addItem returns what did not fit; each leftover stack is dropped at the player's
        // location.
        p.getInventory().addItem(stack).values().forEach(
                rest -> p.getWorld().dropItem(p.getLocation(), rest));
    }

    private static Material teamBlock(int side, String suffix) {
        // Colours come from ArenaBuilder.bwColor, using the same side numbering as the bases.
        return ArenaBuilder.bwColor(side, suffix);
    }

    private static String currencyName(GameMessages m, Material currency) {
        // Any currency other than iron, gold or diamond is named as emerald.
        return switch (currency) {
            case IRON_INGOT -> m.get("mg_bw_iron");
            case GOLD_INGOT -> m.get("mg_bw_gold");
            case DIAMOND -> m.get("mg_bw_diamond");
            default -> m.get("mg_bw_emerald");
        };
    }

    // == Resources ==
    /** Forge level per side. */
    private final int[] forge = new int[4];
    /** Whether each side bought sharpness. */
    private final boolean[] sharp = new boolean[4];
    /** Protection level per side. */
    private final int[] plating = new int[4];
    /** Running egg bridge tasks. */
    private final Set<BukkitTask> bridges = new HashSet<>();

    /** Base generator meters per side: iron, gold and emerald. */
    private final GeneratorSchedule.Meter[][] baseMeters = new GeneratorSchedule.Meter[4][3];
    /** Field generator meters. */
    private GeneratorSchedule.Meter diamondMeter = new GeneratorSchedule.Meter();
    /**
     * Replaced by a fresh meter in resetGenerators, as is diamondMeter.
     */
    private GeneratorSchedule.Meter emeraldMeter = new GeneratorSchedule.Meter();
    /** The last announced field tiers. */
    private int diamondTier = 1, emeraldTier = 1;

    /** Match seconds at which beds vanish and sudden death starts; -1 when off. */
    private int bedsGoneAt;
    /**
     * Sudden-death start in match seconds, or -1 when it is off by config or because the finale
     * twist replaces it.
     */
    private int suddenDeathAt;
    /**
     * Set once expireBeds has run, so neither the bed timer nor sudden death removes the beds a
     * second time.
     */
    private boolean bedsGone;

    /** How far from the middle an eliminated watcher may roam. */
    static final double WATCH_RADIUS = 150;

    /**
     * Resets the clock and the timeline for a round. Configured minutes become seconds, so 15
     * becomes 900, and a value of 0 or less turns the event off (-1).
     */
    private void resetGenerators() {
        ticks = 0;
        bedsGone = false;
        int beds = plugin.getConfig().getInt("minigames.bedwars-beds-gone-minutes", BedWarsState.BEDS_GONE_MINUTES);
        int sudden = plugin.getConfig().getInt("minigames.bedwars-sudden-death-minutes", BedWarsState.SUDDEN_DEATH_MINUTES);
        bedsGoneAt = beds > 0 ? beds * 60 : -1;
        // With the finale twist on there is no sudden death.
        boolean finale = BedWarsTwists.Settings.from(plugin.getConfig()
                .getConfigurationSection("minigames.bedwars-twists")).finale()
                && rule("finale", 1) == 1;
        // Sudden death is off when the config disables it or when the finale twist is on in both
        // the config and the match rules.
        suddenDeathAt = sudden > 0 && !finale ? sudden * 60 : -1;
        java.util.Arrays.fill(forge, 0);
        for (GeneratorSchedule.Meter[] row : baseMeters) {
            // Every base gets fresh iron, gold and emerald meters, for all four bases whatever the
            // team count.
            for (int i = 0; i < row.length; i++) row[i] = new GeneratorSchedule.Meter();
        }
        diamondMeter = new GeneratorSchedule.Meter();
        emeraldMeter = new GeneratorSchedule.Meter();
        // Tiers start at 1, so the first tier change in tickGenerators is announced.
        diamondTier = 1;
        emeraldTier = 1;
    }

    @Override
    protected void onLive() {
        // The tape and the final kill are forgotten, so a replay never shows an earlier round.
        tape.clear();
        finalBlow = null;
        finalKiller = null;
        endCinema = null;
        startTaping(tape, this::players);
        // Runs again at go-live, after the one in resetArena, so the clock and meters start at
        // zero when play starts rather than when the round was set up.
        resetGenerators();
        generators = Bukkit.getScheduler().runTaskTimer(plugin, this::tickGenerators, 1L, 1L);
    }

    @Override
    protected void onRoundOver() {
        stopTasks();
    }

    /** Seconds since the match went live. */
    long seconds() {
        // Integer division: 39 ticks is second 1.
        return ticks / 20;
    }

    /** When the beds vanish, in match seconds; -1 when off. */
    int bedsGoneAt() {
        return bedsGoneAt;
    }

    /** When sudden death begins, in match seconds; -1 when off. */
    int suddenDeathAt() {
        return suddenDeathAt;
    }

    /** Moves the match clock forward; the generators only catch up on the next ticks. */
    void skipTo(long second) {
        // One tick before the target: the next tickGenerators increments to second × 20, passes
        // the % 20 check and runs matchClock for exactly that second, so skipTo(600) sets 11999
        // and the clock runs at 12000.
        ticks = (int) (second * 20L - 1);
    }

    int forgeLevel(int side) {
        return forge[side - 1];
    }

    /** Runs every tick: the match clock once a second, then the generators. */
    private void tickGenerators() {
        // The clock only moves while live, so countdown and round-over time never count.
        if (phase != Phase.LIVE) return;
        ticks++;
        long second = ticks / 20;
        if (ticks % 20 == 0) {
            matchClock(second);
            // The match clock runs before the generators. It may end the match, and then no more
            // resources drop on that tick.
            if (phase != Phase.LIVE) return; // the match ended on the clock
        }
        for (int side = 1; side <= teams.size(); side++) {
            int level = forge[side - 1];
            Location at = onDeck(side, 13, 0, DROP_UP, 0);
            GeneratorSchedule.Meter[] m = baseMeters[side - 1];
            // A per-side multiplier from the twists, 1 without them.
            double boost = twists == null ? 1.0 : twists.boost(side);
            pour(m[0], GeneratorSchedule.Resource.IRON, level, boost,
                    at, Material.IRON_INGOT);
            pour(m[1], GeneratorSchedule.Resource.GOLD, level, boost,
                    at, Material.GOLD_INGOT);
            // Base emeralds from forge level III.
            if (level >= 3) {
                pour(m[2], GeneratorSchedule.Resource.EMERALD, level, boost,
                        at, Material.EMERALD);
            }
        }
        int dTier = GeneratorSchedule.tier(GeneratorSchedule.Resource.DIAMOND, second);
        if (dTier != diamondTier) {
            diamondTier = dTier;
            announceTier("mg_bw_diamonds", dTier, NamedTextColor.AQUA);
        }
        // The diamond meter fills at the tier's per-minute rate times tempo. When it fills, all
        // four diamond points drop one item each, each point checking its own cap.
        if (diamondMeter.advance(GeneratorSchedule.fieldPerMinute(
                GeneratorSchedule.Resource.DIAMOND, dTier) * tempo)) {
            diamondMeter.take();
            int cap = GeneratorSchedule.fieldCap(GeneratorSchedule.Resource.DIAMOND, dTier);
            for (int k = 0; k < 4; k++) {
                BedWarsLayout.Frame f = map.layout.diamond(k);
                dropAt(new Location(world, ox + f.cx() + 0.5, oy + map.layout.diamondY + DROP_UP,
                        oz + f.cz() + 0.5), Material.DIAMOND, cap);
            }
        }
        int eTier = GeneratorSchedule.tier(GeneratorSchedule.Resource.EMERALD, second);
        if (eTier != emeraldTier) {
            emeraldTier = eTier;
            announceTier("mg_bw_emeralds", eTier, NamedTextColor.GREEN);
        }
        // The emerald meter works the same way, with a single drop point at the centre.
        if (emeraldMeter.advance(GeneratorSchedule.fieldPerMinute(
                GeneratorSchedule.Resource.EMERALD, eTier) * tempo)) {
            emeraldMeter.take();
            dropAt(new Location(world, ox + 0.5, oy + map.layout.coreY + DROP_UP, oz + 0.5),
                    Material.EMERALD,
                    GeneratorSchedule.fieldCap(GeneratorSchedule.Resource.EMERALD, eTier));
        }
    }

    /** The match timeline: a warning a minute ahead, beds vanishing, then sudden death. */
    private void matchClock(long second) {
        // The twists see every second first and may end the match, so the phase is checked before
        // anything else runs.
        if (twists != null) {
            twists.second(second);
            if (phase != Phase.LIVE) return;
        }
        // A one-minute warning, only when the event is more than 60 seconds in; at bedsGoneAt 60
        // or less no warning is given.
        if (bedsGoneAt > 60 && second == bedsGoneAt - 60) {
            announce("mg_bw_beds_soon", null, NamedTextColor.YELLOW, Sound.BLOCK_NOTE_BLOCK_BELL);
        }
        // When bedsGoneAt is -1 no match second ever equals it, so a disabled timer never fires.
        if (second == bedsGoneAt && !bedsGone) expireBeds();
        if (phase != Phase.LIVE) return;
        if (suddenDeathAt >= 0) {
            if (suddenDeathAt > 60 && second == suddenDeathAt - 60) {
                announce("mg_bw_sudden_soon", null, NamedTextColor.YELLOW,
                        Sound.BLOCK_NOTE_BLOCK_BELL);
            }
            // At the start second, beds still standing are removed, an announcement plays and
            // playing players get an endless, particle-free GLOWING effect.
            if (second == suddenDeathAt) {
                // Sudden death also removes any beds still standing.
                if (!bedsGone) expireBeds();
                if (phase != Phase.LIVE) return;
                announce("mg_bw_sudden", "mg_bw_sudden_sub", NamedTextColor.RED,
                        Sound.ENTITY_ENDER_DRAGON_GROWL);
                for (Player p : players()) {
                    if (playing(p)) p.addPotionEffect(new PotionEffect(
                            PotionEffectType.GLOWING, -1, 0, false, false, false));
                }
            }
            // From then on, each second hits at the damage BedWarsState gives for the seconds
            // elapsed since the start; a pulse happens only when that damage is positive.
            double damage = BedWarsState.suddenDeathDamage(second - suddenDeathAt);
            if (damage > 0) suddenDeathPulse(damage);
        }
    }

    private void announce(String key, String subKey, NamedTextColor color, Sound sound) {
        for (Player p : players()) {
            GameMessages m = GameMessages.of(p);
            Component main = Component.text(m.get(key), color);
            // Without a sub key the text is shown as the subtitle under an empty title; with one,
            // it becomes the title and the sub key's text goes beneath. Both stay 3 s.
            p.showTitle(subKey == null
                    ? net.kyori.adventure.title.Title.title(Component.empty(), main,
                    net.kyori.adventure.title.Title.Times.times(java.time.Duration.ofMillis(200),
                            java.time.Duration.ofSeconds(3), java.time.Duration.ofMillis(400)))
                    : net.kyori.adventure.title.Title.title(main,
                    Component.text(m.get(subKey)),
                    net.kyori.adventure.title.Title.Times.times(java.time.Duration.ofMillis(200),
                            java.time.Duration.ofSeconds(3), java.time.Duration.ofMillis(400))));
            p.playSound(p.getLocation(), sound, 0.6f, 1.0f);
        }
    }

    /** Removes every bed: no more respawns from here on. */
    private void expireBeds() {
        // Effects play only for beds the state still counts as standing. Then every side's two bed
        // blocks are cleared without physics.
        for (int side = 1; side <= teams.size(); side++) {
            if (fx != null && state.bedAlive(side)) fx.bedDestroyed(bedCenter(side), side);
        }
        for (int side = 1; side <= teams.size(); side++) {
            for (boolean head : new boolean[]{false, true}) {
                world.getBlockAt(map.layout.bedX(ox, side, head), oy + 1,
                        map.layout.bedZ(oz, side, head)).setType(Material.AIR, false);
            }
        }
        // The state records the expiry before the announcement and the checkWin call that follow
        // it.
        state.bedsExpired();
        bedsGone = true;
        announce("mg_bw_beds_gone", "mg_bw_beds_gone_sub", NamedTextColor.RED,
                Sound.ENTITY_WITHER_SPAWN);
        checkWin();
    }

    /**
     * One sudden death hit on every playing player, absorption first. If the hit would
     * kill everyone, the strongest side is spared so the match still has a winner.
     */
    private void suddenDeathPulse(double damage) {
        // Alive players are collected first, so damage dealt during the loop does not change who
        // gets hit.
        List<Player> alive = new ArrayList<>();
        for (Player p : players()) {
            if (playing(p)) alive.add(p);
        }
        boolean anyone = false;
        for (Player p : alive) {
            // True if any playing player would survive the hit. Otherwise spared picks the
            // strongest side; when someone survives spared is 0, which matches no side.
            anyone |= p.getHealth() + p.getAbsorptionAmount() > damage;
        }
        int spared = anyone ? 0 : strongestSide(alive);
        for (Player p : alive) {
            // Checked per player, because a fatal hit may end the match mid-loop.
            if (phase != Phase.LIVE) return; // a death may have ended the match
            if (sideOf(p.getUniqueId()) == spared) continue;
            double shield = p.getAbsorptionAmount();
            double left = damage - shield;
            // Absorption soaks the hit first. With health 10, absorption 4 and damage 6,
            // absorption drops to 0 and health to 8; damage 15 leaves 11 ≥ 10 and is fatal.
            if (left >= p.getHealth()) {
                onFatal(p);
            } else {
                p.setAbsorptionAmount(Math.max(0.0, shield - damage));
                if (left > 0) p.setHealth(p.getHealth() - left);
                p.playHurtAnimation(0);
                p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_HURT, 0.8f, 0.8f);
            }
        }
    }

    /** The side with the most health left, ties broken by kills. */
    private int strongestSide(List<Player> alive) {
        // Sums health plus absorption over each side's alive players; sides with none alive are
        // skipped. Ties go to the higher kill total over the whole roster, and a full tie keeps
        // the lower side, since the comparison is strict.
        int best = 0;
        double bestHealth = -1;
        int bestKills = -1;
        for (int side = 1; side <= teams.size(); side++) {
            double health = 0;
            int kills = 0;
            boolean any = false;
            for (Player p : alive) {
                if (sideOf(p.getUniqueId()) != side) continue;
                any = true;
                health += p.getHealth() + p.getAbsorptionAmount();
            }
            if (!any) continue;
            for (UUID id : teams.get(side - 1)) kills += stats.kills(id);
            if (health > bestHealth
                    || health == bestHealth && kills > bestKills) {
                best = side;
                bestHealth = health;
                bestKills = kills;
            }
        }
        // Returns 0 when the list is empty.
        return best;
    }

    /** Advances a base generator; a full pile holds the drop until there is room. */
    private void pour(GeneratorSchedule.Meter meter, GeneratorSchedule.Resource resource,
                      int level, double boost, Location at, Material material) {
        // Emeralds are not scaled by team size.
        double crew = resource == GeneratorSchedule.Resource.EMERALD ? 1.0 : teamFactor;
        // Rate per minute = base rate × twist boost × team factor × tempo; emeralds use a factor
        // of 1.
        if (!meter.advance(GeneratorSchedule.basePerMinute(resource, level) * boost * crew * tempo)) {
            return;
        }
        // The cap scales the same way and is rounded: a base cap of 32 with factor 1.5 gives 48. A
        // refused drop holds the meter; a successful one takes from it.
        if (dropAt(at, material, (int) Math.round(
                GeneratorSchedule.baseCap(resource, level) * crew))) {
            meter.take();
        } else {
            meter.hold();
        }
    }

    private void announceTier(String key, int tier, NamedTextColor color) {
        for (Player p : players()) {
            p.showTitle(net.kyori.adventure.title.Title.title(Component.empty(),
                    Component.text(GameMessages.of(p).get(key, GeneratorSchedule.roman(tier)), color),
                    net.kyori.adventure.title.Title.Times.times(java.time.Duration.ofMillis(200),
                            java.time.Duration.ofSeconds(2), java.time.Duration.ofMillis(400))));
            // Every participant hears the tier change, watchers included.
            p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.6f, 1.6f);
        }
    }

    /** Drops one item unless the same resource already lies there up to the cap. */
    private boolean dropAt(Location at, Material material, int cap) {
        // Sums the amounts of the same material within 2 blocks each way. With a cap of 4 and 3
        // already lying, one more drops; at 4 the drop is refused and false is returned.
        int lying = 0;
        for (org.bukkit.entity.Entity e : at.getWorld().getNearbyEntities(at, 2.0, 2.0, 2.0)) {
            if (e instanceof org.bukkit.entity.Item it
                    && it.getItemStack().getType() == material) {
                lying += it.getItemStack().getAmount();
            }
        }
        if (lying >= cap) return false;
        org.bukkit.entity.Item item = world.dropItem(at,
                new org.bukkit.inventory.ItemStack(material));
        // A small upward push replaces any spread, so the item stays on the generator.
        item.setVelocity(new org.bukkit.util.Vector(0, 0.05, 0));
        return true;
    }

    // == Blocks ==
    private static boolean isBed(Material m) {
        // Only the four team colours count as beds; beds of other colours are treated as ordinary
        // blocks by handleBreak and handlePlace.
        return m == Material.BLUE_BED || m == Material.RED_BED
                || m == Material.GREEN_BED || m == Material.YELLOW_BED;
    }

    /** The side whose bed the block is part of, or 0. */
    private int bedOwner(Block b) {
        // A block is a bed block only at oy + 1 and at one side's foot or head coordinates; the
        // first matching side in play wins.
        if (b.getY() != oy + 1) return 0;
        for (int side = 1; side <= teams.size(); side++) {
            boolean foot = b.getX() == map.layout.bedX(ox, side, false) && b.getZ() == map.layout.bedZ(oz, side, false);
            boolean head = b.getX() == map.layout.bedX(ox, side, true) && b.getZ() == map.layout.bedZ(oz, side, true);
            if (foot || head) return side;
        }
        return 0;
    }

    @Override
    void handleBreak(org.bukkit.event.block.BlockBreakEvent e) {
        // Beds are removed by hand; otherwise only blocks placed during the match can be broken.
        Block b = e.getBlock();
        // Bed breaks are always cancelled, and the bed is removed by destroyBed instead. Nothing
        // happens outside live play or for a bed block belonging to no side in play.
        if (isBed(b.getType())) {
            e.setCancelled(true);
            int owner = bedOwner(b);
            Player p = e.getPlayer();
            if (phase != Phase.LIVE || owner == 0) return;
            if (owner == sideOf(p.getUniqueId())) {
                p.sendActionBar(Component.text(GameMessages.of(p).get("mg_bw_own_bed"),
                        NamedTextColor.RED));
                return;
            }
            destroyBed(owner, p);
            return;
        }
        // Any other block breaks only when live and placed this match; it is taken out of placed
        // and drops nothing. Everything else is cancelled.
        if (phase == Phase.LIVE && placed.remove(b)) {
            e.setDropItems(false);
            return;
        }
        e.setCancelled(true);
    }

    /** The middle of a side's bed, for effects. */
    private Location bedCenter(int side) {
        // Averages foot and head and centres in the block: foot x 10 and head x 11 give 11.0.
        return new Location(world, (map.layout.bedX(ox, side, false)
                + map.layout.bedX(ox, side, true)) / 2.0 + 0.5,
                oy + 1.3, (map.layout.bedZ(oz, side, false)
                + map.layout.bedZ(oz, side, true)) / 2.0 + 0.5);
    }

    private void destroyBed(int owner, Player breaker) {
        // Both halves are cleared without physics, so the bed leaves no half behind and drops no
        // item.
        for (boolean head : new boolean[]{false, true}) {
            world.getBlockAt(map.layout.bedX(ox, owner, head), oy + 1,
                    map.layout.bedZ(oz, owner, head)).setType(Material.AIR, false);
        }
        if (fx != null) fx.bedDestroyed(bedCenter(owner), owner);
        // The state returns the owners who were waiting to respawn, since they are now out.
        List<UUID> dropped = state.bedDestroyed(owner);
        markAction(breaker.getName());
        // Chat line: red for the owners, the owner's color for everyone else.
        NamedTextColor ownerColor = teamColor(owner);
        for (Player p : players()) {
            GameMessages m = GameMessages.of(p);
            boolean mine = sideOf(p.getUniqueId()) == owner;
            // Players with the resource pack get the pack's variant of the chat line.
            boolean pack = plugin.resourcePacks() != null
                    && plugin.resourcePacks().hasPack(p.getUniqueId());
            p.sendMessage(MatchChat.line(pack, MatchChat.Icon.BED,
                    mine ? MatchChat.RED
                            : ownerColor == null ? MatchChat.GOLD : ownerColor,
                    mine ? MatchChat.bold(m.get("ch_bed_mine"), MatchChat.RED)
                            : MatchChat.fill(m.get("ch_bed"),
                            sidePart(owner, m, true))));
        }
        // The owners and everyone else get different captions.
        List<Player> owners = new ArrayList<>();
        List<Player> others = new ArrayList<>();
        for (Player p : players()) {
            (sideOf(p.getUniqueId()) == owner ? owners : others).add(p);
        }
        // Owners see a red sweep telling them their bed is gone; everyone else sees it in the
        // owner's colour, with different durations (50 against 40).
        TextColor color = TextColor.color(MatchFx.teamColor(owner).asRGB());
        Caption.play(plugin, owners,
                gm -> Caption.sweep(gm.get("mg_bw_your_bed_gone"), Caption.RED, false),
                gm -> Component.text(gm.get("mg_bw_no_respawn_you"), Caption.MUTED), 50, 8);
        Caption.play(plugin, others,
                gm -> Caption.sweep(gm.get("mg_bw_bed_gone_of",
                        gm.get("mg_side" + owner + "_of")), color, false),
                gm -> Component.text(gm.get("mg_bw_no_respawn", sideName(owner, gm)), Caption.MUTED),
                40, 8);
        // Players of that side waiting to respawn are out now.
        for (UUID id : dropped) {
            cancelRespawn(id);
            Player p = Bukkit.getPlayer(id);
            if (p != null) eliminatedSpectator(p);
        }
        // checkWin runs after the waiting players are made spectators, so their elimination
        // counts.
        checkWin();
    }

    /** A player's death: respawn while the bed stands, elimination otherwise. */
    @Override
    protected void onFatal(Player victim) {
        // Ignored unless live and ALIVE, so a second report of the same death, for example from a
        // void fall and damage on the same tick, is not counted twice.
        if (phase != Phase.LIVE) return;
        UUID id = victim.getUniqueId();
        int side = sideOf(id);
        if (state.status(side, id) != BedWarsState.Status.ALIVE) return; // already down
        // The killer is the last attacker within 6000 ms, or null.
        UUID killer = damage.lastAttacker(id, System.currentTimeMillis(), 6000);
        recordDeath(victim);
        boolean returns = state.onDeath(side, id) == BedWarsState.Outcome.RESPAWN;
        // A final kill is kept for the end replay.
        if (!returns) {
            finalBlow = tape.snapshot(id, killer, players());
            finalKiller = killer;
        }
        if (fx != null) {
            // Void falls are shown at a fixed height below the arena.
            Location fallen = abyss != null ? abyss.clone() : victim.getLocation();
            boolean fell = abyss != null || fallen.getY() < oy + VOID_FX_Y;
            if (fell) fallen.setY(oy + VOID_FX_Y);
            fx.playerDown(fallen, side, !returns, fell);
        }
        if (returns) {
            // Until the respawn the player hovers as a spectator 6 blocks above their spawn; an id
            // missing from the roster uses index 0.
            victim.setGameMode(GameMode.SPECTATOR);
            victim.teleport(spawn(side, Math.max(0, teams.get(side - 1).indexOf(id))).add(0, 6, 0));
            int[] left = {RESPAWN_SECONDS};
            respawnAt.put(id, System.currentTimeMillis() + RESPAWN_SECONDS * 1000L);
            // The first run is immediate and then every 20 ticks: runs at 0, 20, 40, 60 and 80
            // show 5 down to 1, and the run at 100 respawns, which is 5 seconds.
            respawns.put(id, Bukkit.getScheduler().runTaskTimer(plugin, () -> {
                if (left[0] <= 0) {
                    respawn(id, side);
                    return;
                }
                Player p = Bukkit.getPlayer(id);
                if (p != null) {
                    p.showTitle(net.kyori.adventure.title.Title.title(
                            Component.text(left[0], NamedTextColor.GOLD),
                            Component.text(GameMessages.of(p).get("mg_bw_respawn")),
                            net.kyori.adventure.title.Title.Times.times(Duration.ZERO, Duration.ofMillis(1100), Duration.ofMillis(150))));
                }
                left[0]--;
            }, 0L, 20L));
        } else {
            eliminatedSpectator(victim);
            checkWin();
        }
    }

    private void respawn(UUID id, int side) {
        // Cancelled first, so the countdown never runs again even if the checks below return
        // early.
        cancelRespawn(id);
        Player p = Bukkit.getPlayer(id);
        if (phase != Phase.LIVE || p == null) return;
        p.clearTitle();
        // The state refuses when the bed fell during the countdown, and the player is then out.
        if (!state.onRespawn(side, id)) {
            // The bed was lost during the countdown.
            eliminatedSpectator(p);
            checkWin();
            return;
        }
        readyPlayer(p);
        Location home = spawn(side, Math.max(0, teams.get(side - 1).indexOf(id)));
        p.teleport(home);
        kit(p, side);
        // 60 ticks is three seconds without damage.
        p.setNoDamageTicks(60); // brief spawn protection
        if (fx != null) fx.playerBack(home, side);
    }

    private void cancelRespawn(UUID id) {
        respawnAt.remove(id);
        BukkitTask t = respawns.remove(id);
        if (t != null) {
            t.cancel();
        }
    }

    /** An eliminated player watches from the middle as a spectator. */
    private void eliminatedSpectator(Player p) {
        // The inventory is emptied so a watcher carries nothing, and the caption is stopped before
        // the elimination title.
        manager.markOut(p.getUniqueId());
        Caption.stop(p);
        p.getInventory().clear();
        p.setGameMode(GameMode.SPECTATOR);
        p.teleport(middle());
        GameMessages m = GameMessages.of(p);
        p.showTitle(net.kyori.adventure.title.Title.title(
                Component.text(m.get("mg_bw_eliminated"), NamedTextColor.RED),
                Component.text(m.get("mg_bw_eliminated_sub")), net.kyori.adventure.title.Title.Times.times(
                        Duration.ZERO, Duration.ofSeconds(3), Duration.ofMillis(500))));
    }

    private void checkWin() {
        // Eliminations are shown before any point is given, so the last side out still gets its
        // effect.
        noticeOut();
        int winner = state.winner();
        if (winner != 0) {
            pointFor(winner);
        }
    }

    /** Shows each newly eliminated side once; a caption only while two or more sides remain. */
    private void noticeOut() {
        for (int side = 1; side <= teams.size(); side++) {
            // outShown keeps repeated checkWin calls from showing a side twice; resetArena clears
            // it.
            if (outShown[side - 1] || !state.eliminated(side)) continue;
            outShown[side - 1] = true;
            BedWarsLayout.Frame f = map.layout.base(side);
            if (fx != null) {
                // The effect appears at frame cell (2, 0) of the fallen side's base.
                fx.teamOut(new Location(world, ox + f.x(2, 0) + 0.5, oy + 1.05,
                        oz + f.z(2, 0) + 0.5), side);
            }
            int left = 0;
            for (int s = 1; s <= teams.size(); s++) {
                if (!state.eliminated(s)) left++;
            }
            // The caption appears only while two or more sides remain, so the final elimination
            // leaves the screen to the winners caption.
            if (left >= 2) {
                // Copied into locals that do not change, for the lambdas.
                int out = side;
                int remaining = left;
                Caption.play(plugin, players(),
                        m -> Caption.sweep(m.get("mg_bw_team_out", sideName(out, m)),
                                TextColor.color(MatchFx.teamColor(out).asRGB()), false),
                        m -> Component.text(m.get("mg_bw_teams_left", remaining)), 50, 8);
            }
        }
    }

    @Override
    protected void onRoundWon(int side, boolean matchOver) {
        // The replay is only prepared for the match's last round.
        endCinema = matchOver ? prepareEnd(side) : null;
        // When no replay could be prepared, or the match goes on, the celebration runs now;
        // otherwise playFinisher runs it inside the cinematic.
        if (endCinema == null) celebrate(side);
    }

    private void celebrate(int side) {
        celebrate(side, null);
    }

    /** Victory effects at the winners' positions, or at the given ones, and the winners caption. */
    private void celebrate(int side, List<Location> at) {
        // Names cover every online roster member, eliminated ones included. Positions come from
        // playing members, unless a list of positions is given, which playFinisher does with
        // positions captured when the replay was prepared.
        List<Location> winners = new java.util.ArrayList<>();
        List<String> names = new java.util.ArrayList<>();
        for (UUID id : teams.get(side - 1)) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) {
                names.add(p.getName());
                if (at == null && playing(p)) winners.add(p.getLocation());
            }
        }
        if (at != null) winners.addAll(at);
        if (fx != null) fx.victory(winners, side);
        Caption.play(plugin, players(),
                m -> Caption.type(m.get("mg_winners", sideName(side, m)),
                        TextColor.color(MatchFx.teamColor(side).asRGB()),
                        true, Caption.exact(plugin)),
                m -> Component.text(String.join(" \u00b7 ", names)),
                56, 10);
        ShowKit.sound(players(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1, 1);
    }

    /**
     * Prepares the end replay of the final kill, only when the winners scored it and a
     * clear camera shot exists; null means a plain celebration.
     */
    private EndCinema prepareEnd(int side) {
        // No replay unless the last final kill had a killer on the winning side and the config's
        // replay switch is on.
        if (finalBlow == null || finalKiller == null || sideOf(finalKiller) != side
                || !plugin.getConfig().getBoolean("minigames.bedwars-replay", true)) return null;
        try {
            int fromEnd = ReplayTape.lastHurtFromEnd(finalBlow, finalBlow.victim());
            List<ReplayTape.Frame> v = finalBlow.frames().get(finalBlow.victim());
            // The victim needs a last hurt and at least 14 frames before it: with 40 frames and
            // fromEnd 20 there are 19, which is enough.
            if (fromEnd < 0 || v == null || v.size() - 1 - fromEnd < 14) return null;
            DuelsReplay.Timing timing = DuelsReplay.Timing.fall(fromEnd);
            DuelsReplay.Plan plan = DuelsReplay.plan(finalBlow, DuelsReplay.body(world), timing);
            if (plan == null) return null;
            // The replay needs an unobstructed camera shot; without one there is no replay.
            Cinematic.Shot camera = CameraClear.firstClear(world,
                    replayShot(plan, timing), CameraClear.ALL);
            if (camera == null) return null;
            List<Location> feet = new java.util.ArrayList<>();
            for (UUID id : teams.get(side - 1)) {
                Player p = Bukkit.getPlayer(id);
                if (p != null && playing(p)) feet.add(p.getLocation());
            }
            // With no winner still playing there is no one to frame, so the plain celebration is
            // used.
            if (feet.isEmpty()) return null;
            Cinematic.Shot winners = CameraClear.fit(world, winnersShot(feet.stream()
                    .map(Location::toVector).toList(), ox + 0.5, oz + 0.5), CameraClear.ALL);
            // The replay effects sit at the point of contact.
            org.bukkit.Location hit = plan.contact().toLocation(world);
            if (replayFx != null) replayFx.clear();
            // The replay effects are anchored one block under the point of contact; any older set
            // is cleared first.
            replayFx = new DuelsFx(plugin, world, hit.getBlockX(),
                    hit.getBlockY() - 1, hit.getBlockZ(), theme());
            java.util.Set<UUID> cast = new java.util.HashSet<>();
            cast.add(finalBlow.victim());
            cast.add(finalKiller);
            for (Player p : players()) {
                if (playing(p)) cast.add(p.getUniqueId());
            }
            return new EndCinema(side, plan, timing, camera, winners, feet,
                    java.util.Set.copyOf(cast));
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Powtórka ostatniego zabójstwa: " + e);
            return null;
        }
    }

    static Cinematic.Shot replayShot(DuelsReplay.Plan plan, DuelsReplay.Timing timing) {
        // The shot's length comes from the timing; 7.0 and 1.6 are passed on to DuelsReplay.shot.
        return DuelsReplay.shot(plan, timing.length(), 7.0, 1.6);
    }

    /** An arc around the winners, on the side facing away from the arena middle. */
    static Cinematic.Shot winnersShot(List<Vector> feet, double cx, double cz) {
        // The centre is the mean of the feet plus one block up; feet must not be empty, and
        // prepareEnd returns before calling with an empty list.
        Vector c = new Vector();
        for (Vector f : feet) c.add(f);
        c.multiply(1.0 / feet.size()).add(new Vector(0, 1, 0));
        // The outward direction runs horizontally from the arena middle to the winners. Within
        // 0.01 blocks (squared length under 1e-4) it falls back to +X.
        Vector out = c.clone().subtract(new Vector(cx, c.getY(), cz)).setY(0);
        if (out.lengthSquared() < 1e-4) out = new Vector(1, 0, 0);
        out.normalize();
        Vector across = new Vector(-out.getZ(), 0, out.getX());
        // The arc sweeps from pi - 0.6 to pi + 0.6 radians, about 34 degrees each way, in the
        // frame built from the across and outward vectors; the shot lasts WINNERS_TICKS.
        return Cinematic.Shot.arc(new Cinematic.Arc(c, 6.2, 1.8,
                Math.PI - 0.6, Math.PI + 0.6, across, out), WINNERS_TICKS)
                .showing(feet);
    }

    /** Plays the prepared replay followed by the winners' shot; returns its length in ticks. */
    @Override
    protected int playFinisher(int winner) {
        // Taken and cleared first. When nothing was prepared, 0 tells the caller there is no
        // finisher, since onRoundWon already celebrated.
        EndCinema e = endCinema;
        endCinema = null;
        if (e == null) return 0;
        try {
            UUID victim = finalBlow.victim();
            Cinematic fin = new Cinematic(plugin, world).shot(e.winners())
                    .standInsFor(e.cast()::contains);
            fin.at(0, () -> celebrate(e.side(), e.feet()));
            DuelsReplay.prepend(fin, plugin, world, finalBlow, e.plan(), e.timing(), e.camera(), () -> {
                org.bukkit.entity.Mannequin m = fin.standIn(victim);
                if (m != null) m.playHurtAnimation(0);
                replayFx.hit(e.plan().contact().toLocation(world), e.plan().axis());
            }, replayFx::trail);
            // The victim's stand-in is removed when the replay part ends.
            fin.at(e.timing().length() - 1, () -> {
                org.bukkit.entity.Mannequin m = fin.standIn(victim);
                if (m != null) m.remove();
            });
            if (plugin.getConfig().getBoolean("minigames.bedwars-cinema", true)) {
                // The screen overlay is switched by config, and it is drawn only for players for
                // whom hasPack is true.
                fin.screen(this::hasPack, tone());
            }
            ending = fin;
            fin.play(players(), () -> {});
            // The length in ticks tells the caller how long to wait; on any error the plain
            // celebration runs and 0 is returned.
            return fin.length();
        } catch (RuntimeException ex) {
            plugin.getLogger().warning("Przerywnik końca Bed Wars: " + ex);
            celebrate(winner);
            return 0;
        }
    }

    /** Replay effect theme per map. */
    private DuelsFx.Theme theme() {
        return switch (map) {
            case KORONA -> DuelsFx.Theme.SOLARIS;
            case ODLAMKI -> DuelsFx.Theme.ECLIPSE;
            default -> DuelsFx.Theme.RDZEN;
        };
    }

    /** Screen tone of the end cinematic per map. */
    private String tone() {
        return switch (map) {
            case KORONA -> "ember";
            case ODLAMKI -> "void";
            default -> "black";
        };
    }

    /** Hits by another player are recorded for the replay. */
    @Override
    protected void hurt(Player victim, UUID attacker, boolean projectile, boolean fatal) {
        // Only hits with an attacker reach the tape; the hurt marks feed lastHurtFromEnd in
        // prepareEnd.
        if (attacker != null) tape.hurt(victim.getUniqueId());
    }

    @Override
    protected void swung(Player p) {
        tape.swing(p.getUniqueId());
    }

    /** The twists may absorb a hit. */
    @Override
    protected boolean absorbs(Player victim, UUID attacker) {
        // Whether a hit is absorbed is left entirely to the twists; without them nothing is
        // absorbed.
        return twists != null && twists.absorb(victim, attacker);
    }

    /** What the twists may see and change in the match. */
    private final class TwistHost implements BedWarsTwists.Host {
        @Override public List<Player> players() { return BedWarsGame.this.players(); }
        @Override public boolean playing(Player p) { return BedWarsGame.this.playing(p); }
        @Override public int sideOf(UUID id) { return BedWarsGame.this.sideOf(id); }
        @Override public int teams() { return BedWarsGame.this.teams.size(); }
        @Override public boolean eliminated(int side) { return BedWarsGame.this.state.eliminated(side); }
        @Override public long alive(int side) { return BedWarsGame.this.state.alive(side); }
        /**
         * The total kills across the whole roster, absent members included.
         */
        @Override public int kills(int side) {
            int n = 0;
            for (UUID id : BedWarsGame.this.teams.get(side - 1)) n += BedWarsGame.this.stats.kills(id);
            return n;
        }
        @Override public String sideName(int side, GameMessages m) { return BedWarsGame.this.sideName(side, m); }
        /**
         * Every side not yet out jumps to forge level 4, which also enables base emeralds in
         * tickGenerators; the markers are updated to match.
         */
        @Override public void maxForge() {
            for (int side = 1; side <= BedWarsGame.this.teams.size(); side++) {
                if (BedWarsGame.this.state.eliminated(side)) continue;
                BedWarsGame.this.forge[side - 1] = 4;
                if (BedWarsGame.this.forgeMarkers[side - 1] != null) {
                    BedWarsGame.this.forgeMarkers[side - 1].level(BedWarsGame.this.forge[side - 1]);
                }
            }
        }
        @Override public void win(int side) { BedWarsGame.this.pointFor(side); }
        /**
         * Blocks the twists place are tracked like player blocks, so reset and explosions treat
         * them alike.
         */
        @Override public void placed(org.bukkit.block.Block b) { BedWarsGame.this.placed.add(b); }
        /**
         * Checks build volume and no-build zones only; unlike buildable(Block) it takes relative
         * coordinates and does not check the phase.
         */
        @Override public boolean buildable(int x, int y, int z) {
            return BedWarsLayout.buildable(x, y, z)
                    && !BedWarsGame.this.map.layout.noBuild(BedWarsGame.this.teams.size(), x, y, z);
        }
    }

    @Override
    void handleMove(org.bukkit.event.player.PlayerMoveEvent e) {
        // The base movement handling runs first and applies in every phase.
        super.handleMove(e);
        if (phase != Phase.LIVE) return;
        Player p = e.getPlayer();
        // Falling below the arena is death.
        int side = sideOf(p.getUniqueId());
        // Falling 12 blocks below the origin kills only ALIVE players, so watchers and players
        // hovering before a respawn are left alone.
        if (e.getTo().getY() < oy - 12
                && state.status(side, p.getUniqueId()) == BedWarsState.Status.ALIVE) {
            // abyss lets onFatal draw the void effect at the fixed height; the finally block
            // clears it even when onFatal throws.
            abyss = e.getTo().clone();
            try {
                onFatal(p);
            } finally {
                abyss = null;
            }
            return;
        }
        // The twists see the moves of playing players only.
        if (twists != null && playing(p)) twists.move(p, e.getTo());
    }

    /** Blocks may only be placed in the build area while live; TNT is primed right away. */
    @Override
    void handlePlace(org.bukkit.event.block.BlockPlaceEvent e) {
        Block b = e.getBlockPlaced();
        boolean inside = BedWarsLayout.buildable(b.getX() - ox, b.getY() - oy, b.getZ() - oz);
        // Outside live play, outside the build volume, or when the placed block is a bed,
        // placement is cancelled without a message.
        if (phase != Phase.LIVE || !inside || isBed(e.getBlockPlaced().getType())) {
            e.setCancelled(true);
            return;
        }
        if (map.layout.noBuild(teams.size(), b.getX() - ox, b.getY() - oy, b.getZ() - oz)) {
            e.setCancelled(true);
            e.getPlayer().sendActionBar(Component.text(
                    GameMessages.of(e.getPlayer()).get("mg_bw_no_build"), NamedTextColor.RED));
            return;
        }
        // Placed TNT is replaced by primed TNT with the placer as its source.
        if (b.getType() == Material.TNT) {
            // The TNT block is never placed. A tick later, if the same hand still holds TNT, one
            // is taken and primed TNT spawns with a 50-tick (2.5 s) fuse and the placer as its
            // source.
            e.setCancelled(true);
            Player p = e.getPlayer();
            org.bukkit.inventory.EquipmentSlot hand = e.getHand();
            Location at = b.getLocation().add(0.5, 0, 0.5);
            Bukkit.getScheduler().runTask(plugin, () -> {
                org.bukkit.inventory.ItemStack held = p.getInventory().getItem(hand);
                if (phase == Phase.LIVE && held != null && held.getType() == Material.TNT) {
                    held.setAmount(held.getAmount() - 1);
                    world.spawn(at, org.bukkit.entity.TNTPrimed.class, tnt -> {
                        tnt.setFuseTicks(TNT_FUSE);
                        tnt.setSource(p);
                    });
                }
            });
            return;
        }
        // Only blocks that pass every check are tracked for reset, breaking and explosions.
        placed.add(b);
    }
}
