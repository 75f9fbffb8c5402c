/*
 * Shows an inventory panel for a Bridge room's settings and writes clicks into the shared
 * BridgeSettings object. Four option rows (course, mode, ghost, blocks) sit above a bottom row
 * with summary, clear and close. slot and optionAt convert between a (row, index) pair and a slot
 * number, and apply writes the clicked option. With pack set, render draws ConsoleUi keys and the
 * title carries the current values, so every change reopens the panel through refresh; otherwise
 * vanilla item icons are used. click runs onChange after each applied option, and onClear after
 * the clear button closes the panel.
 */
package pl.vellero.wdcz.games;

import java.util.List;

import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

import pl.vellero.wdcz.Messages;

/**
 * Panel ustawień pokoju The Bridge: klik w opcję zapisuje ją w ustawieniach pokoju.
 */
final class BridgeMenu implements org.bukkit.inventory.InventoryHolder {

    private final GameManager games;
    private final GameMessages lang;
    /**
     * apply mutates this object in place, so the owner sees changes through the same instance it
     * passed in.
     */
    private final BridgeSettings settings;
    private final Runnable onChange, onClear;
    private final boolean pack;
    /**
     * Computed once from the viewer's locale and passed to ConsoleUi.title.
     */
    private final boolean polish;
    /**
     * Not final: refresh swaps in a new inventory when the title has to change.
     */
    private Inventory inventory;

    /**
     * Six rows of nine slots. 45, 49 and 53 are the first, middle and last slots of the bottom
     * row.
     */
    static final int SIZE = 54, SUMMARY = 45, CLEAR = 49, CLOSE = 53;

    /** Slot i-tej opcji w danym wierszu. */
    static int slot(int row, int i) {
        // With every OFFSET at zero this is plain row-major order, e.g. slot(2, 1) = 19.
        return row * 9 + OFFSET[row] + i;
    }

    /** Mapuje slot na parę (ustawienie, wartość) albo null, gdy slot nie jest opcją. */
    static String[] optionAt(int slot) {
        // Reverses slot. Slot 11 gives row 1, x 2, which is mode clutch. Slot 20 gives row 2, x 2,
        // past the two ghost options, so null. Rows 4 and 5 hold the bottom buttons and are
        // rejected.
        int row = slot / 9, x = slot % 9 - (row < OFFSET.length ? OFFSET[row] : 0);
        if (slot < 0 || row >= OFFSET.length || x < 0) return null;
        List<String> options;
        switch (row) {
            case 0: options = BridgeSettings.COURSES; break;
            case 1: options = BridgeSettings.MODES; break;
            case 2: options = List.of("on", "off"); break;
            default: options = BridgeSettings.BLOCKS; break;
        }
        if (x >= options.size()) return null;
        // The first element names the setting by row, and apply switches on that name.
        return new String[]{new String[]{"course", "mode", "ghost", "blocks"}[row], options.get(x)};
    }

    /** Aplikuje wybór ze slotu do ustawień — true, gdy slot był opcją. */
    static boolean apply(BridgeSettings s, int slot) {
        String[] o = optionAt(slot);
        if (o == null) return false;
        switch (o[0]) {
            // The default branch covers row 3, blocks. Every value comes from the same lists that
            // BridgeSettings.from validates against.
            case "course" -> s.course = o[1];
            case "mode" -> s.mode = o[1];
            case "ghost" -> s.ghost = o[1].equals("on");
            default -> s.blocks = o[1];
        }
        return true;
    }

    BridgeMenu(GameManager games, Player viewer, BridgeSettings settings, boolean pack,
               Runnable onChange, Runnable onClear) {
        this.games = games;
        this.lang = GameMessages.of(viewer);
        this.settings = settings;
        this.onChange = onChange;
        this.onClear = onClear;
        this.pack = pack;
        this.polish = Messages.polish(viewer.locale());
        // The menu is its own holder, so the open inventory leads back to it. The title is fixed
        // when the inventory is created.
        this.inventory = Bukkit.createInventory(this, SIZE, title());
        render();
    }

    net.kyori.adventure.text.Component title() {
        // In pack mode the title shows the current values; otherwise it is a plain localized
        // title.
        return pack ? ConsoleUi.title(ConsoleUi.Kind.BRIDGE, polish, values())
            : net.kyori.adventure.text.Component.text(lang.get("br_title"));
    }

    java.util.List<ConsoleUi.Value> values() {
        // Entries are ordered course, mode, ghost, blocks. The icons are indexed by the value's
        // position in BridgeSettings.COURSES and MODES, so the settings must hold listed values
        // and the icon arrays must stay parallel to those lists.
        return List.of(
            new ConsoleUi.Value(ConsoleUi.value(lang, "br_course_" + settings.course), ConsoleUi.INK,
                COURSE_ICONS[BridgeSettings.COURSES.indexOf(settings.course)]),
            new ConsoleUi.Value(ConsoleUi.value(lang, "br_mode_" + settings.mode), ConsoleUi.INK,
                MODE_ICONS[BridgeSettings.MODES.indexOf(settings.mode)]),
            new ConsoleUi.Value(ConsoleUi.value(lang, settings.ghost ? "br_ghost_on" : "br_ghost_off"), ConsoleUi.INK,
                settings.ghost ? "ghost" : "ghostoff"),
            new ConsoleUi.Value(ConsoleUi.value(lang, "br_blocks_" + settings.blocks),
                TextColor.color(switch (settings.blocks) {
                    // Text color for each palette as an RGB integer. White and any unlisted value
                    // use the default.
                    case "cyan" -> 0x67E8F9;
                    case "purple" -> 0xC4B5FD;
                    case "pink" -> 0xF9A8D4;
                    default -> 0xE6EDF7;
                }), "cube_" + settings.blocks));
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    private String m(String key, Object... args) {
        return lang.get(key, args);
    }

    void render() {
        // Cleared first so a re-render after a click leaves no stale items, for example in
        // pack-only slots.
        inventory.clear();
        if (pack) {
            renderKeys();
            return;
        }
        // Vanilla icons matched by index to BridgeSettings.COURSES. A course without an icon here
        // would index past the array.
        Material[] courseIcons = {Material.SUGAR, Material.LEAD, Material.STONE_BRICK_STAIRS, Material.REPEATER};
        for (int i = 0; i < BridgeSettings.COURSES.size(); i++) {
            String course = BridgeSettings.COURSES.get(i);
            BridgeCourse c = BridgeCourse.of(course);
            // Medal thresholds from BridgeCourse are formatted through TrainingStats.seconds and
            // joined with a middle dot under the subtitle.
            String medals = String.join(" \u00b7 ", java.util.Arrays.stream(c.medals)
                .mapToObj(s -> TrainingStats.seconds(s) + " s").toList());
            inventory.setItem(slot(0, i), ConsoleItems.option(courseIcons[i], 1,
                m("br_course_" + course), m("br_course_" + course + "_sub") + "\n" + medals,
                settings.course.equals(course)));
        }
        Material[] modeIcons = {Material.CLOCK, Material.WHITE_CONCRETE, Material.SLIME_BALL};
        for (int i = 0; i < BridgeSettings.MODES.size(); i++) {
            String mode = BridgeSettings.MODES.get(i);
            inventory.setItem(slot(1, i), ConsoleItems.option(modeIcons[i], 1,
                m("br_mode_" + mode), m("br_mode_" + mode + "_sub"), settings.mode.equals(mode)));
        }
        // Both ghost states are separate items, and exactly one of them is marked selected.
        inventory.setItem(slot(2, 0), ConsoleItems.option(Material.ENDER_EYE, 1,
            m("br_ghost_on"), m("br_ghost_sub"), settings.ghost));
        inventory.setItem(slot(2, 1), ConsoleItems.option(Material.ENDER_PEARL, 1,
            m("br_ghost_off"), "", !settings.ghost));
        for (int i = 0; i < BridgeSettings.BLOCKS.size(); i++) {
            String block = BridgeSettings.BLOCKS.get(i);
            inventory.setItem(slot(3, i),
                ConsoleItems.option(BridgeSettings.blockMaterial(block), 1,
                    m("br_blocks_" + block), "", settings.blocks.equals(block)));
        }
        // Bottom row in vanilla mode. The summary is not an option, so clicks on it change
        // nothing.
        inventory.setItem(SUMMARY, ConsoleItems.option(Material.PAPER, 1, summary(), "", false));
        inventory.setItem(CLEAR, ConsoleItems.option(Material.TNT_MINECART, 1, m("br_clear"), "", false));
        inventory.setItem(CLOSE, ConsoleItems.option(Material.BARRIER, 1, m("tr_close"), "", false));
    }

    static final String[] COURSE_ICONS = {"sprint", "long", "stairs", "zigzag"};
    /**
     * In pack mode the clear button is drawn wide over slots 46 to 51, and click treats any of
     * them as clear. Slot 49 matches CLEAR.
     */
    static final java.util.Set<Integer> CLEAR_WIDE = java.util.Set.of(46, 47, 48, 49, 50, 51);

    /**
     * Per-row column shifts used by slot and optionAt. Its length also sets how many rows count as
     * options.
     */
    static final int[] OFFSET = {0, 0, 0, 0};
    static final String[] MODE_ICONS = {"watch", "infinity", "clutch"};

    private void renderKeys() {
        for (int i = 0; i < BridgeSettings.COURSES.size(); i++) {
            String course = BridgeSettings.COURSES.get(i);
            BridgeCourse c = BridgeCourse.of(course);
            String medals = String.join(" \u00b7 ", java.util.Arrays.stream(c.medals)
                .mapToObj(s -> TrainingStats.seconds(s) + " s").toList());
            inventory.setItem(slot(0, i), ConsoleUi.key(COURSE_ICONS[i], settings.course.equals(course),
                m("br_course_" + course), List.of(m("br_course_" + course + "_sub"), medals)));
        }
        for (int i = 0; i < BridgeSettings.MODES.size(); i++) {
            String mode = BridgeSettings.MODES.get(i);
            inventory.setItem(slot(1, i), ConsoleUi.key(MODE_ICONS[i], settings.mode.equals(mode),
                m("br_mode_" + mode), List.of(m("br_mode_" + mode + "_sub"))));
        }
        inventory.setItem(slot(2, 0), ConsoleUi.key("ghost", settings.ghost,
            m("br_ghost_on"), List.of(m("br_ghost_sub"))));
        inventory.setItem(slot(2, 1), ConsoleUi.key("ghostoff", !settings.ghost,
            m("br_ghost_off"), List.of()));
        for (int i = 0; i < BridgeSettings.BLOCKS.size(); i++) {
            String block = BridgeSettings.BLOCKS.get(i);
            inventory.setItem(slot(3, i), ConsoleUi.key("cube_" + block, settings.blocks.equals(block),
                m("br_blocks_" + block), List.of()));
        }
        // Each cell of the wide clear button gets a blank key with the clear label. Pack mode
        // draws no summary item.
        for (int slot : CLEAR_WIDE)
            inventory.setItem(slot, ConsoleUi.blank(m("br_clear"), List.of()));
        inventory.setItem(CLOSE, ConsoleUi.blank(m("tr_close"), List.of()));
    }

    String summary() {
        // The block palette is not part of the summary text.
        return m("br_course_" + settings.course) + " \u00b7 " + m("br_mode_" + settings.mode) + " \u00b7 "
            + m(settings.ghost ? "br_ghost_on" : "br_ghost_off");
    }

    void click(InventoryClickEvent event, Player viewer) {
        // Cancelled first, so no click moves items into or out of the panel.
        event.setCancelled(true);
        int slot = event.getRawSlot();
        // Raw slots at or above SIZE lie in the player's own inventory, and negative ones come
        // from clicks outside the window. Both are ignored.
        if (slot < 0 || slot >= SIZE) return;
        boolean clearSlot = pack ? CLEAR_WIDE.contains(slot) : slot == CLEAR;
        if (slot == CLOSE || clearSlot) {
            // Closing is deferred to a scheduler task instead of running inside the click event.
            // onClear runs after the close in that same task.
            Bukkit.getScheduler().runTask(games.plugin(), () -> {
                viewer.closeInventory();
                if (clearSlot) onClear.run();
            });
            return;
        }
        // Non-option slots such as the summary or unused cells stop here, with no sound and no
        // callback.
        if (!apply(settings, slot)) return;
        viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.4f);
        render();
        onChange.run();
        // W trybie paczki tytuł ekranu zależy od ustawień, więc panel trzeba otworzyć na nowo.
        if (pack) refresh(viewer);
    }

    /** Otwiera ten sam panel ponownie ze świeżym tytułem. */
    private void refresh(Player viewer) {
        // Runs as a later task. It is skipped if the player is offline or the top inventory no
        // longer belongs to this menu, so it never reopens over another screen.
        Bukkit.getScheduler().runTask(games.plugin(), () -> {
            if (!viewer.isOnline() || viewer.getOpenInventory().getTopInventory().getHolder(false) != this)
                return;
            // A new inventory carries the new title. Its holder is still this menu, so later
            // clicks keep reaching click.
            inventory = Bukkit.createInventory(this, SIZE, title());
            render();
            viewer.openInventory(inventory);
        });
    }
}
