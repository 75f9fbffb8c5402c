// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.

package org.bukkit.event.entity;

import java.util.EnumMap;
import java.util.Map;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * Unlike Bukkit, the stub has no no-argument getDamage, and its DamageModifier enum lacks
 * HARD_HAT.
 */
public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private boolean cancelled;
    private final DamageCause cause;
    private final Map<DamageModifier, Double> modifiers;

    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        this(damagee, cause, Map.of(DamageModifier.BASE, damage));
    }

    // The modifiers present are the applicable ones; reductions are negative values.
    public EntityDamageEvent(Entity damagee, DamageCause cause, Map<DamageModifier, Double> modifiers) {
        super(damagee);
        this.cause = cause;
        this.modifiers = new EnumMap<>(DamageModifier.class);
        this.modifiers.putAll(modifiers);
    }

    public DamageCause getCause() {
        return cause;
    }

    public boolean isApplicable(DamageModifier type) {
        return modifiers.containsKey(type);
    }

    public double getDamage(DamageModifier type) {
        Double d = modifiers.get(type);
        return d == null ? 0 : d;
    }

    public void setDamage(DamageModifier type, double damage) {
        if (!modifiers.containsKey(type)) throw new UnsupportedOperationException(type + " is not applicable");
        modifiers.put(type, damage);
    }

    /** Sets the base damage. */
    public void setDamage(double damage) {
        modifiers.put(DamageModifier.BASE, damage);
    }

    public double getFinalDamage() {
        double sum = 0;
        for (double d : modifiers.values()) sum += d;
        return sum;
    }

    public enum DamageModifier {
        BASE,
        BLOCKING,
        ARMOR,
        RESISTANCE,
        MAGIC,
        ABSORPTION
    }

    public enum DamageCause {
        ENTITY_ATTACK,
        ENTITY_SWEEP_ATTACK,
        PROJECTILE,
        ENTITY_EXPLOSION,
        BLOCK_EXPLOSION,
        FALL,
        FIRE,
        FIRE_TICK,
        LAVA,
        DROWNING,
        VOID,
        KILL,
        CUSTOM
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
