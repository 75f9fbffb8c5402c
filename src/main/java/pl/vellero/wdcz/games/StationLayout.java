package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.structure.StructureRotation;

/**
 * The training station, seen as a layout.
 *
 * <p>Each object of the station (the rooms and the consoles) has a place in the template and may
 * be moved and turned within the ship. This works out where everything stands, which cells each
 * object takes, what a moved object leaves behind, and whether a placement is allowed.
 */
final class StationLayout {

  static final String PLAY = "play";
  static final String RANGE_CONSOLE = "range_console";
  static final String SPARRING_CONSOLE = "sparring_console";
  static final String BRIDGE_CONSOLE = "bridge_console";
  static final String ARMORY = "armory";
  static final String RANGE = "range";
  static final String RING = "ring";
  static final String BRIDGE = "bridge";

  /** A 3D box of cells, inclusive on every face. */
  record Box(int x1, int y1, int z1, int x2, int y2, int z2) {
    static Box of(int[] a, int[] b) {
      return new Box(Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.min(a[2], b[2]),
          Math.max(a[0], b[0]), Math.max(a[1], b[1]), Math.max(a[2], b[2]));
    }

    boolean has(int x, int y, int z) {
      return x >= x1 && x <= x2 && y >= y1 && y <= y2 && z >= z1 && z <= z2;
    }

    boolean meets(Box o) {
      return x1 <= o.x2 && x2 >= o.x1 && y1 <= o.y2 && y2 >= o.y1 && z1 <= o.z2 && z2 >= o.z1;
    }

    boolean meets(StationZones.Box o) {
      return x1 <= o.x2() && x2 >= o.x1() && y1 <= o.y2() && y2 >= o.y1() && z1 <= o.z2() && z2 >= o.z1();
    }

    boolean inBounds() {
      return StationZones.inBounds(x1, y1, z1) && StationZones.inBounds(x2, y2, z2);
    }

    long volume() {
      // The cast comes before the multiplication so the volume of a large box does not overflow
      // int.
      return (long) (x2 - x1 + 1) * (y2 - y1 + 1) * (z2 - z1 + 1);
    }
  }

  /** A box of continuous space, inclusive on every face, used to tell which station a point is in. */
  record Region(double x1, double y1, double z1, double x2, double y2, double z2) {
    boolean has(double x, double y, double z) {
      return x >= x1 && x <= x2 && y >= y1 && y <= y2 && z >= z1 && z <= z2;
    }

    /** Whether two regions overlap in volume; sharing a face does not count. */
    boolean meets(Region o) {
      return x1 < o.x2 && x2 > o.x1 && y1 < o.y2 && y2 > o.y1 && z1 < o.z2 && z2 > o.z1;
    }

    /** Whether this overlaps the whole cells of a box, inclusive of their far corner. */
    boolean meets(StationZones.Box b) {
      // A cell at x spans x to x + 1 in space, so the far faces gain 1. A box with x 3..5 covers
      // 3.0 to 6.0, so a region starting at 5.5 meets it.
      return x1 < b.x2() + 1 && x2 > b.x1() && y1 < b.y2() + 1 && y2 > b.y1() && z1 < b.z2() + 1
          && z2 > b.z1();
    }
  }

  /** One line of text that stands in the station. */
  record Label(double x, double y, double z, String key, float scale) {}

  /** Where an object stands in the ship. The turn is quarter turns round the vertical. */
  record Placement(int x, int y, int z, int rot) {
    Placement {
      // Folding to 0..3 makes a placement with rot 4 or -4 equal the origin. Every origin()
      // comparison depends on this.
      rot = Math.floorMod(rot, 4);
    }
  }

  /** What there is to know about one object. */
  record Def(String id, boolean console, int ax, int ay, int az, String key,
      List<Box> zone, List<Box> clear, TrainingDeck.Zone station, Region home, Region away,
      List<Label> labels, Label door, Label moved, double[] top, List<double[]> points) {
    Placement origin() {
      return new Placement(ax, ay, az, 0);
    }
  }

  /**
   * DEFS must stay above IDS and TEMPLATE, because static fields are set from top to bottom. Its
   * insertion order is the fixed order that of(), cells(), protectedAt() and zoneAt() use to break
   * ties.
   */
  static final Map<String, Def> DEFS = defs();

  /** Every object, in a fixed order. */
  static final List<String> IDS = List.copyOf(DEFS.keySet());

  /** Which console belongs to each step. */
  static final Map<String, String> STEP_CONSOLES = Map.of(
      "play", PLAY, "range", RANGE_CONSOLE,
      "sparring", SPARRING_CONSOLE, "bridge", BRIDGE_CONSOLE);

  /** Fixture points, as x and z, that do not belong to any object. */
  private static final List<double[]> FIXED_POINTS = List.of(
      new double[] {0.5, 0.5}, new double[] {-4.9, -7.6}, new double[] {5.9, -7.6});

  private static Map<String, Def> defs() {
    // l and r are the z of the range and ring anchors. Values written with them follow the anchor;
    // literal numbers do not.
    int l = TrainingDeck.LINE_Z;
    int r = TrainingDeck.RING_Z;
    Map<String, Def> m = new LinkedHashMap<>();
    m.put(RANGE, new Def(RANGE, false, 0, 0, l, "range",
        List.of(new Box(-14, 0, -83, 14, 18, -17)),
        List.of(new Box(-10, 1, -80, 10, 3, l - 2),
            new Box(-9, 1, l, 9, 2, l + 2)),
        TrainingDeck.Zone.RANGE,
        new Region(-13, -6, -84, 13, 30, -17),
        null, List.of(),
        new Label(0.5, 4.3, -8.5, "tr_zone_range", 1.6F),
        new Label(0.5, 4.3, l + 4.5, "tr_zone_range", 1.6F),
        null, List.of()));
    m.put(BRIDGE, new Def(BRIDGE, false, 20, 0, 0, "bridge",
        List.of(new Box(17, -9, -17, 98, 25, 17)),
        List.of(new Box(23, -4, -14, 80, 17, 14),
            new Box(19, 1, -1, 22, 2, 1)),
        TrainingDeck.Zone.BRIDGE,
        new Region(17.5, -12, -18, 99, 32, 18),
        null, List.of(),
        new Label(8.5, 4.3, 0.5, "tr_zone_bridge", 1.6F),
        new Label(20.5, 5.6, 0.5, "tr_zone_bridge", 1.6F),
        null,
        List.of(new double[] {20.5, -4.2}, new double[] {30.5, 7.5}, new double[] {38.5, -7.5},
            new double[] {50.5, 0.5}, new double[] {75.5, 0.5})));
    m.put(RING, new Def(RING, false, 0, 0, r, "arena",
        List.of(new Box(-16, 0, 14, 16, 18, 41)),
        List.of(new Box(-6, 1, r - 6, 6, 3, r + 6),
            new Box(-2, 1, r - 12, 2, 3, r - 9)),
        TrainingDeck.Zone.SPARRING,
        new Region(-17, -6, 14.5, 17, 30, 42),
        null, List.of(),
        new Label(0.5, 4.3, 9.5, "tr_zone_sparring", 1.6F),
        new Label(0.5, 4.6, r - 11.5, "tr_zone_sparring", 1.6F),
        null, List.of(new double[] {0.5, r + 2.5}, new double[] {0.5, r + 9.2})));
    m.put(ARMORY, new Def(ARMORY, true, -25, 0, 0, "console",
        List.of(new Box(-27, 0, -2, -23, 3, 2)), List.of(),
        TrainingDeck.Zone.ARMORY,
        new Region(-36, -6, -14, -17.5, 30, 14),
        new Region(-30, -2, -5, -19, 7, 6),
        List.of(new Label(-24.5, 3.3, 0.5, "tr_console_kit", 1.1F)),
        new Label(-7.5, 4.3, 0.5, "tr_zone_armory", 1.6F),
        null, null, List.of()));
    m.put(PLAY, console(PLAY, 6, -3, "tr_console_play"));
    m.put(RANGE_CONSOLE, console(RANGE_CONSOLE, 10, l + 1, "tr_console_range"));
    m.put(SPARRING_CONSOLE, console(SPARRING_CONSOLE, 4, r - 7, "tr_console_sparring"));
    m.put(BRIDGE_CONSOLE, console(BRIDGE_CONSOLE, 18, 2, "tr_console_bridge"));
    return Collections.unmodifiableMap(m);
  }

  private static Def console(String id, int x, int z, String label) {
    // A console's zone is the 3 by 4 by 3 cells around its anchor, 36 cells in all. It has no
    // station, so it has no region or clear space.
    return new Def(id, true, x, 0, z, "console",
        List.of(new Box(x - 1, 0, z - 1, x + 1, 3, z + 1)), List.of(), null, null, null,
        List.of(new Label(x + 0.5, 3.4, z + 0.5, label, 1.1F)), null, null,
        new double[] {x + 0.5, 2.5, z + 0.5}, List.of());
  }

  /** The default way of turning a block state a quarter round. */
  private static final UnaryOperator<String> TURN = StationLayout::turnState;

  /** The station as the template has it, with nothing moved. */
  static final StationLayout TEMPLATE = new StationLayout(Map.of(), TURN);

  /** Where an object stands, for the ones that are moved. */
  private final Map<String, Placement> moved;
  /** How a block state is turned a quarter round. */
  private final UnaryOperator<String> turn;

  /** One object's way between its template place and its place in the ship. */
  static final class Frame {
    final int ax;
    final int ay;
    final int az;
    final Placement to;

    Frame(int ax, int ay, int az, Placement to) {
      this.ax = ax;
      this.ay = ay;
      this.az = az;
      this.to = to;
    }

    /** A point of the template, in the ship. */
    double[] toShip(double x, double y, double z) {
      // Points turn about the centre of the anchor cell, so the centre of cell (ax, az) lands on
      // the centre of cell (to.x, to.z). For example, with the anchor at 0,0, target 10,0 and one
      // turn, the point 1.5,0.5 becomes 10.5,1.5, the centre of cell 10,1.
      double[] r = rot(to.rot(), x - (ax + 0.5), z - (az + 0.5));
      return new double[] {to.x() + 0.5 + r[0], y - ay + to.y(), to.z() + 0.5 + r[1]};
    }

    /** A point of the ship, in the template. */
    double[] fromShip(double x, double y, double z) {
      // Using 4 - rot undoes the turn. Because rot is always 0 to 3, this gives 1 to 4, and rot()
      // folds 4 back to 0.
      double[] r = rot(4 - to.rot(), x - (to.x() + 0.5), z - (to.z() + 0.5));
      return new double[] {ax + 0.5 + r[0], y - to.y() + ay, az + 0.5 + r[1]};
    }

    /** A cell of the template, in the ship. */
    int[] cellToShip(int x, int y, int z) {
      // Cells turn about the anchor cell's corner, so whole offsets stay whole. With the same
      // anchor and turn as above, cell 1,0 becomes cell 10,1, which matches the point form.
      int[] r = rotCell(to.rot(), x - ax, z - az);
      return new int[] {to.x() + r[0], y - ay + to.y(), to.z() + r[1]};
    }

    /** A cell of the ship, in the template. */
    int[] cellFromShip(int x, int y, int z) {
      int[] r = rotCell(4 - to.rot(), x - (to.x()), z - (to.z()));
      return new int[] {ax + r[0], y - to.y() + ay, az + r[1]};
    }

    /** What a facing read in the template faces in the ship. */
    float yaw(float yaw) {
      // Adding 90 per turn matches rot(): one turn takes +x (yaw -90) to +z (yaw 0).
      return yaw + 90 * to.rot();
    }

    /** What a facing in the ship faces in the template. */
    float yawBack(float yaw) {
      return yaw - 90 * to.rot();
    }

    /** A direction read in the template turned for the ship, horizontal, as x and z. */
    double[] dir(double vx, double vz) {
      return rot(to.rot(), vx, vz);
    }

    /** A direction in the ship turned for the template, horizontal, as x and z. */
    double[] dirBack(double vx, double vz) {
      return rot(4 - to.rot(), vx, vz);
    }

    /**
     * Box.of sorts the corners again because a turn can swap which corner is lower. For example, x
     * 0..2 turned twice becomes x -2..0.
     */
    Box box(Box b) {
      return Box.of(cellToShip(b.x1(), b.y1(), b.z1()), cellToShip(b.x2(), b.y2(), b.z2()));
    }

    Region region(Region r) {
      double[] a = toShip(r.x1(), r.y1(), r.z1());
      double[] c = toShip(r.x2(), r.y2(), r.z2());
      return new Region(Math.min(a[0], c[0]), Math.min(a[1], c[1]), Math.min(a[2], c[2]),
          Math.max(a[0], c[0]), Math.max(a[1], c[1]), Math.max(a[2], c[2]));
    }
  }

  /** Turns a horizontal vector by q quarter turns. */
  static double[] rot(int q, double x, double z) {
    return switch (Math.floorMod(q, 4)) {
      case 1 -> new double[] {-z, x};
      case 2 -> new double[] {-x, -z};
      case 3 -> new double[] {z, -x};
      default -> new double[] {x, z};
    };
  }

  static int[] rotCell(int q, int x, int z) {
    return switch (Math.floorMod(q, 4)) {
      case 1 -> new int[] {-z, x};
      case 2 -> new int[] {-x, -z};
      case 3 -> new int[] {z, -x};
      default -> new int[] {x, z};
    };
  }

  private final Map<String, Frame> frames = new HashMap<>();
  /** Every zone box in the ship, with its key and the object it belongs to. */
  private final List<Box> zoneBoxes = new ArrayList<>();
  /**
   * zoneBoxes, zoneKeys and zoneOwners are parallel. Index i in each describes the same box.
   */
  private final List<String> zoneKeys = new ArrayList<>();
  private final List<String> zoneOwners = new ArrayList<>();
  private final Map<String, List<Box>> clears = new HashMap<>();
  private final Map<String, Region> regions = new LinkedHashMap<>();

  // The cell maps, built on first use rather than up front.
  private Map<Long, String> owner;
  private Map<Long, String> state;
  private Map<Long, String> vacated;
  private static Map<Long, String> templateOwner;

  private StationLayout(Map<String, Placement> placements, UnaryOperator<String> turn) {
    Map<String, Placement> m = new LinkedHashMap<>();
    for (String id : IDS) {
      Placement p = placements.get(id);
      // Unknown ids and placements equal to the origin are left out, so moved holds only real
      // moves and isTemplate() stays correct.
      if (p != null && !p.equals(DEFS.get(id).origin())) m.put(id, p);
    }
    moved = Collections.unmodifiableMap(m);
    this.turn = turn;
    for (Def d : DEFS.values()) {
      Frame f = new Frame(d.ax(), d.ay(), d.az(), placement(d.id()));
      frames.put(d.id(), f);
      for (Box b : d.zone()) {
        zoneBoxes.add(f.box(b));
        zoneKeys.add(d.key());
        zoneOwners.add(d.id());
      }
      List<Box> c = new ArrayList<>();
      for (Box b : d.clear()) c.add(f.box(b));
      clears.put(d.id(), c);
      // Only stations get a region. A home station keeps its template region; a moved one uses its
      // away region if it has one, else its home region, turned into the ship.
      if (d.station() != null) regions.put(d.id(), regionOf(d, f, m.containsKey(d.id())));
    }
  }

  private static Region regionOf(Def d, Frame f, boolean moved) {
    return moved ? f.region(d.away() != null ? d.away() : d.home()) : d.home();
  }

  /**
   * The station laid out the way the placements say. Placements that fail the check against the
   * rest are dropped one at a time until all that are left fit.
   */
  static StationLayout of(Map<String, Placement> placements) {
    return of(placements, TURN);
  }

  /** Laid out with the given way of turning block states. */
  static StationLayout of(Map<String, Placement> placements, UnaryOperator<String> turn) {
    Map<String, Placement> left = new LinkedHashMap<>();
    for (String id : IDS) {
      Placement p = placements.get(id);
      if (p != null && !p.equals(DEFS.get(id).origin())) left.put(id, p);
    }
    boolean again = true;
    while (again) {
      again = false;
      StationLayout all = new StationLayout(left, turn);
      for (Map.Entry<String, Placement> e : left.entrySet()) {
        // With null edits, null images and no keep cells, only the bounds, fixed-zone, region and
        // overlap tests run. The object's own cells are skipped by id.
        if (all.check(e.getKey(), e.getValue(), null, null, List.of()) != null) {
          // Removing an entry and breaking at once avoids further iteration over the changed map.
          // The layout is rebuilt each pass because dropping one placement can change what the
          // others collide with. The first failing entry in IDS order is the one dropped.
          left.remove(e.getKey());
          again = true;
          break;
        }
      }
    }
    // The shared TEMPLATE is returned only with the default turn. A custom turn gets its own
    // instance so that later calls to with() keep that turn.
    return left.isEmpty() && turn == TURN ? TEMPLATE : new StationLayout(left, turn);
  }

  /** The same layout with one object placed, or put back when the placement is null or its origin. */
  StationLayout with(String id, Placement p) {
    Map<String, Placement> m = new LinkedHashMap<>(moved);
    if (p != null && !p.equals(DEFS.get(id).origin())) m.put(id, p);
    else m.remove(id);
    return new StationLayout(m, turn);
  }

  /** The same layout with everything back in its template place. */
  StationLayout reset() {
    return new StationLayout(Map.of(), turn);
  }

  /** Whether nothing is moved. */
  boolean isTemplate() {
    return moved.isEmpty();
  }

  boolean moved(String id) {
    return moved.containsKey(id);
  }

  /** The placements of the moved objects, in the fixed order of {@link #IDS}. */
  Map<String, Placement> placements() {
    return moved;
  }

  /** Where an object stands in the ship. */
  Placement placement(String id) {
    Placement p = moved.get(id);
    return p != null ? p : DEFS.get(id).origin();
  }

  Frame frame(String id) {
    return frames.get(id);
  }

  /** Where a point of an object reads in the ship. */
  double[] point(String id, double x, double y, double z) {
    return frames.get(id).toShip(x, y, z);
  }

  // ---------------------------------------------------------------- the cells of the layout

  /** Which object each template cell belongs to, read once. */
  static synchronized Map<Long, String> templateOwner() {
    if (templateOwner != null) return templateOwner;
    Map<Long, String> out = new HashMap<>();
    for (Map.Entry<String, TrainingDeck.Part> e : TrainingDeck.parts().entrySet())
      for (long k : e.getValue().cells().keySet()) out.put(k, e.getKey());
    return templateOwner = out;
  }

  /** The block state string of one op, air when there is none. */
  static String stateOf(TrainingDeck.Op op) {
    return op == null || DeckBuild.air(op.m()) ? "minecraft:air"
        : op.m().getKey() + (op.state() == null ? "" : op.state());
  }

  /** What the ship has in a cell of an object when the object is not there. */
  static String background(String id, long k) {
    TrainingDeck.Part part = TrainingDeck.parts().get(id);
    return part == null ? "minecraft:air" : stateOf(part.background().get(k));
  }

  private synchronized void cells() {
    // owner, state and vacated are built together, and owner being set marks all three as ready.
    // The method is synchronized, so callers see the complete maps.
    if (owner != null) return;
    Map<String, TrainingDeck.Part> parts = TrainingDeck.parts();
    Map<Long, String> own = new HashMap<>();
    Map<Long, String> st = new HashMap<>();
    Map<Long, String> vac = new HashMap<>();
    // Objects at home own their template cells; moved ones own their new cells and give their
    // turned states.
    for (Def d : DEFS.values()) {
      TrainingDeck.Part part = parts.get(d.id());
      if (part == null) continue;
      Placement p = moved.get(d.id());
      Frame f = frames.get(d.id());
      for (Map.Entry<Long, TrainingDeck.Op> e : part.cells().entrySet()) {
        long k = e.getKey();
        if (p == null) {
          // A home object does not take a cell that is already owned, while a moved object always
          // does. So moved objects win a cell over home ones whatever the DEFS order, and among
          // home objects the first in DEFS order wins.
          own.putIfAbsent(k, d.id());
          continue;
        }
        int[] c = f.cellToShip(StationEdits.x(k), StationEdits.y(k), StationEdits.z(k));
        long dk = StationEdits.key(c[0], c[1], c[2]);
        own.put(dk, d.id());
        // Only moved objects get states. The cells of a home object keep whatever the ship already
        // has.
        st.put(dk, turned(stateOf(e.getValue()), p.rot()));
      }
    }
    // Template cells a moved object left that nothing now stands on go back to the background.
    for (String id : moved.keySet()) {
      TrainingDeck.Part part = parts.get(id);
      if (part == null) continue;
      // A cell that any object now owns, home or moved, is not vacated, so the new owner's state
      // stands.
      for (long k : part.cells().keySet()) if (!own.containsKey(k)) vac.put(k, background(id, k));
    }
    owner = own;
    state = st;
    vacated = vac;
  }

  /** Cache of states turned with the default turn. */
  private static final Map<String, String> TURNED = new ConcurrentHashMap<>();

  /** A state turned a quarter round rot times. */
  private String turned(String s, int rot) {
    // The default turn is cached in the static map shared by every layout. A custom turn is
    // applied each time, since its results may differ.
    String out = s;
    for (int i = 0; i < rot; i++)
      out = turn == TURN ? TURNED.computeIfAbsent(out, StationLayout::turnState) : turn.apply(out);
    return out;
  }

  /** A block state turned a quarter round clockwise, or unchanged when it cannot be turned. */
  static String turnState(String state) {
    // The catch covers strings Bukkit cannot parse and runs where the Bukkit server or its classes
    // are not available. In both cases the state is returned unchanged.
    try {
      BlockData d = Bukkit.createBlockData(state);
      d.rotate(StructureRotation.CLOCKWISE_90);
      String out = d.getAsString();
      // Keep the original when the turned state does not read back as the same block.
      if (Bukkit.createBlockData(out).getMaterial() != d.getMaterial()) return state;
      return out;
    } catch (RuntimeException | LinkageError e) {
      return state;
    }
  }

  /** The object that stands in a cell of the ship, or null. */
  String ownerAt(int x, int y, int z) {
    cells();
    return owner.get(StationEdits.key(x, y, z));
  }

  /** The console that stands in this cell, or null. */
  String consoleAt(int x, int y, int z) {
    String o = ownerAt(x, y, z);
    return o != null && DEFS.get(o).console() ? o : null;
  }

  /** The state a moved object puts in a cell of the ship, or null. */
  String movedState(long k) {
    cells();
    return state.get(k);
  }

  /** What goes back into a cell a moved object no longer stands in, or null. */
  String vacatedState(long k) {
    cells();
    return vacated.get(k);
  }

  /** The cells an object stands on in the ship. */
  List<Long> cellsOf(String id) {
    cells();
    List<Long> out = new ArrayList<>();
    for (Map.Entry<Long, String> e : owner.entrySet()) if (e.getValue().equals(id)) out.add(e.getKey());
    return out;
  }

  /** The key of what protects a cell, or null when nothing does. */
  String protectedAt(int x, int y, int z) {
    // Spawn is tested first, then object zones in DEFS order, then the fixed zones. Where these
    // overlap, the first match wins.
    if (StationZones.spawn(x, y, z)) return "spawn";
    for (int i = 0; i < zoneBoxes.size(); i++) if (zoneBoxes.get(i).has(x, y, z)) return zoneKeys.get(i);
    for (StationZones.Box b : StationZones.FIXED) if (b.has(x, y, z)) return b.key();
    return null;
  }

  /** The station zone a point is in, or the hub. */
  TrainingDeck.Zone zoneAt(double x, double y, double z) {
    // has() is inclusive, so a point on a face shared by two regions goes to the earlier one in
    // DEFS order.
    for (Map.Entry<String, Region> e : regions.entrySet()) {
      if (e.getValue().has(x, y, z)) return DEFS.get(e.getKey()).station();
    }
    return TrainingDeck.Zone.HUB;
  }

  /** The object a cell belongs to: its owner, or else the object with the smallest zone holding it. */
  String pickAt(int x, int y, int z) {
    String o = ownerAt(x, y, z);
    if (o != null) return o;
    String best = null;
    long size = Long.MAX_VALUE;
    for (int i = 0; i < zoneBoxes.size(); i++) {
      Box b = zoneBoxes.get(i);
      // The strict less-than means that when two boxes have equal volume, the first one in DEFS
      // order is kept.
      if (b.has(x, y, z) && b.volume() < size) {
        size = b.volume();
        best = zoneOwners.get(i);
      }
    }
    return best;
  }

  /** The zone boxes of an object, in the ship. */
  List<Box> zonesOf(String id) {
    List<Box> out = new ArrayList<>();
    for (int i = 0; i < zoneBoxes.size(); i++) if (zoneOwners.get(i).equals(id)) out.add(zoneBoxes.get(i));
    return out;
  }

  /** The height below which is void, lowered for objects moved down. */
  double voidY() {
    // For example, an object with ay 0 moved to y -8 lowers the void to -18.
    double min = -10;
    for (Map.Entry<String, Placement> e : moved.entrySet())
      min = Math.min(min, e.getValue().y() - DEFS.get(e.getKey()).ay() - 10);
    return min;
  }

  // ---------------------------------------------------------------- what the ship looks like

  /** One line of text of the station and where it stands in the ship. */
  record Placed(double x, double y, double z, String key, float scale) {}

  List<Placed> labels() {
    List<Placed> out = new ArrayList<>();
    for (Def d : DEFS.values()) {
      // The door label stays fixed while the object is home; a moved object carries its moved label.
      boolean away = moved.containsKey(d.id());
      List<Label> list = new ArrayList<>(d.labels());
      // The door label is in ship coordinates and is placed as it is, without turning.
      if (!away && d.door() != null)
        out.add(new Placed(d.door().x(), d.door().y(), d.door().z(), d.door().key(), d.door().scale()));
      if (away && d.moved() != null) list.add(d.moved());
      for (Label l : list) {
        double[] s = point(d.id(), l.x(), l.y(), l.z());
        out.add(new Placed(s[0], s[1], s[2], l.key(), l.scale()));
      }
    }
    return out;
  }

  /** The top of a step's console in the ship, or null. */
  double[] stepTop(String step) {
    String id = STEP_CONSOLES.get(step);
    double[] t = id == null ? null : DEFS.get(id).top();
    return t == null ? null : point(id, t[0], t[1], t[2]);
  }

  /** The fixture points of the station in the ship, as x and z. */
  List<double[]> fixtures() {
    List<double[]> out = new ArrayList<>(FIXED_POINTS);
    for (Placed p : labels()) out.add(new double[] {p.x(), p.z()});
    for (Def d : DEFS.values()) {
      for (double[] p : d.points()) {
        // The y passed here does not affect the result, since turning only changes x and z and
        // only x and z are kept.
        double[] s = point(d.id(), p[0], 1.0, p[1]);
        out.add(new double[] {s[0], s[2]});
      }
      if (d.top() != null) {
        double[] s = point(d.id(), d.top()[0], d.top()[1], d.top()[2]);
        out.add(new double[] {s[0], s[2]});
      }
    }
    return out;
  }

  // ---------------------------------------------------------------- the ops

  List<TrainingDeck.Op> vacateOps() {
    cells();
    return ops(vacated);
  }

  List<TrainingDeck.Op> placeOps() {
    cells();
    return ops(state);
  }

  /** The template block of every cell a moved object stands on, air where there is none. */
  List<TrainingDeck.Op> revertOps() {
    cells();
    List<TrainingDeck.Op> out = new ArrayList<>(state.size());
    for (long k : state.keySet()) {
      int x = StationEdits.x(k), y = StationEdits.y(k), z = StationEdits.z(k);
      TrainingDeck.Op t = TrainingDeck.templateAt(x, y, z);
      out.add(t != null ? t : new TrainingDeck.Op(x, y, z, Material.AIR, null));
    }
    return out;
  }

  private static List<TrainingDeck.Op> ops(Map<Long, String> states) {
    List<TrainingDeck.Op> out = new ArrayList<>(states.size());
    for (Map.Entry<Long, String> e : states.entrySet()) {
      long k = e.getKey();
      TrainingDeck.Op op = StationEdits.op(StationEdits.x(k), StationEdits.y(k), StationEdits.z(k), e.getValue());
      if (op != null) out.add(op);
    }
    return out;
  }

  /** The cells on which this layout and the other may differ. */
  Set<Long> differences(StationLayout other) {
    cells();
    other.cells();
    Set<Long> out = new HashSet<>(state.keySet());
    out.addAll(vacated.keySet());
    out.addAll(other.state.keySet());
    out.addAll(other.vacated.keySet());
    // Also every template cell of an object moved in either layout.
    Map<String, TrainingDeck.Part> parts = TrainingDeck.parts();
    for (String id : IDS) {
      // vacated leaves out template cells that another object still owns. The template cells of
      // every object moved in either layout are added here so those cells are not missed.
      if (!moved.containsKey(id) && !other.moved.containsKey(id)) continue;
      out.addAll(parts.get(id).cells().keySet());
    }
    return out;
  }

  // ---------------------------------------------------------------- the checks

  record Refusal(String key, String other) {}

  /**
   * Whether an object may stand at a placement in this layout, and why not when it may not.
   *
   * @param edits  the edits of the ship, or null to skip the room checks
   * @param images cells the object must not cover, or null
   * @param keep   cells the object's zone, clear space and area must not cover
   * @return null when the placement is allowed
   */
  Refusal check(String id, Placement p, StationEdits edits, Set<Long> images, List<int[]> keep) {
    Def d = DEFS.get(id);
    if (d == null) return new Refusal("st_obj_none", null);
    // At its origin an object skips the bounds, fixed-zone and region tests, so its template place
    // is taken as it is.
    boolean home = p.equals(d.origin());
    Frame f = new Frame(d.ax(), d.ay(), d.az(), p);
    TrainingDeck.Part part = TrainingDeck.parts().get(id);
    // An object without a part has no cells to test. Only its boxes and region are checked.
    int n = part == null ? 0 : part.cells().size();
    long[] dest = new long[n];
    boolean[] above = new boolean[n];     // cells above the object's base level
    int i = 0;
    if (part != null) for (long k : part.cells().keySet()) {
      int[] c = f.cellToShip(StationEdits.x(k), StationEdits.y(k), StationEdits.z(k));
      if (!home && !StationZones.inBounds(c[0], c[1], c[2])) return new Refusal("st_obj_out", null);
      if (!home && StationZones.fixedAt(c[0], c[1], c[2]) != null) return new Refusal("st_obj_path", null);
      dest[i] = StationEdits.key(c[0], c[1], c[2]);
      above[i++] = StationEdits.y(k) > d.ay();
    }
    List<Box> clear = new ArrayList<>();
    for (Box b : d.clear()) clear.add(f.box(b));
    List<Box> zone = new ArrayList<>();
    for (Box b : d.zone()) zone.add(f.box(b));
    if (!home) {
      // The clear space must be in bounds and keep off spawn and the fixed zones.
      for (Box b : clear) {
        if (!b.inBounds()) return new Refusal("st_obj_out", null);
        if (b.meets(StationZones.SPAWN_BOX)) return new Refusal("st_obj_path", null);
        for (StationZones.Box fx : StationZones.FIXED)
          if (b.meets(fx)) return new Refusal("st_obj_path", null);
      }
      // A station's region must keep off spawn, the fixed zones and the other stations' regions.
      if (d.station() != null) {
        Region r = regionOf(d, f, true);
        if (r.meets(StationZones.SPAWN_BOX)) return new Refusal("st_obj_path", null);
        for (StationZones.Box fx : StationZones.FIXED) if (r.meets(fx)) return new Refusal("st_obj_path", null);
        for (Map.Entry<String, Region> e : regions.entrySet())
          if (!e.getKey().equals(id) && r.meets(e.getValue())) return new Refusal("st_obj_near", e.getKey());
      }
    }
    // owner includes this object's cells at its current place. Those cells are skipped by
    // comparing ids.
    cells();
    // The object's cells must not land on another object or inside its clear space.
    for (int j = 0; j < n; j++) {
      String o = owner.get(dest[j]);
      if (o != null && !o.equals(id)) return new Refusal("st_obj_overlap", o);
      int x = StationEdits.x(dest[j]), y = StationEdits.y(dest[j]), z = StationEdits.z(dest[j]);
      for (Map.Entry<String, List<Box>> e : clears.entrySet())
        if (!e.getKey().equals(id))
          for (Box b : e.getValue()) if (b.has(x, y, z)) return new Refusal("st_obj_overlap", e.getKey());
    }
    // The clear space must not meet another clear space or another object's cells.
    for (Box b : clear) {
      for (Map.Entry<String, List<Box>> e : clears.entrySet())
        if (!e.getKey().equals(id))
          for (Box ob : e.getValue()) if (b.meets(ob)) return new Refusal("st_obj_overlap", e.getKey());
      for (Map.Entry<Long, String> e : owner.entrySet()) {
        long k = e.getKey();
        if (!e.getValue().equals(id) && b.has(StationEdits.x(k), StationEdits.y(k), StationEdits.z(k)))
          return new Refusal("st_obj_overlap", e.getValue());
      }
    }
    Region area = d.station() != null && !home ? regionOf(d, f, true) : null;
    for (int[] c : keep) {
      for (Box b : zone) if (b.has(c[0], c[1], c[2])) return new Refusal("st_obj_keep", null);
      for (Box b : clear) if (b.has(c[0], c[1], c[2])) return new Refusal("st_obj_keep", null);
      // Keep entries are cells, so the region is tested at the cell centre in x and z.
      if (area != null && area.has(c[0] + 0.5, c[1], c[2] + 0.5))
        return new Refusal("st_obj_keep", null);
    }
    if (images != null) for (long k : images) {
      int x = StationEdits.x(k), y = StationEdits.y(k), z = StationEdits.z(k);
      for (Box b : zone) if (b.has(x, y, z)) return new Refusal("st_img_blocked", null);
      for (Box b : clear) if (b.has(x, y, z)) return new Refusal("st_img_blocked", null);
      for (int j = 0; j < n; j++) if (dest[j] == k) return new Refusal("st_img_blocked", null);
    }
    // The object's own blocks at its current place are taken out first, so a move onto part of its
    // old place is not refused. Cells on the base level may hold blocks. Every cell of every clear
    // box is read; the first clear box of the range alone has 21 by 3 by 54, which is 3402 cells.
    if (edits != null) {
      // Cells above the base must be free of anything but this object.
      for (int j = 0; j < n; j++) if (above[j]
          && !ShipTools.air(stateWithout(id, edits, dest[j])))
        return new Refusal("st_obj_room", null);
      // And the clear space must be air.
      for (Box b : clear) for (int x = b.x1(); x <= b.x2(); x++) for (int y = b.y1(); y <= b.y2(); y++)
        for (int z = b.z1(); z <= b.z2(); z++)
          if (!ShipTools.air(stateWithout(id, edits, StationEdits.key(x, y, z))))
            return new Refusal("st_obj_room", null);
    }
    return null;
  }

  /**
   * What a cell holds with the given object taken out. Another object's cell keeps that object's
   * state; otherwise the edit, the background of a moved or this object, or the template.
   */
  String stateWithout(String id, StationEdits edits, long k) {
    cells();
    String o = owner.get(k);
    int x = StationEdits.x(k), y = StationEdits.y(k), z = StationEdits.z(k);
    // Another object's cell shows that object's turned state if it is moved, or the template if it
    // is home.
    if (o != null && !o.equals(id)) {
      String s = state.get(k);
      return s != null ? s : StationEdits.template(x, y, z);
    }
    String e = edits.get(x, y, z);
    if (e != null) return e;
    String t = templateOwner().get(k);
    // A template cell of this object, or of a moved one, shows its background, since that object
    // is not standing there.
    if (t != null && (t.equals(id) || moved.containsKey(t))) return background(t, k);
    return StationEdits.template(x, y, z);
  }
}
