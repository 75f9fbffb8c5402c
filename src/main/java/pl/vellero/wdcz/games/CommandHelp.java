package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.command.CommandSender;

/**
 * Builder for {@code /mg} help screens - readable, clickable and
 * translatable. Clicking a command token drops it into the chat bar
 * through {@code SUGGEST_COMMAND}, so help lines never execute anything
 * by accident.
 */
final class CommandHelp {

    /**
     * Brand cyan marks headers, off-white marks command syntax, grey-teal marks secondary text and
     * teal marks clickable picks.
     */
    private static final TextColor BRAND = TextColor.color(0x3FD0E0);
    private static final TextColor COMMAND = TextColor.color(0xF2F5F7);
    private static final TextColor DIM = TextColor.color(0x8EA5AD);
    private static final TextColor PICK = TextColor.color(0x5EEAD4);

    /** Clickable value - label in chat, command ready to run on click. */
    record Pick(String label, String command) {}

    private final GameMessages m;
    /**
     * Lines are kept in call order, and both send and lines() replay them in that order.
     */
    private final List<Component> lines = new ArrayList<>();

    CommandHelp(GameMessages m) {
        this.m = m;
    }

    /** Section header, e.g. {@code /mg arena}. */
    CommandHelp title(String name, String command) {
        TextComponent.Builder header = Component.text()
                .append(Component.text("▌ ", BRAND))
                .append(Component.text(name, BRAND, TextDecoration.BOLD));
        // An empty command leaves the header as the name alone, with no dimmed " · " suffix.
        if (!command.isEmpty()) header.append(Component.text(" · " + command, DIM));
        lines.add(header.build());
        return this;
    }

    /**
     * @param syntax the command line with {@code <>} around required
     *              parts and {@code []} around optional ones
     * @param description explanation; empty renders the syntax alone
     */
    CommandHelp line(String syntax, String description) {
        // Click suggests only the literal part, up to the first argument placeholder.
        int arg = firstArgument(syntax);
        // For "/mg stop <reason>" the placeholder sits at index 9, so the click suggests "/mg stop
        // " with its trailing space and the cursor ready for the argument. Syntax with no
        // placeholder is suggested whole.
        String typed = arg < 0 ? syntax : syntax.substring(0, arg);
        TextComponent.Builder line = Component.text()
                .append(Component.text(" " + syntax, COMMAND)
                        .clickEvent(ClickEvent.suggestCommand(typed))
                        .hoverEvent(HoverEvent.showText(Component.text(m.get("mg_help_click"), DIM))));
        // An empty description adds nothing, so the syntax stands alone on its line.
        if (!description.isEmpty()) line.append(Component.text("  " + description, DIM));
        lines.add(line.build());
        return this;
    }

    /** Index of the first argument placeholder, or -1 without one. */
    private static int firstArgument(String syntax) {
        int angle = syntax.indexOf('<');
        int bracket = syntax.indexOf('[');
        // indexOf gives -1 when a character is absent, so take the other index; when both are
        // present take the earlier one. For "/mg start [mode]" this is 10.
        return angle < 0 ? bracket : bracket < 0 ? angle : Math.min(angle, bracket);
    }

    /** One line of clickable values - each runs its command on click. */
    CommandHelp picks(String label, List<Pick> picks) {
        // An empty label leaves only the indent, with no "label: " prefix.
        TextComponent.Builder row = Component.text().append(
                Component.text("   " + (label.isEmpty() ? "" : label + ": "), DIM));
        // The separator goes only between picks. An empty list yields a row holding just the
        // label.
        for (int i = 0; i < picks.size(); i++) {
            if (i > 0) row.append(Component.text(" · ", DIM));
            Pick p = picks.get(i);
            // Unlike line(), which only suggests, a pick runs its command at once. The hover shows
            // the exact command before the click.
            row.append(Component.text(p.label(), PICK)
                    .clickEvent(ClickEvent.runCommand(p.command()))
                    .hoverEvent(HoverEvent.showText(Component.text(p.command(), COMMAND))));
        }
        lines.add(row.build());
        return this;
    }

    /** Sends every collected line to the viewer. */
    void send(CommandSender to) {
        for (Component line : lines) to.sendMessage(line);
    }

    /** A copy of the collected lines. */
    List<Component> lines() {
        // An unmodifiable snapshot; lines added later do not appear in it.
        return List.copyOf(lines);
    }

    /** Main {@code /mg} screen. */
    static CommandHelp games(GameMessages m) {
        // The chain order is the on-screen order.
        return new CommandHelp(m).title(m.get("mg_help_title"), "/mg")
                .line("/mg start [" + m.get("mg_help_mode") + "]", m.get("mg_help_start"))
                .line("/mg test <" + m.get("mg_help_mode") + "> <" + m.get("mg_help_player")
                        + "1> <" + m.get("mg_help_player") + "2>", m.get("mg_help_test"))
                .line("/mg solo <" + m.get("mg_help_mode") + "> <" + m.get("mg_help_player") + ">",
                        m.get("mg_help_solo"))
                .line("/mg stop <" + m.get("mg_help_reason") + ">", m.get("mg_help_stop"))
                .line("/mg status", m.get("mg_help_status"))
                .line("/mg perf", m.get("mg_help_perf"))
                .line("/mg arena", m.get("mg_help_arena"))
                .line(m.get("mg_help_mode") + ": duels · bridge · bedwars · skywars · flagwars", "")
                .line("duels:<" + m.get("mg_help_kit") + ">", Arrays.stream(DuelsKit.values())
                        .map(k -> k.id).collect(Collectors.joining(" · ")))
                .line("<" + m.get("mg_help_mode") + ">@<" + m.get("mg_help_map") + ">",
                        "duels:spear@hangar · bridge@kanion · skywars@eclipse · flagwars@sluzy")
                .line("bedwars#<2–4>", m.get("mg_help_team_size"))
                .line("/mg test skywars <" + m.get("mg_help_player") + ">", m.get("mg_help_sw_practice"));
    }

    /** The clickable visit list - each entry runs its visit command on click. */
    private static List<Pick> arenaPicks() {
        // Picks follow the order of Lobby.TOUR_ARENAS.
        return Lobby.TOUR_ARENAS.stream()
                .map(id -> new Pick(id, "/mg arena visit " + id))
                .toList();
    }

    /** {@code /mg arena} screen - navigation plus the arena actions. */
    static CommandHelp arena(GameMessages m) {
        return new CommandHelp(m).title(m.get("mg_arena_help_title"), "/mg arena")
                .line("/mg arena visit <arena>", m.get("mg_arena_help_visit"))
                // The arenas to visit stay one click away inside the help
                .picks("", arenaPicks())
                .line("/mg arena show <" + m.get("mg_help_name") + ">", m.get("mg_arena_help_show"))
                .line("/mg arena wave", m.get("mg_arena_help_wave"))
                .line("/mg arena roar", m.get("mg_arena_help_roar"))
                .line("/mg arena crowd <off|on>", m.get("mg_arena_help_crowd"))
                .line("/mg arena status", m.get("mg_arena_help_status"))
                .line("/mg arena leave", m.get("mg_arena_help_leave"));
    }

    /** {@code /mg arena show} - every preview, clickable. */
    static CommandHelp show(GameMessages m) {
        CommandHelp h = new CommandHelp(m).title(m.get("mg_show_help_title"),
                "/mg arena show <" + m.get("mg_help_name") + ">");
        // One row per tour arena. An arena with no matching preview still gets a row, holding only
        // its label.
        for (String arena : Lobby.TOUR_ARENAS) {
            List<Pick> arenaShows = new ArrayList<>();
            for (String name : Lobby.previewNames()) {
                // equals is called on the arena id, so a null preview arena simply does not match.
                if (arena.equals(Lobby.previewArena(name)))
                    arenaShows.add(new Pick(name, "/mg arena show " + name));
            }
            // The row label is looked up under "arena_" plus the arena id.
            h.picks(m.get("arena_" + arena), arenaShows);
        }
        return h;
    }

    /** Welcome card for an arena - its actions plus the other arenas. */
    static CommandHelp welcome(GameMessages m, String arena) {
        return new CommandHelp(m)
                .title(m.get("arena_" + arena), m.get("mg_arena_visit"))
                .picks("", List.of(
                        new Pick(m.get("mg_arena_do_wave"), "/mg arena wave"),
                        new Pick(m.get("mg_arena_do_roar"), "/mg arena roar"),
                        new Pick(m.get("mg_arena_do_show"), "/mg arena show"),
                        new Pick(m.get("mg_arena_do_leave"), "/mg arena leave")))
                .picks(m.get("mg_arena_help_title"), arenaPicks());
    }
}
