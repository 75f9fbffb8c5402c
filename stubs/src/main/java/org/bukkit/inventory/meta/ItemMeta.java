// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.components.EquippableComponent;
import org.bukkit.persistence.PersistentDataHolder;

/**
 * Declares no checks such as hasDisplayName or hasLore, nor enchantment methods, which Paper's
 * ItemMeta has.
 */
public interface ItemMeta extends PersistentDataHolder {
    Component displayName();

    void displayName(Component name);

    Component itemName();

    void itemName(Component name);

    List<Component> lore();

    void lore(List<? extends Component> lore);

    void addItemFlags(ItemFlag... flags);

    boolean hasItemFlag(ItemFlag flag);

    boolean isUnbreakable();

    void setUnbreakable(boolean unbreakable);

    Boolean getEnchantmentGlintOverride();

    void setEnchantmentGlintOverride(Boolean override);

    boolean hasItemModel();

    NamespacedKey getItemModel();

    void setItemModel(NamespacedKey model);

    NamespacedKey getTooltipStyle();

    void setTooltipStyle(NamespacedKey style);

    EquippableComponent getEquippable();

    void setEquippable(EquippableComponent equippable);
}
