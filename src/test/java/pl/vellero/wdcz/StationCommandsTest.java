/*
 * Integration tests that drive the plug-in's station commands through one shared Stand started
 * with role universal, autopilot off and the gate off. Each test joins players, waits until they
 * stand in wdcz_training, types commands or clicks inventory slots, and then asserts on the lines
 * the host logged for that player (action bars, inventory titles, sidebars, titles, chat) and on
 * the JSON the results service holds. Expected texts come from the same message keys through a
 * Polish GameMessages, so they follow the message table rather than literal strings. After every
 * test, everyoneLeaves quits all players. A second class starts its own Stand with role all and
 * checks that each command only refuses.
 */
package pl.vellero.wdcz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pl.vellero.wdcz.games.GameMessages;
import standin.host.HostEntity;
import standin.host.HostInteraction;
import standin.host.HostInventory;
import standin.host.HostItemDisplay;
import standin.host.HostPlayer;
import standin.host.HostText;
import standin.host.HostTextDisplay;
import standin.host.HostWorld;

/** The station commands D1–D11 with the station up (auto.role universal), and their refusals. */
class StationCommandsTest {

    /**
     * Shared by every test in the class: start creates it and stop closes it, so each test relies
     * on everyoneLeaves to hand over an empty server.
     */
    static Stand stand;
    /**
     * Expected texts are built with the language fixed to pl; the off test instead asks
     * GameMessages.of for the player's own messages.
     */
    static final GameMessages M = new GameMessages("pl");

    /**
     * Runs once for the class; the Stand constructor throws IllegalStateException when the plug-in
     * does not enable, which fails the whole class early.
     */
    @BeforeAll
    static void start() throws Exception {
        // No autopilot, so a private match sent to the stand-in is not hosted here; gate off, so
        // players the service does not know may join too.
        stand = new Stand("universal", Map.of("auto.enabled", false, "gate.mode", "off"));
    }

    @AfterAll
    static void stop() {
        // Shuts the host down first and then stops the results service the plug-in was calling.
        stand.close();
    }

    /** Every test starts with an empty server. */
    @AfterEach
    void everyoneLeaves() {
        // The online list is copied first, because each quit removes a player from the live
        // collection being walked.
        for (Player p : List.copyOf(stand.server.getOnlinePlayers())) stand.server.quit((HostPlayer) p);
        // A few ticks let the quit handling, including any calls it makes to the results service,
        // finish before the next test joins players.
        stand.run(3);
    }

    /**
     * Polls in steps of 5 ticks, up to about 600, until the player has been moved into
     * wdcz_training; on a timeout the assertion prints everything the player received, and the 3
     * extra ticks let the arrival messages land.
     */
    static HostPlayer onDeck(String name) {
        HostPlayer p = stand.join(name);
        for (int n = 0; n < 600 && !p.getWorld().getName().equals("wdcz_training"); n += 5) stand.run(5);
        assertEquals("wdcz_training", p.getWorld().getName(), p.received().toString());
        stand.run(3);
        return p;
    }

    /**
     * Callers record from = received().size() before acting, so this returns only what came after;
     * the copy is taken under the list's lock, as Stand.command does, so no append falls into the
     * middle of it.
     */
    static List<String> since(HostPlayer p, int from) {
        synchronized (p.received()) {
            return List.copyOf(p.received().subList(from, p.received().size()));
        }
    }

    /**
     * The raw slot counts across the open view; button 0, then 3 ticks for the click handler and
     * any reply.
     */
    static void click(HostPlayer p, int raw, ClickType type) {
        p.click(raw, type, 0);
        stand.run(3);
    }

    /**
     * Matches the title exactly up to the " (" that begins the inventory kind and size, as in
     * "inventory: <title> (CHEST, 54 slots)".
     */
    static boolean opened(List<String> got, String title) {
        return got.stream().anyMatch(s -> s.startsWith("inventory: " + title + " ("));
    }

    /**
     * Builds the logged action-bar line from a message key and its format arguments.
     */
    static String bar(String key, Object... args) {
        return "actionbar: " + M.get(key, args);
    }

    /**
     * Searches the results data's players array linearly by name, skipping entries without one;
     * when no entry matches, the test fails with the missing name.
     */
    static JsonObject player(String name) {
        for (var e : stand.results.data().getAsJsonArray("players")) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("name") && name.equals(o.get("name").getAsString())) return o;
        }
        throw new AssertionError(name);
    }

    /** The host invites the guest with /zapros; the guest answers through /stacja and joins. */
    static void crew(HostPlayer host, HostPlayer guest) {
        // The invite must be confirmed to the host in the host's own action bar before the guest
        // opens /stacja.
        assertTrue(stand.command(host, "zapros " + guest.getName()).contains(bar("st_invite_sent", guest.getName())));
        guest.closeInventory();
        List<String> got = stand.command(guest, "stacja");
        // For a guest with a pending invite, /stacja shows the invite window titled with the
        // host's name instead of the crew window.
        assertTrue(opened(got, M.get("st_invite_title", host.getName())), got.toString());
        // The count is taken just before the accepting click, so only its answer is checked.
        int from = guest.received().size();
        // Raw slot 1 of the invite window accepts the invite.
        click(guest, 1, ClickType.LEFT);
        assertTrue(since(guest, from).contains(bar("st_joined", host.getName())), since(guest, from).toString());
    }

    // --- D1: find a match ------------------------------------------------------------------------

    @Test
    void playOpensMenuQueuesAndLeaves() {
        HostPlayer p = onDeck("Wojcik");
        // With no argument, /graj only opens the play menu; the menu is closed before the next
        // command.
        assertTrue(opened(stand.command(p, "graj"), M.get("play_title")));
        p.closeInventory();
        // With a mode, /graj joins the queue: the searching bar names the mode, and a boss bar
        // appears for the wait.
        List<String> got = stand.command(p, "graj duels");
        assertTrue(got.contains(bar("play_searching", M.get("play_mode_duels"))), got.toString());
        assertTrue(got.stream().anyMatch(s -> s.startsWith("bossbar: shown ")), got.toString());
        // A bare /graj while the player is queued cancels instead of reopening the menu.
        assertTrue(stand.command(p, "graj").contains(bar("play_cancelled")));
        // D1b: two in the queue get the ready check; shift confirms and the match is found.
        HostPlayer rival = onDeck("Zielinski");
        // Both players queue for the same mode, so the queue can pair them.
        stand.command(p, "graj duels");
        stand.command(rival, "graj duels");
        // Waits up to about 300 ticks for the ready check, which asks the players to sneak.
        for (int i = 0; i < 300 && !p.received().contains(bar("play_shift")); i += 5) stand.run(5);
        assertTrue(p.received().contains(bar("play_shift")), p.received().toString());
        int from = p.received().size();
        // Both players sneak to confirm; the match is reported found only after the ready check
        // has run.
        p.sneak();
        rival.sneak();
        stand.run(3);
        assertTrue(since(p, from).stream().anyMatch(s -> s.contains(M.get("play_you_ready"))), since(p, from).toString());
        // Polls up to about 300 more ticks for the found title, checking only lines after the
        // sneak.
        for (int i = 0; i < 300 && since(p, from).stream().noneMatch(s -> s.startsWith("title: " + M.get("play_found"))); i += 5) {
            stand.run(5);
        }
        assertTrue(since(p, from).stream().anyMatch(s -> s.startsWith("title: " + M.get("play_found"))), since(p, from).toString());
    }

    // --- D2–D4: Warp Market ----------------------------------------------------------------------

    @Test
    void marketWindowsOpenAndBuy() {
        HostPlayer p = onDeck("Kowal");
        stand.run(40);
        p.closeInventory();
        List<String> got = stand.command(p, "skiny");
        // The skins window must list at least one named skin, not just open.
        assertTrue(opened(got, M.get("mk_skins_title")) && got.stream().anyMatch(s -> s.contains("Miecz Zorzy")), got.toString());
        p.closeInventory();
        got = stand.command(p, "skaner");
        assertTrue(opened(got, M.get("mk_scanner_title")) && got.stream().anyMatch(s -> s.contains("Kolekcja Mgławicy")),
                got.toString());
        // Opening the scanner also records a scanner step in the player's onboarding data held by
        // the results service.
        assertTrue(player("Kowal").getAsJsonObject("onboarding").getAsJsonArray("steps").toString().contains("scanner"));
        p.closeInventory();
        got = stand.command(p, "market");
        assertTrue(opened(got, M.get("mk_market_title")), got.toString());
        // Shift-click buys: the confirmation, then yes.
        int tile = -1;
        // The slot number is parsed from the logged slot line: the text from index 5 up to the
        // first colon, so "slot 12: ..." yields 12.
        for (String s : got) if (s.contains("\"Tarcza Orbity\"")) tile = Integer.parseInt(s.substring(5, s.indexOf(':')));
        // A shift-left click on an item starts a purchase and opens a confirmation rather than
        // buying at once.
        click(p, tile, ClickType.SHIFT_LEFT);
        int from = p.received().size();
        // Raw slot 1 of the confirmation window is yes.
        click(p, 1, ClickType.LEFT);
        assertTrue(since(p, from).contains(bar("mk_bought", "Tarcza Orbity")), since(p, from).toString());
        // The new balance is read back from the results data; the test expects 1500 - 240 = 1260.
        assertEquals(1500 - 240, player("Kowal").get("balance").getAsInt());
    }

    // --- D5: private match -----------------------------------------------------------------------

    @Test
    void privateMatchHostStartsAndGuestSeesLobby() {
        HostPlayer host = onDeck("Wisniewska");
        HostPlayer guest = onDeck("Kowal");
        stand.run(40);
        host.closeInventory();
        guest.closeInventory();
        // The crew is formed first, so the guest's window and the host's start both work with a
        // guest on the deck.
        crew(host, guest);
        List<String> got = stand.command(guest, "prywatny");
        // The private-match title is followed by " · " and further text, so only that prefix is
        // compared.
        assertTrue(got.stream().anyMatch(s -> s.startsWith("inventory: " + M.get("priv_title") + " · ")), got.toString());
        guest.closeInventory();
        got = stand.command(host, "prywatny");
        assertTrue(got.stream().anyMatch(s -> s.startsWith("inventory: " + M.get("priv_title") + " · ")), got.toString());
        int from = host.received().size();
        // Raw slot 49 of the host's private-match window starts the match.
        click(host, 49, ClickType.LEFT);
        assertTrue(since(host, from).contains(bar("priv_starting")), since(host, from).toString());
        JsonObject data = stand.results.data();
        // The start is seen by the results service as a privateMatch key inside its rankedMatches
        // array.
        assertTrue(data.getAsJsonArray("rankedMatches").toString().contains("\"privateMatch\""), "no private match sent");
    }

    // --- D6: own ship ----------------------------------------------------------------------------

    @Test
    void shipBuildModeTogglesAndResetAsks() {
        HostPlayer p = onDeck("Gosc1");
        // The console subcommand of /statek answers with its build message before build mode is
        // entered.
        assertTrue(stand.command(p, "statek konsola").contains(bar("st_console_build")));
        // A bare /statek switches build mode on: the gamemode becomes CREATIVE and the bar shows
        // st_pts formatted with 0 and 100.
        List<String> got = stand.command(p, "statek");
        assertTrue(got.contains("gamemode: CREATIVE"), got.toString());
        assertTrue(got.contains(bar("st_on_pts", M.get("st_pts", 0, 100))), got.toString());
        // The tools subcommand opens the build tools window, whose undo slots are clicked below.
        assertTrue(opened(stand.command(p, "statek narzedzia"), M.get("st_tools_title")));
        // without the pack only slot 47 undoes; the pack layout's other undo slots are empty here
        int from = p.received().size();
        click(p, 46, ClickType.LEFT);
        assertFalse(since(p, from).contains(bar("st_undo_none")), since(p, from).toString());
        click(p, 47, ClickType.LEFT);
        assertTrue(since(p, from).contains(bar("st_undo_none")), since(p, from).toString());
        p.closeInventory();
        // /statek reset answers with a confirmation request rather than clearing the ship at once.
        assertTrue(stand.command(p, "statek reset").contains(bar("st_reset_confirm")));
        // A second bare /statek leaves build mode: ADVENTURE and the st_off bar.
        got = stand.command(p, "statek");
        assertTrue(got.contains("gamemode: ADVENTURE") && got.contains(bar("st_off")), got.toString());
    }

    // --- D7: first steps -------------------------------------------------------------------------

    @Test
    void stepsPanelToggles() {
        HostPlayer p = onDeck("Gosc2");
        // On arrival the steps sidebar is already shown, its title formatted with 0 and 5.
        assertTrue(p.received().stream().anyMatch(s -> s.startsWith("sidebar: " + M.get("fs_title", 0, 5))), p.received().toString());
        // /kroki toggles the panel: the first call hides it, logged as "sidebar: (none)", and the
        // second shows it again.
        List<String> got = stand.command(p, "kroki");
        assertTrue(got.contains(bar("fs_hidden")) && got.contains("sidebar: (none)"), got.toString());
        got = stand.command(p, "kroki");
        assertTrue(got.stream().anyMatch(s -> s.startsWith("sidebar: " + M.get("fs_title", 0, 5))), got.toString());
    }

    // --- D8, D9: faction windows and the station boards ------------------------------------------

    @Test
    void factionWindowsOpenPerCommand() {
        HostPlayer p = onDeck("Zielinski");
        stand.run(40);
        // Each row pairs a command with the window key it must open for this player; /frakcja and
        // /misje open the same missions window here.
        String[][] cases = {{"frakcja", "fc_title_missions"}, {"misje", "fc_title_missions"}, {"ranking", "fc_title_ranking"},
                {"front", "fc_title_front"}};
        for (String[] c : cases) {
            p.closeInventory();
            List<String> got = stand.command(p, c[0]);
            assertTrue(opened(got, M.get(c[1])), c[0] + " " + got);
        }
        // Without a faction, /frakcja offers to pick one.
        HostPlayer none = onDeck("Wojcik");
        stand.run(40);
        none.closeInventory();
        // The failure message prints all the second player's received lines, not just those from
        // this command.
        assertTrue(opened(stand.command(none, "frakcja"), M.get("fc_title_faction")), none.received().toString());
    }

    @Test
    void stationBoardsShowRankingAndOpenIt() {
        HostPlayer p = onDeck("Nowak");
        // The pack is reported as loaded, and 10 ticks pass before the boards on the deck are
        // read.
        p.pack(PlayerResourcePackStatusEvent.Status.SUCCESSFULLY_LOADED);
        stand.run(10);
        HostWorld w = (HostWorld) stand.server.getWorld("wdcz_training");
        int oz = p.getLocation().getBlockZ();
        StringBuilder shown = new StringBuilder();
        HostInteraction hit = null;
        for (HostEntity e : w.entities()) {
            // Entities more than 150 blocks from the player's deck along z are skipped, so only
            // this deck's boards are read.
            if (Math.abs(e.getLocation().getZ() - oz) > 150) continue;
            // Texts and item descriptions are joined with '|', so "|PLAYER_HEAD|" matches a whole
            // item description and not part of a longer name.
            if (e instanceof HostTextDisplay d) shown.append(HostText.plain(d.text())).append('|');
            if (e instanceof HostItemDisplay d) shown.append(HostInventory.describe(d.getItemStack())).append('|');
            // The first interaction entity found is kept as the hit box to click.
            if (e instanceof HostInteraction i && hit == null) hit = i;
        }
        // The ranking board: the season, the top row's rank (Wisniewska, 1420 LY) and the players' heads.
        String season = stand.results.data().getAsJsonObject("faction").getAsJsonObject("season").get("name").getAsString();
        // The board shows the season name in upper case as the results data gives it.
        assertTrue(shown.toString().contains(season.toUpperCase()) && shown.toString().contains("PULSAR")
                && shown.toString().contains("|PLAYER_HEAD|"), shown.toString());
        p.closeInventory();
        int from = p.received().size();
        // A right click (use) on the hit box opens a 54-slot chest window.
        p.use(hit);
        stand.run(5);
        assertTrue(since(p, from).stream().anyMatch(s -> s.startsWith("inventory: ") && s.endsWith("(CHEST, 54 slots)")),
                since(p, from).toString());
        // a left click (an attack on the hit box) opens it too
        p.closeInventory();
        from = p.received().size();
        p.hit(hit);
        stand.run(5);
        assertTrue(since(p, from).stream().anyMatch(s -> s.startsWith("inventory: ") && s.endsWith("(CHEST, 54 slots)")),
                since(p, from).toString());
    }

    // --- D10: profile ----------------------------------------------------------------------------

    @Test
    void profileOpensOwnAndOthers() {
        HostPlayer p = onDeck("Zielinski");
        // With a name, /profil opens that player's profile; without one, the player's own, whose
        // title uses a different key.
        assertTrue(opened(stand.command(p, "profil Nowak"), M.get("pf_title_plain", "Nowak")));
        p.closeInventory();
        assertTrue(opened(stand.command(p, "profil"), M.get("pf_title_own_plain", "Zielinski")), p.received().toString());
    }

    // --- D11: a crew forms through /zapros and /stacja -------------------------------------------

    @Test
    void crewFormsThroughInviteAndStation() {
        HostPlayer host = onDeck("Nowak");
        HostPlayer guest = onDeck("Mazur");
        stand.run(40);
        host.closeInventory();
        // Before any guest joins, /stacja shows the host its crew window.
        assertTrue(opened(stand.command(host, "stacja"), M.get("st_crew_title")));
        host.closeInventory();
        guest.closeInventory();
        // The count is taken before crew runs, so the host's notice that the guest joined is among
        // the checked lines.
        int from = host.received().size();
        crew(host, guest);
        assertTrue(since(host, from).contains(bar("st_guest_joined", "Mazur")), since(host, from).toString());
        // The guest now stands on the host's deck.
        assertEquals(host.getLocation().getBlockZ(), guest.getLocation().getBlockZ(), guest.look());
        // And the crew chat (its snapshot is taken each second) reaches the host.
        stand.run(20);
        from = host.received().size();
        // One tick after the chat is enough for the crew message to reach the host.
        guest.chat("cześć");
        stand.run(1);
        assertTrue(since(host, from).stream().anyMatch(s -> s.startsWith("chat: [" + M.get("st_chat_tag") + "]")
                && s.endsWith("cześć")), since(host, from).toString());
    }

    // --- rules and branches ----------------------------------------------------------------------

    @Test
    void guestIsRefusedHostActions() {
        HostPlayer host = onDeck("Kowal");
        HostPlayer guest = onDeck("Nowak");
        stand.run(40);
        host.closeInventory();
        guest.closeInventory();
        crew(host, guest);
        guest.closeInventory();
        // A guest is refused each host action: starting a queue, entering build mode and inviting.
        assertTrue(stand.command(guest, "graj bedwars").contains(bar("play_err_not_host")));
        assertTrue(stand.command(guest, "statek").contains(bar("st_crew_closed")));
        assertTrue(stand.command(guest, "zapros Kowal").contains(bar("st_invite_guest")));
        int oz = host.getLocation().getBlockZ();
        guest.use(10, 101, oz - 24);  // the range console of the host's deck
        stand.run(2);
        // Checks all the guest's received lines, since the use is not a command with its own reply
        // list.
        assertTrue(guest.received().contains(bar("st_console_host")), guest.received().toString());
    }

    @Test
    void invitesNeedAFriendOnTheStation() {
        HostPlayer p = onDeck("Gosc5");
        // The second player is online but not a friend, which gives the third refusal.
        onDeck("Gosc6");
        // Refusals are checked in order: inviting oneself, a name not online, then a player who is
        // not a friend.
        assertTrue(stand.command(p, "zapros Gosc5").contains(bar("st_invite_self")));
        assertTrue(stand.command(p, "zapros Nikt").contains(bar("st_not_here", "Nikt")));
        assertTrue(stand.command(p, "zapros Gosc6").contains(bar("st_not_friend", "Gosc6")));
    }

    @Test
    void marketBuyRefusedWithTooLittleBalance() {
        HostPlayer p = onDeck("Zielinski");
        stand.run(40);
        p.closeInventory();
        List<String> got = stand.command(p, "market");
        int tile = -1;
        // Finds the item's slot in the logged window lines the same way as in the buying test.
        for (String s : got) if (s.contains("\"Miecz Zorzy\"")) tile = Integer.parseInt(s.substring(5, s.indexOf(':')));
        click(p, tile, ClickType.SHIFT_LEFT);
        int from = p.received().size();
        click(p, 1, ClickType.LEFT);
        got = since(p, from);
        // The refusal text is compared literally, together with a bass note sound.
        assertTrue(got.contains("actionbar: Za mało kredytów.") && got.contains("sound: BLOCK_NOTE_BLOCK_BASS"), got.toString());
        assertTrue(!got.contains(bar("mk_bought", "Miecz Zorzy")));
        // The balance in the results data stays at 300, showing that nothing was charged.
        assertEquals(300, player("Zielinski").get("balance").getAsInt());
    }
}

/** With auto.role all there is no station: every station command only answers that it lives there. */
class StationCommandsOffTest {

    @Test
    void everyStationCommandAnswersStationOnly() throws Exception {
        // The try-with-resources closes this class's own Stand even when an assertion fails.
        try (Stand stand = new Stand("all", Map.of("auto.enabled", false))) {
            HostPlayer p = stand.join("Kowal");
            // Expected texts use the player's own messages rather than the fixed Polish set.
            GameMessages m = GameMessages.of(p);
            // Neighbours differ: the host keeps a repeated action bar once.
            String[][] cases = {{"graj", "play_station_only"}, {"skiny", "mk_station_only"}, {"prywatny", "priv_station_only"},
                    {"skaner", "mk_station_only"}, {"statek", "st_station_only"}, {"market", "mk_station_only"},
                    {"kroki", "fs_station_only"}, {"frakcja", "fc_station_only"}, {"profil", "pf_station_only"},
                    {"misje", "fc_station_only"}, {"stacja", "st_training_only"}, {"ranking", "fc_station_only"},
                    {"zapros Nowak", "st_training_only"}, {"front", "fc_station_only"}};
            // Each command must answer with its key, and no command may move the player into
            // wdcz_training.
            for (String[] c : cases) {
                List<String> got = stand.command(p, c[0]);
                assertTrue(got.contains("actionbar: " + m.get(c[1])), c[0] + " " + got);
                assertNotEquals("wdcz_training", p.getWorld().getName());
            }
        }
    }
}
