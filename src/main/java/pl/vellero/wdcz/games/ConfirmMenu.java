/*
 * Builds a nine-slot yes/no inventory and turns the first click on one of its tiles into exactly
 * one of two callbacks. The title is the pack's themed confirm title showing the cost for pack
 * players, otherwise the plain question. Clicks are always cancelled, and a one-shot flag stops a
 * second answer. The chosen callback runs in a later scheduled task, and only if the player is
 * still online.
 */
package pl.vellero.wdcz.games;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import pl.vellero.wdcz.Messages;

/**
 * Yes/no dialog: the offered item sits in the first slot, four lime YES
 * tiles follow and four red NO tiles fill the rest. Pack players get the
 * themed window title.
 */
final class ConfirmMenu implements WarpMarket.Window {

    static final int SIZE = 9;
    static final int ITEM = 0;
    static final int YES = 1;
    /**
     * The YES tiles take slots 1-4 and the NO tiles take 5-8. The fill loop and the click range
     * check both rely on NO = YES + 4 and SIZE = NO + 4.
     */
    static final int NO = 5;

    private final WarpMarket market;
    private final Runnable yes;
    private final Runnable back;
    private final Inventory inventory;

    /**
     * Set by the first valid click, so any further clicks before the window closes fire nothing.
     */
    private boolean answered;

    ConfirmMenu(WarpMarket market, Player p, ItemStack item, int cost,
                String question, Runnable yes, Runnable back, boolean pack) {
        this.market = market;
        this.yes = yes;
        this.back = back;

        GameMessages m = GameMessages.of(p);
        boolean polish = Messages.polish(p.locale());
        Component title = pack
                ? ConsoleUi.title(ConsoleUi.Kind.CONFIRM, polish, List.of(
                        new ConsoleUi.Value(WarpMarket.cores(cost), WarpMarket.CORES)))
                : Component.text(question);
        this.inventory = Bukkit.createInventory(this, SIZE, title);

        inventory.setItem(ITEM, item);
        for (int i = 0; i < 4; i++) {
            inventory.setItem(YES + i, market.blank(p, Material.LIME_CONCRETE,
                    m.get("mk_yes"), List.of(question)));
            inventory.setItem(NO + i, market.blank(p, Material.RED_CONCRETE,
                    m.get("mk_no"), List.of()));
        }
    }

    @Override public Inventory getInventory() { return inventory; }

    @Override public void click(InventoryClickEvent e, Player p) {
        e.setCancelled(true);
        int raw = e.getRawSlot();
        // Raw slots of SIZE or more belong to the player's own inventory, so they are ignored, as
        // is the offered item.
        if (answered || raw < 0 || raw >= SIZE || raw == ITEM) return;
        answered = true;
        // For example, raw 3 answers yes and raw 7 answers no.
        boolean ok = raw >= YES && raw < NO;
        Bukkit.getScheduler().runTask(market.plugin(), () -> {
            if (!p.isOnline()) return;
            if (ok) yes.run(); else back.run();
        });
    }
}
