// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package org.bukkit;

public interface Tag<T extends Keyed> extends Keyed {
    Tag<Material> BEDS = new StandInTag("beds", m -> m.name().endsWith("_BED"));
    Tag<Material> ITEMS_SWORDS = new StandInTag("swords", m -> m.name().endsWith("_SWORD"));

    boolean isTagged(T item);
}
