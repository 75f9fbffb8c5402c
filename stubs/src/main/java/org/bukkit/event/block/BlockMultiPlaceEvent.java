// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.

package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

// Shares BlockPlaceEvent's HandlerList, so BlockPlaceEvent handlers see it too.
public class BlockMultiPlaceEvent extends BlockPlaceEvent {
    private final List<BlockState> states;

    public BlockMultiPlaceEvent(Block placedBlock, List<BlockState> replacedStates, ItemStack itemInHand,
                                Player player, EquipmentSlot hand) {
        super(placedBlock, replacedStates.get(0), itemInHand, player, hand);
        this.states = List.copyOf(replacedStates);
    }

    public List<BlockState> getReplacedBlockStates() {
        return states;
    }
}
