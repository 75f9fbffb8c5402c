// Stand-in host: a plain in-memory server behind the Paper API stand-in, so the WDCZ plug-in runs without Minecraft.
package standin.host;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

// A light view of one position of a HostWorld; equal views mean the same position.
public class HostBlock implements Block {
    private final HostWorld world;
    private final int x, y, z;

    public HostBlock(HostWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override public Material getType() { return world.getType(x, y, z); }

    @Override public void setType(Material type) { setType(type, true); }

    /**
     * Both setters in this stub ignore applyPhysics, so neighbouring blocks are never updated,
     * whereas Paper runs physics updates when the flag is true.
     */
    @Override public void setType(Material type, boolean applyPhysics) { world.setId(x, y, z, HostWorld.idOf(type)); }

    @Override public BlockData getBlockData() { return world.blockData(x, y, z); }

    @Override public void setBlockData(BlockData data, boolean applyPhysics) { world.setBlock(x, y, z, data); }

    @Override public int getX() { return x; }

    @Override public int getY() { return y; }

    @Override public int getZ() { return z; }

    @Override public Location getLocation() { return new Location(world, x, y, z); }

    @Override public World getWorld() { return world; }

    @Override public Block getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }

    @Override public Block getRelative(int dx, int dy, int dz) { return new HostBlock(world, x + dx, y + dy, z + dz); }

    // A snapshot; chests and barrels hand out their live inventory.
    @Override public BlockState getState() {
        BlockData data = getBlockData();
        return switch (data.getMaterial()) {
            case CHEST, TRAPPED_CHEST -> new HostChest(world, x, y, z, data);
            case BARREL -> new HostContainer(world, x, y, z, data);
            default -> new HostBlockState(world, x, y, z, data);
        };
    }

    @Override public boolean isEmpty() { return getType().isAir(); }

    /**
     * This stub decides by the material's solidity alone, whereas Paper checks whether the block's
     * collision shape is empty.
     */
    @Override public boolean isPassable() { return !getType().isSolid(); }

    @Override public boolean equals(Object o) {
        return o instanceof HostBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override public int hashCode() { return (x * 31 + y) * 31 + z + world.hashCode(); }

    @Override public String toString() {
        return "HostBlock{" + world.getName() + " " + x + " " + y + " " + z + " " + getBlockData().getAsString() + "}";
    }
}
