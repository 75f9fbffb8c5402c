/*
 * Defines the duel kits, each with an id, a label, an icon, a key string and a
 * natural-regeneration flag, and maps every kit to its field, slot items and armour. give clears
 * the player's inventory, fits the armour, then places the items through KitLayouts using the
 * saved layout passed in; layoutKey gives that layout's key. Lookup by id ignores case, and of
 * falls back to UHC.
 */
package pl.vellero.wdcz.games;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Styl walki duela: ikona, ekwipunek, zbroja, regeneracja i pole walki.
 */
public enum DuelsKit {
    /**
     * The id is what parse matches and what layoutKey is built from, for example duels_uhc.
     * Renaming an id changes which saved layout key is used.
     */
    CLASSIC("classic", "Classic", Material.DIAMOND_SWORD, "mix", false),
    UHC("uhc", "UHC", Material.GOLDEN_APPLE, "k_gapple", false),
    NETHPOT("nethpot", "NethPot", Material.SPLASH_POTION, "k_heal", true),
    SMP("smp", "SMP", Material.TOTEM_OF_UNDYING, "k_totem", true),
    MACE("mace", "Mace", Material.MACE, "k_mace", true),
    SPEAR("spear", "Spear", Material.NETHERITE_SPEAR, "k_spear", true),
    SUMO("sumo", "Sumo", Material.SLIME_BALL, "k_sumo", false),
    SWORD("sword", "Sword", Material.DIAMOND_SWORD, "sword", false),
    AXE("axe", "Axe", Material.DIAMOND_AXE, "axe", false);

    public final String id;
    public final String label;
    final Material icon;
    final String key;
    /** Czy w tym kicie działa naturalna regeneracja zdrowia. */
    final boolean naturalRegen;

    DuelsKit(String id, String label, Material icon, String key, boolean naturalRegen) {
        this.id = id;
        this.label = label;
        this.icon = icon;
        this.key = key;
        this.naturalRegen = naturalRegen;
    }

    /** Pole walki dopasowane do kitu. */
    DuelsField field() { return switch (this) { case CLASSIC, UHC, SWORD, AXE -> DuelsField.CLASSIC; case NETHPOT -> DuelsField.MACE; case SMP, MACE, SPEAR -> DuelsField.WIDE; case SUMO -> DuelsField.SUMO; }; }

    boolean bareField() { return this == MACE || this == SPEAR; }

    boolean legacyCombat() { return this == SUMO; }

    /**
     * SUMO is the only kit with no items and no armour, and the only one for which legacyCombat
     * and harmless return true.
     */
    boolean harmless() { return this == SUMO; }

    /** Klucz zapisanego układu ekwipunku tego kitu. */
    String layoutKey() { return "duels_" + id; }

    /** Kit po id; brak lub nieznane id dają UHC. */
    public static DuelsKit of(String id) {
        // Null, unknown or misspelled ids all give UHC; call parse to tell an unknown id apart
        // from a real one.
        DuelsKit parsed = parse(id);
        return parsed == null ? UHC : parsed;
    }

    /** Kit po id bez rozróżniania wielkości liter albo null. */
    public static DuelsKit parse(String id) {
        if (id == null) return null;
        // Lowercasing with Locale.ROOT is enough because every id is lowercase, so "NethPot" and
        // "UHC" match regardless of the default locale.
        String value = id.toLowerCase(Locale.ROOT);
        for (DuelsKit kit : values()) if (kit.id.equals(value)) return kit;
        return null;
    }

    /** Przedmioty kitu według slotów. */
    Map<Integer, ItemStack> items() {
        return switch (this) {
            case CLASSIC -> Kits.classicItems();
            case UHC -> Kits.duelsUhcItems();
            case NETHPOT -> Kits.nethpotItems();
            case SMP -> Kits.smpItems();
            case MACE -> Kits.maceItems();
            case SPEAR -> Kits.spearItems();
            // SUMO gets a new empty map; every other kit takes its items from Kits.
            case SUMO -> new LinkedHashMap<>();
            case SWORD -> Kits.swordItems();
            case AXE -> Kits.axeItems();
        };
    }

    void armor(PlayerInventory inv) {
        ItemStack[] pieces = armorPieces();
        // An empty array (SUMO) sets no armour at all. Otherwise the array must hold four pieces
        // in helmet, chestplate, leggings and boots order.
        if (pieces.length == 0) return;
        inv.setHelmet(pieces[0]);
        inv.setChestplate(pieces[1]);
        inv.setLeggings(pieces[2]);
        inv.setBoots(pieces[3]);
    }

    ItemStack[] armorPieces() {
        return switch (this) {
            case CLASSIC, SWORD, AXE -> Kits.armorPieces(false, 0, 0);
            case UHC -> Kits.armorPieces(false, 2, 0);
            case NETHPOT, SMP -> Kits.armorPieces(true, 4, 0);
            case MACE, SPEAR -> Kits.armorPieces(true, 4, 4);
            case SUMO -> new ItemStack[0];
        };
    }

    /** Czy przedmioty kitu zawierają elytrę. */
    boolean elytra() { return items().values().stream().anyMatch(item -> item.getType() == Material.ELYTRA); }

    void give(Player p, Map<Integer, Integer> layout) {
        PlayerInventory inv = p.getInventory();
        // Clearing first removes items left from an earlier round; the armour is then set before
        // the slot items are placed.
        inv.clear();
        armor(inv);
        // The kit's default slot map and the player's layout both go to KitLayouts, which writes
        // through inv::setItem.
        KitLayouts.place(items(), layout, inv::setItem);
    }
}
