/*
 * Builds and drives a 54-slot chest menu for sparring settings, drawn either as plain item icons
 * or, on a keyboard-pack client, as ConsoleUi keys and a title that carries the current values.
 * Static helpers map between inventory slots and options: slot() lays each option row out nine
 * slots apart, and optionAt() and apply() read a clicked slot back into a SparringSettings. The
 * instance owns one Inventory and shares the SparringSettings it was given, writing clicks into it
 * and redrawing through render(). Close, start and invite clicks close the menu on the next tick
 * before running their callbacks; option clicks call onChange, and on a pack client they also
 * reopen the menu so the title shows the new values.
 */
package pl.vellero.wdcz.games;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

import pl.vellero.wdcz.Messages;

/**
 * The sparring settings menu: pick the mode, level, armor, weapon and hearts, then start; or, in a
 * friend duel, pick a rival and the number of rounds.
 */
final class SparringMenu implements InventoryHolder {

    /**
     * The bottom row of the 54 slots (45 to 53) holds the summary, start and close items; rows 0
     * to 4 hold the options.
     */
    static final int SIZE = 54;
    static final int SUMMARY = 45;
    static final int START = 49;
    static final int CLOSE = 53;

    /** The three slots the start key stretches over on a keyboard-pack client. */
    static final Set<Integer> START_WIDE = Set.of(48, 49, 50);
    /** The four slots the friend-duel fight key stretches over on a keyboard-pack client. */
    static final Set<Integer> FIGHT_WIDE = Set.of(48, 49, 50, 51);

    /** Per-category option icons on a keyboard-pack client. */
    static final String[][] ICONS = {
        { "sword", "bolt", "pulse", "friend" }, { "kadet", "pilot", "warp", "nova" },
        { "none", "iron", "diamond", "netherite" }, { "sword", "axe", "mix" },
    };

    /** First slot of the rival heads, and the slot of the invite key beside them. */
    static final int RIVALS = 9;
    /**
     * Rival heads take slots 9 to 11 in row 1, where a duel has no level row, so at most three
     * rivals are shown and the invite key sits right after them.
     */
    static final int INVITE = 12;
    /** Round counters on a keyboard-pack client. */
    static final String[] ROUND_ICONS = { "#1", "#3", "#5" };

    /** Column offset of the first option in each row. */
    static final int[] OFFSET = { 0, 0, 0, 0, 0 };

    /** Inventory slot of option {@code i} in row {@code row}. */
    static int slot(int row, int i) {
        // With every offset at zero, the result is row * 9 + i; for example slot(2, 3) gives 18 +
        // 3 = 21, the fourth armor option.
        return row * 9 + OFFSET[row] + i;
    }

    /** The option behind an inventory slot: { family, value }, or null. */
    static String[] optionAt(int slot, boolean friend) {
        // Reverses slot(): slot 21 gives row 2 and i 3, so the result is { "armor", "netherite" }.
        int row = slot / 9;
        // The bounds check keeps rows past the option rows, such as the bottom row at 45 to 53,
        // from indexing OFFSET out of range.
        int i = slot % 9 - (row < OFFSET.length ? OFFSET[row] : 0);
        // Row 5 and beyond, negative slots and columns left of the row's offset hold no option, so
        // the menu's own buttons never count as settings.
        if (slot < 0 || row >= OFFSET.length || i < 0) {
            return null;
        }
        // In a duel, row 1 holds rival heads and the invite key, so those slots must not be read
        // as bot levels.
        if (friend && row == 1) {
            return null; // duel settings carry no level
        }
        List<String> opts = switch (row) {
            case 0 -> SparringSettings.MODES;
            case 1 -> SparringSettings.LEVELS;
            case 2 -> SparringSettings.ARMORS;
            case 3 -> SparringSettings.WEAPONS;
            // Row 4 means rounds in a duel and hearts otherwise; the numbers are turned into
            // strings so that every row returns the same { family, value } shape.
            default -> (friend ? SparringSettings.ROUNDS : SparringSettings.HEARTS).stream()
                .map(String::valueOf).toList();
        };
        // Columns past the last option, such as 3 in the weapon row, which has three options, are
        // empty slots.
        if (i >= opts.size()) {
            return null;
        }
        // The family names match the cases in apply(), so each family sets exactly one settings
        // field.
        return new String[] { new String[] { "mode", "level", "armor", "weapon", friend ? "rounds" : "hearts" }[row],
            opts.get(i) };
    }

    /** Applies a clicked slot to {@code s}; false if the slot holds no option. */
    static boolean apply(SparringSettings s, int slot) {
        // The friend flag is read before the change, so a click on the mode row that switches into
        // or out of a duel is still decoded with the current layout.
        String[] o = optionAt(slot, s.friend());
        if (o == null) {
            return false;
        }
        switch (o[0]) {
            case "mode" -> s.mode = o[1];
            case "level" -> s.level = o[1];
            case "armor" -> s.armor = o[1];
            case "weapon" -> s.weapon = o[1];
            // The value came from ROUNDS or HEARTS through String.valueOf, so parsing it cannot
            // fail.
            case "rounds" -> s.rounds = Integer.parseInt(o[1]);
            // The default branch covers "hearts", the only family left.
            default -> s.hearts = Integer.parseInt(o[1]);
        }
        return true;
    }

    /** The rival head at a slot, or null. */
    static UUID rivalAt(List<UUID> rivals, int slot) {
        int i = slot - RIVALS;
        // Only the first three rivals have heads; slot 10 gives i = 1 and the second rival, and
        // slots with no head return null.
        return i >= 0 && i < Math.min(3, rivals.size()) ? rivals.get(i) : null;
    }

    /** The selected rival, falling back to the first offer. */
    static UUID rival(SparringSettings s, List<UUID> rivals) {
        // A chosen rival who is no longer on the offer list is ignored, so the selection falls
        // back to the first offer, or to null when there are no offers.
        if (s.rival != null && rivals.contains(s.rival)) {
            return s.rival;
        }
        return rivals.isEmpty() ? null : rivals.get(0);
    }

    /**
     * Used only for its plugin, to schedule the next-tick tasks.
     */
    private final GameManager games;
    private final GameMessages lang;
    /**
     * Shared with the caller: clicks change this object in place, and onChange lets the caller
     * react.
     */
    private final SparringSettings settings;
    private final Runnable onChange;
    private final Runnable onStart;
    /**
     * True for a keyboard-pack client, which draws ConsoleUi keys and shows the values in the
     * title instead of item icons.
     */
    private final boolean pack;
    /**
     * Picks the Polish or the other wording of the pack title, from the player's locale.
     */
    private final boolean polish;
    private final List<UUID> rivals;
    private final Runnable onInvite;
    /**
     * Not final because refresh() replaces it with a new inventory whenever the pack title has to
     * change.
     */
    private Inventory inventory;

    SparringMenu(GameManager games, Player player, SparringSettings settings, boolean pack,
        Runnable onChange, Runnable onStart) {
        // A menu with no rival offers and an invite action that does nothing.
        this(games, player, settings, pack, onChange, onStart, List.of(), () -> { });
    }

    SparringMenu(GameManager games, Player player, SparringSettings settings, boolean pack,
        Runnable onChange, Runnable onStart, List<UUID> rivals, Runnable onInvite) {
        this.games = games;
        this.lang = GameMessages.of(player);
        this.settings = settings;
        this.onChange = onChange;
        this.onStart = onStart;
        this.pack = pack;
        this.polish = Messages.polish(player.locale());
        // The rival list is copied, so later changes to the caller's list do not move heads
        // between slots.
        this.rivals = List.copyOf(rivals);
        this.onInvite = onInvite;
        // The title is fixed when an inventory is created, so it is built from the current
        // settings before the first render.
        this.inventory = Bukkit.createInventory(this, SIZE, title());
        render();
    }

    Component title() {
        if (!pack) {
            return Component.text(lang.get("sp_title"));
        }
        // The duel variant of the title takes five values: mode, rival, armor, weapon and rounds.
        return ConsoleUi.title(
            settings.friend() ? ConsoleUi.Kind.SPARRING_FRIEND : ConsoleUi.Kind.SPARRING, polish, values());
    }

    private String rivalName() {
        UUID id = rival(settings, rivals);
        Player r = id == null ? null : Bukkit.getPlayer(id);
        // Yields null both when there is no rival and when the rival is not online, and callers
        // show the "none" text in either case.
        return r == null ? null : r.getName();
    }

    List<ConsoleUi.Value> values() {
        if (settings.friend()) {
            String rival = rivalName();
            return List.of(
                new ConsoleUi.Value(ConsoleUi.value(lang, "sp_mode_friend"), ConsoleUi.INK, "friend"),
                rival == null ? new ConsoleUi.Value(m("sp_rival_none_v"), ConsoleUi.MUTED)
                    : new ConsoleUi.Value(rival, ConsoleUi.CYAN),
                new ConsoleUi.Value(ConsoleUi.value(lang, "sp_armor_" + settings.armor),
                    ConsoleUi.INK, ICONS[2][SparringSettings.ARMORS.indexOf(settings.armor)]),
                new ConsoleUi.Value(ConsoleUi.value(lang, "sp_weapon_" + settings.weapon),
                    ConsoleUi.INK, ICONS[3][SparringSettings.WEAPONS.indexOf(settings.weapon)]),
                new ConsoleUi.Value(m("sp_rounds_" + settings.rounds), ConsoleUi.INK));
        }
        return List.of(
            new ConsoleUi.Value(ConsoleUi.value(lang, "sp_mode_" + settings.mode),
                ConsoleUi.INK, ICONS[0][SparringSettings.MODES.indexOf(settings.mode)]),
            new ConsoleUi.Value(ConsoleUi.value(lang, "sp_level_" + settings.level),
                levelColor(settings.level), ICONS[1][SparringSettings.LEVELS.indexOf(settings.level)]),
            new ConsoleUi.Value(ConsoleUi.value(lang, "sp_armor_" + settings.armor),
                ConsoleUi.INK, ICONS[2][SparringSettings.ARMORS.indexOf(settings.armor)]),
            new ConsoleUi.Value(ConsoleUi.value(lang, "sp_weapon_" + settings.weapon),
                ConsoleUi.INK, ICONS[3][SparringSettings.WEAPONS.indexOf(settings.weapon)]),
            new ConsoleUi.Value(ConsoleUi.value(lang, "sp_hearts", settings.hearts),
                ConsoleUi.INK, "\u2665" + settings.hearts));
    }

    static TextColor levelColor(String level) {
        return switch (level) {
            case "kadet" -> TextColor.color(0x94A3B8);
            case "pilot" -> TextColor.color(0x22D3EE);
            case "warp" -> TextColor.color(0xA78BFA);
            // Levels other than the first three named cases, including any unknown string, get
            // this last color.
            default -> TextColor.color(0xFBBF24);
        };
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    private String m(String key, Object... args) {
        return lang.get(key, args);
    }

    void render() {
        // Clearing first removes items from the other layout, such as level icons left in row 1
        // after switching into a duel.
        inventory.clear();
        if (pack) {
            // The pack layout is drawn in full by renderKeys(), so none of the icon code below
            // runs for it.
            renderKeys();
            return;
        }
        Material[] modeIcons = { Material.NETHERITE_SWORD, Material.FEATHER, Material.CLOCK, Material.TOTEM_OF_UNDYING };
        for (int i = 0; i < SparringSettings.MODES.size(); i++) {
            String mode = SparringSettings.MODES.get(i);
            inventory.setItem(slot(0, i), ConsoleItems.option(modeIcons[i], 1, m("sp_mode_" + mode),
                m("sp_mode_" + mode + "_sub"), settings.mode.equals(mode)));
        }
        Material[] levelIcons = { Material.IRON_SWORD, Material.DIAMOND_SWORD, Material.NETHER_STAR, Material.END_CRYSTAL };
        if (settings.friend()) {
            // A duel has no level row: it shows the rivals to choose among instead.
            renderRivals();
        } else {
            for (int i = 0; i < SparringSettings.LEVELS.size(); i++) {
                String level = SparringSettings.LEVELS.get(i);
                inventory.setItem(slot(1, i), ConsoleItems.option(levelIcons[i], 1, m("sp_level_" + level),
                    m("sp_level_" + level + "_sub"), settings.level.equals(level)));
            }
        }
        Material[] armorIcons = { Material.LEATHER_HELMET, Material.IRON_CHESTPLATE, Material.DIAMOND_CHESTPLATE, Material.NETHERITE_CHESTPLATE };
        for (int i = 0; i < SparringSettings.ARMORS.size(); i++) {
            String armor = SparringSettings.ARMORS.get(i);
            inventory.setItem(slot(2, i), ConsoleItems.option(armorIcons[i], 1, m("sp_armor_" + armor),
                m("sp_armor_sub"), settings.armor.equals(armor)));
        }
        Material[] weaponIcons = { Material.DIAMOND_SWORD, Material.DIAMOND_AXE, Material.SHIELD };
        for (int i = 0; i < SparringSettings.WEAPONS.size(); i++) {
            String weapon = SparringSettings.WEAPONS.get(i);
            inventory.setItem(slot(3, i), ConsoleItems.option(weaponIcons[i], 1, m("sp_weapon_" + weapon),
                m("sp_weapon_sub"), settings.weapon.equals(weapon)));
        }
        if (settings.friend()) {
            for (int i = 0; i < SparringSettings.ROUNDS.size(); i++) {
                int r = SparringSettings.ROUNDS.get(i);
                // Each paper stack's size equals its round count, so the three options show as 1,
                // 3 and 5 items.
                inventory.setItem(slot(4, i), ConsoleItems.option(Material.PAPER, r,
                    m("sp_rounds_" + r), "", settings.rounds == r));
            }
        } else {
            for (int i = 0; i < SparringSettings.HEARTS.size(); i++) {
                int h = SparringSettings.HEARTS.get(i);
                inventory.setItem(slot(4, i), ConsoleItems.option(Material.RED_DYE, h,
                    m("sp_hearts", h), "", settings.hearts == h));
            }
        }
        // The summary item appears only in the icon layout; the pack layout puts the summary on
        // the start key instead.
        inventory.setItem(SUMMARY, ConsoleItems.option(Material.PAPER, 1, summary(), "", false));
        inventory.setItem(START, settings.friend()
            ? ConsoleItems.option(Material.IRON_SWORD, 1, m("sp_fight"), fightSub(), true)
            : ConsoleItems.option(Material.LIME_DYE, 1, m("sp_start"), summary(), true));
        inventory.setItem(CLOSE, ConsoleItems.option(Material.BARRIER, 1, m("tr_close"), "", false));
    }

    private void renderKeys() {
        boolean friend = settings.friend();
        List<List<String>> rows = List.of(
            SparringSettings.MODES, SparringSettings.LEVELS, SparringSettings.ARMORS, SparringSettings.WEAPONS);
        // Each pair is the message-key prefix and suffix: modes and levels have a subtitle per
        // option, while armor and weapon use the shared rowSub line.
        String[][] keys = { { "sp_mode_", "_sub" }, { "sp_level_", "_sub" }, { "sp_armor_", "" }, { "sp_weapon_", "" } };
        String[] current = { settings.mode, settings.level, settings.armor, settings.weapon };
        // Armor and weapon share one subtitle per row, with its own wording in a duel.
        String[] rowSub = { null, null,
            m(friend ? "sp_armor_sub_friend" : "sp_armor_sub"),
            m(friend ? "sp_weapon_sub_friend" : "sp_weapon_sub") };
        for (int r = 0; r < rows.size(); r++) {
            if (friend && r == 1) {
                continue; // a duel carries no level row
            }
            for (int i = 0; i < rows.get(r).size(); i++) {
                String id = rows.get(r).get(i);
                String sub = rowSub[r] != null ? rowSub[r] : m(keys[r][0] + id + keys[r][1]);
                // The keys take their icon from ICONS by the same row and index as the option
                // lists.
                inventory.setItem(slot(r, i), ConsoleUi.key(ICONS[r][i], current[r].equals(id), m(keys[r][0] + id), List.of(sub)));
            }
        }
        if (friend) {
            renderRivals();
            for (int i = 0; i < SparringSettings.ROUNDS.size(); i++) {
                int n = SparringSettings.ROUNDS.get(i);
                inventory.setItem(slot(4, i), ConsoleUi.key(ROUND_ICONS[i], settings.rounds == n,
                    m("sp_rounds_" + n), List.of()));
            }
            // A pack client draws the fight key across four slots, so all four get a blank item
            // with the same name and subtitle, and a click on any of them starts the duel.
            for (int slot : FIGHT_WIDE) {
                inventory.setItem(slot, ConsoleUi.blank(m("sp_fight"), List.of(fightSub())));
            }
        } else {
            for (int i = 0; i < SparringSettings.HEARTS.size(); i++) {
                int h = SparringSettings.HEARTS.get(i);
                inventory.setItem(slot(4, i), ConsoleUi.key("\u2665" + h, settings.hearts == h,
                    m("sp_hearts", h), List.of()));
            }
            for (int slot : START_WIDE) {
                inventory.setItem(slot, ConsoleUi.blank(m("sp_start"), List.of(summary())));
            }
        }
        // In the pack layout the close item is a blank, so only the key drawn under it is seen.
        inventory.setItem(CLOSE, ConsoleUi.blank(m("tr_close"), List.of()));
    }

    /** Rival heads in the second row, plus the invite key. */
    private void renderRivals() {
        // The head of the rival that rival() resolves is the one highlighted.
        UUID chosen = rival(settings, rivals);
        for (int i = 0; i < Math.min(3, rivals.size()); i++) {
            Player r = Bukkit.getPlayer(rivals.get(i));
            // Offline rivals get no head, and their slot is left empty.
            if (r == null) {
                continue;
            }
            boolean on = rivals.get(i).equals(chosen);
            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) head.getItemMeta();
            // Copies the online rival's profile onto the head so that it shows that player's skin.
            meta.setPlayerProfile(r.getPlayerProfile());
            inventory.setItem(RIVALS + i, ConsoleItems.dress(head, meta,
                ConsoleItems.line(r.getName(), on ? ConsoleUi.CYAN : ConsoleUi.INK),
                List.of(ConsoleItems.line(m(on ? "sp_rival_picked" : "sp_rival_pick"), ConsoleUi.MUTED)),
                on, pack, null));
        }
        inventory.setItem(INVITE, ConsoleItems.optionKey(pack, "plus", Material.LIME_DYE, false,
            m("sp_invite_key"), List.of(m("sp_invite_key_sub"))));
    }

    private String fightSub() {
        String rival = rivalName();
        // Without a rival online, the subtitle says there is no rival; otherwise it names the
        // rival and the round count.
        return rival == null ? m("sp_no_rival") : m("sp_fight_sub", rival, m("sp_rounds_" + settings.rounds));
    }

    String summary() {
        if (settings.friend()) {
            return m("sp_mode_friend") + " \u00b7 " + m("sp_rounds_" + settings.rounds)
                + " \u00b7 " + m("sp_weapon_" + settings.weapon)
                + " \u00b7 " + m("sp_armor_" + settings.armor);
        }
        // Only bot mode lists a level and weapon, as in "bot · level · weapon · armor · hearts";
        // other non-duel modes show just the mode name before armor and hearts.
        String head = settings.mode.equals("bot")
            ? m("sp_mode_bot") + " \u00b7 " + m("sp_level_" + settings.level) + " \u00b7 " + m("sp_weapon_" + settings.weapon)
            : m("sp_mode_" + settings.mode);
        return head + " \u00b7 " + m("sp_armor_" + settings.armor) + " \u00b7 " + m("sp_hearts", settings.hearts);
    }

    void click(InventoryClickEvent e, Player p) {
        // Cancelling every click keeps the player from taking or moving menu items, including
        // items in their own inventory.
        e.setCancelled(true);
        int raw = e.getRawSlot();
        // Raw slots of 54 and above belong to the player's own inventory, and negative ones lie
        // outside the window.
        if (raw < 0 || raw >= SIZE) {
            return;
        }
        boolean friend = settings.friend();
        // On a pack client the wide start or fight area counts as the start button; otherwise only
        // slot 49 does.
        boolean start = pack ? (friend ? FIGHT_WIDE : START_WIDE).contains(raw) : raw == START;
        // The invite slot only counts in a duel, since outside one slot 12 is a level option.
        if (raw == CLOSE || start || (friend && raw == INVITE)) {
            // Close and act on the next tick.
            Bukkit.getScheduler().runTask(games.plugin(), () -> {
                p.closeInventory();
                // Invite is checked before start because both paths share this task.
                if (raw == INVITE) {
                    onInvite.run();
                } else if (start) {
                    onStart.run();
                }
            });
            return;
        }
        // In a duel, rival heads are checked first; slots 9 to 11 would give null from apply()
        // anyway, since row 1 has no options there.
        UUID rival = friend ? rivalAt(rivals, raw) : null;
        if (rival != null) {
            settings.rival = rival;
        } else if (!apply(settings, raw)) {
            return;
        }
        // The sound plays only when a click actually changed a setting.
        p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.4f);
        render();
        // onChange runs after render(), so the caller sees settings that the menu already shows.
        onChange.run();
        if (pack) {
            // The keyboard-pack title shows the settings, so the menu is reopened with a new one.
            refresh(p);
        }
    }

    private void refresh(Player p) {
        Bukkit.getScheduler().runTask(games.plugin(), () -> {
            // By the next tick the player may have logged off or opened another window, and
            // reopening then would take that window's place.
            if (!p.isOnline() || p.getOpenInventory().getTopInventory().getHolder(false) != this) {
                return;
            }
            // A new inventory is needed because a title cannot change after creation; it keeps
            // this holder, so later clicks still reach this menu.
            inventory = Bukkit.createInventory(this, SIZE, title());
            render();
            p.openInventory(inventory);
        });
    }
}
