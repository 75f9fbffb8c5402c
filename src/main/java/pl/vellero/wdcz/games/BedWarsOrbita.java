/*
 * Raises the Orbita BedWars arena around an origin (ox, oy, oz) by writing blocks one at a time
 * with physics off, so each step overwrites whatever earlier steps placed. build makes an instance
 * with the default Look, whose materials are copied into fields, and raise then lays the four team
 * bases, the centre with its reactor and core, four diamond islands each paired with a floating
 * rock, the outer ring and, last, the barrier box. Positions come from BedWarsLayout.ORBITA: a
 * Frame turns a lane position a and a lateral position p into world offsets, and shape tests
 * decide which cells are filled. placeBeds runs separately and places or clears beds for a given
 * team count.
 */
package pl.vellero.wdcz.games;

import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.type.Bed;
import org.bukkit.block.data.type.Slab;

/**
 * ORBITA: four team bases around a central platform with a core station below it, four diamond
 * islands with floating rocks, an outer ring and a barrier shell.
 */
final class BedWarsOrbita {

    /**
     * Feeds ID below, so with 8 the ID reads bedwars-orbita:v8.
     */
    static final int VERSION = 8;
    static final String ID = "bedwars-orbita:v" + VERSION;
    static final String NAME = "Orbita";

    /** Visual theme of a look. */
    enum Scene { STATION, CORONA, SHARDS }

    /**
     * Palette of material roles; the constructor copies each into a field, with cabinet landing in
     * COPPER.
     */
    record Look(Scene scene, Material tile, Material brick, Material smooth, Material stripe,
                Material lamp, Material glass, Material stairs, Material bracket, Material post,
                Material slab, Material eave, Material chisel, Material cabinet, Material rim) {}

    /** Default palette: a deepslate station with cyan accents. */
    static final Look LOOK = new Look(Scene.STATION,
            Material.DEEPSLATE_TILES, Material.DEEPSLATE_BRICKS, Material.POLISHED_DEEPSLATE,
            Material.CYAN_CONCRETE, Material.SEA_LANTERN, Material.CYAN_STAINED_GLASS,
            Material.DEEPSLATE_BRICK_STAIRS, Material.POLISHED_DEEPSLATE_STAIRS, Material.POLISHED_DEEPSLATE_WALL,
            Material.POLISHED_DEEPSLATE_SLAB, Material.DEEPSLATE_TILE_SLAB, Material.CHISELED_DEEPSLATE,
            Material.WAXED_OXIDIZED_CUT_COPPER, Material.VERDANT_FROGLIGHT);

    /**
     * Frames, shape tests, radii and heights come from this layout; the ring radius of 133 and the
     * wall half-width of 90 are fixed in code below instead.
     */
    private static final BedWarsLayout L = BedWarsLayout.ORBITA;

    /**
     * Only floor reads the whole Look; every other step uses the copied fields.
     */
    private final Look look;

    /**
     * Per-build copies of the Look's materials; COPPER holds look.cabinet().
     */
    private final Material TILE, BRICK, SMOOTH, STRIPE, LAMP, GLASS, STAIRS, BRACKET,
            POST, SLAB, EAVE, CHISEL, COPPER, RIM;

    private BedWarsOrbita(Look look) {
        this.look = look;
        this.TILE = look.tile();
        this.BRICK = look.brick();
        this.SMOOTH = look.smooth();
        this.STRIPE = look.stripe();
        this.LAMP = look.lamp();
        this.GLASS = look.glass();
        this.STAIRS = look.stairs();
        this.BRACKET = look.bracket();
        this.POST = look.post();
        this.SLAB = look.slab();
        this.EAVE = look.eave();
        this.CHISEL = look.chisel();
        this.COPPER = look.cabinet();
        this.RIM = look.rim();
    }

    /**
     * Each call makes a fresh instance, so the palette fields stay fixed for that one build.
     */
    static void build(World w, int ox, int oy, int oz) { new BedWarsOrbita(LOOK).raise(w, ox, oy, oz); }

    /**
     * Bases come first and walls last: because set overwrites, the barrier faces replace any
     * earlier block that crosses them between oy - 14 and oy + 32.
     */
    private void raise(World w, int ox, int oy, int oz) {
        for (int side = 1; side <= 4; side++) base(w, ox, oy, oz, side);
        center(w, ox, oy, oz);
        // Treats the layout's first extra as the rock set; rocks.frame(k) gives the k-th rock's
        // placement, paired by index with diamond(k).
        BedWarsLayout.Extra rocks = L.extras.get(0);             // the floating rocks beside the islands
        for (int k = 0; k < 4; k++) {
            diamondIsland(w, ox, oy, oz, L.diamond(k));
            rock(w, ox, oy, oz, rocks, rocks.frame(k));
        }
        ring(w, ox, oy, oz);                                     // the outer light ring
        walls(w, ox, oy, oz);
    }

    // --- base ------------------------------------------------------------------------------

    private void base(World w, int ox, int oy, int oz, int side) {
        // f.x(a, p) and f.z(a, p) give offsets from the origin for this side; f.dx/f.dz and
        // f.px/f.pz supply the directions used for facings.
        BedWarsLayout.Frame f = L.base(side);
        Material team = ArenaBuilder.bwColor(side, "CONCRETE");
        Material glass = ArenaBuilder.bwColor(side, "STAINED_GLASS");
        BlockFace back = face(f.dx(), f.dz());                    // outward, toward the dock
        BlockFace front = face(-f.dx(), -f.dz());                 // toward the centre, toward the map
        // right points along +p and left along -p; face keeps only one axis, with x taking
        // priority.
        BlockFace right = face(f.px(), f.pz());
        BlockFace left = face(-f.px(), -f.pz());

        // Deck: patterned floor with a team-coloured edge.
        for (int a = -22; a <= 22; a++) {
            // Scans a 45 by 45 square and keeps only cells the layout counts as base, so nothing
            // beyond ±22 is placed even if inBase would accept it.
            for (int p = -22; p <= 22; p++) {
                if (!L.inBase(a, p)) continue;
                boolean edge = L.baseEdge(a, p);
                int x = ox + f.x(a, p), z = oz + f.z(a, p);
                // Edge cells are solid team colour; inner cells take the floor pattern, e.g. (6,
                // 12) is a lamp and (4, 5) brick.
                Material top = edge ? team : floor(a, p, team, look);
                set(w, x, oy, z, top);
                set(w, x, oy - 1, z, SMOOTH);
                // From a = 7 on, the floor is raised two blocks to deck height; the a = 7 row is
                // team colour on top, giving a coloured lip along the dais front.
                if (a >= 7) {                                     // raised dais carrying the hall and tower
                    set(w, x, oy + 1, z, edge ? team : SMOOTH);
                    set(w, x, oy + 2, z, a == 7 ? team : top);
                }
                // Rows 5 and 6 form the climb from oy to oy + 2: a stair at oy + 1, then a filler
                // with a second stair on it, both facing back so they ascend toward the dais.
                if (!edge && a == 5) stairs(w, x, oy + 1, z, back);            // two stairs up to the deck
                if (!edge && a == 6) { set(w, x, oy + 1, z, SMOOTH); stairs(w, x, oy + 2, z, back); }
            }
        }
        // All hall, post and pad heights are measured from this level.
        int deck = oy + 2;                                        // plateau top

        hall(w, ox, oz, deck, f, team, glass, front, back, left, right);
        // Posts stand on the a = 7 row at p = -12 and 12: chiselled foot, two post blocks and an
        // end rod at deck + 4.
        for (int p : new int[]{-12, 12}) {                        // forward posts topped with end rods
            int x = ox + f.x(7, p), z = oz + f.z(7, p);
            set(w, x, deck + 1, z, CHISEL);
            for (int y = deck + 2; y <= deck + 3; y++) set(w, x, y, z, POST);
            set(w, x, deck + 4, z, Material.END_ROD);
        }
        // Each pad swaps the deck block for team glass and puts a lamp in the block beneath it, so
        // the light shows through.
        for (int p : BedWarsLayout.SPAWN_P) {                     // lamp pads where the players stand
            set(w, ox + f.x(10, p), deck - 1, oz + f.z(10, p), LAMP);
            set(w, ox + f.x(10, p), deck, oz + f.z(10, p), glass);
        }
        // The tower is centred at a = 12, p = -8, beside the hall; its own heights are counted
        // from oy, with its deck also at oy + 2.
        tower(w, ox, oy, oz, f, glass, front, back, left, right);

        // Underside: each layer below the deck shrinks toward the middle.
        int depth = 15;
        for (int d = 1; d <= depth; d++) {
            // Layer d is the deck outline shrunk by s = 1 - d / 17: d = 1 gives s ≈ 0.94 and d =
            // 15 gives s ≈ 0.12, so the underside narrows over 15 layers down to oy - 16, with one
            // lamp hung at oy - 17.
            double s = 1.0 - (double) d / (depth + 2.0);
            for (int a = -22; a <= 22; a++) {
                for (int p = -22; p <= 22; p++) {
                    // Dividing by s pushes the test point outward, so only cells well inside the
                    // outline survive deep layers. Layer 2 gets lamps where a + p is a multiple of
                    // 3, layers 4, 8 and 12 are stripe, the rest tile.
                    if (!L.inBase(a / s, p / s)) continue;
                    set(w, ox + f.x(a, p), oy - 1 - d, oz + f.z(a, p),
                            d == 2 && Math.floorMod(a + p, 3) == 0 ? LAMP
                                    : d % 4 == 0 ? STRIPE : TILE);
                }
            }
        }
        set(w, ox + f.x(0, 0), oy - depth - 2, oz + f.z(0, 0), LAMP);

        // Dock: a lit catwalk reaching from the base out to the outer ring.
        for (int a = DOCK_FROM; a <= dockTo(); a++)
            for (int k = -1; k <= 1; k++)
                set(w, ox + f.x(a, k), oy - 8, oz + f.z(a, k),
                        k != 0 ? SMOOTH : a % 4 == 0 ? LAMP : STRIPE);
    }

    /** The deck pattern with the default look. */
    static Material floor(int a, int p, Material team) { return floor(a, p, team, LOOK); }

    /** The deck pattern: lamps on a 6-block grid, team chevrons, and a brick/tile weave. */
    static Material floor(int a, int p, Material team, Look look) {
        // Lamps go where both a and p are multiples of 6, negatives included since -6 % 6 is 0 in
        // Java. This test runs first, so (-12, 0), also on a chevron, is a lamp.
        if (a % 6 == 0 && p % 6 == 0) return look.lamp();
        if (chevron(a, p)) return team;
        // Tile lines run along every third a and every third p, with brick between: (3, 5) is
        // tile, (4, 5) brick.
        return (a % 3 != 0 && p % 3 != 0) ? look.brick() : look.tile();
    }

    /** Apex positions of the chevrons along the lane. */
    private static final int[] CHEVRONS = {-13, -3};
    private static final int CHEVRON_HALF = 4;   // |lateral| <= 4

    /** First lane position of the dock. */
    static final int DOCK_FROM = 25;

    /** Last lane position of the dock before it reaches the outer ring. */
    static int dockTo() {
        // Only side 1's frame is measured; the result serves as the dock end for every side.
        BedWarsLayout.Frame f = L.base(1);
        // Steps outward while the next lane position at p = 0 is still under 133 blocks from the
        // origin horizontally, so the three-wide dock at oy - 8 ends at the last position short of
        // the ring's centre line; if position 26 already reaches 133 the result is 25.
        int a = DOCK_FROM;
        while (Math.hypot(f.x(a + 1, 0), f.z(a + 1, 0)) < 133.0) a++;
        return a;
    }

    /**
     * A cell is on a chevron when lead = a - |p| equals an apex or apex + 1, giving a V two blocks
     * thick whose tip at p = 0 has the smallest a. With apex -3: (-3, 0), (-2, 1) and (1, 4)
     * match, (3, 4) does not. Cells with a >= 5 never match, leaving the stairs and dais plain.
     */
    static boolean chevron(int a, int p) {
        if (Math.abs(p) > CHEVRON_HALF || a >= 5) return false;
        int lead = a - Math.abs(p);
        for (int apex : CHEVRONS) if (lead == apex || lead == apex + 1) return true;
        return false;
    }

    // --- hall -------------------------------------------------------------------------------

    private static final int[] HALL_COLUMNS = {-2, 2, 6};   // pillar positions across the lane
    /**
     * Lane positions of the colonnade (11) and back wall (14); the hall's floor and roof span
     * between them.
     */
    private static final int HALL_FRONT = 11;
    private static final int HALL_BACK = 14;                 // front wall and back wall
    /**
     * Roof sits five above the deck; walls and columns fill deck + 1 to deck + 4.
     */
    private static final int HALL_ROOF = 5;

    /** The hall: a chiselled floor with an iron block, a back wall of glass and copper, a front colonnade
     *  with brackets, a beamed glass roof with eaves and end rods, chests and slab seats. */
    private void hall(World w, int ox, int oz, int deck, BedWarsLayout.Frame f, Material team,
                      Material glass, BlockFace front, BlockFace back, BlockFace left, BlockFace right) {

        // A 3 by 3 chiselled patch over a 12 to 14, p -1 to 1, with the iron block at (13, 0).
        for (int a = 12; a <= 14; a++)
            for (int p = -1; p <= 1; p++)
                set(w, ox + f.x(a, p), deck, oz + f.z(a, p), a == 13 && p == 0 ? Material.IRON_BLOCK : CHISEL);

        // Back wall across p -2 to 6 at a = 14, smooth at the three column positions and brick
        // between.
        for (int p = HALL_COLUMNS[0]; p <= HALL_COLUMNS[2]; p++) {
            int x = ox + f.x(HALL_BACK, p), z = oz + f.z(HALL_BACK, p);
            // Where the wall stands past the deck outline, a smooth block fills the floor and an
            // upside-down bracket beneath it faces front.
            if (!L.inBase(HALL_BACK, p)) { set(w, x, deck, z, SMOOTH); shaped(w, x, deck - 1, z, BRACKET, front, true); }
            boolean pillar = p == HALL_COLUMNS[0] || p == HALL_COLUMNS[1] || p == HALL_COLUMNS[2];
            for (int y = deck + 1; y <= deck + HALL_ROOF - 1; y++)
                set(w, x, y, z, pillar ? SMOOTH : BRICK);
        }
        // Runs after the wall loop and overwrites its middle rows: at deck + 2 and + 3, p -1 to 1
        // becomes team glass around a lamp and p 3 to 5 a copper panel.
        for (int y = deck + 2; y <= deck + 3; y++) {              // glass rear wall
            for (int p = -1; p <= 1; p++) set(w, ox + f.x(HALL_BACK, p), y, oz + f.z(HALL_BACK, p), p == 0 ? LAMP : glass);
            for (int p = 3; p <= 5; p++) set(w, ox + f.x(HALL_BACK, p), y, oz + f.z(HALL_BACK, p), COPPER); // copper panel
        }

        // Each column gets a chiselled foot, posts up to deck + 3, a smooth cap at deck + 4, and
        // three upside-down brackets at cap height on its two sides and its inward face, each
        // facing the column.
        for (int col : HALL_COLUMNS) {                            // front columns with brackets
            int x = ox + f.x(HALL_FRONT, col), z = oz + f.z(HALL_FRONT, col);
            set(w, x, deck + 1, z, CHISEL);
            int cap = deck + HALL_ROOF - 2;
            for (int y = deck + 2; y <= cap; y++) set(w, x, y, z, POST);
            set(w, x, deck + HALL_ROOF - 1, z, SMOOTH);
            shaped(w, ox + f.x(HALL_FRONT, col - 1), deck + HALL_ROOF - 1, oz + f.z(HALL_FRONT, col - 1), BRACKET, right, true);
            shaped(w, ox + f.x(HALL_FRONT, col + 1), deck + HALL_ROOF - 1, oz + f.z(HALL_FRONT, col + 1), BRACKET, left, true);
            shaped(w, ox + f.x(HALL_FRONT - 1, col), deck + HALL_ROOF - 1, oz + f.z(HALL_FRONT - 1, col), BRACKET, back, true);
        }
        // p = 0 and p = 4 lie midway between columns, closing the gap between the brackets of
        // neighbouring columns.
        for (int p : new int[]{0, 4})                             // team beams across the frontage
            set(w, ox + f.x(HALL_FRONT, p), deck + HALL_ROOF - 1, oz + f.z(HALL_FRONT, p), team);

        // Roof over a 10 to 15 by p -3 to 7: the outer one-block band is bottom-slab eaves;
        // inside, beams follow the wall and column lines, team coloured along the front, with
        // lamps at (13, 0) and (13, 4) and look glass elsewhere.
        int roof = deck + HALL_ROOF;
        for (int a = HALL_FRONT - 1; a <= HALL_BACK + 1; a++) {
            for (int p = HALL_COLUMNS[0] - 1; p <= HALL_COLUMNS[2] + 1; p++) {
                int x = ox + f.x(a, p), z = oz + f.z(a, p);
                if (a < HALL_FRONT || a > HALL_BACK || p < HALL_COLUMNS[0] || p > HALL_COLUMNS[2]) {
                    shaped(w, x, roof, z, EAVE, null, false);
                } else {
                    boolean beam = a == HALL_FRONT || a == HALL_BACK || p == HALL_COLUMNS[0]
                            || p == HALL_COLUMNS[1] || p == HALL_COLUMNS[2];
                    boolean lamp = a == HALL_FRONT + 2 && (p == 0 || p == 4);
                    set(w, x, roof, z, beam ? (a == HALL_FRONT ? team : STRIPE) : (lamp ? LAMP : GLASS));
                }
            }
        }
        // Points down from just under the (13, 0) roof lamp.
        directional(w, ox + f.x(HALL_FRONT + 2, 0), roof - 1, oz + f.z(HALL_FRONT + 2, 0),
                Material.END_ROD, BlockFace.DOWN);               // end rod hanging under the roof
        // Rods at the four corners of the column grid, one above the roof.
        for (int a : new int[]{HALL_FRONT, HALL_BACK})
            for (int p : new int[]{HALL_COLUMNS[0], HALL_COLUMNS[2]})
                set(w, ox + f.x(a, p), roof + 1, oz + f.z(a, p), Material.END_ROD);

        // On the middle column line: a lamp topped with team glass at a = 12 and a lightning rod
        // at a = 13.
        int mid = HALL_COLUMNS[1];
        set(w, ox + f.x(HALL_FRONT + 1, mid), roof + 1, oz + f.z(HALL_FRONT + 1, mid), LAMP);
        set(w, ox + f.x(HALL_FRONT + 1, mid), roof + 2, oz + f.z(HALL_FRONT + 1, mid), glass);
        set(w, ox + f.x(HALL_FRONT + 2, mid), roof + 1, oz + f.z(HALL_FRONT + 2, mid), Material.LIGHTNING_ROD);

        // Chests stand inside the hall at a = 13, facing front toward the colonnade.
        directional(w, ox + f.x(HALL_FRONT + 2, 2), deck + 1, oz + f.z(HALL_FRONT + 2, 2), Material.CHEST, front);
        directional(w, ox + f.x(HALL_FRONT + 2, 6), deck + 1, oz + f.z(HALL_FRONT + 2, 6), Material.ENDER_CHEST, front);

        // Bottom-half slabs at a = 12 serve as seats.
        for (int p = 3; p <= 5; p++)
            shaped(w, ox + f.x(HALL_FRONT + 1, p), deck + 1, oz + f.z(HALL_FRONT + 1, p), SLAB, null, false);
    }

    // --- tower ------------------------------------------------------------------------------

    private void tower(World w, int ox, int oy, int oz, BedWarsLayout.Frame f, Material glass,
                       BlockFace front, BlockFace back, BlockFace left, BlockFace right) {
        // Heights are fixed from oy rather than read from the layout: deck at oy + 2, platform at
        // oy + 10.
        int top = oy + 10;
        int deck = oy + 2;
        // Shaft over a 11 to 13, p -9 to -7, from oy + 3 to oy + 9 with a lamp core and a stripe
        // top ring. The middle of each face except da = -1 is team glass from oy + 4 to oy + 7
        // with brick above and below; corners and the da = -1 face stay smooth, giving the ladder
        // a solid block behind it.
        for (int y = deck + 1; y < top; y++) {                    // 3x3 shaft around a lamp core
            for (int da = -1; da <= 1; da++) {
                for (int dp = -1; dp <= 1; dp++) {
                    Material m;
                    if (da == 0 && dp == 0) m = LAMP;
                    else if (y == top - 1) m = STRIPE;
                    else if ((da == 0 || dp == 0) && da != -1) m = y < deck + 2 || y > top - 3 ? BRICK : glass;
                    else m = SMOOTH;
                    set(w, ox + f.x(12 + da, -8 + dp), y, oz + f.z(12 + da, -8 + dp), m);
                }
            }
        }
        // Bottom-half brackets one block off the back face (a = 14) and the -p face (p = -10),
        // each facing the shaft.
        for (int d = -1; d <= 1; d++) {                           // brackets at the foot of two faces
            shaped(w, ox + f.x(14, -8 + d), deck + 1, oz + f.z(14, -8 + d), BRACKET, front, false);
            shaped(w, ox + f.x(12 + d, -10), deck + 1, oz + f.z(12 + d, -10), BRACKET, right, false);
        }
        // 5 by 5 platform at top: stripe rim, lamp centre, and upside-down brackets under the rim
        // facing the shaft, corners taking the a-axis facing.
        for (int da = -2; da <= 2; da++) {                        // platform with a bracketed rim
            for (int dp = -2; dp <= 2; dp++) {
                if (da == -2 && dp == 0) continue;                // left open for the ladder
                boolean rim = Math.abs(da) == 2 || Math.abs(dp) == 2;
                int x = ox + f.x(12 + da, -8 + dp), z = oz + f.z(12 + da, -8 + dp);
                set(w, x, top, z, rim ? STRIPE : (da == 0 && dp == 0) ? LAMP : SMOOTH);
                if (rim) shaped(w, x, top - 1, z, BRACKET,
                        Math.abs(da) == 2 ? (da > 0 ? front : back) : (dp > 0 ? left : right), true);
            }
        }
        // The ladder at a = 10 runs from oy + 3 through the platform gap to oy + 10.
        int lx = ox + f.x(10, -8), lz = oz + f.z(10, -8);         // ladder on the front face
        for (int y = deck + 1; y <= top; y++) directional(w, lx, y, lz, Material.LADDER, front);
        // Roof at top + 3 on four corner posts two blocks tall: slab eaves round the rim, tile
        // inside with a lamp in the middle.
        for (int da = -2; da <= 2; da++) {                        // roof on corner posts
            for (int dp = -2; dp <= 2; dp++) {
                int x = ox + f.x(12 + da, -8 + dp), z = oz + f.z(12 + da, -8 + dp);
                boolean rim = Math.abs(da) == 2 || Math.abs(dp) == 2;
                if (Math.abs(da) == 2 && Math.abs(dp) == 2)
                    for (int y = top + 1; y <= top + 2; y++) set(w, x, y, z, POST);
                if (rim) shaped(w, x, top + 3, z, EAVE, null, false);
                else set(w, x, top + 3, z, (da == 0 && dp == 0) ? LAMP : TILE);
            }
        }
        // Mast over the shaft centre: team glass, five iron bars, then an end rod at top + 10.
        int mx = ox + f.x(12, -8), mz = oz + f.z(12, -8);
        set(w, mx, top + 4, mz, glass);
        for (int y = top + 5; y <= top + 9; y++) set(w, mx, y, mz, Material.IRON_BARS);
        set(w, mx, top + 10, mz, Material.END_ROD);
    }

    // --- centre -----------------------------------------------------------------------------

    private void center(World w, int ox, int oy, int oz) {
        // The central platform.
        int far = L.centerR;
        // Square scan filtered by inCenter; a cell is edge when any of its four neighbours is
        // outside, and edge cells closer than 9 to the middle are stripe, the rest smooth.
        for (int x = -far; x <= far; x++)
            for (int z = -far; z <= far; z++) {
                if (!L.inCenter(x, z)) continue;
                boolean edge = !L.inCenter(x + 1, z) || !L.inCenter(x - 1, z)
                        || !L.inCenter(x, z + 1) || !L.inCenter(x, z - 1);
                double r = Math.hypot(x, z);
                // Lamps fill the band 11 < r < 12 where the angle in radians times 8 rounds to a
                // multiple of 4, i.e. bands 1/8 radian wide every half radian; other inner cells
                // form a tile/brick checkerboard by x + z parity.
                boolean lamp = Math.abs(r - 11.5) < 0.5 && Math.floorMod(Math.round(Math.atan2(z, x) * 8), 4) == 0;
                set(w, ox + x, oy, oz + z,
                        edge ? (r < 9 ? STRIPE : SMOOTH)
                                : lamp ? LAMP : Math.floorMod(x + z, 2) == 0 ? TILE : BRICK);
                set(w, ox + x, oy - 1, oz + z, SMOOTH);
            }
        // Underside: each layer below the platform shrinks toward the middle.
        for (int d = 1; d <= 12; d++) {
            // Same shrinking underside as the bases, with s = 1 - d / 14 over 12 layers, down to
            // oy - 13.
            double s = 1.0 - d / 14.0;
            for (int x = -far; x <= far; x++)
                for (int z = -far; z <= far; z++) {
                    if (!L.inCenter(x / s, z / s)) continue;
                    set(w, ox + x, oy - 1 - d, oz + z,
                            d == 2 && Math.floorMod(x + z, 3) == 0 ? LAMP
                                    : d % 4 == 0 ? STRIPE : TILE);
                }
        }
        // The reactor column, rising from far below up to the core.
        int core = oy + L.coreY;
        // Column of radius 4.5 from oy - 48 up to one below oy + coreY, replacing any platform or
        // underside blocks it crosses. Its shell (r > 3.5) is look glass with a smooth band
        // wherever y - oy is a multiple of 5; inside are lamps, with pearlescent froglight in the
        // five cells within 1.2 of the axis.
        for (int y = oy - REACTOR_DEPTH; y < core; y++)
            for (int x = -5; x <= 5; x++)
                for (int z = -5; z <= 5; z++) {
                    double r = Math.hypot(x, z);
                    if (r > 4.5) continue;
                    set(w, ox + x, y, oz + z,
                            r > 3.5 ? (Math.floorMod(y - oy, 5) == 0 ? SMOOTH : GLASS)
                                    : r < 1.2 ? Material.PEARLESCENT_FROGLIGHT : LAMP);
                }
        // A smooth disc of radius 6 caps the column's bottom at oy - 49.
        for (int x = -6; x <= 6; x++)
            for (int z = -6; z <= 6; z++)
                if (Math.hypot(x, z) <= 6) set(w, ox + x, oy - REACTOR_DEPTH - 1, oz + z, SMOOTH);

        // The core platform and a stair from each side up to it.
        coreRing(w, ox, core, oz, STRIPE, LAMP, CHISEL, SMOOTH);
        // For each lane a three-wide stair runs coreY steps: step s sits at lane distance 6 + s
        // and height core - s, so step 0 is level with the core top and the last sits at oy + 1 on
        // the platform. Distance 6 is the first cell outside the core disc.
        for (int k = 0; k < 4; k++) {
            int[] in = BedWarsLayout.turn(-1, 0, k);              // each lane's inward way
            BlockFace toCore = face(in[0], in[1]);                // climb faces the core along that lane
            for (int step = 0; step < L.coreY; step++)
                for (int p = -1; p <= 1; p++) {
                    int[] c = BedWarsLayout.turn(CATWALK_FROM + step, p, k);
                    int x = ox + c[0], z = oz + c[1];
                    int y = core - step;
                    stairs(w, x, y, z, toCore);
                    // Only steps over the platform get filled beneath, from oy + 1 up to the
                    // stair; the others hang free.
                    if (L.inCenter(c[0], c[1]))               // over the platform, fill beneath the stair
                        for (int f = oy + 1; f < y; f++) set(w, x, f, z, SMOOTH);
                }
        }
    }

    /** First stair position along the lane, just outside the core platform. */
    static final int CATWALK_FROM = (int) Math.floor(5.5) + 1;

    /**
     * The core platform: a disc of radius 5.5 with a rim, a lamp ring and an emerald block in the middle,
     * resting on a layer of {@code under}. Y is the platform top.
     */
    static void coreRing(World w, int ox, int y, int oz, Material rim, Material lamp, Material fill, Material under) {
        // far = 6 bounds the scan.
        int far = (int) Math.ceil(5.5);
        for (int x = -far; x <= far; x++)
            for (int z = -far; z <= far; z++) {
                // Emerald at the centre, rim for r > 4.5, lamp for 2.65 < r < 3.75, fill
                // otherwise: (2, 0) is fill, (3, 0) lamp, (3, 3) at r ≈ 4.24 fill, (5, 0) rim, (4,
                // 4) at r ≈ 5.66 skipped.
                double r = Math.hypot(x, z);
                if (r > 5.5) continue;
                set(w, ox + x, y, oz + z,
                        (x == 0 && z == 0) ? Material.EMERALD_BLOCK
                                : r > 4.5 ? rim : Math.abs(r - 3.2) < 0.55 ? lamp : fill);
                set(w, ox + x, y - 1, oz + z, under);
            }
    }

    /**
     * The reactor starts this many blocks below oy; its cap sits one lower.
     */
    private static final int REACTOR_DEPTH = 48;

    /** A diamond island: a tiled platform with a diamond block in the middle and a tapering underside. */
    private void diamondIsland(World w, int ox, int oy, int oz, BedWarsLayout.Frame f) {
        // u and v are local coordinates in the island's frame; height and size come from the
        // layout.
        int top = oy + L.diamondY;
        int R = L.diamondR;
        for (int u = -R; u <= R; u++)
            for (int v = -R; v <= R; v++) {
                if (!L.inDiamond(u, v)) continue;
                boolean edge = !L.inDiamond(u + 1, v) || !L.inDiamond(u - 1, v)
                        || !L.inDiamond(u, v + 1) || !L.inDiamond(u, v - 1);
                set(w, ox + f.x(u, v), top, oz + f.z(u, v),
                        edge ? RIM : Math.floorMod(u + v, 2) == 0 ? TILE : BRICK);
                set(w, ox + f.x(u, v), top - 1, oz + f.z(u, v), SMOOTH);
            }
        // Overwrites the middle 3 by 3 with chiselled blocks around the diamond block.
        for (int u = -1; u <= 1; u++)
            for (int v = -1; v <= 1; v++)
                set(w, ox + f.x(u, v), top, oz + f.z(u, v),
                        (u == 0 && v == 0) ? Material.DIAMOND_BLOCK : CHISEL);
        int depth = 6;
        for (int d = 1; d <= depth; d++) {
            // Six underside layers with s = 1 - d / 8; layer 4 is stripe, the rest tile, and one
            // lamp goes at top - 8 under the frame centre.
            double s = 1.0 - (double) d / (depth + 2.0);
            for (int u = -R; u <= R; u++)
                for (int v = -R; v <= R; v++) {
                    if (!L.inDiamond(u / s, v / s)) continue;
                    set(w, ox + f.x(u, v), top - 1 - d, oz + f.z(u, v), d % 4 == 0 ? STRIPE : TILE);
                }
        }
        set(w, ox + f.cx(), top - depth - 2, oz + f.cz(), LAMP);
    }

    /** A floating rock with a lamp at its centre and another hanging beneath it. */
    private void rock(World w, int ox, int oy, int oz, BedWarsLayout.Extra rock, BedWarsLayout.Frame f) {
        // Height and radius come from the extra and the outline from rock.shape().
        int y0 = oy + rock.y();
        for (int u = -rock.r(); u <= rock.r(); u++)
            for (int v = -rock.r(); v <= rock.r(); v++) {
                if (!rock.shape().in(u, v)) continue;
                set(w, ox + f.x(u, v), y0, oz + f.z(u, v), (u == 0 && v == 0) ? LAMP : SMOOTH);
                set(w, ox + f.x(u, v), y0 - 1, oz + f.z(u, v), TILE);
                // Only the five cells within 1.2 of the centre get this third layer, so the rock
                // ends in a small keel at y0 - 2, just above the lamp at y0 - 3.
                if (Math.hypot(u, v) <= 1.2) set(w, ox + f.x(u, v), y0 - 2, oz + f.z(u, v), TILE);
            }
        set(w, ox + f.cx(), y0 - 3, oz + f.cz(), LAMP);
    }

    /** The outer ring: two layers thick at radius 133, with lamps set into the middle of the top layer. */
    private void ring(World w, int ox, int oy, int oz) {
        // Ring centred on the origin on layers oy - 9 and oy - 8, the second at dock level; far =
        // 135 bounds the scan.
        double c = 133.0;
        int far = (int) Math.ceil(c + 2);
        for (int y = -9; y <= -8; y++)
            for (int x = -far; x <= far; x++)
                for (int z = -far; z <= far; z++) {
                    double r = Math.hypot(x, z);
                    // Annulus from 131.5 to 134.5: within 0.6 of 133 is brick, the two flanks
                    // smooth.
                    if (r < c - 1.5 || r > c + 1.5) continue;
                    boolean edge = Math.abs(r - c) > 0.6;
                    // Lamps only on the top layer and only within 0.5 of the centre line.
                    boolean light = y == -8 && Math.abs(r - c) < 0.5 && ringLight(x, z);
                    set(w, ox + x, oy + y, oz + z, light ? LAMP : edge ? SMOOTH : BRICK);
                }
    }

    /** Whether a ring position gets a lamp, spaced evenly by angle around the ring. */
    static boolean ringLight(int x, int z) {
        // Angle times 133/3 is arc length at radius 133 in steps of 3 blocks; one step in five is
        // lit, about every 15 blocks. For negative angles the rounded value is negative, but
        // Java's % still gives 0 for multiples such as -5.
        return Math.round(Math.atan2(z, x) * 133.0 / 3.0) % 5 == 0;
    }

    // --- walls ------------------------------------------------------------------------------

    /** Invisible barrier box around the arena, closed by a barrier ceiling. */
    static void walls(World w, int ox, int oy, int oz) {
        // Square of half-width 90 around the origin from oy - 14 to oy + 32; each pass writes all
        // four faces, corners twice.
        int half = 90;
        int height = oy + 32;
        for (int y = oy - 14; y <= height; y++) {
            for (int i = -half; i <= half; i++) {
                set(w, ox + i, y, oz - half, Material.BARRIER);
                set(w, ox + i, y, oz + half, Material.BARRIER);
                set(w, ox - half, y, oz + i, Material.BARRIER);
                set(w, ox + half, y, oz + i, Material.BARRIER);
            }
        }
        // The ceiling covers the whole square at oy + 32, the walls' top row.
        for (int x = -half; x <= half; x++)
            for (int z = -half; z <= half; z++) set(w, ox + x, height, oz + z, Material.BARRIER);
    }

    // --- beds -------------------------------------------------------------------------------

    static void placeBeds(World w, int ox, int oy, int oz, int teams, BedWarsLayout layout) {
        // All four sides are visited; sides above teams only have beds cleared, e.g. teams = 2
        // clears sides 3 and 4.
        for (int side = 1; side <= 4; side++) {
            BedWarsLayout.Frame f = layout.base(side);
            // A bed's facing points from foot to head, here the same way as front in base.
            BlockFace toHead = face(-f.dx(), -f.dz());
            for (boolean head : new boolean[]{false, true}) {
                Block block = w.getBlockAt(layout.bedX(ox, side, head), oy + 1, layout.bedZ(oz, side, head));
                if (side > teams) {
                    // Only bed blocks become air; anything else at the spot stays.
                    if (Tag.BEDS.isTagged(block.getType())) block.setType(Material.AIR, false);
                    continue;
                }
                // Physics stays off because the foot is placed before its head exists, and a block
                // update would break a lone bed half.
                block.setType(ArenaBuilder.bwColor(side, "BED"), false);
                // Part and facing are set only when the placed type really carries bed data, then
                // written back.
                if (block.getBlockData() instanceof Bed bed) {
                    bed.setPart(head ? Bed.Part.HEAD : Bed.Part.FOOT);
                    bed.setFacing(toHead);
                    block.setBlockData(bed, false);
                }
            }
        }
    }

    // --- helpers ----------------------------------------------------------------------------

    static BlockFace face(int dx, int dz) {
        // The x sign wins over z: (1, 5) gives EAST, (0, -3) NORTH, and (0, 0) also NORTH.
        return dx > 0 ? BlockFace.EAST : dx < 0 ? BlockFace.WEST
                : dz > 0 ? BlockFace.SOUTH : BlockFace.NORTH;
    }

    static void set(World w, int x, int y, int z, Material m) {
        // applyPhysics false means neighbours get no update, so ladders, end rods and unsupported
        // parts stay as placed.
        w.getBlockAt(x, y, z).setType(m, false);
    }

    private void stairs(World w, int x, int y, int z, BlockFace up) {
        // Stairs keep their default bottom half; up is the side they climb toward.
        directional(w, x, y, z, STAIRS, up);
    }

    /** Places a block and sets its facing, {@link Bisected} half and {@link Slab} type where it has them. */
    static void shaped(World w, int x, int y, int z, Material m, BlockFace facing, boolean upper) {
        // Reads the data after setType, edits it and writes it back once. With upper true, stairs
        // become upside-down brackets and slabs sit in the top half; with false both sit at the
        // bottom. A null facing keeps the default.
        Block block = w.getBlockAt(x, y, z);
        block.setType(m, false);
        BlockData data = block.getBlockData();
        if (data instanceof Directional d && facing != null) d.setFacing(facing);
        if (data instanceof Bisected b)
            b.setHalf(upper ? Bisected.Half.TOP : Bisected.Half.BOTTOM);
        if (data instanceof Slab s)
            s.setType(upper ? Slab.Type.TOP
                    : Slab.Type.BOTTOM);
        block.setBlockData(data, false);
    }

    /**
     * Touches only facing; materials without one keep their default data.
     */
    static void directional(World w, int x, int y, int z, Material m, BlockFace facing) {
        Block block = w.getBlockAt(x, y, z);
        block.setType(m, false);
        if (block.getBlockData() instanceof Directional data) {
            data.setFacing(facing);
            block.setBlockData(data, false);
        }
    }
}
