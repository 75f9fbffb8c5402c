package pl.vellero.wdcz.games;

import com.google.gson.JsonObject;

import io.papermc.paper.chat.ChatRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerEggThrowEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;

import pl.vellero.wdcz.ApiException;
import pl.vellero.wdcz.Models;
import pl.vellero.wdcz.ResultService;
import pl.vellero.wdcz.WdczPlugin;

/**
 * Orchestrates the game instances and routes the Bukkit events they need.
 */
public final class GameManager implements Listener {
    private final WdczPlugin plugin;
    private GameMessages messages; // re-read by reload()
    /**
     * Concurrent because onChat reads it off the main thread through hearsChat and viewOf.
     */
    private final Map<UUID, Game> byPlayer = new ConcurrentHashMap<>();
    /** Players currently marked as out of play (see {@link #markOut} and {@link #markBack}). */
    private final Set<UUID> outWatchers = ConcurrentHashMap.newKeySet();
    /**
     * Spectators following a private match from outside it, kept apart from {@link #byPlayer}.
     */
    private final Map<UUID, Game> watching = new ConcurrentHashMap<>();
    /**
     * Invited private-match spectators waiting to be moved to the match they may watch.
     */
    private final Map<UUID, Game> pendingWatch = new ConcurrentHashMap<>();
    /** Team colour for each player's chat line while a game runs; cleared when the game is removed. */
    private final Map<UUID, NamedTextColor> chatColors = new ConcurrentHashMap<>();
    private final List<Game> games = new ArrayList<>();
    private final Lobby lobby;
    private final ArenaVisit visits;
    private final KitLayouts layouts;
    private final FairPlay fairPlay;
    private final LegacyCombat combat;

    /** The hall where players wait for a match. */
    public Lobby lobby() {
        return lobby;
    }

    /** Saved kit layouts per player. */
    KitLayouts layouts() {
        return layouts;
    }

    /**
     * Loads the player's saved kit layouts from their account in the background and applies the usable ones.
     */
    void loadLayout(UUID id) {
        if (!plugin.keyConfigured()) {
            return;
        }
        // Accounts are keyed by the UUID without hyphens.
        String bare = id.toString().replace("-", "");
        List<String> keys = Arrays.stream(TrainingKitEditor.EDITABLE).map(DuelsKit::layoutKey).toList();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                Map<String, Map<String, Map<Integer, Integer>>> byKit = plugin.service().kitLayouts(keys, List.of(bare));
                // Results are applied on the main thread. A layout that KitLayouts.usable rejects
                // is skipped.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    for (var e : byKit.entrySet()) {
                        Map<Integer, Integer> layout = e.getValue().get(bare);
                        if (KitLayouts.usable(layout)) {
                            layouts.set(id, e.getKey(), layout);
                        }
                    }
                });
            } catch (ApiException | RuntimeException e) {
                plugin.getLogger().fine("Układ zestawu z konta: " + e.getMessage());
            }
        });
    }

    /** Stores a kit layout locally and, when configured, on the player's account. */
    void saveLayout(UUID id, DuelsKit kit, Map<Integer, Integer> layout) {
        // The local copy is stored first, so it is kept even without a configured key or when the
        // upload fails.
        layouts.set(id, kit.layoutKey(), layout);
        if (!plugin.keyConfigured()) {
            return;
        }
        String bare = id.toString().replace("-", "");
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                plugin.service().putKitLayout(bare, kit.layoutKey(), layout);
            } catch (ApiException | RuntimeException e) {
                plugin.getLogger().fine("Zapis układu zestawu na koncie: " + e.getMessage());
            }
        });
    }

    ArenaVisit visits() {
        return visits;
    }

    /** True while this player has entered a game, whether or not it has started yet. */
    boolean inGame(UUID id) {
        return byPlayer.containsKey(id);
    }

    public GameManager(WdczPlugin plugin) {
        this.plugin = plugin;
        this.lobby = new Lobby(plugin, this);
        this.visits = new ArenaVisit(lobby);
        this.messages = new GameMessages(plugin.getConfig().getString("language", "pl"));
        this.layouts = new KitLayouts(plugin);
        this.fairPlay = new FairPlay(plugin, this);
        this.combat = new LegacyCombat(plugin, this);
    }

    public LegacyCombat combat() {
        return combat;
    }

    public FairPlay fairPlay() {
        return fairPlay;
    }

    WdczPlugin plugin() {
        return plugin;
    }

    GameMessages messages() {
        return messages;
    }

    /** Re-read the configured language. */
    public void reload() {
        this.messages = new GameMessages(plugin.getConfig().getString("language", "pl"));
    }

    public boolean enabled() {
        return plugin.getConfig().getBoolean("minigames.enabled", true);
    }

    /**
     * An unmodifiable snapshot of the games being played right now.
     */
    public List<Game> games() {
        return List.copyOf(games);
    }

    /** The game this player is in, or null. */
    public Game gameOf(UUID id) {
        return byPlayer.get(id);
    }

    /**
     * Starts a match for two sides, or returns a player-facing reason when it can't
     * (null on success).
     */
    public String start(GameKind kind, List<Player> s1, List<Player> s2, Models.MatchRef reportTo) {
        return start(kind, List.of(s1, s2), reportTo);
    }

    /**
     * Starts an N-side match; the two-side overload delegates here.
     */
    public String start(GameKind kind, List<List<Player>> sides, Models.MatchRef reportTo) {
        return start(kind, sides, reportTo, null);
    }

    /**
     * Starts a match. {@code kit} pins the loadout; when null, the kit comes
     * from the reported match, if there is one.
     */
    public String start(GameKind kind, List<List<Player>> sides, Models.MatchRef reportTo, DuelsKit kit) {
        return start(kind, sides, reportTo, kit, null);
    }

    /**
     * Starts a match, {@code arena} overriding the referenced match's own arena.
     */
    public String start(GameKind kind, List<List<Player>> sides, Models.MatchRef reportTo, DuelsKit kit, String arena) {
        // A match needs at least two sides and no more than the kind allows. An empty or oversized
        // side list is refused before anything is touched.
        if (sides.size() < 2 || sides.size() > kind.maxTeams()) {
            return messages.get("mg_need_two_sides");
        }
        for (List<Player> team : sides) {
            for (Player p : team) {
                // A player already mapped to a game refuses the whole start, so one player is
                // never in two games.
                if (byPlayer.containsKey(p.getUniqueId())) {
                    return messages.get("mg_already_playing", p.getName());
                }
            }
        }
        int limit = ArenaPool.size(plugin);
        // The number of running games is capped by the arena pool size. Reaching the limit refuses
        // the start.
        if (games.size() >= limit) {
            return messages.get("mg_full", limit);
        }
        int target = targetFor(kind, reportTo);

        boolean sliced = MatchStart.sliced(plugin);
        // Without slicing, every player leaves training right away, before a slot is picked.
        if (!sliced) {
            // A sliced start moves players out of training through TrainingExit instead.
            for (List<Player> team : sides) {
                for (Player p : team) {
                    plugin.leaveTraining(p);
                }
            }
        }
        Game game;
        Random random = new Random();
        // An explicit arena wins over the reported match's own arena.
        String wanted = arena != null ? arena : reportTo != null ? reportTo.match().arena() : null;
        DuelsKit duelsKit = kit != null ? kit : DuelsKit.of(reportTo != null ? reportTo.match().kit() : null);
        // Classic Duels keeps the plain slot pick; other fields pick a prepared map.
        DuelsMap duelsMap = kind == GameKind.DUELS && duelsKit.field() != DuelsField.CLASSIC
                ? DuelsMap.pick(plugin, GamesWorld.arenas(plugin), this::slotTaken, random, duelsKit.field(), wanted)
                : null;
        BridgeMap bridge = kind == GameKind.BRIDGE
                ? BridgeMap.pick(plugin, GamesWorld.arenas(plugin), this::slotTaken, random, wanted) : null;
        BedWarsMap bedwars = kind == GameKind.BEDWARS
                ? BedWarsMap.pick(plugin, GamesWorld.arenas(plugin), this::slotTaken, random, wanted) : null;
        FlagWarsMap flag = kind == GameKind.FLAGWARS
                ? FlagWarsMap.pick(plugin, GamesWorld.arenas(plugin), this::slotTaken, random, wanted) : null;
        // Sky Wars uses its own slot pick, a prepared Duels map uses that map's pool, and classic
        // Duels uses the plain slot pick. Bridge, Flag Wars and Bed Wars use the pool of the map
        // picked above; for Bed Wars that map is the only one set, so bedwars must be non-null
        // here.
        int slot = kind == GameKind.SKYWARS
            ? SkyWarsGame.pickSlot(plugin, this::slotTaken)
            : duelsMap != null
                ? ArenaPool.pick(plugin, GamesWorld.arenas(plugin), this::slotTaken, duelsMap.pool)
                : kind == GameKind.DUELS
                ? ArenaPool.pickSlot(plugin, GamesWorld.arenas(plugin), this::slotTaken, random, wanted)
                : ArenaPool.pick(plugin, GamesWorld.arenas(plugin), this::slotTaken,
                        bridge != null ? bridge.pool : flag != null ? flag.pool : bedwars.pool);
        game = switch (kind) {
            case DUELS -> new DuelsGame(this, slot, sides.get(0), sides.get(1), target, reportTo, duelsKit, duelsMap);
            case BRIDGE -> new BridgeGame(this, slot, sides.get(0), sides.get(1), target, reportTo, bridge);
            case BEDWARS -> new BedWarsGame(this, slot, sides, target, reportTo, bedwars);
            case SKYWARS -> new SkyWarsGame(this, slot, sides, reportTo, wanted);
            case FLAGWARS -> new FlagWarsGame(this, slot, sides.get(0), sides.get(1), target, reportTo, flag);
        };
        games.add(game);
        // byPlayer and chat colours are filled in before separate() runs, because separate()
        // decides visibility through viewOf.
        for (UUID id : game.allIds()) {
            byPlayer.put(id, game);
            NamedTextColor color = game.teamColor(game.sideOf(id));
            if (color != null) {
                chatColors.put(id, color);
            }
        }
        // Runs after byPlayer is filled, so players in the same match see each other and everyone
        // else is hidden.
        for (Player p : game.onlinePlayers()) {
            separate(p);
        }
        if (sliced) {
            // In the sliced path the result is reported as accepted at once. Later failures abort
            // the game through the error callback instead of returning a reason.
            TrainingExit exit = TrainingExit.of(plugin, this, sides);
            MatchStart.run(plugin, game, exit,
                // The game can end before the staged start completes.
                () -> games.contains(game) && game.phase() != Game.Phase.ENDED,
                () -> begun(game, target),
                e -> {
                    plugin.getLogger().warning("Nie udało się uruchomić gry: " + e);
                    game.abort((String) null);
                });
            return null;
        }
        // SkyWars prepares its arena first and launches once that is done.
        if (game instanceof SkyWarsGame sky) {
            sky.prepare(() -> {
                // prepare finishes later, so the game may have been removed or ended meanwhile. A
                // failed launch skips the send-off.
                if (games.contains(sky) && sky.phase() != Game.Phase.ENDED && launch(sky) == null) {
                    begun(sky, target);
                }
            });
            return null;
        }
        String error = launch(game);
        if (error != null) {
            return error;
        }
        begun(game, target);
        return null;
    }

    /** Starts the game, converting a setup failure into the start's refusal reason. */
    private String launch(Game game) {
        try {
            game.start();
            return null;
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Nie udało się uruchomić gry: " + e);
            game.abort((String) null);
            return e.toString();
        }
    }

    /** The immediate send-off, shared by the synchronous and the sliced paths. */
    private void begun(Game game, int target) {
        fairPlay.started(game);
        game.announceStart(target);
        watchPrivate(game);
    }

    /**
     * Sends a private match's invited spectators to watch it. Every invitee becomes a pending watch;
     * those online now are moved in, the rest when they join.
     */
    private void watchPrivate(Game game) {
        Models.PrivateMatch priv = game.privateMatch();
        // A match without private settings has no invited spectators.
        if (priv == null) {
            return;
        }
        List<UUID> here = new ArrayList<>();
        for (String raw : priv.spectatorsOrEmpty()) {
            UUID id;
            try {
                // Entries that are not a valid UUID are skipped.
                id = TrainingMode.uuid(raw);
            } catch (IllegalArgumentException e) {
                continue;
            }
            pendingWatch.put(id, game);
            Player p = Bukkit.getPlayer(id);
            if (p != null && p.isOnline()) {
                here.add(id);
            }
        }
        if (here.isEmpty()) {
            return;
        }
        TrainingExit queue = new TrainingExit(here, p -> {
            // Moves a player only if they are still pending for this match. Someone who joined a
            // game, or whose match already released its watchers, is skipped.
            if (pendingWatch.get(p.getUniqueId()) == game) {
                watch(p, game);
            }
        });
        if (!MatchStart.sliced(plugin)) {
            // A deadline of Long.MAX_VALUE lets one step process the whole queue at once.
            queue.step(Long.MAX_VALUE);
            return;
        }
        // Move spectators over several ticks, within a 4 ms budget per tick.
        Bukkit.getScheduler().runTaskTimer(plugin, task -> {
            // The deadline is now plus 4,000,000 ns, which is 4 ms. The timer is cancelled once
            // step reports the queue is drained.
            if (queue.step(System.nanoTime() + 4_000_000L)) {
                task.cancel();
            }
        }, 1L, 1L);
    }

    /**
     * Puts {@code p} into spectator mode watching this match.
     */
    void watch(Player p, Game game) {
        UUID id = p.getUniqueId();
        // The pending entry is cleared before the checks, so a refused watch is not retried on the
        // next join.
        pendingWatch.remove(id);
        // Players in a game, and matches that are gone or ended, are never watched.
        if (byPlayer.containsKey(id) || !games.contains(game) || game.phase() == Game.Phase.ENDED) {
            return;
        }
        plugin.leaveTraining(p);
        watching.put(id, game);
        p.closeInventory();
        p.getInventory().clear();
        p.setGameMode(GameMode.SPECTATOR);
        try {
            // A failed teleport is only logged. The player stays in spectator mode with an empty
            // inventory.
            p.teleport(game.watchSpot());
        } catch (RuntimeException e) {
            plugin.getLogger().fine("Widz meczu prywatnego: " + e);
        }
        separate(p);
        p.sendActionBar(Component.text(GameMessages.of(p).get("priv_watching"), ConsoleUi.CYAN));
    }

    /** The private match this player is watching from outside, or null. */
    public Game watched(UUID id) {
        return watching.get(id);
    }

    /** The game this player belongs to, a player or a private-match spectator. */
    private Game viewOf(UUID id) {
        Game g = byPlayer.get(id);
        return g != null ? g : watching.get(id);
    }

    /**
     * Lets a match's spectators go once it has finished: after a short delay they are sent back to
     * training, or kicked when that isn't possible.
     */
    private void releaseWatchers(Game game) {
        // Spectators still waiting for this match are forgotten, so a later join does not send
        // them to a finished game.
        pendingWatch.values().removeIf(g -> g == game);
        List<UUID> ids = new ArrayList<>();
        for (var e : watching.entrySet()) {
            if (e.getValue() == game) {
                ids.add(e.getKey());
            }
        }
        if (ids.isEmpty()) {
            return;
        }
        // Spectators leave watching before the delay, so separate() already treats them as outside
        // the match.
        for (UUID id : ids) {
            watching.remove(id);
        }
        // Runs 60 ticks later. A player who went offline, entered a game or started watching
        // another match in between is left alone.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            for (UUID id : ids) {
                Player p = Bukkit.getPlayer(id);
                if (p == null || !p.isOnline() || byPlayer.containsKey(id) || watching.containsKey(id)) {
                    continue;
                }
                separate(p);
                // trainingAfterMatch returns false when the player cannot be returned to training,
                // and then the player is kicked.
                if (!plugin.trainingAfterMatch(p)) {
                    // No training to return to.
                    p.kick(Component.text(GameMessages.of(p).get("mg_mm_kick")));
                }
            }
        }, Game.KICK_DELAY_TICKS);
    }

    /** A snapshot of server health for the perf report. */
    List<String> perf() {
        Server server = plugin.getServer();
        String tps = "—";
        String tick = "—";
        try {
            double[] t = server.getTPS();
            // Paper returns three averages. A shorter array or a missing method is caught below,
            // and the dashes stay.
            tps = String.format(Locale.ROOT, "%.1f / %.1f / %.1f", t[0], t[1], t[2]);
            tick = String.format(Locale.ROOT, "%.1f", server.getAverageTickTime());
        } catch (RuntimeException ignored) {
            // Paper-only accessors; without them the row reads with dashes.
        }
        int entities = 0;
        int chunks = 0;
        // Only the two games worlds are counted. A world that is not loaded adds nothing.
        for (String name : List.of("wdcz_arenas", "wdcz_games")) {
            World w = server.getWorld(name);
            if (w == null) {
                continue;
            }
            entities += w.getEntityCount();
            chunks += w.getLoadedChunks().length;
        }
        Runtime rt = Runtime.getRuntime();
        // Converts bytes to MiB, for example 536,870,912 bytes becomes 512.
        long usedMb = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
        long maxMb = rt.maxMemory() / (1024 * 1024);
        List<String> out = new ArrayList<>();
        out.add(messages.get("mg_perf_tick", tps, tick));
        out.add(messages.get("mg_perf_games", games.size(), ArenaPool.size(plugin),
            server.getOnlinePlayers().size(), entities, chunks));
        out.add(messages.get("mg_perf_memory", usedMb, maxMb));
        out.add(messages.get("mg_perf_reset", Perf.RESET_JOURNAL.describe(), Perf.lastRestored));
        out.add(messages.get("mg_perf_full", Perf.RESET_FULL.describe()));
        out.add(messages.get("mg_perf_build", Perf.BUILD.describe(), Perf.BUILD_STEP.describe()));
        out.add(messages.get("mg_perf_start", Perf.START_STEP.describe(), Perf.START_TICK.describe(), Perf.SWEEP_STEP.describe()));
        return out;
    }

    public int capacity() {
        return enabled() ? ArenaPool.size(plugin) : 0;
    }

    public int activeGames() {
        return games.size();
    }

    /** Warms up the arena pool when minigames and the pool are enabled. */
    public void warmUpArenas() {
        FileConfiguration cfg = plugin.getConfig();
        if (!cfg.getBoolean("minigames.enabled", true) || !cfg.getBoolean("minigames.arena-pool", true)) {
            return;
        }
        ArenaPool.warmUp(plugin, this::slotTaken);
        StartWarmup.schedule(plugin, messages);
    }

    /** Whether a slot currently has a running game on it. */
    boolean slotTaken(int slot) {
        return games.stream().anyMatch(g -> g.slot == slot);
    }

    private int targetFor(GameKind kind, Models.MatchRef reportTo) {
        FileConfiguration cfg = plugin.getConfig();
        // A private match may override the configured targets.
        Models.PrivateMatch priv = reportTo == null ? null : reportTo.match().privateMatch();
        if (kind == GameKind.BRIDGE) {
            // First to N points.
            int goals = Math.max(1, cfg.getInt("minigames.bridge-goals-to-win", 5));
            return priv == null ? goals : Math.max(1, priv.rule("points", goals));
        }
        // Sky Wars is decided by elimination.
        if (kind == GameKind.SKYWARS) {
            return 1;
        }
        if (kind == GameKind.FLAGWARS) {
            int captures = FlagWarsGame.Settings.from(cfg).captures();
            return priv == null ? captures : Math.max(1, priv.rule("captures", captures));
        }
        if (kind == GameKind.BEDWARS) {
            // A positive configured win count wins; otherwise derive it from the match's best-of.
            int games = cfg.getInt("minigames.bedwars-games-to-win", 0);
            // Only a positive configured count overrides the best-of. Without a reported match the
            // result is 1.
            if (games > 0) {
                return games;
            }
            return reportTo != null ? FirstTo.winsForBestOf(reportTo.match().bestOf()) : 1;
        }
        // 0 = derive from a reported best-of (first to the majority); configure a
        // positive count to ignore the format and play that many rounds instead.
        int configured = cfg.getInt("minigames.duels-rounds-to-win", 0);
        if (configured > 0) {
            return configured;
        }
        // Without a reported match and without a positive configured count, it is first to 2.
        return reportTo != null ? FirstTo.winsForBestOf(reportTo.match().bestOf()) : 2;
    }

    /** Mirrors a status line into the action bar and the console, in the reader's language. */
    void barTo(java.util.Collection<UUID> ids, Function<GameMessages, String> text) {
        NamedTextColor warm = NamedTextColor.AQUA;
        for (UUID id : ids) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) {
                p.sendActionBar(Component.text(text.apply(GameMessages.of(p)), warm));
            }
        }
        // The console copy uses the server's configured language.
        plugin.getLogger().info(text.apply(messages));
    }

    /** Sends an operator-facing line in gold to online staff and as a warning to the console. */
    void tellStaff(Function<GameMessages, String> text) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.hasPermission("wdcz.admin")) {
                p.sendMessage(Component.text(text.apply(GameMessages.of(p)), NamedTextColor.GOLD));
            }
        }
        plugin.getLogger().warning(text.apply(messages));
    }

    GameMessages messages(CommandSender sender) {
        return sender instanceof Player p ? GameMessages.of(p) : messages;
    }

    void remove(Game game) {
        fairPlay.ended(game);
        games.remove(game);
        // Removes every entry pointing to this game, including players who never reached allIds.
        byPlayer.values().removeIf(g -> g == game);
        for (UUID id : game.allIds()) {
            chatColors.remove(id);
        }
        releaseWatchers(game);
    }

    /** Force-stops every active game (with a reason, when given). */
    public void stopAll(Function<GameMessages, String> message) {
        // Iterates over a copy so the games list can change while each game is aborted.
        for (Game g : new ArrayList<>(games)) {
            g.abort(message);
        }
    }

    /** Aborts all games, flushes the entity sweep and shuts the arena pool down. */
    public void shutdown() {
        stopAll(null);
        EntitySweep.flush();
        ArenaPool.shutdown();
    }

    /** Reports the finished match: the winning side, or the scoreline without one. */
    void report(Game game) {
        Models.MatchRef target = game.reportTo();
        if (target == null) {
            // An unreported match only tells its players. The auto-report switch does not apply
            // here.
            game.tellAll(m -> m.get("mg_no_report"));
            return;
        }
        // With auto-report off nothing is sent and nobody is told.
        if (!plugin.getConfig().getBoolean("minigames.auto-report", true)) {
            return;
        }

        // Computed on the game thread; the network report then runs async.
        int s1 = game.score().score1();
        int s2 = game.score().score2();
        // Matches with more than two teams, and ranked matches whose tie was broken, report a
        // winning side instead of a scoreline.
        boolean tieDecided = s1 == s2 && game.score().winner() > 0 && target.mm();
        // -1 means "report the scoreline". In a two-team match without a broken tie it is always
        // -1. Otherwise the 1-based winner becomes a 0-based team index, so a winner() of 2
        // reports team 1, and a winner() of 0 gives -1 and falls back to the score.
        int winnerTeam = game.teamCount() <= 2 && !tieDecided ? -1 : game.score().winner() - 1;
        List<Models.PlayerStat> stats = game.apiStats(); // includes casual matches, not just ranked
        // Ranked matches also send per-player match details.
        JsonObject details = target.mm() ? game.detailsJson() : null;
        ResultService service = plugin.service();
        List<UUID> players = game.allIds();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            Function<GameMessages, String> text;
            boolean failed = false;
            try {
                // Stats and details are best-effort; only the result decides success.
                try {
                    service.reportStats(target, stats);
                } catch (ApiException e) {
                    plugin.getLogger().warning("Statystyki graczy nie zostały wysłane: " + e.getMessage());
                }
                if (details != null) {
                    try {
                        service.reportMmDetails(target, details);
                    } catch (ApiException e) {
                        plugin.getLogger().warning("Szczegóły meczu nie zostały wysłane: " + e.getMessage());
                    }
                }
                Models.ResultResponse r;
                if (winnerTeam >= 0) {
                    r = service.reportWinner(target, winnerTeam);
                    text = m -> m.get("mg_reported_winner", game.sideLabel(winnerTeam + 1, m));
                } else {
                    r = service.reportScore(target, s1, s2);
                    text = m -> m.get("mg_reported", s1, s2);
                }
                // Hand the returned rating changes to the game (see Game.rememberLy).
                if (r != null && r.ly() != null) {
                    List<Models.LyChange> changes = r.ly();
                    Bukkit.getScheduler().runTask(plugin, () -> game.rememberLy(changes));
                }
            } catch (ApiException e) {
                String error = e.getMessage();
                text = m -> m.get("mg_report_failed", error, s1, s2);
                failed = true;
            }
            // Copies for the lambda, since text and failed are assigned in more than one branch
            // and are not effectively final.
            Function<GameMessages, String> finalText = text;
            boolean toStaff = failed;
            // Failures go to staff, successes to the players.
            Bukkit.getScheduler().runTask(plugin,
                    toStaff ? () -> tellStaff(finalText) : () -> barTo(players, finalText));
        });
    }

    /** Void a started ranked match that ended uncounted. */
    void aborted(Game game, String reason) {
        Models.MatchRef target = game.reportTo();
        // Only ranked reported matches are voided remotely.
        if (target == null || !target.mm()) {
            return; // casual / unreported matches are not voided
        }
        ResultService service = plugin.service();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // A null reason is sent as "aborted".
                service.voidRanked(target, reason == null ? "aborted" : reason);
            } catch (ApiException e) {
                plugin.getLogger().warning("Nie udało się przerwać meczu rankingowego: " + e.getMessage());
            }
        });
    }

    // --- game event routing ---

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player victim)) {
            return;
        }
        Game g = byPlayer.get(victim.getUniqueId());
        if (g == null) {
            // Outside a match nobody takes damage in the games world.
            if (GamesWorld.is(victim.getWorld())) {
                e.setCancelled(true);
            }
            return;
        }
        UUID attacker = null;
        boolean projectile = false;
        if (e instanceof EntityDamageByEntityEvent by) {
            Entity damager = by.getDamager();
            // Projectile hits are credited to the shooting player and flagged as projectile
            // damage.
            if (damager instanceof Projectile pr && pr.getShooter() instanceof Player shooter) {
                attacker = shooter.getUniqueId();
                projectile = true;
            } else if (damager instanceof Player p) {
                attacker = p.getUniqueId();
            } else if (damager instanceof org.bukkit.entity.TNTPrimed tnt
                    && tnt.getSource() instanceof Player owner) {
                // TNT damage is credited to the player who lit it.
                attacker = owner.getUniqueId();
            }
        }
        g.handleDamage(victim, e, attacker, projectile);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPearl(PlayerTeleportEvent e) {
        if (e.getCause() != PlayerTeleportEvent.TeleportCause.ENDER_PEARL) {
            return;
        }
        Game g = byPlayer.get(e.getPlayer().getUniqueId());
        if (g != null) {
            g.handlePearl(e);
        }
    }

    /**
     * Removes the pearls of players in a game that hit a barrier ceiling from below.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPearlHit(ProjectileHitEvent e) {
        if (!(e.getEntity() instanceof org.bukkit.entity.EnderPearl pearl)
                || !(pearl.getShooter() instanceof Player p)) {
            return;
        }
        // Only pearls thrown by players in a game are removed, and the hit is cancelled before
        // removal.
        if (byPlayer.containsKey(p.getUniqueId()) && hitsCeiling(e.getHitBlock(), e.getHitBlockFace())) {
            e.setCancelled(true);
            pearl.remove();
        }
    }

    /**
     * True when a barrier block was hit on its underside.
     */
    static boolean hitsCeiling(org.bukkit.block.Block block, BlockFace face) {
        // A null block, such as a hit on an entity, never counts.
        return block != null && block.getType() == Material.BARRIER && face == BlockFace.DOWN;
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Game g = byPlayer.get(e.getPlayer().getUniqueId());
        if (g != null) {
            g.handleMove(e);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSwing(org.bukkit.event.player.PlayerArmSwingEvent e) {
        // Off-hand swings are ignored, so each click reaches the game once.
        if (e.getHand() != org.bukkit.inventory.EquipmentSlot.HAND) {
            return;
        }
        Game g = byPlayer.get(e.getPlayer().getUniqueId());
        if (g != null) {
            g.handleSwing(e.getPlayer());
        }
    }

    /**
     * Beds in the games world can't be used; sneaking with an item in either hand
     * still lets the click through.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onUseBed(PlayerInteractEvent e) {
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK || e.getClickedBlock() == null) {
            return;
        }
        if (!GamesWorld.is(e.getClickedBlock().getWorld())) {
            return;
        }
        if (!org.bukkit.Tag.BEDS.isTagged(e.getClickedBlock().getType())) {
            return;
        }
        org.bukkit.inventory.PlayerInventory inv = e.getPlayer().getInventory();
        boolean holds = !inv.getItemInMainHand().getType().isAir() || !inv.getItemInOffHand().getType().isAir();
        if (e.getPlayer().isSneaking() && holds) {
            return;
        }
        // Only the bed use is denied. The item in hand can still be used.
        e.setUseInteractedBlock(Event.Result.DENY);
    }

    // Chat stays within a game and its spectators, and players in a game get their team colour.
    @EventHandler(ignoreCancelled = true)
    public void onChat(io.papermc.paper.event.player.AsyncChatEvent e) {
        UUID from = e.getPlayer().getUniqueId();
        // Only Player viewers are filtered. Other audiences such as the console keep every line.
        e.viewers().removeIf(a -> a instanceof Player v && !hearsChat(from, v.getUniqueId()));
        NamedTextColor color = chatColors.get(from);
        if (color == null) {
            return;
        }
        // A viewer-unaware renderer builds the line once for all viewers. Only senders with a team
        // colour get it.
        e.renderer(ChatRenderer.viewerUnaware((source, name, message) -> chatLine(name, color, message)));
    }

    /**
     * A match's conversation stays inside it; an observer hears everything, and the lobby hears itself.
     */
    boolean hearsChat(UUID from, UUID viewer) {
        // The sender always sees their own line, even when no rule below would include them.
        if (from.equals(viewer)) {
            return true;
        }
        ObserverMode observers = plugin.observers();
        if (observers != null && observers.is(viewer)) {
            return true;
        }
        // Two players in no game both map to null, so the lobby hears the lobby but not any match.
        return viewOf(viewer) == viewOf(from);
    }

    /** The stock chat line shape, with only the name's colour changed. */
    static Component chatLine(Component name, NamedTextColor color, Component message) {
        // chat.type.text is the stock translation key, so the client keeps its usual layout and
        // only the name is recoloured.
        return Component.translatable("chat.type.text", name.color(color), message);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        Game g = byPlayer.get(e.getPlayer().getUniqueId());
        if (g != null) {
            g.handlePlace(e);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        Game g = byPlayer.get(e.getPlayer().getUniqueId());
        if (g != null) {
            g.handleBreak(e);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent e) {
        if (byPlayer.containsKey(e.getPlayer().getUniqueId())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onFood(FoodLevelChangeEvent e) {
        if (!(e.getEntity() instanceof Player p)) {
            return;
        }
        Game g = byPlayer.get(p.getUniqueId());
        // Outside a match the games world is hunger-free; inside, follow the game's rule.
        if (g != null ? !g.hunger() : GamesWorld.is(p.getWorld())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onRegain(org.bukkit.event.entity.EntityRegainHealthEvent e) {
        if (!(e.getEntity() instanceof Player p)) {
            return;
        }
        Game g = byPlayer.get(p.getUniqueId());
        if (g == null || !g.noNaturalRegen()) {
            return;
        }
        org.bukkit.event.entity.EntityRegainHealthEvent.RegainReason reason = e.getRegainReason();

        // Only natural regeneration is blocked.
        if (reason == org.bukkit.event.entity.EntityRegainHealthEvent.RegainReason.SATIATED
                || reason == org.bukkit.event.entity.EntityRegainHealthEvent.RegainReason.REGEN) {
            e.setCancelled(true);
        }
    }

    /**
     * Consuming is blocked while a player's game isn't live.
     */
    @EventHandler(ignoreCancelled = true)
    public void onConsume(org.bukkit.event.player.PlayerItemConsumeEvent e) {
        Player p = e.getPlayer();
        Game game = byPlayer.get(p.getUniqueId());
        // A game that is not live cancels the consume before the game sees it, so nothing is
        // counted.
        if (game != null && !game.live()) {
            e.setCancelled(true);
            return;
        }
        if (game != null) {
            game.handleConsume(e);
        }
        // Golden apples are counted in the match details.
        if (game != null && (e.getItem().getType() == Material.GOLDEN_APPLE || e.getItem().getType() == Material.ENCHANTED_GOLDEN_APPLE)) {
            game.details.gapple(p.getUniqueId());
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBucketEmpty(org.bukkit.event.player.PlayerBucketEmptyEvent e) {
        Game g = byPlayer.get(e.getPlayer().getUniqueId());
        if (g != null) {
            g.handleBucketEmpty(e);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBucketFill(org.bukkit.event.player.PlayerBucketFillEvent e) {
        Game g = byPlayer.get(e.getPlayer().getUniqueId());
        // Filling is refused where the game does not allow building.
        if (g != null && !g.buildable(e.getBlockClicked())) {
            e.setCancelled(true);
        }
    }

    /**
     * Keeps fluids from flowing out of a game's buildable area.
     */
    @EventHandler(ignoreCancelled = true)
    public void onFlow(BlockFromToEvent e) {
        if (!GamesWorld.is(e.getBlock().getWorld())) {
            return;
        }
        // The first game that owns the source block decides. Flow starting outside every game's
        // area is left as it is.
        for (Game g : games) {
            if (g.owns(e.getBlock())) {
                if (!g.buildable(e.getToBlock())) {
                    e.setCancelled(true);
                } else {
                    g.handleFlow(e);
                }
                return;
            }
        }
    }

    /** Passes projectiles launched by players in a game to that game. */
    @EventHandler(ignoreCancelled = true)
    public void onLaunch(ProjectileLaunchEvent e) {
        if (!(e.getEntity().getShooter() instanceof Player p)) {
            return;
        }
        Game g = byPlayer.get(p.getUniqueId());
        if (g != null) {
            g.handleLaunch(e);
        }
    }

    @EventHandler
    public void onEggThrow(PlayerEggThrowEvent e) {
        if (byPlayer.containsKey(e.getPlayer().getUniqueId())) {
            // Eggs thrown in a match never spawn chickens.
            e.setHatching(false);
        }
    }

    /** The block journal of the arena slot containing {@code b}, or null for anywhere else. */
    private BlockJournal journalAt(org.bukkit.block.Block b) {
        if (!GamesWorld.is(b.getWorld())) {
            return null;
        }
        // Slots are 200 blocks apart along X.
        int ox = Math.round(b.getX() / (float) Game.SLOT_SPACING) * Game.SLOT_SPACING;
        // Blocks beyond the middle row belong to a map row, which has its own origin and reach.
        DuelsMap row = Math.abs(b.getZ()) > ArenaBuilder.ARENA_REACH_Z ? DuelsMap.rowOf(b.getZ()) : null;
        int oz = row == null ? 0 : row.pool.rowZ();
        int reachX = row == null ? ArenaBuilder.ARENA_REACH_X : row.pool.reachX();
        int reachZ = row == null ? ArenaBuilder.ARENA_REACH_Z : row.pool.reachZ();
        // A block outside the reach of the nearest origin belongs to no slot, so nothing is
        // journalled for it even inside the games world.
        if (Math.abs(b.getX() - ox) > reachX || Math.abs(b.getZ() - oz) > reachZ) {
            return null;
        }
        // Journals are keyed by the slot origin at height 100, so every block of one slot lands in
        // the same journal.
        return ArenaBuilder.journal(b.getWorld(), ox, Game.ARENA_Y, oz);
    }

    private void journal(org.bukkit.block.Block b) {
        BlockJournal j = journalAt(b);
        if (j != null) {
            j.record(b);
        }
    }

    /**
     * Records the block states a placement replaced.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void journalPlace(BlockPlaceEvent e) {
        BlockJournal j = journalAt(e.getBlock());
        if (j == null) {
            return;
        }
        // A multi-block placement replaces several cells, and each replaced state is journalled.
        if (e instanceof org.bukkit.event.block.BlockMultiPlaceEvent multi) {
            for (org.bukkit.block.BlockState s : multi.getReplacedBlockStates()) {
                j.record(s);
            }
        } else {
            j.record(e.getBlockReplacedState());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void journalBreak(org.bukkit.event.block.BlockBreakEvent e) {
        journal(e.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void journalBucketEmpty(org.bukkit.event.player.PlayerBucketEmptyEvent e) {
        journal(e.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void journalBucketFill(org.bukkit.event.player.PlayerBucketFillEvent e) {
        journal(e.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void journalFlow(org.bukkit.event.block.BlockFromToEvent e) {
        journal(e.getToBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void journalIgnite(org.bukkit.event.block.BlockIgniteEvent e) {
        journal(e.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void journalForm(org.bukkit.event.block.BlockFormEvent e) {
        journal(e.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void journalFade(org.bukkit.event.block.BlockFadeEvent e) {
        journal(e.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void journalEntityChange(org.bukkit.event.entity.EntityChangeBlockEvent e) {
        journal(e.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void journalExplode(org.bukkit.event.entity.EntityExplodeEvent e) {
        for (org.bukkit.block.Block b : e.blockList()) {
            journal(b);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void journalBlockExplode(org.bukkit.event.block.BlockExplodeEvent e) {
        // The exploding block itself changes too, so it is recorded as well as the listed blocks.
        journal(e.getBlock());
        for (org.bukkit.block.Block b : e.blockList()) {
            journal(b);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void journalPistonExtend(org.bukkit.event.block.BlockPistonExtendEvent e) {
        journalPiston(e.getBlock(), e.getBlocks(), e.getDirection());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void journalPistonRetract(org.bukkit.event.block.BlockPistonRetractEvent e) {
        journalPiston(e.getBlock(), e.getBlocks(), e.getDirection());
    }

    private void journalPiston(org.bukkit.block.Block piston, List<org.bukkit.block.Block> moved,
                               BlockFace dir) {
        // Both the moved blocks and the cells they move into change.
        journal(piston);
        // The cell in front of the piston is where its head extends.
        journal(piston.getRelative(dir));
        for (org.bukkit.block.Block b : moved) {
            journal(b);
            // The cell each moved block enters changes, so it is journalled before the piston
            // result is applied.
            journal(b.getRelative(dir));
        }
    }

    /** Blocks don't burn in the games world. */
    @EventHandler(ignoreCancelled = true)
    public void onBurn(org.bukkit.event.block.BlockBurnEvent e) {
        if (GamesWorld.is(e.getBlock().getWorld())) {
            e.setCancelled(true);
        }
    }

    /** Fire doesn't spread in the games world. */
    @EventHandler(ignoreCancelled = true)
    public void onSpread(org.bukkit.event.block.BlockIgniteEvent e) {
        if (e.getCause() == org.bukkit.event.block.BlockIgniteEvent.IgniteCause.SPREAD
                && GamesWorld.is(e.getBlock().getWorld())) {
            e.setCancelled(true);
        }
    }

    /** Within a match the game handles clicks first; otherwise armour slots are locked. */
    @EventHandler(ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) {
            return;
        }
        Game g = byPlayer.get(p.getUniqueId());
        if (g == null) {
            return;
        }
        // A true return means the game took the click, and the armour lock is skipped.
        if (g.handleInventoryClick(e)) {
            return;
        }
        if (e.getSlotType() == InventoryType.SlotType.ARMOR) {
            e.setCancelled(true);
        }
    }

    /** Dragging over an open shop is blocked. */
    @EventHandler(ignoreCancelled = true)
    public void onInventoryDrag(org.bukkit.event.inventory.InventoryDragEvent e) {
        // Checked for anyone with a shop open, whether or not they are in a game.
        if (e.getView().getTopInventory().getHolder() instanceof ShopHolder) {
            e.setCancelled(true);
        }
    }

    /** Explosions are handled by the game that owns their location. */
    @EventHandler(ignoreCancelled = true)
    public void onExplode(org.bukkit.event.entity.EntityExplodeEvent e) {
        for (Game g : games) {
            // The first game owning the explosion's location handles it. Explosions elsewhere are
            // untouched.
            if (g.owns(e.getLocation())) {
                g.handleExplode(e);
                return;
            }
        }
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent e) {
        Game g = byPlayer.get(e.getPlayer().getUniqueId());
        if (g != null) {
            g.handleInteract(e);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onInteractEntity(org.bukkit.event.player.PlayerInteractEntityEvent e) {
        Game g = byPlayer.get(e.getPlayer().getUniqueId());
        if (g != null) {
            g.handleInteractEntity(e);
        }
    }

    /** Outside a live round a bow can't be shot; inside one, shots are counted. */
    @EventHandler(ignoreCancelled = true)
    public void onShoot(org.bukkit.event.entity.EntityShootBowEvent e) {
        if (!(e.getEntity() instanceof Player p)) {
            return;
        }
        Game g = byPlayer.get(p.getUniqueId());
        if (g == null) {
            return;
        }
        if (!g.live()) {
            e.setCancelled(true);
        } else {
            g.details.shot(p.getUniqueId());
        }
    }

    /**
     * Keeps a player on the camera while a cinematic is playing for them.
     */
    @EventHandler(ignoreCancelled = true)
    public void onStopSpectating(com.destroystokyo.paper.event.player.PlayerStopSpectatingEntityEvent e) {
        if (Cinematic.watching(e.getPlayer().getUniqueId())) {
            e.setCancelled(true);
        }
    }

    /** Sneaking marks a player in a game as ready. */
    @EventHandler(ignoreCancelled = true)
    public void onSneak(PlayerToggleSneakEvent e) {
        // Only pressing sneak counts. Releasing it does nothing.
        if (!e.isSneaking()) {
            return;
        }
        Game g = byPlayer.get(e.getPlayer().getUniqueId());
        if (g != null) {
            g.ready(e.getPlayer());
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        Game g = byPlayer.get(id);
        // The out-of-play mark is always cleared on quit, whether or not the player was in a game.
        outWatchers.remove(id);
        Game watched = watching.remove(id);
        if (watched != null && games.contains(watched)) {
            // A spectator who quits is sent back to the match on rejoin.
            pendingWatch.put(id, watched);
        }
        if (g == null) {
            return;
        }
        // A player already out of play just leaves the game.
        if (g.outOfPlay(id)) {
            // A player already out of play is unmapped, so later events are no longer routed to
            // the game.
            byPlayer.remove(id);
            g.leftWhileOut(id);
            return;
        }
        // The game may keep going while the player is away.
        if (g.playerQuit(id)) {
            return;
        }
        String name = e.getPlayer().getName();
        g.abort(m -> m.get("mg_quit_abort", name));
    }

    /** A player coming back resumes the match they left, and a pending spectator returns to theirs. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        Game g = byPlayer.get(p.getUniqueId());
        // Only a player the game marks as away is resumed.
        if (g != null && g.isAway(p.getUniqueId())) {
            g.playerReturned(p);
        }
        // Runs for every joining player, so a newcomer gets the same show and hide rules as
        // everyone else.
        separate(p);
        Game watched = pendingWatch.get(p.getUniqueId());
        if (watched != null) {
            // The watch starts 10 ticks after joining. The online check covers a player who left
            // within that delay.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (p.isOnline()) {
                    watch(p, watched);
                }
            }, 10L);
        }
    }

    /**
     * Shows a player only to those in the same game (as player or spectator) and hides them from the
     * rest; observers and staff watchers are left alone. Two players in no game are not touched.
     */
    void separate(Player p) {
        ObserverMode observers = plugin.observers();
        StaffWatch watchers = plugin.staffWatch();
        if (observers != null && observers.is(p.getUniqueId())) {
            return;
        }
        if (watchers != null && watchers.is(p.getUniqueId())) {
            return;
        }
        Game mine = viewOf(p.getUniqueId());
        for (Player o : Bukkit.getOnlinePlayers()) {
            // Observers and staff watchers are skipped on the other side too, so their visibility
            // is never changed here.
            if (o.equals(p) || observers != null && observers.is(o.getUniqueId())
                    || watchers != null && watchers.is(o.getUniqueId())) {
                continue;
            }
            Game theirs = viewOf(o.getUniqueId());
            // Two players both outside any game keep whatever visibility they had.
            if (mine == null && theirs == null) {
                continue;
            }
            if (mine == theirs) {
                // Visibility is set in both directions, so the pair always ends up symmetric.
                p.showPlayer(plugin, o);
                o.showPlayer(plugin, p);
            } else {
                p.hidePlayer(plugin, o);
                o.hidePlayer(plugin, p);
            }
        }
    }

    /** Marks a player as out of play. */
    void markOut(UUID id) {
        outWatchers.add(id);
    }

    /** Clears the out-of-play mark. */
    void markBack(UUID id) {
        outWatchers.remove(id);
    }

    /** Whether the player is marked out of play. */
    public boolean isOutWatcher(UUID id) {
        return outWatchers.contains(id);
    }

    public int outWatcherCount() {
        return outWatchers.size();
    }
}
