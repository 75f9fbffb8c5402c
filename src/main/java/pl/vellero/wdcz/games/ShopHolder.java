/*
 * Tags a shop inventory with the shown category and the pack flag; flash is the only mutable
 * field, and getInventory throws, so callers must not ask it for its window.
 */
package pl.vellero.wdcz.games;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** Znacznik okna sklepu z wybrana kategoria. */
final class ShopHolder implements InventoryHolder {
  final int category;
  final boolean pack;
  int flash;

  ShopHolder(int category, boolean pack) {
    this.category = category;
    this.pack = pack;
  }

  @Override
  public Inventory getInventory() {
    throw new UnsupportedOperationException("");
  }
}
