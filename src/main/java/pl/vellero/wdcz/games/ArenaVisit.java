package pl.vellero.wdcz.games;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Visiting arenas from the lobby: a visitor is sent to an arena with flight on,
 * the nearby crowd can wave or roar on demand, and leaving returns the visitor
 * to where they came from with the flight permission they had before.
 */
final class ArenaVisit {
    private final Lobby lobby;
    private final Map<UUID, Location> cameFrom = new HashMap<>();
    private final Map<UUID, Boolean> couldFly = new HashMap<>();

    ArenaVisit(Lobby lobby) {
        this.lobby = lobby;
    }

    /**
     * Sends the player to the named arena. The starting point and flight
     * permission are only recorded when the player was not already visiting.
     */
    boolean visit(Player p, String arena) {
        // Read before goTo, which moves the player and may change their flight.
        Location before = p.getLocation();
        boolean visiting = lobby.inLobby(p);
        boolean flew = p.getAllowFlight();
        if (!lobby.goTo(p, arena)) return false;
        // A player hopping between arenas keeps their first origin and flight state, so leave
        // returns them to where the visit began.
        if (!visiting) {
            cameFrom.put(p.getUniqueId(), before);
            couldFly.put(p.getUniqueId(), flew);
        }
        p.setAllowFlight(true);
        p.setFlying(true);
        Crowd c = lobby.crowdNear(p);
        if (c != null) c.wave();
        return true;
    }

    /** Makes the nearby crowd wave; only while in the lobby. */
    boolean wave(Player p) {
        Crowd c = lobby.crowdNear(p);
        if (c == null || !lobby.inLobby(p)) return false;
        c.wave();
        return true;
    }

    /** Makes the nearby crowd roar; only while in the lobby. */
    boolean roar(Player p) {
        Crowd c = lobby.crowdNear(p);
        if (c == null || !lobby.inLobby(p)) return false;
        c.roar(2500);
        return true;
    }

    /** Leaves the lobby, restoring the recorded flight permission and location. */
    boolean leave(Player p) {
        lobby.endPreview(p);
        if (!lobby.inLobby(p)) return false;
        Location back = cameFrom.remove(p.getUniqueId());
        // A missing record counts as no flight permission.
        boolean fly = Boolean.TRUE.equals(couldFly.remove(p.getUniqueId()));
        // Flight is stopped before the permission is restored, so a player without it is not left
        // flying.
        p.setFlying(false);
        p.setAllowFlight(fly);
        // A training-hall return wins, and the recorded location is then dropped unused.
        if (lobby.backToTraining(p)) return true;
        // If the recorded world is gone, the player stays put but still counts as having left.
        if (back != null && back.getWorld() != null) p.teleport(back);
        return true;
    }

    /**
     * Drops both records without moving the player or touching flight.
     */
    void forget(UUID player) {
        cameFrom.remove(player);
        couldFly.remove(player);
    }
}
