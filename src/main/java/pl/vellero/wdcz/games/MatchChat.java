package pl.vellero.wdcz.games;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

/**
 * Builds the chat lines matches send to their players, with glyphs from the wdcz:chat font
 * when the resource pack is in use and a plain marker otherwise.
 */
final class MatchChat {

    /** The font holding the chat glyphs. */
    static final Key FONT = Key.key("wdcz", "chat");

    static final TextColor WARP  = TextColor.color(0x22d3ee);
    static final TextColor START = TextColor.color(0x67e8f9);
    static final TextColor TEXT  = TextColor.color(0xe6edf7);
    static final TextColor MUTED = TextColor.color(0x9fb3d1);
    static final TextColor GOLD  = TextColor.color(0xffcc44);
    static final TextColor RED   = TextColor.color(0xff5555);
    static final TextColor STOP  = TextColor.color(0xffff55);

    /** Glyphs of the chat font, with their codepoints. */
    enum Icon {
        START('\uE201'), BED('\uE202'), POINT('\uE203'), CUP('\uE204'),
        INFO('\uE205'), STOP('\uE206'), FLAG('\uE207');

        final char glyph;
        Icon(char glyph) { this.glyph = glyph; }
    }

    private MatchChat() {}

    /**
     * One line of match chat: the marker, the icon glyph when {@code pack} is set, then the body
     * in the default text colour. Without {@code pack} the marker is a plain diamond and no glyph
     * is sent.
     */
    static Component line(boolean pack, Icon icon, TextColor color, Component body) {
        // Only the two glyphs use FONT. The spaces stay in the default font.
        Component head = pack
            ? Component.empty()
                .append(Component.text("\uE200", WARP).font(FONT))
                .append(Component.text(" "))
                .append(Component.text(String.valueOf(icon.glyph), color).font(FONT))
                .append(Component.text(" "))
            : Component.text("◆ ", WARP);
        // Colours already set inside the body are kept; only uncoloured text gets TEXT.
        return head.append(body.colorIfAbsent(TEXT));
    }

    /** Placeholders in lang templates. */
    private static final Pattern ARG = Pattern.compile("%[sd]");

    /**
     * A lang template with components in place of its {@code %s}/{@code %d} placeholders, in
     * order. Placeholders without a matching argument stay as text. The template is scanned once,
     * so text inside the arguments is never treated as a placeholder.
     */
    static Component fill(String template, Component... args) {
        Component out = Component.empty();
        Matcher mt = ARG.matcher(template);
        int at = 0;
        int i = 0;
        while (mt.find()) {
            if (mt.start() > at) out = out.append(Component.text(template.substring(at, mt.start())));
            // Surplus placeholders stay literal, and surplus arguments are ignored. fill("%s beat
            // %s", a) gives a, " beat ", "%s".
            out = out.append(i < args.length ? args[i++] : Component.text(mt.group()));
            at = mt.end();
        }
        // Text after the last placeholder.
        if (at < template.length()) out = out.append(Component.text(template.substring(at)));
        return out;
    }

    static Component bold(String text, TextColor color) {
        return Component.text(text, color).decorate(TextDecoration.BOLD);
    }

    /** The score as {@code mine : theirs}, bold and white. */
    static Component score(int mine, int theirs) {
        return bold(mine + " : " + theirs, TextColor.color(0xFFFFFF));
    }
}
