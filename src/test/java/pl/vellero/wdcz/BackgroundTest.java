/*
 * Runs the plugin inside one shared Stand and drives the timed background work against its results
 * service: the autopilot claim and renewal, heartbeat, presence reports, metrics, panel actions,
 * observers, staff watching and queued notices. Each test mostly pushes state into the service
 * through HTTP calls or the staff panel, advances ticks until the next timer has run, then checks
 * what players received and what the service recorded. The clock is shared, so helpers such as
 * afterPresence and the Math.max waits align a test with the timers whatever tick the previous
 * test ended on. Players are quit at the end of a test so later tests start with an empty server.
 */
package pl.vellero.wdcz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.bukkit.GameMode;
import org.bukkit.event.player.PlayerResourcePackStatusEvent.Status;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pl.vellero.wdcz.games.GameMessages;
import standin.host.HostPlayer;
import standin.host.HostServer;

/** E11–E13, E16–E18, E26–E28: the timers and what the results service sends back through them. */
class BackgroundTest {

    /**
     * Created once in start and shared by every test, so ticks and service data carry over between
     * tests.
     */
    static Stand stand;
    /**
     * Used as auto.server-id; claims, reports and panel stop actions are keyed by it.
     */
    static final String SERVER = "mc-bg";
    /**
     * Polish message templates, used to build the exact text players should receive.
     */
    static final GameMessages GM = new GameMessages("pl");

    @BeforeAll
    static void start() throws Exception {
        // The public address shows up in the published claim, file metrics at one-second intervals
        // fill metrics.jsonl, and the bypass list lets the Gosc players join and play test duels.
        stand = new Stand("all", Map.of(
                "auto.server-id", SERVER,
                "server.public-address", "play.example:25565",
                "server.password", "tajne",
                "metrics.file", true,
                "metrics.file-seconds", 1,
                "minigames.arena-pool", false,
                "gate.bypass", List.of("Gosc1", "Gosc2", "Gosc3", "Gosc4")));
    }

    @AfterAll
    static void stop() {
        stand.close();
    }

    /** A request to the results service from outside: the web panel, another server or a station. */

    /** A staff panel action by {@code viewer}. */
    private static JsonObject panel(String viewer, String body) throws Exception {
        // The body is spliced into the JSON after the viewer field, so it must be comma-separated
        // fields without braces; a response without ok true fails the test with the response text.
        JsonObject out = stand.call("POST", "/staff/action", "{\"viewer\":\"" + uuid(viewer) + "\"," + body + "}");
        assertTrue(out.get("ok").getAsBoolean(), out.toString());
        return out;
    }

    private static String uuid(String name) {
        // The offline UUID without dashes, the form searched for in the service's JSON.
        return HostServer.offlineId(name).toString().replace("-", "");
    }

    /**
     * Walks every tournament's matches in order and returns the first whose id matches; an unknown
     * id throws with the id as message.
     */
    private static JsonObject tournamentMatch(String id) {
        for (JsonElement t : stand.results.data().getAsJsonArray("tournaments"))
            for (JsonElement m : t.getAsJsonObject().getAsJsonArray("matches"))
                if (id.equals(m.getAsJsonObject().get("id").getAsString())) return m.getAsJsonObject();
        throw new IllegalArgumentException(id);
    }

    /** Ticks until just after a presence report (they run at tick 100, 300, 500, ...). */
    private static void afterPresence() {
        // Example: at tick 150, 300 - 150 = 150, 150 % 200 = 150, plus 1 runs 151 ticks to tick
        // 301; at tick 100, 300 - 100 = 200, 200 % 200 = 0, plus 1 runs one tick to 101.
        stand.run((300 - stand.server.currentTick() % 200) % 200 + 1);
    }

    /** Stops every match and lets the kick that follows a reported match happen. */
    private static void stopMatches() {
        stand.console("mg stop");
        stand.run(65);
    }

    private static void quit(HostPlayer... players) {
        // Skips players already offline, such as kicked ones, so nobody is quit twice.
        for (HostPlayer p : players) if (p.isOnline()) stand.server.quit(p);
    }

    // ---- E11, E11b

    @Test
    void autoPilotClaimsStartsAndRenewsAReadyMatch() {
        stand.run(Math.max(0, 25 - stand.server.currentTick())); // the pack is known
        HostPlayer w = stand.join("Wisniewska");
        HostPlayer z = stand.join("Zielinski");
        // Both players are online but have not loaded the pack, so sixty ticks must pass without a
        // claim.
        stand.run(60);
        assertNull(stand.plugin.games().gameOf(w.getUniqueId()), "players still loading the pack are not taken");
        w.pack(Status.SUCCESSFULLY_LOADED);
        z.pack(Status.SUCCESSFULLY_LOADED);
        stand.run(60);
        JsonObject m = tournamentMatch("b7e2d4f902");
        assertEquals(SERVER, m.get("claimedBy").getAsString());
        // The configured public address is published with the claim.
        assertEquals("play.example:25565", m.getAsJsonObject("published").get("address").getAsString());
        assertNotNull(stand.plugin.games().gameOf(w.getUniqueId()), "the match started");
        assertTrue(w.received().contains("actionbar: " + GM.get("mg_auto_starting", "Wisniewska", "Zielinski")), w.received().toString());

        long claimedAt = m.get("claimedAt").getAsLong();
        // 6000 ticks are five minutes at 20 ticks a second; a later claimedAt shows the claim was
        // sent again.
        stand.run(6000);
        assertTrue(tournamentMatch("b7e2d4f902").get("claimedAt").getAsLong() > claimedAt, "claim renewed after 5 minutes");
        stopMatches();
        quit(w, z);
    }

    // ---- E11c

    @Test
    void heartbeatReportsLoadWithNobodyOnline() {
        // Waits until tick 110 so a first load report exists to compare against.
        stand.run(Math.max(0, 110 - stand.server.currentTick()));
        long at = stand.results.reported(SERVER).getAsJsonObject("load").get("at").getAsLong();
        // Six hundred ticks, so at least one more heartbeat must have moved the timestamp forward.
        stand.run(600);
        JsonObject load = stand.results.reported(SERVER).getAsJsonObject("load");
        assertTrue(load.get("at").getAsLong() > at, load.toString());
        assertEquals("all", load.get("role").getAsString());
        assertEquals(4, load.get("capacity").getAsInt(), "the pool size");
        assertTrue(stand.plugin.games().games().isEmpty(), "the heartbeat starts nothing");
    }

    // ---- E12

    @Test
    void presenceReportsPlayersAndDeliversMessagesAndFriendRequests() throws Exception {
        // The message and the friend request are stored on the service before Kowal joins, so only
        // the presence report can deliver them.
        panel("Nowak", "\"action\":\"message\",\"nick\":\"Kowal\",\"text\":\"Zagrasz turniej?\"");
        assertTrue(stand.call("POST", "/friends/request", "{\"uuid\":\"" + uuid("Wojcik") + "\",\"nick\":\"Kowal\"}").get("ok").getAsBoolean());
        HostPlayer k = stand.join("Kowal");
        afterPresence();
        // Two extra ticks let the presence response be handled after the report is sent.
        stand.run(2);
        assertTrue(stand.results.reported(SERVER).getAsJsonArray("online").toString().contains(uuid("Kowal")));
        assertTrue(k.received().stream().anyMatch(l -> l.startsWith("chat: ✉ Warp Drive ✔") && l.contains("Zagrasz turniej?")),
                k.received().toString());
        // The title part is empty; the request text is the subtitle.
        assertTrue(k.received().contains("title:  / " + GM.get("fr_request_from_title", "Wojcik")), k.received().toString());
        quit(k);
    }

    // ---- E13

    @Test
    void panelCommandsReachPlayersAndMatches() throws Exception {
        HostPlayer w = stand.join("Wojcik");
        HostPlayer a = stand.join("Gosc3");
        stand.join("Gosc4");
        // The console starts a duel between two bypass players; its id is read from the next
        // presence report and then stopped through the panel.
        stand.console("mg test duels Gosc3 Gosc4");
        afterPresence();
        String game = stand.results.reported(SERVER).getAsJsonArray("games").get(0).getAsJsonObject().get("id").getAsString();
        panel("Kowal", "\"action\":\"warn\",\"nick\":\"Wojcik\",\"reason\":\"other\",\"text\":\"Bez wyzwisk\"");
        panel("Kowal", "\"action\":\"mute\",\"nick\":\"Wojcik\",\"minutes\":15,\"reason\":\"other\",\"text\":\"Spam\"");
        panel("Kowal", "\"action\":\"stop\",\"server\":\"" + SERVER + "\",\"game\":\"" + game + "\",\"text\":\"Przerwa techniczna\"");
        panel("Kowal", "\"action\":\"announce\",\"template\":\"custom\",\"text\":\"Restart o 22:00\"");
        // Two hundred ticks for all four queued panel actions to reach players and the match.
        stand.run(200);
        assertTrue(w.received().contains("title: " + GM.get("panel_warn_title") + " / Bez wyzwisk"), w.received().toString());
        assertTrue(w.received().stream().anyMatch(l -> l.startsWith("title: ") && l.endsWith(" / Spam")));
        assertTrue(w.received().contains("title: Restart o 22:00 / " + GM.get("panel_ann_from")));
        assertNull(stand.plugin.games().gameOf(a.getUniqueId()), "the match is stopped");
        assertTrue(a.received().stream().anyMatch(l -> l.contains(GM.get("panel_match_stopped", "Przerwa techniczna"))));
        long until = 0;
        // String.valueOf gives the JSON text including quotes, so contains still finds the
        // dashless UUID; until stays 0 if no player matches.
        for (JsonElement e : stand.results.data().getAsJsonArray("players"))
            if (String.valueOf(e.getAsJsonObject().get("uuid")).contains(uuid("Wojcik"))) until = e.getAsJsonObject().get("muteUntil").getAsLong();
        w.chat("halo");
        // Formats muteUntil as hours and minutes in the Warsaw zone, the form the muted-chat
        // message is checked with.
        String time = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.of("Europe/Warsaw")).format(Instant.ofEpochMilli(until));
        assertTrue(w.received().contains("actionbar: " + GM.get("panel_muted_chat", time)), "the mute blocks chat");

        // The kick is sent last, since it takes Wojcik offline.
        panel("Kowal", "\"action\":\"kick\",\"nick\":\"Wojcik\",\"reason\":\"other\",\"text\":\"Na chwilę\"");
        stand.run(200);
        assertFalse(w.isOnline());
        // A kick line holds the kick title, a newline and the panel text.
        assertTrue(w.received().contains("kick: " + GM.get("panel_kicked") + "\nNa chwilę"), w.received().toString());
        // Gosc4 is looked up by name, as its join result was not kept.
        quit(a, stand.server.player("Gosc4"));
    }

    // ---- E16

    @Test
    void metricsGoToTheServiceAndTheFile() throws Exception {
        // Tick 310 is past a report time the presence helper documents and gives the one-second
        // file writer at least 15 seconds of ticks.
        stand.run(Math.max(0, 310 - stand.server.currentTick()));
        JsonObject metrics = stand.results.reported(SERVER).getAsJsonObject("metrics");
        assertEquals(SERVER, metrics.get("serverId").getAsString());
        assertTrue(metrics.has("tps") && metrics.has("tickMs") && metrics.has("heapMb"), metrics.toString());
        assertEquals(4, metrics.get("capacity").getAsInt());
        List<String> lines = Files.readAllLines(new File(stand.plugin.getDataFolder(), "metrics.jsonl").toPath());
        assertTrue(lines.size() >= 10, "a sample every second: " + lines.size());
        // Only the newest line is parsed; each line is a separate JSON object.
        JsonObject last = JsonParser.parseString(lines.get(lines.size() - 1)).getAsJsonObject();
        assertTrue(last.has("t") && last.has("tps") && last.has("players"), last.toString());
    }

    // ---- E17

    @Test
    void observerWatchesUnseenAndTalksOnlyToObservers() {
        HostPlayer guest = stand.join("Gosc1");
        HostPlayer obs = stand.join("Kaminski");
        // Kaminski joins straight into spectator mode and hidden from the guest, without any
        // command.
        assertEquals(GameMode.SPECTATOR, obs.getGameMode());
        assertFalse(guest.canSee(obs));
        stand.run(30);
        assertTrue(obs.received().contains("actionbar: " + GM.get("obs_bar_wait", "Puchar Wiosny")), obs.received().toString());

        // Only lines received after the observer's chat are searched, so earlier traffic cannot
        // match.
        int from = guest.received().size();
        obs.chat("widzę wszystko");
        guest.chat("ktoś tu jest?");
        assertTrue(guest.received().subList(from, guest.received().size()).stream().noneMatch(l -> l.contains("widzę wszystko")));
        assertTrue(obs.received().stream().anyMatch(l -> l.contains("ktoś tu jest?")), "observers hear the lobby");

        afterPresence();
        String online = stand.results.reported(SERVER).getAsJsonArray("online").toString();
        // Observers are left out of the online list that presence reports.
        assertTrue(online.contains(uuid("Gosc1")) && !online.contains(uuid("Kaminski")), online);
        quit(obs, guest);
    }

    // ---- E18

    @Test
    void staffWatcherFollowsTheTargetUnseenAndGoesBackWithPanel() throws Exception {
        HostPlayer target = stand.join("Mazur");
        afterPresence();
        // The watch order is queued before Nowak joins and names the server to return to.
        panel("Nowak", "\"action\":\"watch\",\"nick\":\"Mazur\",\"serverId\":\"lobby-9\"");
        HostPlayer staff = stand.join("Nowak");
        stand.run(45);
        assertEquals(GameMode.SPECTATOR, staff.getGameMode());
        // After 45 ticks the watcher sits two blocks above the target.
        assertEquals(target.getLocation().getY() + 2, staff.getLocation().getY(), 0.01);
        assertFalse(target.canSee(staff));
        assertTrue(staff.received().contains("actionbar: " + GM.get("panel_watching", "Mazur")), staff.received().toString());
        int from = target.received().size();
        staff.chat("obserwuję");
        assertTrue(target.received().subList(from, target.received().size()).stream().noneMatch(l -> l.contains("obserwuję")));

        staff.command("/panel");
        assertTrue(staff.received().contains("actionbar: " + GM.get("panel_watch_back", "lobby-9")), staff.received().toString());
        // Going back is done through a BungeeCord plugin message naming the saved server.
        assertTrue(staff.received().stream().anyMatch(l -> l.startsWith("plugin message: BungeeCord") && l.contains("lobby-9")));
        quit(staff, target);
    }

    // ---- E26

    @Test
    void unreadMessagesAreAnnouncedAfterJoining() throws Exception {
        // Sent while Wojcik is offline; the presence report before joining delivers nothing, so
        // the unread count must come after the join.
        panel("Kowal", "\"action\":\"message\",\"nick\":\"Wojcik\",\"text\":\"Odezwij się\"");
        afterPresence();
        HostPlayer w = stand.join("Wojcik");
        stand.run(100);
        assertTrue(w.received().contains("actionbar: " + GM.get("pm_unread_one")), w.received().toString());
        quit(w);
    }

    // ---- E27

    @Test
    void noticesWaitWhileInAMatchAndComeAsOneSummary() throws Exception {
        HostPlayer n = stand.join("Nowak");
        stand.join("Gosc2");
        // The console duel puts Nowak in a match before any notice arrives.
        stand.console("mg test duels Nowak Gosc2");
        assertNotNull(stand.plugin.games().gameOf(n.getUniqueId()));
        panel("Kowal", "\"action\":\"message\",\"nick\":\"Nowak\",\"text\":\"Po meczu do mnie\"");
        assertTrue(stand.call("POST", "/friends/request", "{\"uuid\":\"" + uuid("Zielinski") + "\",\"nick\":\"Nowak\"}").get("ok").getAsBoolean());
        afterPresence();
        stand.run(2);
        assertTrue(n.received().stream().anyMatch(l -> l.contains("Po meczu do mnie")), "the chat line comes at once");
        // The summary joins one friend request and one message under the head template; it is held
        // back while the match runs.
        String summary = "actionbar: " + GM.get("qn_head", GM.get("qn_friend", 1) + " · " + GM.get("qn_message", 1));
        assertFalse(n.received().contains(summary));
        assertFalse(n.received().contains("title:  / " + GM.get("fr_request_from_title", "Zielinski")));

        stand.console("mg stop");
        // Forty-five ticks after the stop, the held notices arrive as this one summary.
        stand.run(45);
        assertTrue(n.received().contains(summary), n.received().toString());
        quit(n, stand.server.player("Gosc2"));
    }

    // ---- E28

    @Test
    void networkNicksCompleteFriendCommands() {
        // Waits until tick 110, so nick lists from other servers are known before completion is
        // asked.
        stand.run(Math.max(0, 110 - stand.server.currentTick()));
        List<String> out = stand.server.complete(stand.server.getConsoleSender(), "znajomi Wis");
        assertEquals(List.of("Wisniewska"), out, "Wisniewska plays on another server");
    }
}
