/*
 * Exercises the /mg command as typed by op admins, by players with narrower rights and by the
 * console: starting a bound match, test and solo games, stopping with a reason, status, perf, the
 * arena tour and tab completion. One Stand is shared by all tests, with automatic matches off, a
 * one-second countdown, no intro, and Gracz1 through Gracz34 on the gate bypass list. Each test
 * uses its own Gracz numbers, and an after-each hook stops any game still running so it cannot
 * leak into the next test. Expected output is built from Polish message keys and compared with the
 * prefixed lines the server records, such as "chat: ", "actionbar: " and "teleport: ".
 */
package pl.vellero.wdcz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.bukkit.GameMode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pl.vellero.wdcz.games.GameMessages;
import standin.host.HostPlayer;

/** B1–B8: /mg, as admins, staff and plain players type it. */
class GamesCommandTest {

    static Stand stand;
    static final GameMessages PL = new GameMessages("pl");

    @BeforeAll
    static void start() throws Exception {
        Map<String, Object> s = new HashMap<>();
        s.put("minigames.countdown-seconds", 1);
        s.put("minigames.intro", false);
        s.put("auto.enabled", false);
        List<String> bypass = new ArrayList<>();
        // Names run from Gracz1 to Gracz34 inclusive, covering every numbered player the tests
        // join.
        for (int i = 1; i <= 34; i++) bypass.add("Gracz" + i);
        s.put("gate.bypass", bypass);
        stand = new Stand("all", s);
    }

    /** No test leaves a game running for the next one. */
    @AfterEach
    void clear() {
        // stopAll runs only when a game exists, which keeps the extra ticks out of tests that
        // started none.
        if (!stand.plugin.games().games().isEmpty()) stopAll();
    }

    @AfterAll
    static void stop() {
        stand.close();
    }

    /**
     * Operator rights are granted after joining, so the join itself happens as a plain player.
     */
    static HostPlayer admin(String name) {
        HostPlayer p = stand.join(name);
        stand.server.setOp(p.getUniqueId(), true);
        return p;
    }

    static List<HostPlayer> join(int from, int to) {
        List<HostPlayer> out = new ArrayList<>();
        for (int i = from; i <= to; i++) out.add(stand.join("Gracz" + i));
        return out;
    }

    static boolean got(HostPlayer p, String line) {
        // Reads while holding the received list's lock, as said does too.
        synchronized (p.received()) {
            return p.received().contains(line);
        }
    }

    static void until(BooleanSupplier done, int ticks) {
        // Advances one tick per check, finer than the five-tick steps used in the events tests.
        for (int i = 0; i < ticks && !done.getAsBoolean(); i++) stand.run(1);
        assertTrue(done.getAsBoolean(), "not reached in " + ticks + " ticks");
    }

    static boolean playing(HostPlayer p) {
        // Counts only survival players in the arenas world, so spectators and lobby players are
        // not "playing".
        return p.getGameMode() == GameMode.SURVIVAL && p.getWorld().getName().equals("wdcz_arenas");
    }

    static void stopAll() {
        // The five ticks after the console stop let the games be torn down before the next check.
        stand.console("mg stop");
        stand.run(5);
    }

    /** A match chat line (after its icon) ending with that text. */
    static boolean said(HostPlayer p, String text) {
        synchronized (p.received()) {
            // Requires a space before the text so a prefix such as the match icon can come first,
            // while the text must close the line.
            return p.received().stream().anyMatch(l -> l.startsWith("chat: ") && l.endsWith(" " + text));
        }
    }

    /**
     * Keeps chat lines only, dropping teleports and other recorded events from a command's output.
     */
    static List<String> chats(List<String> received) {
        return received.stream().filter(l -> l.startsWith("chat: ")).toList();
    }

    static String chat(String key, Object... args) {
        return "chat: " + PL.get(key, args);
    }

    @Test
    void startPlaysTheBoundMatch() {
        HostPlayer admin = admin("Gracz1");
        HostPlayer w = stand.join("Wisniewska"), z = stand.join("Zielinski");
        // Binds the match by its id from the console, which sets the players mg start will use.
        stand.console("wdcz match b7e2d4f902");
        stand.command(admin, "mg start");
        until(() -> playing(w) && playing(z), 200);
        assertEquals(List.of(chat("mg_status_line", "duels", "Wisniewska", 0, 0, "Zielinski", 2)),
                stand.command(admin, "mg status"));
        stopAll();
    }

    @Test
    void startNeedsABoundMatchWithItsPlayers() {
        HostPlayer admin = admin("Gracz2");
        // The bare command's output is the help text, reused below to recognise usage errors.
        List<String> help = stand.command(admin, "mg");
        stand.console("wdcz unbind");
        assertEquals(List.of(chat("mg_no_bound")), stand.command(admin, "mg start"));
        // Orły: Wojcik and an unlinked player; Sokoły: Mazur and Zielinski (those of them not online are missing)
        stand.console("wdcz match d1c2b3a404");
        List<String> missing = new ArrayList<>();
        // The expectation is built from who is online right now, because other tests join some of
        // these names and leave them online; "-" marks the member with no linked account.
        for (String n : List.of("Wojcik", "-", "Mazur", "Zielinski")) {
            if (n.equals("-")) missing.add("Discord 300000000000000008 (" + PL.get("mg_missing_unlinked") + ")");
            else if (stand.server.getPlayerExact(n) == null) missing.add(n + " (" + PL.get("mg_missing_offline") + ")");
        }
        assertEquals(List.of(chat("mg_missing_players", String.join(", ", missing))), stand.command(admin, "mg start"));
        // An extra argument after start is a usage error, not a start attempt.
        assertEquals(help, stand.command(admin, "mg start nope"));
        assertEquals(List.of(chat("mg_none")), stand.command(admin, "mg status"));
    }

    @Test
    void testBuildsTeamsFromThePlayerCount() {
        HostPlayer admin = admin("Gracz3");
        List<HostPlayer> g = join(4, 18);
        // 8 players without #N: four Bed Wars teams of two
        stand.command(admin, "mg test bedwars Gracz4 Gracz5 Gracz6 Gracz7 Gracz8 Gracz9 Gracz10 Gracz11");
        // #3 with 6 players: two teams of three
        stand.command(admin, "mg test flagwars#3 Gracz12 Gracz13 Gracz14 Gracz15 Gracz16 Gracz17");
        // SkyWars with as many players as #N (1 by default): practice of one team
        stand.command(admin, "mg test skywars Gracz18");
        // g starts at Gracz4, so g.get(5) is Gracz9 on side 3, g.get(7) is Gracz11 on side 4 and
        // g.get(14) is Gracz18, the only SkyWars player on side 1.
        until(() -> g.stream().allMatch(GamesCommandTest::playing) && said(g.get(14), PL.get("ch_on_team", PL.get("mg_side1_of")))
                && said(g.get(5), PL.get("ch_on_team", PL.get("mg_side3_of")))
                && said(g.get(7), PL.get("ch_on_team", PL.get("mg_side4_of"))), 300);
        // Flag Wars teams start at their own end of the map
        assertEquals(g.get(8).getX(), g.get(10).getX());
        assertEquals(g.get(11).getX(), g.get(13).getX());
        assertNotEquals(g.get(8).getX(), g.get(11).getX());
        // Three games run, one status line each.
        assertEquals(3, stand.command(admin, "mg status").size());
        stopAll();
    }

    @Test
    void testRefusesBadModesArenasAndPlayers() {
        HostPlayer admin = admin("Gracz19");
        join(20, 22);
        List<String> help = stand.command(admin, "mg");
        // Every malformed or refused form answers with the bare help rather than a specific
        // message.
        for (String bad : List.of("nope Gracz20 Gracz21", "duels Gracz20", "duels Gracz20 Gracz21 Gracz22",
                "duels#x Gracz20 Gracz21", "duels@nowhere Gracz20 Gracz21", "bridge:uhc Gracz20 Gracz21",
                "duels:nokit Gracz20 Gracz21", "bedwars Gracz20 Gracz21 Gracz22 Gracz19 Gracz20 Gracz21 Gracz22 Gracz19 Gracz20 Gracz21"))
            assertEquals(help, stand.command(admin, "mg test " + bad), bad);
        assertEquals(help, stand.command(admin, "mg test"), "no mode");
        // A kit that does not fit the chosen map gets a message naming that map and its kit.
        assertEquals(List.of(chat("mg_map_kit", "pierscien", "sumo")),
                stand.command(admin, "mg test duels:classic@pierscien Gracz20 Gracz21"));
        assertEquals(List.of(chat("mg_unknown_player", "Ghost")), stand.command(admin, "mg test duels Gracz20 Ghost"));
        // Four players split into teams of two is more than duels takes, so a specific error is
        // given instead of help.
        assertEquals(List.of(chat("mg_too_many_players", "duels 1")),
                stand.command(admin, "mg test duels#2 Gracz19 Gracz20 Gracz21 Gracz22"));
        assertEquals(help, stand.command(admin, "mg solo duels"));
        assertEquals(List.of(chat("mg_unknown_player", "Ghost")), stand.command(admin, "mg solo duels Ghost"));
        assertEquals(List.of(chat("mg_none")), stand.command(admin, "mg status"));
    }

    @Test
    void soloPutsOnePlayerAgainstAnEmptySide() {
        HostPlayer admin = admin("Gracz23");
        stand.command(admin, "mg solo duels Gracz23");
        until(() -> playing(admin), 200);
        // A hundred more ticks show that the empty side does not end the match.
        stand.run(100);
        assertTrue(playing(admin));
        // The missing opponent shows as "—" in the status line.
        assertEquals(List.of(chat("mg_status_line", "duels", "Gracz23", 0, 0, "—", 2)), chats(stand.command(admin, "mg status")));
        // no arena tour from inside a match
        assertEquals(List.of(chat("mg_already_playing", "Gracz23")), chats(stand.command(admin, "mg arena visit")));
        stopAll();
        assertFalse(playing(admin));
    }

    @Test
    void playerStopNeedsAReasonAndThePanel() {
        HostPlayer kowal = stand.join("Kowal"), nowak = stand.join("Nowak");
        HostPlayer admin = admin("Gracz25");
        List<HostPlayer> g = join(26, 27);
        stand.command(admin, "mg test duels Gracz26 Gracz27");
        until(() -> playing(g.get(0)), 200);
        // a moderator without the stop right: the panel refuses and the game goes on
        stand.command(nowak, "mg stop lag serwera");
        until(() -> got(nowak, "actionbar: " + PL.get("panel_unavailable")), 40);
        assertTrue(playing(g.get(0)));
        // Without a reason, stop only asks for one and changes nothing.
        assertEquals(List.of(chat("mg_stop_reason")), stand.command(kowal, "mg stop"));
        // The extra spaces are collapsed, so the logged reason reads exactly "lag serwera".
        stand.command(kowal, "mg stop  lag   serwera ");
        until(() -> got(kowal, chat("mg_stopped")), 40);
        assertFalse(playing(g.get(0)));
        assertTrue(said(g.get(1), PL.get("mg_stopped")));
        // The last stop-all entry records who stopped (as a dashless UUID), the cleaned reason and
        // the number of games stopped.
        JsonArray log = stand.results.data().getAsJsonArray("stopAllLog");
        JsonObject last = log.get(log.size() - 1).getAsJsonObject();
        assertEquals(kowal.getUniqueId().toString().replace("-", ""), last.get("viewer").getAsString());
        assertEquals("lag serwera", last.get("reason").getAsString());
        assertEquals(1, last.get("games").getAsInt());
    }

    @Test
    void consoleStopVoidsARankedMatchAndIsLogged() {
        HostPlayer admin = admin("Gracz28");
        HostPlayer mazur = stand.join("Mazur"), wojcik = stand.join("Wojcik");
        stand.console("wdcz match e5f6a7b805");
        stand.command(admin, "mg start");
        until(() -> playing(mazur) && playing(wojcik), 200);
        // Console replies are plain text, with no "chat: " prefix.
        assertEquals(List.of(PL.get("mg_stopped")), stand.console("mg stop"));
        stand.run(5);
        JsonObject m = null;
        // Keeps the last ranked match entry, the one bound just above.
        for (JsonElement e : stand.results.data().getAsJsonArray("rankedMatches")) m = e.getAsJsonObject();
        assertEquals("void", m.get("status").getAsString());
        assertEquals(PL.get("mg_stopped"), m.get("voidReason").getAsString());
        JsonArray log = stand.results.data().getAsJsonArray("stopAllLog");
        JsonObject last = log.get(log.size() - 1).getAsJsonObject();
        // A console stop is logged without a viewer.
        assertFalse(last.has("viewer"));
        assertEquals(1, last.get("games").getAsInt());
        // A second stop finds nothing to stop.
        assertEquals(List.of(PL.get("mg_none")), stand.console("mg stop"));
    }

    @Test
    void onlyStopIsOpenToWdczMg() {
        HostPlayer plain = stand.join("Gracz29"), stopper = stand.join("Gracz30");
        // wdcz.mg alone is enough for stop but for no other subcommand.
        stopper.addAttachment(stand.plugin, "wdcz.mg", true);
        // Each refused line is a single chat message naming the admin permission.
        for (String line : List.of("mg status", "mg stop", "mg test duels Gracz29 Gracz30", "mg")) {
            List<String> out = stand.command(plain, line);
            assertEquals(1, out.size(), line);
            assertTrue(out.get(0).startsWith("chat: ") && out.get(0).contains("(wdcz.admin)"), out.toString());
        }
        // For the wdcz.mg holder, status is refused exactly as for the plain player.
        assertEquals(stand.command(plain, "mg status"), stand.command(stopper, "mg status"));
        assertEquals(List.of(chat("mg_none")), stand.command(stopper, "mg stop"));
        assertEquals(List.of(), stand.server.complete(plain, "mg "));
        // Completion offers only the subcommands the sender may use.
        assertEquals(List.of("stop"), stand.server.complete(stopper, "mg "));
    }

    @Test
    void disabledGamesRefuseEveryCommand() {
        HostPlayer admin = admin("Gracz31");
        // The config is changed at runtime, and the finally block turns it back on so later tests
        // are not refused.
        stand.plugin.getConfig().set("minigames.enabled", false);
        try {
            assertEquals(List.of(chat("mg_disabled")), stand.command(admin, "mg status"));
            // The disabled check answers before the arguments are read, so even a duel against
            // oneself gets only this message.
            assertEquals(List.of(chat("mg_disabled")), stand.command(admin, "mg test duels Gracz31 Gracz31"));
        } finally {
            stand.plugin.getConfig().set("minigames.enabled", true);
        }
    }

    @Test
    void perfReportsLoadAndGames() {
        HostPlayer admin = admin("Gracz32");
        List<String> out = stand.command(admin, "mg perf");
        assertTrue(out.size() >= 5, out.toString());
        assertTrue(out.stream().allMatch(l -> l.startsWith("chat: ")));
        // The console gets the same number of lines as an admin player.
        assertEquals(out.size(), stand.console("mg perf").size());
    }

    @Test
    void arenaTourVisitsWavesAndLeaves() {
        HostPlayer admin = admin("Gracz33");
        // The starting location is kept so that leaving can be checked to bring the admin back.
        var before = admin.getLocation();
        List<String> visit = stand.command(admin, "mg arena visit aurora");
        assertTrue(visit.get(0).startsWith("teleport: wdcz_arenas"), visit.toString());
        assertEquals(List.of(chat("mg_arena_wave")), stand.command(admin, "mg arena wave"));
        assertEquals(List.of(chat("mg_arena_roar")), stand.command(admin, "mg arena roar"));
        assertEquals(List.of(chat("mg_arena_left")), chats(stand.command(admin, "mg arena leave")));
        // Only the coordinates are compared, not the world.
        assertEquals(before.toVector(), admin.getLocation().toVector());
        assertEquals(List.of(chat("mg_arena_not_visiting")), stand.command(admin, "mg arena leave"));
        // a preview film puts the player on the camera, an unknown one shows the list of films
        stand.command(admin, "mg arena show szyb-intro");
        // The film has started once the admin's spectator target is set.
        until(() -> admin.getSpectatorTarget() != null, 100);
        // leaving during the film ends it for good: the camera lets go and its end moves no one back
        assertEquals(List.of(chat("mg_arena_left")), chats(stand.command(admin, "mg arena leave")));
        assertNotEquals(GameMode.SPECTATOR, admin.getGameMode());
        int from = admin.received().size();
        // Six hundred ticks let the film's own end pass; no teleport may follow it after the early
        // leave.
        stand.run(600);
        assertTrue(admin.received().subList(from, admin.received().size()).stream().noneMatch(s -> s.startsWith("teleport")),
                admin.received().toString());
        // An unknown film name gives the same list as naming no film.
        assertEquals(stand.command(admin, "mg arena show"), stand.command(admin, "mg arena show nope"));
        // The console cannot be teleported, so visit without a name gives a list of several lines
        // and no teleport.
        List<String> help = stand.console("mg arena visit");
        assertTrue(help.size() > 3 && help.stream().noneMatch(l -> l.startsWith("teleport")), help.toString());
    }

    @Test
    void tabCompletesSubcommandsModesArenasAndNicks() {
        HostPlayer admin = admin("Gracz34");
        // Subcommands are offered in this fixed order to an admin.
        assertEquals(List.of("start", "test", "solo", "stop", "status", "perf", "arena"), stand.server.complete(admin, "mg "));
        // After "@" the arenas offered are those of the sumo kit, in this order.
        assertEquals(List.of("duels:sumo@pierscien", "duels:sumo@kra", "duels:sumo@oltarz", "duels:sumo@kowadlo"),
                stand.server.complete(admin, "mg test duels:sumo@"));
        assertTrue(stand.server.complete(admin, "mg test bedwars@").containsAll(
                List.of("bedwars@orbita", "bedwars@korona", "bedwars@odlamki")));
        // Nicknames match without regard to case and complete to the player's exact name.
        assertEquals(List.of("Gracz34"), stand.server.complete(admin, "mg test duels gracz34"));
        // The prefix "b" keeps both matching modes, bridge listed before bedwars.
        assertEquals(List.of("bridge", "bedwars"), stand.server.complete(admin, "mg start b"));
        assertEquals(List.of("rdzen"), stand.server.complete(admin, "mg arena visit rd"));
        assertTrue(stand.server.complete(admin, "mg arena show sz").contains("szyb-intro"));
    }
}
