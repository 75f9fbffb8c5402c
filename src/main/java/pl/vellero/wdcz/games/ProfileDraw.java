/*
 * Draws the game-profile panels onto a FactionText canvas: a profile page, a skins page and a bare
 * picker page, each on its own Bg background. profile fills the left summary column through
 * summary and then draws the player's name, level, rank bar, up to three mode rows and up to three
 * recent matches. Helpers turn counts, timestamps, mode and arena ids and match results into
 * localized text and colours through GameMessages. Several items appear only when the viewer has
 * plus; other viewers get lock hints, and the match list is shaded over and not drawn.
 */
package pl.vellero.wdcz.games;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.format.TextColor;

import pl.vellero.wdcz.ApiClient;

final class ProfileDraw {

    /**
     * Each constant holds the left glyph for the Polish variant; left uses the next char for other
     * languages, and right is always 16 past the chosen left glyph.
     */
    enum Bg {
        PROFILE('\uE1B0'), SKINS('\uE1B2'), CHALLENGE('\uE1B4'), REPORT('\uE1B6'), KIT('\uE1BA');
        final char pl;
        Bg(char code) { this.pl = code; }
        char left(boolean polish) { return polish ? pl : (char) (pl + 1); }
        char right(boolean polish) { return (char) (left(polish) + 16); }
    }

    static final int LEFT = 112;
    static int sx(int col) { return FactionDraw.sx(col); }
    static void background(FactionText t, Bg bg, boolean polish) {
        t.background(bg.left(polish), bg.right(polish));
    }
    static final int[] ROWS = FactionDraw.ROWS;
    static final int HOT = 0x000000C5;

    static final TextColor WHITE = FactionDraw.WHITE, LABEL = FactionDraw.LABEL, TINY = FactionDraw.TINY;
    static final TextColor MUTED = FactionDraw.MUTED, GOLD = FactionDraw.GOLD, GREEN = FactionDraw.GREEN;
    static final TextColor RED = FactionDraw.RED, CYAN = FactionDraw.CYAN;
    static final TextColor LOCKED = TextColor.color(0xB0965C);

    static final int SPARK_X0 = 8, SPARK_X1 = 104, SPARK_TOP = 106, SPARK_BOTTOM = 119;

    static final List<String> SKIN_ROWS = List.of(
            "helmet", "chest", "legs", "boots", "shield", "trail", "sword", "bow", "axe");
    static final List<String> MODES = List.of("duels", "bridge", "bedwars");

    /**
     * Picks one of three message forms from n. Exactly 1 uses _1; a last digit of 2 to 4 uses _few
     * unless the last two digits are 12 to 14; everything else uses _many. So 22 gives _few, while
     * 12, 5 and 0 give _many.
     */
    static String plural(GameMessages m, String key, int n) {
        if (n == 1) return m.get(key + "_1");
        int d = n % 10, h = n % 100;
        return d >= 2 && d <= 4 && (h < 12 || h > 14) ? m.get(key + "_few") : m.get(key + "_many");
    }

    /**
     * Formats an ISO-8601 instant as elapsed time. Instant.parse throws on a malformed string, and
     * null gives an empty string.
     */
    static String ago(GameMessages m, String iso) {
        if (iso == null) return "";
        // Future timestamps are clamped to zero minutes, and values under one minute still show as
        // 1 through the Math.max in the next line.
        long min = Math.max(0, Duration.between(Instant.parse(iso), Instant.now()).toMinutes());
        if (min < 60) return m.get("pf_ago_min", Math.max(1, min));
        long h = min / 60;
        if (h < 24) return m.get("pf_ago_h", h);
        long d = h / 24;
        // Days come from whole hours, so 1500 minutes is 25 h, which is 1 day and gives yesterday;
        // 2880 minutes is 2 days.
        return d == 1 ? m.get("pf_ago_yesterday") : m.get("pf_ago_days", d);
    }

    /**
     * A localized name wins when the key exists; otherwise the raw id is upper-cased, and null
     * gives an empty string.
     */
    static String modeName(GameMessages m, String mode) {
        return m.has("pf_mode_" + mode) ? m.get("pf_mode_" + mode)
                : mode == null ? "" : mode.toUpperCase(Locale.ROOT);
    }

    /**
     * Lookup order is a message key, then the bridge or bedwars map registry, then a SkyWars theme
     * after stripping the skywars- prefix, and finally the raw id. Null in gives null out, which
     * profile uses to drop the arena separator.
     */
    static String arenaName(GameMessages m, String mode, String arena) {
        if (arena == null) return null;
        if (m.has("arena_" + arena)) return m.get("arena_" + arena);
        if ("bridge".equals(mode)) {
            BridgeMap b = BridgeMap.byId(arena);
            if (b != null) return b.title;
        }
        if ("bedwars".equals(mode)) {
            BedWarsMap b = BedWarsMap.byId(arena);
            if (b != null) return b.title;
        }
        if ("skywars".equals(mode) && arena.startsWith("skywars-")) {
            SkyWarsTheme t = SkyWarsTheme.byId(arena.substring("skywars-".length()));
            if (t != null) return t.title;
        }
        return arena;
    }

    /**
     * A result of 1 or more counts as a win and 0 or less as a loss; anything in between, such as
     * 0.5, is a draw. resultColor uses the same thresholds.
     */
    static String resultKey(double result) {
        return result >= 1 ? "pf_won" : result <= 0 ? "pf_lost" : "pf_draw";
    }

    static TextColor resultColor(double result) {
        return result >= 1 ? GREEN : result <= 0 ? RED : LABEL;
    }

    static TextColor tier(String rank) { return FactionDraw.tierColor(rank); }

    static String signed(int n) { return (n > 0 ? "+" : "") + n; }

    /**
     * Fills the left column. Percentile, peak rank and trend need viewerPlus; without it each slot
     * gets a lock hint and the method returns before the trend.
     */
    static void summary(FactionText t, ApiClient.GameProfile p, GameMessages m) {
        boolean see = p.viewerPlus();
        t.text(8, 31, p.place() == null ? "-" : p.place() + ".", WHITE);
        if (see) {
            if (p.percentile() != null) t.tinyRight(105, 32, m.get("pf_top", p.percentile()), GOLD);
        } else lockedRight(t, 105, 30, m);
        int fi = FactionDraw.factionIndex(p.faction());
        if (fi >= 0) {
            t.crystal(7, 52, fi);
            t.text(27, 57, FactionDraw.factionName(p.faction()), FactionDraw.factionColor(p.faction()));
        } else t.text(8, 57, m.get("pf_no_faction"), MUTED);
        if (see) t.text(8, 84, p.peak() == null ? "-" : p.peak(),
                p.peak() == null ? MUTED : tier(p.peak()));
        else locked(t, 8, 83, m);
        if (!see) { locked(t, 8, 108, m); return; }
        List<Integer> trend = p.trend();
        // A trend needs at least two points to have a change and a line, so shorter or null trends
        // show a dash.
        if (trend == null || trend.size() < 2) { t.text(8, 108, "-", MUTED); return; }
        // The change is last minus first, ignoring the middle. For example, [1200, 1180, 1250]
        // shows +50 in green, and a change of zero also counts as green.
        int d = trend.get(trend.size() - 1) - trend.get(0);
        t.tinyRight(105, 98, signed(d), d >= 0 ? GREEN : RED);
        Spark s = spark(trend);
        t.spark(SPARK_X0, s.tops(), s.lines(), SPARK_BOTTOM, LABEL);
    }

    /**
     * The lock icon sits at x with the label 10 px to its right; lockedRight keeps the same 10 px
     * gap but right-aligns the label so it ends at right + 1.
     */
    static void locked(FactionText t, int x, int y, GameMessages m) {
        t.lock(x, y);
        t.text(x + 10, y + 1, m.get("pf_plus"), LOCKED);
    }

    static void lockedRight(FactionText t, int right, int y, GameMessages m) {
        String plus = m.get("pf_plus_short");
        int w = FactionText.width(plus);
        t.lock(right - w - 9, y);
        t.text(right - w + 1, y + 1, plus, LOCKED);
    }

    /**
     * One entry per pixel column starting at SPARK_X0: tops holds the highest y of the column's
     * vertical run and lines holds its height in pixels.
     */
    record Spark(int[] tops, int[] lines) {}

    /**
     * Resamples the trend to the 97 columns from SPARK_X0 to SPARK_X1 and scales lo..hi onto y
     * from SPARK_BOTTOM up to SPARK_TOP. The list must not be empty; summary only calls this with
     * two or more points.
     */
    static Spark spark(List<Integer> trend) {
        int n = SPARK_X1 - SPARK_X0 + 1;
        int lo = trend.stream().mapToInt(Integer::intValue).min().orElse(0);
        int hi = trend.stream().mapToInt(Integer::intValue).max().orElse(0);
        int[] ys = new int[n];
        for (int i = 0; i < n; i++) {
            // Linear interpolation between neighbouring points: with 3 points, column 48 lands at
            // pos 1.0, exactly the middle value, and next is clamped so the last column reads the
            // last point.
            double pos = (double) i * (trend.size() - 1) / (n - 1);
            int idx = (int) Math.floor(pos), next = Math.min(trend.size() - 1, idx + 1);
            double v = trend.get(idx) + (trend.get(next) - trend.get(idx)) * (pos - idx);
            // A flat trend would divide by zero, so it is drawn as a level line at y 112, halfway
            // up.
            ys[i] = hi == lo ? SPARK_BOTTOM - 7 : (int) Math.round(
                    SPARK_BOTTOM - 13.0 * (v - lo) / (hi - lo));
        }
        int[] tops = new int[n], lines = new int[n];
        // Each column's run stretches back to just past the previous column's y so consecutive
        // columns join without gaps. A prev of 110 and y of 114 give top 111 and 4 lines; prev 114
        // and y 110 give top 110 and 4 lines; equal values give 1 line.
        for (int i = 0; i < n; i++) {
            int y = ys[i], prev = i == 0 ? y : ys[i - 1];
            int top = y > prev ? prev + 1 : y;
            int bottom = y < prev ? prev - 1 : y;
            tops[i] = top;
            lines[i] = bottom - top + 1;
        }
        return new Spark(tops, lines);
    }

    static void profile(FactionText t, ApiClient.GameProfile p, GameMessages m, boolean polish) {
        background(t, Bg.PROFILE, polish);
        String title = m.get(p.self() ? "pf_title_own" : "pf_title");
        t.text(LEFT + 8, 5, title, WHITE);
        if (p.season() != null) {
            String season = ConsoleUi.clean(p.season().toUpperCase(Locale.ROOT), 40);
            // Room is counted at 6 px per character; the season is simply left out when it does
            // not fit beside the title instead of being truncated.
            int room = (164 - FactionText.width(title) - 8) / 6;
            if (season.length() <= room) t.textRight(LEFT + 172, 5, season, MUTED);
        }
        summary(t, p, m);

        int nx = sx(2) + 2;
        String nick = ConsoleUi.clean(p.name().toUpperCase(Locale.ROOT), 16);
        t.text(nx, 20, nick, p.self() ? CYAN : WHITE);
        if (p.plus()) {
            int bx = nx + FactionText.width(nick) + 5;
            // The badge is 28 px wide; when it would pass LEFT + 170 after a long nick, it moves
            // to a fixed spot below the name row.
            if (bx + 28 <= LEFT + 170) t.plusBadge(bx, 19);
            else t.plusBadge(253, 28);
        }
        t.tiny(nx, 30, m.get("pf_level", p.level()), TINY);
        TextColor rc = p.rank() == null ? MUTED : tier(p.rank());
        if (p.rank() != null) t.rank(sx(2), ROWS[1], rc);
        t.text(sx(3) + 2, ROWS[1] + 1, p.rank() == null ? m.get("pf_unranked") : p.rank(), rc);
        if (p.ly() != null)
            t.tinyRight(281, ROWS[1] + 2, FactionDraw.spaced(p.ly()) + " LY", LABEL);
        if (p.rank() != null) {
            t.bar(sx(3) + 2, ROWS[1] + 10, 281 - sx(3) - 2, p.progress(), rc, 0);
        }

        // At most three modes are shown, on ROWS[2] to ROWS[4].
        for (int i = 0; i < Math.min(3, p.modes().size()); i++) {
            ApiClient.ProfileMode md = p.modes().get(i);
            int y = ROWS[2 + i];
            t.text(sx(1) + 2, y + 1, modeName(m, md.mode()), WHITE);
            t.tiny(sx(1) + 2, y + 10, md.played() + " " + plural(m, "pf_matches", md.played())
                    + " · " + md.wins() + " " + plural(m, "pf_wins", md.wins()), MUTED);
            // Zero played shows a dash and an empty bar, which avoids dividing by zero; 7 wins of
            // 9 rounds to 78%.
            String pct = md.played() == 0 ? "-" : Math.round(100.0 * md.wins() / md.played()) + "%";
            t.textRight(281, y + 1, pct, md.played() == 0 ? MUTED : LABEL);
            t.bar(LEFT + 133, y + 10, 36, md.played() == 0 ? 0 : (double) md.wins() / md.played(), LABEL, 0);
        }

        boolean see = p.viewerPlus();
        t.tinyRight(LEFT + 168, LEFT + 15,
                see ? m.get("pf_ranked") : m.get("pf_plus"), see ? MUTED : GOLD);
        // Viewers without plus get the match area shaded with a centred label, and the return
        // keeps the match rows from being drawn.
        if (!see) {
            t.shade(LEFT + 4, 136);
            String plus = m.get("pf_plus");
            t.text(LEFT + 88 - FactionText.width(plus) / 2, ROWS[8] + 4, plus, GOLD);
            return;
        }
        List<ApiClient.ProfileMatch> list = p.matches() == null ? List.of() : p.matches();
        if (list.isEmpty()) t.text(sx(1) + 2, ROWS[6] + 5, m.get("pf_no_matches"), MUTED);
        // At most three matches go on ROWS[6] to ROWS[8], so ROWS must have at least nine entries,
        // which skins also relies on.
        for (int r = 0; r < Math.min(3, list.size()); r++) {
            ApiClient.ProfileMatch x = list.get(r);
            int y = ROWS[6 + r];
            TextColor c = resultColor(x.result());
            t.text(8, y + 5, m.get(resultKey(x.result())), c);
            t.text(sx(1) + 2, y + 1, ConsoleUi.clean(x.name().toUpperCase(Locale.ROOT), 16), WHITE);
            String arena = arenaName(m, x.mode(), x.arena());
            t.tiny(sx(1) + 2, y + 10, modeName(m, x.mode())
                    + (arena == null ? "" : " · " + arena) + " · " + ago(m, x.at()), MUTED);
            // The delta number is right-aligned to end 3 px left of the tiny LY suffix.
            if (x.delta() != null) {
                t.tinyRight(281, y + 2, "LY", TINY);
                t.textRight(281 - FactionText.tinyWidth("LY") - 3, y + 1,
                        signed(x.delta()), c);
            }
        }
    }

    /**
     * Returns the first skin in the category, or null when there is none. Calling equals on the
     * category keeps null skin categories from throwing.
     */
    static ApiClient.ProfileSkin skinOf(ApiClient.GameProfile p, String category) {
        return p.skins().stream().filter(s -> category.equals(s.category())).findFirst().orElse(null);
    }

    static void skins(FactionText t, ApiClient.GameProfile p, GameMessages m, boolean polish) {
        background(t, Bg.SKINS, polish);
        t.text(LEFT + 8, 5, m.get("pf_title_skins"), WHITE);
        t.textRight(LEFT + 172, 5, ConsoleUi.clean(p.name().toUpperCase(Locale.ROOT), 16),
                p.self() ? CYAN : WHITE);
        // One row per SKIN_ROWS entry, in that fixed order, on ROWS[0] to ROWS[8].
        for (int r = 0; r < SKIN_ROWS.size(); r++) {
            ApiClient.ProfileSkin s = skinOf(p, SKIN_ROWS.get(r));
            int y = ROWS[r];
            if (s == null) {
                t.text(sx(1) + 2, y + 5, m.get("pf_no_skin"), MUTED);
                continue;
            }
            TextColor rc = WarpMarket.rarityColor(s.rarity());
            // Rarity is clamped to 0..6 only for the message key; the colour gets the raw value.
            t.tiny(8, y + 10, m.get("mk_rarity_" + Math.max(0, Math.min(6, s.rarity()))), rc);
            String price = s.price() == null ? "-" : "◆" + FactionDraw.spaced(s.price().intValue());
            int px = 281 - FactionText.width(price) + 1;
            // The name gets whatever width is left before the right-aligned price, at 6 px per
            // character, with a minimum of 4 characters.
            int room = Math.max(4, (px - 4 - (sx(1) + 2)) / 6);
            t.text(sx(1) + 2, y + 1, ConsoleUi.clean(s.name().toUpperCase(Locale.ROOT), room), WHITE);
            t.tiny(sx(1) + 2, y + 10, m.get("pf_collection",
                    s.collection() == null ? "" : s.collection()), MUTED);
            t.textRight(281, y + 1, price, s.price() == null ? MUTED : LABEL);
        }
    }

    static void picker(FactionText t, ApiClient.GameProfile p, Bg bg, boolean polish) {
        background(t, bg, polish);
        t.text(8, 31, ConsoleUi.clean(p.name().toUpperCase(Locale.ROOT), 16), WHITE);
    }
}
