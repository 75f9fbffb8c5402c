package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import pl.vellero.wdcz.Models;

/** Statystyki meczu: zabójstwa, śmierci i asysty każdego gracza. */
public final class GameStats {
  private static final class Line { int kills, deaths, assists; }

  /**
   * Insertion order is kept, so toApi() lists players in the order they were first registered or
   * seen.
   */
  private final Map<UUID, Line> lines = new LinkedHashMap<>();

  /**
   * Every lookup, including kills(), deaths() and assists(), creates a zero row for an unknown id,
   * so that player then also appears in toApi().
   */
  private Line of(UUID id) { return lines.computeIfAbsent(id, k -> new Line()); }

  /** Uczestnik dostaje wiersz nawet wtedy, gdy zejdzie bez jednego zabójstwa. */
  public void register(UUID id) { of(id); }

  /** Rozlicza śmierć: śmierć ofiary, zabójstwo zabójcy i asysty pomocników. */
  public void death(UUID victim, DamageTracker.Credit credit) {
    of(victim).deaths++;
    // A death without a killer still counts for the victim and still credits assists.
    if (credit.killer() != null) of(credit.killer()).kills++;
    for (UUID assist : credit.assists()) of(assist).assists++;
  }

  public int kills(UUID id) { return of(id).kills; }
  public int deaths(UUID id) { return of(id).deaths; }
  public int assists(UUID id) { return of(id).assists; }

  /** Wiersze statystyk w postaci do wysłania do API. */
  public List<Models.PlayerStat> toApi(Function<UUID, Integer> slotOf, Function<UUID, String> nameOf) {
    List<Models.PlayerStat> out = new ArrayList<>();
    for (var e : lines.entrySet()) {
      Line l = e.getValue();
      out.add(new Models.PlayerStat(e.getKey(), nameOf.apply(e.getKey()), slotOf.apply(e.getKey()),
          l.kills, l.deaths, l.assists));
    }
    return out;
  }
}
