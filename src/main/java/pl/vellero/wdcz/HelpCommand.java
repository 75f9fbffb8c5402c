/*
 * Builds a clickable help menu and controls which commands a player sees. entries() assembles the
 * menu from the server's official status, which modules the plugin exposes, the service's training
 * flag and the player's permissions, and show() renders it. onCommandList() reuses the same
 * entries, so a non-admin's sent command list holds only the menu labels and the help labels. Help
 * labels are intercepted at the earliest event priority. Hidden server-info commands and unknown
 * commands both get one red action-bar notice instead of the default reply.
 */
package pl.vellero.wdcz;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.command.UnknownCommandEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;

import pl.vellero.wdcz.games.GameMessages;

/**
 * /help i /pomoc — klikalna lista dostępnych komend. Zawartość zależy od serwera
 * (oficjalny czy nie), dostępnych modułów i uprawnień gracza.
 * Kliknięcie linijki wstawia komendę do czatu.
 */
public final class HelpCommand implements CommandExecutor, Listener {

    /** Linijka menu. {@code labels} — etykiety komend, które gracz widzi na liście
     *  komend (podpowiedzi). */
    record Entry(String usage, String key, String insert, List<String> labels) {}

    /** Etykiety komendy pomocy — obsługiwane przy preprocessie. */
    private static final Set<String> HELP = Set.of("help", "pomoc", "?");

    /** Komendy serwera ukrywane przed graczami bez wdcz.admin — traktowane jak nieznane. */
    private static final Set<String> STAFF_ONLY = Set.of(
            "plugins", "pl", "version", "ver", "about", "icanhasbukkit");

    private final WdczPlugin plugin;

    public HelpCommand(WdczPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * This is the single admin check: admins get the /wdcz and /mg entries, see the full command
     * list, and may run the hidden server-info commands.
     */
    private static boolean staff(Player p) {
        return p.hasPermission("wdcz.admin");
    }

    /**
     * This is called on every show and every command-list send, so the list is rebuilt each time
     * from current state. The labels of the returned entries also act as the whitelist in
     * onCommandList, so an entry whose command appears in no entry's labels stays out of the
     * player's suggestions.
     */
    List<Entry> entries(Player p) {
        boolean official = plugin.keyConfigured() && plugin.service().official();
        boolean training = plugin.training() != null;
        // There are two separate training notions here: training is whether the training module
        // object is present, while matches is true only when the service itself is not in training
        // mode. The report, crowd and observe entries depend on matches.
        boolean matches = !plugin.service().training();
        boolean pl = Messages.polish(p.locale());
        String friends = pl ? "/znajomi" : "/friends";
        String station = pl ? "/stacja" : "/station";
        String report = pl ? "/zglos" : "/report";
        String crowd = pl ? "/widownia" : "/crowd";
        List<Entry> out = new ArrayList<>();
        if (official && plugin.friends() != null) {
            // The base friends entry carries all the labels. The nick variant has none because it
            // runs the same command, and the trailing space in its insert leaves the cursor ready
            // for the argument.
            out.add(new Entry(friends, "help_friends", friends, List.of("znajomi", "friends", "znajomy")));
            out.add(new Entry(friends + " <nick>", "help_friends_add", friends + " ", List.of()));
        }
        if (official && plugin.privateMessages() != null) {
            String msg = pl ? "<wiadomość>" : "<message>";
            out.add(new Entry("/msg <nick> " + msg, "help_msg", "/msg ",
                    List.of("msg", "w", "tell", "pw")));
            out.add(new Entry("/r " + msg, "help_reply", "/r ", List.of("r", "reply", "odp")));
            String support = pl ? "/wsparcie" : "/support";
            out.add(new Entry(support + " " + msg, "help_support", support + " ",
                    List.of("wsparcie", "support")));
        }
        if (official && training) {
            String play = pl ? "/graj" : "/play";
            out.add(new Entry(play, "help_play", play, List.of("graj", "play")));
            String priv = pl ? "/prywatny" : "/private";
            out.add(new Entry(priv, "help_private", priv, List.of("prywatny", "private")));
            String skins = pl ? "/skiny" : "/skins";
            String scanner = pl ? "/skaner" : "/scanner";
            out.add(new Entry(skins, "help_skins", skins, List.of("skiny", "skins")));
            out.add(new Entry("/market", "help_market", "/market", List.of("market")));
            out.add(new Entry(scanner, "help_scanner", scanner, List.of("skaner", "scanner")));
            String faction = pl ? "/frakcja" : "/faction";
            out.add(new Entry(faction, "help_faction", faction,
                    List.of("frakcja", "faction", "misje", "missions", "ranking", "top", "front")));
            String profile = pl ? "/profil" : "/profile";
            out.add(new Entry(profile + " [nick]", "help_profile", profile + " ",
                    List.of("profil", "profile")));
            out.add(new Entry(station, "help_station", station, List.of("stacja", "station", "zapros", "invite")));
            out.add(new Entry(station + " <nick>", "help_station_invite", station + " ", List.of()));
            String ship = pl ? "/statek" : "/ship";
            out.add(new Entry(ship, "help_ship", ship, List.of("statek", "ship")));
            String steps = pl ? "/kroki" : "/steps";
            out.add(new Entry(steps, "help_steps", steps, List.of("kroki", "steps")));
        }
        if (official && matches) {
            out.add(new Entry(report + " [nick]", "help_report", report + " ", List.of("zglos", "report")));
            out.add(new Entry(crowd, "help_crowd", crowd, List.of("widownia", "crowd")));
            // /obserwuj tylko dla obserwatorów
            if (plugin.observers() != null && plugin.observers().is(p.getUniqueId())) {
                String observe = pl ? "/obserwuj" : "/observe";
                out.add(new Entry(observe, "help_observe", observe, List.of("obserwuj", "observe")));
            }
        }
        // The link entry appears only when a key is set but the server is not official, which is
        // the opposite case to the social and match entries above. It also requires wdcz.link.
        if (!official && plugin.keyConfigured() && p.hasPermission("wdcz.link")) {
            out.add(new Entry(pl ? "/polacz <kod>" : "/link <code>", "help_link",
                    pl ? "/polacz " : "/link ", List.of("polacz", "link")));
        }
        // Panel zespołu — tylko na serwerze oficjalnym i dla członków zespołu.
        if (official && plugin.teamDesk() != null && plugin.teamDesk().team(p.getUniqueId())) {
            out.add(new Entry("/panel", "help_panel", "/panel", List.of("panel")));
            out.add(new Entry("/panel <nick>", "help_panel_nick", "/panel ", List.of()));
        }
        // Komendy administracyjne — tylko z uprawnieniem wdcz.admin
        if (staff(p)) {
            out.add(new Entry("/wdcz", "help_admin_wdcz", "/wdcz ", List.of("wdcz")));
            out.add(new Entry("/mg", "help_admin_mg", "/mg ", List.of("mg")));
        }
        return out;
    }

    void show(Player p) {
        GameMessages m = GameMessages.of(p);
        List<Entry> list = entries(p);
        p.sendMessage(Component.text(m.get("help_title"), NamedTextColor.AQUA)
                .decorate(TextDecoration.BOLD));
        // With no entries, for example on a server without a key for a player who is neither admin
        // nor team member, only the title and help_none are sent.
        if (list.isEmpty()) {
            p.sendMessage(Component.text(m.get("help_none"), NamedTextColor.GRAY));
            return;
        }
        for (Entry e : list) {
            // Each line shows white usage text. Clicking it suggests insert into the chat box
            // without sending it, hovering shows help_click, and the gray description comes from
            // the entry's message key in the player's language.
            p.sendMessage(Component.text(e.usage(), NamedTextColor.WHITE)
                    .clickEvent(ClickEvent.suggestCommand(e.insert()))
                    .hoverEvent(HoverEvent.showText(Component.text(m.get("help_click"), NamedTextColor.GRAY)))
                    .append(Component.text(" – " + m.get(e.key()), NamedTextColor.GRAY)));
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player p) {
            show(p);
        } else {
            sender.sendMessage("/help – tylko w grze");
        }
        // This always returns true, so the server never prints the command's usage text, including
        // after the console reply.
        return true;
    }

    /** Etykieta komendy z pełnej linii: bez ukośnika, argumentów i prefiksu
     *  "namespace:", małymi literami. */
    static String label(String message) {
        // Example: "/Minecraft:Help topic" loses the slash, then everything from the first space,
        // then everything up to the first colon, giving "help". This way namespaced forms such as
        // bukkit:plugins are also caught by the STAFF_ONLY check.
        String first = message.startsWith("/") ? message.substring(1) : message;
        int space = first.indexOf(' ');
        if (space >= 0) first = first.substring(0, space);
        // prefiks "namespace:" jest pomijany
        int colon = first.indexOf(':');
        if (colon >= 0) first = first.substring(colon + 1);
        return first.toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Lowest priority runs this before handlers at higher priorities. Cancelling a non-admin's use
     * of a server-info command and sending the unknown notice makes it look like a nonexistent
     * command. ignoreCancelled skips commands that are already cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent e) {
        String label = label(e.getMessage());
        Player p = e.getPlayer();
        if (HELP.contains(label)) {
            e.setCancelled(true);
            show(p);
        } else if (!staff(p) && STAFF_ONLY.contains(label)) {
            e.setCancelled(true);
            unknown(p);
        }
    }

    @EventHandler
    public void onCommandList(PlayerCommandSendEvent e) {
        Player p = e.getPlayer();
        // retainAll changes the set the server is about to send, so a non-admin loses every other
        // command from suggestions, vanilla ones included. Admins return early and keep the full
        // list.
        if (staff(p)) return;
        Set<String> visible = new HashSet<>(HELP);
        for (Entry entry : entries(p)) visible.addAll(entry.labels());
        // gracz bez uprawnień widzi tylko komendy z menu i pomoc
        e.getCommands().retainAll(visible);
    }

    @EventHandler
    public void onUnknown(UnknownCommandEvent e) {
        if (e.getSender() instanceof Player p) {
            e.message(null); // wyciszamy domyślny "Unknown command", sami mamy komunikat
            unknown(p);
        }
    }

    private static void unknown(Player p) {
        p.sendActionBar(Component.text(GameMessages.of(p).get("help_unknown"), NamedTextColor.RED));
    }
}
