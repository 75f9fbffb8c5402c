// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package org.bukkit;

import java.util.function.Predicate;

/** A material tag computed from the material names. */
final class StandInTag implements Tag<Material> {
    private final NamespacedKey key;
    private final Predicate<Material> test;

    StandInTag(String key, Predicate<Material> test) {
        this.key = NamespacedKey.minecraft(key);
        this.test = test;
    }

    @Override
    public boolean isTagged(Material item) {
        return item != null && test.test(item);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}
