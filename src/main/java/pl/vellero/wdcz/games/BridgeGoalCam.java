package pl.vellero.wdcz.games;

import java.util.Arrays;
import java.util.function.Function;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

/**
 * The camera shown after a goal in The Bridge.
 */
final class BridgeGoalCam {

	/** Shot at the goal. */
	static final int AT_GOAL = 10;
	/** Travel along the bridge. */
	static final int CHASE = 31;
	/** Shot at the lit gate. */
	static final int AT_GATE = 22;
	/** Length of the camera without the victory shot. */
	static final int LENGTH = AT_GOAL + CHASE + AT_GATE;
	/** Victory shot. */
	static final int VICTORY = 104;

	private BridgeGoalCam() {}

	/**
	 * {@code k[i][0]} is the camera position, {@code k[i][1]} the point it looks at,
	 * both relative to the arena centre.
	 *
	 * @param last the end of the match — adds the keyframe of the victory shot.
	 */
	static Vector[][] keys(final int side, final boolean last) {
		// The sign mirrors every x offset for the other side.
		final int s = BridgeField.sign(side);
		final double goal = 32.0;
		final double gate = 43.0;
		final double gateY = 6.5;
		final Vector[][] k = new Vector[][]{
			{ new Vector(-s * (goal + 7), 9.5, 6), new Vector(-s * (goal - 4), 0, 0) },
			{ new Vector(-s * (goal + 6), 9, 5), new Vector(-s * (goal - 4), 0, 0) },
			{ new Vector(s * 10, 8, 4), new Vector(s * gate, gateY, 0) },
			{ new Vector(s * 12, 7.5, 7), new Vector(s * gate, gateY, 0) },
			{ new Vector(-s * 6, 14, 8), new Vector(s * (gate - 5), gateY - 0.5, 0) },
		};
		// Three shots need four keyframes. The victory shot adds a fifth.
		return last ? k : Arrays.copyOf(k, 4);
	}

	/** @param cx the centre of the arena, {@code oy} the top of the deck. */
	static Cinematic build(final Plugin plugin, final World world, final double cx,
			final double oy, final double cz, final int side, final boolean last) {
		final Vector[][] k = keys(side, last);
		final Vector base = new Vector(cx, oy, cz);
		// Cloned because Vector.add changes the vector it is called on.
		final Function<Vector, Vector> at = v -> v.clone().add(base);
		final int[] ticks = last
				? new int[]{ AT_GOAL, CHASE, AT_GATE, VICTORY }
				: new int[]{ AT_GOAL, CHASE, AT_GATE };
		final Cinematic c = new Cinematic(plugin, world);
		// Shot i reads keyframe i + 1, so keys must return one more keyframe than there are shots.
		// The three base shots are 10 + 31 + 22 = 63 ticks, which is LENGTH.
		for (int i = 0; i < ticks.length; i++) {
			// Each shot runs from keyframe i to keyframe i + 1.
			c.shot(new Cinematic.Shot(
					at.apply(k[i][0]), at.apply(k[i + 1][0]),
					at.apply(k[i][1]), at.apply(k[i + 1][1]), ticks[i]));
		}
		return c;
	}
}
