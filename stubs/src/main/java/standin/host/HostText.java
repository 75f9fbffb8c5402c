// Stand-in host: a plain in-memory server behind the Paper API stand-in, so the WDCZ plug-in runs without Minecraft.
package standin.host;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.TranslationArgument;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

// Components as console text: plain text, click actions in brackets after the clicked part.
public final class HostText {
    private HostText() {}

    public static String plain(Component c) {
        if (c == null) return "";
        StringBuilder b = new StringBuilder();
        walk(c, b);
        return b.toString();
    }

    private static void walk(Component c, StringBuilder b) {
        if (c instanceof TextComponent t) b.append(t.content());
        else if (c instanceof TranslatableComponent t && t.key().equals("chat.type.text") && t.arguments().size() == 2) {
            b.append('<');
            walk(t.arguments().get(0).asComponent(), b);
            b.append("> ");
            walk(t.arguments().get(1).asComponent(), b);
        } else if (c instanceof TranslatableComponent t) {
            b.append(t.fallback() != null ? t.fallback() : t.key());
            for (TranslationArgument a : t.arguments()) {
                b.append(' ');
                walk(a.asComponent(), b);
            }
        } else b.append(PlainTextComponentSerializer.plainText().serialize(c.children(java.util.List.of())));
        for (Component child : c.children()) walk(child, b);
        ClickEvent click = c.clickEvent();
        if (click != null) b.append(" [").append(click(click)).append(']');
    }

    static String click(ClickEvent e) {
        return e.payload() instanceof ClickEvent.Payload.Text t ? t.value() : e.action().toString();
    }
}
