package pl.vellero.wdcz.games;

/**
 * FirstTo - wynik meczu do progu punktow {@code target} dla dowolnej
 * liczby stron (domyslnie 2).
 */
public final class FirstTo {

    private final int target;
    private final int[] scores;
    /**
     * Once set, decided takes precedence over the points in winner().
     */
    private int decided; // 0 = decyduja punkty, inaczej strona wskazana przez decide()

    /** Mecz dwoch stron. */
    public FirstTo(int target) { this(target, 2); }

    public FirstTo(int target, int sides) {
        if (target < 1) throw new IllegalArgumentException("target must be >= 1");
        if (sides < 2) throw new IllegalArgumentException("sides must be >= 2");
        this.target = target;
        this.scores = new int[sides];
    }

    /** Punkt dla strony {@code side}; po zakonczeniu meczu ignorowany. */
    public void add(int side) {
        if (side < 1 || side > scores.length)
            throw new IllegalArgumentException("side must be 1.." + scores.length);
        // add() stops once a side reaches target, so at most one side can get there by points.
        if (finished()) return;
        scores[side - 1]++;
    }

    /**
     * Walkower: strona dostaje od razu punkty do progu meczu.
     */
    public void forfeit(int winnerSide) {
        if (winnerSide < 1 || winnerSide > scores.length)
            throw new IllegalArgumentException("side must be 1.." + scores.length);
        if (finished()) return;
        // Sets the side's points to exactly target, whatever they were before.
        scores[winnerSide - 1] = target;
    }

    /**
     * Rozstrzyga mecz na rzecz wskazanej strony, bez zmiany punktow.
     */
    public void decide(int winnerSide) {
        if (winnerSide < 1 || winnerSide > scores.length)
            throw new IllegalArgumentException("side must be 1.." + scores.length);
        if (finished()) return;
        decided = winnerSide;
    }

    /** Czy mecz ma juz zwyciezce. */
    public boolean finished() { return winner() != 0; }

    /** Zwycieska strona albo {@code 0}, gdy jeszcze nikt nie wygral. */
    public int winner() {
        if (decided > 0) return decided;
        for (int i = 0; i < scores.length; i++)
            if (scores[i] >= target) return i + 1;
        return 0;
    }

    /** Liczba stron meczu. */
    public int sides() { return scores.length; }

    /** Punkty strony {@code side} (1..sides). */
    public int score(int side) { return scores[side - 1]; }

    /** Punkty strony 1. */
    public int score1() { return scores[0]; }
    /** Punkty strony 2. */
    public int score2() { return scores[1]; }

    /** Prog punktow do wygranej. */
    public int target() { return target; }

    /**
     * Liczba wygranych potrzebna w serii best-of {@code bestOf}: Bo3 - 2,
     * Bo5 - 3; zawsze co najmniej 1.
     */
    public static int winsForBestOf(int bestOf) {
        // Examples: 3 gives 2, 5 gives 3, 4 gives 3. Zero or a negative value gives 1.
        return Math.max(1, bestOf / 2 + 1);
    }
}
