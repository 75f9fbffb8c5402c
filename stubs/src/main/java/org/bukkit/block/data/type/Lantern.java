// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface Lantern extends BlockData {
    boolean isHanging();

    void setHanging(boolean hanging);
}
