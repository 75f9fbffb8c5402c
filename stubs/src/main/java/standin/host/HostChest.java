// Stand-in host: a plain in-memory server behind the Paper API stand-in, so the WDCZ plug-in runs without Minecraft.
package standin.host;

import org.bukkit.block.Chest;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.Inventory;

// A placed chest (always single: 27 slots).
public class HostChest extends HostContainer implements Chest {
    public HostChest(HostWorld world, int x, int y, int z, BlockData data) {
        super(world, x, y, z, data);
    }

    @Override public Inventory getBlockInventory() { return getInventory(); }
}
