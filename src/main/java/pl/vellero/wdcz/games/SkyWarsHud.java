/*
 * Builds the SkyWars display for each player: a private scoreboard with a sidebar objective,
 * nametag teams, and the tab-list header. update passes two callbacks to the inherited tags and
 * board helpers. Each callback takes the player's stored board from boards, or builds and
 * registers a new one through open. The sidebar rows come from lines, which reads only the game
 * and the message bundle.
 */
package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/** Sidebar, nametags and tab header for SkyWars matches. */
final class SkyWarsHud
    extends MatchHud {

  private static final String SIDEBAR = "wdcz_sw";

  SkyWarsHud() { super("SkyWars"); }

  /** Formats seconds as m:ss. */
  private static String shortClock(int seconds) {
    // Minutes are not capped at 59, so 125 gives "2:05" and 3600 gives "60:00".
    return (seconds / 60) + ":" + String.format("%02d", seconds % 60);
  }

  /** Pure: pinned top lines (map · next-timer · teams · crew remaining). */
  static List<BedWarsHud.Line> lines(GameMessages m, SkyWarsGame game, int viewerSide) {
    List<BedWarsHud.Line> out = new ArrayList<>();
    out.add(new BedWarsHud.Line(Component.text(game.mapName(m), NamedTextColor.GRAY),
        Component.text(BedWarsHud.clock(game.clock()), NamedTextColor.WHITE)));
    // A negative value from hudNextLeft turns both cells red and shows a bullet in place of a
    // countdown.
    int left = game.hudNextLeft();
    out.add(new BedWarsHud.Line(
        Component.text(m.get(game.hudNextKey()),
            left < 0 ? NamedTextColor.RED : NamedTextColor.GOLD),
        Component.text(left < 0 ? "•" : shortClock(left),
            left < 0 ? NamedTextColor.RED : NamedTextColor.WHITE)));
    out.add(new BedWarsHud.Line(Component.text(m.get("sw_hud_teams"), NamedTextColor.GRAY),
        Component.text(String.valueOf(game.hudTeamsLeft()), NamedTextColor.WHITE)));
    // The crew row appears only when teams have more than one player and the viewer's side is
    // positive. For example, with team size 2 and one survivor, it reads "1/2" in green.
    if (game.teamSize() > 1 && viewerSide > 0) {
      int alive = game.aliveIn(viewerSide);
      out.add(new BedWarsHud.Line(Component.text(m.get("sw_hud_crew"), NamedTextColor.GRAY),
          Component.text(alive + "/" + game.teamSize(),
              alive > 0 ? NamedTextColor.GREEN : NamedTextColor.RED)));
    }
    return out;
  }

  void update(SkyWarsGame game, List<Player> players) {
    // Nametag teams for every listed entry, on each viewer's own board.
    tags(() -> {
      List<BedWarsHud.Entry> entries = game.hudEntries();
      for (Player p : players) {
        Scoreboard b = boards.get(p.getUniqueId());
        // If the player is showing some other scoreboard, a fresh one is opened, and open replaces
        // the stored entry.
        if (b == null || p.getScoreboard() != b) b = open(p);
        for (int i = 0; i < entries.size(); i++) {
          BedWarsHud.Entry e = entries.get(i);
          Team team = BedWarsHud.gearTeam(b, "sw", e, i, game);
          // gearTeam may return null, and then the entry is skipped; the hasEntry check stops
          // repeat updates from re-adding names.
          if (team != null && !team.hasEntry(e.name())) team.addEntry(e.name());
        }
      }
    });
    board(() -> {
      for (Player p : players) {
        GameMessages m = GameMessages.of(p);
        Scoreboard b = boards.get(p.getUniqueId());
        if (b == null || p.getScoreboard() != b) b = open(p);
        // The objective looked up by SIDEBAR is always present, because open registers it on every
        // board it creates.
        writeLines(b.getObjective(SIDEBAR), lines(m, game, game.sideOf(p.getUniqueId())));
        p.sendPlayerListHeaderAndFooter(
            tabHeader("SkyWars · " + game.mapName(m) + " · "
                + BedWarsHud.clock(game.clock())), Component.empty());
      }
    });
  }

  private Scoreboard open(Player p) {
    Scoreboard board = Bukkit.getScoreboardManager().getNewScoreboard();
    Objective sidebar = board.registerNewObjective(SIDEBAR, Criteria.DUMMY,
        Component.text("SKYWARS", NamedTextColor.AQUA, TextDecoration.BOLD));
    sidebar.setDisplaySlot(DisplaySlot.SIDEBAR);
    // Team for eliminated players.
    Team out = board.registerNewTeam("sw9out");
    out.color(NamedTextColor.DARK_GRAY);
    out.prefix(Component.text("✖ ", NamedTextColor.DARK_GRAY));
    // The board is both shown and stored, so the identity check in update matches on later calls.
    p.setScoreboard(board);
    boards.put(p.getUniqueId(), board);
    return board;
  }
}
