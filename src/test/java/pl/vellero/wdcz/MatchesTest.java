package pl.vellero.wdcz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.BlockDisplay;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import pl.vellero.wdcz.games.GameMessages;
import standin.host.HostPlayer;

/** F0–F5: the matches, played through /mg by players who hit, walk, break and quit. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MatchesTest {

    static Stand stand;
    static final GameMessages PL = new GameMessages("pl");

    @BeforeAll
    static void start() throws Exception {
        Map<String, Object> s = new HashMap<>();
        s.put("minigames.countdown-seconds", 1);
        s.put("minigames.intro", false);
        s.put("minigames.kit-prep-seconds", 0);
        s.put("minigames.protection-seconds", 0);
        s.put("minigames.bridge-goals-to-win", 1);
        s.put("minigames.flagwars-captures", 1);
        for (String k : List.of("duels-replay", "bridge-replay", "bridge-goal-cam", "bedwars-replay", "skywars-replay"))
            s.put("minigames." + k, false);
        s.put("auto.enabled", false);
        s.put("max-attempts", 1);
        List<String> bypass = new ArrayList<>();
        for (int i = 1; i <= 14; i++) bypass.add("Gracz" + i);
        s.put("gate.bypass", bypass);
        stand = new Stand("all", s);
    }

    @AfterAll
    static void stop() {
        stand.close();
    }

    static HostPlayer admin(String name) {
        HostPlayer p = stand.join(name);
        stand.server.setOp(p.getUniqueId(), true);
        return p;
    }

    static boolean got(HostPlayer p, String kind, String text) {
        synchronized (p.received()) {
            return p.received().stream().anyMatch(l -> l.startsWith(kind + ": ") && l.contains(text));
        }
    }

    static long count(HostPlayer p, String kind, String text) {
        synchronized (p.received()) {
            return p.received().stream().filter(l -> l.startsWith(kind + ": ") && l.contains(text)).count();
        }
    }

    static void until(BooleanSupplier done, int ticks) {
        for (int i = 0; i < ticks && !done.getAsBoolean(); i++) stand.run(1);
        assertTrue(done.getAsBoolean(), "not reached in " + ticks + " ticks");
    }

    /** Hits the victim once per hurt cooldown until {@code done} holds. */
    static void beat(HostPlayer a, HostPlayer v, BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            a.hit(v);
            stand.run(10);
        }
        assertTrue(done.getAsBoolean(), a.getName() + " did not finish " + v.getName());
    }

    /** Waits until both are placed in the arena. */
    static void placed(HostPlayer a, HostPlayer b) {
        until(() -> a.getGameMode() == GameMode.SURVIVAL && b.getGameMode() == GameMode.SURVIVAL, 200);
        stand.run(2);
    }

    static boolean over(HostPlayer p) {
        return stand.plugin.games().gameOf(p.getUniqueId()) == null;
    }

    static JsonObject match(String list, String id) {
        JsonObject d = stand.results.data();
        List<JsonElement> all = new ArrayList<>();
        if (list.equals("rankedMatches")) d.getAsJsonArray(list).forEach(all::add);
        else for (JsonElement t : d.getAsJsonArray("tournaments")) t.getAsJsonObject().getAsJsonArray("matches").forEach(all::add);
        return all.stream().map(JsonElement::getAsJsonObject).filter(m -> m.get("id").getAsString().equals(id))
                .findFirst().orElseThrow();
    }

    static JsonObject statOf(JsonObject m, String name) {
        for (JsonElement e : m.getAsJsonArray("stats"))
            if (e.getAsJsonObject().get("name").getAsString().equals(name)) return e.getAsJsonObject();
        throw new AssertionError("no stats of " + name + " in " + m);
    }

    @Test
    void boundTournamentMatchReportsItsResult() {
        HostPlayer kowal = admin("Kowal"), nowak = stand.join("Nowak");
        stand.console("wdcz match a3f1c0de01");
        stand.command(kowal, "mg start");
        beat(kowal, nowak, () -> got(nowak, "chat", PL.get("ch_loss")));
        until(() -> got(kowal, "actionbar", PL.get("mg_reported", 2, 0)), 100);

        JsonObject m = match("tournaments", "a3f1c0de01");
        assertEquals("done", m.get("status").getAsString());
        assertEquals(2, m.get("score1").getAsInt());
        assertEquals(0, m.get("score2").getAsInt());
        assertEquals(2, statOf(m, "Kowal").get("kills").getAsInt());
        assertEquals(2, statOf(m, "Nowak").get("deaths").getAsInt());
        assertEquals("p-kowal", match("tournaments", "c9d8e7f603").getAsJsonObject("participant1").get("id").getAsString());
        // an official service: the players are sent off after the match
        until(() -> got(nowak, "kick", PL.get("mg_mm_kick")) && got(kowal, "kick", PL.get("mg_mm_kick")), 400);
    }

    @Test
    void failedReportGoesToStaffAndLeavesTheMatchOpen() throws Exception {
        HostPlayer w = admin("Wisniewska"), z = stand.join("Zielinski");
        stand.console("wdcz match b7e2d4f902");
        stand.command(w, "mg start");
        beat(w, z, () -> count(z, "chat", PL.get("ch_point_for", "Wisniewska")) == 1);
        int port = stand.results.port();
        stand.results.stop();
        try {
            beat(w, z, () -> got(z, "chat", PL.get("ch_loss")));
            String[] text = PL.get("mg_report_failed", "\u0000", 2, 0).split("\u0000");
            until(() -> {
                synchronized (w.received()) {
                    return w.received().stream().anyMatch(l -> l.startsWith("chat: " + text[0]) && l.endsWith(text[1]));
                }
            }, 100);
        } finally {
            stand.results.start(port);
        }
        assertEquals("ready", match("tournaments", "b7e2d4f902").get("status").getAsString());
        assertFalse(got(w, "actionbar", PL.get("mg_reported", 2, 0)));
        until(() -> got(w, "kick", PL.get("mg_mm_kick")), 400);
    }

    @Test
    void rankedMatchSendsDetailsResultAndRating() {
        HostPlayer mazur = admin("Mazur"), wojcik = stand.join("Wojcik");
        stand.console("wdcz match e5f6a7b805");
        stand.command(mazur, "mg start");
        beat(mazur, wojcik, () -> got(wojcik, "chat", PL.get("ch_loss")));
        until(() -> got(mazur, "actionbar", PL.get("mg_reported", 1, 0)), 100);

        JsonObject m = match("rankedMatches", "e5f6a7b805");
        assertEquals("done", m.get("status").getAsString());
        JsonObject details = m.getAsJsonObject("details");
        assertEquals(m.get("server"), details.get("serverId"));
        assertEquals(2, details.getAsJsonArray("players").size());
        assertEquals(1, m.getAsJsonObject("reported").get("score1").getAsInt());
        // the rating change comes back and is shown in the winner's finisher
        JsonObject ly = m.getAsJsonArray("lyChanges").get(0).getAsJsonObject();
        int delta = ly.get("lyAfter").getAsInt() - ly.get("lyBefore").getAsInt();
        assertEquals(mazur.getUniqueId().toString().replace("-", ""), ly.get("minecraftUuid").getAsString());
        until(() -> got(mazur, "title", "+" + delta + " LY"), 300);
    }

    @Test
    void duelsIsWonOnRoundsAndGivesPlayersBack() {
        HostPlayer a = admin("Gracz1"), b = stand.join("Gracz2");
        Location before = b.getLocation();
        GameMode mode = b.getGameMode();
        stand.command(a, "mg test duels:classic Gracz1 Gracz2");
        beat(a, b, () -> got(b, "chat", PL.get("ch_loss")));

        assertTrue(got(b, "chat", PL.get("ch_first_to", 2)));
        assertEquals(2, count(b, "chat", PL.get("ch_point_for", "Gracz1")));
        assertTrue(got(a, "chat", PL.get("ch_win")));
        assertTrue(got(b, "chat", PL.get("mg_no_report")));
        until(() -> over(b), 400);
        assertEquals(before.toVector(), b.getLocation().toVector());
        assertEquals(mode, b.getGameMode());
    }

    @Test
    void bridgeDeathRespawnsAndGoalWins() {
        HostPlayer a = admin("Gracz3"), b = stand.join("Gracz4");
        stand.command(a, "mg test bridge Gracz3 Gracz4");
        placed(a, b);
        Location sa = a.getLocation(), sb = b.getLocation();
        // a death on the bridge only sends the player back to the spawn
        beat(a, b, () -> b.getHealth() == 20 && count(b, "teleport", "") > 1);
        assertFalse(got(b, "chat", PL.get("ch_point_for", "")));
        // the goal pit of the other side: 32 blocks out from the middle, below the deck
        double goalX = (sa.getX() + sb.getX()) / 2 + 32;
        until(() -> {
            a.move(goalX, sa.getY() - 2, sa.getZ());
            return got(a, "chat", PL.get("ch_win"));
        }, 200);
        assertTrue(got(b, "chat", PL.get("ch_loss")));
    }

    @Test
    void bedWarsBedDecidesRespawnOrElimination() {
        HostPlayer a = admin("Gracz5"), b = stand.join("Gracz6");
        stand.command(a, "mg test bedwars Gracz5 Gracz6");
        placed(a, b);
        Location home = b.getLocation();
        beat(a, b, () -> b.getGameMode() == GameMode.SPECTATOR);
        until(() -> got(b, "title", PL.get("mg_bw_respawn")), 40);
        until(() -> b.getGameMode() == GameMode.SURVIVAL, 200);

        int[] bed = find(home.getWorld(), home, Material.RED_BED);
        a.breakBlock(bed[0], bed[1], bed[2]);
        stand.run(2);
        assertTrue(got(b, "chat", PL.get("ch_bed_mine")));
        beat(a, b, () -> got(b, "chat", PL.get("ch_loss")));
        assertTrue(got(a, "chat", PL.get("ch_win")));
    }

    /** The nearest block of that kind within 25 blocks across and 4 down of {@code at}. */
    static int[] find(World w, Location at, Material m) {
        for (int r = 0; r <= 25; r++)
            for (int x = -r; x <= r; x++)
                for (int z = -r; z <= r; z++)
                    for (int y = -4; y <= 1; y++)
                        if (w.getBlockAt(at.getBlockX() + x, at.getBlockY() + y, at.getBlockZ() + z).getType() == m)
                            return new int[]{at.getBlockX() + x, at.getBlockY() + y, at.getBlockZ() + z};
        throw new AssertionError("no " + m + " near " + at);
    }

    @Test
    void skyWarsLastTeamStandingWins() {
        HostPlayer a = admin("Gracz7"), b = stand.join("Gracz8");
        stand.command(a, "mg test skywars Gracz7 Gracz8");
        beat(a, b, () -> got(b, "chat", PL.get("ch_loss")));
        assertTrue(got(a, "chat", PL.get("ch_win")));
        assertTrue(got(a, "chat", PL.get("mg_no_report")));
    }

    @Test
    void flagWarsCaptureWins() {
        HostPlayer a = admin("Gracz9"), b = stand.join("Gracz10");
        stand.command(a, "mg test flagwars Gracz9 Gracz10");
        placed(a, b);
        Location theirs = flag(b.getLocation()), ours = flag(a.getLocation());
        until(() -> {
            a.move(theirs.getX(), theirs.getY(), theirs.getZ());
            return got(b, "title", PL.get("fw_ours_taken", "Gracz9"));
        }, 200);
        a.move(ours.getX(), ours.getY(), ours.getZ());
        until(() -> got(a, "chat", PL.get("ch_win")), 100);
        assertTrue(got(b, "chat", PL.get("ch_loss")));
    }

    /** Where the glowing flag nearest to {@code near} stands (its feet). */
    static Location flag(Location near) {
        BlockDisplay d = near.getWorld().getNearbyEntitiesByType(BlockDisplay.class, near, 20, 6, 20).stream()
                .filter(e -> e.getBlock().getMaterial() == Material.SEA_LANTERN)
                .min(Comparator.comparingDouble(e -> e.getLocation().distanceSquared(near))).orElse(null);
        assertNotNull(d, "no flag near " + near);
        return d.getLocation().subtract(0, 1.1, 0);
    }

    @Test
    void quitterForfeitsWhenNotBackInTime() {
        HostPlayer a = admin("Gracz11"), b = stand.join("Gracz12");
        stand.command(a, "mg test duels:classic Gracz11 Gracz12");
        placed(a, b);
        stand.run(40);
        stand.server.quit(b);
        until(() -> got(a, "actionbar", PL.get("mg_away_bar", "Gracz12", 59)), 40);
        until(() -> got(a, "chat", PL.get("ch_forfeit_win")), 1400);
        until(() -> over(a), 200);
    }

    /** Last: the plug-in is disabled while a reported match and a test match run. */
    @Test
    @Order(Integer.MAX_VALUE)
    void disablingMidMatchGivesEveryPlayerBack() {
        // the match of the failed report is still open
        HostPlayer w = admin("Wisniewska"), z = stand.join("Zielinski");
        HostPlayer a = stand.join("Gracz13"), b = stand.join("Gracz14");
        Location before = a.getLocation();
        stand.console("wdcz match b7e2d4f902");
        stand.command(w, "mg start");
        placed(w, z);
        stand.command(w, "mg test duels Gracz13 Gracz14");
        placed(a, b);
        stand.server.disable();
        assertTrue(over(a) && over(b));
        assertEquals(before.toVector(), a.getLocation().toVector());
        assertEquals(GameMode.ADVENTURE, b.getGameMode());
    }
}
