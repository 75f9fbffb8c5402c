package pl.vellero.wdcz.games;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

import pl.vellero.wdcz.Messages;

/**
 * The ship building menu: module kinds (pick, add copies), the selected module's
 * settings, the hologram logo, the ship theme, the image row, the crew switch and the
 * undo/exit/close footer.
 *
 * <p>With the resource pack the footer slots are blank keyed items and the title carries
 * the current values and change count; without it plain items are used.
 */
final class ShipMenu implements InventoryHolder {

    /** Inventory size. */
    static final int SIZE = 54;
    /** Add a copy of the selected module kind. */
    static final int PLUS = 5;
    /** Settings row of the selected module: on/off, move, turn, size, colour, speed, reset. */
    static final int ON = 9;
    static final int MOVE = 10;
    static final int TURN = 11;
    static final int SIZE_KEY = 12;
    static final int COLOR = 13;
    static final int SPEED = 14;
    /** Reset the base module, or remove the selected copy. */
    static final int RESET = 15;
    /** Hologram logo row. */
    static final int LOGO = 18;
    /**
     * LOGO_IMAGE is LOGO + 5, after the four named logos and the rank logo.
     */
    static final int LOGO_IMAGE = 23;
    /** Ship theme row — one slot per {@link ShipSettings#THEMES} entry. */
    static final int THEME = 27;
    /** Image row: one slot per image. */
    static final int IMAGES = 36;
    /**
     * Images take slots 36–43; images past the eighth get no slot.
     */
    static final int MAX_IMAGES = 8;
    /** Crew switch. */
    static final int CREW = 45;
    /** Undo and exit slots. */
    static final Set<Integer> UNDO = Set.of(46, 47, 48, 49);
    static final Set<Integer> EXIT = Set.of(50, 51, 52);
    /**
     * Without the pack only 47, 51 and 53 get items, but handle and click still react to every
     * slot in UNDO and EXIT.
     */
    static final int CLOSE = 53;

    /**
     * These icons are shared by index between the logo row and the theme row.
     */
    static final List<String> THEME_ICONS = List.of("warp", "em_aurora", "em_eclipse", "em_solaris");

    private final ShipYard yard;
    private final Player player;
    private final GameMessages lang;
    private final boolean pack;
    private final boolean polish;
    private Inventory inventory;

    /** The module kind the top row currently selects. */
    String kind = "holo";
    /** -1 = the base module; otherwise the index among this kind's copies. */
    int copy = -1;

    ShipMenu(ShipYard yard, Player player, boolean pack) {
        this.yard = yard;
        this.player = player;
        this.lang = GameMessages.of(player);
        this.pack = pack;
        this.polish = Messages.polish(player.locale());
        // This menu is the holder; refresh checks it to know the player still has this menu open.
        this.inventory = Bukkit.createInventory(this, SIZE, title());
        render();
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    private ShipSettings settings() {
        return yard.settingsOf(player.getUniqueId());
    }

    /** The module the settings row edits: the selected copy, or the base module. */
    ShipSettings.Module selected() {
        ShipSettings s = settings();
        if (copy < 0) return s.base(kind);
        List<ShipSettings.Module> list = copiesOf(s, kind);
        // The selected copy may no longer exist; null then, and callers fall back to defaults: on,
        // size 1, logo "wd".
        return copy < list.size() ? list.get(copy) : null;
    }

    static List<ShipSettings.Module> copiesOf(ShipSettings s, String kind) {
        // Copies keep their order in s.copies(), and copy indexes into this filtered list.
        return s.copies().stream().filter(m -> m.kind.equals(kind)).toList();
    }

    private String m(String key, Object... args) {
        return lang.get(key, args);
    }

    Component title() {
        if (!pack) return Component.text(m("st_menu_title"));
        return ConsoleUi.title(ConsoleUi.Kind.SHIP, polish, values(),
                new ConsoleUi.Value(yard.changesText(player.getUniqueId(), lang), ConsoleUi.CYAN));
    }

    /** Values shown in the pack title: module, state, logo, theme, images and crew. */
    List<ConsoleUi.Value> values() {
        ShipSettings s = settings();
        ShipSettings.Module mod = selected();
        // The base module counts as 1, so copy 0 is labelled "2".
        String name = m("st_mod_" + kind) + (copy >= 0 ? " " + (copy + 2) : "");
        boolean on = mod == null || mod.on;
        // A size of 1.25 shows as 125.
        String state = on ? m("st_val_on", Math.round((mod == null ? 1f : mod.size) * 100)) : m("st_val_off");
        String logo = "holo".equals(kind) ? logoName(mod == null ? "wd" : mod.logo) : "-";
        int[] images = yard.imageCount(player.getUniqueId());
        return List.of(
                new ConsoleUi.Value(name, ConsoleUi.INK, ShipSettings.KIND_ICONS.get(ShipSettings.KINDS.indexOf(kind))),
                new ConsoleUi.Value(state, on ? ConsoleUi.CYAN : ConsoleUi.MUTED),
                new ConsoleUi.Value(logo, ConsoleUi.INK),
                new ConsoleUi.Value(m("st_theme_" + s.theme), ConsoleUi.INK),
                new ConsoleUi.Value(images[0] + "/" + images[1], ConsoleUi.INK),
                new ConsoleUi.Value(m(s.crew ? "st_val_crew_on" : "st_val_crew_off"),
                        s.crew ? ConsoleUi.CYAN : ConsoleUi.MUTED));
    }

    private String logoName(String logo) {
        // Strips the 4-character "img:" prefix: "img:abc" looks up "abc". An image that is gone
        // shows the generic image label.
        if (logo.startsWith("img:")) {
            ShipYard.Image img = yard.image(player.getUniqueId(), logo.substring(4));
            return img == null ? m("st_logo_image") : img.name();
        }
        return m("st_logo_" + logo);
    }

    void render() {
        // Clearing first drops items from slots that are now empty, such as a removed image.
        inventory.clear();
        ShipSettings s = settings();
        ShipSettings.Module mod = selected();
        // Type row: one module kind per slot; lore = copies of it.
        for (int i = 0; i < ShipSettings.KINDS.size(); i++) {
            String k = ShipSettings.KINDS.get(i);
            int copies = copiesOf(s, k).size();
            // Icons are looked up by kind index, so KIND_ICONS must stay aligned with KINDS.
            put(i, ShipSettings.KIND_ICONS.get(i), Material.END_CRYSTAL, k.equals(kind),
                    m("st_mod_" + k), copies > 0 ? List.of(m("st_mod_copies", copies)) : List.of());
        }
        put(PLUS, "plus", Material.LIME_DYE, false, m("st_mod_copy"),
                List.of(m("st_mod_copy_sub"), m("st_mod_count", s.modules.size(), yard.moduleLimit(player.getUniqueId()))));
        // Settings row for the selected module.
        boolean on = mod == null || mod.on;
        put(ON, "check", Material.LIME_CONCRETE,
                on, m(on ? "st_set_on" : "st_set_off"), List.of(m("st_set_toggle")));
        put(MOVE, "fwd", Material.COMPASS, false, m("st_set_move"), List.of(m("st_set_move_sub")));
        put(TURN, "circle", Material.CLOCK, mod != null && mod.yaw != 0f,
                m("st_set_turn"), List.of(m("st_set_turn_sub")));
        put(SIZE_KEY, "size", Material.SLIME_BALL, mod != null && mod.size != 1f,
                m("st_set_size", Math.round((mod == null ? 1f : mod.size) * 100)), List.of());
        String color = mod != null && mod.color != null ? mod.color : "cyan";
        put(COLOR, "cube_" + color, Material.CYAN_DYE,
                mod != null && mod.color != null, m("st_set_color", m("st_color_" + color)), List.of());
        put(SPEED, "bolt", Material.SUGAR, mod != null && mod.speed != 1f,
                m("st_set_speed", Math.round((mod == null ? 1f : mod.speed) * 100)), List.of());
        put(RESET, "none", Material.BARRIER, false,
                m(copy >= 0 ? "st_set_remove" : "st_set_reset"), List.of());
        // Logo row — only holograms carry one.
        String logo = mod == null ? "wd" : mod.logo;
        // Only the first four LOGOS get slots; rank and image logos have their own slots.
        for (int i = 0; i < 4; i++) {
            String l = ShipSettings.LOGOS.get(i);
            put(LOGO + i, THEME_ICONS.get(i), Material.NETHER_STAR,
                    "holo".equals(kind) && l.equals(logo), m("st_logo_" + l), List.of(m("st_logo_sub")));
        }
        put(LOGO + 4, "k_rank", Material.DIAMOND,
                "holo".equals(kind) && "rank".equals(logo), m("st_logo_rank"), List.of(m("st_logo_sub")));
        put(LOGO_IMAGE, "k_image", Material.PAINTING,
                "holo".equals(kind) && logo.startsWith("img:"), m("st_logo_image"), List.of(m("st_logo_image_sub")));
        // Ship theme row.
        for (int i = 0; i < 4; i++) {
            String t = ShipSettings.THEMES.get(i);
            put(THEME + i, THEME_ICONS.get(i), Material.NETHER_STAR,
                    t.equals(s.theme), m("st_theme_" + t), List.of(m("st_theme_sub")));
        }
        // Image row.
        List<ShipYard.Image> images = yard.images(player.getUniqueId());
        for (int i = 0; i < Math.min(MAX_IMAGES, images.size()); i++) {
            ShipYard.Image img = images.get(i);
            put(IMAGES + i, "k_image", Material.PAINTING, false, img.name(),
                    List.of(img.hidden() ? m("st_img_hidden") : m("st_img_size", img.w(), img.h())
                                    + (img.frames() > 1 ? " · GIF" : ""),
                            m("st_img_hang")));
        }
        put(CREW, "friend", Material.PLAYER_HEAD, s.crew,
                m(s.crew ? "st_crew_on" : "st_crew_off"), List.of(m("st_crew_sub")));
        if (pack) {
            for (int slot : UNDO) inventory.setItem(slot, ConsoleUi.blank(m("st_undo"), List.of()));
            for (int slot : EXIT) inventory.setItem(slot, ConsoleUi.blank(m("st_exit"), List.of()));
            inventory.setItem(CLOSE, ConsoleUi.blank(m("tr_close"), List.of()));
        } else {
            inventory.setItem(47, ConsoleItems.option(Material.ARROW, 1, false, m("st_undo"), List.of()));
            inventory.setItem(51, ConsoleItems.option(Material.OAK_DOOR, 1, false, m("st_exit"), List.of()));
            inventory.setItem(CLOSE, ConsoleItems.option(Material.BARRIER, 1, false, m("tr_close"), List.of()));
        }
    }

    private void put(int slot, String icon, Material fallback, boolean on, String name, List<String> lore) {
        inventory.setItem(slot, ConsoleItems.optionKey(pack, icon, fallback, on, name, lore));
    }

    void click(InventoryClickEvent e) {
        // Cancelled first, so even ignored clicks can't move items.
        e.setCancelled(true);
        int raw = e.getRawSlot();
        // Negative or larger raw slots are outside the menu, such as the player's own inventory.
        if (raw < 0 || raw >= SIZE) return;
        if (raw == CLOSE || EXIT.contains(raw) || (!pack && raw == 51)) {
            boolean exit = raw != CLOSE;
            // Exit leaves the build; close just closes.
            Bukkit.getScheduler().runTask(yard.plugin(), () -> {
                player.closeInventory();
                if (exit) yard.exitBuild(player);
            });
            return;
        }
        boolean changed = handle(raw);
        if (!changed) return;
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.4f);
        refresh();
    }

    /** Routes one input slot. Returns {@code true} when the menu needs to re-render. */
    boolean handle(int raw) {
        UUID id = player.getUniqueId();
        ShipSettings s = settings();
        if (raw < ShipSettings.KINDS.size()) {
            String k = ShipSettings.KINDS.get(raw);
            if (k.equals(kind)) {
                // Re-clicking the active kind cycles base -> copies (wrapping back to base).
                int n = copiesOf(s, k).size();
                // With two copies the selection cycles -1 → 0 → 1 → -1; with none it stays on the
                // base.
                copy = copy + 1 >= n ? -1 : copy + 1;
            } else {
                kind = k;
                copy = -1;
            }
            return true;
        }
        if (raw == PLUS) {
            ShipSettings.Module added = yard.addCopy(player, kind);
            if (added == null) return false;
            // indexOf returns -1 when the new module isn't in the list, which selects the base.
            copy = copiesOf(s, kind).indexOf(added);
            return true;
        }
        // editModule receives the raw slot, not an offset.
        if (raw >= ON && raw <= RESET) return yard.editModule(player, this, raw);
        if (raw >= LOGO && raw <= LOGO_IMAGE) {
            if (!"holo".equals(kind)) {
                yard.tell(player, "st_logo_holo_only");
                return false;
            }
            // Offsets 0–3 are named logos, 4 is rank and 5 is image.
            return yard.setLogo(player, this, raw - LOGO);
        }
        if (raw >= THEME && raw < THEME + ShipSettings.THEMES.size()) {
            return yard.setTheme(player, ShipSettings.THEMES.get(raw - THEME));
        }
        if (raw >= IMAGES && raw < IMAGES + MAX_IMAGES) {
            List<ShipYard.Image> images = yard.images(id);
            int i = raw - IMAGES;
            if (i >= images.size()) return false;
            // Close the menu and hand the placer out; nothing to re-render.
            Bukkit.getScheduler().runTask(yard.plugin(), () -> {
                player.closeInventory();
                yard.givePlacer(player, images.get(i));
            });
            return false;
        }
        if (raw == CREW) return yard.toggleCrew(player);
        if (UNDO.contains(raw) || (!pack && raw == 47)) {
            yard.undo(player);
            // Undo always re-renders, whether or not anything changed.
            return true;
        }
        return false;
    }

    /** Re-renders; with the pack the inventory is reopened next tick so the title updates. */
    void refresh() {
        render();
        if (!pack) return;
        Bukkit.getScheduler().runTask(yard.plugin(), () -> {
            if (!player.isOnline()) return;
            // Skips the reopen when the player has closed this menu or switched to another one.
            if (player.getOpenInventory().getTopInventory().getHolder(false) != this) return;
            inventory = Bukkit.createInventory(this, SIZE, title());
            render();
            player.openInventory(inventory);
        });
    }
}
