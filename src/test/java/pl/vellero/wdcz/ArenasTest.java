package pl.vellero.wdcz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import pl.vellero.wdcz.games.GameMessages;
import standin.host.HostPlayer;

/** The arenas of the added map classes, built by the pool warm-up and played to the end. */
class ArenasTest {

    static Stand stand;
    static final GameMessages PL = new GameMessages("pl");
    static final List<LogRecord> log = Collections.synchronizedList(new ArrayList<>());
    static final List<String> POOLS = List.of("bedwars-orbita", "bedwars-korona", "bedwars-odlamki", "bridge-przeslo",
            "duels-szyb", "duels-pierscien", "duels-kra", "duels-oltarz", "duels-kowadlo");
    static List<LogRecord> warmUp;
    static int next = 1;

    @BeforeAll
    static void start() throws Exception {
        Map<String, Object> s = new HashMap<>();
        s.put("minigames.countdown-seconds", 1);
        s.put("minigames.kit-prep-seconds", 0);
        s.put("minigames.protection-seconds", 0);
        s.put("minigames.bridge-goals-to-win", 1);
        s.put("auto.enabled", false);
        List<String> bypass = new ArrayList<>();
        for (int i = 1; i <= 18; i++) bypass.add("Gracz" + i);
        s.put("gate.bypass", bypass);
        stand = new Stand("all", s);
        stand.plugin.getLogger().addHandler(new Handler() {
            @Override public void publish(LogRecord r) { log.add(r); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        until(() -> POOLS.stream().allMatch(id -> built(id)), 3000);
        warmUp = List.copyOf(log);
    }

    @AfterAll
    static void stop() {
        stand.close();
    }

    static boolean built(String pool) {
        synchronized (log) {
            return log.stream().anyMatch(r -> r.getMessage().contains("– " + pool + " zbudowana"));
        }
    }

    static List<String> problems(List<LogRecord> records) {
        return records.stream().filter(r -> r.getLevel().intValue() >= Level.WARNING.intValue())
                .map(LogRecord::getMessage).toList();
    }

    static void until(BooleanSupplier done, int ticks) {
        for (int i = 0; i < ticks && !done.getAsBoolean(); i++) stand.run(0);
        assertTrue(done.getAsBoolean(), "not reached in " + ticks + " ticks");
    }

    static boolean said(HostPlayer p, String text) {
        synchronized (p.received()) {
            return p.received().stream().anyMatch(l -> l.startsWith("chat: ") && l.contains(text));
        }
    }

    static boolean over(HostPlayer p) {
        return stand.plugin.games().gameOf(p.getUniqueId()) == null;
    }

    /** The nearest block of that kind within 25 blocks across and 4 down of {@code at}. */
    static int[] find(Location at, Material m) {
        for (int r = 0; r <= 25; r++)
            for (int x = -r; x <= r; x++)
                for (int z = -r; z <= r; z++)
                    for (int y = -4; y <= 1; y++)
                        if (at.getWorld().getBlockAt(at.getBlockX() + x, at.getBlockY() + y, at.getBlockZ() + z).getType() == m)
                            return new int[]{at.getBlockX() + x, at.getBlockY() + y, at.getBlockZ() + z};
        throw new AssertionError("no " + m + " near " + at);
    }

    @Test
    void warmUpBuildsTheNewArenasWithoutErrors() {
        for (String pool : POOLS) assertTrue(built(pool), pool);
        assertEquals(List.of(), problems(warmUp));
    }

    /** Szyb is a map of the MACE field, which DuelsKit gives to nethpot (the mace kit plays on the WIDE maps). */
    @ParameterizedTest
    @ValueSource(strings = {"bedwars@orbita", "bedwars@korona", "bedwars@odlamki", "duels:sumo@pierscien",
            "duels:sumo@kra", "duels:sumo@oltarz", "duels:sumo@kowadlo", "duels:nethpot@szyb", "bridge@przeslo"})
    void matchPlaysToItsEndWithCinematicsAndReplay(String mode) {
        HostPlayer a = stand.join("Gracz" + next++), b = stand.join("Gracz" + next++);
        stand.server.setOp(a.getUniqueId(), true);
        // both have the server pack, so the cinema screen (bars, dips, the replay flash) is drawn for them
        a.pack(PlayerResourcePackStatusEvent.Status.SUCCESSFULLY_LOADED);
        b.pack(PlayerResourcePackStatusEvent.Status.SUCCESSFULLY_LOADED);
        int from = log.size();
        stand.command(a, "mg test " + mode + " " + a.getName() + " " + b.getName());
        // placed on the arena once the intro has played: 20 ticks in a row in survival
        int[] steady = {0};
        until(() -> {
            steady[0] = a.getGameMode() == GameMode.SURVIVAL && b.getGameMode() == GameMode.SURVIVAL ? steady[0] + 1 : 0;
            return steady[0] >= 20;
        }, 1500);
        Location sa = a.getLocation(), sb = b.getLocation();
        String loss = PL.get("ch_loss");
        boolean[] camera = {false};
        // after the decisive moment the winner watches the finish through the camera
        BooleanSupplier step = () -> {
            if (said(b, loss) && a.getSpectatorTarget() != null) camera[0] = true;
            return said(b, loss);
        };
        if (mode.startsWith("duels:sumo")) {
            // b steps off the platform (its floor is one below the feet) until it has lost
            until(() -> {
                b.move(b.getX(), sb.getY() - 2, b.getZ());
                return step.getAsBoolean();
            }, 1500);
        } else if (mode.startsWith("bridge")) {
            // a walks across to the other side's goal pit, 32 out from the middle, and drops in
            double goal = (sa.getX() + sb.getX()) / 2 + 32;
            until(() -> {
                if (a.getX() < goal - 1) a.move(a.getX() + 1, sa.getY(), sa.getZ());
                else a.move(goal, sa.getY() - 2, sa.getZ());
                return step.getAsBoolean();
            }, 1500);
        } else {
            if (mode.startsWith("bedwars")) {
                int[] bed = find(sb, Material.RED_BED);
                until(() -> {
                    a.breakBlock(bed[0], bed[1], bed[2]);
                    return sb.getWorld().getBlockAt(bed[0], bed[1], bed[2]).getType() != Material.RED_BED;
                }, 600);
            }
            for (int i = 0; i < 300 && !step.getAsBoolean(); i++) {
                a.hit(b);
                for (int t = 0; t < 11; t++) {
                    stand.run(0);
                    step.getAsBoolean();
                }
            }
        }
        until(() -> {
            step.getAsBoolean();
            return over(a) && over(b);
        }, 2000);

        assertTrue(said(a, PL.get("ch_win")), mode);
        assertTrue(camera[0], mode + ": no closing cinematic");
        // the replay's flash frame; a sumo ring-out leaves no fatal blow (DuelsGame keeps one only from fatal
        // damage), so sumo has no replay to show
        if (!mode.startsWith("duels:sumo")) synchronized (a.received()) {
            assertTrue(a.received().stream().anyMatch(l -> l.startsWith("equipment: own") && l.contains("CHEST=PAPER")),
                    mode + ": no replay");
        }
        synchronized (log) {
            assertEquals(List.of(), problems(log.subList(from, log.size())));
        }
    }
}
