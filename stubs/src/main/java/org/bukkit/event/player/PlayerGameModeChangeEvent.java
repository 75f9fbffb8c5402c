// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.

package org.bukkit.event.player;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PlayerGameModeChangeEvent extends PlayerEvent implements Cancellable {
    private boolean cancelled;
    private final GameMode newGameMode;
    private final Cause cause;

    public PlayerGameModeChangeEvent(Player player, GameMode newGameMode, Cause cause) {
        super(player);
        this.newGameMode = newGameMode;
        this.cause = cause;
    }

    public GameMode getNewGameMode() {
        return newGameMode;
    }

    public Cause getCause() {
        return cause;
    }

    /**
     * Fewer causes than Paper's enum, which also has values such as DEFAULT_GAMEMODE and
     * HARDCORE_DEATH.
     */
    public enum Cause {
        COMMAND,
        PLUGIN,
        UNKNOWN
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
