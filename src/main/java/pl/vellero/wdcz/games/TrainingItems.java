package pl.vellero.wdcz.games;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Inventory helpers for training: hand back missing items and top up building blocks. */
final class TrainingItems {

    /** Full block stacks a player is topped up to. */
    static final int BLOCK_STACKS = 2;

    private TrainingItems() {}

    static boolean has(PlayerInventory inv, Material type) {
        if (inv.getItemInOffHand().getType() == type) return true;
        // Storage contents exclude armor and the offhand, hence the separate offhand check.
        for (ItemStack it : inv.getStorageContents())
            if (it != null && it.getType() == type) return true;
        return false;
    }

    /** Give the item unless one of its type is already there: in the preferred slot if that is empty,
     *  otherwise in the first free slot (dropped silently when the inventory is full). */
    static void ensure(PlayerInventory inv, ItemStack item, int preferred) {
        if (has(inv, item.getType())) return;
        // An item already of the same type anywhere, including the offhand, blocks the grant.
        if (empty(inv.getItem(preferred))) inv.setItem(preferred, item);
        else {
            int free = inv.firstEmpty();
            if (free >= 0) inv.setItem(free, item);
        }
    }

    /** Like {@link #ensure}, with the offhand as the preferred place. */
    static void ensureOffhand(PlayerInventory inv, ItemStack item) {
        if (has(inv, item.getType())) return;
        if (empty(inv.getItemInOffHand())) inv.setItemInOffHand(item);
        else {
            int free = inv.firstEmpty();
            if (free >= 0) inv.setItem(free, item);
        }
    }

    /** At most {@link #BLOCK_STACKS} full stacks of the block across the inventory: existing stacks are
     *  filled to 64, excess stacks are removed, missing stacks are granted. */
    static void topUpBlocks(PlayerInventory inv, Material type) {
        int stacks = 0;
        ItemStack off = inv.getItemInOffHand();
        // The offhand stack counts first toward the limit.
        if (off.getType() == type) { off.setAmount(64); inv.setItemInOffHand(off); stacks++; }
        ItemStack[] contents = inv.getStorageContents();
        for (int i = 0; i < contents.length; i++) {
            ItemStack it = contents[i];
            if (it == null || it.getType() != type) continue;
            // Example with blocks in the offhand and slots 3 and 7: offhand and slot 3 are filled
            // to 64, and slot 7 is cleared.
            if (stacks < BLOCK_STACKS) { it.setAmount(64); inv.setItem(i, it); stacks++; }
            else inv.setItem(i, null);
        }
        // missing stacks go to the first hotbar slots when they are empty
        for (int slot = 0; slot < BLOCK_STACKS && stacks < BLOCK_STACKS; slot++)
            if (empty(inv.getItem(slot))) { inv.setItem(slot, new ItemStack(type, 64)); stacks++; }
        // then to any free slot
        for (; stacks < BLOCK_STACKS; stacks++) {
            // When the inventory is full, fewer than BLOCK_STACKS stacks remain without any
            // notice.
            int free = inv.firstEmpty();
            if (free < 0) break;           // inventory full
            inv.setItem(free, new ItemStack(type, 64));
        }
    }

    private static boolean empty(ItemStack it) {
        return it == null || it.getType().isAir();
    }
}
