// Stand-in host: a plain in-memory server behind the Paper API stand-in, so the WDCZ plug-in runs without Minecraft.
package standin.host;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.ItemFrame;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.inventory.ItemStack;

// A hanging frame: a hit pops its item out, a hit on an empty one breaks it (HangingBreakEvent); fixed frames stay.
public class HostItemFrame extends HostEntity implements ItemFrame {
    protected BlockFace facing = BlockFace.SOUTH;
    protected ItemStack item;
    protected boolean visible = true, fixed;

    public HostItemFrame(HostWorld world, Location at) {
        super(world, at);
        height = 0.75;
        width = 0.75;
    }

    @Override public String describe() {
        return super.describe() + " facing " + facing + (item == null ? "" : " " + HostInventory.describe(item));
    }

    @Override public boolean setFacingDirection(BlockFace face, boolean force) {
        facing = face;
        return true;
    }

    @Override public void setItem(ItemStack item, boolean playSound) {
        this.item = item == null || item.isEmpty() ? null : item.clone();
    }

    @Override public void setVisible(boolean visible) { this.visible = visible; }

    @Override public void setFixed(boolean fixed) { this.fixed = fixed; }

    @Override protected void applyDamage(EntityDamageEvent e) {
        if (fixed) return;
        if (item != null) {
            world.dropItem(getLocation(), item);
            item = null;
            return;
        }
        if (fire(new HangingBreakEvent(this)).isCancelled()) return;
        remove();
        world.dropItem(getLocation(), new ItemStack(Material.ITEM_FRAME));
    }
}
