// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package org.bukkit.inventory;

import io.papermc.paper.datacomponent.DataComponentType;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private Metas.Base meta;
    /**
     * Components live apart from the meta here, so setData never shows in getItemMeta; in Paper
     * both views edit the same item data.
     */
    private Map<DataComponentType, Object> data = new LinkedHashMap<>();

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public static ItemStack empty() { return new ItemStack(Material.AIR, 0); }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    public boolean isEmpty() { return type.isAir() || amount <= 0; }

    public ItemStack asQuantity(int qty) {
        ItemStack out = clone();
        out.amount = qty;
        return out;
    }

    // A copy: changes reach the stack only through setItemMeta. Null for air.
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? Metas.forMaterial(type) : meta.copy();
    }

    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }

    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) meta = null;
        else if (type.isAir()) return false;
        else meta = ((Metas.Base) itemMeta).copyFor(type);
        return true;
    }

    public boolean editMeta(Consumer<? super ItemMeta> consumer) {
        ItemMeta m = getItemMeta();
        if (m == null) return false;
        consumer.accept(m);
        return setItemMeta(m);
    }

    private Metas.Base ownMeta() {
        if (meta == null) meta = Metas.forMaterial(type);
        return meta;
    }

    /**
     * No level or item check here; Bukkit's addEnchantment throws when the enchantment cannot go
     * on the item or the level is out of range.
     */
    public void addEnchantment(Enchantment enchantment, int level) { addUnsafeEnchantment(enchantment, level); }

    public void addUnsafeEnchantment(Enchantment enchantment, int level) { ownMeta().enchants.put(enchantment, level); }

    public int getEnchantmentLevel(Enchantment enchantment) {
        return meta == null ? 0 : meta.enchants.getOrDefault(enchantment, 0);
    }

    public int removeEnchantment(Enchantment enchantment) {
        Integer old = meta == null ? null : meta.enchants.remove(enchantment);
        return old == null ? 0 : old;
    }

    public <T> void setData(DataComponentType.Valued<T> type, T value) { data.put(type, Objects.requireNonNull(value)); }

    @SuppressWarnings("unchecked")
    public <T> T getData(DataComponentType.Valued<T> type) { return (T) data.get(type); }

    public boolean hasData(DataComponentType type) { return data.containsKey(type); }

    public void unsetData(DataComponentType type) { data.remove(type); }

    public boolean isSimilar(ItemStack other) {
        if (other == null) return false;
        if (other == this) return true;
        return type == other.type && Objects.equals(plainMeta(), other.plainMeta()) && data.equals(other.data);
    }

    private Metas.Base plainMeta() { return meta == null || meta.isEmpty() ? null : meta; }

    @Override public ItemStack clone() {
        try {
            ItemStack out = (ItemStack) super.clone();
            out.meta = meta == null ? null : meta.copy();
            out.data = new LinkedHashMap<>(data);
            return out;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override public boolean equals(Object o) {
        return o instanceof ItemStack s && s.amount == amount && isSimilar(s);
    }

    @Override public int hashCode() { return Objects.hash(type, amount, plainMeta(), data); }

    @Override public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + (data.isEmpty() ? "" : ", " + data) + "}";
    }
}
