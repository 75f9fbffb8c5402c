// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.

package com.destroystokyo.paper.event.player;

import org.bukkit.advancement.Advancement;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class PlayerAdvancementCriterionGrantEvent extends PlayerEvent implements Cancellable {
    private boolean cancelled;
    private final Advancement advancement;
    private final String criterion;

    public PlayerAdvancementCriterionGrantEvent(Player player, Advancement advancement, String criterion) {
        super(player);
        this.advancement = advancement;
        this.criterion = criterion;
    }

    public Advancement getAdvancement() {
        return advancement;
    }

    public String getCriterion() {
        return criterion;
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
