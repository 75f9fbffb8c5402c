/*
 * Handles the /wdcz command and its tab completion, gating the link subcommand on wdcz.link and
 * every other subcommand on wdcz.admin. Subcommands that call the API wrap the work in async,
 * which runs it on a scheduler worker thread, turns an ApiException or RuntimeException into a
 * chat message, and sends replies back on the main thread through reply. The bound match lives in
 * plugin.service(): match sets it, unbind clears it, and roster, report and walkover read it. The
 * matches and match subcommands store the fetched ready list with plugin.rememberReady, and tab
 * completion reads that list back through plugin.lastReady.
 */
package pl.vellero.wdcz;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;

/** The /wdcz command. API calls run asynchronously, replies go back on the main thread. */
final class WdczCommand implements CommandExecutor, TabCompleter {

    /**
     * Used only for first-argument tab completion; "link" is added there separately when the
     * sender has wdcz.link.
     */
    private static final List<String> ADMIN_SUBCOMMANDS = List.of("status", "matches", "match", "roster", "report",
            "walkover", "unbind", "reload");

    /**
     * Lets lambdas throw the checked ApiException, which async catches and turns into a reply.
     */
    private interface Task { void run() throws ApiException; }

    private final WdczPlugin plugin;

    WdczCommand(WdczPlugin plugin) {
        this.plugin = plugin;
    }

    /** Players get messages in their own locale, other senders the plugin default. */
    private Messages m(CommandSender sender) {
        // A Player gets a Messages built from its client locale; the console and other senders get
        // the plugin's default messages.
        return sender instanceof org.bukkit.entity.Player p ? Messages.of(p.locale()) : plugin.messages();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        boolean admin = sender.hasPermission("wdcz.admin");
        boolean canLink = sender.hasPermission("wdcz.link");
        if (args.length == 0) {
            // A sender holding neither permission gets no_permission even for a bare /wdcz; anyone
            // holding one of them gets the usage text.
            sender.sendMessage(!admin && !canLink ? m(sender).get("no_permission") : m(sender).get("usage"));
            return true;
        }
        // Lower-cased with Locale.ROOT, so "REPORT" and "report" pick the same branch on any
        // server locale.
        String sub = args[0].toLowerCase(Locale.ROOT);

        // Checked before the admin gate so a sender with only wdcz.link can still link.
        if (sub.equals("link")) {
            if (!canLink) { sender.sendMessage(m(sender).get("no_permission")); return true; }
            link(sender, args);
            return true;
        }
        if (!admin) { sender.sendMessage(m(sender).get("no_permission")); return true; }

        // reload and unbind come before the key check, so they work without an API key.
        if (sub.equals("reload")) {
            plugin.applyConfig();
            sender.sendMessage(m(sender).get("reloaded"));
            return true;
        }
        // Stand the auto-pilot down for the bound match, then unbind.
        if (sub.equals("unbind")) {
            if (plugin.autoPilot() != null) plugin.autoPilot().ignoreBound();
            // A bound ranked match is voided off the main thread.
            Models.MatchRef bound = plugin.service().bound().orElse(null);
            // When bound.mm() is true, the match is voided on a worker thread; a failure is only
            // logged as a warning.
            if (bound != null && bound.mm()) {
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                    try {
                        plugin.service().voidRanked(bound, "unbind");
                    } catch (ApiException e) {
                        plugin.getLogger().warning("Nie udało się przerwać meczu rankingowego: " + e.getMessage());
                    }
                });
            }
            // A bound non-ranked match gets its server address cleared off the
            // main thread; a failure is only logged at fine level.
            if (bound != null && !bound.mm() && plugin.keyConfigured()) {
                // The id is captured now because the task may run after the unbind below has
                // already cleared the bound match.
                final String matchId = bound.match().id();
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                    try {
                        plugin.service().client().clearServer(matchId);
                    } catch (ApiException e) {
                        plugin.getLogger().fine("Odłączenie adresu meczu: " + e.getMessage());
                    }
                });
            }
            // Runs on the main thread right away; the async tasks above use only their captured
            // values, so it does not matter that unbind happens first.
            plugin.service().unbind();
            sender.sendMessage(m(sender).get("unbound"));
            return true;
        }
        // report checks the API key itself, after validating its scores.
        // Everything else needs the API key.
        if (!plugin.keyConfigured() && !sub.equals("report")) {
            sender.sendMessage(m(sender).get("config_key_missing"));
            return true;
        }

        switch (sub) {
            // The tournaments lookup runs inside async, so the size is read on a worker thread
            // before the reply goes back.
            case "status" -> async(sender, () -> reply(sender, m(sender).get("status_ok",
                    plugin.service().tournaments().size())));
            case "matches" -> matches(sender);
            case "match" -> match(sender, args);
            case "roster" -> roster(sender);
            case "report" -> report(sender, args);
            case "walkover" -> walkover(sender, args);
            default -> sender.sendMessage(m(sender).get("usage"));
        }
        return true;
    }

    /** Lists the ready matches with their short ids. */
    private void matches(CommandSender sender) {
        async(sender, () -> {
            List<Models.MatchRef> ready = plugin.service().readyMatches();
            // The same list is what shortId is computed against, so the ids in tab completion
            // match the ids printed here.
            plugin.rememberReady(ready); // kept for tab completion
            if (ready.isEmpty()) {
                reply(sender, m(sender).get("matches_none"));
                return;
            }
            List<String> lines = new ArrayList<>();
            lines.add(m(sender).get("matches_header"));
            for (Models.MatchRef ref : ready) {
                // Short ids depend on the whole ready list, not only on the match itself. Absent
                // participants show as "?".
                lines.add(m(sender).get("match_line", MatchDirectory.shortId(ready, ref),
                        ref.tournament().name(),
                        ref.match().participant1() == null ? "?" : ref.match().participant1().name(),
                        ref.match().participant2() == null ? "?" : ref.match().participant2().name(),
                        ref.match().round()));
            }
            // All lines go out in a single reply, so they arrive together on the main thread.
            reply(sender, lines.toArray(String[]::new));
        });
    }

    /**
     * Binds the server to the ready match found by the given prefix.
     * One hit binds, more is ambiguous (refuse), none is not found. Then
     * publishes the public server address of a tournament match.
     */
    private void match(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(m(sender).get("match_usage"));
            return;
        }
        String prefix = args[1];
        async(sender, () -> {
            List<Models.MatchRef> ready = plugin.service().readyMatches();
            // Refreshes the remembered list here as well, so later completions reflect what this
            // lookup saw.
            plugin.rememberReady(ready);
            List<Models.MatchRef> found = MatchDirectory.find(ready, prefix);
            if (found.isEmpty()) {
                reply(sender, m(sender).get("match_not_found", prefix));
                return;
            }
            // Several matches sharing the prefix are refused rather than guessed; the admin has to
            // type a longer prefix.
            if (found.size() > 1) {
                reply(sender, m(sender).get("match_ambiguous", prefix));
                return;
            }
            Models.MatchRef ref = found.get(0);
            // The bind happens before the address is published, so a failed publish still leaves
            // the match bound.
            plugin.service().bind(ref);
            List<String> lines = new ArrayList<>();
            lines.add(m(sender).get("match_bound", name(ref, 1), name(ref, 2)));
            // Mecze „Szukaj rywala” nie publikują adresu (ResultService.publishServerFor).
            if (!ref.mm()) lines.add(shareServer(sender, ref));
            // unlinked players reported once as a count - not per player
            long unlinked = Roster.notLinked(ref.match().participant1()) + Roster.notLinked(ref.match().participant2());
            long total = (ref.match().participant1() == null ? 0
                    : ref.match().participant1().playersOrEmpty().size())
                    + (ref.match().participant2() == null ? 0
                            : ref.match().participant2().playersOrEmpty().size());
            if (unlinked > 0) {
                // Nothing about unlinked players is added when the count is 0.
                lines.add(m(sender).get("match_unlinked", (int) unlinked, (int) total));
            }
            reply(sender, lines.toArray(String[]::new));
        });
    }

    /**
     * Publishes the public address from config to the API. A failed publish
     * is reported but does not fail the bind itself.
     */
    private String shareServer(CommandSender sender, Models.MatchRef ref) {
        // A missing or blank address returns the not-configured line and makes no API call.
        String address = plugin.getConfig().getString("server.public-address", "").trim();
        if (address.isEmpty()) {
            return m(sender).get("server_not_configured");
        }
        try {
            // The password defaults to an empty string when config has none. This call runs on the
            // worker thread that match's task uses.
            plugin.service().publishServer(ref, address, plugin.getConfig().getString("server.password", ""));
            return m(sender).get("server_shared", address);
        } catch (ApiException e) {
            // The failure becomes one line in the bind reply instead of propagating to async.
            return m(sender).get("server_share_failed", e.getMessage());
        }
    }

    /** Bound match participants with link status: online / offline / not-linked. */
    private void roster(CommandSender sender) {
        // roster makes no API call and runs entirely on the main thread, using the locally held
        // bound match.
        Models.MatchRef target = plugin.service().bound().orElse(null);
        if (target == null) {
            sender.sendMessage(m(sender).get("no_bound"));
            return;
        }
        // Roster.evaluate gets the set of online UUIDs so it can tell online players from offline
        // ones.
        HashSet<UUID> online = new HashSet<>();
        for (org.bukkit.entity.Player player : org.bukkit.Bukkit.getOnlinePlayers()) {
            online.add(player.getUniqueId());
        }
        List<String> lines = new ArrayList<>();
        lines.add(m(sender).get("roster_header", name(target, 1), name(target, 2)));
        int shown = 0;
        // Slot 1 and slot 2 map to participant1 and participant2, and each line is labelled with
        // that side's name.
        for (int slot = 1; slot <= 2; slot++) {
            Models.Participant participant = slot == 1 ? target.match().participant1() : target.match().participant2();
            for (Roster.Entry e : Roster.evaluate(participant, online)) {
                String status = switch (e.status()) {
                    case ONLINE -> m(sender).get("roster_online");
                    case OFFLINE -> m(sender).get("roster_offline");
                    case NOT_LINKED -> m(sender).get("roster_not_linked", e.discordUserId());
                };
                lines.add(m(sender).get("roster_line", name(target, slot),
                        e.minecraftName() == null ? "?" : e.minecraftName(), status));
                shown++;
            }
        }
        // When neither side yields an entry, only roster_none is sent and the header is dropped.
        sender.sendMessage((shown == 0 ? List.of(m(sender).get("roster_none")) : lines).toArray(String[]::new));
    }

    /** One-/2-step Discord linking; refused when the server does not verify accounts and config requires it. */
    private void link(CommandSender sender, String[] args) {
        if (sender instanceof org.bukkit.entity.Player player) {
            // Only "/wdcz link" (ask for a URL) and "/wdcz link <code>" (confirm) are accepted.
            if (args.length != 1 && args.length != 2) { sender.sendMessage(m(sender).get("link_usage")); return; }
            // link.require-online-mode defaults to true, so linking is refused unless
            // SecureLogin.verified() returns true or the option is turned off.
            if (plugin.getConfig().getBoolean("link.require-online-mode", true) && !SecureLogin.verified()) {
                sender.sendMessage(m(sender).get("link_offline"));
                return;
            }
            if (!plugin.keyConfigured()) { sender.sendMessage(m(sender).get("config_key_missing")); return; }
            // UUID and name are read on the main thread and captured, so the worker thread does
            // not touch the Player.
            String uuid = player.getUniqueId().toString();
            String username = player.getName();
            if (args.length == 1) { // no code: request a link, show it clickable
                async(sender, () -> {
                    Models.LinkRequest request = plugin.service().requestLink(uuid, username);
                    net.kyori.adventure.text.Component message = net.kyori.adventure.text.Component.text(m(sender).get("link_click") + " ")
                            .append(net.kyori.adventure.text.Component.text(request.url())
                                    .color(NamedTextColor.AQUA)
                                    .decorate(TextDecoration.UNDERLINED))
                            .clickEvent(ClickEvent.openUrl(request.url()));
                    // Sent with runTask directly rather than reply, because reply takes only
                    // strings and this is a clickable Component.
                    Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage(message));
                });
            } else { // with a code: confirm the link
                String code = args[1];
                async(sender, () -> {
                    Models.LinkResponse response = plugin.service().linkMinecraft(code, uuid, username);
                    reply(sender, m(sender).get("link_ok", response.discordName()));
                });
            }
            return;
        }
        // Console and other non-player senders cannot link.
        sender.sendMessage(m(sender).get("link_player_only"));
    }

    /**
     * Reports the bound match result. Form: {@code report <s1> <s2>}
     * (explicit numbers) or {@code report} alone (reads the scoreboard).
     */
    private void report(CommandSender sender, String[] args) {
        int score1;
        int score2;
        // A bare "report" reads the main scoreboard, using the objective and entry names from
        // config with their defaults.
        if (args.length == 1) {
            var board = org.bukkit.Bukkit.getScoreboardManager().getMainScoreboard();
            FileConfiguration cfg = plugin.getConfig();
            String objective = cfg.getString("scoreboard.objective", "wdcz");
            String e1 = cfg.getString("scoreboard.team1-entry", "team1");
            String e2 = cfg.getString("scoreboard.team2-entry", "team2");
            ScoreboardReader.Reading reading = ScoreboardReader.read(board, objective, e1, e2);
            if (reading instanceof ScoreboardReader.MissingObjective missing) {
                // The objective name is passed twice because the message template takes it in two
                // places.
                sender.sendMessage(m(sender).get("scoreboard_missing", missing.objective(), missing.objective()));
                return;
            }
            if (reading instanceof ScoreboardReader.MissingEntries missing) {
                sender.sendMessage(m(sender).get("scoreboard_unset", missing.objective(),
                        missing.entry1(), missing.entry2()));
                return;
            }
            // Any reading that is neither missing variant is cast to Scores; valid can still
            // reject the values, which gives report_bad_number.
            Optional<ScoreboardReader.Scores> scores = ScoreboardReader.valid((ScoreboardReader.Scores) reading);
            if (scores.isEmpty()) {
                sender.sendMessage(m(sender).get("report_bad_number"));
                return;
            }
            score1 = scores.get().score1();
            score2 = scores.get().score2();
        } else if (args.length == 3) {
            // Both numbers must pass parseScore; a single bad value rejects the whole report.
            Integer a = parseScore(args[1]);
            Integer b = parseScore(args[2]);
            if (a == null || b == null) {
                sender.sendMessage(m(sender).get("report_bad_number"));
                return;
            }
            score1 = a;
            score2 = b;
        } else {
            sender.sendMessage(m(sender).get("report_usage"));
            return;
        }
        // The key is checked only after the scores are valid, so bad input is reported even when
        // no key is set.
        if (!plugin.keyConfigured()) {
            sender.sendMessage(m(sender).get("config_key_missing"));
            return;
        }
        // The bound match is captured here only for the names in the reply; reportScore is called
        // with just the two scores.
        Models.MatchRef target = plugin.service().bound().orElse(null);
        if (target == null) {
            sender.sendMessage(m(sender).get("no_bound"));
            return;
        }
        // Copies into effectively final locals, since score1 and score2 are assigned in separate
        // branches and cannot be captured by the lambda.
        int s1 = score1;
        int s2 = score2;
        async(sender, () -> {
            Models.ResultResponse response = plugin.service().reportScore(s1, s2);
            // The last argument joins the unchanged and finished notes, each of which is empty
            // when its flag is false.
            reply(sender, m(sender).get("report_sent", name(target, 1), s1, s2, name(target, 2),
                    (response.unchanged() ? m(sender).get("report_unchanged") : "")
                            + (response.tournamentFinished() ? m(sender).get("finished") : "")));
        });
    }

    /** Walkover report for the given slot (1|2) of the bound match. */
    private void walkover(CommandSender sender, String[] args) {
        // Only the literal strings "1" and "2" get through, so the parseInt below cannot throw.
        if (args.length != 2 || !(args[1].equals("1") || args[1].equals("2"))) {
            sender.sendMessage(m(sender).get("walkover_usage"));
            return;
        }
        Models.MatchRef target = plugin.service().bound().orElse(null);
        if (target == null) {
            sender.sendMessage(m(sender).get("no_bound"));
            return;
        }
        int slot = Integer.parseInt(args[1]);
        async(sender, () -> {
            plugin.service().reportWalkover(slot);
            reply(sender, m(sender).get("walkover_sent", name(target, slot)));
        });
    }

    /** A score from 0 to 999; anything else is rejected with null before any API call. */
    private static Integer parseScore(String raw) {
        try {
            int value = Integer.parseInt(raw);
            // "999" gives 999, while "1000" and "-1" give null. "007" parses to 7, and "abc" fails
            // parseInt and also gives null.
            return value < 0 || value > 999 ? null : value;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String name(Models.MatchRef ref, int slot) {
        Models.Participant p = slot == 1 ? ref.match().participant1() : ref.match().participant2();
        // A missing participant is shown as "?".
        return p == null ? "?" : p.name();
    }

    private void async(CommandSender sender, Task task) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                task.run();
            } catch (ApiException e) {
                // An ApiException with code NOT_BOUND maps to the no_bound message; any other code
                // shows api_error with the exception message.
                String text = "NOT_BOUND".equals(e.code()) ? m(sender).get("no_bound")
                        : m(sender).get("api_error", e.getMessage());
                reply(sender, text);
            } catch (RuntimeException e) {
                // Keep the async command path from dying silently if a program error slips through.
                plugin.getLogger().warning("Nieoczekiwany błąd komendy /wdcz: " + e);
                // The raw exception text goes back to the sender after it is logged as a warning.
                reply(sender, m(sender).get("api_error", e.toString()));
            }
        });
    }

    private void reply(CommandSender sender, String... lines) {
        // Bukkit senders are messaged from the main thread, so every async result goes through
        // runTask here.
        Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage(lines));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        boolean admin = sender.hasPermission("wdcz.admin");
        if (args.length == 1) {
            // A sender without wdcz.admin is offered at most "link".
            List<String> options = new ArrayList<>(admin ? ADMIN_SUBCOMMANDS : List.of());
            if (sender.hasPermission("wdcz.link")) {
                options.add("link");
            }
            return filter(options, args[0]);
        }
        // Second-argument suggestions are only for admins.
        if (!admin) {
            return List.of();
        }
        // Suggest the short ids the admin can type into /wdcz match.
        if (args.length == 2 && args[0].equalsIgnoreCase("match")) {
            // Completion makes no API call; it offers ids from the last list that matches or match
            // fetched, and gives nothing until one of them has run.
            List<Models.MatchRef> ready = plugin.lastReady();
            return filter(ready.stream().map(r -> MatchDirectory.shortId(ready, r)).toList(), args[1]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("walkover")) {
            // Walkover slots are always just 1 and 2.
            return filter(List.of("1", "2"), args[1]);
        }
        return List.of();
    }

    private static List<String> filter(List<String> options, String typed) {
        String p = typed.toLowerCase(Locale.ROOT);
        // Case-insensitive prefix match: typing "Ma" keeps "matches" and "match", and an empty
        // string keeps every option.
        return options.stream().filter(o -> o.toLowerCase(Locale.ROOT).startsWith(p)).toList();
    }
}
