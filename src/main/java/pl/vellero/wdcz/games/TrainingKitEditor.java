package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

import pl.vellero.wdcz.Messages;

/**
 * Edytor układu zestawu z ekranu treningu. Gracz układa kit we własnym ekwipunku, a układ
 * zapisuje się sam przy każdej zmianie ({@link GameManager#saveLayout}).
 * <p>
 * Górne okno służy tylko do przełączania kitu, zamiany wolnej ręki, resetu i zamknięcia;
 * we własnym ekwipunku przepuszczane są wyłącznie proste kliknięcia.
 */
final class TrainingKitEditor implements InventoryHolder {
    /**
     * Three rows of nine. Raw slots below SIZE belong to the editor window, and everything from
     * SIZE upward is the player's own inventory.
     */
    static final int SIZE = 27;

    /**
     * Kit keys fill slots KITS to KITS + EDITABLE.length - 1, so more than nine editable kits
     * would overwrite the ARMOR row.
     */
    static final int KITS = 0; // rząd kitów: klik przerzuca edytor, nie zapisuje
    static final DuelsKit[] EDITABLE = Arrays.stream(DuelsKit.values())
        .filter(k -> !k.items().isEmpty()).toArray(DuelsKit[]::new); // tylko kity z przedmiotami

    /**
     * The four preview pieces from armorPreview take slots 9 to 12.
     */
    static final int ARMOR = 9; // podgląd zbroi: tylko oglądanie
    static final int OFFHAND = 18; // wolna ręka: podgląd i zamiana z kursorem
    /**
     * All three slots reset the kit in both views. Without the pack, only slot 20 gets a button
     * and 19 and 21 stay empty.
     */
    static final Set<Integer> DEFAULT = Set.of(19, 20, 21); // zestaw domyślny tego kitu
    static final int SAVED = 22; // stan zapisu, nie przycisk
    static final Set<Integer> SAVED_LABEL = Set.of(23, 24, 25);
    static final int CLOSE = 26;

    /** Ostatni kit otwarty przez każdego z graczy. */
    private static final Map<UUID, DuelsKit> LAST = new ConcurrentHashMap<>();

    private final GameManager games;
    private final GameMessages lang;
    private final UUID player;
    private final boolean pack;
    private final DuelsKit kit;
    private final Inventory inventory;
    /** Ostatnio zapisany układ; zapis idzie tylko przy zmianie. */
    private Map<Integer, Integer> saved;

    TrainingKitEditor(GameManager games, Player p, boolean pack) {
        // A player with no remembered kit starts on UHC.
        this(games, p, pack, LAST.getOrDefault(p.getUniqueId(), DuelsKit.UHC));
    }

    /** Kit, którego nie da się edytować (brak lub pusty), zamienia się na domyślny. */
    static DuelsKit editable(DuelsKit kit) {
        return kit == null || kit.items().isEmpty() ? DuelsKit.UHC : kit;
    }

    TrainingKitEditor(GameManager games, Player p, boolean pack, DuelsKit kit) {
        this.games = games;
        this.lang = GameMessages.of(p);
        this.player = p.getUniqueId();
        this.pack = pack;
        // The parameter is reassigned so that the title, LAST and the layout lookup all use the
        // kit after editable() has replaced it.
        this.kit = kit = editable(kit);
        LAST.put(player, kit);
        Component title = pack
            ? ConsoleUi.title(ConsoleUi.Kind.ARMORY, Messages.polish(p.locale()),
                List.of(new ConsoleUi.Value(kit.label, ConsoleUi.INK),
                    new ConsoleUi.Value(armorValue(lang, kit), ConsoleUi.CYAN)))
            : Component.text(lang.get("tr_kit_title") + " · " + kit.label);
        this.inventory = Bukkit.createInventory(this, SIZE, title);
        // If this holds no layout, fill lays out the kit's default set.
        this.saved = games.layouts().get(player, kit.layoutKey());
    }

    /** Kit, którego zestaw edytor aktualnie pokazuje. */
    DuelsKit kit() {
        return kit;
    }

    /** Skrót zbroi kitu (brak, diament, netheryt, netheryt z elytrą). */
    static String armorValue(GameMessages lang, DuelsKit kit) {
        var worn = kit.armorPieces();
        if (worn.length == 0) return lang.get("tr_kit_armor_none");
        // Index 1 is the chestplate. Any chestplate other than netherite is reported as diamond.
        if (worn[1].getType() != Material.NETHERITE_CHESTPLATE) {
            return lang.get("tr_kit_armor_diamond");
        }
        return lang.get(kit.elytra() ? "tr_kit_armor_netherite_elytra" : "tr_kit_armor_netherite");
    }

    /** Komplet zbroi kitu do podglądu; przy braku zbroi tylko opis w pierwszym slocie. */
    static ItemStack[] armorPreview(GameMessages lang, DuelsKit kit,
                                    boolean pack) {
        var worn = kit.armorPieces();
        var out = new ItemStack[4];
        // Slots 1 to 3 stay null, so the old preview pieces are cleared from the window.
        if (worn.length == 0) {
            out[0] = pack ? ConsoleUi.blank(lang.get("tr_kit_armor_none"), List.of())
                : namedPane(lang.get("tr_kit_armor_none"));
            return out;
        }
        for (int i = 0; i < 4; i++) {
            // The clone keeps the preview lore and flags off the kit's own items.
            var it = worn[i].clone();
            var meta = it.getItemMeta();
            var lore = new ArrayList<Component>();
            if (i == 1 && kit.elytra()) {
                lore.add(Component.text(lang.get("tr_kit_armor_elytra"), NamedTextColor.AQUA)
                    .decoration(TextDecoration.ITALIC, false));
            }
            lore.add(Component.text(lang.get("tr_kit_armor_lore"), NamedTextColor.GRAY)
                .decoration(TextDecoration.ITALIC, false));
            meta.lore(lore);
            meta.addItemFlags(ItemFlag.HIDE_UNBREAKABLE);
            if (pack) meta.setTooltipStyle(ConsoleUi.TOOLTIP);
            it.setItemMeta(meta);
            out[i] = it;
        }
        return out;
    }

    private static ItemStack namedPane(String name) {
        var it = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        var meta = it.getItemMeta();
        meta.displayName(Component.text(name, NamedTextColor.GRAY)
            .decoration(TextDecoration.ITALIC, false));
        it.setItemMeta(meta);
        return it;
    }

    /** Zapomina ostatni kit gracza. */
    static void forget(UUID player) {
        LAST.remove(player);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** Wkłada zapamiętany układ do ekwipunku gracza i otwiera edytor. */
    void open(Player p) {
        fill(p.getInventory(), kit, saved);
        render(p, true);
        p.openInventory(inventory);
    }

    /** Czyści ekwipunek i kładzie w nim kit wg układu (brak układu = zestaw domyślny). */
    static void fill(PlayerInventory inv, DuelsKit kit, Map<Integer, Integer> layout) {
        // Clearing first means nothing from a previous kit or from outside the kit survives into
        // the layout.
        inv.clear();
        KitLayouts.place(kit.items(), layout, (slot, it) -> {
            // Layout slot 40 stands for the off hand and is set through its own method rather than
            // setItem.
            if (slot == KitLayouts.OFFHAND) inv.setItemInOffHand(it);
            else inv.setItem(slot, it);
        });
    }

    /** Ekwipunek gracza → układ wg {@link KitLayouts#read}. */
    static Map<Integer, Integer> read(PlayerInventory inv, DuelsKit kit) {
        // The same slot 40 convention as fill. Only the item ids of this kit are read.
        return KitLayouts.read(slot -> slot == KitLayouts.OFFHAND ? inv.getItemInOffHand() : inv.getItem(slot),
            kit.items().keySet());
    }

    private String m(String key) {
        return lang.get(key);
    }

    private void render(Player p, boolean ok) {
        for (int i = 0; i < EDITABLE.length; i++) {
            boolean on = EDITABLE[i] == kit;
            List<String> lore = List.of(lang.get("play_kit_" + EDITABLE[i].id + "_d"));
            ItemStack key;
            if (pack) {
                key = ConsoleUi.key(EDITABLE[i].key, on, EDITABLE[i].label, lore);
            } else {
                key = new ItemStack(EDITABLE[i].icon);
                ItemMeta meta = key.getItemMeta();
                meta.displayName(Component.text(EDITABLE[i].label, on ? NamedTextColor.AQUA : NamedTextColor.WHITE)
                    .decoration(TextDecoration.ITALIC, false));
                if (on) meta.setEnchantmentGlintOverride(true);
                meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
                key.setItemMeta(meta);
            }
            inventory.setItem(KITS + i, key);
        }
        var armor = armorPreview(lang, kit, pack);
        for (int i = 0; i < armor.length; i++) inventory.setItem(ARMOR + i, armor[i]);
        var off = p.getInventory().getItemInOffHand();
        // A clone so the preview is not the live off-hand stack. An empty hand shows a placeholder
        // with the pack and an empty slot without it.
        inventory.setItem(OFFHAND, !off.getType().isAir() ? off.clone()
            : (pack ? ConsoleUi.blank(m("tr_kit_offhand"), List.of()) : null));
        if (pack) {
            for (int s : DEFAULT) inventory.setItem(s, ConsoleUi.blank(m("tr_kit_default"), List.of()));
            inventory.setItem(SAVED, ConsoleUi.key("check", ok, m(ok ? "tr_kit_saved" : "tr_kit_incomplete"), List.of()));
            for (int s : SAVED_LABEL) inventory.setItem(s, ConsoleUi.blank(m(ok ? "tr_kit_saved" : "tr_kit_incomplete"), List.of()));
            inventory.setItem(CLOSE, ConsoleUi.blank(m("tr_kit_close"), List.of()));
        } else {
            inventory.setItem(20, button(Material.BOOK, "tr_kit_default", NamedTextColor.GRAY));
            inventory.setItem(SAVED, button(ok ? Material.LIME_DYE : Material.GRAY_DYE, ok ? "tr_kit_saved" : "tr_kit_incomplete",
                ok ? NamedTextColor.GREEN : NamedTextColor.GRAY));
            inventory.setItem(CLOSE, button(Material.BARRIER, "tr_kit_close", NamedTextColor.RED));
        }
    }

    private ItemStack button(Material mat, String key, NamedTextColor color) {
        var it = new ItemStack(mat);
        var meta = it.getItemMeta();
        meta.displayName(Component.text(lang.get(key), color).decoration(TextDecoration.ITALIC, false));
        it.setItemMeta(meta);
        return it;
    }

    /** Klik w edytorze. Akcje górnego okna idą w następnym ticku; zapis idzie z kolejki za klikiem. */
    void click(InventoryClickEvent e, Player p) {
        int raw = e.getRawSlot();
        // A negative raw slot is a click outside the window. It is cancelled so nothing drops from
        // the cursor.
        if (raw < 0) {
            e.setCancelled(true);
            return;
        }
        if (raw < SIZE) {
            // Every click in the top window is cancelled. Its actions run on a later tick, after
            // the click event has finished.
            e.setCancelled(true);
            if (raw >= KITS && raw < KITS + EDITABLE.length) {
                var next = EDITABLE[raw - KITS];
                // Clicking the kit already shown does nothing.
                if (next != kit) Bukkit.getScheduler().runTask(games.plugin(), () -> switchTo(p, next));
            }
            else if (raw == OFFHAND) {
                Bukkit.getScheduler().runTask(games.plugin(), () -> swapOffhand(p));
            }
            else if (DEFAULT.contains(raw)) Bukkit.getScheduler().runTask(games.plugin(), () -> reset(p));
            else if (raw == CLOSE) Bukkit.getScheduler().runTask(games.plugin(), p::closeInventory);
            return;
        }
        // Własny ekwipunek: przepuszczamy tylko proste ruchy, reszta (np. SHIFT-klik) jest blokowana.
        if (!allowed(e.getClick())) {
            e.setCancelled(true);
            return;
        }
        // An allowed move is not cancelled. The layout is read only once the move has landed in
        // the inventory.
        later(p);
    }

    /** Rodzaje kliknięć przepuszczane we własnym ekwipunku. */
    static boolean allowed(ClickType type) {
        return switch (type) {
            // Any other type, such as shift-click, double-click or drop, is cancelled.
            case LEFT, RIGHT, NUMBER_KEY, SWAP_OFFHAND -> true;
            default -> false;
        };
    }

    /** Przeciąganie tylko we własnym ekwipunku; dotknięcie górnego okna anuluje całość. */
    void drag(InventoryDragEvent e, Player p) {
        for (int raw : e.getRawSlots()) {
            // A single slot in the top window is enough to cancel the whole drag, including its
            // slots in the player's inventory.
            if (raw < SIZE) {
                e.setCancelled(true);
                return;
            }
        }
        later(p);
    }

    private boolean showing(Player p) {
        // Tasks scheduled by an older editor stop here, because after switchTo or closing the top
        // holder is no longer this instance.
        return p.isOnline() && p.getOpenInventory().getTopInventory().getHolder(false) == this;
    }

    /** Zamienia przedmiot z kursora z zawartością wolnej ręki. */
    private void swapOffhand(Player p) {
        if (!showing(p)) return;
        var cursor = p.getItemOnCursor();
        var empty = cursor.getType().isAir();
        // Do wolnej ręki trafia tylko przedmiot z kitu.
        if (!empty && KitLayouts.idOf(cursor) == null) return;
        var off = p.getInventory().getItemInOffHand();
        p.getInventory().setItemInOffHand(empty ? null : cursor.clone());
        // The old off-hand item ends up on the cursor, so check shows the layout as incomplete
        // until it is put down.
        p.setItemOnCursor(off.getType().isAir() ? null : off);
        check(p);
    }

    /** Przełącza edytor na inny kit. */
    private void switchTo(Player p, DuelsKit next) {
        if (!showing(p)) return;
        // Whatever was on the cursor is discarded.
        p.setItemOnCursor(null); // nowy edytor układa kit od nowa
        p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.5f);
        // The new editor's constructor stores next in LAST.
        new TrainingKitEditor(games, p, pack, next).open(p); // pamięć LAST niesie wybór
    }

    /** Przywraca zestaw domyślny kitu. */
    private void reset(Player p) {
        if (!showing(p)) return;
        // The cursor item is discarded. check then saves the default set if it differs from the
        // saved layout.
        p.setItemOnCursor(null);
        fill(p.getInventory(), kit, null);
        p.sendActionBar(Component.text(lang.get("tr_kit_reset"), NamedTextColor.GRAY));
        check(p);
    }

    /** Następny tick: wtedy ruch gracza jest już w ekwipunku. */
    private void later(Player p) {
        Bukkit.getScheduler().runTask(games.plugin(), () -> {
            if (showing(p)) check(p);
        });
    }

    /**
     * Czyta układ z ekwipunku i zapisuje go, gdy się zmienił. Niepełny układ albo przedmiot
     * na kursorze pokazuje stan „niekompletny” i niczego nie zapisuje.
     */
    private void check(Player p) {
        var layout = read(p.getInventory(), kit);
        // Saving is blocked while any item is on the cursor.
        if (layout == null || !p.getItemOnCursor().getType().isAir()) {
            render(p, false);
            return;
        }
        // An unchanged layout is not written again. A null saved value means the first complete
        // layout is always written.
        if (!layout.equals(saved)) {
            saved = layout;
            games.saveLayout(player, kit, layout);
            p.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.35f, 1.6f);
            render(p, false); // krótkie mignięcie, żeby gracz zobaczył zapis
            Bukkit.getScheduler().runTaskLater(games.plugin(), () -> {
                // The delayed redraw checks showing first, so it draws nothing after the window is
                // closed or switched.
                if (showing(p)) render(p, true);
            }, 3L);
            return;
        }
        render(p, true);
    }
}
