package pl.vellero.wdcz.games;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bukkit.World;

/**
 * One kit-duel stadium — a world-resident {@link DuelsMap} plus its {@link Spec}. {@code build} and
 * {@code field} live in the spec; {@code features} (when set) makes the map layout-switchable.
 */
final class KitArena implements DuelsArena {

	/**
	 * A null features marks a single-layout map; reach, top and tone are handed out unchanged by
	 * the arena's getters.
	 */
	static record Spec(int version, ArenaPool.Raise build, ArenaPool.Raise field,
			Supplier<List<Spot>> crowd, int crowdVariant, String tone,
			Function<DuelsArena.Stage, DuelsArena.ArenaShow> show,
			int reachX, int reachZ, int depth, int top, ArenaPool.Raise features) {
		Spec(final int version, final ArenaPool.Raise build, final ArenaPool.Raise field,
				final Supplier<List<Spot>> crowd, final int crowdVariant, final String tone,
				final Function<DuelsArena.Stage, DuelsArena.ArenaShow> show,
				final int reachX, final int reachZ, final int depth, final int top) {
			// The shorter form leaves features null, which makes the map single-layout: switchable
			// returns false and layout does nothing.
			this(version, build, field, crowd, crowdVariant, tone, show, reachX, reachZ, depth, top, null);
		}
	}

	private final DuelsMap map;
	private final boolean bare;

	KitArena(final DuelsMap map) {
		this(map, false);
	}

	KitArena(final DuelsMap map, final boolean bare) {
		this.map = map;
		// Bare only takes effect on switchable maps; elsewhere it is forced to false, so layout
		// stays a no-op and cover keeps checking features.
		this.bare = bare && map.spec.features() != null;
	}

	final DuelsMap map() {
		return map;
	}

	final boolean bare() {
		return bare;
	}

	/** Whether the map has features that can be cleared or laid. */
	final boolean switchable() {
		return map.spec.features() != null;
	}

	/** A no-op for single-layout maps. */
	final void layout(final World w, final int ox, final int oy, final int oz) {
		if (!switchable()) return;
		// The bare flag is fixed per instance, so every call reapplies the same layout: cleared
		// for a bare duel, laid otherwise.
		if (bare) KitFields.clearWide(w, ox, oy, oz);
		else map.spec.features().at(w, ox, oy, oz);
	}

	@Override
	public String id() {
		return map.id;
	}

	@Override
	public String buildId() {
		return map.pool.id();
	}

	@Override
	public void raise(final World w, final int ox, final int oy, final int oz) {
		map.spec.build().at(w, ox, oy, oz);
	}

	@Override
	public void reset(final World w, final int ox, final int oy, final int oz) {
		map.spec.field().at(w, ox, oy, oz);
		if (bare) layout(w, ox, oy, oz); // the field rebuild lays the features again, so clear them
	}

	@Override
	public void shuffle(final World w, final int ox, final int oy, final int oz) {
		// Shuffling never toggles the layout; it only re-lays the one this arena was created with.
		layout(w, ox, oy, oz);
	}

	@Override
	public List<Spot> crowdSpots() {
		return map.crowdSpots();
	}

	@Override
	public int crowdVariantFrom() {
		return map.spec.crowdVariant();
	}

	@Override
	public int[] spawn(final int side) {
		return map.field.spawn(side);
	}

	/** {@code false} in a bare duel; otherwise whether the spot is a feature block. */
	@Override
	public boolean cover(final int dx, final int dy, final int dz) {
		// A bare duel has had its features cleared, so nothing there counts as cover.
		return !bare && KitFields.feature(map.field, dx, dy, dz);
	}

	/** Builds the show from the spec's {@link Spec#show} factory. */
	@Override
	public DuelsArena.ArenaShow stage(final DuelsArena.Stage ctx) {
		return map.spec.show().apply(ctx);
	}

	@Override
	public DuelsField field() {
		return map.field;
	}

	@Override
	public int reachX() {
		return map.spec.reachX();
	}

	@Override
	public int reachZ() {
		return map.spec.reachZ();
	}

	@Override
	public int top() {
		return map.spec.top();
	}

	@Override
	public boolean buildable() {
		return false;
	}

	@Override
	public String tone() {
		return map.spec.tone();
	}
}
