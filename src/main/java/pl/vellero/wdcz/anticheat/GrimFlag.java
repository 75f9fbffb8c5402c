package pl.vellero.wdcz.anticheat;

import java.util.UUID;

/**
 * Flaga zgloszona przez GrimAC: {@code <uuid> <ping> <vl> <check> [| <szczegoly>]}.
 */
public record GrimFlag(UUID player, int ping, int vl, String check, String verbose) {

    static final int MAX_CHECK = 40;
    static final int MAX_VERBOSE = 200;

    /**
     * Parsuje argumenty komendy albo zwraca {@code null}, gdy sa niepoprawne.
     * Nazwa checka jest tu czyszczona z kolorow i obcych znakow.
     */
    public static GrimFlag parse(String[] args) {
        if (args == null || args.length < 4) {
            return null;
        }
        UUID id;
        try {
            id = UUID.fromString(args[0]);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // An unparsable ping becomes -1 (unknown). Suspicion leaves -1 out of its ping average and
        // its certainty signals. An unparsable vl becomes 0.
        int ping = intOr(args[1], -1);
        int vl = intOr(args[2], 0);
        StringBuilder check = new StringBuilder();
        StringBuilder verbose = new StringBuilder();
        boolean afterBar = false;
        for (int i = 3; i < args.length; i++) {
            // Only the first lone "|" splits the text. Later ones stay in the verbose part, and
            // "a|b" without spaces stays in the check name.
            if (!afterBar && args[i].equals("|")) {
                afterBar = true;
                continue;
            }
            StringBuilder to = afterBar ? verbose : check;
            if (to.length() > 0) {
                to.append(' ');
            }
            to.append(args[i]);
        }
        // Nazwa checka zostaje tylko z liter, cyfr, spacji, _ i -; verbose
        // traci tylko kolory i znaki sterujace i jest przycinany.
        String name = clean(check.toString(), MAX_CHECK)
                .replaceAll("[^A-Za-z0-9 _-]", "").trim();
        // The name is cut to 40 characters before filtering, so the result can be shorter. A name
        // made only of removed characters rejects the whole flag.
        if (name.isEmpty()) {
            return null;
        }
        // A negative vl is clamped to 0.
        return new GrimFlag(id, ping, Math.max(0, vl), name, clean(verbose.toString(), MAX_VERBOSE));
    }

    private static int intOr(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String clean(String s, int max) {
        // "§." drops the section sign together with the character after it, which is a color or
        // format code.
        String t = s.replaceAll("§.", "").replaceAll("\\p{Cntrl}", "").trim();
        return t.length() > max ? t.substring(0, max) : t;
    }
}
