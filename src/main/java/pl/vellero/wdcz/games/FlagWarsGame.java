/*
 * Runs a two-team capture-the-flag match in a reserved arena slot. Each team's flag rests at its
 * home base. An enemy who touches it picks it up, and carrying it into one's own base scores only
 * while one's own flag is at home. Flag state lives in two Cell objects indexed by team minus one,
 * and every change goes through home, take or drop, which keep the displays, base block, carrier
 * effects and subtitles in step. A one-second loop advances the clock, returns dropped flags,
 * cycles the central charge and re-checks touches, while a two-tick timer only animates. Deaths
 * and void falls drop the flag and schedule a timed respawn, and afterEnd cancels every task and
 * clears placed blocks and displays.
 */
package pl.vellero.wdcz.games;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import pl.vellero.wdcz.Models;

/**
 * Flag Wars – mecz drużynowy o przejęcie flagi przeciwnika i doniesienie jej
 * do własnej bazy.
 */
public final class FlagWarsGame extends Game {

	// ---- zasięgi -------------------------------------------------------------
	/** Zasięg dotknięcia flagi (m). */
	static final double TOUCH = 1.3;
	/** Zasięg własnej bazy przy zdobyciu punktu (m). */
	static final double CAPTURE = 2.3;
	/** Wysokość kryształu flagi nad podłożem. */
	static final double FLOAT = 1.1;

	/** Ustawienia meczu z configu. */
	record Settings(int captures, int minutes, int overtimeMinutes,
			int respawnSeconds, int overloadSeconds, int returnSeconds,
			int chargeFirst, int chargeEvery, int chargeLife) {

		/**
		 * Fallback values used per key when the config leaves it unset: 3 captures, 10 minutes
		 * plus 5 of overtime, 3 s respawn, 30 s overload, 15 s before a dropped flag returns, and
		 * a charge first at 60 s, then every 60 s, each lasting 20 s.
		 */
		static final Settings DEFAULT = new Settings(3, 10, 5, 3, 30, 15,
				60, 60, 20);

		/**
		 * Each key falls back to DEFAULT and is then clamped. Only the respawn delay may be 0,
		 * which makes onFatal respawn at once; every other value is raised to at least 1, so a
		 * configured return time of -5 becomes 1 second.
		 */
		static Settings from(FileConfiguration c) {
			Settings d = DEFAULT;
			return new Settings(
					Math.max(1, c.getInt("minigames.flagwars-captures", d.captures)),
					Math.max(1, c.getInt("minigames.flagwars-minutes", d.minutes)),
					Math.max(1, c.getInt("minigames.flagwars-overtime-minutes", d.overtimeMinutes)),
					Math.max(0, c.getInt("minigames.flagwars-respawn-seconds", d.respawnSeconds)),
					Math.max(1, c.getInt("minigames.flagwars-overload-seconds", d.overloadSeconds)),
					Math.max(1, c.getInt("minigames.flagwars-return-seconds", d.returnSeconds)),
					Math.max(1, c.getInt("minigames.flagwars-charge-first", d.chargeFirst)),
					Math.max(1, c.getInt("minigames.flagwars-charge-every", d.chargeEvery)),
					Math.max(1, c.getInt("minigames.flagwars-charge-life", d.chargeLife)));
		}
	}

	/**
	 * HOME sits at the base, CARRIED follows the player in carrier, and DROPPED lies at
	 * Cell.dropped while returnsIn counts down.
	 */
	enum CellState {HOME, CARRIED, DROPPED}

	/** Migawka flagi drużyny dla HUD. */
	record CellView(CellState state, String carrier, int returnsIn) {}

	/**
	 * Per-player HUD state is dropped on rejoin so it redraws, and closed for everyone in
	 * afterEnd.
	 */
	private final FlagWarsHud hud = new FlagWarsHud();

	private final FlagWarsMap map;
	private final Settings settings;
	/** Bloki postawione przez graczy. */
	private final Set<Block> placed = new HashSet<>();
	/**
	 * Per-player capture counts shown in the HUD; the match score itself is kept through score and
	 * pointInPlay.
	 */
	private final Map<UUID, Integer> captures = new HashMap<>();
	/** Przejęcia flag na drużynę – do rozstrzygania remisu. */
	private final int[] steals = new int[2];
	/** Stan flagi swojej drużyny (indeks = drużyna - 1). */
	private final Cell[] cells = new Cell[2];
	/** Koniec przeładowania drużyny (ms). */
	private final long[] overloadUntil = new long[2];
	/** Zegary powrotu zabitych na swoją bazę. */
	private final Map<UUID, BukkitTask> respawns = new HashMap<>();
	/**
	 * Due time in milliseconds for each pending respawn, kept beside respawns and removed together
	 * with it by cancelRespawn.
	 */
	private final Map<UUID, Long> respawnAt = new HashMap<>();
	/**
	 * Handed to TwistItems.dash so its scheduled work can be cancelled in afterEnd.
	 */
	private final List<BukkitTask> tasks = new ArrayList<>();

	/** Efekty wizualne meczu. */
	private MatchFx fx;

	/** Zadanie obracania flag obu zespołów. */
	private BukkitTask ticker;
	/** Opóźniony tytuł zwycięstwa. */
	private BukkitTask winTask;

	/** Wyświetlacze ładunku na środku mapy. */
	private List<BlockDisplay> node;
	/**
	 * Match second at which the current charge appeared; charge() removes it once chargeLife
	 * seconds have passed.
	 */
	private int nodeBorn;
	/**
	 * Grows by 0.3 on each animation tick and drives crystal rotation, the bob of flag crystals
	 * and the particle-trail throttle.
	 */
	private float spin;
	/** Sekundy meczu. */
	private int seconds;
	/**
	 * Set once when regular time ends level. From then on any capture ends the match and no
	 * overload is granted.
	 */
	private boolean overtime;
	/**
	 * Seconds left before ArenaPool.spare is called; it fires once, when the countdown reaches
	 * zero.
	 */
	private int spareIn;
	/** Miejsce upadku w pustkę, ustawione na czas onFatal. */
	private Location abyss;
	/** Nazwa gracza, który zdobył punkt w tej rundzie. */
	private String scorer;
	/**
	 * Last time each player was shown the need-home hint, used to limit it to one every 3 seconds.
	 */
	private final Map<UUID, Long> hinted = new HashMap<>();

	/** Flaga jednej drużyny. */
	private final class Cell {
		/**
		 * Team this flag belongs to, 1 or 2.
		 */
		final int side;
		CellState state = CellState.HOME;
		/**
		 * Set only while the state is CARRIED.
		 */
		UUID carrier;
		/**
		 * Set only while the state is DROPPED.
		 */
		Location dropped;
		/**
		 * Seconds before a dropped flag returns by itself; decremented in everySecond.
		 */
		int returnsIn;
		/**
		 * Shell and core crystals standing at the base or the drop point; empty while the flag is
		 * carried.
		 */
		final List<BlockDisplay> shapes = new ArrayList<>();
		/**
		 * Small crystal riding on the carrier's head as a passenger.
		 */
		BlockDisplay rider;

		Cell(int side) { this.side = side; }

		/**
		 * The two bases mirror across the arena origin: sign(side) flips the x offset FLAG_X, and
		 * the flag stands one block above the origin height.
		 */
		Location home() {
			return new Location(world, ox + 0.5 + FlagWarsMap.sign(side) * FlagWarsMap.FLAG_X,
					oy + 1, oz + 0.5);
		}

		/**
		 * Touch tests use this point. For a carried flag it gives the base, but touch skips
		 * carried flags before using it.
		 */
		Location at() { return state == CellState.DROPPED ? dropped : home(); }
	}

	/**
	 * The captures argument replaces the configured capture count and is also passed to Game as
	 * the target. Of the match rules only the minutes are read, via rule, and clamped to at least
	 * 1; everything else comes from the config.
	 */
	FlagWarsGame(GameManager manager, int slot,
			List<Player> side1, List<Player> side2,
			int captures, Models.MatchRef reportTo, FlagWarsMap map) {
		super(manager, GameKind.FLAGWARS, slot, side1, side2, captures, reportTo);
		this.map = map;
		// z reguł meczu idzie tylko czas – liczba punktów przychodzi z parametru
		Settings base = Settings.from(plugin.getConfig());
		this.settings = new Settings(captures,
				Math.max(1, rule("minutes", base.minutes())),
				base.overtimeMinutes(), base.respawnSeconds(),
				base.overloadSeconds(), base.returnSeconds(),
				base.chargeFirst(), base.chargeEvery(), base.chargeLife());
	}

	FlagWarsMap map() { return map; }

	// ---- miejsce -------------------------------------------------------------

	@Override protected String arenaId() { return map.id; }
	@Override protected World gameWorld() { return GamesWorld.arenas(plugin); }
	@Override protected int originX() { return GamesWorld.arenaX(slot); }
	/**
	 * The Z origin comes from the pool row of this map rather than from the slot.
	 */
	@Override protected int originZ() { return map.pool.rowZ(); }
	@Override protected int[] startArea() { return new int[] {76, 40}; }
	@Override protected BooleanSupplier requestBuild() { return requestFixedBuild(map.pool); }

	/** Buduje mapę tylko wtedy, gdy w slocie nie stoi już ta sama. */
	@Override
	protected void buildArena() {
		// The slot is claimed first. Building then happens only when the signature at the origin
		// does not already name this map, so a repeated match on the same map reuses the terrain.
		ArenaPool.claim(plugin, world, slot, oz);
		ArenaPool.FixedMap at = map.pool;
		if (!ArenaBuilder.isBuilt(world, ox, oy, oz, at.id())) {
			// budowa raz – kolejne mecze korzystają z sygnatury
			long t0 = System.nanoTime();
			// A different map's signature means old terrain is present. Its whole box, reachX and
			// reachZ sideways, depth below and top above, is cleared so no leftovers mix with the
			// new map.
			if (ArenaBuilder.builtId(world, ox, oy, oz) != null)
				ArenaBuilder.clear(world, ox - at.reachX(), oy - at.depth(), oz - at.reachZ(),
						ox + at.reachX(), oy + at.top(), oz + at.reachZ());
			at.raise().at(world, ox, oy, oz);
			// Writing the signature is what lets the next match on this map skip the build.
			ArenaBuilder.markBuilt(world, ox, oy, oz, at.id());
			plugin.getLogger().info(String.format(java.util.Locale.ROOT,
					"Flag Wars: stanowisko %d – mapa %s zbudowana jednym ciągiem (%.0f ms)",
					slot, map.id, (System.nanoTime() - t0) / 1e6));
		}
		// The spare countdown restarts with every build.
		spareIn = ArenaPool.SPARE_AFTER_SECONDS;
		fx = new MatchFx(plugin, world);
		// Cells exist only from here on, which is why the reset, end and HUD code check for null
		// cells.
		for (int side = 1; side <= 2; side++) cells[side - 1] = new Cell(side);
	}

	/** Pole startowe w rzędzie za własnym domem. */
	@Override
	protected org.bukkit.Location spawn(int side, int index) {
		// floorMod wraps the index into SPAWN_Z, so with four entries index 5 uses entry 1 and a
		// negative index still lands in range. The yaw faces each team toward the middle: -90 for
		// the negative side, 90 for the other.
		int s = FlagWarsMap.sign(side);
		int z = FlagWarsMap.SPAWN_Z[Math.floorMod(index, FlagWarsMap.SPAWN_Z.length)];
		return new org.bukkit.Location(world,
				ox + 0.5 + s * FlagWarsMap.SPAWN_X, oy + 1, oz + 0.5 + z,
				s < 0 ? -90f : 90f, 0f);
	}

	/**
	 * Works in offsets from the origin. It rejects anything outside the build box, at or below the
	 * void level, or above BUILD_TOP, then a NO_BUILD square around each flag, and a strip three
	 * wide, 17 long and at heights 1 to 3 over each spawn row. For example, dx equal to FLAG_X +
	 * NO_BUILD with dz 0 is refused, while one block further out passes this check.
	 */
	boolean canBuild(int x, int y, int z) {
		int dx = x - ox, dy = y - oy, dz = z - oz;
		// tylko w obrębie mapy
		if (Math.abs(dx) > FlagWarsMap.BUILD_X || Math.abs(dz) > FlagWarsMap.BUILD_Z || dy <= map.voidY || dy > FlagWarsMap.BUILD_TOP)
			return false;
		// bez budowania w bazach i przy polach startowych
		for (int s : new int[] {-1, 1}) {
			if (Math.abs(dx - s * FlagWarsMap.FLAG_X) <= FlagWarsMap.NO_BUILD
					&& Math.abs(dz) <= FlagWarsMap.NO_BUILD) return false;
			if (Math.abs(dx - s * FlagWarsMap.SPAWN_X) <= 1 && Math.abs(dz) <= 8
					&& dy >= 1 && dy <= 3) return false;
		}
		return true;
	}

	/**
	 * Also requires live(); handlePlace makes its own LIVE check.
	 */
	@Override protected boolean buildable(Block b) {
		return live() && canBuild(b.getX(), b.getY(), b.getZ());
	}

	/** Obszar świata należący do tej areny. */
	@Override
	protected boolean owns(Block b) {
		// Ownership is a column test on X and Z only, using the REACH bounds; height is not
		// checked.
		return b.getWorld() == world
				&& Math.abs(b.getX() - ox) <= FlagWarsMap.REACH_X
				&& Math.abs(b.getZ() - oz) <= FlagWarsMap.REACH_Z;
	}

	// ---- start meczu ----------------------------------------------------------

	@Override protected void giveKit(Player player, int side) { Kits.flagWars(player, side); }

	@Override
	protected void resetArena() {
		// setType with physics off, so neighbouring blocks are not updated while placed blocks
		// vanish.
		for (Block b : placed) b.setType(Material.AIR, false);
		placed.clear();
		// flagi wracają do baz bez efektów
		for (Cell c : cells) if (c != null) home(c, false);
		removeNode(false);
		// Iterates over a copy because cancelRespawn removes entries from respawns.
		for (UUID id : new ArrayList<>(respawns.keySet())) cancelRespawn(id);
		clearLoose();
	}

	/** Usuwa pociski i leżące przedmioty z areny. */
	private void clearLoose() {
		// world may not be set yet.
		if (world == null) return;
		Location center = new Location(world, ox, oy, oz);
		// Box half-sizes 80, 40 and 44 around the origin. Only projectiles and dropped items are
		// removed; other entities stay.
		for (Entity e : world.getNearbyEntities(center, 80, 40, 44)) {
			if (e instanceof Projectile || e instanceof org.bukkit.entity.Item)
				e.remove();
		}
	}

	@Override
	protected void onRoundStart() {
		// The null check keeps a single animation timer even if a round start repeats; it runs
		// every 2 ticks.
		startEverySecond(this::everySecond);
		if (ticker == null)
			ticker = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 2, 2);
		updateHud();
	}

	@Override protected String goKey() { return "fw_go"; }

	/**
	 * The order matters. Flags are returned and the charge is updated first. Touches are then
	 * re-tested for everyone, because a player standing still sends no move events. The clock runs
	 * last and only if still LIVE, since a capture inside touch can already have ended the round.
	 */
	private void everySecond() {
		// Decrements only while positive, so spare fires exactly once, at zero.
		if (spareIn > 0 && --spareIn == 0)
			ArenaPool.spare(plugin, world, manager::slotTaken, map.pool);
		if (phase == Phase.LIVE) {
			seconds++;
			// upuszczona flaga sama wraca po czasie
			for (Cell c : cells) if (c.state == CellState.DROPPED && --c.returnsIn <= 0) {
				home(c, true);
				cellNews(c, "fw_returned_ours", "fw_returned_theirs");
			}
			charge();
			for (Player p : players()) touch(p, p.getLocation());
			// punkt mógł właśnie zakończyć rundę
			if (phase == Phase.LIVE) clock();
		}
		updateHud();
	}

	/**
	 * Limit czasu: przy różnicy punktów wygrywa prowadzący, przy remisie
	 * dogrywka, a po niej rozstrzygnięcie remisu.
	 */
	private void clock() {
		// With 10 minutes the limit is 600. At second 600 a 2:1 score ends the match for team 1,
		// while 1:1 starts overtime. At 600 + 5 * 60 = 900 the winner comes from tieBreak.
		int limit = settings.minutes() * 60;
		if (!overtime && seconds >= limit) {
			if (score.score1() != score.score2()) { decideFor(score.score1() > score.score2() ? 1 : 2); return; }
			overtime = true;
			Caption.play(plugin, players(),
					m -> Caption.sweep(m.get("fw_overtime"), Caption.GOLD, true),
					m -> Component.text(m.get("fw_overtime_sub"), Caption.MUTED), 50, 8);
			ShowKit.sound(players(), Sound.BLOCK_NOTE_BLOCK_BELL, 1f, 0.7f);
		}
		// Overtime is at least one minute, so the second check cannot fire in the same call that
		// starts overtime.
		if (overtime && seconds >= limit + settings.overtimeMinutes() * 60)
			decideFor(tieBreak());
	}

	/**
	 * Rozstrzygnięcie remisu: fragi, potem śmierci, potem przejęcia, potem
	 * losowanie.
	 */
	int tieBreak() {
		// Sums kills and deaths over each team's members. More kills wins, then fewer deaths, then
		// more flag steals, then a coin flip. For example, kills 4:4 and deaths 6:5 give the win
		// to team 2.
		int[] kills = new int[2], deaths = new int[2];
		for (int side = 1; side <= 2; side++)
			for (UUID id : teams.get(side - 1)) {
				kills[side - 1] += stats.kills(id);
				deaths[side - 1] += stats.deaths(id);
			}
		if (kills[0] != kills[1]) return kills[0] > kills[1] ? 1 : 2;
		if (deaths[0] != deaths[1]) return deaths[0] < deaths[1] ? 1 : 2;
		if (steals[0] != steals[1]) return steals[0] > steals[1] ? 1 : 2;
		return new java.util.Random().nextBoolean() ? 1 : 2;
	}

	/** Flagi i ładunek się kręcą, za niosącym ciągnie się ogon. */
	private void tick() {
		spin += 0.3f;
		guard(() -> {
			for (Cell c : cells) {
				// Index 0 is the shell added first by place and spawnNode. It turns forward at
				// size 0.8, while the core turns the other way 1.6 times faster.
				for (int i = 0; i < c.shapes.size(); i++)
					turn(c.shapes.get(i), i == 0 ? spin : -1.6f * spin,
							i == 0 ? 0.8f : 0.36f, true);
				if (c.rider != null) turn(c.rider, spin * 1.4f, 0.5f, false);
				// ogon cząsteczek za niosącym flagę
				if (c.state == CellState.CARRIED && (int) (spin * 10) % 3 == 0) {
					Player p = Bukkit.getPlayer(c.carrier);
					if (p != null) world.spawnParticle(Particle.DUST,
							p.getLocation().add(0, 0.2, 0), 3, 0.25, 0.1, 0.25, 0,
							new Particle.DustOptions(MatchFx.teamColor(c.side), 1.4f));
				}
			}
			if (node != null) for (int i = 0; i < node.size(); i++)
				turn(node.get(i), i == 0 ? spin : -1.6f * spin,
						i == 0 ? 0.8f : 0.36f, true);
		});
	}

	/**
	 * Bobbing crystals sway by at most ±0.1 with a sine of spin, and the rider is lifted a fixed
	 * 0.35 instead. An interpolation of 2 ticks matches the timer period, so clients blend
	 * smoothly between updates.
	 */
	private void turn(BlockDisplay d, float angle, float size, boolean bob) {
		if (d == null || !d.isValid()) return;
		Transformation t = crystal(angle, size);
		float lift = bob ? (float) Math.sin(spin * 0.7) * 0.1f : 0.35f;
		d.setInterpolationDelay(0);
		d.setInterpolationDuration(2);
		d.setTransformation(new Transformation(new Vector3f(t.getTranslation()).add(0, lift, 0),
				t.getLeftRotation(), t.getScale(), t.getRightRotation()));
	}

	/** Sześcian postawiony na wierzchołku, obrócony o kąt wokół pionu. */
	static Transformation crystal(float angle, float size) {
		// Turns by angle around the vertical, then tilts 45° about X and Z so the cube stands on
		// one corner.
		Quaternionf q = new Quaternionf().rotateY(angle)
				.rotateX((float) (Math.PI / 4)).rotateZ((float) (Math.PI / 4));
		return ShowKit.boxAt(q, new Vector3f(), new Vector3f(size));
	}

	/** Błąd oprawy nie przerywa gry – trafia tylko do logu. */
	private void guard(Runnable r) {
		// Only RuntimeException and LinkageError are caught, and only at fine level. Game state
		// changed outside the guarded block stays changed.
		try { r.run(); } catch (RuntimeException | LinkageError e) {
			plugin.getLogger().fine("Flag Wars – oprawa: " + e);
		}
	}

	// ---- flagi: stan ---------------------------------------------------------

	Cell cell(int side) { return cells[side - 1]; }
	CellState cellState(int side) { return cell(side).state; }
	UUID carrierOf(int side) { return cell(side).carrier; }

	/**
	 * Carrier effects are removed first, while carrier still names the player. The state is then
	 * reset, old displays removed, the base block lit and fresh crystals placed. Resets and
	 * captures pass effects false.
	 */
	private void home(Cell c, boolean effects) {
		Player was = c.carrier == null ? null : Bukkit.getPlayer(c.carrier);
		if (was != null) unburden(was, c);
		c.state = CellState.HOME;
		c.carrier = null;
		c.dropped = null;
		clearShapes(c);
		beam(c, true);
		place(c, c.home());
		if (effects) guard(() -> {
			Location at = c.home().add(0, 1.1, 0);
			fx.flash(at, bwGlass(c.side), 1.6f, 3, 6);
			world.playSound(at, Sound.BLOCK_BEACON_ACTIVATE, 1f, 1.3f);
		});
	}

	/**
	 * Adds one shell and core pair per call. Each caller here clears the shapes first, so a cell
	 * keeps a single pair.
	 */
	private void place(Cell c, Location feet) {
		guard(() -> {
			Location at = feet.clone().add(0, 1.1, 0);
			BlockDisplay shell = ShowKit.block(world, at, bwGlass(c.side),
					crystal(0f, 0.8f), 15);
			BlockDisplay core = ShowKit.block(world, at, Material.SEA_LANTERN,
					crystal(0f, 0.36f), 15);
			for (BlockDisplay d : List.of(shell, core)) {
				d.setGlowing(true);
				d.setGlowColorOverride(MatchFx.teamColor(c.side));
				c.shapes.add(d);
			}
		});
	}

	private void clearShapes(Cell c) {
		for (BlockDisplay d : c.shapes) if (d.isValid()) d.remove();
		c.shapes.clear();
		if (c.rider != null && c.rider.isValid()) c.rider.remove();
		c.rider = null;
	}

	/** Blok pod flagą świeci kolorem drużyny, gdy flaga jest w bazie. */
	private void beam(Cell c, boolean on) {
		Location h = c.home();
		Block b = world.getBlockAt(h.getBlockX(), oy, h.getBlockZ());
		Material want = on ? bwGlass(c.side) : Material.TINTED_GLASS;
		if (b.getType() != want) b.setType(want, false);
	}

	private static Material bwGlass(int side) {
		return ArenaBuilder.bwColor(side, "STAINED_GLASS");
	}

	// ---- listener – flagi i domy ---------------------------------------------

	@Override
	void handleMove(PlayerMoveEvent e) {
		// Players without a team and spectators are ignored. Going below the void level counts as
		// a death while LIVE. In other phases except the countdown, the player is sent back to
		// their spawn with fall distance reset, so the landing deals no damage. An index of -1 is
		// clamped to 0.
		super.handleMove(e);
		Player p = e.getPlayer();
		Location to = e.getTo();
		int side = sideOf(p.getUniqueId());
		if (side == 0 || p.getGameMode() == GameMode.SPECTATOR) return;
		if (to.getY() < oy + map.voidY) {
			if (phase == Phase.LIVE) {
				// upadek w pustkę liczy się jak śmierć; niesiona flaga wraca do bazy
				abyss = to.clone();
				// finally clears abyss even if onFatal throws, so a later ordinary death is not
				// treated as a void fall.
				try { onFatal(p); } finally { abyss = null; }
			} else if (phase != Phase.COUNTDOWN) {
				p.setFallDistance(0f);
				p.teleport(spawn(side, Math.max(0, teams.get(side - 1).indexOf(p.getUniqueId()))));
			}
			return;
		}
		if (phase == Phase.LIVE) touch(p, to);
	}

	/**
	 * Players waiting to respawn or away are skipped. Touching one's own dropped flag sends it
	 * home, and an enemy flag is picked up. The player then scores in the wider CAPTURE radius of
	 * 2.3 around their own base, but only if their own flag is home; otherwise they get a
	 * throttled hint. Last comes the charge pickup.
	 */
	private void touch(Player p, Location at) {
		UUID id = p.getUniqueId();
		int side = sideOf(id);
		if (side == 0 || phase != Phase.LIVE || p.getGameMode() == GameMode.SPECTATOR
				|| respawns.containsKey(id) || isAway(id)) return;
		for (Cell c : cells) {
			if (c.state == CellState.CARRIED) continue;
			if (near(at, c.at(), TOUCH)) {
				if (c.side == side) {
					// własna upuszczona flaga wraca do bazy
					if (c.state == CellState.DROPPED) {
						home(c, true);
						cellNews(c, "fw_recovered_ours", "fw_recovered_theirs", p.getName());
					}
					continue;
				}
				if (carrying(id) != null) continue; // jedna flaga naraz
				take(p, c);
			}
		}
		Cell held = carrying(id);
		// The capture radius (2.3) is larger than the touch radius (1.3), so a carrier does not
		// have to reach the exact base point.
		if (held != null && near(at, cell(side).home(), CAPTURE)) {
			if (cell(side).state == CellState.HOME) capture(p, held);
			else if (System.currentTimeMillis() - hinted.getOrDefault(id, 0L) > 3000) {
				// podpowiedź co 3 s: punkt liczy się tylko z własną flagą w bazie
				hinted.put(id, System.currentTimeMillis());
				p.sendActionBar(Component.text(GameMessages.of(p).get("fw_need_home"),
						NamedTextColor.GOLD));
			}
		}
		// podniesienie ładunku
		if (node != null && near(at, nodeAt().subtract(0, 1, 0), 1.4))
			takeCharge(p);
	}

	/** Poziomo w promieniu, pionowo od 1 m poniżej do 2,5 m powyżej. */
	static boolean near(Location at, Location cell, double reach) {
		// Null or cross-world points never match. For reach 1.3, a player 1 m away horizontally
		// and 2 m above matches, while one 1.5 m below does not.
		if (cell == null || at.getWorld() != cell.getWorld()) return false;
		double dy = at.getY() - cell.getY();
		return Math.hypot(at.getX() - cell.getX(), at.getZ() - cell.getZ()) <= reach
				&& dy >= -1 && dy <= 2.5;
	}

	Cell carrying(UUID id) {
		for (Cell c : cells)
			if (c.state == CellState.CARRIED && id.equals(c.carrier)) return c;
		return null;
	}

	/**
	 * The steal is credited to the taker's team for tieBreak. The base crystals go, the base block
	 * dims, and the carrier gets the burden. Each viewer gets a subtitle: the taker their own
	 * line, the flag's owners a red warning, and everyone else a green one.
	 */
	private void take(Player p, Cell c) {
		c.state = CellState.CARRIED;
		c.carrier = p.getUniqueId();
		c.dropped = null;
		steals[sideOf(p.getUniqueId()) - 1]++;
		clearShapes(c);
		beam(c, false);
		burden(p, c);
		guard(() -> world.playSound(p.getLocation(), Sound.BLOCK_BEACON_POWER_SELECT, 1f, 1.4f));
		for (Player x : players()) {
			GameMessages m = GameMessages.of(x);
			int mine = sideOf(x.getUniqueId());
			String text = x == p ? m.get("fw_you_carry")
					: mine == c.side ? m.get("fw_ours_taken", p.getName())
							: m.get("fw_we_took", p.getName());
			subtitle(x, Component.text(text,
					mine == c.side ? NamedTextColor.RED : NamedTextColor.GREEN));
		}
	}

	/**
	 * Niosący flagę jest spowolniony i świeci, a nad głową ma kryształ – widać
	 * go z daleka.
	 */
	private void burden(Player p, Cell c) {
		// Speed is removed so a carrier from an overloaded team is not fast. Glowing and slowness
		// last until unburden takes them off.
		p.removePotionEffect(PotionEffectType.SPEED);
		p.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING,
				PotionEffect.INFINITE_DURATION, 0, false, false));
		p.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS,
				PotionEffect.INFINITE_DURATION, 0, false, false));
		guard(() -> {
			BlockDisplay rider = ShowKit.block(world, p.getLocation().add(0, 2.2, 0),
					bwGlass(c.side), crystal(0f, 0.5f), 15);
			rider.setGlowing(true);
			rider.setGlowColorOverride(MatchFx.teamColor(c.side));
			// As a passenger the rider crystal moves with the player without per-tick teleports.
			p.addPassenger(rider);
			c.rider = rider;
		});
	}

	/**
	 * Undoes burden and removes the rider. It finishes with overload, which applies whatever part
	 * of the team's running overload fits this player.
	 */
	private void unburden(Player p, Cell c) {
		p.removePotionEffect(PotionEffectType.GLOWING);
		p.removePotionEffect(PotionEffectType.SLOWNESS);
		if (c.rider != null) {
			guard(() -> p.removePassenger(c.rider));
			if (c.rider.isValid()) c.rider.remove();
			c.rider = null;
		}
		overload(p); // przywraca trwające przeładowanie drużyny
	}

	// ---- ziemia (strefa zrzutu) ----------------------------------------------

	/** Upuszczenie flagi: po upadku w pustkę wraca do bazy, inaczej leży na ziemi. */
	private void drop(Cell c, Location at, boolean fell) {
		Player p = Bukkit.getPlayer(c.carrier);
		if (p != null) unburden(p, c);
		// flaga nie wisi w powietrzu: opada na najbliższą podłogę w dół;
		// bez podłogi wraca do domu
		Location ground = fell ? null : ground(at);
		c.carrier = null;
		if (ground == null) {
			home(c, true);
			cellNews(c, "fw_returned_ours", "fw_returned_theirs");
			return;
		}
		c.state = CellState.DROPPED;
		c.dropped = ground;
		c.returnsIn = settings.returnSeconds();
		clearShapes(c);
		place(c, ground);
		cellNews(c, "fw_dropped_ours", "fw_dropped_theirs");
	}

	/** Najwyższa podłoga pod punktem z wolnym blokiem nad nią. */
	Location ground(Location at) {
		int x = at.getBlockX(), z = at.getBlockZ();
		for (int y = (int) Math.floor(at.getY()); y >= oy + map.voidY; y--) {
			Block b = world.getBlockAt(x, y, z);
			if (b.getType().isSolid() && !b.getRelative(0, 1, 0).getType().isSolid())
				return new Location(world, x + 0.5, y + 1, z + 0.5);
		}
		return null;
	}

	// ---- punkt -----------------------------------------------------------------

	private void capture(Player p, Cell enemy) {
		// The enemy flag goes home without the flash. scorer holds the name only during
		// pointInPlay so pointBy can report it, and finally clears it. In overtime a capture that
		// leaves the round LIVE wins the match outright.
		int side = sideOf(p.getUniqueId());
		captures.merge(p.getUniqueId(), 1, Integer::sum);
		home(enemy, false);
		guard(() -> {
			Location at = cell(side).home().add(0, 1.1, 0);
			fx.beam(cell(side).home(), bwGlass(side), 1.2f, 18f, 3, 10, 12, false, 0);
			fx.ring(at.clone().add(0, -0.9, 0), bwGlass(side), 0.5, 4.5, 12, 0, 0.14f);
			ShowKit.sound(players(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.8f, 1.3f);
		});
		scorer = p.getName();
		try { pointInPlay(side); } finally { scorer = null; }
		if (overtime && phase == Phase.LIVE) decideFor(side);
	}

	// ---- subtitle wiadomości o flagach ----------------------------------------

	private void cellNews(Cell c, String ours, String theirs, Object... args) {
		for (Player x : players()) {
			GameMessages m = GameMessages.of(x);
			boolean mine = sideOf(x.getUniqueId()) == c.side;
			subtitle(x, Component.text(m.get(mine ? ours : theirs, args),
					mine ? NamedTextColor.AQUA : NamedTextColor.GRAY));
		}
	}

	/**
	 * Empty title with the text as subtitle: fade-in 0.1 s, stay 1.8 s, fade-out 0.3 s.
	 */
	private static void subtitle(Player p, net.kyori.adventure.text.Component text) {
		p.showTitle(net.kyori.adventure.title.Title.title(
				Component.empty(), text,
				net.kyori.adventure.title.Title.Times.times(
						java.time.Duration.ofMillis(100), java.time.Duration.ofMillis(1800),
						java.time.Duration.ofMillis(300))));
	}

	// ---- rundy, przeładowanie, ładunki ----------------------------------------

	/** Po zdobyciu punktu drużyna dostaje przeładowanie (poza dogrywką i końcem meczu). */
	@Override
	protected void onRoundWon(int side, boolean matchOver) {
		// The caption always plays. Overload is granted only mid-match outside overtime. It is
		// stored as a wall-clock deadline, so respawn and unburden can later give out the
		// remainder.
		net.kyori.adventure.text.format.TextColor color =
				net.kyori.adventure.text.format.TextColor.color(MatchFx.teamColor(side).asRGB());
		Caption.play(plugin, players(),
				m -> Caption.sweep(m.get("fw_capture"), color, true),
				this::scoreTitle, matchOver ? 30 : 40, 6);
		if (matchOver || overtime) return;
		// 30 seconds gives a deadline of now + 30 000 ms.
		overloadUntil[side - 1] = System.currentTimeMillis() + settings.overloadSeconds() * 1000L;
		for (UUID id : teams.get(side - 1)) {
			Player p = Bukkit.getPlayer(id);
			// Players waiting to respawn are skipped; respawn applies the overload when they
			// return.
			if (p != null && !respawns.containsKey(id)) {
				overload(p);
				p.sendActionBar(Component.text(GameMessages.of(p)
						.get("fw_overload_on", settings.overloadSeconds()), NamedTextColor.GOLD));
			}
		}
		updateHud();
	}

	/**
	 * Converts the milliseconds left into ticks at 50 ms each, at least 1, so 12 340 ms becomes
	 * 246 ticks. Both effects are level I, and speed goes only to players not carrying a flag.
	 */
	private void overload(Player p) {
		int side = sideOf(p.getUniqueId());
		if (side == 0) return;
		long left = overloadUntil[side - 1] - System.currentTimeMillis();
		if (left <= 0) return;
		int ticks = (int) Math.max(1, left / 50);
		// niosący flagę nie dostaje prędkości
		if (carrying(p.getUniqueId()) == null)
			p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, ticks, 0, false, true));
		p.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, ticks, 0, false, true));
	}

	/**
	 * Rounds up, so 12 340 ms left shows 13, and any time left at or below zero shows 0.
	 */
	int overloadLeft(int side) {
		long left = overloadUntil[side - 1] - System.currentTimeMillis();
		return left <= 0 ? 0 : (int) Math.ceil(left / 1000.0);
	}

	private Component scoreTitle(GameMessages m) {
		return Component.text(sideName(1, m) + " ", NamedTextColor.BLUE)
				.append(Component.text(score.score1() + " : " + score.score2(), NamedTextColor.WHITE))
				.append(Component.text(" " + sideName(2, m), NamedTextColor.RED));
	}

	// ---- ładunek ----------------------------------------------------------------

	private Location nodeAt() {
		// The charge floats over the arena centre, one block above the map's nodeFeet height.
		return new Location(world, ox + 0.5, oy + map.nodeFeet + 1, oz + 0.5);
	}

	/**
	 * Expiry is checked before spawning, so a charge can vanish and a new one start in the same
	 * second. With a life of 20, a charge born at second 60 is removed with a flash at second 80.
	 */
	private void charge() {
		if (node != null && seconds - nodeBorn >= settings.chargeLife())
			removeNode(true);
		if (node == null && BridgeTwists.startsAt(settings.chargeFirst(), settings.chargeEvery(), seconds))
			spawnNode();
	}

	/**
	 * 0 while a charge is up; otherwise the seconds until the next start that nextAt finds from
	 * the following second.
	 */
	int nodeIn() {
		if (node != null) return 0;
		int next = BridgeTwists.nextAt(settings.chargeFirst(), settings.chargeEvery(), seconds + 1);
		return next - seconds;
	}

	boolean nodeUp() { return node != null; }

	/**
	 * The list is created outside guard, so the charge counts as up and can be collected even if
	 * creating the displays fails.
	 */
	private void spawnNode() {
		nodeBorn = seconds;
		node = new ArrayList<>();
		guard(() -> {
			Location at = nodeAt();
			BlockDisplay shell = ShowKit.block(world, at, Material.LIGHT_BLUE_STAINED_GLASS,
					crystal(0f, 0.8f), 15);
			BlockDisplay core = ShowKit.block(world, at, Material.SEA_LANTERN,
					crystal(0f, 0.36f), 15);
			for (BlockDisplay d : List.of(shell, core)) {
				d.setGlowing(true);
				d.setGlowColorOverride(Color.fromRGB(0x22d3ee));
				node.add(d);
			}
			fx.ring(at.clone().add(0, -0.4, 0), Material.LIGHT_BLUE_STAINED_GLASS, 0.3, 2.6, 10, 0, 0.08f);
		});
		for (Player p : players()) {
			subtitle(p, Component.text(GameMessages.of(p).get("mg_br_node_up"), NamedTextColor.AQUA));
			guard(() -> p.playSound(p.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 0.6f, 1.6f));
		}
	}

	/**
	 * The fizzle flash plays only when a charge expires unclaimed; pickup and reset remove it
	 * quietly.
	 */
	private void removeNode(boolean fizzle) {
		if (node == null) return;
		for (BlockDisplay d : node) if (d.isValid()) d.remove();
		node = null;
		if (fizzle) guard(() -> fx.flash(nodeAt(), Material.LIGHT_BLUE_STAINED_GLASS, 1.2f, 3, 5));
	}

	/**
	 * The charge is removed first so it cannot be collected twice. The item goes into hotbar slot
	 * 7 and replaces whatever is there.
	 */
	private void takeCharge(Player p) {
		removeNode(false);
		guard(() -> {
			fx.flash(nodeAt(), Material.LIGHT_BLUE_STAINED_GLASS, 1.8f, 3, 6);
			world.playSound(nodeAt(), Sound.BLOCK_BEACON_POWER_SELECT, 1f, 1.5f);
		});
		GameMessages m = GameMessages.of(p);
		p.getInventory().setItem(7, TwistItems.charge(m));
		p.sendActionBar(Component.text(m.get("mg_br_node_got"), NamedTextColor.AQUA));
	}

	/** Użycie ładunku – zryw; niedostępny dla niosącego flagę. */
	@Override
	void handleInteract(PlayerInteractEvent e) {
		// Only right clicks with a charge item count. The event is cancelled before the phase
		// check, so the item's normal use never happens, even outside LIVE. A refused carrier
		// keeps the item.
		Action a = e.getAction();
		if (a != Action.RIGHT_CLICK_AIR && a != Action.RIGHT_CLICK_BLOCK) return;
		if (!"charge".equals(TwistItems.kindOf(e.getItem()))) return;
		e.setCancelled(true);
		Player p = e.getPlayer();
		if (phase != Phase.LIVE) return;
		if (carrying(p.getUniqueId()) != null) {
			p.sendActionBar(Component.text(GameMessages.of(p).get("fw_no_dash"),
					NamedTextColor.GOLD));
			return;
		}
		// Clears the hand that triggered the event, or the main hand if none is given, before the
		// dash runs.
		p.getInventory().setItem(e.getHand() == null
				? org.bukkit.inventory.EquipmentSlot.HAND : e.getHand(), null);
		TwistItems.dash(plugin, p, fx, tasks);
	}

	// ---- śmierć i powrót do bazy -----------------------------------------------

	@Override
	protected void onFatal(Player victim) {
		// Ignores deaths outside LIVE, players with no team and players already waiting to
		// respawn, so a second fatal hit cannot start a second timer.
		if (phase != Phase.LIVE) return;
		UUID id = victim.getUniqueId();
		int side = sideOf(id);
		if (side == 0 || respawns.containsKey(id)) return;
		// przy upadku w pustkę liczy się miejsce wpadnięcia
		Location at = abyss != null ? abyss.clone() : victim.getLocation();
		Cell held = carrying(id);
		if (held != null) drop(held, at, abyss != null);
		recordDeath(victim);
		guard(() -> fx.playerDown(abyss != null ? at.clone().add(0, 3, 0) : at,
				side, false, abyss != null));
		readyPlayer(victim);
		// A delay of 0 skips spectating entirely.
		if (settings.respawnSeconds() <= 0) { respawn(id, side); return; }
		victim.getInventory().clear();
		victim.setGameMode(GameMode.SPECTATOR);
		int s = FlagWarsMap.sign(side);
		// The dead player spectates 12 blocks above their own flag, pitched 35° down and facing
		// the middle.
		victim.teleport(new Location(world, ox + 0.5 + s * FlagWarsMap.FLAG_X, oy + 12, oz + 0.5,
				s < 0 ? -90f : 90f, 35f));
		// Kept in a one-element array so the timer lambda can count it down. With 3 the timer
		// shows 3, 2 and 1 at 0, 1 and 2 seconds and respawns at 3.
		int[] left = {settings.respawnSeconds()};
		respawnAt.put(id, System.currentTimeMillis() + left[0] * 1000L);
		respawns.put(id, Bukkit.getScheduler().runTaskTimer(plugin, () -> {
			if (left[0] <= 0) { respawn(id, side); return; }
			Player p = Bukkit.getPlayer(id);
			if (p != null) p.showTitle(net.kyori.adventure.title.Title.title(
					Component.text(left[0], NamedTextColor.GOLD),
					Component.text(GameMessages.of(p).get("fw_respawn")),
					net.kyori.adventure.title.Title.Times.times(Duration.ZERO,
							Duration.ofMillis(1100), Duration.ofMillis(150))));
			left[0]--;
		}, 0L, 20L));
	}

	/**
	 * The timer is cancelled first, so it stops even when the match is over or the player is
	 * offline. The player returns to their team-index spawn with a fresh kit, 40 no-damage ticks
	 * and any remaining overload.
	 */
	private void respawn(UUID id, int side) {
		cancelRespawn(id);
		Player p = Bukkit.getPlayer(id);
		if (phase != Phase.LIVE || p == null) return;
		p.clearTitle();
		readyPlayer(p);
		Location home = spawn(side, Math.max(0, teams.get(side - 1).indexOf(id)));
		p.teleport(home);
		kit(p, side);
		p.setNoDamageTicks(40);
		overload(p); // odrodzony dostaje resztę przeładowania drużyny
		guard(() -> fx.playerBack(home, side));
	}

	/**
	 * Safe to call for players with no pending respawn.
	 */
	private void cancelRespawn(UUID id) {
		respawnAt.remove(id);
		BukkitTask t = respawns.remove(id);
		if (t != null) t.cancel();
	}

	/** Mecz toczy się dalej po odejściu gracza. */
	@Override protected boolean playsOnWithoutQuitter() { return true; }

	/** Co najmniej 60 s na powrót po rozłączeniu. */
	@Override protected int rejoinSeconds() {
		// The config may raise the rejoin window but never push it below Game.RETURN_SECONDS.
		return Math.max(Game.RETURN_SECONDS, plugin.getConfig().getInt("minigames.flagwars-rejoin-seconds", Game.RETURN_SECONDS));
	}

	/** Flaga niesiona przez odchodzącego wraca do swojej bazy. */
	@Override
	protected void onPlayerAway(UUID id) {
		// A leaving carrier's flag goes straight home with the news, and any respawn timer is
		// dropped before the base class handles the departure.
		Cell held = carrying(id);
		if (held != null) {
			home(held, true);
			cellNews(held, "fw_returned_ours", "fw_returned_theirs");
		}
		cancelRespawn(id);
		super.onPlayerAway(id);
	}

	/** Po powrocie gracza HUD rysuje się od nowa. */
	@Override
	protected void rejoined(Player p) {
		hud.forget(p.getUniqueId());
	}

	// ---- konstrukcja i zniszczenie ---------------------------------------------

	@Override
	void handlePlace(BlockPlaceEvent e) {
		// Only blocks recorded here can be broken later, and only these are removed by reset and
		// afterEnd.
		Block b = e.getBlockPlaced();
		if (phase != Phase.LIVE || !canBuild(b.getX(), b.getY(), b.getZ())) {
			e.setCancelled(true);
			return;
		}
		placed.add(b);
	}

	@Override
	void handleBreak(BlockBreakEvent e) {
		// remove returns true only for tracked blocks, so map blocks cannot be broken; the broken
		// player blocks drop no items.
		if (phase != Phase.LIVE || !placed.remove(e.getBlock())) {
			e.setCancelled(true); // niszczyć wolno tylko bloki postawione przez graczy
			return;
		}
		e.setDropItems(false);
	}

	// ---- hotbar i HUD -----------------------------------------------------------

	private void updateHud() {
		// Every team member gets an entry, including those currently offline, named through
		// nameOf.
		List<FlagWarsHud.Entry> entries = new ArrayList<>();
		for (int side = 1; side <= 2; side++)
			for (UUID id : teams.get(side - 1))
				entries.add(new FlagWarsHud.Entry(id, nameOf(id), side,
						captures.getOrDefault(id, 0), stats.kills(id), stats.deaths(id)));
		hud.update(players(), entries, hudView(), this::sideOf);
		showRanks();
	}

	/**
	 * Time left counts down to the regular end, or to the end of overtime once it has begun, and
	 * is clamped at 0. Cells not yet built show as HOME.
	 */
	FlagWarsHud.View hudView() {
		int limit = settings.minutes() * 60;
		int left = overtime ? limit + settings.overtimeMinutes() * 60 - seconds
				: limit - seconds;
		CellView[] views = new CellView[2];
		for (int side = 1; side <= 2; side++) {
			Cell c = cells[side - 1];
			views[side - 1] = c == null ? new CellView(CellState.HOME, null, 0)
					: new CellView(c.state,
							c.carrier == null ? null : nameOf(c.carrier), c.returnsIn);
		}
		return new FlagWarsHud.View(map.title, Math.max(0, left), overtime,
				score.score1(), score.score2(), score.target(),
				views[0], views[1], nodeIn(), nodeUp(),
				overloadLeft(1), overloadLeft(2));
	}

	// ---- koniec meczu -------------------------------------------------------------

	@Override protected String pointBy() { return scorer; }

	/** Oprawa zwycięstwa; tytuł ze zwycięzcami po sekundzie. */
	@Override
	protected int playFinisher(int winner) {
		// Only winners who are present and not spectating get victory effects at their feet. The
		// title follows 20 ticks later through winTask, so afterEnd can cancel it, and the method
		// returns 110 to the caller.
		List<Location> feet = new ArrayList<>();
		for (UUID id : teams.get(winner - 1)) {
			Player p = Bukkit.getPlayer(id);
			if (p != null && p.getGameMode() != GameMode.SPECTATOR)
				feet.add(p.getLocation());
		}
		guard(() -> fx.victory(feet, winner));
		List<String> names = teams.get(winner - 1).stream().map(this::nameOf).toList();
		String sub = String.join(" · ", names) + " · " + score.score1() + " : " + score.score2();
		net.kyori.adventure.text.format.TextColor color =
				net.kyori.adventure.text.format.TextColor.color(MatchFx.teamColor(winner).asRGB());
		winTask = Bukkit.getScheduler().runTaskLater(plugin,
				() -> Caption.play(plugin, players(),
						m -> Caption.type(m.get("mg_winners", sideName(winner, m)),
								color, true, Caption.exact(plugin)),
						m -> Component.text(sub), 70, 10), 20L);
		ShowKit.sound(players(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
		return 110;
	}

	@Override
	protected void afterEnd() {
		// Respawn timers are cancelled and carriers freed of effects before displays are removed
		// and each base block is relit. Then the charge, the dash tasks, the animation timer, the
		// delayed title and the per-second loop stop. Placed blocks, loose entities, effects and
		// the HUD are cleared last.
		for (UUID id : new ArrayList<>(respawns.keySet())) cancelRespawn(id);
		for (Cell c : cells) if (c != null) {
			Player p = c.carrier == null ? null : Bukkit.getPlayer(c.carrier);
			if (p != null) unburden(p, c);
			clearShapes(c);
			if (world != null) beam(c, true);
		}
		removeNode(false);
		for (BukkitTask t : tasks) t.cancel();
		tasks.clear();
		if (ticker != null) ticker.cancel();
		ticker = null;
		if (winTask != null) winTask.cancel();
		stopEverySecond();
		// usunięcie bloków postawionych przez graczy
		for (Block b : placed) b.setType(Material.AIR, false);
		placed.clear();
		clearLoose();
		if (fx != null) fx.clear();
		hud.close(players());
	}
}
