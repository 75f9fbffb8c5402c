/*
 * Nine-slot menu for an incoming friend invite: the sender's head in slot 0, accept buttons in 1
 * to 4 and decline buttons in 5 to 8. click maps the slot to a choice. On the next tick it closes
 * the menu and passes fromId, name and the choice to GameFriends.respond. The static head builder
 * is also used by FriendAddMenu for its list.
 */
package pl.vellero.wdcz.games;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

import pl.vellero.wdcz.Messages;

/**
 * Przychodzace zaproszenie do znajomych: glowa nadawcy i przyciski akceptuj/odrzuc.
 */
final class FriendRequestMenu implements InventoryHolder {

    static final int SIZE = 9;
    /**
     * The two sets split slots 1 to 8 with no overlap, so the slot alone decides the answer.
     */
    static final Set<Integer> ACCEPT = Set.of(1, 2, 3, 4);
    static final Set<Integer> DECLINE = Set.of(5, 6, 7, 8);

    private final GameFriends friends;
    /**
     * Passed back to respond unchanged; the uuid used for the head is a separate constructor
     * argument.
     */
    private final String fromId;
    private final String name;
    private final Inventory inventory;

    FriendRequestMenu(GameFriends friends, Player player, String fromId, String name, String uuid, boolean pack) {
        this.friends = friends;
        this.fromId = fromId;
        this.name = name;
        GameMessages lang = GameMessages.of(player);
        boolean polish = Messages.polish(player.locale());

        // With pack the name goes into a ConsoleUi title value; otherwise it fills the
        // fr_request_title message.
        Component title = pack
                ? ConsoleUi.title(ConsoleUi.Kind.FRIEND_REQUEST, polish, List.of(new ConsoleUi.Value(name, ConsoleUi.CYAN)))
                : Component.text(lang.get("fr_request_title", name));
        this.inventory = Bukkit.createInventory(this, SIZE, title);

        inventory.setItem(0, head(uuid, name, lang.get("fr_request_from"), pack));
        String yes = lang.get("fr_accept");
        String no = lang.get("st_decline");
        for (int slot : ACCEPT) {
            // Only the pack accept button carries the sender's name as a lore line.
            inventory.setItem(slot, pack ? ConsoleUi.blank(yes, List.of(name))
                    : ConsoleItems.titled(Material.LIME_CONCRETE, yes, NamedTextColor.GREEN));
        }
        for (int slot : DECLINE) {
            inventory.setItem(slot, pack ? ConsoleUi.blank(no, List.of())
                    : ConsoleItems.titled(Material.RED_CONCRETE, no, NamedTextColor.RED));
        }
    }

    /** Glowa gracza; przy blednym uuid zostaje zwykla czaszka. */
    static ItemStack head(String uuid, String name, String lore, boolean pack) {
        // Same as the five-argument form, with no hint line.
        return head(uuid, name, lore, pack, null);
    }

    static ItemStack head(String uuid, String name, String lore, boolean pack, String hint) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        // A null uuid skips the profile, and a uuid that fails to parse also leaves a plain head.
        if (uuid != null) {
            try {
                meta.setPlayerProfile(Heads.profile(TrainingMode.uuid(uuid), name));
            } catch (IllegalArgumentException ignored) {
                /* Bledny uuid: glowa zostaje bez profilu. */
            }
        }
        List<Component> lines = ConsoleItems.lore(Arrays.asList(lore, hint), ConsoleUi.MUTED);
        // When the lore helper yields no lines, null is passed instead of an empty list.
        return ConsoleItems.dress(head, meta, ConsoleItems.line(name, ConsoleUi.CYAN),
                lines.isEmpty() ? null : lines, null, pack, null);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    void click(InventoryClickEvent e, Player p) {
        // Every click is cancelled, so no item can be taken out of the menu.
        e.setCancelled(true);
        int raw = e.getRawSlot();
        boolean accept = ACCEPT.contains(raw);
        if (!accept && !DECLINE.contains(raw)) return;
        // The choice is fixed now and applied a tick later, only if the player is still online.
        Bukkit.getScheduler().runTask(friends.plugin(), () -> {
            if (!p.isOnline()) return;
            p.closeInventory();
            friends.respond(p, fromId, name, accept);
        });
    }
}
