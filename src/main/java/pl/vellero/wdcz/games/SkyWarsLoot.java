/*
 * Builds randomized item lists for three chest tiers (team island, middle, center) and one fixed
 * top-tier list, all drawn from the caller's Random. spread then deals any of these lists
 * round-robin into per-chest slot arrays. The tier methods only build lists and place nothing.
 * enchanted and potion are the shared item factories.
 */
package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;

/** The loot tables for SkyWars chests and the spread of one of them across its chests. */
final class SkyWarsLoot {
    private SkyWarsLoot() {
    }

    /** The building block handed out in chests. */
    static final Material BLOCK = Material.SPRUCE_PLANKS;

    /**
     * Order matters: helmet, chestplate, leggings, boots, so team can take pairs at indices 0–1 or
     * 2–3.
     */
    private static final Material[] IRON = {
            Material.IRON_HELMET, Material.IRON_CHESTPLATE, Material.IRON_LEGGINGS, Material.IRON_BOOTS};
    private static final Material[] DIAMOND = {
            Material.DIAMOND_HELMET, Material.DIAMOND_CHESTPLATE, Material.DIAMOND_LEGGINGS, Material.DIAMOND_BOOTS};

    /** Loot for a team's island chests: a kit per player plus shared tools. */
    static List<ItemStack> team(Random r, int teamSize) {
        // Each player adds five stacks and the shared part adds five more plus two optional ones.
        // For a team of 2 that is 15 to 17 stacks. A teamSize of 0 or less yields only the shared
        // stacks.
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < teamSize; i++) {
            out.add(new ItemStack(Material.STONE_SWORD));
            // Either helmet and chestplate, or leggings and boots.
            int first = r.nextInt(2) * 2;
            // first is 0 or 2, so the pair is IRON[0..1] or IRON[2..3].
            out.add(new ItemStack(IRON[first]));
            out.add(new ItemStack(IRON[first + 1]));
            out.add(new ItemStack(BLOCK, 48));
            out.add(new ItemStack(Material.COOKED_BEEF, 8));
        }
        out.add(new ItemStack(Material.BOW));
        out.add(new ItemStack(Material.ARROW, 16));
        out.add(new ItemStack(Material.STONE_PICKAXE));
        out.add(new ItemStack(Material.WATER_BUCKET));
        out.add(new ItemStack(r.nextBoolean() ? Material.SNOWBALL : Material.EGG, 8));
        // An ender pearl with chance 1 in 3, and independently a stone axe with chance 1 in 2.
        if (r.nextInt(3) == 0) {
            out.add(new ItemStack(Material.ENDER_PEARL));
        }
        if (r.nextInt(2) == 0) {
            out.add(new ItemStack(Material.STONE_AXE));
        }
        return out;
    }

    /** Loot for a middle island chest. */
    static List<ItemStack> mid(Random r) {
        List<ItemStack> out = new ArrayList<>();
        out.add(new ItemStack(BLOCK, 32));
        // An iron sword half the time, otherwise one diamond piece, so each piece comes with
        // chance 1/8.
        out.add(r.nextBoolean() ? new ItemStack(Material.IRON_SWORD)
                : new ItemStack(DIAMOND[r.nextInt(DIAMOND.length)]));
        if (r.nextBoolean()) {
            out.add(enchanted(Material.BOW, Enchantment.POWER, 1));
        }
        // nextInt(9) gives 0..8, so 8 to 16 arrows.
        out.add(new ItemStack(Material.ARROW, 8 + r.nextInt(9)));
        out.add(new ItemStack(Material.ENDER_PEARL, 1 + r.nextInt(2)));
        if (r.nextInt(3) == 0) {
            out.add(new ItemStack(Material.GOLDEN_APPLE));
        }
        if (r.nextInt(4) == 0) {
            out.add(new ItemStack(Material.LAVA_BUCKET));
        }
        return out;
    }

    /** Loot for a center island chest. */
    static List<ItemStack> center(Random r) {
        List<ItemStack> out = new ArrayList<>();
        out.add(r.nextInt(3) == 0 ? enchanted(Material.DIAMOND_SWORD, Enchantment.SHARPNESS, 1)
                : new ItemStack(Material.DIAMOND_SWORD));
        out.add(enchanted(DIAMOND[r.nextInt(DIAMOND.length)], Enchantment.PROTECTION, 1 + r.nextInt(2)));
        out.add(new ItemStack(Material.ENDER_PEARL, 2 + r.nextInt(2)));
        out.add(new ItemStack(Material.GOLDEN_APPLE, 1 + r.nextInt(2)));
        out.add(potion(r.nextBoolean() ? PotionType.SWIFTNESS : PotionType.HEALING));
        if (r.nextBoolean()) {
            out.add(enchanted(Material.BOW, Enchantment.POWER, 2));
        }
        out.add(new ItemStack(Material.ARROW, 16));
        return out;
    }

    /** A fixed set of top-tier loot. */
    static List<ItemStack> drop(Random r) {
        List<ItemStack> out = new ArrayList<>();
        out.add(enchanted(Material.DIAMOND_SWORD, Enchantment.SHARPNESS, 2));
        out.add(enchanted(Material.DIAMOND_CHESTPLATE, Enchantment.PROTECTION, 2));
        out.add(new ItemStack(Material.ENDER_PEARL, 3));
        out.add(new ItemStack(Material.GOLDEN_APPLE, 3));
        out.add(potion(PotionType.STRENGTH));
        return out;
    }

    private static ItemStack enchanted(Material m, Enchantment e, int level) {
        ItemStack it = new ItemStack(m);
        // The unsafe variant skips Bukkit's level and item applicability checks.
        it.addUnsafeEnchantment(e, level);
        return it;
    }

    private static ItemStack potion(PotionType type) {
        ItemStack it = new ItemStack(Material.POTION);
        // The meta is written back because changes to it do not reach the stack otherwise. Any
        // other meta type leaves a plain potion.
        if (it.getItemMeta() instanceof PotionMeta meta) {
            meta.setBasePotionType(type);
            it.setItemMeta(meta);
        }
        return it;
    }

    /** Deals {@code items} into {@code chests} inventories of {@code slots} slots. */
    static List<ItemStack[]> spread(List<ItemStack> items, int chests, int slots, Random r) {
        // Every chest gets an array even when items is empty. slots must be positive, since
        // nextInt(0) throws.
        List<ItemStack[]> out = new ArrayList<>();
        for (int i = 0; i < chests; i++) {
            out.add(new ItemStack[slots]);
        }
        // Returning early here also avoids the modulo by zero below.
        if (chests == 0) {
            return out;
        }

        for (int i = 0; i < items.size(); i++) {
            // Round-robin: with 7 items and 3 chests, chest 0 gets items 0, 3 and 6.
            ItemStack[] c = out.get(i % chests);
            // Random start slot, then the next free one; a full chest drops the item.
            int start = r.nextInt(slots);
            for (int k = 0; k < slots; k++) {
                // Wraps around: with 27 slots and start 25, the probe order is 25, 26, 0, 1 and so
                // on.
                int index = (start + k) % slots;
                if (c[index] == null) {
                    // Each slot gets a clone, so chests never share a stack with the list or with
                    // each other.
                    c[index] = items.get(i).clone();
                    break;
                }
            }
        }
        return out;
    }
}
