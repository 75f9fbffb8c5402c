// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.

package org.bukkit.event.entity;

import java.util.Map;
import org.bukkit.entity.Entity;

// Shares EntityDamageEvent's HandlerList, so EntityDamageEvent handlers see it too.
public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;
    private final boolean critical;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, double damage,
                                     boolean critical) {
        this(damager, damagee, cause, Map.of(DamageModifier.BASE, damage), critical);
    }

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause,
                                     Map<DamageModifier, Double> modifiers, boolean critical) {
        super(damagee, cause, modifiers);
        this.damager = damager;
        this.critical = critical;
    }

    public Entity getDamager() {
        return damager;
    }

    public boolean isCritical() {
        return critical;
    }
}
