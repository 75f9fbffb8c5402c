package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Display-entity effects for the bridge arena: start locks, goals, deaths,
 *  respawns and victory, all built from {@link ShowKit} boxes on explicit
 *  {@link MatchFx} timelines. */
final class BridgeFx {

    private static final Material WHITE = Material.WHITE_CONCRETE;
    private static final Material CYAN = Material.SEA_LANTERN;
    private static final Material RAIL = Material.POLISHED_DEEPSLATE;
    private static final Material LAMP_OFF = Material.GRAY_CONCRETE;
    private static final Material LAMP_WAIT = Material.RED_CONCRETE;
    private static final Material LAMP_GO = Material.LIME_CONCRETE;

    private static final float TAU = (float) (Math.PI * 2);
    private static final float LOUD = 3.0f;    // volume for arena-wide sounds

    // Start lock geometry.
    private static final float LOCK_AT = 22.56f;
    private static final float DOOR_Y = 3.05f;
    private static final float DOOR_TALL = 4.0f;
    private static final float RAIL_Y = 5.2f;
    private static final float LAMP_Y = 5.75f;
    private static final float HALF = 6.5f;      // half door width
    /**
     * Exactly three lamps are assumed by the countdown in lights.
     */
    static final int LAMPS = 3;
    private static final int DOOR_TICKS = 8;
    private static final int RAIL_HOLD = 22;
    private static final int RAIL_FADE = 6;

    // Goal geometry.
    private static final float GOAL_AT = 32.0f;
    private static final float GOAL_Y = -1.5f;
    private static final float GATE_AT = 42.2f;
    private static final float GATE_Y = 6.5f;
    private static final int WARP_DELAY = 6;
    private static final float WARP_FROM = 29.5f;
    private static final float WARP_TO = 40.5f;
    private static final float RING_Y = 4.5f;

    private record Lock(float x, BlockDisplay[] doors, BlockDisplay rail, BlockDisplay[] lamps) {}

    private final MatchFx fx;
    private final World world;
    private final Location center;
    private final Random random = new Random();
    private final List<Lock> locks = new ArrayList<>();

    // Victory timing.
    private static final int STREAKS = 46;
    private static final int STREAK_SPREAD = 56;
    private static final int GATE_BEAT = 14;
    static final int VICTORY_TICKS = 104;

    BridgeFx(MatchFx fx, World world, int ox, int oy, int oz) {
        this.fx = fx;
        this.world = world;
        // Adding 0.5 puts the centre in the middle of the origin block on x and z.
        this.center = new Location(world, ox + 0.5, oy, oz + 0.5);
    }

    /** Round about to start: spawn both teams' locks closed, lamps off. */
    void raiseLocks() {
        // Removing any previous locks first keeps repeated calls from stacking displays.
        dropLocks();
        for (int side = 1; side <= 2; side++) {
            float x = BridgeField.sign(side) * LOCK_AT;
            Material glass = ArenaBuilder.bwColor(side, "STAINED_GLASS");
            BlockDisplay[] doors = new BlockDisplay[2];
            BlockDisplay[] lamps = new BlockDisplay[LAMPS];
            for (int i = 0; i < 2; i++) {
                doors[i] = fx.prop(center, glass, door(x, i == 0 ? -1 : 1, false));
            }
            // The rail spans the doorway plus 0.2 on each end: 2 × 6.5 + 0.4 = 13.4.
            BlockDisplay rail = fx.prop(center, RAIL, box(x, RAIL_Y, 0, 0.3f, 0.3f, 2 * HALF + 0.4f));
            for (int i = 0; i < LAMPS; i++) {
                lamps[i] = fx.prop(center, LAMP_OFF, lamp(x, i, 0.6f));
            }
            locks.add(new Lock(x, doors, rail, lamps));
        }
    }

    /** The countdown's three red lamps — one flips on per second. */
    void lights(int secondsLeft) {
        // Only 3, 2 and 1 are painted; other values leave the lamps unchanged. At 3 the first lamp
        // turns red, at 2 two, at 1 all three. This assumes LAMPS is 3.
        if (secondsLeft < 1 || secondsLeft > 3) return;
        for (Lock l : locks) {
            for (int i = 0; i <= LAMPS - secondsLeft; i++) paint(l.lamps[i], LAMP_WAIT);
        }
    }

    /** The start: doors open, rails fade out, lamps flip green. */
    void openLocks() {
        for (Lock l : locks) {
            for (int i = 0; i < 2; i++) {
                Transformation open = door(l.x, i == 0 ? -1 : 1, true);
                // The door slides open over 8 ticks, then shrinks away over the next 2.
                fx.play(l.doors[i], new int[]{DOOR_TICKS, DOOR_TICKS + 2},
                        new Transformation[]{open, shrunk(open)});
            }
            Transformation rail = box(l.x, RAIL_Y, 0, 0.3f, 0.3f, 2 * HALF + 0.4f);
            // The rail stays full size for 22 ticks, then thins to 0.02 over 6 ticks. The lamps
            // follow the same timing.
            fx.play(l.rail, new int[]{RAIL_HOLD, RAIL_HOLD + RAIL_FADE},
                    new Transformation[]{rail, box(l.x, RAIL_Y, 0, 0.02f, 0.02f, 2 * HALF + 0.4f)});
            for (int i = 0; i < LAMPS; i++) {
                paint(l.lamps[i], LAMP_GO);
                fx.play(l.lamps[i], new int[]{RAIL_HOLD, RAIL_HOLD + RAIL_FADE},
                        new Transformation[]{lamp(l.x, i, 0.6f), lamp(l.x, i, 0.02f)});
            }
        }
        // Forgetting the locks here means a later raiseLocks will not remove these displays; their
        // own timelines shrink them away instead.
        locks.clear();
        world.playSound(center, Sound.BLOCK_PISTON_CONTRACT, LOUD, 1.5f);
    }

    private void dropLocks() {
        for (Lock l : locks) {
            for (BlockDisplay d : l.doors) fx.remove(d);
            fx.remove(l.rail);
            for (BlockDisplay d : l.lamps) fx.remove(d);
        }
        locks.clear();
    }

    /** A door wing, closed = half the doorway, open = a 0.1-wide sliver at the edge. */
    private static Transformation door(float x, int wing, boolean open) {
        // A closed wing is HALF wide and centred at ±3.25, so together the wings span −6.5 to 6.5.
        // An open wing is a 0.1 sliver centred at ±6.45.
        float wide = open ? 0.1f : HALF;
        return box(x, DOOR_Y, wing * (HALF - wide / 2f), 0.12f, DOOR_TALL, wide);
    }

    private static Transformation lamp(float x, int index, float size) {
        // Lamp index 0, 1 and 2 sit at z = −1.2, 0 and 1.2.
        return box(x, LAMP_Y, (index - 1) * 1.2f, size, size, size);
    }

    private static void paint(BlockDisplay d, Material m) {
        // Displays that were never spawned or were already removed are skipped.
        if (d != null && d.isValid()) d.setBlock(m.createBlockData());
    }

    /** Goal effect for `side`. Returns the tick at which the rings reach the gate. */
    int goal(int side) {
        int s = BridgeField.sign(side);
        Material team = ArenaBuilder.bwColor(side, "CONCRETE");
        implode(-s * GOAL_AT, team);
        // The pulse's step count becomes the ring flight time, so the rings keep pace with the
        // bars along the deck.
        int flight = pulse(-s * WARP_FROM, s * WARP_TO, team);
        flyRing(-s * 30.5f, s * 41.5f, 6f, team, MatchFx.teamColor(side), flight, 6, 0.3f);
        flyRing(-s * 30.5f, s * 41.5f, 4.4f, WHITE, null, flight, 8, 0.2f);
        // rings close in on the gate as the flight arrives
        int arrive = 6 + flight;
        for (int k = 0; k < 4; k++) {
            // Four rings shrink from radius 16 to 1.2 onto the gate, one every 4 ticks,
            // alternating team colour and white.
            gateRing(s * GATE_AT, k % 2 == 0 ? team : WHITE, 16.0, 1.2, 10, arrive + k * 4, 0.3f);
        }
        world.playSound(center, Sound.BLOCK_RESPAWN_ANCHOR_CHARGE, LOUD, 1.6f);
        fx.later(6, () -> world.playSound(center, Sound.ITEM_TRIDENT_RIPTIDE_3, LOUD, 0.8f));
        fx.later(arrive, () -> world.playSound(center, Sound.BLOCK_BEACON_POWER_SELECT, LOUD, 1.3f));
        return arrive;
    }

    /** Streaks converging from a ring around the goal down into it. */
    private void implode(float gx, Material team) {
        int n = 18;
        for (int i = 0; i < n; i++) {
            double a = i * TAU / n;
            // Eighteen streaks sit 20° apart, starting 5–7 blocks out and 2.6–6.1 high. They all
            // end on a 0.4 circle at y = −1.5.
            double r = 5.0 + random.nextDouble() * 2.0;
            Vector3f from = new Vector3f(gx + (float) (Math.cos(a) * r), 2.6f + random.nextFloat() * 3.5f,
                    (float) (Math.sin(a) * r));
            Vector3f to = new Vector3f(gx + (float) Math.cos(a) * 0.4f, GOAL_Y, (float) Math.sin(a) * 0.4f);
            Vector3f dir = new Vector3f(to).sub(from).normalize();
            // This turns the box's +z axis onto the flight direction, so each streak's long side
            // points toward the goal.
            Quaternionf q = new Quaternionf().rotationTo(new Vector3f(0f, 0f, 1f), dir);
            fx.drive(center, i % 3 == 0 ? WHITE : team, i % 4, new int[]{0, 7}, new Transformation[]{
                    ShowKit.boxAt(new Quaternionf(q), from, new Vector3f(0.1f, 0.1f, 1.8f)),
                    ShowKit.boxAt(new Quaternionf(q), to, new Vector3f(0.05f, 0.05f, 0.5f))});
        }
    }

    /** Cross bars flashing along the deck from x0 to x1, one step per tick. Returns the step count. */
    private int pulse(float x0, float x1, Material team) {
        int dir = x1 > x0 ? 1 : -1;
        // The bar count is floored to 2-block steps. For the goal run from -29.5 to 40.5 the
        // distance is 70, so n is 35, giving 36 bars with delays from 6 to 41.
        int n = (int) (Math.abs(x1 - x0) / 2f);
        float wide = 13.0f;
        for (int i = 0; i <= n; i++) {
            float x = x0 + dir * i * 2;
            fx.drive(center, WHITE, 6 + i, new int[]{0, 2, 3}, new Transformation[]{
                    box(x, 1.16f, 0, 0.6f, 0.22f, 3.0f),
                    box(x, 1.16f, 0, 0.4f, 0.22f, wide),
                    box(x, 1.16f, 0, 0.02f, 0.02f, wide)});
            fx.drive(center, team, 6 + i + 2, new int[]{0, 10}, new Transformation[]{
                    box(x, 1.12f, 0, 0.34f, 0.16f, wide),
                    box(x, 1.12f, 0, 0.02f, 0.02f, wide)});
        }
        return n;
    }

    /** An eight-segment ring flying along the bridge from x0 to x1. */
    private void flyRing(float x0, float x1, float r, Material m, Color glow, int ticks, int delay, float thick) {
        for (int i = 0; i < 8; i++) {
            float a = (float) ((i + 0.5) * Math.PI / 4.0);
            float len = arc(r, thick);
            fx.drive(center, m, glow, delay, new int[]{0, ticks, ticks + 3}, new Transformation[]{
                    bar(x0, RING_Y, a, r, 0.14f, thick, len),
                    bar(x1, RING_Y, a, r, 0.14f, thick, len),
                    bar(x1, RING_Y, a, r, 0.02f, 0.01f, len)});
        }
    }

    /** An eight-segment ring at the gate changing radius from r0 to r1. */
    private void gateRing(float x, Material m, double r0, double r1, int ticks, int delay, float thick) {
        for (int i = 0; i < 8; i++) {
            float a = (float) ((i + 0.5) * Math.PI / 4.0);
            fx.drive(center, m, delay, new int[]{0, ticks, ticks + 4}, new Transformation[]{
                    bar(x, GATE_Y, a, (float) r0, 0.12f, thick, arc((float) r0, thick)),
                    bar(x, GATE_Y, a, (float) r1, 0.12f, thick, arc((float) r1, thick)),
                    bar(x, GATE_Y, a, (float) r1, 0.02f, 0.01f, arc((float) r1, thick))});
        }
    }

    /** Side length of one octagon segment at radius r, with overlap for the thickness. */
    private static float arc(float r, float thick) {
        // This is the side of a regular octagon, 2·r·tan(π/8), plus the thickness so the corners
        // overlap. For r = 6 and thick = 0.3 the side is about 4.97 + 0.3 = 5.27.
        return (float) (2f * r * Math.tan(Math.PI / 8)) + thick;
    }

    /** One ring segment in the y-z plane at angle a and radius r. */
    private static Transformation bar(float x, float y, float a, float r, float deep, float thick, float len) {
        // Rotating by π/2 − a turns the box's long z axis tangent to the ring. Angles start at
        // 22.5° and step by 45°, so the segments meet at the octagon's corners.
        return ShowKit.boxAt(new Quaternionf().rotateX(1.5707964f - a),
                new Vector3f(x, y + (float) Math.sin(a) * r, (float) Math.cos(a) * r),
                new Vector3f(deep, thick, len));
    }

    /** Death marker at `feet`: an outward wave after a fall, otherwise a
     *  collapsing frame with shards. */
    void death(Location feet, int side, boolean fell) {
        Material team = ArenaBuilder.bwColor(side, "CONCRETE");
        Color glow = MatchFx.teamColor(side);
        if (fell) {
            // two waves spreading outward in four directions
            for (int k = 0; k < 2; k++) {
                // The first wave reaches 3.2 blocks. The second starts 5 ticks later and reaches
                // 2.3.
                float reach = 3.2f - k * 0.9f;
                for (float[] u : new float[][]{{0, 1}, {0, -1}, {1, 0}, {-1, 0}}) {
                    fx.drive(feet, team, glow, k * 5, new int[]{0, 10, 14}, new Transformation[]{
                            wave(u, 0.5f, 0.12f), wave(u, reach, 0.12f), wave(u, reach * 1.05f, 0.01f)});
                }
            }
            world.playSound(feet, Sound.BLOCK_BEACON_DEACTIVATE, 0.7f, 1.7f);
            return;
        }

        // Square frame around the player collapsing inward.
        float half = 0.62f;
        float wide = 1.36f;
        float thin = 0.1f;
        float[][] sides = {{0, half, wide, thin}, {0, -half, wide, thin},
                {half, 0, thin, wide}, {-half, 0, thin, wide}};
        for (float[] b : sides) {
            // The frame pulls to 20 % of its offset. Lengths drop to a quarter but never below the
            // bar thickness, so 1.36 becomes 0.34 and 0.1 stays 0.1.
            float[] tight = {b[0] * 0.2f, b[1] * 0.2f,
                    Math.max(thin, b[2] * 0.25f), Math.max(thin, b[3] * 0.25f)};
            fx.drive(feet, team, glow, 0, new int[]{0, 6, 9}, new Transformation[]{
                    frame(b, 1.0f, 0.1f), frame(tight, 1.0f, 0.1f), frame(tight, 1.0f, 0.01f)});
        }
        fx.shards(feet.clone().add(0, 1.0, 0), java.util.List.of(team, WHITE), 8, 1.8, 1.0, 14, 0, 0.2f, 1.5);
        world.playSound(feet, Sound.BLOCK_GLASS_BREAK, 0.7f, 1.4f);
    }

    /** One arm of the fall wave: a flat bar across direction `u` ({dx, dz} unit)
     *  at distance r from the feet. */
    private static Transformation wave(float[] u, float r, float tall) {
        // The arm is 2r + 0.12 long so that neighbouring arms meet at the corners, which makes the
        // four arms a square outline.
        float len = 2 * r + 0.12f;
        return ShowKit.boxAt(new Quaternionf(), new Vector3f(u[0] * r, 0, u[1] * r),
                new Vector3f(u[0] != 0 ? 0.12f : len, tall, u[0] != 0 ? len : 0.12f));
    }

    /** Respawn marker: a square frame rising from the feet over the player. */
    void respawn(Location feet, int side) {
        Material team = ArenaBuilder.bwColor(side, "CONCRETE");
        Color glow = MatchFx.teamColor(side);
        float half = 0.62f;
        float wide = 1.36f;
        float thin = 0.1f;
        float[][] sides = {{0, half, wide, thin}, {0, -half, wide, thin},
                {half, 0, thin, wide}, {-half, 0, thin, wide}};
        for (float[] b : sides) { // four sides rising together
            // The sides rise from 0.05 to 2.05 over 9 ticks, then flatten over 3.
            fx.drive(feet, team, glow, 0, new int[]{0, 9, 12}, new Transformation[]{
                    frame(b, 0.05f, 0.1f), frame(b, 2.05f, 0.1f), frame(b, 2.3f, 0.01f)});
        }
        world.playSound(feet, Sound.BLOCK_RESPAWN_ANCHOR_SET_SPAWN, 0.9f, 1.6f);
    }

    /** One side of the square frame: b = {x, z, size x, size z}, at height y. */
    private static Transformation frame(float[] b, float y, float tall) {
        return ShowKit.boxAt(new Quaternionf(),
                new Vector3f(b[0], y, b[1]), new Vector3f(b[2], tall, b[3]));
    }

    /** Victory for `side`: streaks fly along the bridge toward the gate and
     *  rings wash out from it. */
    void victory(int side) {
        int s = BridgeField.sign(side);
        Material[] colors = {WHITE, CYAN,
                ArenaBuilder.bwColor(side, "CONCRETE"), ArenaBuilder.bwColor(side, "CONCRETE_POWDER")};
        for (int i = 0; i < STREAKS; i++) {
            float y = 2.0f + random.nextFloat() * 13.0f;
            float z = -9.5f + random.nextFloat() * 19.0f;
            float len = 4.0f + random.nextFloat() * 5.0f;
            // Streaks start 37.5–43.5 blocks out on the far side and all end at the same x beyond
            // the gate.
            float x0 = -s * (37.5f + random.nextFloat() * 6f);
            float x1 = s * 44.5f;
            int ticks = 11 + random.nextInt(5);
            // Start delays are random from 0 to 55 and flights last 11–15 ticks, so the last
            // streak is gone by tick 71.
            fx.drive(center, colors[i % colors.length], random.nextInt(STREAK_SPREAD),
                    new int[]{0, ticks, ticks + 1}, new Transformation[]{
                            box(x0, y, z, len, 0.17f, 0.17f),
                            box(x1, y, z, len, 0.17f, 0.17f),
                            box(x1, y, z, 0.01f, 0.01f, 0.01f)});
        }

        for (int k = 0; k < 4; k++) {
            // Here the rings expand from 1.5 to 16.5, the reverse of the goal rings. They start 14
            // ticks apart and each lasts 18 ticks.
            gateRing(s * GATE_AT, k % 2 == 0 ? colors[2] : WHITE, 1.5, 16.5, 14, k * GATE_BEAT, 0.3f);
        }
        world.playSound(center, Sound.BLOCK_BEACON_ACTIVATE, LOUD, 1.4f);
    }

    // ── builders ──────────────────────────────────────────────────────────

    /** Unrotated box at (x, y, z) with size (dx, dy, dz). */
    private static Transformation box(float x, float y, float z, float dx, float dy, float dz) {
        return ShowKit.boxAt(new Quaternionf(), new Vector3f(x, y, z), new Vector3f(dx, dy, dz));
    }

    /** A tiny box at the middle of t's box, to shrink it away. */
    private static Transformation shrunk(Transformation t) {
        Vector3f middle = new Vector3f(t.getScale()).mul(0.5f).add(t.getTranslation());
        return ShowKit.boxAt(new Quaternionf(), middle, new Vector3f(0.02f, 0.02f, 0.02f));
    }
}
