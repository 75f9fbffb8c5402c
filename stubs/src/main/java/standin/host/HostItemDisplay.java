// Stand-in host: a plain in-memory server behind the Paper API stand-in, so the WDCZ plug-in runs without Minecraft.
package standin.host;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;

public class HostItemDisplay extends HostDisplay implements ItemDisplay {
    protected ItemStack item = new ItemStack(Material.AIR, 0);
    protected ItemDisplayTransform transform = ItemDisplayTransform.NONE;

    public HostItemDisplay(HostWorld world, Location at) {
        super(world, at);
    }

    @Override public String describe() { return super.describe() + " item " + item.getType(); }

    @Override public ItemStack getItemStack() { return item.clone(); }

    @Override public void setItemStack(ItemStack item) { this.item = item == null ? new ItemStack(Material.AIR, 0) : item.clone(); }

    @Override public void setItemDisplayTransform(ItemDisplayTransform transform) { this.transform = transform; }
}
