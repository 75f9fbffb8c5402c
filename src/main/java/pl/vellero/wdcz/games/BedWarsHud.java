package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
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
 * The Bed Wars sidebar and tab skin.
 */
final class BedWarsHud extends MatchHud {

    /** One team's row: its bed, how many are alive, and whether it is out. */
    record TeamRow(int side, boolean bed, int alive, boolean out) {}

    /**
     * Everything one frame of the board draws.
     *
     * @param bedsIn seconds until beds fall, 0 once that has happened.
     * @param suddenIn seconds until sudden death, negative when not shown, 0 when it strikes.
     * @param twists the twists panel, or null when there is none.
     */
    record View(long seconds, List<TeamRow> teams, int forge, boolean sharp,
                int armor, int diamondTier, int diamondIn, int emeraldTier, int emeraldIn,
                int bedsIn, int suddenIn, BedWarsTwists.Hud twists) {

        View(long seconds, List<TeamRow> teams, int forge, boolean sharp, int armor,
             int diamondTier, int diamondIn, int emeraldTier, int emeraldIn,
             int bedsIn, int suddenIn) {
            // A view built without twists has no twists panel, so lines() skips the twist
            // countdowns and the core row.
            this(seconds, teams, forge, sharp, armor, diamondTier, diamondIn,
                    emeraldTier, emeraldIn, bedsIn, suddenIn, null);
        }
    }

    /** One line of the board: a label and its right-aligned value. */
    record Line(Component left, Component right) {}

    /**
     * Everything the tab list needs from one player.
     *
     * @param sword sword tier, capped at 3 when drawn; negative draws nothing.
     * @param armor armor tier, capped at 3 when drawn; negative draws nothing.
     */
    record Entry(UUID id, String name, int side, BedWarsState.Status status,
                 int kills, int sword, int armor) {}

    /** The wdcz:tier font: sword glyphs from U+E100, armor glyphs from U+E104. */
    static final Key TIER_FONT = Key.key("wdcz", "tier");
    private static final String SIDEBAR = "wdcz_bw";
    private static final String KILLS = "wdcz_bwk";

    /**
     * The gear glyphs for a tab entry. A negative tier draws nothing; a
     * {@code side} color tints the lowest armor glyph.
     */
    static Component tierIcons(int sword, int armor, NamedTextColor side) {
        Component out = Component.text(" ");
        if (sword >= 0) {
            // A sword tier of 5 is capped to 3 and draws U+E103; armor 2 draws U+E106.
            out = out.append(Component.text(
                    String.valueOf((char) (0xE100 + Math.min(3, sword))),
                    NamedTextColor.WHITE).font(TIER_FONT));
        }
        if (armor < 0) {
            return out;
        }
        int plate = Math.min(3, armor);
        // Only the lowest armor glyph takes the side color; higher tiers and a null side stay
        // white.
        TextColor tint = plate == 0 ? (side == null ? NamedTextColor.WHITE : side) : NamedTextColor.WHITE;
        return out.append(Component.text(
                String.valueOf((char) (0xE104 + plate)), tint).font(TIER_FONT));
    }

    private final Set<UUID> struck = new HashSet<>();

    BedWarsHud() {
        super("Bed Wars");
    }

    static String clock(long seconds) {
        // 125 seconds reads "02:05"; minutes are not wrapped into hours.
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    private static String shortClock(int seconds) {
        // 65 reads "1:05"; any negative value draws a dash.
        return seconds < 0 ? "–" : seconds / 60 + ":" + String.format("%02d", seconds % 60);
    }

    /** What a team's right column shows: its bed and living count, or an elimination. */
    static Component bedState(TeamRow row) {
        if (row.out()) {
            return Component.text("✖", NamedTextColor.DARK_GRAY);
        }
        return row.bed()
                ? Component.text("✔ " + row.alive(), NamedTextColor.GREEN)
                : Component.text(String.valueOf(row.alive()), NamedTextColor.RED);
    }

    /** The map's title, or {@code "Orbita"} for a game that is not Bed Wars. */
    static String mapName(Game game) {
        // Non-Bed Wars games show the fixed title in both the sidebar and the tab header.
        return game instanceof BedWarsGame bw ? bw.mapTitle() : "Orbita";
    }

    // ---- sidebar ----
    static List<Line> lines(GameMessages m, View v, int viewerSide, Game game) {
        List<Line> out = new ArrayList<>();
        // map name, then the match clock
        out.add(new Line(Component.text(mapName(game), NamedTextColor.GRAY),
                Component.text(clock(v.seconds()), NamedTextColor.WHITE)));
        // one countdown line at a time
        BedWarsTwists.Hud t = v.twists();
        // Only the first matching countdown shows: beds, then finale, critical, end, sudden death,
        // then the beds-gone notice. A negative bedsIn with nothing else pending adds no line.
        if (v.bedsIn() > 0) {
            out.add(new Line(Component.text(m.get("mg_bw_hud_beds"), NamedTextColor.WHITE),
                    Component.text(shortClock(v.bedsIn()), NamedTextColor.WHITE)));
        } else if (t != null && t.finaleIn() > 0) {
            out.add(new Line(Component.text(m.get("mg_bw_hud_finale"), NamedTextColor.GOLD),
                    Component.text(shortClock(t.finaleIn()), NamedTextColor.WHITE)));
        } else if (t != null && t.criticalIn() > 0) {
            out.add(new Line(Component.text(m.get("mg_bw_hud_critical"), NamedTextColor.GOLD),
                    Component.text(shortClock(t.criticalIn()), NamedTextColor.WHITE)));
        } else if (t != null && t.endIn() >= 0) {
            out.add(new Line(Component.text(m.get("mg_bw_hud_end"), NamedTextColor.RED),
                    Component.text(shortClock(t.endIn()), NamedTextColor.WHITE)));
        } else if (v.suddenIn() >= 0) {
            out.add(new Line(Component.text(m.get("mg_bw_hud_sudden"), NamedTextColor.RED),
                    v.suddenIn() > 0
                            ? Component.text(shortClock(v.suddenIn()), NamedTextColor.WHITE)
                            : Component.text("!", NamedTextColor.RED)));
        } else if (v.bedsIn() == 0) {
            out.add(new Line(Component.text(m.get("mg_bw_beds_gone"), NamedTextColor.RED), Component.empty()));
        }
        if (t != null && t.core()) {
            out.add(new Line(Component.text(m.get("mg_bw_core"), NamedTextColor.GREEN), core(m, t, game)));
        }
        out.add(new Line(Component.empty(), Component.empty()));
        for (TeamRow row : v.teams()) {
            NamedTextColor color = game.teamColor(row.side());
            Component name = Component.text(m.get("mg_side" + row.side()),
                    row.out() ? NamedTextColor.DARK_GRAY : NamedTextColor.WHITE)
                    .decoration(TextDecoration.STRIKETHROUGH, row.out());
            // A side with no team color still draws its marker, in white.
            Component left = Component.text("■ ", color == null ? NamedTextColor.WHITE : color).append(name);
            if (row.side() == viewerSide) {
                left = left.append(Component.text(" " + m.get("mg_bw_you"), NamedTextColor.GRAY));
            }
            out.add(new Line(left, bedState(row)));
        }
        out.add(new Line(Component.empty(), Component.empty()));
        out.add(new Line(Component.text(m.get("mg_bw_generator"), NamedTextColor.WHITE), level(v.forge())));
        // Sharpness has one level, so it draws "I" or a dash.
        out.add(new Line(Component.text(m.get("mg_bw_swords"), NamedTextColor.WHITE), level(v.sharp() ? 1 : 0)));
        out.add(new Line(Component.text(m.get("mg_bw_armor"), NamedTextColor.WHITE), level(v.armor())));
        out.add(new Line(Component.text(m.get("mg_bw_diamonds", GeneratorSchedule.roman(v.diamondTier())), NamedTextColor.AQUA),
                Component.text(shortClock(v.diamondIn()), NamedTextColor.WHITE)));
        out.add(new Line(Component.text(m.get("mg_bw_emeralds", GeneratorSchedule.roman(v.emeraldTier())), NamedTextColor.GREEN),
                Component.text(shortClock(v.emeraldIn()), NamedTextColor.WHITE)));
        return out;
    }

    /**
     * The core row: a countdown until it opens, a dash while unclaimed, then the
     * capture progress, the hold progress, or the owning team.
     */
    private static Component core(GameMessages m, BedWarsTwists.Hud t, Game game) {
        if (t.coreIn() > 0) {
            return Component.text(shortClock(t.coreIn()), NamedTextColor.WHITE);
        }
        // A capture in progress outranks the current owner; 0 means no side.
        int side = t.capturing() != 0 ? t.capturing() : t.owner();
        if (side == 0) {
            return Component.text("–", NamedTextColor.DARK_GRAY);
        }
        NamedTextColor color = game.teamColor(side);
        Component mark = Component.text("■ ", color == null ? NamedTextColor.WHITE : color);
        if (t.capturing() != 0) {
            return mark.append(Component.text(t.progress() + "/" + t.need(), NamedTextColor.WHITE));
        }
        // The hold count in gold shows only once the critical countdown has reached 0.
        if (t.criticalIn() == 0) {
            return mark.append(Component.text(t.held() + "/" + t.hold(), NamedTextColor.GOLD));
        }
        return mark.append(Component.text(m.get("mg_side" + side), NamedTextColor.WHITE));
    }

    private static Component level(int level) {
        // Level 0 draws a dash instead of a numeral.
        return level == 0
                ? Component.text("–", NamedTextColor.DARK_GRAY)
                : Component.text(GeneratorSchedule.roman(level), NamedTextColor.GOLD);
    }

    /** The tab footer: every team once, its color, and its bed state. */
    static Component footer(View v, Game game) {
        Component out = Component.empty();
        for (TeamRow row : v.teams()) {
            NamedTextColor color = game.teamColor(row.side());
            // No spacer goes before side 1, so the footer starts without a gap when side 1 comes
            // first.
            if (row.side() > 1) {
                out = out.append(Component.text("   "));
            }
            out = out.append(Component.text("■ ", color == null ? NamedTextColor.WHITE : color))
                    .append(bedState(row));
        }
        return out;
    }

    void update(BedWarsGame game, List<Player> players, List<Entry> entries) {
        board(() -> {
            // strike each eliminated player's tab name once
            for (Entry e : entries) {
                // An id already struck is skipped, so each eliminated player's tab name is set
                // once per match, not every frame.
                if (e.status() == BedWarsState.Status.ELIMINATED && !struck.contains(e.id())) {
                    Player gone = Bukkit.getPlayer(e.id());
                    if (gone != null) {
                        struck.add(e.id());
                        gone.playerListName(Component.text(
                                e.name(), NamedTextColor.DARK_GRAY, TextDecoration.STRIKETHROUGH));
                    }
                }
            }
            for (Player p : players) {
                int side = game.sideOf(p.getUniqueId());
                View view = game.hudView(side);
                GameMessages m = GameMessages.of(p);
                Scoreboard board = boards.get(p.getUniqueId());
                // A board is rebuilt when missing or when something else has replaced the player's
                // scoreboard, so the HUD reclaims the view.
                if (board == null || p.getScoreboard() != board) {
                    board = open(p, m, game, entries);
                }

                writeLines(board.getObjective(SIDEBAR), lines(m, view, side, game));

                Objective kills = board.getObjective(KILLS);
                for (int i = 0; i < entries.size(); i++) {
                    Entry e = entries.get(i);
                    kills.getScore(e.name()).setScore(e.kills());
                    // file the tab row under its sorted team with the gear suffix
                    Team team = gearTeam(board, "bw", e, i, game);
                    // A name sits on one team per scoreboard, so adding it moves it out of its old
                    // team when its status or index changes.
                    if (team != null && !team.hasEntry(e.name())) {
                        team.addEntry(e.name());
                    }
                }

                p.sendPlayerListHeaderAndFooter(
                        tabHeader("Bed Wars · " + mapName(game) + " · " + clock(view.seconds())),
                        footer(view, game));
            }
        });
    }

    /**
     * The team name a tab row is filed under; tab rows sort by it.
     */
    static String teamName(Entry e, int index) {
        return teamName("bw", e, index);
    }

    /**
     * Same name with its own prefix: side, then living before respawning, then
     * the row index; every eliminated row shares one team.
     */
    static String teamName(String tag, Entry e, int index) {
        if (e.status() == BedWarsState.Status.ELIMINATED) {
            // '9' sorts after the '0' that starts any side below 90, so eliminated rows sink below
            // every living team.
            return tag + "9out";
        }
        // For side 1, index 3 this gives "bw01_03" living and "bw01r_03" respawning; '_' sorts
        // before 'r', so living rows come first within a side.
        return tag + String.format("%02d", e.side())
                + (e.status() == BedWarsState.Status.RESPAWNING ? "r" : "")
                + "_" + String.format("%02d", index);
    }

    /**
     * Files the row under its team and paints the gear suffix: the tier glyphs,
     * the rank badge, and the respawn mark. An eliminated row gets the shared
     * eliminated team as it is, or {@code null} if the board has none.
     */
    static Team gearTeam(Scoreboard board, String tag, Entry e, int index, Game game) {
        String name = teamName(tag, e, index);
        Team team = board.getTeam(name);
        // Eliminated rows get no suffix; the shared team's dark gray cross prefix marks them.
        if (e.status() == BedWarsState.Status.ELIMINATED) {
            return team;
        }
        NamedTextColor color = game.teamColor(e.side());
        if (color == null) {
            color = NamedTextColor.WHITE;
        }
        // Color and prefix are set once on creation; later frames only refresh the suffix.
        if (team == null) {
            team = board.registerNewTeam(name);
            team.color(color);
            team.prefix(Component.text("■ ", color));
        }
        Component suffix = tierIcons(e.sword(), e.armor(), color);
        String rank = game.rankOf(e.id());
        if (rank != null) {
            suffix = suffix.append(RankBadge.badge(rank));
        }
        if (e.status() == BedWarsState.Status.RESPAWNING) {
            suffix = suffix.append(Component.text(" …", NamedTextColor.GRAY));
        }
        // Set the suffix only when it differs, so an unchanged row sends no team update each
        // frame.
        if (!suffix.equals(team.suffix())) {
            team.suffix(suffix);
        }
        return team;
    }

    private Scoreboard open(Player p, GameMessages m, BedWarsGame game, List<Entry> entries) {
        // Each viewer gets a board of their own, since the "you" marker, the text language and the
        // sidebar values depend on that viewer's side.
        Scoreboard board = Bukkit.getScoreboardManager().getNewScoreboard();

        Objective sidebar = board.registerNewObjective(SIDEBAR, Criteria.DUMMY,
                Component.text("BED WARS", NamedTextColor.AQUA, TextDecoration.BOLD));
        sidebar.setDisplaySlot(DisplaySlot.SIDEBAR);

        Objective kills = board.registerNewObjective(KILLS, Criteria.DUMMY, Component.text(m.get("mg_bw_kills")));
        kills.setDisplaySlot(DisplaySlot.PLAYER_LIST);

        // the shared team for eliminated players
        Team out = board.registerNewTeam("bw9out");
        out.color(NamedTextColor.DARK_GRAY);
        out.prefix(Component.text("✖ ", NamedTextColor.DARK_GRAY));

        p.setScoreboard(board);
        boards.put(p.getUniqueId(), board);
        return board;
    }

    @Override
    protected void closed(Player p) {
        // Restore the tab name only for players this HUD struck; others keep whatever name they
        // had.
        if (struck.remove(p.getUniqueId())) {
            p.playerListName(null);
        }
    }

    @Override
    void close(List<Player> players) {
        super.close(players);
        // Forget struck players so the next match strikes its eliminated players again.
        struck.clear();
    }
}
