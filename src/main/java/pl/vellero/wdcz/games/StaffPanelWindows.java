/*
 * Builds each screen of the staff panel as a chest inventory for one player and wires every
 * clickable slot to a runnable. The constructor captures the player, their session, message bundle
 * and resource-pack state, then build dispatches on the view to one section method. Each section
 * writes items into the items array and the window's action and model maps through put, key, ckey,
 * head and button, and writes row labels, values, legends and the tag into the PanelDraw. Click
 * runnables mostly change fields of the shared session and then call panel.redraw, show or
 * openTab, or send a JSON body through panel.act and react in its callback. The session carries
 * the state between screens: chosen act, reason, pages, selections, and the data each screen
 * reads.
 */
package pl.vellero.wdcz.games;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

import pl.vellero.wdcz.Messages;

/**
 * The screens of the staff panel. {@code build} lays out the 54 slots for a view and returns the
 * inventory; the runnable for each control lands in the window's action map.
 */
final class StaffPanelWindows {

    /** A panel inventory with its view, click actions and slot models. */
    static final class Window implements InventoryHolder {
        /**
         * Taken from s.view when the window is constructed, not from the view passed to build, so
         * the two only agree when callers build the session's current view.
         */
        final StaffPanel.View view;
        /**
         * Keyed by raw slot index, row * 9 + col; put adds an entry only for a non-null action, so
         * a slot with no entry is display-only.
         */
        final Map<Integer, Runnable> actions = new HashMap<>();
        /** Slot → item model name. */
        final Map<Integer, String> models = new HashMap<>();
        /**
         * Assigned only at the end of build, so getInventory returns null until build has run.
         */
        Inventory inventory;
        /**
         * The same component the inventory was created with: the drawn PanelDraw title with the
         * pack, or plain text without it.
         */
        Component title;

        Window(StaffPanel.View view) { this.view = view; }

        @Override public Inventory getInventory() { return inventory; }
    }

    /**
     * Order matters: reasons() pairs each entry by index with one row of its four-entry span
     * table, so the lengths of the two must stay equal.
     */
    private static final List<String> REASONS = List.of("cheat", "behaviour", "name", "other");
    /** Modes the panel deals with. */
    static final List<String> MODES = List.of("duels", "bridge", "bedwars", "skywars", "flagwars");
    /**
     * Mode id to icon name; every caller but test() reads it with getOrDefault and "sword", so an
     * unknown mode shows the duels icon. Without the pack these names are turned into vanilla
     * materials by material().
     */
    private static final Map<String, String> MODE_ICON = Map.of(
            "duels", "sword", "bridge", "bridgeblock", "bedwars", "bed", "skywars", "skyring", "flagwars", "warpflag");
    /**
     * Display names by mode id; modeName falls back to the raw id, while direct get calls yield
     * null for an unknown mode.
     */
    private static final Map<String, String> MODE_NAME = Map.of(
            "duels", "Duels", "bridge", "The Bridge", "bedwars", "Bed Wars", "skywars", "SkyWars", "flagwars", "Flag Wars");
    /**
     * Team colour names by team index, used to build "thead_" model names. Callers wrap with ti %
     * TEAM.size(), so team 13 (index 12) becomes blue again and index 13 becomes red; matchRow
     * uses only blue and red for its two sides.
     */
    private static final List<String> TEAM = List.of("blue", "red", "green", "yellow", "orange", "purple",
            "pink", "light_blue", "white", "light_gray", "black", "brown");

    private final StaffPanel panel;
    private final Player p;
    private final StaffPanel.Session s;
    private final GameMessages m;
    /**
     * True when the player has the panel's resource pack; it decides between pack items and
     * vanilla items in every slot, and between the drawn title and plainTitle.
     */
    private final boolean pack;
    /**
     * Whether the player's locale counts as Polish; it only configures the PanelDraw here.
     */
    private final boolean polish;
    /**
     * Collects the text of the screen (labels, values, legends, button faces, the tag) that
     * becomes the title component when the pack is used.
     */
    private final PanelDraw d;
    private final Window w;
    /**
     * One entry per inventory slot, handed to setContents at the end of build; a null entry leaves
     * that slot empty.
     */
    private final ItemStack[] items = new ItemStack[StaffPanel.SIZE];
    /**
     * Used as the title only without the pack; tabs() replaces it, so it stays "Panel" only for a
     * view that never calls tabs.
     */
    private String plainTitle = "Panel";
    /**
     * Two rows of nine heads, matching the rows 3 and 4 used by the paged list in players().
     */
    private static final int PAGE_SIZE = 18;

    StaffPanelWindows(StaffPanel panel, Player p, StaffPanel.Session s) {
        this.panel = panel;
        this.p = p;
        this.s = s;
        // The message bundle is resolved once from the player, so every t() call on this instance
        // uses the same language.
        this.m = GameMessages.of(p);
        this.pack = panel.pack(p);
        this.polish = Messages.polish(p.locale());
        this.d = new PanelDraw(polish);
        this.w = new Window(s.view);
    }

    /** Lays the whole screen out and returns the window, action map and items ready. */
    Window build(StaffPanel.View v) {
        // Each section method only fills items, the action and model maps and the drawer; a view
        // without a case leaves the screen empty except for the close slot.
        switch (v) {
            case PLAYERS -> players();
            case CARD -> card();
            case HISTORY -> history();
            case PUNISH -> punish();
            case MESSAGE -> message();
            case APPROVE -> approve();
            case REPORTS -> reports();
            case FAIRPLAY -> fairplay();
            case MATCHES -> matches();
            case MATCH -> match();
            case MATCH_ACT -> matchAct();
            case SERVER -> server();
            case POOL -> pool();
            case TESTER -> tester();
            case TEST -> test();
            case ANNOUNCE -> announce();
            case SHIPS -> ships();
            case SHIP_ACT -> shipAct();
            case VOIDS -> voids();
            case WHY -> why();
            case VOID_WHO -> voidWho();
            case VOID_PICK -> voidPick();
            case VOID_DQ -> voidDq();
            case VOID_SEND -> voidSend();
            default -> { }
        }
        // Runs after every section has written to the drawer and before d.build() turns it into
        // the title, so this order must hold.
        d.close();
        // Written after the section, so the close item replaces anything a section put into the
        // StaffPanel.CLOSE slot and its action replaces any action stored there.
        put(StaffPanel.CLOSE, pack ? ConsoleUi.blank(t("panel_close"), List.of())
                : StaffPanel.plain(Material.BARRIER, t("panel_close"), List.of()), () -> p.closeInventory());
        // With the pack the title is the component drawn from all labels and values; without it
        // only the tab name from plainTitle is shown.
        Component title = pack ? d.build() : Component.text(plainTitle);
        w.title = title;
        // The window is the inventory's holder, so code holding the inventory can reach this
        // Window, its view and its action map through getHolder.
        w.inventory = Bukkit.createInventory(w, StaffPanel.SIZE, title);
        w.inventory.setContents(items);
        return w;
    }

    /**
     * Looks the key up in the player's bundle and formats it with the given arguments.
     */
    private String t(String key, Object... args) { return m.get(key, args); }

    private void put(int slot, ItemStack it, Runnable action) {
        items[slot] = it;
        // A null action leaves the map untouched rather than removing an earlier entry for the
        // slot.
        if (action != null) w.actions.put(slot, action);
    }

    /**
     * Columns 0 to 8 and rows 0 to 5 map to slots 0 to 53; for example column 3, row 2 gives 2 * 9
     * + 3 = 21.
     */
    private static int slot(int col, int row) { return row * 9 + col; }

    private static List<String> lore(String... lines) {
        List<String> out = new ArrayList<>();
        // Null and empty lines are dropped, which lets callers pass conditional lines as null;
        // lore("a", null, "", "b") yields ["a", "b"].
        for (String l : lines) if (l != null && !l.isEmpty()) out.add(l);
        return out;
    }

    /** A key slot: the pack's key item, or a plain vanilla item without the pack. */
    private void key(int col, int row, String icon, boolean on, String name, List<String> lore, Runnable action) {
        // The model name gets "_on" appended for the active state, so one icon has two models, for
        // example a tab key that is open and one that is not.
        w.models.put(slot(col, row), "key_" + ConsoleUi.modelId(icon) + (on ? "_on" : ""));
        // Without the pack the state is not visible on the item itself; material(icon) picks the
        // same vanilla material whether or not the key is on.
        put(slot(col, row), pack ? ConsoleUi.key(icon, on, name, lore) : StaffPanel.plain(material(icon), name, lore), action);
    }

    /** A coloured key — the model name carries its colour. */
    private void ckey(int col, int row, String icon, String color, String name, List<String> lore, Runnable action) {
        // The colour becomes part of the model name, for example icon p_lamp with colour green
        // gives "ckey_" + modelId("p_lamp") + "_green".
        w.models.put(slot(col, row), "ckey_" + ConsoleUi.modelId(icon) + "_" + color);
        // With the pack the item uses the same name under the "wdcz" namespace, drawn in
        // ConsoleUi.INK; without it the colour is lost and a vanilla material stands in.
        ItemStack it = pack
                ? ConsoleUi.item(new NamespacedKey("wdcz", "ckey_" + ConsoleUi.modelId(icon) + "_" + color),
                        name, ConsoleUi.INK, lore)
                : StaffPanel.plain(material(icon), name, lore);
        put(slot(col, row), it, action);
    }

    private void head(int col, int row, String uuid, String name, String model, List<String> lore, Runnable action) {
        // The uuid string goes through TeamDesk.uuid; callers pass both the dashless form and
        // whatever the JSON holds.
        UUID id = TeamDesk.uuid(uuid);
        // The model name, such as "thead_red" or "phead", is recorded for the slot in the same way
        // key() and ckey() do.
        w.models.put(slot(col, row), model);
        // Only the selected head gets a highlighted name.
        TextColor color = model.equals("thead_sel") ? ConsoleUi.CYAN : ConsoleUi.INK;
        put(slot(col, row), StaffPanel.skull(id, name, model, color, lore, pack), action);
    }

    private void button(int col, int row, int span, int kind, String text, String name, List<String> lore, Runnable action) {
        // The drawer paints the button face across the span; the slot items below carry the name,
        // lore and action.
        d.button(col, row, span, kind, text);
        // Kind 2 is red, 1 lime and every other kind gray; kind 3 is passed for greyed-out buttons
        // that carry no action.
        Material mat = switch (kind) {
            case 2 -> Material.RED_DYE;
            case 1 -> Material.LIME_DYE;
            default -> Material.GRAY_DYE;
        };
        // Every slot of the span gets the same item and action, so the whole strip is clickable;
        // button(4, 3, 4, ...) fills slots 31 to 34. Callers keep col + span within nine, since
        // slot() would otherwise spill into the next row.
        for (int c = col; c < col + span; c++) {
            put(slot(c, row), pack ? ConsoleUi.blank(name, lore) : StaffPanel.plain(mat, name, lore), action);
        }
    }

    private static Material material(String icon) {
        // Used only when the pack is missing; icons not listed fall to the prefix rules below.
        return switch (icon) {
            case "friend" -> Material.PLAYER_HEAD;
            case "p_book" -> Material.BOOK;
            case "p_written" -> Material.WRITTEN_BOOK;
            case "eye" -> Material.ENDER_EYE;
            case "k_isword" -> Material.IRON_SWORD;
            case "p_comparator" -> Material.COMPARATOR;
            case "k_holo" -> Material.END_CRYSTAL;
            case "sword" -> Material.DIAMOND_SWORD;
            case "bed" -> Material.RED_BED;
            case "skyring" -> Material.FEATHER;
            case "warpflag" -> Material.WHITE_BANNER;
            case "bridgeblock" -> Material.BLUE_WOOL;
            case "p_lamp" -> Material.REDSTONE_LAMP;
            case "k_image" -> Material.PAINTING;
            case "infinity" -> Material.NETHER_STAR;
            case "prev", "next" -> Material.ARROW;
            case "random" -> Material.COMPASS;
            // Time keys such as "u_10_min" or "u_7_d" become clocks, map icons with the "em_"
            // prefix become amethyst shards, and number keys such as "#4" as well as anything else
            // fall back to paper.
            default -> icon.startsWith("u_") ? Material.CLOCK
                    : icon.startsWith("em_") ? Material.AMETHYST_SHARD
                    : icon.startsWith("#") ? Material.PAPER
                    : Material.PAPER;
        };
    }

    // ---- sections -------------------------------------------------------------------------------

    private void tabs(StaffPanel.Tab active, String subLabel, String subValue) {
        // At most the first eight tabs are drawn, in row 0, columns 0 to 7.
        List<StaffPanel.Tab> list = StaffPanel.tabs(s);
        for (int i = 0; i < list.size() && i < 8; i++) {
            StaffPanel.Tab tab = list.get(i);
            // A tab counts as open only when it is active and no sub-screen label is given; on a
            // sub-screen the active tab stays clickable and leads back to the tab's main screen.
            boolean open = tab == active && subLabel == null;
            key(i, 0, tab.icon, tab == active, t("panel_tab_" + tab.id),
                    lore(tabInfo(tab), open ? t("panel_open_now") : t("panel_click_open")),
                    open ? null : () -> panel.openTab(p, s, tab));
        }
        // Row 0 shows the sub-screen's label and value when there is one, otherwise the generic
        // tab label with the tab name.
        if (subLabel != null) {
            d.label(0, subLabel);
            d.value(0, subValue, PanelDraw.WHITE);
        } else {
            d.label(0, t("panel_l_tab"));
            d.value(0, t("panel_tab_" + active.id), PanelDraw.WHITE);
        }
        // The tag comes from tagOf() on sub-screens; on a main screen it is just the tab name.
        d.tag(subLabel != null ? tagOf() : t("panel_tab_" + active.id));
        // The plain title always names the tab, even on sub-screens.
        plainTitle = t("panel_title_plain", t("panel_tab_" + active.id));
    }

    private String tagOf() {
        // Chooses by s.view, not by the view passed to build. PUNISH, MATCH_ACT and SHIP_ACT need
        // s.act set, which startAct, the match buttons and shipAct do before showing those views;
        // BAN_PERM, for example, gives "panel_act_ban_perm".
        return switch (s.view) {
            case CARD -> t("panel_tag_card");
            case HISTORY -> t("panel_tag_history");
            case PUNISH -> t("panel_act_" + s.act.name().toLowerCase(Locale.ROOT));
            case MESSAGE -> t("panel_tag_message");
            case APPROVE -> t("panel_tag_approve");
            case MATCH -> t("panel_tag_match");
            case MATCH_ACT -> t("panel_act_" + s.act.name().toLowerCase(Locale.ROOT));
            case POOL -> t("panel_tag_pool");
            case TESTER -> t("panel_tag_tester");
            case TEST -> t("panel_tag_test");
            case ANNOUNCE -> t("panel_tag_announce");
            case SHIP_ACT -> t("panel_act_" + s.act.name().toLowerCase(Locale.ROOT));
            case VOIDS, VOID_WHO, VOID_PICK, VOID_DQ -> t("panel_tag_voids");
            case WHY -> t("panel_tag_why");
            // For VOID_SEND the tag depends on whether startVoid set the disqualification flag.
            case VOID_SEND -> t(s.voidDq ? "panel_tag_dq" : "panel_act_void");
            default -> "";
        };
    }

    private String tabInfo(StaffPanel.Tab tab) {
        // Numbers come from the session's counts object through StaffPanel.num.
        JsonObject c = s.counts;
        // A switch expression over the enum with no default, so a new Tab constant needs a case
        // here before the code compiles.
        return switch (tab) {
            case PLAYERS -> t("panel_info_players", StaffPanel.num(c, "players"), StaffPanel.num(c, "servers"));
            case REPORTS -> t("panel_info_reports", StaffPanel.num(c, "reports"));
            case FAIRPLAY -> t("panel_info_alerts", StaffPanel.num(c, "alerts"));
            case MATCHES -> t("panel_info_matches", StaffPanel.num(c, "matches"), StaffPanel.num(c, "matchServers"));
            // The SERVER tab describes either server management or just the tools, matching the
            // two layouts of server().
            case SERVER -> t(StaffPanel.can(s, "servers") ? "panel_info_server" : "panel_info_tools");
            case SHIPS -> t("panel_info_ships", StaffPanel.num(c, "images"));
        };
    }

    private void back(String what, Runnable action) {
        // Three gray slots at row 5, columns 0 to 2; these overlap the pager keys at columns 0 and
        // 1, so each screen draws either back or pager at that spot, not both.
        button(0, 5, 3, 0, t("panel_btn_back"), t("panel_back"), lore(what), action);
    }

    private static String mark(JsonObject pl) {
        // Checked in priority order: an alert object wins over a report, and a report wins over a
        // staff role, so a reported player with an alert is marked red.
        if (pl.has("alert") && pl.get("alert").isJsonObject()) return "red";
        if (StaffPanel.str(pl, "report") != null) return "yellow";
        if (StaffPanel.str(pl, "staff") != null) return "purple";
        // Null means an unmarked player, which gets the plain "phead" model in players().
        return null;
    }

    private List<String> playerLore(JsonObject pl) {
        List<String> out = new ArrayList<>();
        String where = StaffPanel.str(pl, "where");
        // The first line is always the server and location, with the station text when "where" is
        // missing.
        out.add(StaffPanel.str(pl, "server") + " · " + (where == null ? t("panel_station") : where));
        if (StaffPanel.str(pl, "staff") != null) {
            // Role, alert and report lines are added only when the entry has them; the click hint
            // always comes last.
            out.add(t("panel_team_role", StaffPanel.roleName(m, StaffPanel.str(pl, "staff"))));
        }
        JsonObject alert = StaffPanel.obj(pl, "alert");
        if (StaffPanel.str(alert, "check") != null) {
            out.add(t("panel_alert_line", StaffPanel.str(alert, "check"), StaffPanel.num(alert, "count")));
        }
        if (StaffPanel.str(pl, "report") != null) {
            out.add(t("panel_report_line", t("panel_reason_" + StaffPanel.str(pl, "report"))));
        }
        out.add(t("panel_click_card"));
        return out;
    }

    // ---- players + card -------------------------------------------------------------------------

    private void players() {
        // A main screen, so tabs gets no sub-screen label and the PLAYERS tab is drawn as open.
        tabs(StaffPanel.Tab.PLAYERS, null, null);
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement e : s.players) {
            JsonObject pl = e.getAsJsonObject();
            // With a filter set, players on other servers are skipped; the counts below then refer
            // to the filtered list only.
            if (s.filter != null && !s.filter.equals(StaffPanel.str(pl, "server"))) continue;
            all.add(pl);
        }
        // Row 2: server filter and search.
        String filterName = s.filter == null ? t("panel_all_servers") : s.filter;
        // The button cycles the filter through s.servers and then back to all servers.
        button(0, 1, 6, 0, s.filter == null ? t("panel_btn_server_all") : filterName, t("panel_filter"),
                lore(s.filter == null ? t("panel_filter_all") : s.filter,
                        String.join(" · ", s.servers), t("panel_click_next_server")),
                () -> {
                    // Trace with servers [a, b]: no filter gives i = -1 and picks a; a gives i = 0
                    // and picks b; b gives i = 1, and 2 < 2 fails, so the filter clears. A filter
                    // no longer in the list gives -1 and restarts at a.
                    int i = s.filter == null ? -1 : s.servers.indexOf(s.filter);
                    s.filter = i + 1 < s.servers.size() ? s.servers.get(i + 1) : null;
                    // The page is reset because the filtered list can be much shorter than the old
                    // one.
                    s.page = 0;
                    panel.redraw(p, s);
                });
        button(6, 1, 3, 0, t("panel_btn_search"), t("panel_search"),
                lore(t("panel_search_d"), t("panel_search_cmd")),
                () -> panel.ask(p, t("panel_search_hint"), nick -> {
                    // The typed name must be 1 to 16 word characters (letters, digits or
                    // underscore); anything else just redraws this screen.
                    if (nick.matches("\\w{1,16}")) panel.openCard(p, s, null, nick); else panel.redraw(p, s);
                }));
        d.label(1, t("panel_l_filter"));
        d.value(1, t("panel_n_players", all.size()), PanelDraw.WHITE);

        // Row 3: players with an alert or a report, alerts first.
        List<JsonObject> check = new ArrayList<>();
        List<JsonObject> rest = new ArrayList<>();
        for (JsonObject pl : all) {
            String mk = mark(pl);
            // Red and yellow players go to the check row; staff (purple) and unmarked players go
            // to the paged list.
            if ("red".equals(mk) || "yellow".equals(mk)) check.add(pl); else rest.add(pl);
        }
        // Alerts first, then reports, then by name ignoring case: Boolean.compare puts false (is
        // red) before true. mark() is recomputed for each comparison, and every entry needs a
        // non-null name.
        check.sort((a, b) -> Boolean.compare(!"red".equals(mark(a)), !"red".equals(mark(b))) != 0
                ? Boolean.compare(!"red".equals(mark(a)), !"red".equals(mark(b)))
                : StaffPanel.str(a, "name").compareToIgnoreCase(StaffPanel.str(b, "name")));
        // In the rest, staff players come before unmarked ones, since mark == null is false for
        // them, then names decide.
        rest.sort((a, b) -> Boolean.compare(mark(a) == null, mark(b) == null) != 0
                ? Boolean.compare(mark(a) == null, mark(b) == null)
                : StaffPanel.str(a, "name").compareToIgnoreCase(StaffPanel.str(b, "name")));
        // Only the first nine check players fit row 2; the count beside them still shows the full
        // number.
        for (int i = 0; i < check.size() && i < 9; i++) {
            JsonObject pl = check.get(i);
            head(i, 2, StaffPanel.str(pl, "uuid"), StaffPanel.str(pl, "name"),
                    "thead_" + mark(pl), playerLore(pl), () -> panel.openCard(p, s, StaffPanel.str(pl, "uuid"), null));
        }
        d.label(2, t("panel_l_check"));
        d.value(2, String.valueOf(check.size()), PanelDraw.AMBER);

        // Rows 4-5: everyone else, paged.
        int pages = Math.max(1, (rest.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Pulls the page back when the list has shrunk, for example page index 5 with 3 pages
        // becomes 2.
        s.page = Math.min(s.page, pages - 1);
        // Index i runs 0 to 17 and is placed at column i % 9 in row 3 + i / 9, so i = 10 lands at
        // column 1, row 4.
        for (int i = 0; i < PAGE_SIZE && s.page * PAGE_SIZE + i < rest.size(); i++) {
            JsonObject pl = rest.get(s.page * PAGE_SIZE + i);
            String mk = mark(pl);
            head(i % 9, 3 + i / 9, StaffPanel.str(pl, "uuid"), StaffPanel.str(pl, "name"),
                    mk == null ? "phead" : "thead_" + mk, playerLore(pl),
                    () -> panel.openCard(p, s, StaffPanel.str(pl, "uuid"), null));
        }
        d.label(3, t("panel_l_all"));
        d.value(3, String.valueOf(rest.size()), PanelDraw.WHITE);

        // Legend + pager.
        List<PanelDraw.Seg> legend = new ArrayList<>();
        // The alert legend appears only with the fairplay right, since red alerts are about
        // anti-cheat data.
        if (StaffPanel.can(s, "fairplay")) {
            legend.add(new PanelDraw.Seg("■", PanelDraw.SQ_RED));
            legend.add(new PanelDraw.Seg(t("panel_lg_alert"), PanelDraw.RED));
        }
        legend.add(new PanelDraw.Seg("■", PanelDraw.SQ_AMBER));
        legend.add(new PanelDraw.Seg(t("panel_lg_report"), PanelDraw.AMBER));
        d.legend(4, legend, false);
        d.legend(4, List.of(new PanelDraw.Seg("■", PanelDraw.SQ_VIOLET), new PanelDraw.Seg(t("panel_lg_team"), PanelDraw.VIOLET)), true);
        // The pager writes the new page into s.page, which is clamped again on the next draw.
        pager(pages, s.page, n -> s.page = n);
    }

    /** The page buttons under the lists — prev, next, the number. */
    private void pager(int pages, int page, IntConsumer go) {
        // The previous key has no action on the first page; its lore shows 1-based numbers.
        key(0, 5, "prev", false, t("panel_prev"),
                lore(page == 0 ? t("panel_first_page") : t("panel_page", page, pages)),
                page == 0 ? null : () -> { go.accept(page - 1); panel.redraw(p, s); });
        // The next key shows as on only while a later page exists; on page index 0 of 3 its lore
        // names page 2 of 3 (page + 2 because both offsets are 1-based).
        key(1, 5, "next", page + 1 < pages, t("panel_next"),
                lore(page + 1 < pages ? t("panel_page", page + 2, pages) : t("panel_last_page")),
                page + 1 < pages ? () -> { go.accept(page + 1); panel.redraw(p, s); } : null);
        d.label(5, t("panel_l_page"));
        // Shown 1-based, for example "2/3" on page index 1.
        d.value(5, (page + 1) + "/" + pages, PanelDraw.WHITE);
    }

    private String cardName() { return StaffPanel.str(s.card, "name"); }

    private void card() {
        // The card is drawn in rows that r counts down from row 1, so a section skipped for
        // missing rights shifts the later sections up.
        JsonObject c = s.card;
        String name = cardName();
        tabs(StaffPanel.Tab.PLAYERS, t(StaffPanel.bool(c, "plus") ? "panel_l_card_plus" : "panel_l_card"), name);
        int r = 1;

        // Row 2 — watching, messaging and the current match.
        int c0 = 0;
        String server = StaffPanel.str(c, "server");
        JsonObject game = StaffPanel.obj(c, "game");
        // Watching needs the right and a server, so offline players get no watch button.
        if (StaffPanel.can(s, "watch") && server != null) {
            button(c0, r, 4, 0, t("panel_btn_watch"), t("panel_watch"),
                    lore(t("panel_watch_d1"), t("panel_watch_d2", server), t("panel_watch_d3")),
                    () -> watch(StaffPanel.str(c, "uuid"), null, null));
            c0 += 4;
        }
        // Messaging needs an account id, since the message is sent to the account's inbox through
        // the message action.
        if (StaffPanel.can(s, "message") && StaffPanel.str(c, "userId") != null) {
            button(c0, r, 4, 0, t("panel_btn_message"), t("panel_message"),
                    lore(t("panel_message_d"), t("panel_click_text")),
                    () -> { s.msgTemplate = "custom"; s.msgText = null; panel.show(p, s, StaffPanel.View.MESSAGE); });
        }
        // The current match key sits at column 8 and only links to the matches tab when that tab
        // is available to this staff member.
        if (StaffPanel.str(game, "id") != null) {
            String icon = MODE_ICON.getOrDefault(StaffPanel.str(game, "mode"), "sword");
            key(8, r, icon, false, t("panel_match_now", StaffPanel.str(game, "label")),
                    lore(StaffPanel.str(game, "map") + " · " + StaffPanel.str(game, "server"),
                            StaffPanel.tabs(s).contains(StaffPanel.Tab.MATCHES) ? t("panel_click_matches") : null),
                    StaffPanel.tabs(s).contains(StaffPanel.Tab.MATCHES) ? () -> panel.openTab(p, s, StaffPanel.Tab.MATCHES) : null);
        }
        d.label(r, server == null ? t("panel_l_preview_off") : t("panel_l_preview", server));
        d.value(r, StaffPanel.str(game, "label") != null ? StaffPanel.str(game, "label")
                        : server == null ? t("panel_offline") : t("panel_station"), PanelDraw.WHITE);
        r++;

        // Row 3 — warnings, mutes and the anti-cheat case.
        JsonObject alert = StaffPanel.obj(c, "alert");
        JsonObject reports = StaffPanel.obj(c, "reports");
        JsonObject req = StaffPanel.obj(c, "banRequest");
        // Warn, mute, kick and ban all need the punish right and an account; without them row 2
        // shows no actions.
        boolean punish = StaffPanel.can(s, "punish") && StaffPanel.str(c, "userId") != null;
        if (punish) {
            button(0, r, 4, 0, t("panel_btn_warn"), t("panel_warn"),
                    lore(t("panel_warn_d"), t("panel_click_reason")), () -> startAct(StaffPanel.Act.WARN));
            // A positive muteUntil means an active mute; its end time is shown on the mute button
            // and as the row value.
            long muted = StaffPanel.lng(c, "muteUntil");
            button(4, r, 4, 0, t("panel_btn_mute"), t("panel_mute"),
                    lore(t("panel_mute_d"), muted > 0 ? t("panel_muted_until", TeamDesk.time(muted)) : null,
                            t("panel_click_time")), () -> startAct(StaffPanel.Act.MUTE));
            // The case key at column 8 shows only when the alert carries a case id; clicking opens
            // the fair-play tab.
            if (StaffPanel.str(alert, "caseId") != null) {
                key(8, r, "eye", false, t("panel_alert_case"),
                        lore(t("panel_alert_line", StaffPanel.str(alert, "check"), StaffPanel.num(alert, "count")),
                                t("panel_alert_rec"), t("panel_click_fairplay")),
                        () -> panel.openTab(p, s, StaffPanel.Tab.FAIRPLAY));
            }
            d.label(r, StaffPanel.str(alert, "caseId") != null ? t("panel_l_punish_fp") : t("panel_l_punish"));
            if (StaffPanel.str(alert, "caseId") != null) {
                d.value(r, t("panel_one_case"), PanelDraw.RED);
            } else if (muted > 0) {
                d.value(r, t("panel_muted_v", TeamDesk.time(muted)), PanelDraw.AMBER);
            }

            // Row 4 — kick and ban.
            r++;
            // An offline player gets a gray kick button of kind 3 with no action and the offline
            // text.
            button(0, r, 4, server == null ? 3 : 0, t("panel_btn_kick"), t("panel_kick"),
                    lore(t("panel_kick_d"), server == null ? t("panel_offline") : t("panel_click_reason")),
                    server == null ? null : () -> startAct(StaffPanel.Act.KICK));
            // The approve button replaces the ban button when a ban request exists, the viewer may
            // approve and the request is not the viewer's own.
            boolean approve = StaffPanel.str(req, "id") != null && StaffPanel.can(s, "banApprove") && !StaffPanel.bool(req, "mine");
            JsonObject ban = StaffPanel.obj(c, "ban");
            if (approve) {
                button(4, r, 4, 2, t("panel_btn_approve"), t("panel_approve"),
                        lore(t("panel_approve_d", StaffPanel.str(req, "byName")), StaffPanel.str(req, "reason"), t("panel_click_open")),
                        () -> panel.show(p, s, StaffPanel.View.APPROVE));
            } else {
                // The ban lore lists the allowed durations and, when present, the pending request
                // and the current ban.
                button(4, r, 4, 2, t("panel_btn_ban"), t("panel_ban"),
                        lore(banTimes(), StaffPanel.can(s, "banRequest") ? t("panel_ban_perm_d") : null,
                                StaffPanel.str(req, "id") != null ? t("panel_ban_pending", StaffPanel.str(req, "byName")) : null,
                                StaffPanel.str(ban, "reason") != null ? t("panel_banned_now") : null, t("panel_click_time")),
                        () -> startAct(StaffPanel.Act.BAN));
            }
        }
        // Without the punish right r is still 2 here, so the reports key and its label move up
        // into the row where warn and mute would be.
        if (StaffPanel.tabs(s).contains(StaffPanel.Tab.REPORTS)) {
            List<String> rl = new ArrayList<>();
            rl.add(t("panel_reports_n", StaffPanel.num(reports, "total")));
            for (JsonElement e : StaffPanel.arr(reports, "latest")) {
                JsonObject rep = e.getAsJsonObject();
                rl.add(t("panel_reason_" + StaffPanel.str(rep, "reason")) + " · " + StaffPanel.str(rep, "reporter")
                        + " · " + TeamDesk.date(StaffPanel.lng(rep, "at")));
            }
            rl.add(t("panel_click_reports"));
            key(8, r, "p_book", false, t("panel_reports"), rl, () -> panel.openTab(p, s, StaffPanel.Tab.REPORTS));
            d.label(r, punish ? t("panel_l_punish_rep") : t("panel_l_reports"));
            d.value(r, t("panel_reports_v", StaffPanel.num(reports, "total"), StaffPanel.num(reports, "open")), PanelDraw.AMBER);
        } else if (punish) {
            d.label(r, t("panel_l_punish"));
        }
        // When a request waits and this viewer cannot approve it, a pending label is written for
        // the same row after the reports label.
        if (StaffPanel.str(req, "id") != null && (!StaffPanel.can(s, "banApprove") || StaffPanel.bool(req, "mine"))) {
            d.label(r, t("panel_l_ban_pending"));
            d.value(r, t("panel_v_waiting"), PanelDraw.AMBER);
        }

        // Account: history and match voids.
        r++;
        JsonObject recent = StaffPanel.obj(c, "recent");
        if (StaffPanel.str(c, "userId") != null) {
            button(0, r, 4, 0, t("panel_btn_history"), t("panel_history"),
                    lore(t("panel_history_d"), t("panel_click_open")),
                    () -> panel.call(p, "history", uuidBody(), res -> {
                        s.history = res;
                        panel.show(p, s, StaffPanel.View.HISTORY);
                    }));
            d.label(r, t("panel_l_history"));
            d.value(r, t("panel_wins_of", StaffPanel.num(recent, "wins"), StaffPanel.num(recent, "played")), PanelDraw.WHITE);
            if (StaffPanel.can(s, "void")) {
                // The void picker opens for this card's player with CARD as the way back, which
                // voidPick uses for its back button.
                button(4, r, 4, 2, t("panel_btn_void"), t("panel_void_pick"),
                        lore(t("panel_void_pick_d"), t("panel_click_open")),
                        () -> panel.openVoidPicks(p, s, StaffPanel.str(c, "uuid"), null, StaffPanel.View.CARD));
            }
        } else {
            d.label(r, t("panel_l_no_account"));
        }
        back(t("panel_to_players"), () -> panel.openTab(p, s, StaffPanel.Tab.PLAYERS));
        String rank = StaffPanel.str(c, "rank");
        d.label(5, t("panel_l_rank"));
        // Without a rank the row says so; otherwise the rank and the player's "ly" number are
        // shown.
        d.value(5, rank == null ? t("panel_no_rank") : rank + " · " + StaffPanel.num(c, "ly"), PanelDraw.WHITE);
    }

    private String days(Object n) {
        // Works on the string form, so both the int 1 and the time string "1" give the singular
        // key; anything else, such as 7 or "30", uses the plural key with the value.
        return "1".equals(String.valueOf(n)) ? t("panel_day1") : t("panel_days", n);
    }

    private String banTimes() {
        List<String> parts = new ArrayList<>();
        // Each duration allowed by the rights becomes one part; with banRequest a permanent part
        // is added, so banDays [1, 7] with that right gives three parts.
        for (JsonElement e : StaffPanel.arr(s.rights, "banDays")) parts.add(days(e.getAsInt()));
        if (StaffPanel.can(s, "banRequest")) parts.add(t("panel_perm"));
        return String.join(" · ", parts);
    }

    private JsonObject uuidBody() {
        JsonObject b = new JsonObject();
        // The card's uuid is the only field of the history request.
        b.addProperty("uuid", StaffPanel.str(s.card, "uuid"));
        return b;
    }

    private void startAct(StaffPanel.Act act) {
        // Each act starts with no typed reason text, so text from an earlier act is not sent
        // again.
        s.act = act;
        s.reasonText = null;
        JsonObject alert = StaffPanel.obj(s.card, "alert");
        JsonArray latest = StaffPanel.arr(StaffPanel.obj(s.card, "reports"), "latest");
        // Ban defaults: the cheat reason and the case attached when there is an anti-cheat case,
        // the latest report attached when there is one.
        boolean ban = act == StaffPanel.Act.BAN;
        // A ban on a player with an anti-cheat case defaults to the cheat reason with the case
        // attached; every other act defaults to behaviour with no evidence.
        s.reason = ban && StaffPanel.str(alert, "caseId") != null ? "cheat" : "behaviour";
        s.evCase = ban && StaffPanel.str(alert, "caseId") != null;
        // A ban also attaches the latest report when there is any, for example a case and one
        // report set both evidence flags to true.
        s.evReport = ban && !latest.isEmpty();
        JsonArray days = StaffPanel.arr(s.rights, "banDays");
        // Mute starts at 60 minutes. A ban picks 7 days when the rights allow it, since
        // JsonArray.contains compares by equals and an integral JsonPrimitive 7 equals an element
        // holding 7; otherwise it takes the first allowed duration. Warn and kick have no time.
        s.time = switch (act) {
            case MUTE -> "60";
            case BAN -> days.isEmpty() ? "perm"
                    : days.contains(new JsonPrimitive(7)) ? "7" : days.get(0).getAsString();
            default -> null;
        };
        // With no allowed durations the ban becomes a permanent ban request, which punish() and
        // confirmAct treat as BAN_PERM.
        if (act == StaffPanel.Act.BAN && "perm".equals(s.time)) s.act = StaffPanel.Act.BAN_PERM;
        panel.show(p, s, StaffPanel.View.PUNISH);
    }

    private void watch(String uuid, String server, String game) {
        JsonObject b = new JsonObject();
        // Only the given fields are sent, so the service decides by uuid, by server or by game.
        if (uuid != null) b.addProperty("uuid", uuid);
        if (server != null) b.addProperty("server", server);
        if (game != null) b.addProperty("game", game);
        panel.act(p, "watch", b, res -> {
            // The response names the server to go to and the target to spectate.
            String target = StaffPanel.str(res, "server");
            String here = panel.plugin().service().serverId();
            StaffWatch watch = panel.plugin().staffWatch();
            // The check on the watcher comes before any use of it; without it the callback does
            // nothing.
            if (watch == null) return; // spectating is not available
            // A target on another server moves the player there; otherwise the inventory closes
            // and spectating starts on this server.
            if (target != null && !target.equals(here)) {
                watch.connect(p, target);
            } else {
                p.closeInventory();
                watch.watchHere(p, TeamDesk.uuid(StaffPanel.str(res, "target")), StaffPanel.str(res, "game"));
            }
        });
    }

    private void history() {
        JsonObject h = s.history;
        tabs(StaffPanel.Tab.PLAYERS, t("panel_l_card_history"), cardName());

        // Rows 2-4 — sanctions and reports, newest first, three rows.
        List<JsonObject> rows = new ArrayList<>();
        // Sanctions and reports are merged into one list sorted by time.
        for (JsonElement e : StaffPanel.arr(h, "sanctions")) rows.add(e.getAsJsonObject());
        for (JsonElement e : StaffPanel.arr(h, "reports")) {
            // Reports are deep-copied before "kind" is added, so the stored history in the session
            // stays unchanged between redraws.
            JsonObject r = e.getAsJsonObject().deepCopy();
            r.addProperty("kind", "report");
            rows.add(r);
        }
        // Newest first by "at"; entries without a time sort as the lowest value and end up last.
        rows.sort((a, b) -> Long.compare(StaffPanel.lng(b, "at"), StaffPanel.lng(a, "at")));
        // Only the three newest entries are shown, in rows 1 to 3.
        for (int i = 0; i < rows.size() && i < 3; i++) {
            JsonObject r = rows.get(i);
            int row = 1 + i;
            String kind = StaffPanel.str(r, "kind");
            boolean report = "report".equals(kind);
            // The first five characters of the formatted date serve as the short date in the
            // label.
            String when = TeamDesk.date(StaffPanel.lng(r, "at")).substring(0, 5);
            String who = report ? StaffPanel.str(r, "reporter") : StaffPanel.str(r, "by");
            // Reports, mutes and bans have their own labels; any other sanction kind is shown as a
            // warning. Sanctions need a non-null kind here.
            String label = report ? t("panel_h_report", when)
                    : kind.equals("mute") ? t("panel_h_mute", when)
                    : kind.equals("ban") ? t("panel_h_ban", when) : t("panel_h_warn", when);
            String value = report ? t("panel_reason_" + StaffPanel.str(r, "reason")) : StaffPanel.str(r, "reason");
            String reporter = StaffPanel.str(r, "reporterUuid");
            // A report with a known reporter shows the reporter's head; other entries show a key
            // whose icon follows the kind.
            if (report && reporter != null) {
                head(0, row, reporter, who, "phead", lore(label, t("panel_reported_by", who)), null);
            } else {
                key(0, row, report ? "p_book" : kind.equals("ban") ? "none" : kind.equals("mute") ? "bell" : "flag", false, label,
                        lore(value, who == null ? null : t("panel_issued_by", who),
                                StaffPanel.bool(r, "revoked") ? t("panel_revoked") : null), null);
            }
            d.label(row, label);
            // Revoked entries are drawn muted instead of white.
            d.value(row, value, StaffPanel.bool(r, "revoked") ? PanelDraw.MUTED : PanelDraw.WHITE);
        }
        if (rows.isEmpty()) {
            d.label(1, t("panel_l_history_none"));
        }

        // Row 5 — last 7 matches.
        JsonArray matches = StaffPanel.arr(h, "matches");
        int wins = 0;
        // Only the first seven entries of the array are shown, in row 4, columns 0 to 6, and only
        // they are counted as wins.
        for (int i = 0; i < matches.size() && i < 7; i++) {
            JsonObject mt = matches.get(i).getAsJsonObject();
            double result = mt.get("result").getAsDouble();
            // A result of 1 or more is a win, 0 or less a loss, and anything between, such as 0.5,
            // a draw; each entry needs a result field.
            if (result >= 1) wins++;
            String icon = MODE_ICON.getOrDefault(StaffPanel.str(mt, "mode"), "sword");
            // A missing or null delta shows no points. A negative delta is printed with a minus
            // sign and its absolute value, so -12 gives "−12 LY".
            Integer delta = mt.has("delta") && !mt.get("delta").isJsonNull() ? mt.get("delta").getAsInt() : null;
            String res = t(result >= 1 ? "panel_won" : result <= 0 ? "panel_lost" : "panel_draw")
                    + (delta == null ? "" : " · " + (delta >= 0 ? "+" : "−") + Math.abs(delta) + " LY");
            ckey(i, 4, icon, result >= 1 ? "green" : result <= 0 ? "red" : "gray",
                    res, lore(MODE_NAME.getOrDefault(StaffPanel.str(mt, "mode"), "?")
                                    + (StaffPanel.str(mt, "arena") == null ? "" : " · " + arena(StaffPanel.str(mt, "mode"), StaffPanel.str(mt, "arena"))),
                            TeamDesk.date(StaffPanel.lng(mt, "at"))),
                    null);
        }
        d.label(4, t("panel_l_last_matches"));
        // The total is capped at seven, so 10 matches with 4 wins among the first seven read as 4
        // of 7.
        d.value(4, t("panel_wins_of", wins, Math.min(7, matches.size())), PanelDraw.WHITE);

        back(t("panel_to_card"), () -> panel.show(p, s, StaffPanel.View.CARD));
        d.label(5, t("panel_l_since"));
        long since = StaffPanel.lng(h, "since");
        // A missing or zero time shows "?", otherwise the first ten characters of the date.
        d.value(5, since > 0 ? TeamDesk.date(since).substring(0, 10) : "?", PanelDraw.WHITE);
    }

    private String arena(String mode, String arena) {
        // Falls back to the raw arena id when no display name is known.
        String name = ProfileDraw.arenaName(m, mode, arena);
        return name == null ? arena : name;
    }

    // ---- punish ---------------------------------------------------------------------------------

    private String actKey() { return s.act.name().toLowerCase(Locale.ROOT); }

    private void punish() {
        // The card name is shown as the sub-screen value, so a card must be loaded before this
        // view opens.
        tabs(StaffPanel.Tab.PLAYERS, t("panel_l_players_act", t("panel_act_" + actKey())), cardName());
        // Row 2 — time (mute, ban).
        int r = 1;
        if (s.act == StaffPanel.Act.MUTE) {
            // Each option is {minutes, icon, label key}; the keys sit at columns 0 to 2.
            String[][] opts = {{"10", "u_10_min", "panel_t_10min"}, {"60", "u_1_h", "panel_t_1h"}, {"1440", "u_24_h", "panel_t_24h"}};
            for (int i = 0; i < opts.length; i++) {
                String[] o = opts[i];
                boolean on = o[0].equals(s.time);
                key(i, r, o[1], on, t("panel_mute_for", t(o[2])),
                        lore(on ? t("panel_chosen") : t("panel_click_choose")),
                        () -> { s.time = o[0]; panel.redraw(p, s); });
            }
            d.label(r, t("panel_l_time"));
            // Any time other than 10 or 1440 minutes is labelled as one hour, matching the 60
            // default from startAct.
            d.value(r, t(switch (s.time) { case "10" -> "panel_t_10min"; case "1440" -> "panel_t_24h"; default -> "panel_t_1h"; }), PanelDraw.WHITE);
            r++;
        } else if (s.act == StaffPanel.Act.BAN || s.act == StaffPanel.Act.BAN_PERM) {
            int col = 0;
            // One key per allowed duration, left to right, each with a "u_<days>_d" icon.
            for (JsonElement e : StaffPanel.arr(s.rights, "banDays")) {
                int days = e.getAsInt();
                String icon = "u_" + days + "_d";
                // A duration key is on only for a timed ban with the same days; clicking one
                // switches a permanent request back to a timed ban.
                boolean on = s.act == StaffPanel.Act.BAN && String.valueOf(days).equals(s.time);
                key(col++, r, icon, on, t("panel_ban_for", days(days)),
                        lore(on ? t("panel_chosen") : t("panel_click_choose")),
                        () -> { s.act = StaffPanel.Act.BAN; s.time = String.valueOf(days); panel.redraw(p, s); });
            }
            // The permanent key follows the last duration key and needs the banRequest right.
            if (StaffPanel.can(s, "banRequest")) {
                boolean on = s.act == StaffPanel.Act.BAN_PERM;
                key(col, r, "infinity", on, t("panel_ban_perm"), lore(t("panel_ban_perm_d"), on ? t("panel_chosen") : t("panel_click_choose")),
                        () -> { s.act = StaffPanel.Act.BAN_PERM; s.time = "perm"; panel.redraw(p, s); });
            }
            d.label(r, t("panel_l_time"));
            d.value(r, s.act == StaffPanel.Act.BAN_PERM ? t("panel_perm") : days(s.time),
                    s.act == StaffPanel.Act.BAN_PERM ? PanelDraw.RED : PanelDraw.WHITE);
            r++;
        }
        // Reason: two rows.
        reasons(r, false);
        // The reason picker takes two rows, so evidence goes right after it.
        r += 2;
        // Evidence.
        evidence(r);
        // Row 6 — back and the main button.
        back(t("panel_to_card_no_act"), () -> panel.show(p, s, StaffPanel.View.CARD));
        String verb = t("panel_btn_do_" + actKey());
        // The main button spans columns 3 to 7 in red; its name, lore and footer keys all follow
        // the act.
        button(3, 5, 5, 2, verb, t("panel_do_" + actKey(), cardName()),
                lore(t("panel_do_" + actKey() + "_d"), t("panel_logged")), this::confirmAct);
        d.label(5, t("panel_foot_" + actKey()));
        d.value(5, t("panel_foot_" + actKey() + "_v"), s.act == StaffPanel.Act.BAN_PERM ? PanelDraw.AMBER : PanelDraw.WHITE);
    }

    /** The reason picker; {@code other} asks for the words on a sign. */
    private void reasons(int r, boolean ship) {
        // Each entry is {column, row offset, width}: cheat at 0 to 3 and behaviour at 4 to 7 on
        // the first row, name at 0 to 4 and other at 5 to 6 on the second.
        int[][] span = {{0, 0, 4}, {4, 0, 4}, {0, 1, 5}, {5, 1, 2}};
        for (int i = 0; i < REASONS.size(); i++) {
            String reason = REASONS.get(i);
            boolean on = reason.equals(s.reason);
            String label = t("panel_rsn_" + reason);
            // The chosen reason is drawn lime (kind 1), the others gray.
            button(span[i][0], r + span[i][1], span[i][2], on ? 1 : 0, label, t("panel_reason_" + reason),
                    lore(reason.equals("other") ? t("panel_type_on_sign") : t("panel_reason_seen"),
                            on ? t("panel_chosen") : t("panel_click_choose")),
                    () -> chooseReason(reason));
        }
        d.label(r, t("panel_l_reason"));
        // For other the typed text is shown once there is some; otherwise the reason's label.
        d.value(r, "other".equals(s.reason) && s.reasonText != null ? s.reasonText : t("panel_rsn_" + s.reason), PanelDraw.WHITE);
        d.label(r + 1, t("panel_l_other_sign"));
    }

    private void chooseReason(String reason) {
        // The reason is stored first, so the screen marks other as chosen even while its text is
        // still being asked for.
        s.reason = reason;
        if (!reason.equals("other")) { panel.redraw(p, s); return; }
        // The text from the prompt replaces any earlier text; this picker is shared by punish,
        // match, void and ship screens through the same session fields.
        panel.ask(p, t("panel_reason_hint"), text -> { s.reasonText = text; panel.redraw(p, s); });
    }

    /** The evidence lines: the anti-cheat case and the latest report, attached or left out. */
    private void evidence(int r) {
        // Reads the same card data as startAct and confirmAct, so toggles only appear for evidence
        // that exists.
        JsonObject alert = StaffPanel.obj(s.card, "alert");
        JsonArray latest = StaffPanel.arr(StaffPanel.obj(s.card, "reports"), "latest");
        int col = 0;
        int n = 0;
        // The case key goes at column 0, and the report key takes the next column: 1 with a case,
        // 0 without.
        if (StaffPanel.str(alert, "caseId") != null) {
            boolean on = s.evCase;
            key(col++, r, "p_written", on, t("panel_ev_case"),
                    lore(t("panel_alert_line", StaffPanel.str(alert, "check"), StaffPanel.num(alert, "count")),
                            on ? t("panel_attached") : t("panel_click_attach")),
                    () -> { s.evCase = !s.evCase; panel.redraw(p, s); });
            // n counts only attached items, so the value reads "none" when both toggles are off.
            if (on) n++;
        }
        if (!latest.isEmpty()) {
            // Only the latest report is offered, the first entry of "latest".
            JsonObject rep = latest.get(0).getAsJsonObject();
            boolean on = s.evReport;
            key(col, r, "p_book", on, t("panel_ev_report", StaffPanel.str(rep, "reporter")),
                    lore(t("panel_reason_" + StaffPanel.str(rep, "reason")) + " · " + TeamDesk.date(StaffPanel.lng(rep, "at")),
                            on ? t("panel_attached") : t("panel_click_attach")),
                    () -> { s.evReport = !s.evReport; panel.redraw(p, s); });
            if (on) n++;
        }
        d.label(r, t("panel_l_evidence"));
        d.value(r, n == 0 ? t("panel_none") : t("panel_attached_n", n), n == 0 ? PanelDraw.MUTED : PanelDraw.WHITE);
    }

    private JsonObject reasonBody() {
        JsonObject b = new JsonObject();
        b.addProperty("reason", s.reason);
        // Other always carries a text field, empty when nothing was typed.
        if ("other".equals(s.reason)) b.addProperty("text", s.reasonText == null ? "" : s.reasonText);
        return b;
    }

    private void confirmAct() {
        // An "other" reason needs at least three characters of text — ask again.
        if ("other".equals(s.reason) && (s.reasonText == null || s.reasonText.length() < 3)) {
            StaffPanel.bar(p, t("panel_reason_hint"), PanelDraw.AMBER);
            chooseReason("other");
            return;
        }
        JsonObject b = reasonBody();
        b.addProperty("uuid", StaffPanel.str(s.card, "uuid"));
        // The evidence object is always sent, empty when nothing is attached.
        JsonObject ev = new JsonObject();
        JsonObject alert = StaffPanel.obj(s.card, "alert");
        JsonArray latest = StaffPanel.arr(StaffPanel.obj(s.card, "reports"), "latest");
        // A toggle only counts while the card still has that case or report, so stale flags add
        // nothing.
        if (s.evCase && StaffPanel.str(alert, "caseId") != null) ev.addProperty("acCase", StaffPanel.str(alert, "caseId"));
        if (s.evReport && !latest.isEmpty()) {
            JsonArray reps = new JsonArray();
            reps.add(StaffPanel.str(latest.get(0).getAsJsonObject(), "id"));
            ev.add("reports", reps);
        }
        b.add("evidence", ev);
        String name = cardName();
        String action;
        // Mute sends minutes and a timed ban sends days, parsed from s.time; BAN_PERM goes to the
        // default and becomes a ban request, so its "perm" time is never parsed.
        switch (s.act) {
            case MUTE -> { b.addProperty("minutes", Integer.parseInt(s.time)); action = "mute"; }
            case BAN -> { b.addProperty("days", Integer.parseInt(s.time)); action = "ban"; }
            case WARN -> action = "warn";
            case KICK -> action = "kick";
            default -> action = "ban_request";
        }
        // Act and time are copied to locals because the callback runs later and the session may
        // have changed by then.
        StaffPanel.Act act = s.act;
        String time = s.time;
        panel.act(p, action, b, res -> {
            String msg = switch (act) {
                // Minutes map back to the same labels as on the time row: 10, 1440, or one hour
                // for anything else.
                case MUTE -> t("panel_ok_mute", name, t(time.equals("10") ? "panel_t_10min" : time.equals("1440") ? "panel_t_24h" : "panel_t_1h"));
                case BAN -> t("panel_ok_ban", name, days(time));
                case WARN -> t("panel_ok_warn", name);
                case KICK -> t("panel_ok_kick", name, String.valueOf(StaffPanel.str(s.card, "server")));
                // A ban request reports how many approvers are online.
                default -> t("panel_ok_ban_request", StaffPanel.num(res, "approversOnline"));
            };
            StaffPanel.done(p, msg);
            // The card is reloaded so it shows the new sanction.
            panel.reloadCard(this.p, s);
        });
    }

    // ---- message --------------------------------------------------------------------------------

    private void message() {
        tabs(StaffPanel.Tab.PLAYERS, t("panel_l_players_act", t("panel_tag_message")), cardName());
        // Custom is the default template when the message screen is opened from the card.
        boolean custom = "custom".equals(s.msgTemplate);
        button(0, 1, 4, custom ? 1 : 0, t("panel_btn_own"), t("panel_msg_own"),
                lore(t("panel_type_on_sign"), custom ? t("panel_chosen") : t("panel_click_choose")),
                () -> { s.msgTemplate = "custom"; panel.ask(p, t("panel_msg_hint"), text -> { s.msgText = text; panel.redraw(p, s); }); });
        d.label(1, t("panel_l_content"));
        // The custom text shows once typed; otherwise the template's preview text.
        d.value(1, custom && s.msgText != null ? s.msgText : t("panel_msgv_" + s.msgTemplate), PanelDraw.WHITE);
        // Each entry is {template, width}: the three ready messages fill rows 2 to 4 with widths
        // 8, 7 and 6.
        String[][] ready = {{"report_check", "8"}, {"help_reply", "7"}, {"restart", "6"}};
        for (int i = 0; i < ready.length; i++) {
            String tpl = ready[i][0];
            boolean on = tpl.equals(s.msgTemplate);
            button(0, 2 + i, Integer.parseInt(ready[i][1]), on ? 1 : 0,
                    t("panel_msgb_" + tpl), t("panel_msgb_" + tpl),
                    lore(t("panel_msgt_" + tpl), on ? t("panel_chosen") : t("panel_click_choose")),
                    () -> { s.msgTemplate = tpl; panel.redraw(p, s); });
            d.label(2 + i, t("panel_l_ready"));
        }
        back(t("panel_to_card"), () -> panel.show(p, s, StaffPanel.View.CARD));
        String name = cardName();
        button(3, 5, 5, 1, t("panel_btn_send"), t("panel_send_to", name),
                lore(t("panel_message_d"), t("panel_logged")), () -> {
                    // A custom message needs at least two characters; otherwise the prompt opens
                    // again and nothing is sent.
                    if ("custom".equals(s.msgTemplate) && (s.msgText == null || s.msgText.length() < 2)) {
                        panel.ask(p, t("panel_msg_hint"), text -> { s.msgText = text; panel.redraw(p, s); });
                        return;
                    }
                    JsonObject b = new JsonObject();
                    b.addProperty("uuid", StaffPanel.str(s.card, "uuid"));
                    b.addProperty("template", s.msgTemplate);
                    // Only custom messages carry text; templates are sent by name.
                    if ("custom".equals(s.msgTemplate)) b.addProperty("text", s.msgText);
                    // After sending, the card view is shown again.
                    panel.act(p, "message", b, res -> { StaffPanel.done(p, t("panel_ok_message", name)); panel.show(p, s, StaffPanel.View.CARD); });
                });
        d.label(5, t("panel_l_inbox"));
        d.value(5, t("panel_yes"), PanelDraw.GREEN);
    }

    // ---- ban approval ----------------------------------------------------------------------------

    private void approve() {
        // Reads the request straight from the card, so it shows the data the card was loaded with.
        JsonObject req = StaffPanel.obj(s.card, "banRequest");
        tabs(StaffPanel.Tab.PLAYERS, t("panel_l_players_act", t("panel_tag_approve")), cardName());
        // The target's head is display-only and marked red.
        head(0, 1, StaffPanel.str(s.card, "uuid"), cardName(), "thead_red", lore(t("panel_ban_perm"), StaffPanel.str(req, "reason")), null);
        d.label(1, t("panel_l_asks", StaffPanel.str(req, "byName")));
        d.value(1, t("panel_ban_perm"), PanelDraw.RED);
        d.label(2, t("panel_l_reason"));
        d.value(2, StaffPanel.str(req, "reason"), PanelDraw.WHITE);
        d.label(3, t("panel_l_asked"));
        d.value(3, TeamDesk.date(StaffPanel.lng(req, "at")), PanelDraw.WHITE);
        d.label(4, t("panel_l_scope"));
        d.value(4, t("panel_scope_all"), PanelDraw.WHITE);
        // A narrower back button at columns 0 and 1 leaves room for reject at 2 to 4 and agree at
        // 5 to 7.
        button(0, 5, 2, 0, t("panel_btn_back"), t("panel_back"), lore(t("panel_to_card")), () -> panel.show(p, s, StaffPanel.View.CARD));
        String name = cardName();
        button(2, 5, 3, 0, t("panel_btn_reject"), t("panel_reject"), lore(t("panel_reject_d"), t("panel_logged")),
                () -> decide(false, name));
        button(5, 5, 3, 2, t("panel_btn_agree"), t("panel_agree", name), lore(t("panel_agree_d"), t("panel_logged")),
                () -> decide(true, name));
    }

    private void decide(boolean approve, String name) {
        JsonObject b = new JsonObject();
        // The request id and the decision are all the service gets; the card is reloaded
        // afterwards to show the outcome.
        b.addProperty("request", StaffPanel.str(StaffPanel.obj(s.card, "banRequest"), "id"));
        b.addProperty("approve", approve);
        panel.act(p, "ban_decide", b, res -> { StaffPanel.done(p, t(approve ? "panel_ok_agree" : "panel_ok_reject", name)); panel.reloadCard(p, s); });
    }

    // ---- reports --------------------------------------------------------------------------------

    private void reports() {
        tabs(StaffPanel.Tab.REPORTS, null, null);
        // Three reports per page, rows 1 to 3.
        JsonArray list = s.reports;
        // Ceiling division by three with at least one page: seven reports give (7 + 2) / 3 = 3
        // pages.
        int pages = Math.max(1, (list.size() + 2) / 3);
        for (int i = 0; i < 3 && s.reportPage * 3 + i < list.size(); i++) {
            JsonObject r = list.get(s.reportPage * 3 + i).getAsJsonObject();
            int row = 1 + i;
            String reason = StaffPanel.str(r, "reason");
            boolean cheat = "cheat".equals(reason);
            String target = StaffPanel.str(r, "targetUuid");
            // The target head is red only for cheat reports seen by staff with the fairplay right;
            // clicking opens the card only with the card right and a known target.
            head(0, row, target, StaffPanel.str(r, "targetName"),
                    cheat && StaffPanel.can(s, "fairplay") ? "thead_red" : "thead_yellow",
                    lore(t("panel_reported"), t("panel_reason_" + reason), StaffPanel.can(s, "card") ? t("panel_click_card") : null),
                    StaffPanel.can(s, "card") && target != null ? () -> panel.openCard(p, s, target, null) : null);
            // The reporter's head at column 1 appears only when the reporter is known.
            if (StaffPanel.str(r, "reporterUuid") != null) head(1, row, StaffPanel.str(r, "reporterUuid"), StaffPanel.str(r, "reporterName"), "phead",
                    lore(t("panel_reports_him"), StaffPanel.str(r, "match")), null);
            JsonObject live = StaffPanel.obj(r, "live");
            // A report whose target is in a live match shows the match at column 2 and, with the
            // watch right, a spectate button at columns 3 and 4.
            if (StaffPanel.str(live, "id") != null) {
                key(2, row, MODE_ICON.getOrDefault(StaffPanel.str(live, "mode"), "sword"), false, StaffPanel.str(live, "label"),
                        lore(StaffPanel.str(live, "map") + " · " + StaffPanel.str(live, "server"), t("panel_live")), null);
                if (StaffPanel.can(s, "watch")) button(3, row, 2, 0, t("panel_btn_spect"), t("panel_spect"),
                        lore(t("panel_spect_d", StaffPanel.str(live, "server")), t("panel_click_fly")), () -> watch(target, null, null));
            } else {
                key(2, row, "sword", false, t("panel_no_match"), lore(StaffPanel.str(r, "match")), null);
            }
            // Resolving needs the resolve right and sends the report's kind and id; the tab is
            // reopened afterwards.
            if (StaffPanel.can(s, "resolve")) {
                String kind = StaffPanel.str(r, "kind");
                String id = StaffPanel.str(r, "id");
                button(5, row, 4, 0, t("panel_btn_resolved"), t("panel_resolved"),
                        lore(t("panel_resolved_d"), t("panel_logged")), () -> {
                            JsonObject b = new JsonObject();
                            b.addProperty("kind", kind);
                            b.addProperty("id", id);
                            panel.act(p, "resolve", b, res -> { StaffPanel.done(p, t("panel_ok_resolved")); panel.openTab(p, s, StaffPanel.Tab.REPORTS); });
                        });
            }
            // The row label combines the reason and the report's age from ago().
            d.label(row, t("panel_rsn_" + reason) + " · " + ago(StaffPanel.lng(r, "at")));
            d.value(row, StaffPanel.str(r, "targetName"), cheat ? PanelDraw.RED : PanelDraw.AMBER);
        }
        if (list.isEmpty()) d.label(1, t("panel_l_no_reports"));
        d.label(4, t("panel_l_head1"));
        d.legend(4, List.of(new PanelDraw.Seg(t("panel_l_head2"), PanelDraw.LABEL)), true);
        // The pager appears only with more than one page, so a single page leaves columns 0 and 1
        // of row 5 empty.
        if (pages > 1) pager(pages, s.reportPage, n -> s.reportPage = n);
        d.label(5, t("panel_l_resolved_today"));
        d.value(5, String.valueOf(s.resolvedToday), PanelDraw.WHITE);
    }

    private String ago(long at) {
        // Whole minutes since the time, with future times clamped to 0.
        long min = Math.max(0, (System.currentTimeMillis() - at) / 60000);
        // Under an hour shows minutes, under a day whole hours, otherwise whole days: 95 minutes
        // gives "1 H", 3000 minutes gives "2 D".
        if (min < 60) return min + " MIN";
        if (min < 1440) return (min / 60) + " H";
        return (min / 1440) + " D";
    }

    // ---- fairplay -------------------------------------------------------------------------------

    private void fairplay() {
        tabs(StaffPanel.Tab.FAIRPLAY, null, null);
        JsonArray list = s.alerts;
        // At most four alerts in rows 1 to 4, without paging.
        for (int i = 0; i < 4 && i < list.size(); i++) {
            JsonObject a = list.get(i).getAsJsonObject();
            int row = 1 + i;
            JsonObject live = StaffPanel.obj(a, "live");
            // A player counts as live when the alert has a live match with an id; that decides the
            // head model, the extra keys and the colours.
            boolean on = StaffPanel.str(live, "id") != null;
            String uuid = StaffPanel.str(a, "uuid");
            head(0, row, uuid, StaffPanel.str(a, "name"), on ? "thead_red" : "thead_spect",
                    lore(t("panel_alert_line", StaffPanel.str(a, "check"), StaffPanel.num(a, "count")),
                            on ? StaffPanel.str(live, "label") + " · " + StaffPanel.str(live, "server") : t("panel_not_playing")), null);
            if (on) {
                key(1, row, MODE_ICON.getOrDefault(StaffPanel.str(live, "mode"), "sword"), true, StaffPanel.str(live, "label"),
                        lore(StaffPanel.str(live, "map") + " · " + StaffPanel.str(live, "server")), null);
                key(2, row, mapIcon(StaffPanel.str(live, "map")), true, StaffPanel.str(live, "map"), lore(t("panel_map")), null);
                // Watching needs the watch right and uses columns 3 to 6; the card button takes
                // columns 7 and 8.
                if (StaffPanel.can(s, "watch")) button(3, row, 4, 0, t("panel_btn_watch"), t("panel_watch"),
                        lore(t("panel_watch_d1"), t("panel_click_fly")), () -> watch(uuid, null, null));
            } else {
                key(1, row, "sword", false, t("panel_not_playing"), lore(), null);
            }
            if (StaffPanel.can(s, "card")) button(7, row, 2, 0, t("panel_btn_cardshort"), t("panel_card_of", StaffPanel.str(a, "name")),
                    lore(t("panel_card_d")), () -> panel.openCard(p, s, uuid, null));
            // A missing check name is shown as "?".
            d.label(row, (StaffPanel.str(a, "check") == null ? "?" : StaffPanel.str(a, "check")) + " · " + t("panel_times", StaffPanel.num(a, "count")),
                    on ? PanelDraw.LABEL : PanelDraw.MUTED);
            d.value(row, StaffPanel.str(a, "name"), on ? PanelDraw.RED : PanelDraw.MUTED);
        }
        if (list.isEmpty()) d.label(1, t("panel_l_no_alerts"));
        d.legend(5, List.of(new PanelDraw.Seg("■", PanelDraw.SQ_RED), new PanelDraw.Seg(t("panel_lg_live"), PanelDraw.RED)), false);
        d.legend(5, List.of(new PanelDraw.Seg("■", PanelDraw.SQ_GRAY), new PanelDraw.Seg(t("panel_lg_open"), PanelDraw.GRAY)), true);
    }

    /** The map emoji icon for a map name. */
    private static String mapIcon(String map) {
        // Matches by substring of the lower-cased name, so "Aurora Peak" gives "em_aurora"; a null
        // or unknown map falls to the last icon.
        String n = map == null ? "" : map.toLowerCase(Locale.ROOT);
        if (n.contains("aurora")) return "em_aurora";
        if (n.contains("eclipse")) return "em_eclipse";
        if (n.contains("solaris")) return "em_solaris";
        return "em_rdzen";
    }

    // ---- matches --------------------------------------------------------------------------------

    /** How long a match has run, as m:ss. */
    private static String clock(long startedAt) {
        // Whole seconds since the start, clamped to 0 for future starts.
        long sec = Math.max(0, (System.currentTimeMillis() - startedAt) / 1000);
        // Minutes are not limited to 59: 125 seconds gives "2:05" and 3700 seconds gives "61:40".
        return (sec / 60) + ":" + String.format("%02d", sec % 60);
    }

    /** The players of a match as {uuid, name, team colour}, taken in turn from each team. */
    private List<String[]> playersOf(JsonObject match) {
        List<String[]> out = new ArrayList<>();
        JsonArray teams = StaffPanel.arr(match, "teams");
        // most is the size of the largest team, which bounds the round-robin below.
        int most = 0;
        for (JsonElement t : teams) most = Math.max(most, t.getAsJsonArray().size());
        // Takes the i-th player of each team in turn, skipping teams already used up: teams [[a,
        // b], [c]] give a (blue), c (red), b (blue).
        for (int i = 0; i < most; i++) {
            for (int ti = 0; ti < teams.size(); ti++) {
                JsonArray team = teams.get(ti).getAsJsonArray();
                if (i >= team.size()) continue;
                JsonObject pl = team.get(i).getAsJsonObject();
                out.add(new String[] {StaffPanel.str(pl, "uuid"), StaffPanel.str(pl, "name"),
                        TEAM.get(ti % TEAM.size())});
            }
        }
        return out;
    }

    /**
     * A match without a kind is labelled as a test match.
     */
    private String kindName(String kind) { return t("panel_kind_" + (kind == null ? "test" : kind)); }

    private void matches() {
        tabs(StaffPanel.Tab.MATCHES, null, null);
        JsonArray list = s.matches;
        // Ceiling division by four with at least one page; 9 matches give 3 pages.
        int pages = Math.max(1, (list.size() + 3) / 4); // four matches a page
        // Four matches per page in rows 1 to 4.
        for (int i = 0; i < 4 && s.matchPage * 4 + i < list.size(); i++) {
            JsonObject mt = list.get(s.matchPage * 4 + i).getAsJsonObject();
            int row = 1 + i;
            String server = StaffPanel.str(mt, "server");
            String id = StaffPanel.str(mt, "id");
            key(0, row, MODE_ICON.getOrDefault(StaffPanel.str(mt, "mode"), "sword"), false, StaffPanel.str(mt, "label"),
                    lore(StaffPanel.str(mt, "map") + " · " + clock(StaffPanel.lng(mt, "startedAt")) + " · " + server,
                            kindName(StaffPanel.str(mt, "kind"))), null);
            key(1, row, mapIcon(StaffPanel.str(mt, "map")), false, StaffPanel.str(mt, "map"), lore(t("panel_map")), null);
            // The first player's head; the second's too when there are exactly two, otherwise a
            // count of the others.
            List<String[]> players = playersOf(mt);
            // Only the first player is always shown; with exactly two the second follows at column
            // 3.
            if (!players.isEmpty()) head(2, row, players.get(0)[0], players.get(0)[1], "thead_" + players.get(0)[2],
                    lore(StaffPanel.str(mt, "label")), null);
            if (players.size() == 2) head(3, row, players.get(1)[0], players.get(1)[1], "thead_" + players.get(1)[2],
                    lore(StaffPanel.str(mt, "label")), null);
            else if (players.size() > 2) key(3, row, "#" + Math.min(32, players.size() - 1), false, t("panel_and_more", players.size() - 1),
                    lore(t("panel_more_d")), null);
            if (StaffPanel.can(s, "watch")) button(4, row, 2, 0, t("panel_btn_spect"), t("panel_spect"),
                    lore(t("panel_spect_d", server), t("panel_click_fly")), () -> watch(null, server, id));
            // Opening details stores the match in the session, since match() reads s.match.
            button(6, row, 3, 0, t("panel_btn_more"), t("panel_match_of", StaffPanel.str(mt, "label")),
                    lore(t(!StaffPanel.can(s, "stop") && !StaffPanel.can(s, "void") ? "panel_more_d" : "panel_more_admin"), t("panel_click_open")),
                    () -> { s.match = mt; panel.show(p, s, StaffPanel.View.MATCH); });
            // Only the first word of the map name fits in the row label.
            String map = StaffPanel.str(mt, "map") == null ? "?" : StaffPanel.str(mt, "map").split(" ")[0];
            d.label(row, map + " · " + clock(StaffPanel.lng(mt, "startedAt")) + " · " + server);
            d.value(row, StaffPanel.str(mt, "label"), PanelDraw.WHITE);
        }
        if (list.isEmpty()) d.label(1, t("panel_l_no_matches"));
        pager(pages, s.matchPage, n -> s.matchPage = n);
        // With the void right a button for void requests spans columns 3 to 7; it is red while
        // requests wait and gray when there are none, and it resets the page.
        if (StaffPanel.can(s, "void")) button(3, 5, 5, s.voids.isEmpty() ? 0 : 2,
                t("panel_btn_voids", s.voids.size()), t("panel_voids"),
                lore(t("panel_voids_d"), t("panel_click_open")),
                () -> { s.voidPage = 0; panel.show(p, s, StaffPanel.View.VOIDS); });
    }

    // ---- voids — match voiding and disqualification ---------------------------------------------

    private void voids() {
        JsonArray list = s.voids;
        // The sub-screen value is the number of waiting requests.
        tabs(StaffPanel.Tab.MATCHES, t("panel_l_voids"), String.valueOf(list.size()));
        int pages = Math.max(1, (list.size() + 3) / 4);
        // Pulls the page back when requests have been decided since the last draw.
        s.voidPage = Math.min(s.voidPage, pages - 1);
        for (int i = 0; i < 4 && s.voidPage * 4 + i < list.size(); i++) {
            JsonObject r = list.get(s.voidPage * 4 + i).getAsJsonObject();
            int row = 1 + i;
            List<String> players = new ArrayList<>();
            for (JsonElement e : StaffPanel.arr(r, "players")) players.add(e.getAsString());
            String who = String.join(", ", players);
            String kind = StaffPanel.str(r, "kind");
            JsonObject tour = StaffPanel.obj(r, "tournament");
            // Requests of kind "mm" or without a kind name the mode; other kinds name the
            // tournament.
            String what = kind == null || "mm".equals(kind) ? modeName(StaffPanel.str(r, "mode"))
                    : t("panel_void_tour", StaffPanel.str(tour, "name"));
            // The row names the kind of request.
            key(0, row, MODE_ICON.getOrDefault(StaffPanel.str(r, "mode"), "sword"), false, what,
                    lore(kind == null ? null : t("panel_vk_" + kind),
                            "tournament".equals(kind) ? round(tour) : null,
                            who, t("panel_l_asks", StaffPanel.str(r, "byName")),
                            TeamDesk.date(StaffPanel.lng(r, "at"))), null);
            d.label(row, t("panel_l_asks", StaffPanel.str(r, "byName")));
            d.value(row, StaffPanel.str(r, "reason"), PanelDraw.WHITE);
            // Requests made by this viewer show only a player count at column 1 and no decision
            // buttons.
            if (StaffPanel.bool(r, "mine")) {
                key(1, row, "#" + Math.min(32, players.size()), false, t("panel_void_mine"), lore(who), null);
            } else {
                String id = StaffPanel.str(r, "id");
                String agree = kind == null ? "panel_void_agree" : "panel_void_agree_" + kind;
                // Only disqualifications carry a ban line: the ban length when positive, otherwise
                // the no-ban text.
                String ban = !"dq".equals(kind) ? null : StaffPanel.num(r, "ban") > 0
                        ? t("panel_dq_ban_line", days(StaffPanel.num(r, "ban"))) : t("panel_dq_no_ban");
                button(3, row, 3, 0, t("panel_btn_reject"), t("panel_void_reject"),
                        lore(t("panel_void_reject_d"), t("panel_logged")), () -> decideVoid(id, false));
                button(6, row, 3, 2, t("panel_btn_agree"), t(agree),
                        lore(who, t(agree + "_d"), ban, t("panel_logged")), () -> decideVoid(id, true));
            }
        }
        if (list.isEmpty()) d.label(1, t("panel_l_no_voids"));
        // With more than one page the pager takes row 5, columns 0 and 1; otherwise the back
        // button does.
        if (pages > 1) pager(pages, s.voidPage, n -> s.voidPage = n);
        else back(t("panel_to_matches"), () -> panel.openTab(p, s, StaffPanel.Tab.MATCHES));
        // The new-request button starts the three-step flow: voidWho, voidPick, voidSend.
        button(3, 5, 5, 1, t("panel_btn_void_new"), t("panel_void_new"),
                lore(t("panel_void_new_d"), t("panel_click_open")),
                () -> panel.openVoidWho(p, s));
    }

    /** The tournament round line, or null when the round is unknown. */
    private String round(JsonObject tour) {
        // Null when the round is absent or JSON null, so lore() drops the line.
        if (tour == null || !tour.has("round") || tour.get("round").isJsonNull()) return null;
        String bracket = StaffPanel.str(tour, "bracket");
        // The grand final has its own text; otherwise the round number, wrapped in the losers text
        // for the losers bracket.
        if ("grand_final".equals(bracket)) return t("panel_round_final");
        String r = t("panel_round_n", StaffPanel.num(tour, "round"));
        return "losers".equals(bracket) ? t("panel_round_losers", r) : r;
    }

    /** Step one of a new request: pick the player whose matches to look at. */
    private void voidWho() {
        tabs(StaffPanel.Tab.MATCHES, t("panel_l_void_new"), t("panel_v_pick_player"));
        button(0, 1, 4, 0, t("panel_btn_search"), t("panel_search"),
                lore(t("panel_search_d"), t("panel_void_search_d")),
                () -> panel.ask(p, t("panel_search_hint"), nick -> {
                    // Same name rule as the players search; a valid name opens that player's
                    // matches with VOID_WHO as the way back.
                    if (nick.matches("\\w{1,16}")) panel.openVoidPicks(p, s, null, nick, StaffPanel.View.VOID_WHO);
                    else panel.redraw(p, s);
                }));
        d.label(1, t("panel_l_void_search"));

        // Players in game, three rows a page.
        JsonArray list = s.voidPlayers;
        // 27 heads per page fill rows 2 to 4.
        int per = 3 * 9;
        int pages = Math.max(1, (list.size() + per - 1) / per);
        s.voidWhoPage = Math.min(s.voidWhoPage, pages - 1);
        for (int i = 0; i < per && s.voidWhoPage * per + i < list.size(); i++) {
            JsonObject pl = list.get(s.voidWhoPage * per + i).getAsJsonObject();
            String uuid = StaffPanel.str(pl, "uuid");
            // Head i goes to column i % 9 in row 2 + i / 9; clicking opens that player's picks.
            head(i % 9, 2 + i / 9, uuid, StaffPanel.str(pl, "name"), "phead",
                    lore(StaffPanel.str(pl, "server"), t("panel_void_click_matches")),
                    () -> panel.openVoidPicks(p, s, uuid, null, StaffPanel.View.VOID_WHO));
        }
        d.label(2, t("panel_l_in_game"));
        d.value(2, String.valueOf(list.size()), PanelDraw.WHITE);

        button(0, 5, 3, 0, t("panel_btn_back"), t("panel_back"), lore(t("panel_to_voids")),
                () -> panel.show(p, s, StaffPanel.View.VOIDS));
        if (pages > 1) {
            // A single next key wraps to the first page after the last: on page index 2 of 3 it
            // leads to index 0.
            int next = (s.voidWhoPage + 1) % pages;
            key(3, 5, "next", false, t("panel_next"), lore(t("panel_page", next + 1, pages)),
                    () -> { s.voidWhoPage = next; panel.redraw(p, s); });
            d.label(5, t("panel_l_page"));
            d.value(5, (s.voidWhoPage + 1) + "/" + pages, PanelDraw.WHITE);
        }
    }

    private String pickedName() {
        // The name of the player whose picks were loaded.
        return StaffPanel.str(StaffPanel.obj(s.voidPicks, "player"), "name");
    }

    private static String when(long at) {
        // Joins the first five characters of the formatted date with the part from index 11 on, so
        // the date string must be at least twelve characters long.
        String full = TeamDesk.date(at);
        return full.substring(0, 5) + " " + full.substring(11);
    }

    private static String modeName(String mode) {
        // Unknown modes show their id, a null mode "?".
        return MODE_NAME.getOrDefault(mode, mode == null ? "?" : mode);
    }

    private static List<String> sideNames(JsonObject mt) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : StaffPanel.arr(mt, "sides")) out.add(e.getAsString());
        return out;
    }

    /** Draws one finished match as a read-only row: the mode, both sides' faces and who won. */
    private void matchRow(JsonObject mt, int row) {
        // Tournament matches show the tournament name and round; other matches show ranked or
        // casual.
        boolean tour = "tournament".equals(StaffPanel.str(mt, "kind"));
        JsonObject tr = StaffPanel.obj(mt, "tournament");
        JsonArray sides = StaffPanel.arr(mt, "sides");
        JsonArray heads = StaffPanel.arr(mt, "heads");
        // winner is the index of the winning side, 0 or 1, or null when unknown.
        Integer winner = mt.has("winner") && !mt.get("winner").isJsonNull() ? mt.get("winner").getAsInt() : null;
        String kindName = t(tour ? "panel_kind_tournament" : StaffPanel.bool(mt, "ranked")
                ? "panel_kind_ranked" : "panel_kind_casual");
        String score = StaffPanel.str(mt, "score");
        key(0, row, MODE_ICON.getOrDefault(StaffPanel.str(mt, "mode"), "sword"), false,
                tour ? StaffPanel.str(tr, "name") : modeName(StaffPanel.str(mt, "mode")),
                lore(kindName + " · " + modeName(StaffPanel.str(mt, "mode")),
                        tour ? round(tr) : null, when(StaffPanel.lng(mt, "at")),
                        score == null ? null : t("panel_score", score)), null);
        // At most two sides, at columns 1 and 2.
        for (int k = 0; k < 2 && k < sides.size(); k++) {
            String side = sides.get(k).getAsString();
            // Uses the first head of the side's list; a missing or non-array entry counts as an
            // empty list.
            JsonArray hs = k < heads.size() && heads.get(k).isJsonArray() ? heads.get(k).getAsJsonArray() : new JsonArray();
            JsonObject h = hs.isEmpty() ? null : hs.get(0).getAsJsonObject();
            // Won or lost is added only when the winner is known, comparing the index with k.
            List<String> l = lore(side, winner == null ? null
                    : t(winner == k ? "panel_won" : "panel_lost"));
            // A head with a uuid is drawn in the side's team colour, blue or red; otherwise a
            // generic friend key with the side's name.
            if (h != null && StaffPanel.str(h, "uuid") != null) {
                head(1 + k, row, StaffPanel.str(h, "uuid"), StaffPanel.str(h, "name"), "thead_" + TEAM.get(k), l, null);
            } else key(1 + k, row, "friend", false, side, l, null);
        }
        d.label(row, tour ? StaffPanel.str(tr, "name") + " · " + round(tr)
                : kindName + " · " + when(StaffPanel.lng(mt, "at")));
        // The value joins the side names with " - ".
        d.value(row, String.join(" - ", sideNames(mt)), PanelDraw.WHITE);
    }

    /** One tournament entry open to disqualification: the tournament, the roster and the deadline. */
    private void dqRow(JsonObject e, int row) {
        // Up to four roster members are drawn at columns 1 to 4.
        JsonArray roster = StaffPanel.arr(e, "roster");
        String place = placeOf(e);
        key(0, row, MODE_ICON.getOrDefault(StaffPanel.str(e, "mode"), "sword"), false, StaffPanel.str(e, "tournament"),
                lore(StaffPanel.str(e, "name"), place,
                        t("panel_dq_until", TeamDesk.date(StaffPanel.lng(e, "deadline")).substring(0, 10))), null);
        for (int k = 0; k < roster.size() && k < 4; k++) {
            JsonObject h = roster.get(k).getAsJsonObject();
            // Members with a uuid get heads; the others a generic key with their name.
            if (StaffPanel.str(h, "uuid") != null) head(1 + k, row, StaffPanel.str(h, "uuid"), StaffPanel.str(h, "name"), "phead",
                    lore(StaffPanel.str(e, "name")), null);
            else key(1 + k, row, "friend", false, StaffPanel.str(h, "name"), lore(StaffPanel.str(e, "name")), null);
        }
        d.label(row, StaffPanel.str(e, "tournament") + " · " + place);
        d.value(row, StaffPanel.str(e, "name"), PanelDraw.WHITE);
    }

    private String placeOf(JsonObject e) {
        // A present, non-null place gives the place text; otherwise the no-place text.
        return e.has("place") && !e.get("place").isJsonNull()
                ? t("panel_dq_place", StaffPanel.num(e, "place")) : t("panel_dq_no_place");
    }

    /** The request button of a row — greyed out while a request is already waiting. */
    private void askButton(int row, boolean pending, String name, String what, Runnable action) {
        // A waiting request gives a kind-3 gray button with no action at columns 6 to 8, so no
        // second request can start from this row.
        if (pending) button(6, row, 3, 3, t("panel_btn_waiting"), t("panel_void_waiting"), lore(t("panel_void_waiting_d")), null);
        else button(6, row, 3, 2, t("panel_btn_ask"), name, lore(what, t("panel_click_reason")), action);
    }

    /** Step two: the picked player's recent matches, and the way to their tournament entries. */
    private void voidPick() {
        // The picks response holds the player's recent matches and, under "dq", the tournament
        // entries open to disqualification.
        JsonArray list = StaffPanel.arr(s.voidPicks, "matches");
        tabs(StaffPanel.Tab.MATCHES, t("panel_l_void_matches"), pickedName());
        int pages = Math.max(1, (list.size() + 3) / 4);
        s.voidPickPage = Math.min(s.voidPickPage, pages - 1);
        // Four matches per page, rows 1 to 4, each with its request button.
        for (int i = 0; i < 4 && s.voidPickPage * 4 + i < list.size(); i++) {
            JsonObject mt = list.get(s.voidPickPage * 4 + i).getAsJsonObject();
            matchRow(mt, 1 + i);
            boolean tour = "tournament".equals(StaffPanel.str(mt, "kind"));
            askButton(1 + i, StaffPanel.bool(mt, "pending"), t("panel_void_ask"),
                    t(tour ? "panel_void_ask_tour" : "panel_void_ask_mm"), () -> startVoid(mt, false));
        }
        if (list.isEmpty()) {
            d.label(1, t("panel_l_no_void_matches"));
            d.value(1, t("panel_v_void_scope"), PanelDraw.MUTED);
        }
        JsonArray dq = StaffPanel.arr(s.voidPicks, "dq");
        int c0 = 0;
        // With a pager at columns 0 and 1 the back button moves to columns 2 and 3; otherwise row
        // 5 shows the number of entries open to disqualification.
        if (pages > 1) {
            pager(pages, s.voidPickPage, n -> s.voidPickPage = n);
            c0 = 2;
        } else {
            d.label(5, t("panel_l_dq"));
            d.value(5, String.valueOf(dq.size()), dq.isEmpty() ? PanelDraw.MUTED : PanelDraw.WHITE);
        }
        // Goes back to the card only when the flow started there and a card is still loaded;
        // otherwise to the player picker.
        boolean toCard = s.voidBack == StaffPanel.View.CARD && s.card != null;
        button(c0, 5, 2, 0, t("panel_btn_back"), t("panel_back"),
                lore(t(toCard ? "panel_to_card" : "panel_to_void_who")),
                () -> panel.show(p, s, toCard ? StaffPanel.View.CARD : StaffPanel.View.VOID_WHO));
        // The disqualification button is greyed and inert when no entry is open to it.
        button(4, 5, 4, dq.isEmpty() ? 3 : 0, t("panel_btn_dq"), t("panel_dq"),
                lore(dq.isEmpty() ? t("panel_dq_none") : t("panel_dq_n", dq.size()), t("panel_dq_d")),
                dq.isEmpty() ? null : () -> { s.voidDqPage = 0; panel.show(p, s, StaffPanel.View.VOID_DQ); });
    }

    private void voidDq() {
        JsonArray list = StaffPanel.arr(s.voidPicks, "dq");
        tabs(StaffPanel.Tab.MATCHES, t("panel_l_void_dq"), pickedName());
        // Four entries per page, rows 1 to 4, with a clamped page as on the other lists.
        int pages = Math.max(1, (list.size() + 3) / 4);
        s.voidDqPage = Math.min(s.voidDqPage, pages - 1);
        for (int i = 0; i < 4 && s.voidDqPage * 4 + i < list.size(); i++) {
            JsonObject e = list.get(s.voidDqPage * 4 + i).getAsJsonObject();
            dqRow(e, 1 + i);
            askButton(1 + i, StaffPanel.bool(e, "pending"), t("panel_dq_ask"), t("panel_dq_d"),
                    () -> startVoid(e, true));
        }
        if (list.isEmpty()) d.label(1, t("panel_dq_none"));
        int c0 = 0;
        if (pages > 1) {
            pager(pages, s.voidDqPage, n -> s.voidDqPage = n);
            c0 = 2;
        }
        button(c0, 5, 2, 0, t("panel_btn_back"), t("panel_back"), lore(t("panel_to_void_matches")),
                () -> panel.show(p, s, StaffPanel.View.VOID_PICK));
    }

    private void startVoid(JsonObject target, boolean dq) {
        // The target is stored for voidSend and sendVoid, which read only the session.
        s.voidTarget = target;
        s.voidDq = dq;
        // Void and disqualification requests start with the cheat reason and no typed text.
        s.reason = "cheat";
        s.reasonText = null;
        // A disqualification starts with the default ban from the picks or 7 days; a void has no
        // ban.
        s.voidBan = dq ? (s.voidPicks.has("banDefault") ? StaffPanel.num(s.voidPicks, "banDefault") : 7) : 0;
        panel.show(p, s, StaffPanel.View.VOID_SEND);
    }

    /** The ban lengths offered with a disqualification; 7, 30 and 365 days when none are given. */
    private List<Integer> banDays() {
        // Reads the durations sent with the picks.
        List<Integer> out = new ArrayList<>();
        for (JsonElement e : StaffPanel.arr(s.voidPicks, "banDays")) out.add(e.getAsInt());
        return out.isEmpty() ? List.of(7, 30, 365) : out;
    }

    /** Step three: the reason (and for a disqualification the ban), then the request. */
    private void voidSend() {
        JsonObject e = s.voidTarget;
        boolean dq = s.voidDq;
        // Only tournament matches change the shown result to a replay.
        boolean tour = "tournament".equals(StaffPanel.str(e, "kind"));
        tabs(StaffPanel.Tab.MATCHES, t(dq ? "panel_l_dq_send" : "panel_l_void_send"), pickedName());
        if (dq) dqRow(e, 1); else matchRow(e, 1);
        // Each entry is {reason, column, width}: cheat at 0 to 3 and other at 4 to 6 in row 2.
        String[][] opts = {{"cheat", "0", "4"}, {"other", "4", "3"}};
        for (String[] o : opts) {
            boolean on = o[0].equals(s.reason);
            button(Integer.parseInt(o[1]), 2, Integer.parseInt(o[2]), on ? 1 : 0, t("panel_rsn_" + o[0]), t("panel_reason_" + o[0]),
                    lore(t("panel_reason_" + o[0] + "_d"), on ? t("panel_chosen") : t("panel_click_choose")),
                    () -> chooseReason(o[0]));
        }
        d.label(2, t("panel_l_reason"));
        d.value(2, "other".equals(s.reason) && s.reasonText != null ? s.reasonText : t("panel_rsn_" + s.reason), PanelDraw.WHITE);
        if (dq) {
            // Up to three durations are drawn, two slots each at columns 0, 2 and 4; the no-ban
            // button takes columns 6 and 7.
            List<Integer> days = banDays();
            for (int i = 0; i < days.size() && i < 3; i++) {
                int n = days.get(i);
                // A default ban not among the shown durations, such as 14 days with buttons for 7,
                // 30 and 365, highlights no button, though the value still shows 14 days.
                boolean on = s.voidBan == n;
                button(i * 2, 3, 2, on ? 1 : 0, t("panel_btn_days", n), t("panel_dq_ban_line", days(n)),
                        lore(on ? t("panel_chosen") : t("panel_click_choose")),
                        () -> { s.voidBan = n; panel.redraw(p, s); });
            }
            boolean none = s.voidBan == 0;
            button(6, 3, 2, none ? 1 : 0, t("panel_btn_no_ban"), t("panel_dq_no_ban"),
                    lore(none ? t("panel_chosen") : t("panel_click_choose")),
                    () -> { s.voidBan = 0; panel.redraw(p, s); });
            d.label(3, t("panel_l_dq_ban"));
            d.value(3, none ? t("panel_v_no_ban") : days(s.voidBan), none ? PanelDraw.MUTED : PanelDraw.AMBER);
            d.label(4, t("panel_l_dq_result"));
            d.value(4, t("panel_v_dq_result"), PanelDraw.AMBER);
        } else {
            d.label(3, t("panel_l_result"));
            d.value(3, t(tour ? "panel_v_replay" : "panel_voided"), PanelDraw.AMBER);
            d.label(4, t("panel_l_void_rule"));
            d.value(4, t("panel_v_void_rule"), PanelDraw.WHITE);
        }
        button(0, 5, 3, 0, t("panel_btn_back"), t("panel_back"),
                lore(t(dq ? "panel_to_void_dq" : "panel_to_void_matches")),
                () -> panel.show(p, s, dq ? StaffPanel.View.VOID_DQ : StaffPanel.View.VOID_PICK));
        // The main button spans columns 3 to 7 and sends through sendVoid.
        button(3, 5, 5, 2, t(dq ? "panel_btn_dq_do" : "panel_btn_void"), t(dq ? "panel_dq_do" : "panel_void_do"),
                lore(dq ? StaffPanel.str(e, "name") + " · " + StaffPanel.str(e, "tournament") : String.join(" - ", sideNames(e)),
                        t("panel_void_rule_d"), t("panel_logged")),
                this::sendVoid);
    }

    private void sendVoid() {
        // An other reason needs at least three characters; the prompt opens again and nothing is
        // sent.
        if ("other".equals(s.reason) && (s.reasonText == null || s.reasonText.length() < 3)) {
            chooseReason("other");
            return;
        }
        JsonObject b = new JsonObject();
        b.addProperty("reason", s.reason);
        if ("other".equals(s.reason)) b.addProperty("text", s.reasonText);
        boolean dq = s.voidDq;
        // A disqualification names the tournament participant and adds a ban object only for a
        // positive length; a void names the match and its kind.
        if (dq) {
            b.addProperty("participantId", StaffPanel.str(s.voidTarget, "participantId"));
            if (s.voidBan > 0) {
                JsonObject ban = new JsonObject();
                ban.addProperty("days", s.voidBan);
                b.add("ban", ban);
            }
        } else {
            b.addProperty("matchId", StaffPanel.str(s.voidTarget, "id"));
            b.addProperty("kind", StaffPanel.str(s.voidTarget, "kind"));
        }
        panel.act(p, dq ? "void_dq" : "void", b, res -> {
            // When the service only records a request the viewer is told how many approvers are
            // online; otherwise the done text for the act.
            StaffPanel.done(p, StaffPanel.bool(res, "requested")
                    ? t("panel_ok_void_request", StaffPanel.num(res, "approversOnline"))
                    : t(dq ? "panel_ok_dq" : "panel_ok_void_agree"));
            panel.openTab(p, s, StaffPanel.Tab.MATCHES);
        });
    }

    private void decideVoid(String id, boolean approve) {
        JsonObject b = new JsonObject();
        // The request id and the decision are all that is sent; the matches tab is reopened
        // afterwards.
        b.addProperty("request", id);
        b.addProperty("approve", approve);
        panel.act(p, "void_decide", b, res -> {
            StaffPanel.done(p, t(approve ? "panel_ok_void_agree" : "panel_ok_void_reject"));
            panel.openTab(p, s, StaffPanel.Tab.MATCHES);
        });
    }

    // ---- one running match ----------------------------------------------------------------------

    private void match() {
        // Reads the match stored by the more button on the matches screen.
        JsonObject mt = s.match;
        tabs(StaffPanel.Tab.MATCHES, t("panel_l_matches_match"), StaffPanel.str(mt, "label"));
        String server = StaffPanel.str(mt, "server");
        key(0, 1, MODE_ICON.getOrDefault(StaffPanel.str(mt, "mode"), "sword"), false, StaffPanel.str(mt, "label"), lore(), null);
        key(1, 1, mapIcon(StaffPanel.str(mt, "map")), false, StaffPanel.str(mt, "map"), lore(t("panel_map")), null);
        String kind = StaffPanel.str(mt, "kind");
        d.label(1, StaffPanel.str(mt, "map") + " · " + clock(StaffPanel.lng(mt, "startedAt")) + " · " + server);
        // Private matches show their kind in violet.
        d.value(1, kindName(kind), "private".equals(kind) ? PanelDraw.VIOLET : PanelDraw.WHITE);

        // Row 3 — the players by team; past nine, the last slot counts the rest.
        List<String[]> players = new ArrayList<>();
        JsonArray teams = StaffPanel.arr(mt, "teams");
        // Players are listed team by team here, not in the round-robin order of playersOf.
        for (int ti = 0; ti < teams.size(); ti++) {
            for (JsonElement e : teams.get(ti).getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                players.add(new String[] {StaffPanel.str(o, "uuid"), StaffPanel.str(o, "name"), TEAM.get(ti % TEAM.size())});
            }
        }
        // Up to nine players show as heads; beyond nine only eight heads are drawn and column 8
        // counts the rest.
        int shown = players.size() <= 9 ? players.size() : 8;
        for (int i = 0; i < shown; i++) {
            String[] x = players.get(i);
            head(i, 2, x[0], x[1], "thead_" + x[2], lore(StaffPanel.can(s, "card") ? t("panel_click_card") : null),
                    StaffPanel.can(s, "card") ? () -> panel.openCard(p, s, x[0], null) : null);
        }
        // With 12 players heads fill columns 0 to 7 and the key at column 8 reads 4 more, listing
        // the four remaining names.
        if (players.size() > 9) {
            List<String> rest = new ArrayList<>();
            for (int i = 8; i < players.size(); i++) rest.add(players.get(i)[1]);
            key(8, 2, "#" + Math.min(32, players.size() - 8), false, t("panel_and_more", players.size() - 8),
                    lore(String.join(", ", rest)), null);
        }
        // Fewer than five teams are described as teams, five or more as free-for-all.
        d.label(2, teams.size() < 5 ? t("panel_l_players_teams", teams.size()) : t("panel_l_players_ffa"));
        d.value(2, String.valueOf(players.size()), PanelDraw.WHITE);

        if (StaffPanel.can(s, "watch")) {
            button(0, 3, 4, 0, t("panel_btn_spect"), t("panel_spect"),
                    lore(t("panel_spect_d", server), t("panel_click_fly")),
                    () -> watch(null, server, StaffPanel.str(mt, "id")));
            d.label(3, t("panel_l_preview_inv"));
        }
        if (StaffPanel.can(s, "stop")) {
            // Stopping starts the act screen with the crash reason preselected and no typed text.
            button(0, 4, 4, 2, t("panel_btn_stop"), t("panel_stop"), lore(t("panel_stop_d"), t("panel_click_reason")),
                    () -> { s.act = StaffPanel.Act.STOP; s.reason = "crash"; s.reasonText = null; panel.show(p, s, StaffPanel.View.MATCH_ACT); });
        }
        // Voiding needs the void right, a match id and a ranked or casual match; it starts with
        // the cheat reason.
        if (StaffPanel.can(s, "void") && StaffPanel.str(mt, "matchId") != null
                && ("ranked".equals(kind) || "casual".equals(kind))) {
            button(4, 4, 4, 2, t("panel_btn_void"), t("panel_void"), lore(t("panel_void_d"), t("panel_click_reason")),
                    () -> { s.act = StaffPanel.Act.VOID; s.reason = "cheat"; s.reasonText = null; panel.show(p, s, StaffPanel.View.MATCH_ACT); });
        }
        d.label(4, t("panel_l_result"));
        // Only ranked matches count towards LY.
        d.value(4, "ranked".equals(kind) ? t("panel_counts_ly") : t("panel_no_ly"),
                "ranked".equals(kind) ? PanelDraw.WHITE : PanelDraw.MUTED);
        back(t("panel_to_matches"), () -> panel.openTab(p, s, StaffPanel.Tab.MATCHES));
    }

    /** Stopping or voiding a running match, with its reason. */
    private void matchAct() {
        JsonObject mt = s.match;
        // The same screen serves STOP and VOID; stop decides the result texts and the body fields.
        boolean stop = s.act == StaffPanel.Act.STOP;
        tabs(StaffPanel.Tab.MATCHES, t("panel_l_matches_act", t("panel_act_" + actKey())), StaffPanel.str(mt, "label"));
        key(0, 1, MODE_ICON.getOrDefault(StaffPanel.str(mt, "mode"), "sword"), false, StaffPanel.str(mt, "label"), lore(), null);
        key(1, 1, mapIcon(StaffPanel.str(mt, "map")), false, StaffPanel.str(mt, "map"), lore(), null);
        d.label(1, StaffPanel.str(mt, "map") + " · " + clock(StaffPanel.lng(mt, "startedAt")) + " · " + StaffPanel.str(mt, "server"));
        d.value(1, t("panel_n_players", playersOf(mt).size()), PanelDraw.WHITE);
        // Each entry is {reason, column, width}: crash at 0 to 2, cheat at 3 to 6 and other at 7
        // and 8.
        String[][] opts = {{"crash", "0", "3"}, {"cheat", "3", "4"}, {"other", "7", "2"}};
        for (String[] o : opts) {
            boolean on = o[0].equals(s.reason);
            button(Integer.parseInt(o[1]), 2, Integer.parseInt(o[2]), on ? 1 : 0, t("panel_rsn_" + o[0]), t("panel_reason_" + o[0]),
                    lore(t("panel_reason_" + o[0] + "_d"), on ? t("panel_chosen") : t("panel_click_choose")),
                    () -> chooseReason(o[0]));
        }
        d.label(2, t("panel_l_reason"));
        d.value(2, "other".equals(s.reason) && s.reasonText != null ? s.reasonText : t("panel_rsn_" + s.reason), PanelDraw.WHITE);
        d.label(3, t("panel_l_result"));
        d.value(3, stop ? t("panel_no_ly") : t("panel_voided"), PanelDraw.AMBER);
        d.label(4, t(stop ? "panel_l_players_back" : "panel_l_match"));
        d.value(4, t(stop ? "panel_to_stations" : "panel_goes_on"), PanelDraw.WHITE);
        back(t("panel_to_match"), () -> panel.show(p, s, StaffPanel.View.MATCH));
        button(3, 5, 5, 2, t("panel_btn_" + actKey()), t("panel_" + actKey()),
                lore(StaffPanel.str(mt, "label") + " · " + StaffPanel.str(mt, "map"), t("panel_logged")), () -> {
                    // An other reason needs at least three characters; the prompt opens again and
                    // nothing is sent.
                    if ("other".equals(s.reason) && (s.reasonText == null || s.reasonText.length() < 3)) {
                        chooseReason("other");
                        return;
                    }
                    JsonObject b = new JsonObject();
                    // A crash goes out as "other" with the crash text in Polish.
                    b.addProperty("reason", "crash".equals(s.reason) ? "other" : s.reason);
                    if ("crash".equals(s.reason)) {
                        b.addProperty("text", GameMessages.of(Locale.forLanguageTag("pl-PL")).get("panel_reason_crash"));
                    } else if ("other".equals(s.reason)) {
                        b.addProperty("text", s.reasonText);
                    }
                    // Stopping names the server and game id of the running match; voiding names
                    // the match id.
                    if (stop) {
                        b.addProperty("server", StaffPanel.str(mt, "server"));
                        b.addProperty("game", StaffPanel.str(mt, "id"));
                    } else {
                        b.addProperty("matchId", StaffPanel.str(mt, "matchId"));
                    }
                    panel.act(p, stop ? "stop" : "void", b, res -> {
                        // A void may come back as a request waiting for approval, with the number
                        // of approvers online.
                        StaffPanel.done(p, StaffPanel.bool(res, "requested")
                                ? t("panel_ok_void_request", StaffPanel.num(res, "approversOnline"))
                                : t(stop ? "panel_ok_stop" : "panel_ok_void"));
                        panel.openTab(p, s, StaffPanel.Tab.MATCHES);
                    });
                });
    }

    private JsonObject selectedServer() {
        // Finds the entry whose id equals s.server; null when nothing matches or no server is
        // chosen.
        for (JsonElement e : StaffPanel.arr(s.serverTab, "servers")) {
            JsonObject o = e.getAsJsonObject();
            if (StaffPanel.str(o, "id").equals(s.server)) return o;
        }
        return null;
    }

    private static String perfColor(JsonObject sv) {
        // A missing mspt counts as 0; under 30 is green, under 50 yellow, otherwise red, so 42
        // gives yellow.
        double mspt = sv.has("mspt") ? sv.get("mspt").getAsDouble() : 0;
        return mspt < 30 ? "green" : mspt < 50 ? "yellow" : "red";
    }

    // ---- server + pool + tester -----------------------------------------------------------------

    private static String dec(double v) {
        // One decimal with a comma: Locale.ROOT makes the separator a dot before it is replaced,
        // so 19.96 gives "20,0".
        return String.format(Locale.ROOT, "%.1f", v).replace('.', ',');
    }

    private void server() {
        tabs(StaffPanel.Tab.SERVER, null, null);
        // Without the servers right the tab shows only the tools in row 1 and the player count in
        // row 2.
        if (!StaffPanel.can(s, "servers")) { // no server rights — only the tools
            tools(1);
            d.label(1, t("panel_l_tools"));
            d.label(2, t("panel_l_on_servers"));
            d.value(2, t("panel_n_players", StaffPanel.num(s.serverTab, "online")), PanelDraw.WHITE);
            return;
        }
        JsonArray servers = StaffPanel.arr(s.serverTab, "servers");
        // For example 20 servers give 8 per page and (20 + 7) / 8 = 3 pages, with column 8 free
        // for the next key.
        int per = servers.size() > 9 ? 8 : 9; // leave the last slot for the pager
        int pages = Math.max(1, (servers.size() + per - 1) / per);
        s.serverPage = Math.min(s.serverPage, pages - 1);
        if (pages > 1) {
            // The next key wraps to the first page after the last.
            int next = (s.serverPage + 1) % pages;
            key(8, 1, "next", false, t("panel_next"), lore(t("panel_page", next + 1, pages)),
                    () -> { s.serverPage = next; panel.redraw(p, s); });
        }
        // Row 2 — servers, coloured by tick time.
        for (int i = 0; i < per && s.serverPage * per + i < servers.size(); i++) {
            JsonObject sv = servers.get(s.serverPage * per + i).getAsJsonObject();
            String id = StaffPanel.str(sv, "id");
            // The chosen server is drawn as an inert lit key; the others are coloured by tick time
            // and select on click.
            boolean sel = id.equals(s.server);
            double tps = sv.has("tps") ? sv.get("tps").getAsDouble() : 0;
            double mspt = sv.has("mspt") ? sv.get("mspt").getAsDouble() : 0;
            // Heap sizes are reported in MB and shown in GB: 3072 MB gives "3,0".
            List<String> l = lore(t("panel_perf_line", dec(tps), (int) Math.round(mspt)),
                    t("panel_perf_line2", StaffPanel.num(sv, "players"), StaffPanel.num(sv, "slots"),
                            dec(StaffPanel.num(sv, "heapMb") / 1024.0), dec(StaffPanel.num(sv, "heapMaxMb") / 1024.0)),
                    sel ? t("panel_chosen") : t("panel_click_choose"));
            Runnable pick = () -> { s.server = id; panel.redraw(p, s); };
            if (sel) key(i, 1, "p_lamp", true, id, l, null); else ckey(i, 1, "p_lamp", perfColor(sv), id, l, pick);
        }
        JsonObject sel = selectedServer();
        d.label(1, sel == null ? t("panel_l_server")
                : t("panel_l_server_n", StaffPanel.num(sel, "players"), StaffPanel.num(sel, "slots")));
        d.value(1, s.server, PanelDraw.WHITE);
        if (sel != null) {
            double tps = sel.has("tps") ? sel.get("tps").getAsDouble() : 0;
            double mspt = sel.has("mspt") ? sel.get("mspt").getAsDouble() : 0;
            String here = panel.plugin().service().serverId();
            // Measuring passes whether the chosen server is this one, which decides whether local
            // or reported values are used.
            button(0, 2, 4, 0, t("panel_btn_measure"), t("panel_measure"),
                    lore(t("panel_measure_d", s.server), t("panel_measure_d2")),
                    () -> measure(sel, s.server.equals(here)));
            d.label(2, t("panel_l_perf", dec(StaffPanel.num(sel, "heapMb") / 1024.0)));
            // The value turns red at 50 ms per tick or more and amber at 30 or more.
            d.value(2, dec(tps) + " · " + Math.round(mspt) + " MS",
                    mspt >= 50 ? PanelDraw.RED : mspt >= 30 ? PanelDraw.AMBER : PanelDraw.WHITE);
        }
        // Row 4 — the mode pool: live modes green, beta modes purple, switched-off modes plain.
        if (StaffPanel.can(s, "pool")) {
            JsonArray pool = StaffPanel.arr(s.serverTab, "pool");
            for (int i = 0; i < pool.size() && i < 9; i++) {
                JsonObject o = pool.get(i).getAsJsonObject();
                String mode = StaffPanel.str(o, "mode");
                String state = StaffPanel.str(o, "state");
                String icon = MODE_ICON.getOrDefault(mode, "sword");
                List<String> l = lore(t("panel_pool_" + state), t("panel_click_state"));
                // Clicking proposes a new state: a live mode is proposed as beta, any other state
                // as live; the pool screen lets the choice change before saving.
                Runnable open = () -> { s.poolMode = mode; s.poolState = "on".equals(state) ? "beta" : "on"; panel.show(p, s, StaffPanel.View.POOL); };
                // Switched-off modes get a plain key; live and beta modes a green or purple
                // coloured key.
                if ("off".equals(state)) {
                    key(i, 3, icon, false, MODE_NAME.get(mode), l, open);
                } else {
                    ckey(i, 3, icon, "on".equals(state) ? "green" : "purple", MODE_NAME.get(mode), l, open);
                }
            }
            d.label(3, t("panel_l_pool"));
            d.legend(3, List.of(new PanelDraw.Seg("■", PanelDraw.SQ_GREEN), new PanelDraw.Seg(t("panel_lg_on"), PanelDraw.GREEN),
                    new PanelDraw.Seg("■", PanelDraw.SQ_VIOLET), new PanelDraw.Seg(t("panel_lg_beta"), PanelDraw.VIOLET)), true);

            // Testers of the beta modes.
            List<String> beta = betaModes();
            // Testers are kept once per account in first-seen order and only for modes now in
            // beta.
            Map<String, JsonObject> testers = new LinkedHashMap<>();
            for (JsonElement e : StaffPanel.arr(s.serverTab, "testers")) {
                JsonObject o = e.getAsJsonObject();
                if (beta.contains(StaffPanel.str(o, "mode"))) testers.putIfAbsent(StaffPanel.str(o, "userId"), o);
            }
            int i = 0;
            for (JsonObject o : testers.values()) {
                // At most six testers are shown at columns 0 to 5; the count still covers all of
                // them.
                if (i >= 6) break;
                String uuid = StaffPanel.str(o, "uuid");
                // Clicking a tester removes them from every current beta mode; entries without a
                // uuid are inert.
                head(i++, 4, uuid, StaffPanel.str(o, "name"), "thead_purple",
                        lore(t("panel_tester_d"), t("panel_click_remove_tester")),
                        uuid == null ? null : () -> tester(uuid, StaffPanel.str(o, "name"), false));
            }
            // The add button is inert while no mode is in beta.
            button(6, 4, 3, 0, t("panel_btn_add"), t("panel_add_tester"),
                    lore(beta.isEmpty() ? t("panel_no_beta") : t("panel_add_tester_d")),
                    beta.isEmpty() ? null : () -> { s.testerPage = 0; panel.show(p, s, StaffPanel.View.TESTER); });
            d.label(4, t("panel_l_testers"));
            d.value(4, String.valueOf(testers.size()), PanelDraw.WHITE);
        }

        // Row 6 — tools and the plugin version.
        tools(5);
        // The version is cut to its first six characters, or "?" when it is not available.
        String version = panel.plugin().teamDesk() == null ? null : panel.plugin().teamDesk().version();
        d.label(5, t("panel_l_plugin"));
        d.value(5, version == null ? "?" : version.substring(0, Math.min(6, version.length())), PanelDraw.WHITE);
    }

    private List<String> betaModes() {
        List<String> out = new ArrayList<>();
        // Beta modes in pool order; tester() and the tester screen both use this list.
        for (JsonElement e : StaffPanel.arr(s.serverTab, "pool")) {
            JsonObject o = e.getAsJsonObject();
            if ("beta".equals(StaffPanel.str(o, "state"))) out.add(StaffPanel.str(o, "mode"));
        }
        return out;
    }

    /** The tools row: announce and the test match. */
    private void tools(int row) {
        int c = 0;
        // Announce takes columns 0 to 3; the test button moves to column 0 when announce is not
        // allowed.
        if (StaffPanel.can(s, "announce")) {
            button(c, row, 4, 0, t("panel_btn_announce"), t("panel_announce"),
                    lore(t("panel_announce_d"), t("panel_click_text")),
                    () -> panel.show(p, s, StaffPanel.View.ANNOUNCE));
            c += 4;
        }
        if (StaffPanel.can(s, "test")) {
            button(c, row, 4, 0, t("panel_btn_test"), t("panel_test"),
                    lore(t("panel_test_d"), t("panel_click_set")),
                    () -> { s.testPlayers.clear(); s.testPlayers.add(p.getUniqueId()); panel.show(p, s, StaffPanel.View.TEST); });
        }
    }

    private void measure(JsonObject sv, boolean here) {
        // On this server the values are read live from TeamDesk and the running games counted; for
        // another server the reported values are used and the game count is 0.
        double tps = here ? TeamDesk.tps() : sv.get("tps").getAsDouble();
        double mspt = here ? TeamDesk.mspt() : sv.get("mspt").getAsDouble();
        int games = here && panel.plugin().games() != null ? panel.plugin().games().games().size() : 0;
        StaffPanel.bar(p, t(here ? "panel_measure_here" : "panel_measure_there",
                s.server, dec(tps), Math.round(mspt), StaffPanel.num(sv, "players"), games), ConsoleUi.CYAN);
    }

    private void tester(String uuid, String name, boolean add) {
        List<String> beta = betaModes();
        // With no beta mode nothing is sent.
        if (beta.isEmpty()) return;
        JsonObject b = new JsonObject();
        b.addProperty("uuid", uuid);
        b.addProperty("add", add);
        JsonArray modes = new JsonArray();
        // The change covers every current beta mode at once.
        beta.forEach(modes::add);
        b.add("modes", modes);
        panel.act(p, "tester", b, res -> {
            StaffPanel.done(p, t(add ? "panel_ok_tester_add" : "panel_ok_tester_remove", name));
            panel.openTab(p, s, StaffPanel.Tab.SERVER);
        });
    }

    private void pool() {
        String mode = s.poolMode;
        // A mode not in the pool list is treated as live; when several entries match, the last one
        // wins.
        String now = "on";
        for (JsonElement e : StaffPanel.arr(s.serverTab, "pool")) {
            if (mode.equals(StaffPanel.str(e.getAsJsonObject(), "mode"))) now = StaffPanel.str(e.getAsJsonObject(), "state");
        }
        tabs(StaffPanel.Tab.SERVER, t("panel_l_server_pool"), t("panel_v_change"));
        key(0, 1, MODE_ICON.getOrDefault(mode, "sword"), false, MODE_NAME.get(mode), lore(), null);
        d.label(1, t("panel_l_mode_now", t("panel_state_" + now)));
        d.value(1, MODE_NAME.get(mode), "beta".equals(now) ? PanelDraw.VIOLET : PanelDraw.WHITE);
        // Each entry is {state, column, width}: live at 0 to 2, beta at 3 and 4, off at 5 to 8.
        String[][] opts = {{"on", "0", "3"}, {"beta", "3", "2"}, {"off", "5", "4"}};
        for (String[] o : opts) {
            boolean on = o[0].equals(s.poolState);
            button(Integer.parseInt(o[1]), 2, Integer.parseInt(o[2]), on ? 1 : 0, t("panel_state_" + o[0]), t("panel_state_" + o[0]),
                    lore(t("panel_pool_" + o[0]), o[0].equals(now) ? t("panel_now") : null,
                            on ? t("panel_chosen") : t("panel_click_choose")),
                    () -> { s.poolState = o[0]; panel.redraw(p, s); });
        }
        d.label(2, t("panel_l_new_state"));
        d.value(2, t("panel_state_" + s.poolState),
                "on".equals(s.poolState) ? PanelDraw.GREEN
                        : "beta".equals(s.poolState) ? PanelDraw.VIOLET : PanelDraw.MUTED);
        d.label(3, t("panel_l_for"));
        d.value(3, t("panel_for_" + s.poolState), PanelDraw.WHITE);
        d.label(4, t("panel_l_servers"));
        d.value(4, t("panel_all"), PanelDraw.WHITE);
        back(t("panel_no_change"), () -> panel.openTab(p, s, StaffPanel.Tab.SERVER));
        // The state is copied so the save uses what was chosen when this screen was drawn.
        String state = s.poolState;
        button(3, 5, 5, 1, t("panel_btn_save"), t("panel_save_pool", MODE_NAME.get(mode), t("panel_state_" + state)),
                lore(t("panel_logged")), () -> {
                    JsonObject b = new JsonObject();
                    b.addProperty("mode", mode);
                    b.addProperty("state", state);
                    Consumer<JsonObject> then = res -> {
                        StaffPanel.done(p, t("panel_ok_pool", MODE_NAME.get(mode), t("panel_state_" + state)));
                        panel.openTab(p, s, StaffPanel.Tab.SERVER);
                    };
                    // Making a mode live is sent directly; beta or off goes through the reason
                    // screen, with POOL as the way back.
                    if ("on".equals(state)) panel.act(p, "pool", b, then);
                    else panel.actWithReason(p, s, "pool", b, t("panel_why_pool", MODE_NAME.get(mode), t("panel_state_" + state)),
                            StaffPanel.View.POOL, then);
                });
    }

    private void tester() {
        tabs(StaffPanel.Tab.SERVER, t("panel_l_server_tester"), t("panel_v_pick"));
        // Only players online on this server are offered, sorted by name ignoring case.
        List<Player> online = new ArrayList<>(Bukkit.getOnlinePlayers());
        online.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        // 36 heads per page fill rows 1 to 4.
        int per = 4 * 9;
        int pages = Math.max(1, (online.size() + per - 1) / per);
        s.testerPage = Math.min(s.testerPage, pages - 1);
        for (int i = 0; i < per && s.testerPage * per + i < online.size(); i++) {
            Player o = online.get(s.testerPage * per + i);
            // The uuid is sent without dashes, the same form used for test players.
            String uuid = o.getUniqueId().toString().replace("-", "");
            head(i % 9, 1 + i / 9, uuid, o.getName(), "phead", lore(t("panel_click_add_tester")),
                    () -> tester(uuid, o.getName(), true));
        }
        d.label(1, t("panel_l_on_this_server"));
        d.value(1, t("panel_n_players", online.size()), PanelDraw.WHITE);
        d.label(2, t("panel_l_beta_modes"));
        List<String> names = new ArrayList<>();
        for (String mode : betaModes()) names.add(MODE_NAME.get(mode));
        d.value(2, String.join(", ", names), PanelDraw.VIOLET);
        button(0, 5, 3, 0, t("panel_btn_back"), t("panel_back"), lore(t("panel_to_server")),
                () -> panel.openTab(p, s, StaffPanel.Tab.SERVER));
    }

    /** The maps of a mode as {id, title}. */
    private List<String[]> mapsOf(GameKind kind) {
        List<String[]> out = new ArrayList<>();
        switch (kind) {
            // Duels arenas get their display names through arena(); other modes take id and title
            // from their map types.
            case DUELS -> { for (String a : DuelsArena.ALL) out.add(new String[] {a, arena("duels", a)}); }
            case BRIDGE -> { for (BridgeMap b : BridgeMap.values()) out.add(new String[] {b.id, b.title}); }
            case BEDWARS -> { for (BedWarsMap b : BedWarsMap.values()) out.add(new String[] {b.id, b.title}); }
            case SKYWARS -> { for (SkyWarsTheme th : SkyWarsTheme.ALL) out.add(new String[] {th.id, th.title}); }
            case FLAGWARS -> { for (FlagWarsMap f : FlagWarsMap.values()) out.add(new String[] {f.id, f.title}); }
            // Any other kind has no maps, so only the random key is offered.
            default -> { }
        }
        return out;
    }

    private void test() {
        tabs(StaffPanel.Tab.SERVER, t("panel_l_server_test"), t("panel_no_ly"));
        // Row 2 — mode.
        for (int i = 0; i < MODES.size(); i++) {
            String mode = MODES.get(i);
            // Unknown ids fall back to duels.
            GameKind k = GameKind.fromId(mode).orElse(GameKind.DUELS);
            boolean on = k == s.testKind;
            key(i, 1, MODE_ICON.get(mode), on, MODE_NAME.get(mode),
                    lore(on ? t("panel_chosen") : t("panel_click_choose")),
                    () -> {
                        s.testKind = k;
                        s.testMap = null;
                        // Switching mode clears the map and clamps the team size: duels is always
                        // 1, other modes keep the size up to their maximum, so size 4 on a mode
                        // with maximum 2 becomes 2, and a size below 1 becomes 1.
                        s.testSize = k == GameKind.DUELS ? 1 : Math.min(s.testSize, k.maxPerSide());
                        if (s.testSize < 1) s.testSize = 1;
                        panel.redraw(p, s);
                    });
        }
        d.label(1, t("panel_l_mode"));
        d.value(1, MODE_NAME.get(s.testKind.id()), PanelDraw.WHITE);
        // Row 3 — map: random plus the mode's own maps.
        boolean any = s.testMap == null;
        key(0, 2, "random", any, t("panel_map_random"), lore(any ? t("panel_chosen") : t("panel_click_choose")),
                () -> { s.testMap = null; panel.redraw(p, s); });
        List<String[]> maps = mapsOf(s.testKind);
        String mapName = t("panel_map_random");
        // Up to eight maps fill columns 1 to 8 after the random key.
        for (int i = 0; i < maps.size() && i < 8; i++) {
            String[] mp = maps.get(i);
            boolean on = mp[0].equals(s.testMap);
            if (on) mapName = mp[1];
            // The icon gets the title and id together, so a map word in either can pick the emoji
            // icon.
            key(1 + i, 2, mapIcon(mp[1] + " " + mp[0]), on, mp[1], lore(on ? t("panel_chosen") : t("panel_click_choose")),
                    () -> { s.testMap = mp[0]; panel.redraw(p, s); });
        }
        d.label(2, t("panel_l_map"));
        d.value(2, mapName, PanelDraw.WHITE);
        // Row 4 — team size.
        int max = s.testKind == GameKind.DUELS ? 1 : s.testKind.maxPerSide();
        for (int n = 1; n <= max; n++) {
            int size = n;
            boolean on = size == s.testSize;
            key(n - 1, 3, "#" + n, on, n == 1 ? t("panel_solo") : t("panel_teams_of", n),
                    lore(on ? t("panel_chosen") : t("panel_click_choose")),
                    () -> { s.testSize = size; panel.redraw(p, s); });
        }
        d.label(3, t("panel_l_team_size"));
        d.value(3, String.valueOf(s.testSize), PanelDraw.WHITE);
        // Row 5 — who: online players not in a game.
        List<Player> online = new ArrayList<>(Bukkit.getOnlinePlayers());
        // Players already in a game are left out when the games service is available.
        online.removeIf(o -> panel.plugin().games() != null && panel.plugin().games().inGame(o.getUniqueId()));
        online.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        // Selected players who have gone offline are dropped before drawing.
        s.testPlayers.removeIf(id -> Bukkit.getPlayer(id) == null);
        // Only the first nine eligible players fit row 4.
        for (int i = 0; i < online.size() && i < 9; i++) {
            Player o = online.get(i);
            boolean on = s.testPlayers.contains(o.getUniqueId());
            head(i, 4, o.getUniqueId().toString().replace("-", ""), o.getName(), on ? "thead_sel" : "phead",
                    lore(on ? t("panel_in_test") : t("panel_click_add_test")),
                    () -> { if (!s.testPlayers.remove(o.getUniqueId())) s.testPlayers.add(o.getUniqueId()); panel.redraw(p, s); });
        }
        d.label(4, t("panel_l_test_players"));
        d.value(4, t("panel_n_chosen", s.testPlayers.size()), PanelDraw.WHITE);
        // Row 6
        back(t("panel_to_server"), () -> panel.openTab(p, s, StaffPanel.Tab.SERVER));
        button(3, 5, 5, 1, "START", t("panel_test_start"),
                lore(MODE_NAME.get(s.testKind.id()) + " · " + mapName + " · " + t("panel_n_players", s.testPlayers.size()),
                        "/mg test " + testMode() + " …", t("panel_logged")), this::startTest);
    }

    /** The /mg test mode argument for the current setup. */
    private String testMode() {
        // Bedwars with map "x" and teams of 2 gives "bedwars@x#2"; duels never gets a size suffix,
        // so "duels" or "duels@a".
        return s.testKind.id() + (s.testMap == null ? "" : "@" + s.testMap)
                + (s.testKind == GameKind.DUELS ? "" : "#" + s.testSize);
    }

    private void startTest() {
        List<Player> players = new ArrayList<>();
        for (UUID id : s.testPlayers) {
            Player o = Bukkit.getPlayer(id);
            if (o != null) players.add(o);
        }
        // Team size is treated as at least 1 for the check below.
        int size = Math.max(1, s.testSize);
        // SkyWars may start with a single player; other modes need two. Players must fill whole teams.
        if (players.isEmpty() || (s.testKind != GameKind.SKYWARS && players.size() < 2) || players.size() % size != 0) {
            StaffPanel.bar(p, t("panel_test_players_bad", size), PanelDraw.AMBER);
            return;
        }
        JsonObject b = new JsonObject();
        b.addProperty("mode", testMode());
        JsonArray ids = new JsonArray();
        // Player ids are sent without dashes.
        for (Player o : players) ids.add(o.getUniqueId().toString().replace("-", ""));
        b.add("players", ids);
        String mode = testMode();
        panel.act(p, "test", b, res -> {
            // After the service accepts, the test is started on this server through the games
            // command with the arguments "test", the mode and the player names.
            String[] args = new String[2 + players.size()];
            args[0] = "test";
            args[1] = mode;
            for (int i = 0; i < players.size(); i++) args[2 + i] = players.get(i).getName();
            p.closeInventory();
            new GamesCommand(panel.plugin(), panel.plugin().games()).runTest(p, args);
            StaffPanel.done(p, t("panel_ok_test", MODE_NAME.get(s.testKind.id())));
        });
    }

    // ---- announcements --------------------------------------------------------------------------

    private String annText() {
        return switch (s.annTemplate) {
            // Restart uses a fixed text; tournament puts the typed text into its template; custom
            // uses the text as typed, or an empty string when none.
            case "restart" -> t("panel_ann_restart_text");
            case "tournament" -> t("panel_ann_tournament_text", s.annText == null ? "" : s.annText);
            default -> s.annText == null ? "" : s.annText;
        };
    }

    private void announce() {
        int online = StaffPanel.num(s.serverTab, "online");
        int inMatches = StaffPanel.num(s.serverTab, "inMatches");
        tabs(StaffPanel.Tab.SERVER, t("panel_l_server_announce"), t("panel_to_n", online));

        // Row 2 — template: custom, restart, tournament.
        String[][] tpls = {{"custom", "0", "3"}, {"restart", "3", "3"}, {"tournament", "6", "3"}};
        for (String[] o : tpls) {
            boolean on = o[0].equals(s.annTemplate);
            button(Integer.parseInt(o[1]), 1, Integer.parseInt(o[2]), on ? 1 : 0,
                    t("panel_annb_" + o[0]), t("panel_annb_" + o[0]),
                    lore(t("panel_anns_" + o[0]), on ? t("panel_chosen") : t("panel_click_choose")),
                    () -> {
                        s.annTemplate = o[0];
                        // Restart has a fixed text; the others ask for their words.
                        if ("restart".equals(o[0])) panel.redraw(p, s);
                        else panel.ask(p, t("custom".equals(o[0]) ? "panel_ann_hint" : "panel_ann_tournament_hint"),
                                text -> { s.annText = text; panel.redraw(p, s); });
                    });
        }
        d.label(1, t("panel_l_content"));
        d.value(1, annText(), PanelDraw.WHITE);

        // Row 3 — audience, with the player counts.
        String[][] aud = {{"all", "0", String.valueOf(online)}, {"matches", "3", String.valueOf(inMatches)},
                {"stations", "6", String.valueOf(online - inMatches)}};
        String audName = "";
        for (String[] o : aud) {
            boolean on = o[0].equals(s.annAudience);
            // The shown audience is its label with the count, or empty when none matches.
            if (on) audName = t("panel_aud_" + o[0]) + " · " + o[2];
            button(Integer.parseInt(o[1]), 2, 3, on ? 1 : 0, t("panel_aud_" + o[0]), t("panel_aud_" + o[0]),
                    lore(t("panel_aud_" + o[0] + "_d", o[2]), on ? t("panel_chosen") : t("panel_click_choose")),
                    () -> { s.annAudience = o[0]; panel.redraw(p, s); });
        }
        d.label(2, t("panel_l_audience"));
        d.value(2, audName, PanelDraw.WHITE);

        // Row 4 — on-screen seconds.
        int[] secs = {5, 10, 30};
        for (int i = 0; i < secs.length; i++) {
            int seconds = secs[i];
            boolean on = seconds == s.annSeconds;
            key(i, 3, "u_" + seconds + "_s", on, t("panel_on_screen", seconds), lore(on ? t("panel_chosen") : t("panel_click_choose")),
                    () -> { s.annSeconds = seconds; panel.redraw(p, s); });
        }
        d.label(3, t("panel_l_on_screen"));
        d.value(3, t("panel_seconds", s.annSeconds), PanelDraw.WHITE);

        // Row 5 — preview.
        button(0, 4, 4, 0, t("panel_btn_preview"), t("panel_preview"),
                lore(t("panel_preview_d")), () -> {
                    p.closeInventory();
                    // The preview closes the panel and shows the announcement to the viewer only.
                    TeamDesk.showAnnouncement(p, s.annTemplate, s.annText, s.annSeconds);
                });
        d.label(4, t("panel_l_preview_you"));
        back(t("panel_to_server"), () -> panel.openTab(p, s, StaffPanel.Tab.SERVER));
        // The count in the lore follows the chosen audience, computed the same way as the buttons.
        int count = "all".equals(s.annAudience) ? online
                : "matches".equals(s.annAudience) ? inMatches : online - inMatches;
        button(3, 5, 5, 1, t("panel_btn_send"), t("panel_ann_send"),
                lore(t("panel_ann_send_d", count, s.annSeconds), t("panel_logged")), () -> {
                    // Templates other than restart need at least three characters; the prompt
                    // opens again and nothing is sent.
                    if (!"restart".equals(s.annTemplate) && (s.annText == null || s.annText.length() < 3)) {
                        panel.ask(p, t("panel_ann_hint"), text -> { s.annText = text; panel.redraw(p, s); });
                        return;
                    }
                    JsonObject b = new JsonObject();
                    b.addProperty("template", s.annTemplate);
                    // Restart never sends text, since its text is fixed.
                    if (s.annText != null && !"restart".equals(s.annTemplate)) b.addProperty("text", s.annText);
                    b.addProperty("seconds", s.annSeconds);
                    b.addProperty("audience", s.annAudience);
                    // Sending goes through the reason screen, with ANNOUNCE as the way back; the
                    // reply says how many players got it.
                    panel.actWithReason(p, s, "announce", b, t("panel_why_announce"), StaffPanel.View.ANNOUNCE, res -> {
                        StaffPanel.done(p, t("panel_ok_announce", StaffPanel.num(res, "players")));
                        panel.openTab(p, s, StaffPanel.Tab.SERVER);
                    });
                });
    }

    // ---- reason for an action -------------------------------------------------------------------

    private static final List<String> WHY = List.of("bug", "load", "update", "event", "other");
    /**
     * The order matches the span tables in why(): five reasons, plus "none" when giving a reason
     * is optional.
     */
    private static final List<String> WHY_OPTIONAL = List.of("bug", "load", "update", "event", "other", "none");

    /** Asks the staff why before the pending action is sent; "none" is offered when the reason is optional. */
    private void why() {
        // The pending action's label, set in the session before this view opens, is both the
        // sub-screen value and the row 1 value.
        tabs(StaffPanel.Tab.SERVER, t("panel_l_why"), s.whyLabel);
        d.label(1, t("panel_l_action"));
        d.value(1, s.whyLabel, PanelDraw.WHITE);
        boolean optional = StaffPanel.bool(s.rules, "optional");
        List<String> choices = optional ? WHY_OPTIONAL : WHY;
        // The first three reasons take three slots each on row 2; with the optional list three
        // more follow on row 3, otherwise two four-slot buttons at columns 0 to 3 and 4 to 7.
        int[][] span = optional
                ? new int[][] {{0, 0, 3}, {3, 0, 3}, {6, 0, 3}, {0, 1, 3}, {3, 1, 3}, {6, 1, 3}}
                : new int[][] {{0, 0, 3}, {3, 0, 3}, {6, 0, 3}, {0, 1, 4}, {4, 1, 4}};
        for (int i = 0; i < choices.size(); i++) {
            String reason = choices.get(i);
            boolean on = reason.equals(s.why);
            button(span[i][0], 2 + span[i][1], span[i][2], on ? 1 : 0, t("panel_rsn_" + reason), t("panel_reason_" + reason),
                    lore(reason.equals("other") ? t("panel_type_on_sign") : t("panel_why_owner"),
                            on ? t("panel_chosen") : t("panel_click_choose")),
                    () -> {
                        s.why = reason;
                        if (!reason.equals("other")) { panel.redraw(p, s); return; }
                        panel.ask(p, t("panel_reason_hint"), text -> { s.whyText = text; panel.redraw(p, s); });
                    });
        }
        d.label(2, t("panel_l_reason"));
        // Other shows the typed text once there is some; otherwise the reason's label.
        d.value(2, "other".equals(s.why) && s.whyText != null ? s.whyText : t("panel_rsn_" + s.why), PanelDraw.WHITE);
        d.label(3, t("panel_l_other_sign"));
        // Without a stored way back, SERVER is used.
        StaffPanel.View back = s.whyBack == null ? StaffPanel.View.SERVER : s.whyBack;
        back(t("panel_no_change"), () -> panel.show(p, s, back));
        button(3, 5, 5, 1, t("panel_btn_save"), t("panel_tag_why"),
                lore(t("panel_why_owner"), t("panel_logged")),
                () -> {
                    // Other needs at least three characters; the prompt opens again and nothing is
                    // sent.
                    if ("other".equals(s.why) && (s.whyText == null || s.whyText.length() < 3)) {
                        panel.ask(p, t("panel_reason_hint"), text -> { s.whyText = text; panel.redraw(p, s); });
                        return;
                    }
                    // The stored body is copied, so adding the reason does not change the body
                    // kept in the session for another try.
                    JsonObject b = s.whyBody == null ? new JsonObject() : s.whyBody.deepCopy();
                    // "none" adds no reason field at all.
                    if (!"none".equals(s.why)) b.addProperty("why", s.why);
                    if ("other".equals(s.why)) b.addProperty("whyText", s.whyText);
                    Consumer<JsonObject> then = s.whyDone;
                    // The stored callback is copied first and only called when present.
                    panel.act(p, s.whyAction, b, res -> { if (then != null) then.accept(res); });
                });
    }

    // ---- ships ----------------------------------------------------------------------------------

    private JsonObject selected(String list, String idKey, String id) {
        // Linear search by the given id field; each entry needs that field.
        for (JsonElement e : StaffPanel.arr(s.ships, list)) {
            JsonObject o = e.getAsJsonObject();
            if (StaffPanel.str(o, idKey).equals(id)) return o;
        }
        return null;
    }

    private void ships() {
        tabs(StaffPanel.Tab.SHIPS, null, null);
        JsonArray images = StaffPanel.arr(s.ships, "images");
        // The selected image falls back to the first one when none is chosen or the chosen one is
        // gone from the list.
        if (s.image == null || selected("images", "id", s.image) == null) {
            s.image = images.isEmpty() ? null : StaffPanel.str(images.get(0).getAsJsonObject(), "id");
        }
        // Row 2 — reported images.
        int hidden = 0;
        // Up to nine images in row 1, each click selecting one.
        for (int i = 0; i < images.size() && i < 9; i++) {
            JsonObject im = images.get(i).getAsJsonObject();
            String id = StaffPanel.str(im, "id");
            boolean sel = id.equals(s.image);
            boolean hid = StaffPanel.bool(im, "hidden");
            key(i, 1, "k_image", sel, t("panel_image", StaffPanel.str(im, "name")),
                    lore(t("panel_image_of", StaffPanel.str(im, "owner"), StaffPanel.num(im, "reports")),
                            hid ? t("panel_image_hidden") : null,
                            sel ? t("panel_chosen") : t("panel_click_choose")),
                    () -> { s.image = id; panel.redraw(p, s); });
        }
        // hidden counts the whole list, not only the nine drawn images.
        for (JsonElement e : images) if (StaffPanel.bool(e.getAsJsonObject(), "hidden")) hidden++;
        // The count is split into visible and hidden images.
        d.label(1, t("panel_l_images"));
        d.value(1, t("panel_images_v", images.size() - hidden, hidden), PanelDraw.AMBER);
        JsonObject im = s.image == null ? null : selected("images", "id", s.image);
        if (im != null) {
            // Hidden images offer no hide button.
            if (!StaffPanel.bool(im, "hidden")) {
                button(0, 2, 4, 0, t("panel_btn_hide"), t("panel_hide"),
                        lore(t("panel_image_of", StaffPanel.str(im, "owner"), StaffPanel.num(im, "reports")), t("panel_hide_d")),
                        () -> {
                            JsonObject b = new JsonObject();
                            b.addProperty("image", StaffPanel.str(im, "id"));
                            // After hiding, the tab is reopened.
                            panel.act(p, "image_hide", b, res -> { StaffPanel.done(p, t("panel_ok_hide")); panel.openTab(p, s, StaffPanel.Tab.SHIPS); });
                        });
            }
            d.label(2, t("panel_l_image_n", StaffPanel.num(im, "reports")));
            d.value(2, StaffPanel.str(im, "owner"), PanelDraw.WHITE);
        } else {
            d.label(2, t("panel_l_no_images"));
        }

        // Row 4 — ships.
        JsonArray ships = StaffPanel.arr(s.ships, "ships");
        // The selected ship falls back to the first one in the same way as images.
        if (s.ship == null || selected("ships", "userId", s.ship) == null) {
            s.ship = ships.isEmpty() ? null : StaffPanel.str(ships.get(0).getAsJsonObject(), "userId");
        }
        for (int i = 0; i < ships.size() && i < 9; i++) {
            JsonObject sh = ships.get(i).getAsJsonObject();
            String userId = StaffPanel.str(sh, "userId");
            boolean sel = userId.equals(s.ship);
            boolean blocked = StaffPanel.bool(sh, "blocked");
            // The selected ship shows as highlighted even when blocked; unselected blocked ships
            // show red.
            head(i, 3, StaffPanel.str(sh, "uuid"), StaffPanel.str(sh, "name"),
                    sel ? "thead_sel" : blocked ? "thead_red" : "phead",
                    lore(t("panel_ship_of", StaffPanel.str(sh, "name")),
                            StaffPanel.str(sh, "server") == null ? t("panel_offline") : StaffPanel.str(sh, "server"),
                            blocked ? t("panel_ship_blocked") : t("panel_ship_changes", StaffPanel.num(sh, "changes")),
                            sel ? t("panel_chosen") : t("panel_click_choose")),
                    () -> { s.ship = userId; panel.redraw(p, s); });
        }
        d.legend(3, List.of(new PanelDraw.Seg(t("panel_l_ships"), PanelDraw.LABEL),
                new PanelDraw.Seg("■", PanelDraw.SQ_RED), new PanelDraw.Seg(t("panel_lg_blocked"), PanelDraw.RED)), false);
        d.value(3, String.valueOf(ships.size()), PanelDraw.WHITE);

        // Row 5 — the selected ship.
        JsonObject sh = s.ship == null ? null : selected("ships", "userId", s.ship);
        if (sh != null) {
            boolean blocked = StaffPanel.bool(sh, "blocked");
            // Cleaning is always offered; blocking only for an unblocked ship; unblocking only
            // with the shipUnblock right.
            button(0, 4, 4, 0, t("panel_btn_clean"), t("panel_clean_of", StaffPanel.str(sh, "name")),
                    lore(t("panel_clean_d"), t("panel_click_reason")), () -> shipAct(StaffPanel.Act.CLEAN));
            if (!blocked) {
                button(4, 4, 4, 2, t("panel_btn_block"), t("panel_block_of", StaffPanel.str(sh, "name")),
                        lore(t("panel_block_d"), t("panel_click_reason")), () -> shipAct(StaffPanel.Act.BLOCK));
            } else if (StaffPanel.can(s, "shipUnblock")) {
                button(4, 4, 4, 0, t("panel_btn_unblock"), t("panel_unblock_of", StaffPanel.str(sh, "name")),
                        lore(t("panel_unblock_d"), t("panel_click_reason")), () -> shipAct(StaffPanel.Act.UNBLOCK));
            }
            d.label(4, t("panel_l_ship_n", StaffPanel.num(sh, "changes")));
            d.value(4, StaffPanel.str(sh, "name"), blocked ? PanelDraw.RED : PanelDraw.WHITE);
        }
        d.label(5, t("panel_l_ships_total"));
        // The total comes from the server data and can exceed the nine heads drawn.
        d.value(5, String.valueOf(StaffPanel.num(s.ships, "total")), PanelDraw.WHITE);
    }

    private void shipAct(StaffPanel.Act act) {
        // Ship actions start with the build reason and no typed text.
        s.act = act;
        s.reason = "build";
        s.reasonText = null;
        panel.show(p, s, StaffPanel.View.SHIP_ACT);
    }

    private void shipAct() {
        JsonObject sh = selected("ships", "userId", s.ship);
        // An empty object stands in when the selected ship has left the list, so the screen still
        // draws; ship is the final copy the button's lambda needs.
        if (sh == null) sh = new JsonObject();
        JsonObject ship = sh;
        tabs(StaffPanel.Tab.SHIPS, t("panel_l_ships_act", t("panel_act_" + actKey())), StaffPanel.str(sh, "name"));
        head(0, 1, StaffPanel.str(sh, "uuid"), StaffPanel.str(sh, "name"), "phead", lore(t("panel_ship_changes", StaffPanel.num(sh, "changes"))), null);
        d.label(1, t("panel_l_ship_where", StaffPanel.str(sh, "server") == null ? t("panel_offline") : StaffPanel.str(sh, "server")));
        d.value(1, t("panel_changes_v", StaffPanel.num(sh, "changes")), PanelDraw.WHITE);
        // Each entry is {reason, column, width}: build at 0 to 3, image at 4 to 6, other at 7 and
        // 8.
        String[][] opts = {{"build", "0", "4"}, {"image", "4", "3"}, {"other", "7", "2"}};
        for (String[] o : opts) {
            boolean on = o[0].equals(s.reason);
            button(Integer.parseInt(o[1]), 2, Integer.parseInt(o[2]), on ? 1 : 0, t("panel_rsn_" + o[0]), t("panel_reason_" + o[0]),
                    lore(t("panel_reason_" + o[0] + "_d"), on ? t("panel_chosen") : t("panel_click_choose")),
                    () -> chooseReason(o[0]));
        }
        d.label(2, t("panel_l_reason"));
        d.value(2, "other".equals(s.reason) && s.reasonText != null ? s.reasonText : t("panel_rsn_" + s.reason), PanelDraw.WHITE);
        d.label(3, t("panel_l_undo"));
        // The undo row names the opposite action for block and unblock; cleaning cannot be undone.
        d.value(3, s.act == StaffPanel.Act.BLOCK ? t("panel_btn_unblock")
                : s.act == StaffPanel.Act.UNBLOCK ? t("panel_btn_block") : t("panel_no"), PanelDraw.WHITE);
        back(t("panel_to_ships"), () -> panel.openTab(p, s, StaffPanel.Tab.SHIPS));
        String verb = t("panel_btn_" + actKey());
        // Unblocking is drawn green, cleaning and blocking red.
        button(3, 5, 5, s.act == StaffPanel.Act.UNBLOCK ? 1 : 2, verb, verb,
                lore(t("panel_" + actKey() + "_d"), t("panel_logged")), () -> {
                    // Other needs at least three characters; the prompt opens again and nothing is
                    // sent.
                    if ("other".equals(s.reason) && (s.reasonText == null || s.reasonText.length() < 3)) {
                        chooseReason("other");
                        return;
                    }
                    JsonObject b = new JsonObject();
                    b.addProperty("user", StaffPanel.str(ship, "userId"));
                    b.addProperty("reason", s.reason);
                    if ("other".equals(s.reason)) b.addProperty("text", s.reasonText);
                    // Only block and unblock send the blocked flag, true for block; cleaning uses
                    // its own action.
                    if (s.act != StaffPanel.Act.CLEAN) b.addProperty("blocked", s.act == StaffPanel.Act.BLOCK);
                    StaffPanel.Act act = s.act;
                    panel.act(p, act == StaffPanel.Act.CLEAN ? "ship_clear" : "ship_block", b, res -> {
                        // The success key follows the act, for example BLOCK gives
                        // "panel_ok_block".
                        StaffPanel.done(p, t("panel_ok_" + act.name().toLowerCase(Locale.ROOT), StaffPanel.str(ship, "name")));
                        panel.openTab(p, s, StaffPanel.Tab.SHIPS);
                    });
                });
    }
}
