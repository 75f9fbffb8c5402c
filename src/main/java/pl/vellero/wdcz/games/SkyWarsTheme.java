package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.type.Lantern;
import org.bukkit.plugin.Plugin;

/**
 * The visual dialect of a SkyWars world: the architecture, materials and palette, expressed through the
 * {@link SkyWarsMap} framework. Three dialects ship: {@link SkyWarsAurora}, {@link SkyWarsEclipse} and
 * {@link SkyWarsSolaris}.
 */
abstract class SkyWarsTheme {

    /**
     * ALL keeps this order, and byId and pick both read through it.
     */
    static final SkyWarsTheme AURORA = new SkyWarsAurora();
    static final SkyWarsTheme ECLIPSE = new SkyWarsEclipse();
    static final SkyWarsTheme SOLARIS = new SkyWarsSolaris();
    static final List<SkyWarsTheme> ALL = List.of(AURORA, ECLIPSE, SOLARIS);

    final String id;
    final String title;

    SkyWarsTheme(final String id, final String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * The match ignores case. A null or unknown id yields null rather than throwing.
     */
    static SkyWarsTheme byId(final String id) {
        if (id == null) {
            return null;
        }
        for (final SkyWarsTheme t : ALL) {
            if (t.id.equalsIgnoreCase(id)) {
                return t;
            }
        }
        return null;
    }

    /** The shapes allowed in this world, from {@code minigames.skywars-maps} (default: all). */
    static List<SkyWarsTheme> configured(final Plugin plugin) {
        final List<SkyWarsTheme> out = new ArrayList<>();
        for (final String name : plugin.getConfig().getStringList("minigames.skywars-maps")) {
            // Unknown names are skipped silently and a repeated name is added only once, so the
            // list keeps the order in which names first appear in the config.
            final SkyWarsTheme t = byId(name.toLowerCase(Locale.ROOT));
            if (t != null && !out.contains(t)) {
                out.add(t);
            }
        }
        // A missing, empty or entirely unrecognised setting falls back to every dialect, so the
        // list returned is never empty.
        return out.isEmpty() ? ALL : out;
    }

    /** Rolls which dialect a match fights on - {@code forced} only when it is among the allowed. */
    static SkyWarsTheme pick(final Plugin plugin, final Random random, final String forced) {
        final List<SkyWarsTheme> all = configured(plugin);
        // A null or unknown forced id gives null here, which falls through to the random roll.
        final SkyWarsTheme wanted = byId(forced);
        if (wanted != null && all.contains(wanted)) {
            return wanted;
        }
        // The bound is at least one because configured never returns an empty list.
        return all.get(random.nextInt(all.size()));
    }

    abstract SkyWarsMap.Layout layout();

    /** The half-width of a team's island for the given team size. */
    int teamHalf(final int requested) {
        return SkyWarsMap.teamHalf(requested);
    }

    /* ------------------------------------------------------------- palette & ground */

    abstract Material plaza();

    abstract Material ringLight();

    /** The ground of one team's island at the given position. */
    abstract Material ground(int seed, double u, double v, int lu, int lv);

    /** The structural trim of the ring's edge. */
    abstract Material rim(int seed, int lu, int lv);

    abstract Material path();

    /** The floor at the centre. Defaults to the path. */
    Material centerFloor() {
        return path();
    }

    /** One piece of surface dressing on top of a ground block. Default: nothing. */
    void dress(final World w, final int x, final int y, final int z,
               final int seed, final double u, final double v, final Material top) {
    }

    /** The height of the landmark planned at this position. */
    abstract int landmarkHeight(SkyWarsMap.Plan plan, double u, double v);

    /** The base material of one landmark shaft. */
    abstract Material landmarkBase(int seed, int lu, int lv);

    /** One landmark shaft. {@code plan} and {@code u/v} let a dialect read what sits around the shaft. */
    abstract void landmarkColumn(World w, int x, int y0, int z, int seed, int height,
                                 SkyWarsMap.Plan plan, double u, double v, int lu, int lv);

    /** Extra decoration around the landmark. Default: nothing. */
    void landmarkExtras(final World w, final int ox, final int oy, final int oz,
                        final SkyWarsMap.Plan plan, final SkyWarsMap.Island team) {
    }

    abstract Material holeLight();

    /** The material under an island, seen from the void. */
    abstract Material under(int seed, int lu, int lv, int k, int depth, int total,
                            boolean rim, boolean speckled);

    /** What hangs from the underside tip of an island. Default: nothing. */
    void tip(final World w, final int x, final int y, final int z,
             final int seed, final int lu, final int lv) {
    }

    /** The lights hanging over the deck edge. */
    abstract void hanging(World w, int x, int y, int z);

    /**
     * The deck dressing along a team island's arc: posts on both sides, rocks, spikes and features,
     * repeating every four steps on both sides of the island's centre.
     */
    void fittings(final World w, final int ox, final int oy, final int oz,
                  final SkyWarsMap.Plan plan, final SkyWarsMap.Ring ring, final SkyWarsMap.Island island) {
        final int r = island.r();
        final int deckY = oy + island.y();
        final double radius = ring.radius();
        final double edge = SkyWarsMap.segmentHalfArc(plan, radius);
        // Slots sit at 6 + 7k along the arc and must keep 3 of margin plus 1 inside the edge. For
        // an edge of 30, k runs 0..2 (slots 6, 13, 20), since 6 + 21 + 3 = 30 > 29.
        for (int k = 0; 6 + 7 * k + 3 <= edge - 1; k++) {
            for (final int s : new int[]{-1, 1}) {
                // Each slot is mirrored to both sides of the island's centre, so the dressing is
                // symmetric.
                final double v = s * (6 + 7 * k);
                // The item type cycles with k: posts, then rock, then spike, then feature, then
                // posts again.
                switch (k % 4) {
                    case 0:
                        for (final int f : new int[]{-1, 1}) {
                            final int[] lat = SkyWarsMap.onArc(island, radius, f * (r - 2), v);
                            // Both deck sides get a post, two blocks in from the half-width, and
                            // the left side passes a different height from the right.
                            post(w, ox + lat[0], deckY + 1, oz + lat[1], f < 0 ? 3 : 2);
                        }
                        break;
                    case 1:
                        final int[] rk = SkyWarsMap.onArc(island, radius, -r / 2.0, v);
                        rock(w, ox + rk[0], deckY, oz + rk[1]);
                        break;
                    case 2:
                        final int[] sp = SkyWarsMap.onArc(island, radius, r / 2.0, v);
                        spike(w, ox + sp[0], deckY + 1, oz + sp[1], 4);
                        break;
                    default:
                        // Features sit just off the centre line rather than at an edge.
                        final int[] ft = SkyWarsMap.onArc(island, radius, 0.5, v);
                        feature(w, ox + ft[0], deckY, oz + ft[1]);
                        break;
                }
            }
        }
    }

    /** A post at the deck edge. */
    abstract void post(World w, int x, int y, int z, int height);

    /** Decorative rock on the deck. */
    abstract void rock(World w, int x, int y, int z);

    /** A spike. */
    abstract void spike(World w, int x, int y, int z, int height);

    /** One decoration on the deck. */
    abstract void feature(World w, int x, int y, int z);

    abstract void gate(World w, int ox, int y0, int oz, double angle, double rho);

    abstract void marker(World w, int x, int y, int z);

    /* ---------------------------------------------------------- slabs & tiers: topography */

    /** The block of a terrace at {@code x}/{@code z}, by whether it is top, rim, column or light. */
    abstract Material terrace(int x, int z, boolean top, boolean rim, boolean column, boolean light);

    abstract Material stairs();

    abstract Material stairFill();

    abstract void spire(World w, int ox, int y0, int oz, int base);

    /* ----------------------------------------------------------------- shared primitives */

    static void lantern(final World w, final int x, final int y, final int z,
                        final Material m, final boolean hanging) {
        final Block b = w.getBlockAt(x, y, z);
        // Physics is off so neighbouring blocks do not react while the world is being built.
        b.setType(m, false);
        // Only lantern block data is flagged as hanging; any other material is left as placed.
        if (hanging && b.getBlockData() instanceof final Lantern l) {
            l.setHanging(true);
            b.setBlockData(l, false);
        }
    }

    static void air(final World w, final int x, final int y, final int z, final Material m) {
        // Only air is filled, so nothing already built is overwritten.
        if (w.getBlockAt(x, y, z).getType().isAir()) {
            BedWarsOrbita.set(w, x, y, z, m);
        }
    }

    /** Places a directional block only into air, facing the given way. */
    static void cluster(final World w, final int x, final int y, final int z,
                        final Material m, final BlockFace facing) {
        final Block b = w.getBlockAt(x, y, z);
        if (!b.getType().isAir()) {
            return;
        }
        b.setType(m, false);
        if (b.getBlockData() instanceof final Directional d) {
            d.setFacing(facing);
            b.setBlockData(d, false);
        }
    }

    /**
     * Polar placement: {@code along} blocks in the direction {@code angle} (radians) and {@code across}
     * blocks perpendicular to it, rounded to the nearest block.
     */
    static int[] polar(final int ox, final int oz, final double angle, final double along, final double across) {
        // This is a standard 2D rotation. At angle 0, along 3 and across 1 give (ox+3, oz+1). At
        // π/2 they give (ox-1, oz+3). floor(x + 0.5) rounds halves upward.
        final double c = Math.cos(angle);
        final double s = Math.sin(angle);
        return new int[]{
                ox + (int) Math.floor(along * c - across * s + 0.5),
                oz + (int) Math.floor(along * s + across * c + 0.5)
        };
    }

    /** The world point of an item placed at {@code (u, v)} on a team island's arc. */
    static int[] at(final int ox, final int oz, final SkyWarsMap.Plan plan,
                    final SkyWarsMap.Island island, final double u, final double v) {
        // u and v are passed straight through to onArc, with the plan's ring in the radius
        // position.
        final int[] off = SkyWarsMap.onArc(island, plan.ring(), u, v);
        return new int[]{ox + off[0], oz + off[1]};
    }
}
