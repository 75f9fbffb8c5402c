package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;

import pl.vellero.wdcz.ApiClient;
import pl.vellero.wdcz.Messages;
import pl.vellero.wdcz.WdczPlugin;

/** The play menu: a top row of modes plus the private lobby key, a crew row (host first, then
 * guests, then an add or overflow cell), a four-cell search/cancel button and a close key. With
 * the texture pack the title carries the mode, crew, queue and wait/start values. */
final class PlayMenu implements InventoryHolder {

    /** Slot layout of the normal page and of the taller duels page, which adds a kits row. */
    static final int SIZE = 36, MODES = 0, CREW = 9, BUTTON = 27, BUTTON_SPAN = 4, CLOSE = 35;
    /**
     * The duels page is one row taller: kits take row 2, so crew, button and close each move down
     * nine slots (crew 9→18, button 27→36, close 35→44).
     */
    static final int DUELS_SIZE = 45, KITS = 9, DUELS_CREW = 18, DUELS_BUTTON = 36, DUELS_CLOSE = 44;

    /** Pack key icons for the mode row and the title's mode icons, in the order of the mode tiles. */
    private static final List<String> ICONS =
            List.of("sword", "wool_blue", "bed", "skyring", "warpflag");
    /**
     * Title icons differ from the mode-row keys only for the second tile. The title uses this list
     * for the base mode and uses the tile name itself for a derived tile.
     */
    private static final List<String> COLUMN =
            List.of("sword", "bridgeblock", "bed", "skyring", "warpflag");

    /** Slot of the private lobby key. */
    static final int PRIVATE = 8;

    /** Crew-row cells shown as heads before the overflow cell takes the last one. */
    static final int CREW_HEADS = 8;

    /** The plain-inventory fallback's mode items (same order). */
    private static final List<Material> PLAIN =
            List.of(Material.DIAMOND_SWORD, Material.BLUE_TERRACOTTA, Material.RED_BED,
                    Material.ENDER_EYE, Material.BLUE_BANNER);

    /**
     * Colour of the title's mode value while the mode is in beta.
     */
    static final TextColor BETA = TextColor.color(0xA78BFA);
    private final PlayQueue queue;
    private final StationCrew crew;
    private final UUID viewer;
    private final GameMessages lang;
    private final boolean pack, polish;

    /** The crew for the current build, host first. */
    private List<UUID> members = List.of();
    /**
     * A fresh inventory is made on every build, because the page size depends on whether duels is
     * shown.
     */
    private Inventory inventory;
    private boolean duels;
    /** The start line rendered into the title; compared by {@link #stale()}. */
    private String shownStart;

    PlayMenu(PlayQueue queue, StationCrew crew, Player player, boolean pack) {
        this.queue = queue; this.crew = crew;
        this.viewer = player.getUniqueId(); this.lang = GameMessages.of(player);
        this.pack = pack; this.polish = Messages.polish(player.locale());
        build();
    }

    private String m(String key, Object... args) { return lang.get(key, args); }
    private boolean searching() { return queue.state(viewer).busy(); }

    private void build() {
        shownStart = startText();
        members = crew.members(viewer);
        ApiClient.PlayState s = queue.state(viewer);
        // The kits row is shown for the mode being searched, otherwise for the picked one
        duels = "duels".equals(searching() && s.mode() != null ? s.mode() : queue.chosen(viewer));
        // The size is fixed at creation, so switching to or from duels needs a new inventory and a
        // reopen; see refresh.
        inventory = Bukkit.createInventory(this, duels ? DUELS_SIZE : SIZE, title());
        render();
    }

    /** The start line for the current search or the picked mode, or null when the start is unknown. */
    private String startText() {
        ApiClient.PlayState s = queue.state(viewer);
        long now = System.currentTimeMillis();
        // While busy, only a "searching" state with a known start gives a line. Any other busy
        // state gives null.
        if (s.busy()) return s.state().equals("searching") && s.startKnown() ? PlayQueue.startValue(lang, s, now) : null;
        ApiClient.PlayCount c = queue.count(queue.chosen(viewer));
        return c.startKnown() ? PlayQueue.startValue(lang, c, now) : null;
    }

    /** True when the start line has changed since the last build. */
    boolean stale() { return !Objects.equals(shownStart, startText()); }

    // The duels page's extra row shifts every row below it.
    private int crewSlot() { return duels ? DUELS_CREW : CREW; }
    private int buttonSlot() { return duels ? DUELS_BUTTON : BUTTON; }
    private int closeSlot() { return duels ? DUELS_CLOSE : CLOSE; }

    /** Uppercase title value for a mode tile in beta. */
    static String betaValue(String tile) {
        String name = switch (tile) {
            case "duels" -> "DUELS";
            case "bridge" -> "BRIDGE";
            case "bedwars" -> "BED WARS";
            case "bedduo" -> "BW DUOS";
            case "bedtrio" -> "BW TRIO";
            case "bedquad" -> "BW QUAD";
            case "skywars" -> "SKYWARS";
            case "skyduo" -> "SW DUO";
            case "skytrio" -> "SW TRIO";
            case "skyquad" -> "SW QUAD";
            case "flagwars" -> "FLAGWARS";
            default -> tile.toUpperCase(Locale.ROOT);
        };
        // For example, "bedwars" becomes "BED WARS BETA". The default case uses Locale.ROOT so the
        // result does not depend on the server locale.
        return name + " BETA";
    }

    /** The kits value: "all" when every kit is picked, the kit's label for one, otherwise the count. */
    static String kitsValue(GameMessages m, Set<DuelsKit> picked) {
        // An empty set falls through to the count, for example "0/5".
        if (picked.size() == DuelsKit.values().length) return m.get("play_kits_all_v");
        if (picked.size() == 1) return picked.iterator().next().label;
        return picked.size() + "/" + DuelsKit.values().length;
    }

    @Override public Inventory getInventory() { return inventory; }

    Component title() {
        if (!pack) return Component.text(m("play_title"));
        ApiClient.PlayState s = queue.state(viewer);
        String mode = searching() && s.mode() != null ? s.mode() : queue.chosen(viewer);
        // While searching the search's crew size counts; otherwise the size that would be sent
        String tile = PlayQueue.bedTile(mode, searching() ? s.crew() : crewSize(mode));
        ApiClient.PlayCount c = queue.count(mode);
        // The first column icon is used when the mode is not in TILES.
        String icon = tile.equals(mode) || mode.equals("skywars") || mode.equals("flagwars")
                ? COLUMN.get(Math.max(0, PlayQueue.TILES.indexOf(mode))) : tile;
        // Fewer than two members reads as solo. Otherwise it shows a count such as "3/4" plus the
        // host or guest label.
        String crewValue = members.size() < 2 ? m("play_crew_solo_v")
                : members.size() + "/" + crew.limit(viewer) + " " + m(crew.isGuest(viewer) ? "play_crew_guest_v" : "play_crew_host_v");
        String start = duels ? null : shownStart; // duels show no start line
        boolean beta = queue.betaFor(viewer, mode);
        List<ConsoleUi.Value> values = new ArrayList<>();
        values.add(new ConsoleUi.Value(beta ? betaValue(tile) : m("play_tile_" + tile + "_v"),
                beta ? BETA : queue.offFor(viewer, mode) ? ConsoleUi.MUTED : ConsoleUi.INK, icon));
        if (duels) values.add(new ConsoleUi.Value(kitsValue(lang, queue.kits(viewer)), ConsoleUi.INK));
        values.add(new ConsoleUi.Value(crewValue, members.size() < 2 ? ConsoleUi.MUTED : ConsoleUi.INK));
        values.add(new ConsoleUi.Value(m("play_queue_v", c.searching()), c.searching() == 0 ? ConsoleUi.MUTED : ConsoleUi.INK));
        // Start line if known, else time searched so far, else the expected wait
        values.add(new ConsoleUi.Value(start != null ? start : searching()
                ? PlayQueue.clock((System.currentTimeMillis() - s.since()) / 1000) : c.waitSec() < 0 ? m("play_wait_none_v")
                : "~" + PlayQueue.clock(c.waitSec()), searching() ? ConsoleUi.CYAN : ConsoleUi.INK));
        // The duels kinds ignore the start line. Otherwise the kind shows whether a start line is
        // present during a search.
        ConsoleUi.Kind kind = duels ? (searching() ? ConsoleUi.Kind.PLAY_DUELS_BUSY : ConsoleUi.Kind.PLAY_DUELS)
                : searching() ? (start != null ? ConsoleUi.Kind.PLAY_START : ConsoleUi.Kind.PLAY_BUSY) : ConsoleUi.Kind.PLAY;
        return ConsoleUi.title(kind, polish, values);
    }

    void render() {
        // Clearing first keeps cells that no longer apply, such as an old add cell, from
        // lingering.
        inventory.clear();
        String picked = queue.chosen(viewer);
        // Mode row: one key per tile, lit when picked
        for (int i = 0; i < PlayQueue.TILES.size(); i++) {
            String tile = PlayQueue.TILES.get(i);
            ApiClient.PlayCount c = queue.count(tile);
            List<String> lore = new ArrayList<>();
            // The subtitle follows the variant that would actually be joined with the current crew
            // size.
            lore.add(m("play_tile_" + PlayQueue.bedTile(tile, crewSize(tile)) + "_sub"));
            lore.add(queue.offFor(viewer, tile) ? m("play_mode_off")
                    : m("play_tile_stats", c.searching(), c.matches()));
            boolean beta = queue.betaFor(viewer, tile);
            if (beta) lore.add(m("play_mode_beta"));
            boolean on = tile.equals(picked);
            String name = m("play_tile_" + tile) + (beta ? " · BETA" : "");
            // TILES must match ICONS and PLAIN in order and length, and must stay below the
            // PRIVATE slot.
            inventory.setItem(MODES + i, ConsoleItems.key(pack, ICONS.get(i), on, PLAIN.get(i), name, lore));
        }
        // Kits row (duels page only): lit = the kit is picked
        if (duels) {
            Set<DuelsKit> kits = queue.kits(viewer);
            DuelsKit[] all = DuelsKit.values();
            for (int i = 0; i < all.length; i++) {
                DuelsKit kit = all[i]; boolean on = kits.contains(kit);
                List<String> lore = List.of(m("play_kit_" + kit.id + "_d"),
                        m(on ? "play_kit_on" : "play_kit_off"));
                inventory.setItem(KITS + i, pack ? ConsoleUi.key(kit.key, on, kit.label, lore)
                        : kitItem(kit, on, lore));
            }
        }
        // Private lobby key
        List<String> privLore = queue.training() == null ? List.of(m("priv_key_host"))
                : queue.training().privates().keyLore(viewer, lang);
        inventory.setItem(PRIVATE, ConsoleItems.key(pack, "private", false, Material.TRIAL_KEY, m("priv_key"), privLore));
        // Crew row: the host's head first, then the guests
        int crewAt = crewSlot();
        // Past eight members, cells 0–7 show heads and cell 8 counts the rest. For example, 11
        // members gives 8 heads and "3".
        boolean more = members.size() > CREW_HEADS;
        int heads = more ? CREW_HEADS : members.size();
        for (int i = 0; i < heads; i++) {
            UUID id = members.get(i);
            inventory.setItem(crewAt + i, head(id, i == 0 ? ConsoleUi.CYAN : ConsoleUi.INK,
                    List.of(m(i == 0 ? "st_host" : "st_guest"))));
        }
        // Overflow cell counting the members beyond the shown heads, or an add cell for the host
        if (more) {
            int rest = members.size() - CREW_HEADS;
            List<String> lore = List.of(m("play_crew_more_hint"));
            // The icon key is capped at "#32", but the label carries the full count.
            inventory.setItem(crewAt + CREW_HEADS, ConsoleItems.key(pack, "#" + Math.min(32, rest), false,
                    Material.PLAYER_HEAD, m("play_crew_more", rest), lore));
        } else if (members.size() < crew.limit(viewer) && members.size() <= CREW_HEADS && !crew.isGuest(viewer)) {
            List<String> lore = List.of(m("play_crew_add_hint"));
            int slot = crewAt + members.size(); // the next free cell in the row
            inventory.setItem(slot, ConsoleItems.key(pack, "plus", false, Material.LIME_DYE, m("play_crew_add"), lore));
        }
        // Search button: green to search, red to cancel a running search
        boolean busy = searching();
        String label = m(busy ? "play_cancel" : "play_search");
        ApiClient.PlayState st = queue.state(viewer);
        // A search with a known start adds the start time and lineup. Any other search shows only
        // the mode name.
        List<String> lore = busy && st.startKnown() && st.state().equals("searching")
                ? List.of(PlayQueue.modeName(lang, st.mode()), m("play_bar_start",
                        PlayQueue.clock(PlayQueue.startSeconds(st, System.currentTimeMillis())), PlayQueue.lineup(lang, st)))
                : busy ? List.of(PlayQueue.modeName(lang, st.mode()))
                : List.of(m("play_tile_" + picked), m("play_search_hint"));
        // All four cells carry the same item, so a click on any of them acts as the button.
        for (int i = 0; i < BUTTON_SPAN; i++)
            inventory.setItem(buttonSlot() + i, ConsoleItems.blank(pack,
                    busy ? Material.RED_CONCRETE : Material.LIME_CONCRETE, label, lore));
        inventory.setItem(closeSlot(), ConsoleItems.blank(pack, Material.BARRIER, m("tr_close"), List.of()));
    }

    /** The kit's plain-inventory item; the potion kit shows a strong healing potion. */
    private static ItemStack kitItem(DuelsKit kit, boolean on, List<String> lore) {
        ItemStack it = ConsoleItems.toggle(kit.icon, on, kit.label, lore);
        if (kit.icon == Material.SPLASH_POTION && it.getItemMeta() instanceof PotionMeta meta) {
            meta.setBasePotionType(PotionType.STRONG_HEALING);
            it.setItemMeta(meta);
        }
        return it;
    }

    /** The crew size that would join the mode: the whole crew if it travels and fits, else 1. */
    private int crewSize(String mode) {
        return PlayQueue.withCrew(mode, members.size(), crew.isGuest(viewer))
                && members.size() <= PlayQueue.maxCrew(mode) ? members.size() : 1;
    }

    private ItemStack head(UUID id, TextColor color, List<String> lore) {
        return ConsoleItems.playerHead(id, color, lore, false, pack, null);
    }

    void click(InventoryClickEvent e, Player p) {
        // Every click is cancelled so no item can be taken, including clicks outside the menu.
        e.setCancelled(true);
        int raw = e.getRawSlot();
        // Raw slots outside the top inventory, such as the player's own inventory or -999, are
        // ignored.
        if (raw < 0 || raw >= inventory.getSize()) return;
        WdczPlugin plugin = queue.plugin();
        // Closing or opening inventories inside a click event is deferred a tick, as Bukkit
        // requires.
        if (raw == closeSlot()) { Bukkit.getScheduler().runTask(plugin, p::closeInventory); return; }
        if (raw >= MODES && raw < MODES + PlayQueue.TILES.size()) {
            // The mode can't change while a search runs
            if (searching()) { p.sendActionBar(Component.text(m("play_err_already"), NamedTextColor.YELLOW)); return; }
            queue.choose(viewer, PlayQueue.TILES.get(raw - MODES));
            p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.4f);
            refresh(p);
            return;
        }
        // Kits row (duels page): toggle the kit; the last picked kit can't be turned off
        if (duels && raw >= KITS && raw < KITS + DuelsKit.values().length) {
            if (searching()) { p.sendActionBar(Component.text(m("play_err_already"), NamedTextColor.YELLOW)); return; }
            // A false result means the kit was refused. The menu stays unchanged and only the
            // warning is played.
            if (!queue.toggleKit(p, DuelsKit.values()[raw - KITS])) {
                p.sendActionBar(Component.text(m("play_kit_last"), NamedTextColor.YELLOW));
                p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.6f, 0.8f);
                return;
            }
            p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.6f);
            refresh(p);
            return;
        }
        if (raw == PRIVATE) {
            // The player may leave before the task runs.
            Bukkit.getScheduler().runTask(plugin, () -> { if (p.isOnline() && queue.training() != null) queue.training().privates().open(p); });
            return;
        }
        boolean more = members.size() > CREW_HEADS;
        // This must match the rule render uses for the add cell, or a click would hit a cell that
        // is not drawn.
        boolean plus = !more && raw == crewSlot() + members.size() && members.size() < crew.limit(viewer) && !crew.isGuest(viewer);
        // The add cell and the overflow cell both open the crew menu
        if (plus || (more && raw == crewSlot() + CREW_HEADS)) {
            Bukkit.getScheduler().runTask(plugin, () -> { if (p.isOnline()) queue.openCrew(p); });
            return;
        }
        if (raw >= buttonSlot() && raw < buttonSlot() + BUTTON_SPAN) {
            boolean busy = searching();
            // The state is captured at click time, so the task acts on what the player saw.
            String tile = queue.chosen(viewer);
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!p.isOnline()) return;
                if (busy) queue.leave(p); else queue.join(p, tile);
            });
        }
    }

    void refresh(Player p) {
        Bukkit.getScheduler().runTask(queue.plugin(), () -> {
            // The rebuild runs only while this menu is still on top. It reopens because build
            // replaces the inventory.
            if (p.isOnline() && p.getOpenInventory().getTopInventory().getHolder(false) == this) { build(); p.openInventory(inventory); }
        });
    }
}
