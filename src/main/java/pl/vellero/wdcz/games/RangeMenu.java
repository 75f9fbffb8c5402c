package pl.vellero.wdcz.games;

import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

import pl.vellero.wdcz.Messages;

/** Settings menu for the shooting range: four option rows (target / distance / count / movement) addressed through
 * {@link #slot}, the outline toggle alone at slot {@link #OUTLINE}, a summary tile and a close button. {@code onChange}
 * runs after every settings change. In pack mode the options render as console keys, the wide bottom strip closes the
 * menu, and every change reopens the menu so the pack title shows the new values. */
final class RangeMenu implements InventoryHolder {
    /**
     * Six rows of nine. Rows 0 to 3 hold the options, and row 5 holds the summary (45, column 0)
     * and close (53, column 8).
     */
    static final int SIZE = 54;
    /** Slot of the outline toggle, at the end of the target row. */
    static final int OUTLINE = 7;
    static final int SUMMARY = 45;
    static final int CLOSE = 53;
    /** Pack-mode bottom strip: each of these slots shows the summary and closes the menu when clicked. */
    static final Set<Integer> DONE_WIDE = Set.of(47, 48, 49, 50, 51);
    /** Per-row offset of the options from column 0 (see {@link #slot}). */
    static final int[] OFFSET = {0, 0, 0, 0};

    /** The single place where the screen (row, index) goes into an inventory slot. */
    static int slot(int row, int i) {
        // Example: slot(1, 2) = 9 + 0 + 2 = 11. OFFSET needs one entry per option row, so a row
        // above 3 throws here.
        return row * 9 + OFFSET[row] + i;
    }

    /** Inverse of {@link #slot}: the option under a slot = {row kind, value from that row's list}, e.g.
     * {"distance", "50"}; {@link #OUTLINE} = {"outline", ""}; anything outside the options = null. */
    static String[] optionAt(int slot) {
        // Checked before the row arithmetic, since slot 7 is row 0, index 7, which is past the
        // five targets and would otherwise give null.
        if (slot == OUTLINE) return new String[]{"outline", ""};
        int row = slot / 9;
        // OFFSET is read only for rows that have an entry. Example: slot 47 gives row 5, and the
        // check below then returns null.
        int i = slot % 9 - (row < OFFSET.length ? OFFSET[row] : 0);
        if (slot < 0 || row >= OFFSET.length || i < 0) return null;
        List<String> l = switch (row) {
            case 0 -> RangeSettings.TARGETS;
            // Numbers travel as strings here, and apply parses them back to int.
            case 1 -> RangeSettings.DISTANCES.stream().map(String::valueOf).toList();
            case 2 -> RangeSettings.COUNTS.stream().map(String::valueOf).toList();
            default -> RangeSettings.MOVES;
        };
        if (i >= l.size()) return null;
        // Must stay in the same order as the cases of the switch above.
        String[] kind = {"target", "distance", "count", "move"};
        return new String[]{kind[row], l.get(i)};
    }

    /** Applies the option under a slot to the settings; {@code false} when the slot isn't an option. */
    static boolean apply(RangeSettings s, int slot) {
        String[] o = optionAt(slot);
        if (o == null) return false;
        // Outline flips the current value, while every other kind sets it. Only the five kinds
        // produced by optionAt reach this switch, so default means "move".
        switch (o[0]) {
            case "target" -> s.target = o[1];
            case "outline" -> s.outline = !s.outline;
            case "distance" -> s.distance = Integer.parseInt(o[1]);
            case "count" -> s.count = Integer.parseInt(o[1]);
            default -> s.move = o[1];
        }
        return true;
    }

    /** Pack key icons for the target and movement rows, in the order of the lists in {@link RangeSettings}. */
    static final String[] TARGET_ICONS = {"figure", "iron", "diamond", "shield", "target"};
    static final String[] MOVE_ICONS = {"stand", "strafe", "random", "jump", "fwd", "flee", "circle", "shuffle"};

    private final GameManager games;
    private final GameMessages lang;
    private final RangeSettings settings;
    private final Runnable onChange;
    private final boolean pack;
    private final boolean polish;
    private Inventory inventory;

    RangeMenu(GameManager games, Player player, RangeSettings settings, boolean pack, Runnable onChange) {
        this.games = games;
        // Language and Polish mode are fixed when the menu is built and are not re-read on later
        // renders.
        this.lang = GameMessages.of(player);
        this.settings = settings;
        this.onChange = onChange;
        this.pack = pack;
        this.polish = Messages.polish(player.locale());
        // The holder is this menu, which is what refresh checks before reopening.
        this.inventory = Bukkit.createInventory(this, SIZE, title());
        render();
    }

    Component title() {
        return pack ? ConsoleUi.title(ConsoleUi.Kind.RANGE, polish, values())
                : Component.text(lang.get("tr_menu_title"));
    }

    /** The pack title's values (value name + icon) per row. */
    List<ConsoleUi.Value> values() {
        // One entry per option row, in row order; the outline toggle has no title value.
        return List.of(
                new ConsoleUi.Value(ConsoleUi.value(lang, "tr_t_" + settings.target),
                        ConsoleUi.INK, TARGET_ICONS[RangeSettings.TARGETS.indexOf(settings.target)]),
                new ConsoleUi.Value(ConsoleUi.value(lang, "tr_dist", settings.distance),
                        ConsoleUi.INK, "#" + settings.distance),
                new ConsoleUi.Value(countName(settings.count), ConsoleUi.INK, "#" + settings.count),
                new ConsoleUi.Value(ConsoleUi.value(lang, "tr_m_" + settings.move),
                        ConsoleUi.INK, MOVE_ICONS[RangeSettings.MOVES.indexOf(settings.move)]));
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    private String msg(String key, Object... args) {
        return lang.get(key, args);
    }

    void render() {
        // Cleared first so no item from the previous render stays in a slot that this render
        // leaves empty.
        inventory.clear();
        if (pack) {
            renderKeys();
            return;
        }
        // Row 0 - target of the shooting range (the list order = RangeSettings.TARGETS)
        List<String> targets = RangeSettings.TARGETS;
        // Materials are paired by index with RangeSettings.TARGETS; mv below is paired with MOVES
        // the same way.
        Material[] tg = {Material.PLAYER_HEAD, Material.IRON_CHESTPLATE, Material.DIAMOND_CHESTPLATE,
                Material.SHIELD, Material.TARGET};
        for (int i = 0; i < targets.size(); i++) {
            inventory.setItem(slot(0, i), ConsoleItems.option(tg[i], 1, msg("tr_t_" + targets.get(i)),
                    msg("tr_t_" + targets.get(i) + "_sub"), settings.target.equals(targets.get(i))));
        }
        inventory.setItem(OUTLINE, ConsoleItems.option(Material.GLOW_INK_SAC, 1, msg("tr_outline"),
                msg(settings.outline ? "tr_on" : "tr_off"), settings.outline));

        // Row 1 - distance to the targets
        for (int i = 0; i < RangeSettings.DISTANCES.size(); i++) {
            int d = RangeSettings.DISTANCES.get(i);
            // The stack size is the distance itself, so the tile shows the number (at most 50
            // here).
            inventory.setItem(slot(1, i), ConsoleItems.option(Material.ARROW, d, msg("tr_dist", d), "",
                    settings.distance == d));
        }
        // Row 2 - how many targets get set up
        for (int i = 0; i < RangeSettings.COUNTS.size(); i++) {
            int c = RangeSettings.COUNTS.get(i);
            inventory.setItem(slot(2, i), ConsoleItems.option(Material.PLAYER_HEAD, c, countName(c), "",
                    settings.count == c));
        }
        // Row 3 - targets' movement
        Material[] mv = {Material.ARMOR_STAND, Material.FEATHER, Material.RABBIT_FOOT, Material.SLIME_BALL,
                Material.PISTON, Material.SUGAR, Material.COMPASS, Material.FIREWORK_STAR};
        for (int i = 0; i < RangeSettings.MOVES.size(); i++) {
            String m = RangeSettings.MOVES.get(i);
            inventory.setItem(slot(3, i), ConsoleItems.option(mv[i], 1, msg("tr_m_" + m),
                    msg("tr_m_" + m + "_sub"), settings.move.equals(m)));
        }
        // Summary of the whole at the bottom + exit
        inventory.setItem(SUMMARY, ConsoleItems.option(Material.PAPER, 1, summary(), "", false));
        inventory.setItem(CLOSE, ConsoleItems.option(Material.BARRIER, 1, msg("tr_close"), "", false));
    }

    private void renderKeys() {
        List<String> targets = RangeSettings.TARGETS;
        for (int i = 0; i < targets.size(); i++) {
            inventory.setItem(slot(0, i), ConsoleUi.key(TARGET_ICONS[i], settings.target.equals(targets.get(i)),
                    msg("tr_t_" + targets.get(i)), List.of(msg("tr_t_" + targets.get(i) + "_sub"))));
        }
        inventory.setItem(OUTLINE, ConsoleUi.key("outline", settings.outline, msg("tr_outline"),
                List.of(msg(settings.outline ? "tr_on" : "tr_off"))));
        for (int i = 0; i < RangeSettings.DISTANCES.size(); i++) {
            int d = RangeSettings.DISTANCES.get(i);
            inventory.setItem(slot(1, i), ConsoleUi.key("#" + d, settings.distance == d, msg("tr_dist", d), List.of()));
        }
        for (int i = 0; i < RangeSettings.COUNTS.size(); i++) {
            int c = RangeSettings.COUNTS.get(i);
            inventory.setItem(slot(2, i), ConsoleUi.key("#" + c, settings.count == c, countName(c), List.of()));
        }
        for (int i = 0; i < RangeSettings.MOVES.size(); i++) {
            String m = RangeSettings.MOVES.get(i);
            inventory.setItem(slot(3, i), ConsoleUi.key(MOVE_ICONS[i], settings.move.equals(m),
                    msg("tr_m_" + m), List.of(msg("tr_m_" + m + "_sub"))));
        }
        // All five strip slots get the same tile, and click treats each of them as close.
        for (int s : DONE_WIDE) inventory.setItem(s, ConsoleUi.blank(msg("tr_close"), List.of(summary())));
    }

    /** Count label: tr_count_one for 1, tr_count_few below 5, tr_count_many from 5 up. */
    String countName(int c) {
        // Examples: 1 gives tr_count_one, 2 and 3 give tr_count_few, and 5 gives tr_count_many.
        if (c == 1) return msg("tr_count_one");
        return c < 5 ? msg("tr_count_few", c) : msg("tr_count_many", c);
    }

    String summary() {
        return countName(settings.count) + " · " + msg("tr_t_" + settings.target) + " · "
                + msg("tr_dist", settings.distance) + " · " + msg("tr_m_" + settings.move);
    }

    void click(InventoryClickEvent e, Player p) {
        // Every click is cancelled, including those in the player's own inventory, so no item can
        // be moved.
        e.setCancelled(true);
        int raw = e.getRawSlot();
        // Raw slots from 54 up belong to the player's inventory and are ignored.
        if (raw < 0 || raw >= SIZE) return;
        // In pack mode slot 53 is an ordinary slot; outside pack mode the strip slots close
        // nothing.
        if (pack ? DONE_WIDE.contains(raw) : raw == CLOSE) {
            // The close runs on the next tick instead of inside the click event.
            Bukkit.getScheduler().runTask(games.plugin(), p::closeInventory);
            return;
        }
        // Summary and empty slots end here, with no sound and no onChange.
        if (!apply(settings, raw)) return;
        p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 0.5F, 1.4F);
        render(); // the summary & highlight rewritten straight away
        onChange.run();
        // An open inventory keeps its title, so only a reopen shows the new values.
        if (pack) refresh(p);
    }

    /** Reopens the menu with a fresh inventory so the pack title shows the new values, if the player still has it open. */
    private void refresh(Player p) {
        Bukkit.getScheduler().runTask(games.plugin(), () -> {
            // Skipped if the player left or has since closed or switched away from this menu.
            if (!p.isOnline() || p.getOpenInventory().getTopInventory().getHolder(false) != this) return;
            // Replaces the field, so later clicks and renders work on the reopened inventory.
            inventory = Bukkit.createInventory(this, SIZE, title());
            render();
            p.openInventory(inventory);
        });
    }
}
