// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package org.bukkit.entity;

import org.bukkit.block.BlockFace;
import org.bukkit.inventory.ItemStack;

public interface ItemFrame extends Entity {
    boolean setFacingDirection(BlockFace face, boolean force);

    void setItem(ItemStack item, boolean playSound);

    void setVisible(boolean visible);

    void setFixed(boolean fixed);
}
