/*
 * Drives the plug-in's WdczApi service from one shared Stand. Each test binds a match with a
 * console command, then checks the returned future and the match data the results service now
 * holds. The binding and that data are shared, and no test order is fixed. So each test binds its
 * own match first and leaves nothing bound at the end. Reporting changes a match for good, which
 * is why each test uses a different one.
 */
package pl.vellero.wdcz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.host.HostServer;
import standin.host.HostServices;

class WdczApiTest {

    static Stand stand;
    static WdczApi api;

    @BeforeAll
    static void start() throws Exception {
        stand = new Stand("all", Map.of("auto.enabled", false));
        // The API is fetched through the host's services manager, the way another plug-in would
        // get it, so the calls go through the registered service.
        api = ((HostServices) stand.server.getServicesManager()).load(WdczApi.class);
    }

    @AfterAll
    static void stop() {
        stand.close();
    }

    @Test
    void boundMatchFollowsBinding() {
        stand.console("wdcz match d1c2");
        // The four-character prefix "d1c2" resolves to the full id "d1c2b3a404".
        assertEquals("d1c2b3a404", api.boundMatch().orElseThrow().match().id());
        stand.console("wdcz unbind");
        assertTrue(api.boundMatch().isEmpty());
    }

    @Test
    void reportResultReachesServiceAndUnbinds() throws Exception {
        stand.console("wdcz match a3f1");
        // For a 3:1 result the future completes with status done, the service stores score1 3 and
        // score2 1, and the binding is dropped.
        Models.ResultResponse r = get(api.reportResult(3, 1));
        assertEquals("done", r.status());
        assertFalse(r.unchanged());
        JsonObject m = match("a3f1c0de01");
        assertEquals(3, m.get("score1").getAsInt());
        assertEquals(1, m.get("score2").getAsInt());
        assertTrue(api.boundMatch().isEmpty());
    }

    @Test
    void reportStatsReachesServiceAndKeepsBinding() throws Exception {
        stand.console("wdcz match b7e2");
        String uuid = HostServer.offlineId("Wisniewska").toString();
        get(api.reportStats(List.of(new Models.PlayerStat(HostServer.offlineId("Wisniewska"), "Wisniewska", 1, 3, 1, 2))));
        // The offline id goes out with its dashes stripped. The PlayerStat's second and fourth
        // numbers arrive as kills 3 and assists 2, no damage field is sent, and the match stays
        // bound.
        JsonObject sent = match("b7e2d4f902").getAsJsonArray("stats").get(0).getAsJsonObject();
        assertEquals(uuid.replace("-", ""), sent.get("minecraftUuid").getAsString());
        assertEquals(3, sent.get("kills").getAsInt());
        assertEquals(2, sent.get("assists").getAsInt());
        assertFalse(sent.has("damage"));
        assertEquals("b7e2d4f902", api.boundMatch().orElseThrow().match().id());
        stand.console("wdcz unbind");
    }

    @Test
    void rankedMatchGoesToMatchmaking() throws Exception {
        stand.console("wdcz match e5f6");
        // Stats are not sent for matchmaking matches, but the call still succeeds.
        get(api.reportStats(List.of(new Models.PlayerStat(HostServer.offlineId("Mazur"), "Mazur", 1, 1, 0, 0))));
        assertFalse(match("e5f6a7b805").has("stats"));
        Models.ResultResponse r = get(api.reportResult(1, 0));
        assertEquals(2, r.ly().size());
        JsonObject m = match("e5f6a7b805");
        assertEquals("done", m.get("status").getAsString());
        // The winner is stored as a zero-based side, so the 1:0 result gives 0.
        assertEquals(0, m.getAsJsonObject("reported").get("winner").getAsInt());
        assertTrue(api.boundMatch().isEmpty());
    }

    @Test
    void nothingBoundFailsWithNotBound() {
        stand.console("wdcz unbind");
        // Both calls fail with NOT_BOUND, the empty stats list included.
        assertEquals("NOT_BOUND", failure(api.reportResult(1, 0)).code());
        assertEquals("NOT_BOUND", failure(api.reportStats(List.of())).code());
    }

    @Test
    void serviceDownFailsAndKeepsBinding() throws Exception {
        stand.console("wdcz match d1c2");
        // The port is kept so the service can return on the same address.
        int port = stand.results.port();
        stand.results.stop();
        try {
            ApiException e = failure(api.reportResult(2, 0));
            // With no reply from the service the failure carries no code and is marked retryable,
            // and the binding survives so the result can be sent again.
            assertNull(e.code());
            assertTrue(e.retryable());
            assertEquals("d1c2b3a404", api.boundMatch().orElseThrow().match().id());
        } finally {
            // Restarting in finally keeps the service up for later tests even when an assertion
            // above fails.
            stand.results.start(port);
        }
        assertEquals("ready", match("d1c2b3a404").get("status").getAsString());
        stand.console("wdcz unbind");
    }

    private static <T> T get(CompletableFuture<T> future) throws Exception {
        // The 30-second bound makes a future that never completes fail the test instead of hanging
        // it.
        return future.get(30, TimeUnit.SECONDS);
    }

    private static ApiException failure(CompletableFuture<?> future) {
        // A failed future throws ExecutionException from get, and its cause must be an
        // ApiException, which assertInstanceOf returns already cast.
        ExecutionException e = assertThrows(ExecutionException.class, () -> get(future));
        return assertInstanceOf(ApiException.class, e.getCause());
    }

    /** A match as the results stand-in holds it now. */
    static JsonObject match(String id) {
        JsonObject d = stand.results.data();
        List<JsonElement> all = new ArrayList<>();
        // Tournament matches and ranked matches are searched together by exact full id, and an
        // unknown id fails the test.
        d.getAsJsonArray("tournaments").forEach(t -> t.getAsJsonObject().getAsJsonArray("matches").forEach(all::add));
        d.getAsJsonArray("rankedMatches").forEach(all::add);
        for (JsonElement m : all) {
            if (id.equals(m.getAsJsonObject().get("id").getAsString())) return m.getAsJsonObject();
        }
        throw new AssertionError("no match " + id);
    }
}
