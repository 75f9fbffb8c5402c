/*
 * Defines the three Flag Wars maps and picks one for a match. Each map pairs display data and a
 * void height with an arena pool descriptor built in its constructor. configured reads the enabled
 * map ids from the plugin config. pick prefers a preselected enabled map, then a random enabled
 * map whose pool is ready, then any enabled map.
 */
package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.function.IntPredicate;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Mapy Flag Wars. Kazda ma stabilne build id, z ktorego korzysta pula aren.
 */
enum FlagWarsMap {

    /**
     * Arguments follow the constructor order: id, title, row Z, range, void Y, node feet height,
     * theme, tone and the pool's raise function.
     */
    SLUZY("sluzy", "Śluzy", 3000, 22, -11, 1, DuelsFx.Theme.RDZEN, "black", FlagWarsArenas::sluzy),
    SZCZELINA("szczelina", "Szczelina Aurory", 3400, 24, -16, -11, DuelsFx.Theme.AURORA, "frost", FlagWarsArenas::szczelina),
    KUZNIE("kuznie", "Kuźnie Solaris", 3800, 26, -14, 1, DuelsFx.Theme.SOLARIS, "ember", FlagWarsArenas::kuznie);

    final String id;
    final String title;
    /** Linia Y, poniżej której ginie się w otchłani. */
    final int voidY;
    /** Wysokosc stop na wezle. */
    final int nodeFeet;
    /** Motyw mapy. */
    final DuelsFx.Theme theme;
    final String tone;
    /** Pula aren tej mapy. */
    final ArenaPool.FixedMap pool;

    static final int FLAG_X = 52;
    static final int SPAWN_X = 57;
    static final int[] SPAWN_Z = {-7, 7, -3, 3};
    static final int PEDESTAL_HALF = 2;

    static final int NO_BUILD = 5;

    static final int BUILD_X = 70;
    static final int BUILD_Z = 34;
    static final int BUILD_TOP = 16;

    static final int REACH_X = 152;
    static final int REACH_Z = 104;
    static final int DEPTH = 44;
    static final int TOP = 32;

    private FlagWarsMap(
            String id,
            String title,
            int rowZ,
            int range,
            int voidY,
            int nodeFeet,
            DuelsFx.Theme theme,
            String tone,
            ArenaPool.Raise raise) {
        this.id = id;
        this.title = title;
        this.voidY = voidY;
        this.nodeFeet = nodeFeet;
        this.theme = theme;
        this.tone = tone;
        // The pool is named "flagwars-" plus the id. range is multiplied by 16, and the shared
        // pedestal, reach, depth and top constants are passed alongside it.
        this.pool = new ArenaPool.FixedMap(
                "flagwars-" + id,
                buildId(id),
                rowZ,
                range * 16,
                PEDESTAL_HALF,
                REACH_X,
                REACH_Z,
                DEPTH,
                TOP,
                raise);
    }

    static String buildId(String id) {
        // For SLUZY this gives "flagwars-sluzy:v1".
        return "flagwars-" + id + ":v1";
    }

    static int sign(int side) {
        // Side 1 maps to -1 and any other side to +1.
        return side == 1 ? -1 : 1;
    }

    /** Mapa po identyfikatorze, nie po nazwie. */
    static FlagWarsMap byId(String id) {
        for (FlagWarsMap m : values()) {
            // Case-insensitive match on the id field; returns null when nothing matches.
            if (m.id.equalsIgnoreCase(id)) return m;
        }
        return null;
    }

    /** Mapy wlaczone w konfiguracji; gdy zadna nie pasuje, wszystkie. */
    static List<FlagWarsMap> configured(Plugin plugin) {
        List<FlagWarsMap> out = new ArrayList<>();
        // Unknown ids are skipped and duplicates kept once, in config order. If nothing valid
        // remains, all maps are used, so the result is never empty.
        for (String id : plugin.getConfig().getStringList("minigames.flagwars-maps")) {
            FlagWarsMap m = byId(id.toLowerCase(Locale.ROOT));
            if (m != null && !out.contains(m)) out.add(m);
        }
        return out.isEmpty() ? List.of(values()) : out;
    }

    /**
     * Wybrana mapa, jesli jest wlaczona; w przeciwnym razie losowa sposrod gotowych,
     * a gdy zadna nie jest gotowa – sposrod wszystkich wlaczonych.
     */
    static FlagWarsMap pick(
            Plugin plugin, World w, IntPredicate taken, Random random, String preselected) {
        List<FlagWarsMap> configured = configured(plugin);

        FlagWarsMap wanted = preselected == null ? null : byId(preselected);
        // A preselected map that is unknown or not enabled is ignored, and a random choice
        // follows.
        if (wanted != null && configured.contains(wanted)) {
            return wanted;
        }

        List<FlagWarsMap> ready = configured.stream()
                .filter(m -> ArenaPool.ready(plugin, w, taken, m.pool))
                .toList();
        List<FlagWarsMap> from = ready.isEmpty() ? configured : ready;
        // from is never empty, because configured falls back to all maps, so nextInt always gets a
        // positive bound.
        return from.get(random.nextInt(from.size()));
    }
}
