/*
 * Runs one match between two or more sides of players, from arena set-up to cleanup. begin() backs
 * up each player and builds the arena, and prepareRound() resets the arena, places and kits
 * players and starts a countdown whose last tick makes the match LIVE. Scoring calls (pointFor,
 * pointInPlay, decideFor, forfeit) feed a FirstTo score; once it is finished, finish() reports to
 * the GameManager and, after a linger, endNow() restores the backups and removes the match. Event
 * handlers check the phase, spawn protection and team membership before any damage, movement or
 * block change takes effect. One scheduler task field holds the countdown, round-break or linger
 * timer, while separate tasks drive spawn protection, taping, per-second hooks and the rejoin
 * window for players who quit.
 */
package pl.vellero.wdcz.games;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

import pl.vellero.wdcz.Models;
import pl.vellero.wdcz.ResourcePackService;
import pl.vellero.wdcz.Roster;
import pl.vellero.wdcz.WdczPlugin;

/**
 * Stan jednego meczu. Wynik raportowany jest przez {@link GameManager}.
 */
public abstract class Game {

    /**
     * COUNTDOWN freezes movement and accepts ready votes; LIVE is the only phase in which damage,
     * block changes, swings and scoring count; BETWEEN covers the round break and a pause; ENDED
     * makes leftover ticks and scoring calls return early.
     */
    enum Phase { COUNTDOWN, LIVE, BETWEEN, ENDED }

    protected final WdczPlugin plugin;
    protected final GameManager manager;
    protected final GameKind kind;
    protected final int slot;
    protected final GameMessages msg;
    /**
     * Player ids per side in construction order; index 0 is side 1, and a player's position in its
     * list is the index passed to spawn(side, i).
     */
    protected final List<java.util.List<UUID>> teams;
    /**
     * Shortcuts to the first two teams; the constructor reads teams.get(1), so a match needs at
     * least two sides.
     */
    protected final List<UUID> side1, side2;
    /**
     * Sized by the target and the number of sides; finished() is what ends the match in pointFor,
     * pointInPlay and decideFor.
     */
    protected final FirstTo score;

    /**
     * Resolves each id with Bukkit.getPlayer and drops the ones that do not resolve, so the list
     * shrinks as players leave.
     */
    protected final List<Player> onlinePlayers() {
        var out = new java.util.ArrayList<Player>();
        for (UUID id : allIds()) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) out.add(p);
        }
        return out;
    }

    /**
     * stats gets each player registered in begin() and deaths added by recordDeath; damage
     * collects hits so a death can be credited to a killer, and it is cleared at every round
     * reset.
     */
    protected final GameStats stats = new GameStats();
    protected final DamageTracker damage = new DamageTracker();
    /** Zapis meczu dla statystyk zaawansowanych. */
    final MatchDetails details = new MatchDetails();

    /** Mecz turniejowy albo ranked — do niego zgłaszamy wynik. Null = ćwiczebny. */
    protected final Models.MatchRef reportTo;

    /**
     * Set once by locate(); a null world means the match has not been located yet.
     */
    protected World world;
    protected int ox, oy, oz;
    /**
     * volatile so a read on another thread sees the latest phase write.
     */
    protected volatile Phase phase = Phase.COUNTDOWN;

    /**
     * Filled in begin() and cleared by endNow() after restoring; abort() treats ENDED with an
     * empty map as fully finished.
     */
    private final Map<UUID, PlayerBackup> backups = new HashMap<>();
    /**
     * Names are captured at construction, so messages, lostScreen and markAction can still name
     * players who went offline; unknown ids read as "?".
     */
    private final Map<UUID, String> names = new HashMap<>();
    /**
     * Holds the countdown, round-break or linger timer; every reassignment follows cancelTask(),
     * so at most one of them runs.
     */
    private BukkitTask task;
    /**
     * Seconds left in the current countdown; during the first round, values above baseCountdown
     * are the extra prep seconds.
     */
    private int countdown;
    private int baseCountdown;       // preparation added on top on the very first round
    /**
     * firstRoundDone turns true when the first countdown reaches zero; introPlayed keeps playIntro
     * to one run even if the first round is prepared again before going live.
     */
    private boolean firstRoundDone;
    private boolean introPlayed;

    /**
     * Arena slots sit along the X axis: slot n has its origin at X = n * 200 (see originX).
     */
    static final int SLOT_SPACING = 200;
    static final int ARENA_Y = 100;
    /**
     * 60 ticks, three seconds at 20 ticks per second, between the end of a match and the kick.
     */
    static final long KICK_DELAY_TICKS = 60L;
    /**
     * Set by begin(); endNow() calls afterEnd() when true and prepareAbandoned() when the match
     * never began.
     */
    private boolean begun;
    private DeckChunks startChunks;
    /** How many players have already been placed in the current round. */
    private int placed;
    /**
     * Resource-pack sound keys, played only for players whose pack is reported loaded; others hear
     * vanilla sounds in startSound.
     */
    static final String SOUND_TICK = "wdcz:match.tick";
    static final String SOUND_GO = "wdcz:match.go";

    /**
     * Two-sided form of the general constructor below.
     */
    protected Game(GameManager manager, GameKind kind, int slot,
                   List<Player> s1, List<Player> s2, int target, Models.MatchRef reportTo) {
        this(manager, kind, slot, List.of(s1, s2), target, reportTo);
    }

    /**
     * @param sides kolejne zespoły
     */
    protected Game(GameManager manager, GameKind kind, int slot,
                   List<List<Player>> sides, int target, Models.MatchRef reportTo) {
        // plugin and message set come from the manager, so the manager must already be set up.
        this.manager = manager; this.plugin = manager.plugin(); this.kind = kind;
        this.slot = slot; this.msg = manager.messages();
        // Players are turned into unmodifiable lists of UUIDs, so team make-up is fixed for the
        // whole match.
        this.teams = sides.stream()
            .map(s -> s.stream().map(OfflinePlayer::getUniqueId).toList())
            .toList();
        this.side1 = teams.get(0); this.side2 = teams.get(1);
        // One score counter per side, all racing to target.
        this.score = new FirstTo(target, teams.size());
        this.reportTo = reportTo;
        // A player listed twice keeps the name from the last occurrence.
        for (List<Player> s : sides) for (Player p : s) names.put(p.getUniqueId(), p.getName());
    }

    // ---- construction hooks ----
    protected abstract void buildArena();
    /** 0 leaves the server setting alone. */
    protected int viewDistance() { return 0; }
    /**
     * Same rule as viewDistance: 0 leaves the server setting alone.
     */
    protected int simulationDistance() { return 0; }

    protected abstract void resetArena();
    /**
     * side is 1-based and index is the player's position in that side's id list.
     */
    protected abstract Location spawn(int side, int index);
    protected abstract void giveKit(Player p, int side);

    /** {@link #giveKit} + skórka. */
    protected final void kit(Player p, int side) {
        // The kit goes on first, then the skin, so dress() works on a player who already holds the
        // kit.
        giveKit(p, side);
        if (plugin.skins() != null) plugin.skins().dress(p);
    }
    /**
     * Called in place of a real death: handleDamage cancels the fatal event before calling this,
     * so the victim never actually dies.
     */
    protected abstract void onFatal(Player victim);
    protected World gameWorld() { return GamesWorld.get(plugin); }
    /**
     * Slot 0 at X 0, slot 1 at X 200, slot 2 at X 400, and so on.
     */
    protected int originX() { return slot * SLOT_SPACING; }
    protected int originZ() { return 0; }

    /**
     * Does set-up and the whole first round in one call; firstRoundReset, firstRoundPlace and
     * firstRoundGo split the same steps so placement can be spread over calls with a deadline.
     */
    public final void start() { begin(); prepareRound(); }

    /** Wiązanie do lokacji — idempotentne. */
    final void locate() {
        // Repeated calls keep the first world and origin.
        if (world != null) return;
        world = gameWorld();
        ox = originX(); oy = ARENA_Y; oz = originZ();
    }

    final boolean begun() { return begun; }

    /** Remember players, then build the arena. */
    final void begin() {
        // Location must be known before buildArena(), spawn() and the backups run.
        locate();
        begun = true;
        for (Player p : players()) {
            // Backup is taken before readyPlayer or any teleport, so restoring returns each player
            // to the state they had before the match.
            backups.put(p.getUniqueId(), new PlayerBackup(p));
            stats.register(p.getUniqueId());
            PlayerBackup.distances(p, viewDistance(), simulationDistance());
        }
        buildArena();
    }

    /**
     * Returns {x reach, z reach} of the area around the origin.
     */
    protected int[] startArea() { return new int[] {ArenaBuilder.ARENA_REACH_X, ArenaBuilder.ARENA_REACH_Z}; }

    protected boolean holdsStartArea() { return false; }

    protected boolean prepareStep(long deadline) { return true; }

    protected void prepareAbandoned() {}

    /**
     * The returned supplier turns true once this slot is no longer queued in ArenaPool.
     */
    protected BooleanSupplier requestBuild() { return hurryBuild(); }

    protected final BooleanSupplier requestFixedBuild(ArenaPool.FixedMap m) {
        // Enqueue only when the map is not built and the slot is not already queued, so repeated
        // calls do not queue the same build twice.
        if (!ArenaBuilder.isBuilt(world, ox, oy, oz, m.id()) && !ArenaPool.queued(world, slot, oz))
            ArenaPool.enqueue(plugin, world, slot, m);
        return hurryBuild();
    }

    private BooleanSupplier hurryBuild() {
        ArenaPool.hurry(world, slot, oz);
        // Values are copied into locals so the supplier keeps polling the slot that was current
        // when it was made.
        World w = world; int s = slot, z = oz;
        return () -> !ArenaPool.queued(w, s, z);
    }

    final void startChunks(DeckChunks chunks) { startChunks = chunks; }

    /**
     * Releasing and then clearing the field makes a second call a no-op.
     */
    final void releaseStartChunks() {
        if (startChunks != null) startChunks.release();
        startChunks = null;
    }

    /**
     * Order matters: the arena is reset and placed drops to 0 before placement, and the countdown
     * starts only after everyone is on a spawn.
     */
    private void prepareRound() {
        roundReset();
        placePlayers();
        roundGo();
    }

    private void roundReset() {
        phase = Phase.COUNTDOWN;
        damage.clear();
        resetArena();
        // placeSome resumes from this counter, so zeroing it makes the next placement start from
        // the first player.
        placed = 0;
    }

    private void roundGo() {
        onRoundStart();
        // Read from config on every round, so the countdown length follows reloads; default 5
        // seconds.
        baseCountdown = plugin.getConfig().getInt("minigames.countdown-seconds", 5);
        countdown = baseCountdown;
        readyPlayers.clear();
        cancelTask();
        // The intro plays only before the very first countdown; its callback checks the phase so
        // an abort or pause during the intro does not start a countdown.
        if (!firstRoundDone && !introPlayed) {
            introPlayed = true;
            playIntro(() -> { if (phase == Phase.COUNTDOWN) startCountdown(); });
        } else {
            startCountdown();
        }
    }

    private void startCountdown() {
        // Prep time is added only before the first round goes live; with a base of 5 and
        // prepSeconds() of 10, countdown starts at 15 and the first 10 ticks show prep titles.
        if (!firstRoundDone && prepSeconds() > 0) countdown += prepSeconds();
        cancelTask();
        // First tick at once, then every 20 ticks, one tick per second.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tickCountdown, 0L, 20L);
    }

    /**
     * An unlimited deadline makes placeSome place everyone in one call.
     */
    private void placePlayers() { placeSome(Long.MAX_VALUE); }

    /** Places players not yet placed this round until {@code deadline} (nanoTime); true when all are placed. */
    private boolean placeSome(long deadline) {
        // k is a flat index across all teams; entries below placed are skipped so a later call
        // resumes. With teams of 2 and 2 and placed 3, only side 2's second player is handled.
        int k = 0;
        for (int side = 1; side <= teams.size(); side++) {
            List<UUID> ids = teams.get(side - 1);
            for (int i = 0; i < ids.size(); i++, k++) {
                if (k < placed) continue;
                // Offline players still count as placed, so they are never retried this round.
                placed++;
                Player p = Bukkit.getPlayer(ids.get(i));
                if (p == null) continue;
                readyPlayer(p);
                p.teleport(spawn(side, i));
                kit(p, side);
                // The deadline is checked after a placement, so each call places at least one
                // player; the return value says whether the whole roster has been placed.
                if (System.nanoTime() >= deadline) return placed >= allIds().size();
            }
        }
        return true;
    }

    final void firstRoundReset() { roundReset(); }

    final boolean firstRoundPlace(long deadline) { return placeSome(deadline); }

    final void firstRoundGo() { roundGo(); }

    /**
     * Clears effects, fire, fall distance and motion and fills food; health goes to the max-health
     * attribute, or 20 when the player has none.
     */
    protected void readyPlayer(Player p) {
        p.setGameMode(GameMode.SURVIVAL);
        p.getActivePotionEffects().forEach(e -> p.removePotionEffect(e.getType()));
        AttributeInstance mh = p.getAttribute(Attribute.MAX_HEALTH);
        p.setHealth(mh == null ? 20 : mh.getValue());
        p.setFoodLevel(20); p.setSaturation(20f);
        p.setFireTicks(0); p.setFallDistance(0);
        p.setVelocity(new Vector());
    }

    /** Pack sound for clients with the resource pack, vanilla sound otherwise. */
    private void startSound(Player p, boolean go) {
        ResourcePackService packs = plugin.resourcePacks();
        // With the pack, one sound key is used for both ticks and the start; without it, the start
        // is a bell at pitch 1.2 and a tick is a pling at pitch 0.8.
        if (packs != null && packs.hasPack(p.getUniqueId()))
            p.playSound(p.getLocation(), go ? SOUND_GO : SOUND_TICK, SoundCategory.MASTER, 1f, 1f);
        else if (go)
            p.playSound(p, Sound.BLOCK_BELL_USE, 1f, 1.2f);
        else
            p.playSound(p, Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 0.8f);
    }

    /**
     * Runs once a second in three stages: prep titles while countdown is above baseCountdown, the
     * numbered count down to 1, then the start when it reaches 0.
     */
    private void tickCountdown() {
        if (phase == Phase.ENDED) return;       // match already over — leftover tick
        if (countdown > baseCountdown) {
            // Prep on the very first countdown, see prepSeconds().
            int left = countdown - baseCountdown;
            title(m -> m.get("mg_prep_title"), m -> m.get("mg_prep_sub", left));
            countdown--;
            return;
        }
        if (countdown > 0) {
            int n = countdown;
            Caption.play(plugin, players(),
                m -> Caption.count(n),
                m -> Component.text(
                    m.get("mg_get_ready"), Caption.MUTED),
                16, 2);
            onCountdown(n);
            // Tick sounds only for 3, 2 and 1.
            if (countdown <= 3)
                for (Player p : onlinePlayers()) startSound(p, false);
            countdown--;
            return;
        }

        for (Player p : onlinePlayers()) startSound(p, true);

        // first is taken before the flag flips, so onPrepared() runs exactly once, on the first
        // round's start.
        boolean first = !firstRoundDone;
        firstRoundDone = true;
        if (first) onPrepared();

        Caption.play(plugin, players(),
            m -> Caption.gather(m.get(goKey()).toUpperCase(Locale.ROOT),
                Caption.GOLD, true),
            m -> Component.empty(),
            16, 6);
        // LIVE is set before spawn protection and onLive(), so both already see a live match.
        phase = Phase.LIVE;
        details.roundStarted(System.currentTimeMillis());
        cancelTask();
        startProtection();
        onLive();
        // Players who left before the first round are handled now that the match is live.
        if (first) for (UUID id : new java.util.ArrayList<>(away.keySet()))
            if (phase == Phase.LIVE) onPlayerAway(id);
    }

    // ---- Round flow ----
    protected final void pointFor(int side) {
        // Only counts in LIVE, so a second call in the same round, after the phase moved on, is
        // ignored.
        if (phase != Phase.LIVE) return;
        score.add(side);
        // details takes 0-based sides while score takes 1-based ones.
        details.roundEnded(side - 1, System.currentTimeMillis());
        if (!kind.lastTeamStanding()) markAction(pointBy());
        onRoundOver();
        onRoundWon(side, score.finished());
        // In last-team-standing mode the deciding point gets only the win announcement, not a
        // point line as well.
        if (!kind.lastTeamStanding() || !score.finished()) announcePoint(side);
        if (score.finished()) { finish(true); return; }
        phase = Phase.BETWEEN; cancelTask();
        // The next round is prepared after roundBreakTicks(), 60 ticks by default.
        task = Bukkit.getScheduler().runTaskLater(plugin, this::prepareRound, roundBreakTicks());
    }

    /** Point WITHOUT round cool-down — for modes where an action is a point, not a death. */
    protected final void pointInPlay(int side) {
        // Unlike pointFor, the phase stays LIVE and no round break follows; a round end is
        // recorded only when the point ends the match.
        if (phase != Phase.LIVE) return;
        score.add(side);
        markAction(pointBy());
        boolean over = score.finished();
        if (over) { details.roundEnded(side - 1, System.currentTimeMillis()); onRoundOver(); }
        onRoundWon(side, over);
        announcePoint(side);
        if (over) finish(true);
    }

    /** Decides the match for {@code side} at once. */
    protected final void decideFor(int side) {
        // The score is decided outright, whatever the current points.
        if (phase != Phase.LIVE) return;
        score.decide(side);
        details.roundEnded(side - 1, System.currentTimeMillis());
        onRoundOver();
        finish(true);
    }

    private void finish(boolean announce) {
        // ENDED is set first so leftover countdown ticks and scoring calls return early.
        phase = Phase.ENDED;
        cancelTask();
        int winner = score.winner();
        // Kept for lostScreen, which needs the winning side after the match.
        decided = winner;
        if (announce) announceWin(winner);
        manager.report(this);
        // The match lingers at least 100 ticks, or the finisher plus 40: a 120-tick finisher gives
        // 160, none gives 100.
        long linger = Math.max(100, playFinisher(winner) + 40);
        celebrateSkins(winner, linger);
        task = Bukkit.getScheduler().runTaskLater(plugin, this::endNow, linger);
    }

    private void celebrateSkins(int winner, long ticks) {
        // Skipped without skins or for a winner outside 1..teams.size().
        if (plugin.skins() == null || winner < 1 || winner > teams.size()) return;
        try {
            var zwyc = new java.util.ArrayList<Player>();
            for (UUID id : teams.get(winner - 1)) {
                Player p = Bukkit.getPlayer(id);
                if (p != null) zwyc.add(p);
            }
            plugin.skins().celebrate(zwyc, ticks);
        } catch (RuntimeException ex) {
            // Failures are logged at fine level and dropped, so finishing continues.
            plugin.getLogger().fine("Chorągiewka zwycięzcy: " + ex);
        }
    }

    public final void abort(String message) { abort(message == null ? null : m -> message); }

    public final void abort(Function<GameMessages, String> message) {
        // Nothing left when already ENDED and backups are restored; an abort during the post-match
        // linger still reaches endNow.
        if (phase == Phase.ENDED && backups.isEmpty()) return;
        // Only a match still running counts as interrupted; during the linger the result was
        // already reported by finish().
        boolean interrupted = phase != Phase.ENDED;
        phase = Phase.ENDED;
        cancelTask();
        if (message != null)
            say(MatchChat.Icon.STOP, MatchChat.STOP,
                (p, m) -> Component.text(message.apply(m), MatchChat.STOP));
        endNow();
        // The manager gets the message rendered in the match's default message set.
        if (interrupted) manager.aborted(this, message == null ? null : message.apply(msg));
    }

    private void endNow() {
        cancelTask();
        // The away timer and list are cleared first, so no rejoin tick can act on the ended match.
        if (awayTask != null) awayTask.cancel();
        awayTask = null;
        away.clear();
        // Ids are copied before cleanup so the training return or the kick still has the roster.
        List<UUID> played = new java.util.ArrayList<>(allIds());
        try {
            // Subclass cleanup errors are logged rather than thrown, so player restore and removal
            // still happen.
            if (begun) afterEnd();
            else prepareAbandoned();
        }
        catch (RuntimeException e) { plugin.getLogger().warning("Sprzątanie po grze: " + e); }
        releaseStartChunks();
        // Players stay on the server when a training area exists or the match kicks afterwards;
        // restore gets !stay, and staying players not already in another match become spectators.
        boolean stay = plugin.training() != null || kicksAfterEnd();
        try {
            for (var e : backups.entrySet()) {
                Player p = Bukkit.getPlayer(e.getKey());
                if (p != null && p.isOnline()) {
                    e.getValue().restore(p, !stay);
                    if (stay && manager.gameOf(e.getKey()) == null)
                        p.setGameMode(GameMode.SPECTATOR);
                    // Resets the tab name that showRanks set for MM matches.
                    if (rankOf(e.getKey()) != null) RankBadge.tabName(p, null);
                }
            }
            backups.clear();
        } finally {
            // In finally so the match leaves the manager even if a restore throws.
            manager.remove(this);
        }
        // While the plug-in shuts down no task can be scheduled; the server drops the players anyway.
        if (!plugin.isEnabled()) return;
        // Only one follow-up runs: training when available, otherwise a delayed kick for reported
        // MM or official matches.
        if (plugin.training() != null) backToTraining(played);
        else if (kicksAfterEnd()) kickLater(played);
    }

    private void backToTraining(List<UUID> played) {
        for (UUID id : played) {
            Player p = Bukkit.getPlayer(id);
            if (p == null || !p.isOnline()) continue;
            // Skipped for players already in another match or already in training.
            if (manager.gameOf(id) != null || plugin.training().here(id)) continue;
            var lost = lostScreen(id, GameMessages.of(p));
            // The lost screen, when there is one, is shown before the player is sent back to
            // training.
            if (lost != null) LostScreen.show(plugin, p, lost);
            plugin.trainingAfterMatch(p);
        }
    }

    final boolean kicksAfterEnd() {
        // True only for matches that report a result and are MM, or run on an official service.
        return reportTo != null && (reportTo.mm() || plugin.service().official());
    }

    private void kickLater(List<UUID> players) {
        // Players who joined another match during the delay are not kicked.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            for (UUID id : players) {
                Player p = Bukkit.getPlayer(id);
                if (p != null && p.isOnline() && manager.gameOf(id) == null)
                    p.kick(Component.text(GameMessages.of(p).get("mg_mm_kick")));
            }
        }, KICK_DELAY_TICKS);
    }

    /**
     * Winning side once finish() has run; 0 before that.
     */
    private int decided = 0;

    /**
     * Ekran porażki dla przegranych meczu turniejowego (nie MM); null dla pozostałych.
     */
    final LostScreen.Content lostScreen(UUID id, GameMessages m) {
        // Only for reported non-MM matches that have a winner; MM matches, practice matches and
        // unfinished matches get null.
        if (reportTo == null || reportTo.mm() || decided <= 0) return null;
        int side = sideOf(id);
        // No screen for bystanders or for the winners themselves.
        if (side == 0 || side == decided) return null;
        List<String> winners = new ArrayList<>();
        for (UUID w : teams.get(decided - 1)) winners.add(names.getOrDefault(w, "?"));
        // A side-2 player who lost 1 to 3 gets mine 1 and theirs 3.
        int mine = score.score(side),
            theirs = score.score(decided);
        return LostScreen.content(m, mine, theirs,
            String.join(", ", winners), reportTo.match().round(), teams.size() > 2,
            plugin.siteUrl(), reportTo.tournament().id());
    }

    /** Arena this match was played on; null by default. */
    protected String arenaId() { return null; }

    /**
     * Sides are passed 0-based here; ids outside the match map to -1.
     */
    final JsonObject detailsJson() {
        return details.toJson(arenaId(), System.currentTimeMillis(),
            allIds(), id -> sideOf(id) - 1, stats);
    }

    /** Cleanup after the match, before players are restored. */
    protected void afterEnd() {}

    // ---- descendant hooks ----

    protected void onRoundStart() {}
    protected void onCountdown(int secondsLeft) {}
    /** Message key shown when the fighting starts. */
    protected String goKey() { return "mg_go"; }

    protected void onLive() {}
    protected int roundBreakTicks() { return 60; }
    protected void onRoundOver() {}

    void handleInteract(PlayerInteractEvent e) {}

    final String nameOf(UUID id) { return names.getOrDefault(id, "?"); }

    boolean owns(Location at) { return false; }

    void handleExplode(EntityExplodeEvent e) {}

    void handleBucketEmpty(PlayerBucketEmptyEvent e) {
        // The block tested is the clicked block's neighbour on the clicked face, where the liquid
        // would land.
        if (!live() || !buildable(e.getBlockClicked().getRelative(e.getBlockFace()))) e.setCancelled(true);
    }

    void handleFlow(BlockFromToEvent e) {}
    void handleLaunch(ProjectileLaunchEvent e) {}
    void handleConsume(PlayerItemConsumeEvent e) {}
    void handleInteractEntity(PlayerInteractEntityEvent e) {}
    void handlePearl(PlayerTeleportEvent e) {}
    boolean handleInventoryClick(InventoryClickEvent e) { return false; }

    private void cancelTask() {
        // Clearing the field lets cancelTask be called repeatedly.
        if (task != null) { task.cancel(); task = null; }
    }

    protected boolean absorbs(Player victim, UUID attacker) { return false; }

    boolean legacyCombat() { return LegacyCombat.legacy(kind); }

    protected boolean harmless() { return false; }

    /**
     * Last shove time in milliseconds per victim, used to rate-limit shove().
     */
    private final java.util.concurrent.ConcurrentMap<UUID, Long> shoved
        = new java.util.concurrent.ConcurrentHashMap<>();
    static final long SHOVE_COOLDOWN_MS = 450;

    /** Records a damage-free hit from an opponent, at most once per cooldown per victim. */
    final boolean shove(Player victim, UUID attacker) {
        // No shove outside LIVE, during spawn protection, without an attacker, or on oneself.
        if (phase != Phase.LIVE || protectedNow() || attacker == null || attacker.equals(victim.getUniqueId()))
            return false;
        // Teammates cannot shove each other; both sides are looked up with sideOf.
        if (sideOf(attacker) == sideOf(victim.getUniqueId())) return false;
        long now = System.currentTimeMillis();
        Long last = shoved.get(victim.getUniqueId());
        // A shove at 1000 ms blocks another on the same victim at 1300 (300 < 450) and allows one
        // at 1450.
        if (last != null && now - last < SHOVE_COOLDOWN_MS) return false;
        shoved.put(victim.getUniqueId(), now);
        damage.hit(victim.getUniqueId(), attacker, now);
        details.hit(attacker);
        // Reported as a melee, non-fatal hit; hook failures are logged at fine level so the shove
        // still counts.
        try { hurt(victim, attacker, false, false); }
        catch (RuntimeException e) { plugin.getLogger().fine("Zapis ciosu: " + e); }
        return true;
    }

    final void handleDamage(Player victim, EntityDamageEvent event, UUID attacker, boolean projectile) {
        // Outside LIVE, or in a harmless mode, every damage is cancelled, including fall and fire.
        if (phase != Phase.LIVE || harmless()) { event.setCancelled(true); return; }
        if (attacker != null) {
            // During spawn protection only self-inflicted damage goes through.
            if (protectedNow() && !attacker.equals(victim.getUniqueId())) { event.setCancelled(true); return; }
            if (sideOf(attacker) == sideOf(victim.getUniqueId())) { event.setCancelled(true); return; }
            if (absorbs(victim, attacker)) { event.setCancelled(true); return; }
            damage.hit(victim.getUniqueId(), attacker, System.currentTimeMillis());
        }
        // Recorded damage is capped at health plus absorption: 15 damage on 6 health and 4
        // absorption counts as 10.
        double dealt = Math.min(event.getFinalDamage(), victim.getHealth() + victim.getAbsorptionAmount());
        details.damage(victim.getUniqueId(), attacker, attacker == null ? -1 : sideOf(attacker) - 1, dealt,
            projectile);
        // Fatal when the final damage reaches current health (4 on 4 is fatal) and no held totem
        // saves the player.
        boolean fatal = victim.getHealth() - event.getFinalDamage() <= 0 && !savedByTotem(victim, event);
        try { hurt(victim, attacker, projectile, fatal); }
        catch (RuntimeException e) { plugin.getLogger().fine("Zapis ciosu: " + e); }
        // The real death is cancelled and onFatal takes over.
        if (fatal) { event.setCancelled(true); onFatal(victim); }
    }

    /** A held totem saves the player, except from void and kill damage. */
    static boolean savedByTotem(Player victim, EntityDamageEvent event) {
        EntityDamageEvent.DamageCause cause = event.getCause();
        // VOID and KILL damage always pass the totem.
        if (cause == EntityDamageEvent.DamageCause.VOID || cause == EntityDamageEvent.DamageCause.KILL) return false;
        PlayerInventory inv = victim.getInventory();
        // Only a totem in the main or off hand counts.
        return inv.getItemInMainHand().getType() == Material.TOTEM_OF_UNDYING
            || inv.getItemInOffHand().getType() == Material.TOTEM_OF_UNDYING;
    }

    protected final boolean hasPack(UUID id) {
        ResourcePackService packs = plugin.resourcePacks();
        return packs != null && packs.hasPack(id);
    }

    protected void hurt(Player victim, UUID attacker, boolean projectile, boolean fatal) {}

    /**
     * Swings outside LIVE are ignored.
     */
    void handleSwing(Player p) { if (phase == Phase.LIVE) swung(p); }

    protected void swung(Player p) {}

    /** Players are frozen in place during the countdown; looking around is allowed. */
    void handleMove(PlayerMoveEvent e) {
        // Only in COUNTDOWN; a change in X, Y or Z resets the position to where the player was,
        // keeping the new yaw and pitch so looking around still works.
        if (phase != Phase.COUNTDOWN) return;
        Location from = e.getFrom(), to = e.getTo();
        if (from.getX() != to.getX() || from.getZ() != to.getZ() || from.getY() != to.getY()) {
            Location frozen = from.clone();
            frozen.setYaw(to.getYaw());
            frozen.setPitch(to.getPitch());
            e.setTo(frozen);
        }
    }

    void handlePlace(BlockPlaceEvent e) {
        // Placing and breaking need a LIVE match and a block the mode calls buildable; by default
        // nothing is.
        if (phase != Phase.LIVE || !buildable(e.getBlock())) e.setCancelled(true);
    }

    void handleBreak(BlockBreakEvent e) {
        if (phase != Phase.LIVE || !buildable(e.getBlock())) e.setCancelled(true);
    }

    /** Intro before the first countdown; must run {@code then} when done. Default: nothing. */
    protected void playIntro(Runnable then) { then.run(); }

    /** A point was scored; {@code matchOver} if it ended the match. Default: nothing. */
    protected void onRoundWon(int side, boolean matchOver) {}

    /** Length of the winner's finisher in ticks. Default: zero. */
    protected int playFinisher(int winnerSide) { return 0; }

    // ==== ranked ====

    private final Map<UUID, Models.LyChange> lyChanges = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Entries whose UUID does not parse are skipped; a later change for the same player replaces
     * the earlier one.
     */
    final void rememberLy(List<Models.LyChange> changes) {
        for (Models.LyChange c : changes) {
            UUID id = Roster.parseUuid(c.minecraftUuid());
            if (id != null) lyChanges.put(id, c);
        }
    }

    protected final Models.LyChange lyOf(UUID player) { return lyChanges.get(player); }

    /** Rank of the player in an MM match, or null. */
    protected final String rankOf(java.util.UUID player) {
        // Compares the UUID without dashes, case-insensitively, to each participant's
        // minecraftUuid and returns the first match.
        if (reportTo == null || !reportTo.mm()) return null;
        String bare = player.toString().replace("-", "");
        for (Models.Participant s : reportTo.match().sides()) {
            if (s == null) continue;
            for (Models.Player p : s.playersOrEmpty())
                if (bare.equalsIgnoreCase(p.minecraftUuid())) return p.rank();
        }
        return null;
    }

    /** Shows ranks in the tab list and above nicknames. */
    protected final void showRanks() {
        // The tab name is set once per player through ranksShown, while nametags are refreshed on
        // every call.
        if (reportTo == null || !reportTo.mm()) return;
        List<Player> online = onlinePlayers();
        for (Player p : online) {
            String rank = rankOf(p.getUniqueId());
            if (rank != null && ranksShown.add(p.getUniqueId())) {
                RankBadge.tabName(p, rank);
            }
        }
        RankBadge.nametags(online, online, this::rankOf);
    }

    /**
     * Players whose tab rank is already set.
     */
    private final Set<UUID> ranksShown = new HashSet<>();

    // ==== spawn protection ====

    private volatile long protectedUntil;
    /**
     * protectionTask shows the protection countdown, tapeTask records replays each tick, and
     * secondTask runs the per-second hook.
     */
    private BukkitTask protectionTask;
    private BukkitTask tapeTask;
    private BukkitTask secondTask;

    protected final int roundsPlayed() {
        // Sum of all sides' points; a 3 to 2 match gives 5.
        int n = 0;
        for (int i = 1; i <= teams.size(); i++) n += score.score(i);
        return n;
    }

    /** Extra prep seconds on the very first countdown. */
    protected int prepSeconds() { return 0; }

    /**
     * Called once, on the first round's start.
     */
    protected void onPrepared() {}

    /** Marks a player ready during prep; when everyone is ready, prep is skipped. */
    void ready(Player p) {
        // Ready votes count only during the prep part of the first countdown; a repeat vote from
        // the same player is ignored.
        if (phase != Phase.COUNTDOWN || countdown <= baseCountdown) return;
        if (!readyPlayers.add(p.getUniqueId())) return;
        List<Player> all = onlinePlayers();
        int n = readyPlayers.size();
        for (Player x : all)
            x.sendActionBar(Component.text(
                GameMessages.of(x).get("mg_prep_ready", p.getName(), n, all.size()),
                NamedTextColor.GREEN));
        // When every online player is ready, the countdown drops to the base count, and the next
        // tick starts the normal count.
        if (all.stream().allMatch(x -> readyPlayers.contains(x.getUniqueId())))
            countdown = baseCountdown;
    }

    /**
     * Cleared at the start of each round in roundGo.
     */
    private final Set<UUID> readyPlayers = new HashSet<>();

    /** Seconds of spawn protection after the start. */
    protected int protectionSeconds() { return 0; }

    /**
     * Cancels any earlier protection task; zero or fewer seconds sets protectedUntil to 0, so
     * protectedNow() is false.
     */
    private void startProtection() {
        int seconds = protectionSeconds();
        if (protectionTask != null) protectionTask.cancel();
        if (seconds <= 0) { protectedUntil = 0; return; }
        protectedUntil = System.currentTimeMillis() + seconds * 1000L;

        // A one-element array as a counter the lambda can change. With 3 seconds the bar shows 3,
        // 2 and 1, then the over message, and the task cancels itself.
        int[] left = { seconds };
        protectionTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            boolean over = left[0] <= 0 || phase != Phase.LIVE;
            for (Player p : onlinePlayers()) {
                GameMessages m = GameMessages.of(p);
                p.sendActionBar(Component.text(over
                    ? m.get("mg_protection_over")
                    : m.get("mg_protection", left[0])));
            }
            if (over && protectionTask != null) protectionTask.cancel();
            left[0]--;
        }, 0L, 20L);
    }

    /**
     * Compares wall-clock time with the end set by startProtection.
     */
    boolean protectedNow() { return System.currentTimeMillis() < protectedUntil; }

    protected boolean hunger() { return false; }

    protected boolean noNaturalRegen() { return false; }

    protected boolean buildable(Block b) { return false; }

    protected boolean owns(Block b) { return false; }

    final boolean live() { return phase == Phase.LIVE; }

    public final Phase phase() { return phase; }
    public final GameKind kind() { return kind; }
    public final FirstTo score() { return score; }
    public final Models.MatchRef reportTo() { return reportTo; }
    /**
     * Null for practice matches.
     */
    final Models.PrivateMatch privateMatch() {
        return reportTo == null ? null : reportTo.match().privateMatch();
    }
    /** Rule value from a private match, or {@code def}. */
    protected final int rule(String key, int def) {
        Models.PrivateMatch p = privateMatch();
        // Falls back to def when the match is not private.
        return p == null ? def : p.rule(key, def);
    }

    /**
     * @return {@code true} if the game handles the quit itself
     */
    final boolean playerQuit(UUID id) {
        // After the end there is nothing to do, and the quit counts as handled.
        if (phase == Phase.ENDED) return true;
        if (!firstRoundDone) {
            int side = sideOf(id);
            // Before the first round goes live, a ranked duel-sided match whose quitter leaves no
            // teammate online forfeits at once.
            if (ranked() && teams.size() == 2 && side > 0 && !othersOnline(side, id)) {
                final String name = nameOf(id);
                say(MatchChat.Icon.STOP, MatchChat.STOP,
                    (p, m) -> Component.text(m.get("mg_quit_forfeit", name), MatchChat.STOP));
                forfeit(side);
                return true;
            }
            // false tells the caller this game does not handle the quit itself.
            if (!playsOnWithoutQuitter()) return false;
            // Before the first round the player is only marked away; tickCountdown calls
            // onPlayerAway for them once the match goes live.
            away.put(id, rejoinSeconds());
            if (awayTask == null)
                awayTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tickAway, 20L, 20L);
            return true;
        }
        // After the first round the away handling runs at once; the timer starts one second later
        // and ticks every second.
        away.put(id, rejoinSeconds());
        onPlayerAway(id);
        if (awayTask == null)
            awayTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tickAway, 20L, 20L);
        return true;
    }

    protected boolean playsOnWithoutQuitter() { return false; }

    final boolean ranked() { return reportTo != null && reportTo.ranked(); }

    /**
     * Teammates already marked away do not count as online.
     */
    private boolean othersOnline(int side, UUID quit) {
        for (UUID id : teams.get(side - 1)) {
            if (id.equals(quit) || away.containsKey(id)) continue;
            Player p = Bukkit.getPlayer(id);
            if (p != null && p.isOnline()) return true;
        }
        return false;
    }

    /** Players who left, with seconds left to return. */
    private final Map<UUID, Integer> away = new LinkedHashMap<>();
    /**
     * Set by onPlayerAway when a whole side is gone; cleared when play resumes or by forfeit.
     */
    private boolean paused;
    private BukkitTask awayTask;
    /**
     * Default rejoin window in seconds; rejoinSeconds() can change it.
     */
    static final int RETURN_SECONDS = 60;

    final boolean isAway(UUID id) { return away.containsKey(id); }

    protected int rejoinSeconds() { return RETURN_SECONDS; }

    /** The match is on hold because a whole side left. */
    final boolean paused() { return paused; }

    /** Anyone of the side is online and not away. */
    protected final boolean sideOnline(int side) {
        // False for an out-of-range side; a player must be online and not marked away.
        if (side < 1 || side > teams.size()) return false;
        for (UUID id : teams.get(side - 1)) {
            Player p = Bukkit.getPlayer(id);
            if (p != null && p.isOnline() && !away.containsKey(id)) return true;
        }
        return false;
    }

    /**
     * Acts only when the leaver's whole side is gone: the match is paused and set to BETWEEN,
     * which stops damage and scoring; a live round also gets onRoundOver.
     */
    protected void onPlayerAway(UUID id) {
        int side = sideOf(id);
        if (side == 0 || sideOnline(side) || phase == Phase.ENDED) return;

        boolean wasLive = phase == Phase.LIVE;
        paused = true;
        phase = Phase.BETWEEN;
        cancelTask();
        if (wasLive) onRoundOver();
        final String name = nameOf(id);
        title(m -> m.get("mg_away_title", name),
              m -> m.get("mg_away_sub", RETURN_SECONDS));
    }

    /**
     * Runs every second over a copy of away. An entry keeps waiting while time is left and either
     * under 60 seconds have passed, a teammate is online, or a teammate left less than 59 seconds
     * ago; so an empty side expires after about 60 seconds even with a longer window.
     */
    private void tickAway() {
        int window = rejoinSeconds();
        for (Map.Entry<UUID, Integer> e : new java.util.ArrayList<>(away.entrySet())) {
            int left = e.getValue() - 1;
            int gone = window - left;
            int side = sideOf(e.getKey());
            if (left > 0 && (gone < 60 || sideOnline(side) || lastGone(side, window) < 59)) {
                away.put(e.getKey(), left);
                // Long windows announce only every 30 seconds, until the last 15.
                if (window > 60 && gone > 5 && left > 15 && left % 30 != 0) continue;
                final String name = nameOf(e.getKey());
                for (Player p : onlinePlayers())
                    p.sendActionBar(Component.text(
                        GameMessages.of(p).get("mg_away_bar", name, left),
                        NamedTextColor.GOLD));
            } else {
                // Removed before onAwayExpired so lastGone no longer sees it; if the match ended,
                // endNow has already cleared away and cancelled the timer.
                away.remove(e.getKey());
                onAwayExpired(e.getKey());
                if (phase == Phase.ENDED) return;   // onAwayExpired has finished the game
            }
        }
        // The timer stops once nobody is away.
        if (away.isEmpty() && awayTask != null) { awayTask.cancel(); awayTask = null; }
    }

    /** Seconds since the most recent departure from {@code side}. */
    private int lastGone(int side, int window) {
        // Uses stored seconds left, so the time since leaving is window minus that value; a side
        // with nobody away gives Integer.MAX_VALUE, which never passes the 59-second check.
        int min = Integer.MAX_VALUE;
        for (Map.Entry<UUID, Integer> en : away.entrySet())
            if (sideOf(en.getKey()) == side)
                min = Math.min(min, window - en.getValue());
        return min;
    }

    /** The player did not return in time; an empty side forfeits. */
    protected void onAwayExpired(UUID id) {
        // A side with someone online still plays on; only a fully gone side forfeits.
        int side = sideOf(id);
        if (side == 0 || sideOnline(side) || phase == Phase.ENDED) return;
        forfeit(side);
    }

    /** The losing side gives up; only for two-sided matches. */
    protected final void forfeit(int loser) {
        // Ignored once ENDED and for matches with more than two sides.
        if (phase == Phase.ENDED || teams.size() != 2) return;
        int winner = loser == 1 ? 2 : 1;
        paused = false;
        score.forfeit(winner);
        // The chat line replaces the normal win announcement, so finish is called with announce
        // false.
        say(MatchChat.Icon.FLAG, MatchChat.GOLD,
            (p, m) -> sideOf(p.getUniqueId()) == winner
                ? MatchChat.bold(m.get("ch_forfeit_win"), MatchChat.GOLD)
                : Component.text(m.get("ch_forfeit")));
        finish(false);
    }

    final void playerReturned(Player p) {
        // Only players marked away are handled; other rejoins are ignored here.
        if (away.remove(p.getUniqueId()) == null) return;
        rejoined(p);
        onPlayerBack(p);
    }

    /** Resumes a paused match once every side is back, otherwise puts the player back in. */
    protected void onPlayerBack(Player p) {
        final String name = p.getName();
        // A paused match resumes only when every side has someone online, then starts a fresh
        // round through prepareRound.
        if (paused) {
            for (int side = 1; side <= teams.size(); side++)
                if (!sideOnline(side)) return;
            paused = false;
            title(m -> m.get("mg_back_title", name),
                  m -> m.get("mg_back_sub"));
            prepareRound();
            return;
        }
        // When not paused, the returning player just goes back to their spawn with a kit.
        placeBack(p);
    }

    protected final void placeBack(Player p) {
        int side = sideOf(p.getUniqueId());
        if (side == 0 || phase == Phase.ENDED) return;
        readyPlayer(p);
        // A player not found in the team list gets spawn index 0.
        p.teleport(spawn(side, Math.max(0, teams.get(side - 1).indexOf(p.getUniqueId()))));
        kit(p, side);
    }

    protected void rejoined(Player p) {}

    protected boolean outOfPlay(UUID id) { return false; }
    protected void leftWhileOut(UUID id) {}

    /**
     * A camera point 14 blocks above and 22 blocks on the +Z side of the arena centre, aimed at
     * the centre.
     */
    public final Location watchSpot() {
        Location center = new Location(world, ox + 0.5, oy + 2, oz + 0.5);
        Location at = center.clone().add(0, 14, 22);
        at.setDirection(center.toVector().subtract(at.toVector()));
        return at;
    }

    public final Location wideSpot() {
        // Farther and higher than watchSpot: 18 blocks toward -X, 26 up and 40 toward +Z, aimed at
        // the centre.
        Location center = new Location(world, ox + 0.5, oy + 2, oz + 0.5);
        Location at = center.clone().add(-18, 26, 40);
        at.setDirection(center.toVector().subtract(at.toVector()));
        return at;
    }

    public final Location topSpot() {
        Location at = new Location(world, ox + 0.5, oy + 42, oz + 0.5);
        // Pitch 90 looks straight down from 42 blocks above the origin.
        at.setPitch(90f);
        return at;
    }

    public final boolean involves(UUID id) { return sideOf(id) != 0; }

    /**
     * A new list on each call, side 1 first, in team order.
     */
    public final List<UUID> allIds() {
        List<UUID> all = new ArrayList<>();
        for (List<UUID> team : teams) all.addAll(team);
        return all;
    }

    public final int teamCount() { return teams.size(); }

    /** 1-based side of the player, 0 if not in this match. */
    protected final int sideOf(UUID id) {
        // The first team that contains the id decides the side.
        for (int i = 0; i < teams.size(); i++)
            if (teams.get(i).contains(id)) return i + 1;
        return 0;
    }

    protected final String scoreLine(GameMessages m) {
        // For example "Blue 2 · Red 1", with side names from sideName.
        List<String> parts = new ArrayList<>();
        for (int side = 1; side <= teams.size(); side++)
            parts.add(sideName(side, m) + " " + score.score(side));
        return String.join(" · ", parts);
    }

    protected final List<Player> players() {
        List<Player> out = new ArrayList<>();
        for (UUID id : allIds()) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) out.add(p);
        }
        return out;
    }

    final void barAll(Function<GameMessages, String> text) {
        // Each player gets the text in their own message set, in aqua.
        for (UUID id : allIds()) {
            Player p = Bukkit.getPlayer(id);
            if (p != null)
                p.sendActionBar(Component.text(text.apply(GameMessages.of(p)), NamedTextColor.AQUA));
        }
    }

    final String sideLabel(int side, GameMessages m) { return sideName(side, m); }

    /** Side name: the player's nick in duels, the team name otherwise. */
    protected String sideName(int side, GameMessages m) {
        // In duels the side's first player names it, and "—" stands for an empty side; other modes
        // use the key mg_side plus the number.
        var ids = teams.get(side - 1);
        if (kind == GameKind.DUELS)
            return ids.isEmpty() ? "—" : nameOf(ids.get(0));
        return m.get("mg_side" + side);
    }

    /** Team color; null in duels or for an unknown side. */
    final NamedTextColor teamColor(int side) {
        // Sides 1 to 11 have fixed colours; any higher side falls to DARK_RED.
        if (side < 1 || side > teams.size() || kind == GameKind.DUELS) return null;
        return switch (side) { case 1 -> NamedTextColor.BLUE; case 2 -> NamedTextColor.RED;
            case 3 -> NamedTextColor.GREEN; case 4 -> NamedTextColor.YELLOW;
            case 5 -> NamedTextColor.GOLD; case 6 -> NamedTextColor.DARK_PURPLE;
            case 7 -> NamedTextColor.LIGHT_PURPLE; case 8 -> NamedTextColor.AQUA;
            case 9 -> NamedTextColor.WHITE; case 10 -> NamedTextColor.GRAY;
            case 11 -> NamedTextColor.DARK_GRAY;
            default -> NamedTextColor.DARK_RED; };
    }

    protected final String sideName(int side) { return sideName(side, msg); }

    public final String describe(GameMessages m) {
        // More than two sides use the multi-side line with the full score line; otherwise the line
        // shows side 1 and side 2 with their points.
        if (teams.size() > 2) return m.get("mg_status_multi",
            kind.id(), scoreLine(m), score.target());
        return m.get("mg_status_line",
            kind.id(), sideName(1, m), score.score1(),
            score.score2(), sideName(2, m), score.target());
    }

    final void tellAll(Function<GameMessages, String> text) { tell(text); }

    /**
     * A second call while the task runs is ignored; the first run comes one tick later, then every
     * 20 ticks.
     */
    protected final void startEverySecond(Runnable tick) {
        if (secondTask == null)
            secondTask = Bukkit.getScheduler().runTaskTimer(plugin, tick, 1L, 20L);
    }

    protected final void stopEverySecond() {
        if (secondTask != null) secondTask.cancel();
        secondTask = null;
    }

    protected final void startTaping(ReplayTape tape, Supplier<List<Player>> who) {
        if (tapeTask != null) return;
        // Records every tick, but only while LIVE.
        tapeTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (phase == Phase.LIVE) tape.record(who.get());
        }, 1L, 1L);
    }

    protected final void stopTaping(ReplayTape tape) {
        // The tape is cleared along with stopping the recording.
        if (tapeTask != null) tapeTask.cancel();
        tapeTask = null;
        tape.clear();
    }

    // ---- match chat ----

    protected final void tell(Function<GameMessages, String> text) {
        // Info icon and muted colour for plain text.
        say(MatchChat.Icon.INFO, MatchChat.MUTED, (p, m) -> Component.text(text.apply(m), MatchChat.MUTED));
    }

    protected final void say(MatchChat.Icon icon, TextColor color, BiFunction<Player, GameMessages, Component> body) {
        for (Player p : players()) {
            // Each recipient gets the pack or non-pack form of the line and text in their own
            // message set.
            boolean pack = plugin.resourcePacks() != null && plugin.resourcePacks().hasPack(p.getUniqueId());
            p.sendMessage(MatchChat.line(pack, icon, color, body.apply(p, GameMessages.of(p))));
        }
    }

    final Component sidePart(int side, GameMessages m, boolean genitive) {
        if (kind == GameKind.DUELS) return Component.text(sideName(side, m), NamedTextColor.WHITE);
        NamedTextColor color = teamColor(side);
        // Genitive forms use the same key with "_gen" appended.
        return Component.text(m.get("mg_side" + side + (genitive ? "_gen" : "")),
            color == null ? NamedTextColor.WHITE : color);
    }

    /** Score from the player's point of view: own side first. */
    private Component scoreFor(Player p, GameMessages m) {
        // With more than two sides the full score line is shown; otherwise a side-2 player at 1 to
        // 3 sees 3 to 1.
        if (teams.size() > 2) return MatchChat.bold(scoreLine(m), NamedTextColor.WHITE);
        boolean second = sideOf(p.getUniqueId()) == 2;
        return MatchChat.score(second ? score.score2() : score.score1(), second ? score.score1() : score.score2());
    }

    final void announceStart(int target) {
        say(MatchChat.Icon.START, MatchChat.START, (p, m) -> {
            Component start = MatchChat.bold(m.get("ch_start"), MatchChat.START);
            int side = sideOf(p.getUniqueId());
            // The team line is added when the player's side has a colour and the mode is
            // last-team-standing or a single point; otherwise a target above 1 adds a "first to"
            // part.
            if (side > 0 && teamColor(side) != null && (kind.lastTeamStanding() || target <= 1))
                return start.append(Component.text(" "))
                    .append(MatchChat.fill(m.get("ch_on_team"), sidePart(side, m, true)));
            if (target <= 1) return start;
            return start.append(Component.text(" "))
                .append(MatchChat.fill(m.get("ch_first_to"),
                    MatchChat.bold(String.valueOf(target), NamedTextColor.WHITE)));
        });
    }

    /**
     * Scorers see a bold point line in their team colour, gold in duels; everyone else sees which
     * side scored. Both get the score from their own side's view.
     */
    private void announcePoint(int side) {
        NamedTextColor color = teamColor(side);
        for (Player p : players()) {
            GameMessages m = GameMessages.of(p);
            boolean mine = sideOf(p.getUniqueId()) == side;
            Component body = (mine
                    ? MatchChat.bold(m.get("ch_point"), color == null ? MatchChat.GOLD : color)
                    : MatchChat.fill(m.get("ch_point_for"), sidePart(side, m, true)))
                .append(Component.text(" ")).append(scoreFor(p, m));
            boolean pack = plugin.resourcePacks() != null && plugin.resourcePacks().hasPack(p.getUniqueId());
            p.sendMessage(MatchChat.line(pack, MatchChat.Icon.POINT,
                mine ? MatchChat.GOLD : color == null ? MatchChat.MUTED : color, body));
        }
    }

    private void announceWin(int winner) {
        // The score is appended only in two-sided matches played to more than one point, and only
        // for participants.
        boolean scored = score.target() > 1;
        for (Player p : players()) {
            GameMessages m = GameMessages.of(p);
            int side = sideOf(p.getUniqueId());
            Component body;
            TextColor icon;
            if (side == winner) {
                body = MatchChat.bold(m.get("ch_win"), MatchChat.GOLD);
                icon = MatchChat.GOLD;
            } else if (side > 0 && teams.size() == 2) {
                body = MatchChat.bold(m.get("ch_loss"), MatchChat.RED);
                icon = MatchChat.MUTED;
            } else {
                body = MatchChat.fill(m.get("ch_winners"), sidePart(winner, m, false));
                icon = MatchChat.MUTED;
            }
            if (scored && teams.size() == 2 && side > 0)
                body = body.append(Component.text(" ")).append(scoreFor(p, m));
            boolean pack = plugin.resourcePacks() != null && plugin.resourcePacks().hasPack(p.getUniqueId());
            p.sendMessage(MatchChat.line(pack, MatchChat.Icon.CUP, icon, body));
        }
    }

    protected final void title(Function<GameMessages, String> main, Function<GameMessages, String> sub) {
        // No fade-in, 900 ms on screen and a 100 ms fade-out, so a title sent each second lasts
        // about one second.
        Title.Times times = Title.Times.times(Duration.ZERO, Duration.ofMillis(900), Duration.ofMillis(100));
        for (Player p : players()) {
            GameMessages m = GameMessages.of(p);
            p.showTitle(Title.title(Component.text(main.apply(m)), Component.text(sub.apply(m)), times));
        }
    }

    protected final void recordDeath(Player victim) {
        // The killer credit comes from recent hits stored in damage; a credited killer becomes the
        // latest highlight.
        DamageTracker.Credit credit = damage.resolveDeath(victim.getUniqueId(), System.currentTimeMillis());
        stats.death(victim.getUniqueId(), credit);
        if (credit.killer() != null) markAction(nameOf(credit.killer()));
    }

    /**
     * n orders highlights; who is the player's id.
     */
    record Highlight(long n, UUID who) {}
    /**
     * Static, so highlight numbers keep rising across all matches.
     */
    private static final AtomicLong HIGHLIGHTS = new AtomicLong();
    private volatile Highlight highlight;

    /** Latest highlighted action, or null. */
    final Highlight highlight() { return highlight; }

    /** Name of the player who scored the last point, or null. */
    protected String pointBy() { return null; }

    /** Marks the player with this name as the author of the latest action. */
    final void markAction(String who) {
        // Finds the player by the name captured at construction; the first entry with that name
        // wins, and an unknown name changes nothing.
        if (who == null) return;
        for (var en : names.entrySet())
            if (who.equals(en.getValue())) {
                highlight = new Highlight(HIGHLIGHTS.incrementAndGet(), en.getKey());
                return;
            }
    }

    public final List<Models.PlayerStat> apiStats() {
        // Sides here are 1-based, unlike detailsJson, which passes them 0-based.
        return stats.toApi(id -> sideOf(id), id -> names.getOrDefault(id, "?"));
    }
}
