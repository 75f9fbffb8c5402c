package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.function.IntPredicate;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Areny The Bridge: każda mapa ma własny schemat budowy, wygląd i wiersz w puli aren.
 */
enum BridgeMap {

    /**
     * Arguments after buildId: rowZ, range, reachX, reachZ, depth, top, then the builder and
     * look.
     */
    PRZESLO("przeslo", "Prz\u0119s\u0142o", "bridge-przeslo:v2",
        300, 1, 53, 20, 38, 40,
        BridgeSpan::build, BridgeSpan.LOOK),
    KANION("kanion", "Kanion Solaris", BridgeGorge.CANYON.buildId(),
        380, 2, BridgeGorge.REACH_X, BridgeGorge.REACH_Z, BridgeGorge.DEPTH, BridgeGorge.TOP,
        BridgeGorge::buildCanyon, BridgeGorge.CANYON.look()),
    ROZPADLINA("rozpadlina", "Rozpadlina Aurory", BridgeGorge.RIFT.buildId(),
        460, 3, BridgeGorge.REACH_X, BridgeGorge.REACH_Z, BridgeGorge.DEPTH, BridgeGorge.TOP,
        BridgeGorge::buildRift, BridgeGorge.RIFT.look());

    final String id;
    final String title;
    final BridgeField.Look look;
    final ArenaPool.FixedMap pool;

    BridgeMap(String id, String title, String buildId,
              int rowZ, int range, int reachX, int reachZ, int depth, int top,
              ArenaPool.Raise build, BridgeField.Look look) {
        this.id = id;
        this.title = title;
        this.look = look;
        // range is multiplied by 16 before going to the pool, e.g. ROZPADLINA's 3 becomes 48.
        this.pool = new ArenaPool.FixedMap("bridge-" + id, buildId, rowZ, range * 16, 1,
            reachX, reachZ, depth, top, build);
    }

    /** Podświetlenie strony w wyglądzie tej mapy. */
    void flare(World world, int ox, int oy, int oz, int side, boolean on) {
        BridgeField.flare(world, ox, oy, oz, side, on, look);
    }

    static BridgeMap byId(String id) {
        // Matching ignores case. A null or unknown id returns null.
        for (BridgeMap m : values()) if (m.id.equalsIgnoreCase(id)) return m;
        return null;
    }

    /** Mapy dozwolone w config -> minigames.bridge-arenas (bez wpisu — wszystkie). */
    static List<BridgeMap> configured(Plugin plugin) {
        List<BridgeMap> out = new ArrayList<>();
        // Unknown and duplicate ids are dropped. An empty or fully unknown list falls back to
        // every map, so the result is never empty.
        for (String id : plugin.getConfig().getStringList("minigames.bridge-arenas")) {
            BridgeMap m = byId(id.toLowerCase(Locale.ROOT));
            if (m != null && !out.contains(m)) out.add(m);
        }
        return out.isEmpty() ? List.of(values()) : out;
    }

    /** Wybiera mapę: preferowaną, a bez niej losowo spośród gotowych (albo wszystkich). */
    static BridgeMap pick(Plugin plugin, World world, IntPredicate taken, Random random, String preferred) {
        List<BridgeMap> all = configured(plugin);
        BridgeMap preferredMap = preferred == null ? null : byId(preferred);
        // The preferred map is used only if config allows it, and then even when it isn't ready.
        if (preferredMap != null && all.contains(preferredMap)) return preferredMap;
        List<BridgeMap> ready = all.stream()
            .filter(m -> ArenaPool.ready(plugin, world, taken, m.pool)).toList();
        // If no map is ready, any allowed map is chosen. The list is never empty, so nextInt has a
        // positive bound.
        List<BridgeMap> pool = ready.isEmpty() ? all : ready;
        return pool.get(random.nextInt(pool.size()));
    }
}
