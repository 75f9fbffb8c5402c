/*
 * Builds The Bridge match HUD and pushes it to each player: a boss bar with goal pips and the
 * score for both sides, a sidebar scoreboard for each player, goal counts in the player list, and
 * a tab header and footer. update is the entry point. For every player it resolves that player's
 * messages, sets the bar through showBar and fills the scoreboard inside board. Scoreboards are
 * cached per UUID in the inherited boards map, and open rebuilds one when it is missing or is no
 * longer the one the player sees. The static builders only turn a View and entries into
 * components, so they need no player.
 */
package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.ToIntFunction;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * HUD rundy The Bridge: belka bossa z golami obu stron i celem, boczny scoreboard z
 * czasem, wynikiem i Twoimi statystykami oraz nagłówek tab-listy.
 */
final class BridgeHud extends MatchHud {

    /**
     * With a target above 8, pips returns an empty component and barTitle narrows the gap to one
     * space, so only the numeric score remains.
     */
    static final int MAX_PIPS = 8; // przy celu 9+ belki nie da się wiernie narysować

    BridgeHud() {
        super("The Bridge");
    }

    /** Migawka stanu meczu. */
    record View(String arena, long seconds, int goals1, int goals2, int target,
                BridgeTwists.Hud twists) {
        /** Mecz bez aktywnych mechanik. */
        View(String arena, long seconds, int goals1, int goals2, int target) {
            this(arena, seconds, goals1, goals2, target, null);
        }
    }

    /** Statystyki jednego gracza w meczu. */
    record Entry(UUID id, String name, int side, int goals, int kills, int deaths) {}

    /**
     * Index 0 is side 1 and index 1 is side 2. Code indexes it as side - 1, and barColor and the
     * teams in open follow the same order.
     */
    private static final NamedTextColor[] COLORS = {NamedTextColor.BLUE, NamedTextColor.RED};

    /**
     * Objective names that open registers and board looks up again on every update.
     */
    private static final String SIDEBAR = "wdcz_br";
    private static final String GOALS = "wdcz_brg";

    /** Belka goli strony: zdobyte w kolorze strony, reszta szara. */
    static Component pips(int goals, int target, NamedTextColor color, boolean mirrored) {
        // With a target of 0 or less the loop does not run, so the result is also empty.
        if (target > MAX_PIPS) return Component.empty();
        Component out = Component.empty();
        for (int i = 0; i < target; i++) {
            // Side 2 fills from the right. For target 5 and goals 2 the unmirrored bar lights i =
            // 0 and 1, while the mirrored bar gets filled = 3 and lights i = 3 and 4, so both bars
            // grow toward the score in the middle. When goals exceed the target, every pip is lit
            // either way.
            int filled = mirrored ? target - goals : goals; // druga strona wypełnia belkę od prawej
            boolean on = mirrored ? i >= filled : i < filled;
            out = out.append(on ? Component.text("\u25cf", color) : Component.text("\u25cb", NamedTextColor.DARK_GRAY));
        }
        return out;
    }

    /** Tytuł belki bossa: strona 1, wynik, strona 2. */
    static Component barTitle(GameMessages m, View v) {
        // A wider gap when the pips are drawn, a single space when pips are empty.
        var gap = Component.text(v.target() > MAX_PIPS ? " " : "  ");
        return Component.text(m.get("mg_side1") + " ", COLORS[0])
            .append(pips(v.goals1(), v.target(), COLORS[0], false))
            .append(gap)
            .append(Component.text(v.goals1() + " : " + v.goals2(), NamedTextColor.WHITE, TextDecoration.BOLD))
            .append(gap)
            .append(pips(v.goals2(), v.target(), COLORS[1], true))
            .append(Component.text(" " + m.get("mg_side2"), COLORS[1]));
    }

    static float barProgress(View v) {
        // The fill follows the leading side: goals 3 and 1 with target 5 give 3 / 5 = 0.6. The
        // clamp holds a score past the target at 1.
        return Math.max(0f, Math.min(1f, (float) Math.max(v.goals1(), v.goals2()) / v.target()));
    }

    static BossBar.Color barColor(View v) {
        // White on a tie. Otherwise the leader's color from COLORS: blue when side 1 leads, red
        // when side 2 leads.
        return v.goals1() == v.goals2() ? BossBar.Color.WHITE : v.goals1() > v.goals2() ? BossBar.Color.BLUE : BossBar.Color.RED;
    }

    /** Liczba goli w odpowiedniej formie liczebnika. */
    static String goals(GameMessages m, int n) {
        // Picks the Polish plural form suffix: 1 gives "1", numbers ending in 2 to 4 except 12 to
        // 14 give "2" (3, 22, 104), and everything else gives "5" (0, 5, 11, 13, 21). The count is
        // also passed into the message.
        int mod10 = n % 10, mod100 = n % 100;
        String form = n == 1 ? "1"
            : (mod10 >= 2 && mod10 <= 4 && (mod100 < 12 || mod100 > 14)) ? "2"
            : "5";
        return m.get("mg_br_goals_" + form, n);
    }

    /** Linie bocznego scoreboardu, od góry. */
    static List<BedWarsHud.Line> lines(GameMessages m, View v, int viewerSide, Entry mine) {
        // Rows go top to bottom: arena with the match clock, one row per side, the target, then
        // the optional twists and personal stats blocks, each group preceded by the shared blank
        // row.
        List<BedWarsHud.Line> out = new ArrayList<>();
        var blank = new BedWarsHud.Line(Component.empty(), Component.empty());
        out.add(new BedWarsHud.Line(Component.text(v.arena(), NamedTextColor.GRAY),
            Component.text(BedWarsHud.clock(v.seconds()), NamedTextColor.WHITE)));
        out.add(blank);
        for (int side = 1; side <= 2; side++) {
            var left = Component.text("\u25a0 ", COLORS[side - 1])
                .append(Component.text(m.get("mg_side" + side), NamedTextColor.WHITE));
            // Marks the viewer's own side. A viewerSide other than 1 or 2 marks neither row.
            if (side == viewerSide) left = left.append(Component.text(" " + m.get("mg_bw_you"), NamedTextColor.GRAY));
            out.add(new BedWarsHud.Line(left,
                Component.text(String.valueOf(side == 1 ? v.goals1() : v.goals2()), NamedTextColor.WHITE)));
        }
        out.add(blank);
        out.add(new BedWarsHud.Line(Component.text(m.get("mg_br_hud_target"), NamedTextColor.GRAY),
            Component.text(goals(m, v.target()), NamedTextColor.WHITE)));
        var tw = v.twists();
        // The twists block is added only when it has something to show: the charge node row, an
        // anomaly row, or both.
        if (tw != null && (tw.charge() || tw.anomalyKey() != null)) {
            out.add(blank);
            // While the node is up the row shows the up text in aqua; otherwise it shows a
            // countdown built from nodeIn.
            if (tw.charge()) out.add(new BedWarsHud.Line(Component.text(m.get("mg_br_hud_node"), NamedTextColor.GRAY),
                tw.nodeUp() ? Component.text(m.get("mg_br_hud_node_up"), NamedTextColor.AQUA)
                    : Component.text(BedWarsHud.clock(tw.nodeIn()), NamedTextColor.WHITE)));
            if (tw.anomalyKey() != null) out.add(new BedWarsHud.Line(
                Component.text(m.get(tw.anomalyKey()), NamedTextColor.GRAY),
                tw.anomalyLeft() >= 0 ? Component.text(m.get("mg_br_hud_now", tw.anomalyLeft()), NamedTextColor.GOLD)
                    : Component.text(BedWarsHud.clock(tw.anomalyIn()), NamedTextColor.WHITE)));
        }
        // mine is null when the viewer has no Entry, and then the personal goals, kills and deaths
        // rows are left out.
        if (mine != null) {
            out.add(blank);
            out.add(new BedWarsHud.Line(Component.text(m.get("mg_br_hud_goals"), NamedTextColor.GRAY),
                Component.text(String.valueOf(mine.goals()), NamedTextColor.WHITE)));
            out.add(new BedWarsHud.Line(Component.text(m.get("mg_bw_kills"), NamedTextColor.GRAY),
                Component.text(String.valueOf(mine.kills()), NamedTextColor.WHITE)));
            out.add(new BedWarsHud.Line(Component.text(m.get("mg_br_hud_deaths"), NamedTextColor.GRAY),
                Component.text(String.valueOf(mine.deaths()), NamedTextColor.WHITE)));
        }
        return out;
    }

    /** Stopka tab-listy: wynik obu stron. */
    static Component footer(GameMessages m, View v) {
        return Component.text("\u25a0 ", COLORS[0]).append(Component.text(m.get("mg_side1") + " " + v.goals1()
                + " : " + v.goals2() + " " + m.get("mg_side2"), NamedTextColor.WHITE))
            .append(Component.text(" \u25a0", COLORS[1]));
    }

    /**
     * sideOf is asked once per player for the side that drives the sidebar marker. entries carries
     * every player's stats, and each board writes all of them.
     */
    void update(List<Player> players, List<Entry> entries, View view, ToIntFunction<UUID> sideOf) {
        for (Player p : players) {
            GameMessages m = GameMessages.of(p);
            bar(p, m, view);
            board(p, m, view, entries, sideOf.applyAsInt(p.getUniqueId()));
        }
    }

    private void bar(Player p, GameMessages m, View v) {
        showBar(p, barTitle(m, v), barProgress(v), barColor(v));
    }

    private void board(Player p, GameMessages m, View v, List<Entry> entries, int side) {
        board(() -> {
            Scoreboard board = boards.get(p.getUniqueId());
            // The cached board is reused only while the player is still shown it. If none is
            // cached or another scoreboard was set on the player, open builds and installs a fresh
            // one.
            if (board == null || p.getScoreboard() != board) board = open(p, m);
            Entry mine = null;
            // A linear scan for the viewer's own Entry. If several entries share the UUID, the
            // last one wins.
            for (Entry e : entries) {
                if (e.id().equals(p.getUniqueId())) mine = e;
            }
            writeLines(board.getObjective(SIDEBAR), lines(m, v, side, mine));
            var goals = board.getObjective(GOALS);
            for (Entry e : entries) {
                // Goal counts go into the player-list objective by name. Each name joins team br1
                // or br2 by its side, a side with no such team is skipped, and hasEntry avoids
                // re-adding on every update.
                goals.getScore(e.name()).setScore(e.goals());
                Team team = board.getTeam("br" + e.side());
                if (team != null && !team.hasEntry(e.name())) team.addEntry(e.name());
            }
            // Header and footer are resent on each update so the clock and score stay current.
            p.sendPlayerListHeaderAndFooter(
                tabHeader("The Bridge \u00b7 " + v.arena() + " \u00b7 " + BedWarsHud.clock(v.seconds())),
                footer(m, v));
        });
    }

    private Scoreboard open(Player p, GameMessages m) {
        // Each player gets a separate scoreboard, so the side marker and personal stats can differ
        // per viewer.
        Scoreboard board = Bukkit.getScoreboardManager().getNewScoreboard();
        var sidebar = board.registerNewObjective(SIDEBAR, Criteria.DUMMY,
            Component.text("THE BRIDGE", NamedTextColor.AQUA, TextDecoration.BOLD));
        sidebar.setDisplaySlot(DisplaySlot.SIDEBAR);
        // The goals objective takes its title from the messages at creation, and later updates
        // never change it.
        var goals = board.registerNewObjective(GOALS, Criteria.DUMMY, Component.text(m.get("mg_br_hud_goals")));
        goals.setDisplaySlot(DisplaySlot.PLAYER_LIST);
        for (int side = 1; side <= 2; side++) {
            // Teams br1 and br2 give names their side color and a square prefix. board looks them
            // up by these exact names.
            Team team = board.registerNewTeam("br" + side);
            team.color(COLORS[side - 1]);
            team.prefix(Component.text("\u25a0 ", COLORS[side - 1]));
        }
        p.setScoreboard(board);
        boards.put(p.getUniqueId(), board);
        return board;
    }
}
