// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.

package io.papermc.paper.event.player;

import org.bukkit.Location;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class AsyncPlayerSpawnLocationEvent extends Event {
    private Location spawnLocation;

    /**
     * Unlike Paper's event, this one has no connection or new-player flag, only the spawn
     * location.
     */
    public AsyncPlayerSpawnLocationEvent(Location spawnLocation) {
        super(true);
        this.spawnLocation = spawnLocation;
    }

    public Location getSpawnLocation() {
        return spawnLocation;
    }

    public void setSpawnLocation(Location location) {
        this.spawnLocation = location;
    }

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
