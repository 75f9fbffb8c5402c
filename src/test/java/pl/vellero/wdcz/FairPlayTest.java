/*
 * Tests player reports and anticheat flag intake inside live test duels, against one shared Stand
 * with short match settings. Each test joins its players, starts a duel through duel, drives
 * commands and inventory clicks, and then reads the reports and acCases arrays the results service
 * stored. After each test every match is stopped and every online player quits, so each test
 * starts from an empty server. The static helpers at the end match received lines and pick entries
 * out of the results data.
 */
package pl.vellero.wdcz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pl.vellero.wdcz.games.GameMessages;
import standin.host.HostPlayer;

/** C7 /zglos and C11 the wdcz-ac flag intake: FairPlay in a running test match. */
class FairPlayTest {

    static Stand stand;
    static final GameMessages M = new GameMessages("pl");

    @BeforeAll
    static void start() throws Exception {
        // One-second countdown, no intro, no kit preparation or protection time, and no duel
        // cinema or replay, so a duel turns live within the helper's wait.
        stand = new Stand("all", Map.of("minigames.countdown-seconds", 1, "minigames.intro", false,
                "minigames.kit-prep-seconds", 0, "minigames.protection-seconds", 0,
                "minigames.duels-cinema", false, "minigames.duels-replay", false));
    }

    @AfterAll
    static void stop() {
        stand.close();
    }

    @AfterEach
    void quitAll() {
        stand.console("mg stop");
        for (Player p : List.copyOf(stand.server.getOnlinePlayers())) stand.server.quit((HostPlayer) p);
        stand.run(2);
    }

    /** Starts a duel between the two as an operator does and ticks until it is live. */
    static void duel(HostPlayer a, HostPlayer b) {
        // The console reply is kept only for the failure message.
        List<String> said = stand.console("mg test duels " + a.getName() + " " + b.getName());
        // Polls up to 40 times, 10 ticks each, so at most 400 ticks, until the first player has
        // been shown a boss bar, which the helper takes as the sign that the match is live.
        for (int i = 0; i < 40 && !has(a.received(), "bossbar: shown"); i++) stand.run(10);
        assertTrue(has(a.received(), "bossbar: shown"), said + " " + a.received());
    }

    @Test
    void reportOfARivalReachesTheResultsService() {
        HostPlayer k = stand.join("Kowal"), z = stand.join("Zielinski"), wo = stand.join("Wojcik");
        duel(k, z);
        // A third player who is not in the match gets the no-match action bar.
        assertTrue(stand.command(wo, "zglos Kowal").contains("actionbar: " + M.get("ac_report_no_match")));

        List<String> menu = stand.command(k, "zglos");
        // The report menu is a 36-slot chest, and slot 0 holds the head of the only rival.
        assertTrue(menu.contains("inventory: " + M.get("rp_title") + " (CHEST, 36 slots)"), menu.toString());
        assertTrue(has(menu, "slot 0: PLAYER_HEAD \"Zielinski\""), menu.toString());
        // Clicking the reason at slot 13 before picking a target only prompts to pick a target
        // first.
        k.click(13, ClickType.LEFT, 0);
        stand.run(2);
        assertTrue(k.received().contains("actionbar: " + M.get("rp_pick_first")));
        // Picks the rival's head, then slot 13, the cheat reason.
        k.click(0, ClickType.LEFT, 0);
        k.click(13, ClickType.LEFT, 0); // cheat
        stand.run(5);
        assertTrue(k.received().contains("actionbar: " + M.get("ac_report_sent")), k.received().toString());
        assertTrue(k.received().contains("inventory: closed " + M.get("rp_title")));

        // last returns the newest entry, so this is the report just sent.
        JsonObject report = last("reports");
        assertEquals(List.of(bare(k), bare(z), "cheat", "duels"), List.of(report.get("reporterUuid").getAsString(),
                report.get("targetUuid").getAsString(), report.get("reason").getAsString(),
                report.getAsJsonObject("match").get("mode").getAsString()));
        // A cheat report also opens an anticheat case for the rival, with reason report and a
        // recording.
        JsonObject acCase = last("acCases");
        assertEquals(List.of(bare(z), "report", "duels"), List.of(acCase.get("suspect").getAsString(),
                acCase.get("reason").getAsString(), acCase.get("mode").getAsString()));
        assertFalse(acCase.get("recording").getAsString().isEmpty(), "the last minute goes with a cheat report");

        // the rival's own report without cheat goes to the team, without a recording
        int cases = stand.results.data().getAsJsonArray("acCases").size();
        // report works like zglos; slot 22 is the behaviour reason.
        stand.command(z, "report Kowal");
        z.click(22, ClickType.LEFT, 0); // behaviour
        stand.run(5);
        assertTrue(z.received().contains("actionbar: " + M.get("rp_sent_team")), z.received().toString());
        assertEquals("behaviour", last("reports").get("reason").getAsString());
        // The acCases count taken before this second report must not change.
        assertEquals(cases, stand.results.data().getAsJsonArray("acCases").size());
    }

    @Test
    void reportRefusals() {
        HostPlayer n = stand.join("Nowak"), m = stand.join("Mazur");
        // Before any duel the player is in no match.
        assertTrue(stand.command(n, "zglos").contains("actionbar: " + M.get("ac_report_no_match")));
        duel(n, m);
        // An extra argument gives the usage text.
        assertTrue(stand.command(n, "zglos Mazur teraz").contains("actionbar: " + M.get("ac_report_usage")));
        // A name that is not in the player's match is reported as unknown.
        assertTrue(stand.command(n, "zglos Kowal").contains("actionbar: " + M.get("ac_report_unknown", "Kowal")));
        assertTrue(stand.command(n, "zglos Mazur").contains("inventory: " + M.get("rp_title") + " (CHEST, 36 slots)"));
        // Slot 31 is the name reason, which goes to the team.
        n.click(31, ClickType.LEFT, 0); // name
        stand.run(5);
        assertTrue(n.received().contains("actionbar: " + M.get("rp_sent_team")), n.received().toString());
        // A second report of the same rival in the same match is refused.
        assertTrue(stand.command(n, "zglos Mazur").contains("actionbar: " + M.get("ac_report_twice")));
    }

    @Test
    void grimFlagsAreScoredAndACertainCaseAbortsTheMatch() throws Exception {
        HostPlayer w = stand.join("Wisniewska"), m = stand.join("Mazur"), k = stand.join("Kowal");
        duel(w, m);
        String id = m.getUniqueId().toString();
        // Each console line carries the UUID, 40, a second number, the check name and a detail
        // after a bar; the 40 is stored as the case ping.
        stand.console("wdcz-ac " + id + " 40 2 AimModulo360 | offset 1.5");
        stand.console("wdcz-ac " + id + " 40 5 Reach | reach 4.12");
        stand.console("wdcz-ac " + id + " 40 6 Reach | reach 3.91");
        // none of these counts: a player typing it, a broken flag, a player outside the match
        m.command("wdcz-ac " + id + " 40 7 Reach | reach 4.40");
        // Malformed lines (bad UUID, no check, garbled check name) get no console reply at all.
        for (String bad : List.of("not-a-uuid 40 7 Reach | reach 4.40", id + " 40 7", id + " 40 7 §§§ | reach 4.40"))
            assertEquals(List.of(), stand.console("wdcz-ac " + bad), bad);
        // Three well-formed flags for a player outside the match must not open a case.
        for (int i = 0; i < 3; i++) stand.console("wdcz-ac " + k.getUniqueId() + " 40 7 Reach | reach 4.40");
        stand.run(5);
        assertFalse(has(w.received(), M.get("ac_abort_chat")), "not certain yet");
        // After three valid flags for the suspect nobody has a case yet.
        assertEquals(0, cases(bare(m)).size() + cases(bare(k)).size());

        // The fourth valid flag, a third Reach, makes the case certain and aborts the match.
        stand.console("wdcz-ac " + id + " 40 8 Reach | reach 4.05");
        stand.run(5);
        // Both duel players get the abort title and the abort chat line.
        for (HostPlayer p : List.of(w, m)) {
            assertTrue(p.received().contains("title: " + M.get("ac_abort_title") + " / " + M.get("ac_abort_sub")), p.received().toString());
            assertTrue(has(p.received(), M.get("ac_abort_chat")), p.received().toString());
        }
        assertTrue(stand.console("mg status").contains(M.get("mg_none")), "the match is over");

        // Exactly one case, named after the Reach check: three Reach flags and one AimModulo360
        // flag, four in all.
        List<JsonObject> got = cases(bare(m));
        assertEquals(1, got.size());
        JsonObject c = got.get(0);
        assertEquals("grim:Reach", c.get("reason").getAsString());
        assertEquals(3, c.getAsJsonObject("counts").get("Reach").getAsInt());
        assertEquals(1, c.getAsJsonObject("counts").get("AimModulo360").getAsInt());
        assertEquals(4, c.getAsJsonArray("flags").size());
        // Points must land above 45 and at most 46.
        assertTrue(c.get("points").getAsDouble() > 45 && c.get("points").getAsDouble() <= 46, c.toString());
        assertEquals(40, c.get("ping").getAsInt());
        // every flag, the one that ended the match too, lies on a recorded frame
        JsonObject rec = JsonParser.parseString(new String(new GZIPInputStream(new ByteArrayInputStream(
                Base64.getDecoder().decode(c.get("recording").getAsString()))).readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        // The recording is Base64 of gzipped UTF-8 JSON holding an events array and a frames
        // count; flag events have k set to flag.
        List<JsonElement> flags = new ArrayList<>();
        rec.getAsJsonArray("events").forEach(e -> { if (e.getAsJsonObject().get("k").getAsString().equals("flag")) flags.add(e); });
        assertEquals(4, flags.size(), rec.toString());
        // Each flag's frame index t must fall below the frame count.
        for (JsonElement e : flags) assertTrue(e.getAsJsonObject().get("t").getAsInt() < rec.get("frames").getAsInt(), rec.toString());
        // The aborted match leaves the other player with no match to report in.
        assertTrue(stand.command(w, "zglos").contains("actionbar: " + M.get("ac_report_no_match")));
    }

    static boolean has(List<String> lines, String part) {
        // Holds the list's lock while streaming, so appends from other threads that take the same
        // lock cannot break the iteration.
        synchronized (lines) {
            return lines.stream().anyMatch(l -> l.contains(part));
        }
    }

    static String bare(HostPlayer p) {
        // Dashless UUID, the form the results data stores.
        return p.getUniqueId().toString().replace("-", "");
    }

    static JsonObject last(String list) {
        var a = stand.results.data().getAsJsonArray(list);
        // Newest entry; an empty array makes the index -1, and the get throws.
        return a.get(a.size() - 1).getAsJsonObject();
    }

    static List<JsonObject> cases(String suspect) {
        List<JsonObject> out = new ArrayList<>();
        var a = stand.results.data().getAsJsonArray("acCases");
        // A missing acCases array gives an empty list rather than an exception.
        if (a != null) for (JsonElement e : a) if (suspect.equals(e.getAsJsonObject().get("suspect").getAsString())) out.add(e.getAsJsonObject());
        return out;
    }
}
