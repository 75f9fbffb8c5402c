/*
 * Exercises what the plugin does at load time, at the login gate, on join and on players' own
 * events, against one shared Stand in the all role. Its config turns off automatic matchmaking and
 * the arena pool, lets sixteen guest names through the gate and exempts one of them from
 * anticheat. Setup also builds throwaway servers for the load-time Grim install and the startup
 * deop, and keeps their outcomes in static fields for the tests to assert. Tests that change
 * config set it back in finally blocks. Waits use Math.max(0, target - tick) because test order,
 * and so the shared clock, is not fixed.
 */
package pl.vellero.wdcz;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.destroystokyo.paper.event.player.PlayerAdvancementCriterionGrantEvent;
import com.destroystokyo.paper.event.server.PaperServerListPingEvent;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.WorldCreator;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent.Status;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pl.vellero.wdcz.games.GameMessages;
import standin.host.HostPlayer;
import standin.host.HostServer;
import standin.host.HostText;
import standin.results.ResultsStandin;

/** E1–E10, E14, E15, E19, E29: what happens at load, at the door, on join and on the players' own events. */
class EventsTest {

    /**
     * Shared server, plugin and results service for every test; built once in start and closed in
     * stop.
     */
    static Stand stand;
    /**
     * Plugins directory of the load-only server that had a Grim jar; the Grim install test reads
     * the files written there.
     */
    static File grimPlugins;
    /**
     * Plugins directory of the load-only server without a Grim jar, where nothing may be written.
     */
    static File bareServer;
    /**
     * Whether the player listed in staff-ops.yml was still an operator after a fresh enable; the
     * staff rights test expects false.
     */
    static boolean leftoverOp;
    /**
     * Messages of the plugin logger gathered by the handler added in start, in a synchronized list
     * because a logger may publish from more than one thread.
     */
    static final List<String> log = Collections.synchronizedList(new ArrayList<>());
    /**
     * Polish plugin and game messages, used to build the exact texts players are expected to
     * receive.
     */
    static final Messages PL = Messages.of(Locale.of("pl", "PL"));
    static final GameMessages GM = new GameMessages("pl");

    @BeforeAll
    static void start() throws Exception {
        // E1 happens at load: one server with a Grim jar beside the plug-in, one without.
        grimPlugins = loadOnly(true);
        bareServer = loadOnly(false);
        // Each throwaway server is shut down inside its helper before the shared Stand is built,
        // so none of them shares its clock or players.
        leftoverOp = leftoverStillOp();
        // gate.bypass lists Gosc1 to Gosc16, so the guest players in these tests are let through
        // the gate, while anticheat.exempt names only Gosc10, for the Grim exemption test.
        stand = new Stand("all", Map.of(
                "auto.server-id", "mc-ev",
                "auto.enabled", false,
                "minigames.arena-pool", false,
                "gate.bypass", java.util.stream.IntStream.rangeClosed(1, 16).mapToObj(i -> "Gosc" + i).toList(),
                "anticheat.exempt", List.of("Gosc10")));
        // Captures every log message of the plugin so the pack status test can look for the line
        // logged on a pack reply.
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

    /** A plugins directory where WDCZ was only loaded (onLoad), with or without a GrimAC jar and an old Grim database. */
    private static File loadOnly(boolean grim) throws Exception {
        File dir = Files.createTempDirectory("wdcz-load").toFile();
        File plugins = new File(dir, "plugins");
        // Both variants get the GrimAC folder and an old violations.sqlite; only the jar written
        // below differs, so the two outcomes can be told apart by the jar alone.
        new File(plugins, "GrimAC").mkdirs();
        Files.writeString(new File(plugins, "GrimAC/violations.sqlite").toPath(), "old");
        if (grim) Files.writeString(new File(plugins, "grimac-2.3.70.jar").toPath(), "jar");
        HostServer server = new HostServer(dir);
        server.printing(false);
        // Only load is called, never enable, so anything found afterwards was done in the plugin's
        // onLoad; the data folder is plugins/WDCZ.
        server.load(WdczPlugin.class, new File(plugins, "WDCZ"));
        server.shutdown();
        return plugins;
    }

    /** E3 at start: an operator the last run left in staff-ops.yml (a crash) is deopped. */
    private static boolean leftoverStillOp() throws Exception {
        File dir = Files.createTempDirectory("wdcz-ops").toFile();
        File data = new File(dir, "plugins/WDCZ");
        data.mkdirs();
        // Offline-mode UUID of the name, the same one the server gives a player joining under it.
        java.util.UUID id = HostServer.offlineId("Nowak");
        Files.writeString(new File(data, "staff-ops.yml").toPath(), "ops:\n- " + id + "\n");
        HostServer server = new HostServer(dir);
        server.printing(false);
        // The player is made an operator before the plugin loads, so only the plugin's start can
        // take the op away.
        server.setOp(id, true);
        server.load(WdczPlugin.class, data);
        // Unlike loadOnly this server is enabled, since the deop is expected at start and not
        // during load.
        server.enable();
        // Read before shutdown so the value reflects the server as it runs after enable.
        boolean op = server.isOp(id);
        server.shutdown();
        return op;
    }

    private static AsyncPlayerPreLoginEvent preLogin(String name) {
        // AsyncPlayerPreLoginEvent is an asynchronous event, so it is fired on a pool thread
        // through supplyAsync and joined; the join waits for the gate's answer, and the event
        // comes back with its login result set.
        return CompletableFuture.supplyAsync(() -> stand.server.callEvent(
                new AsyncPlayerPreLoginEvent(name, InetAddress.getLoopbackAddress(), HostServer.offlineId(name)))).join();
    }

    private static String kickText(AsyncPlayerPreLoginEvent e) {
        // Flattens the kick component to plain text, or returns null when the event carries no
        // kick message.
        return e.kickMessage() == null ? null : HostText.plain(e.kickMessage());
    }

    /** The outside staff panel acting on the results service (as the web panel does). */
    private static JsonObject panel(String viewer, String body) throws Exception {
        // Posts to the results service's staff/action endpoint with the shared bearer key; the
        // viewer is the dashless UUID of the named account, and body is the rest of the JSON
        // object, spliced in as raw text.
        HttpRequest req = HttpRequest.newBuilder(URI.create(stand.results.url() + "/staff/action"))
                .header("Authorization", "Bearer " + Stand.KEY).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"viewer\":\"" + uuid(viewer) + "\"," + body + "}")).build();
        // A fresh HttpClient per call; the reply body is parsed as a JSON object, and a reply that
        // is not one makes the parse throw.
        String out = HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString()).body();
        return com.google.gson.JsonParser.parseString(out).getAsJsonObject();
    }

    private static String uuid(String name) {
        // Dashless form of the offline UUID, the form the results data and the link code use.
        return HostServer.offlineId(name).toString().replace("-", "");
    }

    private static JsonObject account(String name) {
        // Linear scan of the players array: an entry whose name is JSON null compares as null and
        // never matches, and an unknown name throws IllegalArgumentException instead of returning
        // null.
        for (var e : stand.results.data().getAsJsonArray("players"))
            if (name.equals(e.getAsJsonObject().get("name").isJsonNull() ? null : e.getAsJsonObject().get("name").getAsString()))
                return e.getAsJsonObject();
        throw new IllegalArgumentException(name);
    }

    private static List<String> since(HostPlayer p, int from) {
        // Copies the lines received from index from onward under the list's own lock, so appends
        // from other threads that take the same lock cannot shift the view mid-copy; from must not
        // exceed the current size, or subList throws.
        synchronized (p.received()) {
            return List.copyOf(p.received().subList(from, p.received().size()));
        }
    }

    private static void reload() {
        // Saves the values the test just set before the reload command runs, so the reload works
        // from them.
        stand.plugin.saveConfig();
        stand.console("wdcz reload");
    }

    // ---- E1

    @Test
    void grimConfigIsInstalledOnlyBesideAGrimJar() throws Exception {
        // Both Grim files must match the plugin's bundled /grim copies byte for byte.
        for (String name : List.of("config.yml", "punishments.yml")) {
            try (InputStream in = WdczPlugin.class.getResourceAsStream("/grim/" + name)) {
                assertArrayEquals(in.readAllBytes(), Files.readAllBytes(new File(grimPlugins, "GrimAC/" + name).toPath()), name);
            }
        }
        // On the Grim server the old database made in loadOnly must be gone, while the bare server
        // below keeps it.
        assertFalse(new File(grimPlugins, "GrimAC/violations.sqlite").exists(), "Grim's old detections are deleted");
        assertFalse(new File(bareServer, "GrimAC/config.yml").exists(), "no Grim jar, nothing written");
        assertTrue(new File(bareServer, "GrimAC/violations.sqlite").exists());
    }

    // ---- E2

    @Test
    void gateRefusesUnlinkedWithTheLinkCodeAndBannedWithTheReason() {
        // Neither this name nor the banned one below is on gate.bypass, so both go through the
        // real admission check.
        AsyncPlayerPreLoginEvent lis = preLogin("Lis");
        assertEquals(AsyncPlayerPreLoginEvent.Result.KICK_WHITELIST, lis.getLoginResult());
        // The link code is MC- plus the first four hex digits of the dashless UUID, upper-cased: a
        // UUID starting a1b2 gives MC-A1B2.
        String code = "MC-" + uuid("Lis").substring(0, 4).toUpperCase(Locale.ROOT);
        // The link address is the site value from the results data followed by /link.
        String site = stand.results.data().get("site").getAsString();
        // Compared with the whole expected kick text, so a changed code or address fails here.
        assertEquals(Messages.both("gate_not_linked", site + "/link", code), kickText(lis));
        // join returns null when the player is refused, so a refused pre-login also keeps the
        // player out.
        assertNull(stand.server.join("Lis"));

        AsyncPlayerPreLoginEvent dudek = preLogin("Dudek");
        assertEquals(AsyncPlayerPreLoginEvent.Result.KICK_WHITELIST, dudek.getLoginResult());
        // The expected ban reason comes from the account record in the results data, not a fixed
        // string.
        String reason = account("Dudek").getAsJsonObject("banned").get("reason").getAsString();
        assertEquals(Messages.both("gate_banned", reason), kickText(dudek));
        assertNull(stand.server.join("Dudek"));
    }

    // ---- E3

    @Test
    void staffHoldAdminRightsOnlyWhileOnline() {
        HostPlayer nowak = stand.join("Nowak");
        HostPlayer zielinski = stand.join("Zielinski");
        // wdcz.admin follows the staff flag in the admission reply, not operator status, which the
        // lines below rule out.
        assertTrue(nowak.hasPermission("wdcz.admin"), "staff per the admission reply");
        assertFalse(zielinski.hasPermission("wdcz.admin"));
        assertFalse(nowak.isOp(), "the stand-in does not verify accounts, so no operator");
        // Asserted here from the value computed once in start.
        assertFalse(leftoverOp, "an operator left from a crashed run is deopped at start");
        stand.server.quit(nowak);
        // The permission must be gone from the same player object right after quit.
        assertFalse(nowak.hasPermission("wdcz.admin"), "rights taken back on quit");
        stand.server.quit(zielinski);
    }

    // ---- E4

    @Test
    void aFullServerStillLetsAnAdmittedObserverIn() {
        List<HostPlayer> fillers = new ArrayList<>();
        // The gate is off while filling, so filler names that are not on bypass get in; the
        // finally restores auto even if a join throws.
        stand.plugin.getConfig().set("gate.mode", "off");
        try {
            // Joins fillers until the online count equals the server's maximum; the index only
            // serves to name them.
            for (int i = 0; stand.server.getOnlinePlayers().size() < stand.server.getMaxPlayers(); i++)
                fillers.add(stand.server.join("Widz" + i));
        } finally {
            stand.plugin.getConfig().set("gate.mode", "auto");
        }
        // With the server full, a player not admitted as an observer is refused.
        assertNull(stand.server.join("Wojcik"), "a regular player meets the full server");
        HostPlayer kaminski = stand.server.join("Kaminski");
        assertNotNull(kaminski, "the observer is let in");
        // The admitted observer arrives in spectator mode and is hidden from the other players.
        assertEquals(GameMode.SPECTATOR, kaminski.getGameMode());
        assertFalse(fillers.get(0).canSee(kaminski));
        // once the observer leaves, nobody keeps hiding them from a return as a plain player
        stand.server.quit(kaminski);
        // After quit the filler can see the observer again, so a later ordinary join would not
        // stay hidden.
        assertTrue(fillers.get(0).canSee(kaminski));
        // Quits every filler so later tests start with free slots.
        fillers.forEach(stand.server::quit);
    }

    // ---- E5

    @Test
    void joinAndQuitAreNotAnnounced() {
        HostPlayer watcher = stand.join("Gosc1");
        // Index of the watcher's next line, so only output after the second player's join is
        // checked.
        int from = watcher.received().size();
        HostPlayer other = stand.join("Gosc2");
        stand.server.quit(other);
        // Two ticks let any announcement scheduled for later reach the watcher before the check.
        stand.run(2);
        assertTrue(since(watcher, from).stream().noneMatch(l -> l.contains("Gosc2")), since(watcher, from).toString());
        stand.server.quit(watcher);
    }

    // ---- E6

    @Test
    void arrivalHoldsNewcomersInTheCellAndRespawnsThemThere() {
        HostPlayer p = stand.join("Gosc3");
        Location at = p.getLocation();
        // The cell is a fixed point in wdcz_arenas: X 89700.5, Y 180, Z 0.5.
        assertEquals("wdcz_arenas", at.getWorld().getName());
        assertEquals(89700.5, at.getX());
        assertEquals(180.0, at.getY());
        assertEquals(0.5, at.getZ());
        assertEquals(GameMode.ADVENTURE, p.getGameMode());
        // The waiting title is matched as one line, with title and subtitle joined by a slash.
        assertTrue(p.received().contains("title: " + GM.get("mg_waiting_title") + " / " + GM.get("mg_waiting_sub")), p.received().toString());

        // Moves the player out of the cell first, so the respawn check cannot pass just by staying
        // put.
        p.tp("world", 0.5, 100, 0.5);
        // 1000 damage kills the player; the location read right after must already be the cell.
        p.damage(1000);
        assertEquals("wdcz_arenas", p.getLocation().getWorld().getName(), "respawn in the cell");
        assertEquals(89700.5, p.getLocation().getX());
        stand.server.quit(p);
    }

    // ---- E7

    @Test
    void packIsSentResentAndARefusalKicks() throws Exception {
        // The same catch-up to tick 25 as elsewhere, done before any player joins.
        stand.run(Math.max(0, 25 - stand.server.currentTick()));
        JsonObject pack = stand.results.data().getAsJsonObject("resourcePack");
        // Expected pack line: url, sha1, the word required and the quoted prompt, taken from the
        // resourcePack entry of the results data.
        String sent = "resourcepack: " + pack.get("url").getAsString() + " " + pack.get("sha1").getAsString() + " required \""
                + PL.get("pack_prompt") + "\"";

        HostPlayer refuses = stand.join("Gosc4");
        HostPlayer loads = stand.join("Gosc5");
        // Exactly one send at join; counting identical lines tells a resend apart from the first
        // send.
        assertEquals(1, loads.received().stream().filter(sent::equals).count(), loads.received().toString());
        // 205 ticks is a little over 200, ten seconds at 20 ticks a second, with no reply from the
        // player.
        stand.run(205);
        assertEquals(2, loads.received().stream().filter(sent::equals).count(), "sent again after 10 s without a reply");

        // A declined required pack kicks with the pack_declined text and the player goes offline.
        refuses.pack(Status.DECLINED);
        assertTrue(refuses.received().contains("kick: " + PL.get("pack_declined")));
        assertFalse(refuses.isOnline());
        loads.pack(Status.SUCCESSFULLY_LOADED);
        assertTrue(loads.isOnline());

        // the service publishes a new version: it reaches the player who loaded the old one
        JsonObject data = stand.results.data();
        // A sha1 of the right length that differs from the published one; the current api-url is
        // kept so it can be restored.
        String next = "0123456789abcdef0123456789abcdef01234567", url = stand.plugin.getConfig().getString("api-url");
        data.getAsJsonObject("resourcePack").addProperty("sha1", next);
        // The edited data goes to a temp file, which a second results service with the same key
        // serves.
        Path file = Files.createTempFile("wdcz-data", ".json");
        Files.writeString(file, data.toString());
        ResultsStandin published = new ResultsStandin(Stand.KEY, file).start(0);
        try {
            // Points the plugin at the second service and reloads, so the next pack refresh reads
            // the new sha1.
            stand.plugin.getConfig().set("api-url", published.url());
            reload();
            // One full refresh period lets the pack service pick up the new hash and send it to
            // the online player.
            stand.run((int) ResourcePackService.REFRESH_TICKS);
            // The expected line is the first pack line with only the hash swapped.
            assertTrue(loads.received().contains(sent.replace(pack.get("sha1").getAsString(), next)), loads.received().toString());
        } finally {
            // Points back at the shared service and runs one more refresh so the original pack is
            // current again, then stops the second service.
            stand.plugin.getConfig().set("api-url", url);
            reload();
            stand.run((int) ResourcePackService.REFRESH_TICKS);
            published.stop();
        }
        stand.server.quit(loads);
    }

    // ---- E29

    @Test
    void packStatusIsLoggedAndSwitchesAVisitorToPackVisuals() {
        stand.run(Math.max(0, 25 - stand.server.currentTick()));
        // Operator rights are granted before the join so the player may run the arena commands;
        // they are taken away at the end.
        stand.server.setOp(HostServer.offlineId("Gosc16"), true);
        HostPlayer p = stand.join("Gosc16");
        stand.command(p, "/mg arena visit");
        // Twenty ticks let the visit take effect before the status is read.
        stand.run(20);
        // Before the pack reply the status names the visuals used without the pack; after a
        // successful load it must name the pack visuals.
        assertTrue(stand.command(p, "/mg arena status").stream().anyMatch(l -> l.endsWith("widzisz: zastępcze manekiny")));
        p.pack(Status.SUCCESSFULLY_LOADED);
        // The handler added in start must have seen the pack status line logged for this player.
        assertTrue(log.contains("Paczka zasobów u Gosc16: SUCCESSFULLY_LOADED"));
        List<String> status = stand.command(p, "/mg arena status");
        assertTrue(status.stream().anyMatch(l -> l.endsWith("widzisz: widzów z paczki")), status.toString());
        stand.server.setOp(HostServer.offlineId("Gosc16"), false);
        stand.server.quit(p);
    }

    // ---- E8

    @Test
    void equippedSkinDressesGearOncePackIsLoaded() {
        HostPlayer p = stand.join("Wisniewska");
        stand.run(Math.max(0, 25 - stand.server.currentTick()));
        // A diamond axe in slot 0, the item the account's equipped skin applies to.
        p.getInventory().setItem(0, new ItemStack(Material.DIAMOND_AXE));
        stand.run(25);
        // Without a loaded pack the item must carry no item model.
        assertFalse(p.getInventory().getItem(0).getItemMeta().hasItemModel(), "no pack, no skin");
        p.pack(Status.SUCCESSFULLY_LOADED);
        // Another 25 ticks after the load give the gear pass time to run before the check.
        stand.run(25);
        // The skin is applied as an item model key in the wdcz namespace.
        assertEquals(new NamespacedKey("wdcz", "skin_axe_mglawica"), p.getInventory().getItem(0).getItemMeta().getItemModel());
        stand.server.quit(p);
    }

    // ---- E9

    @Test
    void advancementsAreBlockedAndNotAnnounced() throws Exception {
        HostPlayer p = stand.join("Gosc6");
        // Fires a criterion grant for a vanilla advancement; the plugin must cancel it.
        var grant = stand.server.callEvent(new PlayerAdvancementCriterionGrantEvent(p,
                () -> NamespacedKey.minecraft("story/mine_stone"), "get_stone"));
        assertTrue(grant.isCancelled());
        // A world created after the plugin is enabled, to check that the rule also reaches worlds
        // loaded later.
        var world = stand.server.createWorld(new WorldCreator("later"));
        // The host world keeps its game rules in a private gameRules map, read here by reflection;
        // the rule must be stored as false.
        Field rules = world.getClass().getDeclaredField("gameRules");
        rules.setAccessible(true);
        assertEquals(false, ((Map<?, ?>) rules.get(world)).get("announceAdvancements"), "a world loaded later too");

        // With server.advancements true the same grant must go through without a reload; the
        // finally puts false back.
        stand.plugin.getConfig().set("server.advancements", true);
        try {
            assertFalse(stand.server.callEvent(new PlayerAdvancementCriterionGrantEvent(p,
                    () -> NamespacedKey.minecraft("story/mine_stone"), "get_stone")).isCancelled());
        } finally {
            stand.plugin.getConfig().set("server.advancements", false);
        }
        stand.server.quit(p);
    }

    // ---- E10

    @Test
    void serverListShowsOwnMotdAndIconWhileAPackIsActive() {
        stand.run(Math.max(0, 25 - stand.server.currentTick()));
        // The vanilla message of the day, passed in so the test can see whether the plugin
        // replaced it.
        Component vanilla = Component.text("A Minecraft Server");
        PaperServerListPingEvent ping = stand.server.callEvent(new PaperServerListPingEvent(vanilla, 0, 100, null));
        // After the ping the event must carry the plugin's Polish message of the day and an icon.
        assertEquals(ServerListService.motd("pl"), ping.motd());
        assertNotNull(ping.getServerIcon());

        // With server-list.enabled false the vanilla text comes back unchanged; set back to true
        // in finally.
        stand.plugin.getConfig().set("server-list.enabled", false);
        try {
            assertEquals(vanilla, stand.server.callEvent(new PaperServerListPingEvent(vanilla, 0, 100, null)).motd());
        } finally {
            stand.plugin.getConfig().set("server-list.enabled", true);
        }
    }

    // ---- E14 (the mute comes with the admission)

    @Test
    void aMutedPlayerCannotChat() throws Exception {
        // Mutes the account for 30 minutes through the staff panel endpoint before the player
        // joins.
        assertTrue(panel("Kowal", "\"action\":\"mute\",\"nick\":\"Mazur\",\"minutes\":30,\"reason\":\"spam\"").get("ok").getAsBoolean());
        // End of the mute in epoch milliseconds, as stored by the results service.
        long until = account("Mazur").get("muteUntil").getAsLong();
        HostPlayer listener = stand.join("Gosc15");
        HostPlayer mazur = stand.join("Mazur");
        int from = listener.received().size();
        mazur.chat("hej wszystkim");
        // The action bar shows the end as hours and minutes in Warsaw time: an end at 12:30 UTC in
        // winter reads 13:30.
        String time = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.of("Europe/Warsaw")).format(Instant.ofEpochMilli(until));
        assertTrue(mazur.received().contains("actionbar: " + GM.get("panel_muted_chat", time)), mazur.received().toString());
        // The chat line must not reach the other player.
        assertTrue(since(listener, from).stream().noneMatch(l -> l.contains("hej wszystkim")));
        assertFalse(mazur.hasPermission("voicechat.speak"), "voice chat silenced too");
        stand.server.quit(mazur);
        stand.server.quit(listener);
    }

    // ---- E15

    @Test
    void listedCommandsAreBlockedWhileAMatchRunsExceptForOwners() {
        stand.run(210); // the panel's rules come with a presence report
        HostPlayer guest = stand.join("Gosc11");
        HostPlayer owner = stand.join("Kowal");
        // The expected block text names /tp as listed, even when the player typed the namespaced
        // form.
        String blocked = "actionbar: " + GM.get("guard_blocked", "/tp");
        guest.command("/tp Gosc11");
        // With no match running, the listed command is not blocked.
        assertFalse(guest.received().contains(blocked), "no match, no block");

        stand.join("Gosc8");
        stand.join("Gosc9");
        // Starts a test duel between two other joined players from the console, so a match is
        // running.
        stand.console("mg test duels Gosc8 Gosc9");
        assertFalse(stand.plugin.games().games().isEmpty(), "a match runs");
        // The namespaced minecraft:tp form must be blocked too, with the same /tp text.
        guest.command("/minecraft:tp Gosc11");
        assertTrue(guest.received().contains(blocked), guest.received().toString());
        owner.command("/tp Kowal");
        assertFalse(owner.received().contains(blocked), "owners are exempt");
        // Stops the match and quits the four players this test joined, looked up by name because
        // the duel players were not kept.
        stand.console("mg stop");
        for (String n : List.of("Gosc11", "Kowal", "Gosc8", "Gosc9")) stand.server.quit(stand.server.player(n));
    }

    // ---- E19

    @Test
    void namesOnTheExemptListAreExemptFromGrim() {
        HostPlayer exempt = stand.join("Gosc10");
        HostPlayer other = stand.join("Gosc12");
        assertTrue(exempt.hasPermission("grim.exempt"));
        assertFalse(other.hasPermission("grim.exempt"));
        stand.server.quit(exempt);
        stand.server.quit(other);
    }

    // ---- rules: gate modes, bypass, no key, API down

    @Test
    void gateModesBypassesNoKeyAndApiFailure() {
        // off: nobody is asked
        stand.plugin.getConfig().set("gate.mode", "off");
        // With the gate off, the unlinked name that the gate refuses elsewhere gets in; auto is
        // restored right after the join.
        HostPlayer lis = stand.server.join("Lis");
        stand.plugin.getConfig().set("gate.mode", "auto");
        assertNotNull(lis, "gate off lets the unlinked in");
        stand.server.quit(lis);

        // operators pass without a check
        stand.server.setOp(HostServer.offlineId("Dudek"), true);
        // The account refused as banned in the gate test gets in while it holds op; the op is
        // dropped right after the join.
        HostPlayer dudek = stand.server.join("Dudek");
        stand.server.setOp(HostServer.offlineId("Dudek"), false);
        assertNotNull(dudek, "op bypass");
        stand.server.quit(dudek);

        // Original api-url, restored in the finally together with mode and key.
        String url = stand.plugin.getConfig().getString("api-url");
        try {
            // the API is down: auto refuses once a reply enforced the gate, and so does on
            stand.plugin.getConfig().set("api-url", "http://127.0.0.1:1/api/v1");
            // Reloads after api-url was pointed at a closed local port, so every admission request
            // fails.
            reload();
            // Auto and on both give the same gate_unavailable kick text.
            assertEquals(Messages.both("gate_unavailable"), kickText(preLogin("Zielinski")));
            stand.plugin.getConfig().set("gate.mode", "on");
            assertEquals(Messages.both("gate_unavailable"), kickText(preLogin("Zielinski")));

            // no key: on refuses everyone, auto lets everyone in
            stand.plugin.getConfig().set("api-url", url);
            // A key value the gate treats as no key, reloaded together with the working api-url.
            stand.plugin.getConfig().set("api-key", "wklej-tutaj-klucz-api");
            reload();
            assertEquals(Messages.both("gate_unavailable"), kickText(preLogin("Zielinski")));
            stand.plugin.getConfig().set("gate.mode", "auto");
            // In auto mode with no key even the unlinked account is allowed.
            assertEquals(AsyncPlayerPreLoginEvent.Result.ALLOWED, preLogin("Lis").getLoginResult());
        } finally {
            // Restores mode, url and the shared key and reloads, so later tests meet the normal
            // gate.
            stand.plugin.getConfig().set("gate.mode", "auto");
            stand.plugin.getConfig().set("api-url", url);
            stand.plugin.getConfig().set("api-key", Stand.KEY);
            reload();
        }
        // The unlinked account is refused again, which shows the restore worked.
        assertEquals(AsyncPlayerPreLoginEvent.Result.KICK_WHITELIST, preLogin("Lis").getLoginResult(), "back to normal");
    }

    // ---- rules: who is kicked for the pack

    @Test
    void packRefusalSparesOperatorsAndOptionalPacks() {
        stand.run(Math.max(0, 25 - stand.server.currentTick()));
        // Made an operator before the join; a failed download must not kick them.
        stand.server.setOp(HostServer.offlineId("Gosc13"), true);
        HostPlayer op = stand.join("Gosc13");
        op.pack(Status.FAILED_DOWNLOAD);
        assertTrue(op.isOnline(), "operators are never kicked");
        stand.server.setOp(HostServer.offlineId("Gosc13"), false);

        // Makes the pack optional; restored to required in finally.
        stand.plugin.getConfig().set("resource-pack.required", false);
        try {
            HostPlayer p = stand.join("Gosc14");
            // The optional pack line lacks the word required.
            assertTrue(p.received().stream().anyMatch(l -> l.startsWith("resourcepack: ") && !l.contains(" required")));
            p.pack(Status.DECLINED);
            assertTrue(p.isOnline(), "an optional pack may be declined");
            stand.server.quit(p);
        } finally {
            stand.plugin.getConfig().set("resource-pack.required", true);
        }
        stand.server.quit(op);
    }
}
