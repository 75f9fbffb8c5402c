/*
 * Builds the duel HUD for each player from a View snapshot made in that player's language. update
 * pushes two things per player: a boss bar with nicknames, pips and score, and a scoreboard. The
 * scoreboard is created by open and cached in the inherited boards map. It is recreated when the
 * player is showing a different scoreboard. Each refresh rewrites the sidebar lines, the tab-list
 * round scores, team membership, and the tab header and footer. The static helpers only build
 * components or strings, so they can be used without a scoreboard.
 */
package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * HUD Duels: boss bar z wynikiem i kropkami rund, sidebar, tablista z rundami oraz kolory drużyn.
 */
final class DuelsHud extends MatchHud {

    /**
     * Objective names registered in open and looked up again in board; both places must use the
     * same names.
     */
    private static final String SIDEBAR = "wdcz_du";
    private static final String ROUNDS = "wdcz_dur";
    /** Powyżej tylu rund docelowych kropki nie są pokazywane. */
    static final int MAX_PIPS = 8;

    DuelsHud() { super("Duels"); }

    /** Stan meczu pokazywany w HUD. */
    record View(String arena, long seconds, String name1, String name2,
                int rounds1, int rounds2, int target, String kit, int platform, int crumbleIn) {
        /**
         * Platform 0 makes the sidebar show damage stats instead of platform rows, and crumbleIn
         * -1 is drawn as a dash.
         */
        View(String arena, long seconds, String name1, String name2, int rounds1, int rounds2, int target, String kit) {
            this(arena, seconds, name1, name2, rounds1, rounds2, target, kit, 0, -1);
        }
        /**
         * The kit label defaults to "UHC", which appears in the sidebar title and the tab header.
         */
        View(String arena, long seconds, String name1, String name2, int rounds1, int rounds2, int target) {
            this(arena, seconds, name1, name2, rounds1, rounds2, target, "UHC");
        }
    }

    /** Gracz meczu: strona oraz zadane i otrzymane obrażenia w punktach zdrowia. */
    record Entry(UUID id, String name, int side, double dealt, double taken) {}

    /**
     * Index 0 belongs to side 1 and index 1 to side 2, for names, pips, sidebar squares and team
     * prefixes.
     */
    static final TextColor[] COLORS = { TextColor.color(0x22D3EE), TextColor.color(0xA78BFA) };

    private static final NamedTextColor[] TAB_COLORS = { NamedTextColor.AQUA, NamedTextColor.LIGHT_PURPLE };

    /**
     * Kropki wygranych rund; przy celu powyżej {@link #MAX_PIPS} pusty komponent.
     * @param mirrored wypełnia kropki od prawej strony
     */
    static Component pips(int rounds, int target, TextColor color, boolean mirrored) {
        if (target > MAX_PIPS) return Component.empty();
        Component out = Component.empty();
        for (int i = 0; i < target; i++) {
            // Example with rounds 2 and target 5: unmirrored gives ●●○○○, mirrored lights i >= 3
            // and gives ○○○●●, so side 2 fills from the score outward.
            boolean on = mirrored ? i >= target - rounds : i < rounds;
            out = out.append(on ? Component.text("●", color) : Component.text("○", NamedTextColor.DARK_GRAY));
        }
        return out;
    }

    /** Tytuł boss bara: nick, kropki, wynik, kropki, nick. */
    static Component barTitle(View v) {
        // With pips shown, two spaces separate them from the score; without pips, one space
        // separates the names from the score.
        Component gap = Component.text(v.target() > MAX_PIPS ? " " : "  ");
        return Component.text(v.name1() + " ", COLORS[0]).append(pips(v.rounds1(), v.target(), COLORS[0], false))
                .append(gap)
                .append(Component.text(v.rounds1() + " : " + v.rounds2(), NamedTextColor.WHITE, TextDecoration.BOLD))
                .append(gap)
                .append(pips(v.rounds2(), v.target(), COLORS[1], true)).append(Component.text(" " + v.name2(), COLORS[1]));
    }

    /** Wypełnienie = wynik prowadzącego względem celu. */
    static float barProgress(View v) { return Math.max(0f, Math.min(1f, (float) Math.max(v.rounds1(), v.rounds2()) / v.target())); }

    /** Kolor paska: biały przy remisie, niebieski gdy prowadzi strona 1, purpurowy gdy strona 2. */
    static BossBar.Color barColor(View v) {
        return v.rounds1() == v.rounds2() ? BossBar.Color.WHITE : v.rounds1() > v.rounds2() ? BossBar.Color.BLUE : BossBar.Color.PURPLE;
    }

    /** Liczba rund w polskiej formie liczebnika (1 / 2-4 / 5+). */
    static String rounds(GameMessages m, int n) {
        // Example: n=3 gives m10 3 and form "2"; n=12 gives m100 12 and form "5"; n=22 gives "2";
        // n=21 gives "5". The message receives n as its argument.
        int m10 = n % 10, m100 = n % 100;
        String form = n == 1 ? "1" : m10 >= 2 && m10 <= 4 && (m100 < 12 || m100 > 14) ? "2" : "5";
        return m.get("mg_du_rounds_" + form, n);
    }

    /** Punkty zdrowia jako serca, z separatorem dziesiętnym z tłumaczeń. */
    static String hearts(GameMessages m, double halves) {
        // Input is in health points, where two points make one heart, rounded to a whole point
        // first. For example, 7.4 becomes 7 and then 3.5, and 8.0 becomes 4.0, which is printed as
        // "4".
        double h = Math.round(halves) / 2.0;
        String s = h == Math.rint(h) ? String.valueOf((long) h) : String.valueOf(h);
        return s.replace(".", m.get("num_decimal")) + " ❤";
    }

    /** Wiersze sidebara: arena i czas, obie strony z wynikiem, cel, a potem platforma albo statystyki obrażeń. */
    static List<BedWarsHud.Line> lines(GameMessages m, View v, int viewerSide, Entry mine) {
        List<BedWarsHud.Line> out = new ArrayList<>();
        BedWarsHud.Line spacer = new BedWarsHud.Line(Component.empty(), Component.empty());
        // A null arena shows the plain "Duels" label; otherwise the label is translated from the
        // key arena_<id>.
        String arena = v.arena() == null ? "Duels" : m.get("arena_" + v.arena());
        out.add(new BedWarsHud.Line(Component.text(arena, NamedTextColor.GRAY), Component.text(BedWarsHud.clock(v.seconds()), NamedTextColor.WHITE)));
        out.add(spacer);
        for (int s = 1; s <= 2; s++) {
            Component row = Component.text("■ ", COLORS[s - 1]).append(Component.text(s == 1 ? v.name1() : v.name2(), NamedTextColor.WHITE));
            // viewerSide comes from sideOf, so a value other than 1 or 2 tags neither row as the
            // viewer's.
            if (s == viewerSide) row = row.append(Component.text(" " + m.get("mg_bw_you"), NamedTextColor.GRAY));
            int r = s == 1 ? v.rounds1() : v.rounds2();
            out.add(new BedWarsHud.Line(row, Component.text(String.valueOf(r), NamedTextColor.WHITE)));
        }
        out.add(spacer);
        out.add(new BedWarsHud.Line(Component.text(m.get("mg_du_hud_target"), NamedTextColor.GRAY), Component.text(rounds(m, v.target()), NamedTextColor.WHITE)));
        // The platform rows take priority over damage stats. With platform 0 and no Entry for the
        // viewer, the sidebar ends at the target row.
        if (v.platform() > 0) {
            out.add(spacer);
            out.add(new BedWarsHud.Line(Component.text(m.get("mg_du_hud_platform"), NamedTextColor.GRAY), Component.text(m.get("mg_du_hud_blocks", v.platform()), NamedTextColor.WHITE)));
            // crumbleIn is shown in seconds as m:ss, for example 75 gives "1:15". It turns red at
            // 3 or fewer.
            out.add(new BedWarsHud.Line(Component.text(m.get("mg_du_hud_crumble"), NamedTextColor.GRAY),
                    v.crumbleIn() < 0 ? Component.text("—", NamedTextColor.DARK_GRAY) : Component.text(v.crumbleIn() / 60 + ":" + String.format("%02d", v.crumbleIn() % 60), v.crumbleIn() <= 3 ? NamedTextColor.RED : NamedTextColor.GOLD)));
        } else if (mine != null) {
            out.add(spacer);
            out.add(new BedWarsHud.Line(Component.text(m.get("mg_du_hud_dealt"), NamedTextColor.GRAY), Component.text(hearts(m, mine.dealt()), NamedTextColor.WHITE)));
            out.add(new BedWarsHud.Line(Component.text(m.get("mg_du_hud_taken"), NamedTextColor.GRAY), Component.text(hearts(m, mine.taken()), NamedTextColor.WHITE)));
        }
        return out;
    }

    /**
     * Tab footer shows the same untranslated score line to everyone, with side 1 on the left.
     */
    static Component footer(View v) {
        return Component.text("■ ", COLORS[0]).append(Component.text(v.name1() + " " + v.rounds1() + " : " + v.rounds2() + " " + v.name2(), NamedTextColor.WHITE)).append(Component.text(" ■", COLORS[1]));
    }

    /** Nadaje HUD każdemu graczowi w jego języku. */
    void update(List<Player> players, List<Entry> entries, Function<GameMessages, View> view, ToIntFunction<UUID> sideOf) {
        // The view function is called once per player with that player's messages, so every player
        // gets texts in their own language.
        for (Player p : players) {
            GameMessages m = GameMessages.of(p);
            View v = view.apply(m);
            bar(p, v);
            board(p, m, v, entries, sideOf.applyAsInt(p.getUniqueId()));
        }
    }

    private void bar(Player p, View v) { showBar(p, barTitle(v), barProgress(v), barColor(v)); }

    private void board(Player p, GameMessages m, View v, List<Entry> entries, int mySide) { board(() -> {
        Scoreboard sb = boards.get(p.getUniqueId());
        // The board is reopened when none is cached or when the player is showing some other
        // scoreboard. open then replaces the cached one.
        if (sb == null || p.getScoreboard() != sb) sb = open(p, m, v);
        Entry mine = null;
        // If the id repeats, the last matching entry wins. It stays null for players missing from
        // entries, which hides the damage rows.
        for (Entry e : entries) if (e.id().equals(p.getUniqueId())) mine = e;
        writeLines(sb.getObjective(SIDEBAR), lines(m, v, mySide, mine));
        Objective rds = sb.getObjective(ROUNDS);
        for (Entry e : entries) {
            // Each entry's tab-list score is its side's round count. The team name "du"+side
            // matches the teams from open, so other side values get no team.
            rds.getScore(e.name()).setScore(e.side() == 1 ? v.rounds1() : v.rounds2());
            Team t = sb.getTeam("du" + e.side());
            // The hasEntry check stops the entry from being added again on every refresh.
            if (t != null && !t.hasEntry(e.name())) t.addEntry(e.name());
        }
        String arena = v.arena() == null ? "" : " · " + m.get("arena_" + v.arena());
        // The header reads "Duels <kit> · <arena> · <clock>", and the arena part is dropped when
        // it is null.
        p.sendPlayerListHeaderAndFooter(tabHeader("Duels " + v.kit() + arena + " · " + BedWarsHud.clock(v.seconds())), footer(v)); }); }

    private Scoreboard open(Player p, GameMessages m, View v) {
        Scoreboard sb = Bukkit.getScoreboardManager().getNewScoreboard();
        // The title takes the kit only when the board is opened, so a later kit change shows up
        // only after the board is reopened.
        Objective side = sb.registerNewObjective(SIDEBAR, Criteria.DUMMY, Component.text("DUELS " + v.kit().toUpperCase(Locale.ROOT), NamedTextColor.AQUA, TextDecoration.BOLD));
        side.setDisplaySlot(DisplaySlot.SIDEBAR);
        Objective rds = sb.registerNewObjective(ROUNDS, Criteria.DUMMY, Component.text(m.get("mg_du_hud_rounds")));
        rds.setDisplaySlot(DisplaySlot.PLAYER_LIST);
        for (int s = 1; s <= 2; s++) {
            Team t = sb.registerNewTeam("du" + s);
            t.color(TAB_COLORS[s - 1]);
            t.prefix(Component.text("■ ", COLORS[s - 1]));
        }
        // The board is set before caching, so the identity check in board matches it on the next
        // refresh.
        p.setScoreboard(sb);
        boards.put(p.getUniqueId(), sb);
        return sb;
    }
}
