package pl.vellero.wdcz.games;

import java.util.List;

import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;

/**
 * The hangar arena: deep-slate walls with a glass band and a lamp course, a glass roof on a steel
 * grid, an east door, two cargo galleries along the north and south walls, container cover on the
 * field and an airship hull at the west end. Registered in {@link KitArena}.
 */
final class HangarBuilder {

  private HangarBuilder() {
  }

  /**
   * Bump when the hangar's geometry changes.
   */
  static final int VERSION = 2;

  /* Interior faces — the hangar's frame. */
  static final int X1 = -70;
  /**
   * The interior faces span x -70..62 and z -46..46. The walls are placed on these faces, and the
   * floor fills the area strictly inside them.
   */
  static final int X2 = 62;
  static final int Z = 46;
  static final int H = 60;
  /**
   * Floor heights of the two gallery levels.
   */
  static final int[] GALLERIES = {10, 22};

  private static final Material STEEL = Material.LIGHT_GRAY_CONCRETE;
  private static final Material STEEL_D = Material.GRAY_CONCRETE;
  private static final Material HAZARD = Material.YELLOW_CONCRETE;
  private static final Material BLACK = Material.BLACK_CONCRETE;
  private static final Material STRIPE = Material.CYAN_CONCRETE;
  private static final Material SMOOTH = Material.POLISHED_DEEPSLATE;
  private static final Material TILE = Material.DEEPSLATE_TILES;
  private static final Material BRICK = Material.DEEPSLATE_BRICKS;
  private static final Material GLASS = Material.LIGHT_BLUE_STAINED_GLASS;
  private static final Material LAMP = Material.SEA_LANTERN;
  private static final Material IRON = Material.IRON_BLOCK;
  private static final Material HULL = Material.SMOOTH_QUARTZ;
  private static final Material CANOPY = Material.CYAN_STAINED_GLASS;
  /**
   * The field containers' colours.
   */
  private static final Material[] CONTAINERS = {Material.BLUE_CONCRETE, Material.RED_CONCRETE,
      Material.CYAN_CONCRETE, Material.PURPLE_CONCRETE, Material.YELLOW_CONCRETE, Material.GREEN_CONCRETE};

  /* The hangar's show: theme, colour, camera shots and particles. */
  static final KitArenaShow.Look LOOK = new KitArenaShow.Look("hangar", "rdzen", DuelsFx.Theme.RDZEN,
      TextColor.color(0x22D3EE),
      List.of(
          new KitArenaShow.Shot(new double[]{55, 20, -30}, new double[]{40, 18, -20}, new double[]{0, 2, 0}, 50),
          new KitArenaShow.Shot(new double[]{-30, 9, 12}, new double[]{-36, 11, 6}, new double[]{-60, 10, 0}, 35),
          new KitArenaShow.Shot(new double[]{0, 25, 26}, new double[]{0, 24, 24}, new double[]{0, 1.5, 0}, 50)),
      new KitArenaShow.Shot(new double[]{-6, 6, 10}, new double[]{-4, 7, 12}, new double[]{62, 24, 20}, 44),
      List.of(), null, new double[]{0, 60, 0}, Particle.END_ROD);

  /**
   * Kit 2's reference arena.
   */
  static final KitArena.Spec SPEC = new KitArena.Spec(2, HangarBuilder::build, HangarBuilder::field,
      HangarBuilder::crowdSpots, 1, "black", (ctx) -> new KitArenaShow(ctx, LOOK),
      71, 47, 2, 64, HangarBuilder::features);

  /**
   * The yard floor: a hazard ring around the centre, a cyan stripe down the spawn axis and a steel
   * checker everywhere else.
   */
  private static Material floor(int x, int z) {
    // The ring is the band of radius strictly between 11.0 and 12.4, about one block wide.
    double d = Math.hypot(x, z);
    if (d > 11.0 && d < 12.4) {
      return HAZARD;               // hazard ring around the centre
    }
    // The stripe starts beyond |x| 14, so it stays clear of the hazard ring, which ends at radius
    // 12.4.
    if (z == 0 && Math.abs(x) > 14) {
      return STRIPE;               // the spawn axis
    }
    // + binds tighter than &, so this is ((x>>2)+(z>>2)) & 1: a 4x4 checker. >> rounds negatives
    // down, so the cells stay 4 wide across zero.
    return ((x >> 2) + (z >> 2) & 1) != 0 ? STEEL : STEEL_D;
  }

  private static Material rim(int x, int z) {
    // + binds tighter than >>, so this reads (x+z)>>1: diagonal stripes two blocks wide.
    return ((x + z >> 1) & 1) != 0 ? HAZARD : BLACK;
  }

  private static Material apron(int x, int z) {
    // An 8x8 checker, using the same floor-shift as the yard.
    return ((x >> 3) + (z >> 3) & 1) != 0 ? SMOOTH : TILE;
  }

  /**
   * The wide field's features: coloured containers with iron ends, hazard-topped steel pieces 8
   * and 9, and brick walls with hazard/steel tops.
   */
  static void features(World w, int ox, int oy, int oz) {
    // i>>1 changes the container colour every two pieces, e.g. pieces 2 and 3 are red. Pieces 8
    // and 9 take steel instead.
    KitFields.wide(w, ox, oy, oz, (x, y, z, top, i, end) ->
        (i == 8 || i == 9) ? (top ? HAZARD : STEEL_D)
            : end ? IRON : CONTAINERS[(i >> 1) % CONTAINERS.length], (x, y, z, top, front) ->
        top && front ? HAZARD : (top ? STEEL : BRICK));
  }

  static void field(World w, int ox, int oy, int oz) {
    DuelsField f = DuelsField.WIDE;
    new KitCanvas(w, ox, oy, oz).floor(f, (x, z, e) -> floor(x, z), (x, z, e) -> rim(x, z), null,
        (x, z, e) -> apron(x, z), -f.rx() - 3, f.rx() + 3, -f.rz() - 3, f.rz() + 3, f.rx() * 1.08 + 1, f.rz() * 1.08 + 1);
    features(w, ox, oy, oz);
    KitFields.lights(w, ox, oy, oz, DuelsField.WIDE);
  }

  /**
   * Wall material: a steel column every 8 blocks, a glass band at 30-38, a lamp course at 20 and
   * alternating deep-slate courses every 8 rows.
   */
  private static Material wall(int u, int y) {
    // The column test comes first, so columns run straight through the glass band and the lamp
    // course. It also matches negative multiples such as -64.
    if (u % 8 == 0) {
      return STEEL_D;
    }
    if (y >= 30 && y <= 38) {
      return GLASS;
    }
    if (y == 20) {
      return LAMP;
    }
    // >> binds before &, so the deep-slate course alternates every 8 rows.
    return ((y >> 3 & 1) != 0) ? SMOOTH : TILE;
  }

  static void build(World w, int ox, int oy, int oz) {
    DuelsField f = DuelsField.WIDE;
    f.enclose(w, ox, oy, oz);
    // Floored only inside the walls (X1+1..X2, -Z+1..Z-1). The two zeros pass no outer extents,
    // unlike field().
    new KitCanvas(w, ox, oy, oz).floor(f, (x, z, e) -> floor(x, z), (x, z, e) -> rim(x, z), null,
        (x, z, e) -> apron(x, z), X1 + 1, X2, -Z + 1, Z - 1, 0, 0);
    features(w, ox, oy, oz);
    KitFields.lights(w, ox, oy, oz, DuelsField.WIDE);
    // The canvas sits one block higher, so a wall y of -1 is at the floor's own level.
    KitCanvas c = new KitCanvas(w, ox, oy + 1, oz);
    /* north/south walls, with a steel column every 8 blocks */
    for (int x = X1; x <= X2; x++) {
      for (int y = -1; y <= H; y++) {
        c.set(x, y, -Z, wall(x, y));
        c.set(x, y, Z, wall(x, y));
      }
    }
    /* west wall */
    for (int z = -Z; z <= Z; z++) {
      for (int y = -1; y <= H; y++) {
        c.set(X1, y, z, wall(z, y));
      }
    }
    /* east side: the hangar door — a steel lintel under a lamp course, framed by hazard-striped posts */
    for (int z = -Z; z <= Z; z++) {
      // Only the top seven rows (H-6..H) of the east face are filled; everything below is the open
      // door except the posts.
      for (int y = H - 6; y <= H; y++) {
        c.set(X2, y, z, y == H - 6 ? LAMP : STEEL_D);
      }
    }
    // Three-block posts at each edge of the door.
    for (int z : new int[]{-Z, -Z + 1, -Z + 2, Z - 2, Z - 1, Z}) {
      for (int y = -1; y < H - 6; y++) {
        // Java's % keeps the sign, so y = -1 gives -1 and only rows 0, 8, 16 and so on take
        // hazard.
        c.set(X2, y, z, (y % 8 == 0) ? HAZARD : STEEL_D);
      }
    }
    /* hangar roof: glass panes over a steel grid every 8 blocks */
    for (int x = X1; x <= X2; x++) {
      for (int z = -Z; z <= Z; z++) {
        // The roof sits at H+1, directly above the last wall row.
        c.set(x, H + 1, z, (x % 8 == 0 || z % 8 == 0) ? STEEL_D : GLASS);
      }
    }
    /* both cargo galleries on the north and south walls: a 5-deep floor, a glass rail above, lamps below */
    for (int idx = 0; idx < GALLERIES.length; idx++) {
      int by = GALLERIES[idx];
      for (int sd : new int[]{-1, 1}) {
        // Each gallery runs x -38..38 on both walls, the same span crowdSpots() seats along.
        for (int x = -38; x <= 38; x++) {
          for (int k = 1; k <= 5; k++) {
            // The gallery floor covers z ±(Z-1) to ±(Z-5) in a brick/smooth checker.
            c.set(x, by, sd * (Z - k), ((x + k) & 1) != 0 ? BRICK : SMOOTH);
          }
          // The rail and the lamps both sit on the gallery's inner edge, at Z-5.
          c.set(x, by + 1, sd * (Z - 5), GLASS);
          c.set(x, by - 1, sd * (Z - 5), LAMP);
        }
      }
    }
    /* the airship at the west end: an ellipsoid shell of quartz hull, a cyan canopy, a stripe and rear lamps */
    int cx = -60, cy = 9;
    for (int x = -9; x <= 9; x++) {
      for (int y = -5; y <= 5; y++) {
        for (int z = -7; z <= 7; z++) {
          double e = (x / 9.0) * (x / 9.0) + (y / 5.0) * (y / 5.0) + (z / 7.0) * (z / 7.0);
          double in = (x / 8.0) * (x / 8.0) + (y / 4.0) * (y / 4.0) + (z / 6.0) * (z / 6.0);
          // A point is kept when it lies inside the 9/5/7 ellipsoid but outside the 8/4/6 one.
          // This leaves a shell about one block thick with a hollow inside.
          if (e <= 1.0 && in > 1.0) {
            // Order sets priority: the upper front is canopy, the rear lamps come next, then the y
            // = 0 stripe, and everything else is hull.
            c.set(cx + x, cy + y, z, (x > 3 && y > 1) ? CANOPY : (x < -7 && Math.abs(y) <= 1) ? LAMP : y == 0 ? STRIPE : HULL);
          }
        }
      }
    }
    /* steel posts under the ship */
    for (int[] p : new int[][]{{-64, -4}, {-64, 4}, {-55, -4}, {-55, 4}}) {
      // The posts rise to y = 5 (cy - 4), just under the hull's lowest layer above them (cy - 3).
      for (int y = -1; y <= cy - 4; y++) {
        c.set(p[0], y, p[1], STEEL_D);
      }
    }
  }

  /**
   * Crowd seats on both cargo galleries: two ranks against each wall, thinned by a hash.
   */
  static List<Spot> crowdSpots() {
    KitCanvas.Seats s = new KitCanvas.Seats();
    for (int by : GALLERIES) {
      for (int sd : new int[]{-1, 1}) {
        for (int x = -38; x <= 38; x++) {
          // Ranks 2 and 3 stay inside the rail, which is at depth 5.
          for (int k : new int[]{2, 3}) {
            if (KitCanvas.hash(x * 7 + by + k, sd * 3) < 0.32) {
              s.add(x, by + 2, sd * (Z - k));
            }
          }
        }
      }
    }
    return s.list;
  }
}
