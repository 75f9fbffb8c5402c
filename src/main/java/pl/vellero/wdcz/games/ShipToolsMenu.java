/*
 * Builds and serves a per-player 54-slot chest console whose items reflect that player's current
 * state: the block selection, clipboard, whether they own the build deck, its spawn, terminals,
 * object mover and lifts. The constructor creates the inventory with this object as holder and
 * renders it at once. A click is cancelled, mapped by raw slot to one yard or tool call in handle,
 * answered with a button sound, and followed by refresh. The pack flag switches between icon-keyed
 * items under a ConsoleUi title with live readouts and plain materials under a text title.
 */
package pl.vellero.wdcz.games;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.InventoryHolder;

import pl.vellero.wdcz.Messages;

/**
 * The Build World's tool console: a chest GUI over {@link ShipTools}, the
 * spawn and terminal settings, the station mover and the lifts. Every item
 * runs the same call the matching command does.
 */
final class ShipToolsMenu implements InventoryHolder {

    /**
     * Six rows of nine slots, 0 to 53; click treats any raw slot at or above this as outside the
     * menu.
     */
    static final int SIZE = 54;

    /** Slot of every tool. */
    static final int CORNER_A = 0, CORNER_B = 1, CLEAR = 2;
    /**
     * Rows start at multiples of nine, so 9, 18, 27 and 36 are the first slots of rows two to
     * five.
     */
    static final int MOVE_1 = 9, MOVE_5 = 10, MOVE_SIDE = 11, ROTATE = 18;
    static final int COPY = 27, PASTE = 28, STACK = 29;
    static final int SPAWN_HERE = 36, SPAWN_RESET = 37, TERMINAL = 38;
    /** Station object mover. */
    static final int OBJ_MOVE = 39, OBJ_ROTATE = 40, OBJ_CONFIRM = 41, OBJ_RESET = 42;
    /** Lift toggle. */
    static final int LIFT = 43;
    /** Slots that all run undo in the pack layout. */
    static final java.util.Set<Integer> UNDO = java.util.Set.of(46, 47, 48, 49);
    /**
     * Last slot of the bottom row; click handles it before handle is consulted.
     */
    static final int CLOSE = 53;

    /** Ship-console icon keys, row by row. */
    static final List<List<String>> KEYS = List.of(
            List.of("#1", "#2", "none"),
            List.of("fwd", "#5", "long"),
            List.of("circle"),
            List.of("plus", "check", "cube_cyan"),
            List.of("stand", "none", "sword", "long", "circle", "check", "none", "stairs"));

    private final ShipYard yard;
    private final Player player;
    private final GameMessages lang;
    /**
     * Chooses icon keys and the ConsoleUi title over fallback materials and plain text, and picks
     * the undo layout.
     */
    private final boolean pack;
    private final boolean polish;
    /**
     * Not final because refresh in pack mode replaces it with a freshly titled inventory.
     */
    private org.bukkit.inventory.Inventory inventory;

    ShipToolsMenu(ShipYard yard, Player player, boolean pack) {
        this.yard = yard;
        this.player = player;
        this.lang = GameMessages.of(player);
        this.pack = pack;
        this.polish = Messages.polish(player.locale());
        // Passing this as holder lets the open view be matched back to this menu; render must
        // follow because it writes into this inventory.
        this.inventory = org.bukkit.Bukkit.createInventory(this, SIZE, title());
        render();
    }

    @Override
    public org.bukkit.inventory.Inventory getInventory() {
        return inventory;
    }

    private String m(String key, Object... a) {
        return lang.get(key, a);
    }

    /** The build deck the opener is on, or {@code null}. */
    private TrainingMode.Instance deck() {
        return yard.buildDeck(player);
    }

    Component title() {
        // Without the pack the title is static text and carries none of the readouts.
        if (!pack) return Component.text(m("st_tools_title"));
        var deck = deck();
        // Off the build deck the cyan points readout is an empty string.
        String points = deck == null ? "" : yard.changesText(deck.owner, lang);
        return ConsoleUi.title(ConsoleUi.Kind.SHIP_TOOLS, polish, values(),
                new ConsoleUi.Value(points, ConsoleUi.CYAN));
    }

    /** The five readouts shown in the console title. */
    List<ConsoleUi.Value> values() {
        var sel = yard.tools().selection(player.getUniqueId());
        var box = sel == null ? null : sel.box();
        // Facing comes from both yaw and pitch, so looking up or down can change the direction
        // readout.
        int[] facing = ShipTools.facing(player.getLocation().getYaw(), player.getLocation().getPitch());
        var clip = yard.tools().clip(player.getUniqueId());
        var deck = deck();
        // Spawn shows as custom only to the deck owner whose settings hold a spawn; anyone else
        // sees the base label.
        boolean own = deck != null && deck.owner.equals(player.getUniqueId());
        boolean spawn = own && yard.settingsOf(deck.owner).spawn != null;
        return List.of(
                new ConsoleUi.Value(box == null ? "-" : box.dx() + "X" + box.dy() + "X" + box.dz(),
                        box == null ? ConsoleUi.MUTED : ConsoleUi.INK),
                new ConsoleUi.Value(m("st_dir_" + ShipTools.direction(facing)), ConsoleUi.INK),
                new ConsoleUi.Value(m("st_val_cw"), ConsoleUi.INK),
                new ConsoleUi.Value(clip == null ? "-" : m("st_val_clip", clip.cells().size()),
                        clip == null ? ConsoleUi.MUTED : ConsoleUi.INK),
                new ConsoleUi.Value(m(spawn ? "st_val_spawn_own" : "st_val_spawn_base"),
                        spawn ? ConsoleUi.CYAN : ConsoleUi.MUTED));
    }

    void render() {
        // Clearing first stops items from an earlier render lingering in slots this pass does not
        // set.
        inventory.clear();
        var s = yard.tools().selection(player.getUniqueId());
        var box = s == null ? null : s.box();
        // The message receives dx, dy, dz and box.volume(); a missing selection or box falls back
        // to the short "none" text.
        String size = box == null ? m("st_sel_none_short")
                : m("st_sel_size", box.dx(), box.dy(), box.dz(), box.volume());

        // The on flag lights each corner once that corner of the selection is set, independently
        // of the other.
        put(CORNER_A, "#1", Material.LIME_DYE, s != null && s.a != null,
                m("st_tool_corner_a"), List.of(m("st_tool_corner_sub"), size));
        put(CORNER_B, "#2", Material.LIGHT_BLUE_DYE, s != null && s.b != null,
                m("st_tool_corner_b"), List.of(m("st_tool_corner_sub"), size));
        put(CLEAR, "none", Material.BARRIER, false, m("st_tool_clear"), List.of());

        put(MOVE_1, "fwd", Material.ARROW, false, m("st_tool_move", 1), List.of(m("st_tool_move_sub")));
        put(MOVE_5, "#5", Material.SPECTRAL_ARROW, false, m("st_tool_move", 5), List.of(m("st_tool_move_sub")));
        put(MOVE_SIDE, "long", Material.PISTON, false, m("st_tool_move_side"), List.of(m("st_tool_move_side_sub")));
        put(ROTATE, "circle", Material.CLOCK, false, m("st_tool_rotate"), List.of(m("st_tool_rotate_sub")));

        var clip = yard.tools().clip(player.getUniqueId());
        put(COPY, "plus", Material.PAPER, false, m("st_tool_copy"), List.of(m("st_tool_copy_sub")));
        // Paste is lit only while a clipboard exists, and its lore then shows the clipboard's cell
        // count.
        put(PASTE, "check", Material.MAP, clip != null, m("st_tool_paste"),
                List.of(clip == null ? m("st_clip_none") : m("st_tool_paste_sub", clip.cells().size())));
        put(STACK, "cube_cyan", Material.CYAN_STAINED_GLASS, false, m("st_tool_stack"), List.of(m("st_tool_stack_sub")));

        var deck = deck();
        boolean own = deck != null && deck.owner.equals(player.getUniqueId());
        boolean spawn = own && yard.settingsOf(deck.owner).spawn != null;
        put(SPAWN_HERE, "stand", Material.RECOVERY_COMPASS, spawn, m("st_spawn_here"),
                List.of(m(own ? "st_spawn_here_sub" : "st_crew_no_console")));
        put(SPAWN_RESET, "none", Material.COMPASS, false, m("st_spawn_reset"), List.of(m("st_spawn_reset_sub")));
        // Non-owners count zero terminals, so the tool is unlit and shows 0 against
        // ShipTerminals.MAX.
        int terms = own ? yard.settingsOf(deck.owner).terminals.size() : 0;
        put(TERMINAL, "sword", Material.POLISHED_DEEPSLATE, terms > 0, m("st_term_here"),
                List.of(m(own ? "st_term_here_sub" : "st_crew_no_console"),
                        m("st_term_count", terms, ShipTerminals.MAX)));

        var mv = yard.mover().move(player.getUniqueId());
        // Three cases: no move running, a move waiting for an object to be chosen, or the chosen
        // object's name.
        String picked = mv == null ? m("st_obj_off")
                : mv.id == null ? m("st_obj_choose")
                : ShipMover.name(lang, mv.id);
        // Non-owners see zero moved objects out of all StationLayout.IDS.
        int moved = own ? yard.layoutOf(deck.owner).placements().size() : 0;
        put(OBJ_MOVE, "long", Material.PISTON, mv != null, m("st_obj_move"),
                List.of(m(own ? "st_obj_move_sub" : "st_obj_owner"), picked,
                        m("st_obj_count", moved, StationLayout.IDS.size())));
        put(OBJ_ROTATE, "circle", Material.CLOCK, false, m("st_obj_rotate"),
                List.of(m("st_obj_rotate_sub")));
        // Confirm lights only when a move has an object chosen and carries no refusal.
        put(OBJ_CONFIRM, "check", Material.LIME_DYE, mv != null && mv.id != null && mv.refusal == null,
                m("st_obj_confirm"), List.of(m("st_obj_confirm_sub")));
        put(OBJ_RESET, "none", Material.COMPASS, false, m("st_obj_reset"), List.of(m("st_obj_reset_sub")));

        // Stops are summed over all shafts; two lifts with 3 and 2 stops show 2 shafts and 5
        // stops.
        var lifts = own ? yard.settingsOf(deck.owner).lifts : java.util.List.<ShipSettings.Lift>of();
        int stops = lifts.stream().mapToInt(l -> l.stops().size()).sum();
        put(LIFT, "stairs", Material.HEAVY_WEIGHTED_PRESSURE_PLATE, !lifts.isEmpty(), m("st_lift_here"),
                List.of(m(own ? "st_lift_here_sub" : "st_crew_no_console"),
                        m("st_lift_count", lifts.size(), ShipLifts.MAX_SHAFTS, stops),
                        m("st_lift_use")));

        // The pack layout fills all four undo slots with blank items; the plain layout puts a
        // single arrow at slot 47.
        if (pack) {
            for (int s2 : UNDO) inventory.setItem(s2, ConsoleUi.blank(m("st_undo"), List.of()));
            inventory.setItem(CLOSE, ConsoleUi.blank(m("tr_close"), List.of()));
        } else {
            inventory.setItem(47, ConsoleItems.option(Material.ARROW, 1, false, m("st_undo"), List.of()));
            inventory.setItem(CLOSE, ConsoleItems.option(Material.BARRIER, 1, false, m("tr_close"), List.of()));
        }
    }

    /**
     * Every tool item goes through ConsoleItems.optionKey, which receives the pack flag along with
     * the icon key and fallback material.
     */
    private void put(int slot, String icon, Material fallback, boolean on, String name, List<String> lore) {
        inventory.setItem(slot, ConsoleItems.optionKey(pack, icon, fallback, on, name, lore));
    }

    void click(InventoryClickEvent e) {
        // Cancelling every click keeps the console items from being taken or moved.
        e.setCancelled(true);
        int raw = e.getRawSlot();
        // Negative slots and slots in the player's own inventory below the chest are ignored.
        if (raw < 0 || raw >= SIZE) return;
        if (raw == CLOSE) {
            // Closed on the next tick, outside the click handler.
            org.bukkit.Bukkit.getScheduler().runTask(yard.plugin(), () -> player.closeInventory());
            return;
        }
        // Slots that are not buttons give no sound and no redraw.
        if (!handle(raw)) return;
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.4f);
        // Redraw so lit states, counts and readouts show what the tool just changed.
        refresh();
    }

    /** Run one tool. Returns {@code false} for slots that are not buttons. */
    boolean handle(int raw) {
        var tools = yard.tools();
        switch (raw) {
            case CORNER_A -> tools.cornerHere(player, true);
            case CORNER_B -> tools.cornerHere(player, false);
            case CLEAR -> tools.clear(player);
            case MOVE_1 -> tools.run(player, ShipTools.Kind.MOVE, 1);
            case MOVE_5 -> tools.run(player, ShipTools.Kind.MOVE, 5);
            // Amounts other than the two forward moves are passed as 0.
            case MOVE_SIDE -> tools.run(player, ShipTools.Kind.MOVE, 0);
            case ROTATE -> tools.run(player, ShipTools.Kind.ROTATE, 0);
            case COPY -> tools.run(player, ShipTools.Kind.COPY, 0);
            case PASTE -> tools.run(player, ShipTools.Kind.PASTE, 0);
            case STACK -> tools.run(player, ShipTools.Kind.STACK, 0);
            case SPAWN_HERE -> yard.setSpawn(player, true);
            case SPAWN_RESET -> yard.setSpawn(player, false);
            case TERMINAL -> yard.addTerminal(player);
            // A started move selects hotbar slot 6 and closes the menu.
            case OBJ_MOVE -> {
                // The slot switch and close happen only if the mover reports the move started.
                if (yard.mover().start(player)) {
                    player.getInventory().setHeldItemSlot(ShipTools.WAND_SLOT);
                    org.bukkit.Bukkit.getScheduler().runTask(yard.plugin(), () -> player.closeInventory());
                }
            }
            case OBJ_ROTATE -> yard.mover().rotate(player);
            case OBJ_CONFIRM -> yard.mover().confirm(player);
            case OBJ_RESET -> yard.mover().reset(player);
            case LIFT -> yard.toggleLift(player);
            default -> {
                // Slot 47 is undo in both layouts; the pack layout also accepts 46, 48 and 49.
                if ((pack && UNDO.contains(raw)) || raw == 47) yard.undo(player);
                else return false;
            }
        }
        // Reported as a button press whenever a slot matched, whatever the called tool did.
        return true;
    }

    void refresh() {
        render();
        // The plain layout's title has no readouts, so redrawing the items in place is enough.
        if (!pack) return;
        org.bukkit.Bukkit.getScheduler().runTask(yard.plugin(), () -> {
            // Skipped if the player left or closed or swapped this menu during the tick delay;
            // getHolder(false) is asked for the live holder without a snapshot.
            if (!player.isOnline() || player.getOpenInventory().getTopInventory().getHolder(false) != this) return;
            // A new inventory is built to carry the recomputed title, then re-rendered and
            // reopened over the old one.
            inventory = org.bukkit.Bukkit.createInventory(this, SIZE, title());
            render();
            player.openInventory(inventory);
        });
    }
}
