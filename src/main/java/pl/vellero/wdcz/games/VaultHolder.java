package pl.vellero.wdcz.games;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Znacznik okna schowka BedWars; samo okno tworzy BedWarsGame.
 */
final class VaultHolder implements InventoryHolder {
    /**
     * The holder only marks the vault window, so asking it for the inventory always throws.
     */
    @Override
    public Inventory getInventory() {
        throw new UnsupportedOperationException("okno schowka tworzy BedWarsGame");
    }
}
