package pl.vellero.wdcz;

import java.util.List;
import java.util.Locale;

/**
 * Skracanie id meczów do najkrótszego jednoznacznego prefiksu, wygodnego do podania w komendzie.
 */
public final class MatchDirectory {

    private MatchDirectory() {}

    /** Mecze, których id zaczyna się od prefiksu (bez względu na wielkość liter). */
    public static List<Models.MatchRef> find(List<Models.MatchRef> all, String prefix) {
        // A blank prefix matches nothing rather than every match.
        String p = prefix.trim().toLowerCase(Locale.ROOT);
        if (p.isEmpty()) return List.of();
        return all.stream()
                .filter(m -> m.match().id().toLowerCase(Locale.ROOT).startsWith(p))
                .toList();
    }

    /**
     * Najkrótszy prefiks id (od 4 znaków), który jednoznacznie wyróżnia mecz w podanym zbiorze.
     * Gdy żaden krótszy nie jest jednoznaczny, zwraca pełne id.
     */
    public static String shortId(List<Models.MatchRef> all, Models.MatchRef ref) {
        String id = ref.match().id();
        // Ids of four characters or fewer are returned whole. Matching ignores case, so ids that
        // differ only in case share every prefix and also get the full id.
        for (int len = 4; len < id.length(); len++) {
            String prefix = id.substring(0, len);
            if (find(all, prefix).size() == 1) return prefix;
        }
        return id;
    }
}
