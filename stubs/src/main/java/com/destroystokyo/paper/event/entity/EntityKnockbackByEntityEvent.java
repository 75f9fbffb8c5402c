// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.

package com.destroystokyo.paper.event.entity;

import io.papermc.paper.event.entity.EntityKnockbackEvent;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.util.Vector;

// Shares EntityKnockbackEvent's HandlerList, so EntityKnockbackEvent handlers see it too.
public class EntityKnockbackByEntityEvent extends EntityKnockbackEvent {
    private final Entity hitBy;

    public EntityKnockbackByEntityEvent(LivingEntity entity, Entity hitBy, Cause cause, Vector knockback) {
        super(entity, cause, knockback);
        this.hitBy = hitBy;
    }

    public Entity getHitBy() {
        return hitBy;
    }
}
