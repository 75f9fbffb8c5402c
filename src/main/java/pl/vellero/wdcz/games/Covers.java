/*
 * Builds a random layout of cover blocks for the fight arena and applies it to the world. Each
 * piece is placed in the x < 0 half and copied through the centre as (-x, -z), so the layout is
 * point-symmetric. A layout is kept only if a ground path still runs from the start at x = -11 to
 * the one at x = 11. Cells are stored in a map keyed by a packed (x, y, z) long, and `blocks()`
 * unpacks them for `swap`. A concurrent map remembers which layout stands at each world origin, so
 * the next swap clears only the blocks that change.
 */
package pl.vellero.wdcz.games;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.World;

/** Osłony na arenie walk: losowe bryły ustawione symetrycznie względem środka,
 *  zawsze z przejściem po ziemi od jednego startu do drugiego. */
final class Covers {

	/**
	 * Cells with y outside 1..MAX_HEIGHT are never reported by `at`, and `column` clamps its
	 * height to this value.
	 */
	static final int MAX_HEIGHT = 4;
	/** Największy promień pola (fieldRadius), w którym może stać bryła. */
	static final double REACH = 0.84;
	/** Strefa wokół startów (x = ±11) wolna od brył. */
	static final int SPAWN_CLEAR_X = 3;
	/**
	 * Together with SPAWN_CLEAR_X this blocks |x| in 8..14 with |z| ≤ 2, so a cell at (-11, 0) is
	 * rejected.
	 */
	static final int SPAWN_CLEAR_Z = 2;
	/**
	 * Smallest distance from the arena centre at which a cell may stand, checked with Math.hypot
	 * in `fits`.
	 */
	static final double CENTER_CLEAR = 4.6;

	enum Part { BASE, BODY, BAND, CAP, LIGHT, GLASS }

	interface Theme { Material of(Part part); }

	enum Kind {
			WALL, CORNER, ARCH, CRATES, RUIN, STEPS, BARRICADE }

	/**
	 * Layout with no cells and no kinds.
	 */
	static final Covers NONE = new Covers(Map.of(), List.of());

	/**
	 * Packed coordinate key (see `key`) to the part at that cell; both halves of each mirrored
	 * piece are stored here.
	 */
	private final Map<Long, Part> cells;
	private final List<Kind> kinds;

	private Covers(Map<Long, Part> cells, List<Kind> kinds) {
		this.cells = cells;
		this.kinds = kinds;
	}

	/**
	 * Packs dx+64 into bits 16 and up, dz+64 into bits 8–15, and dy into bits 0–7. It decodes
	 * correctly only for dx and dz in -64..191 and dy in 0..255. Example: key(-11, 0, 0) = (53 <<
	 * 16) | (64 << 8). Ground columns use dy = 0.
	 */
	private static long key(int dx, int dy, int dz) {
		return ((dx + 64L) << 16) | ((dz + 64L) << 8) | dy;
	}

	Part at(int dx, int dy, int dz) { return dy < 1 || dy > MAX_HEIGHT ? null : cells.get(key(dx, dy, dz)); }
	boolean has(int dx, int dy, int dz) { return at(dx, dy, dz) != null; }
	int size() { return cells.size(); }
	List<Kind> kinds() { return kinds; }

	/** Całość jako [x,y,z,partOrdinal]. */
	List<int[]> blocks() {
		// Reverses `key`: x is bits 16 and up minus 64, y is the low byte, and z is bits 8–15
		// minus 64.
		List<int[]> out = new ArrayList<>(cells.size());
		for (var e : cells.entrySet()) {
			long k = e.getKey();
			out.add(new int[] { (int) (k >> 16) - 64, (int) (k & 0xffL),
					(int) ((k >> 8) & 0xffL) - 64, e.getValue().ordinal() });
		}
		return out;
	}

	/** Próbuje kolejnych seedów od podanego, aż któraś próba się uda. */
	static Covers random(long seed) {
		// A given seed always yields the same layout, because each try uses its own Random(s). The
		// loop returns only when an attempt succeeds.
		for (long s = seed; ; s++) {
			Covers c = attempt(new Random(s));
			if (c != null) return c;
		}
	}

	/**
	 * Returns null when fewer than four pieces fit, when fewer than three distinct kinds were
	 * used, or when the result blocks the path between the starts.
	 */
	private static Covers attempt(Random r) {
		Map<Long, Part> cells = new HashMap<>();
		Set<Long> columns = new HashSet<>();
		List<Kind> kinds = new ArrayList<>();
		// The target is 4 to 6 pieces. The loop also stops after 400 tries, even if the target is
		// not reached.
		int want = 4 + r.nextInt(3);
		Kind[] all = Kind.values();

		for (int tries = 0; tries < 400 && kinds.size() < want; tries++) {
			Kind kind = all[r.nextInt(all.length)];
			// Each kind may appear at most twice.
			if (kinds.size() >= 2 && kinds.stream().filter(k -> k == kind).count() >= 2) continue;
			List<int[]> shape = turned(shape(kind, r), r.nextInt(4), r.nextBoolean());
			// Bryła stoi w połowie x < 0; druga połowa powstaje z odbicia względem środka.
			int ax = -16 + r.nextInt(18);
			int az = -11 + r.nextInt(23);
			if (!fits(shape, ax, az, columns)) continue;

			for (int[] c : shape) {
				int x = ax + c[0];
				int z = az + c[2];
				cells.put(key(x, c[1], z), Part.values()[c[3]]);
				cells.put(key(-x, c[1], -z), Part.values()[c[3]]);
				// Ground columns (y = 0) of both copies are recorded so that later pieces keep a
				// one-block gap from them.
				columns.add(key(x, 0, z));
				columns.add(key(-x, 0, -z));
			}
			kinds.add(kind);
		}
		// Four pieces with fewer than three distinct kinds, such as WALL, WALL, STEPS, STEPS, are
		// rejected.
		if (kinds.size() < 4 || new java.util.HashSet<>(kinds).size() < 3) return null;

		Covers out = new Covers(cells, List.copyOf(kinds));
		return out.passable() ? out : null;
	}

	/**
	 * Checks every shifted cell against the half, the field edge, the centre clearance and the
	 * spawn zones. It also checks the 3×3 neighbourhood against earlier pieces and against this
	 * piece's own mirror image.
	 */
	private static boolean fits(List<int[]> shape, int ax, int az, Set<Long> columns) {
		Set<Long> own = new HashSet<>();
		for (int[] c : shape) own.add(key(ax + c[0], 0, az + c[2]));
		for (int[] c : shape) {
			int x = ax + c[0];
			int z = az + c[2];
			// Cells on x = 0 are allowed only for z < 0, so a piece and its mirror never share a
			// cell on the centre line.
			if (x > 0 || (x == 0 && z >= 0)) return false;
			if (ArenaBuilder.fieldRadius(x, z, 0) > REACH) return false;
			if (Math.hypot(x, z) < CENTER_CLEAR) return false;
			// okolice startów zostają wolne
			if (Math.abs(Math.abs(x) - 11) <= SPAWN_CLEAR_X && Math.abs(z) <= SPAWN_CLEAR_Z) return false;
			for (int i = -1; i <= 1; i++) {
				for (int k = -1; k <= 1; k++) {
					// odstęp od innych brył i od własnego odbicia
					if (columns.contains(key(x + i, 0, z + k))) return false;
					// `own` holds this piece's columns, so probing (-x, -z) tests whether the
					// mirrored copy would touch the original.
					if (own.contains(key(-x + i, 0, -z + k))) return false;
				}
			}
		}
		return true;
	}

	/** Czy da się przejść po ziemi od startu do startu; kratka jest zablokowana,
	 *  gdy zajęte są oba dolne bloki. */
	boolean passable() {
		// Breadth-first search over ground cells from (-11, 0) to (11, 0), using four neighbours.
		// The search is bounded to |x| ≤ 18 and |z| ≤ 13 and to cells with fieldRadius ≤ 1.0.
		int rx = 18;
		int rz = 13;
		int start = 11;
		Set<Long> seen = new HashSet<>();
		ArrayDeque<int[]> queue = new ArrayDeque<>();
		queue.add(new int[] { -start, 0 });
		seen.add(key(-start, 0, 0));
		while (!queue.isEmpty()) {
			int[] p = queue.poll();
			if (p[0] == start && p[1] == 0) return true;
			for (int[] d : new int[][] { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } }) {
				int x = p[0] + d[0];
				int z = p[1] + d[1];
				if (Math.abs(x) > rx || Math.abs(z) > rz) continue;
				// tylko wewnątrz pola
				if (ArenaBuilder.fieldRadius(x, z, 0) > 1.0) continue;
				// A single block at y = 1 does not stop the path, and neither does a block at y =
				// 2 alone. The cell is blocked only when both are filled.
				if (has(x, 1, z) && has(x, 2, z)) continue;
				// `seen.add` returns false for cells already reached, so each cell is queued at
				// most once.
				if (seen.add(key(x, 0, z))) queue.add(new int[] { x, z });
			}
		}
		return false;
	}

	/**
	 * Returns cells as {u, y, v, partOrdinal} relative to the piece's own origin, before `turned`
	 * rotates them.
	 */
	private static List<int[]> shape(Kind kind, Random r) {
		List<int[]> c = new ArrayList<>();
		switch (kind) {
			case WALL -> {
				// Ściana z wcięciem na szczycie.
				int len = 3 + r.nextInt(3);
				int h = 2 + r.nextInt(2);
				// The notch lies in 1..len-2, so it never falls on an end column. For len = 4 it
				// is column 1 or 2.
				int notch = 1 + r.nextInt(len - 2);
				for (int u = 0; u < len; u++) {
					int top = u == notch ? h - 1
							: (u == 0 || u == len - 1) && r.nextBoolean() ? h - 1 : h;
					// A LIGHT top is used only when the middle column keeps the full height h.
					column(c, u, 0, top, u == len / 2 && top == h ? Part.LIGHT : Part.CAP);
				}
			}
			case CORNER -> {
				int a = 3 + r.nextInt(2);
				int b = 2 + r.nextInt(2);
				int h = 2 + r.nextInt(2);
				column(c, 0, 0, h + 1, Part.LIGHT);
				for (int u = 1; u < a; u++) column(c, u, 0, u == a - 1 ? h - 1 : h, Part.CAP);
				for (int v = 1; v < b; v++) column(c, 0, v, v == b - 1 ? h - 1 : h, Part.CAP);
			}
			case ARCH -> {
				// Brama: dwa filary i belka z lampą na środku.
				int span = 3 + r.nextInt(2);
				for (int u : new int[] { 0, span }) {
					c.add(new int[] { u, 1, 0, Part.BASE.ordinal() });
					c.add(new int[] { u, 2, 0, Part.BODY.ordinal() });
					c.add(new int[] { u, 3, 0, Part.BAND.ordinal() });
				}
				for (int u = 0; u <= span; u++) {
					// With span = 3 the lamp sits at u = 1, and with span = 4 it sits at u = 2.
					c.add(new int[] { u, 4, 0, (u == span / 2 ? Part.LIGHT : Part.CAP).ordinal() });
				}
			}
			case CRATES -> {
				// Skrzynie 2x2 na dwa bloki wysokości.
				for (int u = 0; u < 2; u++) {
					for (int v = 0; v < 2; v++) {
						c.add(new int[] { u, 1, v, Part.BODY.ordinal() });
						c.add(new int[] { u, 2, v, Part.BAND.ordinal() });
					}
				}
				c.add(new int[] { r.nextInt(2), 3, r.nextInt(2), Part.CAP.ordinal() });
				// Jedna skrzynia wysunięta z boku.
				c.add(new int[] { r.nextBoolean() ? 2 : -1, 1, r.nextInt(2), Part.CAP.ordinal() });
			}
			case RUIN -> {
				// Ruina 2x2: jedna wysoka kolumna z szybą, reszta niższa.
				int tall = r.nextInt(4);
				for (int i = 0; i < 4; i++) {
					int u = i % 2;
					int v = i / 2;
					if (i == tall) {
						c.add(new int[] { u, 1, v, Part.BASE.ordinal() });
						c.add(new int[] { u, 2, v, Part.BAND.ordinal() });
						c.add(new int[] { u, 3, v, Part.GLASS.ordinal() });
						c.add(new int[] { u, 4, v, Part.LIGHT.ordinal() });
					} else {
						// Columns other than the tall one get a random height of 1 to 3.
						column(c, u, v, 1 + r.nextInt(3), Part.CAP);
					}
				}
			}
			case STEPS -> {
				// Schody od jednego do trzech bloków.
				for (int u = 0; u < 3; u++) column(c, u, 0, u + 1, Part.CAP);
				if (r.nextBoolean()) column(c, 3, 0, 3, Part.CAP);
				if (r.nextBoolean()) column(c, 2, 1, 2, Part.CAP);
			}
			case BARRICADE -> {
				// Niska barykada z załamaniem.
				int len = 4 + r.nextInt(2);
				int bend = 1 + r.nextInt(len - 2);
				for (int u = 0; u < len; u++) {
					// Columns after the bend shift to v = 1. Each height is 1 or 2, depending on
					// the parity of u plus a random bit.
					column(c, u, u > bend ? 1 : 0, 1 + ((u + (r.nextBoolean() ? 1 : 0)) % 2), Part.CAP);
				}
				// Replaces the bend's v = 1 cell with a two-high column whose top is LIGHT. The
				// column at the bend itself stays at v = 0.
				column(c, bend, 1, 2, Part.LIGHT);
			}
		}
		return c;
	}

	/** Kolumna od y = 1 z podaną częścią na szczycie. */
	private static void column(List<int[]> c, int u, int v, int height, Part top) {
		// Height is clamped to 1..MAX_HEIGHT. Below the top, y = 1 is BASE, and y = 2 is BAND only
		// when h ≥ 4. For h = 3 the column is BASE, BODY, then the given top.
		int h = Math.max(1, Math.min(MAX_HEIGHT, height));
		for (int y = 1; y <= h; y++) {
			Part part = y == h ? top : y == 1 ? Part.BASE : y == 2 && h >= 4 ? Part.BAND : Part.BODY;
			c.add(new int[] { u, y, v, part.ordinal() });
		}
	}

	/** Obrót o wielokrotność 90° i opcjonalne odbicie. */
	private static List<int[]> turned(List<int[]> shape, int quarter, boolean flip) {
		List<int[]> out = new ArrayList<>(shape.size());
		for (int[] c : shape) {
			int u = c[0];
			// The flip negates v before rotating. Quarter 1 maps (u, v) to (-v, u), and quarter 2
			// maps it to (-u, -v).
			int v = flip ? -c[2] : c[2];
			int x = switch (quarter) {
				case 1 -> -v;
				case 2 -> -u;
				case 3 -> v;
				default -> u;
			};
			int z = switch (quarter) {
				case 1 -> u;
				case 2 -> -v;
				case 3 -> -u;
				default -> v;
			};
			out.add(new int[] { x, c[1], z, c[3] });
		}
		return out;
	}

	// --- Bryły postawione na stanowiskach ------------------

	private static final Map<String, Covers> ON_STAND = new java.util.concurrent.ConcurrentHashMap<>();

	/**
	 * Key made of the world name and the origin coordinates, joined by colons.
	 */
	private static String stand(World w, int ox, int oy, int oz) {
		return w.getName() + ":" + ox + ":" + oy + ":" + oz;
	}

	/**
	 * Returns null when no layout has been recorded for that origin.
	 */
	static Covers onStand(World w, int ox, int oy, int oz) {
		return ON_STAND.get(stand(w, ox, oy, oz));
	}

	static void placed(World w, int ox, int oy, int oz, Covers covers) {
		ON_STAND.put(stand(w, ox, oy, oz), covers);
	}

	/** Zamienia postawione bryły: zbędne bloki na powietrze, nowe w materiałach motywu. */
	static void swap(World w, int ox, int oy, int oz, Covers before, Covers next, Theme theme) {
		// First clears only the blocks that `next` does not reuse. Cells that both layouts share
		// are simply overwritten with the theme material in the second loop.
		for (int[] b : before.blocks()) {
			if (!next.has(b[0], b[1], b[2])) {
				w.getBlockAt(ox + b[0], oy + b[1], oz + b[2]).setType(Material.AIR, false);
			}
		}
		for (int[] b : next.blocks()) {
			w.getBlockAt(ox + b[0], oy + b[1], oz + b[2]).setType(theme.of(Part.values()[b[3]]), false);
		}
		// Records `next` so that the following swap at this origin uses it as `before`.
		placed(w, ox, oy, oz, next);
	}
}
