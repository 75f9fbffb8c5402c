/*
 * Collects pieces of styled text and font glyphs, each tagged with a z-order layer, a start x and
 * an end x, and turns them into Adventure components. Every drawing method funnels through add,
 * which records the piece and moves the shared cursor to that piece's end. compose walks pieces in
 * insertion order and inserts a ConsoleUi shift whenever a piece does not start where the previous
 * one ended. build returns one component for everything, while layers returns one per layer so
 * they can be stacked.
 */
package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

/** Builds a row of positioned font glyphs and text, grouped into z-order layers. */
final class FactionText {
    static final int LEFT = 112;
    static final Key FRONT = Key.key("wdcz", "front");
    static final int T_MIN = 3, T_MAX = 232, P_MIN = 7, P_MAX = 232;
    static final char BAR = 57345, TUG = 57409, PIP = 57360, SQUARE_EDGE = 57361, SQUARE = 57362, CRYSTAL = 57376,
            HL_PANEL = 57392, HL_COL = 57393;
    static final int PIP_W = 12, HL_PANEL_W = 168, HL_COL_W = 111, CRYSTAL_W = 16;
    static final char RANK_BODY = 57424, RANK_CHEV = 57425, PLUS_BADGE = 57426, LOCK = 57427,
            SHADE = 57428, BACK_ONE = 63489;
    static final int RANK_W = 16, PLUS_W = 28, LOCK_W = 7, SHADE_W = 168, SPARK = 57600, SPARK_H = 14;
    static final char CURRENCY = 57440, CHECK = 57444, SELECT = 57445, UNDERLINE = 57446;
    /**
     * Indexed by the currency argument, so currency accepts only 0 to 3; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    static final int[] CURRENCY_W = {8, 8, 7, 7};
    static final int CHECK_W = 7, SELECT_W = 18, UNDERLINE_W = 12;
    /**
     * Pixel widths for the tiny font; tinyClean blanks any character missing here, and tinyWidth
     * falls back to 2.
     */
    static final Map<Character, Integer> TINY_WIDTH = widths();
    // z-order layers.
    static final int L_BG = 0, L_UNDER = 1, L_MAP = 2, L_FILL = 7, L_FILL_TOP = 8, L_ICON = 9,
            L_ICON_TOP = 10, L_SHADOW = 11, L_TEXT = 12, LAYERS = 13;
    /**
     * end is where the pen is assumed to sit after content; compose shifts from it to the next
     * piece's x.
     */
    private record Piece(int layer, int x, Component content, int end) {}
    private final List<Piece> pieces = new ArrayList<>();
    private final int start;
    private int cursor;
    private final boolean shadow;
    private int glyphLayer = L_ICON, endX = -1;
    /**
     * Set only by board(); while true, shade and both highlight methods add nothing.
     */
    private boolean wall;
    FactionText(int start, boolean shadow) { this.start = start; this.cursor = start; this.shadow = shadow; }
    static FactionText board() { FactionText t = new FactionText(0, true); t.wall = true; return t; }
    static FactionText window() { return new FactionText(120, true); }
    /**
     * Pieces are emitted in the order they were added, not sorted by layer.
     */
    Component build() { return compose(pieces); }
    /**
     * Returns exactly LAYERS components indexed by layer, each composed from the shared start so
     * layers line up; an empty layer gets no end padding.
     */
    List<Component> layers() {
        List<Component> out = new ArrayList<>();
        for (int l = 0; l < LAYERS; l++) {
            int layer = l;
            List<Piece> mine = pieces.stream().filter(p -> p.layer() == layer).toList();
            out.add(mine.isEmpty() ? Component.empty() : compose(mine));
        }
        return out;
    }
    private Component compose(List<Piece> list) {
        Component out = Component.empty();
        int cur = start;
        for (Piece p : list) {
            // A gap or overlap becomes a shift of the difference: a piece at 30 after one ending
            // at 25 gets shift(5), one at 24 gets shift(-1).
            if (p.x() != cur) out = out.append(Component.text(ConsoleUi.shift(p.x() - cur)).font(ConsoleUi.GUI));
            out = out.append(p.content());
            cur = p.end();
        }
        // After end(), pads so the pen finishes at 297 wherever the last piece ended.
        if (endX >= 0 && endX != cur) out = out.append(Component.text(ConsoleUi.shift(endX - cur)).font(ConsoleUi.GUI));
        return out;
    }
    int cursor() { return cursor; }
    private void add(int layer, int x, Component content, int end) {
        pieces.add(new Piece(layer, x, content, end));
        cursor = end;
    }
    /**
     * Returns the previous layer so a caller can restore it after drawing a group.
     */
    int glyphLayer(int layer) {
        int was = glyphLayer;
        glyphLayer = layer;
        return was;
    }
    void glyph(Key font, char ch, int x, int width, TextColor color) {
        glyph(glyphLayer, font, ch, x, width, color);
    }
    private void glyph(int layer, Key font, char ch, int x, int width, TextColor color) {
        add(layer, x, Component.text(String.valueOf(ch)).font(font).color(color == null ? NamedTextColor.WHITE : color), x + width + 1);
    }
    /**
     * Icons absent from HOT_ICONS are skipped; the index offsets the icon code point, with
     * separate ranges for on and off.
     */
    void key(int x, String icon, boolean on) {
        int i = ConsoleUi.HOT_ICONS.indexOf(icon);
        if (i < 0) return;
        glyph(L_ICON, ConsoleUi.HOT, on ? BAR : '\ue000', x - 1, 18, NamedTextColor.WHITE);
        glyph(L_ICON_TOP, ConsoleUi.HOT, (char) ((on ? SPARK : 57856) + i), x, ConsoleUi.hotWidth(icon),
                on ? NamedTextColor.WHITE : TextColor.color(0xB8B8B8));
    }
    void background(char left, char right) {
        add(L_BG, 0, Component.text(String.valueOf(left) + ConsoleUi.shift(-1) + right).font(ConsoleUi.GUI).color(NamedTextColor.WHITE), 297);
    }
    static Key t(int top) { return Key.key("wdcz", "t" + Math.max(T_MIN, Math.min(T_MAX, top))); }
    static Key p(int top) { return Key.key("wdcz", "p" + Math.max(P_MIN, Math.min(P_MAX, top))); }
    /**
     * Six pixels per character minus the trailing gap: "AB" is 11, empty is 0.
     */
    static int width(String s) { return s.isEmpty() ? 0 : s.length() * 6 - 1; }
    void text(int x, int y, String s, TextColor color) { text(x, y, s, color, shadow); }
    void plain(int x, int y, String s, TextColor color) { text(x, y, s, color, false); }
    private void text(int x, int y, String s, TextColor color, boolean shadow) {
        String v = ConsoleUi.clean(s, 40);
        if (v.isEmpty()) return;
        // The shadow colour is each channel scaled to 22 percent, drawn one pixel right with t(y -
        // 1), on L_SHADOW beneath L_TEXT.
        if (shadow) {
            int r = (int) (color.red() * .22), g = (int) (color.green() * .22), b = (int) (color.blue() * .22);
            add(L_SHADOW, x + 1, Component.text(v).font(t(y - 1)).color(TextColor.color(r, g, b)), x + 1 + v.length() * 6);
        }
        add(L_TEXT, x, Component.text(v).font(t(y - 2)).color(color), x + v.length() * 6);
    }
    /**
     * Puts the last lit pixel on right: "AB" with right 100 starts at 100 - 11 + 1 = 90.
     */
    void textRight(int right, int y, String s, TextColor color) {
        String v = ConsoleUi.clean(s, 40);
        text(right - width(v) + 1, y, v, color);
    }
    static String tinyClean(String s) {
        String up = s.toUpperCase(Locale.ROOT);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < up.length(); i++) {
            char c = up.charAt(i);
            b.append(TINY_WIDTH.containsKey(c) ? c : ' ');
        }
        return b.toString().strip();
    }
    /**
     * Adds each width plus a one-pixel gap, dropping the final gap: "AM" gives -1 + 4 + 6 = 9;
     * empty gives 0.
     */
    static int tinyWidth(String s) {
        int w = -1;
        for (char c : s.toCharArray()) w += TINY_WIDTH.getOrDefault(c, 2) + 1;
        return Math.max(0, w);
    }
    void tiny(int x, int y, String s, TextColor color) {
        String v = tinyClean(s);
        if (v.isEmpty()) return;
        add(L_TEXT, x, Component.text(v).font(p(y)).color(color), x + tinyWidth(v) + 1);
    }
    void tinyRight(int right, int y, String s, TextColor color) {
        String v = tinyClean(s);
        tiny(right - tinyWidth(v) + 1, y, v, color);
    }
    void bar(int x, int y, int w, double part, TextColor color, double mine) {
        // part is clamped to 0..1 inside the one-pixel border: w 52 and part 0.5 give f = 25.
        int f = (int) Math.round((w - 2) * Math.max(0, Math.min(1, part)));
        fill(L_FILL, x + 1, y + 1, f, BAR, light(color));
        if (mine > 0 && f > 0) {
            // The white mark is at least one pixel, never wider than the fill, and right-aligned:
            // mine 0.1 with w 52 gives m = 5 at x + 21.
            int m = Math.max(1, Math.min(f, (int) Math.round((w - 2) * mine)));
            fill(L_FILL_TOP, x + 1 + f - m, y + 1, m, BAR, TextColor.color(0xFFFFFF));
        }
    }
    void fill(int x, int top, int w, char base, TextColor color) { fill(L_FILL, x, top, w, base, color); }
    /**
     * Splits the width into runs of at most 8 using glyph base + k - 1, so w 19 draws 8, 8, 3;
     * each run starts one pixel before the previous end, so compose inserts shift(-1).
     */
    private void fill(int layer, int x, int top, int w, char base, TextColor color) {
        int at = x;
        while (w > 0) {
            int k = Math.min(8, w);
            glyph(layer, p(top), (char) (base + k - 1), at, k, color);
            at += k;
            w -= k;
        }
    }
    void tug(int x, int y, int w, TextColor color) { fill(x, y, w, TUG, color); }
    /**
     * Moves each channel 30 percent toward 255 with integer division: 100 becomes 100 + 155 * 3 /
     * 10 = 146.
     */
    static TextColor light(TextColor c) {
        int r = c.red(), g = c.green(), b = c.blue();
        return TextColor.color(r + (255 - r) * 3 / 10, g + (255 - g) * 3 / 10, b + (255 - b) * 3 / 10);
    }
    void pip(int x, int y, TextColor color) { glyph(L_FILL, p(y), PIP, x, PIP_W, color); }
    void square(int x, int y, TextColor color) {
        glyph(L_ICON, p(y), SQUARE_EDGE, x, 7, NamedTextColor.WHITE);
        glyph(L_ICON_TOP, p(y), SQUARE, x, 7, color);
    }
    void crystal(int x, int y, int faction) { glyph(L_ICON, p(y), (char) (CRYSTAL + faction), x, CRYSTAL_W, NamedTextColor.WHITE); }
    void rank(int x, int y, TextColor color) {
        glyph(L_ICON, p(y), RANK_BODY, x, RANK_W, color);
        glyph(L_ICON_TOP, p(y), RANK_CHEV, x, RANK_W, NamedTextColor.WHITE);
    }
    void plusBadge(int x, int y) { glyph(L_ICON, p(y), PLUS_BADGE, x, PLUS_W, NamedTextColor.WHITE); }
    void lock(int x, int y) { glyph(L_ICON, p(y), LOCK, x, LOCK_W, NamedTextColor.WHITE); }
    void currency(int x, int y, int which) {
        glyph(L_ICON, p(y), (char) (CURRENCY + which), x, CURRENCY_W[which], NamedTextColor.WHITE);
    }
    void check(int x, int y, TextColor color) { glyph(L_ICON, p(y), CHECK, x, CHECK_W, color); }
    void select(int x, int y) { glyph(L_ICON, p(y), SELECT, x, SELECT_W, NamedTextColor.WHITE); }
    void underline(int x, int y, TextColor color) { glyph(L_ICON, p(y), UNDERLINE, x, UNDERLINE_W, color); }
    void shade(int x, int y) {
        if (!wall) glyph(L_UNDER, p(y), SHADE, x, SHADE_W, NamedTextColor.WHITE);
    }
    void spark(int x, int[] tops, int[] lines, int bottom, TextColor color) {
        Component bars = Component.empty();
        for (int i = 0; i < tops.length; i++) {
            int line = Math.max(1, Math.min(SPARK_H, lines[i]));
            int total = Math.max(line, Math.min(SPARK_H, bottom - tops[i] + 1));
            char ch = (char) (SPARK + (line - 1) * SPARK_H + (total - 1));
            bars = bars.append(Component.text(String.valueOf(ch) + BACK_ONE).font(p(tops[i])).color(color));
        }
        add(L_FILL, x, bars, x + tops.length);
    }
    void highlightPanel(int x, int y) { if (!wall) glyph(L_UNDER, p(y), HL_PANEL, x, HL_PANEL_W, NamedTextColor.WHITE); }
    void highlightColumn(int y) { if (!wall) glyph(L_UNDER, p(y), HL_COL, 1, HL_COL_W, NamedTextColor.WHITE); }
    void logo() { glyph(L_TEXT, ConsoleUi.GUI, (char) 0xE1F0, 178, 44, NamedTextColor.WHITE); }
    /**
     * Makes compose pad to 297, the same end x that background records.
     */
    void end() { endX = 297; cursor = endX; }
    private static Map<Character, Integer> widths() {
        HashMap<Character, Integer> w = new HashMap<>();
        for (char c : "ABCDEFGHIJKLOPQRSTUVXYZŁŚĆÓŹŻĘĄ0123456789/%+?&–-".toCharArray()) w.put(c, 3);
        for (char c : "MW".toCharArray()) w.put(c, 5);
        for (char c : "NŃ".toCharArray()) w.put(c, 4);
        for (char c : ".:·!".toCharArray()) w.put(c, 1);
        for (char c : "()".toCharArray()) w.put(c, 2);
        w.put(' ', 2);
        w.put('■', 4);
        w.put(',', 1);
        return Map.copyOf(w);
    }
}
