package pl.vellero.wdcz.games;

import java.util.List;

import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;

/**
 * The frozen lake kit arena: a snow floor inside an icy ridge, ringed by blue-ice spires, with a
 * grandstand on the +z side and a striped quartz ring on the -x side.
 */
final class JezioroBuilder {
	static final int VERSION = 2;
	static final int LX = 78;
	static final int LZ = 62;

	private JezioroBuilder() {}

	private static final Material SNOW = Material.SNOW_BLOCK;
	private static final Material CALCITE = Material.CALCITE;
	private static final Material PALE = Material.LIGHT_BLUE_CONCRETE;
	private static final Material ICE = Material.PACKED_ICE;
	private static final Material BLUE = Material.BLUE_ICE;
	private static final Material LAMP = Material.SEA_LANTERN;
	private static final Material QUARTZ = Material.SMOOTH_QUARTZ;
	private static final Material STRIPE = Material.CYAN_CONCRETE;

	private static final Material floor(final int x, final int z) {
		if ((Math.abs(x) <= 4 && z == 0) || (x == 0 && Math.abs(z) <= 4)
				|| (Math.abs(x) == Math.abs(z) && Math.abs(x) <= 3)) return PALE;
		// Sparse diagonal stripes where 2x+5z is a multiple of 23, thinned by the hash.
		if (Math.floorMod(x * 2 + z * 5, 23) == 0 && KitCanvas.hash(x, z) < 0.6) return PALE;
		return KitCanvas.hash(x * 7, z * 3) < 0.12 ? CALCITE : SNOW;
	}

	private static final Material rim(final int x, final int z) {
		return Math.floorMod(x + z, 4) == 0 ? LAMP : ICE;
	}

	private static final Material apron(final int x, final int z) {
		return KitCanvas.hash(x * 5, z * 3) < 0.03 ? BLUE : ICE;
	}

	/** Camera shots, sky and decorations for the lake's show. */
	static final KitArenaShow.Look LOOK = new KitArenaShow.Look(
			"jezioro", "aurora", DuelsFx.Theme.AURORA, TextColor.color(0x5EEAD4),
			List.of(
					new KitArenaShow.Shot(new double[] {-58, 4, 20}, new double[] {-46, 5, 10}, new double[] {-64, 6, 0}, 50),
					new KitArenaShow.Shot(new double[] {10, 4, -10}, new double[] {12, 6, -14}, new double[] {0, 70, -60}, 35),
					new KitArenaShow.Shot(new double[] {0, 27, 30}, new double[] {0, 26, 28}, new double[] {0, 1.5, 0}, 50)),
			new KitArenaShow.Shot(new double[] {-6, 6, -8}, new double[] {-4, 7, -10}, new double[] {0, 72, -55}, 44),
			List.of(
					new KitArenaShow.Disc(new double[] {-40, 42, -76}, 16, 14,
							i -> new Material[] {Material.LIGHT_BLUE_CONCRETE, Material.LIGHT_BLUE_CONCRETE,
									Material.WHITE_CONCRETE, Material.CYAN_CONCRETE}[i % 4], null, 0)),
			new KitArenaShow.Ribbons(new double[][] {{66, -70, 0}, {74, -42, 1.1}, {70, 52, 2.0}},
					new Material[] {Material.LIME_STAINED_GLASS, Material.CYAN_STAINED_GLASS,
							Material.PURPLE_STAINED_GLASS}, 24, 6, 14.0f),
			new double[] {0, 70, -50}, Particle.SNOWFLAKE);

	/** Lays the wide-field features in snow, ice and calcite. */
	static final void features(final World w, final int ox, final int oy, final int oz) {
		KitFields.wide(w, ox, oy, oz, (x, y, z, top, i, end) -> top ? SNOW
				: KitCanvas.hash(x + (y - 1), z) < 0.3 ? BLUE : ICE,
				(x, y, z, top, dn) -> top ? SNOW : dn ? ICE : CALCITE);
	}

	/** Re-lay the bare lake (frost dusting, ice rim, drifted apron). */
	static final void field(final World w, final int ox, final int oy, final int oz) {
		final DuelsField f = DuelsField.WIDE;
		new KitCanvas(w, ox, oy, oz).floor(f, (x, z, e) -> floor(x, z), (x, z, e) -> rim(x, z), null,
				(x, z, e) -> apron(x, z),
				-f.rx() - 3, f.rx() + 3, -f.rz() - 3, f.rz() + 3, f.rx() * 1.08 + 1.0, f.rz() * 1.08 + 1.0);
		// The field pass lays the features again, and KitArena.reset clears them afterwards for a
		// bare duel.
		features(w, ox, oy, oz);
		KitFields.lights(w, ox, oy, oz, DuelsField.WIDE);
	}

	/** The whole lake: floor, features, icy ridge, spires, grandstand and quartz ring. */
	static final void build(final World w, final int ox, final int oy, final int oz) {
		final DuelsField f = DuelsField.WIDE;
		f.enclose(w, ox, oy, oz);
		new KitCanvas(w, ox, oy, oz).floor(f, (x1, z1, e1) -> floor(x1, z1), (x1, z1, e1) -> rim(x1, z1), null,
				(x1, z1, e1) -> apron(x1, z1),
				-78, 78, -62, 62, 78, 62);
		features(w, ox, oy, oz);
		KitFields.lights(w, ox, oy, oz, DuelsField.WIDE);
		final KitCanvas m = new KitCanvas(w, ox, oy + 1, oz);
		// The icy ridge: an elliptical band between the floor edge and the outer ellipse,
		// its height waving around the lake.
		for (int x = -84; x <= 84; x++) for (int z = -68; z <= 68; z++) {
			// This is the same 78 by 62 ellipse as the floor laid above, so the ridge starts where
			// the floor ends.
			final double e = ((double) x * x) / (78.0 * 78) + ((double) z * z) / (62.0 * 62);
			final double eo = ((double) x * x) / (83.0 * 83) + ((double) z * z) / (67.0 * 67);
			// Keeps only the band between the floor ellipse (78 by 62) and the outer one (83 by
			// 67), about five blocks wide. The loop bounds of 84 and 68 just cover the outer
			// ellipse.
			if (e <= 1.0001 || eo > 1.0001) continue;
			final double a = Math.atan2(z, x);
			// The sine gives five waves around the lake. The hash is keyed on the angle in
			// thirtieths of a radian, so neighbouring columns share a step. At angle 0 the wave
			// part is 12 + 14 × 0.98, about 26.
			final int h = (int) Math.round(12 + 14 * (0.5 + 0.5 * Math.sin(a * 5 + 1.3))
					+ KitCanvas.hash(Math.round(a * 30), 7) * 10);
			for (int y = -1; y <= h; y++) {
				m.set(x, y, z, y >= h - 1 ? SNOW
						: KitCanvas.hash(x, y + z) < 0.12 ? BLUE : y > h * 0.5 ? CALCITE : ICE);
			}
		}
		// Tapering blue-ice spires on the ridge.
		for (int i = 0; i < 14; i++) {
			final double a = ((double) i / 14) * Math.PI * 2 + KitCanvas.hash(i, 9) * 0.2;
			// Radii 80 and 64 put each spire inside the ridge band, just past the floor edge.
			final int cx = (int) Math.round(Math.cos(a) * 80), cz = (int) Math.round(Math.sin(a) * 64);
			final int top = 40 + (int) Math.floor(KitCanvas.hash(i, 8) * 22);
			for (int y = 20; y <= top; y++) {
				// The radius shrinks from 2 at y 20 to 0 at the tip, giving footprints of 5×5,
				// then 3×3, then one column. The top is at least 40, so the divisor is never zero.
				final int r = Math.max(0, (int) Math.round(2 - (y - 20.0) / (top - 20.0) * 2));
				for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
					m.set(cx + dx, y, cz + dz, BLUE);
				}
			}
		}
		// Grandstand: 4 tiers of icy benches behind the +z apron, with headroom cleared above.
		for (int x = -30; x <= 30; x++) for (int k = 0; k < 4; k++) {
			final int by = 1 + k * 2;
			// Tier k spans z 50+3k to 52+3k with its seat at 1+2k, so tier 3 covers z 59 to 61 at
			// height 7. This runs after the ridge, so the cleared headroom cuts through ridge
			// blocks where the two overlap near the tier ends.
			for (int z = 50 + k * 3; z <= 52 + k * 3; z++) {
				for (int y = -1; y <= by; y++) m.set(x, y, z, y == by ? SNOW : ICE);
				for (int y = by + 1; y <= by + 4; y++) m.set(x, y, z, Material.AIR);
			}
		}
		// A quartz ring with cyan stripes standing upright at x = -64.
		for (int dz = -22; dz <= 22; dz++) for (int dy = -22; dy <= 22; dy++) {
			final double d = Math.hypot(dz, dy);
			final int y = 4 + dy;
			// An annulus of radius 19 to 22 centred 4 above the canvas base, two blocks thick and
			// clipped below y -1.
			if (d <= 22 && d > 19 && y >= -1) for (int dx = 0; dx <= 1; dx++) {
				// The eighth-radian steps split the circle into about 50 sectors, and every third
				// one is striped.
				m.set(-64 + dx, y, dz, Math.floorMod(Math.round(Math.atan2(dy, dz) * 8), 3) == 0 ? STRIPE : QUARTZ);
			}
		}
	}

	/** Mirrors {@link #build}'s grandstand. */
	static final List<Spot> crowdSpots() {
		final KitCanvas.Seats s = new KitCanvas.Seats();
		for (int x = -30; x <= 30; x++) for (int k = 0; k < 4; k++) {
			final int by = 1 + k * 2;
			final int z = 51 + k * 3;
			// Must match the build loop: the middle row z 51+3k of each tier, two above the seat.
			// The hash, not a random source, picks the seats, so every call returns the same
			// spots.
			if (KitCanvas.hash(x * 3 + k, z) < 0.45) s.add(x, by + 2, z);
		}
		return s.list;
	}

	/** The arena spec for this map. */
	static final KitArena.Spec SPEC = new KitArena.Spec(VERSION, JezioroBuilder::build, JezioroBuilder::field,
			JezioroBuilder::crowdSpots, 7, "frost", stage -> new KitArenaShow(stage, LOOK), 86, 70, 2, 66,
			JezioroBuilder::features);
}
