/*
 * Runs the in-game skin market. The plugin draws the chest windows while a remote service, reached
 * through plugin.service(), does the trading. A per-player Session holds filters, paging and the
 * last fetched market state. Network calls run on async tasks, and their results are applied back
 * on the main thread, where the windows are opened. Clicks in any top inventory whose holder is a
 * Window go to that window. Search uses an anvil view whose rename text becomes the session's
 * search filter; with a resource pack, the player's inventory is hidden while it is open and
 * restored on close, quit or restoreAll.
 */
package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MenuType;
import org.bukkit.inventory.view.AnvilView;

import pl.vellero.wdcz.ApiClient;
import pl.vellero.wdcz.ApiException;
import pl.vellero.wdcz.Messages;
import pl.vellero.wdcz.WdczPlugin;

/**
 * Warp Market — giełda skinów. Logika po stronie API; plugin rysuje okna,
 * wysyła akcje i pokazuje wynik. Tu zostaje wspólny szkielet (sesja, akcje API,
 * potwierdzenia, wyszukiwanie kowadłem, helpery przedmiotów).
 */
public final class WarpMarket implements Listener, CommandExecutor {

    /**
     * The order matters: kinds() puts kind i in slot i, and KIND_ICONS must keep the same order.
     * openSkinsFor accepts only names listed here.
     */
    static final List<String> KINDS = List.of("sword", "bow", "axe", "pick",
            "helmet", "chest", "legs", "boots", "shield");
    /** ikony przycisków rodzajów, w kolejności KINDS */
    static final List<String> KIND_ICONS = List.of("sword", "k_bow", "axe", "k_pick",
            "k_helmet", "k_chest", "k_legs", "k_boots", "shield");
    /**
     * Session.sort is an index into this list, and browse sends SORTS.get(s.sort), so the index
     * must stay within 0–3.
     */
    static final List<String> SORTS = List.of("price", "price_desc", "rarity", "newest");
    /**
     * There are seven entries, read through rarityColor with the rarity clamped to 0–6; rarity()
     * clamps the same range for its message keys.
     */
    static final int[] RARITY_COLORS = { 0x9CA3AF, 0x7DD3FC, 0x3B82F6, 0xA855F7, 0xF472B6, 0xEF4444, 0xF5B83D };
    static final TextColor CORES = TextColor.color(0xA78BFA);

    private final WdczPlugin plugin;
    /**
     * Gates the command and every show() call, so windows open only while training.here is true
     * for the player.
     */
    private final TrainingMode training;

    /**
     * Mutable per-player state that lasts across window openings; session() creates it lazily and
     * onQuit drops it.
     */
    static final class Session {
        /**
         * Null until the first successful load; openBuy and large() treat null as "not loaded
         * yet".
         */
        ApiClient.MarketState state;
        // kupno
        String kind; String search; int sort; int page;
        /**
         * The last listing page fetched by browse().
         */
        ApiClient.MarketPage browse;
        /**
         * After each browse this is looked up again by skin id in the new page, and it becomes
         * null if that skin is not on the page.
         */
        ApiClient.MarketTile picked;
        // wystawianie
        int sellPick = -1; int sellPrice = 100; int[] sellRange; int sellPage; int minePage;
        // skiny
        String skinsKind = "sword"; int skinsPick = -1; int skinsPage; int crate = -1;
        boolean starterShown;
        boolean scanning;
    }

    /** okno giełdy obsługujące własne kliknięcia */
    interface Window extends InventoryHolder { void click(InventoryClickEvent e, Player p); }

    private final Map<UUID, Session> sessions = new HashMap<>();
    /**
     * The anvil view open for search, per player; events are matched to it by identity (==), so
     * other anvils are left alone.
     */
    private final Map<UUID, AnvilView> searching = new HashMap<>();
    /** ekwipunek schowany na czas wyszukiwania z paczką */
    private final Map<UUID, ItemStack[]> hidden = new HashMap<>();

    /**
     * Both collaborators are needed before use; training is read in onCommand and show().
     */
    WarpMarket(WdczPlugin plugin, TrainingMode training) {
        this.plugin = plugin; this.training = training;
    }

    WdczPlugin plugin() { return plugin; }

    /**
     * Creates the session on first access, so callers never see null.
     */
    Session session(Player p) { return sessions.computeIfAbsent(p.getUniqueId(), k -> new Session()); }

    static GameMessages lang(Player p) { return GameMessages.of(p); }

    /**
     * Returns "pl" when Messages.polish accepts the player's locale and "en" otherwise; this value
     * is sent to the API as the language.
     */
    static String apiLang(Player p) { return Messages.polish(p.locale()) ? "pl" : "en"; }

    /**
     * Returns false when the plugin or its resourcePacks registry is null, so menus fall back to
     * vanilla materials.
     */
    boolean pack(Player p) {
        return plugin != null && plugin.resourcePacks() != null && plugin.resourcePacks().hasPack(p.getUniqueId());
    }

    boolean teamPack(Player p) {
        return plugin != null && plugin.resourcePacks() != null && plugin.resourcePacks().hasTeamPack(p.getUniqueId());
    }

    /**
     * A player id without hyphens: the 36-character UUID form becomes 32 hex characters.
     */
    static String uuid(Player p) { return p.getUniqueId().toString().replace("-", ""); }

    /**
     * Locale.ROOT groups thousands with commas, which are then turned into spaces: 1234567 →
     * "1,234,567" → "1 234 567 ◆".
     */
    static String cores(int n) { return String.format(Locale.ROOT, "%,d", n).replace(',', ' ') + " ◆"; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returns true even on refusal, so Bukkit does not print the command's usage text.
        if (!(sender instanceof Player p)) { sender.sendMessage("Warp Market – tylko w grze, na stacji"); return true; }
        if (!training.here(p.getUniqueId())) { refuse(p, lang(p).get("mk_station_only")); return true; }
        // Chooses by the registered command name rather than the typed label, so aliases reach the
        // same window; any other name opens the buy window.
        switch (command.getName()) {
            case "skiny" -> openSkins(p);
            case "skaner" -> openScanner(p);
            default -> openBuy(p);
        }
        return true;
    }

    // --- stan i odświeżenie ---------------------------------------------------------------

    /** pobiera stan giełdy do sesji → then */
    void load(Player p, Runnable then) {
        // The session and id strings are read on the calling thread, and the async task only makes
        // the network call.
        Session s = session(p);
        String id = uuid(p), lang = apiLang(p);
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            ApiClient.MarketStateResult res;
            try { res = plugin.service().marketState(id, lang, teamPack(p)); }
            catch (ApiException | RuntimeException e) {
                // A failed call is reported on the main thread, and then is not run.
                Bukkit.getScheduler().runTask(plugin, () -> refuse(p, lang(p).get("mk_err_api")));
                return;
            }
            Bukkit.getScheduler().runTask(plugin, () -> {
                // The player may have logged off while the request was running.
                if (!p.isOnline()) return;
                // A service-side error string is shown to the player as it is, and the state is
                // not replaced.
                if (res.error() != null) { refuse(p, res.error()); return; }
                s.state = res.state();
                then.run();
            });
        });
    }

    /** strona ogłoszeń wg filtrów sesji → then */
    void browse(Player p, Runnable then) {
        Session s = session(p);
        // Page size follows the saved window size: 36 entries in the large window, 18 otherwise.
        int per = large(s) ? 36 : 18;
        String sort = SORTS.get(s.sort);
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            ApiClient.MarketPage page;
            try { page = plugin.service().marketBrowse(s.kind, s.search, sort, s.page, per); }
            catch (ApiException | RuntimeException e) {
                Bukkit.getScheduler().runTask(plugin, () -> refuse(p, lang(p).get("mk_err_api")));
                return;
            }
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!p.isOnline()) return;
                s.browse = page;
                // This keeps the selection only if the same skin id appears in the freshly fetched
                // page.
                if (s.picked != null) s.picked = page.entries().stream()
                        .filter(t -> t.skin().id() == s.picked.skin().id()).findFirst().orElse(null);
                then.run();
            });
        });
    }

    /** duże okno: 36 ogłoszeń na stronę zamiast 18 */
    static boolean large(Session s) { return s.state != null && s.state.large(); }

    // --- akcje ----------------------------------------------------------------------------

    /** akcja z uuid+lang; po powodzeniu odświeża stan i woła then */
    void act(Player p, String action, Map<String, Object> body, Consumer<ApiClient.MarketResult> then) {
        // The body is copied so the caller can pass an immutable Map.of; uuid and lang replace any
        // keys of the same name.
        Map<String, Object> b = new HashMap<>(body);
        b.put("uuid", uuid(p)); b.put("lang", apiLang(p));
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            ApiClient.MarketResult res;
            try { res = plugin.service().marketAction(action, b); }
            catch (ApiException | RuntimeException e) {
                Bukkit.getScheduler().runTask(plugin, () -> refuse(p, lang(p).get("mk_err_api")));
                return;
            }
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!p.isOnline()) return;
                // If the result is not ok, the service's error is shown, or the generic API error
                // when that is null.
                if (!res.ok()) { refuse(p, res.error() == null ? lang(p).get("mk_err_api") : res.error()); return; }
                // On success the market state is reloaded first, so then runs with the fresh
                // balance and items in the session.
                load(p, () -> then.accept(res));
            });
        });
    }

    /**
     * A red action-bar message with a low bass note, used for every failure.
     */
    static void refuse(Player p, String text) {
        p.sendActionBar(Component.text(text, NamedTextColor.RED));
        p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.7f, 0.7f);
    }

    /**
     * A green action-bar message with the experience pickup sound for success.
     */
    static void done(Player p, String text) {
        p.sendActionBar(Component.text(text, NamedTextColor.GREEN));
        p.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.7f, 1.3f);
    }

    // --- otwarcia okien -------------------------------------------------------------------

    void openSkins(Player p) {
        // Always fetches the state again before drawing, unlike openBuy.
        load(p, () -> show(p, new SkinsMenu(this, p, session(p), pack(p))));
    }

    /** otwiera skaner i zalicza krok treningu */
    void openScanner(Player p) {
        load(p, () -> {
            show(p, new ScannerMenu(this, p, session(p), pack(p)));
            // The training step is counted only after the load succeeded and the scanner was
            // shown.
            if (training != null) training.steps().done(p, "scanner");
        });
    }

    void openBuy(Player p) {
        Session s = session(p);
        // The listing page is always fetched again, and the full state is loaded only when the
        // session has none yet.
        Runnable open = () -> browse(p, () -> show(p, new MarketMenu(this, p, s, pack(p))));
        if (s.state == null) load(p, open); else open.run();
    }

    /** ogłoszenia od razu przefiltrowane po nazwie skina */
    void openFor(Player p, String skinName) {
        Session s = session(p);
        // The kind filter is cleared so the name search covers every kind; page and selection
        // reset because the result set changes.
        s.kind = null; s.search = skinName; s.page = 0; s.picked = null;
        openBuy(p);
    }

    /** skiny z już wybranym rodzajem */
    void openSkinsFor(Player p, String kind) {
        Session s = session(p);
        // An unknown kind is ignored, and the skins window opens with the previous selection.
        if (KINDS.contains(kind)) { s.skinsKind = kind; s.skinsPick = -1; s.skinsPage = 0; }
        openSkins(p);
    }

    void openSell(Player p) {
        load(p, () -> show(p, new SellMenu(this, p, session(p), pack(p))));
    }

    void show(Player p, InventoryHolder menu) {
        // Does nothing when the player went offline or training.here no longer holds, which also
        // covers callbacks arriving late.
        if (!p.isOnline() || !training.here(p.getUniqueId())) return;
        p.openInventory(menu.getInventory());
    }

    // --- potwierdzenie -------------------------------------------------------------------

    void confirm(Player p, ItemStack item, int cost, String question, Runnable yes, Runnable back) {
        show(p, new ConfirmMenu(this, p, item, cost, question, yes, back, pack(p)));
    }

    // --- zakup ---------------------------------------------------------------------------

    void buy(Player p, ApiClient.MarketTile tile) {
        GameMessages m = lang(p);
        // The question text is used both as the item's lore and as the confirm prompt. On yes it
        // sends the shown minPrice as maxPrice, and after success it clears the selection and
        // shows the market again; back returns to the buy window.
        String name = name(p, tile.skin());
        confirm(p, skinItem(p, tile.skin(), List.of(m.get("mk_confirm_buy", name, tile.minPrice()))),
                tile.minPrice(), m.get("mk_confirm_buy", name, tile.minPrice()), () -> {
                    act(p, "buy",
                            Map.of("skinId", tile.skin().id(), "maxPrice", tile.minPrice()),
                            res -> { done(p, m.get("mk_bought", name)); Session s = session(p);
                                s.picked = null; browse(p, () -> show(p, new MarketMenu(this, p, s, pack(p)))); });
                }, () -> openBuy(p));
    }

    // --- rozmiar okna / warsztat / doładowanie -------------------------------------------

    void toggleSize(Player p) {
        Session s = session(p);
        // Without loaded state there is no current size to flip.
        if (s.state == null) return;
        boolean next = !s.state.large();
        // Every field is copied except the size flag, so any new field added to MarketState must
        // be added here too.
        s.state = new ApiClient.MarketState(s.state.balance(), s.state.keys(), s.state.keyPrice(), s.state.fee(),
                s.state.items(), s.state.crates(), s.state.collections(), s.state.scanner(), next,
                s.state.canSell(), s.state.team(), s.state.swapCrates(), s.state.comingSoon());
        // The page index is reset because the page size changes between 18 and 36.
        s.page = 0;
        String id = uuid(p);
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Saving the size is fire-and-forget: a failure is only logged at fine level, and the
            // local toggle stands.
            try { plugin.service().putMarketLarge(id, next); }
            catch (ApiException | RuntimeException e) { plugin.getLogger().fine("Rozmiar okna marketu: " + e.getMessage()); }
        });
        browse(p, () -> show(p, new MarketMenu(this, p, s, pack(p))));
    }

    /** przycisk Warsztatu; soon = wersja „wkrótce” */
    ItemStack workshopItem(Player p, boolean soon) {
        GameMessages m = lang(p);
        ItemStack it = new ItemStack(Material.WRITABLE_BOOK);
        // The "soon" version puts the coming-soon line ahead of the usual two lore lines.
        List<String> lines = soon
                ? List.of(m.get("mk_soon_lore"), m.get("mk_ws_lore"), m.get("mk_ws_hint"))
                : List.of(m.get("mk_ws_lore"), m.get("mk_ws_hint"));
        return ConsoleItems.dress(it, it.getItemMeta(), ConsoleItems.line(m.get(soon ? "mk_soon" : "mk_ws"), ConsoleUi.CYAN),
                ConsoleItems.loreAll(lines, ConsoleUi.INK), null, pack(p), null);
    }

    /** przycisk wymiany skrzyń; count = wielkość stosu (1–64) */
    ItemStack swapItem(Player p, int count) {
        GameMessages m = lang(p);
        ItemStack it = new ItemStack(Material.CHEST);
        ConsoleItems.dress(it, it.getItemMeta(), ConsoleItems.line(m.get("mk_swap"), ConsoleUi.INK),
                List.of(ConsoleItems.line(m.get("mk_swap_lore"), ConsoleUi.MUTED)), null, pack(p), null);
        // The stack size is clamped to what one slot can show: 0 → 1, 100 → 64.
        it.setAmount(Math.max(1, Math.min(64, count)));
        return it;
    }

    /** klikalny link do Warsztatu na czacie */
    void workshopLink(Player p) {
        GameMessages m = lang(p);
        String site = plugin.getConfig().getString("api-url", "https://market-site.example/api/v1")
                .replaceFirst("/api/v1/?$", "");
        String url = site + "/workshop";
        // The inventory is closed first so the clickable chat link can be seen and clicked.
        p.closeInventory();
        p.sendMessage(Component.text(m.get("mk_ws_chat") + " ", ConsoleUi.MUTED)
                .append(Component.text(url, ConsoleUi.CYAN)
                        .decorate(TextDecoration.UNDERLINED)
                        .clickEvent(ClickEvent.openUrl(url))));
        p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 0.6f, 1.2f);
    }

    /** klikalny link do doładowania rdzeni na czacie */
    void topUp(Player p) {
        GameMessages m = lang(p);
        // Same site-root derivation as workshopLink, with the cores anchor added after /market.
        String site = plugin.getConfig().getString("api-url", "https://market-site.example/api/v1").replaceFirst("/api/v1/?$", "");
        String url = site + "/market#cores";
        p.closeInventory();
        p.sendMessage(Component.text(m.get("mk_topup_chat") + " ", ConsoleUi.MUTED)
                .append(Component.text(url, ConsoleUi.CYAN)
                        .decorate(TextDecoration.UNDERLINED)
                        .clickEvent(ClickEvent.openUrl(url))));
        p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 0.6f, 1.2f);
    }

    // --- wyszukiwanie przez kowadło (wyjście = wpisana nazwa) ----------------------------

    void search(Player p) {
        Session s = session(p);
        GameMessages m = lang(p);
        boolean pack = pack(p);
        Component title = pack ? ConsoleUi.searchTitle(Messages.polish(p.locale())) : Component.text(m.get("mk_search_title"));
        // checkReachable(false) means the view needs no real anvil block near the player.
        AnvilView view = MenuType.ANVIL.builder()
                .title(title)
                .checkReachable(false)
                .build(p);
        // A blank saved search counts as none, so the placeholder is shown instead.
        String now = s.search == null || s.search.isBlank() ? null : s.search;
        ItemStack input = pack ? ConsoleUi.blank(now == null ? "" : now, List.of())
                : new ItemStack(Material.PAPER);
        // Without a pack the input is plain paper named with the placeholder or the current query;
        // onClick later treats an unchanged placeholder as no search.
        if (!pack) input.editMeta(meta -> meta.displayName(Component.text(now == null
                ? m.get("mk_search_placeholder") : now).decoration(TextDecoration.ITALIC, false)));
        view.getTopInventory().setItem(0, input);
        // Registered before open() so the prepare and click events fired for this view can find
        // it.
        searching.put(p.getUniqueId(), view);
        // With a pack, a copy of the contents is stored and the inventory emptied before opening;
        // restore() puts it back.
        if (pack) { hidden.put(p.getUniqueId(), p.getInventory().getContents().clone()); p.getInventory().clear(); }
        view.open();
    }

    void restore(Player p) {
        // remove() makes sure a hidden inventory is given back at most once.
        ItemStack[] items = hidden.remove(p.getUniqueId());
        if (items != null) p.getInventory().setContents(items);
    }

    /** oddaje wszystkim graczom online ekwipunek schowany na czas wyszukiwania */
    public void restoreAll() {
        // The keys are copied because restore() removes entries from hidden while the loop runs.
        for (UUID id : new ArrayList<>(hidden.keySet())) {
            Player p = Bukkit.getPlayer(id); if (p != null) restore(p);
        }
    }

    @EventHandler
    public void onPrepareAnvil(PrepareAnvilEvent e) {
        if (!(e.getView().getPlayer() instanceof Player p)) return;
        // Only the player's own search anvil is handled; normal anvils keep vanilla behaviour.
        if (searching.get(p.getUniqueId()) != e.getView()) return;
        // The repair cost is zeroed so taking the output never needs experience levels.
        e.getView().setRepairCost(0);
        ConsoleUi.zeroCost(plugin, p, e.getView());
        String text = e.getView().getRenameText();
        GameMessages m = lang(p);
        // Blank text shows the "all" label, otherwise the trimmed query: "  axe " → "axe".
        String query = text == null || text.isBlank() ? m.get("mk_search_all") : text.trim();
        ItemStack out = pack(p) ? ConsoleUi.key("next", true, m.get("mk_search").toUpperCase(Locale.ROOT), List.of(query))
                : new ItemStack(Material.PAPER);
        if (!pack(p)) out.editMeta(meta -> meta.displayName(Component.text(query)
                .decoration(TextDecoration.ITALIC, false)));
        e.setResult(out);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        AnvilView anvil = searching.get(p.getUniqueId());
        if (anvil != null && e.getView() == anvil) {
            e.setCancelled(true);
            // Raw slot 2 is the anvil's result slot; clicking it confirms the search.
            if (e.getRawSlot() == 2) {           // wyjście kowadła
                String text = anvil.getRenameText();
                Session s = session(p);
                // Blank text or the untouched placeholder clears the filter, and other text is
                // saved trimmed.
                s.search = (text == null || text.isBlank() || text.equals(lang(p).get("mk_search_placeholder")))
                        ? null : text.trim();
                s.page = 0; s.picked = null;
                // The window switch runs on the next tick, not inside the click handler. Opening
                // the market later closes this anvil, which lets onClose give the inventory back.
                Bukkit.getScheduler().runTask(plugin, () -> { if (p.isOnline()) openBuy(p); });
            }
            return;
        }
        // Holders are read with getHolder(false), and the click is handed to the market window
        // that owns the top inventory.
        if (e.getView().getTopInventory().getHolder(false) instanceof Window w) w.click(e, p);
    }

    @EventHandler(ignoreCancelled = true)
    public void onDrag(InventoryDragEvent e) {
        // Drags are cancelled in market windows and in the search anvil, since neither accepts
        // placed items.
        if (e.getView().getTopInventory().getHolder(false) instanceof Window) e.setCancelled(true);
        if (e.getWhoClicked() instanceof Player p && searching.get(p.getUniqueId()) == e.getView())
            e.setCancelled(true);
    }

    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        if (!(e.getPlayer() instanceof Player p)) return;
        AnvilView anvil = searching.get(p.getUniqueId());
        if (anvil != null && e.getView() == anvil) {
            // The input item is cleared before closing so the anvil does not hand it to the
            // player.
            anvil.getTopInventory().clear();
            searching.remove(p.getUniqueId());
            restore(p);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // All per-player maps are cleared on quit, and any hidden inventory is put back first.
        sessions.remove(e.getPlayer().getUniqueId());
        searching.remove(e.getPlayer().getUniqueId());
        restore(e.getPlayer());
    }

    // --- wspólne helpery --------------------------------------------------------------

    static String name(Player p, ApiClient.MarketSkin s) {
        // Uses nameEn when the localized name is null or blank.
        return s.name() != null && !s.name().isBlank() ? s.name() : s.nameEn();
    }

    /**
     * The rarity is clamped to 0–6 before building the message key: 9 → mk_rarity_6, -1 →
     * mk_rarity_0.
     */
    static String rarity(Player p, int r) { return lang(p).get("mk_rarity_" + Math.max(0, Math.min(6, r))); }

    static TextColor rarityColor(int r) { return TextColor.color(RARITY_COLORS[Math.max(0, Math.min(6, r))]); }

    /** materiał bez paczki wg kategorii (miecz domyślny dla nieznanej) */
    static Material plain(String category) {
        // Any category not listed, including new ones, falls back to a diamond sword.
        return switch (category) {
            case "bow" -> Material.BOW;
            case "axe" -> Material.DIAMOND_AXE;
            case "pick" -> Material.DIAMOND_PICKAXE;
            case "helmet" -> Material.DIAMOND_HELMET;
            case "chest" -> Material.DIAMOND_CHESTPLATE;
            case "legs" -> Material.DIAMOND_LEGGINGS;
            case "boots" -> Material.DIAMOND_BOOTS;
            case "shield" -> Material.SHIELD;
            default -> Material.DIAMOND_SWORD;
        };
    }

    /** przedmiot skina: nazwa w kolorze rzadkości, rzadkość i kolekcja + lore; z paczką model skina */
    ItemStack skinItem(Player p, ApiClient.MarketSkin skin, List<String> lore) {
        // With a pack it uses paper carrying the model key wdcz:skin_<key in lower case>; without,
        // the vanilla material for the category.
        ItemStack it = new ItemStack(pack(p) ? Material.PAPER : plain(skin.category()));
        List<Component> lines = new ArrayList<>();
        // The first lore line is always "rarity · collection", followed by the caller's lines.
        lines.add(ConsoleItems.line(rarity(p, skin.rarity()) + " · " + skin.collection(), ConsoleUi.MUTED));
        lines.addAll(ConsoleItems.lore(lore, ConsoleUi.INK));
        return ConsoleItems.dress(it, it.getItemMeta(), ConsoleItems.line(name(p, skin), rarityColor(skin.rarity())),
                lines, null, pack(p), pack(p) ? new NamespacedKey("wdcz", "skin_" + skin.key().toLowerCase(Locale.ROOT)) : null,
                ItemFlag.HIDE_ENCHANTS);
    }

    // --- przyciski ---------------------------------------------------------------------
    ItemStack key(Player p, String icon, boolean on, Material fb, String name, List<String> lore) {
        return ConsoleItems.key(pack(p), icon, on, fb, name, lore);
    }

    ItemStack blank(Player p, Material fb, String name, List<String> lore) {
        return ConsoleItems.blank(pack(p), fb, name, lore);
    }

    /** pas rodzajów przedmiotu (slot = indeks w KINDS) */
    void kinds(Player p, Inventory inv, String selected, String hint) {
        kinds(p, inv, selected, hint, Map.of());
    }

    /** skins: rodzaj → skin pokazywany na przycisku (tylko z paczką) */
    void kinds(Player p, Inventory inv, String selected, String hint, Map<String, String> skins) {
        GameMessages m = lang(p);
        // Slot i holds KINDS[i], so the strip uses slots 0–8 of the inventory.
        for (int i = 0; i < KINDS.size(); i++) {
            String k = KINDS.get(i);
            String skin = skins.get(k);
            boolean on = k.equals(selected);
            // A skin preview button is used only when the map has a skin for this kind and the
            // player has the pack; otherwise the generic kind icon is used.
            inv.setItem(i, skin != null && pack(p)
                    ? ConsoleUi.skinKey(skin, on, m.get("mk_kind_" + k), List.of(hint))
                    : key(p, KIND_ICONS.get(i), on, plain(k), m.get("mk_kind_" + k), List.of(hint)));
        }
    }

}
