// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package io.papermc.paper.datacomponent;

import io.papermc.paper.datacomponent.item.BlocksAttacks;
import io.papermc.paper.datacomponent.item.Equippable;

public final class DataComponentTypes {
    public static final DataComponentType.Valued<Equippable> EQUIPPABLE = new DataComponentType.Valued<>("equippable");
    public static final DataComponentType.Valued<BlocksAttacks> BLOCKS_ATTACKS = new DataComponentType.Valued<>("blocks_attacks");

    private DataComponentTypes() {}
}
