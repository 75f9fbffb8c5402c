package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.function.IntPredicate;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Mapy trybu Duels. Każda leży w swoim wierszu areny na osi Z i należy do
 * jednego rodzaju pola: {@link DuelsField#MACE}, {@link DuelsField#WIDE} albo
 * {@link DuelsField#SUMO}. Kształt mapy zna jej budowniczy (specyfikacja).
 */
enum DuelsMap {
    /**
     * Rows sit 200 blocks apart on Z. rowOf returns the first map in declaration order whose row
     * lies within reachZ of a point, so reachZ must stay below 100 or rows overlap.
     */
    SZYB("szyb", "Szyb Rdzenia", DuelsField.MACE, -400, 4, SzybBuilder.SPEC),
    KOMINY("kominy", "Kominy Solaris", DuelsField.MACE, -600, 5, KominyBuilder.SPEC),
    WRAK("wrak", "Wrak Eclipse", DuelsField.MACE, -800, 6, WrakBuilder.SPEC),
    HANGAR("hangar", "Hangar", DuelsField.WIDE, -1000, 7, HangarBuilder.SPEC),
    MGLAWICA("mglawica", "Mgławica Eclipse", DuelsField.WIDE, -1200, 14, MglawicaBuilder.SPEC),
    JEZIORO("jezioro", "Jezioro Aurory", DuelsField.WIDE, -1400, 15, JezioroBuilder.SPEC),
    PIERSCIEN("pierscien", "Pierścień Rdzenia", DuelsField.SUMO, -1600, 18, PierscienBuilder.SPEC),
    KRA("kra", "Kra Aurory", DuelsField.SUMO, -1800, 19, KraBuilder.SPEC),
    OLTARZ("oltarz", "Ołtarz Eclipse", DuelsField.SUMO, -2000, 20, OltarzBuilder.SPEC),
    KOWADLO("kowadlo", "Kowadło Solaris", DuelsField.SUMO, -2200, 21, KowadloBuilder.SPEC);

    /** Identyfikator w configu. */
    final String id;

    /** Nazwa na ekranie. */
    final String title;

    /** Rodzaj pola, do którego należy mapa. */
    final DuelsField field;

    /** Specyfikacja budowy mapy: wymiary, wersja, budowniczy i miejsca tłumu. */
    final KitArena.Spec spec;

    /** Stałe miejsce tej mapy w puli aren. */
    final ArenaPool.FixedMap pool;

    /** Miejsca tłumu, liczone leniwie raz. */
    private volatile List<Spot> crowd;

    DuelsMap(String id, String title, DuelsField field, int rowZ, int range, KitArena.Spec spec) {
        this.id = id;
        this.title = title;
        this.field = field;
        this.spec = spec;
        // The second key embeds the spec version, so each spec version yields a different key
        // string.
        this.pool = new ArenaPool.FixedMap("duels-" + id, id + ":code:" + spec.version(), rowZ,
                range * 16, 1, spec.reachX(), spec.reachZ(),
                spec.depth(), spec.top(), spec.build());
    }

    /** Arena stawiająca tę mapę. */
    DuelsArena arena() {
        return new KitArena(this);
    }

    /**
     * Arena tej mapy dla zestawu — z pustym polem, gdy zestaw tego chce.
     */
    KitArena arena(DuelsKit kit) {
        return new KitArena(this, kit != null && kit.bareField());
    }

    /** Rozstawione miejsca tłumu tej mapy. */
    List<Spot> crowdSpots() {
        // The volatile field is read once into a local. Two threads may both build the list on
        // first use, but each publishes a complete immutable copy.
        List<Spot> c = crowd;
        if (c == null) {
            crowd = c = List.copyOf(spec.crowd().get());
        }
        return c;
    }

    /** Mapa po id, bez względu na wielkość liter; null, gdy brak. */
    static DuelsMap byId(String id) {
        if (id == null) return null;
        for (DuelsMap m : values()) {
            if (m.id.equalsIgnoreCase(id)) return m;
        }
        return null;
    }

    /** Mapy dopuszczone configiem, w kolejności z configu. */
    static List<DuelsMap> configured(Plugin plugin) {
        List<DuelsMap> out = new ArrayList<>();
        for (String name : plugin.getConfig().getStringList("minigames.duels-maps")) {
            DuelsMap m = byId(name.toLowerCase(Locale.ROOT));
            // Unknown names and repeats are skipped, and config order is kept.
            if (m != null && !out.contains(m)) out.add(m);
        }
        // Pusta lista = brak configa, nie zakaz grania.
        return out.isEmpty() ? List.of(values()) : out;
    }

    /** Mapy dopuszczone configiem dla danego pola. */
    static List<DuelsMap> configured(Plugin plugin, DuelsField field) {
        List<DuelsMap> out = configured(plugin).stream().filter(m -> m.field == field).toList();
        // Gdy config nie dopuszcza żadnej mapy tego pola, gramy na wszystkich mapach tego pola.
        return out.isEmpty() ? Arrays.stream(values()).filter(m -> m.field == field).toList() : out;
    }

    /**
     * Mapa następnego meczu.
     *
     * <p>Preferowaną bierze, gdy jest dopuszczona configiem; inaczej losuje
     * z dopuszczonych, najpierw spośród gotowych.
     */
    static DuelsMap pick(Plugin plugin, World w, IntPredicate taken, Random random,
                         DuelsField field, String preferred) {
        List<DuelsMap> all = configured(plugin, field);
        DuelsMap wanted = byId(preferred);
        // A preferred map allowed by config is returned even when it is not ready.
        if (wanted != null && all.contains(wanted)) return wanted;
        List<DuelsMap> ready = all.stream()
                .filter(m -> ArenaPool.ready(plugin, w, taken, m.pool)).toList();
        // With no ready map, any allowed one is drawn. If a field has no maps at all, the list is
        // empty and nextInt(0) throws.
        List<DuelsMap> from = ready.isEmpty() ? all : ready;
        return from.get(random.nextInt(from.size()));
    }

    /** Mapa, w której wierszu leży ten Z; null dla miejsca spoza pasa. */
    static DuelsMap rowOf(int z) {
        for (DuelsMap m : values()) {
            if (Math.abs(z - m.pool.rowZ()) <= m.pool.reachZ()) return m;
        }
        return null;
    }
}
