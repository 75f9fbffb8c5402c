/*
 * Builds and drives a report window for one reporter. Up to six rival heads fill the top row, each
 * reason takes one of the three rows below, and slot 8 closes the window. Clicking a head stores
 * that rival in selected, and clicking a reason row then passes reporter, game, rival and reason
 * to fair.report. Without the resource pack the selection shows as a glowing head and the window
 * re-renders in place. With the pack the selection is drawn into the window title, so a new
 * inventory is opened on the next tick.
 */
package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.List;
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

/** Raport gracza — przeciwnicy (max 6) w górnym rzędzie, wiersze powodów pod nimi. */
final class ReportMenu implements InventoryHolder {
    /**
     * Four rows of nine: heads in row 0 and reasons in rows 1 to 3; slot 8 lies past the at most
     * six heads in slots 0 to 5, so close never overlaps a head.
     */
    static final int SIZE = 36;
    static final int HEADS = 6;
    static final int CLOSE = 8;
    /** Znaki tła okna pakietu (PL / EN). */
    static final char BG_PL = '\ue202';
    static final char BG_EN = '\ue203';
    /**
     * Index r is both reason row r + 1 and the suffix of the message key; the string itself is
     * what fair.report receives.
     */
    static final List<String> REASONS = List.of("cheat", "behaviour", "name");

    /**
     * Parallel to REASONS by index: the icon of each reason in the layout without the pack.
     */
    private static final List<Material> PLAIN = List.of(
            Material.RED_BANNER, Material.PAPER, Material.NAME_TAG);
    static final int LEFT = 112;

    private final FairPlay fair;
    private final Game game;
    private final List<UUID> rivals;
    private final boolean pack;
    private final boolean polish;
    private final GameMessages m;
    /**
     * Null until a head is clicked; reason clicks are refused while it is null.
     */
    private UUID selected;
    private Inventory inventory;

    ReportMenu(FairPlay fair, Game game, Player reporter, List<UUID> rivals, UUID selected, boolean pack) {
        this.fair = fair;
        this.game = game;
        // Only the first HEADS rivals are kept, so a seventh rival gets no head and cannot be
        // reported from this window.
        this.rivals = List.copyOf(rivals.subList(0, Math.min(HEADS, rivals.size())));
        this.selected = selected;
        this.pack = pack;
        this.polish = Messages.polish(reporter.locale());
        this.m = GameMessages.of(reporter);
        // Must follow the assignments above, because title() reads rivals, selected, m and polish.
        this.inventory = Bukkit.createInventory(this, SIZE, title());
        render();
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    UUID selected() {
        return selected;
    }

    /** Tryb gry i arena meczu, do tytułu. */
    String matchLine() {
        String mode = game.kind().id();
        String arena = ProfileDraw.arenaName(m, mode, game.arenaId());
        // With no arena name only the mode is shown, without the separator.
        return ProfileDraw.modeName(m, mode) + (arena == null ? "" : " · " + arena);
    }

    Component title() {
        if (!pack) {
            return Component.text(m.get("rp_title"));
        }
        var teams = new ArrayList<TextColor>();
        for (UUID id : rivals) {
            // One entry per rival in the same order, so index i matches head slot i; a null colour
            // is kept to hold that position.
            teams.add(game.teamColor(game.sideOf(id)));
        }
        // With nothing selected the hint is drawn muted and the frame index is -1, which matches
        // no head.
        return packTitle(polish, selected == null ? m.get("rp_pick") : game.nameOf(selected),
                selected == null, matchLine(), teams,
                selected == null ? -1 : rivals.indexOf(selected));
    }

    /** Tytuł okna pakietu: nick zgłaszanego (lub podpowiedź) i mecz, pod spodem kolory
     * drużyn przeciwników; wybrany gracz ma ramkę. */
    static Component packTitle(boolean polish, String name, boolean muted, String match,
                               List<TextColor> teams, int selected) {
        FactionText t = FactionText.window();
        char bg = polish ? BG_PL : BG_EN;
        t.background(bg, (char) (bg + 16));
        t.text(8, 30, name, muted ? FactionDraw.MUTED : FactionDraw.WHITE);
        t.tiny(8, 53, match, FactionDraw.MUTED);
        for (int i = 0; i < teams.size(); i++) {
            if (teams.get(i) != null) {
                // Head columns are 18 pixels apart: rival 2 gets its underline at x = 120 + 36 + 2
                // = 158 and its frame at x = 155.
                t.underline(120 + 18 * i + 2, 33, teams.get(i));
            }
            if (i == selected) {
                t.select(119 + 18 * i, 17);
            }
        }
        t.logo();
        return t.build();
    }

    private void render() {
        // Clearing first keeps a previously glowing head from surviving a re-render.
        inventory.clear();
        for (int i = 0; i < rivals.size(); i++) {
            inventory.setItem(i, head(rivals.get(i)));
        }
        for (int r = 0; r < REASONS.size(); r++) {
            String name = m.get("pf_reason_" + REASONS.get(r));
            // Only the cheat reason (row 1) has its own description; the other rows share one.
            List<String> lore = List.of(m.get(r == 0 ? "rp_cheat_d" : "pf_report_d"));
            if (pack) {
                // Cały wiersz działa jako przycisk powodu.
                for (int c = 0; c < 9; c++) inventory.setItem(9 * (r + 1) + c, ConsoleUi.blank(name, lore));
            } else {
                // Only the centre column gets an item, e.g. r = 2 goes to slot 9 * 3 + 4 = 31, yet
                // click accepts any slot of the row.
                inventory.setItem(9 * (r + 1) + 4, FactionWindows.plain(PLAIN.get(r), name, lore));
            }
        }
        inventory.setItem(CLOSE, pack ? ConsoleUi.blank(m.get("tr_close"), List.of())
                : FactionWindows.plain(Material.BARRIER, m.get("tr_close"), List.of()));
    }

    /** Głowa przeciwnika z linią drużyny; bez pakietu wybrany świeci. */
    private ItemStack head(UUID id) {
        ItemStack it = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) it.getItemMeta();
        Player online = Bukkit.getPlayer(id);
        // Bukkit.getPlayer returns null for offline rivals, who then keep the default head
        // texture.
        if (online != null) {
            meta.setPlayerProfile(online.getPlayerProfile());
        }
        TextColor team = game.teamColor(game.sideOf(id));
        var lore = new ArrayList<Component>();
        if (team != null) {
            lore.add(ConsoleItems.line(game.sideName(game.sideOf(id), m), ConsoleUi.MUTED));
        }
        lore.add(ConsoleItems.line(m.get("rp_head_d"), ConsoleUi.MUTED));
        // Glint is requested only without the pack, where the head is the sole sign of the
        // selection.
        return ConsoleItems.dress(it, meta,
                ConsoleItems.line(game.nameOf(id), team != null ? team : ConsoleUi.INK), lore,
                (!pack && id.equals(selected)) ? Boolean.TRUE : null, pack, null);
    }

    void click(InventoryClickEvent e, Player p) {
        e.setCancelled(true); // każdy klik anulowany
        int raw = e.getRawSlot();
        // Raw slots of the player's own inventory start at SIZE, so those clicks are cancelled and
        // otherwise ignored.
        if (raw < 0 || raw >= SIZE) return;
        if (raw == CLOSE) {
            // Zamknięcie w następnym ticku.
            Bukkit.getScheduler().runTask(fair.plugin(), p::closeInventory);
            return;
        }
        if (raw < rivals.size()) {                       // rząd głów — zaznacz przeciwnika
            // Clicking the head that is already selected does nothing, not even the click sound.
            if (rivals.get(raw).equals(selected)) return;
            selected = rivals.get(raw);
            p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.4f);
            if (!pack) {
                // Without the pack only the glint changes, so refilling this inventory is enough.
                render();
                return;
            }
            // Z pakietem wybór jest w tytule — nowe okno otwierane w następnym ticku.
            Bukkit.getScheduler().runTask(fair.plugin(), () -> {
                // The task runs a tick later, so it only reopens if the player is still online and
                // still viewing this menu.
                if (p.isOnline() && p.getOpenInventory().getTopInventory().getHolder(false) == this) {
                    // A fresh inventory is needed because the title, which carries the selection,
                    // is fixed when the inventory is created.
                    inventory = Bukkit.createInventory(this, SIZE, title());
                    render();
                    p.openInventory(inventory);
                }
            });
            return;
        }
        // Raw slot 22 gives row 2, which reports REASONS.get(1), behaviour; top-row slots past the
        // heads fall through and do nothing.
        int row = raw / 9;
        if (row >= 1 && row <= REASONS.size()) {        // wiersz powodu — zgłoś
            if (selected == null) {
                FairPlay.refuse(p, m.get("rp_pick_first"));
                return;
            }
            // The window closes only when fair.report returns true; otherwise it stays open.
            if (fair.report(p, game, selected, REASONS.get(row - 1))) {
                Bukkit.getScheduler().runTask(fair.plugin(), p::closeInventory);
            }
        }
    }
}
