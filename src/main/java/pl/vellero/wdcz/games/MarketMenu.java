/*
 * Builds a chest inventory for buying skins and handles clicks in it. The top row holds kind
 * filters, the middle rows hold one page of offer tiles, and the bottom row holds the controls.
 * The constructor takes 6 rows when the session is large and 4 otherwise, then renders at once. A
 * click changes the shared session (kind, page, picked tile, search, sort) and then schedules a
 * WarpMarket action, usually one that opens a fresh window. Picking a tile without shift only
 * rebuilds this menu from the same session and does not call openBuy.
 */
package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import pl.vellero.wdcz.ApiClient;
import pl.vellero.wdcz.Messages;
import pl.vellero.wdcz.WdczPlugin;

/**
 * The buying side of the skin market: kind tabs on the top row, a page of offer tiles in the
 * middle and a row of controls at the bottom.
 */
final class MarketMenu implements WarpMarket.Window {

    // Slot offsets: KINDS and TILES from the top, the rest within the control row.
    static final int KINDS = 0, TILES = 9, PREV = 0, NEXT = 1, SEARCH = 2, SORT = 3, BUY = 4, BUY_SPAN = 2, TOPUP = 6, SIZE_KEY = 7, SWAP = 8;

    private final WarpMarket market;
    private final WarpMarket.Session s;
    private final GameMessages lang;
    private final boolean pack;
    /** Whether the viewer's locale is Polish. */
    private final boolean polish;
    private final int rows;
    private final Inventory inventory;
    /** Slot of the workshop item, or -1 when none is shown. */
    private int workshopSlot = -1;

    MarketMenu(WarpMarket market, Player p, WarpMarket.Session s, boolean pack) {
        this.market = market;
        this.s = s;
        this.lang = GameMessages.of(p);
        this.pack = pack;
        this.polish = Messages.polish(p.locale());
        // With 6 rows there are 36 tiles and the control row starts at slot 45; with 4 rows there
        // are 18 tiles and it starts at slot 27.
        this.rows = WarpMarket.large(s) ? 6 : 4;
        this.inventory = Bukkit.createInventory(this, rows * 9, title());
        render(p);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /**
     * Counts every row except the kind row and the control row, so 4 rows give 2 * 9 = 18.
     */
    int tiles() {
        return (rows - 2) * 9;
    }

    /**
     * Gives the first slot of the last row, which the control offsets are added to.
     */
    int controls() {
        return (rows - 1) * 9;
    }

    private String m(String key, Object... args) {
        return lang.get(key, args);
    }

    /**
     * Rounds up by ceiling division and never goes below one page. With 37 entries and 18 tiles,
     * (37 + 17) / 18 = 3 pages; a null or empty browse gives 1.
     */
    int pages() {
        int total = s.browse == null ? 0 : s.browse.total();
        return Math.max(1, (total + tiles() - 1) / tiles());
    }

    Component title() {
        if (!pack) return Component.text(m("mk_market_title"));
        ApiClient.MarketTile t = s.picked;
        // Kind filter, picked skin (or search text) and its price line.
        var values = new ArrayList<>(List.of(
            new ConsoleUi.Value(s.kind == null ? m("mk_all_v") : m("mk_kind_" + s.kind + "_v"), ConsoleUi.INK),
            new ConsoleUi.Value(t == null ? (s.search == null ? "" : s.search) : t.skin().name(),
                t == null ? ConsoleUi.MUTED : WarpMarket.rarityColor(t.skin().rarity())),
            new ConsoleUi.Value(t == null ? "" : m("mk_from_v", t.minPrice(), t.offers()), ConsoleUi.INK)));
        while (values.size() < rows - 1) values.add(null);
        // The nulls added above keep this page line at index rows - 1. With 4 rows none are needed
        // and it lands at index 3; with 6 rows two are added and it lands at index 5. The page
        // number is shown one-based.
        values.add(new ConsoleUi.Value(m("mk_page_v", s.page + 1, pages(), m("mk_sort_" + WarpMarket.SORTS.get(s.sort) + "_v")), ConsoleUi.MUTED));
        // The balance goes in the corner.
        return ConsoleUi.title(rows == 6 ? ConsoleUi.Kind.MARKET_L : ConsoleUi.Kind.MARKET, polish, values,
            new ConsoleUi.Value(WarpMarket.cores(s.state.balance()), WarpMarket.CORES));
    }

    /**
     * Clears and redraws the whole inventory. Only the first tiles() entries of the browse result
     * are drawn.
     */
    private void render(Player p) {
        inventory.clear();
        market.kinds(p, inventory, s.kind, m("mk_kind_filter_hint"));

        List<ApiClient.MarketTile> list = s.browse == null ? List.of() : s.browse.entries();
        for (int i = 0; i < list.size() && i < tiles(); i++) {
            ApiClient.MarketTile t = list.get(i);
            // The amount set below is clamped to 1..64, so a tile with 0 offers still shows one
            // item and one with 100 offers shows 64.
            ItemStack it = market.skinItem(p, t.skin(), List.of(
                m("mk_tile_price", t.minPrice(), t.offers()),
                m("mk_tile_hint")));
            // The stack size shows the number of live offers.
            it.setAmount(Math.max(1, Math.min(64, t.offers())));
            // The picked tile is matched by skin id, not by reference.
            if (s.picked != null && s.picked.skin().id() == t.skin().id()) {
                ItemMeta meta = it.getItemMeta();
                meta.setEnchantmentGlintOverride(true);
                it.setItemMeta(meta);
            }
            inventory.setItem(TILES + i, it);
        }

        // An empty, unfiltered catalogue that is marked as coming soon gets the workshop item
        // in the middle; otherwise it sits in the last tile slot when the page is not full.
        boolean soon = list.isEmpty() && s.browse != null && s.browse.comingSoon() && s.kind == null && s.search == null;
        // Slot 13 is the centre of the second row. Otherwise the item takes the last tile slot: 26
        // with 4 rows, 44 with 6. A full page gets -1 and no workshop item.
        workshopSlot = soon ? 13 : list.size() < tiles() ? TILES + tiles() - 1 : -1;
        if (workshopSlot >= 0) inventory.setItem(workshopSlot, market.workshopItem(p, soon));

        int c = controls();
        inventory.setItem(c + PREV, market.key(p, "prev", false, Material.ARROW, m("mk_prev"), List.of()));
        inventory.setItem(c + NEXT, market.key(p, "next", false, Material.SPECTRAL_ARROW, m("mk_next"), List.of()));
        inventory.setItem(c + SEARCH, market.key(p, "search", s.search != null, Material.NAME_TAG,
            s.search == null ? m("mk_search") : m("mk_search_now", s.search),
            List.of(m("mk_search_hint"))));
        inventory.setItem(c + SORT, market.key(p, "sort", false, Material.HOPPER,
            m("mk_sort", m("mk_sort_" + WarpMarket.SORTS.get(s.sort))), List.of(m("mk_sort_hint"))));

        // The buy button spans two slots.
        String buy = s.picked == null ? m("mk_pick_first") : m("mk_buy", s.picked.minPrice());
        // Fills c + 4 and c + 5, the same range that click accepts for buying.
        for (int i = 0; i < BUY_SPAN; i++) inventory.setItem(c + BUY + i, market.blank(p, Material.LIME_CONCRETE, buy, List.of()));

        inventory.setItem(c + TOPUP, market.key(p, "topup", false, Material.AMETHYST_SHARD, m("mk_topup"), List.of(m("mk_topup_hint"))));
        inventory.setItem(c + SIZE_KEY, market.key(p, "size", rows == 6, Material.ITEM_FRAME,
            m("mk_size", m(rows == 6 ? "mk_size_large" : "mk_size_small")), List.of(m("mk_size_hint"))));
        inventory.setItem(c + SWAP, market.key(p, "swap", false, Material.EMERALD, m("mk_to_sell"), List.of(m("mk_to_sell_hint"))));
    }

    @Override
    public void click(InventoryClickEvent e, Player p) {
        // Cancels first, so whichever branch returns, no item moves. Raw slots past the menu
        // belong to the player's own inventory and are ignored.
        e.setCancelled(true);
        int raw = e.getRawSlot();
        if (raw < 0 || raw >= rows * 9) return;
        var plugin = market.plugin();

        // Raw slots below the number of kinds map to kinds by index. Clicking the active kind
        // clears the filter back to all. The page and pick are reset so the new listing starts at
        // its first page with nothing picked.
        if (raw < WarpMarket.KINDS.size()) {
            String k = WarpMarket.KINDS.get(raw);
            s.kind = k.equals(s.kind) ? null : k;
            s.page = 0;
            s.picked = null;
            // The next window opens from a scheduled task rather than inside the click event.
            Bukkit.getScheduler().runTask(plugin, () -> market.openBuy(p));
            return;
        }
        int c = controls();
        // Checked before the tile range, because both possible workshop slots lie inside it.
        if (raw == workshopSlot) {
            Bukkit.getScheduler().runTask(plugin, () -> market.workshopLink(p));
            return;
        }

        if (raw >= TILES && raw < TILES + tiles()) {
            int i = raw - TILES;
            List<ApiClient.MarketTile> list = s.browse == null ? List.of() : s.browse.entries();
            // Clicks on empty tiles past the page's entries do nothing.
            if (i >= list.size()) return;
            ApiClient.MarketTile t = list.get(i);
            s.picked = t;
            // Shift-click buys the tile at once; a plain click only picks it.
            if (e.isShiftClick()) Bukkit.getScheduler().runTask(plugin, () -> market.buy(p, t));
            else reopen(p); // selection is local state; the grid does not need to be refetched for it
            return;
        }

        if (raw == c + PREV || raw == c + NEXT) {
            int next = s.page + (raw == c + PREV ? -1 : 1);
            // Keeps the page within 0..pages() - 1, so Prev on the first page and Next on the last
            // do nothing.
            if (next < 0 || next >= pages()) return;
            s.page = next;
            Bukkit.getScheduler().runTask(plugin, () -> market.openBuy(p));
        } else if (raw == c + SEARCH) {
            // Right-click clears an active search; otherwise ask for a new one.
            if (e.isRightClick() && s.search != null) {
                s.search = null;
                s.page = 0;
                Bukkit.getScheduler().runTask(plugin, () -> market.openBuy(p));
            } else {
                Bukkit.getScheduler().runTask(plugin, () -> market.search(p));
            }
        } else if (raw == c + SORT) {
            // Cycles through the sorts and wraps from the last back to the first.
            s.sort = (s.sort + 1) % WarpMarket.SORTS.size();
            s.page = 0;
            Bukkit.getScheduler().runTask(plugin, () -> market.openBuy(p));
        } else if (raw >= c + BUY && raw < c + BUY + BUY_SPAN) {
            if (s.picked == null) {
                WarpMarket.refuse(p, m("mk_pick_first"));
                return;
            }
            // Copied so the task buys the tile picked at click time, even if s.picked changes
            // before it runs.
            ApiClient.MarketTile t = s.picked;
            Bukkit.getScheduler().runTask(plugin, () -> market.buy(p, t));
        } else if (raw == c + TOPUP) {
            Bukkit.getScheduler().runTask(plugin, () -> market.topUp(p));
        } else if (raw == c + SIZE_KEY) {
            Bukkit.getScheduler().runTask(plugin, () -> market.toggleSize(p));
        } else if (raw == c + SWAP) {
            Bukkit.getScheduler().runTask(plugin, () -> market.openSell(p));
        }
    }

    private void reopen(Player p) {
        Bukkit.getScheduler().runTask(market.plugin(), () -> {
            // Skips players who left before the task ran. The new menu reads the same session
            // object.
            if (p.isOnline()) market.show(p, new MarketMenu(market, p, s, pack));
        });
    }
}
