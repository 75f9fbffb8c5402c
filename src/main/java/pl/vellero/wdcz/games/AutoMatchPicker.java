/*
 * Chooses the next tournament match to start automatically. pick drops matches with an unknown
 * game mode or a busy id, orders the rest by round and then position, and returns the first one
 * that ready accepts. ready and needed share onlineLinked, which counts roster members whose
 * Minecraft UUID parses and is in the online set.
 */
package pl.vellero.wdcz.games;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import pl.vellero.wdcz.Models;
import pl.vellero.wdcz.Roster;

public final class AutoMatchPicker {
    private AutoMatchPicker() {}

    /**
     * Team size capped at the roster, or the whole roster when team size is 0 or less; size 2 with
     * a roster of 3 gives 2, and with a roster of 1 gives 1.
     */
    public static int needed(Models.Participant participant, int tournamentTeamSize) {
        int roster = participant.playersOrEmpty().size();
        return tournamentTeamSize > 0 ? Math.min(tournamentTeamSize, roster) : roster;
    }

    private static long onlineLinked(Models.Participant participant,
                                     Set<UUID> onlineLinked) {
        // Members whose UUID does not parse to a non-null value are not counted.
        return participant.playersOrEmpty().stream()
                .map(Models.Player::minecraftUuid)
                .map(Roster::parseUuid)
                .filter(id -> id != null && onlineLinked.contains(id))
                .count();
    }

    public static boolean ready(Models.MatchRef ref,
                                Set<UUID> onlineLinked,
                                int minPlayers) {
        var sides = ref.match().sides();
        // Fewer than two sides, or any null side, is never ready.
        if (sides.size() < 2 || sides.stream().anyMatch(side -> side == null)) return false;
        // With a positive minPlayers only the total online across all sides counts, so one side
        // may have nobody online.
        if (minPlayers > 0) {
            return sides.stream().mapToLong(side -> onlineLinked(side, onlineLinked)).sum()
                    >= minPlayers;
        }
        int teamSize = ref.tournament().teamSize();
        return sides.stream().allMatch(side -> {
            int needed = needed(side, teamSize);
            // needed > 0 rejects a side whose roster is empty.
            return needed > 0 && onlineLinked(side, onlineLinked) >= needed;
        });
    }

    /** First supported, not ignored and ready match, in round and then position order. */
    public static Optional<Models.MatchRef> pick(List<Models.MatchRef> games,
                                                 Set<UUID> onlineLinked,
                                                 int minPlayers,
                                                 Predicate<String> busy) {
        // Readiness is checked after sorting, so findFirst stops at the earliest ready match and
        // skips the ready checks after it.
        return games.stream()
                .filter(ref -> GameKind.fromId(ref.match().gameMode()).isPresent())
                .filter(ref -> !busy.test(ref.match().id()))
                .sorted(Comparator.comparingInt((Models.MatchRef ref) -> ref.match().round())
                        .thenComparingInt(ref -> ref.match().position()))
                .filter(ref -> ready(ref, onlineLinked, minPlayers))
                .findFirst();
    }
}
