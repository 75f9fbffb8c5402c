/*
 * Checks the plug-in's behaviour around matches on one shared test server: anti-cheat reports that
 * abort a game, legacy combat in bridge-like modes, match chat and world damage rules, invited
 * spectators, arena prebuilding and saved kit layouts. A single Stand is started for the whole
 * class and closed after it, so plug-in state and results data build up from one test to the next.
 * Each test that joins players uses names no other test here uses, and it quits them at its end.
 * Small helpers advance the server in tick batches, look up a player's game and phase, and read
 * the results service's JSON data.
 */
package pl.vellero.wdcz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import io.papermc.paper.datacomponent.DataComponentTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.PlayerResourcePackStatusEvent.Status;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pl.vellero.wdcz.games.Game;
import pl.vellero.wdcz.games.GameMessages;
import standin.host.HostPlayer;
import standin.host.HostServer;

/** E20–E25: what the plug-in does around the matches (fair play, combat, world rules, spectators, arenas, kit layouts). */
class GameEventsTest {

    /**
     * Created in start and closed in stop, so every test runs against the same plug-in and the
     * same results store.
     */
    static Stand stand;
    static final String SERVER = "mc-gm";
    /**
     * Expected chat, title and action-bar text is built from Polish message keys rather than typed
     * out.
     */
    static final GameMessages GM = new GameMessages("pl");
    /**
     * Receives every message the plug-in logger publishes; the arena-pool test searches it for its
     * warm-up and pool lines.
     */
    static final List<String> log = Collections.synchronizedList(new ArrayList<>());

    @BeforeAll
    static void start() throws Exception {
        // The short kit-prep and countdown times and the disabled intro let a match reach LIVE
        // within the tick budgets passed to until; rangeClosed puts Gosc1 through Gosc20 on the
        // bypass list.
        stand = new Stand("all", Map.of(
                "auto.server-id", SERVER,
                "minigames.kit-prep-seconds", 3,
                "minigames.countdown-seconds", 1,
                "minigames.intro", false,
                "gate.bypass", java.util.stream.IntStream.rangeClosed(1, 20).mapToObj(i -> "Gosc" + i).toList()));
        // The handler is attached only after the Stand is built, so anything logged during
        // construction is not captured here.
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
     * Offline-mode UUID with its dashes removed, the form the results data uses as player keys in
     * these assertions.
     */
    private static String uuid(String name) {
        return HostServer.offlineId(name).toString().replace("-", "");
    }

    /** Runs ticks until the condition holds (at most {@code max}). */
    private static void until(int max, BooleanSupplier done) {
        // Runs five ticks before each check, so the condition may have held for up to four ticks
        // already; the final assert turns a timeout into a failure with the tick budget.
        for (int i = 0; i < max && !done.getAsBoolean(); i += 5) stand.run(5);
        assertTrue(done.getAsBoolean(), "not within " + max + " ticks");
    }

    private static Game gameOf(HostPlayer p) {
        return stand.plugin.games().gameOf(p.getUniqueId());
    }

    private static boolean live(HostPlayer p) {
        Game g = gameOf(p);
        // The phase is compared through its string form, and a null phase becomes "null", so only
        // a phase printing as LIVE passes.
        return g != null && "LIVE".equals(String.valueOf((Object) g.phase()));
    }

    private static void quit(String... names) {
        // Names that are no longer online are skipped, so a player who has already quit can be
        // passed safely.
        for (String n : names) if (stand.server.player(n) != null) stand.server.quit(stand.server.player(n));
    }

    /** The kit under which the service holds this player's layout, or null. */
    private static String savedKit(String name) {
        // Returns the first kit whose layout object has this player's key, walking every kit in
        // kitLayouts.
        for (var e : stand.results.data().getAsJsonObject("kitLayouts").entrySet())
            if (e.getValue().getAsJsonObject().has(uuid(name))) return e.getKey();
        return null;
    }

    // ---- E20

    @Test
    void certainCheatAbortsTheMatchAndFilesACase() {
        HostPlayer a = stand.join("Gosc1");
        HostPlayer b = stand.join("Gosc2");
        assertTrue(a.received().contains("chat: " + GM.get("ac_join")), "the fair-play notice on joining");
        stand.console("mg test duels Gosc1 Gosc2");
        // The report must arrive during the live phase; reports sent outside a match abort
        // nothing, as the last fair-play test shows.
        until(600, () -> live(a));
        // Three reports for the same check, numbered 1 to 3; the fair-play rules test sends these
        // same lines with 300 in place of 40 and expects no abort.
        for (int i = 0; i < 3; i++) stand.console("wdcz-ac " + a.getUniqueId() + " 40 " + (i + 1) + " Reach | 4.1 blocks");
        // No ticks run between the third report and this check, so the abort takes effect within
        // the command itself.
        assertNull(gameOf(a), "the match is aborted");
        assertTrue(b.received().contains("title: " + GM.get("ac_abort_title") + " / " + GM.get("ac_abort_sub")), b.received().toString());
        assertTrue(b.received().stream().anyMatch(l -> l.contains(GM.get("ac_abort_chat"))));
        // The case is read only after five more ticks have run.
        stand.run(5);
        JsonObject acCase = stand.results.data().getAsJsonArray("acCases").get(0).getAsJsonObject();
        assertEquals(uuid("Gosc1"), acCase.get("suspect").getAsString());
        // The reason holds the check name from before " | " with the prefix asserted here, not the
        // detail text.
        assertEquals("grim:Reach", acCase.get("reason").getAsString());
        assertFalse(acCase.get("recording").getAsString().isEmpty(), "with the recording");
        JsonObject stats = stand.results.data().getAsJsonObject("acStats");
        assertTrue(stats.getAsJsonArray("players").toString().contains(uuid("Gosc1")), stats.toString());
        quit("Gosc1", "Gosc2");
    }

    // ---- E21

    @Test
    void legacyCombatHoldsOnlyInBridgeLikeGames() {
        // A modifier under this key on attack speed marks legacy combat; its presence means there
        // is no attack cooldown.
        NamespacedKey speed = new NamespacedKey("wdcz", "combat_18");
        HostPlayer a = stand.join("Gosc3");
        stand.join("Gosc4");
        HostPlayer d = stand.join("Gosc5");
        stand.join("Gosc6");
        stand.console("mg test bridge Gosc3 Gosc4");
        stand.console("mg test duels Gosc5 Gosc6");
        // Both matches run at the same time, so the difference below comes from the mode and not
        // from server state.
        until(800, () -> live(a) && live(d));
        // Fifteen extra ticks after LIVE give the kit and modifier time to be applied before they
        // are checked.
        stand.run(15);
        assertNotNull(a.getAttribute(Attribute.ATTACK_SPEED).getModifier(speed), "no attack cooldown in The Bridge");
        ItemStack sword = null;
        // Keeps the last sword found in content order.
        for (ItemStack it : a.getInventory().getContents())
            if (it != null && it.getType().name().endsWith("_SWORD")) sword = it;
        assertNotNull(sword);
        assertTrue(sword.hasData(DataComponentTypes.BLOCKS_ATTACKS), "swords block");
        assertNull(d.getAttribute(Attribute.ATTACK_SPEED).getModifier(speed), "Duels keeps modern combat");

        // One stop ends both matches; the modifier must be removed again within 15 ticks.
        stand.console("mg stop");
        stand.run(15);
        assertNull(a.getAttribute(Attribute.ATTACK_SPEED).getModifier(speed), "back to normal after the match");
        quit("Gosc3", "Gosc4", "Gosc5", "Gosc6");
    }

    // ---- E22

    @Test
    void matchChatStaysInsideAndTheGamesWorldIsSafe() {
        HostPlayer a = stand.join("Gosc7");
        HostPlayer b = stand.join("Gosc8");
        HostPlayer out = stand.join("Gosc9");
        out.damage(6);
        // Health stays at the full 20 after 6 damage because a player outside any match takes no
        // damage in the games world.
        assertEquals(20.0, out.getHealth(), "no damage outside a match in the games world");
        stand.console("mg test duels Gosc7 Gosc8");
        // Waits for survival mode rather than LIVE, so chat isolation is checked before the first
        // round begins.
        until(400, () -> gameOf(a) != null && a.getGameMode() == GameMode.SURVIVAL);
        // These sizes mark where new lines begin, so the checks below ignore everything received
        // earlier.
        int fromOut = out.received().size(), fromA = a.received().size();
        a.chat("tylko dla meczu");
        out.chat("tylko dla poczekalni");
        assertTrue(b.received().stream().anyMatch(l -> l.contains("tylko dla meczu")));
        assertTrue(out.received().subList(fromOut, out.received().size()).stream().noneMatch(l -> l.contains("tylko dla meczu")));
        assertTrue(a.received().subList(fromA, a.received().size()).stream().noneMatch(l -> l.contains("tylko dla poczekalni")));

        stand.server.quit(b);
        // A quit before the first round aborts the match; compare the rejoin test, where a quit
        // during the live phase keeps it.
        assertNull(gameOf(a), "a quit before the first round ends the match");
        assertTrue(a.received().stream().anyMatch(l -> l.contains(GM.get("mg_quit_abort", "Gosc8"))), a.received().toString());
        quit("Gosc7", "Gosc9");
    }

    // ---- E23

    @Test
    void invitedSpectatorsWatchAPrivateMatchAndLeaveAfterIt() throws Exception {
        // Books a private duel through the service's HTTP API: the host against one opponent plus
        // one invited spectator, all given as dashless offline UUIDs before any of them has
        // joined.
        JsonObject priv = stand.call("POST", "/mm/private", "{\"host\":\"" + uuid("Zielinski") + "\",\"mode\":\"duels\","
                + "\"teams\":[[\"" + uuid("Zielinski") + "\"],[\"" + uuid("Wojcik") + "\"]],\"spectators\":[\"" + uuid("Kowal") + "\"]}");
        assertTrue(priv.get("ok").getAsBoolean(), priv.toString());
        // Advances to at least server tick 25; Math.max keeps the count at zero when the server is
        // already past it.
        stand.run(Math.max(0, 25 - stand.server.currentTick()));
        List<HostPlayer> all = new ArrayList<>();
        for (String n : List.of("Zielinski", "Wojcik", "Kowal")) all.add(stand.join(n));
        // Every joiner reports the resource pack as loaded before the match and the spectator are
        // waited for.
        all.forEach(p -> p.pack(Status.SUCCESSFULLY_LOADED));
        HostPlayer z = all.get(0), k = all.get(2);
        until(600, () -> gameOf(z) != null && stand.plugin.games().watched(k.getUniqueId()) != null);
        // The game reports to the match the service created, matched by its returned id.
        assertEquals(priv.get("matchId").getAsString(), gameOf(z).reportTo().match().id());
        until(200, () -> k.getGameMode() == GameMode.SPECTATOR);
        assertTrue(k.received().contains("actionbar: " + GM.get("priv_watching")), k.received().toString());

        stand.console("mg stop");
        // Seventy ticks give the server time to send the spectator off after the stop.
        stand.run(70);
        assertFalse(k.isOnline(), "no station here, so the spectator is sent off");
        assertTrue(k.received().contains("kick: " + GM.get("mg_mm_kick")), k.received().toString());
        quit("Zielinski", "Wojcik", "Kowal");
    }

    // ---- E24

    @Test
    void arenaPoolIsPrebuiltAndAStartIsRehearsed() {
        // Waits up to 3000 ticks for the start-rehearsal line, which must be logged after the
        // handler was attached.
        until(3000, () -> log.stream().anyMatch(l -> l.startsWith("Rozgrzewka startu meczu")));
        // Each of the four map prefixes must appear in at least one arena-pool line after the dash
        // separator.
        for (String map : List.of("bedwars-", "bridge-", "flagwars-", "duels-"))
            assertTrue(log.stream().anyMatch(l -> l.startsWith("Pula aren: stanowisko") && l.contains(" – " + map)), map + " " + log);
    }

    // ---- E25

    @Test
    void kitLayoutIsSavedToTheAccountAndComesBackOnAnotherServer() throws Exception {
        HostPlayer a = stand.join("Gosc10");
        stand.join("Gosc11");
        stand.console("mg test duels Gosc10 Gosc11");
        // Waits until both slot 0 and slot 8 hold items, so the swap below moves two real items.
        until(600, () -> gameOf(a) != null && a.getInventory().getItem(0) != null && a.getInventory().getItem(8) != null);
        Material first = a.getInventory().getItem(0).getType(), ninth = a.getInventory().getItem(8).getType();
        // Raw slot 36 is the first hotbar slot in the player's inventory view, and number key 8
        // targets the ninth.
        a.click(36, ClickType.NUMBER_KEY, 8); // hotbar 1 <-> hotbar 9
        // The layout reaches the results data only after some ticks, so it is polled for.
        until(600, () -> savedKit("Gosc10") != null);
        String kit = savedKit("Gosc10");
        JsonObject saved = stand.results.data().getAsJsonObject("kitLayouts").getAsJsonObject(kit).getAsJsonObject(uuid("Gosc10"));
        // Each key is a slot of the default kit and its value the slot that item now goes to: 0→8
        // and 8→0 after the swap.
        assertEquals(8, saved.get("0").getAsInt(), saved.toString());
        assertEquals(0, saved.get("8").getAsInt());
        stand.console("mg stop");
        quit("Gosc10", "Gosc11");

        // the same layout stored on another player's account is applied here on joining
        stand.call("PUT", "/mm/kit-layouts/" + uuid("Gosc12"), "{\"kit\":\"" + kit + "\",\"layout\":" + saved + "}");
        HostPlayer c = stand.join("Gosc12");
        stand.join("Gosc13");
        stand.console("mg test duels Gosc12 Gosc13");
        until(600, () -> gameOf(c) != null && c.getInventory().getItem(0) != null && c.getInventory().getItem(8) != null);
        // Applying {"0":8,"8":0} moves the default first item to slot 8 and the default ninth item
        // to slot 0.
        assertEquals(ninth, c.getInventory().getItem(0).getType());
        assertEquals(first, c.getInventory().getItem(8).getType());
        stand.console("mg stop");
        quit("Gosc12", "Gosc13");
    }

    // ---- rules: what fair play does not count

    @Test
    void laggyFlagsFlagsOutsideAMatchAndPlayerTypedFlagsAbortNothing() {
        HostPlayer a = stand.join("Gosc17");
        HostPlayer b = stand.join("Gosc18");
        HostPlayer outside = stand.join("Gosc19");
        stand.console("mg test duels Gosc17 Gosc18");
        until(600, () -> live(a));
        // Same reports as the abort test, but with 300 in place of 40.
        for (int i = 0; i < 3; i++) stand.console("wdcz-ac " + a.getUniqueId() + " 300 " + (i + 1) + " Reach | 4.1 blocks");
        // This player is in no match, so reports about him have no match to abort.
        for (int i = 0; i < 3; i++) stand.console("wdcz-ac " + outside.getUniqueId() + " 40 " + (i + 1) + " Reach | 4.1 blocks");
        stand.server.setOp(b.getUniqueId(), true);
        // An op typing the command as a player is not treated like the console reports.
        for (int i = 0; i < 3; i++) stand.command(b, "/wdcz-ac " + a.getUniqueId() + " 40 " + (i + 1) + " Reach | 4.1 blocks");
        stand.server.setOp(b.getUniqueId(), false);
        assertNotNull(gameOf(a), "the match goes on");
        // String.valueOf turns a missing acCases entry into "null", so the check also passes when
        // no case exists.
        String cases = String.valueOf(stand.results.data().get("acCases"));
        // Only these two players are checked, since the abort test has already filed a case for
        // another player.
        assertFalse(cases.contains(uuid("Gosc17")) || cases.contains(uuid("Gosc19")), cases);
        stand.console("mg stop");
        quit("Gosc17", "Gosc18", "Gosc19");
    }

    // ---- rules: a player who drops out of a live match may come back

    @Test
    void aQuitInALiveMatchHoldsItForTheRejoin() {
        HostPlayer a = stand.join("Gosc15");
        HostPlayer b = stand.join("Gosc16");
        stand.console("mg test duels Gosc15 Gosc16");
        until(600, () -> live(a));
        Game game = gameOf(a);
        stand.server.quit(b);
        stand.run(20);
        // The same Game instance after 20 ticks shows the match was held rather than rebuilt.
        assertEquals(game, gameOf(a), "held, not aborted");
        // Rejoining by name gives a new player object, which must be placed back into the held
        // game.
        HostPlayer back = stand.join("Gosc16");
        stand.run(20);
        assertEquals(game, gameOf(back));
        // startsWith is used because the title line goes on with its subtitle.
        assertTrue(a.received().stream().anyMatch(l -> l.startsWith("title: " + GM.get("mg_back_title", "Gosc16"))), a.received().toString());
        stand.console("mg stop");
        quit("Gosc15", "Gosc16");
    }
}
