// Stand-in host: a plain in-memory server behind the Paper API stand-in, so the WDCZ plug-in runs without Minecraft.
package standin.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

// Slots hold copies of what is set; getItem returns the stored stack itself, so changing it changes the slot.
public class HostInventory implements Inventory {
    private final InventoryHolder holder;
    private final InventoryType type;
    private final Component title;
    final ItemStack[] items;
    final List<HumanEntity> viewers = new ArrayList<>();

    // Bukkit.createInventory: a chest of 9..54 slots.
    public HostInventory(InventoryHolder holder, int size, Component title) {
        this(holder, InventoryType.CHEST, chestSize(size), title);
    }

    public HostInventory(InventoryHolder holder, InventoryType type, int size, Component title) {
        this.holder = holder;
        this.type = type;
        this.title = title == null ? Component.empty() : title;
        this.items = new ItemStack[size];
    }

    private static int chestSize(int size) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        return size;
    }

    public InventoryType type() { return type; }

    public Component title() { return title; }

    // Slots addItem/firstEmpty/storage contents use (all but the player's armour and off hand).
    int storageSize() { return items.length; }

    @Override public int getSize() { return items.length; }

    @Override public ItemStack getItem(int index) {
        ItemStack s = items[index];
        if (s != null && s.isEmpty()) items[index] = s = null;
        return s;
    }

    @Override public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.isEmpty() ? null : item.clone();
    }

    @Override public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < add.length; i++) {
            ItemStack it = add[i];
            // A null stack is skipped here and reported nowhere, whereas Bukkit's addItem rejects
            // null elements with an IllegalArgumentException.
            if (it == null || it.isEmpty()) continue;
            int amount = it.getAmount();
            int max = Math.max(1, it.getType().getMaxStackSize());
            for (int s = 0; s < storageSize() && amount > 0; s++) {
                ItemStack at = getItem(s);
                if (at == null || !at.isSimilar(it) || at.getAmount() >= max) continue;
                int move = Math.min(amount, max - at.getAmount());
                at.setAmount(at.getAmount() + move);
                amount -= move;
            }
            for (int s = 0; s < storageSize() && amount > 0; s++) {
                if (getItem(s) != null) continue;
                int move = Math.min(amount, max);
                items[s] = it.asQuantity(move);
                amount -= move;
            }
            if (amount > 0) left.put(i, it.asQuantity(amount));
        }
        return left;
    }

    @Override public HashMap<Integer, ItemStack> removeItem(ItemStack... remove) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < remove.length; i++) {
            ItemStack it = remove[i];
            if (it == null) continue;
            int amount = it.getAmount();
            for (int s = 0; s < items.length && amount > 0; s++) {
                ItemStack at = getItem(s);
                if (at == null || !at.isSimilar(it)) continue;
                int take = Math.min(amount, at.getAmount());
                at.setAmount(at.getAmount() - take);
                if (at.getAmount() <= 0) items[s] = null;
                amount -= take;
            }
            if (amount > 0) left.put(i, it.asQuantity(amount));
        }
        return left;
    }

    @Override public void remove(Material material) {
        for (int s = 0; s < items.length; s++) {
            if (items[s] != null && items[s].getType() == material) items[s] = null;
        }
    }

    @Override public ItemStack[] getContents() { return slots(0, items.length); }

    @Override public void setContents(ItemStack[] contents) { fill(0, items.length, contents); }

    @Override public ItemStack[] getStorageContents() { return slots(0, storageSize()); }

    @Override public void setStorageContents(ItemStack[] contents) { fill(0, storageSize(), contents); }

    ItemStack[] slots(int from, int count) {
        ItemStack[] out = new ItemStack[count];
        for (int i = 0; i < count; i++) out[i] = getItem(from + i);
        return out;
    }

    void fill(int from, int count, ItemStack[] contents) {
        if (contents.length > count) throw new IllegalArgumentException("Invalid inventory size (" + contents.length + "); expected " + count + " or less");
        for (int i = 0; i < count; i++) setItem(from + i, i < contents.length ? contents[i] : null);
    }

    @Override public int firstEmpty() {
        for (int s = 0; s < storageSize(); s++) if (getItem(s) == null) return s;
        return -1;
    }

    @Override public void clear() { java.util.Arrays.fill(items, null); }

    @Override public List<HumanEntity> getViewers() { return new ArrayList<>(viewers); }

    @Override public InventoryHolder getHolder() { return holder; }

    /**
     * The flag is ignored and the same holder comes back either way; Paper makes a block state
     * snapshot for true and hands out the live state for false.
     */
    @Override public InventoryHolder getHolder(boolean useSnapshot) { return getHolder(); }

    // One console line for an item: MATERIAL xN "name" (lore | lore).
    public static String describe(ItemStack it) {
        if (it == null || it.isEmpty()) return "-";
        StringBuilder b = new StringBuilder(it.getType().name());
        if (it.getAmount() != 1) b.append(" x").append(it.getAmount());
        if (it.hasItemMeta()) {
            var meta = it.getItemMeta();
            Component name = meta.displayName() != null ? meta.displayName() : meta.itemName();
            if (name != null) b.append(" \"").append(HostText.plain(name)).append('"');
            List<Component> lore = meta.lore();
            if (lore != null) {
                List<String> lines = new ArrayList<>();
                for (Component l : lore) lines.add(HostText.plain(l));
                b.append(" (").append(String.join(" | ", lines)).append(')');
            }
        }
        return b.toString();
    }
}
