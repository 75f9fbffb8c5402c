/*
 * Drives player-facing commands on a server that runs both station and match features: it joins
 * simulated players, issues commands, and asserts on the lines each player received (chat,
 * actionbar, inventory slots, dialogs, kicks) and on the JSON data held by the results service.
 * One Stand is built for the whole class and shared by every test. After each test all online
 * players are quit, so the next test starts with an empty server, while service-side data such as
 * friendships, preferences and message counters carries over between tests. Helpers read the
 * service's data directly or through its HTTP API, and tick the server until an expected line
 * appears.
 */
package pl.vellero.wdcz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pl.vellero.wdcz.games.GameMessages;
import standin.host.HostPlayer;

/** C1–C6, C8–C10: commands outside the station, on a universal server (station and matches). */
class PlayerCommandsTest {

    /**
     * Shared by every test: created in start and closed in stop, so no test may close or restart
     * it.
     */
    static Stand stand;
    /**
     * Polish message catalogue used to build the expected texts, so assertions follow the
     * catalogue rather than fixed wording.
     */
    static final GameMessages M = new GameMessages("pl");

    @BeforeAll
    static void start() throws Exception {
        // Only one nick is on the gate bypass list; friendRequestRefusals uses that player and
        // expects /znajomi to answer that the account is not linked.
        stand = new Stand("universal", Map.of("gate.bypass", List.of("Lis")));
    }

    @AfterAll
    static void stop() {
        stand.close();
    }

    @AfterEach
    void quitAll() {
        // The online list is copied first, so the loop does not iterate a collection that quitting
        // changes.
        for (Player p : List.copyOf(stand.server.getOnlinePlayers())) stand.server.quit((HostPlayer) p);
        // Two ticks let quit handling finish before the next test joins its players.
        stand.run(2);
    }

    // ---- C1

    @Test
    void helpShowsWhatThePlayerMayUseAndHidesServerCommands() {
        HostPlayer z = stand.join("Zielinski"), k = stand.join("Kowal");
        // Both "pomoc" and "help" produce the listing; the first player gets no /panel or /mg
        // lines, while the second player's list includes them.
        List<String> plain = stand.command(z, "pomoc");
        assertEquals("chat: " + M.get("help_title"), plain.get(0));
        assertTrue(has(plain, "chat: /zglos [nick] – " + M.get("help_report")), plain.toString());
        assertTrue(has(plain, "chat: /stacja – " + M.get("help_station")), plain.toString());
        assertFalse(has(plain, "chat: /panel"), plain.toString());
        assertFalse(has(plain, "chat: /mg"), plain.toString());
        List<String> team = stand.command(k, "help");
        assertTrue(has(team, "chat: /panel – " + M.get("help_panel")), team.toString());
        assertTrue(has(team, "chat: /mg – " + M.get("help_admin_mg")), team.toString());
        // Even the namespaced bukkit:help is answered with the plugin's help title.
        assertTrue(has(stand.command(z, "bukkit:help"), "chat: " + M.get("help_title")));

        // server commands are unknown to players without wdcz.admin
        assertTrue(z.command("version"), "cancelled in preprocess");
        // The boolean from command is read as whether preprocess cancelled it; for the player
        // without wdcz.admin the unknown-command notice goes to the actionbar.
        assertTrue(z.received().contains("actionbar: " + M.get("help_unknown")));
        assertFalse(k.command("version"), "left to the server for the team");

        // The filter keeps only the four player commands in their given order, dropping plugins,
        // wdcz, mg and the namespaced wdcz:zglos.
        PlayerCommandSendEvent list = stand.server.callEvent(new PlayerCommandSendEvent(z,
                new ArrayList<>(List.of("pomoc", "help", "znajomi", "zglos", "plugins", "wdcz", "mg", "wdcz:zglos"))));
        assertEquals(List.of("pomoc", "help", "znajomi", "zglos"), List.copyOf(list.getCommands()));
        assertTrue(stand.console("pomoc").contains("/help – tylko w grze"));
    }

    // ---- C2, C5

    @Test
    void friendsListShowsRequestsAndStatusAndInvitesToTheStation() {
        HostPlayer k = stand.join("Kowal"), w = stand.join("Wisniewska");
        List<String> out = stand.command(k, "znajomi");
        // The friends menu is a 54-slot chest: slot 0 holds a pending request, and friends start
        // at slot 9 with their status in the lore.
        assertTrue(out.contains("inventory: " + M.get("fr_title") + " (CHEST, 54 slots)"), out.toString());
        assertTrue(has(out, "slot 0: PLAYER_HEAD \"Zielinski\" (" + M.get("fr_request_click")), out.toString());
        assertTrue(has(out, "slot 9: PLAYER_HEAD \"Wisniewska\" (" + M.get("fr_status_training")), out.toString());
        assertTrue(has(out, "slot 10: PLAYER_HEAD \"Nowak\" (" + M.get("fr_status_away")), out.toString());

        // Records how many lines the friend had already received, so only lines after the click
        // are checked.
        int from = w.received().size();
        // A left click on a friend's head sends a station invite, which opens a 9-slot invite
        // chest for that friend.
        k.click(9, ClickType.LEFT, 0);
        stand.run(5);
        assertTrue(since(w, from).contains("inventory: " + M.get("st_invite_title", "Kowal") + " (CHEST, 9 slots)"),
                since(w, from).toString());
    }

    // ---- C3, C4

    @Test
    void friendRequestIsSentAndAnswered() {
        HostPlayer wo = stand.join("Wojcik"), z = stand.join("Zielinski");
        assertTrue(stand.command(wo, "znajomi dodaj Zielinski").contains("actionbar: " + M.get("fr_sent", "Zielinski")));
        String popup = "inventory: " + M.get("fr_request_title", "Wojcik") + " (CHEST, 9 slots)";
        // The request popup is polled for up to 450 ticks in 10-tick steps.
        assertTrue(waitFor(z, popup::equals, 450), z.received().toString());
        // Slot 1 of the popup accepts; afterwards the service's friend pairs link the two account
        // ids.
        z.click(1, ClickType.LEFT, 0);
        stand.run(5);
        assertTrue(z.received().contains("actionbar: " + M.get("fr_accepted", "Wojcik")), z.received().toString());
        assertTrue(friends("u4").contains("u5"));
    }

    @Test
    void friendRequestRefusals() {
        HostPlayer m = stand.join("Mazur"), lis = stand.join("Lis");
        // Each refusal is answered on the actionbar: a malformed nick and an unknown nick both
        // give not found, the own nick gives fr_self, an existing friend gives fr_already, and
        // "dodaj" without a nick gives the hint.
        assertTrue(stand.command(m, "znajomi zly-nick").contains("actionbar: " + M.get("fr_not_found", "zly-nick")));
        assertTrue(stand.command(m, "znajomi Mazur").contains("actionbar: " + M.get("fr_self")));
        assertTrue(stand.command(m, "znajomi Nieznany").contains("actionbar: " + M.get("fr_not_found", "Nieznany")));
        assertTrue(stand.command(m, "znajomi add Nowak").contains("actionbar: " + M.get("fr_already", "Nowak")));
        assertTrue(stand.command(m, "znajomi dodaj").contains("actionbar: " + M.get("fr_add_hint")));
        // A bare nick also sends a request, and repeating it while the first is pending is
        // answered as pending instead of being sent again.
        assertTrue(stand.command(m, "znajomi Kaminski").contains("actionbar: " + M.get("fr_sent", "Kaminski")));
        assertTrue(stand.command(m, "znajomi Kaminski").contains("actionbar: " + M.get("fr_pending", "Kaminski")));
        assertTrue(stand.command(lis, "znajomi").contains("actionbar: " + M.get("fr_not_linked")));
    }

    // ---- C6

    @Test
    void crowdPreferenceIsLoadedToggledAndSaved() throws Exception {
        String mazur = "5ffc6d8b17323fe39243220ebf1bec07";
        // Crowd is set off in the service before joining; the bare toggle then reports on, which
        // shows the stored off value was loaded and flipped.
        api("PUT", "/players/" + mazur + "/game-prefs", "{\"prefs\":{\"crowd\":false}}");
        HostPlayer m = stand.join("Mazur");
        assertTrue(stand.command(m, "widownia").contains("actionbar: " + M.get("crowd_pref_on")), "the account's off was loaded");
        assertTrue(prefs(mazur).get("crowd").getAsBoolean());
        // Explicit words set the value instead of toggling: "wyłącz" turns it off and "on" turns
        // it on, each written back to the service at once.
        assertTrue(stand.command(m, "widownia wyłącz").contains("actionbar: " + M.get("crowd_pref_off")));
        assertFalse(prefs(mazur).get("crowd").getAsBoolean());
        assertTrue(stand.command(m, "crowd on").contains("actionbar: " + M.get("crowd_pref_on")));
        assertTrue(prefs(mazur).get("crowd").getAsBoolean());
    }

    // ---- C8

    @Test
    void observerWatchesAndLeaves() {
        HostPlayer k = stand.join("Kaminski"), z = stand.join("Zielinski");
        // This player is placed in spectator mode on join and is offered /obserwuj in help.
        assertTrue(k.received().contains("gamemode: SPECTATOR"), k.received().toString());
        assertTrue(has(stand.command(k, "pomoc"), "chat: /obserwuj – " + M.get("help_observe")));
        List<String> dialog = stand.command(k, "obserwuj");
        assertTrue(has(dialog, "dialog: " + M.get("obs_title", "Puchar Wiosny")), dialog.toString());
        // Typing the leave label into the dialog kicks the observer with obs_left.
        k.text(M.get("obs_leave"));
        stand.run(5);
        assertTrue(k.received().contains("kick: " + M.get("obs_left")), k.received().toString());
        assertFalse(k.isOnline());

        // A player who is not an observer gets obs_no_match.
        assertTrue(stand.command(z, "obserwuj").contains("actionbar: " + M.get("obs_no_match")));
    }

    // ---- C9

    @Test
    void privateMessageReachesAFriendHereAndTheReplyGoesBack() throws Exception {
        HostPlayer k = stand.join("Kowal"), w = stand.join("Wisniewska");
        // 201 ticks give the presence sync time to run so the service sees both players online.
        stand.run(201); // presence: the service learns both are here
        String me = M.get("pm_you");
        // The sender sees "you → nick"; the receiver sees the sender's nick with a /r hint plus an
        // actionbar notice.
        assertTrue(stand.command(k, "msg Wisniewska cześć, gramy?").contains("chat: ✉ " + me + " → Wisniewska: cześć, gramy?"));
        assertTrue(has(w.received(), "chat: ✉ Kowal [/r ]: cześć, gramy?"), w.received().toString());
        assertTrue(w.received().contains("actionbar: " + M.get("pm_new", "Kowal")));
        int from = k.received().size();
        // odp answers the last sender without naming them.
        assertTrue(stand.command(w, "odp jasne").contains("chat: ✉ " + me + " → Kowal: jasne"));
        assertTrue(has(since(k, from), "chat: ✉ Wisniewska [/r ]: jasne"), since(k, from).toString());
        // Waits past the one-second message limit before the next send.
        Thread.sleep(1100);
        // wsparcie goes to the official inbox, whose newest entry stores the sender's id and the
        // body without the command word.
        assertTrue(has(stand.command(k, "wsparcie nie działa mi paczka"), "chat: ✉ " + me + " → Warp Drive"));
        var inbox = stand.results.data().getAsJsonArray("officialInbox");
        JsonObject last = inbox.get(inbox.size() - 1).getAsJsonObject();
        assertEquals("u1", last.get("fromId").getAsString());
        assertEquals("nie działa mi paczka", last.get("body").getAsString());
    }

    @Test
    void privateMessageRefusals() throws Exception {
        HostPlayer m = stand.join("Mazur");
        assertTrue(stand.command(m, "msg").contains("actionbar: " + M.get("pm_usage_msg")));
        assertTrue(stand.command(m, "w Mazur hej").contains("actionbar: " + M.get("pm_self")));
        // w and tell behave as msg.
        assertTrue(stand.command(m, "tell zly-nick hej").contains("actionbar: " + M.get("pm_not_found", "zly-nick")));
        // the service counts messages from the website too: 429 within its second
        api("POST", "/messages", "{\"uuid\":\"5ffc6d8b17323fe39243220ebf1bec07\",\"lang\":\"pl\",\"body\":\"ze strony\",\"official\":true}");
        assertTrue(stand.command(m, "msg Nowak hej").contains("actionbar: " + M.get("pm_too_fast")));
        Thread.sleep(1100);
        assertTrue(stand.command(m, "msg Nieznany hej").contains("actionbar: " + M.get("pm_not_found", "Nieznany")));
        // After a send that failed as not found, the immediate next one is refused by the local
        // one-second limit.
        assertTrue(stand.command(m, "msg Kowal hej").contains("actionbar: " + M.get("pm_too_fast")), "local 1 s limit");
        Thread.sleep(1100);
        // A target who is not a friend gets pm_not_friends.
        assertTrue(stand.command(m, "msg Kowal hej").contains("actionbar: " + M.get("pm_not_friends", "Kowal")));
        Thread.sleep(1100);
        // r with nobody to reply to gets pm_no_reply.
        assertTrue(stand.command(m, "r hej").contains("actionbar: " + M.get("pm_no_reply")));
        Thread.sleep(1100);
        // an offline friend: sent, waits in the service for later
        assertTrue(stand.command(m, "pw Nowak jutro o 20?").contains("chat: ✉ " + M.get("pm_you") + " → Nowak: jutro o 20?"));
        // A message to an offline friend is accepted and waits in the service, raising that
        // account's unread count to one.
        assertEquals(1, api("GET", "/messages/unread?uuid=ec500a5be5c536c09a75660bafa60dec", null).get("unread").getAsInt());
    }

    // ---- C10

    @Test
    void staffPanelListsPlayersOpensACardAndWarns() {
        HostPlayer k = stand.join("Kowal"), wo = stand.join("Wojcik");
        stand.run(201); // presence: the panel's player list comes from the service
        List<String> list = stand.command(k, "panel");
        assertTrue(has(list, "inventory: " + M.get("panel_title_plain", M.get("panel_tab_players"))), list.toString());
        // The player list shows the joined player's head and a report line with the behaviour
        // reason.
        assertTrue(has(list, "PLAYER_HEAD \"Wojcik\" (") && has(list,
                M.get("panel_report_line", M.get("panel_reason_behaviour"))), list.toString());

        // "panel nick" opens that player's card, whose slot 18 is the warn button.
        List<String> card = stand.command(k, "panel Wojcik");
        assertTrue(has(card, "slot 18: GRAY_DYE \"" + M.get("panel_warn") + "\""), card.toString());
        k.click(18, ClickType.LEFT, 0);
        stand.run(5);
        // Clicking slot 48 after the warn button issues the warning, as the title and actionbar
        // below show.
        k.click(48, ClickType.LEFT, 0);
        stand.run(5);
        assertTrue(has(wo.received(), "title: " + M.get("panel_warn_title")), wo.received().toString());
        assertTrue(k.received().contains("actionbar: ✓ " + M.get("panel_ok_warn", "Wojcik")), k.received().toString());
        // Reads the first sanctions entry, so no earlier test in this class may issue a sanction.
        JsonObject warn = stand.results.data().getAsJsonArray("sanctions").get(0).getAsJsonObject();
        assertEquals("warn", warn.get("kind").getAsString());
        assertEquals("225367b1358b31e486f5b46b073c2c86", warn.get("to").getAsString());
    }

    @Test
    void panelIsForTheTeamOnly() {
        HostPlayer z = stand.join("Zielinski"), k = stand.join("Kowal");
        // A player outside the team gets the permission refusal and no inventory; tab completion
        // gives them nothing, while the team member gets matching online nicks.
        List<String> out = stand.command(z, "panel Kowal");
        assertTrue(out.contains("actionbar: Brak uprawnień zespołu."), out.toString());
        assertFalse(has(out, "inventory: "), out.toString());
        assertEquals(List.of(), stand.server.complete(z, "panel K"));
        assertEquals(List.of("Kowal"), stand.server.complete(k, "panel K"));
        assertTrue(stand.console("panel").contains("/panel – tylko w grze"));
    }

    // ---- helpers

    static boolean has(List<String> lines, String part) {
        // Substring match against any line.
        return lines.stream().anyMatch(l -> l.contains(part));
    }

    static List<String> since(HostPlayer p, int from) {
        // Locks the received list as the other helpers do, since lines may be appended meanwhile;
        // the copy keeps later lines out of the result.
        synchronized (p.received()) {
            return List.copyOf(p.received().subList(from, p.received().size()));
        }
    }

    /** Ticks (up to max) until the player receives a matching line. */
    static boolean waitFor(HostPlayer p, Predicate<String> line, int max) {
        // Checks before each 10-tick step and once more at the end; with max 450 this runs at most
        // 45 steps, 450 ticks.
        for (int i = 0; i < max; i += 10) {
            if (has(p, line)) return true;
            stand.run(10);
        }
        return has(p, line);
    }

    private static boolean has(HostPlayer p, Predicate<String> line) {
        synchronized (p.received()) {
            return p.received().stream().anyMatch(line);
        }
    }

    static List<String> friends(String id) {
        List<String> out = new ArrayList<>();
        // Friendships are stored as id pairs in either order, so both positions are checked; a
        // pair stored twice adds the id twice.
        for (JsonElement e : stand.results.data().getAsJsonArray("friends")) {
            var pair = e.getAsJsonArray();
            if (pair.get(0).getAsString().equals(id)) out.add(pair.get(1).getAsString());
            if (pair.get(1).getAsString().equals(id)) out.add(pair.get(0).getAsString());
        }
        return out;
    }

    static JsonObject prefs(String uuid) throws Exception {
        return api("GET", "/players/" + uuid + "/game-prefs", null).getAsJsonObject("prefs");
    }

    /** A call to the results stand-in as another client of the service (the website). */
    static JsonObject api(String method, String path, String body) throws Exception {
        // Every call sends the shared bearer key and a JSON content type; a null body becomes an
        // empty request body.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(stand.results.url() + path))
                .header("Authorization", "Bearer " + Stand.KEY).header("Content-Type", "application/json");
        b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        String text = HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString()).body();
        // The response is parsed as a JSON object, so a body that is not an object fails the test
        // with an exception.
        return JsonParser.parseString(text).getAsJsonObject();
    }
}
