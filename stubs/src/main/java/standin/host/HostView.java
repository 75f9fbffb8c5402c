// Stand-in host: a plain in-memory server behind the Paper API stand-in, so the WDCZ plug-in runs without Minecraft.
package standin.host;

import java.util.EnumMap;
import java.util.Map;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.MenuType;
import org.bukkit.inventory.view.AnvilView;

// A window: the top inventory over the player's own. Raw slots: the top first, then storage 9-35, then hotbar 0-8;
// the player's own view (CRAFTING) is 0 result, 1-4 grid, 5-8 helmet..boots, 9-35 storage, 36-44 hotbar, 45 off hand.
public class HostView implements InventoryView {
    public static final int OUTSIDE = -999;

    final HostPlayer player;
    final HostInventory top;
    final Map<Property, Integer> properties = new EnumMap<>(Property.class);

    public HostView(HostPlayer player, HostInventory top) {
        this.player = player;
        this.top = top;
    }

    // The view of the player's own inventory, open while no window is.
    static HostView crafting(HostPlayer player) {
        return new HostView(player, new HostInventory(null, InventoryType.CRAFTING, 5, Component.text("Crafting")));
    }

    // MenuType builders end here (installed by HostPlayer).
    static InventoryView create(MenuType.Typed<?> type, HumanEntity player, Component title, boolean checkReachable) {
        if (type != MenuType.ANVIL) throw new IllegalArgumentException("menu type not in the host: " + type.key());
        return new Anvil((HostPlayer) player, new HostInventory(null, InventoryType.ANVIL, 3, title));
    }

    public Component title() { return top.title(); }

    boolean crafting() { return top.type() == InventoryType.CRAFTING; }

    public int rawSize() { return top.getSize() + (crafting() ? 41 : 36); }

    @Override public Inventory getTopInventory() { return top; }

    @Override public HostPlayerInventory getBottomInventory() { return player.getInventory(); }

    @Override public HostPlayer getPlayer() { return player; }

    @Override public InventoryType getType() { return top.type(); }

    @Override public boolean setProperty(Property prop, int value) {
        properties.put(prop, value);
        return true;
    }

    @Override public void open() { player.openView(this); }

    // The inventory a raw slot belongs to (null outside the window).
    public Inventory inventoryAt(int raw) {
        if (raw < 0 || raw >= rawSize()) return null;
        if (raw < top.getSize()) return top;
        return getBottomInventory();
    }

    public int slotAt(int raw) {
        if (raw < 0 || raw >= rawSize()) return raw;
        int n = top.getSize();
        if (raw < n) return raw;
        if (crafting()) {
            if (raw < 9) return HostPlayerInventory.HEAD - (raw - 5);
            if (raw == 45) return HostPlayerInventory.OFF_HAND;
        }
        int own = raw - n - (crafting() ? 4 : 0);
        return own < 27 ? own + 9 : own - 27;
    }

    public InventoryType.SlotType slotTypeAt(int raw) {
        if (raw < 0 || raw >= rawSize()) return InventoryType.SlotType.OUTSIDE;
        if (raw < top.getSize()) {
            if (top.type() == InventoryType.CRAFTING) return raw == 0 ? InventoryType.SlotType.RESULT : InventoryType.SlotType.CRAFTING;
            if (top.type() == InventoryType.ANVIL && raw == 2) return InventoryType.SlotType.RESULT;
            return InventoryType.SlotType.CONTAINER;
        }
        if (crafting() && raw < 9) return InventoryType.SlotType.ARMOR;
        int slot = slotAt(raw);
        return slot < 9 ? InventoryType.SlotType.QUICKBAR : InventoryType.SlotType.CONTAINER;
    }

    // The raw slot showing a slot of the player's own inventory in this view (-1 if none).
    public int rawOf(int ownSlot) {
        for (int raw = top.getSize(); raw < rawSize(); raw++) if (slotAt(raw) == ownSlot) return raw;
        return -1;
    }

    public static final class Anvil extends HostView implements AnvilView {
        String renameText;
        int repairCost;

        Anvil(HostPlayer player, HostInventory top) { super(player, top); }

        @Override public String getRenameText() { return renameText; }

        @Override public void setRepairCost(int cost) { repairCost = cost; }

        public int repairCost() { return repairCost; }
    }
}
