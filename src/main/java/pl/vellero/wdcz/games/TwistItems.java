package pl.vellero.wdcz.games;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Przedmioty specjalne trybu z twistem oraz skok warp.
 * <p>
 * Każdy przedmiot dostaje tag {@code wdcz:bridge_twist} z rodzajem, po którym jest rozpoznawany
 * zamiast po nazwie czy opisie.
 */
final class TwistItems {

    /**
     * Items are recognised only by this key, so changing it stops existing items from being
     * recognised.
     */
    private static final NamespacedKey KIND = new NamespacedKey("wdcz", "bridge_twist");

    /** Rodzaje przedmiotów zapisywane w tagu. */
    static final String CHARGE = "charge";
    static final String ANCHOR = "anchor";
    static final String SHIELD = "shield";

    private TwistItems() {
    }

    /** Rodzaj przedmiotu albo null, gdy przedmiot nie ma tagu. */
    static String kindOf(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
        // An item with meta but without the tag also gives null.
        return item.getItemMeta().getPersistentDataContainer().get(KIND, PersistentDataType.STRING);
    }

    static ItemStack tagged(Material m, String kind, GameMessages msg,
                            String name, String lore, NamedTextColor color) {
        ItemStack it = new ItemStack(m);
        it.editMeta(meta -> {
            meta.getPersistentDataContainer().set(KIND, PersistentDataType.STRING, kind);
            meta.itemName(Component.text(msg.get(name), color));
            meta.lore(List.of(Component.text(msg.get(lore), NamedTextColor.GRAY)));
            meta.setEnchantmentGlintOverride(true);
        });
        return it;
    }

    static ItemStack charge(GameMessages m) {
        return tagged(Material.ECHO_SHARD, CHARGE, m, "mg_br_charge", "mg_br_charge_d", NamedTextColor.AQUA);
    }

    static ItemStack shield(GameMessages m) {
        return tagged(Material.HEART_OF_THE_SEA, SHIELD, m, "mg_bw_shield", "mg_bw_shield_d", NamedTextColor.AQUA);
    }

    // === Skok warp ===============================================================================

    /** Stała siła skoku do przodu i w górę. */
    static final double DASH_FORWARD = 0.9;
    static final double DASH_UP = 0.55;

    /**
     * Skok warp: impuls do przodu (w poziomie, po kierunku patrzenia) i w górę, zastępujący
     * dotychczasowy pęd, plus dźwięki, pierścień na starcie i ślad przez 8 ticków lotu.
     * Zadania śladu trafiają do {@code tasks}.
     */
    static void dash(Plugin plugin, Player p, MatchFx fx,
                     List<BukkitTask> tasks) {
        Vector look = p.getLocation().getDirection().setY(0);
        // When looking almost straight up or down, the horizontal vector is close to zero and
        // normalize would produce NaN, so the dash then goes only upward.
        look = look.lengthSquared() < 1.0E-4 ? new Vector() : look.normalize().multiply(DASH_FORWARD);
        p.setVelocity(look.setY(DASH_UP)); // setVelocity: nie akumuluje poprzedniego skoku
        // Fall distance restarts from the dash, so an earlier fall does not add to the landing
        // damage.
        p.setFallDistance(0f);

        // Start skoku: dźwięki i pierścień
        Location from = p.getLocation();
        // Effect errors are only logged. The velocity is already set, so the dash itself still
        // happens.
        try {
            p.getWorld().playSound(from, Sound.ENTITY_ENDERMAN_TELEPORT, 0.9f, 1.6f);
            p.getWorld().playSound(from, Sound.ITEM_TRIDENT_RIPTIDE_1, 0.7f, 1.4f);
            if (fx != null) {
                fx.ring(from.clone().add(0, 0.1, 0), Material.LIGHT_BLUE_STAINED_GLASS,
                    0.3, 1.8, 6, 0, 0.07f);
            }
        } catch (RuntimeException | LinkageError e) {
            plugin.getLogger().fine("Skok warp – oprawa: " + e);
        }

        // The trail runs on ticks 1 to 8. The tasks are collected so the caller can cancel them.
        for (int i = 1; i <= 8; i++) {
            tasks.add(Bukkit.getScheduler().runTaskLater(plugin, () -> {
                try {
                    // The player may leave while still in the air.
                    if (!p.isOnline()) return;
                    Location at = p.getLocation().add(0, 0.9, 0);
                    // Uses Motes when they are enabled, and otherwise plain particles.
                    if (fx != null && Motes.on(plugin)) {
                        Motes.fly(fx, at, at.clone().add(0, 0.3, 0), "glint", Motes.pick(Motes.CYAN, Motes.VIOLET),
                            0.32f, 0, 30, 0f);
                    } else {
                        p.getWorld().spawnParticle(Particle.REVERSE_PORTAL, at, 6, 0.2, 0.4, 0.2, 0.02);
                        p.getWorld().spawnParticle(Particle.END_ROD, at, 1, 0.1, 0.2, 0.1, 0.0);
                    }
                } catch (RuntimeException | LinkageError ignored) {
                }
            }, i));
        }
    }
}
