// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface Slab extends BlockData {
    Type getType();

    void setType(Type type);

    enum Type {
        TOP, BOTTOM, DOUBLE
    }
}
