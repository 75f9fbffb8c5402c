// Stand-in host: a plain in-memory server behind the Paper API stand-in, so the WDCZ plug-in runs without Minecraft.
package standin.host;

import java.util.Map;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.inventory.ItemStack;

// A dropped stack: after its pick-up delay a player touching it picks it up (EntityPickupItemEvent); gone after 5 minutes.
public class HostItem extends HostEntity implements Item {
    protected ItemStack stack = new ItemStack(Material.AIR, 0);
    protected int pickupDelay = 10;

    public HostItem(HostWorld world, Location at) {
        super(world, at);
        height = 0.25;
        width = 0.25;
    }

    @Override public String describe() { return super.describe() + " " + HostInventory.describe(stack); }

    @Override public ItemStack getItemStack() { return stack; }

    @Override protected void tick() {
        super.tick();
        if (ticksLived >= 6000) {
            remove();
            return;
        }
        if (pickupDelay > 0) {
            pickupDelay--;
            return;
        }
        for (Player p : world.getPlayers()) {
            HostEntity h = (HostEntity) p;
            if (!p.isValid() || p.getGameMode() == GameMode.SPECTATOR || Math.abs(h.x - x) > 1.3 || Math.abs(h.z - z) > 1.3
                    || y < h.y - 0.5 || y > h.y + p.getHeight() + 0.5 || !room(p)) continue;
            // On Paper a player's pick-up fires PlayerAttemptPickupItemEvent before
            // EntityPickupItemEvent; here only EntityPickupItemEvent fires.
            if (fire(new EntityPickupItemEvent(p, this)).isCancelled()) continue;
            Map<Integer, ItemStack> rest = p.getInventory().addItem(stack.clone());
            if (rest.isEmpty()) {
                remove();
                return;
            }
            stack = rest.values().iterator().next();
        }
    }

    private boolean room(Player p) {
        if (p.getInventory().firstEmpty() >= 0) return true;
        for (ItemStack it : p.getInventory().getStorageContents())
            if (it != null && it.isSimilar(stack) && it.getAmount() < it.getType().getMaxStackSize()) return true;
        return false;
    }
}
