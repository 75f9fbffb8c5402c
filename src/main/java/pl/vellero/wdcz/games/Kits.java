/*
 * Builds the item stacks and full inventories for the Duels kits and the team games. Each duel kit
 * method returns a new insertion-ordered map from inventory slot to item; in Bukkit's player
 * inventory, 0–8 are hotbar slots, 9–35 are the main grid and 40 is the offhand. Armour comes
 * separately from armorPieces() or armor(). The team loadouts (bridge, flagWars, bedwars) write
 * straight into a player's inventory after clearing it, with colours and blocks chosen by side
 * number. The small helpers create a fresh stack on every call, so no item object is shared
 * between kits or players.
 */
package pl.vellero.wdcz.games;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;

/** Item and armour helpers for the Duels kits and the team game loadouts. */
final class Kits {
    static final int NETHPOT_HEALING = 25;
    /**
     * Lunge level that spearItems() puts on the spear.
     */
    static final int SPEAR_LUNGE = 3;

    private Kits() {}

    /**
     * A fresh single-item stack on every call, so callers can enchant the result without touching
     * anyone else's item.
     */
    static ItemStack unbreakable(Material m) { return unbreakable(new ItemStack(m)); }

    /**
     * Changes the given stack in place and returns that same object, so callers can keep adding
     * enchantments to it. The meta has to be written back with setItemMeta, because the flag set
     * on the meta object alone is not stored on the item.
     */
    static ItemStack unbreakable(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        meta.setUnbreakable(true);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * The cast to LeatherArmorMeta only works for leather armour materials, and every caller
     * passes one of the four leather pieces. The piece is also made unbreakable, so team armour
     * never wears out.
     */
    private static ItemStack leather(Material piece, Color color) {
        ItemStack item = new ItemStack(piece);
        LeatherArmorMeta meta = (LeatherArmorMeta) item.getItemMeta();
        meta.setColor(color);
        meta.setUnbreakable(true);
        item.setItemMeta(meta);
        return item;
    }

    /** Team colour for sides 1..3; any other side is yellow. */
    static Color color(int side) {
        // Side 0, 4 or a negative side all fall to the default and get yellow.
        return switch (side) {
            case 1 -> Color.BLUE;
            case 2 -> Color.RED;
            case 3 -> Color.GREEN;
            default -> Color.YELLOW;
        };
    }

    /**
     * Terracotta in the same side order as color(), so a Flag Wars team's blocks match its armour.
     */
    static Material blocks(int side) {
        return switch (side) {
            case 1 -> Material.BLUE_TERRACOTTA;
            case 2 -> Material.RED_TERRACOTTA;
            case 3 -> Material.GREEN_TERRACOTTA;
            default -> Material.YELLOW_TERRACOTTA;
        };
    }

    /** Colour-matched concrete handed out in the Bridge kit. */
    static Material bridgeBlocks(int side) {
        // Same side order as color() and blocks(); any side outside 1..3 gets yellow.
        return switch (side) {
            case 1 -> Material.BLUE_CONCRETE;
            case 2 -> Material.RED_CONCRETE;
            case 3 -> Material.GREEN_CONCRETE;
            default -> Material.YELLOW_CONCRETE;
        };
    }

    /** Unbreakable iron pickaxe with Efficiency II. */
    static ItemStack bridgePickaxe() {
        ItemStack pick = unbreakable(Material.IRON_PICKAXE);
        pick.addUnsafeEnchantment(Enchantment.EFFICIENCY, 2);
        return pick;
    }

    /**
     * addUnsafeEnchantment skips the vanilla level cap and item-type checks, which is what allows
     * levels such as Sharpness 5 and Density 5 in the kits below.
     */
    private static ItemStack enchanted(Material m, Enchantment e, int level) {
        ItemStack item = new ItemStack(m);
        item.addUnsafeEnchantment(e, level);
        return item;
    }

    /**
     * A level of 0 or less gives a plain item, so armorPieces(false, 0, 0) yields four unenchanted
     * diamond pieces. Either way the result is unbreakable.
     */
    private static ItemStack gear(Material m, Enchantment e, int level) {
        ItemStack item = level > 0 ? enchanted(m, e, level) : new ItemStack(m);
        return unbreakable(item);
    }

    private static ItemStack gear(Material m) { return unbreakable(m); }

    /**
     * splash chooses SPLASH_POTION, otherwise a drinkable POTION. Every kit in this class passes
     * true.
     */
    private static ItemStack potion(PotionType type, boolean splash) {
        ItemStack item = new ItemStack(splash ? Material.SPLASH_POTION : Material.POTION);
        PotionMeta meta = (PotionMeta) item.getItemMeta();
        meta.setBasePotionType(type);
        item.setItemMeta(meta);
        return item;
    }

    /** Puts the full armour set from armorPieces() into the armour slots. */
    static void armor(PlayerInventory inv, boolean netherite, int protection, int featherFalling) {
        // The array indices 0–3 follow armorPieces()' order of helmet, chestplate, leggings and
        // boots.
        ItemStack[] worn = armorPieces(netherite, protection, featherFalling);
        inv.setHelmet(worn[0]); inv.setChestplate(worn[1]); inv.setLeggings(worn[2]); inv.setBoots(worn[3]);
    }

    /** Helmet, chestplate, leggings and boots, unbreakable with the given Protection level;
        Feather Falling goes on the boots only. */
    static ItemStack[] armorPieces(boolean netherite, int protection, int featherFalling) {
        // The order here fixes the indices: boots must stay at index 3 for the Feather Falling
        // step below.
        Material[] pieces = netherite
            ? new Material[]{Material.NETHERITE_HELMET, Material.NETHERITE_CHESTPLATE,
                  Material.NETHERITE_LEGGINGS, Material.NETHERITE_BOOTS}
            : new Material[]{Material.DIAMOND_HELMET, Material.DIAMOND_CHESTPLATE,
                  Material.DIAMOND_LEGGINGS, Material.DIAMOND_BOOTS};
        ItemStack[] worn = new ItemStack[4];
        for (int i = 0; i < 4; i++) {
            // gear() can apply only one enchantment, so Protection goes on here and Feather
            // Falling is added afterwards.
            worn[i] = gear(pieces[i], Enchantment.PROTECTION, protection);
        }
        // With a value of 0 or less no Feather Falling is added. When it is added, it goes onto
        // the already-unbreakable boots stack in place.
        if (featherFalling > 0) worn[3].addUnsafeEnchantment(Enchantment.FEATHER_FALLING, featherFalling);
        return worn;
    }

    /** DuelsUHC: sword, bow, gapples, buckets, blocks, tools, food, arrows and a shield. */
    static Map<Integer, ItemStack> duelsUhcItems() {
        // Slot 3 stays empty. Buckets do not stack, so the second lava and water buckets take
        // their own slots, 13 and 11.
        Map<Integer, ItemStack> items = new LinkedHashMap<>();
        items.put(0, gear(Material.DIAMOND_SWORD, Enchantment.SHARPNESS, 2));
        items.put(1, gear(Material.BOW));
        items.put(2, new ItemStack(Material.GOLDEN_APPLE, 6));
        items.put(4, new ItemStack(Material.LAVA_BUCKET));
        items.put(5, new ItemStack(Material.WATER_BUCKET));
        items.put(6, new ItemStack(Material.COBBLESTONE, 64));
        items.put(7, gear(Material.DIAMOND_AXE));
        items.put(8, new ItemStack(Material.COOKED_BEEF, 16));
        items.put(9, new ItemStack(Material.ARROW, 16));
        items.put(10, gear(Material.DIAMOND_PICKAXE));
        items.put(11, new ItemStack(Material.WATER_BUCKET));
        items.put(12, new ItemStack(Material.COBWEB, 18));
        items.put(13, new ItemStack(Material.LAVA_BUCKET));
        items.put(14, new ItemStack(Material.OAK_PLANKS, 64));
        items.put(40, gear(Material.SHIELD));
        return items;
    }

    /** Classic: sword, axe, bow, arrows and a shield. */
    static Map<Integer, ItemStack> classicItems() {
        // Leaves slots 3–7 empty; the six arrows sit in the last hotbar slot and the shield in the
        // offhand.
        Map<Integer, ItemStack> items = new LinkedHashMap<>();
        items.put(0, gear(Material.DIAMOND_SWORD));
        items.put(1, gear(Material.DIAMOND_AXE));
        items.put(2, gear(Material.BOW));
        items.put(8, new ItemStack(Material.ARROW, 6));
        items.put(40, gear(Material.SHIELD));
        return items;
    }

    /** Nethpot: netherite sword, gapples, totems and splash potions filling the rest of the inventory. */
    static Map<Integer, ItemStack> nethpotItems() {
        Map<Integer, ItemStack> items = new LinkedHashMap<>();
        // Both swords get their enchantment through gear(), so the Sharpness level is set on an
        // unbreakable stack.
        items.put(0, gear(Material.NETHERITE_SWORD, Enchantment.SHARPNESS, 5));
        items.put(1, new ItemStack(Material.GOLDEN_APPLE, 64));
        // Healing fills slots 2–7 here and 17–35 below: 6 + 19 = 25 potions, the same number as
        // NETHPOT_HEALING. Strength (9–12) and swiftness (13–16) add 8 more, for 33 potions in
        // total.
        for (int s = 2; s <= 7; s++) items.put(s, potion(PotionType.STRONG_HEALING, true));
        items.put(8, new ItemStack(Material.TOTEM_OF_UNDYING));
        for (int s = 9; s <= 12; s++) items.put(s, potion(PotionType.STRONG_STRENGTH, true));
        for (int s = 13; s <= 16; s++) items.put(s, potion(PotionType.STRONG_SWIFTNESS, true));
        // The bound s < 36 stops at the last main-grid slot, so the loop never reaches the armour
        // or offhand slots.
        for (int s = 17; s < 36; s++) items.put(s, potion(PotionType.STRONG_HEALING, true));
        // A second totem goes in the offhand, next to the one in hotbar slot 8.
        items.put(40, new ItemStack(Material.TOTEM_OF_UNDYING));
        return items;
    }

    /** SMP: sword + axe, gapples, pearls, strength and swiftness potions, two totems, shield. */
    static Map<Integer, ItemStack> smpItems() {
        // Slots 6 and 7 stay empty. There are three strength and three swiftness potions in 9–14
        // on top of one of each in the hotbar.
        Map<Integer, ItemStack> items = new LinkedHashMap<>();
        items.put(0, gear(Material.NETHERITE_SWORD, Enchantment.SHARPNESS, 5));
        items.put(1, gear(Material.NETHERITE_AXE));
        items.put(2, new ItemStack(Material.GOLDEN_APPLE, 24));
        items.put(3, new ItemStack(Material.ENDER_PEARL, 16));
        items.put(4, potion(PotionType.STRONG_STRENGTH, true));
        items.put(5, potion(PotionType.STRONG_SWIFTNESS, true));
        items.put(8, new ItemStack(Material.TOTEM_OF_UNDYING));
        for (int s = 9; s <= 11; s++) items.put(s, potion(PotionType.STRONG_STRENGTH, true));
        for (int s = 12; s <= 14; s++) items.put(s, potion(PotionType.STRONG_SWIFTNESS, true));
        items.put(15, new ItemStack(Material.TOTEM_OF_UNDYING));
        items.put(40, gear(Material.SHIELD));
        return items;
    }

    /** Mace: two maces, sword, axe, wind charges, pearls, gapples, potions, a totem and an elytra. */
    static Map<Integer, ItemStack> maceItems() {
        // The kit puts nothing in slot 40, so it has no offhand item. The elytra goes in slot 13
        // of the main grid, not the chest slot.
        Map<Integer, ItemStack> items = new LinkedHashMap<>();
        items.put(0, gear(Material.MACE, Enchantment.DENSITY, 5));
        items.put(1, gear(Material.MACE, Enchantment.BREACH, 4));
        items.put(2, gear(Material.NETHERITE_SWORD, Enchantment.SHARPNESS, 5));
        items.put(3, gear(Material.NETHERITE_AXE));
        items.put(4, new ItemStack(Material.WIND_CHARGE, 64));
        items.put(5, new ItemStack(Material.ENDER_PEARL, 8));
        items.put(6, new ItemStack(Material.GOLDEN_APPLE, 64));
        items.put(7, potion(PotionType.STRONG_STRENGTH, true));
        items.put(8, new ItemStack(Material.TOTEM_OF_UNDYING));
        items.put(9, potion(PotionType.STRONG_STRENGTH, true));
        items.put(10, potion(PotionType.STRONG_SWIFTNESS, true));
        items.put(11, potion(PotionType.STRONG_SWIFTNESS, true));
        items.put(12, new ItemStack(Material.WIND_CHARGE, 64));
        items.put(13, gear(Material.ELYTRA));
        return items;
    }

    /** Spear: the mace kit with a Lunge spear in front and a Wind Burst mace. */
    static Map<Integer, ItemStack> spearItems() {
        Map<Integer, ItemStack> items = new LinkedHashMap<>();
        // gear() adds only Lunge, so Unbreaking 3 is added afterwards on the same stack.
        ItemStack spear = gear(Material.NETHERITE_SPEAR, Enchantment.LUNGE, SPEAR_LUNGE);
        spear.addUnsafeEnchantment(Enchantment.UNBREAKING, 3);
        items.put(0, spear);
        ItemStack mace = gear(Material.MACE, Enchantment.DENSITY, 5);
        // Wind Burst is added after gear() for the same reason, giving this mace Density 5 and
        // Wind Burst 1.
        mace.addUnsafeEnchantment(Enchantment.WIND_BURST, 1);
        items.put(1, mace);
        items.put(2, gear(Material.NETHERITE_SWORD, Enchantment.SHARPNESS, 5));
        items.put(3, gear(Material.NETHERITE_AXE));
        items.put(4, new ItemStack(Material.WIND_CHARGE, 64));
        items.put(5, new ItemStack(Material.ENDER_PEARL, 8));
        items.put(6, new ItemStack(Material.GOLDEN_APPLE, 64));
        // From here the slots are shifted against maceItems(): the totem is in 7 rather than 8,
        // and the second stack of wind charges is in 9.
        items.put(7, new ItemStack(Material.TOTEM_OF_UNDYING));
        items.put(8, potion(PotionType.STRONG_STRENGTH, true));
        items.put(9, new ItemStack(Material.WIND_CHARGE, 64));
        items.put(10, potion(PotionType.STRONG_STRENGTH, true));
        items.put(11, potion(PotionType.STRONG_SWIFTNESS, true));
        items.put(12, potion(PotionType.STRONG_SWIFTNESS, true));
        items.put(13, gear(Material.ELYTRA));
        return items;
    }

    /** Sword: a single diamond sword. */
    static Map<Integer, ItemStack> swordItems() {
        Map<Integer, ItemStack> items = new LinkedHashMap<>();
        // Only slot 0 is filled; armour, if any, comes from armor().
        items.put(0, gear(Material.DIAMOND_SWORD));
        return items;
    }

    /** Axe: axe, crossbow, arrows and a shield. */
    static Map<Integer, ItemStack> axeItems() {
        Map<Integer, ItemStack> items = new LinkedHashMap<>();
        // Same layout as classicItems(), with a crossbow instead of a sword and bow and no slot
        // for a second melee weapon.
        items.put(0, gear(Material.DIAMOND_AXE));
        items.put(1, gear(Material.CROSSBOW));
        items.put(8, new ItemStack(Material.ARROW, 6));
        items.put(40, gear(Material.SHIELD));
        return items;
    }

    /** Team loadout for Bridge: team-coloured leather, sword, bow, pickaxe, two stacks of
     *  team concrete, gapples and arrows. */
    static void bridge(Player p, int side) {
        PlayerInventory inv = p.getInventory();
        // Clearing first removes both the previous kit and any worn armour before the new loadout
        // is set.
        inv.clear();
        Color color = color(side);
        inv.setHelmet(leather(Material.LEATHER_HELMET, color));
        inv.setChestplate(leather(Material.LEATHER_CHESTPLATE, color));
        inv.setLeggings(leather(Material.LEATHER_LEGGINGS, color));
        inv.setBoots(leather(Material.LEATHER_BOOTS, color));
        inv.setItem(0, unbreakable(Material.IRON_SWORD));
        inv.setItem(1, unbreakable(Material.BOW));
        inv.setItem(2, bridgePickaxe());
        // Two separate 64-stacks give 128 concrete blocks, in slots 3 and 4.
        inv.setItem(3, new ItemStack(bridgeBlocks(side), 64));
        inv.setItem(4, new ItemStack(bridgeBlocks(side), 64));
        inv.setItem(5, new ItemStack(Material.GOLDEN_APPLE, 2));
        // Slots 6 and 7 are left empty; the three arrows go in the last hotbar slot.
        inv.setItem(8, new ItemStack(Material.ARROW, 3));
    }

    /** Team loadout for Flag Wars: team-coloured leather, sword, bow, pickaxe, team terracotta,
        gapples and arrows. */
    static void flagWars(Player p, int side) {
        PlayerInventory inv = p.getInventory();
        inv.clear();
        Color color = color(side);
        inv.setHelmet(leather(Material.LEATHER_HELMET, color));
        inv.setChestplate(leather(Material.LEATHER_CHESTPLATE, color));
        inv.setLeggings(leather(Material.LEATHER_LEGGINGS, color));
        inv.setBoots(leather(Material.LEATHER_BOOTS, color));
        inv.setItem(0, unbreakable(Material.IRON_SWORD));
        inv.setItem(1, unbreakable(Material.BOW));
        // Built the same way as bridgePickaxe(): an unbreakable iron pickaxe with Efficiency 2.
        ItemStack pick = unbreakable(Material.IRON_PICKAXE);
        pick.addUnsafeEnchantment(Enchantment.EFFICIENCY, 2);
        inv.setItem(2, pick);
        // Flag Wars gives a single stack of team terracotta from blocks(), while Bridge gives two
        // stacks of concrete.
        inv.setItem(3, new ItemStack(blocks(side), 64));
        inv.setItem(4, new ItemStack(Material.GOLDEN_APPLE, 2));
        inv.setItem(8, new ItemStack(Material.ARROW, 8));
    }

    /** Team loadout for Bed Wars: team-coloured leather and a wooden sword. */
    static void bedwars(Player p, int side) {
        PlayerInventory inv = p.getInventory();
        // Clears the inventory like the other loadouts, so only the leather and the sword are
        // left.
        inv.clear();
        Color color = color(side);
        inv.setHelmet(leather(Material.LEATHER_HELMET, color));
        inv.setChestplate(leather(Material.LEATHER_CHESTPLATE, color));
        inv.setLeggings(leather(Material.LEATHER_LEGGINGS, color));
        inv.setBoots(leather(Material.LEATHER_BOOTS, color));
        inv.setItem(0, unbreakable(Material.WOODEN_SWORD));
    }
}
