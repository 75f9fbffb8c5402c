/*
 * Builds and removes the "play" consoles that each owner's training instance shows, keeping the
 * spawned entities per owner in shown. show first clears that owner's previous consoles. Then, for
 * each terminal, it spawns a deepslate pedestal, a glowing lantern cube on top, an optional
 * floating label and a clickable Interaction tagged with the owner UUID and the terminal's list
 * index. ownerOf and indexOf read those tags back from a clicked entity. Every entity is
 * non-persistent, so it is not saved with the world.
 */
package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Konsole "zagraj" statku treningowego: nietrwałe displaye postumentu z napisem oraz
 *  Interaction oznaczony właścicielem i indeksem konsoli. */
final class ShipTerminals {

    /**
     * Also read by ShipSettings.parse as the cap on stored terminals.
     */
    static final int MAX = 4;
    static final NamespacedKey OWNER = new NamespacedKey("wdcz", "ship_terminal");
    static final NamespacedKey INDEX = new NamespacedKey("wdcz", "ship_terminal_i");
    /**
     * Entities spawned per owner, so clear can remove exactly that owner's consoles.
     */
    private final Map<UUID, List<Entity>> shown = new HashMap<>();

    void show(TrainingMode.Instance inst, List<ShipSettings.Terminal> list) {
        // Clearing first means a repeated show replaces the old consoles instead of doubling them.
        clear(inst.owner);
        if (list.isEmpty()) return;
        Player host = Bukkit.getPlayer(inst.owner);
        // An offline host gets the fixed "Zagraj" label instead of a localised one.
        String label = host == null ? "Zagraj" : GameMessages.of(host).get("tr_console_play");
        List<Entity> out = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            ShipSettings.Terminal t = list.get(i);
            final int index = i;
            // A block display is drawn from its corner, so shifting by half of the 0.8 size
            // centres the cube on the terminal's x/z.
            float s = 0.8f;
            out.add(inst.world.spawn(inst.at(t.x() - s / 2f, t.y(), t.z() - s / 2f, 0f), BlockDisplay.class, d -> {
                d.setPersistent(false);
                d.setBlock(Material.POLISHED_DEEPSLATE.createBlockData());
                d.setTransformation(new Transformation(new Vector3f(), new Quaternionf(),
                        new Vector3f(s), new Quaternionf()));
            }));
            // The lantern sits one cube height up, directly on the pedestal.
            out.add(inst.world.spawn(inst.at(t.x() - s / 2f, t.y() + s, t.z() - s / 2f, 0f), BlockDisplay.class, d -> {
                d.setPersistent(false);
                d.setBlock(Material.SEA_LANTERN.createBlockData());
                d.setBrightness(new Display.Brightness(15, 15));
                d.setTransformation(new Transformation(new Vector3f(), new Quaternionf(),
                        new Vector3f(s), new Quaternionf()));
            }));
            // If the label fails to spawn, the pedestal, lantern and Interaction are still
            // created.
            try {
                out.add(inst.world.spawn(inst.at(t.x(), t.y() + 2.1, t.z(), 0f), TextDisplay.class, d -> {
                    d.setPersistent(false);
                    d.text(Component.text(label, NamedTextColor.AQUA)
                            .decoration(TextDecoration.BOLD, true));
                    d.setBillboard(Display.Billboard.CENTER);
                    d.setDefaultBackground(false);
                    d.setBackgroundColor(Color.fromARGB(200, 8, 13, 26));
                    d.setBrightness(new Display.Brightness(15, 15));
                }));
            } catch (RuntimeException ignored) { /* napis jest opcjonalny — konsola działa bez niego */ }
            // The 0.9 by 1.7 hitbox is centred on the terminal point and covers both cubes.
            out.add(inst.world.spawn(inst.at(t.x(), t.y(), t.z(), 0f), Interaction.class, d -> {
                d.setPersistent(false);
                d.setInteractionWidth(0.9f);
                d.setInteractionHeight(1.7f);
                d.setResponsive(true);
                d.getPersistentDataContainer().set(OWNER, PersistentDataType.STRING, inst.owner.toString());
                // The index is the terminal's position in the list passed to show, so
                // list.get(indexOf(e)) finds it again.
                d.getPersistentDataContainer().set(INDEX, PersistentDataType.INTEGER, index);
            }));
        }
        shown.put(inst.owner, out);
    }

    void clear(UUID owner) {
        // Removing the map entry makes a second clear for the same owner a no-op.
        List<Entity> list = shown.remove(owner);
        if (list != null) list.forEach(Entity::remove);
    }

    static UUID ownerOf(Entity e) {
        String s = e.getPersistentDataContainer().get(OWNER, PersistentDataType.STRING);
        // Returns null for an untagged entity or a malformed stored UUID.
        try { return s == null ? null : UUID.fromString(s); } catch (IllegalArgumentException ex) { return null; }
    }

    static int indexOf(Entity e) {
        Integer i = e.getPersistentDataContainer().get(INDEX, PersistentDataType.INTEGER);
        // Returns -1 when the entity carries no index tag.
        return i == null ? -1 : i;
    }
}
