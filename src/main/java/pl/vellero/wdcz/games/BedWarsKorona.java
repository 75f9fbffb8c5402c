/*
 * Builds the Korona BedWars arena into a world relative to the origin (ox, oy, oz). `build` places
 * the four team start islands first. Then, for each of the four quarter indices, it places a
 * diamond dais and every extra tooth listed by the layout. The center hub, the corona scenery and
 * the walls come last. Most shapes are computed in local (a, p) or (u, v) coordinates and mapped
 * to world X/Z through a `BedWarsLayout.Frame`. Every material comes from the static fields read
 * from the KORONA look when the class initialises.
 */
package pl.vellero.wdcz.games;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;

/**
 * Korona BedWars: cztery wyspy startowe, cztery podesty z diamentami, zęby
 * z dodatkowych wysepek i wspólne centrum z rdzeniem zawieszonym nad nim.
 */
final class BedWarsKorona {

    private BedWarsKorona() {}

    static final int VERSION = 4;
    /**
     * Joins the prefix with `VERSION`, giving "bedwars-korona:v4".
     */
    static final String ID = "bedwars-korona:v" + VERSION;

    private static final BedWarsLayout layout = BedWarsLayout.KORONA;
    private static final BedWarsOrbita.Look look = BedWarsScenery.KORONA;
    private static final Material TILE = look.tile();
    private static final Material BRICK = look.brick();
    private static final Material SMOOTH = look.smooth();
    private static final Material STRIPE = look.stripe();
    private static final Material LAMP = look.lamp();
    private static final Material GLASS = look.glass();
    private static final Material RIM = look.rim();
    private static final Material CHISEL = look.chisel();
    /**
     * The cabinet colour of the look is used only for the inner edge cells of the center platform.
     */
    private static final Material PATINA = look.cabinet();

    /**
     * Sides run from 1 to 4 for the stations, while the dais and tooth loops use indices 0 to 3,
     * matching what `layout.base` and `layout.diamond` are given.
     */
    static void build(World w, int ox, int oy, int oz) {
        for (int side = 1; side <= 4; side++) station(w, ox, oy, oz, side);
        for (int k = 0; k < 4; k++) {
            dais(w, ox, oy, oz, k);
            for (BedWarsLayout.Extra e : layout.extras) tooth(w, ox, oy, oz, e, k);
        }
        center(w, ox, oy, oz);
        BedWarsScenery.corona(w, ox, oy, oz);
        BedWarsOrbita.walls(w, ox, oy, oz);
    }

    /* ── Wyspa startowa drużyny ─────────────────────────────────────────── */

    private static void station(World w, int ox, int oy, int oz, int side) {
        BedWarsLayout.Frame f = layout.base(side);
        Material team = ArenaBuilder.bwColor(side, "CONCRETE");
        // The first callback picks each floor cell's material from (a, p, edge). The second
        // callback answers false for every cell.
        BedWarsStation.floor(w, ox, oy, oz, layout, side, look,
                (a, p, edge) -> {
                    // Cells outside the korona disc become RIM where `koronaRay` exceeds 16, and
                    // STRIPE closer in.
                    if (!BedWarsLayout.koronaDisc(a, p)) {
                        return BedWarsLayout.koronaRay(a, p) > 16.0 ? RIM : STRIPE;
                    }
                    if (edge || BedWarsOrbita.chevron(a, p)) return team;
                    // Both the radius and the angle are measured from (1, 0), the point the dome
                    // below also scales about. `s1` counts the angle in 60° units, so it is a
                    // whole number exactly on the lamp spokes; for example, 60° gives s1 = 1.
                    double r = Math.hypot(a - 1, p);
                    double s1 = Math.atan2(p, a - 1) / (Math.PI / 3.0);
                    // The 0.08 tolerance is about 4.8° either side of a spoke. The ring band is
                    // 7.5 ± 0.6, and only cells with a < 5 qualify.
                    if (a < 5 && Math.abs(r - 7.5) < 0.6 && Math.abs(s1 - Math.round(s1)) < 0.08) {
                        return LAMP;  // lampy co 60° na okręgu o promieniu 7.5
                    }
                    // Concentric bands 2.5 wide alternate: r from 0 to under 2.5 is band 0 (TILE),
                    // and r from 2.5 to under 5 is band 1 (BRICK).
                    return Math.floorMod((int) Math.floor(r / 2.5), 2) == 1 ? BRICK : TILE;
                }, (a, p) -> false);

        int deck = oy + 2;
        BedWarsStation.fittings(w, ox, oz, deck, f, side, look);

        /* Dwa skrzyżowane łuki z prętów końcowych i obrzeża nad pokładem. */
        for (double t = 0; t <= Math.PI; t += 0.03) {
            int y = deck + 2 + (int) Math.round(3.0 * Math.sin(t));
            int s = (int) Math.round(5.0 * Math.cos(t));
            Material m = (y >= deck + 3) ? STRIPE : Material.END_ROD;
            BedWarsOrbita.set(w, ox + f.x(13, s), y, oz + f.z(13, s), m);
            BedWarsOrbita.set(w, ox + f.x(13 + s, 0), y, oz + f.z(13 + s, 0), m);
        }
        // Adds a rod one block lower under each of the four arc ends (s = ±5), so both arcs touch
        // down at deck+1.
        for (int s : new int[]{-5, 5}) {
            BedWarsOrbita.set(w, ox + f.x(13, s), deck + 1, oz + f.z(13, s), Material.END_ROD);
            BedWarsOrbita.set(w, ox + f.x(13 + s, 0), deck + 1, oz + f.z(13 + s, 0), Material.END_ROD);
        }
        // The shared apex at deck+5 is set again to RIM after the arcs, with a downward-facing rod
        // hanging beneath it.
        BedWarsOrbita.set(w, ox + f.x(13, 0), deck + 5, oz + f.z(13, 0), RIM);
        BedWarsOrbita.directional(w, ox + f.x(13, 0), deck + 4, oz + f.z(13, 0), Material.END_ROD, BlockFace.DOWN);

        heliostat(w, ox, oy, oz, f, deck);

        /* Poza dyskiem zwisają szklane sople zakończone obrzeżem. */
        for (int a = -20; a <= 20; a++) {
            for (int p = -20; p <= 20; p++) {
                if (BedWarsLayout.koronaDisc(a, p)) continue;
                if (BedWarsLayout.koronaRay(a, p) < 14.5) continue;
                int len = 2 + (int) (BridgeGorge.hash(1301, a, p) * 4);
                for (int d = 1; d <= len; d++) {
                    BedWarsOrbita.set(w, ox + f.x(a, p), oy - 1 - d, oz + f.z(a, p),
                            d == len ? RIM : GLASS);
                }
            }
        }

        /* Spód wyspy: zwężająca się kopuła z pasem lamp na trzecim poziomie. */
        int depth = 11;
        // Each layer d is the disc shrunk about (1, 0) by s = sqrt(1 − (d/12)²). This gives about
        // 0.997 at d = 1 and about 0.40 at d = 11, so the sides curve in like an ellipse. The a
        // and p ranges only bound the search.
        for (int d = 1; d <= depth; d++) {
            double s = Math.sqrt(1.0 - Math.pow(d / (depth + 1.0), 2));
            for (int a = -16; a <= 22; a++) {
                for (int p = -16; p <= 16; p++) {
                    if (!BedWarsLayout.koronaDisc(1.0 + (a - 1) / s, p / s)) continue;
                    double ang = Math.atan2(p, a - 1);
                    // Layer 3 checks for lamps before the stripe rule. Stripes fall on layers 4
                    // and 8. A lamp goes where the angle times 6, rounded, is a multiple of 3.
                    BedWarsOrbita.set(w, ox + f.x(a, p), oy - 1 - d, oz + f.z(a, p),
                            d == 3 && Math.floorMod(Math.round(ang * 6), 3) == 0 ? LAMP
                                    : d % 4 == 0 ? STRIPE : TILE);
                }
            }
        }
        // The RIM tip sits at oy−13, one block below the deepest dome layer at oy−12.
        BedWarsOrbita.set(w, ox + f.x(1, 0), oy - depth - 2, oz + f.z(1, 0), RIM);

        BedWarsStation.dock(w, ox, oy, oz, f, 19, look, BRICK, null);
    }

    private static void heliostat(World w, int ox, int oy, int oz, BedWarsLayout.Frame f, int deck) {
        // The tower stands at local (12, −8) and runs from deck+1 up to oy+9, with its platform at
        // oy+10.
        int top = oy + 10;
        for (int y = deck + 1; y < top; y++) {
            for (int da = -1; da <= 1; da++) {
                for (int dp = -1; dp <= 1; dp++) {
                    // Dropping cells where |da| + |dp| is 2 keeps a plus-shaped cross section of
                    // five cells. The four arm cells turn STRIPE on levels where y − oy is a
                    // multiple of 3.
                    if (Math.abs(da) + Math.abs(dp) == 2) continue;
                    BedWarsOrbita.set(w, ox + f.x(12 + da, -8 + dp), y, oz + f.z(12 + da, -8 + dp),
                            da == 0 && dp == 0 ? SMOOTH
                                    : Math.floorMod(y - oy, 3) == 0 ? STRIPE : SMOOTH);
                }
            }
        }
        for (int da = -2; da <= 2; da++) {
            for (int dp = -2; dp <= 2; dp++) {
                // Leaves a gap at (10, −8), the cell where the ladder placed below reaches the
                // platform.
                if (da == -2 && dp == 0) continue;
                boolean rim = Math.abs(da) == 2 || Math.abs(dp) == 2;
                BedWarsOrbita.set(w, ox + f.x(12 + da, -8 + dp), top, oz + f.z(12 + da, -8 + dp),
                        rim ? STRIPE : da == 0 && dp == 0 ? LAMP : SMOOTH);
            }
        }
        BedWarsStation.ladder(w, ox, oz, f, 10, -8, deck + 1, top);

        /* Maszt z prętów końcowych i pochylone złote lustro nad nim. */
        for (int y = top + 1; y <= top + 5; y++) {
            BedWarsOrbita.set(w, ox + f.x(12, -8), y, oz + f.z(12, -8), Material.END_ROD);
        }
        // Samples a disc of radius 4.2 in 0.35 steps. Because v moves both a and y by 0.7·v, the
        // disc leans 45°. For example, v = 4.2 maps to a = 15 at top+9. The center (r < 1.3) is
        // RIM, the outer band (r > 3.4) is STRIPE, and the rest is gold.
        for (double u = -4.2; u <= 4.2; u += 0.35) {
            for (double v = -4.2; v <= 4.2; v += 0.35) {
                double r = Math.hypot(u, v);
                if (r > 4.2) continue;
                int a = (int) Math.round(12 + v * 0.7);
                int p = (int) Math.round(-8 + u);
                int y = (int) Math.round(top + 6 + v * 0.7);
                BedWarsOrbita.set(w, ox + f.x(a, p), y, oz + f.z(a, p),
                        r < 1.3 ? RIM : r > 3.4 ? STRIPE : Material.GOLD_BLOCK);
            }
        }
    }

    /* ── Zęby koronowe ──────────────────────────────────────────────────── */

    /** Kąt kierunku od środka areny do punktu (x0, z0). */
    private static double outward(int x0, int z0) {
        // The result is in radians, in (−π, π].
        return Math.atan2(z0, x0);
    }

    /** Kolec: pień + czubek prętem końcowym. */
    private static void spike(World w, int x, int base, int z, int h) {
        // The top block is RIM, the two below it are STRIPE, and anything lower is BRICK, with a
        // rod above the top. For example, h = 3 gives STRIPE, STRIPE, RIM with no BRICK.
        for (int i = 1; i <= h; i++) {
            BedWarsOrbita.set(w, x, base + i, z,
                    i == h ? RIM : i > h - 3 ? STRIPE : BRICK);
        }
        BedWarsOrbita.set(w, x, base + h + 1, z, Material.END_ROD);
    }

    private static void dais(World w, int ox, int oy, int oz, int k) {
        BedWarsLayout.Frame f = layout.diamond(k);
        int top = oy + layout.diamondY;
        int R = layout.diamondR;

        for (int u = -R; u <= R; u++) {
            for (int v = -R; v <= R; v++) {
                if (!layout.inDiamond(u, v)) continue;
                // A cell is an edge when any of its four neighbours falls outside the diamond.
                boolean edge = !layout.inDiamond(u + 1, v) || !layout.inDiamond(u - 1, v)
                        || !layout.inDiamond(u, v + 1) || !layout.inDiamond(u, v - 1);
                double r = Math.hypot(u, v);
                BedWarsOrbita.set(w, ox + f.x(u, v), top, oz + f.z(u, v),
                        edge ? RIM : r > 4.8 ? STRIPE
                                : Math.floorMod(u + v, 2) == 0 ? TILE : BRICK);
                BedWarsOrbita.set(w, ox + f.x(u, v), top - 1, oz + f.z(u, v), SMOOTH);
            }
        }

        int depth = 7;
        // Layer d keeps the cells whose coordinates divided by s = 1 − d/9 still lie in the
        // diamond, so each layer shrinks; at d = 7, s is about 0.22. Layers 3 and 6 are STRIPE.
        for (int d = 1; d <= depth; d++) {
            double s = 1.0 - (double) d / (depth + 2);
            for (int u = -R; u <= R; u++) {
                for (int v = -R; v <= R; v++) {
                    if (layout.inDiamond(u / s, v / s)) {
                        BedWarsOrbita.set(w, ox + f.x(u, v), top - 1 - d, oz + f.z(u, v),
                                d % 3 == 0 ? STRIPE : TILE);
                    }
                }
            }
        }
        // The tip sits at top−9, one block under the last taper layer.
        BedWarsOrbita.set(w, ox + f.cx(), top - depth - 2, oz + f.cz(), RIM);

        /* Blok diamentu w środku kwadratu 3×3. */
        for (int u = -1; u <= 1; u++) {
            for (int v = -1; v <= 1; v++) {
                BedWarsOrbita.set(w, ox + f.x(u, v), top, oz + f.z(u, v),
                        u == 0 && v == 0 ? Material.DIAMOND_BLOCK : CHISEL);
            }
        }

        /* Pięć kolców wachlarzem wokół kierunku na zewnątrz; najwyższy w środku. */
        double out = outward(layout.diamond(0).cx(), layout.diamond(0).cz());
        // Each pair is an angle offset in degrees and a spike height. With out = 0, the middle
        // entry lands at u = 5, v = 0 and is 7 tall.
        int[][] crown = {{-50, 3}, {-25, 5}, {0, 7}, {25, 5}, {50, 3}};
        for (int[] c : crown) {
            double ang = out + Math.toRadians(c[0]);
            int u = (int) Math.round(5.4 * Math.cos(ang));
            int v = (int) Math.round(5.4 * Math.sin(ang));
            spike(w, ox + f.x(u, v), top, oz + f.z(u, v), c[1]);
        }

        /* Pierścień sopli po zewnętrznej stronie podestu. */
        for (int u = -7; u <= 7; u++) {
            for (int v = -7; v <= 7; v++) {
                double r = Math.hypot(u, v);
                // The radius test runs before the division below, so r is never zero there.
                if (r > 6.2 || r < 5.3) continue;
                // Keeps only cells whose direction lies within about 84° of the outward direction
                // (a cosine of at least 0.1).
                if ((u * Math.cos(out) + v * Math.sin(out)) / r < 0.1) continue;
                // Cells with a hash under 0.55 are skipped. Surviving icicles are 3 plus the
                // truncated hash times 5 long.
                if (BridgeGorge.hash(1303, u, v) < 0.55) continue;
                int len = 3 + (int) (BridgeGorge.hash(1307, u, v) * 5);
                for (int d = 1; d <= len; d++) {
                    BedWarsOrbita.set(w, ox + f.x(u, v), top - 1 - d, oz + f.z(u, v),
                            d == len ? RIM : GLASS);
                }
            }
        }
    }

    private static void tooth(World w, int ox, int oy, int oz,
                              BedWarsLayout.Extra e, int k) {
        BedWarsLayout.Frame f = e.frame(k);
        int top = oy + e.y();
        // Follows the same floor pattern as the dais, with the tooth's own shape, a LAMP at its
        // center and no stripe band.
        for (int u = -e.r(); u <= e.r(); u++) {
            for (int v = -e.r(); v <= e.r(); v++) {
                if (!e.shape().in(u, v)) continue;
                boolean edge = !e.shape().in(u + 1, v) || !e.shape().in(u - 1, v)
                        || !e.shape().in(u, v + 1) || !e.shape().in(u, v - 1);
                BedWarsOrbita.set(w, ox + f.x(u, v), top, oz + f.z(u, v),
                        edge ? RIM
                                : (u == 0 && v == 0) ? LAMP
                                : Math.floorMod(u + v, 2) == 0 ? TILE : BRICK);
                BedWarsOrbita.set(w, ox + f.x(u, v), top - 1, oz + f.z(u, v), SMOOTH);
            }
        }
        int depth = 5;
        for (int d = 1; d <= depth; d++) {
            // The taper is shallower: s = 1 − d/7 over five layers, with the tip at top−7.
            double s = 1.0 - (double) d / (depth + 2);
            for (int u = -e.r(); u <= e.r(); u++) {
                for (int v = -e.r(); v <= e.r(); v++) {
                    if (e.shape().in(u / s, v / s)) {
                        BedWarsOrbita.set(w, ox + f.x(u, v), top - 1 - d, oz + f.z(u, v),
                                d % 3 == 0 ? STRIPE : TILE);
                    }
                }
            }
        }
        BedWarsOrbita.set(w, ox + f.cx(), top - depth - 2, oz + f.cz(), RIM);

        /* Jeden kolec po stronie zewnętrznej. */
        double out = outward(e.x0(), e.z0());
        spike(w, ox + f.x((int) Math.round(2.4 * Math.cos(out)),
                        (int) Math.round(2.4 * Math.sin(out))),
                top, oz + f.z((int) Math.round(2.4 * Math.cos(out)),
                        (int) Math.round(2.4 * Math.sin(out))), 6);
    }

    /* ── Centrum ─────────────────────────────────────────────────────────── */

    private static void center(World w, int ox, int oy, int oz) {
        int far = layout.centerR;
        int y0 = oy + layout.centerY;

        for (int x = -far; x <= far; x++) {
            for (int z = -far; z <= far; z++) {
                if (!layout.inCenter(x, z)) continue;
                // Edge cells closer than 9 to the middle use PATINA; outer edge cells use RIM.
                boolean edge = !layout.inCenter(x + 1, z) || !layout.inCenter(x - 1, z)
                        || !layout.inCenter(x, z + 1) || !layout.inCenter(x, z - 1);
                double r = Math.hypot(x, z);
                // Lamp cells lie within 0.5 of radius 10, where the angle times 10, rounded, is a
                // multiple of 3.
                boolean lamp = Math.abs(r - 10.0) < 0.5
                        && Math.floorMod(Math.round(Math.atan2(z, x) * 10), 3) == 0;
                BedWarsOrbita.set(w, ox + x, y0, oz + z,
                        edge ? (r < 9.0 ? PATINA : RIM)
                                : lamp ? LAMP
                                : Math.floorMod(x + z, 2) == 0 ? TILE : BRICK);
                BedWarsOrbita.set(w, ox + x, y0 - 1, oz + z, SMOOTH);

                /* Przy zewnętrznym brzegu zwisają losowe sople. */
                if (r >= BedWarsLayout.koronaOuter(x, z) - 1.0
                        && BridgeGorge.hash(1311, x, z) >= 0.5) {
                    int len = 3 + (int) (BridgeGorge.hash(1313, x, z) * 6);
                    for (int d = 1; d <= len; d++) {
                        BedWarsOrbita.set(w, ox + x, y0 - 1 - d, oz + z,
                                d == len ? RIM : GLASS);
                    }
                }
            }
        }

        int depth = 6;
        for (int d = 1; d <= depth; d++) {
            // The taper uses s = 1 − d/8 over six layers, with STRIPE on layers 3 and 6.
            double s = 1.0 - (double) d / (depth + 2);
            for (int x = -far; x <= far; x++) {
                for (int z = -far; z <= far; z++) {
                    if (layout.inCenter(x / s, z / s)) {
                        BedWarsOrbita.set(w, ox + x, y0 - 1 - d, oz + z,
                                d % 3 == 0 ? STRIPE : TILE);
                    }
                }
            }
        }

        /* Wieniec z ośmiu kolców, na przemian wysokich i niskich. */
        for (int k = 0; k < 8; k++) {
            // The spikes sit at (k + 0.5)·45° on radius 13. For example, k = 0 gives x = 12, z = 5
            // with height 7; odd k are 4 tall.
            double a = Math.PI * (k + 0.5) / 4.0;
            int x = (int) Math.round(13 * Math.cos(a));
            int z = (int) Math.round(13 * Math.sin(a));
            spike(w, ox + x, y0, oz + z, k % 2 == 1 ? 4 : 7);
        }

        /* Pierścień rdzenia nad centrum. */
        int core = oy + layout.coreY;
        BedWarsOrbita.coreRing(w, ox, core, oz, RIM, LAMP, CHISEL, SMOOTH);

        /* Stożek pod rdzeniem i świecący słup w dół do słońca. */
        for (int d = 1; d <= 3; d++) {
            // The cone radius shrinks to about 4.28, 3.06 and 1.83 on the layers core−2 to core−4.
            double rr = 5.5 * (1.0 - (double) d / 4.5);
            for (int x = -6; x <= 6; x++) {
                for (int z = -6; z <= 6; z++) {
                    if (Math.hypot(x, z) <= rr) {
                        BedWarsOrbita.set(w, ox + x, core - 1 - d, oz + z, TILE);
                    }
                }
            }
        }
        int sunTop = oy + BedWarsScenery.ORB_Y + BedWarsScenery.SUN_R - 1;
        // The column runs from core−5 down to the sun's top inclusive. If the sun's top is above
        // core−5, no blocks are placed. SHROOMLIGHT takes the middle cell and its four neighbours
        // at r = 1; diagonal cells at about 1.41 stay GLASS.
        for (int y = core - 5; y >= sunTop; y--) {
            for (int x = -3; x <= 3; x++) {
                for (int z = -3; z <= 3; z++) {
                    double r = Math.hypot(x, z);
                    if (r <= 2.2) {
                        BedWarsOrbita.set(w, ox + x, y, oz + z,
                                r < 1.2 ? Material.SHROOMLIGHT : GLASS);
                    }
                }
            }
        }
        // The sun body is placed after the column.
        BedWarsScenery.sunBody(w, ox, oy, oz);

        /* Schody z czterech stron, od rdzenia w dół do centrum. */
        for (int k = 0; k < 4; k++) {
            // Each stairway faces the direction that `turn` gives for (−1, 0) in quarter k.
            int[] in = BedWarsLayout.turn(-1, 0, k);
            BlockFace toCore = BedWarsOrbita.face(in[0], in[1]);
            // There is one step per level between the center and the core, and each step is three
            // cells wide. Step 0 sits at core height at `CATWALK_FROM`, and each further step is
            // one block lower and one cell farther along the quarter's axis.
            for (int step = 0; step < layout.coreY - layout.centerY; step++) {
                for (int p = -1; p <= 1; p++) {
                    int[] c = BedWarsLayout.turn(BedWarsOrbita.CATWALK_FROM + step, p, k);
                    int x = ox + c[0];
                    int z = oz + c[1];
                    int y = core - step;
                    BedWarsOrbita.directional(w, x, y, z, look.stairs(), toCore);
                }
            }
        }
    }
}
