/*
 * Runs /wdcz and /polacz from the console and from joined players. Each reply line is compared
 * with text rendered from the Polish Messages, and the results service's data is read to see what
 * each command sent. One Stand serves the whole class, so the binding, joined players, operator
 * status and match data carry from test to test. Most tests therefore bind or unbind first.
 */
package pl.vellero.wdcz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.kyori.adventure.text.Component;

import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.Objective;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.host.HostPlayer;
import standin.host.HostServer;

// The link test runs last: linking Lis changes the roster of match d1c2 that other tests read.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WdczCommandTest {

    static Stand stand;
    /**
     * Expected replies are rendered from message keys with the arguments each reply should carry,
     * so assertions compare exact lines.
     */
    static final Messages PL = new Messages("pl");
    static final String ADDRESS = "mc.test.example:25565";

    @BeforeAll
    static void start() throws Exception {
        // Online mode is not required for linking, which these offline-id players need; the reload
        // test turns it on to see /polacz answer link_offline.
        stand = new Stand("all", Map.of("auto.enabled", false, "server.public-address", ADDRESS,
                "link.require-online-mode", false, "gate.bypass", List.of("Lis")));
    }

    @AfterAll
    static void stop() {
        stand.close();
    }

    @Test
    void statusCountsTournaments() {
        List<String> out = stand.console("wdcz status");
        assertTrue(out.contains(PL.get("status_ok", 2)), out.toString());
    }

    @Test
    void matchesListsReadyMatchesWithShortIds() {
        List<String> out = stand.console("wdcz matches");
        // The header comes first, and each ready match is listed by the first four characters of
        // its id, with the tournament and team names.
        assertEquals(PL.get("matches_header"), out.get(0), out.toString());
        assertTrue(out.contains(PL.get("match_line", "d1c2", "Liga Mostów", "Orły", "Sokoły", 1)), out.toString());
    }

    @Test
    void matchBindsAndPublishesAddress() {
        // The id is typed in capitals and still found, so the lookup ignores case. The reply's
        // third line, match_unlinked with 1 and 4, agrees with the roster test, where one of four
        // players is not linked.
        List<String> out = stand.console("wdcz match D1C2");
        assertEquals(List.of(PL.get("match_bound", "Orły", "Sokoły"), PL.get("server_shared", ADDRESS),
                PL.get("match_unlinked", 1, 4)), out);
        // Binding publishes the configured address on the match in the service's data.
        assertEquals(ADDRESS, match("d1c2b3a404").getAsJsonObject("published").get("address").getAsString());
        assertEquals("d1c2b3a404", stand.plugin.boundMatch().orElseThrow().match().id());
    }

    @Test
    void rosterShowsLinkStatus() {
        stand.console("wdcz match d1c2");
        stand.join("Wojcik");
        List<String> out = stand.console("wdcz roster");
        // Lines follow team order. Wojcik, who just joined, reads online, players who have not
        // joined read offline, and a player with no linked account shows "?" with a numeric id.
        assertEquals(List.of(PL.get("roster_header", "Orły", "Sokoły"),
                PL.get("roster_line", "Orły", "Wojcik", PL.get("roster_online")),
                PL.get("roster_line", "Orły", "?", PL.get("roster_not_linked", "300000000000000008")),
                PL.get("roster_line", "Sokoły", "Mazur", PL.get("roster_offline")),
                PL.get("roster_line", "Sokoły", "Zielinski", PL.get("roster_offline"))), out);
    }

    @Test
    void reportSendsScoreAndUnbinds() {
        stand.console("wdcz match a3f1");
        // The service refuses a tie in a tournament; the binding stays for a retry.
        assertEquals(List.of(PL.get("api_error", "Remis nie rozstrzyga meczu turniejowego")),
                stand.console("wdcz report 1 1"));
        // "/wdcz report" alone reads the main scoreboard.
        Objective board = stand.server.getScoreboardManager().getMainScoreboard()
                .registerNewObjective("wdcz", Criteria.DUMMY, Component.text("Wynik"));
        try {
            board.getScore("team1").setScore(2);
            // With only team1 scored, the report is refused with scoreboard_unset; once team2 has
            // 1, a 2:1 result goes out naming Kowal and Nowak.
            assertEquals(List.of(PL.get("scoreboard_unset", "wdcz", "team1", "team2")), stand.console("wdcz report"));
            board.getScore("team2").setScore(1);
            assertEquals(List.of(PL.get("report_sent", "Kowal", 2, 1, "Nowak", "")), stand.console("wdcz report"));
        } finally {
            // Unregistering in finally leaves no objective for later tests, such as the bad-input
            // test that expects scoreboard_missing.
            board.unregister();
        }
        JsonObject m = match("a3f1c0de01");
        assertEquals("done", m.get("status").getAsString());
        assertEquals(2, m.get("score1").getAsInt());
        assertEquals(1, m.get("score2").getAsInt());
        assertTrue(stand.plugin.boundMatch().isEmpty());
    }

    @Test
    void walkoverRecordsWinner() {
        stand.console("wdcz match b7e2");
        List<String> out = stand.console("wdcz walkover 2");
        assertEquals(List.of(PL.get("walkover_sent", "Zielinski")), out);
        JsonObject m = match("b7e2d4f902");
        assertEquals("done", m.get("status").getAsString());
        // Walkover 2 is stored as winner 1: sides are 1 and 2 in the command but zero-based in the
        // data.
        assertEquals(1, m.getAsJsonObject("reported").get("winner").getAsInt());
    }

    @Test
    void unbindClearsPublishedAddress() {
        stand.console("wdcz match d1c2");
        assertTrue(match("d1c2b3a404").has("published"));
        // Unbinding a tournament match removes its published address from the service's data.
        assertEquals(List.of(PL.get("unbound")), stand.console("wdcz unbind"));
        assertFalse(match("d1c2b3a404").has("published"));
        assertTrue(stand.plugin.boundMatch().isEmpty());
    }

    @Test
    void rankedMatchHasNoWalkoverAndUnbindVoidsIt() {
        // a matchmaking match publishes no address, so the reply says nothing of one
        assertEquals(List.of(PL.get("match_bound", "Mazur", "Wojcik")), stand.console("wdcz match e5f6"));
        List<String> out = stand.console("wdcz walkover 1");
        assertEquals(1, out.size(), out.toString());
        // The service refuses a walkover here, so the single reply is its error text and the match
        // stays ready.
        assertTrue(out.get(0).startsWith(PL.get("api_error", "")) && out.get(0).contains("walkower"), out.toString());
        assertEquals("ready", match("e5f6a7b805").get("status").getAsString());
        stand.console("wdcz unbind");
        JsonObject m = match("e5f6a7b805");
        // Unbinding a matchmaking match goes further than for a tournament match: the service
        // marks it void with reason unbind.
        assertEquals("void", m.get("status").getAsString());
        assertEquals("unbind", m.get("voidReason").getAsString());
    }

    @Test
    void reloadWithoutKeyRefusesApiCommands() {
        HostPlayer nowak = stand.join("Nowak");
        // The API key becomes a value the plug-in treats as missing, and online mode becomes
        // required.
        setConfig("wklej-tutaj-klucz-api", true);
        try {
            assertEquals(List.of(PL.get("reloaded")), stand.console("wdcz reload"));
            assertEquals(List.of(PL.get("config_key_missing")), stand.console("wdcz status"));
            assertEquals(List.of(PL.get("config_key_missing")), stand.console("wdcz match d1c2"));
            // report checks its input before the key; unbind needs no key.
            assertEquals(List.of(PL.get("report_bad_number")), stand.console("wdcz report -1 0"));
            assertEquals(List.of(PL.get("config_key_missing")), stand.console("wdcz report 1 0"));
            assertEquals(List.of(PL.get("unbound")), stand.console("wdcz unbind"));
            // With online mode now required, /polacz from this offline-id player answers
            // link_offline.
            assertTrue(stand.command(nowak, "/polacz").contains("chat: " + PL.get("link_offline")));
        } finally {
            // Restoring the key and setting in finally, then reloading, keeps later tests working
            // even if an assertion fails; the status check below proves it.
            setConfig(Stand.KEY, false);
            stand.console("wdcz reload");
        }
        assertEquals(List.of(PL.get("status_ok", 2)), stand.console("wdcz status"));
    }

    @Test
    void badInputIsRefused() {
        // Unbinding first means the final loop sees nothing bound, whatever ran before.
        stand.console("wdcz unbind");
        assertEquals(List.of(PL.get("match_not_found", "zzzz")), stand.console("wdcz match zzzz"));
        assertEquals(List.of(PL.get("match_usage")), stand.console("wdcz match"));
        // Each pair holds one bad number: 1000 too large, -1 negative, x not numeric.
        for (String bad : List.of("1000 1", "-1 0", "x 1")) {
            assertEquals(List.of(PL.get("report_bad_number")), stand.console("wdcz report " + bad), bad);
        }
        assertEquals(List.of(PL.get("report_usage")), stand.console("wdcz report 1"));
        // With no numbers, report looks for the wdcz objective, and none exists.
        assertEquals(List.of(PL.get("scoreboard_missing", "wdcz", "wdcz")), stand.console("wdcz report"));
        // walkover takes only 1 or 2.
        assertEquals(List.of(PL.get("walkover_usage")), stand.console("wdcz walkover 3"));
        assertEquals(List.of(PL.get("usage")), stand.console("wdcz foo"));
        // link needs a player, so the console is refused.
        assertEquals(List.of(PL.get("link_player_only")), stand.console("wdcz link"));
        // Well-formed, but nothing is bound.
        for (String cmd : List.of("report 1 0", "walkover 1", "roster")) {
            assertEquals(List.of(PL.get("no_bound")), stand.console("wdcz " + cmd), cmd);
        }
    }

    @Test
    void nonOpGetsOnlyLink() {
        HostPlayer p = stand.join("Wisniewska");
        // Without operator rights a bare /wdcz still shows usage, status and reload answer
        // no_permission, and completion offers only link.
        assertTrue(stand.command(p, "/wdcz").contains("chat: " + PL.get("usage")));
        assertTrue(stand.command(p, "/wdcz status").contains("chat: " + PL.get("no_permission")));
        assertTrue(stand.command(p, "/wdcz reload").contains("chat: " + PL.get("no_permission")));
        assertEquals(List.of("link"), stand.server.complete(p, "wdcz "));
        assertEquals(List.of(), stand.server.complete(p, "wdcz walkover "));
        // wdcz.link lets the request through to the service, which knows her account already.
        assertTrue(stand.command(p, "/polacz").contains("chat: " + PL.get("api_error",
                "To konto Minecraft jest już połączone")));
        // Denying wdcz.link takes away even the usage text and completions; removing the
        // attachment in finally restores the player's default permissions.
        PermissionAttachment noLink = p.addAttachment(stand.plugin, "wdcz.link", false);
        try {
            assertTrue(stand.command(p, "/wdcz").contains("chat: " + PL.get("no_permission")));
            assertTrue(stand.command(p, "/polacz").contains("chat: " + PL.get("no_permission")));
            assertEquals(List.of(), stand.server.complete(p, "wdcz "));
        } finally {
            p.removeAttachment(noLink);
        }
    }

    @Test
    void tabCompletesSubcommandsAndIds() {
        // Kowal is made operator before joining, so every subcommand is offered.
        stand.server.setOp(HostServer.offlineId("Kowal"), true);
        HostPlayer p = stand.join("Kowal");
        assertEquals(List.of("status", "matches", "match", "roster", "report", "walkover", "unbind", "reload", "link"),
                stand.server.complete(p, "wdcz "));
        // Filtering by prefix keeps the listed order.
        assertEquals(List.of("report", "reload"), stand.server.complete(p, "wdcz re"));
        assertEquals(List.of("1", "2"), stand.server.complete(p, "wdcz walkover "));
        // Ids are completed after /wdcz matches has run, and the prefix d leaves only d1c2.
        stand.command(p, "/wdcz matches");
        assertEquals(List.of("d1c2"), stand.server.complete(p, "wdcz match d"));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void polaczLinksAccount() {
        HostPlayer lis = stand.join("Lis");
        List<String> out = stand.command(lis, "/polacz");
        String bare = HostServer.offlineId("Lis").toString().replace("-", "");
        // Without a code, the link URL carries MC- and the first four characters of Lis's offline
        // id, dashes removed and upper-cased.
        String url = "https://results.example/link?code=MC-" + bare.substring(0, 4).toUpperCase();
        // The link is clickable: the host writes the click's URL in brackets.
        assertTrue(out.contains("chat: " + PL.get("link_click") + " " + url + " [" + url + "]"), out.toString());
        // An unknown code gets the service's error; LIS-4821 links Lis to the account shown as
        // lis.gra.
        assertTrue(stand.command(lis, "/polacz ZLY-0000").contains("chat: " + PL.get("api_error",
                "Nieznany lub wygasły kod")));
        assertTrue(stand.command(lis, "/polacz LIS-4821").contains("chat: " + PL.get("link_ok", "lis.gra")));
        JsonObject account = null;
        // The account with id u8 must now hold the dash-free uuid and the name Lis.
        for (JsonElement a : stand.results.data().getAsJsonArray("players")) {
            if ("u8".equals(a.getAsJsonObject().get("id").getAsString())) account = a.getAsJsonObject();
        }
        assertEquals(bare, account.get("uuid").getAsString());
        assertEquals("Lis", account.get("name").getAsString());
    }

    /** A match as the results stand-in holds it now. */
    static JsonObject match(String id) {
        JsonObject d = stand.results.data();
        List<JsonElement> all = new ArrayList<>();
        // Same lookup as in WdczApiTest: all tournament and ranked matches, exact full id, and an
        // AssertionError when absent.
        d.getAsJsonArray("tournaments").forEach(t -> t.getAsJsonObject().getAsJsonArray("matches").forEach(all::add));
        d.getAsJsonArray("rankedMatches").forEach(all::add);
        for (JsonElement m : all) {
            if (id.equals(m.getAsJsonObject().get("id").getAsString())) return m.getAsJsonObject();
        }
        throw new AssertionError("no match " + id);
    }

    private static void setConfig(String key, boolean requireOnline) {
        // Both values are saved to the config file, so the /wdcz reload the callers run next keeps
        // them.
        stand.plugin.getConfig().set("api-key", key);
        stand.plugin.getConfig().set("link.require-online-mode", requireOnline);
        stand.plugin.saveConfig();
    }
}
