package pl.vellero.wdcz.games;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.World;

/**
 * Budowa aren: zapis postawionych aren w danych swiata, dzienniki blokow oraz geometria
 * eliptycznego pola.
 */
final class ArenaBuilder {

    private ArenaBuilder() {}

    /** Postawione areny. Klucz: "swiat:x:y:z", wartosc: id areny. */
    private static final Map<String, String> BUILT = new java.util.concurrent.ConcurrentHashMap<>();
    private static final org.bukkit.NamespacedKey BUILT_KEY =
        new org.bukkit.NamespacedKey("wdcz", "built_arenas");

    /** Id areny postawionej w danym miejscu albo null. */
    static String builtId(org.bukkit.World w, int ox, int oy, int oz) {
        return BUILT.get(slot(w, ox, oy, oz));
    }

    /** Wczytuje zapisane areny swiata z jego PersistentDataContainer. */
    static void loadBuilt(org.bukkit.World w) {
        String saved = w.getPersistentDataContainer().get(BUILT_KEY, org.bukkit.persistence.PersistentDataType.STRING);
        if (saved == null || saved.isEmpty()) return;
        // Entries with no '=' or with '=' first are skipped. putIfAbsent keeps entries already in
        // memory over saved ones.
        for (String entry : saved.split(";")) {
            int eq = entry.indexOf('=');
            if (eq > 0) BUILT.putIfAbsent(w.getName() + ":" + entry.substring(0, eq), entry.substring(eq + 1));
        }
    }

    /** Zapisuje areny swiata w formacie "x:y:z=id;x:y:z=id". */
    private static void saveBuilt(org.bukkit.World w) {
        String prefix = w.getName() + ":";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : BUILT.entrySet()) {
            // Only this world's keys are written. Other worlds keep their own containers.
            if (!e.getKey().startsWith(prefix)) continue;
            if (sb.length() > 0) sb.append(';');
            sb.append(e.getKey().substring(prefix.length())).append('=').append(e.getValue());
        }
        w.getPersistentDataContainer().set(BUILT_KEY,
            org.bukkit.persistence.PersistentDataType.STRING, sb.toString());
    }

    private static String slot(org.bukkit.World w, int ox, int oy, int oz) {
        return w.getName() + ":" + ox + ":" + oy + ":" + oz;
    }

    /** Czy w tym miejscu stoi arena o podanym id. */
    static boolean isBuilt(org.bukkit.World w, int ox, int oy, int oz, String id) {
        // A slot with no arena gives null here, which yields false. id itself must not be null.
        return id.equals(BUILT.get(slot(w, ox, oy, oz)));
    }
    static void markBuilt(org.bukkit.World w, int ox, int oy, int oz, String id) {
        BUILT.put(slot(w, ox, oy, oz), id);
        // Marking an arena starts an empty journal, replacing any earlier one for that slot.
        JOURNALS.put(slot(w, ox, oy, oz), new BlockJournal());
        saveBuilt(w);
    }

    /** Usuwa zapis areny razem z jej dziennikiem blokow. */
    static void forget(org.bukkit.World w, int ox, int oy, int oz) {
        // The world data is rewritten only when an entry was actually removed. The journal is
        // dropped either way.
        if (BUILT.remove(slot(w, ox, oy, oz)) != null) saveBuilt(w);
        JOURNALS.remove(slot(w, ox, oy, oz));
    }

    // Dzienniki blokow dla kazdej areny, tylko w pamieci.
    private static final Map<String, BlockJournal> JOURNALS = new java.util.concurrent.ConcurrentHashMap<>();

    static BlockJournal journal(org.bukkit.World w, int ox, int oy, int oz) {
        // Returns null if the arena was never marked in this run, because journals are not saved.
        return JOURNALS.get(slot(w, ox, oy, oz));
    }
    static BlockJournal freshJournal(org.bukkit.World w, int ox, int oy, int oz) {
        // Replaces any existing journal for this slot.
        BlockJournal j = new BlockJournal();
        JOURNALS.put(slot(w, ox, oy, oz), j);
        return j;
    }

    // Polosie eliptycznego pola, odleglosc spawnow od srodka i wysokosc sufitu.
    static final int FIELD_RX = 18;
    static final int FIELD_RZ = 13;
    static final int SPAWN_DX = 11;
    static final int FIELD_CEILING = 20;
    // Zasieg calej areny od srodka: wysokosc i polosie.
    static final int ARENA_TOP = 48;
    static final int ARENA_REACH_X = 49;
    static final int ARENA_REACH_Z = 44;

    static double fieldRadius(double dx, double dz, int extra) {
        // Odleglosc znormalizowana do elipsy powiekszonej o extra; <= 1.0 oznacza wnetrze.
        double rx = FIELD_RX + extra, rz = FIELD_RZ + extra;
        // For example, dx 18, dz 0 gives 1.0, which is the edge. With extra 1 it gives 18/19,
        // which is inside.
        return Math.sqrt(dx * dx / (rx * rx) + dz * dz / (rz * rz));
    }

    /** Czy punkt lezy w przestrzeni gry: nad podloga, pod sufitem i wewnatrz elipsy. */
    static boolean fieldInterior(int dx, int dy, int dz) {
        return dy >= 1 && dy < FIELD_CEILING && fieldRadius(dx, dz, 0) <= 1.0;
    }

    // Sufit z barier nad polem, o jeden blok szerszy od elipsy.
    static void ceiling(World w, int ox, int oy, int oz) {
        // The loop bounds cover the ellipse enlarged by 1 (semi-axes 19 and 14) plus one more
        // block.
        for (int dx = -20; dx <= 20; dx++)
            for (int dz = -15; dz <= 15; dz++)
                if (fieldRadius(dx, dz, 1) <= 1.0)
                    set(w, ox + dx, oy + FIELD_CEILING, oz + dz, Material.BARRIER);
    }

    static Material bwColor(int side, String kind) {
        String color = switch (side) {
            case 1 -> "BLUE";
            case 2 -> "RED";
            case 3 -> "GREEN";
            default -> "YELLOW";
        };
        // kind must name a material that exists in all four colors, or valueOf throws
        // IllegalArgumentException.
        return Material.valueOf(color + "_" + kind);
    }

    /**
     * This builds four barrier walls from y1 to y2 and then a barrier roof at y2.
     */
    private static void box(World w, int x1, int y1, int z1, int x2, int y2, int z2) {
        for (int y = y1; y <= y2; y++) {
            for (int x = x1; x <= x2; x++) {
                set(w, x, y, z1, Material.BARRIER);
                set(w, x, y, z2, Material.BARRIER);
            }
            for (int z = z1; z <= z2; z++) {
                set(w, x1, y, z, Material.BARRIER);
                set(w, x2, y, z, Material.BARRIER);
            }
        }
        // Dach z barier.
        for (int x = x1; x <= x2; x++)
            for (int z = z1; z <= z2; z++)
                set(w, x, y2, z, Material.BARRIER);
    }

    // Zamienia na powietrze kazdy blok prostopadloscianu, ktory nie jest juz powietrzem.
    static void clear(World w, int x1, int y1, int z1, int x2, int y2, int z2) {
        for (int x = x1; x <= x2; x++)
            for (int y = y1; y <= y2; y++)
                for (int z = z1; z <= z2; z++)
                    if (w.getBlockAt(x, y, z).getType() != Material.AIR)
                        set(w, x, y, z, Material.AIR);
    }

    private static void set(World w, int x, int y, int z, Material m) {
        // bez aktualizacji fizyki
        w.getBlockAt(x, y, z).setType(m, false);
    }
}
