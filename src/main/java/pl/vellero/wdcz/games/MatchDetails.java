package pl.vellero.wdcz.games;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.ToIntFunction;

/**
 * Per-match breakdown collected alongside the round stats — everything a MatchRecorded payload
 * carries beyond the scoreboard (damage, projectiles, gapples, round timing). Pure logic; the owning
 * game feeds this one. Records ONE match.
 */
public final class MatchDetails {

    private static final class Line {
        double dealt;
        double taken;
        int hits;
        int shot;
        int arrowHits;
        int gapples;
        int firstHits;
    }

    /** One round's result as it happened — duration and who drew first blood. */
    record Round(int winnerTeam, int durationSec, Integer firstHitTeam) {}

    private final Map<UUID, Line> lines = new LinkedHashMap<>();
    private final List<Round> rounds = new ArrayList<>();
    private long matchStart;
    private long roundStart;
    private Integer firstHitTeam;

    private Line of(UUID id) {
        return lines.computeIfAbsent(id, k -> new Line());
    }

    /** Stamp the start of a round; the first stamp starts the match clock. */
    void roundStarted(long now) {
        // A clock reading of 0 means the match clock is unset, so only the first round after
        // construction sets matchStart.
        if (matchStart == 0L) matchStart = now;
        roundStart = now;
        // First blood is tracked per round, so each new round clears it.
        firstHitTeam = null;
    }

    /**
     * Record a melee landing hit for {@code attacker} alone. Coarser than {@link #damage}: counts
     * hits only, not summed damage dealt or first hits.
     */
    void hit(UUID attacker) {
        if (attacker != null) of(attacker).hits++;
    }

    /**
     * Record damage actually applied. Hits and first bloods fall out of the same positive amount.
     * A null or self {@code attacker} counts as taken only.
     */
    void damage(UUID victim, UUID attacker, int attackerTeam, double amount, boolean projectile) {
        // Zero or negative amounts are dropped entirely, so they never count as taken or as a hit.
        if (amount <= 0) return;
        of(victim).taken += amount;
        if (attacker == null || attacker.equals(victim)) return;
        Line l = of(attacker);
        l.dealt += amount;
        if (projectile) l.arrowHits++;
        else l.hits++;
        // Only damage() can claim first blood; hit() never sets it, and self or null-attacker
        // damage cannot claim it either.
        if (firstHitTeam == null) { // first blood of the round
            firstHitTeam = attackerTeam;
            l.firstHits++;
        }
    }

    double dealt(UUID player) {
        return of(player).dealt;
    }

    double taken(UUID player) {
        return of(player).taken;
    }

    /** A projectile was shot. */
    void shot(UUID player) {
        of(player).shot++;
    }

    void gapple(UUID player) {
        of(player).gapples++;
    }

    /** Close a round won by {@code winnerTeam}. */
    void roundEnded(int winnerTeam, long now) {
        rounds.add(new Round(winnerTeam, seconds(now - roundStart), firstHitTeam));
    }

    int rounds() {
        return rounds.size();
    }

    private static int seconds(long millis) {
        // Rounds to the nearest second and clamps negatives to 0, e.g. 1499 ms gives 1 and 1500 ms
        // gives 2.
        return (int) Math.max(0, Math.round(millis / 1000.0));
    }

    /**
     * The camelCase MatchRecorded {@code details} body. Kills/deaths are read from {@code stats};
     * damage is rounded to tenths.
     */
    JsonObject toJson(String arena, long now, List<UUID> players, java.util.function.ToIntFunction<UUID> teamOf,
                      GameStats stats) {
        JsonObject d = new JsonObject();
        if (arena == null) d.add("arena", JsonNull.INSTANCE); else d.addProperty("arena", arena);
        // A match whose rounds never started reports a duration of 0.
        d.addProperty("durationSec", matchStart == 0L ? 0 : seconds(now - matchStart));
        JsonArray rs = new JsonArray();
        for (Round r : rounds) {
            JsonObject o = new JsonObject();
            o.addProperty("winnerTeam", r.winnerTeam());
            o.addProperty("durationSec", r.durationSec());
            if (r.firstHitTeam() == null) o.add("firstHitTeam", JsonNull.INSTANCE);
            else o.addProperty("firstHitTeam", r.firstHitTeam());
            rs.add(o);
        }
        d.add("rounds", rs);
        JsonArray ps = new JsonArray();
        for (UUID id : players) {
            // of() creates an empty line, so listed players with no recorded events still appear
            // with zero counts.
            Line l = of(id);
            JsonObject o = new JsonObject();
            o.addProperty("minecraftUuid", id.toString());
            o.addProperty("team", teamOf.applyAsInt(id));
            o.addProperty("kills", stats.kills(id));
            o.addProperty("deaths", stats.deaths(id));
            // Rounds to tenths, e.g. 12.34 gives 12.3 and 12.35 gives 12.4.
            o.addProperty("damageDealt", Math.round(l.dealt * 10) / 10.0);
            o.addProperty("damageTaken", Math.round(l.taken * 10) / 10.0);
            o.addProperty("hits", l.hits);
            o.addProperty("arrowsShot", l.shot);
            // Clamped to arrowsShot, so arrowsHit never exceeds arrowsShot even when projectile
            // damage arrives without a matching shot() call.
            o.addProperty("arrowsHit", Math.min(l.arrowHits, l.shot));
            o.addProperty("gapples", l.gapples);
            o.addProperty("firstHits", l.firstHits);
            ps.add(o);
        }
        d.add("players", ps);
        return d;
    }
}
