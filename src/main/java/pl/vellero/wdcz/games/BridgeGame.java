package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

import pl.vellero.wdcz.Models;

/**
 * The Bridge: players cross the deck and drop into the enemy goal column to
 * score. The round and match flow lives in {@link Game}; the twists live in
 * {@link BridgeTwists}.
 */
public final class BridgeGame extends Game {

    /** How long a goal gate stays lit after a goal that does not end the match. */
    private static final int FLARE_TICKS = 60;

    /** Ticks from the goal to the victory finisher without the goal camera. */
    static final int WIN_AT = 46;
    /** How far below the deck the abyss starts. */
    static final int ABYSS = 5;

    /** Blocks placed by players during the round. */
    private final Set<Block> placed = new HashSet<>();
    /** Goals scored per player. */
    private final Map<UUID, Integer> goals = new HashMap<>();

    private final BridgeHud hud = new BridgeHud();
    private MatchFx fx;
    private BridgeFx scenes;
    /** Twists – {@code null} until the arena is built. */
    private BridgeTwists twists;
    private BukkitTask flare;
    private BukkitTask winTask;
    private BukkitTask goalTask;
    private final ReplayTape tape = new ReplayTape();
    /** The strike that scored the current point, taken from the tape. */
    private ReplayTape.Blow goalBlow;
    /** Ticks the goal effects wait for the replay; zero without a replay. */
    private int replayDelay;
    /** The prepared replay of the deciding goal, or {@code null}. */
    private ReplayGoal replay;
    /** Effects of the replay, kept apart from {@link #fx}. */
    private DuelsFx replayFx;
    /** The goal camera currently playing. */
    private Cinematic goalCam;
    /** Name of the player scoring right now; {@code null} otherwise. */
    private String scorer;

    /** A prepared replay of the deciding goal. */
    private record ReplayGoal(DuelsReplay.Plan plan, Cinematic.Shot camera, DuelsFx fx) {}

    @Override
    protected String pointBy() { return scorer; }

    /** Which side's gate is lit; {@code 0} = none. */
    private int flared;
    private long seconds;
    private int roundSeconds;

    private final BridgeMap map;

    /** Seconds until spare arenas are prepared; {@code 0} once done. */
    private int spareIn;
    /** Where the player fell into the abyss – set by {@code handleMove}, read by {@code onFatal}. */
    private Location abyss;

    BridgeGame(final GameManager manager, final int slot, final List<Player> s1, final List<Player> s2,
               final int goalsToWin, final Models.MatchRef reportTo, final BridgeMap map) {
        super(manager, GameKind.BRIDGE, slot, s1, s2, goalsToWin, reportTo);
        this.map = map;
    }

    @Override protected String arenaId() { return map.id; }
    @Override protected World gameWorld() { return GamesWorld.arenas(plugin); }
    @Override protected int originX() { return GamesWorld.arenaX(slot); }
    @Override protected int originZ() { return map.pool.rowZ(); }
    @Override protected int[] startArea() {
        return new int[]{ map.pool.reachX(), map.pool.reachZ() };
    }

    @Override
    protected BooleanSupplier requestBuild() {
        return requestFixedBuild(map.pool);
    }

    @Override
    protected void buildArena() {
        ArenaPool.claim(plugin, world, slot, oz);
        final var pool = map.pool;

        // Rebuild only when this slot does not already hold this map; another map is cleared first.
        if (!ArenaBuilder.isBuilt(world, ox, oy, oz, pool.id())) {
            final long t0 = System.nanoTime();
            final var old = ArenaBuilder.builtId(world, ox, oy, oz);
            if (old != null) {
                ArenaBuilder.clear(world,
                        ox - pool.reachX(), oy - pool.depth(), oz - pool.reachZ(),
                        ox + pool.reachX(), oy + pool.top(), oz + pool.reachZ());
            }
            pool.raise().at(world, ox, oy, oz);
            ArenaBuilder.markBuilt(world, ox, oy, oz, pool.id());
            plugin.getLogger().info(String.format(Locale.ROOT,
                    "The Bridge: stanowisko %d – arena %s zbudowana jednym ciągiem (%.0f ms)",
                    slot, map.id, (System.nanoTime() - t0) / 1e6));
        }
        // Spare arenas are prepared after ten calls of everySecond.
        spareIn = 10;

        fx = new MatchFx(plugin, world);
        scenes = new BridgeFx(fx, world, ox, oy, oz);
        // The twists share the placed set with this game.
        twists = new BridgeTwists(plugin, world, ox, oy, oz, map, fx, placed);
        // In a private match the room's rules can switch twists off.
        if (privateMatch() != null) twists.only(
            twists.settings.charge() && rule("charge", 1) == 1,
            twists.settings.anomaly() && rule("anomaly", 1) == 1,
            twists.settings.anchors() && rule("anchor", 1) == 1);
    }

    @Override
    protected void onRoundStart() {
        roundSeconds = 0;
        // The tape and goalBlow are reset so a strike from an earlier round cannot feed a replay.
        tape.clear();
        goalBlow = null;
        startTaping(tape, this::players);
        twists.roundStart();
        scenes.raiseLocks();
        startEverySecond(this::everySecond);
        updateHud();
    }

    @Override protected void onCountdown(final int secondsLeft) {
        scenes.lights(secondsLeft);
    }

    @Override protected void onLive() {
        scenes.openLocks();
    }

    @Override protected String goKey() { return "mg_start"; }

    private void everySecond() {
        // Match and round time count only in the live phase.
        if (phase == Phase.LIVE) {
            seconds++;
            roundSeconds++;
            twists.second(roundSeconds, players());
        }
        // Decrements only while positive, so spares are prepared exactly once.
        if (spareIn > 0 && --spareIn == 0) {
            ArenaPool.spare(plugin, world, manager::slotTaken, map.pool);
        }

        updateHud();
    }

    private void updateHud() {
        final List<BridgeHud.Entry> entries = new ArrayList<>();
        for (int s = 1; s <= 2; s++)
            for (final UUID id : teams.get(s - 1))
                entries.add(new BridgeHud.Entry(id, nameOf(id), s,
                        goals.getOrDefault(id, 0), stats.kills(id), stats.deaths(id)));
        hud.update(players(), entries, hudView(), this::sideOf);
        showRanks();
    }

    BridgeTwists twists() { return twists; }

    BridgeHud.View hudView() {
        return new BridgeHud.View(map.title, seconds, score.score1(), score.score2(),
                score.target(), twists == null ? null : twists.hud(roundSeconds));
    }

    @Override
    protected void onRoundWon(final int side, final boolean matchOver) {
        twists.stopRound();
        // Only the deciding goal gets a replay, and only with the goal camera.
        replay = matchOver && goalCam() ? goalReplay() : null;

        // With a replay, the goal effects wait until it has played.
        replayDelay = replay == null ? 0 : DuelsReplay.Timing.GOAL.length();
        // Copied so the lambda uses this goal's replay delay even if the replayDelay field changes
        // before the task runs.
        final int delay = replayDelay;
        final Runnable goal = () -> {

        final int arrive = scenes.goal(side);
        // The gate lights at delay + arrive. On the deciding goal it stays lit until winAt() +
        // 104, which matches the span playFinisher returns (winAt() + VICTORY, and VICTORY is
        // 104). With the goal camera and no replay that is 63 + 104 = 167 ticks after the goal.
        lightGate(side, arrive, matchOver
                // the gate stays lit until the victory scene ends
                ? winAt() - delay - arrive + BridgeGoalCam.VICTORY
                : FLARE_TICKS);

        final TextColor tone = TextColor.color(MatchFx.teamColor(side).asRGB());
        Caption.play(plugin, players(),
                m -> Caption.sweep(m.get("mg_br_goal"), tone, true), this::scoreTitle,
                matchOver ? 30 : 40, 6);
        };
        // Kept in goalTask so afterEnd can cancel goal effects that are still waiting on the
        // replay.
        if (delay == 0) goal.run(); else goalTask = Bukkit.getScheduler().runTaskLater(plugin, goal, delay);
        updateHud();

        // The camera starts at once. The replay is prepended to it, which is why the goal effects
        // above wait replayDelay ticks.
        if (goalCam()) playGoalCam(side, matchOver);
    }

    /** Prepares the replay of the deciding goal, or {@code null} when it cannot be shown. */
    private ReplayGoal goalReplay() {
        // A replay needs the strike snapshot taken when the goal was scored. Without one, or with
        // the config switch off, there is no replay.
        if (goalBlow == null || !plugin.getConfig().getBoolean("minigames.bridge-replay", true)) return null;
        try {
            final DuelsReplay.Plan plan = DuelsReplay.goalPlan(goalBlow, oy + 1);
            if (plan == null) return null;
            // No replay when the camera has no clear view.
            final Cinematic.Shot shot = CameraClear.firstClear(world, replayShot(plan), CameraClear.ALL);
            if (shot == null) return null;
            // Effects from an earlier replay are cleared before new ones are made, so only one set
            // is alive.
            if (replayFx != null) replayFx.clear();
            final Vector c = plan.contact();
            replayFx = new DuelsFx(plugin, world,
                    (int) Math.floor(c.getX()), oy, (int) Math.floor(c.getZ()), theme());
            return new ReplayGoal(plan, shot, replayFx);
        } catch (final RuntimeException e) {
            plugin.getLogger().warning("Powtórka gola: " + e);
            return null;
        }
    }

    static Cinematic.Shot replayShot(final DuelsReplay.Plan plan) {
        return DuelsReplay.shot(plan, DuelsReplay.Timing.GOAL.length(), 7, 2.2);
    }

    /** The replay effects' theme for the map. */
    private DuelsFx.Theme theme() {
        return switch (map) {
            case ROZPADLINA -> DuelsFx.Theme.AURORA;
            case KANION -> DuelsFx.Theme.SOLARIS;
            default     -> DuelsFx.Theme.RDZEN;
        };
    }

    /** Screen tone of the goal camera for the map. */
    private String tone() {
        return switch (map) {
            case ROZPADLINA -> "frost";
            case KANION -> "ember";
            default     -> "black";
        };
    }

    @Override protected void hurt(final Player victim, final UUID attacker,
                                  final boolean projectile, final boolean fatal) {
        tape.hurt(victim.getUniqueId());
    }

    @Override protected void swung(final Player player) {
        tape.swing(player.getUniqueId());
    }

    private boolean goalCam() {
        return plugin.getConfig().getBoolean("minigames.bridge-goal-cam", true);
    }

    /** Ticks from the goal to the victory scene. */
    int winAt() {
        // For example, with the goal camera and no replay this is 63 ticks. Without the camera it
        // is 46 ticks, and replayDelay is then 0 because replays need the camera.
        return (goalCam() ? BridgeGoalCam.LENGTH : WIN_AT) + replayDelay;
    }

    private void playGoalCam(final int side, final boolean matchOver) {
        // A camera still running from an earlier goal is stopped before the new one is built.
        if (goalCam != null) goalCam.stop();
        goalCam = null;
        try {
            final Cinematic c = BridgeGoalCam.build(plugin, world, ox + 0.5, oy, oz + 0.5, side, matchOver)
                    .returnTo(p -> {
                        // Players with no side get no return spot. An index of -1 is clamped to
                        // the first spawn.
                        final int s = sideOf(p.getUniqueId());
                        return s < 1 ? null
                                : spawn(s, Math.max(0, teams.get(s - 1).indexOf(p.getUniqueId())));
                    });
            // Keep the camera inside the arena's space.
            CameraClear.fix(c, world, (x, y, z) -> Math.abs(x - ox) <= 33 && Math.abs(z - oz) <= 7
                    && y >= oy - 2 && y <= oy + 14);
            // Only the deciding goal gets the replay shot. Other goals open with a dip at tick 0
            // instead.
            final ReplayGoal r = matchOver ? replay : null;
            if (r != null) {
                DuelsReplay.prepend(c, plugin, world, goalBlow, r.plan(), DuelsReplay.Timing.GOAL,
                        r.camera(),
                        () -> { r.fx().goal(r.plan().contact().toLocation(world));
                                ShowKit.sound(players(), Sound.ENTITY_PLAYER_ATTACK_CRIT,
                                        1f, 0.6f); },
                        null);
            } else c.dipAt(0);
            // The dip at the last tick hides the jump back to the spawn spots.
            c.dipAt(c.length() - 1);
            if (plugin.getConfig().getBoolean("minigames.bridge-cinema", true)) c.screen(this::hasPack, tone());
            goalCam = c;
            // The callback clears goalCam only if it still holds this camera, so a newer camera
            // started in between is not dropped.
            c.play(players(), () -> { if (goalCam == c) goalCam = null; });
        } catch (final RuntimeException e) {
            plugin.getLogger().warning("Kamera gola: " + e);
            goalCam = null;
        }
    }

    @Override protected int roundBreakTicks() {
        // 63 + 3 = 66 ticks, so the next round does not start while the goal camera is still
        // playing.
        return goalCam() ? BridgeGoalCam.LENGTH + 3 : super.roundBreakTicks();
    }

    private Component scoreTitle(final GameMessages m) {
        return Component.text(sideName(1, m) + " ", NamedTextColor.BLUE)
                .append(Component.text(score.score1() + " : " + score.score2(), NamedTextColor.WHITE))
                .append(Component.text(" " + sideName(2, m), NamedTextColor.RED));
    }

    @Override protected int playFinisher(final int winner) {
        winTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            scenes.victory(winner);
            final var names = teams.get(winner - 1).stream().map(this::nameOf).toList();
            final String sub = String.join(" · ", names) + " · " + score.score1() + " : " + score.score2();
            final TextColor tone = TextColor.color(MatchFx.teamColor(winner).asRGB());
        Caption.play(plugin, players(),
                m -> Caption.type(m.get("mg_winners", sideName(winner, m)), tone,
                        true, Caption.exact(plugin)),
                m -> Component.text(sub), 70, 10);
        ShowKit.sound(players(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
        }, winAt());
        // Total ticks from the goal to the end of the victory scene.
        return winAt() + BridgeGoalCam.VICTORY;
    }

    /** Lights the side's gate after {@code delay} ticks for {@code ticks} ticks. */
    private void lightGate(final int side, final int delay, final int ticks) {
        // Cancels any pending flare and unlights the lit gate, so at most one gate is ever lit.
        dimGate();
        flare = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            map.flare(world, ox, oy, oz, side, true);
            flared = side;
            // The dim task reuses the flare field, so dimGate can cancel either stage.
            flare = Bukkit.getScheduler().runTaskLater(plugin, this::dimGate, ticks);
        }, delay);
    }

    private void dimGate() {
        if (flare != null) flare.cancel();
        flare = null;
        // world is checked because the arena may not have been built.
        if (flared != 0 && world != null) map.flare(world, ox, oy, oz, flared, false);
        flared = 0;
    }

    @Override protected void rejoined(final Player rejoining) { hud.forget(rejoining.getUniqueId()); }

    @Override protected void resetArena() {
        if (twists != null) twists.reset();
        // Removed without physics updates. Only blocks tracked in placed are touched.
        for (final Block b : placed) b.setType(Material.AIR, false);
        placed.clear();
        clearLoose();
    }

    @Override
    protected void afterEnd() {
        // Pending camera and goal effects are stopped before the arena is reset.
        if (goalCam != null) goalCam.stop();
        goalCam = null;
        if (goalTask != null) goalTask.cancel();
        goalTask = null;
        stopTaping(tape);
        if (replayFx != null) replayFx.clear();
        replayFx = null;
        resetArena();
        if (twists != null) twists.end();
        dimGate();
        if (winTask != null) winTask.cancel();
        stopEverySecond();
        if (fx != null) fx.clear();
        hud.close(players());
    }

    /** Removes loose projectiles and dropped items around the arena. */
    private void clearLoose() {
        if (world == null) return;
        final Location centre = new Location(world, ox, oy, oz);
        // Half-extents of 36, 30 and 11 around the centre cover the ±33 by ±7 build box.
        for (final Entity e : world.getNearbyEntities(centre, 36, 30, 11))
            if (e instanceof Projectile || e instanceof Item) e.remove();
    }

    @Override
    protected Location spawn(final int side, final int index) {
        final int n = (side == 1 ? side1 : side2).size();
        final double x = ox + 0.5 + (side == 1 ? -28 : 28);
        // Players are spread 3 blocks apart and centred on the arena's z. For example, n = 3 gives
        // z offsets of -3, 0 and +3.
        final double z = oz + 0.5 + (index - (n - 1) / 2.0) * 3;
        // Side 1 spawns at -28 facing +x (yaw -90), and side 2 spawns at +28 facing -x (yaw 90),
        // so both face the centre.
        return new Location(world, x, oy + 1, z, side == 1 ? -90f : 90f, 0f);
    }

    @Override protected void giveKit(final Player player, final int side) {
        Kits.bridge(player, side);
        if (twists != null) twists.kit(player, side);
    }

    @Override
    protected void onFatal(final Player victim) {
        // Deaths outside the live phase are not recorded and do not trigger a respawn here.
        if (phase != Phase.LIVE) return;
        recordDeath(victim);
        final int side = sideOf(victim.getUniqueId());
        final List<UUID> ids = side == 1 ? side1 : side2;
        // abyss is non-null only during a fall handled by handleMove. Other deaths use the
        // victim's own location.
        scenes.death(abyss != null ? abyss : victim.getLocation(), side, abyss != null);
        readyPlayer(victim);
        // If the victim is no longer in the list (index -1), the first spawn is used.
        final Location home = spawn(side, Math.max(0, ids.indexOf(victim.getUniqueId())));
        victim.teleport(home);
        kit(victim, side);
        // 40 ticks of spawn protection.
        victim.setNoDamageTicks(40);
        scenes.respawn(home, side);
    }

    @Override void handleMove(final PlayerMoveEvent e) {
        super.handleMove(e);
        final Player p = e.getPlayer();
        final Location to = e.getTo();
        final int side = sideOf(p.getUniqueId());

        if (phase != Phase.LIVE) {
            // Outside the live phase a fall into the abyss just returns the player to the spawn.
            if (phase != Phase.COUNTDOWN && to.getY() < oy - ABYSS) {
                p.setFallDistance(0f);
                p.teleport(spawn(side, Math.max(0, teams.get(side - 1).indexOf(p.getUniqueId()))));
            }
            return;
        }
        if (to.getY() < oy - ABYSS) {
            // abyss is set only for the duration of onFatal and is cleared even if onFatal throws.
            abyss = to.clone();
            try { onFatal(p); } finally { abyss = null; }
            return;
        }

        twists.move(p, to);

        final int enemy = side == 1 ? 2 : 1;
        // This runs only after the abyss check, so a goal counts between oy - 5 and oy - 0.5
        // inside the column.
        if (inGoal(enemy, to)) {
            goals.merge(p.getUniqueId(), 1, Integer::sum);
            scorer = p.getName();
            // scorer and goalBlow are set before pointFor. scorer is cleared afterward even if
            // pointFor throws, so pointBy gives a name only while the point is being awarded.
            goalBlow = tape.snapshot(p.getUniqueId(), null, players());
            try { pointFor(side); } finally { scorer = null; }
        }

    }

    /** Whether the location is inside the side's goal column, below the deck. */
    private boolean inGoal(final int goalSide, final Location loc) {
            return inGoalColumn(goalSide, loc.getBlockX(), loc.getBlockZ())
            && loc.getY() < oy - 0.5;
            }

    private boolean inGoalColumn(final int goalSide, final int x, final int z) {
            // The sign mirrors x, so one column test serves both sides.
            return BridgeField.goalColumn((x - ox) * BridgeField.sign(goalSide), z - oz);
    }

    @Override
    void handlePlace(final BlockPlaceEvent e) {
        final Block b = e.getBlockPlaced();
            // This is the same box the goal camera is kept inside.
            final boolean inside = Math.abs(b.getX() - ox) <= 33
                && Math.abs(b.getZ() - oz) <= 7
                && b.getY() >= oy - 2
                && b.getY() <= oy + 14;
            // No building inside either goal column.
            final boolean inGoalArea = inGoalColumn(1, b.getX(), b.getZ())
        || inGoalColumn(2, b.getX(), b.getZ());
        if (phase != Phase.LIVE || !inside || inGoalArea) { e.setCancelled(true); return; }
                if (twists != null && twists.isAnchorItem(e.getItemInHand())) {
                    // Anchors go to the twists and are not added to placed. They are broken
                    // through anchorBroken instead.
                    twists.anchorPlaced(e.getPlayer(), b, sideOf(e.getPlayer().getUniqueId()));
                    return;
                }
            // Tracked so the block can be broken during play and removed by resetArena.
            placed.add(b);
    }

    @Override
    void handleInteract(final PlayerInteractEvent e) {
        if (twists == null) return;
        final Action a = e.getAction();
        if (a != Action.RIGHT_CLICK_AIR && a != Action.RIGHT_CLICK_BLOCK) return;
        if (twists.useCharge(e.getPlayer(), e.getItem(), e.getHand(), phase == Game.Phase.LIVE))
        e.setCancelled(true);
    }

    /** Only player-placed blocks and anchors can be broken, and they drop nothing. */
    @Override
    void handleBreak(final BlockBreakEvent e) {
        // remove returns true only for blocks that players placed this round.
        if (phase == Phase.LIVE && placed.remove(e.getBlock())) {
            twists.blockBroken(e.getBlock());
            e.setDropItems(false);
        } else if (phase == Phase.LIVE && twists.anchorBroken(e.getBlock())) {
            e.setDropItems(false);
        } else e.setCancelled(true);
    }

}
