/*
 * Runs a staff panel opened by command. It asks the remote API for the viewer's rights, keeps one
 * Session per player and turns API replies into inventory windows built by StaffPanelWindows.
 * Every fetch goes through call: the request runs on an async task, and the JSON comes back on the
 * main thread, where a callback stores fields on the Session and calls show. Clicks in a panel
 * window are cancelled and mapped to per-slot Runnables that run a tick later. Free text is read
 * through an anvil view tracked in typing and typed. Both maps and the session are dropped when
 * the player quits.
 */
package pl.vellero.wdcz.games;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MenuType;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.inventory.view.AnvilView;

import pl.vellero.wdcz.ApiException;
import pl.vellero.wdcz.Messages;
import pl.vellero.wdcz.ResultService;
import pl.vellero.wdcz.WdczPlugin;

/**
 * Panel staffu: /panel – okna z zakładkami dostępnymi według praw zwracanych przez wdcz-api.
 * Api decyduje o prawach i akcjach; panel tylko rysuje okna i obsługuje kliknięcia.
 */
public final class StaffPanel implements Listener, CommandExecutor, TabCompleter {

    /** Rozmiar okna. */
    static final int SIZE = 54;
    /** Slot „Zamknij" (prawy dolny). */
    static final int CLOSE = 53;
    /** Rozmiar strony listy. */
    private static final int PAGE = 18;

    /**
     * Supplies the API service, the key check, the team desk, the watch feature and resource-pack
     * state that the panel reads on every call.
     */
    private final WdczPlugin plugin;

    /** Zakładki panelu: id z api + klucz ikony. */
    enum Tab {
        /**
         * Tab order on screen comes from the order of the API's rights.tabs array, not from the
         * order declared here.
         */
        PLAYERS("players", "friend"), REPORTS("reports", "p_book"), FAIRPLAY("fairplay", "eye"),
        MATCHES("matches", "k_isword"), SERVER("server", "p_comparator"),
        SHIPS("ships", "k_holo");

        final String id;
        /** Klucz modelu ikony zakładki. */
        final String icon;

        Tab(String id, String icon) {
            this.id = id;
            this.icon = icon;
        }

        /**
         * Linear scan by id. It returns null for ids the plugin does not know, and tabs() skips
         * those.
         */
        static Tab of(String id) {
            for (Tab t : values()) if (t.id.equals(id)) return t;
            return null;
        }
    }

    /** Widoki panelu. */
    enum View { PLAYERS, CARD, HISTORY, PUNISH, MESSAGE, APPROVE, REPORTS, FAIRPLAY, MATCHES,
        MATCH, MATCH_ACT, SERVER, POOL, TESTER, TEST, ANNOUNCE,
        SHIPS, SHIP_ACT, VOIDS, WHY, VOID_WHO, VOID_PICK, VOID_DQ, VOID_SEND }

    /** Rodzaj akcji wobec gracza. */
    enum Act { WARN, MUTE, KICK, BAN, BAN_PERM, STOP, VOID, CLEAN, BLOCK, UNBLOCK }

    /** Stan sesji (jedna sesja na staffa). */
    static final class Session {
        /**
         * Starts empty so can() answers false for every right until the panel call fills it.
         */
        JsonObject rights = new JsonObject();
        String role = "";
        JsonObject counts = new JsonObject();
        JsonObject rules = new JsonObject();
        View view = View.PLAYERS;

        JsonArray players = new JsonArray();
        List<String> servers = new ArrayList<>();
        /**
         * Selected server id for the player list. openTab clears it when that server no longer
         * appears in the fetched server list.
         */
        String filter;

        int page;

        JsonObject card;
        JsonObject history;

        Act act;
        String time;
        String reason;
        String reasonText;
        boolean evCase;
        boolean evReport;
        String msgTemplate = "custom";
        String msgText;

        JsonArray reports = new JsonArray();
        int resolvedToday;
        int reportPage;
        JsonArray alerts = new JsonArray();

        JsonArray matches = new JsonArray();
        JsonArray voids = new JsonArray();
        int voidPage;
        int matchPage;
        JsonObject match;

        JsonArray voidPlayers = new JsonArray();
        int voidWhoPage;
        JsonObject voidPicks;
        int voidPickPage;
        int voidDqPage;
        /**
         * The view to return to from VOID_PICK. openVoidPicks overwrites it on every fetch.
         */
        View voidBack = View.VOID_WHO;
        JsonObject voidTarget;
        boolean voidDq;
        int voidBan;
        /// Akcja odłożona do wyboru powodu w oknie WHY.
        String whyAction;
        JsonObject whyBody;
        String whyLabel;
        View whyBack;
        /**
         * Callback for a reason-gated action. It is stored together with whyAction and whyBody so
         * the WHY window can send the action later.
         */
        java.util.function.Consumer<JsonObject> whyDone;
        String why = "bug";
        String whyText;
        JsonObject serverTab = new JsonObject();
        String server;
        int serverPage;

        String poolMode;
        String poolState;

        int testerPage;
        GameKind testKind = GameKind.BEDWARS;
        String testMap;
        int testSize = 2;
        /**
         * A LinkedHashSet keeps the order in which players were added and ignores a second add of
         * the same UUID.
         */
        final Set<UUID> testPlayers = new LinkedHashSet<>();

        String annTemplate = "restart";
        String annText;
        String annAudience = "all";
        int annSeconds = 10;
        JsonObject ships = new JsonObject();
        String image;
        String ship;
    }

    /**
     * Written by event handlers and by call's callbacks, which the scheduler runs on the main
     * thread, so a plain HashMap is used.
     */
    private final Map<UUID, Session> sessions = new HashMap<>();
    /** Otwarte anvile pól tekstowych i odbiorcy wpisanego tekstu. */
    private final Map<UUID, AnvilView> typing = new HashMap<>();
    /**
     * Keyed by the same UUID as typing. ask adds both entries, and onClick, onClose and onQuit
     * remove them together.
     */
    private final Map<UUID, java.util.function.Consumer<String>> typed = new HashMap<>();

    public StaffPanel(WdczPlugin plugin) {
        this.plugin = plugin;
    }

    WdczPlugin plugin() {
        return plugin;
    }

    Session session(UUID id) {
        return sessions.get(id);
    }

    // komendy

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player p) {
            /// /panel w trakcie obserwacji kończy obserwację.
            if (plugin.staffWatch() != null && plugin.staffWatch().end(p)) return true;
            // A nick is used only if it has 1 to 16 word characters. For example "Steve_1" opens
            // that card, while "a-b" is ignored and the first tab opens.
            String nick = args.length > 0 && args[0].matches("\\w{1,16}") ? args[0] : null;
            openPanel(p, nick);
            return true;
        }
        // Non-players, such as the console, only get a notice, and the command still counts as
        // handled.
        sender.sendMessage("/panel – tylko w grze");
        return true;
    }

    /** /panel NICK: podpowiedzi nicków online, tylko dla członków zespołu. */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (sender instanceof Player p) {
            // Suggestions are offered only for the first argument and only to team members.
            // Matching is case-insensitive, so "st" matches "Steve".
            if (args.length == 1 && plugin.teamDesk() != null && plugin.teamDesk().team(p.getUniqueId())) {
                String prefix = args[0].toLowerCase(Locale.ROOT);
                return Bukkit.getOnlinePlayers().stream().map(Player::getName)
                        .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(prefix))
                        .toList();
            }
        }
        return List.of();
    }

    // dane

    /** Pobiera prawa, potem otwiera kartę podanego nicka albo pierwszą dostępną zakładkę. */
    void openPanel(Player p, String nick) {
        // Stops early with an action-bar notice when the API is not set up, before any request is
        // made.
        if (!plugin.keyConfigured() || plugin.service() == null) {
            bar(p, m(p).get("panel_unavailable"), NamedTextColor.RED);
            return;
        }
        // A new Session is built from the reply. It replaces the stored one only after the tab
        // check below, so a reply with no tabs leaves any earlier session in place.
        call(p, "panel", new JsonObject(), res -> {
            Session s = new Session();
            s.rights = obj(res, "rights");
            s.role = str(res, "role");
            s.counts = obj(res, "counts");
            s.rules = obj(res, "rules");
            if (tabs(s).isEmpty()) {
                bar(p, m(p).get("panel_no_panel", roleName(m(p), s.role)), NamedTextColor.GOLD);
                return;
            }
            sessions.put(p.getUniqueId(), s);
            // The card opens only when a nick was given and the card right is granted. Otherwise
            // the first tab in API order opens.
            if (nick != null && can(s, "card")) openCard(p, s, null, nick);
            else openTab(p, s, tabs(s).get(0));
        });
    }

    /// Nazwa roli w języku gracza; brak tłumaczenia = surowy identyfikator z api.
    static String roleName(GameMessages m, String role) {
        // For example role "mod" is looked up as "panel_role_mod", and the raw "mod" is used when
        // that key has no text.
        return m.has("panel_role_" + role) ? m.get("panel_role_" + role) : role;
    }

    static List<Tab> tabs(Session s) {
        List<Tab> out = new ArrayList<>();
        // A missing or non-array "tabs" gives an empty array, so the result is an empty list and
        // openPanel refuses to open.
        for (JsonElement e : arr(s.rights, "tabs")) {
            Tab t = Tab.of(e.getAsString());
            if (t != null) out.add(t);
        }
        return out;
    }

    static boolean can(Session s, String right) {
        // True only for a primitive that reads as boolean true. A missing key, an object or false
        // all give false.
        return s.rights.has(right) && s.rights.get(right).isJsonPrimitive() && s.rights.get(right).getAsBoolean();
    }

    /** Pobiera dane zakładki i pokazuje jej widok. */
    void openTab(Player p, Session s, Tab t) {
        // Each tab fetches its own endpoint, stores the result on the session and shows the
        // matching view from the callback.
        switch (t) {
            case PLAYERS -> call(p, "players", new JsonObject(), res -> {
                s.players = arr(res, "players");
                s.servers = new ArrayList<>();
                for (JsonElement e : arr(res, "servers")) s.servers.add(str(e.getAsJsonObject(), "id"));
                // Drops a server filter that points at a server missing from the fresh list, so
                // the list is never filtered by a server that is gone.
                if (s.filter != null && !s.servers.contains(s.filter)) s.filter = null;
                show(p, s, View.PLAYERS);
            });
            case REPORTS -> call(p, "reports", new JsonObject(), res -> {
                s.reports = arr(res, "reports");
                s.resolvedToday = num(res, "resolvedToday");
                // Clamps the page to the last page of three reports. With 7 reports the last index
                // is (7-1)/3 = 2, so page 5 becomes 2. With no reports, (0-1)/3 is 0 in integer
                // division, so the page becomes 0.
                s.reportPage = Math.min(s.reportPage, Math.max(0, (s.reports.size() - 1) / 3));
                show(p, s, View.REPORTS);
            });
            case FAIRPLAY -> call(p, "fairplay", new JsonObject(), res -> {
                s.alerts = arr(res, "alerts");
                show(p, s, View.FAIRPLAY);
            });
            case MATCHES -> call(p, "matches", new JsonObject(), res -> {
                s.matches = arr(res, "matches");
                s.voids = arr(res, "voids");
                // The same clamp with four matches per page. With 9 matches the last index is 8/4
                // = 2.
                s.matchPage = Math.min(s.matchPage, Math.max(0, (s.matches.size() - 1) / 4));
                show(p, s, View.MATCHES);
            });
            case SHIPS -> call(p, "ships", new JsonObject(), res -> {
                s.ships = res;
                show(p, s, View.SHIPS);
            });
            case SERVER -> call(p, "servers", new JsonObject(), res -> {
                s.serverTab = res;
                // Defaults to this server's id only the first time, so a server chosen earlier
                // stays selected.
                if (s.server == null) s.server = plugin.service().serverId();
                show(p, s, View.SERVER);
            });
        }
    }

    /** Pobiera listę graczy do wyboru (void-picks bez wskazanego gracza). */
    void openVoidWho(Player p, Session s) {
        // A request without uuid or nick returns the list of players to choose from. The page
        // resets to the start.
        call(p, "void-picks", new JsonObject(), res -> {
            s.voidPlayers = arr(res, "players");
            s.voidWhoPage = 0;
            show(p, s, View.VOID_WHO);
        });
    }

    /** Pobiera void-picks dla gracza wskazanego po uuid albo nicku. */
    void openVoidPicks(Player p, Session s, String uuid, String nick, View back) {
        JsonObject b = new JsonObject();
        // A uuid wins over a nick when both are given.
        if (uuid != null) b.addProperty("uuid", uuid); else b.addProperty("nick", nick);
        call(p, "void-picks", b, res -> {
            s.voidPicks = res;
            s.voidPickPage = 0;
            s.voidDqPage = 0;
            // Remembered so the picks view knows which view to go back to.
            s.voidBack = back;
            show(p, s, View.VOID_PICK);
        });
    }

    /**
     * Looks up by uuid or nick like openVoidPicks. A reply without "card" stores an empty object,
     * not null.
     */
    void openCard(Player p, Session s, String uuid, String nick) {
        JsonObject b = new JsonObject();
        if (uuid != null) b.addProperty("uuid", uuid); else b.addProperty("nick", nick);
        call(p, "card", b, res -> {
            s.card = obj(res, "card");
            show(p, s, View.CARD);
        });
    }

    /** Odświeża kartę gracza; bez karty wraca do listy graczy. */
    void reloadCard(Player p, Session s) {
        // Reopens by the uuid of the card already shown, so a renamed player is still found.
        if (s.card == null) openTab(p, s, Tab.PLAYERS);
        else openCard(p, s, str(s.card, "uuid"), null);
    }

    // okna

    /** Buduje i otwiera okno widoku. */
    void show(Player p, Session s, View v) {
        // Skips players who have gone offline. s.view is set before building, so redraw later
        // reopens this same view.
        if (!p.isOnline()) return;
        s.view = v;
        // A new window is built on every show, so it always reflects the session fields as they
        // are now.
        StaffPanelWindows.Window w = new StaffPanelWindows(this, p, s).build(v);
        p.openInventory(w.getInventory());
    }

    void redraw(Player p, Session s) {
        show(p, s, s.view);
    }

    // api

    /** Wywołanie api panelu w tle; błąd trafia na action bar, wynik wraca w wątku głównym. */
    void call(Player p, String path, JsonObject body, Consumer<JsonObject> then) {
        ResultService service = plugin.service();
        if (service == null || !plugin.keyConfigured()) {
            bar(p, m(p).get("panel_unavailable"), NamedTextColor.RED);
            return;
        }
        // Adds the viewer's UUID without dashes and "pl" or "en" to the caller's body object, so
        // the same object sent twice carries these keys again.
        body.addProperty("viewer", p.getUniqueId().toString().replace("-", ""));
        body.addProperty("lang", Messages.polish(p.locale()) ? "pl" : "en");
        UUID id = p.getUniqueId();
        // The request runs off the main thread. Everything touching the player or the session is
        // scheduled back with runTask.
        org.bukkit.Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            JsonObject res;
            String error;
            try {
                res = service.client().staff(path, body);
                // Only "ok": true counts as success. For example {"ok":false,"error":"x"} gives
                // "x", and {"ok":false} gives "?".
                error = res.has("ok") && res.get("ok").getAsBoolean() ? null : str(res, "error");
                if (error == null && (!res.has("ok") || !res.get("ok").getAsBoolean())) error = "?";
            } catch (ApiException | RuntimeException e) {
                res = null;
                error = e.getMessage() == null ? "?" : e.getMessage();
            }
            // Copies into effectively final locals so the inner lambda can capture them.
            JsonObject result = res;
            String err = error;
            org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> {
                // The player is looked up again by UUID. If they left while the request ran, the
                // result is dropped.
                Player online = org.bukkit.Bukkit.getPlayer(id);
                if (online == null) return;
                if (err != null) {
                    // "?" becomes the localized unavailable text. Any other error text from the
                    // API is shown as is, with a low note.
                    bar(online, err.equals("?") ? m(online).get("panel_unavailable") : err, NamedTextColor.RED);
                    online.playSound(online.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.6f, 0.7f);
                } else {
                    then.accept(result);
                }
            });
        });
    }

    /** Akcja przez api; zwrócona komenda jest wykonywana od razu. */
    void act(Player p, String action, JsonObject body, Consumer<JsonObject> then) {
        // Every action carries its name and, when known, the id of this server.
        body.addProperty("action", action);
        if (plugin.service().serverId() != null) {
            body.addProperty("serverId", plugin.service().serverId());
        }
        call(p, "action", body, res -> {
            // A returned command object is applied through the team desk before the caller's
            // callback runs, and only when the team desk exists.
            if (res.has("command") && res.get("command").isJsonObject() && plugin.teamDesk() != null) {
                plugin.teamDesk().apply(res.getAsJsonObject("command"));
            }
            then.accept(res);
        });
    }

    /// Gdy reguły (`rules.reason`) wymagają powodu, akcja czeka na wybór w oknie WHY;
    /// inaczej wykonuje się od razu.
    void actWithReason(Player p, Session s, String action, JsonObject body, String label,
                       View back, Consumer<JsonObject> then) {
        // Without rules.reason the action is sent at once, and nothing is stored for the WHY
        // window.
        if (!bool(s.rules, "reason")) {
            act(p, action, body, then);
            return;
        }
        s.whyAction = action;
        s.whyBody = body;
        s.whyLabel = label;
        s.whyBack = back;
        s.whyDone = then;
        // The preset reason is "none" when rules.optional allows skipping. Otherwise it is "bug",
        // so a reason is always chosen.
        s.why = bool(s.rules, "optional") ? "none" : "bug";
        s.whyText = null;
        show(p, s, View.WHY);
    }

    /**
     * Anvil do wpisania tekstu; wpis trafia do {@code done} po kliknięciu wyjścia.
     * Bez pakietu podpowiedź leży na papierze, z pakietem okno ma własny tytuł.
     */
    void ask(Player p, String hint, java.util.function.Consumer<String> done) {
        GameMessages m = m(p);
        boolean pack = pack(p);
        Component title = pack ? PanelDraw.inputTitle(Messages.polish(p.locale()))
                : Component.text(m.get("panel_input_title"));
        // The built view is kept in typing so the anvil events below can match it by identity.
        AnvilView view = MenuType.ANVIL.builder().title(title).checkReachable(false).build(p);
        ItemStack input = pack
                ? ConsoleUi.blank("", java.util.List.of())
                : plain(Material.PAPER, hint, List.of());
        // The anvil needs an item in its first slot before a rename can produce output. That item
        // carries the hint when no pack is loaded.
        view.getTopInventory().setItem(0, input);
        typing.put(p.getUniqueId(), view);
        typed.put(p.getUniqueId(), done);
        // The view and its callback are registered before opening, so the first prepare event
        // already matches.
        view.open();
        bar(p, hint, NamedTextColor.AQUA);
    }

    /** Wyjście anvila pojawia się dopiero od 2 znaków wpisu; zmiana nazwy nic nie kosztuje. */
    @EventHandler
    public void onPrepareAnvil(PrepareAnvilEvent e) {
        // Acts only on the anvil opened by ask for this player, compared by identity. Other anvils
        // are left alone.
        if (e.getView().getPlayer() instanceof Player p && typing.get(p.getUniqueId()) == e.getView()) {
            e.getView().setRepairCost(0);
            ConsoleUi.zeroCost(plugin, p, e.getView());
            String text = e.getView().getRenameText();
            String v = text == null ? "" : text.strip();
            // Text shorter than 2 characters after stripping gives no output. For example " a "
            // strips to "a", so nothing can be taken.
            if (v.length() < 2) { e.setResult(null); return; }
            GameMessages m = m(p);
            // The output item shows the entered text as its lore line.
            e.setResult(pack(p)
                    ? ConsoleUi.key("check", true, m.get("panel_input_done"), List.of(v))
                    : plain(Material.LIME_DYE, m.get("panel_input_done"), List.of(v)));
            return;
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        AnvilView anvil = typing.get(p.getUniqueId());
        // Every click in the text anvil is cancelled, so no item moves in or out.
        if (anvil != null && e.getView() == anvil) {
            e.setCancelled(true);
            // Raw slot 2 is the anvil's result slot.
            if (e.getRawSlot() != 2) return; /// tylko slot wyjścia zatwierdza wpis
            String text = anvil.getRenameText();
            String v = text == null ? "" : text.strip();
            // The length is checked again here, because the click carries no result of its own.
            if (v.length() < 2) return;
            // The entries are removed before the callback runs. The close event that follows then
            // finds no match and does not redraw the panel over the next window.
            typing.remove(p.getUniqueId());
            java.util.function.Consumer<String> done = typed.remove(p.getUniqueId());
            // Clearing the slots means the input item is not handed to the player when the anvil
            // closes.
            anvil.getTopInventory().clear();
            // The text is delivered on the next tick, outside the click event, and only if the
            // player is still online.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (p.isOnline() && done != null) done.accept(v);
            });
            return;
        }
        // Only windows whose holder is a panel Window are handled. Any other inventory keeps its
        // normal click behaviour.
        if (!(e.getView().getTopInventory().getHolder(false) instanceof StaffPanelWindows.Window w)) return;
        e.setCancelled(true); // gracz nie przenosi przedmiotów okna
        click(p, w, e.getRawSlot());
    }

    /** Akcja klikniętego slotu wykonywana w następnym ticku. */
    void click(Player p, StaffPanelWindows.Window w, int raw) {
        // Raw slots 0 to 53 belong to the panel window. Clicks in the player's own inventory below
        // are ignored.
        if (raw < 0 || raw >= SIZE) return;
        Runnable action = w.actions.get(raw);
        if (action == null) return;
        p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 0.4f, 1.3f);
        // The action runs a tick later, so a new window is not opened from inside the click event.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (p.isOnline()) action.run();
        });
    }

    /** Blokuje przeciąganie przedmiotów w oknach panelu. */
    @EventHandler
    public void onDrag(InventoryDragEvent e) {
        // A drag can touch several slots at once, so it is cancelled as a whole for panel windows.
        if (e.getView().getTopInventory().getHolder(false) instanceof StaffPanelWindows.Window) e.setCancelled(true);
    }

    /// Zamknięcie anvila bez wpisu wraca do bieżącego widoku panelu, o ile nie otwarto innego okna.
    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        if (!(e.getPlayer() instanceof Player p)) return;
        AnvilView anvil = typing.get(p.getUniqueId());
        if (anvil == null || e.getView() != anvil) return;
        anvil.getTopInventory().clear();
        typing.remove(p.getUniqueId());
        // done is null when the text was already taken, so a normal submit never triggers a redraw
        // here.
        java.util.function.Consumer<String> done = typed.remove(p.getUniqueId());
        Session s = sessions.get(p.getUniqueId());
        if (s != null && done != null) {
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Redraws after the close has finished, and only when the top inventory then open
                // has no holder, so a window opened in the meantime is kept.
                if (p.isOnline() && p.getOpenInventory().getTopInventory().getHolder(false) == null) {
                    redraw(p, s);
                }
            });
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Drops all per-player state. A later /panel starts a fresh session.
        sessions.remove(e.getPlayer().getUniqueId());
        typing.remove(e.getPlayer().getUniqueId());
        typed.remove(e.getPlayer().getUniqueId());
    }

    /// Wiadomości w języku gracza.
    static GameMessages m(Player p) { return GameMessages.of(p); }

    boolean pack(Player p) {
        // Counts as having the pack when the plugin has no resource-pack manager.
        return plugin.resourcePacks() == null || plugin.resourcePacks().hasPack(p.getUniqueId());
    }

    static void bar(Player p, String text, TextColor color) {
        p.sendActionBar(Component.text(text, color));
    }

    static void done(Player p, String text) {
        // The success message is a green tick plus white text, with a high note.
        p.sendActionBar(Component.text("✓ ", NamedTextColor.GREEN)
                .append(Component.text(text, NamedTextColor.WHITE)));
        p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.6f, 1.6f);
    }

    static ItemStack plain(Material material, String name, List<String> lore) {
        // Item with a plain name and lore in the console colours, used when no resource pack is
        // present.
        return ConsoleItems.plain(material, name, ConsoleUi.INK, lore, ConsoleUi.MUTED);
    }

    /// Głowa gracza z nazwą w podanym kolorze; model "thead_sel" oznacza zaznaczenie.
    static ItemStack skull(UUID id, String name, String model, TextColor color,
                           List<String> lore, boolean pack) {
        ItemStack it = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) it.getItemMeta();
        // A profile is set only when a UUID is given. A missing name shows as "?" both in the
        // profile and in the item name.
        if (id != null) meta.setPlayerProfile(Heads.profile(id, name == null ? "?" : name));
        return ConsoleItems.dress(it, meta, ConsoleItems.line(name == null ? "?" : name, color),
                ConsoleItems.lore(lore, ConsoleUi.MUTED),
                "thead_sel".equals(model) ? Boolean.TRUE : null, pack, null);
    }

    // ===== JSON (odporne na null i typy) =====

    static JsonObject obj(JsonObject o, String key) {
        // Each JSON helper tolerates a null object, a missing key and a wrong type, and returns an
        // empty value instead.
        return o != null && o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : new JsonObject();
    }

    static JsonArray arr(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
    }

    static int num(JsonObject o, String key) {
        // A missing or non-primitive value gives 0, the same as lng below.
        return o != null && o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsInt() : 0;
    }

    static long lng(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsLong() : 0L;
    }

    static boolean bool(JsonObject o, String key) {
        // False unless the key holds a primitive that reads as true.
        return o != null && o.has(key) && o.get(key).isJsonPrimitive() && o.get(key).getAsBoolean();
    }
}
