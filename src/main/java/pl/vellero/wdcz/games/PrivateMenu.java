/*
 * Builds a 54-slot chest menu for one private lobby in one of three views and turns clicks into
 * deferred actions on the shared PrivateMatches service. The constructor calls build, which
 * creates a fresh inventory, clears the slot maps and draws the chosen view under a title computed
 * from lobby and matches state. While drawing, put records which player and which team each slot
 * stands for in the who and teamAt arrays. The click handlers read those arrays back, so rendering
 * and click decoding must keep the same slot layout. click cancels the event, picks a Runnable for
 * the slot and schedules it for a later tick, and refresh rebuilds and reopens the menu the same
 * way.
 */
package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import pl.vellero.wdcz.Messages;
import pl.vellero.wdcz.games.PrivateLobby.Mode;
import pl.vellero.wdcz.games.PrivateLobby.Option;
import pl.vellero.wdcz.games.PrivateLobby.Row;

/**
 * Private-match menu with three views: settings, teams and spectators.
 * Each view redraws and reopens itself when the lobby changes.
 */
final class PrivateMenu implements InventoryHolder {
    /**
     * Six rows of nine: BOTTOM is the first slot of the last row (5 * 9 = 45), CLOSE is the last
     * slot, and SPECT_COL is the rightmost column used for spectators in the teams view.
     */
    static final int SIZE = 54;
    static final int BOTTOM = 45;
    static final int CLOSE = 53;
    static final int SPECT_COL = 8;

    enum View { SETTINGS, TEAMS, SPECTATORS }

    /** Colour names used in the pack's team model keys. */
    static final List<String> COLORS = List.of(
            "blue", "red", "green", "yellow", "orange", "purple",
            "pink", "light_blue", "white", "light_gray", "black", "brown");
    /**
     * Indexed in the same order as COLORS and WOOL; all three are read with team % size, so with
     * twelve entries team 12 wraps to team 0's colours.
     */
    private static final List<NamedTextColor> TEXT = List.of(
            NamedTextColor.BLUE, NamedTextColor.RED, NamedTextColor.GREEN,
            NamedTextColor.YELLOW, NamedTextColor.GOLD, NamedTextColor.DARK_PURPLE,
            NamedTextColor.LIGHT_PURPLE, NamedTextColor.AQUA, NamedTextColor.WHITE,
            NamedTextColor.GRAY, NamedTextColor.DARK_GRAY, NamedTextColor.DARK_RED);
    private static final List<Material> WOOL = List.of(
            Material.BLUE_WOOL, Material.RED_WOOL, Material.LIME_WOOL,
            Material.YELLOW_WOOL, Material.ORANGE_WOOL, Material.PURPLE_WOOL,
            Material.PINK_WOOL, Material.LIGHT_BLUE_WOOL, Material.WHITE_WOOL,
            Material.LIGHT_GRAY_WOOL, Material.BLACK_WOOL, Material.BROWN_WOOL);
    /**
     * Colour of the waiting clock in the settings title.
     */
    private static final TextColor AMBER = TextColor.color(0xFBBF24);

    private final PrivateMatches matches;
    private final PrivateLobby lobby;
    private final UUID viewer;
    private final GameMessages lang;
    /**
     * True when resource-pack models and console titles are drawn; false falls back to vanilla
     * materials and plain text.
     */
    private final boolean pack;
    private final boolean polish;
    private final View view;
    private Inventory inventory;
    /**
     * who holds the player drawn in each slot or null; teamAt holds the team index a slot belongs
     * to, or -1 for spectators and slots with no team. Both are filled only through put.
     */
    private final UUID[] who = new UUID[SIZE];
    private final int[] teamAt = new int[SIZE];

    PrivateMenu(PrivateMatches matches, PrivateLobby lobby, Player player,
                View view, boolean pack) {
        this.matches = matches;
        this.lobby = lobby;
        this.viewer = player.getUniqueId();
        this.lang = GameMessages.of(player);
        this.pack = pack;
        // The pack title follows the player's language too.
        this.polish = Messages.polish(player.locale());
        this.view = view;
        build();
    }

    View view() {
        return view;
    }

    PrivateLobby lobby() {
        return lobby;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    private String m(String key, Object... args) {
        return lang.get(key, args);
    }

    private boolean host() {
        return viewer.equals(lobby.host);
    }

    /**
     * True for single-player teams in a lobby allowing more than two teams; size 1 with maxTeams 8
     * gives the free-for-all grid, while size 1 with two teams keeps the column layout.
     */
    private boolean solo() {
        return lobby.size() == 1 && lobby.maxTeams() > 2;
    }

    /**
     * Each build replaces the inventory, so a reopened menu never keeps items from an earlier
     * layout; resetting teamAt to -1 keeps undrawn slots from acting as team targets.
     */
    private void build() {
        inventory = Bukkit.createInventory(this, SIZE, title());
        Arrays.fill(who, null);
        Arrays.fill(teamAt, -1);
        switch (view) {
            case SETTINGS -> renderSettings();
            case TEAMS -> renderTeams();
            case SPECTATORS -> renderSpectators();
        }
    }

    /**
     * Without the pack a plain text line; with it a console readout of the
     * current view.
     */
    Component title() {
        if (!pack) return Component.text(
                m("priv_title") + " · " + m("priv_view_" + view.name().toLowerCase(Locale.ROOT)));
        // Roster readout is players in teams over the host's whole group, e.g. 3 playing of 5
        // members gives "3/5".
        int total = matches.members(lobby.host).size();
        String playing = lobby.playing() + "/" + total;
        return switch (view) {
            case SETTINGS -> {
                Mode mode = lobby.mode();
                // Beta modes swap both the label and its colour.
                boolean beta = matches.beta(viewer, mode);
                // Negative while the host is not waiting.
                long waited = matches.waitedMs(lobby.host);
                List<ConsoleUi.Value> values = new ArrayList<>();
                values.add(new ConsoleUi.Value(beta ? PlayMenu.betaValue(mode.id) : mode.title,
                        beta ? PlayMenu.BETA : ConsoleUi.INK, mode.column()));
                values.add(new ConsoleUi.Value(lobby.mapDef().name(), ConsoleUi.INK));
                values.add(new ConsoleUi.Value(sizeValue(), ConsoleUi.INK));
                values.add(new ConsoleUi.Value(ruleValue(mode.rows.get(0)), ConsoleUi.CYAN));
                values.add(new ConsoleUi.Value(ruleValue(mode.rows.get(1)), ConsoleUi.CYAN));
                // While waiting, the clock takes the roster's place.
                values.add(waited >= 0 ? new ConsoleUi.Value(PlayQueue.clock(waited / 1000), AMBER)
                        : new ConsoleUi.Value(playing, ConsoleUi.INK));
                yield ConsoleUi.title(settingsKind(waited >= 0), polish, values);
            }
            case TEAMS -> {
                // The selected player's name is shown in cyan, or a muted dash when nobody is
                // selected.
                UUID sel = lobby.selected();
                int spect = lobby.spectators().size();
                yield ConsoleUi.title(host() ? ConsoleUi.Kind.PRIV_TEAMS
                                     : ConsoleUi.Kind.PRIV_TEAMS_GUEST, polish, List.of(
                        new ConsoleUi.Value(teamsValue(), ConsoleUi.INK),
                        new ConsoleUi.Value(playing, ConsoleUi.INK),
                        new ConsoleUi.Value(spect == 0 ? "-" : String.valueOf(spect),
                                spect == 0 ? ConsoleUi.MUTED : ConsoleUi.INK),
                        new ConsoleUi.Value(sel == null ? "-" : name(sel),
                                sel == null ? ConsoleUi.MUTED : ConsoleUi.CYAN)));
            }
            case SPECTATORS -> ConsoleUi.title(ConsoleUi.Kind.PRIV_SPECT, polish, List.of(
                    new ConsoleUi.Value(String.valueOf(lobby.spectators().size()), ConsoleUi.INK),
                    new ConsoleUi.Value(playing, ConsoleUi.INK)));
        };
    }

    /**
     * Guests always get the guest variant; the host gets the waiting variant only while waiting.
     */
    private ConsoleUi.Kind settingsKind(boolean waiting) {
        boolean guest = !host();
        return switch (lobby.mode()) {
            case BEDWARS -> guest ? ConsoleUi.Kind.PRIV_BW_GUEST
                          : waiting ? ConsoleUi.Kind.PRIV_BW_WAIT : ConsoleUi.Kind.PRIV_BW;
            case SKYWARS -> guest ? ConsoleUi.Kind.PRIV_SW_GUEST
                          : waiting ? ConsoleUi.Kind.PRIV_SW_WAIT : ConsoleUi.Kind.PRIV_SW;
            case FLAGWARS -> guest ? ConsoleUi.Kind.PRIV_FW_GUEST
                          : waiting ? ConsoleUi.Kind.PRIV_FW_WAIT : ConsoleUi.Kind.PRIV_FW;
            case BRIDGE -> guest ? ConsoleUi.Kind.PRIV_BR_GUEST
                          : waiting ? ConsoleUi.Kind.PRIV_BR_WAIT : ConsoleUi.Kind.PRIV_BR;
        };
    }

    /**
     * e.g. size 2 with four playing teams formats priv_v_size with 2 and 4.
     */
    String sizeValue() {
        if (lobby.size() == 1) return m("priv_v_solo");
        return m("priv_v_size", lobby.size(), lobby.playingTeams().size());
    }

    /** Free-for-all when teams are single players and there are more than two. */
    String teamsValue() {
        int n = lobby.playingTeams().size();
        if (lobby.size() == 1 && n > 2) return m("priv_v_ffa");
        // e.g. two teams of three give "vs" with 3 and 3, four teams of two give "teams" with 4
        // and 2, and size 1 with two teams gives "vs" with 1 and 1.
        return n <= 2 ? m("priv_v_vs", lobby.size(), lobby.size()) : m("priv_v_teams", n, lobby.size());
    }

    /** Value word for one rules row. */
    String ruleValue(Row row) {
        // Toggle rows count options whose rule equals 1; a one-option row reads yes or no, a
        // longer row reads a fraction, e.g. two of three on gives "2/3".
        if (row.toggles()) {
            int on = 0;
            for (Option o : row.options()) if (lobby.rule(o.key()) == 1) on++;
            if (row.options().size() == 1) return m(on == 1 ? "priv_v_yes" : "priv_v_no");
            return on + "/" + row.options().size();
        }
        // Other rows are read from their first option's key; for chests the value picks the
        // message key itself instead of filling it in.
        String key = row.options().get(0).key();
        int v = lobby.rule(key);
        return key.equals("chests") ? m("priv_v_chests" + v) : m("priv_v_" + key, v);
    }

    /**
     * Settings layout: modes in slots 0-3, maps from 9, team sizes from 18, rule rows from 27 and
     * 36, navigation in the last row. settingsClick decodes the same offsets.
     */
    private void renderSettings() {
        Mode current = lobby.mode();
        int crewSize = matches.members(lobby.host).size();
        // Mode row; disabled or too small modes explain why in the lore.
        Mode[] modes = Mode.values();
        for (int i = 0; i < modes.length; i++) {
            Mode m = modes[i];
            List<String> lore = new ArrayList<>();
            boolean off = matches.off(viewer, m);
            if (off) lore.add(m("play_mode_off"));
            else if (crewSize < m.minCrew()) lore.add(m("priv_mode_need", m.minCrew()));
            else lore.add(m("priv_mode_hint", m.maxTeams(lobby.size()),
                    m.sizes.get(m.sizes.size() - 1)));
            if (matches.beta(viewer, m)) lore.add(m("play_mode_beta"));
            String title = modeName(m) + (matches.beta(viewer, m) ? " · BETA" : "");
            // The fallback material is taken by position in the modes list, matching MODE_PLAIN's
            // order.
            inventory.setItem(i, key(m.key, m == current, title, lore, MODE_PLAIN.get(i)));
        }
        // Map row under the modes.
        for (int i = 0; i < current.maps.size(); i++) {
            var map = current.maps.get(i);
            inventory.setItem(9 + i, key(map.icon(), i == lobby.mapIndex(), map.name(),
                    List.of(m("priv_map_hint")), Material.AMETHYST_SHARD));
        }
        // Team size row.
        for (int i = 0; i < current.sizes.size(); i++) {
            int size = current.sizes.get(i);
            String name = size == 1 ? m("priv_size_solo") : m("priv_size", size);
            List<String> lore = List.of(m("priv_size_hint", current.maxTeams(size)));
            var it = key("#" + size, size == lobby.size(), name, lore, Material.PAPER);
            // Without the pack the stack amount shows the size, e.g. size 4 becomes a stack of
            // four.
            if (!pack) it.setAmount(size); // fallback stacks so the count reads
            inventory.setItem(18 + i, it);
        }
        // Two rule rows.
        for (int r = 0; r < 2; r++) {
            Row row = current.rows.get(r);
            for (int i = 0; i < row.options().size(); i++) {
                Option o = row.options().get(i);
                boolean on = lobby.on(row, o);
                List<String> lore = new ArrayList<>();
                lore.add(m(o.label() + "_d"));
                if (row.toggles()) lore.add(m(on ? "priv_on" : "priv_off"));
                // Option i of rule row r lands at 27 + 9r + i, e.g. row 1 option 2 goes to slot
                // 38.
                inventory.setItem(27 + r * 9 + i, key(o.icon(), on,
                        m(o.label(), o.value()), lore, Material.PAPER));
            }
        }
        // Bottom bar: [0-3] <- TEAMS, [4-7] START.
        boolean waiting = matches.waitedMs(lobby.host) >= 0;
        for (int i = 0; i < 4; i++) {
            inventory.setItem(BOTTOM + i, blank(m("priv_teams_btn"),
                    List.of(m("priv_teams_btn_d")), Material.WHITE_BANNER));
        }
        String start = !host() ? m("priv_host_btn")
                : waiting ? m("priv_wait_btn") : m("priv_start");
        List<String> startLore = !host() ? List.of(m("priv_host_btn_d"))
                : waiting ? List.of(m("priv_wait_btn_d")) : List.of(m("priv_start_d"));
        for (int i = 4; i < 8; i++) {
            inventory.setItem(BOTTOM + i, blank(start, startLore,
                    host() && !waiting ? Material.LIME_CONCRETE : Material.GRAY_CONCRETE));
        }
        inventory.setItem(CLOSE, blank(m("tr_close"), List.of(), Material.BARRIER));
    }

    /**
     * Fallback icons for the mode row, in the same order as Mode.values().
     */
    private static final List<Material> MODE_PLAIN = List.of(
            Material.RED_BED, Material.ENDER_EYE, Material.BLUE_BANNER, Material.BLUE_WOOL);

    /** Display name of a mode. */
    static String modeName(Mode m) {
        return switch (m) {
            case BEDWARS -> "Bed Wars";
            case SKYWARS -> "SkyWars";
            case FLAGWARS -> "Flag Wars";
            case BRIDGE -> "The Bridge";
        };
    }

    /**
     * Column layout puts team t's wool at slot t and its player k at 9 * (1 + k) + t, e.g. team
     * 2's second player at 20. The free-for-all grid maps head k to 9 * (1 + k / 8) + k % 8, e.g.
     * k = 10 gives 20, for at most 32 heads.
     */
    private void renderTeams() {
        List<List<UUID>> teams = lobby.teams();
        UUID sel = lobby.selected();
        // Team block: one team per column with its players below. In
        // free-for-all the heads fill rows of eight instead.
        if (solo()) {
            int k = 0;
            for (int t = 0; t < teams.size() && k < 32; t++) {
                for (UUID id : teams.get(t)) {
                    int slot = 9 * (1 + k / 8) + k % 8;
                    put(slot, head(id, t, sel), id, t);
                    k++;
                }
            }
        } else for (int t = 0; t < teams.size() && t < 8; t++) {
            List<UUID> team = teams.get(t);
            // The lore carries the team size and the move hint.
            List<String> lore = List.of(m("priv_team_size", team.size(), lobby.size()),
                    m(sel != null ? "priv_team_move" : "priv_team_hint"));
            // The header is tagged with its team but no player, so clicking it moves the selected
            // player to that team.
            put(t, wool(t, m("priv_team", t + 1), lore), null, t);
            for (int k = 0; k < lobby.size(); k++) {
                int slot = 9 * (1 + k) + t;
                if (k < team.size()) put(slot, head(team.get(k), t, sel), team.get(k), t);
                else put(slot, emptySlot(t), null, t);
            }
        }
        // Spectator column: the eye on top, up to four heads below it.
        List<UUID> spect = lobby.spectators();
        // The eye hint offers a move only when the selected player is currently on a team.
        inventory.setItem(SPECT_COL, key("eye", false, m("priv_eye", spect.size()),
                List.of(m(sel != null && lobby.teamOf(sel) >= 0 ? "priv_eye_move" : "priv_eye_hint")),
                Material.ENDER_EYE));
        // With more than four spectators the last slot becomes a '+N' stack.
        boolean more = spect.size() > 4;
        for (int k = 0; k < spect.size() && k < 4; k++) {
            int slot = 9 * (1 + k) + SPECT_COL;
            // With five or more spectators the fourth place, slot 44, shows the remainder, e.g.
            // seven spectators give three heads and a stack for 4. The pack model number stops at
            // 32 and the plain stack at 64.
            if (k == 3 && more) {
                int rest = spect.size() - 3;
                var it = key("#" + Math.min(32, rest), false, m("priv_more", rest),
                        List.of(m("priv_more_d")), Material.PLAYER_HEAD);
                if (!pack) it.setAmount(Math.min(64, rest));
                // Placed without put, so who[44] stays null and teamsClick can treat that slot as
                // the spectators link.
                inventory.setItem(slot, it);
            } else put(slot, spectHead(spect.get(k), sel), spect.get(k), -1);
        }
        // Bottom bar: [0-2] shuffle, [3-4] <- SETTINGS, [5-7] START
        boolean guest = !host();
        for (int i = 0; i < 3; i++) inventory.setItem(BOTTOM + i, blank(m("priv_shuffle"),
                List.of(m(guest ? "priv_host_btn_d" : "priv_shuffle_d")), Material.HOPPER));
        for (int i = 3; i < 5; i++) inventory.setItem(BOTTOM + i, blank(m("priv_back"), List.of(), Material.ARROW));
        for (int i = 5; i < 8; i++) inventory.setItem(BOTTOM + i, blank(m("priv_start"),
                List.of(m(guest ? "priv_host_btn_d" : "priv_start_d")),
                guest ? Material.GRAY_CONCRETE : Material.LIME_CONCRETE));
        inventory.setItem(CLOSE, blank(m("tr_close"), List.of(), Material.BARRIER));
    }

    /** Up to 45 spectator heads, with the bottom row for navigation. */
    private void renderSpectators() {
        List<UUID> spect = lobby.spectators();
        // Fills slots 0-44 in order, so at most 45 heads fit above the navigation row.
        for (int k = 0; k < spect.size() && k < BOTTOM; k++) {
            put(k, spectHead(spect.get(k), null), spect.get(k), -1);
        }
        for (int i = 0; i < 3; i++) inventory.setItem(BOTTOM + i, blank(m("priv_back"), List.of(), Material.ARROW));
        inventory.setItem(CLOSE, blank(m("tr_close"), List.of(), Material.BARRIER));
    }

    /**
     * Items set directly through inventory.setItem are not registered here and so never act as
     * player or team targets.
     */
    private void put(int slot, ItemStack it, UUID id, int team) {
        inventory.setItem(slot, it);
        who[slot] = id;
        teamAt[slot] = team;
    }

    /**
     * Offline players are shown as "?".
     */
    private String name(UUID id) {
        Player p = Bukkit.getPlayer(id);
        return p == null ? "?" : p.getName();
    }

    private ItemStack key(String icon, boolean on, String name, List<String> lore, Material plain) {
        return ConsoleItems.key(pack, icon, on, plain, name, lore);
    }

    private ItemStack blank(String name, List<String> lore, Material plain) {
        return ConsoleItems.blank(pack, plain, name, lore);
    }

    private ItemStack wool(int team, String name, List<String> lore) {
        // The plain wool's name is recoloured to the team colour and set non-italic.
        if (!pack) {
            var it = key(null, false, name, lore, WOOL.get(team % WOOL.size()));
            var meta = it.getItemMeta();
            meta.displayName(Component.text(name,
                    TEXT.get(team % TEXT.size())).decoration(TextDecoration.ITALIC, false));
            it.setItemMeta(meta);
            return it;
        }
        return ConsoleUi.item(new NamespacedKey("wdcz", "key_wool_" + COLORS.get(team % COLORS.size())),
                name, TEXT.get(team % TEXT.size()), lore);
    }

    /** Empty slot in a team column. */
    private ItemStack emptySlot(int team) {
        List<String> lore = List.of(m(
                lobby.selected() != null ? "priv_team_move" : "priv_empty_d"));
        if (!pack) return key(null, false, m("priv_empty"), lore,
                Material.LIGHT_GRAY_STAINED_GLASS_PANE);
        return ConsoleUi.item(new NamespacedKey("wdcz", "tslot_" + COLORS.get(team % COLORS.size())),
                m("priv_empty"), ConsoleUi.MUTED, lore);
    }

    /** Team heads: team colour, cyan when selected. */
    private ItemStack head(UUID id, int team, UUID sel) {
        boolean selected = id.equals(sel);
        List<String> lore = new ArrayList<>();
        if (id.equals(lobby.host)) lore.add(m("st_host"));
        // Only the host gets action hints: already selected, swap with the selected player, or the
        // pick hint.
        if (host()) lore.add(selected ? m("priv_selected_d")
                : sel != null ? m("priv_swap", name(sel)) : m("priv_player_hint"));
        String model = selected ? "thead_sel" : "thead_" + COLORS.get(team % COLORS.size());
        return skull(id, model, selected ? ConsoleUi.CYAN : TEXT.get(team % TEXT.size()), lore);
    }

    /** Spectator heads; the spectators view shows its own hint to the host. */
    private ItemStack spectHead(UUID id, UUID sel) {
        boolean selected = id.equals(sel);
        List<String> lore = new ArrayList<>();
        lore.add(m("priv_spectator"));
        // In the spectators view the host sees that view's own hint, whatever is selected.
        if (host()) lore.add(view == View.SPECTATORS ? m("priv_spect_hint")
                : selected ? m("priv_selected_d")
                : sel != null ? m("priv_swap", name(sel)) : m("priv_player_hint"));
        return skull(id, selected ? "thead_sel" : "thead_spect",
                selected ? ConsoleUi.CYAN : ConsoleUi.INK, lore);
    }

    private ItemStack skull(UUID id, String model, TextColor color, List<String> lore) {
        return ConsoleItems.playerHead(id, color, lore, true, pack, model);
    }

    /**
     * Cancelling stops items from being taken. Raw slots outside 0-53 are outside the top
     * inventory and are ignored. Work runs on a later tick, and the online check skips it if the
     * player quits first.
     */
    void click(InventoryClickEvent e, Player p) {
        e.setCancelled(true);
        int raw = e.getRawSlot();
        if (raw < 0 || raw >= SIZE) return;
        if (raw == CLOSE) {
            Bukkit.getScheduler().runTask(matches.plugin(), p::closeInventory);
            return;
        }
        Runnable action = switch (view) {
            case SETTINGS -> settingsClick(raw, p);
            case TEAMS -> teamsClick(raw, p);
            case SPECTATORS -> spectatorsClick(raw, p);
        };
        if (action != null) Bukkit.getScheduler().runTask(matches.plugin(), () -> {
            if (p.isOnline()) action.run();
        });
    }

    /**
     * Navigation ranges are tested first; later checks bound slots by the current mode's map and
     * size counts, so clicks on empty cells return null.
     */
    private Runnable settingsClick(int raw, Player p) {
        Mode mode = lobby.mode();
        // Bottom bar: [0-3] <- TEAMS, [4-7] START.
        if (raw >= BOTTOM && raw < BOTTOM + 4) return () -> matches.show(p, View.TEAMS);
        if (raw >= BOTTOM + 4 && raw < CLOSE) return () -> matches.startOrCancel(p);
        if (raw < 4) return () -> matches.chooseMode(p, Mode.values()[raw]);
        if (raw >= 9 && raw < 9 + mode.maps.size())
            return () -> matches.edit(p, l -> l.setMap(raw - 9));
        if (raw >= 18 && raw < 18 + mode.sizes.size()) {
            // The size is read now, at click time, and the edit applies it later with the group's
            // members.
            int size = mode.sizes.get(raw - 18);
            return () -> matches.edit(p, l -> l.setSize(size, matches.members(l.host)));
        }
        for (int r = 0; r < 2; r++) {
            Row row = mode.rows.get(r);
            // raw 38 gives i = 11 for row 0 and i = 2 for row 1, so it selects row 1's third
            // option when row 0 has fewer than twelve options.
            int i = raw - 27 - r * 9;
            if (i >= 0 && i < row.options().size()) {
                Option o = row.options().get(i);
                return () -> matches.edit(p, l -> l.choose(row, o));
            }
        }
        return null;
    }

    /**
     * Order matters: bottom bar, then the eye, then players, then the '+N' slot, then team slots.
     */
    private Runnable teamsClick(int raw, Player p) {
        if (raw >= BOTTOM && raw < BOTTOM + 3)
            return () -> matches.edit(p, l -> l.shuffle(matches.members(l.host)));
        if (raw >= BOTTOM + 3 && raw < BOTTOM + 5) return () -> matches.show(p, View.SETTINGS);
        if (raw >= BOTTOM + 5 && raw < CLOSE) return () -> matches.startOrCancel(p);
        UUID sel = lobby.selected();
        // With a selected player on a team the eye moves them to spectators; otherwise it opens
        // the spectators view.
        if (raw == SPECT_COL) return sel != null && lobby.teamOf(sel) >= 0
                ? () -> matches.toSpectators(p, sel)
                : () -> matches.show(p, View.SPECTATORS);
        UUID id = who[raw];
        if (id != null) return () -> matches.pick(p, id);
        // The '+N' stack opens the spectators view.
        if (raw == 44) return () -> matches.show(p, View.SPECTATORS);
        int team = teamAt[raw];
        // Wool headers and empty places move the selected player to that team.
        if (team >= 0) return () -> matches.moveSelected(p, team);
        return null;
    }

    private Runnable spectatorsClick(int raw, Player p) {
        if (raw >= BOTTOM && raw < BOTTOM + 3) return () -> matches.show(p, View.TEAMS);
        UUID id = who[raw];
        // Clicking a spectator head hands that player to fromSpectators; other slots do nothing.
        return id == null ? null : () -> matches.fromSpectators(p, id);
    }

    /** Redraws only while the player still has this menu open. */
    void refresh(Player p) {
        Bukkit.getScheduler().runTask(matches.plugin(), () -> {
            // getHolder(false) must be this exact menu, so a player who closed it or opened
            // another menu is left alone; build makes a new Inventory that is then opened.
            if (p.isOnline() && p.getOpenInventory().getTopInventory().getHolder(false) == this) {
                build();
                p.openInventory(inventory);
            }
        });
    }
}
