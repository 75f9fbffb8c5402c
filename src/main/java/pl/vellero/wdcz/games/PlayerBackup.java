package pl.vellero.wdcz.games;

import java.util.function.IntSupplier;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

/** A player's inventory, location, game mode, health, food, experience and view/simulation
 * distances, captured before a match and given back afterwards. */
final class PlayerBackup {

    private final ItemStack[] contents;
    private final ItemStack[] armor;
    private final ItemStack[] extra;
    private final Location location;
    private final GameMode gameMode;
    private final double health;
    private final int food, level;
    private final float exp;
    private final int viewDistance;
    private final int simulationDistance;

    PlayerBackup(Player p) {
        // Storage, armour and extra (offhand) slots
        this.contents = p.getInventory().getStorageContents().clone();
        this.armor = p.getInventory().getArmorContents().clone();
        this.extra = p.getInventory().getExtraContents().clone();
        this.location = p.getLocation();
        this.gameMode = p.getGameMode();
        this.health = p.getHealth();
        this.food = p.getFoodLevel();
        this.level = p.getLevel();
        this.exp = p.getExp();
        // -1 when the distance can't be read, so restore leaves it alone
        this.viewDistance = read(p::getViewDistance);
        this.simulationDistance = read(p::getSimulationDistance);
    }

    private static int read(IntSupplier value) {
        try { return value.getAsInt(); } catch (RuntimeException | LinkageError e) { return -1; }
    }

    /** Sets the player's view and simulation distances; values below 2 are skipped and failures ignored. */
    static void distances(Player p, int view, int simulation) {
        try {
            // The -1 from read, or any value below 2, leaves the distance unchanged.
            if (view >= 2) p.setViewDistance(view);
            if (simulation >= 2) p.setSimulationDistance(simulation);
        } catch (RuntimeException | LinkageError ignored) {}
    }

    /** Restores everything and teleports the player back. */
    void restore(Player p) { restore(p, true); }

    /** Restores everything; teleports back to the saved location only when {@code back} is set. */
    void restore(Player p, boolean back) {
        BedWarsTwists.calm(p);
        // The inventory is emptied first, then the three saved parts are put back.
        p.getInventory().clear();
        p.getInventory().setStorageContents(contents);
        p.getInventory().setArmorContents(armor);
        p.getInventory().setExtraContents(extra);
        for (PotionEffect e : p.getActivePotionEffects()) p.removePotionEffect(e.getType());
        p.setFireTicks(0);
        p.setFallDistance(0);
        p.setGameMode(gameMode);
        AttributeInstance max = p.getAttribute(Attribute.MAX_HEALTH);
        // Health is capped at the current maximum, because Bukkit rejects values above it. For
        // example, a saved 30 with a maximum of 20 becomes 20. 20 is used when the attribute is
        // missing.
        p.setHealth(Math.min(health, max == null ? 20 : max.getValue()));
        p.setFoodLevel(food);
        p.setLevel(level);
        p.setExp(exp);
        distances(p, viewDistance, simulationDistance);
        // The teleport comes last, after all state is back.
        if (back) p.teleport(location);
    }
}
