/*
 * Handles the /mg minigame command and its tab completion. onCommand checks permissions and
 * whether minigames are enabled, then passes the first argument to a private handler. Each handler
 * checks its own arguments and resolves players through Bukkit. It then hands sides to
 * GameManager.start, which returns an error text or null. The mode parser and teamSizeOf are
 * static and shared by test and solo, and runTest lets other commands enter the test path. When a
 * key is configured and the result service is official, a stop needs a reason and involves the
 * panel asynchronously, and games are stopped only on the main thread.
 */
package pl.vellero.wdcz.games;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

import pl.vellero.wdcz.ApiException;
import pl.vellero.wdcz.Messages;
import pl.vellero.wdcz.Models;
import pl.vellero.wdcz.ResultService;
import pl.vellero.wdcz.WdczPlugin;

/** /mg - komendy minigier (tryb admina; /mg stop także z wdcz.mg). */
public final class GamesCommand implements CommandExecutor, TabCompleter {

    /**
     * Names offered at the first tab-completion position. The switch in onCommand has its own
     * list, so a new subcommand needs both.
     */
    private static final List<String> SUBS = List.of("start", "test", "solo", "stop", "status", "perf",
            "arena");

    private final WdczPlugin plugin;
    private final GameManager manager;

    public GamesCommand(WdczPlugin plugin, GameManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Messages are chosen for this sender before any check, so the disabled notice and the
        // help come out in the sender's language.
        GameMessages m = manager.messages(sender);
        // A holder of wdcz.mg without wdcz.admin may run only stop. For example, "/mg stop" passes
        // for such a sender while "/mg status" is refused.
        boolean stopOnly = args.length > 0
                && args[0].equalsIgnoreCase("stop")
                && sender.hasPermission("wdcz.mg");
        if (!sender.hasPermission("wdcz.admin") && !stopOnly) {
            sender.sendMessage("Brak uprawnień (wdcz.admin).");
            return true;
        }
        if (!manager.enabled()) {
            sender.sendMessage(m.get("mg_disabled"));
            return true;
        }
        if (args.length == 0) {
            CommandHelp.games(m).send(sender);
            return true;
        }

        // Lowercasing with the root locale makes "STOP" and "Stop" match whatever the server's
        // default locale is.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "start" -> start(sender, args, m);
            case "test" -> test(sender, args, m);
            case "solo" -> solo(sender, args, m);
            case "stop" -> stopAll(sender, args, m);
            case "status" -> {
                // An empty list prints the "none" message once; otherwise each game prints its own
                // description.
                if (manager.games().isEmpty()) sender.sendMessage(m.get("mg_none"));
                for (var g : manager.games()) sender.sendMessage(g.describe(m));
            }
            case "perf" -> {
                for (String line : manager.perf()) sender.sendMessage(line);
            }
            case "arena" -> arena(sender, args, m);
            default -> CommandHelp.games(m).send(sender);
        }
        return true;
    }

    /** /mg stop [powód] - awaryjne przerwanie wszystkich aktywnych gier (przy panelu najpierw zgoda panelu). */
    private void stopAll(CommandSender sender, String[] args, GameMessages m) {
        // Checked first, so no panel request or reason prompt happens when nothing is running.
        if (manager.games().isEmpty()) {
            sender.sendMessage(m.get("mg_none"));
            return;
        }
        ResultService service = plugin.service();
        // This flag decides both whether a reason is required and whether the panel must approve
        // or log the stop.
        boolean rules = plugin.keyConfigured() && service != null && service.official();
        String reason = reasonOf(args);
        // Only players need a reason, and it must be at least 3 characters after whitespace is
        // collapsed. The console may give none.
        if (rules && reason.length() < 3 && sender instanceof Player) {
            sender.sendMessage(m.get("mg_stop_reason"));
            return;
        }
        // Captured now, so the panel and the log get the number of games that were running when
        // the command was typed.
        int count = manager.games().size();
        if (rules && sender instanceof Player p) {
            JsonObject body = new JsonObject();
            // The viewer is sent as the player's UUID with the dashes removed.
            body.addProperty("viewer", p.getUniqueId().toString().replace("-", ""));
            body.addProperty("lang", Messages.polish(p.locale()) ? "pl" : "en");
            body.addProperty("action", "stop_all");
            if (service.serverId() != null) body.addProperty("serverId", service.serverId());
            body.addProperty("reason", reason);
            body.addProperty("games", count);
            UUID id = p.getUniqueId();
            // The panel call runs off the main thread. Games stop only after a positive reply, in
            // a task scheduled back onto the main thread.
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                String error;
                try {
                    JsonObject res = service.client().staff("action", body);
                    // Approval needs an "ok" field that is true. Otherwise the panel's "error"
                    // text is shown, or the generic panel_unavailable text when there is none.
                    boolean ok = res.has("ok") && res.get("ok").getAsBoolean();
                    error = ok ? null : res.has("error")
                            ? res.get("error").getAsString() : m.get("panel_unavailable");
                } catch (ApiException | RuntimeException e) {
                    // Any API or runtime failure counts as a refusal, so the games keep running.
                    error = m.get("panel_unavailable");
                }
                String err = error;
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // The player is looked up again by UUID because they may have left while the
                    // request was pending.
                    Player online = Bukkit.getPlayer(id);
                    if (err != null) {
                        if (online != null)
                            online.sendActionBar(Component.text(err, NamedTextColor.RED));
                        return;
                    }
                    // If the player went offline, the approved stop still happens and the
                    // confirmation goes to the console.
                    doStopAll(online != null ? online : Bukkit.getConsoleSender(), m);
                });
            });
            return;
        }
        // The console, or any sender when the rules are off, stops games at once. The log entry
        // under the rules is written afterwards, so if it fails only a warning is logged.
        doStopAll(sender, m);
        if (rules) {
            // wpis w dzienniku poza głównym wątkiem
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    service.client().staffStopAll(service.serverId(), reason, count);
                } catch (ApiException | RuntimeException e) {
                    plugin.getLogger().warning("/mg stop: nie udało się zapisać w dzienniku: "
                            + e.getMessage());
                }
            });
        }
    }

    /** Zatrzymuje wszystkie aktywne gry. */
    private void doStopAll(CommandSender sender, GameMessages m) {
        // Checked again because, on the panel path, the games may have ended while the reply was
        // awaited.
        if (manager.games().isEmpty()) {
            sender.sendMessage(m.get("mg_none"));
            return;
        }
        if (plugin.autoPilot() != null) plugin.autoPilot().ignoreBound();
        // The function gives the mg_stopped text for whatever message set it is given. The sender
        // is told separately below.
        manager.stopAll(x -> x.get("mg_stopped"));
        sender.sendMessage(m.get("mg_stopped"));
    }

    /** Powód awaryjnego zatrzymania (do 200 znaków, ścięty). */
    static String reasonOf(String[] args) {
        // Words after "stop" are joined, runs of whitespace become one space, and the result is
        // trimmed and cut at 200 characters. For example, ["stop", "  lag ", "spike"] gives "lag
        // spike". With no words the result is "", which a player under the rules cannot use.
        if (args.length < 2) return "";
        String joined = String.join(" ", Arrays.copyOfRange(args, 1, args.length))
                .replaceAll("\\s+", " ").strip();
        return joined.length() > 200 ? joined.substring(0, 200) : joined;
    }

    /** /mg arena ... - poligon minigier + obsługa areny gracza. */
    private void arena(CommandSender sender, String[] args, GameMessages m) {
        // A missing second argument gives "", which is not in the list below, so arena help is
        // shown.
        String sub = args.length < 2 ? "" : args[1].toLowerCase(Locale.ROOT);
        // Only players reach these subcommands. The console and unknown names always get the arena
        // help.
        if (sender instanceof Player p
                && List.of("visit", "wave", "roar", "leave", "status", "show", "crowd").contains(sub)) {
            ArenaVisit visits = manager.visits();
            switch (sub) {
                case "visit" -> {
                    // Visiting is refused while the player is in a game.
                    if (manager.inGame(p.getUniqueId())) {
                        sender.sendMessage(m.get("mg_already_playing", p.getName()));
                        return;
                    }
                    String arena = args.length < 3 ? "" : args[2].toLowerCase(Locale.ROOT);
                    // Without an arena name, visit is given an empty name and the welcome uses the
                    // first tour arena. A false result from visit shows arena help instead.
                    String name = arena.isEmpty() ? Lobby.TOUR_ARENAS.get(0) : arena;
                    (visits.visit(p, arena) ? CommandHelp.welcome(m, name) : CommandHelp.arena(m)).send(sender);
                }
                case "wave" -> sender.sendMessage(visits.wave(p)
                        ? m.get("mg_arena_wave") : m.get("mg_arena_not_visiting"));
                case "roar" -> sender.sendMessage(visits.roar(p)
                        ? m.get("mg_arena_roar") : m.get("mg_arena_not_visiting"));
                case "status" -> sender.sendMessage(manager.lobby().status(p));
                case "crowd" -> {
                    String mode = args.length < 3 ? "" : args[2].toLowerCase(Locale.ROOT);
                    // Only exactly "on" or "off" changes the setting. Anything else, including no
                    // argument, shows usage with the current crowd stats.
                    if (!mode.equals("off") && !mode.equals("on")) {
                        sender.sendMessage(m.get("mg_arena_crowd_usage", Crowd.stats()));
                        return;
                    }
                    Crowd.setOff(p, mode.equals("off"));
                    sender.sendMessage(m.get(mode.equals("off") ? "mg_arena_crowd_off" : "mg_arena_crowd_on",
                            Crowd.stats()));
                }
                case "show" -> {
                    String what = args.length < 3 ? "" : args[2].toLowerCase(Locale.ROOT);
                    if (!manager.lobby().preview(p, what)) CommandHelp.show(m).send(sender);
                }
                // This branch can only be "leave", because the list check above admits seven names
                // and the other six have their own cases.
                default -> sender.sendMessage(visits.leave(p)
                        ? m.get("mg_arena_left") : m.get("mg_arena_not_visiting"));
            }
            return;
        }
        CommandHelp.arena(m).send(sender);
    }

    /** /mg start [mode] - odpala zbindowany z platformą mecz na żywo. */
    private void start(CommandSender sender, String[] args, GameMessages m) {
        // A match bound through the result service is required. The mode comes from the argument
        // when one is given, otherwise from the match.
        Models.MatchRef bound = plugin.service().bound().orElse(null);
        if (bound == null) {
            sender.sendMessage(m.get("mg_no_bound"));
            return;
        }
        Optional<GameKind> kind = args.length > 1 ? GameKind.fromId(args[1])
                : GameKind.fromId(bound.match().gameMode());
        if (kind.isEmpty()) {
            // The unsupported-mode message appears only when the mode came from the match and the
            // match named one. A bad argument, or a match without a mode, gets the general help.
            if (args.length <= 1 && bound.match().gameMode() != null) {
                sender.sendMessage(m.get("mg_mode_unsupported", bound.match().gameMode()));
            } else {
                CommandHelp.games(m).send(sender);
            }
            return;
        }
        // A snapshot of online UUIDs lets Sides.assign either split the two participants into
        // sides or report which players are unlinked or offline.
        Set<UUID> online = Bukkit.getOnlinePlayers().stream()
                .map(Player::getUniqueId)
                .collect(Collectors.toSet());
        Sides.Result result = Sides.assign(bound.match().participant1(), bound.match().participant2(), online, kind.get());
        if (!result.ok()) {
            // znaczniki w szczegółach problemu zamieniane na wiadomości gry
            String detail = result.problem().detail()
                    .replace("@unlinked", m.get("mg_missing_unlinked"))
                    .replace("@offline", m.get("mg_missing_offline"));
            // The placeholders in the problem detail are replaced with localized text before it is
            // put into the problem's own message key.
            sender.sendMessage(m.get(result.problem().key(), detail));
            return;
        }
        // players() drops any UUID that has no online Player.
        String error = manager.start(kind.get(),
                players(result.assignment().side1()), players(result.assignment().side2()), bound);
        if (error != null) sender.sendMessage(error);
    }

    /** /mg test <mode[#N]> <gracze...> - N = rozmiar drużyny. */
    private void test(CommandSender sender, String[] args, GameMessages m) {
        // teamSize is 0 without "#N" and -1 for a bad N. The mode is parsed only from the part
        // before the first "#", and only when N is valid.
        int teamSize = args.length > 1 ? teamSizeOf(args[1]) : 0;
        Mode mode = args.length > 1 && teamSize >= 0 ? mode(sender, args[1].split("#", 2)[0], m) : null;
        // Help is sent for a bad N or a missing mode. When the mode fails to parse, mode() has
        // already sent help, so a null mode simply returns.
        if (teamSize < 0 || args.length < 2) CommandHelp.games(m).send(sender);
        if (mode == null) return;
        GameKind kind = mode.kind();
        var kit = mode.kit();
        int n = args.length - 2;
        // SkyWars without N is played as teams of one.
        if (kind == GameKind.SKYWARS && teamSize == 0) teamSize = 1;
        // bez N: 2 graczy = 1v1, 4 = 2v2, 8 = cztery drużyny po 2; SkyWars z liczbą
        // graczy równą N to trening jednej drużyny
        boolean fourTeams = n == 8 && kind.maxTeams() >= 4;
        // Practice means SkyWars with exactly one team's worth of players, e.g. "skywars#3" with 3
        // names.
        boolean practice = kind == GameKind.SKYWARS && n == teamSize;
        boolean sized = teamSize > 0 && n % teamSize == 0
                && (n / teamSize >= 2 || practice)
                && n / teamSize <= kind.maxTeams();
        // With N, the player count must divide into at least two teams (or one practice team) and
        // no more than maxTeams. For example, "skywars#2" with 6 names makes 3 teams. Without N,
        // only 2, 4, or 8 names are accepted, and 8 only when the kind allows four teams.
        if (teamSize > 0 ? !sized : (n != 2 && n != 4 && !fourTeams)) {
            CommandHelp.games(m).send(sender);
            return;
        }
        List<Player> found = new ArrayList<>();
        // All names must be exact online names. The first unknown one aborts before anything
        // starts.
        for (int i = 2; i < args.length; i++) {
            Player p = Bukkit.getPlayerExact(args[i]);
            if (p == null) {
                sender.sendMessage(m.get("mg_unknown_player", args[i]));
                return;
            }
            found.add(p);
        }
        // For example, 4 names without N give 2 per side and two sides. 8 names with four teams
        // give 4 sides of 2.
        int perSide = teamSize > 0 ? teamSize : fourTeams ? 2 : n / 2;
        if (perSide > kind.maxPerSide()) {
            sender.sendMessage(m.get("mg_too_many_players",
                    kind.id() + " " + kind.maxPerSide()));
            return;
        }
        List<List<Player>> sides = new ArrayList<>();
        // Names are sliced in the order typed, so the first perSide names form side 1. Each slice
        // is copied into its own list.
        for (int i = 0; i < n; i += perSide) sides.add(new ArrayList<>(found.subList(i, i + perSide)));
        // Practice replaces the slices with the SkyWars practice layout built from all the
        // players.
        if (practice) sides = SkyWarsGame.practiceSides(found);
        String error = manager.start(kind, sides, null, kit, mode.arena());
        if (error != null) sender.sendMessage(error);
    }

    /** Wejście do /mg test z innych komend. */
    void runTest(CommandSender sender, String[] args) {
        // Unlike onCommand, this checks only that minigames are enabled, not permissions.
        GameMessages m = manager.messages(sender);
        if (!manager.enabled()) {
            sender.sendMessage(m.get("mg_disabled"));
            return;
        }
        test(sender, args, m);
    }

    /** Rozmiar drużyny z /mg test <mode#N> (0 = brak #N; -1 = zła liczba). */
    static int teamSizeOf(String arg) {
        // Examples: "skywars" gives 0, "skywars#3" gives 3, "skywars#" and "skywars#x" give -1,
        // "skywars#-5" is clamped to -1, and "skywars#0" gives 0, which is treated like no N.
        int hash = arg.indexOf('#');
        if (hash < 0) return 0;
        try {
            return Math.max(-1, Integer.parseInt(arg.substring(hash + 1)));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Rozpoznany tryb: rodzaj gry, kit Duels i arena. */
    record Mode(GameKind kind, DuelsKit kit, String arena) {
    }

    /** Parsuje "tryb[:kit][@arena]" (kit tylko dla duels); null przy błędzie. */
    static Mode mode(CommandSender sender, String arg, GameMessages m) {
        // Splits at the first "@", then at the first ":" before it. For example, "duels:uhc@Foo"
        // gives kind "duels", kit "uhc", and arena "foo".
        String[] at = arg.split("@", 2);
        String[] modeKit = at[0].split(":", 2);
        Optional<GameKind> kind = GameKind.fromId(modeKit[0]);
        DuelsKit kit = modeKit.length > 1 ? DuelsKit.parse(modeKit[1]) : null;
        String arena = at.length > 1 ? at[1].toLowerCase(Locale.ROOT) : null;
        // An arena is checked against the registry of the parsed kind. An unknown kind with an
        // arena is never known.
        boolean known = arena == null || switch (kind.orElse(null)) {
            case BRIDGE -> BridgeMap.byId(arena) != null;
            case BEDWARS -> BedWarsMap.byId(arena) != null;
            case SKYWARS -> SkyWarsTheme.byId(arena) != null;
            case FLAGWARS -> FlagWarsMap.byId(arena) != null;
            case DUELS -> DuelsArena.ALL.contains(arena)
                    || DuelsMap.byId(arena) != null;
            case null -> false;
        };
        // Rejected with help when the kind is unknown, a kit is unparsable or given for a kind
        // other than Duels, or the arena is unknown.
        if (kind.isEmpty() || (modeKit.length > 1
                && (kit == null || kind.get() != GameKind.DUELS)) || !known) {
            CommandHelp.games(m).send(sender);
            return null;
        }
        // mapa Duels narzuca pasujący kit; inna arena Duels = pole CLASSIC;
        // jawny kit musi pasować do pola mapy
        var map = kind.get() == GameKind.DUELS
                ? DuelsMap.byId(arena) : null;
        // A Duels map fixes the field. Any other Duels arena uses CLASSIC, and kinds other than
        // Duels have no field, so their kit stays null.
        var field = map != null ? map.field
                : arena != null && kind.get() == GameKind.DUELS
                ? DuelsField.CLASSIC : null;
        if (field != null && kit == null) {
            // A missing kit becomes the first DuelsKit, in declaration order, whose field matches.
            kit = Arrays.stream(DuelsKit.values())
                    .filter(k -> k.field() == field)
                    .findFirst().orElse(null);
        }
        if (field != null && kit != null && kit.field() != field) {
            // A kit chosen for the wrong field is refused, and the message lists the kits that fit
            // this arena.
            String kits = Arrays.stream(DuelsKit.values())
                    .filter(k -> k.field() == field)
                    .map(k -> k.id).collect(Collectors.joining(", "));
            sender.sendMessage(m.get("mg_map_kit", arena, kits));
            return null;
        }
        return new Mode(kind.get(), kit, arena);
    }

    /** /mg solo <mode> <gracz> - gra z jednym graczem. */
    private void solo(CommandSender sender, String[] args, GameMessages m) {
        // Exactly a mode and one player name are required.
        if (args.length != 3) {
            CommandHelp.games(m).send(sender);
            return;
        }
        Mode mode = mode(sender, args[1], m);
        if (mode == null) return;
        Player p = Bukkit.getPlayerExact(args[2]);
        if (p == null) {
            sender.sendMessage(m.get("mg_unknown_player", args[2]));
            return;
        }
        // SkyWars: układ treningowy; pozostałe tryby: gracz kontra pusta strona
        List<List<Player>> sides = mode.kind() == GameKind.SKYWARS
                ? SkyWarsGame.practiceSides(List.of(p))
                : List.of(new ArrayList<>(List.of(p)),
                                    new ArrayList<>());
        // The player is alone on side 1 against an empty, mutable side 2, or in the SkyWars
        // practice layout.
        String error = manager.start(mode.kind(), sides, null, mode.kit(), mode.arena());
        if (error != null) sender.sendMessage(error);
    }

    private static List<Player> players(List<UUID> ids) {
        List<Player> out = new ArrayList<>();
        for (UUID id : ids) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) out.add(p);
        }
        return out;
    }

    /** Linie pomocy "/mg arena show". */
    public static List<Component> showHelp(GameMessages m) {
        return CommandHelp.show(m).lines();
    }

    /** Podpowiedzi trybów dla /mg test i /mg solo. */
    static List<String> modes() {
        // Rebuilt on each call. Kit@map pairs are listed only where the kit's field matches the
        // map, the same rule mode() enforces.
        List<String> out = new ArrayList<>(List.of("duels", "bridge", "bedwars", "skywars", "skywars#2",
                "skywars#3", "skywars#4", "flagwars", "flagwars#2", "flagwars#3", "flagwars#4"));
        for (FlagWarsMap m : FlagWarsMap.values()) out.add("flagwars@" + m.id);
        for (var k : DuelsKit.values()) out.add("duels:" + k.id);
        for (String id : DuelsArena.ALL) out.add("duels:uhc@" + id);
        for (var map : DuelsMap.values()) {
            for (var k : DuelsKit.values()) {
                if (k.field() == map.field) out.add("duels:" + k.id + "@" + map.id);
            }
        }
        for (BridgeMap map : BridgeMap.values()) out.add("bridge@" + map.id);
        for (BedWarsMap map : BedWarsMap.values()) out.add("bedwars@" + map.id);
        for (SkyWarsTheme map : SkyWarsTheme.ALL) out.add("skywars@" + map.id);
        return out;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // A sender without wdcz.admin is offered only "stop", only at the first position, and only
        // with wdcz.mg.
        if (!sender.hasPermission("wdcz.admin")) {
            // /mg stop idzie do gracza z wdcz.mg - reszta potrzebuje wdcz.admin
            return sender.hasPermission("wdcz.mg") && args.length == 1
                            && "stop".startsWith(args[0].toLowerCase(Locale.ROOT))
                    ? List.of("stop") : List.of();
        }
        if (args.length == 1) {
            return SUBS.stream().filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT))).toList();
        }
        if (args.length == 2 && args[0].equals("start")) {
            // start suggests only these three modes.
            return List.of("duels", "bridge", "bedwars").stream()
                    .filter(s -> s.startsWith(args[1].toLowerCase(Locale.ROOT)))
                    .toList();
        }
        if (args.length == 2 && (args[0].equals("test") || args[0].equals("solo"))) {
            return modes().stream()
                    .filter(s -> s.startsWith(args[1].toLowerCase(Locale.ROOT)))
                    .toList();
        }
        if (args.length == 2 && args[0].equals("arena")) {
            return List.of("visit", "wave", "roar", "leave", "status", "show", "crowd").stream()
                    .filter(s -> s.startsWith(args[1].toLowerCase(Locale.ROOT)))
                    .toList();
        }
        if (args.length == 3 && args[0].equals("arena") && args[1].equalsIgnoreCase("visit")) {
            return Lobby.TOUR_ARENAS.stream()
                    .filter(s -> s.startsWith(args[2].toLowerCase(Locale.ROOT)))
                    .toList();
        }
        if (args.length == 3 && args[0].equals("arena") && args[1].equalsIgnoreCase("crowd")) {
            return List.of("off", "on").stream()
                    .filter(s -> s.startsWith(args[2].toLowerCase(Locale.ROOT)))
                    .toList();
        }
        if (args.length == 3 && args[0].equals("arena") && args[1].equalsIgnoreCase("show")) {
            return Lobby.previewNames().stream()
                    .filter(s -> s.startsWith(args[2].toLowerCase(Locale.ROOT)))
                    .toList();
        }
        // From the third argument on, every position of test and solo suggests online names
        // matching the last argument, ignoring case.
        if ((args[0].equals("test") || args[0].equals("solo")) && args.length >= 3) {
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(args[args.length - 1].toLowerCase(Locale.ROOT)))
                    .toList();
        }
        return List.of();
    }
}
