/*
 * Integration tests of the training deck built for each player on one shared Stand (role
 * universal, gate off). Each test joins a player under its own name, waits until the player stands
 * in wdcz_training, and works in coordinates relative to the deck: x as given, y plus 100, z plus
 * the deck's origin taken from the arrival block. Assertions read three things: lines logged for
 * the player, block types and entities in the training world, and the JSON the results service
 * holds (training records, onboarding steps, kit layouts, the server's heartbeat report). No test
 * hook quits players between tests here, so earlier players stay online unless a test quits them.
 */
package pl.vellero.wdcz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayDeque;
import java.util.BitSet;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pl.vellero.wdcz.games.GameMessages;
import standin.host.HostEntity;
import standin.host.HostMannequin;
import standin.host.HostPlayer;
import standin.host.HostWorld;

/** The training station itself: the deck, its session and activities (G1–G6), and build mode's bounds. */
class StationTest {

    /**
     * Shared by every test in the class; created in start, closed in stop.
     */
    static Stand stand;
    static final GameMessages M = new GameMessages("pl");

    /**
     * Runs once; the Stand constructor throws when the plug-in does not enable.
     */
    @BeforeAll
    static void start() throws Exception {
        // Gate off: players the results service does not know may join too (they get no linked data).
        stand = new Stand("universal", Map.of("gate.mode", "off"));
    }

    @AfterAll
    static void stop() {
        // Stops the host, then the results service.
        stand.close();
    }

    /** Joins and runs ticks until the player's deck is built and they stand on it. */
    static HostPlayer onDeck(String name) {
        // Polls in 5-tick steps, up to about 600, for the move into wdcz_training; the assertion
        // prints the received lines on a timeout.
        HostPlayer p = stand.join(name);
        for (int n = 0; n < 600 && !p.getWorld().getName().equals("wdcz_training"); n += 5) stand.run(5);
        assertEquals("wdcz_training", p.getWorld().getName(), p.received().toString());
        stand.run(3);
        return p;
    }

    /**
     * The training world as the host's own type, which lists its entities.
     */
    static HostWorld world() {
        return (HostWorld) stand.server.getWorld("wdcz_training");
    }

    /** The deck's z origin: the player arrives at the atrium spawn (0.5, 101, oz + 0.5). */
    static int oz(HostPlayer p) {
        // Floors the player's z, so the atrium spawn at oz + 0.5 yields oz.
        return p.getLocation().getBlockZ();
    }

    /**
     * Lines received from index from on, copied under the list's lock.
     */
    static List<String> since(HostPlayer p, int from) {
        synchronized (p.received()) {
            return List.copyOf(p.received().subList(from, p.received().size()));
        }
    }

    /**
     * Left click with button 0, then 3 ticks for the handler.
     */
    static void click(HostPlayer p, int raw) {
        p.click(raw, ClickType.LEFT, 0);
        stand.run(3);
    }

    /**
     * Deck-relative use: use(p, oz, 10, 1, -24) right-clicks the block at (10, 101, oz - 24), and
     * 3 ticks follow for the reply.
     */
    static void use(HostPlayer p, int oz, int x, int y, int z) {
        p.use(x, 100 + y, oz + z);
        stand.run(3);
    }

    /**
     * Returns the first valid mannequin whose z offset from oz lies in [z1, z2], ends included, in
     * the world's entity order; null when none, which callers assert.
     */
    static HostMannequin mannequin(int oz, double z1, double z2) {
        for (HostEntity e : world().entities()) {
            double z = e.getLocation().getZ() - oz;
            if (e instanceof HostMannequin m && e.isValid() && z >= z1 && z <= z2) return m;
        }
        return null;
    }

    /**
     * Linear search of the results data's players array by name; fails with the name when absent.
     */
    static JsonObject player(String name) {
        for (var e : stand.results.data().getAsJsonArray("players")) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("name") && name.equals(o.get("name").getAsString())) return o;
        }
        throw new AssertionError(name);
    }

    /**
     * An empty object when the player has no training data, so a later getAsJsonObject yields null
     * and the caller's assertNotNull reports it.
     */
    static JsonObject training(String name) {
        JsonObject o = player(name);
        return o.has("training") ? o.getAsJsonObject("training") : new JsonObject();
    }

    // --- G1: the deck ----------------------------------------------------------------------------

    @Test
    void deckBuildsWithClosedHull() {
        HostPlayer p = onDeck("Kowal");
        int oz = oz(p);
        // Arrival shows the training title and subtitle joined by " / ".
        assertTrue(p.received().contains("title: " + M.get("tr_title") + " / " + M.get("tr_sub")), p.received().toString());
        HostWorld w = world();
        // The consoles of the plan stand where the stations are.
        for (int[] c : new int[][] {{6, 1, -3}, {10, 1, -24}, {4, 1, 20}, {18, 1, 2}}) {
            // Each console position, given as deck x, y and z, must hold a non-air block one level
            // above the deck floor.
            assertFalse(w.getType(c[0], 100 + c[1], oz + c[2]).isAir(), "console " + c[0] + "," + c[2]);
        }
        // No air path leads from the atrium out of the hull.
        int x0 = -40, x1 = 118, y0 = -16, y1 = 48, z0 = -96, z1 = 48;
        // The box spans 159 × 65 × 145 cells, one bit each in seen.
        int nx = x1 - x0 + 1, ny = y1 - y0 + 1, nz = z1 - z0 + 1;
        BitSet seen = new BitSet(nx * ny * nz);
        ArrayDeque<int[]> todo = new ArrayDeque<>();
        // The fill starts at the atrium, one block above the floor at the deck origin.
        todo.add(new int[] {0, 1, 0});
        int cells = 0;
        while (!todo.isEmpty()) {
            int[] c = todo.poll();
            // A cell on or beyond any face of the box counts as a leak, so the box must wholly
            // contain the hull and its inside air.
            if (c[0] <= x0 || c[0] >= x1 || c[1] <= y0 || c[1] >= y1 || c[2] <= z0 || c[2] >= z1) {
                throw new AssertionError("air leaks out of the hull at " + c[0] + "," + c[1] + "," + c[2]);
            }
            // Index with x outermost and z innermost: (0, 1, 0) gives ((40 × 65) + 17) × 145 + 96
            // = 379561.
            int i = ((c[0] - x0) * ny + (c[1] - y0)) * nz + (c[2] - z0);
            if (seen.get(i)) continue;
            seen.set(i);
            // Solid cells are marked seen but not expanded, so walls stop the fill.
            if (!w.getType(c[0], 100 + c[1], oz + c[2]).isAir()) continue;
            cells++;
            for (int[] d : new int[][] {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}}) {
                todo.add(new int[] {c[0] + d[0], c[1] + d[1], c[2] + d[2]});
            }
        }
        // More than 10000 reachable air cells shows that the fill crossed the deck's interior
        // rather than a small closed pocket.
        assertTrue(cells > 10_000, "air inside the deck: " + cells);
    }

    @Test
    void sessionWalksZonesAndReports() {
        HostPlayer p = onDeck("Nowak");
        int oz = oz(p);
        // Each row holds the zone's deck x and z, its action-bar key, and the item expected in
        // hotbar slot 0, or null when none is checked.
        Object[][] zones = {{0.5, -20.5, "tr_zone_range", Material.BOW}, {20.5, 0.5, "tr_zone_bridge", Material.WHITE_CONCRETE},
                {0.5, 22.5, "tr_zone_sparring", null}, {-20.5, 0.5, "tr_zone_armory", null}, {0.5, 0.5, "tr_zone_hub", null}};
        for (Object[] z : zones) {
            int from = p.received().size();
            p.move((double) z[0], 101, oz + (double) z[1]);
            stand.run(3);
            assertTrue(since(p, from).contains("actionbar: " + M.get((String) z[2])), z[2] + " " + since(p, from));
            // On failure the message shows the player's inventory.
            if (z[3] != null) assertEquals(z[3], p.getInventory().getItem(0).getType(), p.inv());
        }
        // Chat on the station reaches the crew only; alone, it is off (the crews are read each second).
        stand.run(20);
        int from = p.received().size();
        p.chat("hej");
        stand.run(1);
        assertTrue(since(p, from).contains("actionbar: " + M.get("tr_chat_off")), since(p, from).toString());
        // The heartbeat reports the station's decks (the match poll shares the stand-in's record, so it is read each tick).
        String bare = p.getUniqueId().toString().replace("-", "");
        boolean beat = false;
        // Polls up to 250 single ticks for a report under this server's id; a missing report
        // counts as no beat yet.
        for (int i = 0; i < 250 && !beat; i++) {
            stand.run(1);
            JsonObject seen = stand.results.reported(stand.plugin.service().serverId());
            JsonObject load = seen == null ? new JsonObject() : seen.getAsJsonObject("load");
            beat = load.has("stations") && load.getAsJsonArray("stations").toString().contains(bare);
        }
        assertTrue(beat, "no heartbeat with the deck of " + p.getName());
    }

    // --- G2–G5: range, sparring, bridge, armory ----------------------------------------------

    @Test
    void rangeCountsHitsAndSavesSettings() {
        HostPlayer p = onDeck("Wisniewska");
        int oz = oz(p);
        // The range console at deck (10, 1, -24) opens the range menu.
        use(p, oz, 10, 1, -24);
        assertTrue(p.received().stream().anyMatch(s -> s.startsWith("inventory: " + M.get("tr_menu_title"))), p.received().toString());
        click(p, 18);  // one target
        click(p, 9);   // 5 blocks away
        click(p, 27);  // standing still
        // The settings reach the results data right after the clicks: a count of 1 and the move
        // mode stand.
        JsonObject range = training("Wisniewska").getAsJsonObject("range");
        assertEquals(1, range.get("count").getAsInt(), range.toString());
        assertEquals("stand", range.get("move").getAsString());
        p.closeInventory();
        // The target mannequin is searched for between deck z -80 and -26.
        HostMannequin target = mannequin(oz, -80, -26);
        assertNotNull(target);
        // The player stands 5 blocks toward +z of the target with yaw 180, which faces -z, toward
        // the target.
        p.teleport(new Location(world(), target.getLocation().getX(), 101, target.getLocation().getZ() + 5, 180, 0));
        stand.run(3);
        int from = p.received().size();
        // Ten shots with 12 ticks each give every arrow time to fly and land before the next.
        for (int i = 0; i < 10; i++) {
            p.shoot();
            stand.run(12);
        }
        List<String> got = since(p, from);
        // The range bar is expected with the arguments 100, 10, 10 and 5 after the ten shots.
        assertTrue(got.contains("actionbar: " + M.get("tr_range_shot", 100, 10, 10, 5)), got.toString());
        // A sidebar line with a check mark shows a completed step.
        assertTrue(got.stream().anyMatch(s -> s.startsWith("sidebar:") && s.contains("✔")), got.toString());
        assertTrue(player("Wisniewska").getAsJsonObject("onboarding").getAsJsonArray("steps").toString().contains("range"));
        // Leaving the station sends the session with the shots.
        stand.server.quit(p);
        stand.run(3);
        assertTrue(training("Wisniewska").getAsJsonArray("sessions").toString().contains("\"range\""),
                training("Wisniewska").toString());
    }

    @Test
    void sparringRhythmRoundIsRecorded() {
        HostPlayer p = onDeck("Zielinski");
        int oz = oz(p);
        // The sparring console at deck (4, 1, 20) opens a 54-slot chest window.
        use(p, oz, 4, 1, 20);
        assertTrue(p.received().contains("inventory: " + M.get("sp_title") + " (CHEST, 54 slots)"), p.received().toString());
        click(p, 2);   // rhythm
        click(p, 49);  // start
        // After the start, 65 ticks pass before the dummy is searched for between deck z 15 and
        // 40.
        stand.run(65);
        HostMannequin dummy = mannequin(oz, 15, 40);
        assertNotNull(dummy);
        // Twenty hits, one tick apart.
        for (int i = 0; i < 20; i++) {
            p.hit(dummy);
            stand.run(1);
        }
        stand.run(3);
        JsonObject rec = training("Zielinski").getAsJsonObject("sparringRecords");
        assertNotNull(rec, training("Zielinski").toString());
        // The round is stored under its mode name in sparringRecords.
        assertTrue(rec.has("rhythm"), rec.toString());
    }

    @Test
    void bridgeRunIsTimedAndRecorded() {
        HostPlayer p = onDeck("Wojcik");
        int oz = oz(p);
        // The bridge console at deck (18, 1, 2) opens its 54-slot window, which is then closed.
        use(p, oz, 18, 1, 2);
        assertTrue(p.received().contains("inventory: " + M.get("br_title") + " (CHEST, 54 slots)"), p.received().toString());
        p.closeInventory();
        // Standing at deck x 20.5 starts the run.
        p.move(20.5, 101, oz + 0.5);
        stand.run(3);
        p.hold(0);
        // Places a row of blocks from deck x 23 to 47 at deck level 0, using whatever material the
        // run put in slot 0.
        for (int x = 23; x <= 47; x++) p.place(x, 100, oz, p.getInventory().getItem(0).getType());
        assertEquals(Material.WHITE_CONCRETE, world().getType(47, 100, oz));
        int from = p.received().size();
        // Reaching deck x 50.5 finishes the run; the title ends with " s / " and the finish
        // subtitle naming the warp medal and a record.
        p.move(50.5, 101, oz + 0.5);
        stand.run(3);
        assertTrue(since(p, from).stream().anyMatch(s -> s.startsWith("title: ") && s.endsWith(" s / "
                + M.get("br_finish_sub", M.get("br_medal_warp"), M.get("br_record"))) ), since(p, from).toString());
        JsonObject rec = training("Wojcik").getAsJsonObject("bridgeRecords");
        assertNotNull(rec, training("Wojcik").toString());
        // The best time, the ghost and the bridge onboarding step are all saved under the sprint
        // course.
        assertTrue(rec.getAsJsonObject("courses").getAsJsonObject("sprint").has("bestMs"), rec.toString());
        assertTrue(training("Wojcik").getAsJsonObject("ghosts").has("sprint"), training("Wojcik").toString());
        assertTrue(player("Wojcik").getAsJsonObject("onboarding").getAsJsonArray("steps").toString().contains("bridge"));
    }

    @Test
    void armorySavesKitLayout() {
        HostPlayer p = onDeck("Gosc2");
        int oz = oz(p);
        // The armory at deck (-25, 1, 0) opens the UHC kit window of 27 slots.
        use(p, oz, -25, 1, 0);
        assertTrue(p.received().contains("inventory: " + M.get("tr_kit_title") + " · UHC (CHEST, 27 slots)"), p.received().toString());
        Material first = p.getInventory().getItem(0).getType();
        // Raw slot 27 + 27 + 1 = 55: past the window's 27 slots and the 27 main-inventory slots,
        // that is hotbar slot 1.
        p.click(27 + 27 + 1, ClickType.NUMBER_KEY, 0);  // hotbar slot 1 swaps with slot 0
        stand.run(3);
        assertEquals(first, p.getInventory().getItem(1).getType());
        JsonObject layouts = stand.results.data().getAsJsonObject("kitLayouts");
        assertNotNull(layouts);
        // The layout is stored in kitLayouts and includes the player's id without dashes.
        assertTrue(layouts.toString().contains(p.getUniqueId().toString().replace("-", "")), layouts.toString());
    }

    // --- G6: practise from the after-match tip -----------------------------------------------

    @Test
    void practiseFromTipOpensTheRange() {
        HostPlayer p = onDeck("Mazur");
        int oz = oz(p);
        // After 40 ticks, slot 9 must carry the tip offering range practice.
        stand.run(40);
        assertTrue(p.received().stream().anyMatch(s -> s.startsWith("slot 9: ") && s.contains(M.get("tip_train_range"))),
                p.received().toString());
        int from = p.received().size();
        // Clicking the tip opens the range menu and places the player at deck z -23.5.
        click(p, 9);
        List<String> got = since(p, from);
        assertTrue(got.contains("inventory: " + M.get("tr_menu_title") + " (CHEST, 54 slots)"), got.toString());
        assertEquals(-23.5, p.getLocation().getZ() - oz, 0.01);
        // The tip's distance becomes the range setting.
        assertEquals(15, training("Mazur").getAsJsonObject("range").get("distance").getAsInt());
    }

    // --- build mode keeps the bounds and the fixed zones -------------------------------------

    @Test
    void buildModeRefusesOutsideBoundsAndFixedZones() throws InterruptedException {
        HostPlayer p = onDeck("Gosc1");
        int oz = oz(p);
        // Build mode must be on before any placing; a stack of 64 is put in slot 0 and held.
        assertTrue(stand.command(p, "statek").contains("gamemode: CREATIVE"));
        p.getInventory().setItem(0, new ItemStack(Material.POLISHED_DEEPSLATE, 64));
        p.hold(0);
        // Two refused placements: deck x 150 is outside the bounds, and deck (0, 1, 8) lies in the
        // path zone; each must answer and leave air.
        int[][] refused = {{150, 1, 0}, {0, 1, 8}};
        String[] why = {M.get("st_out"), M.get("st_zone_path")};
        for (int i = 0; i < refused.length; i++) {
            int from = p.received().size();
            p.place(refused[i][0], 100 + refused[i][1], oz + refused[i][2], Material.POLISHED_DEEPSLATE);
            stand.run(1);
            assertTrue(since(p, from).contains("actionbar: " + why[i]), since(p, from).toString());
            assertTrue(world().getType(refused[i][0], 100 + refused[i][1], oz + refused[i][2]).isAir());
        }
        // A placement inside the bounds and outside fixed zones, at deck (20, 1, 20), goes
        // through.
        p.place(20, 101, oz + 20, Material.POLISHED_DEEPSLATE);
        stand.run(1);
        assertEquals(Material.POLISHED_DEEPSLATE, world().getType(20, 101, oz + 20));
        // Moving an object: the range console goes through StationLayout's checks.
        stand.command(p, "statek narzedzia");
        // Tools slot 39 is clicked, then hotbar slot 6 is held for the moves below.
        click(p, 39);
        p.hold(6);
        String name = M.get("st_obj_n_range_console");
        // Five uses: pick the console at its place, be refused outside the bounds, be refused on
        // the path, accept deck (12, 0, -22), then use the same spot again to finish the move.
        int[][] aims = {{10, 1, -24}, {150, 0, 0}, {0, 0, 8}, {12, 0, -22}, {12, 0, -22}};
        String[] said = {M.get("st_obj_picked", name), M.get("st_obj_out"), M.get("st_obj_path"), M.get("st_obj_ok", name),
                M.get("st_obj_moved", name)};
        for (int i = 0; i < aims.length; i++) {
            Thread.sleep(400);  // the mover takes a second click on a block only after a short pause
            int from = p.received().size();
            use(p, oz, aims[i][0], aims[i][1], aims[i][2]);
            assertTrue(since(p, from).contains("actionbar: " + said[i]), i + " " + since(p, from));
        }
        // Out of build mode, the console works at its new place.
        stand.command(p, "statek");
        p.closeInventory();
        int from = p.received().size();
        // With build mode off, using the moved console at deck (12, 1, -22) opens the range menu.
        use(p, oz, 12, 1, -22);
        assertTrue(since(p, from).contains("inventory: " + M.get("tr_menu_title") + " (CHEST, 54 slots)"), since(p, from).toString());
    }
}
