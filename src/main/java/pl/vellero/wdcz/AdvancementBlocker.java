/*
 * Suppresses advancements unless server.advancements is true, and the default is off. Criterion
 * grants are cancelled as they fire, and apply sets the announceAdvancements rule per world, on
 * each world load or through applyAll for every currently loaded world.
 */
package pl.vellero.wdcz;

import com.destroystokyo.paper.event.player.PlayerAdvancementCriterionGrantEvent;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldLoadEvent;

/**
 * Blokuje osiągnięcia, gdy server.advancements jest wyłączone (domyślnie):
 * anuluje przyznawanie kryteriów i wyłącza regułę announceAdvancements w światach.
 */
public final class AdvancementBlocker implements Listener {

    private final WdczPlugin plugin;

    public AdvancementBlocker(WdczPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The flag is read from config on every call, so a changed value affects the next grant at
     * once, but a world's rule changes only on its next apply.
     */
    boolean disabled() {
        return !plugin.getConfig().getBoolean("server.advancements", false);
    }

    @EventHandler(ignoreCancelled = true)
    public void onCriterion(PlayerAdvancementCriterionGrantEvent event) {
        if (disabled()) event.setCancelled(true);
    }

    @EventHandler
    public void onWorldLoad(WorldLoadEvent event) {
        apply(event.getWorld());
    }

    void applyAll() {
        for (World world : Bukkit.getWorlds()) apply(world);
    }

    private void apply(World world) {
        world.setGameRule(GameRule.ANNOUNCE_ADVANCEMENTS, !disabled());
    }
}
