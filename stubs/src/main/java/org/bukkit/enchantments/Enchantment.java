// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package org.bukkit.enchantments;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * The constants here are fixed, each with a minecraft key and a set maximum level, whereas Paper's
 * Enchantment is abstract and takes its values from the registry.
 */
public final class Enchantment implements Keyed {
    public static final Enchantment PROTECTION = new Enchantment("protection", 4);
    public static final Enchantment FEATHER_FALLING = new Enchantment("feather_falling", 4);
    public static final Enchantment SHARPNESS = new Enchantment("sharpness", 5);
    public static final Enchantment KNOCKBACK = new Enchantment("knockback", 2);
    public static final Enchantment EFFICIENCY = new Enchantment("efficiency", 5);
    public static final Enchantment UNBREAKING = new Enchantment("unbreaking", 3);
    public static final Enchantment POWER = new Enchantment("power", 5);
    public static final Enchantment PUNCH = new Enchantment("punch", 2);
    public static final Enchantment INFINITY = new Enchantment("infinity", 1);
    public static final Enchantment DENSITY = new Enchantment("density", 5);
    public static final Enchantment BREACH = new Enchantment("breach", 4);
    public static final Enchantment WIND_BURST = new Enchantment("wind_burst", 3);
    public static final Enchantment LUNGE = new Enchantment("lunge", 3);

    private final NamespacedKey key;
    private final int maxLevel;

    private Enchantment(String key, int maxLevel) {
        this.key = NamespacedKey.minecraft(key);
        this.maxLevel = maxLevel;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public int getMaxLevel() {
        return maxLevel;
    }
}
