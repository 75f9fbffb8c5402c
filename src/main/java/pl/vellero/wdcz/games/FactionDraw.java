/*
 * Paints the faction console and wall screens onto a FactionText canvas from ApiClient views, with
 * strings taken from GameMessages. Each screen method first sets a two-glyph background chosen
 * through Bg and the language flag. It then places text, bars, pips and glyphs at fixed pixel
 * positions built from ROWS, BAR_X and the right edges 281 and 284. The front screens share
 * standings() and map(); map() draws in glyph layers 2 to 6 and then restores the layer the caller
 * had. The class keeps no mutable state, and the helpers cover colour mixing, time left, Warsaw
 * dates, Polish plurals and digit grouping.
 */
package pl.vellero.wdcz.games;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

import pl.vellero.wdcz.ApiClient;

/**
 * Painter for the faction console and wall screens: a baked background per screen
 * with the live values drawn on top of it.
 */
final class FactionDraw {

    static final int LEFT = 112;

    /**
     * No instances are made; every member is static.
     */
    private FactionDraw() {}

    /** Top of each data row. */
    static final int[] ROWS = {18, 36, 54, 72, 90, 108, 139, 157, 175};
    static final int HOT = 197;
    static final int WALL_RANKING_H = 200 - 2;
    /** Start and length of the progress bars in the right-hand column. */
    static final int BAR_X = sx(1) + 2;
    /**
     * With BAR_X at 140 this gives 142 px, so bars end at x 282, just past the right-aligned
     * counters at 281.
     */
    static final int BAR_W = 282 - FactionDraw.BAR_X;

    /** Faction order for the bars and standings. */
    static final List<String> FACTIONS = List.of("aurora", "eclipse", "solaris");

    /** Text colours. */
    static final TextColor WHITE = TextColor.color(0xE6EDF7);
    static final TextColor LABEL = TextColor.color(0x7DD3FC);
    static final TextColor TINY = TextColor.color(0x67C4E8);
    static final TextColor MUTED = TextColor.color(0x6E80A0);
    static final TextColor GOLD = TextColor.color(0xFBBF24);
    static final TextColor GREEN = TextColor.color(0x4ADE80);
    static final TextColor RED = TextColor.color(0xF43F5E);
    static final TextColor CYAN = TextColor.color(0x67E8F9);
    static final TextColor NEUTRAL = TextColor.color(0x94A3B8);

    /** The base colour zones are mixed toward to draw them as translucent fills. */
    private static final int[] BG = {0x0B, 0x12, 0x24};

    /** Dates are shown in Warsaw time. */
    static final ZoneId WARSAW = ZoneId.of("Europe/Warsaw");

    /** Background glyph pairs for each screen, in Polish and English variants. */
    enum Bg {
        /**
         * Each constant holds the Polish left-half glyph, and the English left half is the next
         * code point. Constants therefore step by 2, and the right halves sit 0x10 higher.
         */
        MISSIONS('\uE180'),
        RANKING('\uE182'),
        FRONT('\uE184'),
        NONE('\uE186'),
        CONFIRM('\uE188'),
        /** The wall TV's ranking board. */
        WALL_RANKING('\uE18A'),
        /** The wall TV's faction front. */
        WALL_FRONT('\uE18C');

        final char pl;
        Bg(char pl) { this.pl = pl; }
        /**
         * For example, MISSIONS gives U+E180 in Polish and U+E181 in English.
         */
        char left(boolean polish) { return polish ? pl : (char) (pl + 1); }
        /**
         * The right half is always left + 0x10; English WALL_FRONT gives U+E18D on the left and
         * U+E19D on the right.
         */
        char right(boolean polish) { return (char) (left(polish) + 0x10); }
    }

    /** Button glyphs, in Polish and English variants. */
    enum Button {
        /**
         * These follow the same layout as Bg: the English glyph is the Polish one plus 1, so UNDO
         * in English is U+E1A3.
         */
        VOTE('\uE1A0'), UNDO('\uE1A2'), VOTE_OFF('\uE1A4'), JOIN('\uE1A6'), JOIN_OFF('\uE1A8');

        final char pl;
        Button(char pl) { this.pl = pl; }
        char glyph(boolean polish) { return polish ? pl : (char) (pl + 1); }
    }

    // --- geometry ----------------------------------------------------------

    /** Left edge of text column `col`. */
    static int sx(int col) { return (40 + 6 * col) * 3; }

    // --- colours -----------------------------------------------------------

    static TextColor factionColor(String f) {
        // A null owner or any key outside the three factions gets the grey NEUTRAL colour.
        if (f == null) return NEUTRAL;
        return switch (f) {
            case "aurora" -> TextColor.color(0x22D3EE);
            case "eclipse" -> TextColor.color(0xA78BFA);
            case "solaris" -> TextColor.color(0xFBBF24);
            default -> NEUTRAL;
        };
    }

    /**
     * Returns -1 for null or an unknown key, and callers check for >= 0 before drawing the
     * crystal.
     */
    static int factionIndex(String f) { return f == null ? -1 : FACTIONS.indexOf(f); }
    /**
     * Locale.ROOT keeps upper-casing independent of the JVM default locale; null becomes an empty
     * string.
     */
    static String factionName(String f) { return f == null ? "" : f.toUpperCase(Locale.ROOT); }

    /** Mix a colour toward the dark base: `k`=1 is pure, `k`=0 is the dark floor. */
    static TextColor mix(TextColor c, double k) {
        // Each channel is interpolated linearly from BG. For red 0xFB (251) with k 0.24 the result
        // is 11 + 240 * 0.24 = 68.6, which rounds to 69. A k between 0 and 1 keeps every channel
        // within 0–255.
        return TextColor.color(
            (int) Math.round(BG[0] + (c.red() - BG[0]) * k),
            (int) Math.round(BG[1] + (c.green() - BG[1]) * k),
            (int) Math.round(BG[2] + (c.blue() - BG[2]) * k));
    }

    /** Lighten a colour toward white by `k`. */
    static TextColor lighten(TextColor c, double k) {
        // Each channel moves toward 255. For 0x22 (34) with k 0.25 the result is 34 + 221 * 0.25 =
        // 89.25, which rounds to 89.
        return TextColor.color(
            (int) Math.round(c.red() + (255 - c.red()) * k),
            (int) Math.round(c.green() + (255 - c.green()) * k),
            (int) Math.round(c.blue() + (255 - c.blue()) * k));
    }

    // --- small formatting --------------------------------------------------

    static void background(FactionText t, Bg bg, boolean polish) {
        t.background(bg.left(polish), bg.right(polish));
    }

    /**
     * Returns null when no end time is given, so callers skip the line entirely.
     */
    static String timeLeft(GameMessages m, String iso) {
        if (iso == null) return null;
        // The string must be an ISO-8601 instant, or Instant.parse throws DateTimeParseException.
        Duration rest = Duration.between(Instant.now(), Instant.parse(iso));
        // toHours truncates, so 23 h 59 min counts as 23.
        long h = rest.toHours();
        // Only a strictly negative duration counts as finished; an end exactly now falls through
        // to the hours branch.
        if (rest.isNegative()) return m.get("fc_done");
        // Less than an hour still shows 1 hour, because 40 minutes gives h = 0, which is raised to
        // 1.
        if (h < 24) return m.get("fc_hours", Math.max(1, h));
        // Days are whole days, truncated: 47 h gives 1 and the singular key, while 50 h gives 2.
        long d = h / 24;
        return d == 1 ? m.get("fc_days_1") : m.get("fc_days", d);
    }

    /** Day and month in Warsaw time; `last` shows the day an exclusive end falls on. */
    static String day(String iso, boolean last) {
        if (iso == null) return "";
        // With last set, one second is taken off, so an exclusive end at Warsaw midnight shows the
        // day before. Output has no zero padding, for example "7.3".
        ZonedDateTime z = Instant.parse(iso).minusSeconds(last ? 1 : 0).atZone(WARSAW);
        return z.getDayOfMonth() + "." + z.getMonthValue();
    }

    /** Zone count with the Polish plural forms. */
    static String zones(GameMessages m, int n) {
        // The singular form applies only to exactly 1.
        if (n == 1) return m.get("fc_zones_1");
        // Polish uses the "few" form for numbers ending in 2–4, except 12–14. So 22 gives few, 12
        // gives many, and 21, 0 and 5 give the many form.
        int d = n % 10, h = n % 100;
        return (d < 2 || d > 4 || (h >= 12 && h <= 14))
            ? m.get("fc_zones", n) : m.get("fc_zones_few", n);
    }

    /** Thousands separated with spaces. */
    static String spaced(int n) {
        // %,d with Locale.ROOT groups with commas, which are then swapped for spaces, so 1234567
        // becomes "1 234 567".
        return String.format(java.util.Locale.ROOT, "%,d", n).replace(',', ' ');
    }

    /** Display name of a zone; core and base zones use fixed labels. */
    static String zoneName(GameMessages m, ApiClient.FrontZone z) {
        // Base zones are named after their home faction, and other zones use their upper-cased
        // name or an empty string.
        if ("core".equals(z.kind())) return m.get("fc_core");
        if ("base".equals(z.kind())) return m.get("fc_station", factionName(z.home()));
        return z.name() == null ? "" : z.name().toUpperCase(Locale.ROOT);
    }

    // --- missions ----------------------------------------------------------

    static void missions(FactionText t, ApiClient.FactionView v, GameMessages m, boolean polish) {
        background(t, Bg.MISSIONS, polish);
        String f = v.faction();
        TextColor fc = factionColor(f);

        // Title band: the faction's name and its crystal.
        t.textRight(284, 5, f == null ? "" : factionName(f), fc);
        // The crystal icon is drawn only for one of the three known factions.
        int fi = factionIndex(f);
        if (fi >= 0) t.crystal(8, 21, fi);
        t.text(28, 30, f == null ? m.get("fc_none") : factionName(f), fc);

        // Faction points and place among the factions.
        ApiClient.FactionInfo mine = v.factions().stream()
            .filter(x -> x.key().equals(f)).findFirst().orElse(null);
        // mine is null when the viewer has no faction, since key().equals(null) is false, or when
        // their faction is missing from the list.
        if (mine != null) {
            t.text(8, 54, spaced(mine.points()), WHITE);
            // above counts factions with strictly more points, which gives the place as above + 1.
            long above = v.factions().stream().filter(x -> x.points() > mine.points()).count();
            // same includes the viewer's own faction, so same > 1 means another faction shares the
            // score. The tie label shows only for a shared first place. With 500, 300 and 300,
            // each 300 faction shows place 2.
            long same = v.factions().stream().filter(x -> x.points() == mine.points()).count();
            t.tinyRight(105, 56,
                same > 1 && above == 0 ? m.get("fc_tie") : m.get("fc_place", above + 1), GOLD);
        } else {
            t.text(8, 54, m.get("fc_none"), MUTED);
        }

        // The week's remaining time is drawn only when the missions carry an end.
        String left = timeLeft(m, v.missions().weekEnd());
        if (left != null) {
            t.text(8, 76, left, WHITE);
        }
        t.text(8, 98, "+" + v.missions().xp() + " XP", GOLD);

        // Weekly missions, up to four rows.
        List<ApiClient.FactionMission> list = v.missions().list();
        // At most four missions are drawn, in ROWS[0..3]; any extra missions are not drawn.
        for (int r = 0; r < Math.min(4, list.size()); r++) {
            ApiClient.FactionMission x = list.get(r);
            int y = ROWS[r];
            TextColor c = x.done() ? GREEN : WHITE;
            t.text(BAR_X, y + 2, x.shortName(), c);
            t.textRight(281, y + 2, x.progress() + "/" + x.target(), x.done() ? GREEN : LABEL);
            // A target of 0 draws an empty bar instead of dividing by zero. Factionless players
            // get cyan, and the trailing 0 means no second value.
            t.bar(BAR_X, y + 11, BAR_W, x.target() == 0 ? 0 : (double) x.progress() / x.target(),
                x.done() ? GREEN : fc == NEUTRAL ? CYAN : fc, 0);
        }
        int total = list.size();
        // The total counts every mission, while the pips below are capped at four.
        t.textRight(281, ROWS[4] + 2, v.missions().done() + "/" + total, LABEL);
        for (int i = 0; i < Math.min(4, v.missions().done()); i++) {
            t.pip(BAR_X + i * 14, ROWS[4] + 11, GREEN);
        }

        // Streak: position within the current cycle of weeks.
        int weeks = Math.max(1, v.missions().streakWeeks());
        // streakWeeks is clamped to at least 1 on the line above, so the modulo here never divides
        // by zero.
        int streak = v.missions().streak();
        // This maps the streak into 1..weeks so a completed cycle shows full, not zero. With weeks
        // 4, a streak of 8 gives 4, 9 gives 1 and 0 gives 0.
        int inRow = streak == 0 ? 0 : ((streak % weeks == 0) ? weeks : streak % weeks);
        // The count is shifted right by the width of the language's label word plus 6 px so it
        // follows that label.
        t.text(BAR_X + FactionText.width(polish ? "SERIA" : "STREAK") + 6, ROWS[5] + 2,
            inRow + "/" + weeks, WHITE);
        for (int i = 0; i < inRow; i++) t.pip(BAR_X + i * 14, ROWS[5] + 11, GOLD);

        // Orders fill the lower rows, ROWS[6..8], under the missions.
        orders(t, v, m, fc);
    }

    /** Faction orders, up to three rows; the bar's second value is the player's own share. */
    static void orders(FactionText t, ApiClient.FactionView v, GameMessages m, TextColor fc) {
        List<ApiClient.FactionOrder> orders = v.orders();
        // With no orders, a planned season shows its start day and any other state shows the
        // "none" text.
        if (orders.isEmpty()) {
            String start = v.season() != null && "planned".equals(v.season().status())
                ? m.get("fc_orders_from", day(v.season().startsAt(), false))
                : m.get("fc_orders_none");
            t.text(BAR_X, ROWS[6] + 2, start, MUTED);
            return;
        }
        // At most three orders are drawn, at y 139, 157 and 175.
        for (int i = 0; i < Math.min(3, orders.size()); i++) {
            ApiClient.FactionOrder o = orders.get(i);
            int y = ROWS[6 + i];
            // The message key is built from the order kind, so each kind needs a matching
            // fc_order_ entry.
            String name = m.get("fc_order_" + o.kind());
            // A zone suffix is added only when the front is loaded and the id resolves to a zone.
            if (o.zone() != null && v.front() != null) {
                ApiClient.FrontZone z = zone(v.front(), o.zone());
                if (z != null) name = name + " · " + zoneName(m, z);
            }
            // Names are cut to 19 characters to fit the column.
            if (name.length() > 19) name = name.substring(0, 19);
            TextColor c = o.done() ? GREEN : WHITE;
            t.text(BAR_X, y + 2, name, c);
            t.textRight(281, y + 2, o.done() ? m.get("fc_done") : o.progress() + "/" + o.target(),
                o.done() ? GREEN : LABEL);
            // The second value, mine / target, marks the player's own share and drops to 0 once
            // the order is done or has no target.
            t.bar(BAR_X, y + 11, BAR_W, o.target() == 0 ? 0 : (double) o.progress() / o.target(),
                o.done() ? GREEN : fc == NEUTRAL ? CYAN : fc,
                o.done() || o.target() == 0 ? 0 : (double) o.mine() / o.target());
            // The player's own contribution against the per-player cap.
            t.textRight(105, y + 9, o.mine() + "/" + o.cap(), WHITE);
        }
    }

    // --- ranking -----------------------------------------------------------

    /** Resolve a stored zone id against the current front; null when out of range. */
    static ApiClient.FrontZone zone(ApiClient.FactionFront f, int id) {
        // Zone ids are positions in the zones list, so any index outside 0..size-1 gives null.
        return id >= 0 && id < f.zones().size() ? f.zones().get(id) : null;
    }

    /** Top rows followed by the rows around the viewer, at most nine. */
    static List<ApiClient.RankingRow> rows(ApiClient.Ranking r) {
        // Rows are copied into a new list so that addAll never changes r.top().
        List<ApiClient.RankingRow> out = new ArrayList<>(r.top());
        out.addAll(r.around());
        // At most nine rows are kept, one for each entry in ROWS. The result is a view over the
        // copy.
        return out.subList(0, Math.min(9, out.size()));
    }

    /** Colour of a rank tier, keyed by the rank's first word. */
    static TextColor tierColor(String rank) {
        if (rank == null) return MUTED;
        // Only the first word picks the colour, so "STAR II" uses STAR. An empty rank yields "",
        // which falls to MUTED.
        String t = rank.split(" ")[0];
        return switch (t) {
            case "ORBIT" -> TextColor.color(0x94A3B8);
            case "COMET" -> TextColor.color(0x60A5FA);
            case "STAR" -> TextColor.color(0xFBBF24);
            case "PULSAR" -> TextColor.color(0x34D399);
            case "NEBULA" -> TextColor.color(0xA78BFA);
            case "SUPERNOVA" -> TextColor.color(0xF472B6);
            case "WARP" -> TextColor.color(0x22D3EE);
            default -> MUTED;
        };
    }

    static String scopeTag(GameMessages m, String scope, String faction) {
        // "faction" shows the faction's own name, "friends" its tag, and any other scope the "all"
        // tag.
        return switch (scope) {
            case "faction" -> factionName(faction);
            case "friends" -> m.get("fc_tag_friends");
            default -> m.get("fc_tag_all");
        };
    }

    static void ranking(FactionText t, ApiClient.Ranking r, String faction, String season, GameMessages m,
            boolean polish, boolean wall) {
        // The wall flag selects the TV background but uses the same layout.
        background(t, wall ? Bg.WALL_RANKING : Bg.RANKING, polish);
        // With no ranking, the header shows the "all" scope.
        String scope = r == null ? "all" : r.scope();
        t.textRight(284, 5, scopeTag(m, scope, faction), "faction".equals(scope) ? factionColor(faction) : LABEL);
        if (season != null) {
            t.tinyRight(280, 127, m.get("fc_season", season), MUTED);
        }
        // Rows are drawn only when the top list has entries; otherwise a single empty-ranking line
        // is shown.
        if (r != null && !r.top().isEmpty()) {
            List<ApiClient.RankingRow> rows = rows(r);
            for (int i = 0; i < rows.size(); i++) {
                ApiClient.RankingRow row = rows.get(i);
                int y = ROWS[i];
                if (row.me()) {
                    // The viewer's own row gets the panel and column highlight before its text is
                    // drawn over them.
                    t.highlightPanel(116, y - 1);
                    t.highlightColumn(y - 1);
                }
                // Places 1–3 get gold, silver and bronze tones, and all other places are white.
                TextColor pc = row.place() == 1 ? GOLD
                    : row.place() == 2 ? TextColor.color(0xCBD5E1)
                    : row.place() == 3 ? TextColor.color(0xD97706) : WHITE;
                t.text(8, y + 5, row.place() + ".", pc);
                if (row.faction() != null) t.square(29, y + 4, factionColor(row.faction()));
                if (row.rank() != null && !row.rank().isEmpty()) {
                    t.tinyRight(105, y + 6, row.rank(), tierColor(row.rank()));
                }
                t.text(BAR_X, y + 5, row.name(), row.me() ? CYAN : WHITE);
                t.tinyRight(281, y + 6, "LY", TINY);
                // The value is right-aligned at 271, leaving room for the LY tag that ends at 281.
                t.textRight(271, y + 5, spaced(row.ly()), row.me() ? CYAN : LABEL);
            }
            return;
        }
        t.text(BAR_X, ROWS[0] + 5, m.get("fc_rank_empty"), MUTED);
    }

    // --- map ---------------------------------------------------------------

    /** The selected zone and the viewer's front state, all map() needs to know. */
    record MapState(String mine, List<Integer> candidates, Integer vote, int selected) {}

    static void map(FactionText t, ApiClient.FactionFront f, MapState s) {
        ApiClient.FrontDraw d = f.draw();

        // One glyph layer per tier keeps stacked glyphs depth-ordered.
        int was = t.glyphLayer(2);
        // At this point `was` holds the caller's glyph layer, which is restored at the end.
        if (d.none() != null) {
            t.glyph(FactionText.FRONT, '\uE3FF', d.none()[0], d.none()[1], NamedTextColor.WHITE);
        }

        // Zone fills (pass 0) and outlines (pass 1), tinted by owner and control.
        List<ApiClient.FrontZone> zs = f.zones();
        // Every fill is drawn in layer 2 before every outline in layer 3, so outlines never end up
        // under a neighbour's fill.
        for (int pass = 0; pass < 2; pass++) {
            t.glyphLayer(2 + pass);
            // Zones without draw data, or draw data without a zone, are skipped by taking the
            // shorter list.
            for (int i = 0; i < Math.min(zs.size(), d.zones().size()); i++) {
                ApiClient.FrontZone z = zs.get(i);
                TextColor base = factionColor(z.owner());
                // Each part is an [x, y] pair, and a null part is simply not drawn.
                int[] g = d.zones().get(i)[pass];
                if (g == null) continue;
                // Fill strength rises with control, so 50% control gives 0.24 + 0.07 = 0.31. The
                // selected zone uses 0.60 and a white outline.
                TextColor c = pass == 0
                    ? mix(base, i == s.selected() ? 0.60 : 0.24 + 0.14 * z.control() / 100.0)
                    : (i == s.selected() ? TextColor.color(0xFFFFFF) : mix(base, 0.80));
                t.glyph(FactionText.FRONT, zoneChar(i, pass), g[0], g[1], c);
            }
        }

        // Lanes between zones of one owner are solid in its colour; the rest are dashed.
        t.glyphLayer(4);
        // The lane glyph is 0xE400 + 2k, with dashed lanes one code point higher, so dashed lane 3
        // is U+E407.
        for (int k = 0; k < d.lanes().size(); k++) {
            ApiClient.FrontLane l = d.lanes().get(k);
            // Two unowned zones, or an index out of range, give null and so a dashed lane.
            String a = owner(zs, l.a()), b = owner(zs, l.b());
            boolean same = a != null && a.equals(b);
            int[] g = same ? l.solid() : l.dash();
            if (g != null) {
                t.glyph(FactionText.FRONT, (char) (0xE400 + k * 2 + (same ? 0 : 1)),
                    g[0], g[1], same ? mix(factionColor(a), 0.95) : TextColor.color(0xF0F4FA));
            }
        }

        // Labels and vote markers sit above the zone fills and lanes.
        t.glyphLayer(5);
        for (int i = 0; i < Math.min(zs.size(), d.zones().size()); i++) {
            ApiClient.FrontZone z = zs.get(i);
            int[][] g = d.zones().get(i);
            // Core zones use their owner's colour or cyan when unowned. Bases use their owner or
            // else their home faction. Other zones take the owner's colour lightened by 25%.
            TextColor tint = "core".equals(z.kind())
                ? (z.owner() != null ? factionColor(z.owner()) : TextColor.color(0x67E8F9))
                : "base".equals(z.kind())
                    ? factionColor(z.owner() != null ? z.owner() : z.home())
                    : lighten(factionColor(z.owner()), 0.25);
            if (g[2] != null) t.glyph(FactionText.FRONT, zoneChar(i, 2), g[2][0], g[2][1], tint);
            if (g[3] != null) t.glyph(FactionText.FRONT, zoneChar(i, 3), g[3][0], g[3][1], NamedTextColor.WHITE);

            // Part 5 marks the candidate the viewer voted for, and part 4 marks every other
            // candidate; other zones get no marker.
            boolean cand = s.candidates().contains(i);
            if (cand && s.vote() != null && s.vote() == i && g[5] != null) {
                t.glyph(FactionText.FRONT, zoneChar(i, 5), g[5][0], g[5][1], NamedTextColor.WHITE);
            } else if (cand && g[4] != null) {
                t.glyph(FactionText.FRONT, zoneChar(i, 4), g[4][0], g[4][1], NamedTextColor.WHITE);
            }
        }

        // Attack and defend markers, only for faction members.
        t.glyphLayer(6);
        // Attack and defend markers appear only when the viewer has a faction.
        if (s.mine() != null) {
            for (int i : f.attack()) {
                // Only the upper bound is checked against the draw list here.
                if (i < d.zones().size() && d.zones().get(i)[6] != null) {
                    t.glyph(FactionText.FRONT, zoneChar(i, 6), d.zones().get(i)[6][0], d.zones().get(i)[6][1], NamedTextColor.WHITE);
                }
            }
            for (int i : f.defend()) {
                if (i >= d.zones().size()) continue;
                int[][] g = d.zones().get(i);
                // The defend marker (part 7) takes the viewer's faction colour, and part 8 is
                // drawn white on top.
                if (g[7] != null) t.glyph(FactionText.FRONT, zoneChar(i, 7), g[7][0], g[7][1], factionColor(s.mine()));
                if (g[8] != null) t.glyph(FactionText.FRONT, zoneChar(i, 8), g[8][0], g[8][1], NamedTextColor.WHITE);
            }
        }
        // The caller's glyph layer is restored so later drawing is not affected.
        t.glyphLayer(was);
    }

    /** Glyph for part `glyph` of zone `zone`, ten glyphs per zone. */
    static char zoneChar(int zone, int glyph) { return (char) (0xE000 + zone * 10 + glyph); }

    private static String owner(List<ApiClient.FrontZone> zs, int i) {
        // Returns null for an index outside the list or an unowned zone.
        return i >= 0 && i < zs.size() ? zs.get(i).owner() : null;
    }

    // --- front -------------------------------------------------------------

    /** Faction points and zone counts in the left column. */
    static void standings(FactionText t, ApiClient.FactionView v, GameMessages m) {
        // The name widths place the "· you" tag just after the faction name.
        int[] nameW = {FactionText.tinyWidth("AURORA"), FactionText.tinyWidth("ECLIPSE"),
            FactionText.tinyWidth("SOLARIS")};
        // Rows follow FACTIONS order whatever order the view lists the factions in.
        for (int r = 0; r < 3; r++) {
            String key = FACTIONS.get(r);
            ApiClient.FactionInfo fi = v.factions().stream()
                .filter(x -> x.key().equals(key)).findFirst().orElse(null);
            int y = ROWS[r];
            boolean me = key.equals(v.faction());
            if (me) {
                t.highlightColumn(y - 1);
                t.tiny(26 + nameW[r] + 3, y + 2, "· " + m.get("fc_you"), factionColor(key));
            }
            // Points and zone count are drawn only for factions the view reports.
            if (fi != null) {
                t.text(26, y + 9, spaced(fi.points()), WHITE);
                t.tinyRight(105, y + 10, zones(m, fi.zones()), MUTED);
            }
        }
    }

    static void front(FactionText t, ApiClient.FactionView v, int selected, GameMessages m, boolean polish) {
        background(t, Bg.FRONT, polish);
        if (v.season() != null) {
            t.textRight(284, 5, v.season().name(), LABEL);
        }
        standings(t, v, m);
        ApiClient.FactionFront f = v.front();
        // Without a front, only the standings and a message are drawn.
        if (f == null) {
            t.text(BAR_X, ROWS[3] + 5, m.get("fc_no_front"), MUTED);
            return;
        }
        boolean member = v.faction() != null;
        // Vote candidates are marked only for members while a vote is open.
        List<Integer> cand = member && v.vote() != null ? v.vote().candidates() : List.of();
        Integer vote = v.vote() == null ? null : v.vote().mine();
        map(t, f, new MapState(v.faction(), cand, vote, selected));

        // Details of the selected zone.
        ApiClient.FrontZone z = selected >= 0 ? zone(f, selected) : null;
        // With no selection, or an id off the front, drawing stops after the map.
        if (z == null) return;
        TextColor oc = factionColor(z.owner());
        t.tiny(8, ROWS[3] + 2,
            m.get("fc_kind_" + ("core".equals(z.kind()) ? "core" : "base".equals(z.kind()) ? "base" : "zone")),
            TINY);
        t.text(8, ROWS[3] + 9, zoneName(m, z), z.owner() == null ? WHITE : oc);
        t.tiny(8, ROWS[4] + 2,
            m.get("fc_control", z.owner() == null ? m.get("fc_neutral") : factionName(z.owner())), TINY);
        t.text(8, ROWS[4] + 9, z.control() + "%", WHITE);
        // The control bar is 66 px wide, so 100% control fills it.
        t.bar(38, ROWS[4] + 9, 66, z.control() / 100.0, oc, 0);

        boolean isCand = cand.contains(z.id());
        if (member) {
            t.tiny(8, ROWS[5] + 2, m.get("fc_votes", factionName(v.faction())), TINY);
            // sum is every vote cast and n is this zone's count, so a tally of {2:3, 5:1} gives
            // zone 2 the values 3 and 4.
            int sum = v.vote() == null ? 0 : v.vote().tally().values().stream().mapToInt(Integer::intValue).sum();
            int n = v.vote() == null ? 0 : v.vote().tally().getOrDefault(z.id(), 0);
            t.text(8, ROWS[5] + 9,
                isCand ? m.get("fc_votes_value", n, sum) : m.get("fc_votes_none"),
                isCand ? WHITE : MUTED);
        } else {
            t.tiny(8, ROWS[5] + 2, m.get("fc_vote_label"), TINY);
            t.text(8, ROWS[5] + 9, m.get("fc_vote_after"), MUTED);
        }

        String status;
        TextColor sc;
        // The checks run in order: non-member, closed vote, own vote, candidate, own faction's
        // zone, then far. A candidate zone the faction already owns therefore shows as votable.
        if (!member) {
            status = m.get("fc_status_join");
            sc = MUTED;
        } else if (v.vote() == null) {
            status = m.get("fc_status_closed");
            sc = MUTED;
        } else if (vote != null && vote == z.id()) {
            status = m.get("fc_status_mine");
            sc = GREEN;
        } else if (isCand) {
            status = m.get("fc_status_can");
            sc = LABEL;
        } else if (v.faction().equals(z.owner())) {
            status = m.get("fc_status_own");
            sc = factionColor(v.faction());
        } else {
            status = m.get("fc_status_far");
            sc = MUTED;
        }
        t.tiny(8, 129, status, sc);
    }

    /** Vote button state for the selected zone. */
    static Button frontButton(ApiClient.FactionView v, int selected) {
        // Without a faction, an open vote or a front, the button is always VOTE_OFF. Otherwise
        // UNDO offers to retract the current vote, and VOTE needs a candidate zone.
        if (v.faction() != null && v.vote() != null && v.front() != null) {
            Integer vote = v.vote().mine();
            if (vote != null && vote == selected) return Button.UNDO;
            return v.vote().candidates().contains(selected) ? Button.VOTE : Button.VOTE_OFF;
        }
        return Button.VOTE_OFF;
    }

    // --- wall --------------------------------------------------------------

    static void wallFront(FactionText t, ApiClient.FactionView v, GameMessages m, boolean polish) {
        background(t, Bg.WALL_FRONT, polish);
        if (v.season() != null) {
            t.textRight(284, 5, v.season().name(), LABEL);
        }
        standings(t, v, m);
        ApiClient.FactionFront f = v.front();
        if (f != null) {
            boolean member = v.faction() != null;
            // Selection -1 means no zone is highlighted on the wall map.
            map(t, f, new MapState(v.faction(),
                member && v.vote() != null ? v.vote().candidates() : List.of(),
                v.vote() == null ? null : v.vote().mine(), -1));
            // Only the first attack and defend targets are named.
            ApiClient.FrontZone az = f.attack().isEmpty() ? null : zone(f, f.attack().get(0));
            ApiClient.FrontZone dz = f.defend().isEmpty() ? null : zone(f, f.defend().get(0));
            String attack = az == null ? m.get("fc_none") : zoneName(m, az);
            String defend = dz == null ? m.get("fc_none") : zoneName(m, dz);
            // The zone currently leading the vote.
            String lead = m.get("fc_none");
            // The lead is the zone with the highest tally count, shown only when some votes exist
            // and its id resolves.
            if (v.vote() != null && !v.vote().tally().isEmpty()) {
                int best = v.vote().tally().entrySet().stream()
                    .max(Map.Entry.comparingByValue()).get().getKey();
                ApiClient.FrontZone z = zone(f, best);
                if (z != null) lead = zoneName(m, z);
            }
            t.text(8, ROWS[3] + 9, attack, WHITE);
            // The defended zone is drawn in the viewer's faction colour for members.
            t.text(8, ROWS[4] + 9, defend, member ? factionColor(v.faction()) : WHITE);
            t.text(8, ROWS[5] + 9, lead, WHITE);
        } else {
            t.text(BAR_X, ROWS[3] + 5, m.get("fc_no_front"), MUTED);
        }
        String left = timeLeft(m, v.missions().weekEnd());
        if (left != null) {
            t.tiny(8, 129, left, MUTED);
        }

        // Tug bar: each faction's share of all points; the last one takes the remainder.
        int sum = v.factions().stream().mapToInt(ApiClient.FactionInfo::points).sum();
        // The tug bar spans x 120 to 280.
        int x = 120;
        int w = 160;
        // The loop is skipped when total points are zero, so no division by zero happens.
        for (int i = 0; i < v.factions().size() && sum > 0; i++) {
            ApiClient.FactionInfo fi = v.factions().get(i);
            // The last faction takes whatever width remains, so rounding leaves no gap. With 100,
            // 100 and 100 points the widths are 53, 53 and 54.
            int part = i == v.factions().size() - 1 ? 120 + w - x : (int) Math.round((double) w * fi.points() / sum);
            // Segments of 1 px or less are skipped without advancing x. Each drawn segment is 1 px
            // narrower, leaving a separator.
            if (part > 1) {
                t.tug(x, 199, part - 1, factionColor(fi.key()));
                // Points are drawn in a near-black colour on top of the coloured segment.
                t.plain(x + 4, 201, String.valueOf(fi.points()), TextColor.color(5, 10, 22));
                x += part;
            }
        }
    }

    // --- joining -----------------------------------------------------------

    /** Faction choice for a player without a faction; `pick` is highlighted. */
    static void none(FactionText t, ApiClient.FactionView v, String pick, GameMessages m, boolean polish) {
        background(t, Bg.NONE, polish);
        if (v.season() != null) {
            t.textRight(284, 5, v.season().name(), LABEL);
            // The start day is shown as-is, and the end uses last = true so an exclusive end shows
            // its final day.
            t.text(8, 54, day(v.season().startsAt(), false), WHITE);
            t.tiny(8, 84, m.get("fc_until", day(v.season().endsAt(), true)), MUTED);
        }
        for (int r = 0; r < 3; r++) {
            String key = FACTIONS.get(r);
            ApiClient.FactionInfo fi = v.factions().stream()
                .filter(x -> x.key().equals(key)).findFirst().orElse(null);
            int y = ROWS[r];
            // The chosen faction's row is highlighted before its text is drawn.
            if (key.equals(pick)) t.highlightPanel(116, y - 1);
            if (fi != null) {
                t.tiny(BAR_X, y + 11, m.get("fc_points_players", spaced(fi.points()), fi.active()), MUTED);
                // Open factions show green and closed ones red.
                t.tinyRight(281, y + 6, fi.open() ? m.get("fc_open") : m.get("fc_closed"), fi.open() ? GREEN : RED);
            }
        }
    }

    static void confirm(FactionText t, String pick, GameMessages m, boolean polish) {
        background(t, Bg.CONFIRM, polish);
        t.text(8, 30, factionName(pick), factionColor(pick));
        String line = m.get("fc_confirm_pick", factionName(pick));
        // The line is centred on x 200 by subtracting half the width measured for
        // ConsoleUi.clean(line, 40).
        t.text(200 - FactionText.width(ConsoleUi.clean(line, 40)) / 2, ROWS[2] + 5, line, factionColor(pick));
    }
}
