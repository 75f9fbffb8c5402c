package pl.vellero.wdcz.games;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Animated title captions.
 *
 * <p>Every animation is a list of prebuilt {@link Component} frames fed
 * to {@code showTitle}; {@code play} advances one frame per server tick
 * and holds the last frame with the caller's hold and fade-out times.
 */
final class Caption {

    private Caption() {}

    // ---- palette ----

    static final TextColor WHITE = TextColor.color(0xFFFFFF);
    static final TextColor GOLD = TextColor.color(0xF5B83D);
    static final TextColor RED = TextColor.color(0xF0564A);
    static final TextColor GREEN = TextColor.color(0x4ADE80);
    static final TextColor GRAY = TextColor.color(0x6B7890);
    static final TextColor MUTED = TextColor.color(0x9AA9C2);

    /** The font holding the pixel-width padding glyphs. */
    static final Key PAD_FONT = Key.key("wdcz", "pad");
    /** First codepoint of the pad glyphs (codepoint = base + bit). */
    static final char PAD_FIRST = '\uE010';
    /** Number of pad glyphs, one per power of two. */
    static final int PAD_BITS = 8;

    /** Master switch: false snaps every caption to its final frame. */
    static boolean animated = true;

    /**
     * Maps each player to the token of the one caption allowed to draw for them. Entries are
     * compared by identity, so only the play call that stored a token can advance or clear it.
     */
    private static final Map<UUID, Object> current = new HashMap<>();

    // ---- frame builders ----

    /** Sweep: a three-letter white window crosses the text, leaving it coloured behind and dim ahead. */
    static List<Component> sweep(String text, TextColor color, boolean bold) {
        int[] cps = text.codePoints().toArray();
        List<Component> out = new ArrayList<>();
        TextColor dim = dim(color, 0.45);
        // The window starts one step before the text and ends one step after it. The first frame
        // lights only the first letter, and the last frame has no white at all. For example, two
        // codepoints give five sweep frames plus the final one.
        for (int at = -1; at <= cps.length + 1; at++) {
            TextComponent.Builder b = Component.text();
            for (int i = 0; i < cps.length; i++) {
                // Letters within one position of the window are white, letters already passed take
                // the colour, and letters not yet reached are dimmed.
                b.append(Component.text(Character.toString(cps[i]), Math.abs(i - at) <= 1 ? WHITE : i < at ? color : dim));
            }
            out.add(styled(b.build(), bold));
        }
        out.add(styled(Component.text(text, color), bold));
        return out;
    }

    /** Gather: the letters close in from wide gaps, flash white, then settle in colour. */
    static List<Component> gather(String text, TextColor color, boolean bold) {
        List<Component> out = new ArrayList<>();
        // Six spread frames close the gaps from 3 to 1 spaces, and the widest pair is dimmer. The
        // two white frames that follow hold the flash for two ticks, giving nine frames in all.
        for (int gap : new int[]{3, 3, 2, 2, 1, 1}) {
            out.add(styled(Component.text(spread(text, gap), dim(color, gap == 3 ? 0.6 : 0.85)), bold));
        }
        out.add(styled(Component.text(text, WHITE), bold));
        out.add(styled(Component.text(text, WHITE), bold));
        out.add(styled(Component.text(text, color), bold));
        return out;
    }

    /**
     * Typewriter: reveals the text one codepoint per frame, the newest in
     * white. Each frame is padded by the width of the part still hidden,
     * so the visible text stays where the finished line will be.
     */
    static List<Component> type(String text, TextColor color, boolean bold, boolean exact) {
        int[] cps = text.codePoints().toArray();
        List<Component> out = new ArrayList<>();
        // Empty text skips this loop and yields only the final frame.
        for (int n = 1; n <= cps.length; n++) {
            String done = new String(cps, 0, n - 1);
            String last = Character.toString(cps[n - 1]);
            String rest = new String(cps, n, cps.length - n);
            Component frame = Component.text()
                    .append(Component.text(done, color), Component.text(last, WHITE)).build();
            // The padding is appended outside the styled part, so bold is not applied to it. Its
            // width already includes the bold extra pixel of the hidden glyphs.
            out.add(Component.text().append(styled(frame, bold), pad(width(rest, bold), exact)).build());
        }
        out.add(styled(Component.text(text, color), bold));
        return out;
    }

    /** Countdown frames: the number between closing » « brackets, then in its colour. */
    static List<Component> count(int n) {
        // 3 is red, 2 gold and 1 green; any other number is muted.
        TextColor color = n == 3 ? RED : n == 2 ? GOLD : n == 1 ? GREEN : MUTED;
        String num = String.valueOf(n);
        List<Component> out = new ArrayList<>();
        // Gaps of 3, 2, 1 and 0 spaces give four closing frames before the coloured one.
        for (int gap = 3; gap >= 0; gap--) {
            String s = " ".repeat(gap);
            out.add(Component.text()
                    .append(Component.text("\u00BB" + s, GRAY), Component.text(num, WHITE), Component.text(s + "\u00AB", GRAY))
                    .decoration(TextDecoration.BOLD, true).build());
        }
        TextColor bracket = dim(color, 0.6);
        out.add(Component.text()
                .append(Component.text("\u00BB", bracket), Component.text(num, color), Component.text("\u00AB", bracket))
                .decoration(TextDecoration.BOLD, true).build());
        return out;
    }

    /** gather's loose formation: the word spread out, gaps of 'gap' spaces. */
    static String spread(String text, int gap) {
        int[] cps = text.codePoints().toArray();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < cps.length; i++) {
            if (i > 0) {
                b.append(" ".repeat(gap));
            }
            b.appendCodePoint(cps[i]);
        }
        return b.toString();
    }

    /** Scale an RGB colour toward black. */
    static TextColor dim(TextColor c, double k) {
        // Each channel is multiplied and rounded. For example, GOLD at 0.6 becomes red 147, green
        // 110 and blue 37.
        return TextColor.color(
                (int) Math.round(c.red() * k),
                (int) Math.round(c.green() * k),
                (int) Math.round(c.blue() * k));
    }

    private static Component styled(Component c, boolean bold) {
        return bold ? c.decoration(TextDecoration.BOLD, true) : c;
    }

    /** Rendered width in pixels; bold adds one pixel per glyph. */
    static int width(String text, boolean bold) {
        int w = 0;
        for (int cp : text.codePoints().toArray()) {
            // For example, glyphs of 6 and 2 pixels measure 8, or 10 when bold.
            w += advance(cp) + (bold ? 1 : 0);
        }
        return w;
    }

    /** Advance width (pixels) of one glyph in the default font; anything not listed counts as 6. */
    static int advance(int cp) {
        return switch (cp) {
            case 0x20, 0x22, 0x28, 0x29, 0x2A, 0x49, 0x5B, 0x5D, 0x74, 0x7B, 0x7D, 0x142 -> 4;
            case 0x3C, 0x3E, 0x66, 0x6B -> 5;
            case 0x21, 0x27, 0x2C, 0x2E, 0x3A, 0x3B, 0x69, 0x7C -> 2;
            case 0x40, 0x7E -> 7;
            case 0x60, 0x6C -> 3;
            default -> 6;
        };
    }

    /**
     * Blank padding {@code px} pixels wide: either a rough run of spaces,
     * or, when {@code exact}, pad-font glyphs whose power-of-two widths
     * add up to the pixel.
     */
    static Component pad(int px, boolean exact) {
        if (px <= 0) {
            return Component.empty();
        }
        if (!exact) {
            // A space counts as 4 pixels, so this rounds px/4 with at least one space. For
            // example, 10 px gives round(2.5) = 3 spaces.
            return Component.text(" ".repeat(Math.max(1, Math.round(px / 4f))));
        }
        StringBuilder b = new StringBuilder();
        // This is a binary decomposition from the widest glyph down. For example, 13 px becomes
        // the glyphs for bits 3, 2 and 0. Beyond 255 px, the top glyph repeats.
        for (int k = PAD_BITS - 1; k >= 0; k--) {
            int step = 1 << k;
            while (px >= step) {
                b.append((char) (PAD_FIRST + k));
                px -= step;
            }
        }
        // Bold is forced off because bold would add a pixel per pad glyph and break the sum.
        return Component.text(b.toString()).font(PAD_FONT).decoration(TextDecoration.BOLD, false);
    }

    // ---- playback ----

    /**
     * Start animating for the given players, frame-per-tick. One token
     * per player: starting a new caption supersedes the old one.
     */
    static void play(Plugin plugin, List<Player> players, Function<GameMessages, List<Component>> frames,
                     Function<GameMessages, Component> sub, int hold, int out) {
        // A fresh object for every call; older animations detect that they were superseded by
        // identity.
        Object token = new Object();
        List<Player> who = new ArrayList<>();
        List<List<Component>> each = new ArrayList<>();
        List<Component> subs = new ArrayList<>();
        int longest = 0;
        for (Player p : players) {
            GameMessages m = GameMessages.of(p);
            List<Component> f = frames.apply(m);
            // A player with no frames is skipped and keeps any caption already running.
            if (f.isEmpty()) {
                continue;
            }
            if (!animated) {
                f = List.of(f.get(f.size() - 1));
            }
            who.add(p);
            each.add(f);
            subs.add(sub.apply(m));
            // Overwriting the entry makes an older animation for this player skip all its
            // remaining frames.
            current.put(p.getUniqueId(), token);
            if (f.size() > longest) {
                longest = f.size();
            }
        }
        if (who.isEmpty()) {
            return;
        }
        // Each frame stays up for 6 ticks with no fades, so the title never blinks out during the
        // one-tick gap to the next frame.
        Title.Times step = Title.Times.times(Duration.ZERO, ShowKit.ticks(6), Duration.ZERO);
        Title.Times last = Title.Times.times(Duration.ZERO, ShowKit.ticks(hold), ShowKit.ticks(out));
        // A one-element array lets the lambda advance the shared frame index.
        int[] at = {0};
        Runnable frame = () -> {
            int i = at[0]++;
            for (int k = 0; k < who.size(); k++) {
                Player p = who.get(k);
                List<Component> f = each.get(k);
                if (i >= f.size() || current.get(p.getUniqueId()) != token) {
                    continue; // this viewer's caption is spent or superseded — others may still animate
                }
                if (!p.isOnline()) {
                    // The two-argument remove clears the entry only while it still holds this
                    // token, so it never drops a newer caption.
                    current.remove(p.getUniqueId(), token);
                    continue;
                }
                p.showTitle(Title.title(f.get(i), subs.get(k), i == f.size() - 1 ? last : step));
                if (i == f.size() - 1) {
                    current.remove(p.getUniqueId(), token);
                }
            }
        };
        // The first frame is drawn at once; the timer supplies the rest from the next tick.
        frame.run();
        if (longest <= 1) {
            return;
        }
        int total = longest;
        BukkitTask[] task = new BukkitTask[1];
        task[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            frame.run();
            // After frame longest-1 has run, the index equals longest and the task stops.
            // Superseded viewers do not stop it early.
            if (at[0] >= total) {
                task[0].cancel();
            }
        }, 1L, 1L);
    }

    /** Cancel a player's animation (stale frames must not fight a direct draw). */
    static void stop(Player p) {
        // The entry is removed whatever token it holds, so every running animation for this player
        // skips its later frames.
        current.remove(p.getUniqueId());
    }

    /** The same frames and subtitle for everyone. */
    static void play(Plugin plugin, List<Player> players, List<Component> frames, Component sub, int hold, int out) {
        play(plugin, players, m -> frames, m -> sub, hold, out);
    }

    /** Whether exact padding with the pad font can be used. */
    static boolean exact(Plugin plugin) {
        return Crowd.openFor(plugin);
    }
}
