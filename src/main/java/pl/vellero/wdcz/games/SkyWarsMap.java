/*
 * Computes and builds a radial SkyWars map around an origin. plan() turns a team count and team
 * size into an immutable Plan: the field size, the radius of the team belt, the mid rings and an
 * island list (the centre island first, then for each team its island followed by one mid islet
 * per ring). build() writes blocks into a World, handing materials and decorations to the
 * SkyWarsTheme stored in the plan, and places the chests from chests() last. spawn(), chests(),
 * dropSpot() and cage() derive positions from the same Plan fields that build() used, all relative
 * to the map origin.
 */
package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;

/**
 * Geometria mapy SkyWars: pas wysp drużyn wokół środka, pasy wysepek midowych
 * i wyspa środkowa.
 */
final class SkyWarsMap {

    private SkyWarsMap() {}

    /**
     * Cap for field(); at 200 plus 6 per player it is reached at 16 players (200 + 96 = 296).
     */
    static final int MAX_FIELD = 296;
    /**
     * Target spacing in the RAYS layout: hr is first sized so that three gaps of this width fit,
     * then the real gap is recomputed from the rounded hr.
     */
    static final int GAP = 16;
    /**
     * Spacing left between neighbouring band segments along their centre line; segmentHalfArc
     * takes half of it off each end.
     */
    static final int SEGMENT_GAP = 6;
    /**
     * Heights of ARC mid rings in the RINGS layout, indexed by ring from the centre outward and
     * cycling past three rings.
     */
    private static final int[] MID_Y = {2, -1, 3};

    /**
     * Thickness left at each end of a CRESCENT: there the inner boundary reaches halfW -
     * CRESCENT_TIP.
     */
    static final double CRESCENT_TIP = 2.0;
    static final int CORONA_HALF = 5, CORONA_Y = 3;
    /**
     * RAY_MIN is a floor on the ray half-length, applied even when the span leaves less room than
     * three full gaps.
     */
    static final int RAY_Y = -1, RAY_MIN = 7;
    /**
     * Half-widths of a ray at its inner and outer ends; piece() interpolates linearly between them
     * across the ring.
     */
    static final double RAY_ROOT = 5.5, RAY_TIP = 1.5;
    /**
     * SPAWN_U is the radial offset of team spawns from the belt centre line; negative means toward
     * the map centre.
     */
    static final double EMBER_R = 3.0, SPAWN_U = -3.0;
    static final double FACE = 1.5;

    /**
     * In PHASES, team chests lie on an arc of radius APSE_R around the spawn, spread up to
     * APSE_SPREAD degrees to each side.
     */
    static final double APSE_R = 6.0, APSE_SPREAD = 75d;
    static final double HALL_FRONT = 1.5, HALL_BACK = 1.5;
    /**
     * Spacing between neighbouring team chests along the arc; it also sets holeReach and therefore
     * the team segment length.
     */
    static final int HOLE_STEP = 3;

    /**
     * TEAM islands carry team number k + 1, MID islets the number of the team whose spoke they
     * follow, and CENTER carries 0.
     */
    enum Kind { TEAM, MID, CENTER }

    /**
     * Taken from the theme; it selects how plan() builds rings, how center() is decorated and
     * where chests go.
     */
    enum Layout { RINGS, PHASES, RAYS }

    /**
     * ARC rings are built by band(); every other form goes to piece(), where CORONA falls to the
     * full-annulus default.
     */
    enum Form { ARC, CRESCENT, RAY, CORONA }

    /**
     * Coordinates are relative to the origin, r is half-width or radius and angle is the island
     * axis in radians. For TEAM islands x and z give the spawn point on radius ring + SPAWN_U, not
     * a point on the belt centre line.
     */
    record Island(Kind kind, int team, double x, double z, int y, int r, double angle) {}

    /**
     * Pierścień wysepek midowych o promieniu radius. half = połowa grubości ciała;
     * offset = przesunięcie kątowe wysepek w ułamkach sektora drużyny.
     */
    record Ring(double radius, int half, int y, Form form, double offset) {}

    /**
     * Chest tier, kept apart from Kind; build() uses it to decide whether to clear a longer
     * corridor and add a light.
     */
    enum Tier { TEAM, MID, CENTER }

    record Chest(int x, int y, int z, Tier tier, int team, BlockFace facing) {}

    /**
     * ring is the radius of the team belt centre line, gap is the radial gap between bands,
     * teamHalf is the belt half-width and teamArc is the full segment length along the arc.
     */
    record Plan(int players, int teamSize, int teams, int field, double ring, double gap, int teamHalf,
                double teamArc, List<Ring> rings, List<Island> islands, SkyWarsTheme theme) {
        Layout layout() { return theme.layout(); }
        /**
         * Filters on every call and keeps insertion order, so of(Kind.TEAM).get(k) is team k + 1;
         * spawn() relies on this.
         */
        List<Island> of(Kind kind) { return islands.stream().filter(i -> i.kind() == kind).toList(); }
        /**
         * plan() adds exactly one CENTER island, first in the list.
         */
        Island center() { return of(Kind.CENTER).get(0); }
    }

    /** Promień brzegu wyspy dla danego kąta. */
    @FunctionalInterface
    interface Shape {
        double edge(double angle);
    }

    /** Blok wierzchni w punkcie (u, v) odległym o d od środka, przy brzegu edge. */
    @FunctionalInterface
    interface Top {
        Material at(double u, double v, double d, double edge);
    }

    /**
     * Example: 8 players give 248, and plan() then puts the team belt at radius 104.
     */
    static int field(int players) {
        return Math.min(MAX_FIELD, 200 + 6 * players);
    }

    /**
     * plan() takes the belt half-width from theme.teamHalf, not from this method.
     */
    static int teamHalf(int teamSize) {
        return teamSize <= 1 ? 6 : 7;
    }

    /** Odległość skrajnej skrzyni drużyny od osi wyspy, wzdłuż łuku. */
    static double holeReach(int teamSize) {
        // The chests are spaced HOLE_STEP apart and centred on the axis, so the outermost one is
        // (count - 1) / 2 steps out; teamSize 1 gives 3 chests and a reach of 3.0.
        return HOLE_STEP * (teamChests(teamSize) - 1) / 2.0;
    }

    static double teamArc(int teamSize) {
        // Chest reach plus 7.5 on each side, rounded up per half; teamSize 1 gives 2 * ceil(10.5)
        // = 22, so band() gets a halfArc of 11.
        return 2 * Math.ceil(holeReach(teamSize) + 7.5);
    }

    static int peak(int teamSize) {
        return teamSize <= 1 ? 10 : teamSize <= 3 ? 11 : 12;
    }

    /**
     * Grows by one block per two players (integer division): 8 players give 16.
     */
    static int centerRadius(int players) {
        return 12 + players / 2;
    }

    /**
     * At least 3 whenever teamSize is 1 or more.
     */
    static int teamChests(int teamSize) {
        return 2 + teamSize;
    }

    static Plan plan(int teams, int teamSize) {
        return plan(teams, teamSize, SkyWarsTheme.AURORA);
    }

    /**
     * Works outward from the centre. It finds the centre radius rc, then the free span between the
     * centre edge and the inner edge of the team belt (ring - half). It splits that span into
     * equal gaps and ring bodies, then places one team island and one islet per ring on each
     * team's spoke.
     */
    static Plan plan(int teams, int teamSize, SkyWarsTheme theme) {
        int players = teams * teamSize;
        int field = field(players);
        // The belt centre line sits 20 blocks inside half the field edge.
        double ring = field / 2.0 - 20;

        int half = theme.teamHalf(teamSize);
        int rc = centerRadius(players);
        // Radial room for the mid rings and their gaps. Example with 8 solo players and a
        // half-width of 6: ring 104 and rc 16 give a span of 82.
        double span = ring - half - rc;
        List<Ring> rings = new ArrayList<>();
        double gap;

        if (theme.layout() == Layout.RAYS) {
            // Korona i promienie dzielą przestrzeń między środkiem a pasem drużyn trzema równymi odstępami.
            int hr = (int) Math.max(RAY_MIN, Math.floor((span - 2 * CORONA_HALF - 3 * GAP) / 2));
            // The actual gap shares out what is left evenly: (82 - 10 - 24) / 3 = 16.
            gap = (span - 2 * CORONA_HALF - 2 * hr) / 3;
            // The corona is centred one gap plus its own half-width beyond the centre edge.
            rings.add(new Ring(rc + gap + CORONA_HALF, CORONA_HALF, CORONA_Y, Form.CORONA, 0));
            // The ray ring ends one gap short of the belt: with rc 16 and gap 16 its radius is 70,
            // its outer edge 82, and 82 + 16 = 98 = ring - half.
            rings.add(new Ring(rc + 2 * gap + 2 * CORONA_HALF + hr, hr, RAY_Y, Form.RAY, 0));
        } else {
            // About one ring per 28 blocks of span after the first 16, and at least one; span 82
            // gives round(2.36) = 2.
            int mids = Math.max(1, (int) Math.round((span - 16) / 28));
            // Ring half-width assuming 16-block gaps, clamped to 4..8; span 82 with 2 rings gives
            // round(8.5) = 9, clamped to 8.
            int rm = (int) Math.max(4, Math.min(8, Math.round((span - 16 * (mids + 1)) / (2.0 * mids))));
            // The real gap spreads the leftover evenly: (82 - 32) / 3 ≈ 16.67.
            gap = (span - 2.0 * rm * mids) / (mids + 1);
            for (int i = 0; i < mids; i++) {
                // Ring i lies past i + 1 gaps and i full widths plus its own half: the radii are ≈
                // 40.67 and 73.33, and the outer edge 81.33 plus one gap is 98 = ring - half.
                double radius = rc + gap * (i + 1) + rm * (2 * i + 1);
                // Counts from the outermost ring inward, so in PHASES the outermost ring gets
                // PHASE_Y[0] and a half-sector shift, and shifts alternate inward.
                int out = mids - 1 - i;
                rings.add(theme.layout() == Layout.PHASES
                        ? new Ring(radius, rm, PHASE_Y[out % PHASE_Y.length], Form.CRESCENT,
                                out % 2 == 0 ? 0.5 : 0)
                        : new Ring(radius, rm, MID_Y[i % MID_Y.length], Form.ARC, 0));
            }
        }

        List<Island> islands = new ArrayList<>();
        // The centre island's angle is 0; body() rotates by that angle, so center() can compare
        // its local angles directly with team spoke angles.
        islands.add(new Island(Kind.CENTER, 0, 0, 0, 0, rc, 0));
        double sector = 2 * Math.PI / teams;
        for (int k = 0; k < teams; k++) {
            double a = spoke(k, teams);
            // The team island is centred on the spawn radius, three blocks inside the belt centre
            // line.
            double sr = ring + SkyWarsMap.SPAWN_U;
            islands.add(new Island(Kind.TEAM, k + 1, sr * Math.cos(a), sr * Math.sin(a), 0, half, a));
            for (Ring r : rings) {
                // Islets sit on the team's spoke, or halfway to the next spoke when the ring
                // offset is 0.5.
                double b = a + r.offset() * sector;
                islands.add(new Island(Kind.MID, k + 1, r.radius() * Math.cos(b), r.radius() * Math.sin(b),
                        r.y(), r.half(), b));
            }
        }
        return new Plan(players, teamSize, teams, field, ring, gap, half, teamArc(teamSize),
                List.copyOf(rings), List.copyOf(islands), theme);
    }

    /** Pas, do którego należy wysepka — po promieniu, który jej tworzył. */
    static Ring ringOf(Plan plan, Island is) {
        // Only MID islets are placed exactly at a ring radius, and build() calls this only for
        // them.
        double r = Math.hypot(is.x(), is.z());
        for (Ring ring : plan.rings())
            if (Math.abs(ring.radius() - r) < 0.01) return ring;
        throw new IllegalArgumentException("poza pasami: " + is);
    }

    /** Kąt drużyny k; drużyna 0 leży na -π/2. */
    static double spoke(int k, int teams) {
        // Team 0 points to -z, and angles grow by one sector per team: with 4 teams the spokes
        // point to -z, +x, +z and -x.
        return -Math.PI / 2 + k * 2 * Math.PI / teams;
    }

    /** Stawia pas drużyn, pasy midowe, środek i skrzynie. */
    static void build(World w, int ox, int oy, int oz, Plan plan) {
        SkyWarsTheme theme = plan.theme();

        // Team belt segments of length teamArc are centred on each spoke; the extra 0.5 makes
        // blocks at exactly teamHalf part of the belt.
        band(w, ox, oy, oz, plan, theme, plan.ring(), plan.teamHalf() + 0.5, 0, plan.teamArc() / 2.0, true);

        // Extras run only after the whole belt is in place.
        for (Island is : plan.of(Kind.TEAM)) theme.landmarkExtras(w, ox, oy, oz, plan, is);

        for (Ring r : plan.rings()) {
            if (r.form() == Form.ARC) band(w, ox, oy, oz, plan, theme, r.radius(), r.half() + 0.45, r.y(),
                    segmentHalfArc(plan, r.radius()), false);
            else piece(w, ox, oy, oz, plan, theme, r);
        }

        // Fittings are added after every ring is built; ringOf supplies each islet's ring.
        for (Island is : plan.of(Kind.MID)) theme.fittings(w, ox, oy, oz, plan, ringOf(plan, is), is);

        center(w, ox, oy, oz, plan.center(), plan, theme);

        // Chests go last, so later terrain cannot refill the space cleared around them.
        for (Chest c : chests(plan)) {
            int x = ox + c.x(), y = oy + c.y(), z = oz + c.z();
            // For the cardinal faces chosen by facing(), exactly one of fx and fz is ±1 and the
            // other is 0.
            int fx = c.facing().getModX(), fz = c.facing().getModZ();
            // Wolne miejsce nad skrzynią i przed nią.
            BedWarsOrbita.set(w, x, y + 1, z, Material.AIR);
            BedWarsOrbita.set(w, x + fx, y, z + fz, Material.AIR);
            BedWarsOrbita.set(w, x + fx, y + 1, z + fz, Material.AIR);
            // Team chests also get a two-high corridor up to three blocks deep in front.
            if (c.tier() == Tier.TEAM) {
                for (int k = 2; k <= 3; k++) {
                    BedWarsOrbita.set(w, x + k * fx, y, z + k * fz, Material.AIR);
                    BedWarsOrbita.set(w, x + k * fx, y + 1, z + k * fz, Material.AIR);
                }
                // Światło za skrzynią tylko tam, gdzie coś już stoi.
                if (w.getBlockAt(x - fx, y + 1, z - fz).getType() != Material.AIR)
                    BedWarsOrbita.set(w, x - fx, y + 1, z - fz, theme.holeLight());
            }
            BedWarsOrbita.directional(w, x, y, z, Material.CHEST, c.facing());
        }
    }

    /** Połowa długości łuku segmentu pasa: pół sektora minus przerwa. */
    static double segmentHalfArc(Plan plan, double radius) {
        // Example with 8 teams at radius 40.67: π / 8 · 40.67 ≈ 15.97, minus 3 gives ≈ 12.97.
        return Math.PI / plan.teams() * radius - SEGMENT_GAP / 2.0;
    }

    /** Skrzynie: drużynowe na wyspach drużyn, po jednej na wysepkę midową, i na środku. */
    static List<Chest> chests(Plan plan) {
        List<Chest> out = new ArrayList<>();
        int count = teamChests(plan.teamSize());
        for (Island is : plan.of(Kind.TEAM)) {
            for (int i = 0; i < count; i++) {
                double[] spot = teamChestSpot(plan, i, count);
                // u is measured from the belt centre line plan.ring(), not from the spawn radius
                // the island is centred on.
                int[] c = onArc(is, plan.ring(), spot[0], spot[1]);
                // PHASES: skrzynie zwrócone ku środkowi wyspy drużyny, pozostałe ku środkowi mapy.
                boolean apse = plan.layout() == Layout.PHASES;
                out.add(new Chest(c[0], is.y() + 1, c[1], Tier.TEAM, is.team(),
                        facing(c[0], c[1], apse ? is.x() : 0, apse ? is.z() : 0)));
            }
        }
        for (Island is : plan.of(Kind.MID)) {
            int x = (int) Math.floor(is.x() + 0.5);
            int z = (int) Math.floor(is.z() + 0.5);
            // The target is twice the islet position, which points outward, so mid chests face
            // away from the map centre.
            out.add(new Chest(x, is.y() + 1, z, Tier.MID, is.team(), facing(x, z, is.x() * 2, is.z() * 2)));
        }
        Island c = plan.center();
        int r = c.r();
        int p1 = terraceRadius(r);
        // At least 6 blocks beyond terraceRadius; r = 16 gives max(12.48, 9 + 6) = 15.
        double rho = Math.max(0.78 * r, p1 + 6);
        for (Island t : plan.of(Kind.TEAM)) {
            int x = (int) Math.floor(rho * Math.cos(t.angle()) + 0.5);
            int z = (int) Math.floor(rho * Math.sin(t.angle()) + 0.5);
            // y 1 is one above the centre surface at height 0; each of these chests faces its
            // team's island.
            out.add(new Chest(x, 1, z, Tier.CENTER, 0, facing(x, z, t.x(), t.z())));
        }
        // Cztery skrzynie na przekątnych, w głębi środka.
        double inner = switch (plan.layout()) {
            // RINGS puts them on the lower terrace top (layers 1..4): with r = 16, inner 7 lands
            // at (5, 5). PHASES puts them on the flat crater floor, RAYS inside the court wall.
            case RINGS -> p1 - 2;
            case PHASES -> craterFloor(r) - 2;
            case RAYS -> p1 - 3.5;
        };
        int y = switch (plan.layout()) {
            case RINGS -> 5;
            case PHASES -> 1 - craterDepth(r);
            case RAYS -> 1;
        };
        for (int q = 0; q < 4; q++) {
            double a = Math.PI / 4 + q * Math.PI / 2;
            int x = (int) Math.round(inner * Math.cos(a));
            int z = (int) Math.round(inner * Math.sin(a));
            out.add(new Chest(x, y, z, Tier.CENTER, 0, facing(x, z, 0, 0)));
        }
        return out;
    }

    /** Położenie i-tej skrzyni drużyny jako (u, v): u w poprzek pasa, v wzdłuż łuku. */
    static double[] teamChestSpot(Plan plan, int i, int count) {
        // Offsets are centred on the axis: with 3 chests they are -3, 0 and 3.
        double along = (i - (count - 1) / 2.0) * HOLE_STEP;
        return switch (plan.layout()) {
            // Here u = 2.5, which is 5.5 blocks outward from the spawn.
            case RINGS -> new double[]{SPAWN_U + 5.5, along};
            case PHASES -> {
                // Skrzynie rozłożone po łuku apsydy wokół spawnu.
                double phi = Math.toRadians(
                        count == 1 ? 0 : -APSE_SPREAD + APSE_SPREAD * 2.0 * i / (count - 1));
                // Arc centred on the spawn point (u = SPAWN_U, v = 0); phi 0 gives u = 3.
                yield new double[]{SPAWN_U + APSE_R * Math.cos(phi), APSE_R * Math.sin(phi)};
            }
            case RAYS -> new double[]{plan.teamHalf() - HALL_FRONT - 0.5, along};
        };
    }

    /**
     * Offset from the map origin two blocks along +x, with y one block above the surface there:
     * above the upper terrace top (layer 8) in RINGS, above the crater floor in PHASES, and above
     * the disk in RAYS.
     */
    static int[] dropSpot(Plan plan) {
        return switch (plan.layout()) {
            case RINGS -> new int[]{2, 9, 0};
            case PHASES -> new int[]{2, 1 - craterDepth(plan.center().r()), 0};
            case RAYS -> new int[]{2, 1, 0};
        };
    }

    /** Początek (x,y,z) i yaw spawnu gracza {@code index} drużyny {@code team}. */
    static double[] spawn(Plan plan, int team, int index, int teamSize) {
        // team is 1-based.
        Island is = plan.of(Kind.TEAM).get(team - 1);
        double sr = plan.ring() + SkyWarsMap.SPAWN_U;
        // Players are spaced 1.5 blocks along the arc and centred on the axis; teamSize 3 gives
        // -1.5, 0 and 1.5.
        double v = (index - (teamSize - 1) / 2.0) * 1.5;
        // Arc length divided by the radius gives the angle at the spawn radius.
        double a = is.angle() + v / sr;
        double x = sr * Math.cos(a), z = sr * Math.sin(a);
        // Minecraft yaw faces (-sin yaw, cos yaw); with atan2(x, -z) that is (-x, -z) scaled, so
        // the player looks at the map centre.
        float yaw = (float) Math.toDegrees(Math.atan2(x, -z));
        return new double[]{x, is.y() + 1, z, yaw};
    }

    /** Kierunek świata najbliższy kierunkowi z (x, z) do (tx, tz). */
    static BlockFace facing(double x, double z, double tx, double tz) {
        // A tie |dx| == |dz| picks east or west, and a zero offset yields WEST.
        double dx = tx - x, dz = tz - z;
        return Math.abs(dx) >= Math.abs(dz) ? (dx > 0 ? BlockFace.EAST : BlockFace.WEST)
                : (dz > 0 ? BlockFace.SOUTH : BlockFace.NORTH);
    }

    /**
     * Indexed by ring position counted from the outermost ring.
     */
    private static final int[] PHASE_Y = {2, 0, -2};
    /**
     * Indexed by team - 1 (or spoke index k) and joined to material suffixes; past 12 teams the
     * colours repeat cyclically.
     */
    static final List<String> COLORS = List.of("BLUE", "RED", "GREEN", "YELLOW", "ORANGE",
            "PURPLE", "PINK", "LIGHT_BLUE", "WHITE", "LIGHT_GRAY", "BLACK", "BROWN");

    /** Pas w kształcie łuków wokół środka; team = pas wysp drużyn. */
    private static void band(World w, int ox, int oy, int oz, Plan plan, SkyWarsTheme t,
                             double radius, double halfW, int y, double halfArc, boolean team) {
        // Scans a square that covers the band's outer edge plus one block.
        int reach = (int) Math.ceil(radius + halfW) + 1;
        int y0 = oy + y;
        // The team belt, mid rings and centre use separate seeds (4100, 4200, 4300) for
        // independent patterns.
        int seed = team ? 4100 : 4200;
        // Segments are centred on each spoke, measured from team 0's spoke a0.
        double sector = 2 * Math.PI / plan.teams(), a0 = spoke(0, plan.teams());
        for (int x = -reach; x <= reach; x++)
        for (int z = -reach; z <= reach; z++) {
            double rho = Math.hypot(x, z);
            if (Math.abs(rho - radius) > halfW) continue;

            double theta = Math.atan2(z, x);
            // Angle to the nearest spoke, in [-sector/2, sector/2]; times radius it gives the arc
            // distance v.
            double delta = Math.IEEEremainder(theta - a0, sector);
            // Odległość od osi segmentu: końce łuku są zaokrąglone promieniem halfW.
            double e = Math.max(0, Math.abs(delta) * radius - (halfArc - halfW));
            // Distance to the segment's spine, which gives a capsule outline: straight sides with
            // round ends.
            double out = Math.hypot(e, rho - radius);
            if (out > halfW) continue;

            // Rounded local coordinates (across, along) used as hash and noise keys.
            int lu = (int) Math.round(rho - radius);
            int lv = (int) Math.round(delta * radius);
            boolean rim = out > halfW - 1;
            // Distance to this segment's spawn point at (SPAWN_U, 0).
            double spawn = Math.hypot(rho - radius - SPAWN_U, delta * radius);
            int berg = team ? t.landmarkHeight(plan, rho - radius, delta * radius) : 0;
            // Order of precedence: plaza within 2.2 of spawn, then a ring to 3.2 in team colour,
            // then landmark base, rim, mid-ring path and ground. The colour index (theta - a0 -
            // delta) / sector is the spoke number; floorMod maps negative angles, so with 8 teams
            // theta just above -π gives 6, matching team 7 at angle π.
            Material top = team && spawn <= 2.2 ? t.plaza()
                    // obwódka w kolorze drużyny wokół spawnu
                    : (team && spawn < 3.2)
                    ? (BridgeGorge.hash(seed + 1, lu, lv) > 0.75 ? t.ringLight()
                            : teamBlock(Math.floorMod((int) Math.round((theta - a0 - delta) / sector),
                                    plan.teams())))
                    : team && berg > 0 ? t.landmarkBase(seed, lu, lv)
                    : rim ? t.rim(seed, lu, lv)
                    : (!team && Math.abs(delta * radius) < 1.1) ? t.path()
                    : t.ground(seed, rho - radius, delta * radius, lu, lv);
            BedWarsOrbita.set(w, ox + x, y0, oz + z, top);
            // Landmark columns replace dressing, and dressing is left out within 4.5 of a team
            // spawn.
            if (berg > 0) {
                t.landmarkColumn(w, ox + x, y0, oz + z, seed, berg, plan,
                        rho - radius, delta * radius, lu, lv);
            } else if (!team || spawn > 4.5) {
                t.dress(w, ox + x, y0 + 1, oz + z, seed, rho - radius, delta * radius, top);
            }

            // Two blocks deep at the rim, one more per two blocks inward, at most 4.
            int depth = rim ? 2 : Math.min(4, 2 + (int) Math.round((halfW - out) * 0.5));
            // Icicles only at least two blocks in from the edge; the total is capped at 11.
            int hang = out > halfW - 2 ? 0 : icicle(seed, rho - radius, delta * radius);
            int total = Math.min(11, depth + hang);
            for (int k = 1; k <= total; k++)
                BedWarsOrbita.set(w, ox + x, y0 - k, oz + z,
                        t.under(seed, lu, lv, k, depth, total, rim, true));
            // A tip goes below the lowest block only where an icicle hangs.
            if (total > depth) t.tip(w, ox + x, y0 - total - 1, oz + z, seed, lu, lv);

            // Skipped where a landmark stands.
            if (rim && berg == 0 && BridgeGorge.hash(seed + 23, lu, lv) > 0.94) t.hanging(w, ox + x, y0 - 3, oz + z);
        }
    }

    /** Blok na łuku o promieniu radius, przesunięty o u w poprzek i v wzdłuż od osi wyspy. */
    static int[] onArc(Island is, double radius, double u, double v) {
        // v / radius turns arc length into an angle on the centre line; u moves radially.
        double a = is.angle() + v / radius;
        double rad = radius + u;
        return new int[]{(int) Math.floor(rad * Math.cos(a) + 0.5), (int) Math.floor(rad * Math.sin(a) + 0.5)};
    }

    private static Material teamBlock(int k) {
        // Example: k = 0 gives BLUE_CONCRETE.
        return Material.valueOf(COLORS.get(k % COLORS.size()) + "_CONCRETE");
    }

    private static int icicle(int seed, double dx, double dz) {
        double n = BridgeGorge.noise(seed + 19, dx / 2.2 + 20, dz / 2.2 + 20);
        // Only noise above 0.6 hangs: n = 0.8 gives round(3.5) = 4 blocks.
        return n > 0.6 ? (int) Math.round((n - 0.6) / 0.4 * 7) : 0;
    }

    /** Pas wysepek midowych w kształcie innym niż ARC. */
    private static void piece(World w, int ox, int oy, int oz, Plan plan, SkyWarsTheme t, Ring ring) {
        double radius = ring.radius(), halfW = ring.half() + 0.45;
        double sector = 2 * Math.PI / plan.teams();
        // The offset rotates the segment axes; 0.5 puts them halfway between spokes.
        double a0 = spoke(0, plan.teams()) + ring.offset() * sector;
        double halfArc = segmentHalfArc(plan, radius);
        int reach = (int) Math.ceil(radius + halfW) + 1;
        int y0 = oy + ring.y();
        int seed = 4200;

        for (int x = -reach; x <= reach; x++)
        for (int z = -reach; z <= reach; z++) {
            double rho = Math.hypot(x, z);
            double u = rho - radius;
            if (Math.abs(u) > halfW) continue;

            double theta = Math.atan2(z, x);
            double delta = Math.IEEEremainder(theta - a0, sector);
            double v = delta * radius;

            // edge = odległość do brzegu kształtu, ujemna poza nim
            double edge;
            boolean ember = false;
            switch (ring.form()) {
                case CRESCENT -> {
                    // CRESCENT: at the axis f = 0 and the inner boundary is -halfW, so the full
                    // width; at the ends |f| = 1 and it is halfW - 2, leaving 2 blocks.
                    double f = v / halfArc;
                    double inner = -halfW + (2 * halfW - CRESCENT_TIP) * f * f;
                    // Distance to the nearest of the outer edge, the curved inner edge and the arc
                    // end.
                    edge = Math.min(Math.min(halfW - u, u - inner), halfArc - Math.abs(v));
                }
                case RAY -> {
                    // promień zwęża się od RAY_ROOT przy środku do RAY_TIP na zewnątrz
                    double width = RAY_ROOT + (RAY_TIP - RAY_ROOT) * (u + halfW) / (2 * halfW);
                    // Perpendicular distance to the straight spoke through the axis, so rays are
                    // straight rather than curved along the ring.
                    v = rho * Math.sin(delta);
                    edge = Math.min(width - Math.abs(v), halfW - Math.abs(u));
                    // okrągła wysepka między promieniami
                    double side = Math.IEEEremainder(theta - a0 - sector / 2, sector);
                    // Positive within EMBER_R of the point on the ring radius on that midline.
                    double spark = EMBER_R - Math.hypot(rho * Math.cos(side) - radius, rho * Math.sin(side));
                    // The ember wins where it reaches deeper, and then v is measured from the
                    // ember's own midline.
                    if (spark > edge) {
                        edge = spark; ember = true; v = rho * Math.sin(side);
                    }
                }
                // CORONA is a full annulus with no gaps between segments.
                default -> edge = halfW - Math.abs(u);
            }
            if (edge < 0) continue;

            int lu = (int) Math.round(u);
            int lv = (int) Math.round(v);
            // The rim is the outer one-block layer.
            boolean rim = edge < 1;
            Material top = rim ? t.rim(seed, lu, lv)
                    : (!ember && Math.abs(v) < 1.1)
                    ? t.path()
                    : t.ground(seed, u, v, lu, lv);
            BedWarsOrbita.set(w, ox + x, y0, oz + z, top);
            t.dress(w, ox + x, y0 + 1, oz + z, seed, u, v, top);

            // Same depth rule as band(), but measured from edge.
            int depth = rim ? 2 : Math.min(4, 2 + (int) Math.round(edge * 0.5));
            int hang = edge < 2 ? 0 : icicle(seed, u, v);
            int total = Math.min(11, depth + hang);
            for (int k = 1; k <= total; k++)
                BedWarsOrbita.set(w, ox + x, y0 - k, oz + z, t.under(seed, lu, lv, k, depth, total, rim, true));
            if (total > depth) t.tip(w, ox + x, y0 - total - 1, oz + z, seed, lu, lv);

            if (rim && BridgeGorge.hash(seed + 23, lu, lv) > 0.94) t.hanging(w, ox + x, y0 - 3, oz + z);
        }
    }

    private static void body(World w, int ox, int oy, int oz, Island is, Shape shape,
                             int seed, SkyWarsTheme t, Top top) {
        // A 1.3·r margin lets shapes reach past r.
        int reach = (int) Math.ceil(is.r() * 1.3) + 1;
        // Rotates into the island frame: u runs along the island angle, v across it.
        double cos = Math.cos(is.angle()), sin = Math.sin(is.angle());
        int cx = (int) Math.floor(is.x() + 0.5), cz = (int) Math.floor(is.z() + 0.5);
        // The fractional offset keeps the island centre off the block grid.
        double fx = is.x() - cx, fz = is.z() - cz;
        int y0 = oy + is.y();

        for (int dx = -reach; dx <= reach; dx++)
        for (int dz = -reach; dz <= reach; dz++) {
            double px = dx - fx, pz = dz - fz;
            double u = px * cos + pz * sin, v = -px * sin + pz * cos;
            double d = Math.hypot(u, v);
            // The shape gives the outline radius for each direction in the island frame.
            double edge = shape.edge(Math.atan2(v, u));
            if (d > edge) continue;

            int x = ox + cx + dx, z = oz + cz + dz;
            int lu = (int) Math.round(u), lv = (int) Math.round(v);
            Material m = top.at(u, v, d, edge);
            BedWarsOrbita.set(w, x, y0, z, m);
            t.dress(w, x, y0 + 1, z, seed, u, v, m);

            boolean rim = d > edge - 1;
            // Depth here grows with 0.4 per block inward and is capped at 5.
            int depth = rim ? 2 : Math.min(5, 2 + (int) Math.round((edge - d) * 0.4));
            int hang = d > edge - 2 ? 0 : icicle(seed, u, v);
            for (int k = 1; k <= depth + hang; k++)
                BedWarsOrbita.set(w, x, y0 - k, z, t.under(seed, lu, lv, k, depth, depth + hang, rim, false));
            // The third coordinate equals z; the tip goes under the lowest hanging block.
            if (hang > 0) t.tip(w, x, y0 - depth - hang - 1, oz + cz + dz, seed, lu, lv);
        }
    }

    /** Wyspa środkowa: dysk z drogami do drużyn, zabudowa zależna od układu, bramy i iglica. */
    private static void center(World w, int ox, int oy, int oz, Island is, Plan plan, SkyWarsTheme t) {
        int r = is.r();
        int seed = 4300;
        int p1 = terraceRadius(r);
        // Upper terrace radius: r = 16 gives 4.
        int p2 = Math.max(3, (int) Math.round(0.25 * r));
        List<Island> teams = plan.of(Kind.TEAM);
        // A constant edge makes the centre a round disk.
        Shape shape = a -> r + 0.45;

        // Local angles equal world angles here because the centre island's angle is 0.
        body(w, ox, oy, oz, is, shape, seed, t, (u, v, d, edge) -> {
            int lu = (int) Math.round(u), lv = (int) Math.round(v);
            if (d > edge - 1.5) return t.rim(seed, lu, lv);
            double theta = Math.atan2(v, u);
            for (Island team : teams) { // promienie-drogi do każdej drużyny
                double delta = Math.abs(Math.IEEEremainder(theta - team.angle(), 2 * Math.PI));
                // Roads run to each team: lateral distance under 1.1, and only beyond p1 + 3 so
                // they stop short of the central floor.
                if (d > p1 + 3 && delta * d < 1.1) return t.path();
            }
            // The floor inside p1 + 0.5 lies under the terraces, crater or court.
            return d <= p1 + 0.5 ? t.centerFloor() : t.ground(seed, u, v, lu, lv);
        });
        int y0 = oy + is.y();

        // RINGS: dwa tarasy ze schodami; PHASES: krater; RAYS: dziedziniec z murem.
        int base = switch (plan.layout()) {
            case RINGS -> {
                // Lower terrace layers 1..4 at radius p1, upper layers 5..8 at radius p2, each
                // reached by four flights.
                terrace(w, ox, y0, oz, p1, 1, 4, t);
                terrace(w, ox, y0, oz, p2, 5, 8, t);
                for (BlockFace dir : new BlockFace[]{ BlockFace.EAST, BlockFace.WEST, BlockFace.SOUTH, BlockFace.NORTH }) {
                    flight(w, ox, y0, oz, dir, p1, 0, t);
                    flight(w, ox, y0, oz, dir, p2, 4, t);
                }
                // The spire starts on top of the upper terrace.
                yield y0 + 8;
            }
            case PHASES -> { crater(w, ox, y0, oz, r, t); yield y0 - craterDepth(r); }
            case RAYS -> { court(w, ox, y0, oz, r, t); yield y0; }
        };

        // bramy drużyn przy brzegu środka
        double gate = r - 2.5;
        for (int k = 0; k < teams.size(); k++) {
            double a = teams.get(k).angle();
            // Up to 8 teams get full gates; more teams get two markers each.
            if (teams.size() <= 8) t.gate(w, ox, y0, oz, a, gate);
            else // przy wielu drużynach tylko dwa znaczniki po bokach drogi
                for (int side : new int[]{ -1, 1 }) {
                    // Rotates (gate, ±2) by the spoke angle, two blocks to either side of the
                    // road.
                    int x = (int) Math.floor(gate * Math.cos(a) - side * 2 * Math.sin(a) + 0.5);
                    int z = (int) Math.floor(gate * Math.sin(a) + side * 2 * Math.cos(a) + 0.5);
                    t.marker(w, ox + x, y0 + 1, oz + z);
                }
            // ozdoba w połowie między drogami sąsiednich drużyn
            if (teams.size() <= 8) {
                // Halfway between this spoke and the next one.
                double mid = a + Math.PI / teams.size();
                double rho = r - 3.5;
                int x = (int) Math.floor(rho * Math.cos(mid) + 0.5);
                int z = (int) Math.floor(rho * Math.sin(mid) + 0.5);
                // Skips spots within 3 blocks of an axis, where flights run, when they lie near
                // the terraces.
                boolean nearStairs = (Math.abs(x) <= 3 || Math.abs(z) <= 3) && rho <= p1 + 6;
                if (!nearStairs) {
                    if (teams.size() > 4) t.spike(w, ox + x, y0 + 1, oz + z, 3);
                    else if (k % 2 == 0) t.rock(w, ox + x, y0, oz + z);
                    else t.feature(w, ox + x, y0, oz + z);
                }
            }
        }

        t.spire(w, ox, y0, oz, base);
    }

    /** Krater w środku wyspy: stopnie schodzące ku dnu, z obramowaniem na krawędziach stopni. */
    private static void crater(World w, int ox, int y0, int oz, int r, SkyWarsTheme t) {
        int p1 = terraceRadius(r);
        int seed = 4300;
        // Covers the crater plus a two-block margin.
        for (int x = -p1 - 2; x <= p1 + 2; x++)
        for (int z = -p1 - 2; z <= p1 + 2; z++) {
            double d = Math.hypot(x, z);
            int level = craterLevel(r, d);
            // A lip is where the point one block closer to the centre is deeper, that is, the
            // upper edge of a step.
            boolean lip = craterLevel(r, Math.max(0, d - 1)) < level;

            // Outside the crater only the outermost lip gets a rim block at surface level.
            if (level == 0) {
                if (lip) BedWarsOrbita.set(w, ox + x, y0, oz + z, t.rim(seed, x, z));
                continue;
            }

            // Clears air above the floor up to the surface.
            for (int y = level + 1; y <= 0; y++)
                BedWarsOrbita.set(w, ox + x, y0 + y, oz + z, Material.AIR);
            boolean light = Math.floorMod(x * 3 + z * 7, 4) == 0;
            BedWarsOrbita.set(w, ox + x, y0 + level, oz + z,
                    !lip ? t.centerFloor() : light ? t.terrace(x, z, false, true, false, true) : t.rim(seed, x, z));
            // uzupełnienie pustek pod dnem
            for (int k = 1; k <= 3; k++)
                if (w.getBlockAt(ox + x, y0 + level - k, oz + z).getType().isAir())
                    BedWarsOrbita.set(w, ox + x, y0 + level - k, oz + z, t.under(seed, x, z, k, 3, 3, false, false));
        }
    }

    /** Dziedziniec: okrągły mur o promieniu terraceRadius z przejściami na przekątnych i schodami. */
    private static void court(World w, int ox, int y0, int oz, int r, SkyWarsTheme t) {
        int p1 = terraceRadius(r);
        for (int x = -p1 - 2; x <= p1 + 2; x++)
        for (int z = -p1 - 2; z <= p1 + 2; z++) {
            double d = Math.hypot(x, z);
            // The wall is three blocks thick around radius p1.
            if (Math.abs(d - p1) > 1.5) continue;
            double a = Math.atan2(z, x);
            // Roughly three-wide passages on the four diagonals.
            boolean passage = Math.abs(Math.IEEEremainder(a - Math.PI / 4, Math.PI / 2)) * d < 1.6;
            // Outer and inner wall layers count as faces; the middle layer does not.
            boolean face = Math.abs(d - p1) > 0.5;
            boolean column = Math.floorMod(x * 3 + z * 7, 5) == 0;
            // Passages stay open in layers 1..3 and keep layer 4 as a lintel.
            for (int y = 1; y <= 4; y++)
                if (!passage || y > 3)
                    BedWarsOrbita.set(w, ox + x, y0 + y, oz + z,
                            t.terrace(x, z, y == 4, face, column, y == 2 && Math.floorMod(x * 3 + z * 7, 4) == 0));
            // blanki na zewnętrznej krawędzi muru
            boolean stairs = Math.abs(x) <= 2 || Math.abs(z) <= 2;
            // Crenellations on the outer edge alternate by angle, skipping stair axes and
            // passages.
            if (d > p1 + 0.5 && !stairs && !passage && Math.floorMod((int) Math.round(a * p1), 2) == 0)
                BedWarsOrbita.set(w, ox + x, y0 + 5, oz + z, t.terrace(x, z, false, true, true, false));
        }
        // Steps at p1 + 5 down to p1 + 2, rising to the wall top at layer 4.
        for (BlockFace dir : new BlockFace[]{ BlockFace.EAST, BlockFace.WEST, BlockFace.SOUTH, BlockFace.NORTH })
            flight(w, ox, y0, oz, dir, p1 + 1, 0, t);
    }

    /** Głębokość krateru w blokach. */
    static int craterDepth(int r) {
        // Example r = 16: p1 9, p2 4, depth 1 + 5 / 2 = 3 (integer division).
        int p2 = Math.max(4, (int) Math.round(0.28 * r));
        return 1 + (terraceRadius(r) - p2) / 2;
    }

    /** Poziom dna krateru (≤ 0) w odległości dist od środka; stopnie co 2 bloki. */
    static int craterLevel(int r, double dist) {
        int p1 = terraceRadius(r);
        if (dist > p1 + 0.5) return 0;
        // Example r = 16: dist 9 gives -1, dist 7 gives -2, and dist ≤ 5.5 gives -3.
        return -Math.min(craterDepth(r), 1 + (int) ((p1 + 0.5 - dist) / 2.0));
    }

    /** Promień płaskiego dna krateru. */
    static double craterFloor(int r) {
        // r = 16 gives 9.5 - 4 = 5.5, where craterLevel reaches full depth.
        return terraceRadius(r) + 0.5 - 2.0 * (craterDepth(r) - 1);
    }

    static int terraceRadius(int r) {
        // r = 16 gives 9.
        return (int) Math.round(0.55 * r);
    }

    /** Walec tarasu o promieniu radius od wysokości from do to. */
    private static void terrace(World w, int ox, int y0, int oz, int radius,
                                int from, int to, SkyWarsTheme t) {
        for (int x = -radius - 1; x <= radius + 1; x++)
        for (int z = -radius - 1; z <= radius + 1; z++) {
            double d = Math.hypot(x, z);
            if (d > radius + 0.5) continue;
            // The rim is the outer one-block shell of the cylinder.
            boolean rim = d > radius - 0.5;
            boolean column = Math.floorMod(x * 3 + z * 7, 5) == 0;
            for (int y = from; y <= to; y++)
                BedWarsOrbita.set(w, ox + x, y0 + y, oz + z,
                        t.terrace(x, z, y == to, rim, column, y == from + 1 && Math.floorMod(x * 3 + z * 7, 4) == 0));
        }
    }

    /** Schody szerokości 3 prowadzące w kierunku dir na taras o promieniu radius. */
    private static void flight(World w, int ox, int y0, int oz, BlockFace dir,
                               int radius, int base, SkyWarsTheme t) {
        int dx = dir.getModX(), dz = dir.getModZ();
        // Stairs face back toward the centre, the direction players climb.
        BlockFace up = dir.getOppositeFace();
        for (int j = 1; j <= 4; j++) {
            // j = 1 is the lowest step, at radius + 4; j = 4 is at radius + 1, height base + 4.
            int along = radius + 5 - j;
            for (int side = -1; side <= 1; side++) {
                // Widens each step to three blocks across the direction.
                int x = ox + dx * along + (dz != 0 ? side : 0);
                int z = oz + dz * along + (dx != 0 ? side : 0);
                // Fills solid blocks under each step.
                for (int y = base + 1; y < base + j; y++)
                    BedWarsOrbita.set(w, x, y0 + y, z, t.stairFill());
                BedWarsOrbita.directional(w, x, y0 + base + j, z, t.stairs(), up);
            }
        }
    }

    /** Szklana klatka w kolorze drużyny wokół jej spawnu. */
    static void cage(World w, int ox, int oy, int oz, Island is, int teamSize) {
        // Colour index team - 1, the same as the belt's colour ring.
        Material glass = Material.valueOf(COLORS.get((is.team() - 1) % COLORS.size()) + "_STAINED_GLASS");
        // Half-size of the open interior: 1 for solo teams, 2 otherwise.
        int half = teamSize <= 1 ? 1 : 2;
        int cx = (int) Math.floor(is.x() + 0.5), cz = (int) Math.floor(is.z() + 0.5);
        int y0 = oy + is.y();

        for (int x = -half - 1; x <= half + 1; x++)
        for (int z = -half - 1; z <= half + 1; z++)
        for (int y = 1; y <= 4; y++) {
            // Walls run around the interior at distance half + 1, three high, and the roof at
            // layer 4 covers the whole square.
            boolean wall = Math.abs(x) == half + 1 || Math.abs(z) == half + 1;
            // Interior blocks below the roof are left as they are.
            if (!wall || y > 3) {
                if (y == 4) BedWarsOrbita.set(w, ox + cx + x, y0 + y, oz + cz + z, glass);
            } else
                BedWarsOrbita.set(w, ox + cx + x, y0 + y, oz + cz + z, glass);
        }
    }

}
