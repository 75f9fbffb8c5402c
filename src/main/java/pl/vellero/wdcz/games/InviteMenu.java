package pl.vellero.wdcz.games;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.List;
import java.util.Set;
import java.util.UUID;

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

import pl.vellero.wdcz.Messages;

/**
 * The invitation menu.
 *
 * <p>Nine slots in one row: the host's head on the left (slot 0), slots 1-4 <b>JOIN</b>,
 * 5-8 <b>DECLINE</b>. A click is handled on the next tick, and only while the player is still
 * online. Labels are localized; with the console pack the buttons are blank items under a styled
 * title.
 */
final class InviteMenu implements InventoryHolder {

  /**
   * Both slot sets must stay within 0..SIZE-1. Slot 0 (the head) is in neither set, so clicking it
   * does nothing.
   */
  static final int SIZE = 9;
  static final Set<Integer> JOIN = Set.of(1, 2, 3, 4);
  static final Set<Integer> DECLINE = Set.of(5, 6, 7, 8);

  private final StationGuests guests;
  private final UUID host;
  private final boolean remote;
  private final Inventory inventory;

  /**
   * A menu for an invitation from an online host.
   */
  InviteMenu(StationGuests guests, Player p, Player host, boolean pack) {
    this(guests, p, host.getUniqueId(), host.getName(), host.getPlayerProfile(), pack, null);
  }

  /**
   * A menu for an invitation by host uuid, showing the cached head if there is one.
   *
   * @param waveLabel null for a local invitation; otherwise the join button's lore, and the
   *                  invitation is handled as remote
   */
  InviteMenu(StationGuests guests, Player p, UUID host, String hostName, boolean pack, String waveLabel) {
    // Heads.profile never fetches, so building the menu doesn't block on a skin lookup.
    this(guests, p, host, hostName, Heads.profile(host, hostName), pack, waveLabel);
  }

  private InviteMenu(StationGuests guests, Player p, UUID host, String hostName,
      PlayerProfile profile, boolean pack, String waveLabel) {
    this.guests = guests;
    this.host = host;
    // Whether the invitation is remote depends only on whether a wave label was passed.
    this.remote = waveLabel != null;
    GameMessages lang = GameMessages.of(p);
    boolean pl = Messages.polish(p.locale());
    Component title = pack
        ? ConsoleUi.title(ConsoleUi.Kind.INVITE, pl, List.of(new ConsoleUi.Value(hostName, ConsoleUi.CYAN)))
        : Component.text(lang.get("st_invite_title", hostName));
    // Passing this as the holder ties the inventory back to this menu.
    this.inventory = Bukkit.createInventory(this, SIZE, title);
    ItemStack head = new ItemStack(Material.PLAYER_HEAD);
    SkullMeta meta = (SkullMeta) head.getItemMeta();
    meta.setPlayerProfile(profile);
    meta.displayName(Component.text(hostName, ConsoleUi.CYAN).decoration(TextDecoration.ITALIC, false));
    meta.lore(List.of(Component.text(
        lang.get(remote ? "st_host_remote" : "st_host"), ConsoleUi.MUTED)
        .decoration(TextDecoration.ITALIC, false)));
    if (pack) {
      meta.setTooltipStyle(ConsoleUi.TOOLTIP);
    }
    head.setItemMeta(meta);
    inventory.setItem(0, head);
    String join = lang.get("st_join");
    String decline = lang.get("st_decline");
    for (int slot : JOIN) {
      inventory.setItem(slot, pack
          ? ConsoleUi.blank(join, List.of(remote ? waveLabel : hostName))
          : ConsoleItems.titled(Material.LIME_CONCRETE, join, NamedTextColor.GREEN));
    }
    for (int slot : DECLINE) {
      inventory.setItem(slot, pack
          ? ConsoleUi.blank(decline, List.of())
          : ConsoleItems.titled(Material.RED_CONCRETE, decline, NamedTextColor.RED));
    }
  }

  /**
   * The menu's host uuid.
   */
  UUID host() {
    return host;
  }

  /* ---------------------------------------------------------------------------------------- */

  @Override
  public Inventory getInventory() {
    return inventory;
  }

  /**
   * Cancels the click and, on the next tick, accepts or declines depending on the slot.
   */
  void click(InventoryClickEvent e, Player p) {
    // Every click is cancelled, including on the head and on raw slots of 9 or more (the player's
    // own inventory), which neither set contains.
    e.setCancelled(true);
    int slot = e.getRawSlot();
    if (JOIN.contains(slot)) {
      // The action runs a tick later, so the player may have left by then; hence the online check.
      Bukkit.getScheduler().runTask(guests.plugin(), () -> {
        if (!p.isOnline()) {
          return;
        }
        if (remote) {
          guests.acceptRemote(p);
        } else {
          guests.accept(p);
        }
      });
    } else if (DECLINE.contains(slot)) {
      Bukkit.getScheduler().runTask(guests.plugin(), () -> {
        if (!p.isOnline()) {
          return;
        }
        if (remote) {
          guests.declineRemote(p);
        } else {
          guests.decline(p);
        }
      });
    }
  }
}
