// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.

package com.destroystokyo.paper.event.server;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ServerTickEndEvent extends Event {
    private final int tickNumber;
    private final double tickDuration;

    // tickDuration in milliseconds.
    public ServerTickEndEvent(int tickNumber, double tickDuration) {
        this.tickNumber = tickNumber;
        this.tickDuration = tickDuration;
    }

    public int getTickNumber() {
        return tickNumber;
    }

    public double getTickDuration() {
        return tickDuration;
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
