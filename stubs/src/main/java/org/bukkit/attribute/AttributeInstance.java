// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package org.bukkit.attribute;

import org.bukkit.NamespacedKey;

public interface AttributeInstance {
    void setBaseValue(double value);

    double getValue();

    AttributeModifier getModifier(NamespacedKey key);

    void addModifier(AttributeModifier modifier);

    void addTransientModifier(AttributeModifier modifier);

    void removeModifier(NamespacedKey key);
}
