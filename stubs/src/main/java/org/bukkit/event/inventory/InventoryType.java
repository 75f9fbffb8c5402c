// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.

package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST,
    ANVIL,
    PLAYER,
    CRAFTING,
    CREATIVE;

    public enum SlotType {
        RESULT,
        CRAFTING,
        ARMOR,
        CONTAINER,
        QUICKBAR,
        OUTSIDE
    }
}
