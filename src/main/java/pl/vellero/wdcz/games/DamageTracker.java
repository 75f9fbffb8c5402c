package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Tracks who hit whom and decides, at a death, who gets the kill and who the
 * assists. The clock is passed in by the caller.
 */
public final class DamageTracker {

    /** How long a hit still counts towards a kill. */
    public static final long WINDOW_MS = 10_000;

    /**
     * Who scored: {@code killer} is null when no hit within the window
     * remains. Never the victim, since self-hits are not recorded.
     */
    public record Credit(UUID killer, List<UUID> assists) {}

    // Per victim: attacker -> when they last struck, oldest first.
    private final Map<UUID, Map<UUID, Long>> hits = new HashMap<>();

    /**
     * Records a hit. Striking again moves the attacker to the newest place.
     * Self-hits are ignored.
     */
    public void hit(UUID victim, UUID attacker, long now) {
        if (victim.equals(attacker)) {
            return;
        }
        Map<UUID, Long> byAttacker = hits.computeIfAbsent(victim, v -> new LinkedHashMap<>());
        // Removed first because put on an existing key keeps its old place in a LinkedHashMap.
        byAttacker.remove(attacker);
        byAttacker.put(attacker, now);
    }

    /**
     * Who struck last within {@code windowMs}, without consuming anything.
     */
    public UUID lastAttacker(UUID victim, long now, long windowMs) {
        Map<UUID, Long> byAttacker = hits.get(victim);
        if (byAttacker == null) return null;
        UUID last = null;
        for (Map.Entry<UUID, Long> e : byAttacker.entrySet()) {
            // Inclusive: a hit exactly windowMs old still counts. Entries run oldest first, so the
            // last match is the newest.
            if (now - e.getValue() <= windowMs) {
                last = e.getKey();
            }
        }
        return last;
    }

    /**
     * Consumes the victim's history: the newest attacker within the window is
     * the killer, the other attackers within the window are assists.
     */
    public Credit resolveDeath(UUID victim, long now) {
        // Removed even when nothing falls within the window, so a later death starts empty.
        Map<UUID, Long> byAttacker = hits.remove(victim);
        if (byAttacker == null) {
            return new Credit(null, List.of());
        }
        UUID killer = null;
        List<UUID> assists = new ArrayList<>();
        for (Map.Entry<UUID, Long> e : byAttacker.entrySet()) {
            // A hit exactly WINDOW_MS old still counts.
            if (now - e.getValue() > WINDOW_MS) continue;
            // The previous candidate becomes an assist, so assists run oldest first and each
            // attacker appears once.
            if (killer != null) assists.add(killer);
            killer = e.getKey();
        }
        return new Credit(killer, assists);
    }

    /** Forgets every recorded hit. */
    public void clear() {
        hits.clear();
    }
}
