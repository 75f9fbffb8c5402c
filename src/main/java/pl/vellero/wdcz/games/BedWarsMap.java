package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.function.IntPredicate;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Bed Wars maps: each has its layout, its builder and its own row in the arena pool.
 */
enum BedWarsMap {

    /**
     * Arguments: id, title, build id, rowZ, range, layout, builder. range is multiplied by 16
     * before it goes to the pool, so 8 becomes slot 128.
     */
    ORBITA("orbita", BedWarsOrbita.NAME, BedWarsOrbita.ID, 1000, 8,
            BedWarsLayout.ORBITA, BedWarsOrbita::build),
    KORONA("korona", "Korona Solaris", BedWarsKorona.ID, 1400, 10,
            BedWarsLayout.KORONA, BedWarsKorona::build),
    ODLAMKI("odlamki", "Od\u0142amki Eclipse", BedWarsOdlamki.ID, 1800, 12,
            BedWarsLayout.ODLAMKI, BedWarsOdlamki::build);

    /**
     * The pool box equals the clear box of BedWarsGame.buildArena: 140 each way, 66 below and 32
     * above. Slots are 200 apart, so a reach of 140 needs every second slot.
     */
    private static final int STRIDE = 2;
    private static final int REACH = 140;
    private static final int DEPTH = 66;
    private static final int TOP = 32;

    final String id;
    final String title;
    final BedWarsLayout layout;
    final ArenaPool.FixedMap pool;

    BedWarsMap(String id, String title, String buildId, int rowZ, int range,
               BedWarsLayout layout, ArenaPool.Raise raise) {
        this.id = id;
        this.title = title;
        this.layout = layout;
        this.pool = new ArenaPool.FixedMap("bedwars-" + id, buildId, rowZ, range * 16, STRIDE,
                REACH, REACH, DEPTH, TOP, raise);
    }

    static BedWarsMap byId(String id) {
        // Matching ignores case. A null or unknown id returns null.
        for (BedWarsMap m : values()) if (m.id.equalsIgnoreCase(id)) return m;
        return null;
    }

    /** Maps allowed by config -> minigames.bedwars-maps; with no valid entry, all of them. */
    static List<BedWarsMap> configured(Plugin plugin) {
        List<BedWarsMap> out = new ArrayList<>();
        // Unknown and duplicate ids are dropped, and the order of first mention is kept.
        for (String id : plugin.getConfig().getStringList("minigames.bedwars-maps")) {
            BedWarsMap m = byId(id.toLowerCase(Locale.ROOT));
            if (m != null && !out.contains(m)) out.add(m);
        }
        return out.isEmpty() ? List.of(values()) : out;
    }

    /** The preferred map if allowed, else a random ready one, else any allowed one; never null. */
    static BedWarsMap pick(Plugin plugin, World world, IntPredicate taken, Random random, String preferred) {
        List<BedWarsMap> all = configured(plugin);
        BedWarsMap wanted = preferred == null ? null : byId(preferred);
        // An allowed preferred map is used even when it is not ready.
        if (wanted != null && all.contains(wanted)) return wanted;
        List<BedWarsMap> ready = all.stream()
                .filter(m -> ArenaPool.ready(plugin, world, taken, m.pool)).toList();
        // all is never empty, so nextInt always gets a positive bound.
        List<BedWarsMap> from = ready.isEmpty() ? all : ready;
        return from.get(random.nextInt(from.size()));
    }
}
