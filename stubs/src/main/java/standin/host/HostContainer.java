// Stand-in host: a plain in-memory server behind the Paper API stand-in, so the WDCZ plug-in runs without Minecraft.
package standin.host;

import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.Inventory;

// A placed container; its inventory is the world's live one for that position.
public class HostContainer extends HostBlockState implements Container {
    public HostContainer(HostWorld world, int x, int y, int z, BlockData data) {
        super(world, x, y, z, data);
    }

    @Override public Inventory getInventory() { return world.tile(x, y, z, this); }
}
