package pl.vellero.wdcz.games;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.IntFunction;

import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Remembered kit layouts: per player and kit, the inventory slot of each kit
 * item, stored in kit-layouts.yml. Kit items are identified by an id stamped
 * into their persistent data, not by their position. Valid slots are the
 * player inventory 0..35 and the offhand 40.
 */
final class KitLayouts {

    static final String DUELS = "duels_uhc";
    /**
     * Bukkit player-inventory index of the offhand. Slots 36..39 hold armor and are never used
     * here.
     */
    static final int OFFHAND = 40;

    /** The id stamped into every kit item. */
    private static final NamespacedKey ID =
            new NamespacedKey("wdcz", "kit_item");

    private final File file;
    private final YamlConfiguration data;

    KitLayouts(Plugin plugin) {
        this.file = new File(plugin.getDataFolder(), "kit-layouts.yml");
        // A missing file gives an empty configuration, so get() returns null until something is
        // saved.
        this.data = YamlConfiguration.loadConfiguration(this.file);
    }

    /** The remembered id -> slot map; null = never saved or malformed. */
    Map<Integer, Integer> get(UUID player, String kit) {
        // The layout is stored as a flat list id, slot, id, slot... under "<uuid>.<kit>". An odd
        // length cannot be paired, so it is rejected.
        List<Integer> flat = this.data.getIntegerList(player + "." + kit);
        if (flat.isEmpty() || flat.size() % 2 != 0) return null;
        Map<Integer, Integer> layout = new HashMap<>();
        // If an id repeats, its later slot wins.
        for (int i = 0; i < flat.size(); i += 2) layout.put(flat.get(i), flat.get(i + 1));
        return layout;
    }

    /** Remembers a layout (null forgets it). */
    void set(UUID player, String kit, Map<Integer, Integer> layout) {
        if (layout == null) {
            this.data.set(player + "." + kit, null);
        } else {
            List<Integer> flat = new ArrayList<>();
            // Sorting by id keeps the saved list stable from one save to the next.
            layout.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e -> {
                flat.add(e.getKey());
                flat.add(e.getValue());
            });
            this.data.set(player + "." + kit, flat);
        }
        try {
            // A failed save is ignored, so the layout stays in memory only until the next load.
            this.data.save(this.file);
        } catch (IOException ignored) {
        }
    }

    /** A valid inventory address: a main-inventory slot or the offhand. */
    static boolean validSlot(int slot) {
        return (slot >= 0 && slot <= 35) || slot == OFFHAND;
    }

    /**
     * A complete layout: it names exactly {@code ids} and every slot is a
     * valid, distinct inventory address.
     */
    static boolean valid(Map<Integer, Integer> layout, Set<Integer> ids) {
        // Extra ids or missing ids both make the layout incomplete.
        if (layout == null || !layout.keySet().equals(ids)) return false;
        Set<Integer> used = new HashSet<>();
        for (int slot : layout.values())
            if (!validSlot(slot) || !used.add(slot)) return false;
        return true;
    }

    /** Usable as a base: non-empty, every slot valid and distinct (it may miss ids). */
    static boolean usable(Map<Integer, Integer> layout) {
        if (layout == null || layout.isEmpty()) return false;
        Set<Integer> used = new HashSet<>();
        for (int slot : layout.values())
            if (!validSlot(slot) || !used.add(slot)) return false;
        return true;
    }

    /**
     * The slot of every id: the wanted slot when valid and still free,
     * otherwise the id itself as a slot when possible, otherwise the first
     * free slot (0..35 first, the offhand last). An id with no free slot left
     * is left out.
     */
    static Map<Integer, Integer> slots(Set<Integer> ids, Map<Integer, Integer> wanted) {
        // Wanted slots are claimed before any fallback, so a fallback cannot steal a remembered
        // slot. For example, ids {0, 1} with wanted {1→0} give 1→0, and then 0→1.
        Map<Integer, Integer> out = new LinkedHashMap<>();
        Set<Integer> used = new HashSet<>();
        List<Integer> order = new ArrayList<>(ids);
        Collections.sort(order);
        if (wanted != null) {
            for (int id : order) {
                Integer slot = wanted.get(id);
                // An invalid or duplicate wanted slot falls through to the second pass. Between
                // duplicates, the lower id keeps the slot.
                if (slot != null && validSlot(slot) && used.add(slot)) out.put(id, slot);
            }
        }
        for (int id : order) {
            if (out.containsKey(id)) continue;
            int slot = validSlot(id) && !used.contains(id) ? id : firstFree(used);
            // -1 means all 37 addresses are taken, so this id is left out.
            if (slot < 0) continue;
            used.add(slot);
            out.put(id, slot);
        }
        return out;
    }

    private static int firstFree(Set<Integer> used) {
        for (int slot = 0; slot <= 35; slot++) if (!used.contains(slot)) return slot;
        return used.contains(OFFHAND) ? -1 : OFFHAND;
    }

    /** Puts the tagged items into their slots. */
    static void place(Map<Integer, ItemStack> items, Map<Integer, Integer> layout, BiConsumer<Integer, ItemStack> setItem) {
        // Ids that found no slot are not placed at all. Tagging each item lets read() locate it
        // later.
        for (Map.Entry<Integer, Integer> e : slots(items.keySet(), layout).entrySet())
            setItem.accept(e.getValue(), tag(items.get(e.getKey()), e.getKey()));
    }

    /**
     * Reads the layout back from an inventory: the first slot of each id,
     * or {@code null} unless every id in {@code ids} is found.
     */
    static Map<Integer, Integer> read(IntFunction<ItemStack> itemAt, Set<Integer> ids) {
        Map<Integer, Integer> layout = new HashMap<>();
        // Indexes 36..39 (armor) are skipped. putIfAbsent keeps the lowest slot when an id appears
        // more than once.
        for (int slot = 0; slot <= OFFHAND; slot++) {
            if (!validSlot(slot)) continue;
            Integer id = idOf(itemAt.apply(slot));
            if (id != null && ids.contains(id)) layout.putIfAbsent(id, slot);
        }
        return valid(layout, ids) ? layout : null;
    }

    /** A copy of the item with the id stamped into its persistent data. */
    static ItemStack tag(ItemStack item, int id) {
        // The caller's item is left unchanged.
        ItemStack copy = item.clone();
        ItemMeta meta = copy.getItemMeta();
        // An item without meta comes back untagged, so read() will not find it.
        if (meta == null) return copy;
        meta.getPersistentDataContainer().set(ID, PersistentDataType.INTEGER, id);
        copy.setItemMeta(meta);
        return copy;
    }

    /** The stamped id, or null for untagged items. */
    static Integer idOf(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
        return item.getItemMeta().getPersistentDataContainer().get(ID, PersistentDataType.INTEGER);
    }
}
