package pl.vellero.wdcz.games;

import java.util.Locale;
import java.util.Optional;

/** Tryby gier z identyfikatorem tekstowym. */
public enum GameKind {
  /**
   * The values are id, players per side and number of teams. DUELS is one player on each of two
   * sides.
   */
  DUELS("duels", 1, 2),
  BRIDGE("bridge", 4, 2),
  BEDWARS("bedwars", 4, 4),
  SKYWARS("skywars", 4, 12),
  FLAGWARS("flagwars", 4, 2);

  private final String id;
  private final int maxPerSide;
  private final int maxTeams;

  GameKind(String id, int maxPerSide, int maxTeams) {
    this.id = id;
    this.maxPerSide = maxPerSide;
    this.maxTeams = maxTeams;
  }

  /** Ilu graczy ma jedna drużyna w trybie. Pojedynki to 1 na 1. */
  public int maxPerSide() { return maxPerSide; }

  /** Maksymalna liczba drużyn w trybie. */
  public int maxTeams() { return maxTeams; }

  /** Czy wygrywa ostatnia drużyna, która została w grze (BedWars, SkyWars). */
  public boolean lastTeamStanding() {
    return this == BEDWARS || this == SKYWARS;
  }

  public String id() { return id; }

  /**
   * Matching ignores case. Null or unknown ids give an empty Optional.
   */
  public static Optional<GameKind> fromId(String raw) {
    if (raw == null) return Optional.empty();
    String s = raw.toLowerCase(Locale.ROOT);
    for (GameKind k : values()) if (k.id.equals(s)) return Optional.of(k);
    return Optional.empty();
  }
}
