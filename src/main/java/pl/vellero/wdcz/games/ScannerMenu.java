/*
 * Shows a crate scanner window whose state lives in a shared WarpMarket.Session. The constructor
 * groups the session's crates by collection, render lays out crates, the scan result or workshop,
 * and the buttons, and click sends each slot to a reopen, scan, claim or workshop link. In the
 * session, s.crate is the chosen collection, s.scanning blocks clicks while a request or reel
 * runs, and s.starterShown records whether a starter result was revealed. A change of selection, a
 * finished reel or a claim ends by building a new ScannerMenu and showing it. Scan, claim and key
 * purchase go through market.act and continue in its callback.
 */
package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import pl.vellero.wdcz.ApiClient;
import pl.vellero.wdcz.Messages;

/**
 * Okno skanera: górny rząd skrzyń (zgrupowanych po kolekcji), rolka w drugim rzędzie
 * (sloty 9..17), przyciski skanu i odbioru w dolnym.
 */
final class ScannerMenu implements WarpMarket.Window {
    /**
     * Four rows: crates in row 0, the reel in row 1, buttons in row 3; render leaves row 2 empty.
     */
    static final int SIZE = 36;
    static final int CRATES = 0;            // górny rząd skrzyń
    static final int STRIP = 9;             // początek rolki
    /**
     * Column 4 of the reel row, the fifth of its nine slots.
     */
    static final int CENTER = 13;           // środek rolki: wynik skanu
    static final int SCAN = 27;
    /**
     * Claim buttons take slots 32 to 35; slot 31, between them and the scan buttons at 27 to 30,
     * stays empty.
     */
    static final int CLAIM = 32;
    /**
     * Frame count; with nine visible reel slots the last frame reads keys up to index 27 + 8 = 35,
     * hence 36 keys in reel().
     */
    static final int STEPS = 28;            // klatki rolki

    private final WarpMarket market;
    private final WarpMarket.Session s;
    private final GameMessages lang;
    private final boolean pack;
    private final boolean polish;

    /**
     * One top-row entry per collection: firstItem is the id of the first crate seen for it, which
     * is what a scan sends, and count is how many crates share that collection.
     */
    record CrateGroup(int collectionId, String name, int firstItem, int count) {}

    private final List<CrateGroup> groups;
    private final Inventory inventory;
    private final java.util.UUID viewer;
    /**
     * Both slots are recomputed on each render and read by click.
     */
    private int swapSlot = -1;        // slot skrzyń wymiany, -1 gdy brak
    private int workshopSlot = -1;    // slot warsztatu, -1 gdy brak

    ScannerMenu(WarpMarket market, Player p, WarpMarket.Session s, boolean pack) {
        this.market = market;
        this.s = s;
        this.lang = GameMessages.of(p);
        this.pack = pack;
        this.polish = Messages.polish(p.locale());
        this.viewer = p.getUniqueId();

        // Skrzynie zgrupowane po kolekcji — jedna pozycja na kolekcję, liczba = ile sztuk.
        var grouped = new LinkedHashMap<Integer, CrateGroup>();
        // LinkedHashMap keeps the order in which collections first appear; a later crate of the
        // same collection replaces the record with count + 1 but keeps the first name and id.
        for (ApiClient.MarketCrate c : s.state.crates()) {
            CrateGroup g = grouped.get(c.collectionId());
            grouped.put(c.collectionId(), g == null
                    ? new CrateGroup(c.collectionId(), c.name(), c.id(), 1)
                    : new CrateGroup(g.collectionId(), g.name(), g.firstItem(), g.count() + 1));
        }
        List<CrateGroup> all = List.copyOf(grouped.values());
        // STRIP doubles as the row width here, so at most nine collections are listed; the rest
        // cannot be picked.
        groups = all.subList(0, Math.min(STRIP, all.size())); // najwyżej jeden rząd
        // A chosen collection no longer listed falls back to the first group, or to -1 when there
        // is none, so group() then returns null.
        if (groups.stream().noneMatch(g -> g.collectionId() == s.crate)) {
            s.crate = groups.isEmpty() ? -1 : groups.get(0).collectionId();
        }
        inventory = Bukkit.createInventory(this, SIZE, title(null));
        render(p);
    }

    @Override public Inventory getInventory() {
        return inventory;
    }

    private String m(String key, Object... a) {
        return lang.get(key, a);
    }

    private CrateGroup group() {
        return groups.stream().filter(g -> g.collectionId() == s.crate).findFirst().orElse(null);
    }

    /** Czy skóra w skanerze jest widoczna — starter zostaje zasłonięty, dopóki rolka go nie odsłoni. */
    private boolean shown() {
        var slot = s.state.scanner();
        // Only a starter result can be hidden, and only until a reel reveals it; any other kind
        // shows at once.
        return slot != null && !(slot.kind().equals("starter") && !s.starterShown);
    }

    /**
     * Tytuł konsoli: wybrana skrzynia, skan, klucze, cena klucza i saldo.
     * {@code scanValue} nadpisuje pole skanu.
     */
    Component title(String scanValue) {
        if (!pack) {
            return Component.text(m("mk_scanner_title"));
        }
        var g = group();
        var slot = s.state.scanner();
        // Priority: the override, then empty with no result, then the name when shown, then ???
        // for a hidden starter.
        String scan = scanValue != null ? scanValue
                : (slot == null ? "" : (shown() ? slot.skin().name() : "???"));
        return ConsoleUi.title(ConsoleUi.Kind.SCANNER, polish, List.of(
                new ConsoleUi.Value(g == null ? m(s.state.comingSoon() ? "mk_soon_v" : "mk_no_crates_v") : g.name(),
                        g == null ? ConsoleUi.MUTED : ConsoleUi.INK),
                new ConsoleUi.Value(scan, slot != null && shown() && scanValue == null
                        ? WarpMarket.rarityColor(slot.skin().rarity()) : ConsoleUi.CYAN),
                new ConsoleUi.Value(String.valueOf(s.state.keys()),
                        s.state.keys() > 0 ? ConsoleUi.INK : ConsoleUi.MUTED),
                new ConsoleUi.Value(m("mk_key_cost_v", s.state.keyPrice()), ConsoleUi.MUTED)),
                new ConsoleUi.Value(WarpMarket.cores(s.state.balance()), WarpMarket.CORES));
    }

    private void render(Player p) {
        inventory.clear();
        // Skrzynie z szansami rzadkości w opisie; ilość stosu = liczba sztuk (1..64).
        for (int i = 0; i < groups.size(); i++) {
            var g = groups.get(i);
            var lore = new ArrayList<String>();
            lore.add(m("mk_crate_count", g.count()));
            var info = s.state.collections().get(g.collectionId());
            if (info != null) {
                // Locale.ROOT fixes the decimal point, so odds of 12.5 render as 12.50%.
                for (var o : info.odds().entrySet()) {
                    lore.add(WarpMarket.rarity(p, o.getKey()) + ": "
                            + String.format(Locale.ROOT, "%.2f%%", o.getValue()));
                }
            }
            lore.add(m("mk_crate_hint"));
            ItemStack it = market.key(p, "crate", g.collectionId() == s.crate,
                    Material.CHEST, g.name(), lore);
            // Stack size is clamped to 1..64: a collection of 100 crates shows 64.
            it.setAmount(Math.max(1, Math.min(64, g.count())));
            inventory.setItem(CRATES + i, it);
        }
        // Skrzynie wymiany zajmują pierwszy wolny slot za skrzyniami.
        int next = groups.size();
        swapSlot = -1;
        workshopSlot = -1;
        // Swap crates take the slot right after the crates, e.g. slot 3 with three groups, and
        // only while that slot is in the top row.
        if (s.state.swapCrates() > 0 && next < 9) {
            swapSlot = next++;
            inventory.setItem(swapSlot, market.swapItem(p, s.state.swapCrates()));
        }
        var slot = s.state.scanner();
        if (slot != null) {
            if (shown()) {
                inventory.setItem(CENTER, market.skinItem(p,
                        slot.skin(), List.of(m("mk_claim_hint", s.state.keyPrice()))));
            } else {
                inventory.setItem(CENTER, market.key(p, "search", false,
                        Material.BARRIER, "???", List.of(m("mk_starter_hidden"))));
            }
        } else if (groups.isEmpty() && s.state.comingSoon()) {
            // Bez skrzyń i skanu warsztat trafia na środek.
            workshopSlot = CENTER;
            inventory.setItem(CENTER, market.workshopItem(p, true));
        }
        // Otherwise it goes to slot 8 if that slot is free: with seven groups and swap crates next
        // becomes 8, so it still fits; with eight groups and swap crates it does not.
        if (workshopSlot < 0 && next <= 8) {
            // W przeciwnym razie warsztat w ostatnim slocie górnego rzędu, jeśli wolny.
            workshopSlot = 8;
            inventory.setItem(workshopSlot, market.workshopItem(p, false));
        }
        // Dolny rząd: cztery przyciski skanu i cztery odbioru.
        boolean busy = slot != null && shown();
        String scanName = busy ? m("mk_scan_busy") : m("mk_scan");
        for (int i = 0; i < 4; i++) {
            inventory.setItem(SCAN + i, market.blank(p, Material.LIME_CONCRETE, scanName,
                    List.of(m("mk_scan_free"))));
            inventory.setItem(CLAIM + i, market.blank(p, Material.TRIPWIRE_HOOK, m("mk_claim"),
                    List.of(m("mk_keys_have", s.state.keys()))));
        }
    }

    @Override public void click(InventoryClickEvent e, Player p) {
        e.setCancelled(true);
        int raw = e.getRawSlot();
        // While s.scanning is set every click is ignored, which keeps a reel or pending request
        // from being started twice.
        if (raw < 0 || raw >= SIZE || s.scanning) return;
        if (raw < groups.size()) {
            s.crate = groups.get(raw).collectionId();
            reopen(p);
        } else if (raw == swapSlot) {
            WarpMarket.refuse(p, m("mk_swap_wait"));
        } else if (raw == workshopSlot) {
            Bukkit.getScheduler().runTask(market.plugin(), () -> market.workshopLink(p));
        } else if (raw >= SCAN && raw < SCAN + 4) {
            // Scan and claim run on the next tick, after the click event has been handled.
            Bukkit.getScheduler().runTask(market.plugin(), () -> scan(p));
        } else if (raw >= CLAIM && raw < CLAIM + 4) {
            Bukkit.getScheduler().runTask(market.plugin(), () -> claim(p));
        }
    }

    private void scan(Player p) {
        var slot = s.state.scanner();
        if (slot != null) {
            // The reveal reel is built without a pool, so every key is the result; the end action
            // sets starterShown, and it also runs if the spin is aborted.
            if (slot.kind().equals("starter") && !s.starterShown) {
                // Starter: odsłoń go rolką bez nowego skanu.
                spin(p, reel(null, slot.skin().key()), slot.skin(), () -> s.starterShown = true);
                return;
            }
            WarpMarket.refuse(p, m("mk_scan_busy"));
            return;
        }
        var g = group();
        if (g == null) {
            // Message chosen in order: swap crates pending, then coming soon, then no crates at
            // all.
            WarpMarket.refuse(p, m(s.state.swapCrates() > 0 ? "mk_swap_wait"
                    : s.state.comingSoon() ? "mk_soon" : "mk_no_crates"));
            return;
        }
        // Read before the request so the reel later uses the skin pool of the collection that was
        // scanned.
        var info = s.state.collections().get(g.collectionId());
        // Set before the request so clicks stay blocked until the callback clears it.
        s.scanning = true;
        market.act(p, "scan", Map.of("itemId", g.firstItem()), res -> {
            // Po skanie nowe okno i rolka kończąca się na wyniku.
            s.scanning = false;
            var now = s.state.scanner();
            // With no result or an offline player only the flag is cleared and no reel plays.
            if (now != null && p.isOnline()) {
                market.show(p, new ScannerMenu(market, p, s, pack));
                // The reel runs on the newly shown menu, because spin only keeps going while the
                // open holder is the instance it was called on.
                var holder = p.getOpenInventory().getTopInventory().getHolder(false);
                if (holder instanceof ScannerMenu fresh) {
                    fresh.spin(p, reel(info, now.skin().key()), now.skin(), () -> {});
                }
            }
        });
    }

    /**
     * 36 kluczy rolki. Z puli kolekcji losowane są dwie skóry i brana ta o niższej
     * rzadkości; bez puli rolka składa się z samego wyniku. Wynik stoi na pozycji,
     * która w ostatniej klatce trafia na środek.
     */
    static List<String> reel(ApiClient.CrateInfo info, String result) {
        var keys = new ArrayList<String>();
        java.util.concurrent.ThreadLocalRandom rnd = java.util.concurrent.ThreadLocalRandom.current();
        // A missing collection or an empty pool makes every key the result.
        int pool = info == null ? 0 : info.skinKeys().size();
        for (int i = 0; i < 36; i++) {
            if (pool > 0) {
                // Two random draws keep the skin with the lower rarity value, the first on a tie,
                // so low values appear more often on the reel.
                int a = rnd.nextInt(pool), b = rnd.nextInt(pool);
                keys.add(info.skinKeys().get(
                        info.skinRarities().get(a) <= info.skinRarities().get(b) ? a : b));
            } else {
                keys.add(result);
            }
        }
        // Index 31: in the last frame t = 27 and the centre is reel slot 4, so it shows key 27 +
        // 4.
        keys.set(STRIP + 22, result); // pod środkiem rolki w ostatniej klatce
        return keys;
    }

    /**
     * Kręci rolką w drugim rzędzie, zwalniając ku końcowi; na koniec dźwięk wg rzadkości,
     * komunikat i po chwili odświeżone okno. Zamknięcie okna przerywa rolkę.
     */
    void spin(Player p, List<String> reel, ApiClient.MarketSkin result, Runnable end) {
        s.scanning = true;
        // One-element arrays let the lambda advance the step and reschedule itself.
        int[] step = {0};
        Runnable[] tick = new Runnable[1];
        tick[0] = () -> {
            // Leaving the window or going offline stops the reel, clears the flag and still runs
            // the end action.
            if (!p.isOnline() || p.getOpenInventory().getTopInventory().getHolder(false) != this) {
                s.scanning = false;
                end.run();
                return;
            }
            int t = step[0];
            for (int i = 0; i < STRIP; i++) {
                String key = reel.get(t + i);
                var shown = key.equals(result.key()) ? result
                        : new ApiClient.MarketSkin(0, key, "?", "?", result.category(), 0, "", "");
                inventory.setItem(STRIP + i, market.skinItem(p, shown, List.of()));
            }
            // Pitch falls with progress: 1.7 at t = 0 down to about 0.93 at t = 27.
            float acc = t / (float) STEPS;
            p.playSound(p.getLocation(), org.bukkit.Sound.UI_BUTTON_CLICK, 0.35f, 1.7f - acc * 0.8f);
            if (t >= STEPS - 1) {
                s.scanning = false;
                end.run();
                // Rarity 4 or more gets the challenge sound, 2 or 3 the level-up sound, lower
                // values the orb sound.
                org.bukkit.Sound fin = result.rarity() >= 4 ? org.bukkit.Sound.UI_TOAST_CHALLENGE_COMPLETE
                        : result.rarity() >= 2 ? org.bukkit.Sound.ENTITY_PLAYER_LEVELUP
                        : org.bukkit.Sound.ENTITY_EXPERIENCE_ORB_PICKUP;
                p.playSound(p.getLocation(), fin, 0.8f, 1.1f);
                WarpMarket.done(p, m("mk_scanned", result.name(), WarpMarket.rarity(p, result.rarity())));
                // After 20 ticks the window is rebuilt, so the title and centre slot show the new
                // result, but only if this menu is still open.
                Bukkit.getScheduler().runTaskLater(market.plugin(), () -> {
                    if (p.isOnline() && p.getOpenInventory().getTopInventory().getHolder(false) == this) {
                        market.show(p, new ScannerMenu(market, p, s, pack));
                    }
                }, 20);
                return;
            }
            step[0]++;
            // Odstęp klatek rośnie z sześcianem postępu.
            long delay = 1 + Math.round(7.0 * Math.pow(acc, 3));
            Bukkit.getScheduler().runTaskLater(market.plugin(), tick[0], delay);
        };
        // The first frame is drawn at once, inside this call.
        tick[0].run();
    }

    private void claim(Player p) {
        var slot = s.state.scanner();
        if (slot == null) {
            WarpMarket.refuse(p, m("mk_claim_none"));
            return;
        }
        if (!shown()) {
            WarpMarket.refuse(p, m("mk_starter_hidden"));
            return;
        }
        // A successful claim clears starterShown, so a later starter result starts hidden again.
        Runnable doClaim = () -> market.act(p, "claim", Map.of("scanId", slot.id()), res -> {
            s.starterShown = false;
            WarpMarket.done(p, m("mk_claimed", slot.skin().name()));
            market.show(p, new ScannerMenu(market, p, s, pack));
        });
        // With a key in stock the claim is sent directly, without a purchase step.
        if (s.state.keys() > 0) {
            doClaim.run();
            return;
        }
        // Bez klucza: potwierdzenie zakupu jednego, potem odbiór; anulowanie wraca do skanera.
        int cost = s.state.keyPrice();
        market.confirm(p, market.key(p, "keyi", false, Material.TRIPWIRE_HOOK, m("mk_key"), List.of()),
                cost, m("mk_key_confirm", cost),
                () -> market.act(p, "keys", Map.of("count", 1,
                        "requestId", "g" + java.util.UUID.randomUUID().toString().replace("-", "")),
                        res -> doClaim.run()),
                () -> market.openScanner(p));
    }

    private void reopen(Player p) {
        Bukkit.getScheduler().runTask(market.plugin(), () -> {
            // The task runs a tick later, so it checks that the player is still online and is the
            // viewer this menu was built for.
            if (p.isOnline() && p.getUniqueId().equals(viewer)) {
                market.show(p, new ScannerMenu(market, p, s, pack));
            }
        });
    }
}
