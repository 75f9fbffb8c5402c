package pl.vellero.wdcz.games;

import java.util.List;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

/**
 * Rysowanie paneli konsoli w tytule okna: tło, etykiety, wartości i przyciski
 * układane glifami i tekstem na stałych pozycjach.
 */
final class PanelDraw {

    /** Lewa krawędź obszaru przycisków. */
    static final int LEFT = 112;

    /** Glify tła panelu (PL/EN). */
    static final char BG_PL = '\uE260';
    static final char BG_EN = '\uE261';


    /** Glify tła okna wpisywania (PL/EN). */
    static final char INPUT_PL = '\uE262';
    static final char INPUT_EN = '\uE263';

    /* Rodzaje przycisków. */
    static final int PLAIN = 0;
    static final int PRIMARY = 1;
    static final int DANGER = 2;
    static final int OFF = 3;
    /** Glif przycisku zamknięcia. */
    static final char CLOSE = '\uE0F0';

    /** Liczba wierszy panelu. */
    static final int ROWS = 6;

    /** Kolor napisu dla każdego rodzaju przycisku. */
    private static final TextColor[] INK = {TextColor.color(0xCBD5E1), TextColor.color(0x67E8F9),
            TextColor.color(0xFDA4AF), TextColor.color(0x4B5F82)};

    static final TextColor LABEL = TextColor.color(0x67C4E8);
    static final TextColor WHITE = TextColor.color(0xE6EDF7);
    static final TextColor AMBER = TextColor.color(0xFBBF24);
    static final TextColor RED = TextColor.color(0xFB7185);
    static final TextColor GREEN = TextColor.color(0x86EFAC);
    static final TextColor VIOLET = TextColor.color(0xC4B5FD);
    static final TextColor MUTED = TextColor.color(0x64748B);
    static final TextColor GRAY = TextColor.color(0x94A3B8);
    static final TextColor SQ_RED = TextColor.color(0xE8404A);
    static final TextColor SQ_AMBER = TextColor.color(0xFACC15);
    static final TextColor SQ_VIOLET = TextColor.color(0xA855F7);
    static final TextColor SQ_GREEN = TextColor.color(0x4ADE80);
    static final TextColor SQ_GRAY = TextColor.color(0x64748B);

    /** Fragment legendowego wiersza. */
    record Seg(String text, TextColor color) {}

    private final FactionText t = FactionText.window();

    PanelDraw(boolean polish) {
        t.background(polish ? BG_PL : BG_EN, (char) ((polish ? BG_PL : BG_EN) + 16));

    }

    /** Czcionka z pionowym przesunięciem dla wiersza {@code row}. */
    static Key rowFont(int row) {
        return Key.key("wdcz", "pr" + row);
    }

    /** Lewa krawędź kolumny {@code col}; kolumny co 18 px. */
    static int slotX(int col) {
        return LEFT + 7 + col * 18;
    }

    /** Górna krawędź wiersza {@code row}; wiersze co 18 px. */
    static int rowY(int row) {
        return 17 + row * 18;
    }

    /** Tag w pasku tytułu, wyrównany do prawej. */
    void tag(String text) {
        String v = ConsoleUi.clean(text, 18);
        if (!v.isEmpty()) {
            t.text(284 - 6 * v.length(), 5, v, LABEL);
        }
    }

    void label(int row, String text, TextColor color) {
        legend(row, List.of(new Seg(text, color)), false);
    }

    void label(int row, String text) {
        label(row, text, LABEL);
    }

    /**
     * Małe segmenty tekstu wyrównane do prawej krawędzi kolumny etykiet;
     * {@code second} przenosi je do dolnej połowy wiersza.
     */
    void legend(int row, List<Seg> segs, boolean second) {
        int y = rowY(row) + (second ? 11 : 3);
        int w = 0;
        for (int i = 0; i < segs.size(); i++) {
            String s = FactionText.tinyClean(segs.get(i).text());
            w += FactionText.tinyWidth(s) + (i < segs.size() - 1 ? (s.equals("■") ? 2 : 4) : 0);
        }
        int x = 105 - w;
        for (PanelDraw.Seg seg : segs) {
            String s = FactionText.tinyClean(seg.text());
            if (!s.isEmpty()) {
                t.tiny(x, y, s, seg.color());
            }
            x += FactionText.tinyWidth(s) + (s.equals("■") ? 2 : 4);
        }
    }

    /** Wartość w wierszu, wyrównana do prawej. */
    void value(int row, String text, TextColor color) {
        String v = ConsoleUi.clean(text == null ? "" : text, 16);
        if (!v.isEmpty()) {t.text(106 - 6 * v.length(), 27 + 18 * row, v, color);}
    }

    /**
     * Przycisk na {@code span} slotów ({@code span*18} px) z wyśrodkowanym
     * napisem w kolorze zależnym od rodzaju {@code kind}.
     */
    void button(int col, int row, int span, int kind, String text) {
        int x = slotX(col);

        t.glyph(rowFont(row), (char) (57344 + 16 * kind + span), x, span * 18, NamedTextColor.WHITE);
        String v = ConsoleUi.clean(text == null ? "" : text, Math.max(0, (span * 18 - 5) / 6));
        if (v.isEmpty()) {return;}
        int ww = span * 18 - 2;
        int tw = 6 * v.length() - 1;
        t.text(x + 1 + (ww - tw) / 2, rowY(row) + 5, v, INK[kind]);
    }

    /** Przycisk zamknięcia w ostatnim wierszu, dziewiątej kolumnie. */
    void close() {
        t.glyph(rowFont(5), CLOSE, slotX(8), 18, NamedTextColor.WHITE);
    }

    Component build() {
        t.logo();


        return t.build();
    }

    /** Tytuł okna wpisywania: tło i glif kursora. */
    static Component inputTitle(boolean polish) {
        int cursor = 185;
        return Component.text(ConsoleUi.shift(-60) + (polish ? INPUT_PL : INPUT_EN)
                        + ConsoleUi.shift(66 - cursor) + "\uE1F0")
                .font(ConsoleUi.GUI).color(NamedTextColor.WHITE);
    }
}
