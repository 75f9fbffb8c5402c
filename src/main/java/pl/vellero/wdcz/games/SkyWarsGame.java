/*
 * Runs one SkyWars match on an arena slot. The constructor picks a theme and a layout plan from
 * the number of sides and the largest side. resetArena builds a fresh BedWarsState with beds
 * expired, so every death is final, refills the chests, cages the team islands and starts a
 * once-a-second tick; onLive lifts the cages and starts taping hits. Each tick advances the clock,
 * which drives chest refills, the airdrop, band-by-band collapse and sudden death. The same tick
 * also feeds the boss bars and the side panel through the hudNext fields. Deaths from falling into
 * the void or from onFatal update the state, turn the player into a spectator and check for a
 * winner. A finished match may replay the last kill as a cinematic before the winners shot.
 */
package pl.vellero.wdcz.games;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

import pl.vellero.wdcz.Models;

/**
 * SkyWars: drużyny na wyspach, skrzynie z łupem, zrzut, zapadanie się mapy
 * i nagła śmierć na końcu.
 */
final class SkyWarsGame extends Game {

    // ---- area --------------------------------------------------------------------

    static final int ROW_Z = 2600;
    /**
     * Returned for both axes by startArea.
     */
    static final int RANGE = 16;
    /**
     * Step pickSlot uses to move past taken slots.
     */
    static final int STRIDE = 2;

    /**
     * REACH, DEPTH and TOP size the copy that ArenaPool.buildFirst makes; TOP is also the upper
     * height limit in owns.
     */
    static final int REACH = 152;     // szerokość kopii
    static final int DEPTH = 30;
    static final int TOP = 30;

    // ---- tempo -------------------------------------------------------------------

    static final int REFILL_1 = 240;
    /**
     * All timings are in seconds of the LIVE clock: refill at 240, airdrop at 360, second refill
     * at 480, collapse from 600.
     */
    static final int DROP_AT = 360;
    static final int REFILL_2 = 480;
    static final int COLLAPSE_AT = 600;
    /**
     * One band falls every 20 seconds, so with two rings the three bands fall at 600, 620 and 640.
     */
    static final int COLLAPSE_EVERY = 20;
    /**
     * From here on, everySecond deals damage on every fifth second: 840, 845, 850 and so on.
     */
    static final int SUDDEN_DEATH_AT = 840;
    /**
     * Moving below oy-25 kills; items only drop for deaths above oy-20; owns rejects blocks at dy
     * <= -25.
     */
    static final int VOID_Y = -25;           // poziom pustki względem bazy
    /** Tyle słupów kruszy się w jednym ticku. */
    static final int COLLAPSE_COLUMNS_PER_TICK = 400;

    /** Wersja wbijana w identyfikator zbudowanej areny. */
    static final String VERSION = "3";

    /** W ćwiczeniu drużyn jest zawsze cztery. */
    static final int PRACTICE_TEAMS = 4;

    // ---- state -------------------------------------------------------------------

    private final SkyWarsMap.Plan plan;
    private final SkyWarsTheme theme;
    /**
     * Largest side size, at least 1; it sizes cages, spawns, the plan and team loot.
     */
    private final int teamSize;
    /**
     * True when any side is empty, as practiceSides produces; checkWin then never awards a point.
     */
    private final boolean practice;
    private final Random random = new Random();

    /**
     * Null until the first resetArena, which replaces it every round; hudEntries, alive, outOfPlay
     * and the absence hooks check for null.
     */
    private BedWarsState state;        // współdzielony zapis życia drużyn
    /**
     * Seconds spent in the LIVE phase this round; resetArena sets it back to 0.
     */
    private int clock;
    /**
     * Index of the next band in sweeps(plan); it also tells updateBar which band time comes next.
     */
    private int collapsed;             // ile pasów już się zapadło
    /**
     * At most one running collapse task; stopCollapse cancels it and clears the field.
     */
    private BukkitTask collapsing;
    /** Odeszli trwale — w kolejnych rundach wypadają ze stanu. */
    private final Set<UUID> gone = new HashSet<>();

    /** Osobny pasek dla każdego gracza, w jego języku. */
    private final Map<UUID, BossBar> bars = new HashMap<>();
    private final SkyWarsHud hud = new SkyWarsHud();

    /** Stan licznika z bossbara, czytany też przez panel boczny. */
    private String hudNextKey = "sw_hud_refill";
    private int hudNextLeft;
    private int hudTeamsLeft;

    /**
     * Cleared and restarted each time a round goes live; onFatal takes the final-blow snapshot
     * from it.
     */
    private final ReplayTape tape = new ReplayTape(100);

    /** Zapis ostatniego śmiertelnego ciosu do powtórki. */
    private ReplayTape.Blow finalBlow;
    /**
     * May be null when nobody hit the victim in the last 6000 ms; prepareEnd then skips the
     * replay.
     */
    private UUID finalKiller;
    /** Przygotowany finał, odtwarzany w playFinisher. */
    private EndCinema endCinema;
    /**
     * Created in prepareEnd and cleared in afterEnd or when a new finale is prepared.
     */
    private DuelsFx replayFx;
    /**
     * The playing end cinematic, kept so afterEnd can stop it.
     */
    private Cinematic ending;

    /** Wszystko, czego potrzeba do końcowego przerywnika. */
    private record EndCinema(int side, DuelsReplay.Plan plan, DuelsReplay.Timing timing,
                             Cinematic.Shot camera, Cinematic.Shot winners,
                             List<Location> feet, Set<UUID> cast) {}

    // ---- construction ------------------------------------------------------------

    SkyWarsGame(GameManager manager, int slot, List<List<Player>> sides, Models.MatchRef reportTo,
                String map) {
        // theme is chosen before the plan because SkyWarsMap.plan takes it as input.
        super(manager, GameKind.SKYWARS, slot, sides, 1, reportTo);
        this.theme = SkyWarsTheme.pick(plugin, random, map);
        // The largest side counts, so sides of 2, 2 and 1 give a teamSize of 2; an all-empty list
        // still gives 1.
        this.teamSize = Math.max(1, sides.stream().mapToInt(List::size).max().orElse(1));
        // Empty practice sides still count as teams here, so practice builds the full four-team
        // layout.
        this.plan = SkyWarsMap.plan(sides.size(), teamSize, theme);
        this.practice = sides.stream().anyMatch(List::isEmpty);
    }

    /** Jedna drużyna z graczami i pozostałe puste — ćwiczenie. */
    static List<List<Player>> practiceSides(List<Player> team) {
        List<List<Player>> sides = new ArrayList<>();
        // The team is copied; for a team of three the result is [team, [], [], []].
        sides.add(new ArrayList<>(team));
        while (sides.size() < PRACTICE_TEAMS) sides.add(new ArrayList<>());
        return sides;
    }

    /** Pierwszy wolny slot za pulą aren. */
    static int pickSlot(Plugin plugin, java.util.function.IntPredicate taken) {
        // Slots start 256 past the pool size and advance by STRIDE: with a pool of 10 the tries
        // are 266, 268, 270…
        int s = ArenaPool.size(plugin) + 256;
        while (taken.test(s)) s += STRIDE;
        return s;
    }

    /** Identyfikator zbudowanej kopii areny. */
    String buildId() {
        // Theme, team count, team size and VERSION all go into the id, so changing any of them
        // gives a different id. ArenaBuilder.isBuilt compares against this id, so a changed layout
        // is rebuilt rather than reused. Example: four teams of two give "skywars:<theme>:4x2:v3".
        return "skywars:" + theme.id + ":" + plan.teams() + "x" + teamSize + ":v" + VERSION;
    }

    /** Buduje kopię na slocie, potem woła then. */
    void prepare(Runnable then) {
        World w = GamesWorld.arenas(plugin);
        // The lambda builds the map at the slot origin ArenaPool hands it; then runs once the copy
        // exists.
        ArenaPool.buildFirst(plugin, w, slot, ROW_Z,
                "SkyWars " + theme.id + " " + plan.teams() + "×" + teamSize, buildId(),
                REACH, DEPTH, TOP,
                (world, x, y, z) -> SkyWarsMap.build(world, x, y, z, plan), then);
    }

    // ---- accessors the view reads --------------------------------------------------

    SkyWarsMap.Plan plan() { return plan; }
    SkyWarsTheme theme() { return theme; }
    int clock() { return clock; }
    int teamSize() { return teamSize; }
    /**
     * Expects resetArena to have run, since state starts null; the count is cast from the value
     * state.alive returns.
     */
    int aliveIn(int side) { return (int) state.alive(side); }

    /** Wiersze dla panelu bocznego. */
    List<BedWarsHud.Entry> hudEntries() {
        // One entry per player, walking sides from 1 so an entry's side matches its team index
        // plus one.
        List<BedWarsHud.Entry> out = new ArrayList<>();
        for (int side = 1; side <= teams.size(); side++) {
            for (UUID id : teams.get(side - 1)) {
                Player p = Bukkit.getPlayer(id);
                // Before the first reset every player is shown as ALIVE.
                BedWarsState.Status status = state == null
                        ? BedWarsState.Status.ALIVE : state.status(side, id);
                out.add(new BedWarsHud.Entry(id, nameOf(id), side, status,
                        stats.kills(id), BedWarsGame.swordTier(p), chestTier(p)));
            }
        }
        return out;
    }

    /** Poziom napierśnika: -1 brak, 0 skóra, 1 kolczuga/złoto, 2 żelazo, 3 diament/netheryt. */
    static int chestTier(Player p) {
        // An offline player (null) and an empty chest slot both end up at -1.
        org.bukkit.inventory.ItemStack chest =
                p == null ? null : p.getInventory().getChestplate();
        if (chest == null) return -1;
        // Example: an iron chestplate gives 2; elytra or any other item in that slot falls to
        // default -1.
        return switch (chest.getType()) {
            case LEATHER_CHESTPLATE -> 0;
            case CHAINMAIL_CHESTPLATE, GOLDEN_CHESTPLATE -> 1;
            case IRON_CHESTPLATE -> 2;
            case DIAMOND_CHESTPLATE, NETHERITE_CHESTPLATE -> 3;
            default -> -1;
        };
    }
    /** Co nastąpi za <c>hudNextLeft</c> sekund. */
    String hudNextKey() { return hudNextKey; }
    int hudNextLeft() { return hudNextLeft; }
    /** Ile drużyn wciąż walczy. */
    int hudTeamsLeft() { return hudTeamsLeft; }
    /**
     * The arena name is looked up by theme id in the reader's own messages.
     */
    String mapName(GameMessages m) { return m.get("arena_" + theme.id); }

    // ---- arena wiring --------------------------------------------------------------

    @Override
    protected World gameWorld() { return GamesWorld.arenas(plugin); }

    @Override
    protected int originX() { return GamesWorld.arenaX(slot); }

    @Override
    protected int originZ() { return ROW_Z; }

    @Override
    protected int[] startArea() {
        return new int[]{RANGE, RANGE};
    }

    @Override
    protected BooleanSupplier requestBuild() {
        // A one-element array lets the callback lambda flip the flag; the supplier turns true only
        // once prepare's build has called back.
        boolean[] built = {false};
        prepare(() -> built[0] = true);
        return () -> built[0];
    }

    @Override
    protected void buildArena() {
        // Skips building when the marker at the origin already carries this buildId.
        if (ArenaBuilder.isBuilt(world, ox, oy, oz, buildId())) return;
        SkyWarsMap.build(world, ox, oy, oz, plan);
        ArenaBuilder.markBuilt(world, ox, oy, oz, buildId());
    }

    @Override
    protected void resetArena() {
        // The old collapse task is cancelled first so a band left over from the last round cannot
        // eat the freshly reset arena.
        stopCollapse();
        clock = 0;
        collapsed = 0;
        // A new state from the current teams; bedsExpired right after makes every death final.
        state = new BedWarsState(teams);
        // Bez łóżek — każda śmierć jest ostateczna.
        state.bedsExpired();

        // Trwale odeszli wypadają ze stanu, zanim runda ruszy.
        for (UUID id : allIds()) manager.markBack(id);
        // Players in gone left for good, so they are dropped from the new state before the round
        // starts; those on no side (side 0) are skipped.
        for (UUID id : gone) {
            int side = sideOf(id);
            if (side > 0) state.drop(side, id);
        }

        // Old floor items go first, then fillChests(false) clears every chest and places any that
        // are missing.
        clearItems();
        fillChests(false);
        // Klatki na wyspach drużyn do startu.
        for (SkyWarsMap.Island is : plan.of(SkyWarsMap.Kind.TEAM)) {
            // Cages go up before the tick starts; onLive removes them.
            SkyWarsMap.cage(world, ox, oy, oz, is, teamSize);
        }
        startEverySecond(this::everySecond);
    }

    @Override
    protected void afterEnd() {
        // Teardown order: stop the cinematic, the tape and the effects, then both timers, then
        // release players and close bars and panel.
        if (ending != null) ending.stop();
        ending = null;
        stopTaping(tape);
        if (replayFx != null) replayFx.clear();
        replayFx = null;
        stopCollapse();
        stopEverySecond();
        for (UUID id : allIds()) manager.markBack(id);
        // barOf creates a bar if one is missing, so this also runs for players who never had one
        // shown.
        for (Player p : players()) p.hideBossBar(barOf(p));
        hud.close(players());
    }

    @Override
    protected Location spawn(int side, int index) {
        // s holds x, y, z offsets and yaw; adding 0.5 to x and z centres the player on the block.
        double[] s = SkyWarsMap.spawn(plan, side, index, teamSize);
        return new Location(world, ox + s[0] + 0.5, oy + s[1], oz + s[2] + 0.5,
                (float) s[3], 0f);
    }

    /** Każdy zaczyna z pustym ekwipunkiem — reszta jest w skrzyniach. */
    @Override
    protected void giveKit(Player player, int side) {
        player.getInventory().clear();
    }

    /**
     * No preparation countdown; cages hold players until onLive.
     */
    @Override
    protected int prepSeconds() { return 0; }

    /**
     * Hunger stays on in this mode.
     */
    @Override
    protected boolean hunger() { return true; }

    @Override
    protected String arenaId() { return "skywars-" + theme.id; }

    @Override
    protected void onLive() {
        // Replay data from an earlier round is cleared so prepareEnd never replays an old kill.
        tape.clear();
        finalBlow = null;
        finalKiller = null;
        endCinema = null;
        startTaping(tape, this::players);
        for (SkyWarsMap.Island is : plan.of(SkyWarsMap.Kind.TEAM)) {
            removeCage(is);
        }
        // Bars are shown and filled at once instead of waiting for the first tick.
        for (Player p : players()) p.showBossBar(barOf(p));
        updateBar();
        hud.update(this, players());
    }

    /** Zdejmuje szklaną klatkę z wyspy drużyny. */
    private void removeCage(SkyWarsMap.Island is) {
        // Solo teams use a half-width of 1, larger teams 2. The scan goes one block wider, so half
        // 2 checks a 7×7 area four blocks high above the island.
        int half = teamSize <= 1 ? 1 : 2;
        // floor(x + 0.5) rounds the island centre to the nearest block.
        int cx = (int) Math.floor(is.x() + 0.5);
        int cz = (int) Math.floor(is.z() + 0.5);
        int y0 = oy + is.y();
        for (int x = -half - 1; x <= half + 1; x++) {
            for (int z = -half - 1; z <= half + 1; z++) {
                for (int y = 1; y <= 4; y++) {
                    Block b = world.getBlockAt(ox + cx + x, y0 + y, oz + cz + z);
                    // Only stained glass is removed, so blocks players placed in the cage area
                    // stay.
                    if (!b.getType().name().endsWith("_STAINED_GLASS")) continue;
                    b.setType(Material.AIR, false);   // bez fizyki
                }
            }
        }
    }

    // ---- chests --------------------------------------------------------------------

    /** Wypełnia skrzynie drużyn, środka i centrum; refill dokłada do istniejących. */
    private void fillChests(boolean refill) {
        List<SkyWarsMap.Chest> chests = SkyWarsMap.chests(plan);
        // Każda drużyna dostaje ten sam zestaw, rozłożony po jej skrzyniach tym samym ziarnem.
        List<ItemStack> teamSet = SkyWarsLoot.team(random, teamSize);
        long seed = random.nextLong();
        for (int team = 1; team <= plan.teams(); team++) {
            List<SkyWarsMap.Chest> own = new ArrayList<>();
            for (SkyWarsMap.Chest c : chests) {
                if (c.tier() == SkyWarsMap.Tier.TEAM && c.team() == team) own.add(c);
            }
            // 27 is the slot count of a single chest.
            List<ItemStack[]> boxes = SkyWarsLoot.spread(teamSet, own.size(), 27, new Random(seed));
            for (int i = 0; i < own.size(); i++) put(own.get(i), boxes.get(i), refill);
        }
        // Reguła "chests": dodatkowy łup środka w skrzyniach każdej drużyny.
        if (rule("chests", 0) == 1) {
            // One mid roll and one seed are shared by all teams, as with the team set.
            List<ItemStack> extra = SkyWarsLoot.mid(random);
            long extraSeed = random.nextLong();
            for (int team = 1; team <= plan.teams(); team++) {
                List<SkyWarsMap.Chest> own = new ArrayList<>();
                for (SkyWarsMap.Chest c : chests) {
                    if (c.tier() == SkyWarsMap.Tier.TEAM && c.team() == team) own.add(c);
                }
                // Teams without chests are skipped.
                if (own.isEmpty()) continue;
                List<ItemStack[]> boxes = SkyWarsLoot.spread(extra, own.size(), 27, new Random(extraSeed));
                // Always added as a refill so it stacks on top of the team loot just placed.
                for (int i = 0; i < own.size(); i++) put(own.get(i), boxes.get(i), true);
            }
        }
        // Team chests are already done; each mid and centre chest gets its own roll from the
        // shared random.
        for (SkyWarsMap.Chest c : chests) {
            if (c.tier() == SkyWarsMap.Tier.TEAM) continue;
            List<ItemStack> items = c.tier() == SkyWarsMap.Tier.MID
                    ? SkyWarsLoot.mid(random) : SkyWarsLoot.center(random);
            put(c, SkyWarsLoot.spread(items, 1, 27, random).get(0), refill);
        }
    }

    /** Ładuje jedną skrzynię; bez refill czyści ją i w razie potrzeby stawia od nowa. */
    private void put(SkyWarsMap.Chest c, org.bukkit.inventory.ItemStack[] contents, boolean refill) {
        // Chest coordinates are offsets from the arena origin.
        Block b = world.getBlockAt(ox + c.x(), oy + c.y(), oz + c.z());
        if (b.getType() != Material.CHEST) {
            if (refill) return;   // przy dolewce brakującej skrzyni nie stawiamy
            // Only on a full fill: a chest broken during the round is put back, facing as planned.
            BedWarsOrbita.directional(world, b.getX(), b.getY(), b.getZ(), Material.CHEST, c.facing());
        }
        // If the block is not a chest after all, the chest is left empty.
        if (!(b.getState() instanceof org.bukkit.block.Chest chest)) return;
        Inventory inv = chest.getBlockInventory();
        // A refill keeps what players left inside and only adds to it.
        if (!refill) inv.clear();
        // Bounded by both arrays, so extra contents beyond the inventory size are ignored.
        for (int i = 0; i < contents.length && i < inv.getSize(); i++) {
            if (contents[i] == null) continue;
            // Zajęte miejsce — przedmiot trafia w pierwsze wolne.
            if (inv.getItem(i) == null) inv.setItem(i, contents[i]);
            else inv.addItem(contents[i]);
        }
    }

    // ---- airdrop -------------------------------------------------------------------

    /** Zrzut: skrzynia z łupem w miejscu zrzutu. */
    private void drop() {
        // Offsets from the origin, like chest positions.
        int[] at = SkyWarsMap.dropSpot(plan);
        Block b = world.getBlockAt(ox + at[0], oy + at[1], oz + at[2]);
        // The chest is placed whatever stood there. The loop overwrites only the slots the roll
        // filled, so anything already in other slots stays.
        BedWarsOrbita.directional(world, b.getX(), b.getY(), b.getZ(), Material.CHEST, BlockFace.EAST);
        if (b.getState() instanceof org.bukkit.block.Chest chest) {
            org.bukkit.inventory.ItemStack[] box =
                    SkyWarsLoot.spread(SkyWarsLoot.drop(random), 1, 27, random).get(0);
            for (int i = 0; i < box.length; i++) {
                if (box[i] != null) chest.getBlockInventory().setItem(i, box[i]);
            }
        }
        announce("sw_drop", "sw_drop_sub", NamedTextColor.GOLD, Sound.BLOCK_BEACON_ACTIVATE);
    }

    /** Usuwa leżące przedmioty z pola przed rundą. */
    private void clearItems() {
        // Null before the arena world is known.
        if (world == null) return;
        Location center = new Location(world, ox, oy, oz);
        // The radius is half the field plus 4 blocks; the box reaches 60 blocks up and down from
        // the origin.
        double r = plan.field() / 2.0 + 4;
        for (org.bukkit.entity.Item it : world.getNearbyEntitiesByType(
                org.bukkit.entity.Item.class, center, r, 60, r)) {
            it.remove();
        }
    }

    // ---- every second --------------------------------------------------------------

    private void everySecond() {
        // The clock only counts while LIVE, so pauses before and after play do not advance the
        // timeline.
        if (phase != Phase.LIVE) return;
        clock++;

        // Exact equality: each refill fires once, at 240 and 480.
        if (clock == REFILL_1 || clock == REFILL_2) {
            fillChests(true);
            announce("sw_refill", "sw_refill_sub", NamedTextColor.AQUA, Sound.BLOCK_CHEST_OPEN);
        }
        // The "drop" rule defaults to 1, so the airdrop is on unless turned off.
        if (clock == DROP_AT && rule("drop", 1) == 1) drop();

        // One band for the team-island ring plus one per ring, matching the length of
        // sweeps(plan).
        int bands = 1 + plan.rings().size();
        // Band k falls at 600 + 20k: band 0 at 600, band 1 at 620. The post-increment stops
        // further collapse once collapsed reaches bands.
        if (clock >= COLLAPSE_AT && (clock - COLLAPSE_AT) % COLLAPSE_EVERY == 0
                && collapsed < bands) {
            collapse(collapsed++);
        }
        if (clock >= SUDDEN_DEATH_AT && clock % 5 == 0) suddenDeath();

        updateBar();
        hud.update(this, players());
        // Runs after the HUD update so watchers who strayed are pulled back each second.
        keepWatchersNear();
    }

    /** Widzów, którzy odlecieli za daleko albo do innego świata, wraca nad środek. */
    private void keepWatchersNear() {
        // Only players flagged as out-watchers are checked; the allowed radius is half the field
        // plus 20.
        double r = plan.field() / 2.0 + 20;
        for (Player p : players()) {
            if (!manager.isOutWatcher(p.getUniqueId())) continue;
            Location at = p.getLocation();
            double dx = at.getX() - ox, dz = at.getZ() - oz;
            // Squared distances avoid a square root; a player in another world is always brought
            // back.
            if (at.getWorld().equals(world) && dx * dx + dz * dz <= r * r) continue;
            p.teleport(middle());
        }
    }

    private void updateBar() {
        // Picks the next event by clock. Example: at clock 300 with the drop on, the key is the
        // drop and the target is 360.
        int bands = 1 + plan.rings().size();
        String key;
        int at;
        if (clock < REFILL_1) {
            key = "sw_next_refill"; at = REFILL_1;
        } else if (clock < DROP_AT && rule("drop", 1) == 1) {
            // With the drop off, the drop branch is skipped and the second refill comes next.
            key = "sw_next_drop"; at = DROP_AT;
        } else if (clock < REFILL_2) {
            key = "sw_next_refill"; at = REFILL_2;
        } else if (collapsed < bands) {
            // Next band time: with collapsed = 1 the target is 620.
            key = "sw_next_collapse"; at = COLLAPSE_AT + collapsed * COLLAPSE_EVERY;
        } else {
            // Once sudden death is reached the target equals the clock, so left stays 0.
            key = "sw_next_sudden"; at = Math.max(clock, SUDDEN_DEATH_AT);
        }
        int left = Math.max(0, at - clock);
        // Counts sides not eliminated; the bar and the panel both show this number.
        int standing = 0;
        for (int side = 1; side <= teams.size(); side++) {
            if (!state.eliminated(side)) standing++;
        }
        final int teamsLeft = standing;
        // To samo, co pokazuje bossbar, trafia do panelu bocznego.
        hudTeamsLeft = teamsLeft;
        // -1 tells the panel there is no countdown during sudden death.
        hudNextLeft = "sw_next_sudden".equals(key) ? -1 : left;
        hudNextKey = "sw_next_drop".equals(key) ? "sw_hud_drop"
                : "sw_next_collapse".equals(key) ? "sw_hud_collapse"
                : "sw_next_sudden".equals(key) ? "sw_hud_sudden" : "sw_hud_refill";
        for (Player p : players()) {
            GameMessages m = GameMessages.of(p);
            // Each player gets the text in their own language with the time formatted by
            // PlayQueue.clock.
            barOf(p).name(Component.text(m.get(key, PlayQueue.clock(left))
                    + "  ·  " + m.get("sw_teams_left", teamsLeft), NamedTextColor.WHITE));
        }
        // Progress is 1 - left / (at - previous(at)), clamped to 0..1. Example: clock 300, target
        // 360, previous mark 240 gives 1 - 60/120 = 0.5. The Math.max(1, …) guard keeps the
        // divisor above zero.
        float progress = Math.max(0f, Math.min(1f, at <= 0 ? 1 : 1 - (float) left / Math.max(1, at - previous(at))));
        // Every stored bar gets the same progress; only the text is per player.
        for (BossBar own : bars.values()) own.progress(progress);
    }

    private BossBar barOf(Player p) {
        // Created lazily, one per UUID, and kept for later calls.
        return bars.computeIfAbsent(p.getUniqueId(), id -> BossBar.bossBar(Component.empty(), 1f,
                BossBar.Color.BLUE, BossBar.Overlay.PROGRESS));
    }

    private int previous(int at) {
        // Returns the previous band time for collapse targets after 600; otherwise the largest
        // mark below at. Example: previous(620) = 600, previous(600) = 480, previous(480) = 360.
        int[] marks = {0, REFILL_1, DROP_AT, REFILL_2, COLLAPSE_AT};
        int best = 0;
        for (int m : marks) if (m < at) best = Math.max(best, m);
        return at > COLLAPSE_AT ? at - COLLAPSE_EVERY : best;
    }

    private void announce(String key, String subKey, NamedTextColor color, Sound sound) {
        for (Player p : players()) {
            GameMessages m = GameMessages.of(p);
            // Title timings are 0.2 s in, 2.5 s shown, 0.5 s out; every player also hears the
            // sound.
            p.showTitle(Title.title(Component.text(m.get(key), color),
                    Component.text(m.get(subKey), NamedTextColor.GRAY),
                    Title.Times.times(Duration.ofMillis(200), Duration.ofMillis(2500), Duration.ofMillis(500))));
            p.playSound(p.getLocation(), sound, 0.8f, 1f);
        }
    }

    // ---- collapse ------------------------------------------------------------------

    /** Pas do zburzenia: pierścień o promieniu radius i połowie szerokości half, od from do to w pionie. */
    record Sweep(double radius, double half, int from, int to) {}

    /** Kolejność zapadania: najpierw pierścień wysp drużyn, potem pierścienie od ostatniego. */
    static List<Sweep> sweeps(SkyWarsMap.Plan plan) {
        // The team-island ring falls first, spanning -12..20 around the base height; then the
        // plan's rings in reverse list order, each spanning -12..20 around its own height.
        List<Sweep> out = new ArrayList<>();
        // A 1.5-block margin beyond the half-width catches edge blocks.
        out.add(new Sweep(plan.ring(), plan.teamHalf() + 1.5, -12, 20));
        for (int i = plan.rings().size() - 1; i >= 0; i--) {
            SkyWarsMap.Ring r = plan.rings().get(i);
            out.add(new Sweep(r.radius(), r.half() + 1.5, r.y() - 12, r.y() + 20));
        }
        return out;
    }

    /** Kolumny (x, z) leżące w pierścieniu. */
    static List<int[]> collapseColumns(double radius, double halfW) {
        List<int[]> out = new ArrayList<>();
        // Scans the bounding square of the ring and keeps cells whose distance from the centre
        // lies within halfW of radius. Example: radius 10, halfW 2 keeps (0,9) at distance 9 and
        // rejects (0,13).
        int reach = (int) Math.ceil(radius + halfW);
        for (int x = -reach; x <= reach; x++) {
            for (int z = -reach; z <= reach; z++) {
                if (Math.abs(Math.hypot(x, z) - radius) <= halfW) out.add(new int[]{x, z});
            }
        }
        return out;
    }

    private void collapse(int band) {
        // band stays below sweeps' size because everySecond stops at bands.
        Sweep sweep = sweeps(plan).get(band);
        List<int[]> columns = collapseColumns(sweep.radius(), sweep.half());
        announce("sw_collapse", "sw_collapse_sub", NamedTextColor.RED, Sound.ENTITY_WITHER_BREAK_BLOCK);
        // A band still crumbling is cancelled when the next one starts.
        stopCollapse();
        // A one-element array so the repeating lambda can advance its cursor.
        final int[] next = {0};
        // Runs every tick. Each run clears up to 400 columns, each over from..to: the team sweep
        // is 33 blocks tall, so up to 13,200 blocks per tick.
        collapsing = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            int n = 0;
            while (n < COLLAPSE_COLUMNS_PER_TICK && next[0] < columns.size()) {
                int[] c = columns.get(next[0]);
                for (int y = sweep.from(); y <= sweep.to(); y++) {
                    Block b = world.getBlockAt(ox + c[0], oy + y, oz + c[1]);
                    // Physics off so removing blocks does not trigger neighbouring updates.
                    if (b.getType() != Material.AIR) b.setType(Material.AIR, false);
                }
                n++;
                next[0]++;
            }
            // The task cancels itself once all columns are done.
            if (next[0] >= columns.size()) stopCollapse();
        }, 0L, 1L);
    }

    private void stopCollapse() {
        if (collapsing != null) collapsing.cancel();
        collapsing = null;
    }

    /** Nagła śmierć: żywi tracą jedno serce. */
    private void suddenDeath() {
        // 2 damage is one heart; only ALIVE players are hit.
        for (Player p : players()) if (alive(p)) p.damage(2);
    }

    private boolean alive(Player p) {
        int side = sideOf(p.getUniqueId());
        // False for players on no side, before the first reset, or once they are no longer ALIVE.
        return side > 0 && state != null && state.status(side, p.getUniqueId()) == BedWarsState.Status.ALIVE;
    }

    // ---- death -----------------------------------------------------------------------

    @Override
    void handleMove(org.bukkit.event.player.PlayerMoveEvent e) {
        super.handleMove(e);
        if (phase != Phase.LIVE) return;
        Player p = e.getPlayer();
        // Falling below oy-25 counts as death at once, but only for an ALIVE player during LIVE.
        if (e.getTo().getY() < oy + VOID_Y && alive(p)) onFatal(p);
    }

    @Override
    protected void onFatal(Player victim) {
        // The guard makes repeat calls, such as a void fall after lethal damage, do nothing.
        if (phase != Phase.LIVE || !alive(victim)) return;
        UUID id = victim.getUniqueId();
        int side = sideOf(id);
        // The attacker counts only if they hit within the last 6000 ms; otherwise killer is null.
        UUID killer = damage.lastAttacker(id, System.currentTimeMillis(), 6000L);
        // The snapshot is taken before the state changes and before the player turns spectator.
        finalBlow = tape.snapshot(id, killer, players());
        finalKiller = killer;
        recordDeath(victim);
        // Ekwipunek wypada tylko, gdy śmierć nie była w pustce.
        Location at = victim.getLocation();
        // Items drop only above oy-20, so a death in or near the void loses them; each drop goes
        // through SkinService.trophy.
        if (at.getY() > oy + VOID_Y + 5) {
            for (org.bukkit.inventory.ItemStack it : victim.getInventory().getContents()) {
                if (it != null && it.getType() != Material.AIR) {
                    world.dropItemNaturally(at, SkinService.trophy(it));
                }
            }
        }
        // State changes before outSpectator and checkWin, so the win check already sees this
        // death.
        state.onDeath(side, id);
        outSpectator(victim);
        checkWin();
    }

    /** Odpadły gracz przechodzi w tryb widza nad środkiem mapy. */
    private void outSpectator(Player p) {
        // The inventory is cleared here, after onFatal's drops were made from it.
        manager.markOut(p.getUniqueId());
        Caption.stop(p);
        p.getInventory().clear();
        p.setGameMode(GameMode.SPECTATOR);
        p.teleport(middle());
        GameMessages m = GameMessages.of(p);
        p.showTitle(Title.title(Component.text(m.get("mg_bw_eliminated"), NamedTextColor.RED),
                Component.text(m.get("sw_out_sub")),
                Title.Times.times(Duration.ZERO, Duration.ofSeconds(3), Duration.ofMillis(500))));
    }

    /** Punkt widokowy nad środkiem areny. */
    private Location middle() {
        // 24 blocks above the origin with pitch 50, looking down on the arena.
        return new Location(world, ox + 0.5, oy + 24, oz + 0.5, 0f, 50f);
    }

    // ---- winning -----------------------------------------------------------------------

    private void checkWin() {
        // Practice never awards a point; it only ends when everyone is out.
        if (practice) { practiceOver(); return; }
        int standing = 0;
        int last = 0;
        for (int side = 1; side <= teams.size(); side++) {
            if (!state.eliminated(side)) { standing++; last = side; }
        }
        // Exactly one team left wins; with none left, lastOut picks the side with the most kills.
        if (standing == 1) pointFor(last);
        else if (standing == 0) pointFor(lastOut());   // nikt nie został — wygrywa drużyna z największą liczbą zabójstw
    }

    /** Ćwiczenie kończy się, gdy odpadną wszyscy gracze. */
    private void practiceOver() {
        for (List<UUID> team : teams) {
            for (UUID id : team) {
                int side = sideOf(id);
                // Any player not yet ELIMINATED keeps the practice running.
                if (side > 0 && state.status(side, id) != BedWarsState.Status.ELIMINATED) return;
            }
        }
        if (phase != Phase.LIVE) return;
        stopCollapse();
        stopEverySecond();
        // The abort waits 60 ticks (3 s) so the last death can be seen.
        Bukkit.getScheduler().runTaskLater(plugin, () -> abort(m -> m.get("sw_practice_over")), 60L);
    }

    private int lastOut() {
        // Strict > keeps the first side on ties: kills of 3, 5 and 5 give side 2; with all sides
        // at zero, side 1 wins.
        int best = 1;
        int kills = -1;
        for (int side = 1; side <= teams.size(); side++) {
            int k = 0;
            for (UUID id : teams.get(side - 1)) k += stats.kills(id);
            if (k > kills) { kills = k; best = side; }
        }
        return best;
    }

    @Override
    protected void onRoundWon(int side, boolean matchOver) {
        // A finale is only prepared when the match is over; if prepareEnd returns null, the
        // celebration plays at once.
        endCinema = matchOver ? prepareEnd(side) : null;
        if (endCinema == null) celebrate(side);   // bez przerywnika świętujemy od razu
    }

    /** Napis ze zwycięzcami i dźwięk. */
    private void celebrate(int side) {
        List<String> names = new ArrayList<>();
        // Only online winners are named.
        for (UUID id : teams.get(side - 1)) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) names.add(p.getName());
        }
        NamedTextColor color = teamColor(side);
        Caption.play(plugin, players(),
                m -> Caption.type(m.get("mg_winners", sideName(side, m)),
                        color == null ? NamedTextColor.GOLD : color, true, Caption.exact(plugin)),
                m -> Component.text(String.join(" · ", names)), 56, 10);
        ShowKit.sound(players(), org.bukkit.Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
    }

    // ---- end cinema --------------------------------------------------------------------

    /**
     * Przygotowuje powtórkę ostatniego zabójstwa i ujęcie zwycięzców. Zwraca null,
     * gdy nie ma czego pokazać — wtedy zostaje zwykłe świętowanie.
     */
    private EndCinema prepareEnd(int side) {
        // A replay is only shown when the final blow had a known killer from the winning side and
        // the config toggle is on.
        if (finalBlow == null || finalKiller == null || sideOf(finalKiller) != side
                || !plugin.getConfig().getBoolean("minigames.skywars-replay", true)) return null;
        try {
            // fromEnd counts frames after the victim's last hit. At least 14 must follow it: with
            // 40 frames and fromEnd 30, 40 - 1 - 30 = 9, so no replay.
            int fromEnd = ReplayTape.lastHurtFromEnd(finalBlow, finalBlow.victim());
            List<ReplayTape.Frame> v = finalBlow.frames().get(finalBlow.victim());
            // Za mało klatek po ostatnim trafieniu na upadek.
            if (fromEnd < 0 || v == null || v.size() - 1 - fromEnd < 14) return null;
            DuelsReplay.Timing timing = DuelsReplay.Timing.fall(fromEnd);
            DuelsReplay.Plan plan = DuelsReplay.plan(finalBlow, DuelsReplay.body(world), timing);
            if (plan == null) return null;
            // Uses the first unblocked camera for the replay; with none, the finale is dropped.
            Cinematic.Shot camera = CameraClear.firstClear(world,
                    BedWarsGame.replayShot(plan, timing), CameraClear.ALL);
            if (camera == null) return null;
            // Ujęcie zwycięzców obejmuje tylko żywych członków drużyny.
            List<Location> feet = new ArrayList<>();
            for (UUID id : teams.get(side - 1)) {
                Player p = Bukkit.getPlayer(id);
                if (p != null && alive(p)) feet.add(p.getLocation());
            }
            if (feet.isEmpty()) return null;
            Cinematic.Shot winners = CameraClear.fit(world,
                    BedWarsGame.winnersShot(feet.stream().map(Location::toVector).toList(),
                            ox + 0.5, oz + 0.5), CameraClear.ALL);
            // Effects are anchored one block below the contact point and use the map theme's
            // colours.
            Location hit = plan.contact().toLocation(world);
            if (replayFx != null) replayFx.clear();
            replayFx = new DuelsFx(plugin, world, hit.getBlockX(), hit.getBlockY() - 1, hit.getBlockZ(), fxTheme());
            Set<UUID> cast = new HashSet<>();
            cast.add(finalBlow.victim());
            cast.add(finalKiller);
            for (Player p : players()) if (alive(p)) cast.add(p.getUniqueId());
            return new EndCinema(side, plan, timing, camera, winners, feet, Set.copyOf(cast));
        } catch (RuntimeException e) {
            plugin.getLogger().warning("SkyWars – powtórka ostatniego zabójstwa: " + e);
            return null;
        }
    }

    /** Odtwarza przygotowany finał; zwraca jego długość w tickach. */
    @Override
    protected int playFinisher(int winner) {
        EndCinema e = endCinema;
        // The prepared finale is used once; later calls return 0 ticks.
        endCinema = null;
        if (e == null) return 0;
        try {
            java.util.UUID victim = finalBlow.victim();
            Cinematic fin = new Cinematic(plugin, world).shot(e.winners())
                    .standInsFor(e.cast()::contains);
            fin.at(0, () -> celebrate(e.side()));
            DuelsReplay.prepend(fin, plugin, world, finalBlow, e.plan(), e.timing(), e.camera(),
                    () -> {
                        Mannequin m = fin.standIn(victim);
                        if (m != null) m.playHurtAnimation(0f);
                        replayFx.hit(e.plan().contact().toLocation(world), e.plan().axis());
                    }, replayFx::trail);
            fin.at(e.timing().length() - 1, () -> {
                Mannequin m = fin.standIn(victim);
                if (m != null) m.remove();
            });
            // The screen overlay can be turned off in config; hasPack decides per player.
            if (plugin.getConfig().getBoolean("minigames.skywars-cinema", true)) {
                fin.screen(this::hasPack, tone());
            }
            ending = fin;
            // The returned length comes from the finished cinematic.
            fin.play(players(), () -> { });
            return fin.length();
        } catch (RuntimeException ex) {
            plugin.getLogger().warning("SkyWars – przerywnik końca meczu: " + ex);
            // On failure the winners are still celebrated and 0 ticks are reported.
            celebrate(e.side());
            return 0;
        }
    }

    /** Trafienia zapisujemy na taśmę do powtórki. */
    @Override
    protected void hurt(Player victim, UUID attacker, boolean projectile, boolean fatal) {
        // Only hits with a known attacker go on the tape; hits with no attacker are not recorded.
        if (attacker != null) tape.hurt(victim.getUniqueId());
    }

    @Override
    protected void swung(Player p) { tape.swing(p.getUniqueId()); }

    /** Efekty powtórki w barwach motywu mapy. */
    private DuelsFx.Theme fxTheme() {
        // Any theme other than ECLIPSE or SOLARIS uses AURORA.
        return theme == SkyWarsTheme.ECLIPSE ? DuelsFx.Theme.ECLIPSE
                : theme == SkyWarsTheme.SOLARIS ? DuelsFx.Theme.SOLARIS : DuelsFx.Theme.AURORA;
    }

    /** Ton ekranu przerywnika według motywu mapy. */
    private String tone() {
        // Same mapping as fxTheme: void, ember, or frost for all other themes.
        return theme == SkyWarsTheme.ECLIPSE ? "void"
                : theme == SkyWarsTheme.SOLARIS ? "ember" : "frost";
    }

    // ---- absence ---------------------------------------------------------------------

    @Override
    protected boolean playsOnWithoutQuitter() { return true; }

    /** Wyjście w trakcie rundy liczy się jako śmierć. */
    @Override
    protected void onPlayerAway(UUID id) {
        int side = sideOf(id);
        // Only counts during LIVE; the player stays on their side in state, just no longer ALIVE.
        if (side == 0 || state == null || phase != Phase.LIVE) return;
        if (state.status(side, id) == BedWarsState.Status.ALIVE) state.onDeath(side, id);
        // The win is checked even if the player was already out.
        checkWin();
    }

    /** Powrót: odpadły zostaje widzem, żywy wraca na miejsce. */
    @Override
    protected void onPlayerBack(Player p) {
        int side = sideOf(p.getUniqueId());
        if (side == 0 || state == null || phase == Phase.ENDED) return;
        // An eliminated player returns as a spectator, a living one to their place. Other statuses
        // are left alone.
        if (state.status(side, p.getUniqueId()) == BedWarsState.Status.ELIMINATED) outSpectator(p);
        else if (state.status(side, p.getUniqueId()) == BedWarsState.Status.ALIVE) placeBack(p);
    }

    /** Czas na powrót minął — gracz odchodzi na stałe. */
    @Override
    protected void onAwayExpired(UUID id) {
        int side = sideOf(id);
        if (side == 0 || state == null || phase == Phase.ENDED) return;
        // From now on resetArena drops this player at the start of every round.
        gone.add(id);
        state.drop(side, id);
        checkWin();
    }

    @Override
    protected boolean outOfPlay(UUID id) {
        int side = sideOf(id);
        // Only ELIMINATED players count as out of play.
        return side > 0 && state != null
                && state.status(side, id) == BedWarsState.Status.ELIMINATED;
    }

    @Override
    protected void leftWhileOut(UUID id) {
        // Leaving while out is permanent: later rounds drop the player from the state.
        gone.add(id);
        manager.markBack(id);
    }

    // ---- protection ---------------------------------------------------------------------

    @Override
    protected boolean buildable(Block b) {
        // Building is allowed only while LIVE and only inside the arena bounds.
        return phase == Phase.LIVE && owns(b);
    }

    /** Blok leży w polu areny: w promieniu planszy, między pustką a szczytem. */
    @Override
    protected boolean owns(Block b) {
        if (world == null || !b.getWorld().equals(world)) return false;
        double dx = b.getX() - ox;
        double dz = b.getZ() - oz;
        int dy = b.getY() - oy;
        // A cylinder around the origin: a field of 100 gives radius 50, and heights run from above
        // oy-25 up to oy+30.
        return dx * dx + dz * dz <= Math.pow(plan.field() / 2.0, 2)
                && dy > VOID_Y && dy <= TOP;
    }
}
