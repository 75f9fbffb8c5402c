// Stand-in host: a plain in-memory server behind the Paper API stand-in, so the WDCZ plug-in runs without Minecraft.
package standin.host;

import java.util.EnumMap;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

// Equipment of a non-player living entity: one stack per slot, handed out as copies (air when empty).
public class HostEquipment implements EntityEquipment {
    private final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);

    @Override public ItemStack getItem(EquipmentSlot slot) {
        ItemStack it = items.get(slot);
        return it == null ? new ItemStack(Material.AIR, 0) : it.clone();
    }

    @Override public void setItem(EquipmentSlot slot, ItemStack item) {
        if (item == null || item.isEmpty()) items.remove(slot);
        else items.put(slot, item.clone());
    }

    @Override public ItemStack getItemInMainHand() { return getItem(EquipmentSlot.HAND); }

    @Override public void setItemInMainHand(ItemStack item) { setItem(EquipmentSlot.HAND, item); }

    @Override public ItemStack getItemInOffHand() { return getItem(EquipmentSlot.OFF_HAND); }

    @Override public void setItemInOffHand(ItemStack item) { setItem(EquipmentSlot.OFF_HAND, item); }

    @Override public ItemStack getHelmet() { return getItem(EquipmentSlot.HEAD); }

    @Override public void setHelmet(ItemStack item) { setItem(EquipmentSlot.HEAD, item); }

    @Override public ItemStack getChestplate() { return getItem(EquipmentSlot.CHEST); }

    @Override public void setChestplate(ItemStack item) { setItem(EquipmentSlot.CHEST, item); }

    @Override public ItemStack getLeggings() { return getItem(EquipmentSlot.LEGS); }

    @Override public void setLeggings(ItemStack item) { setItem(EquipmentSlot.LEGS, item); }

    @Override public ItemStack getBoots() { return getItem(EquipmentSlot.FEET); }

    @Override public void setBoots(ItemStack item) { setItem(EquipmentSlot.FEET, item); }
}
