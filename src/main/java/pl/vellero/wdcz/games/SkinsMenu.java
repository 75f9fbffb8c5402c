/*
 * Builds and drives a 36-slot chest menu where a player picks and equips skins of one kind at a
 * time. The constructor derives the entry list from the session's market state, corrects the page
 * and renders. Every click changes the shared Session (kind, pick, page) and then replaces the
 * window with a fresh SkinsMenu on the next tick, so all display state lives in the Session rather
 * than in this object. Equipping sends a request through market.act; on success it reloads the
 * player's skins and reopens the menu.
 */
package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

/** Okno wyposażenia: skiny własne i zespołowe, zakładane osobno dla każdego rodzaju. */
final class SkinsMenu implements WarpMarket.Window {
    /**
     * Slot map: the top row from slot 0 holds the kind tabs, 9–26 is the skin grid, and the bottom
     * row has three-slot-wide buttons at 27–29 (equip), 30–32 (market) and 33–35 (scanner).
     */
    static final int SIZE = 36;
    static final int OWNED = 9, OWNED_SLOTS = 18;
    static final int EQUIP = 27, MARKET = 30, SCANNER = 33;

    /** Pozycja na liście: własny przedmiot lub skin zespołu/workshopu. */
    record Entry(ApiClient.MarketItem own, ApiClient.TeamSkin team, boolean on) {
        /** Klucz zaznaczenia; ujemny = skin zespołu (workshop ma własną przestrzeń id). */
        int pick() {
            if (own != null) return own.id();
            // Team keys are negated, and workshop keys are also offset by DESIGN_PICK. Team id 5
            // maps to -5 and workshop id 5 maps to -1000005, which keeps the two team spaces
            // apart.
            return team.design() ? -(DESIGN_PICK + team.id()) : -team.id();
        }
        /** Skin do wyglądu przedmiotu (zespołowy to zwykły skin z etykietą zespołu). */
        ApiClient.MarketSkin skin(String teamLabel) {
            if (own != null) return own.skin();
            // The team skin is wrapped in a MarketSkin so market.skinItem can draw it like an
            // owned one; the collection label fills both label fields.
            String collection = team.design() ? "TEST" : teamLabel; // workshop: etykieta TEST
            return new ApiClient.MarketSkin(team.id(), team.key(), team.name(), team.name(),
                    team.category(), team.rarity(), collection, collection);
        }
    }

    private final WarpMarket market;
    private final WarpMarket.Session session;
    private final GameMessages lang;
    private final boolean pack, polish;
    private final Inventory inventory;
    private final List<Entry> entries;
    /** Przesunięcie kluczy zaznaczenia skinów workshopu. */
    private static final int DESIGN_PICK = 1000000;

    SkinsMenu(WarpMarket market, Player p, WarpMarket.Session session, boolean pack) {
        this.market = market;
        this.session = session;
        this.lang = GameMessages.of(p);
        this.pack = pack;
        this.polish = Messages.polish(p.locale());
        this.entries = entries(session.state, session.skinsKind);
        // Resets a page that no longer exists, for example after switching kinds. With 20 entries,
        // page 2 starts at 34 ≥ 20, so it falls back to 0. The max(1, …) also sends page 1 back to
        // 0 when the list is empty.
        if (session.skinsPage * 17 >= Math.max(1, entries.size())) session.skinsPage = 0;
        // The holder passed here is this window, and the title is computed from entries before
        // render runs.
        this.inventory = Bukkit.createInventory(this, SIZE, title());
        render(p);
    }

    /** Lista skinów rodzaju: najpierw własne (zakładany pierwszy), potem zespołowe
     *  (zakładany pierwszy, skiny workshopu po zespołowych). */
    static List<Entry> entries(ApiClient.MarketState state, String kind) {
        ApiClient.TeamLooks team = state.team();
        // When the team wears a skin of this kind, it overrides the player's own equipped item, so
        // an owned entry is marked on only when worn is null.
        String worn = team == null ? null : team.worn().get(kind);
        List<Entry> out = new ArrayList<>();
        Set<Integer> ownedSkins = new HashSet<>();
        // Owned items are sorted with equipped first (false sorts before true), then rarity
        // descending, then id ascending.
        state.items().stream().filter(i -> i.skin().category().equals(kind)).sorted(
                Comparator.comparing((ApiClient.MarketItem i) -> !i.equipped())
                        .thenComparing(i -> -i.skin().rarity()).thenComparing(ApiClient.MarketItem::id))
                .forEach(i -> {
                    ownedSkins.add(i.skin().id());
                    out.add(new Entry(i, null, i.equipped() && worn == null));
                });
        if (team == null) return out;
        // A regular team skin whose id the player already owns is dropped, while workshop skins of
        // the kind are always kept. Sorting puts the worn key first, regular before workshop, then
        // rarity descending, then name.
        team.catalog().stream().filter(t -> t.category().equals(kind)
                        && (t.design() || !ownedSkins.contains(t.id()))) // własny skin bez duplikatu zespołowego
                .sorted(Comparator.comparing((ApiClient.TeamSkin t) -> !t.key().equals(worn))
                        .thenComparing(ApiClient.TeamSkin::design).thenComparing(t -> -t.rarity())
                        .thenComparing(ApiClient.TeamSkin::name))
                .forEach(t -> out.add(new Entry(null, t, t.key().equals(worn))));
        return out;
    }

    /** Skiny pokazywane na zakładkach: zaznaczony ma pierwszeństwo, potem siedzący na sobie. */
    static Map<String, String> tabSkins(ApiClient.MarketState state, String kind, int pick) {
        Map<String, String> out = new HashMap<>();
        for (String k : WarpMarket.KINDS) {
            List<Entry> list = entries(state, k);
            // Only the current kind honours the pick; other tabs show their worn entry, and a kind
            // with neither gets no map entry.
            Entry shown = k.equals(kind)
                    ? list.stream().filter(e -> e.pick() == pick).findFirst().orElse(null) : null;
            if (shown == null) shown = list.stream().filter(Entry::on).findFirst().orElse(null);
            if (shown != null) out.put(k, shown.own() != null ? shown.own().skin().key() : shown.team().key());
        }
        return out;
    }

    @Override public Inventory getInventory() { return inventory; }

    private String msg(String key, Object... args) { return lang.get(key, args); }

    private Entry picked() {
        // Searches all entries, not only the visible page, so a selection stays through page
        // turns.
        return entries.stream().filter(e -> e.pick() == session.skinsPick).findFirst().orElse(null);
    }

    /** Zakładane teraz (własne lub zespołowe). */
    private Entry equipped() {
        return entries.stream().filter(Entry::on).findFirst().orElse(null);
    }

    private long ownedCount() {
        return entries.stream().filter(e -> e.own() != null).count();
    }

    Component title() {
        // Without the resource pack the title is plain text. With it, ConsoleUi draws the kind,
        // the equipped skin, the owned count for this kind and the picked skin, plus the core
        // balance.
        if (!pack) return Component.text(msg("mk_skins_title"));
        var eq = equipped();
        var pick = picked();
        var eqSkin = eq == null ? null : eq.skin(msg("mk_team"));
        var pickSkin = pick == null ? null : pick.skin(msg("mk_team"));
        long owned = ownedCount();
        return ConsoleUi.title(ConsoleUi.Kind.SKINS, polish, List.of(
                new ConsoleUi.Value(msg("mk_kind_" + session.skinsKind + "_v"), ConsoleUi.INK),
                new ConsoleUi.Value(eqSkin == null ? msg("mk_none_v") : eqSkin.name(),
                        eqSkin == null
                                ? ConsoleUi.MUTED : WarpMarket.rarityColor(eqSkin.rarity())),
                new ConsoleUi.Value(String.valueOf(owned),
                        owned == 0 ? ConsoleUi.MUTED : ConsoleUi.INK),
                new ConsoleUi.Value(pickSkin == null ? "" : pickSkin.name(),
                        pickSkin == null
                                ? ConsoleUi.MUTED : WarpMarket.rarityColor(pickSkin.rarity()))
        ), new ConsoleUi.Value(WarpMarket.cores(session.state.balance()), WarpMarket.CORES));
    }

    /** Obszar siatki strony: 17 skinów, 18. slot to kolejna strona albo workshop. */
    private List<Entry> page() {
        // Up to 18 entries fit without paging, so the last grid slot then shows the 18th entry.
        // Beyond that each page holds 17 entries; for example, 40 entries on page 2 give
        // subList(34, 40).
        if (entries.size() <= OWNED_SLOTS) return entries;
        int per = OWNED_SLOTS - 1; // ostatni slot to przełącznik stron lub workshop
        return entries.subList(session.skinsPage * per,
                Math.min(entries.size(), session.skinsPage * per + per));
    }

    private void render(Player p) {
        // Fully redrawn each time; the tabs use tabSkins so the current tab previews the picked
        // skin.
        inventory.clear();
        market.kinds(p, inventory, session.skinsKind, msg("mk_kind_hint"),
                tabSkins(session.state, session.skinsKind, session.skinsPick));

        List<Entry> list = page();
        for (int i = 0; i < list.size(); i++) {
            Entry e = list.get(i);
            List<String> lore = new ArrayList<>();
            if (e.on()) lore.add("✔ " + msg("mk_equipped"));
            if (e.own() != null && e.own().listingPrice() != null) lore.add(msg("mk_listed", e.own().listingPrice()));
            if (e.team() != null) lore.add(msg(e.team().design() ? "mk_test_lore" : "mk_team_lore"));
            lore.add(msg("mk_select_hint"));
            ItemStack item = market.skinItem(p, e.skin(msg("mk_team")), lore);
            if (e.pick() == session.skinsPick || e.on()) { // glint: zaznaczony i zakładany
                ItemMeta meta = item.getItemMeta();
                meta.setEnchantmentGlintOverride(true);
                item.setItemMeta(meta);
            }
            inventory.setItem(OWNED + i, item);
        }
        if (entries.size() > OWNED_SLOTS) { // stron więcej — strzałka przełącza, nie do workshopu
            // Ceiling of size/17: 40 entries give (40 + 16) / 17 = 3 pages.
            int pages = (entries.size() + OWNED_SLOTS - 2) / (OWNED_SLOTS - 1);
            inventory.setItem(OWNED + OWNED_SLOTS - 1, market.key(p, "next", false,
                    Material.ARROW, msg("mk_more", session.skinsPage + 1, pages), List.of()));
        } else if (list.size() < OWNED_SLOTS) { // wolny ostatni slot to workshop
            inventory.setItem(OWNED + OWNED_SLOTS - 1,
                    market.workshopItem(p, session.state.comingSoon() && entries.isEmpty()));
        }

        Entry pick = picked(); // na pustym panelu przycisk „zdejmij" kłamałby zamiast „załóż"
        // Reads unequip only when the picked entry is the one worn, matching equip(), which
        // toggles it off in that case.
        String equipName = pick == null || !pick.on() ? msg("mk_equip") : msg("mk_unequip");
        List<String> equipLore = pick == null ? List.of(msg("mk_pick_first"))
                : List.of(pick.skin(msg("mk_team")).name());
        // Each button is repeated over three slots; click() accepts any of them.
        for (int i = 0; i < 3; i++) {
            inventory.setItem(EQUIP + i, market.blank(p, Material.LIME_CONCRETE, equipName, equipLore));
            inventory.setItem(MARKET + i, market.blank(p, Material.EMERALD, msg("mk_market"),
                    List.of(msg("mk_market_hint"))));
            inventory.setItem(SCANNER + i, market.blank(p, Material.ENDER_EYE, msg("mk_scanner"),
                    List.of(msg("mk_scanner_hint"))));
        }
    }

    @Override public void click(InventoryClickEvent e, Player p) {
        // Cancelled before any check, so no item can be moved, even by clicks that fall through.
        e.setCancelled(true);
        int raw = e.getRawSlot();
        // Negative raw slots and slots past 35 lie outside this menu.
        if (raw < 0 || raw >= SIZE) return;
        // Pick and page refer to the old kind's list, so both are reset on a tab change.
        if (raw < WarpMarket.KINDS.size()) {
            session.skinsKind = WarpMarket.KINDS.get(raw);
            session.skinsPick = -1;
            session.skinsPage = 0;
            reopen(p);
            return;
        }
        if (raw >= OWNED && raw < OWNED + OWNED_SLOTS) {
            int i = raw - OWNED;
            List<Entry> list = page();
            if (entries.size() > OWNED_SLOTS && i == OWNED_SLOTS - 1) {
                int pages = (entries.size() + OWNED_SLOTS - 2) / (OWNED_SLOTS - 1);
                // Wraps from the last page back to 0: with 3 pages, page 2 goes to 0.
                session.skinsPage = (session.skinsPage + 1) % pages;
                reopen(p);
                return;
            }
            if (i == OWNED_SLOTS - 1 && list.size() < OWNED_SLOTS) {
                // ostatni slot: link do workshopu
                Bukkit.getScheduler().runTask(market.plugin(), () -> market.workshopLink(p));
                return;
            }
            // Empty grid slots do nothing.
            if (i >= list.size()) return;
            Entry it = list.get(i);
            session.skinsPick = it.pick();
            // Shift-click equips immediately; a plain click only selects and redraws.
            if (e.isShiftClick()) equip(p, it);
            else reopen(p);
            return;
        }
        if (raw >= EQUIP && raw < EQUIP + 3) {
            Entry pick = picked();
            if (pick == null) {
                WarpMarket.refuse(p, msg("mk_pick_first"));
                return;
            }
            equip(p, pick);
        } else if (raw >= MARKET && raw < MARKET + 3) {
            // The buy window opens filtered to this kind, on its first page, with nothing
            // selected.
            session.kind = session.skinsKind;
            session.page = 0;
            session.picked = null;
            Bukkit.getScheduler().runTask(market.plugin(), () -> market.openBuy(p));
        } else if (raw >= SCANNER && raw < SCANNER + 3) {
            // Like the other window switches, this is deferred to the next tick rather than run
            // inside the click handler.
            Bukkit.getScheduler().runTask(market.plugin(), () -> market.openScanner(p));
        }
    }

    private void equip(Player p, Entry it) {
        boolean off = it.on(); // kliknięcie zakładanego zdejmuje go
        String name = it.skin(msg("mk_team")).name();
        // The body carries category plus exactly one of teamOff, teamDesignId, teamSkinId or
        // itemId.
        Map<String, Object> body = new HashMap<>();
        body.put("category", session.skinsKind);
        if (it.team() != null) {
            if (off) body.put("teamOff", true);
            else body.put(it.team().design() ? "teamDesignId" : "teamSkinId", it.team().id());
        } else {
            body.put("itemId", off ? null : it.own().id()); // null = zdjąć, liczba = założyć
        }
        market.act(p, "equip", body, res -> {
            // odśwież lokalnie wczytane skiny gracza
            if (market.plugin().skins() != null) market.plugin().skins().reload(p.getUniqueId());
            WarpMarket.done(p, msg(off ? "mk_unequipped_ok" : "mk_equipped_ok", name));
            // Rebuilt from the same session, so kind, pick and page carry over, subject to the
            // constructor's page check.
            market.show(p, new SkinsMenu(market, p, session, pack));
        });
    }

    private void reopen(Player p) {
        // Deferred to the next tick so the inventory is not swapped inside the click event, and
        // skipped if the player has gone offline.
        Bukkit.getScheduler().runTask(market.plugin(), () -> {
            if (p.isOnline()) market.show(p, new SkinsMenu(market, p, session, pack));
        });
    }
}
