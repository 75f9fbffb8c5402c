// Stand-in host: a plain in-memory server behind the Paper API stand-in, so the WDCZ plug-in runs without Minecraft.
package standin.host;

import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

// A block as it was when the state was taken.
public class HostBlockState implements BlockState {
    protected final HostWorld world;
    protected final int x, y, z;
    protected final BlockData data;

    public HostBlockState(HostWorld world, int x, int y, int z, BlockData data) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.data = data;
    }

    @Override public BlockData getBlockData() { return data.clone(); }

    @Override public int getX() { return x; }

    @Override public int getY() { return y; }

    @Override public int getZ() { return z; }
}
