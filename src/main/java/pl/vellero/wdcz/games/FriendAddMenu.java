/*
 * Paged chest menu listing online players the viewer can send a friend invite to. The constructor
 * drops the viewer, puts players on this server first, clamps the page and renders. rowAt maps
 * slots to rows for both render and click. click defers its work to the next server tick: paging
 * reopens a new menu through GameFriends, and a head click starts an invite. GameFriends reports
 * back through sent or failed, which update the pending uuids and the rows.
 */
package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

import pl.vellero.wdcz.ApiClient;
import pl.vellero.wdcz.Messages;

/**
 * Lista graczy online, ktorym mozna wyslac zaproszenie do znajomych.
 */
final class FriendAddMenu implements InventoryHolder {

    /**
     * Six rows: the list takes slots 9 to 44, and the bottom row holds the buttons below.
     */
    static final int SIZE = 54;

    /** Pierwszy slot listy; na strone miesci sie 4 rzedy po 9 glow. */
    static final int LIST = 9;
    static final int PER_PAGE = 4 * 9;

    static final int BACK = 45;
    static final int PREV = 51;
    static final int NEXT = 52;
    static final int CLOSE = 53;

    private final GameFriends friends;
    private final GameMessages lang;
    private final boolean pack;
    /**
     * pack switches between ConsoleUi items and plain material items throughout the menu.
     */
    private final boolean polish;

    record Row(ApiClient.OnlinePlayer player, boolean here) {
    }

    private final List<Row> rows = new ArrayList<>();
    /**
     * API uuids of invites in flight. A head already listed here ignores further clicks until sent
     * or failed clears it.
     */
    private final Set<String> sending = new HashSet<>();
    private final Inventory inventory;
    private int page;

    FriendAddMenu(GameFriends friends, Player viewer, List<ApiClient.OnlinePlayer> players, boolean pack, int page) {
        this.friends = friends;
        this.lang = GameMessages.of(viewer);
        this.pack = pack;
        this.polish = Messages.polish(viewer.locale());
        // Rows keep the API order here; the stable sort after the loop moves players on this
        // server up without reordering within each group.
        for (ApiClient.OnlinePlayer o : players) {
            // API uuids have no dashes, so the viewer's UUID is stripped of them before the
            // case-insensitive compare.
            if (o.uuid().equalsIgnoreCase(viewer.getUniqueId().toString().replace("-", ""))) continue;
            rows.add(new Row(o, here(o)));
        }
        // Gracze z tego serwera na gore.
        rows.sort((a, b) -> Boolean.compare(b.here(), a.here()));
        // Clamped once rows are known: a requested page 5 with 40 rows becomes page 1.
        this.page = Math.max(0, Math.min(page, pages() - 1));
        // The title is built once here, so page and rows must be set first.
        this.inventory = Bukkit.createInventory(this, SIZE, title());
        render();
    }

    /** Czy gracz jest teraz na tym serwerze. */
    static boolean here(ApiClient.OnlinePlayer o) {
        try {
            return Bukkit.getPlayer(TrainingMode.uuid(o.uuid())) != null;
        } catch (IllegalArgumentException e) {
            /* Bledny uuid z API nie wysypuje menu: gracz liczy sie jako nieobecny. */
            return false;
        }
    }

    private Component title() {
        int pages = pages();
        if (!pack) {
            return Component.text(lang.get("fr_add_title") + (pages > 1 ? " " + (page + 1) + "/" + pages : ""));
        }
        return ConsoleUi.title(ConsoleUi.Kind.FRIENDS, polish, Arrays.asList(null, null,
                new ConsoleUi.Value((page + 1) + "/" + pages, pages > 1 ? ConsoleUi.INK : ConsoleUi.MUTED)));
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    int page() {
        return page;
    }

    int pages() {
        // Ceiling division with a floor of one: 37 rows give (37 + 35) / 36 = 2 pages, and no rows
        // still give one page.
        return Math.max(1, (rows.size() + PER_PAGE - 1) / PER_PAGE);
    }

    int size() {
        return rows.size();
    }

    Row rowAt(int slot) {
        if (slot < LIST || slot >= BACK) return null;
        // Page offset plus slot offset: on page 1, slot 10 is row 36 + 1 = 37.
        int i = page * PER_PAGE + slot - LIST;
        return i < rows.size() ? rows.get(i) : null;
    }

    private void render() {
        inventory.clear();
        for (int i = 0; i < PER_PAGE; i++) {
            Row r = rowAt(LIST + i);
            // Rows fill a page contiguously, so the first empty slot ends it.
            if (r == null) break;
            String status = lang.get(r.here() ? "fr_status_online" : "fr_online_other");
            inventory.setItem(LIST + i, FriendRequestMenu.head(r.player().uuid(), r.player().name(), status, pack,
                    lang.get("fr_add_click")));
        }
        if (rows.isEmpty()) {
            String empty = lang.get("fr_add_empty");
            // With no rows, a single notice goes in slot 22, inside the list area.
            inventory.setItem(LIST + 13, pack ? ConsoleUi.blank(empty, List.of()) : ConsoleItems.basic(Material.BARRIER, empty, List.of()));
        }
        String back = lang.get("pf_back");
        inventory.setItem(BACK, pack ? ConsoleUi.key("prev", false, back, List.of())
                : ConsoleItems.basic(Material.ARROW, back, List.of()));
        if (page > 0) {
            // Labels are one-based: from page index 2, the previous button reads 2 of N and the
            // next button 4 of N.
            String name = lang.get("fr_prev", page, pages());
            inventory.setItem(PREV, pack ? ConsoleUi.key("prev", false, name, List.of())
                    : ConsoleItems.basic(Material.ARROW, name, List.of()));
        }
        if (page < pages() - 1) {
            String name = lang.get("fr_next", page + 2, pages());
            inventory.setItem(NEXT, pack ? ConsoleUi.key("next", false, name, List.of())
                    : ConsoleItems.basic(Material.ARROW, name, List.of()));
        }
        inventory.setItem(CLOSE, pack ? ConsoleUi.blank(lang.get("tr_close"), List.of())
                : ConsoleItems.basic(Material.BARRIER, lang.get("tr_close"), List.of()));
    }

    /** Zaproszenie poszlo: tej glowy nie pokazuje sie drugi raz. */
    void sent(String uuid) {
        sending.remove(uuid);
        rows.removeIf(r -> r.player().uuid().equalsIgnoreCase(uuid));
        // Removing the last row of the last page pulls the page back. pages() never drops below 1,
        // so page stays at least 0.
        page = Math.min(page, pages() - 1);
        render();
    }

    void failed(String uuid) {
        sending.remove(uuid);
    }

    void click(InventoryClickEvent e, Player p) {
        e.setCancelled(true);
        int raw = e.getRawSlot();
        // Clicks outside the menu's own slots, including the player inventory, are ignored.
        if (raw < 0 || raw >= SIZE) return;
        // The row is resolved at click time, before the deferred task runs.
        Row row = rowAt(raw);
        Bukkit.getScheduler().runTask(friends.plugin(), () -> {
            if (!p.isOnline()) return;
            if (raw == CLOSE) {
                p.closeInventory();
            } else if (raw == BACK) {
                friends.open(p);
            } else if ((raw == PREV && page > 0) || (raw == NEXT && page < pages() - 1)) {
                // Paging opens a new menu from the current rows, so already-invited players and
                // the viewer stay out of it.
                friends.openAdd(p, rows.stream().map(Row::player).toList(),
                        page + (raw == NEXT ? 1 : -1));
            } else if (row != null && sending.add(row.player().uuid())) {
                // Reached only when sending.add accepted the uuid, so fast repeat clicks on a
                // pending head send nothing.
                friends.add(p, row.player().name(), this, row.player().uuid());
            }
        });
    }

    /** UUID gracza w danym slocie albo null. */
    UUID uuidAt(int slot) {
        Row r = rowAt(slot);
        return r == null ? null : TrainingMode.uuid(r.player().uuid());
    }
}
