package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.bukkit.Material;

/**
 * The training deck built procedurally as block operations: hull, roof,
 * spine, atrium with corridors, and the functional rooms (range, bridge,
 * sparring arena, armory) placed into that structure.
 */
final class TrainingDeck {

    static final int Y = 100;

    // ── Plot grid ───────────────────────────────────────────────
    // Each owned deck gets its own plot, spaced along Z.
    static final int Z0 = 2000;
    /**
     * SHIP_AREA spans 201 blocks in Z, from -120 to 80, so at 400 apart the ship areas of
     * neighbouring plots do not overlap.
     */
    static final int SPACING = 400;

    /** Layout version. */
    static final int VERSION = 5;

    // ── Interior targets ────────────────────────────────────────
    static final int LINE_Z = -25;
    static final int FALL_Y = -6;
    static final int RING_Z = 27;
    static final double TARGET_MIN_Z = -80.5;

    // ── Zones ───────────────────────────────────────────────────
    /** Which part of the station a player is in. */
    enum Zone { HUB, RANGE, BRIDGE, SPARRING, ARMORY }

    /** Zone judgement by block column. */
    static Zone zoneAt(double x, double z) {
        // The order of these checks decides overlaps. A column with x ≥ 17.5 and z ≥ 14.5 is
        // BRIDGE, and one with x ≤ -17.5 and z ≥ 14.5 is SPARRING.
        if (z <= -17 && Math.abs(x) <= 13) return Zone.RANGE;
        if (x >= 17.5) return Zone.BRIDGE;
        if (z >= 14.5) return Zone.SPARRING;
        if (x <= -17.5) return Zone.ARMORY;
        return Zone.HUB;
    }

    /** Z origin of the deck at this slot. */
    static int originZ(int slot) {
        // Slot 0 gives 2000 and slot 3 gives 3200. The int product overflows once the slot passes
        // about 5.3 million.
        return Z0 + slot * SPACING;
    }

    // ── Console cells (relative to the zone origin) ─────────────
    // Each is a polished deepslate base with a sea lantern cap.
    /** Firing range console. */
    static final Set<String> RANGE_CONSOLE = Set.of("10,1,-24", "10,2,-24");
    /** Bridge console. */
    static final Set<String> BRIDGE_CONSOLE = Set.of("18,1,2", "18,2,2");
    /** Sparring console. */
    static final Set<String> SPARRING_CONSOLE = Set.of("4,1,20", "4,2,20");
    /** Play console of the central atrium. */
    static final Set<String> PLAY_CONSOLE = Set.of("6,1,-3", "6,2,-3");

    /** Fixed test points inside the deck. */
    static final double[][] FIXTURES = {
            {0.5, 0.5}, {0.5, -8.5}, {8.5, 0.5}, {0.5, 9.5}, {-7.5, 0.5},
            {10.5, -23.5},
            {-24.5, 0.5},
            {4.5, 20.5}, {0.5, 29.5}, {0.5, 36.2},
            {18.5, 2.5}, {20.5, -4.2},
            {30.5, 7.5}, {38.5, -7.5},
            {50.5, 0.5}, {75.5, 0.5},
            {6.5, -2.5}, {-4.9, -7.6}, {5.9, -7.6}};

    /** Locker cabinets of the armory. */
    static boolean armoryConsole(int x, int y, int z) {
        // This covers the 3×3 locker block written in armory(): x from -26 to -24, |z| ≤ 1, and y
        // 1 or 2.
        return x >= -26 && x <= -24 && Math.abs(z) <= 1 && (y == 1 || y == 2);
    }

    // ── Plan ────────────────────────────────────────────────────
    /** One block of printed geometry. */
    record Op(int x, int y, int z, Material m, String state) {}

    /** An origin-relative box, optionally limited to one material. */
    record Box(int x1, int y1, int z1, int x2, int y2, int z2, Material only) {
        long volume() {
            // Both bounds are inclusive. SHIP_AREA is 209 × 97 × 201 = 4,074,873 blocks. The cast
            // to long happens before multiplying.
            return (long) (x2 - x1 + 1) * (y2 - y1 + 1) * (z2 - z1 + 1);
        }
    }

    /** Boxes to clear and block ops to place. */
    record Plan(List<Box> clears, List<Op> ops) {}

    /** Shell of the old deck. */
    static final Box OLD_DECK = new Box(-32, -8, -82, 93, 20, 38, null);
    /** Old structures in the bridge area. */
    static final Box BRIDGE_AREA = new Box(23, -4, -14, 92, 20, 14, null);
    /** Old targets of the range. */
    static final Box RANGE_TARGETS = new Box(-13, 1, -82, 13, 3, -21, Material.TARGET);
    /**
     * The box stops at z = -27, one row short of the new railing at z = -26. Clearing old posts
     * with this box leaves the railing in place.
     */
    static final Box RANGE_POSTS = new Box(-13, 1, -82, 13, 1, -27, Material.POLISHED_BLACKSTONE_WALL);

    // ── Ship area ────────────────────────────────────────────────
    // The whole area around the deck; only cleared behind an explicit flag.
    static final Box SHIP_AREA = new Box(-64, -32, -120, 144, 64, 80, null);

    /** Plan without clearing the ship area. */
    static Plan plan(boolean full, boolean oldDeck) {
        return plan(full, oldDeck, false);
    }

    /**
     * @param removeShipHole also clear the whole ship area
     */
    static Plan plan(boolean full, boolean oldDeck, boolean removeShipHole) {
        java.util.List<Box> clears = new ArrayList<>();
        // Clears are kept in the order they are added. The ship area comes first, then the old
        // shell, then the smaller boxes.
        if (removeShipHole) clears.add(SHIP_AREA);
        // A full stamp over an old deck clears the old deck shell.
        if (full && oldDeck) clears.add(OLD_DECK);
        clears.add(BRIDGE_AREA);
        // The old targets at the range.
        clears.add(RANGE_TARGETS);
        clears.add(RANGE_POSTS);
        // Without the full flag the plan only clears and places no blocks.
        return new Plan(clears, full ? fullOps() : List.of());
    }

    /** True once {@link #fullOps()} has been computed. */
    static boolean planned() {
        return planned;
    }

    private static List<Op> fullOps;
    /** Owner structure of each op, parallel to {@link #fullOps}. */
    private static List<String> fullTags;
    private static volatile boolean planned;

    /**
     * A structure's own cells, plus the non-air blocks other writers put
     * under those cells earlier in the build.
     */
    record Part(Map<Long, Op> cells, Map<Long, Op> background) {}

    private static Map<String, Part> parts;

    /**
     * The build split by owning structure. The last writer owns a shared
     * cell, matching the stamping order.
     */
    static synchronized Map<String, Part> parts() {
        // A cell belongs to whichever structure wrote it last, so ownership depends on the call
        // order in fullOps(). Moving a builder call there can move cells from one structure to
        // another. The result is cached after the first call, and later calls return the same
        // unmodifiable map.
        if (parts != null) return parts;
        List<Op> all = fullOps();
        // A cell belongs to the LAST structure that writes it (stamping
        // order), so latest index wins; background is the block under a
        // cell that a different writer put there.
        Map<Long, Integer> last = new HashMap<>(all.size() * 2);
        for (int i = 0; i < all.size(); i++) {
            Op op = all.get(i);
            last.put(StationEdits.key(op.x(), op.y(), op.z()), i);
        }
        Map<String, Map<Long, Op>> cells = new LinkedHashMap<>();
        Map<Long, String> owner = new HashMap<>();
        for (Map.Entry<Long, Integer> e : last.entrySet()) {
            String tag = fullTags.get(e.getValue());
            // Untagged ops are shell and room walls. Their cells go into no part and have no
            // owner, so they never count as background for a tag.
            if (tag == null) continue; // hull/structure: not region-owned
            cells.computeIfAbsent(tag, k -> new TreeMap<>())
                    .put(e.getKey(), all.get(e.getValue()));
            owner.put(e.getKey(), tag);
        }
        // Blocks written to an owned cell by any other writer.
        Map<Long, Op> under = new HashMap<>();
        for (int i = 0; i < all.size(); i++) {
            Op op = all.get(i);
            long k = StationEdits.key(op.x(), op.y(), op.z());
            String o = owner.get(k);
            // Every other op at an owned cell comes earlier in the list than the owner's last
            // write, so each put replaces the previous one. The result is the latest earlier op
            // from a different writer, untagged shell included. If that latest op is air, the cell
            // gets no background, even when a solid block was written before it.
            if (o != null && !o.equals(fullTags.get(i))) under.put(k, op);
        }
        Map<String, Part> out = new LinkedHashMap<>();
        for (var e : cells.entrySet()) {
            Map<Long, Op> bg = new HashMap<>();
            for (long k : e.getValue().keySet()) {
                Op b = under.get(k);
                if (b != null && !DeckBuild.air(b.m())) bg.put(k, b);
            }
            out.put(e.getKey(), new Part(
                    Collections.unmodifiableMap(new LinkedHashMap<>(e.getValue())),
                    Collections.unmodifiableMap(bg)));
        }
        return parts = Collections.unmodifiableMap(out);
    }

    /** Index of the last op per deck-relative position; templateAt gives null where there is none. */
    private static Map<Long, Op> template;

    static synchronized Op templateAt(int x, int y, int z) {
        if (template == null) {
            // put overwrites in list order, so each position keeps the last op written there. This
            // matches the ownership rule in parts().
            Map<Long, Op> index = new HashMap<>(fullOps().size() * 2);
            for (Op op : fullOps()) {
                index.put(StationEdits.key(op.x(), op.y(), op.z()), op);
            }
            template = index;
        }
        return template.get(StationEdits.key(x, y, z));
    }

    static synchronized List<Op> fullOps() {
        // The call order below is the stamping order. Later writers overwrite earlier ones at the
        // same cell, both here and in templateAt() and parts().
        if (fullOps != null) return fullOps;
        TrainingDeck d = new TrainingDeck();
        d.hullWalls();
        d.roof();
        d.spine();
        d.atrium();
        for (int dir = 0; dir < 4; dir++) d.corridor(dir);
        d.range();
        d.bridge();
        d.arena();
        d.armory();
        d.domes();
        d.reactor();
        d.hangar();
        d.dock();
        d.rings();
        fullOps = Collections.unmodifiableList(d.ops);
        fullTags = Collections.unmodifiableList(d.tags);
        // planned is volatile and is set only after fullOps and fullTags are both assigned.
        // planned() reads it without the lock and sees it true only once both lists exist.
        planned = true;
        return fullOps;
    }

    // ── Builder ─────────────────────────────────────────────────
    private final List<Op> ops = new ArrayList<>(64_000);
    /** Structure owning each op, parallel to {@code ops}; null = shell/roof. */
    private final List<String> tags = new ArrayList<>(64_000);
    private String tag;
    private final StationHull hull = StationHull.get();

    static final int RADAR_X = 96;
    static final int RADAR_Z = -70;
    static final int ATRIUM_RING_Y = 22;
    static final double ATRIUM_RING_R = 13.0;
    static final double WARP_X = 95.5;
    static final double WARP_Y = 7.5;

    private TrainingDeck() {}

    /** Untagged (hull and room shell): shared infrastructure. */
    private void set(int x, int y, int z, Material m) {
        set(x, y, z, m, null);
    }

    private void set(int x, int y, int z, Material m, String state) {
        ops.add(new Op(x, y, z, m, state));
        // ops and tags are always appended together, so index i in one matches index i in the
        // other. fullTags depends on this.
        tags.add(tag);
    }

    /** Tag everything written inside as one structure (see {@link #parts()}). */
    private void object(String id, Runnable body) {
        // The previous tag is saved and restored, so a nested object() call only retags its own
        // body.
        String was = tag;
        tag = id;
        body.run();
        tag = was;
    }

    // ── Structure: the hull ─────────────────────────────────────

    /** Outer hull walls with windows, light bands and pillars. */
    private void hullWalls() {
        int margin = 5; // scan a little beyond the hull bounds
        for (int x = -30 - margin; x <= 107 + margin; x++) {
            for (int z = -85 - margin; z <= 37 + margin; z++) {
                if (!hull.wall(x, z)) continue;
                // The stripe pattern follows the wall's direction: x on walls running along X, z
                // on the others.
                boolean alongX = hull.wall(x - 1, z) || hull.wall(x + 1, z);
                int along = alongX ? x : z;
                boolean pillar = StationHull.vertex(x, z);
                for (int y = -9; y <= 16; y++) {
                    String w = StationHull.window(x, y, z);
                    // The tests are in priority order. A hangar opening overrides even the top and
                    // bottom bands.
                    Material m = StationHull.hangarOpening(x, y, z)
                            ? Material.LIGHT_BLUE_STAINED_GLASS
                            : y == 16 || y == -9 ? Material.DEEPSLATE_TILES
                            : y == 15 || y == -8 ? Material.SEA_LANTERN
                            : pillar ? Material.DEEPSLATE_TILES
                            : w != null ? windowBlock(w)
                            : y == -1 ? Material.POLISHED_ANDESITE
                            : Math.floorMod(along, 8) == 0
                            ? Material.DEEPSLATE_TILES : Material.POLISHED_DEEPSLATE;
                    set(x, y, z, m);
                }
            }
        }
    }

    /** Window kind mapped to the deck palette. */
    private static Material windowBlock(String kind) {
        return switch (kind) {
            case "glass" -> Material.LIGHT_BLUE_STAINED_GLASS;
            case "frame" -> Material.POLISHED_BLACKSTONE;
            default -> Material.DEEPSLATE_TILES;
        };
    }

    /**
     * Roof over the hull interior, with skylights, hall lights and solar
     * panels; spine, atrium and arena are left open here.
     */
    private void roof() {
        for (int x = -35; x <= 112; x++) {
            for (int z = -90; z <= 42; z++) {
                if (!hull.inside(x, z)) continue;
                if (StationHull.spine(x, z) || StationHull.atriumHole(x, z)
                        // the sparring well is left open
                        || StationHull.arenaHole(x, z)) continue;
                int y = hull.roofY(x, z);
                // Roof cells below y = 19 stay plain tiles. Skylight, lights and panels appear
                // only on the high roof.
                Material m = y < 19 ? Material.DEEPSLATE_TILES
                        : rangeSkylight(x, z) || armorySkylight(x, z)
                        ? Material.LIGHT_BLUE_STAINED_GLASS
                        : hallLight(x, z) ? Material.SEA_LANTERN
                        : solar(x, z)
                        ? (Math.floorMod(x - 24, 7) == 6
                        || Math.floorMod(z + 86, 5) == 4
                        ? Material.POLISHED_DEEPSLATE : Material.BLUE_CONCRETE)
                        : (Math.floorMod(x, 8) == 0
                        || Math.floorMod(z, 8) == 0)
                        ? Material.DEEPSLATE_TILES : Material.POLISHED_DEEPSLATE;
                set(x, y, z, m);
            }
        }
    }

    /** Skylight strips over the firing lane. */
    private static boolean rangeSkylight(int x, int z) {
        return z <= -22 && z >= -78 && Math.abs(x) >= 5 && Math.abs(x) <= 7;
    }

    /** Skylight line of the armory wing. */
    private static boolean armorySkylight(int x, int z) {
        return x <= -20 && x >= -31 && Math.abs(z) <= 1;
    }

    /** Interior hall lantern grid of the deck wings. */
    private static boolean hallLight(int x, int z) {
        boolean hall = (Math.abs(x) <= 13 && z <= -18 && z >= -82)
                || (x <= -18 && Math.abs(z) <= 13)
                || (z >= 15 && Math.abs(x) <= 16);
        return hall && Math.floorMod(x, 6) == 0 && Math.floorMod(z, 6) == 0;
    }

    /** Solar-panel area of the roof. */
    static boolean solar(int x, int z) {
        // This is the roof rectangle x from 24 to 106 and z from -86 to -22, minus two round
        // keep-outs.
        if (x < 24 || x > 106 || z < -86 || z > -22) return false;
        // clear of the reactor vault
        if (Math.hypot(x - 80, z - -44) <= 9) return false;
        // ...and of the radar mast
        if (Math.hypot(x - RADAR_X, z - RADAR_Z) <= 3) return false;
        return true;
    }

    /** The main spine: a raised hall with side walls and a high roof. */
    private void spine() {
        for (int x = 17; x <= 98; x++) {
            boolean end = x == 17 || x == 98;
            for (int z = -17; z <= 17; z++) {
                int top = StationHull.spineRoofY(z);
                if (Math.abs(z) == 17) {
                    // side walls up to the spine roof
                    for (int y = 17; y <= top; y++) {
                        // End walls get no windows.
                        String w = end ? null : StationHull.spineWindow(x, y);
                        set(x, y, z, y == top ? Material.SEA_LANTERN
                                : y == 17 || end ? Material.DEEPSLATE_TILES
                                : w != null ? windowBlock(w)
                                : Math.floorMod(x, 8) == 0
                                ? Material.DEEPSLATE_TILES : Material.POLISHED_DEEPSLATE);
                    }
                } else {
                    // end walls
                    if (end) {
                        // Stops below top, because the roof row at top is written right after.
                        for (int y = 17; y < top; y++) {
                            set(x, y, z, Material.POLISHED_DEEPSLATE);
                        }
                    }
                    // roof: skylight strips in the middle, lanterns on the rails
                    Material m = top < 29 ? Material.DEEPSLATE_TILES
                            : Math.abs(z) <= 6 && spineSkylight(x)
                            ? Material.LIGHT_BLUE_STAINED_GLASS
                            : Math.abs(z) == 10 && Math.floorMod(x, 6) == 0
                            ? Material.SEA_LANTERN
                            : Math.floorMod(x, 8) == 0
                            ? Material.DEEPSLATE_TILES : Material.POLISHED_DEEPSLATE;
                    set(x, top, z, m);
                }
            }
        }
    }

    /** Skylight bands of the spine roof: narrow strips, not one glass field. */
    private static boolean spineSkylight(int x) {
        // Bands repeat every 16 columns from x = 24: ten glass columns, then six solid. For
        // example, 24 to 33 are glass and 34 to 39 are solid.
        int k = x - 24;
        return k >= 0 && x <= 95 && Math.floorMod(k, 16) <= 9;
    }

    /** Inner wall material by position along the wall and height. */
    private static Material innerWall(int along, int y) {
        // Below the floor the wall is tiles, with lanterns at y = -4 every 6 blocks.
        if (y < 0) return y == -4 && Math.floorMod(along, 6) == 0
                ? Material.SEA_LANTERN : Material.DEEPSLATE_TILES;
        return y == 6 ? Material.CYAN_CONCRETE
                : (y == 3 || y == 12) && Math.floorMod(along, 6) == 0
                ? Material.SEA_LANTERN : Material.DEEPSLATE_BRICKS;
    }

    /** Ceiling height for an inner wall at this column. */
    private int innerTop(int x, int z) {
        // Under the spine or outside the hull an inner wall stops at y = 16. Elsewhere it stops
        // one block below the local roof.
        return StationHull.spine(x, z) || !hull.inside(x, z) ? 16 : hull.roofY(x, z) - 1;
    }

    /** Wall along a row up to the ceiling; {@code doorAt} opens a passage. */
    private void wallAlongX(int z, int x1, int x2, int y1, Integer doorAt) {
        for (int x = x1; x <= x2; x++) {
            for (int y = y1; y <= innerTop(x, z); y++) {
                // A door is a 5-wide, 5-high opening from y = 1 to 5, centred on doorAt. Air
                // overwrites anything placed there earlier.
                boolean door = doorAt != null && Math.abs(x - doorAt) <= 2
                        && y >= 1 && y <= 5;
                set(x, y, z, door ? Material.AIR : innerWall(x, y));
            }
        }
    }

    private void wallAlongZ(int x, int z1, int z2, int y1, Integer doorAt) {
        for (int z = z1; z <= z2; z++) {
            for (int y = y1; y <= innerTop(x, z); y++) {
                boolean door = doorAt != null && Math.abs(z - doorAt) <= 2
                        && y >= 1 && y <= 5;
                set(x, y, z, door ? Material.AIR : innerWall(z, y));
            }
        }
    }

    /**
     * The round atrium: ringed floor, a colonnade wall with four doors and
     * a walkway ledge inside it.
     */
    private void atrium() {
        for (int dx = -13; dx <= 13; dx++) {
            for (int dz = -13; dz <= 13; dz++) {
                double r = Math.hypot(dx, dz);
                if (r > 12.2) continue;
                // concentric floor rings around a dark centre
                Material floor = r > 10 ? Material.DEEPSLATE_TILES
                        : r > 9.2 ? (dx + dz) % 3 == 0
                        ? Material.SEA_LANTERN : Material.CYAN_CONCRETE
                        : r > 8.4 ? Material.POLISHED_DEEPSLATE
                        : Material.BLACK_CONCRETE;
                set(dx, 0, dz, floor);
                if (r > 11.2) {
                    // colonnade: four aligned doors are the corridor mouths
                    boolean door = Math.abs(dx) <= 2 || Math.abs(dz) <= 2;
                    for (int y = 1; y < 19; y++) {
                        if (door && y <= 5) continue;
                        Material m = (y == 6 || y == 12)
                                && Math.floorMod(dx + dz, 3) == 0
                                ? Material.SEA_LANTERN
                                : y == 6 ? Material.CYAN_CONCRETE
                                : Material.DEEPSLATE_BRICKS;
                        set(dx, y, dz, m);
                    }
                } else if (r > 10.2 && Math.abs(dx) > 3 && Math.abs(dz) > 3) {
                    // ledge inside the colonnade
                    set(dx, 8, dz, Material.POLISHED_DEEPSLATE_SLAB,
                            "[type=bottom]");
                }
            }
        }
        // centre play area: two floor rings
        ring(-2, 0, 0, 3, 4, Material.SEA_LANTERN);
        // This ring overlaps the one at x = -2. Being written later, it wins the shared cells.
        ring(2, 0, 0, 3, 4, Material.AMETHYST_BLOCK);
        object("play", () -> {
            set(6, 1, -3, Material.POLISHED_DEEPSLATE);
            set(6, 2, -3, Material.SEA_LANTERN);
        });
    }

    /** Walled side corridor from the atrium out to a doorway. */
    private void corridor(int dir) {
        // dir 0 runs -Z, 1 runs +X, 2 runs +Z and 3 runs -X. Each corridor stops one block short
        // of its room's entrance wall: z = -17, x = 17 and x = -17 at 16, and the arena wall at z
        // = 14 at 13.
        int to = dir == 1 ? 16 : dir == 3 ? 16 : dir == 2 ? 13 : 16;
        for (int i = 11; i <= to; i++) {
            // s from -3 to 3 leaves a walkable width of 5 between walls at |s| = 3. This matches
            // the 5-wide atrium doors and the 5-wide wall doors.
            for (int s = -3; s <= 3; s++) {
                int x = dir == 1 ? i : dir == 3 ? -i : s;
                int z = dir == 0 ? -i : dir == 2 ? i : s;
                // floor with a lantern centre line
                set(x, 0, z, Math.abs(s) == 3 ? Material.DEEPSLATE_TILES
                        : s == 0 ? Material.SEA_LANTERN
                        : Material.POLISHED_DEEPSLATE);
                if (Math.abs(s) == 3) {
                    for (int y = 1; y <= 5; y++) {
                        set(x, y, z, y == 5 ? Material.DEEPSLATE_TILES
                                : i % 3 == 0 && y == 3 ? Material.SEA_LANTERN
                                : Material.DEEPSLATE_BRICKS);
                    }
                } else {
                    // Air is written explicitly so the corridor carves through colonnade cells the
                    // atrium placed earlier.
                    for (int y = 1; y <= 5; y++) set(x, y, z, Material.AIR);
                }
                set(x, 6, z, s == 0 ? Material.SEA_LANTERN
                        : Material.DEEPSLATE_TILES);
            }
        }
    }

    // ── Functional rooms ────────────────────────────────────────

    private void range() {
        for (int x = -13; x <= 13; x++) {
            for (int z = -82; z <= -18; z++) {
                Material m = rangeFloor(x, z);
                set(x, 0, z, m);
            }
        }
        // entrance wall with a door, far wall and side wall
        wallAlongX(-17, -13, 14, 0, 0);
        wallAlongX(-83, -13, 14, 0, null);
        wallAlongZ(14, -83, -17, 0, null);
        object("range", () -> {
            // shooter line across the lane
            for (int x = -13; x <= 13; x++) {
                set(x, 0, LINE_Z, Material.SMOOTH_QUARTZ);
                set(x, 0, -24, rangeFloor(x, -24));
                set(x, 0, -23, rangeFloor(x, -23));
                // railing in front of the line, posts at both ends
                String state = "[east="
                        + (x < 13 ? "low" : "none") + ",west="
                        + (x > -13 ? "low" : "none") + ",up="
                        + (x == -13 || x == 13) + "]";
                set(x, 1, -26, Material.POLISHED_BLACKSTONE_WALL, state);
            }
        });
        // arch over the lane
        for (int dx = -13; dx <= 13; dx++) {
            for (int dy = 1; dy <= 18; dy++) {
                double d = Math.hypot(dx, dy - 5);
                // This is an arch band between radius 11 and 13 around a centre 5 blocks above the
                // floor.
                if (d <= 13 && d > 11) {
                    set(dx, dy, -32, Math.abs(dx) % 4 == 0
                            ? Material.SEA_LANTERN : Material.DEEPSLATE_TILES);
                }
            }
        }
        // target screen on the far wall, framed with lanterns
        for (int x = -10; x <= 10; x++) {
            for (int y = 2; y <= 11; y++) {
                boolean frame = Math.abs(x) == 10 || y == 2 || y == 11;
                set(x, y, -82, frame ? Material.SEA_LANTERN : Material.BLACK_CONCRETE);
            }
        }
        object("range_console", () -> {
            set(10, 1, -24, Material.POLISHED_DEEPSLATE);
            set(10, 2, -24, Material.SEA_LANTERN);
        });
    }

    /** Range floor: lantern studs along both side lanes past the line. */
    private static Material rangeFloor(int x, int z) {
        // Studs sit on lanes |x| = 12 from the line outward, every 4 rows: z = -24, -28 and so on.
        return Math.abs(x) == 12 && z <= -24 && Math.floorMod(z, 4) == 0
                ? Material.SEA_LANTERN : Material.POLISHED_DEEPSLATE;
    }

    /** The bridge room at the spine's side. */
    private void bridge() {
        wallAlongZ(17, -17, 16, -9, 0);
        wallAlongZ(98, -17, 16, -9, null);
        wallAlongX(-17, 17, 98, -9, null);
        // lower floor grid under a purple glass layer
        for (int x = 18; x <= 97; x++) {
            for (int z = -16; z <= 16; z++) {
                boolean mesh = Math.floorMod(x, 4) != 0
                        && Math.floorMod(z, 4) != 0;
                set(x, -9, z, mesh ? Material.BLACK_CONCRETE
                        : Material.SEA_LANTERN);
                set(x, -8, z, Material.PURPLE_STAINED_GLASS);
            }
        }
        // walkway along the entrance wall
        for (int x = 18; x <= 19; x++) {
            for (int z = -16; z <= 16; z++) {
                set(x, 0, z, Math.abs(z) % 4 == 0 ? Material.SEA_LANTERN
                        : Material.POLISHED_DEEPSLATE);
            }
        }
        // railing along the walkway, open in the middle
        for (int z = -16; z <= 16; z++) {
            if (Math.abs(z) <= 2) continue;
            boolean end = Math.abs(z) == 3 || Math.abs(z) == 16;
            // In block states north is -Z. At z = 3 the north neighbour is the gap at z = 2, so
            // that side has no link, and the same holds for south at z = -3.
            String state = "[north=" + (z > -16 && z != 3 ? "low" : "none")
                    + ",south=" + (z < 16 && z != -3 ? "low" : "none")
                    + ",up=" + end + "]";
            set(20, 1, z, Material.POLISHED_BLACKSTONE_WALL, state);
            set(20, 0, z, Material.POLISHED_DEEPSLATE);
        }
        object("bridge", () -> {
            // platform in the railing gap
            for (int x = 18; x <= 22; x++) {
                for (int z = -2; z <= 2; z++) {
                    Material m = Math.abs(x - 20) <= 1 && Math.abs(z) <= 1
                            ? Material.POLISHED_BLACKSTONE_BRICKS
                            : Material.POLISHED_DEEPSLATE;
                    set(x, 0, z, m);
                }
            }
        });
        object("bridge_console", () -> {
            set(18, 1, 2, Material.POLISHED_DEEPSLATE);
            set(18, 2, 2, Material.SEA_LANTERN);
        });
    }

    /** Ring arena geometry in the ring-relative frame. */
    static boolean ringFloor(int dx, int dz) {
        // The 0.01 margin keeps cells at exactly distance 10, such as (6, 8) and (10, 0), on the
        // floor despite rounding.
        return Math.hypot(dx, dz) <= 10.01;
    }

    /** Ring wall, except at the entrance. */
    static boolean ringWall(int dx, int dz) {
        return ringRim(dx, dz) && !entrance(dx, dz);
    }

    /** The rim cells of the entrance. */
    static boolean ringGate(int dx, int dz) {
        return ringRim(dx, dz) && entrance(dx, dz);
    }

    private static boolean ringRim(int dx, int dz) {
        if (!ringFloor(dx, dz)) return false;
        boolean edge = !ringFloor(dx + 1, dz) || !ringFloor(dx - 1, dz)
                || !ringFloor(dx, dz + 1) || !ringFloor(dx, dz - 1);
        // A rim cell is any floor cell beyond 9.2 or one with a 4-neighbour off the floor.
        return Math.hypot(dx, dz) > 9.2 || edge;
    }

    /** The entrance: a notch on the -Z side. */
    private static boolean entrance(int dx, int dz) {
        // The notch faces -Z, toward the arena's entrance wall, and is 5 wide.
        return dz < 0 && Math.abs(dx) <= 2;
    }

    private void arena() {
        for (int x = -16; x <= 16; x++) {
            for (int z = 15; z <= 41; z++) {
                if (hull.inside(x, z)) {
                    set(x, 0, z, Math.floorMod(x + z, 8) == 0
                            ? Material.POLISHED_DEEPSLATE : Material.DEEPSLATE_TILES);
                }
            }
        }
        // entrance wall of the room
        wallAlongX(14, -16, 16, 0, 0);
        object("ring", () -> {
        // the ring: grid floor and a low wall
        for (int dx = -10; dx <= 10; dx++) {
            for (int dz = -10; dz <= 10; dz++) {
                double r = Math.hypot(dx, dz);
                if (ringFloor(dx, dz)) {
                    Material m = r > 9 ? Material.DEEPSLATE_TILES
                            : Math.abs(dx) % 4 == 0 || Math.abs(dz) % 4 == 0
                            ? Material.CYAN_CONCRETE : Material.BLACK_CONCRETE;
                    set(dx, 0, RING_Z + dz, m);
                    if (ringWall(dx, dz)) {
                        // two brick courses under a cap
                        set(dx, 1, RING_Z + dz, Material.DEEPSLATE_BRICKS);
                        set(dx, 2, RING_Z + dz, Material.DEEPSLATE_BRICKS);
                        set(dx, 3, RING_Z + dz, (dx + dz) % 4 == 0
                                ? Material.SEA_LANTERN : Material.CYAN_CONCRETE);
                    }
                }
            }
        }
            // three glowing pads
            for (int[] pad : new int[][] {{-5, RING_Z - 2}, {5, RING_Z - 2}, {0, RING_Z + 4}}) {
                // With r2 = 1.2 each pad covers its centre and its four direct neighbours.
                // Diagonals at about 1.41 fall outside.
                ring(pad[0], 0, pad[1], 0, 1.2, Material.SEA_LANTERN);
            }
        });
        object("sparring_console", () -> {
            set(4, 1, 20, Material.POLISHED_DEEPSLATE);
            set(4, 2, 20, Material.SEA_LANTERN);
        });
    }

    private void armory() {
        // bay floor
        for (int x = -34; x <= -18; x++) {
            for (int z = -13; z <= 13; z++) {
                if (hull.inside(x, z)) {
                    set(x, 0, z, Math.abs(z) == 11 ? Material.CYAN_CONCRETE
                            : Material.POLISHED_DEEPSLATE);
                }
            }
        }
        // entrance wall with a door
        wallAlongZ(-17, -13, 13, 0, 0);
        // racks along both side walls
        for (int x = -29; x <= -19; x++) {
            for (int y = 1; y <= 5; y++) {
                // For negative x Java's % still gives 0 on even values. x = -20, -24 and -28 get
                // iron or gold, while -22 and -26 get smooth stone.
                boolean rack = (y == 2 || y == 4) && x % 2 == 0;
                set(x, y, -13, rack ? (x % 4 == 0 ? Material.IRON_BLOCK
                        : Material.SMOOTH_STONE)
                        : y == 1 || y == 3 || y == 5 ? Material.DEEPSLATE_TILES
                        : Material.SMOOTH_STONE);
                set(x, y, 13, rack ? (x % 4 == 0 ? Material.GOLD_BLOCK
                        : Material.SMOOTH_STONE)
                        : y == 1 || y == 3 || y == 5 ? Material.DEEPSLATE_TILES
                        : Material.SMOOTH_STONE);
            }
        }
        object("armory", () -> {
            for (int x = -26; x <= -24; x++) {
                for (int z = -1; z <= 1; z++) {
                    set(x, 1, z, Material.DEEPSLATE_TILES);
                    set(x, 2, z, Material.SEA_LANTERN);
                }
            }
        });
    }

    // ── domes ───────────────────────────────────────────────────

    /** Glass dome over the atrium and a flatter dome over the arena. */
    private void domes() {
        double R = 12.5;
        int base = 19;
        for (int dx = -13; dx <= 13; dx++) {
            for (int dz = -13; dz <= 13; dz++) {
                for (int y = base; y <= base + 13; y++) {
                    if (!inSphere(dx, y - base, dz, R)) continue;
                    // The downward neighbour is not tested. At dy = 0 it always falls outside the
                    // half-sphere, so testing it would turn the whole base layer into shell.
                    boolean rim = !inSphere(dx + 1, y - base, dz, R)
                            || !inSphere(dx - 1, y - base, dz, R)
                            || !inSphere(dx, y - base + 1, dz, R)
                            || !inSphere(dx, y - base, dz + 1, R)
                            || !inSphere(dx, y - base, dz - 1, R);
                    if (!rim) continue;
                    double a = Math.atan2(dz, dx) / (Math.PI / 4);
                    // This is the fractional position inside one of eight 45° sectors. It counts
                    // as a rib within 0.06 of a sector boundary, which is about 2.7° each side.
                    boolean rib = Math.abs(((a % 1) + 1) % 1 - 0.5) > 0.44;
                    // glass panes between eight ribs
                    Material m = rib ? Material.DEEPSLATE_TILES
                            : Material.LIGHT_BLUE_STAINED_GLASS;
                    set(dx, y, dz, m);
                }
            }
        }
        int ar = 11;
        for (int dx = -ar - 1; dx <= ar + 1; dx++) {
            for (int dz = -ar - 1; dz <= ar + 1; dz++) {
                for (int y = base; y <= base + 6 + 1; y++) {
                    if (!inDome(dx, y - base, dz)) continue;
                    boolean rim = !inDome(dx + 1, y - base, dz)
                            || !inDome(dx - 1, y - base, dz)
                            || !inDome(dx, y - base + 1, dz)
                            || !inDome(dx, y - base, dz + 1)
                            || !inDome(dx, y - base, dz - 1);
                    if (!rim) continue;
                    double r = Math.hypot(dx, dz);
                    double a = Math.atan2(dz, dx) / (Math.PI / 3);
                    // Same test with six 60° sectors and a 0.05 margin, which is 3° each side of a
                    // boundary.
                    boolean rib = Math.abs(((a % 1) + 1) % 1 - 0.5) > 0.45;
                    // glass centre, lantern ribs
                    Material m = r <= 4 ? Material.LIGHT_BLUE_STAINED_GLASS
                            : rib ? Material.SEA_LANTERN
                            : Material.POLISHED_DEEPSLATE;
                    set(dx, y, 28 + dz, m);
                }
            }
        }
    }

    private static boolean inSphere(int dx, int dy, int dz, double r) {
        // Only the upper half (dy ≥ 0) counts as inside.
        return dy >= 0 && (dx * dx + dy * dy + dz * dz) <= r * r;
    }

    private static boolean inDome(int dx, int dy, int dz) {
        double r = 11, h = 6;
        // This is a half-ellipsoid 11 wide and 6 high. Cells below dy = 0 are excluded.
        return dy >= 0 && (dx * dx + dz * dz) / (r * r) + (dy * dy) / (h * h) <= 1;
    }

    // ── reactor ─────────────────────────────────────────────────

    /** Reactor room with a glass vault and a vertical lantern core. */
    private void reactor() {
        int cx = 80, cz = -44;
        for (int dx = -9; dx <= 9; dx++) {
            for (int dz = -9; dz <= 9; dz++) {
                double r = Math.hypot(dx, dz);
                // Glass fills r ≤ 6 and a blackstone rim runs to 7.2. The shaft wall from 7.2 to
                // 8.2 lies inside solar()'s 9-block keep-out around (80, -44).
                if (r <= 6) {
                    set(cx + dx, 19, cz + dz, Material.LIGHT_BLUE_STAINED_GLASS);
                } else if (r <= 7.2) {
                    set(cx + dx, 19, cz + dz, Material.POLISHED_BLACKSTONE);
                    set(cx + dx, 20, cz + dz, Material.POLISHED_BLACKSTONE_SLAB,
                            "[type=bottom]");
                }
                if (r > 8.2) continue;
                // base deck slab under the vault
                set(cx + dx, 5, cz + dz, Material.POLISHED_DEEPSLATE);
                if (r > 7.2 && r <= 8.2) {
                    for (int y = 6; y < 19; y++) {
                        // round shaft wall
                        set(cx + dx, y, cz + dz, Material.POLISHED_DEEPSLATE);
                    }
                }
                // r ≤ 1.5 takes the centre and its eight neighbours, since the diagonals sit at
                // about 1.41.
                if (r <= 1.5) {
                    // central core
                    for (int y = 6; y <= 17; y++) {
                        set(cx + dx, y, cz + dz, Material.SEA_LANTERN);
                    }
                }
                if (r > 3.5 && r <= 4.5) {
                    set(cx + dx, 9, cz + dz, Material.PURPLE_STAINED_GLASS);
                    set(cx + dx, 14, cz + dz, Material.PURPLE_STAINED_GLASS);
                }
            }
        }
        // radar mast base and post on the roof
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                set(RADAR_X + dx, 20, RADAR_Z + dz, Material.POLISHED_DEEPSLATE);
            }
        }
        set(RADAR_X, 21, RADAR_Z, Material.POLISHED_BLACKSTONE_WALL, "[up=true]");
    }

    // ── hangar ──────────────────────────────────────────────────

    /** The hangar bay: floor, lit ceiling, side walls and a landing mark. */
    private void hangar() {
        int z0 = -89, z1 = -79, x0 = 40, x1 = 72;
        for (int x = x0 - 1; x <= x1 + 1; x++) {
            for (int z = z0; z <= z1 + 1; z++) {
                // No wall is placed at z0. The -Z side stays open and only gets the striped frame
                // at z0 - 1.
                boolean side = x == x0 - 1 || x == x1 + 1 || z == z1 + 1;
                set(x, 0, z, Material.POLISHED_DEEPSLATE);
                set(x, 13, z, Math.floorMod(x, 4) == 0 && Math.floorMod(z, 4) == 0
                        ? Material.SEA_LANTERN : Material.DEEPSLATE_TILES);
                if (side) {
                    for (int y = 1; y <= 12; y++) {
                        set(x, y, z, y == 6 ? Material.CYAN_CONCRETE
                                : Material.DEEPSLATE_BRICKS);
                    }
                }
            }
        }
        // Both sums are even, so the centre is exact: (56, -84).
        int cx = (x0 + x1) / 2, cz = (z0 + z1) / 2;
        // central landing mark
        ring(cx, 0, cz, 3.5, 4.5, Material.YELLOW_CONCRETE);
        // striped frame over the open side
        for (int x = x0; x <= x1; x++) {
            Material m = Math.floorMod(x, 4) < 2
                    ? Material.YELLOW_CONCRETE : Material.BLACK_CONCRETE;
            set(x, 13, z0 - 1, m);
        }
    }

    /** Round docking port on the outer wall. */
    private void dock() {
        int x = 112;
        for (int dz = -7; dz <= 7; dz++) {
            for (int dy = -7; dy <= 7; dy++) {
                double r = Math.hypot(dz, dy);
                int y = 4 + dy, z = -30 + dz;
                // dy ranges over ±7, so y runs from -3 to 11.
                if (y < -7 || y > 14) continue;
                if (r <= 4.0) set(x, y, z, Material.BLACK_CONCRETE);
                else if (r <= 5.5) set(x, y, z, Material.POLISHED_BLACKSTONE);
                else if (r <= 6.6) {
                    // lights spaced around the rim
                    int deg = (int) Math.round(Math.toDegrees(Math.atan2(dy, dz)));
                    // This gives ten lit arcs of 9°, one every 36°.
                    if (Math.floorMod(deg, 36) < 9) {
                        set(x, y, z, Material.SEA_LANTERN);
                    }
                }
            }
        }
    }

    // ── rings ───────────────────────────────────────────────────

    /** Rail ring above the atrium and the warp ring at the bridge end. */
    private void rings() {
        // rail ring above the atrium
        for (int dx = -14; dx <= 14; dx++) {
            for (int dz = -14; dz <= 14; dz++) {
                double r = Math.hypot(dx, dz);
                // The band 12.4 to 13.6 surrounds ATRIUM_RING_R at height ATRIUM_RING_Y.
                if (r <= 12.4 || r > 13.6) continue;
                set(dx, ATRIUM_RING_Y, dz, Material.POLISHED_DEEPSLATE);
            }
        }
        // four posts under the ring
        for (int i = 0; i < 4; i++) {
            double a = Math.PI / 4 + i * Math.PI / 2;
            // cos 45° × 13 rounds to 9, so the posts stand at (±9, ±9). That is a distance of
            // about 12.73, inside the ring band above them.
            int x = (int) Math.round(Math.cos(a) * ATRIUM_RING_R);
            int z = (int) Math.round(Math.sin(a) * ATRIUM_RING_R);
            for (int y = 20; y < ATRIUM_RING_Y; y++) {
                set(x, y, z, Material.POLISHED_BLACKSTONE_WALL, "[up=true]");
            }
        }
        // upright warp ring facing +X
        for (int dz = -8; dz <= 8; dz++) {
            for (int dy = -8; dy <= 8; dy++) {
                double r = Math.hypot(dz, dy);
                if (r <= 6.5 || r > 7.6) continue;
                // Lanterns light the first 12° of every 45° step around the ring.
                int deg = (int) Math.round(Math.toDegrees(Math.atan2(dy, dz)));
                set(97, (int) Math.floor(WARP_Y) + dy, dz,
                        Math.floorMod(deg, 45) < 12 ? Material.SEA_LANTERN
                                : Material.DEEPSLATE_TILES);
            }
        }
    }

    /** Ring helper: fill a flat annulus. */
    private void ring(int cx, int y, int cz, double r1, double r2, Material m) {
        // Scanning to ceil(r2) on each side covers every cell the outer radius can reach.
        int R = (int) Math.ceil(r2);
        for (int dx = -R; dx <= R; dx++) {
            for (int dz = -R; dz <= R; dz++) {
                double r = Math.hypot(dx, dz);
                // The ±0.01 margin keeps cells lying exactly on r1 or r2. An r1 of 0 fills a disc.
                if (r <= r2 + 0.01 && r >= r1 - 0.01) {
                    set(cx + dx, y, cz + dz, m);
                }
            }
        }
    }
}
