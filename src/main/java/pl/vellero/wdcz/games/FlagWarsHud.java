/*
 * Turns a View snapshot of a Flag Wars match and a list of per-player Entry rows into three
 * displays for each player: a boss bar, a sidebar, and tab-list scores with a header and footer.
 * update is the entry point. For every player it builds the bar from barTitle, barProgress and
 * barColor, then board reuses or creates that player's scoreboard through open and fills it from
 * lines and footer. Text is looked up per player through GameMessages, so each viewer sees their
 * own language. Sides are numbered 1 and 2, and side 1 takes the first colour in COLORS.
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
 * Interfejs Flag Wars – trzy powierzchnie.
 * <ul>
 *   <li>bossbar u gory: strona 1 · wynik przejec wzgledem celu · strona 2;</li>
 *   <li>sidebar: czas, przejecia, stan flagi i overload kazdej strony, cel, wezel,
 *       Twoje przejecia/zabojstwa/zgony;</li>
 *   <li>tab: przejecia graczy w zespolach.</li>
 * </ul>
 */
final class FlagWarsHud extends MatchHud {

    /**
     * Objective names registered by open and looked up again by board; the two must stay in step.
     */
    private static final String SIDEBAR = "wdcz_fw";
    private static final String CAPS = "wdcz_fwc";

    FlagWarsHud() {
        super("Flag Wars");
    }

    /** Stan spotkania, ktory HUD zamienia w widoki. */
    record View(
            String arena,
            int left,
            boolean overtime,
            int caps1,
            int caps2,
            int target,
            FlagWarsGame.CellView cell1,
            FlagWarsGame.CellView cell2,
            int nodeIn,
            boolean nodeUp,
            int overload1,
            int overload2) {

        /**
         * Any side other than 1 reads the side 2 value; caps and overload below behave the same
         * way.
         */
        FlagWarsGame.CellView cell(int side) {
            return side == 1 ? cell1 : cell2;
        }

        int caps(int side) {
            return side == 1 ? caps1 : caps2;
        }

        int overload(int side) {
            return side == 1 ? overload1 : overload2;
        }
    }

    /** Linia tabu i sidebaru. */
    record Entry(UUID id, String name, int side, int captures, int kills, int deaths) {
    }

    /**
     * Indexed by side - 1, so side 1 is blue and side 2 red in the bar, sidebar, tab teams and
     * footer.
     */
    private static final NamedTextColor[] COLORS = {NamedTextColor.BLUE, NamedTextColor.RED};

    /**
     * Reads left to right as side 1 name, its pips, the bold score, side 2 pips, side 2 name.
     * Apart from score and colour, the two pips calls differ only in the last flag, false for side
     * 1 and true for side 2.
     */
    static Component barTitle(GameMessages m, View v) {
        Component gap = Component.text("  ");
        return Component.text(m.get("mg_side1") + " ", COLORS[0])
                .append(BridgeHud.pips(v.caps1(), v.target(), COLORS[0], false))
                .append(gap)
                .append(Component.text(v.caps1() + " : " + v.caps2(), NamedTextColor.WHITE, TextDecoration.BOLD))
                .append(gap)
                .append(BridgeHud.pips(v.caps2(), v.target(), COLORS[1], true))
                .append(Component.text(" " + m.get("mg_side2"), COLORS[1]));
    }

    /** Postep paska to wynik prowadzacej strony wzgledem celu. */
    static float barProgress(View v) {
        // Leader's captures over the target, clamped to 0..1. With 3 to 1 captures and a target of
        // 5 the bar shows 3 / 5 = 0.6.
        return Math.max(0f, Math.min(1f, (float) Math.max(v.caps1(), v.caps2()) / (float) v.target()));
    }

    static BossBar.Color barColor(View v) {
        // A tie is white; otherwise the bar takes the colour of the side with more captures.
        return v.caps1() == v.caps2() ? BossBar.Color.WHITE
                : v.caps1() > v.caps2() ? BossBar.Color.BLUE : BossBar.Color.RED;
    }

    /** Stan flagi strony: w bazie, niesiona albo upuszczona. */
    static Component cellText(GameMessages m, FlagWarsGame.CellView c) {
        // The switch expression has no default, so a new CellView state will not compile until it
        // gets a case here.
        return switch (c.state()) {
            case HOME -> Component.text(m.get("fw_hud_home"), NamedTextColor.GREEN);
            case CARRIED -> Component.text(m.get("fw_hud_carried", c.carrier()), NamedTextColor.GOLD);
            case DROPPED -> Component.text(m.get("fw_hud_dropped", c.returnsIn()), NamedTextColor.YELLOW);
        };
    }

    /** „2 przejecia" przy celu, ale „1 przejecie". */
    static String captures(GameMessages m, int n) {
        // Picks the plural message key. 1 gives fw_caps_1; endings 2 to 4 give fw_caps_2, except
        // 12 to 14; everything else gives fw_caps_5. So 22 uses "2", 12 uses "5", and 0 or 5 use
        // "5". The chosen key receives n as its argument.
        int mod10 = n % 10;
        int mod100 = n % 100;
        String form = n == 1 ? "1" : (mod10 >= 2 && mod10 <= 4 && (mod100 < 12 || mod100 > 14)) ? "2" : "5";
        return m.get("fw_caps_" + form, n);
    }

    /** Linie sidebaru: obie strony, cel, wezel i na dole Twoje przejecia/zabojstwa/zgony.
     *  Wiersz overloadu pokazuje sie tylko, gdy licznik strony jest wiekszy od zera. */
    static List<BedWarsHud.Line> lines(GameMessages m, View v, int viewerSide, Entry mine) {
        // Row order: arena and clock, blank, then for each side a score row, a flag row and an
        // optional overload row. After those come a blank, the target, the node, and last the
        // viewer's own stats when mine is not null.
        List<BedWarsHud.Line> out = new ArrayList<>();
        // This one blank Line instance is reused for every spacer.
        BedWarsHud.Line blank = new BedWarsHud.Line(Component.empty(), Component.empty());
        Component clock = v.overtime()
                ? Component.text(m.get("fw_hud_overtime") + " " + BedWarsHud.clock(v.left()), NamedTextColor.GOLD)
                : Component.text(BedWarsHud.clock(v.left()), NamedTextColor.WHITE);
        out.add(new BedWarsHud.Line(Component.text(v.arena(), NamedTextColor.GRAY), clock));
        out.add(blank);
        // viewerSide decides which side row gets the "you" tag; a value outside 1..2 tags neither
        // side.
        for (int side = 1; side <= 2; side++) {
            Component left = Component.text("■ ", COLORS[side - 1]).append(Component.text(m.get("mg_side" + side), NamedTextColor.WHITE));
            if (side == viewerSide) {
                left = left.append(Component.text(" " + m.get("mg_bw_you"), NamedTextColor.GRAY));
            }
            // Najpierw wynik strony, pod nim stan jej flagi.
            out.add(new BedWarsHud.Line(left, Component.text(String.valueOf(v.caps(side)), NamedTextColor.WHITE)));
            out.add(new BedWarsHud.Line(Component.text("  " + m.get("fw_hud_cell"), NamedTextColor.GRAY), cellText(m, v.cell(side))));
            // The overload count is formatted with the same clock helper as the match time.
            if (v.overload(side) > 0) {
                out.add(new BedWarsHud.Line(Component.text("  " + m.get("fw_hud_overload"), NamedTextColor.GRAY),
                        Component.text(BedWarsHud.clock(v.overload(side)), NamedTextColor.GOLD)));
            }
        }
        out.add(blank);
        out.add(new BedWarsHud.Line(Component.text(m.get("fw_hud_target"), NamedTextColor.GRAY), Component.text(captures(m, v.target()), NamedTextColor.WHITE)));
        // Shows the "up" label while nodeUp is set; otherwise shows nodeIn formatted as a clock.
        out.add(new BedWarsHud.Line(Component.text(m.get("mg_br_hud_node"), NamedTextColor.GRAY),
                v.nodeUp() ? Component.text(m.get("mg_br_hud_node_up"), NamedTextColor.AQUA)
                        : Component.text(BedWarsHud.clock(v.nodeIn()), NamedTextColor.WHITE)));
        // With no Entry for the viewer, the stats block and its spacer are left out.
        if (mine != null) {
            out.add(blank);
            out.add(new BedWarsHud.Line(Component.text(m.get("fw_hud_caps"), NamedTextColor.GRAY), Component.text(String.valueOf(mine.captures()), NamedTextColor.WHITE)));
            out.add(new BedWarsHud.Line(Component.text(m.get("mg_bw_kills"), NamedTextColor.GRAY), Component.text(String.valueOf(mine.kills()), NamedTextColor.WHITE)));
            out.add(new BedWarsHud.Line(Component.text(m.get("mg_br_hud_deaths"), NamedTextColor.GRAY), Component.text(String.valueOf(mine.deaths()), NamedTextColor.WHITE)));
        }
        return out;
    }

    static Component footer(GameMessages m, View v) {
        // Produces the side 1 name, "3 : 1" and the side 2 name, framed by squares in the side
        // colours.
        return Component.text("■ ", COLORS[0])
                .append(Component.text(m.get("mg_side1") + " " + v.caps1() + " : " + v.caps2() + " " + m.get("mg_side2"), NamedTextColor.WHITE))
                .append(Component.text(" ■", COLORS[1]));
    }

    /**
     * Each call redraws everything for every listed player. sideOf must return the player's side
     * (1 or 2) so the sidebar can mark their own team.
     */
    void update(List<Player> players, List<Entry> entries, View view, ToIntFunction<UUID> sideOf) {
        for (Player p : players) {
            GameMessages m = GameMessages.of(p);
            showBar(p, barTitle(m, view), barProgress(view), barColor(view));
            board(p, m, view, entries, sideOf.applyAsInt(p.getUniqueId()));
        }
    }

    private void board(Player p, GameMessages m, View view, List<Entry> entries, int side) {
        board(() -> {
            // The cached board is reused only while the player still has it set. If another
            // scoreboard replaced it, open builds and sets a fresh one.
            Scoreboard board = boards.get(p.getUniqueId());
            if (board == null || p.getScoreboard() != board) {
                board = open(p, m);
            }
            Entry mine = null;
            // Linear scan for the viewer's Entry; if ids repeat, the last match wins.
            for (Entry e : entries) {
                if (e.id().equals(p.getUniqueId())) {
                    mine = e;
                }
            }
            writeLines(board.getObjective(SIDEBAR), lines(m, view, side, mine));

            Objective caps = board.getObjective(CAPS);
            // Tab scores are keyed by player name, and each name goes on team fw1 or fw2 for its
            // colour and prefix. A side outside 1..2 finds no team, so only the score is set.
            for (Entry e : entries) {
                caps.getScore(e.name()).setScore(e.captures());
                Team team = board.getTeam("fw" + e.side());
                if (team != null && !team.hasEntry(e.name())) {
                    team.addEntry(e.name());
                }
            }
            // Header and footer are resent on every update so the clock and score stay current.
            p.sendPlayerListHeaderAndFooter(
                    tabHeader("Flag Wars · " + view.arena() + " · " + BedWarsHud.clock(view.left())),
                    footer(m, view));
        });
    }

    private Scoreboard open(Player p, GameMessages m) {
        // Each player gets a separate board, because its objective title and lines use that
        // player's language.
        Scoreboard board = Bukkit.getScoreboardManager().getNewScoreboard();
        Objective sidebar = board.registerNewObjective(SIDEBAR, Criteria.DUMMY,
                Component.text("FLAG WARS", NamedTextColor.AQUA, TextDecoration.BOLD));
        sidebar.setDisplaySlot(DisplaySlot.SIDEBAR);
        // The tab objective title stays in the language seen when the board was made.
        Objective caps = board.registerNewObjective(CAPS, Criteria.DUMMY, Component.text(m.get("fw_hud_caps")));
        caps.setDisplaySlot(DisplaySlot.PLAYER_LIST);
        // Registers the teams fw1 and fw2 that board looks up by side.
        for (int side = 1; side <= 2; side++) {
            Team team = board.registerNewTeam("fw" + side);
            team.color(COLORS[side - 1]);
            team.prefix(Component.text("■ ", COLORS[side - 1]));
        }
        // Setting and caching the board together keeps the identity check in board valid on the
        // next update.
        p.setScoreboard(board);
        boards.put(p.getUniqueId(), board);
        return board;
    }

}
