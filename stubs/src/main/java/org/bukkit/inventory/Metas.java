// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package org.bukkit.inventory;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import net.kyori.adventure.text.Component;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.inventory.meta.components.EquippableComponent;
import org.bukkit.map.MapView;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;

// The ItemMeta kinds: one class each, picked by material so casts and instanceof work.
final class Metas {
    private Metas() {}

    static Base forMaterial(Material type) {
        String n = type.name();
        if (n.startsWith("LEATHER_") && (n.endsWith("_HELMET") || n.endsWith("_CHESTPLATE")
                || n.endsWith("_LEGGINGS") || n.endsWith("_BOOTS") || n.endsWith("_HORSE_ARMOR"))) return new Leather();
        if (n.endsWith("POTION") || n.equals("TIPPED_ARROW")) return new Potion();
        if ((n.endsWith("_HEAD") || n.endsWith("_SKULL")) && !n.equals("PISTON_HEAD")) return new Skull();
        if (n.equals("FILLED_MAP")) return new Map_();
        // Any other material gets the plain meta, though Paper gives items such as books, banners
        // and fireworks their own meta kinds.
        return new Base();
    }

    static class Base implements ItemMeta {
        Component displayName;
        Component itemName;
        List<Component> lore;
        final Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
        boolean unbreakable;
        Boolean glint;
        NamespacedKey itemModel;
        NamespacedKey tooltipStyle;
        Equippable equippable;
        final Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
        DataContainer pdc = new DataContainer();

        @Override public Component displayName() { return displayName; }

        @Override public void displayName(Component name) { displayName = name; }

        @Override public Component itemName() { return itemName; }

        @Override public void itemName(Component name) { itemName = name; }

        @Override public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }

        @Override public void lore(List<? extends Component> lore) { this.lore = lore == null || lore.isEmpty() ? null : List.copyOf(lore); }

        @Override public void addItemFlags(ItemFlag... add) { flags.addAll(List.of(add)); }

        @Override public boolean hasItemFlag(ItemFlag flag) { return flags.contains(flag); }

        @Override public boolean isUnbreakable() { return unbreakable; }

        @Override public void setUnbreakable(boolean unbreakable) { this.unbreakable = unbreakable; }

        @Override public Boolean getEnchantmentGlintOverride() { return glint; }

        @Override public void setEnchantmentGlintOverride(Boolean override) { glint = override; }

        @Override public boolean hasItemModel() { return itemModel != null; }

        @Override public NamespacedKey getItemModel() { return itemModel; }

        @Override public void setItemModel(NamespacedKey model) { itemModel = model; }

        @Override public NamespacedKey getTooltipStyle() { return tooltipStyle; }

        @Override public void setTooltipStyle(NamespacedKey style) { tooltipStyle = style; }

        @Override public EquippableComponent getEquippable() {
            return equippable == null ? new Equippable(EquipmentSlot.HEAD, null) : new Equippable(equippable.slot, equippable.model);
        }

        @Override public void setEquippable(EquippableComponent e) {
            equippable = e == null ? null : new Equippable(e.getSlot(), e.getModel());
        }

        @Override public PersistentDataContainer getPersistentDataContainer() { return pdc; }

        Base fresh() { return new Base(); }

        // A copy of this meta in the kind the material needs (base fields carried over).
        Base copyFor(Material type) {
            Base out = forMaterial(type);
            if (out.getClass() == getClass()) out = copy();
            else copyBase(out);
            return out;
        }

        Base copy() {
            Base out = fresh();
            copyBase(out);
            copyOwn(out);
            return out;
        }

        void copyOwn(Base out) {}

        private void copyBase(Base out) {
            out.displayName = displayName;
            out.itemName = itemName;
            out.lore = lore;
            out.flags.addAll(flags);
            out.unbreakable = unbreakable;
            out.glint = glint;
            out.itemModel = itemModel;
            out.tooltipStyle = tooltipStyle;
            out.equippable = equippable;
            out.enchants.putAll(enchants);
            out.pdc = pdc.copy();
        }

        boolean isEmpty() { return equals(fresh()); }

        @Override public boolean equals(Object o) {
            if (o == this) return true;
            // Different kinds never match here; in Paper an unset kind-specific field does not
            // count, so a plain meta can equal an uncolored leather one.
            if (o == null || o.getClass() != getClass()) return false;
            Base b = (Base) o;
            return Objects.equals(displayName, b.displayName) && Objects.equals(itemName, b.itemName)
                    && Objects.equals(lore, b.lore) && flags.equals(b.flags) && unbreakable == b.unbreakable
                    && Objects.equals(glint, b.glint) && Objects.equals(itemModel, b.itemModel)
                    && Objects.equals(tooltipStyle, b.tooltipStyle) && Objects.equals(equippable, b.equippable)
                    && enchants.equals(b.enchants) && pdc.equals(b.pdc);
        }

        @Override public int hashCode() {
            return Objects.hash(displayName, itemName, lore, flags, unbreakable, glint, itemModel, tooltipStyle,
                    equippable, enchants, pdc);
        }

        /**
         * Shows only the name and model, while Paper's meta string lists every serialized field.
         */
        @Override public String toString() { return getClass().getSimpleName() + "{name=" + displayName + ", model=" + itemModel + "}"; }
    }

    static final class Leather extends Base implements LeatherArmorMeta {
        Color color;

        /**
         * Gives null when unset; Bukkit gives the item factory's default leather color instead.
         */
        @Override public Color getColor() { return color; }

        @Override public void setColor(Color color) { this.color = color; }

        @Override Base fresh() { return new Leather(); }

        @Override void copyOwn(Base out) { ((Leather) out).color = color; }

        @Override public boolean equals(Object o) { return super.equals(o) && Objects.equals(color, ((Leather) o).color); }

        @Override public int hashCode() { return 31 * super.hashCode() + Objects.hashCode(color); }
    }

    static final class Potion extends Base implements PotionMeta {
        PotionType base;
        final List<PotionEffect> effects = new ArrayList<>();
        Color color;

        @Override public PotionType getBasePotionType() { return base; }

        @Override public void setBasePotionType(PotionType type) { base = type; }

        @Override public List<PotionEffect> getCustomEffects() { return List.copyOf(effects); }

        @Override public boolean addCustomEffect(PotionEffect effect, boolean overwrite) {
            for (int i = 0; i < effects.size(); i++) {
                if (!effects.get(i).getType().equals(effect.getType())) continue;
                if (!overwrite) return false;
                // Reports a change even when the new effect has the same amplifier, duration and
                // ambient flag as the old one; Bukkit returns false in that case.
                effects.set(i, effect);
                return true;
            }
            return effects.add(effect);
        }

        @Override public Color getColor() { return color; }

        @Override public void setColor(Color color) { this.color = color; }

        @Override Base fresh() { return new Potion(); }

        @Override void copyOwn(Base out) {
            Potion p = (Potion) out;
            p.base = base;
            p.effects.addAll(effects);
            p.color = color;
        }

        @Override public boolean equals(Object o) {
            if (!super.equals(o)) return false;
            Potion p = (Potion) o;
            return Objects.equals(base, p.base) && effects.equals(p.effects) && Objects.equals(color, p.color);
        }

        @Override public int hashCode() { return 31 * super.hashCode() + Objects.hash(base, effects, color); }
    }

    static final class Skull extends Base implements SkullMeta {
        PlayerProfile profile;

        @Override public PlayerProfile getPlayerProfile() { return profile; }

        @Override public void setPlayerProfile(PlayerProfile profile) { this.profile = profile; }

        @Override Base fresh() { return new Skull(); }

        @Override void copyOwn(Base out) { ((Skull) out).profile = profile; }

        @Override public boolean equals(Object o) { return super.equals(o) && Objects.equals(profile, ((Skull) o).profile); }

        @Override public int hashCode() { return 31 * super.hashCode() + Objects.hashCode(profile); }
    }

    static final class Map_ extends Base implements MapMeta {
        MapView map;

        @Override public MapView getMapView() { return map; }

        @Override public void setMapView(MapView map) { this.map = map; }

        @Override Base fresh() { return new Map_(); }

        @Override void copyOwn(Base out) { ((Map_) out).map = map; }

        @Override public boolean equals(Object o) { return super.equals(o) && Objects.equals(map, ((Map_) o).map); }

        @Override public int hashCode() { return 31 * super.hashCode() + Objects.hashCode(map); }
    }

    static final class Equippable implements EquippableComponent {
        EquipmentSlot slot;
        NamespacedKey model;

        Equippable(EquipmentSlot slot, NamespacedKey model) {
            this.slot = slot;
            this.model = model;
        }

        @Override public EquipmentSlot getSlot() { return slot; }

        @Override public void setSlot(EquipmentSlot slot) { this.slot = slot; }

        @Override public NamespacedKey getModel() { return model; }

        @Override public void setModel(NamespacedKey model) { this.model = model; }

        @Override public boolean equals(Object o) {
            return o instanceof Equippable e && e.slot == slot && Objects.equals(e.model, model);
        }

        @Override public int hashCode() { return Objects.hash(slot, model); }
    }
}
