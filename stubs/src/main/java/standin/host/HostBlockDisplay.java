// Stand-in host: a plain in-memory server behind the Paper API stand-in, so the WDCZ plug-in runs without Minecraft.
package standin.host;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;

public class HostBlockDisplay extends HostDisplay implements BlockDisplay {
    protected BlockData block = Material.AIR.createBlockData();

    public HostBlockDisplay(HostWorld world, Location at) {
        super(world, at);
    }

    @Override public String describe() { return super.describe() + " block " + block.getAsString(); }

    @Override public BlockData getBlock() { return block.clone(); }

    @Override public void setBlock(BlockData block) { this.block = block.clone(); }
}
