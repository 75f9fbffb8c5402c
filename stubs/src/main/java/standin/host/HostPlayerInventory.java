// Stand-in host: a plain in-memory server behind the Paper API stand-in, so the WDCZ plug-in runs without Minecraft.
package standin.host;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

// 0-8 hotbar, 9-35 storage, 36 boots, 37 leggings, 38 chestplate, 39 helmet, 40 off hand; also the player's equipment.
public class HostPlayerInventory extends HostInventory implements PlayerInventory, EntityEquipment {
    static final int BOOTS = 36, LEGS = 37, CHEST = 38, HEAD = 39, OFF_HAND = 40;

    private final HumanEntity player;
    private int held;

    public HostPlayerInventory(HumanEntity player) {
        super(player, InventoryType.PLAYER, 41, Component.text("Inventory"));
        this.player = player;
    }

    @Override int storageSize() { return 36; }

    @Override public HumanEntity getHolder() { return player; }

    public int slotOf(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> held;
            case OFF_HAND -> OFF_HAND;
            case FEET -> BOOTS;
            case LEGS -> LEGS;
            case CHEST -> CHEST;
            case HEAD -> HEAD;
        };
    }

    private ItemStack orAir(int slot) {
        ItemStack s = getItem(slot);
        return s == null ? ItemStack.empty() : s;
    }

    @Override public ItemStack getItem(EquipmentSlot slot) { return orAir(slotOf(slot)); }

    @Override public void setItem(EquipmentSlot slot, ItemStack item) { setItem(slotOf(slot), item); }

    @Override public ItemStack getItemInMainHand() { return orAir(held); }

    @Override public void setItemInMainHand(ItemStack item) { setItem(held, item); }

    @Override public ItemStack getItemInOffHand() { return orAir(OFF_HAND); }

    @Override public void setItemInOffHand(ItemStack item) { setItem(OFF_HAND, item); }

    @Override public ItemStack getHelmet() { return getItem(HEAD); }

    @Override public void setHelmet(ItemStack item) { setItem(HEAD, item); }

    @Override public ItemStack getChestplate() { return getItem(CHEST); }

    @Override public void setChestplate(ItemStack item) { setItem(CHEST, item); }

    @Override public ItemStack getLeggings() { return getItem(LEGS); }

    @Override public void setLeggings(ItemStack item) { setItem(LEGS, item); }

    @Override public ItemStack getBoots() { return getItem(BOOTS); }

    @Override public void setBoots(ItemStack item) { setItem(BOOTS, item); }

    @Override public ItemStack[] getArmorContents() { return slots(BOOTS, 4); }

    @Override public void setArmorContents(ItemStack[] armor) { fill(BOOTS, 4, armor); }

    @Override public ItemStack[] getExtraContents() { return slots(OFF_HAND, 1); }

    @Override public void setExtraContents(ItemStack[] extra) { fill(OFF_HAND, 1, extra); }

    @Override public int getHeldItemSlot() { return held; }

    /**
     * Paper also sends the new held slot to the player's client; this stub only stores it.
     */
    @Override public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        held = slot;
    }
}
