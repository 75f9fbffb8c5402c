package pl.vellero.wdcz.games;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;

/**
 * Zakon Eclipse — a blackstone temple theme with amethyst, crying obsidian and pearlescent light.
 */
final class SkyWarsEclipse extends SkyWarsTheme {

  private static final Material STONE = Material.POLISHED_BLACKSTONE;
  private static final Material BRICKS = Material.POLISHED_BLACKSTONE_BRICKS;
  private static final Material CHISELED = Material.CHISELED_POLISHED_BLACKSTONE;
  private static final Material RAW = Material.BLACKSTONE;
  private static final Material CALCITE = Material.CALCITE;
  private static final Material OBSIDIAN = Material.OBSIDIAN;
  private static final Material CRYING = Material.CRYING_OBSIDIAN;
  private static final Material GLOW = Material.PEARLESCENT_FROGLIGHT;
  private static final Material DISC = Material.BLACK_CONCRETE;
  private static final Material AMETHYST = Material.AMETHYST_BLOCK;
  private static final Material CLUSTER = Material.AMETHYST_CLUSTER;

  /** Angular reach of the sanctum wall, in degrees from its axis. */
  private static final double WING = 118.0;

  SkyWarsEclipse() { super("eclipse", "Zakon Eclipse"); }

  @Override Material plaza() { return DISC; }
  @Override Material ringLight() { return GLOW; }
  @Override Material path() { return Material.PURPLE_CONCRETE; }
  @Override Material centerFloor() { return STONE; }
  @Override Material holeLight() { return GLOW; }
  @Override Material stairs() { return Material.POLISHED_BLACKSTONE_BRICK_STAIRS; }
  @Override Material stairFill() { return BRICKS; }
  @Override Material landmarkBase(int seed, int lu, int lv) { return STONE; }

  @Override
  SkyWarsMap.Layout layout() { return SkyWarsMap.Layout.PHASES; }

  @Override
  Material rim(int seed, int lu, int lv) {
    return BridgeGorge.hash(seed + 5, lu, lv) > 0.86 ? CHISELED : CALCITE;
  }

  @Override
  Material ground(int seed, double u, double v, int lu, int lv) {
    double patch = BridgeGorge.noise(seed + 11, u / 4.5 + 50.0, v / 4.5 + 50.0);
    double h = BridgeGorge.hash(seed + 2, lu, lv);
    // Rare crying obsidian, calcite patches from noise, otherwise blackstone with some brick.
    if (h > 0.985) return CRYING;
    if (patch > 0.68) return h > 0.3 ? CALCITE : Material.SMOOTH_BASALT;
    // Runs only when patch is at most 0.68, so values between 0.60 and 0.68 form a mixed calcite
    // and blackstone fringe around each patch.
    if (patch > 0.60) return h > 0.5 ? CALCITE : RAW;
    return h > 0.93 ? Material.CRACKED_POLISHED_BLACKSTONE_BRICKS
        : h > 0.84 ? BRICKS : STONE;
  }

  @Override
  void dress(World w, int x, int y, int z, int seed, double u, double v, Material top) {
    // Buds only grow on the natural floor tops; brick, chiseled and crying tops get nothing.
    if (top != STONE && top != RAW && top != CALCITE && top != Material.SMOOTH_BASALT) return;
    if (BridgeGorge.noise(seed + 17, u / 3.5 + 80.0, v / 3.5 + 80.0) < 0.64) return;
    // Rounding u and v times 2 hashes on half-block cells.
    double h = BridgeGorge.hash(seed + 51, (int) Math.round(u * 2), (int) Math.round(v * 2));
    if (h > 0.86) cluster(w, x, y, z, Material.MEDIUM_AMETHYST_BUD, BlockFace.UP);
    else if (h > 0.70) cluster(w, x, y, z, Material.SMALL_AMETHYST_BUD, BlockFace.UP);
  }

  @Override
  int landmarkHeight(SkyWarsMap.Plan plan, double u, double v) {
    // The sanctum: a perimeter wall around an open center, with a tower band along its axis.
    double pu = u - -3.0; // sanctum center, relative to the island
    double rho = Math.hypot(pu, v);
    // Angle from the +u axis, folded by abs into 0..180 so both sides of the axis match. Angles
    // above WING (118) leave a 124-degree opening at the back.
    double phi = Math.toDegrees(Math.abs(Math.atan2(v, pu)));
    // The center stays empty even inside the tower band, because this check comes first.
    if (rho < 5.0) return 0; // open center
    int peak = SkyWarsMap.peak(plan.teamSize());
    int tower = Math.abs(v) <= 2.5 ? peak : peak - 2; // full height on the axis, lower beside it
    boolean sanctum = pu > 0.0 && Math.abs(v) <= 4.5;
    // Outside the ring (5 to 8.7 blocks) or in the back opening, only the band ahead of the center
    // (pu > 0, |v| ≤ 4.5) keeps its tower height.
    if (rho > 8.7 || phi > WING) return sanctum ? tower : 0;
    int wall = phi <= 45.0 ? 8 : 6; // the wall is taller toward the front
    // Where the band crosses the wall, the taller of the two wins, so neither lowers the other.
    return sanctum ? Math.max(wall, tower) : wall;
  }

  @Override
  void landmarkColumn(World w, int x, int y0, int z, int seed, int height,
                      SkyWarsMap.Plan plan, double u, double v, int lu, int lv) {
    // Brick columns with a calcite cap, a chiseled band below it and glowing windows inside.
    boolean inner = Math.hypot(u - -3.0, v) < 6.5;
    for (int k = 1; k <= height; k++) {
      // Cap and chiseled band take precedence, so a column of height 1 is only calcite. Windows at
      // k = 4 appear only when height is at least 6, and floorMod keeps the checkerboard intact at
      // negative coordinates.
      Material m = k == height ? CALCITE
          : k == height - 1 ? CHISELED
          : inner && k == 4 && Math.floorMod(lu + lv, 2) == 0 ? GLOW
          : BridgeGorge.hash(seed + 61, lu * 13 + k, lv) > 0.93 ? CRYING : BRICKS;
      BedWarsOrbita.set(w, x, y0 + k, z, m);
    }
  }

  @Override
  void landmarkExtras(World w, int ox, int oy, int oz, SkyWarsMap.Plan plan, SkyWarsMap.Island team) {
    int peak = SkyWarsMap.peak(plan.teamSize());
    int y0 = oy + team.y();
    // A dark disc with a glowing rim at the back of the island, above the peak.
    double back = plan.teamHalf() - 0.5;
    double cy = peak + 3;
    double radius = 3.4;
    // Half-block steps in v keep the rounded positions from skipping columns.
    for (double v = -radius; v <= radius; v += 0.5) {
      for (int dy = (int) -Math.ceil(radius); dy <= Math.ceil(radius); dy++) {
        double r = Math.hypot(v, dy);
        if (r > radius) continue;
        int[] c = at(ox, oz, plan, team, back, v);
        int y = y0 + (int) cy + dy;
        // A radius of 3.4 with a 2.4 core leaves a glowing rim about one block wide.
        if (r <= 2.4) BedWarsOrbita.set(w, c[0], y, c[1], DISC);
        else air(w, c[0], y, c[1], GLOW);
      }
    }
    // Two pillars flanking the sanctum, topped with end rods.
    for (int side : new int[]{-1, 1}) {
      // At 114 degrees and 7.1 blocks from the same center (-3), both pillars fall inside the wall
      // ring (5 to 8.7) and within WING.
      double phi = Math.toRadians(114.0) * side;
      double rho = 7.1;
      int[] c = at(ox, oz, plan, team, -3.0 + rho * Math.cos(phi), rho * Math.sin(phi));
      int to = y0 + 11;
      for (int y = y0 + 1; y <= to; y++) {
        // Bricks rise to y0 + 6, then obsidian, with crying obsidian one block below the top at y0
        // + 10. The end rod goes at y0 + 12.
        BedWarsOrbita.set(w, c[0], y, c[1],
            y == to - 1 ? CRYING : y <= y0 + 6 ? BRICKS : OBSIDIAN);
      }
      BedWarsOrbita.set(w, c[0], to + 1, c[1], Material.END_ROD);
    }
  }

  @Override
  Material under(int seed, int lu, int lv, int k, int depth, int total, boolean rim, boolean speckled) {
    if (rim) {
      return k == depth && BridgeGorge.hash(seed + 7, lu, lv) > 0.6 ? CRYING : BRICKS;
    }
    // The lowest block is amethyst only where the underside reaches below the rim depth.
    if (k == total) return total > depth ? AMETHYST : RAW;
    return speckled && k > depth && BridgeGorge.hash(seed + 29, lu * 7 + k, lv) > 0.75
        ? Material.SMOOTH_BASALT : RAW;
  }

  @Override
  void tip(World w, int x, int y, int z, int seed, int lu, int lv) {
    if (BridgeGorge.hash(seed + 71, lu, lv) > 0.5) {
      cluster(w, x, y, z, CLUSTER, BlockFace.DOWN);
    }
  }

  @Override
  void hanging(World w, int x, int y, int z) {
    BedWarsOrbita.set(w, x, y, z, Material.IRON_CHAIN);
    lantern(w, x, y - 1, z, Material.SOUL_LANTERN, true);
  }

  @Override
  void fittings(World w, int ox, int oy, int oz, SkyWarsMap.Plan plan,
                SkyWarsMap.Ring ring, SkyWarsMap.Island is) {
    int y0 = oy + is.y();
    double radius = ring.radius();
    double halfW = ring.half() + 0.45;
    double arc = SkyWarsMap.segmentHalfArc(plan, radius);
    // A canopy on four obsidian corner posts, with a soul lantern hanging in the middle.
    for (double du = -2.0; du <= 2.0; du += 0.5) {
      for (double dv = -2.0; dv <= 2.0; dv += 0.5) {
        int[] c = SkyWarsMap.onArc(is, radius, du, dv);
        int x = ox + c[0];
        int z = oz + c[1];
        boolean edge = Math.abs(du) == 2.0 || Math.abs(dv) == 2.0;
        // Posts only at the four corners. They are 4 high, so the roof at y0 + 5 rests on them.
        if (Math.abs(du) == 2.0 && Math.abs(dv) == 2.0) {
          for (int k = 1; k <= 4; k++) {
            BedWarsOrbita.set(w, x, y0 + k, z, k == 3 ? CRYING : OBSIDIAN);
          }
        }
        // Roof: calcite border around a brick center.
        BedWarsOrbita.set(w, x, y0 + 5, z, edge ? CALCITE : BRICKS);
      }
    }
    int[] mid = SkyWarsMap.onArc(is, radius, 0.0, 0.0);
    // One block under the roof at y0 + 5.
    lantern(w, ox + mid[0], y0 + 4, oz + mid[1], Material.SOUL_LANTERN, true);
    // Short segments get only the canopy.
    if (arc < 12.0) return;
    for (int sign : new int[]{-1, 1}) {
      int[] c = SkyWarsMap.onArc(is, radius, -halfW / 2.0, sign * arc * 0.3);
      rock(w, ox + c[0], y0, oz + c[1]);
      c = SkyWarsMap.onArc(is, radius, halfW - 2.0, sign * arc * 0.42);
      post(w, ox + c[0], y0 + 1, oz + c[1], 3);
      // The cromlech only fits on long segments.
      if (arc >= 20.0) {
        c = SkyWarsMap.onArc(is, radius, 2.0, sign * arc * 0.56);
        feature(w, ox + c[0], y0, oz + c[1]);
      }
      c = SkyWarsMap.onArc(is, radius, halfW / 2.0, sign * arc * 0.72);
      spike(w, ox + c[0], y0 + 1, oz + c[1], 3);
    }
  }

  @Override
  void post(World w, int x, int y, int z, int h) {
    // h only picks the variant: 3 or more gives 5 blocks with an end rod, less gives 3 blocks with
    // a cluster.
    int tall = h >= 3 ? 5 : 3;
    for (int k = 0; k < tall; k++) {
      BedWarsOrbita.set(w, x, y + k, z, k == tall - 2 && h >= 3 ? CRYING : OBSIDIAN);
    }
    if (h >= 3) {
      BedWarsOrbita.set(w, x, y + tall, z, Material.END_ROD);
    } else {
      cluster(w, x, y + tall, z, CLUSTER, BlockFace.UP);
    }
  }

  @Override
  void rock(World w, int x, int y0, int z) {
    // A 3x3 rubble pile of mixed heights, some tops in calcite, with small amethyst buds.
    Material[] rock = {RAW, Material.BASALT, Material.SMOOTH_BASALT};
    for (int dx = -1; dx <= 1; dx++) {
      for (int dz = -1; dz <= 1; dz++) {
        // The fixed seed and world coordinates make each pile depend only on its position, not on
        // the map seed.
        double h = BridgeGorge.hash(4510, x + dx, z + dz);
        // For h below 1, corners are 0 or 1 high and edges 1 or 2, so some corners stay empty.
        int height = dx == 0 && dz == 0 ? 3
            : dx != 0 && dz != 0 ? (int) (h * 1.6) : 1 + (int) (h * 2.0);
        for (int k = 1; k <= height; k++) {
          BedWarsOrbita.set(w, x + dx, y0 + k, z + dz,
              k == height && h > 0.75 ? CALCITE
                  : rock[Math.floorMod(x + dx + 3 * (z + dz) + k, rock.length)]);
        }
        // On an empty corner the bud sits directly at y0 + 1.
        if (h > 0.55) cluster(w, x + dx, y0 + height + 1, z + dz,
            Material.SMALL_AMETHYST_BUD, BlockFace.UP);
      }
    }
  }

  @Override
  void spike(World w, int x, int y, int z, int h) {
    // An amethyst column with an end rod, a short crystal beside it and a stained-glass stub.
    for (int k = 0; k < h; k++) BedWarsOrbita.set(w, x, y + k, z, AMETHYST);
    BedWarsOrbita.set(w, x, y + h, z, Material.END_ROD);
    // The crystal and glass offsets use fixed world +x and -z, so they do not turn with the arc.
    BedWarsOrbita.set(w, x + 1, y, z, AMETHYST);
    cluster(w, x + 1, y + 1, z, CLUSTER, BlockFace.UP);
    BedWarsOrbita.set(w, x, y, z - 1, Material.PURPLE_STAINED_GLASS);
    BedWarsOrbita.set(w, x, y + 1, z - 1, Material.PURPLE_STAINED_GLASS);
    cluster(w, x, y + 2, z - 1, CLUSTER, BlockFace.UP);
  }

  @Override
  void feature(World w, int x, int y0, int z) {
    // A low cromlech: a 3x3 base with lanterns on the corners and a crystal in the middle.
    for (int dx = -1; dx <= 1; dx++) {
      for (int dz = -1; dz <= 1; dz++) {
        boolean corner = dx != 0 && dz != 0;
        BedWarsOrbita.set(w, x + dx, y0 + 1, z + dz, !corner && (dx != 0 || dz != 0)
            ? BRICKS : CHISELED);
        if (corner) lantern(w, x + dx, y0 + 2, z + dz, Material.SOUL_LANTERN, false);
      }
    }
    BedWarsOrbita.set(w, x, y0 + 2, z, CRYING);
    BedWarsOrbita.set(w, x, y0 + 3, z, AMETHYST);
    cluster(w, x, y0 + 4, z, CLUSTER, BlockFace.UP);
  }

  @Override
  void gate(World w, int ox, int y0, int oz, double a, double rho) {
    // Two crystal-capped pylons joined by a lintel, with a lantern hanging at the center.
    for (double l = -2.5; l <= 2.5; l += 0.5) {
      int[] c = polar(ox, oz, a, rho, l);
      // Pylons stand at l = ±2.
      boolean leg = Math.abs(Math.abs(l) - 2.0) < 0.01;
      if (leg) {
        for (int y = 1; y <= 5; y++) {
          BedWarsOrbita.set(w, c[0], y0 + y, c[1], y == 3 ? CRYING : OBSIDIAN);
        }
        cluster(w, c[0], y0 + 7, c[1], CLUSTER, BlockFace.UP);
      }
      BedWarsOrbita.set(w, c[0], y0 + 6, c[1], leg ? CHISELED : BRICKS);
    }
    int[] c = polar(ox, oz, a, rho, 0.0);
    // Sits directly under the lintel.
    lantern(w, c[0], y0 + 5, c[1], Material.SOUL_LANTERN, true);
  }

  @Override
  void marker(World w, int x, int y, int z) {
    BedWarsOrbita.set(w, x, y, z, Material.POLISHED_BLACKSTONE_WALL);
    lantern(w, x, y + 1, z, Material.SOUL_LANTERN, false);
  }

  @Override
  Material terrace(int x, int z, boolean top, boolean rim, boolean column, boolean light) {
    // The fixed seed 4610 and integer x, z stand in for both the noise and the lattice
    // coordinates.
    if (top) return rim ? rim(4610, x, z) : ground(4610, x, z, x, z);
    return !rim ? RAW : column ? OBSIDIAN : light ? GLOW : BRICKS;
  }

  @Override
  void spire(World w, int ox, int y0, int oz, int base) {
    // An obsidian shaft up to a dark sphere, ringed by glow and stained glass.
    int cy = y0 + 9;
    // The shaft ends at cy - 3, directly under the sphere's lowest block at cy - 2. If base + 1 is
    // above cy - 3, no shaft is placed.
    for (int y = base + 1; y <= cy - 3; y++) {
      BedWarsOrbita.set(w, ox, y, oz, y == base + 1 ? CHISELED : OBSIDIAN);
    }
    for (int dx = -3; dx <= 3; dx++) {
      for (int dy = -3; dy <= 3; dy++) {
        for (int dz = -3; dz <= 3; dz++) {
          if (Math.sqrt(dx * dx + dy * dy + dz * dz) <= 2.6) {
            BedWarsOrbita.set(w, ox + dx, cy + dy, oz + dz, DISC);
          }
        }
      }
    }
    for (int dx = -5; dx <= 5; dx++) {
      for (int dz = -5; dz <= 5; dz++) {
        double r = Math.hypot(dx, dz);
        // Sphere blocks reach at most 2.6 from the axis, so this ring (3.6 to 4.6) floats with a
        // one-block gap.
        if (r < 3.6 || r > 4.6) continue;
        BedWarsOrbita.set(w, ox + dx, cy, oz + dz,
            Math.floorMod(dx + dz, 2) == 0 ? GLOW : Material.PURPLE_STAINED_GLASS);
      }
    }
    // Rests on the sphere's top block at cy + 2.
    BedWarsOrbita.set(w, ox, cy + 3, oz, Material.END_ROD);
  }
}
