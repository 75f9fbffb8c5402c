/*
 * Builds a one-row chest menu and handles clicks on it. The constructor picks its look from
 * `pack`: resource-pack `ConsoleUi` title and blank items, or a plain localized title with lime
 * and red concrete. `click` cancels the click, matches the raw slot against the accept or decline
 * set, and runs the matching callback in a later scheduler task, only if the player is still
 * online.
 */
package pl.vellero.wdcz.games;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.Plugin;

import pl.vellero.wdcz.Messages;

/**
 * The duel challenge dialog: a 9-slot pane with the challenger's head in
 * the first slot, accept slots after it and decline slots at the end.
 */
final class ChallengeMenu implements InventoryHolder {

    /**
     * Slot 0 holds the host's head and belongs to neither set, so `ACCEPT`, `DECLINE` and the head
     * together fill all nine slots, and clicking the head does nothing.
     */
    static final int SIZE = 9;
    /** Slots that accept the challenge. */
    static final Set<Integer> ACCEPT = Set.of(1, 2, 3, 4);
    /** Slots that decline the challenge. */
    static final Set<Integer> DECLINE = Set.of(5, 6, 7, 8);

    private final Plugin plugin;
    private final Consumer<Player> accept;
    private final Consumer<Player> decline;
    private final Inventory inventory;

    ChallengeMenu(Plugin plugin, Player player, Player host, String rounds, boolean pack,
                  Consumer<Player> accept, Consumer<Player> decline) {
        this.plugin = plugin;
        this.accept = accept;
        this.decline = decline;
        GameMessages lang = GameMessages.of(player);
        boolean polish = Messages.polish(player.locale());
        // With the pack, the host name goes in as a cyan `ConsoleUi` value; without it, the
        // `sp_challenge_title` message is filled with the host name.
        Component title = pack
                ? ConsoleUi.title(ConsoleUi.Kind.CHALLENGE, polish,
                        List.of(new ConsoleUi.Value(host.getName(), ConsoleUi.CYAN)))
                : Component.text(lang.get("sp_challenge_title", host.getName()));
        // Passing this object as holder makes `getInventory` and the inventory point at each
        // other.
        inventory = Bukkit.createInventory(this, SIZE, title);
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        meta.setPlayerProfile(host.getPlayerProfile());
        meta.displayName(Component.text(host.getName(), ConsoleUi.CYAN).decoration(TextDecoration.ITALIC, false));
        meta.lore(List.of(Component.text(rounds, ConsoleUi.MUTED).decoration(TextDecoration.ITALIC, false)));
        if (pack) {
            meta.setTooltipStyle(ConsoleUi.TOOLTIP);
        }
        // The edited meta only takes effect once it is set back on the item.
        head.setItemMeta(meta);
        inventory.setItem(0, head);
        String yes = lang.get("sp_accept");
        String no = lang.get("st_decline");
        List<String> sub = List.of(lang.get("sp_challenge_sub", rounds));
        // Only the accept buttons carry the `sp_challenge_sub` line with the rounds text; decline
        // buttons get an empty list.
        for (int slot : ACCEPT) {
            inventory.setItem(slot, pack ? ConsoleUi.blank(yes, sub)
                    : ConsoleItems.titled(Material.LIME_CONCRETE, yes, NamedTextColor.GREEN));
        }
        for (int slot : DECLINE) {
            inventory.setItem(slot, pack ? ConsoleUi.blank(no, List.of())
                    : ConsoleItems.titled(Material.RED_CONCRETE, no, NamedTextColor.RED));
        }
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    void click(InventoryClickEvent e, Player p) {
        // Every click is cancelled, whatever the slot, so no item can be taken or moved.
        e.setCancelled(true);
        // Raw slots 0–8 are this menu; higher raw slots are the player's own inventory, match
        // neither set and are ignored.
        int raw = e.getRawSlot();
        if (ACCEPT.contains(raw)) {
            // The callback runs in a later scheduler task, outside this click event, and is
            // dropped if the player has gone offline by then.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (p.isOnline()) {
                    accept.accept(p);
                }
            });
        } else if (DECLINE.contains(raw)) {
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (p.isOnline()) {
                    decline.accept(p);
                }
            });
        }
    }
}
