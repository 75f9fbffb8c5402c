// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.

package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final InventoryType.SlotType slotType;
    private final int rawSlot;
    private final int slot;
    private final Inventory clickedInventory;
    private final ClickType click;
    private final ItemStack currentItem;
    private final ItemStack cursor;

    // clickedInventory and currentItem are null for a click outside the window.
    public InventoryClickEvent(InventoryView view, InventoryType.SlotType slotType, int rawSlot, int slot,
                               Inventory clickedInventory, ClickType click, ItemStack currentItem,
                               ItemStack cursor) {
        // Paper's constructor takes one raw slot and derives the slot and clicked inventory from
        // the view; here each is given.
        super(view);
        this.slotType = slotType;
        this.rawSlot = rawSlot;
        this.slot = slot;
        this.clickedInventory = clickedInventory;
        this.click = click;
        this.currentItem = currentItem;
        this.cursor = cursor;
    }

    public InventoryType.SlotType getSlotType() {
        return slotType;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public int getSlot() {
        return slot;
    }

    public Inventory getClickedInventory() {
        return clickedInventory;
    }

    public ClickType getClick() {
        return click;
    }

    /**
     * Fixed at construction; Paper reads the slot from the view on each call.
     */
    public ItemStack getCurrentItem() {
        return currentItem;
    }

    public ItemStack getCursor() {
        return cursor;
    }

    public boolean isRightClick() {
        return click.isRightClick();
    }

    public boolean isShiftClick() {
        return click.isShiftClick();
    }

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
