/*
 * Builds the Sell view of the market as a 36-slot inventory. The constructor splits the session's
 * items into skins that can be listed and the player's active listings, then renders both with a
 * price stepper. Every click edits the shared session (pick, price, range, pages) and opens a new
 * SellMenu on a later tick, so each view is a fresh snapshot of that session. Listing, cancelling
 * and price lookups go through the market and reopen the menu when they finish.
 */
package pl.vellero.wdcz.games;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import pl.vellero.wdcz.ApiClient;
import pl.vellero.wdcz.ApiException;
import pl.vellero.wdcz.Messages;
import pl.vellero.wdcz.WdczPlugin;

/** Widok Sprzedaj: wystawianie własnych skinów po ustawionej cenie. */
final class SellMenu implements WarpMarket.Window {

    /**
     * Four rows of nine. Row 0 holds skins in slots 0–7 and their next-page arrow in slot 8. Row 1
     * holds minus steps in 9–11, the picked skin in 13 and plus steps in 15–17. Row 2 holds
     * listings in 18–25 and their arrow in 26. Row 3 holds the list button in 27–30 and the swap
     * key in 35.
     */
    static final int SIZE = 36;
    static final int SKINS = 0, PER_ROW = 8, MORE_SKINS = 8;
    static final int[] STEPS = {-100, -10, -1};
    static final int STEP_SLOTS = 9, PICKED = 13, PLUS = 15;
    static final int MINE = 18, MORE_MINE = 26;
    static final int LIST = 27, SWAP = 35;

    private final WarpMarket market;
    private final WarpMarket.Session s;
    private final GameMessages lang;
    private final boolean pack, polish;
    private final List<ApiClient.MarketItem> sellable;
    private final List<ApiClient.MarketItem> mine;
    private final Inventory inventory;

    SellMenu(WarpMarket market, Player p, WarpMarket.Session s, boolean pack) {
        this.market = market;
        this.s = s;
        this.lang = GameMessages.of(p);
        this.pack = pack;
        this.polish = Messages.polish(p.locale());
        // do sprzedania: nie przypisane, nie kopie twórcy, nie wystawione i nie zablokowane
        long now = System.currentTimeMillis();
        this.sellable = s.state.items().stream()
                .filter(i -> !i.bound() && !i.creatorCopy() && i.listingId() == null
                        && !locked(i, now)).toList();
        // moje wystawienia
        this.mine = s.state.items().stream().filter(i -> i.listingId() != null).toList();
        // Resets a page that is now past the end. With 8 items, page 1 starts at 8 ≥ 8 and resets
        // to 0. With 9 items it stays. The max(1, …) keeps page 0 on an empty list.
        if (s.sellPage * PER_ROW >= Math.max(1, sellable.size())) s.sellPage = 0;
        if (s.minePage * PER_ROW >= Math.max(1, mine.size())) s.minePage = 0;
        // Must run after sellable is built. A pick that was listed, locked or bound meanwhile is
        // cleared before the title and render read it.
        if (picked() == null) s.sellPick = -1;   // wybrany skin nie jest już do sprzedania
        // The title is built here, so it reflects the pick, price and listing count as they were
        // when this menu was made.
        this.inventory = Bukkit.createInventory(this, SIZE, title());
        render(p);
    }

    /** Czy przedmiot jest jeszcze zablokowany w chwili now. */
    static boolean locked(ApiClient.MarketItem i, long now) {
        // With no lock date the item is free. A lock counts only while its instant is still after
        // now.
        if (i.lockedUntil() == null) return false;
        try {
            return Instant.parse(i.lockedUntil()).toEpochMilli() > now;
        } catch (RuntimeException e) {
            // Returning true drops the item from sellable, so a bad date hides it rather than
            // letting it be listed.
            return true;   // nieczytelna data: traktuj jako zablokowany
        }
    }

    @Override public Inventory getInventory() { return inventory; }

    private String m(String key, Object... args) {
        return lang.get(key, args);
    }

    private ApiClient.MarketItem picked() {
        return sellable.stream().filter(i -> i.id() == s.sellPick).findFirst().orElse(null);
    }

    /** Kwota netto po prowizji rynku. */
    int net() {
        // The fee is rounded up against the seller. At price 100 and fee 0.05 this gives 100 − 5 =
        // 95; at price 1 it gives 1 − 1 = 0.
        return s.sellPrice - (int) Math.ceil(s.sellPrice * s.state.fee());
    }

    Component title() {
        if (!pack) return Component.text(m("mk_sell_title"));
        ApiClient.MarketItem pick = picked();
        return ConsoleUi.title(ConsoleUi.Kind.MARKET_SELL, polish, List.of(
                new ConsoleUi.Value(pick == null ? m("mk_pick_skin_v") : pick.skin().name(),
                        pick == null ? ConsoleUi.MUTED : WarpMarket.rarityColor(pick.skin().rarity())),
                new ConsoleUi.Value(WarpMarket.cores(s.sellPrice), ConsoleUi.INK),
                new ConsoleUi.Value(String.valueOf(mine.size()),
                        mine.isEmpty() ? ConsoleUi.MUTED : ConsoleUi.INK),
                new ConsoleUi.Value(WarpMarket.cores(net()), ConsoleUi.CYAN)
        ), new ConsoleUi.Value(WarpMarket.cores(s.state.balance()), WarpMarket.CORES));
    }

    private void render(Player p) {
        inventory.clear();

        // Skóry do sprzedaży
        List<ApiClient.MarketItem> page = sellable.subList(Math.min(sellable.size(), s.sellPage * PER_ROW),
                Math.min(sellable.size(), s.sellPage * PER_ROW + PER_ROW));
        for (int i = 0; i < page.size(); i++) {
            ApiClient.MarketItem it = page.get(i);
            var item = market.skinItem(p, it.skin(), List.of(m("mk_sell_pick_hint")));
            if (it.id() == s.sellPick) glint(item);
            inventory.setItem(SKINS + i, item);
        }
        if (sellable.size() > PER_ROW)
            inventory.setItem(MORE_SKINS, market.key(p, "next", false, Material.ARROW,
                    m("mk_more", s.sellPage + 1, (sellable.size() + PER_ROW - 1) / PER_ROW), List.of()));

        // Cena: minus -100/-10/-1, plus +1/+10/+100
        for (int i = 0; i < STEPS.length; i++) {
            inventory.setItem(STEP_SLOTS + i, step(p, STEPS[i]));
            // The plus side mirrors STEPS in reverse. Slot 15 gets −(−1) = +1, slot 16 gets +10
            // and slot 17 gets +100.
            inventory.setItem(PLUS + i, step(p, -STEPS[STEPS.length - 1 - i]));
        }

        // Podgląd wyboru + zakres rynkowy
        ApiClient.MarketItem pick = picked();
        if (pick != null) {
            List<String> lore = new ArrayList<>();
            // The range lore shows three values from the price lookup. Null means no lookup has
            // answered yet, or the lookup failed.
            lore.add(s.sellRange == null ? m("mk_range_none")
                    : m("mk_range", s.sellRange[0], s.sellRange[1], s.sellRange[2]));
            inventory.setItem(PICKED, market.skinItem(p, pick.skin(), lore));
        }

        // MOJE WYSTAWIENIA
        List<ApiClient.MarketItem> offers = mine.subList(Math.min(mine.size(), s.minePage * PER_ROW),
                Math.min(mine.size(), s.minePage * PER_ROW + PER_ROW));
        for (int i = 0; i < offers.size(); i++) {
            ApiClient.MarketItem it = offers.get(i);
            inventory.setItem(MINE + i, market.skinItem(p, it.skin(), List.of(
                    m("mk_listed", it.listingPrice()), m("mk_cancel_hint"))));
        }
        if (mine.size() > PER_ROW)
            inventory.setItem(MORE_MINE, market.key(p, "next", false, Material.ARROW,
                    m("mk_more", s.minePage + 1, (mine.size() + PER_ROW - 1) / PER_ROW), List.of()));

        // The button label gives the first reason listing would be refused, checked in the same
        // order as the click handler.
        String list = !s.state.canSell() ? m("mk_no_sell")
                : (pick == null ? m("mk_pick_first") : m("mk_list", s.sellPrice));
        // All four slots in row 3 carry the same button, so a click on any of them lists the item.
        for (int i = 0; i < 4; i++)
            inventory.setItem(LIST + i, market.blank(p, Material.LIME_CONCRETE, list,
                    List.of(m("mk_fee", net()))));
        inventory.setItem(SWAP, market.key(p, "swap", false, Material.EMERALD, m("mk_to_buy"), List.of()));
    }

    /** Podświetla wybrany skin. */
    private static void glint(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        meta.setEnchantmentGlintOverride(true);
        item.setItemMeta(meta);
    }

    private ItemStack step(Player p, int delta) {
        // Builds the icon key from sign and size, so −10 gives "st_m10" and +100 gives "st_p100".
        // Negative labels carry their own minus; positive ones get a "+".
        String icon = "st_" + (delta < 0 ? "m" : "p") + Math.abs(delta);
        return market.key(p, icon, false, delta < 0 ? Material.RED_DYE : Material.LIME_DYE,
                m("mk_step", (delta > 0 ? "+" : "") + delta), List.of());
    }

    @Override
    public void click(InventoryClickEvent e, Player p) {
        // Cancelling first keeps items from being taken, even for clicks that hit no button or
        // land in the player's own inventory (raw slot ≥ 36).
        e.setCancelled(true);
        int raw = e.getRawSlot();
        if (raw < 0 || raw >= SIZE) return;
        WdczPlugin plugin = market.plugin();

        if (raw == MORE_SKINS && sellable.size() > PER_ROW) {
            // Wraps through ceil(size/8) pages. With 17 skins there are 3 pages, so page 2 goes
            // back to 0.
            s.sellPage = (s.sellPage + 1) % ((sellable.size() + PER_ROW - 1) / PER_ROW);
            reopen(p);
        } else if (raw >= SKINS && raw < SKINS + PER_ROW) {
            // An empty slot on the last page maps past the end and is ignored.
            int i = s.sellPage * PER_ROW + (raw - SKINS);
            if (i >= sellable.size()) return;
            ApiClient.MarketItem it = sellable.get(i);
            s.sellPick = it.id();
            // Clears the old range so the new skin never shows another skin's market data while
            // its own lookup runs.
            s.sellRange = null;
            priceFor(p, it);
        } else if ((raw >= STEP_SLOTS && raw < STEP_SLOTS + STEPS.length)
                || (raw >= PLUS && raw < PLUS + STEPS.length)) {
            // Uses the same mapping as render. Slot 10 gives −10 and slot 16 gives +10; the price
            // is then clamped to 1..1,000,000.
            int delta = raw < PLUS ? STEPS[raw - STEP_SLOTS] : -STEPS[STEPS.length - 1 - (raw - PLUS)];
            s.sellPrice = Math.max(1, Math.min(1000000, s.sellPrice + delta));
            p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 0.4f, delta > 0 ? 1.4f : 0.9f);
            reopen(p);
        } else if (raw == MORE_MINE && mine.size() > PER_ROW) {
            s.minePage = (s.minePage + 1) % ((mine.size() + PER_ROW - 1) / PER_ROW);
            reopen(p);
        } else if (raw >= MINE && raw < MINE + PER_ROW) {
            int i = s.minePage * PER_ROW + (raw - MINE);
            if (i >= mine.size()) return;
            ApiClient.MarketItem it = mine.get(i);
            // The cancel request is made on a later tick. Only the success callback reports back
            // and rebuilds the menu from the session.
            Bukkit.getScheduler().runTask(plugin, () ->
                    market.act(p, "cancel", Map.of("listingId", it.listingId()),
                            res -> {
                                WarpMarket.done(p, m("mk_cancelled_offer", it.skin().name()));
                                market.show(p, new SellMenu(market, p, s, pack));
                            }));
        } else if (raw >= LIST && raw < LIST + 4) {
            ApiClient.MarketItem pick = picked();
            if (!s.state.canSell()) {
                WarpMarket.refuse(p, m("mk_no_sell"));
                return;
            }
            if (pick == null) {
                WarpMarket.refuse(p, m("mk_pick_first"));
                return;
            }
            // The price is copied now, so step clicks made before the task runs do not change what
            // gets listed.
            int price = s.sellPrice;
            Bukkit.getScheduler().runTask(plugin, () ->
                    market.act(p, "list", Map.of("itemId", pick.id(), "price", price),
                            res -> {
                                // The listed item leaves sellable, so its pick is dropped before
                                // the menu is rebuilt.
                                s.sellPick = -1;
                                WarpMarket.done(p, m("mk_listed_ok", pick.skin().name(), price));
                                market.show(p, new SellMenu(market, p, s, pack));
                            }));
        } else if (raw == SWAP) {
            Bukkit.getScheduler().runTask(plugin, () -> market.openBuy(p));
        }
    }

    private void priceFor(Player p, ApiClient.MarketItem it) {
        WdczPlugin plugin = market.plugin();
        String uuid = WarpMarket.uuid(p);
        // The price lookup runs off the main thread. Any API or runtime failure leaves the range
        // null, which shows as no data.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // null = brak danych o cenie
            int[] r = null;
            try {
                r = plugin.service().marketPrice(uuid, it.skin().id());
            } catch (ApiException | RuntimeException ignored) {}
            int[] range = r;
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!p.isOnline() || s.sellPick != it.id()) return;   // użytkownik poszedł dalej
                s.sellRange = range;
                // With data, the price jumps to the first range value. Without data, the price the
                // player set is kept.
                if (range != null) s.sellPrice = range[0];
                market.show(p, new SellMenu(market, p, s, pack));
            });
        });
    }

    private void reopen(Player p) {
        // Rebuilds on a later tick rather than inside the click handler, and skips players who
        // have left.
        Bukkit.getScheduler().runTask(market.plugin(), () -> {
            if (p.isOnline()) market.show(p, new SellMenu(market, p, s, pack));
        });
    }

}
