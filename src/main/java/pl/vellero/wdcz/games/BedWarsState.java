package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The rules of a match - beds, respawns and eliminations per side, and the
 * sudden-death damage. Kept free of Bukkit so it can be tested without a
 * server.
 * <ul>
 *   <li>A death with the bed standing respawns; without it, it eliminates.</li>
 *   <li>When the bed timer runs out, anyone mid-respawn is owed that
 *       respawn.</li>
 *   <li>The match is won by the last side not eliminated.</li>
 * </ul>
 */
public final class BedWarsState {

    /** Minutes after which all beds are gone. */
    public static final int BEDS_GONE_MINUTES = 20;
    /** Sudden death. */
    public static final int SUDDEN_DEATH_MINUTES = 25;
    /**
     * Damage lands only when into is a positive multiple of PULSE_EVERY and grows every
     * PULSE_GROWS. For example, into 5 gives 2.0, 30 gives 4.0, 60 gives 6.0 and 29 gives 0.
     */
    public static final int PULSE_EVERY = 5;
    public static final int PULSE_GROWS = 30;

    public static double suddenDeathDamage(long into) {
        return into <= 0 || into % PULSE_EVERY != 0 ? 0 : 2.0 * (1 + into / PULSE_GROWS);
    }

    public enum Status { ALIVE, RESPAWNING, ELIMINATED }
    public enum Outcome { RESPAWN, ELIMINATED }

    private final Map<Integer, Boolean> bedAlive = new HashMap<>();
    /**
     * Members owed a respawn by bedsExpired. Each entry is spent once, in onRespawn.
     */
    private final Set<UUID> owed = new HashSet<>();
    private final Map<Integer, Map<UUID, Status>> members = new HashMap<>();
    private final int count;

    public BedWarsState(List<UUID> side1, List<UUID> side2) {
        this(List.of(side1, side2));
    }

    /** One member list per side; sides are numbered from 1. */
    public BedWarsState(List<List<UUID>> sides) {
        // Sides run 1..count, which leaves 0 free to mean no winner. LinkedHashMap keeps member
        // order for bedDestroyed's result, and a duplicate id within a side counts once.
        count = sides.size();
        for (int s = 1; s <= count; s++) {
            bedAlive.put(s, true);
            Map<UUID, Status> m = new LinkedHashMap<>();
            for (UUID id : sides.get(s - 1)) m.put(id, Status.ALIVE);
            members.put(s, m);
        }
    }

    /**
     * side must be in 1..count. Any other side finds no entry, and unboxing null throws
     * NullPointerException.
     */
    public boolean bedAlive(int side) { return bedAlive.get(side); }

    public Status status(int side, UUID id) {
        return members.get(side).get(id);
    }

    /** A death is judged against the bed as it stands now. Returns what happens to THIS player. */
    public Outcome onDeath(int side, UUID id) {
        if (bedAlive(side)) {
            members.get(side).put(id, Status.RESPAWNING);
            return Outcome.RESPAWN;
        }
        members.get(side).put(id, Status.ELIMINATED);
        return Outcome.ELIMINATED;
    }

    /**
     * Advance the member to ALIVE once respawn completes. Returns false if
     * they have nowhere to go. A member who is not {@link Status#RESPAWNING}
     * only reports whether they are ALIVE.
     * <p>
     * With the bed gone, a respawn owed from {@link #bedsExpired} is spent;
     * without one the member is eliminated.
     */
    public boolean onRespawn(int side, UUID id) {
        // An unknown member has null status and gets false.
        if (status(side, id) != Status.RESPAWNING) return status(side, id) == Status.ALIVE;
        // The bed is checked first, so an owed respawn is only spent once no bed stands.
        if (bedAlive(side) || owed.remove(id)) {
            members.get(side).put(id, Status.ALIVE);
            return true;
        }
        members.get(side).put(id, Status.ELIMINATED);
        return false;
    }

    /**
     * The bed is gone. Anyone still {@link Status#RESPAWNING} is eliminated
     * the moment this fires.
     *
     * @return the members who were waiting and are now out
     */
    public List<UUID> bedDestroyed(int side) {
        bedAlive.put(side, false);
        List<UUID> caught = new ArrayList<>();
        for (Map.Entry<UUID, Status> e : members.get(side).entrySet())
            if (e.getValue() == Status.RESPAWNING) { e.setValue(Status.ELIMINATED); caught.add(e.getKey()); }
        return caught;
    }

    /** The bed timer ran out. Every bed is gone, and anyone mid-respawn is
     *  owed that respawn. */
    public void bedsExpired() {
        for (int s = 1; s <= count; s++) {
            bedAlive.put(s, false);
            for (Map.Entry<UUID, Status> e : members.get(s).entrySet())
                if (e.getValue() == Status.RESPAWNING) owed.add(e.getKey());
        }
    }

    /** Eliminates a member outright; a side with nobody left loses its bed. */
    public void drop(int side, UUID id) {
        Map<UUID, Status> m = members.get(side);
        if (m == null || !m.containsKey(id)) return;
        m.put(id, Status.ELIMINATED);
        // m holds at least id here, so allMatch never passes on an empty side.
        if (m.values().stream().allMatch(s -> s == Status.ELIMINATED))
            bedAlive.put(side, false);
    }

    public boolean eliminated(int side) {
        // A side whose bed stands is never eliminated, even with no members. Once its bed is gone,
        // an empty side is.
        return !bedAlive(side)
                && members.get(side).values().stream().noneMatch(s -> s != Status.ELIMINATED);
    }

    /**
     * The side left standing, or 0 while more than one is - or none is.
     */
    public int winner() {
        int standing = 0;
        // Returns 0 as soon as a second standing side appears.
        for (int s = 1; s <= count; s++) if (!eliminated(s)) {
            if (standing != 0) return 0;
            standing = s;
        }
        return standing;
    }

    /** How many members of a side are not eliminated. */
    public long alive(int side) {
        // RESPAWNING members count as not eliminated.
        return members.get(side).values().stream().filter(s -> s != Status.ELIMINATED).count();
    }
}
