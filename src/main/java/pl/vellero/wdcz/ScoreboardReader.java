package pl.vellero.wdcz;

import java.util.Optional;

import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Czyta wynik meczu z tablicy Scoreboard.
 *
 * Objective zawiera dwa wpisy (entries) z liczbowym score odpowiadającym
 * wynikowi drużyny — tutaj tylko odczyt i walidacja.
 */
public final class ScoreboardReader {

    /** Wynik odczytu tablicy. */
    public sealed interface Reading permits Scores, MissingObjective, MissingEntries {}

    /** Oba wyniki obecne. */
    public record Scores(int score1, int score2) implements Reading {}

    /** Objective o tej nazwie nie istnieje na tablicy. */
    public record MissingObjective(String objective) implements Reading {}

    /** Objective istnieje, ale brakuje score dla któregoś wpisu. */
    public record MissingEntries(String objective, String entry1, String entry2)
            implements Reading {}

    private ScoreboardReader() {
    }

    /**
     * Odczytuje wyniki dwóch wpisów z danego objective.
     *
     * @param scoreboard    aktualna tablica serwera
     * @param objectiveName nazwa objective
     * @param entry1        nazwa wpisu drużyny 1
     * @param entry2        nazwa wpisu drużyny 2
     */
    public static Reading read(Scoreboard scoreboard, String objectiveName,
                               String entry1, String entry2) {
        // A missing objective is reported before either entry is looked at.
        Objective objective = scoreboard.getObjective(objectiveName);
        if (objective == null) {
            return new MissingObjective(objectiveName);
        }
        Score s1 = objective.getScore(entry1);
        Score s2 = objective.getScore(entry2);
        // getScore returns a Score even for an entry that has none, so isScoreSet is what tells
        // absent from zero. If either entry is missing, both names are reported.
        if (!s1.isScoreSet() || !s2.isScoreSet()) {
            return new MissingEntries(objectiveName, entry1, entry2);
        }
        return new Scores(s1.getScore(), s2.getScore());
    }

    /**
     * {@code Optional.empty()} gdy wyniki są niewiarygodne (ujemne lub
     * większe niż 999).
     */
    public static Optional<Scores> valid(Scores scores) {
        int s1 = scores.score1();
        int s2 = scores.score2();
        // Both bounds are inclusive and both scores must pass. (999, 0) is kept; (5, 1000) or (-1,
        // 2) give empty.
        boolean ok = s1 >= 0 && s1 <= 999 && s2 >= 0 && s2 <= 999;
        return ok ? Optional.of(scores) : Optional.empty();
    }
}
