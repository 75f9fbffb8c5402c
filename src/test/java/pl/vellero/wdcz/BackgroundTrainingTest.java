/*
 * Runs a server in the training role through the steps that, on a match server, lead to a match,
 * and checks that it takes none yet still reports its presence and slots to the results service
 * and leaves respawns alone. Both tests share one Stand built once before all tests and closed
 * after them, so they share its clock, results data and online list, and each test quits the
 * players it joined.
 */
package pl.vellero.wdcz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import org.bukkit.event.player.PlayerResourcePackStatusEvent.Status;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pl.vellero.wdcz.games.GameMessages;
import standin.host.HostPlayer;

/** The station branch of E6, E11, E12 and E16: a training server takes no matches but still reports itself. */
class BackgroundTrainingTest {

    static Stand stand;
    static final String SERVER = "mc-tr";
    static final GameMessages GM = new GameMessages("pl");

    @BeforeAll
    static void start() throws Exception {
        stand = new Stand("training", Map.of("auto.server-id", SERVER));
    }

    @AfterAll
    static void stop() {
        stand.close();
    }

    @Test
    void aStationTakesNoMatchesButReportsPresenceAndItsSlots() {
        // Brings the shared clock up to at least tick 25 and runs nothing if it is already past,
        // so the wait holds whichever test runs first.
        stand.run(Math.max(0, 25 - stand.server.currentTick()));
        HostPlayer k = stand.join("Kowal");
        HostPlayer n = stand.join("Nowak");
        k.pack(Status.SUCCESSFULLY_LOADED);
        n.pack(Status.SUCCESSFULLY_LOADED);
        // The same catch-up to tick 320: from tick 25 that gives 295 ticks with both players
        // holding a loaded pack before the checks.
        stand.run(Math.max(0, 320 - stand.server.currentTick()));

        assertNull(stand.plugin.games().gameOf(k.getUniqueId()), "no match taken on a station");
        // Every match of every tournament is checked, so a claim on any one of them fails the
        // test.
        for (JsonElement t : stand.results.data().getAsJsonArray("tournaments"))
            for (JsonElement m : t.getAsJsonObject().getAsJsonArray("matches"))
                assertFalse(m.getAsJsonObject().has("claimedBy"), m.toString());
        JsonObject reported = stand.results.reported(SERVER);
        // The online list holds UUIDs without dashes, so the player's UUID is searched for in that
        // form.
        assertTrue(reported.getAsJsonArray("online").toString().contains(k.getUniqueId().toString().replace("-", "")));
        assertFalse(reported.getAsJsonObject("load").has("active"), "no matchmaking poll: " + reported.getAsJsonObject("load"));
        assertEquals(40, reported.getAsJsonObject("metrics").get("capacity").getAsInt(), "training.slots");
        assertFalse(k.received().contains("title: " + GM.get("mg_waiting_title") + " / " + GM.get("mg_waiting_sub")),
                "no waiting title where a station is hosted");
        stand.server.quit(k);
        stand.server.quit(n);
    }

    @Test
    void aStationRespawnIsNotMovedToTheCell() {
        HostPlayer p = stand.join("Wojcik");
        p.tp("world", 0.5, 100, 0.5);
        p.setGameMode(org.bukkit.GameMode.SURVIVAL);
        p.damage(1000);
        assertTrue(p.received().stream().anyMatch(l -> l.startsWith("death: ")), p.received().toString());
        // The arrival cell is X 89700.5 in wdcz_arenas, as the events tests check, and the respawn
        // must land anywhere else.
        assertFalse(p.getLocation().getWorld().getName().equals("wdcz_arenas") && p.getLocation().getX() == 89700.5,
                "the station decides where its players respawn");
        stand.server.quit(p);
    }
}
