package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import pl.vellero.wdcz.Models;
import pl.vellero.wdcz.Roster;

/**
 * Rozdział graczy na strony. Z ekipy bierzemy tylko tych, którzy są na serwerze. Obie strony muszą mieć co najmniej
 * jednego gracza i nie więcej niż {@link GameKind#maxPerSide}.
 */
public final class Sides {
    static final String UNLINKED = "@unlinked";
    static final String OFFLINE = "@offline";

    private Sides() {}

    /** Kto po czyjej stronie. */
    public record Assignment(List<UUID> side1, List<UUID> side2) {}

    /**
     * Dlaczego się nie udało — klucz komunikatu i szczegóły. Przy brakujących graczach {@code detail} to ich lista
     * z dopiskiem @unlinked / @offline — NIE tłumaczonym.
     */
    public record Problem(String key, String detail) {}

    /** Rozdzielenie stron — wszystko albo nic. */
    public record Result(Assignment assignment, Problem problem) {
        public boolean ok() {
            return assignment != null;
        }
    }

    /**
     * Wszyscy gracze obu uczestników muszą być podpięci i na serwerze, inaczej zwraca {@code mg_missing_players}.
     * Pusta strona daje {@code mg_need_two_sides}, za liczna {@code mg_too_many_players}.
     */
    public static Result assign(Models.Participant p1, Models.Participant p2, Set<UUID> online, GameKind kind) {
        // A missing participant is reported as a missing side, with an empty detail.
        if (p1 == null || p2 == null) return fail("mg_need_two_sides", "");

        List<UUID> side1 = new ArrayList<>();
        List<UUID> side2 = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        // Both participants are collected before any check, so the detail lists every missing
        // player, first participant's players first.
        collect(p1, online, side1, missing);
        collect(p2, online, side2, missing);

        // Checked before empty sides, so a side whose players are all offline reports
        // mg_missing_players. mg_need_two_sides here only means a participant with no players.
        if (!missing.isEmpty()) {
            return fail("mg_missing_players", String.join(", ", missing));
        }
        if (side1.isEmpty() || side2.isEmpty()) {
            return fail("mg_need_two_sides", "");
        }
        // The limit is inclusive: exactly maxPerSide players passes. Detail is the kind id, a
        // space, then the limit.
        if (side1.size() > kind.maxPerSide() || side2.size() > kind.maxPerSide()) {
            return fail("mg_too_many_players", kind.id() + " " + kind.maxPerSide());
        }
        return new Result(new Assignment(side1, side2), null);
    }

    /**
     * Strony z tych, którzy są na serwerze — nieobecni są pomijani, a każda strona jest obcinana do
     * {@link GameKind#maxPerSide} w kolejności z listy graczy.
     */
    public static Result assignPresent(Models.Participant p1, Models.Participant p2, Set<UUID> online, GameKind kind) {
        if (p1 == null || p2 == null) return fail("mg_need_two_sides", "");
        // Unlike assign, absent or unlinked players are dropped silently, and online players
        // beyond the limit are cut without an error.
        List<UUID> side1 = present(p1, online, kind.maxPerSide());
        List<UUID> side2 = present(p2, online, kind.maxPerSide());
        if (side1.isEmpty() || side2.isEmpty()) return fail("mg_need_two_sides", "");
        return new Result(new Assignment(side1, side2), null);
    }

    /**
     * Same as assignPresent but generalized over N-team rosters. One list per team, offline members skipped.
     * Returns null when there are fewer than two or more than {@link GameKind#maxTeams} teams, or when a team
     * has nobody on the server.
     */
    public static List<List<UUID>> assignTeamsPresent(List<Models.Participant> sides, Set<UUID> online, GameKind kind) {
        // Returns null instead of a Result, so callers get no reason. Two up to maxTeams teams,
        // inclusive, are allowed.
        if (sides == null || sides.size() < 2 || sides.size() > kind.maxTeams()) return null;
        List<List<UUID>> out = new ArrayList<>();
        for (Models.Participant p : sides) {
            // One null participant voids the whole list.
            if (p == null) return null;
            List<UUID> team = present(p, online, kind.maxPerSide());
            if (team.isEmpty()) return null;
            out.add(team);
        }
        return out;
    }

    /** Ktos jest, jesli ma podpiete konto Minecraft
         * i ten gracz gra teraz na serwerze. */
    private static List<UUID> present(Models.Participant participant, Set<UUID> online, int max) {
        List<UUID> out = new ArrayList<>();
        for (Models.Player player : participant.playersOrEmpty()) {
            UUID uuid = Roster.parseUuid(player.minecraftUuid());
            if (uuid == null || !online.contains(uuid)) continue;
            // The first max online players in roster order are kept. With max of zero or less the
            // list stays empty.
            if (out.size() < max) out.add(uuid);
        }
        return out;
    }

    /** Obecnych dopisuje do strony, pozostałych do listy brakujących z powodem. */
    private static void collect(Models.Participant participant, Set<UUID> online, List<UUID> into, List<String> missing) {
        for (Models.Player player : participant.playersOrEmpty()) {
            UUID uuid = Roster.parseUuid(player.minecraftUuid());
            // Falls back to the Discord user id when no Minecraft name is set.
            String label = player.minecraftName() != null ? player.minecraftName() : "Discord " + player.discordUserId();
            if (uuid == null) {
                // Bez podpiętego konta nie sprawdzimy, czy gracz jest na serwerze — liczy się jako brakujący.
                missing.add(label + " (" + Sides.UNLINKED + ")");
                continue;
            }
            if (!online.contains(uuid)) {
                missing.add(label + " (" + Sides.OFFLINE + ")");
                continue;
            }
            into.add(uuid);
        }
    }

    private static Result fail(String key, String detail) {
        return new Result(null, new Problem(key, detail));
    }

}
