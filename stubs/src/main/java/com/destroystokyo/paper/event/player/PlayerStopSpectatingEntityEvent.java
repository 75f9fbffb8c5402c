// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.

package com.destroystokyo.paper.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class PlayerStopSpectatingEntityEvent extends PlayerEvent implements Cancellable {
    private boolean cancelled;
    private final Entity spectatorTarget;

    public PlayerStopSpectatingEntityEvent(Player player, Entity spectatorTarget) {
        super(player);
        this.spectatorTarget = spectatorTarget;
    }

    public Entity getSpectatorTarget() {
        return spectatorTarget;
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
