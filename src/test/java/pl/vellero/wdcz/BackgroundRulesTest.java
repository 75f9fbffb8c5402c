/*
 * Runs the plugin inside one shared Stand with its results service and checks three autopilot
 * rules: a failing API delays the claim until a later poll, a key that counts as missing stops
 * polling, claiming and reporting, and a match already claimed by another server is not started.
 * All tests share the Stand and the captured log, so each one advances the clock from wherever the
 * previous test left it. Tests that change config restore it in a finally block and reload, so
 * later tests see the normal settings.
 */
package pl.vellero.wdcz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.event.player.PlayerResourcePackStatusEvent.Status;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.host.HostPlayer;

/** Rules under E11, E12 and E16: the autopilot against a failing or taken service, and the no-key branch. */
class BackgroundRulesTest {

    /**
     * Shared by every test; built once in start and closed in stop.
     */
    static Stand stand;
    /**
     * Passed as auto.server-id, so claimedBy on the service can be compared with it.
     */
    static final String SERVER = "mc-rules";
    /**
     * Every plugin log message after start, in order; tests snapshot its size and read only the
     * later part.
     */
    static final List<String> log = Collections.synchronizedList(new ArrayList<>());

    @BeforeAll
    static void start() throws Exception {
        // The arena pool is switched off through its config key for this class.
        stand = new Stand("all", Map.of("auto.server-id", SERVER, "minigames.arena-pool", false));
        stand.plugin.getLogger().addHandler(new Handler() {
            @Override public void publish(LogRecord r) { log.add(r.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
    }

    @AfterAll
    static void stop() {
        stand.close();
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

    /**
     * Saves first, so values changed through set() are written out before the reload command reads
     * the config.
     */
    private static void reload() {
        stand.plugin.saveConfig();
        stand.console("wdcz reload");
    }

    /** Stops every match and lets the kick that follows a reported match happen. */
    private static void stopMatches() {
        stand.console("mg stop");
        stand.run(65);
    }

    /**
     * Skips players already offline, such as those kicked after a reported match, so nobody is
     * quit twice.
     */
    private static void quit(HostPlayer... players) {
        for (HostPlayer p : players) if (p.isOnline()) stand.server.quit(p);
    }

    // ---- rules: the API failing while a match is due, then coming back

    @Test
    void autoPilotRidesOutAnApiFailureAndTakesTheMatchLater() {
        // Brings the clock up to tick 25 before anyone joins; when already past it, the wait is
        // zero.
        stand.run(Math.max(0, 25 - stand.server.currentTick()));
        HostPlayer m = stand.join("Mazur");
        HostPlayer w = stand.join("Wojcik");
        String url = stand.plugin.getConfig().getString("api-url");
        try {
            // Points the API at an address where no service is expected, with one attempt, so the
            // failure shows at once.
            stand.plugin.getConfig().set("api-url", "http://127.0.0.1:1/api/v1");
            stand.plugin.getConfig().set("max-attempts", 1);
            reload();
            m.pack(Status.SUCCESSFULLY_LOADED);
            w.pack(Status.SUCCESSFULLY_LOADED);
            stand.run(60);
            // Sixty ticks after both packs loaded is enough for a claim in the other tests, so a
            // missing game here comes from the failing API.
            assertNull(stand.plugin.games().gameOf(m.getUniqueId()), "nothing to claim while the API is down");
        } finally {
            // Restored before the asserts that follow, so the next poll reaches the real service;
            // max-attempts is set to 4 rather than read back.
            stand.plugin.getConfig().set("api-url", url);
            stand.plugin.getConfig().set("max-attempts", 4);
            reload();
        }
        // Waits long enough for at least one more poll after the reload.
        stand.run(320);
        assertNotNull(stand.plugin.games().gameOf(m.getUniqueId()), "the next poll takes the match");
        JsonObject ranked = stand.results.data().getAsJsonArray("rankedMatches").get(0).getAsJsonObject();
        assertEquals("e5f6a7b805", stand.plugin.games().gameOf(m.getUniqueId()).reportTo().match().id());
        assertEquals(SERVER, ranked.get("claimedBy").getAsString());
        stopMatches();
        quit(m, w);
    }

    // ---- rules: without a key nothing is polled, claimed or reported

    @Test
    void withoutAKeyNothingIsReportedOrClaimed() {
        stand.run(Math.max(0, 25 - stand.server.currentTick()));
        HostPlayer w = stand.join("Wisniewska");
        HostPlayer z = stand.join("Zielinski");
        try {
            // A key value this test treats as no key at all.
            stand.plugin.getConfig().set("api-key", "wklej-tutaj-klucz-api");
            reload();
            stand.run(10);
            // Snapshot of everything the service holds from this server, compared for equality
            // after 620 ticks.
            JsonObject before = stand.results.reported(SERVER);
            int logged = log.size();
            w.pack(Status.SUCCESSFULLY_LOADED);
            z.pack(Status.SUCCESSFULLY_LOADED);
            stand.run(620);
            assertNull(stand.plugin.games().gameOf(w.getUniqueId()), "no claim");
            // Only lines logged after the snapshot are checked, so earlier autopilot activity does
            // not count.
            assertTrue(log.subList(logged, log.size()).stream().noneMatch(l -> l.startsWith("Tryb automatyczny")), "not even tried");
            assertEquals(before, stand.results.reported(SERVER), "no presence, heartbeat or metrics");
        } finally {
            // Players quit before the reload, so the restored key cannot claim a match for them.
            stand.plugin.getConfig().set("api-key", Stand.KEY);
            quit(w, z);
            reload();
        }
    }

    // ---- rules: a match another server claimed is left alone

    @Test
    void aMatchClaimedElsewhereIsNotStarted() throws Exception {
        // Claims the match on the service as another server before the players exist.
        stand.call("POST", "/matches/a3f1c0de01/claim", "{\"serverId\":\"mc-other\"}");
        stand.run(Math.max(0, 25 - stand.server.currentTick()));
        HostPlayer k = stand.join("Kowal");
        HostPlayer n = stand.join("Nowak");
        k.pack(Status.SUCCESSFULLY_LOADED);
        n.pack(Status.SUCCESSFULLY_LOADED);
        stand.run(100);
        assertNull(stand.plugin.games().gameOf(k.getUniqueId()));
        // The claim still belongs to the other server after 100 ticks, so it was neither taken
        // over nor renewed.
        assertEquals("mc-other", tournamentMatch("a3f1c0de01").get("claimedBy").getAsString());
        quit(k, n);
    }
}
