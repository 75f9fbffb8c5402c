// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.

package com.destroystokyo.paper.event.server;

import net.kyori.adventure.text.Component;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.util.CachedServerIcon;

/**
 * This stub extends Event directly and its player counts are fixed, unlike Paper, where the class
 * extends ServerListPingEvent and has setNumPlayers and setMaxPlayers.
 */
public class PaperServerListPingEvent extends Event implements Cancellable {
    private boolean cancelled;
    private final int numPlayers;
    private final int maxPlayers;
    private Component motd;
    private CachedServerIcon icon;

    public PaperServerListPingEvent(Component motd, int numPlayers, int maxPlayers, CachedServerIcon icon) {
        this.motd = motd;
        this.numPlayers = numPlayers;
        this.maxPlayers = maxPlayers;
        this.icon = icon;
    }

    public Component motd() {
        return motd;
    }

    public void motd(Component motd) {
        this.motd = motd;
    }

    public int getNumPlayers() {
        return numPlayers;
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public CachedServerIcon getServerIcon() {
        return icon;
    }

    public void setServerIcon(CachedServerIcon icon) {
        this.icon = icon;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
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
