/*
 * Manages each player's own ship on a training station deck: it holds per-owner state loaded from
 * the cloud service, or built from config limits when that service is absent, and applies it to
 * the owner's live deck. The owner, and crew members when the owner has opened the ship, can
 * toggle a creative build mode in which every block, frame, terminal, lift, spawn and module
 * change is checked against protected zones, banned materials and point and cell caps. Each
 * accepted change goes onto a per-owner undo stack and into the dirty set. A repeating saver task
 * sends dirty stations asynchronously, tagged with a per-owner sequence number so newer saves
 * supersede older ones; transient failures are retried and other failures are written to a disk
 * backup. Event handlers keep builders inside the station bounds, block drops, buckets and risky
 * interactions, route menu clicks, and handle frame clicks, terminal clicks and lift rides.
 */
package pl.vellero.wdcz.games;

import com.destroystokyo.paper.event.player.PlayerJumpEvent;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

import pl.vellero.wdcz.ApiClient;
import pl.vellero.wdcz.ApiException;
import pl.vellero.wdcz.Messages;
import pl.vellero.wdcz.WdczPlugin;

/**
 * Własny statek gracza na stacji treningowej: tryb budowy ({@code /statek}),
 * konsola ustawień, obrazy w ramkach, terminale, windy oraz zapis zmian w chmurze.
 */
public final class ShipYard implements Listener, CommandExecutor {

    /** Jak często zbierać zmiany i wysyłać je do chmury. */
    private static final long SAVE_TICKS = 20 * 30;
    /** Po tylu milisekundach pytanie o reset przepada. */
    private static final long RESET_CONFIRM_MS = 15_000;
    /** Okno na drugi klik potwierdzający zgłoszenie obrazu. */
    private static final long REPORT_CONFIRM_MS = 6_000;
    /** Odstęp między komunikatami o krawędzi stacji. */
    private static final long EDGE_NOTE_MS = 1_200;
    private static final double HALF_WIDTH = 0.3;
    private static final double HEIGHT = 1.8;
    /**
     * Cap on undo entries per owner. pushUndo drops the oldest step once this is exceeded, so the
     * 51st recorded change discards the first one.
     */
    static final int UNDO_STEPS = 50;
    /** Jak blisko domyślnego wejścia musi stać gracz, by przenieść go na własny spawn. */
    private static final double SPAWN_NEAR = 3.0;

    /**
     * Image metadata as returned by the cloud. w and h are counts of wall tiles that frame loops
     * walk column by column and row by row. A hidden image cannot be hung, and it is skipped when
     * cycling hologram logos.
     */
    record Image(String id, String name, int w, int h, int frames, int delayMs, int version, boolean hidden) {}

    /**
     * Per-owner ship state, created once per load and dropped by forget. limit, blocked, settings,
     * layout and the flags below it are changed in place by refused saves, reset, the console and
     * load. The plan flags and quotas stay as loaded.
     */
    static final class Info {
        final boolean plus;
        final boolean pro;
        int limit;
        boolean blocked;
        final StationEdits edits;
        ShipSettings settings;
        final int modules;
        final int imageLimit;
        final boolean gif;
        final List<Image> images;
        final String rank;
        /**
         * Defaults to 4, the same value crewLimit returns when no state is loaded; load overwrites
         * it with the cloud's number.
         */
        int crew = 4;
        boolean tour;
        StationLayout layout = StationLayout.TEMPLATE;
        /**
         * Latch for warnSize, so the near-cap warning is shown only once until the cell count
         * falls back below the lower threshold.
         */
        boolean sizeWarned;
        /**
         * Last save-rejection text shown to players. rejected() skips a repeat of the same text,
         * and a successful send clears it.
         */
        String saveError;

        Info(boolean plus, boolean pro, int limit, boolean blocked, StationEdits edits, ShipSettings settings,
                int modules, int imageLimit, boolean gif, List<Image> images, String rank) {
            this.plus = plus;
            this.pro = pro;
            this.limit = limit;
            this.blocked = blocked;
            this.edits = edits;
            this.settings = settings;
            this.modules = modules;
            this.imageLimit = imageLimit;
            this.gif = gif;
            // The list is copied into an ArrayList because hidden() rewrites it with replaceAll,
            // which would fail on the immutable List.of passed by offline and the IOException
            // path.
            this.images = new ArrayList<>(images);
            this.rank = rank;
        }

        /**
         * Linear search by id. It returns null when a frame or logo points at an image no longer
         * in the list, and callers skip such entries.
         */
        Image image(String id) {
            for (Image i : images) if (i.id().equals(id)) return i;
            return null;
        }

        /**
         * Free-points display needs both pro and a positive limit. Offline pro gets a limit of
         * 500000 from offline(), so pointsText shows the free-points message there too.
         */
        boolean unlimited() {
            return pro && limit > 0;
        }

        /**
         * A null layout falls back to the template. The module objects in settings are replaced
         * wholesale by the layout's placements, so the saved settings always carry the layout,
         * which load rebuilds through StationLayout.of.
         */
        void layout(StationLayout l) {
            layout = l == null ? StationLayout.TEMPLATE : l;
            edits.layout(layout);
            settings.objects.clear();
            settings.objects.putAll(layout.placements());
        }
    }

    /**
     * Snapshot taken when build mode starts, so exit can give back the inventory, game mode and
     * flight. owner is the deck owner; for a crew builder it differs from the player, and it
     * decides console access, whose edits change and which station is saved.
     */
    private static final class Session {
        final ItemStack[] contents;
        final GameMode mode;
        final boolean allowFlight;
        final UUID owner;
        final TrainingMode.Instance deck;

        Session(Player p, TrainingMode.Instance deck) {
            // The array is cloned so the saved copy is independent of the live inventory that
            // enter clears right afterwards.
            contents = p.getInventory().getContents().clone();
            mode = p.getGameMode();
            allowFlight = p.getAllowFlight();
            owner = deck.owner;
            this.deck = deck;
        }
    }

    /**
     * Marker keys in item data. CONSOLE holds a byte flag on the console star; PLACER holds the
     * image id on a placer painting. onInteract reads both.
     */
    static final NamespacedKey CONSOLE = new NamespacedKey("wdcz", "ship_console");
    static final NamespacedKey PLACER = new NamespacedKey("wdcz", "ship_placer");

    private final WdczPlugin plugin;
    private final TrainingMode training;
    private final ShipImages images;
    /**
     * Per-owner ship state. The async load only reaches it through tasks scheduled back onto the
     * main thread, and forget removes it.
     */
    private final Map<UUID, Info> infos = new ConcurrentHashMap<>();
    /** Stacje w trakcie wczytywania z chmury (anty-dublet). */
    private final Set<UUID> loading = ConcurrentHashMap.newKeySet();

    /**
     * Keyed by the builder's UUID, not the owner's. Several crew sessions can point at one owner's
     * deck.
     */
    private final Map<UUID, Session> sessions = new HashMap<>();
    /** Stacje ze zmianami czekającymi na zapis. */
    private final Set<UUID> dirty = new HashSet<>();
    /**
     * Time of the first /statek reset request; a second request inside RESET_CONFIRM_MS performs
     * the reset.
     */
    private final Map<UUID, Long> resetAsked = new HashMap<>();
    /**
     * Keyed by owner, so the owner and crew builders share one stack. Each entry is a closure that
     * puts back the state from before one change.
     */
    private final Map<UUID, Deque<Runnable>> undo = new HashMap<>();
    /**
     * Cache from block-state text to BlockData, filled by data(). It is never evicted, and text
     * that fails to parse is cached as air.
     */
    private final Map<String, BlockData> parsed = new HashMap<>();
    private final ShipTools tools;
    private final ShipTutorial tutorial;
    private final ShipMover mover;
    private final ShipTerminals terminals = new ShipTerminals();
    private final ShipLifts lifts;
    /**
     * Repeating saveAll task. It is started lazily by enter or markDirty and cancelled by saveAll
     * once nothing is dirty and nobody is building.
     */
    private BukkitTask saver;
    /** Pilnuje budowniczych z zespołu, którym zamknięto dostęp. */
    private BukkitTask watcher;

    ShipYard(WdczPlugin plugin, TrainingMode training) {
        this.plugin = plugin;
        this.training = training;
        // ShipImages gets a check that an instance is still its owner's live deck, so it can tell
        // stale decks from the current one.
        this.images = new ShipImages(plugin, inst -> training.ownDeck(inst.owner) == inst);
        this.tools = new ShipTools(this);
        this.tutorial = new ShipTutorial(this);
        this.mover = new ShipMover(this);
        this.lifts = new ShipLifts(this, training);
    }

    ShipTools tools() {
        return tools;
    }

    ShipMover mover() {
        return mover;
    }

    ShipLifts lifts() {
        return lifts;
    }

    /**
     * Falls back to the template layout when the owner's state is not loaded.
     */
    StationLayout layoutOf(UUID owner) {
        Info info = infos.get(owner);
        return info == null ? StationLayout.TEMPLATE : info.layout;
    }

    /** Ustawia nowy układ stacji i oznacza statek jako zmieniony. */
    void applyLayout(UUID owner, TrainingMode.Instance deck, StationLayout next) {
        // Does nothing when the owner's state is not loaded.
        Info info = infos.get(owner);
        if (info == null) return;
        info.layout(next);
        // The world is re-laid only when this deck is still the owner's live deck. The stored
        // layout and settings change either way, and changed() then marks the ship dirty.
        if (training.ownDeck(owner) == deck) training.useLayout(deck, next, info.edits);
        changed(owner, deck);
    }

    /** Klucze komórek zajętych przez zawieszone obrazy. */
    Set<Long> imageTiles(UUID owner) {
        // Each frame expands to w times h cell keys through ShipImages.tile; a 3x2 image adds six
        // keys. Frames whose image is gone add none.
        Info info = infos.get(owner);
        Set<Long> out = new HashSet<>();
        if (info == null) return out;
        // Duplicates collapse in the set, so overlapping frames on different faces count a shared
        // cell once.
        for (ShipSettings.Frame f : info.settings.frames) {
            Image img = info.image(f.img());
            if (img == null) continue;
            for (int row = 0; row < img.h(); row++)
                for (int col = 0; col < img.w(); col++) {
                    int[] o = ShipImages.tile(f.x(), f.y(), f.z(), f.face(), img.h(), col, row);
                    out.add(StationEdits.key(o[0], o[1], o[2]));
                }
        }
        return out;
    }

    /** Komórki, które muszą zostać wolne: spawn, terminale i przystanki wind (po dwa bloki wysokości). */
    List<int[]> keepOut(UUID owner) {
        // Returns an empty list when the owner's state is not loaded.
        Info info = infos.get(owner);
        List<int[]> out = new ArrayList<>();
        if (info == null) return out;
        ShipSettings.Spawn s = info.settings.spawn;
        // Coordinates are floored. A spawn at local (4.5, 3.0, 7.5) reserves cells (4, 3, 7) and
        // (4, 4, 7). Each terminal reserves its two cells the same way, and each lift stop y
        // reserves y and y+1 in its shaft column.
        if (s != null) for (int dy = 0; dy <= 1; dy++)
            out.add(new int[]{(int) Math.floor(s.x()), (int) Math.floor(s.y()) + dy, (int) Math.floor(s.z())});
        for (ShipSettings.Terminal t : info.settings.terminals) for (int dy = 0; dy <= 1; dy++)
            out.add(new int[]{(int) Math.floor(t.x()), (int) Math.floor(t.y()) + dy, (int) Math.floor(t.z())});
        for (ShipSettings.Lift l : info.settings.lifts)
            for (int y : l.stops()) for (int dy = 0; dy <= 1; dy++)
                out.add(new int[]{l.x(), y + dy, l.z()});
        return out;
    }

    /** Operacje nakładające statek: zwolnienie miejsca układu, edycje gracza, postawienie układu. */
    static List<TrainingDeck.Op> shipOps(Info info) {
        // The returned order is the order of application: the layout's space is cleared first, the
        // player's edits are written next, and the layout's objects are placed last.
        List<TrainingDeck.Op> ops = new ArrayList<>(info.layout.vacateOps());
        ops.addAll(info.edits.applyOps());
        ops.addAll(info.layout.placeOps());
        return ops;
    }

    ShipTutorial tutorial() {
        return tutorial;
    }

    /**
     * Null when the player has no build session; otherwise the deck the session was opened on,
     * which may belong to another owner.
     */
    TrainingMode.Instance buildDeck(Player p) {
        Session s = sessions.get(p.getUniqueId());
        return s == null ? null : s.deck;
    }

    /**
     * A deck counts as alive only while it is still the instance training reports as its owner's
     * own deck.
     */
    boolean deckAlive(TrainingMode.Instance deck) {
        return training.ownDeck(deck.owner) == deck;
    }

    // --- Stan i status ---------------------------------------------------

    WdczPlugin plugin() {
        return plugin;
    }

    ShipImages images() {
        return images;
    }

    boolean building(Player p) {
        return sessions.containsKey(p.getUniqueId());
    }

    Info info(UUID id) {
        return infos.get(id);
    }

    ShipSettings styleOf(UUID owner) {
        Info info = infos.get(owner);
        return info == null ? null : info.settings;
    }

    /**
     * 4 is the fallback when no state is loaded, matching the default of Info.crew.
     */
    int crewLimit(UUID owner) {
        Info info = infos.get(owner);
        return info == null ? 4 : info.crew;
    }

    /** Ranga z chmury albo null, gdy jej brak. */
    String rankOf(UUID owner) {
        Info info = infos.get(owner);
        return info == null ? null : info.rank;
    }

    /** Wczytuje statek gracza z chmury (albo tryb offline, gdy serwis nie jest skonfigurowany). */
    void load(Player p) {
        // Entry point when a player arrives. It either reuses cached state, builds offline state
        // synchronously, or fetches from the cloud off the main thread and publishes the result
        // back on it.
        UUID id = p.getUniqueId();
        // Already cached: the state is reapplied on the next tick instead of being fetched again.
        if (infos.containsKey(id)) {
            // Stan już jest – wystarczy nałożyć go na deck, jeśli gracz na nim stoi.
            Bukkit.getScheduler().runTask(plugin, () -> applyIfOnDeck(id));
            return;
        }
        // Without a service or key, offline state is stored at once, so the player never waits in
        // st_loading.
        if (plugin.service() == null || !plugin.keyConfigured()) { infos.put(id, offline()); return; }
        // add returns false while an earlier fetch for this player is still in flight, so a second
        // call does nothing.
        if (!loading.add(id)) return; // już wraca z chmury
        String uuid = id.toString();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Niewysłany zapis z tej sesji serwera ma pierwszeństwo przed stanem z chmury.
            Pending unsent = pending.get(id);
            Info info;
            try {
                // A blocking network call; it runs on the async scheduler thread.
                ApiClient.StationState s = plugin.service().client().station(uuid);
                List<Image> list = new ArrayList<>();
                for (ApiClient.StationImage i : s.imageList()) list.add(new Image(
                        i.id(), i.name() == null ? "" : i.name(), i.w(), i.h(), i.frames(), i.delayMs(), i.version(), i.hidden()));
                // An unsent payload left over from this server run wins over the cloud copy,
                // because the cloud may not yet have the newest edits.
                String data = unsent != null ? unsent.data() : s.data();
                // Settings come from the unsent payload only when it carried them; otherwise the
                // cloud copy is used.
                String settings = unsent != null && unsent.settings() != null ? unsent.settings() : s.settings();
                info = new Info(s.plus(), s.pro(), s.limit(), s.blocked(), StationEdits.decode(data), ShipSettings.parse(settings),
                        s.modules(), s.images(), s.gif(), list, s.rank());
                // crew and tour are not constructor parameters, so they are set after
                // construction.
                info.crew = s.crew();
                info.tour = s.tour();
                // The layout is rebuilt from the saved module objects. layout() then rewrites
                // those objects from the layout's own placements.
                info.layout(StationLayout.of(info.settings.objects));
            } catch (ApiException e) {
                plugin.getLogger().fine("Statek " + p.getName() + ": " + e.getMessage());
                // An API error falls back to the same config-based test limits as having no
                // service at all.
                info = offline();
            } catch (IOException e) {
                // An unreadable save gives empty state with limit 0, so refusal answers st_plus
                // and building stays closed until the state is loaded again.
                plugin.getLogger().warning("Statek " + p.getName() + " – zapis nieczytelny: " + e.getMessage());
                info = new Info(false, false, 0, false, new StationEdits(), new ShipSettings(), 0, 0, false, List.of(), null);
            }
            Info done = info;
            // Publishing and applying happen on the main thread, where infos and the deck are read
            // and changed.
            Bukkit.getScheduler().runTask(plugin, () -> {
                loading.remove(id);
                infos.put(id, done);
                applyIfOnDeck(id);
                // Niewysłane zmiany trzeba ponownie wysłać.
                if (unsent != null && done.limit > 0) markDirty(id);
            });
        });
    }

    /** Stan bez chmury: limity testowe z konfiguracji. */
    private Info offline() {
        // ship.test-limit is clamped to at least 0. For example, a value of 200 with test-pro
        // false gives plus, limit 200, 8 modules, 3 images and no gif. With test-pro true the
        // limit becomes 500000 and gif is enabled; a value of 0 gives no plus and limit 0.
        int test = Math.max(0, plugin.getConfig().getInt("ship.test-limit", 0));
        boolean pro = test > 0 && plugin.getConfig().getBoolean("ship.test-pro", false);
        return new Info(test > 0, pro, pro ? 500000 : test,
                false, new StationEdits(), new ShipSettings(), test > 0 ? 8 : 0, test > 0 ? 3 : 0, pro, List.of(), null);
    }

    void arrived(Player p, TrainingMode.Instance inst) {
        applyIfOnDeck(p.getUniqueId());
    }

    /**
     * Makes the live deck match the stored ship. The runs in load, arrived and the cached-state
     * path reach here only after the state exists.
     */
    private void applyIfOnDeck(UUID id) {
        Info info = infos.get(id);
        TrainingMode.Instance inst = training.ownDeck(id);
        if (info == null || inst == null) return;
        // Deferred by one tick. It moves a player still near the default entry to the custom
        // spawn, then calls afterShip only if the deck is still the owner's.
        Runnable toSpawn = () -> Bukkit.getScheduler().runTask(plugin, () -> {
            arrivedAtSpawn(id, inst);
            if (training.ownDeck(id) == inst) training.afterShip(inst);
        });
        // Ship operations are applied only when the deck is not already marked as ship and there
        // is something to apply: edits, or a non-template layout. Otherwise, with a custom spawn
        // set, the player is moved directly.
        if (!inst.ship && (!info.edits.isEmpty() || !info.layout.isTemplate()))
            training.applyShip(inst, shipOps(info), toSpawn);
        else if (info.settings.spawn != null) toSpawn.run();
        // The deck's layout is synced even when no ops ran, because a template layout with a
        // custom spawn skips applyShip.
        if (inst.layout != info.layout) training.useLayout(inst, info.layout, null);
        // Restyling is skipped for default settings.
        if (!info.settings.isDefault()) training.restyle(inst);
        // Images, terminals and lifts are redrawn on every apply from the stored settings.
        showImages(inst, info);
        terminals.show(inst, info.settings.terminals);
        lifts.show(inst, info.settings.lifts);
    }

    /**
     * Does nothing when the player is offline, building, on another deck or in another world.
     */
    private void arrivedAtSpawn(UUID id, TrainingMode.Instance inst) {
        Player p = Bukkit.getPlayer(id);
        if (p == null || building(p) || training.ownDeck(id) != inst || !inst.world.equals(p.getWorld())) return;
        Location l = p.getLocation();
        // Only players still near the default entry are moved. Local x and z must lie within 3 of
        // (0.5, 0.5) and y within 3 of 1. For example, (2.5, 1, 2.5) is about 2.83 away and is
        // moved; (4, 1, 0.5) is 3.5 away and stays.
        if (Math.hypot(inst.lx(l) - 0.5, inst.lz(l) - 0.5) > SPAWN_NEAR
                || Math.abs(inst.ly(l) - 1) > SPAWN_NEAR) return;
        Location to = spawnAt(inst);
        if (to != null) p.teleport(to);
    }

    /** Zapisana pozycja startowa, jeśli nadal jest poprawna. */
    Location spawnAt(TrainingMode.Instance inst) {
        // Returns null when no spawn is saved or it no longer passes spawnRefusal, for example
        // after later edits filled its cells.
        Info info = infos.get(inst.owner);
        ShipSettings.Spawn s = info == null ? null : info.settings.spawn;
        // Converts local coordinates back to a world location through inst.at, keeping the saved
        // yaw.
        return s == null || spawnRefusal(inst, s.x(), s.y(), s.z()) != null ? null
                : inst.at(s.x(), s.y(), s.z(), s.yaw());
    }

    /** Miejsce startowe musi leżeć w hubie, mieć dwa wolne pola i stałą posadzkę. */
    String spawnRefusal(TrainingMode.Instance inst, double x, double y, double z) {
        // Floors a local position to its cell and returns a message key, or null when the spot is
        // valid.
        int bx = (int) Math.floor(x);
        int by = (int) Math.floor(y);
        int bz = (int) Math.floor(z);
        // The cell below the feet and the head cell must both lie inside the station bounds.
        if (!StationZones.inBounds(bx, by - 1, bz) || !StationZones.inBounds(bx, by + 1, bz))
            return "st_out";
        // The zone is looked up from the unfloored coordinates; only the hub is accepted.
        if (inst.layout.zoneAt(x, y, z) != TrainingDeck.Zone.HUB) return "st_spawn_zone";
        // World x equals local x, while y is offset by TrainingDeck.Y and z by the deck's oz. The
        // same mapping is used throughout this class.
        Block feet = inst.world.getBlockAt(bx, TrainingDeck.Y + by, inst.oz + bz);
        // The feet and head cells must not be solid and the floor below must be solid; otherwise
        // st_spawn_bad is returned.
        return feet.getType().isSolid() || feet.getRelative(BlockFace.UP).getType().isSolid()
                || !feet.getRelative(BlockFace.DOWN).getType().isSolid() ? "st_spawn_bad" : null;
    }

    /** Stawia terminal w miejscu, gdzie stoi właściciel. */
    void addTerminal(Player p) {
        // Only an owner in build mode can add a terminal; crew builders get st_crew_no_console.
        UUID id = p.getUniqueId();
        Info info = infos.get(id);
        TrainingMode.Instance inst = training.ownDeck(id);
        // owns(p) already requires a build session opened as owner.
        if (!owns(p) || info == null || inst == null) {
            tell(p, "st_crew_no_console");
            return;
        }
        if (info.settings.terminals.size() >= ShipTerminals.MAX) {
            tell(p, "st_term_limit", ShipTerminals.MAX);
            return;
        }
        Location l = p.getLocation();
        int bx = (int) Math.floor(inst.lx(l));
        // The small offset keeps a player standing on a block top from flooring into the block
        // below when the feet y is a hair under the whole number.
        int by = (int) Math.floor(inst.ly(l) + 0.001);
        int bz = (int) Math.floor(inst.lz(l));
        // Both cells the terminal occupies must be in bounds and outside protected zones; the
        // first failure decides the message.
        for (int dy = 0; dy <= 1; dy++) {
            if (!StationZones.inBounds(bx, by + dy, bz)) { tell(p, "st_out"); return; }
            String zone = inst.layout.protectedAt(bx, by + dy, bz);
            if (zone != null) { tell(p, "st_zone_" + zone); return; }
        }
        // The terminal is centred on the block: cell (3, 2, 5) gives (3.5, 2, 5.5).
        ShipSettings.Terminal t = new ShipSettings.Terminal(bx + 0.5, by, bz + 0.5);
        info.settings.terminals.add(t);
        terminalsChanged(id, inst, info);
        // The undo removes this same terminal object and redraws the terminals.
        pushUndo(id, () -> { info.settings.terminals.remove(t); terminalsChanged(id, inst, info); });
        tellInfo(p, "st_term_added", info.settings.terminals.size(), ShipTerminals.MAX);
    }

    /** Dodaje albo usuwa przystanek windy w miejscu, gdzie stoi właściciel. */
    void toggleLift(Player p) {
        // Same owner and build-mode gate as addTerminal.
        UUID id = p.getUniqueId();
        Info info = infos.get(id);
        TrainingMode.Instance inst = training.ownDeck(id);
        if (!owns(p) || info == null || inst == null) {
            tell(p, "st_crew_no_console");
            return;
        }
        Location l = p.getLocation();
        int bx = (int) Math.floor(inst.lx(l));
        int by = (int) Math.floor(inst.ly(l) + 0.001);
        int bz = (int) Math.floor(inst.lz(l));
        List<ShipSettings.Lift> list = info.settings.lifts;
        // An existing stop here means the call removes it, so placement checks are skipped.
        boolean here = ShipLifts.at(list, bx, by, bz) != null;
        // Usuwanie istniejącego przystanku nie wymaga sprawdzania miejsca.
        if (!here) {
            String why = ShipLifts.refusal(inst, bx, by, bz);
            if (why != null) { tell(p, why); return; }
        }
        // An immutable copy of the whole list is taken for undo. Undo puts back this copy,
        // replacing the list as it stands at that moment.
        List<ShipSettings.Lift> was = List.copyOf(list);
        ShipLifts.Toggle r = ShipLifts.toggle(list, bx, by, bz);
        // ShipLifts.toggle reports the outcome. SHAFTS, STOPS and GAP mean the change was rejected
        // and the list is unchanged.
        switch (r) {
            case ADDED -> {
                ShipSettings.Lift shaft = ShipLifts.shaft(list, bx, bz);
                // The first stop of a new shaft reports the shaft count; later stops report their
                // floor number within the shaft and the stop count.
                if (shaft.stops().size() == 1) tellInfo(p, "st_lift_first", list.size(), ShipLifts.MAX_SHAFTS);
                else tellInfo(p, "st_lift_added", ShipLifts.floor(shaft, by), shaft.stops().size(), ShipLifts.MAX_STOPS);
            }
            case REMOVED -> tellInfo(p, "st_lift_removed");
            case SHAFTS -> tell(p, "st_lift_shafts", ShipLifts.MAX_SHAFTS);
            case STOPS -> tell(p, "st_lift_stops", ShipLifts.MAX_STOPS);
            case GAP -> tell(p, "st_lift_gap", ShipLifts.MIN_GAP);
            default -> { }
        }
        // Only an actual addition or removal marks the ship dirty and records an undo step.
        if (r == ShipLifts.Toggle.ADDED || r == ShipLifts.Toggle.REMOVED) {
            liftsChanged(id, inst, info);
            pushUndo(id, () -> {
                info.settings.lifts.clear();
                info.settings.lifts.addAll(was);
                liftsChanged(id, inst, info);
            });
        }
    }

    /**
     * Lifts only mark the ship dirty; they do not set the ship flag on the deck, and they are
     * redrawn only on the owner's live deck.
     */
    private void liftsChanged(UUID id, TrainingMode.Instance inst, Info info) {
        dirty.add(id);
        if (training.ownDeck(id) == inst) lifts.show(inst, info.settings.lifts);
    }

    /** Skok rusza windę w górę. */
    @EventHandler(ignoreCancelled = true)
    public void onLiftJump(PlayerJumpEvent e) {
        // The jump's origin position is passed, with true for an upward ride.
        lifts.ride(e.getPlayer(), e.getFrom(), true);
    }

    /** Skradanie rusza windę w dół. */
    @EventHandler(ignoreCancelled = true)
    public void onLiftSneak(PlayerToggleSneakEvent e) {
        // Only the start of sneaking triggers a downward ride; releasing sneak is ignored.
        if (e.isSneaking()) lifts.ride(e.getPlayer(), e.getPlayer().getLocation(), false);
    }

    /**
     * Same as liftsChanged but for terminal entities.
     */
    private void terminalsChanged(UUID id, TrainingMode.Instance inst, Info info) {
        dirty.add(id);
        if (training.ownDeck(id) == inst) terminals.show(inst, info.settings.terminals);
    }

    /**
     * Terminal entities are handled here at low priority. Other entities return at once so other
     * handlers see them.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onTerminalClick(PlayerInteractEntityEvent e) {
        UUID owner = ShipTerminals.ownerOf(e.getRightClicked());
        if (owner == null) return;
        // The event is cancelled before the hand check, so the off-hand copy of the event is
        // suppressed too.
        e.setCancelled(true);
        if (e.getHand() != EquipmentSlot.HAND) return;
        Player p = e.getPlayer();
        TrainingMode.Instance deck = training.deckOf(p.getUniqueId());
        // Only players standing on that owner's deck can use or remove its terminals.
        if (deck == null || !deck.owner.equals(owner)) return;
        if (p.getUniqueId().equals(owner) && building(p)) {
            // Właściciel w trybie budowy zdejmuje terminal.
            Info info = infos.get(owner);
            // The index comes from the clicked entity and is checked against the current list,
            // which may have shrunk since it was drawn.
            int i = ShipTerminals.indexOf(e.getRightClicked());
            if (info == null || i < 0 || i >= info.settings.terminals.size()) return;
            ShipSettings.Terminal t = info.settings.terminals.remove(i);
            terminalsChanged(owner, deck, info);
            pushUndo(owner, () -> {
                // Undo reinserts the terminal at its old index, capped at the list size. If index
                // 3 was removed and the list now has 2 entries, the terminal goes in at 2.
                info.settings.terminals.add(Math.min(i, info.settings.terminals.size()), t);
                terminalsChanged(owner, deck, info);
            });
            tellInfo(p, "st_term_removed");
            return;
        }
        // Crew builders cannot use terminals while building.
        if (building(p)) {
            tell(p, "st_term_build");
            return;
        }
        // Anyone else on the deck uses the terminal through training's play handler.
        training.play().use(p);
    }

    /** Ustawia albo czyści własny punkt startowy statku. */
    void setSpawn(Player p, boolean here) {
        // With here=true, stores the current position as spawn; with here=false, clears it. Both
        // paths mark the ship dirty and push an undo step.
        UUID id = p.getUniqueId();
        Info info = infos.get(id);
        TrainingMode.Instance inst = training.ownDeck(id);
        // Same owner and build-mode gate as the terminal and lift methods.
        if (!owns(p) || info == null || inst == null) {
            tell(p, "st_crew_no_console");
            return;
        }
        ShipSettings.Spawn was = info.settings.spawn;
        if (here) {
            Location l = p.getLocation();
            // Spawn trafia na środek bloku, na którym stoi gracz.
            double x = Math.floor(inst.lx(l)) + 0.5;
            // The feet y is floored after the same tiny offset as in addTerminal, so standing on a
            // block gives its top surface.
            double y = Math.floor(inst.ly(l) + 0.001);
            double z = Math.floor(inst.lz(l)) + 0.5;
            String refusal = spawnRefusal(inst, x, y, z);
            if (refusal != null) { tell(p, refusal); return; }
            // Kierunek patrzenia wyrównany do 45°.
            info.settings.spawn = new ShipSettings.Spawn(x, y, z, Math.round(l.getYaw() / 45) * 45f);
            tellInfo(p, "st_spawn_set");
        } else {
            // Clearing when no spawn is set does nothing and records no undo.
            if (was == null) return;
            info.settings.spawn = null;
            tellInfo(p, "st_spawn_cleared");
        }
        dirty.add(id);
        // Undo puts back the previous spawn, which may be null, and marks the ship dirty again.
        pushUndo(id, () -> { info.settings.spawn = was; dirty.add(id); });
    }

    /** Zestawia obrazy do pokazania: ramki na ścianach i hologramy z obrazem. */
    private void showImages(TrainingMode.Instance inst, Info info) {
        // Hung frames are wall spots; holograms are added after them.
        List<ShipImages.Spot> spots = new ArrayList<>();
        for (ShipSettings.Frame f : info.settings.frames)
            spots.add(new ShipImages.Spot(f.img(), f.x(), f.y(), f.z(), f.face(), false));
        for (ShipSettings.Module m : info.settings.modules) {
            // Only enabled holo modules whose logo is an uploaded image ("img:" followed by the
            // id) are shown; built-in logos are not handled here.
            if (!"holo".equals(m.kind) || !m.on || m.logo == null || !m.logo.startsWith("img:")) continue;
            Image img = info.image(m.logo.substring(4));
            if (img == null) continue;
            // A hologram that was never placed is drawn at the default point (0.5, 10.5, 0.5).
            double cx = m.placed() ? m.x : 0.5, cy = m.placed() ? m.y : 10.5, cz = m.placed() ? m.z : 0.5;
            spots.addAll(ShipImages.holoSpots(img.id(), cx, cy, cz, m.yaw, img.w(), img.h()));
        }
        Map<String, Image> byId = new HashMap<>();
        for (Image i : info.images) byId.put(i.id(), i);
        // With no spots the owner's displayed images are cleared instead of showing an empty set.
        if (spots.isEmpty()) images.clear(inst.owner); else images.show(inst, spots, byId);
    }

    /** Operacje przywracające szablon stacji. */
    List<TrainingDeck.Op> revertOps(UUID owner) {
        // Returns null when the state is not loaded. Edit reverts come first, then the layout's
        // revert ops.
        Info info = infos.get(owner);
        if (info == null) return null;
        List<TrainingDeck.Op> out = new ArrayList<>(info.edits.revertOps());
        out.addAll(info.layout.revertOps());
        return out;
    }

    /**
     * Removes every displayed image, terminal and lift entity of the owner when the deck instance
     * is released.
     */
    void released(TrainingMode.Instance inst) {
        images.clear(inst.owner);
        terminals.clear(inst.owner);
        lifts.clear(inst.owner);
    }

    // /statek [konsola|cofnij|narzędzia|tutorial|pomiń|reset] – bez argumentu włącza lub wyłącza tryb budowy.
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The command needs a player sender.
        if (!(sender instanceof Player p)) {
            sender.sendMessage("Własny statek – tylko w grze");
            return true;
        }
        GameMessages m = GameMessages.of(p);
        // The first argument is lower-cased with the ROOT locale; with no argument the empty
        // string falls through to the default toggle.
        String sub = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "";
        switch (sub) {
            case "reset":
                reset(p, m);
                return true;
            // The console is open only to an owner in build mode. A crew builder gets
            // st_crew_no_console, and anyone not building gets st_console_build.
            case "konsola", "console": {
                if (!building(p) || !owns(p)) {
                    bar(p, m.get(building(p) ? "st_crew_no_console" : "st_console_build"), NamedTextColor.GOLD);
                    return true;
                }
                openMenu(p);
                return true;
            }
            case "cofnij", "undo":
                if (!building(p)) {
                    bar(p, m.get("st_console_build"), NamedTextColor.GOLD);
                    return true;
                }
                undo(p);
                return true;
            case "narzędzia", "narzedzia", "tools":
                if (!building(p)) {
                    bar(p, m.get("st_console_build"), NamedTextColor.GOLD);
                    return true;
                }
                openTools(p);
                return true;
            case "pomiń", "pomin", "skip":
                tutorial.skip(p);
                return true;
            case "samouczek", "tutorial":
                tutorial.replay(p);
                return true;
            default:
                // No argument or an unknown one toggles build mode: a player already building
                // leaves it.
                if (building(p)) { exitBuild(p); return true; }
                String refusal = refusal(p);
                if (refusal != null) {
                    bar(p, m.get(refusal), NamedTextColor.GOLD);
                    return true;
                }
                // Na własnym decku buduje właściciel, na cudzym – członek zespołu.
                TrainingMode.Instance own = training.ownDeck(p.getUniqueId());
                // The player's own deck wins. Otherwise the deck they stand on is used, which
                // refusal has already confirmed exists and is open to crew.
                TrainingMode.Instance deck = own != null ? own : training.deckOf(p.getUniqueId());
                enter(p, deck);
                Info info = infos.get(deck.owner);
                // The owner sees their points text; a crew builder sees the owner's name, or "?"
                // when the owner is offline.
                bar(p, own != null ? m.get("st_on_pts", pointsText(info, m))
                        : m.get("st_on_crew", name(deck.owner)), NamedTextColor.AQUA);
                tutorial.start(p);
                return true;
        }
    }

    void exitBuild(Player p) {
        if (!building(p)) return;
        exit(p, true);
        bar(p, GameMessages.of(p).get("st_off"), NamedTextColor.AQUA);
    }

    /** Powód, dla którego gracz nie może wejść w tryb budowy, albo null. */
    String refusal(Player p) {
        // Returns a message key, or null when build mode may start. The checks run in order and
        // the first failure wins.
        UUID id = p.getUniqueId();
        // The player must be on the training station at all.
        if (!training.here(id))
            return "st_station_only";
        TrainingMode.Instance inst = training.ownDeck(id);
        if (inst == null) {
            TrainingMode.Instance deck = training.deckOf(id);
            if (deck == null) return "st_own_only";
            // Na cudzym decku budować można tylko, gdy właściciel otworzył statek dla zespołu.
            Info host = infos.get(deck.owner);
            // A foreign deck is buildable only while its owner's state is loaded, open to crew,
            // not blocked and has a positive limit, the same conditions watch() keeps checking.
            if (host == null || !host.settings.crew || host.blocked || host.limit <= 0) return "st_crew_closed";
            if (deck.duel != null) return "st_busy";
            return null;
        }
        // An owner whose state is still loading gets st_loading before the blocked and limit
        // checks.
        Info info = infos.get(id);
        if (info == null) return "st_loading";
        if (info.blocked) return "st_blocked";
        if (info.limit <= 0) return "st_plus";
        if (inst.duel != null) return "st_busy";
        return null;
    }

    /**
     * True only for a player in build mode on their own deck.
     */
    private boolean owns(Player p) {
        Session s = sessions.get(p.getUniqueId());
        return s != null && s.owner.equals(p.getUniqueId());
    }

    boolean ownsBuild(Player p) {
        return owns(p);
    }

    /** Chowa ekwipunek treningu i przełącza gracza w tryb kreatywny; po wyjściu wszystko wraca. */
    void enter(Player p, TrainingMode.Instance deck) {
        // The session is stored before the inventory is cleared, so it holds the full training
        // inventory for exit to restore.
        UUID owner = deck.owner;
        sessions.put(p.getUniqueId(), new Session(p, deck));
        p.getInventory().clear();
        p.setGameMode(GameMode.CREATIVE);
        p.setAllowFlight(true);
        p.setFlying(true);
        // Slot 8 gets the console only for the owner; every builder gets the wand in
        // ShipTools.WAND_SLOT.
        if (owner.equals(p.getUniqueId())) p.getInventory().setItem(8, consoleItem(p));
        p.getInventory().setItem(ShipTools.WAND_SLOT, tools.wandItem(p));
        // The saver runs every SAVE_TICKS ticks and the watcher every 20 ticks; each starts only
        // if not already running.
        if (saver == null) saver = Bukkit.getScheduler().runTaskTimer(plugin, this::saveAll, SAVE_TICKS, SAVE_TICKS);
        if (watcher == null) watcher = Bukkit.getScheduler().runTaskTimer(plugin, this::watch, 20, 20);
    }

    // --- Konsola, ramki ---------------------------------------------------

    private ItemStack consoleItem(Player p) {
        // The console is a nether star with a non-italic localized name and lore. The CONSOLE
        // flag, not the material, is what onInteract checks.
        ItemStack it = new ItemStack(Material.NETHER_STAR);
        ItemMeta meta = it.getItemMeta();
        meta.displayName(Component.text(GameMessages.of(p).get("st_console_item"), NamedTextColor.AQUA)
                .decoration(TextDecoration.ITALIC, false));
        meta.lore(List.of(Component.text(GameMessages.of(p).get("st_console_item_sub"), NamedTextColor.GRAY)
                .decoration(TextDecoration.ITALIC, false)));
        meta.getPersistentDataContainer().set(CONSOLE, PersistentDataType.BYTE, (byte) 1);
        it.setItemMeta(meta);
        return it;
    }

    /**
     * Public exit always runs the training clean-up; the private overload lets leaving and
     * teleports skip it.
     */
    void exit(Player p, boolean save) {
        exit(p, save, true);
    }

    /**
     * With save=true the session owner's station is queued for sending; clean=true calls
     * training.afterBuild for the player.
     */
    private void exit(Player p, boolean save, boolean clean) {
        Session s = sessions.remove(p.getUniqueId());
        if (s == null) return;
        // Per-session helper state is cleared: the edge-note throttle and any running tool or
        // mover job of this player.
        edgeAt.remove(p.getUniqueId());
        tools.stopped(p.getUniqueId());
        mover.stopped(p.getUniqueId());
        Inventory top = p.getOpenInventory().getTopInventory();
        // Ship menus are closed so their click handlers no longer act on a player outside build
        // mode.
        if (top != null && (top.getHolder(false) instanceof ShipMenu || top.getHolder(false) instanceof ShipToolsMenu)) p.closeInventory();
        p.getInventory().clear();
        p.getInventory().setContents(s.contents);
        // Creative is never restored as such. A player who entered in creative comes back in
        // adventure; any other mode is restored.
        p.setGameMode(s.mode == GameMode.CREATIVE ? GameMode.ADVENTURE : s.mode);
        p.setFlying(false);
        p.setAllowFlight(s.allowFlight);
        if (clean) training.afterBuild(p);
        // Saves under the session owner, so a crew builder's exit saves the host's ship.
        if (save) save(s.owner);
    }

    /** Wyjście właściciela z serwera kończy też sesje budowniczych na jego statku. */
    void leaving(Player p) {
        // Ends the player's own session without clean-up, then saves their station even if they
        // were not building, since exit returns early without a session.
        exit(p, true, false);
        save(p.getUniqueId());
        // Keys are copied because exit removes entries from sessions during the loop. Each crew
        // builder on this owner's ship is ended and saved.
        for (UUID builder : new ArrayList<>(sessions.keySet())) {
            Session s = sessions.get(builder);
            Player b = Bukkit.getPlayer(builder);
            if (s != null && s.owner.equals(p.getUniqueId()) && b != null) exit(b, true, false);
        }
    }

    /**
     * Drops every per-player cache and helper state once the player's data is no longer needed.
     */
    void forget(UUID id) {
        infos.remove(id);
        resetAsked.remove(id);
        reportAsked.remove(id);
        undo.remove(id);
        edgeAt.remove(id);
        tools.forget(id);
        tutorial.forget(id);
        mover.forget(id);
        lifts.forget(id);
        BARS.remove(id);
    }

    /** Kończy sesje budowniczych z zespołu, gdy opuścili deck właściciela albo ten zamknął statek. */
    private void watch() {
        // Keys are copied because exit changes sessions during the loop.
        for (UUID builder : new ArrayList<>(sessions.keySet())) {
            Session s = sessions.get(builder);
            Player b = Bukkit.getPlayer(builder);
            // Entries whose builder is offline are removed without restoring anything.
            if (s == null || b == null) { sessions.remove(builder); continue; }
            // Owners building on their own deck are not checked here.
            if (s.owner.equals(builder)) continue;
            TrainingMode.Instance deck = training.deckOf(builder);
            Info host = infos.get(s.owner);
            // A crew builder is removed when they left the host's deck or the host's state no
            // longer allows crew building, with the same rules refusal uses on entry.
            if (deck == null || !deck.owner.equals(s.owner)
                    || host == null || !host.settings.crew || host.blocked || host.limit <= 0) {
                exit(b, true);
                bar(b, GameMessages.of(b).get("st_crew_closed"), NamedTextColor.GOLD);
            }
        }
        // The watcher cancels itself once no sessions remain; enter starts it again.
        if (sessions.isEmpty() && watcher != null) {
            watcher.cancel();
            watcher = null;
        }
    }

    // --- /statek reset --------------------------------------------------

    private void reset(Player p, GameMessages m) {
        // Two-step reset of the player's own ship to the template, locally and in the cloud.
        UUID id = p.getUniqueId();
        TrainingMode.Instance inst = training.ownDeck(id);
        Info info = infos.get(id);
        if (inst == null || info == null) {
            bar(p, m.get(inst == null ? "st_own_only" : "st_loading"), NamedTextColor.GOLD);
            return;
        }
        Long asked = resetAsked.get(id);
        // A first call, or a call more than 15 s after the last one, only stores the time and asks
        // for confirmation. Asking at 0 s and repeating at 10 s resets; repeating at 20 s asks
        // again.
        if (asked == null || System.currentTimeMillis() - asked > RESET_CONFIRM_MS) {
            resetAsked.put(id, System.currentTimeMillis());
            bar(p, m.get("st_reset_confirm"), NamedTextColor.GOLD);
            return;
        }
        resetAsked.remove(id);
        // World ops run only when something differs from the template.
        if (!info.edits.isEmpty() || !info.layout.isTemplate())
            training.revertShip(inst, revertOps(id));
        info.edits.clear();
        // Settings start fresh, so spawn, terminals, lifts, frames and modules are all dropped
        // together.
        info.settings = new ShipSettings();
        info.layout(StationLayout.TEMPLATE);
        training.useLayout(inst, StationLayout.TEMPLATE, null);
        mover.stopped(id);
        undo.remove(id);
        dirty.remove(id);
        // Oczekujący zapis i jego numer przepadają, by stary stan nie nadpisał resetu.
        pending.remove(id);
        // Raising the sequence makes send() drop any queued retry that carries an older number.
        saveSeq.merge(id, 1L, Long::sum);
        training.restyle(inst);
        images.clear(id);
        terminals.clear(id);
        lifts.clear(id);
        // Without a service the reset is local only and is reported as done at once.
        if (plugin.service() == null || !plugin.keyConfigured()) {
            bar(p, m.get("st_reset_done"), NamedTextColor.AQUA);
            return;
        }
        String uuid = id.toString();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // The cloud copy is deleted off the main thread; on failure the station is marked
                // dirty so the empty state is sent by a normal save.
                plugin.service().client().deleteStation(uuid);
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (p.isOnline()) bar(p, m.get("st_reset_done"), NamedTextColor.AQUA);
                });
            } catch (ApiException | RuntimeException e) {
                plugin.getLogger().warning("Statek – reset: " + e.getMessage());
                String why = String.valueOf(e.getMessage());
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // Zresetowany stan trafi do chmury zwykłym zapisem.
                    markDirty(id);
                    if (p.isOnline()) bar(p, m.get("st_save_rejected", why), NamedTextColor.RED);
                });
            }
        });
    }

    // --- Edycja bloków ----------------------------------------------------

    void onPlace(BlockPlaceEvent e, TrainingMode.Instance inst) {
        // Place handler, called with the deck the block is on.
        Player p = e.getPlayer();
        Block b = e.getBlockPlaced();
        // The placed material is passed so banned blocks and point or cell caps are checked.
        String refusal = refusal(inst, b, b.getType());
        // Cells covered by a hung image cannot take blocks.
        if (refusal == null && spotAt(inst, b) != null) refusal = "st_img_blocked";
        if (refusal != null) {
            e.setCancelled(true);
            refuse(p, b, refusal, inst.owner);
            return;
        }
        // Recording happens a tick later through capture, once the block and any physics have
        // settled.
        capture(inst.owner, inst, b);
        tutorial.done(p, "place");
    }

    void onBreak(BlockBreakEvent e, TrainingMode.Instance inst) {
        Player p = e.getPlayer();
        Block b = e.getBlock();
        // Swinging the tool wand never breaks blocks; its clicks belong to the tools.
        if (ShipTools.isWand(p.getInventory().getItemInMainHand())) {
            e.setCancelled(true);
            return;
        }
        // Breaking is checked as placing air: banned materials do not apply, but zones, loading,
        // tool use and both caps do.
        String refusal = refusal(inst, b, Material.AIR);
        if (refusal != null) {
            e.setCancelled(true);
            refuse(p, b, refusal, inst.owner);
            return;
        }
        // Drops are suppressed so creative breaking leaves no items.
        e.setDropItems(false);
        capture(inst.owner, inst, b);
        tutorial.done(p, "break");
    }

    /** Powód odmowy zmiany bloku albo null, gdy zmiana jest dozwolona. */
    String refusal(TrainingMode.Instance inst, Block b, Material placed) {
        // A null deck or another world means outside the station.
        if (inst == null || b.getWorld() != inst.world) return "st_out";
        int x = b.getX();
        // Converts to local coordinates: y minus TrainingDeck.Y and z minus oz; x is used as is.
        int y = b.getY() - TrainingDeck.Y;
        int z = b.getZ() - inst.oz;
        if (!StationZones.inBounds(x, y, z)) return "st_out";
        String zone = inst.layout.protectedAt(x, y, z);
        if (zone != null) return "st_zone_" + zone;
        if (forbidden(placed)) return "st_forbidden";
        Info info = infos.get(inst.owner);
        if (info == null) return "st_loading";
        if (tools.busy(inst.owner)) return "st_tool_busy";
        if (overCells(info, x, y, z, placed)) return "st_tech_limit";
        if (overLimit(info, x, y, z, placed)) return "st_limit_pts";
        return null;
    }

    /** Przybliżona zmiana jednej komórki do policzenia limitów przed postawieniem bloku. */
    private static Map<Long, String> change(Info info, int x, int y, int z, Material placed) {
        // Builds a one-cell change so the caps can be checked before the block exists. Placing any
        // block is recorded as a generic block marker.
        String after;
        if (placed != null && !placed.isAir()) after = "minecraft:block";
        else after = "minecraft:air".equals(info.edits.base(x, y, z)) ? null : "minecraft:air";
        // Breaking where the template already has air maps to null, meaning the cell goes back to
        // its base. Breaking elsewhere maps to air.
        Map<Long, String> change = new HashMap<>();
        change.put(StationEdits.key(x, y, z), after);
        return change;
    }

    /**
     * Rejects only when the new total is over the limit and higher than now. With a limit of 100
     * and 120 points already used, a change down to 119 still passes.
     */
    static boolean overLimit(Info info, int x, int y, int z, Material placed) {
        int next = info.edits.pointsAfter(change(info, x, y, z, placed));
        return next > info.limit && next > info.edits.points();
    }

    /**
     * The same rule for the count of changed cells against the fixed 500000 cap.
     */
    static boolean overCells(Info info, int x, int y, int z, Material placed) {
        int next = info.edits.sizeAfter(change(info, x, y, z, placed));
        return next > 500000 && next > info.edits.size();
    }

    /**
     * Free-points text for unlimited stations; otherwise used points with the limit.
     */
    static String pointsText(Info info, GameMessages m) {
        return info.unlimited() ? m.get("st_pts_free", info.edits.points())
                : m.get("st_pts", info.edits.points(), info.limit);
    }

    /**
     * Tik po zmianie odczytuje blok i jego sąsiadów (fizyka mogła je zmienić) i zapisuje różnice.
     * Przekroczony limit cofa całą zmianę.
     */
    private void capture(UUID owner, TrainingMode.Instance inst, Block b) {
        // Runs one tick after the block event, so it reads the world as the placement or break
        // left it.
        Bukkit.getScheduler().runTask(plugin, () -> {
            Info info = infos.get(owner);
            if (info == null) return;
            int pointsBefore = info.edits.points();
            int cellsBefore = info.edits.size();
            Map<Long, String> before = new LinkedHashMap<>();
            // The changed block and its six neighbours are read, because physics can alter
            // adjacent cells.
            for (int[] d : new int[][]{{0, 0, 0}, {0, 1, 0}, {0, -1, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}}) {
                Block at = b.getRelative(d[0], d[1], d[2]);
                int x = at.getX();
                int y = at.getY() - TrainingDeck.Y;
                int z = at.getZ() - inst.oz;
                // Cells outside the buildable space of the layout are never recorded.
                if (!StationZones.buildable(inst.layout, x, y, z)) continue;
                BlockData now = at.getBlockData();
                String was = info.edits.expected(x, y, z);
                // A cell that still matches what the edits expect needs no record.
                if (now.equals(data(was))) continue;
                // The previous expected text is kept, in visiting order, for undo and for a
                // rollback.
                before.put(StationEdits.key(x, y, z), was);
                // A cell back at its base state removes its edit; any other state stores the full
                // block text.
                if (now.equals(data(info.edits.base(x, y, z)))) info.edits.remove(x, y, z);
                else info.edits.put(x, y, z, now.getAsString());
            }
            if (before.isEmpty()) return;
            // The cell cap is broken only when the count rose above 500000, mirroring overCells.
            boolean overCells = info.edits.size() > 500000 && info.edits.size() > cellsBefore;
            // The change is kept when points stay within the limit or did not rise; it is then
            // made undoable and marks the ship changed.
            if (!overCells && (info.edits.points() <= info.limit || info.edits.points() <= pointsBefore)) {
                pushUndo(owner, () -> restore(owner, inst, before));
                changed(owner, inst);
                return;
            }
            // Otherwise the whole capture is rolled back, and every builder on this owner's ship
            // sees the cap that was hit.
            restore(owner, inst, before);
            for (Map.Entry<UUID, Session> e : sessions.entrySet()) {
                Player b2 = Bukkit.getPlayer(e.getKey());
                if (b2 != null && e.getValue().owner.equals(owner))
                    bar(b2, overCells ? GameMessages.of(b2).get("st_tech_limit", 500000)
                            : GameMessages.of(b2).get("st_limit_pts", info.limit), NamedTextColor.RED);
            }
        });
    }

    /**
     * Lets other classes mark the ship changed.
     */
    void changedShip(UUID owner, TrainingMode.Instance inst) {
        changed(owner, inst);
    }

    /**
     * Marks the ship dirty and flags the deck as showing a ship, so applyIfOnDeck will not apply
     * the ship ops again, and notifies training.
     */
    private void changed(UUID owner, TrainingMode.Instance inst) {
        dirty.add(owner);
        // The size warning is checked after each change.
        inst.ship = true;
        training.shipChanged(inst);
        Info info = infos.get(owner);
        if (info != null) warnSize(owner, info);
    }

    /** Ostrzega raz po przekroczeniu 90% limitu technicznego; ostrzeżenie wraca poniżej 85,5%. */
    private void warnSize(UUID owner, Info info) {
        // Example: 460000 cells gives pct 92 and sets the latch. Dropping to 427000 clears the
        // latch, so reaching 450000 again warns again.
        int size = info.edits.size();
        if (size < 427500L) info.sizeWarned = false;
        if (size < 450000 || info.sizeWarned) return;
        info.sizeWarned = true;
        // pct is capped at 100 and computed in long to avoid overflow in size times 100.
        int pct = (int) Math.min(100L, size * 100L / 500000L);
        for (Map.Entry<UUID, Session> e : sessions.entrySet()) {
            Player b = Bukkit.getPlayer(e.getKey());
            if (b != null && e.getValue().owner.equals(owner))
                bar(b, GameMessages.of(b).get("st_tech_near", pct, 500000), NamedTextColor.GOLD);
        }
    }

    /**
     * New steps go on the head of the deque, and the tail, the oldest step, is trimmed down to
     * UNDO_STEPS.
     */
    void pushUndo(UUID owner, Runnable step) {
        Deque<Runnable> d = undo.computeIfAbsent(owner, k -> new ArrayDeque<>());
        d.push(step);
        while (d.size() > UNDO_STEPS) d.removeLast();
    }

    /** Przywraca zapamiętane komórki; duże zmiany idą przez narzędzia, rozłożone w czasie. */
    void restore(UUID owner, TrainingMode.Instance inst, Map<Long, String> before) {
        // Writes a map of cell key to block text back into the world and the edits; undo and the
        // capture rollback both use it.
        Info info = infos.get(owner);
        // Only the owner's live deck is written; stale decks are ignored.
        if (info == null || training.ownDeck(owner) != inst) return;
        // More than 2500 cells go through tools.write, which spreads the work out, with an empty
        // completion callback.
        if (before.size() > 2500) {
            tools.write(owner, inst, before, () -> {});
            return;
        }
        for (Map.Entry<Long, String> e : before.entrySet()) {
            int x = StationEdits.x(e.getKey());
            int y = StationEdits.y(e.getKey());
            int z = StationEdits.z(e.getKey());
            // Physics is off, so writing a cell does not disturb its neighbours.
            inst.world.getBlockAt(x, TrainingDeck.Y + y, inst.oz + z).setBlockData(data(e.getValue()), false);
            // Text equal to the base removes the edit; otherwise it is stored.
            if (e.getValue().equals(info.edits.base(x, y, z))) info.edits.remove(x, y, z);
            else info.edits.put(x, y, z, e.getValue());
        }
        changed(owner, inst);
    }

    /**
     * Uses the session owner's stack, so a crew builder undoes the owner's latest change, whoever
     * made it.
     */
    void undo(Player p) {
        Session s = sessions.get(p.getUniqueId());
        if (s == null) return;
        // Undo waits while a tool job is running for this ship.
        if (tools.busy(s.owner)) {
            bar(p, GameMessages.of(p).get("st_tool_busy"), NamedTextColor.GOLD);
            return;
        }
        Deque<Runnable> d = undo.get(s.owner);
        if (d == null || d.isEmpty()) {
            bar(p, GameMessages.of(p).get("st_undo_none"), NamedTextColor.GOLD);
            return;
        }
        // Runs the newest step and reports how many steps remain.
        d.pop().run();
        bar(p, GameMessages.of(p).get("st_undo_done", d.size()), NamedTextColor.AQUA);
        tutorial.done(p, "undo");
    }

    /** Parsuje tekst bloku z pamięcią podręczną; nieczytelny tekst daje powietrze. */
    BlockData data(String text) {
        // Block text that fails to parse becomes air, and that result is cached as well.
        return parsed.computeIfAbsent(text, t -> {
            try {
                return Bukkit.createBlockData(t);
            } catch (IllegalArgumentException e) {
                return Material.AIR.createBlockData();
            }
        });
    }

    /**
     * Shows the refusal on the action bar and puts particles on the refused block.
     */
    private void refuse(Player p, Block b, String key, UUID owner) {
        GameMessages m = GameMessages.of(p);
        Info info = infos.get(owner);
        // The tech-limit message gets the fixed 500000 cap; every other key gets the owner's
        // limit, or 0 when the state is not loaded.
        bar(p, m.get(key, "st_tech_limit".equals(key) ? 500000
                : info == null ? 0 : info.limit), NamedTextColor.RED);
        // Czerwona iskra nad odrzuconym blokiem.
        try {
            // A failure to spawn particles is ignored so the refusal itself still completes.
            p.spawnParticle(Particle.DUST, b.getLocation().add(0.5, 0.5, 0.5), 12,
                    0.3, 0.3, 0.3, 0, new Particle.DustOptions(Color.fromRGB(0xFF4D4D), 1.2f));
        } catch (RuntimeException ignored) { }
    }

    /** Bloki, których nie wolno stawiać na statku. */
    static boolean forbidden(Material m) {
        // Null and air are never banned, so breaks always pass this check.
        if (m == null || m.isAir()) return false;
        String n = m.name();
        // Name patterns ban whole families such as every *_BUTTON or *SHULKER_BOX; the explicit
        // constants ban single materials.
        return n.endsWith("_SPAWN_EGG") || n.endsWith("SHULKER_BOX") || n.endsWith("_BUTTON")
                || n.endsWith("_PRESSURE_PLATE")
                || n.endsWith("_SAPLING") || n.endsWith("CONCRETE_POWDER") || n.endsWith("ANVIL")
                || n.contains("COMMAND_BLOCK") || n.endsWith("_PROPAGULE")
                || n.startsWith("SUSPICIOUS_")
                || n.contains("REDSTONE") || n.contains("SCULK")
                || n.endsWith("_FUNGUS") || n.endsWith("_VINES") || n.endsWith("_VINES_PLANT")
                || m == Material.TNT || m == Material.REPEATER || m == Material.COMPARATOR
                || m == Material.OBSERVER || m == Material.PISTON || m == Material.STICKY_PISTON
                || m == Material.DISPENSER || m == Material.DROPPER || m == Material.HOPPER
                || m == Material.DAYLIGHT_DETECTOR || m == Material.LEVER || m == Material.TRIPWIRE_HOOK
                || m == Material.TRIPWIRE || m == Material.TARGET || m == Material.CRAFTER
                || m == Material.CHEST || m == Material.TRAPPED_CHEST || m == Material.BARREL
                || m == Material.ENDER_CHEST
                || m == Material.FURNACE || m == Material.BLAST_FURNACE || m == Material.SMOKER
                || m == Material.BREWING_STAND || m == Material.CHISELED_BOOKSHELF
                || m == Material.LECTERN || m == Material.JUKEBOX || m == Material.DECORATED_POT
                || m == Material.SPAWNER || m == Material.TRIAL_SPAWNER || m == Material.VAULT
                || m == Material.STRUCTURE_BLOCK || m == Material.STRUCTURE_VOID || m == Material.JIGSAW
                || m == Material.BARRIER || m == Material.LIGHT || m == Material.RESPAWN_ANCHOR
                || m == Material.SAND || m == Material.RED_SAND || m == Material.GRAVEL
                || m == Material.DRAGON_EGG
                || m == Material.POINTED_DRIPSTONE || m == Material.SCAFFOLDING
                || m == Material.WATER || m == Material.LAVA || m == Material.FIRE
                || m == Material.SOUL_FIRE || m == Material.VINE || m == Material.GLOW_LICHEN
                || m == Material.BAMBOO || m == Material.BAMBOO_SAPLING || m == Material.SUGAR_CANE
                || m == Material.CACTUS || m == Material.CHORUS_FLOWER || m == Material.CHORUS_PLANT
                || m == Material.KELP || m == Material.KELP_PLANT
                || m == Material.FROGSPAWN || m == Material.TURTLE_EGG || m == Material.SNIFFER_EGG
                || m == Material.BELL || m == Material.NOTE_BLOCK || m == Material.END_GATEWAY
                || m == Material.END_PORTAL || m == Material.NETHER_PORTAL
                || m == Material.BEDROCK || m == Material.FARMLAND || m == Material.MYCELIUM
                || m == Material.BROWN_MUSHROOM || m == Material.RED_MUSHROOM
                || m == Material.BUDDING_AMETHYST || m == Material.CREAKING_HEART;
    }

    void openMenu(Player p) {
        // Whether the player has the resource pack is passed to the menu; opening it completes the
        // console tutorial step.
        boolean pack = plugin.resourcePacks() != null && plugin.resourcePacks().hasPack(p.getUniqueId());
        p.openInventory(new ShipMenu(this, p, pack).getInventory());
        tutorial.done(p, "console");
    }

    /**
     * Unlike openMenu, this checks build mode itself and opens for crew builders too.
     */
    void openTools(Player p) {
        if (!building(p)) return;
        boolean pack = plugin.resourcePacks() != null && plugin.resourcePacks().hasPack(p.getUniqueId());
        p.openInventory(new ShipToolsMenu(this, p, pack).getInventory());
    }

    /** Oznacza samouczek jako obejrzany – lokalnie i raz w chmurze. */
    void markTour(Player p) {
        // Marks the tutorial as seen locally even offline. The cloud call is made only the first
        // time and only with a service.
        UUID id = p.getUniqueId();
        Info info = infos.get(id);
        boolean already = info != null && info.tour;
        if (info != null) info.tour = true;
        // already reads the flag before it is set, so repeated calls send nothing.
        if (already || plugin.service() == null || !plugin.keyConfigured()) return;
        String uuid = id.toString();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try { plugin.service().client().stationTour(uuid); }
            catch (ApiException | RuntimeException e) { plugin.getLogger().fine("Statek – samouczek: " + e.getMessage()); }
        });
    }

    /**
     * When the state is not loaded a fresh object is returned, and changes to it are not kept.
     */
    ShipSettings settingsOf(UUID owner) {
        Info info = infos.get(owner);
        return info == null ? new ShipSettings() : info.settings;
    }

    /**
     * 0 modules allowed when the state is not loaded.
     */
    int moduleLimit(UUID owner) {
        Info info = infos.get(owner);
        return info == null ? 0 : info.modules;
    }

    /**
     * Empty when the state is not loaded. Otherwise the free-points header for unlimited stations,
     * or e.g. "120/500".
     */
    String changesText(UUID owner, GameMessages m) {
        Info info = infos.get(owner);
        if (info == null) return "";
        return info.unlimited() ? m.get("st_pts_head_free", info.edits.points())
                : info.edits.points() + "/" + info.limit;
    }

    /**
     * Empty list when the state is not loaded.
     */
    List<Image> images(UUID owner) {
        Info info = infos.get(owner);
        return info == null ? List.of() : info.images;
    }

    Image image(UUID owner, String id) {
        Info info = infos.get(owner);
        return info == null ? null : info.image(id);
    }

    /**
     * Returns {images held, image limit}, or {0, 0} when the state is not loaded.
     */
    int[] imageCount(UUID owner) {
        Info info = infos.get(owner);
        return info == null ? new int[]{0, 0} : new int[]{info.images.size(), info.imageLimit};
    }

    /**
     * Gold action-bar message from a localized key; tellInfo uses aqua.
     */
    void tell(Player p, String key, Object... args) {
        bar(p, GameMessages.of(p).get(key, args), NamedTextColor.GOLD);
    }

    void tellInfo(Player p, String key, Object... args) {
        bar(p, GameMessages.of(p).get(key, args), NamedTextColor.AQUA);
    }

    boolean imageAt(TrainingMode.Instance inst, int x, int y, int z) {
        return spotAt(inst, x, y, z) != null;
    }

    // --- Ustawienia statku -------------------------------------------------

    /** Po zmianie ustawień: zapis, odświeżenie stylu i opcjonalnie obrazów. */
    private void settingsChanged(UUID owner, boolean reshowImages) {
        // Only the owner's live deck is restyled. A missing deck or state returns without even
        // marking the ship dirty.
        Info info = infos.get(owner);
        TrainingMode.Instance inst = training.ownDeck(owner);
        if (info == null || inst == null) return;
        dirty.add(owner);
        training.restyle(inst);
        if (reshowImages) showImages(inst, info);
    }

    /**
     * Miejsce na moduł na wysokości głowy gracza, zaokrąglone do połówek bloku.
     * Null, gdy leży poza stacją albo w strefie chronionej.
     */
    private double[] spotHere(Player p) {
        // Module spot at head height: one block above the feet.
        TrainingMode.Instance inst = training.ownDeck(p.getUniqueId());
        if (inst == null) return null;
        Location l = p.getLocation();
        // Local coordinates of the head; the checks below use the floored cell.
        double x = inst.lx(l), y = inst.ly(l) + 1, z = inst.lz(l);
        int bx = (int) Math.floor(x), by = (int) Math.floor(y), bz = (int) Math.floor(z);
        if (!StationZones.inBounds(bx, by, bz)) {
            tell(p, "st_out");
            return null;
        }
        String zone = inst.layout.protectedAt(bx, by, bz);
        if (zone != null) { tell(p, "st_zone_" + zone); return null; }
        // Rounded to the nearest half block: x 3.26 becomes 6.52, rounded to 7, giving 3.5; x 3.2
        // becomes 6.4, rounded to 6, giving 3.0.
        return new double[]{Math.round(x * 2) / 2.0, Math.round(y * 2) / 2.0, Math.round(z * 2) / 2.0};
    }

    /** Stawia kopię modułu w miejscu gracza. */
    ShipSettings.Module addCopy(Player p, String kind) {
        // Adds an extra copy of a module kind at the player's spot, within the module quota.
        UUID id = p.getUniqueId();
        Info info = infos.get(id);
        if (info == null) return null;
        // Every stored module counts against the quota, copies included.
        if (info.settings.modules.size() >= info.modules) {
            tell(p, "st_mod_limit", info.modules);
            return null;
        }
        double[] at = spotHere(p);
        if (at == null) return null;
        ShipSettings.Module m = new ShipSettings.Module(kind);
        // copy marks it as a placed duplicate; removing it through the menu also clears the menu's
        // copy selection.
        m.copy = true;
        m.x = at[0];
        m.y = at[1];
        m.z = at[2];
        info.settings.modules.add(m);
        settingsChanged(id, false);
        tell(p, "st_mod_added");
        return m;
    }

    /** Klik w przycisk menu zmienia wybrany moduł; bez wybranego tworzy się moduł domyślny. */
    boolean editModule(Player p, ShipMenu menu, int slot) {
        // Returns true when something changed, so the menu can redraw.
        UUID id = p.getUniqueId();
        Info info = infos.get(id);
        if (info == null) return false;
        ShipSettings.Module m = menu.selected();
        boolean wasDefault = m == null;
        // The reset button deletes the selected module; with none selected nothing happens. A holo
        // module also redraws the images.
        if (slot == ShipMenu.RESET) { // usunięcie modułu
            if (m == null) return false;
            info.settings.modules.remove(m);
            if (m.copy) menu.copy = -1;
            settingsChanged(id, "holo".equals(m.kind));
            return true;
        }
        // With no module selected, a new entry would be created, so it must fit within the quota.
        if (wasDefault && info.settings.modules.size() >= info.modules) {
            tell(p, "st_mod_limit", info.modules);
            return false;
        }
        // Takes the settings entry for the menu's module kind from settings.edit.
        if (m == null) m = info.settings.edit(menu.kind);
        switch (slot) {
            case ShipMenu.ON -> m.on = !m.on;
            case ShipMenu.MOVE -> {
                double[] at = spotHere(p);
                // When the spot is refused and no module had been selected, the entry just taken
                // from settings is removed again.
                if (at == null) { if (wasDefault) info.settings.modules.remove(m); return false; }
                m.x = at[0];
                m.y = at[1];
                m.z = at[2];
            }
            // Turns in 90° steps: 270 becomes 0.
            case ShipMenu.TURN -> m.yaw = (m.yaw + 90) % 360;
            case ShipMenu.SIZE_KEY -> m.size = next(ShipSettings.SIZES, m.size);
            case ShipMenu.COLOR -> {
                // Colours cycle: an unset or unknown colour gives index -1, so the first colour is
                // chosen, and the last colour wraps to the first.
                int i = m.color == null ? -1 : ShipSettings.COLORS.indexOf(m.color);
                m.color = ShipSettings.COLORS.get((i + 1) % ShipSettings.COLORS.size());
            }
            case ShipMenu.SPEED -> m.speed = next(ShipSettings.SPEEDS, m.speed);
            // Unknown buttons change nothing and do not save.
            default -> { return false; }
        }
        settingsChanged(id, "holo".equals(m.kind));
        return true;
    }

    /**
     * Steps to the next preset with a 0.001 tolerance for float noise; an unknown value restarts
     * at the first preset, and the last wraps to the first.
     */
    private static float next(float[] steps, float now) {
        for (int i = 0; i < steps.length; i++) if (Math.abs(steps[i] - now) < 0.001f) return steps[(i + 1) % steps.length];
        return steps[0];
    }

    /** Ustawia logo hologramu: wbudowane albo kolejny widoczny obraz gracza. */
    boolean setLogo(Player p, ShipMenu menu, int index) {
        // Indexes below the built-in logo count pick a built-in logo; any higher index cycles
        // through the player's visible uploads.
        UUID id = p.getUniqueId();
        Info info = infos.get(id);
        if (info == null) return false;
        ShipSettings.Module m = menu.selected();
        if (m == null && info.settings.modules.size() >= info.modules) {
            tell(p, "st_mod_limit", info.modules);
            return false;
        }
        String logo;
        if (index < ShipSettings.LOGOS.size()) {
            logo = ShipSettings.LOGOS.get(index);
        } else {
            // Hidden images are skipped when cycling.
            List<Image> visible = info.images.stream().filter(i -> !i.hidden()).toList();
            if (visible.isEmpty()) {
                tell(p, "st_no_images");
                return false;
            }
            String now = m == null ? "" : m.logo;
            int at = -1;
            // Finds the current image among the visible ones. With [a, b, c] and logo img:b it
            // moves to c; with a built-in logo or none, the index stays -1 and a is chosen.
            for (int i = 0; i < visible.size(); i++) if (("img:" + visible.get(i).id()).equals(now)) at = i;
            logo = "img:" + visible.get((at + 1) % visible.size()).id();
        }
        // With no module selected, the holo entry is taken from settings.edit; the quota check
        // above covers this case.
        if (m == null) m = info.settings.edit("holo");
        m.logo = logo;
        settingsChanged(id, true);
        return true;
    }

    /**
     * Choosing the current theme again returns false and saves nothing.
     */
    boolean setTheme(Player p, String theme) {
        Info info = infos.get(p.getUniqueId());
        if (info == null || theme.equals(info.settings.theme)) return false;
        info.settings.theme = theme;
        settingsChanged(p.getUniqueId(), false);
        return true;
    }

    /** Otwiera albo zamyka budowę statku dla zespołu. */
    boolean toggleCrew(Player p) {
        // Flips crew access and marks the ship dirty. Closing it lets watch() end crew sessions
        // within a second.
        Info info = infos.get(p.getUniqueId());
        if (info == null) return false;
        info.settings.crew = !info.settings.crew;
        dirty.add(p.getUniqueId());
        tell(p, info.settings.crew ? "st_crew_now_on" : "st_crew_now_off");
        return true;
    }

    /** Daje przedmiot do zawieszenia obrazu na ścianie. */
    void givePlacer(Player p, Image img) {
        // Hidden images cannot be placed.
        if (img.hidden()) {
            tell(p, "st_img_hidden");
            return;
        }
        ItemStack it = new ItemStack(Material.PAINTING);
        ItemMeta meta = it.getItemMeta();
        GameMessages m = GameMessages.of(p);
        meta.displayName(Component.text(m.get("st_placer", img.name()), NamedTextColor.AQUA)
                .decoration(TextDecoration.ITALIC, false));
        meta.lore(List.of(
                Component.text(m.get("st_img_size", img.w(), img.h()), NamedTextColor.GRAY)
                        .decoration(TextDecoration.ITALIC, false),
                Component.text(m.get("st_placer_sub"), NamedTextColor.GRAY)
                        .decoration(TextDecoration.ITALIC, false)));
        // The image id goes into item data, where onInteract reads it to hang the frame.
        meta.getPersistentDataContainer().set(PLACER, PersistentDataType.STRING, img.id());
        it.setItemMeta(meta);
        // Slot 7 holds the placer and is selected, replacing whatever was there.
        p.getInventory().setItem(7, it);
        p.getInventory().setHeldItemSlot(7);
        tell(p, "st_placer_hint");
    }

    // --- Stawianie i zdejmowanie ramek -----------------------------------

    /** Wiesza obraz na ścianie przed klikniętym blokiem, jeśli wszystkie pola są wolne. */
    private void place(Player p, Block clicked, BlockFace face, String imgId) {
        // Hangs the image as w by h tiles on the face of the clicked block. Every tile must be
        // free before the frame is stored.
        UUID id = p.getUniqueId();
        Info info = infos.get(id);
        TrainingMode.Instance inst = training.ownDeck(id);
        if (info == null || inst == null || clicked.getWorld() != inst.world) return;
        Image img = info.image(imgId);
        if (img == null || img.hidden()) {
            tell(p, "st_img_hidden");
            return;
        }
        // Only vertical wall faces are accepted; floors and ceilings are refused.
        if (face != BlockFace.NORTH && face != BlockFace.SOUTH && face != BlockFace.EAST && face != BlockFace.WEST) {
            tell(p, "st_img_wall");
            return;
        }
        // The total number of frames is capped by ShipSettings.MAX_FRAMES.
        if (info.settings.frames.size() >= ShipSettings.MAX_FRAMES) {
            tell(p, "st_img_too_many", ShipSettings.MAX_FRAMES);
            return;
        }
        // The first tile is the block in front of the clicked face, in local coordinates.
        Block first = clicked.getRelative(face);
        int x = first.getX();
        int y = first.getY() - TrainingDeck.Y;
        int z = first.getZ() - inst.oz;
        for (int row = 0; row < img.h(); row++)
            for (int col = 0; col < img.w(); col++) {
                int[] t = ShipImages.tile(x, y, z, face, img.h(), col, row);
                // Tiles outside the bounds are marked "out" and reported as no room, not as a
                // zone.
                String zone = StationZones.inBounds(t[0], t[1], t[2]) ? inst.layout.protectedAt(t[0], t[1], t[2]) : "out";
                Block b = inst.world.getBlockAt(t[0], TrainingDeck.Y + t[1], inst.oz + t[2]);
                // Each tile must be in bounds, outside protected zones, passable, and not used by
                // another frame facing the same way.
                if (zone != null || !b.isPassable() || taken(inst, t, face)) {
                    refuse(p, b, zone != null && !"out".equals(zone) ? "st_zone_" + zone : "st_img_no_room", id);
                    return;
                }
            }
        ShipSettings.Frame frame = new ShipSettings.Frame(imgId, x, y, z, face);
        info.settings.frames.add(frame);
        // Undo removes the frame and redraws the images.
        pushUndo(id, () -> { info.settings.frames.remove(frame); settingsChanged(id, true); });
        settingsChanged(id, true);
        tell(p, "st_img_hung");
    }

    /** Czy pole jest już zajęte przez obraz zwrócony w tę samą stronę. */
    private boolean taken(TrainingMode.Instance inst, int[] t, BlockFace face) {
        // Only frames facing the same direction count, so a frame facing another way does not
        // block this tile.
        Info info = infos.get(inst.owner);
        if (info == null) return false;
        for (ShipSettings.Frame f : info.settings.frames) {
            Image img = info.image(f.img());
            // Frames whose image is gone are skipped.
            if (img == null || f.face() != face) continue;
            for (int row = 0; row < img.h(); row++)
                for (int col = 0; col < img.w(); col++) {
                    int[] o = ShipImages.tile(f.x(), f.y(), f.z(), f.face(), img.h(), col, row);
                    if (o[0] == t[0] && o[1] == t[1] && o[2] == t[2]) return true;
                }
        }
        return false;
    }

    /**
     * Converts a world block to local coordinates before the search.
     */
    private ShipSettings.Frame spotAt(TrainingMode.Instance inst, Block b) {
        return spotAt(inst, b.getX(), b.getY() - TrainingDeck.Y, b.getZ() - inst.oz);
    }

    /** Ramka zajmująca dane pole albo null. */
    private ShipSettings.Frame spotAt(TrainingMode.Instance inst, int x, int y, int z) {
        // Unlike taken, any face counts here; used to keep blocks out of image tiles.
        Info info = infos.get(inst.owner);
        if (info == null) return null;
        for (ShipSettings.Frame f : info.settings.frames) {
            Image img = info.image(f.img());
            if (img == null) continue;
            for (int row = 0; row < img.h(); row++)
                for (int col = 0; col < img.w(); col++) {
                    int[] o = ShipImages.tile(f.x(), f.y(), f.z(), f.face(), img.h(), col, row);
                    if (o[0] == x && o[1] == y && o[2] == z) return f;
                }
        }
        return null;
    }

    /**
     * Właściciel w trybie budowy zdejmuje klikniętą ramkę; inny gracz zgłasza obraz
     * (drugi klik potwierdza zgłoszenie).
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onFrameClick(PlayerInteractEntityEvent e) {
        Entity frame = e.getRightClicked();
        // Only entities that carry a ship owner are handled here.
        UUID owner = ShipImages.ownerOf(frame);
        if (owner == null) return;
        // Cancelled before the hand check so the off-hand event is suppressed too.
        e.setCancelled(true);
        if (e.getHand() != EquipmentSlot.HAND) return;
        Player p = e.getPlayer();
        String img = ShipImages.imageOf(frame);
        // The owner can take frames down only in build mode; outside it they get st_img_own.
        if (p.getUniqueId().equals(owner)) {
            if (!building(p)) {
                tell(p, "st_img_own");
                return;
            }
            // Hologram spots cannot be removed by clicking; that is done through the module menu.
            ShipImages.Spot spot = images.spotOf(frame);
            Info info = infos.get(owner);
            if (spot == null || info == null) return;
            if (spot.holo()) {
                tell(p, "st_img_holo");
                return;
            }
            // The frame is rebuilt from the spot's data. If no equal frame is in settings, nothing
            // more happens.
            ShipSettings.Frame f = new ShipSettings.Frame(spot.img(), spot.x(), spot.y(), spot.z(), spot.face());
            if (!info.settings.frames.remove(f)) return;
            pushUndo(owner, () -> { info.settings.frames.add(f); settingsChanged(owner, true); });
            // Only this one frame entity is unhung instead of redrawing every image; undo puts the
            // frame back and redraws.
            images.unhang(owner, spot);
            dirty.add(owner);
            tell(p, "st_img_removed");
            return;
        }
        // Anyone other than the owner reports the image.
        report(p, owner, img);
    }

    /** Ostatnio klikany obraz i czas kliku – do potwierdzenia zgłoszenia. */
    private final Map<UUID, String> reportAsked = new HashMap<>();
    /**
     * Time of the last report click, paired with reportAsked.
     */
    private final Map<UUID, Long> reportAt = new HashMap<>();

    private void report(Player p, UUID owner, String img) {
        // Two clicks on the same image within 6 s confirm the report; a click on another image, or
        // a late one, asks again.
        UUID id = p.getUniqueId();
        long now = System.currentTimeMillis();
        if (!img.equals(reportAsked.get(id)) || now - reportAt.getOrDefault(id, 0L) > REPORT_CONFIRM_MS) {
            reportAsked.put(id, img);
            reportAt.put(id, now);
            tell(p, "st_report_confirm");
            return;
        }
        // The pending image is cleared, so a third click starts a new confirmation.
        reportAsked.remove(id);
        if (plugin.service() == null || !plugin.keyConfigured()) {
            tell(p, "st_report_offline");
            return;
        }
        String reporter = id.toString();
        // The report language is "pl" for a Polish locale and "en" otherwise.
        String lang = Messages.polish(p.locale()) ? "pl" : "en";
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                ApiClient.ImageReport r = plugin.service().client().reportStationImage(img, reporter, lang);
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (p.isOnline()) {
                        if (r.ok()) bar(p, GameMessages.of(p).get("st_report_done"), NamedTextColor.AQUA);
                        else tell(p, switch (r.code() == null ? "" : r.code()) {
                            case "not_linked" -> "st_report_unlinked";
                            case "own_image" -> "st_img_own";
                            case "too_many" -> "st_report_too_many";
                            default -> "st_report_failed";
                        });
                    }
                    // If the service says the image is now hidden, it is hidden even when the
                    // reporter has gone offline.
                    if (r.hidden()) hidden(owner, img);
                });
            } catch (ApiException ex) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // A 404 means the image no longer exists.
                    if (p.isOnline()) tell(p, ex.status() == 404 ? "st_report_gone" : "st_report_failed");
                });
            }
        });
    }

    /** Oznacza obraz jako ukryty i zdejmuje go ze stacji. */
    private void hidden(UUID owner, String img) {
        // The image is marked hidden in the owner's list and its frames come down through
        // images.hide.
        Info info = infos.get(owner);
        if (info != null) info.images.replaceAll(i -> i.id().equals(img)
                ? new Image(i.id(), i.name(), i.w(), i.h(), i.frames(), i.delayMs(), i.version(), true) : i);
        images.hide(owner, img);
    }

    // Ramki statku są niezniszczalne; zdjąć je może tylko właściciel kliknięciem w trybie budowy.

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onFrameBreak(HangingBreakEvent e) {
        // Ship frames are protected from breaking and damage; owners remove them by clicking in
        // build mode.
        if (ShipImages.ownerOf(e.getEntity()) != null) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onFrameDamage(EntityDamageEvent e) {
        if (ShipImages.ownerOf(e.getEntity()) != null) e.setCancelled(true);
    }

    // --- Persystencja zmian ---------------------------------------------

    private void markDirty(UUID id) {
        // Also starts the saver, because this is called outside build mode, from load and after a
        // failed reset.
        dirty.add(id);
        if (saver == null) saver = Bukkit.getScheduler().runTaskTimer(plugin, this::saveAll, SAVE_TICKS, SAVE_TICKS);
    }

    /**
     * Iterates over a copy because save removes entries from dirty.
     */
    private void saveAll() {
        for (UUID id : new HashSet<>(dirty)) save(id);
        if (sessions.isEmpty() && dirty.isEmpty() && saver != null) {
            saver.cancel();
            saver = null;
        }
    }

    /** Zapis w drodze do chmury; {@code seq} pozwala odrzucić zapisy wyprzedzone przez nowsze. */
    record Pending(String data, int changes, String settings, long seq) {}

    /**
     * Last payload that is still unsent after a retryable error, per owner. load prefers it over
     * the cloud copy, and a successful send clears it.
     */
    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();
    /**
     * Per-owner save counter. save and reset raise it, and send drops payloads whose number is no
     * longer current.
     */
    private final Map<UUID, Long> saveSeq = new ConcurrentHashMap<>();

    /**
     * dirty.remove both tests and clears the flag, so an owner without pending changes ends here.
     */
    void save(UUID id) {
        Info info = infos.get(id);
        if (info == null || !dirty.remove(id) || plugin.service() == null || !plugin.keyConfigured()) return;
        // The snapshot is taken on the main thread; encoding it happens in the async task.
        StationEdits.Snapshot snap = info.edits.snapshot();
        int changes = info.edits.points();
        String settings = info.settings.toJson();
        // The number is raised and captured here, so a later save or a reset makes this payload
        // stale.
        long seq = saveSeq.merge(id, 1L, Long::sum);
        Bukkit.getScheduler().runTaskAsynchronously(plugin,
                () -> send(id, new Pending(StationEdits.encode(snap), changes, settings, seq), 0));
    }

    /**
     * Delays before attempts 2 to 4: 10 s, 60 s and 3 min at 20 ticks per second.
     */
    private static final long[] RETRY_TICKS = {20 * 10, 20 * 60, 20 * 60 * 3};

    /**
     * Wysyła zapis do chmury. Błędy przejściowe ponawia z rosnącymi odstępami,
     * a gdy to nie pomoże albo chmura odrzuci zapis – zostawia kopię na dysku.
     */
    private void send(UUID id, Pending payload, int attempt) {
        // Stale payloads return at once. This check runs again on every retry.
        if (saveSeq.getOrDefault(id, 0L) != payload.seq()) return; // jest już nowszy zapis
        try {
            plugin.service().client().putStation(id.toString(), payload.data(),
                    payload.changes(), payload.settings());
            // Removes the pending entry only if it is still this payload, keeping any newer one.
            pending.remove(id, payload);
            // The stored error is cleared on the main thread, where Info is read.
            Bukkit.getScheduler().runTask(plugin, () -> {
                Info info = infos.get(id);
                if (info != null) info.saveError = null;
            });
        } catch (ApiException e) {
            // Size is the encoded text length divided by 1024; attempts are logged counting from
            // 1.
            plugin.getLogger().warning("Statek – zapis (" + payload.data().length() / 1024
                    + " KB, próba " + (attempt + 1) + "): " + e.getMessage());
            // A null code becomes empty so the contains checks below work.
            String code = e.code() == null ? "" : e.code();
            // Missing plus or a blocked account cannot be fixed by retrying, so the builders are
            // shut out through refused().
            if (code.contains("plus_required") || code.contains("blocked")) {
                // Brak uprawnień – ponawianie nic nie da.
                pending.remove(id, payload);
                Bukkit.getScheduler().runTask(plugin, () -> refused(id, code));
            } else if (e.retryable()) {
                // The payload is kept for load while retries continue.
                pending.put(id, payload);
                // Attempts 0 to 2 retry after RETRY_TICKS[attempt]; when attempt 3 fails, the
                // payload is backed up to disk instead.
                if (attempt < RETRY_TICKS.length) Bukkit.getScheduler().runTaskLaterAsynchronously(plugin,
                        () -> send(id, payload, attempt + 1), RETRY_TICKS[attempt]);
                else backup(id, payload, e.getMessage());
            } else {
                // Any other API error is not retried: the payload is backed up and players are
                // told once per reason.
                backup(id, payload, e.getMessage());
                String why = e.getMessage() == null ? code : e.getMessage();
                Bukkit.getScheduler().runTask(plugin, () -> rejected(id, why));
            }
        } catch (RuntimeException e) {
            // Unexpected runtime errors only log and write a backup.
            plugin.getLogger().warning("Statek – zapis: " + e);
            backup(id, payload, String.valueOf(e));
        }
    }

    /** Chmura odmówiła zapisu (brak Plus albo blokada): kończy wszystkie sesje budowy tego statku. */
    private void refused(UUID id, String code) {
        // Runs on the main thread after the cloud refused a save.
        Info now = infos.get(id);
        // limit becomes 0 so refusal and watch shut out further building; blocked follows the
        // code.
        if (now != null) { now.limit = 0; now.blocked = code.contains("blocked"); }
        // Sessions end without saving, since the cloud would refuse again.
        for (UUID builder : new ArrayList<>(sessions.keySet())) {
            Session s = sessions.get(builder);
            Player b = Bukkit.getPlayer(builder);
            if (s != null && b != null && s.owner.equals(id)) {
                exit(b, false);
                bar(b, GameMessages.of(b).get(
                        code.contains("blocked") ? "st_blocked" : "st_plus"), NamedTextColor.GOLD);
            }
        }
    }

    /** Informuje właściciela i budowniczych o odrzuconym zapisie (raz na ten sam powód). */
    private void rejected(UUID id, String why) {
        // The same reason is not shown twice in a row.
        Info now = infos.get(id);
        if (now == null || why.equals(now.saveError)) return;
        now.saveError = why;
        // A set, so an owner who is also building gets the message once.
        Set<UUID> to = new HashSet<>();
        to.add(id);
        for (Map.Entry<UUID, Session> e : sessions.entrySet())
            if (e.getValue().owner.equals(id)) to.add(e.getKey());
        for (UUID u : to) {
            Player b = Bukkit.getPlayer(u);
            if (b != null) bar(b, GameMessages.of(b).get("st_save_rejected", why), NamedTextColor.RED);
        }
    }

    /** Kopia niewysłanego zapisu na dysku serwera. */
    private void backup(UUID id, Pending payload, String reason) {
        try {
            // Writes ship-unsaved/<uuid>.json in the plugin folder. A later backup for the same
            // owner replaces the file.
            Path dir = plugin.getDataFolder().toPath().resolve("ship-unsaved");
            Files.createDirectories(dir);
            JsonObject o = new JsonObject();
            o.addProperty("uuid", id.toString());
            o.addProperty("time", Instant.now().toString());
            o.addProperty("reason", reason);
            o.addProperty("changes", payload.changes());
            o.addProperty("data", payload.data());
            if (payload.settings() != null) o.addProperty("settings", payload.settings());
            // The JSON holds uuid, time, reason, changes and data, plus settings when present; a
            // failure to write is only logged.
            Path file = dir.resolve(id + ".json");
            Files.writeString(file, o.toString(), StandardCharsets.UTF_8);
            plugin.getLogger().warning("Statek " + id + " – zapis nie doszedł (" + reason
                    + "), kopia: " + file);
        } catch (IOException | RuntimeException e) {
            plugin.getLogger().warning("Statek " + id + " – kopia zapisu na dysku się nie udała: " + e.getMessage());
        }
    }

    // --- Granice stacji -------------------------------------------------

    private static final double EDGE_EPS = 1e-6;

    /** Pozycja dociśnięta do granic stacji albo null, gdy już mieści się w środku. */
    static double[] confine(double x, double y, double z) {
        // Clamps a local position to fixed station bounds. For example, x = 150 becomes 144.7 and
        // an array is returned; a position inside every bound returns null.
        double cx = edge(x, -63.7, 144.7);
        double cy = edge(y, -32.0, 63.2);
        double cz = edge(z, -119.7, 80.7);
        // The exact comparison works because edge returns v itself when no clamp happens.
        return cx == x && cy == y && cz == z ? null : new double[]{cx, cy, cz};
    }

    /**
     * A value beyond a bound by more than EDGE_EPS becomes the bound; values within the tolerance
     * are left unchanged, so a player already standing on the bound is not clamped again.
     */
    private static double edge(double v, double min, double max) {
        if (v < min - EDGE_EPS) return min;
        if (v > max + EDGE_EPS) return max;
        return v;
    }

    static Location confine(TrainingMode.Instance deck, Location to) {
        // The clamped local position is converted back to world coordinates, keeping yaw and
        // pitch.
        double[] c = confine(deck.lx(to), deck.ly(to), deck.lz(to));
        return c == null ? null : new Location(to.getWorld(),
                c[0], TrainingDeck.Y + c[1], deck.oz + c[2], to.getYaw(), to.getPitch());
    }

    /**
     * A null target or another world counts as outside.
     */
    static boolean inside(TrainingMode.Instance deck, Location at) {
        return at != null && deck.world.equals(at.getWorld())
                && confine(deck.lx(at), deck.ly(at), deck.lz(at)) == null;
    }

    /** Teleport z pluginu albo komendy kończy budowę zamiast być blokowanym. */
    static boolean endsBuild(PlayerTeleportEvent.TeleportCause cause) {
        // Only plugin and command teleports end build mode; every other cause that would leave the
        // station is cancelled.
        return cause == PlayerTeleportEvent.TeleportCause.PLUGIN
                || cause == PlayerTeleportEvent.TeleportCause.COMMAND;
    }

    /** Budowniczy nie wyjdzie poza granice stacji. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBuilderMove(PlayerMoveEvent e) {
        // Pure head turns are ignored.
        if (!e.hasChangedPosition()) return;
        Session s = sessions.get(e.getPlayer().getUniqueId());
        Location to = e.getTo();
        // Moves into another world are left to other handlers.
        if (s == null || !s.deck.world.equals(to.getWorld())) return;
        Location fixed = confine(s.deck, to);
        if (fixed == null) return;
        Player p = e.getPlayer();
        // The target is replaced with the clamped position instead of cancelling the move.
        e.setTo(fixed);
        // Podniesiony z dołu gracz zaczyna latać, by nie spadać ponownie.
        if (fixed.getY() > to.getY() && !p.isFlying()) p.setFlying(true);
        // The edge note is throttled for movement.
        atEdge(p, fixed, false);
    }

    /**
     * A builder's teleport inside the station passes untouched.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBuilderTeleport(PlayerTeleportEvent e) {
        Player p = e.getPlayer();
        Session s = sessions.get(p.getUniqueId());
        if (s == null || inside(s.deck, e.getTo())) return;
        // Build mode ends without training clean-up. In the same world, afterBuild runs a tick
        // later unless the player started building again.
        if (endsBuild(e.getCause())) {
            boolean sameWorld = s.deck.world.equals(e.getTo().getWorld());
            exit(p, true, false);
            bar(p, GameMessages.of(p).get("st_off"), NamedTextColor.AQUA);
            if (sameWorld) Bukkit.getScheduler().runTask(plugin, () -> {
                if (p.isOnline() && !building(p)) training.afterBuild(p);
            });
            return;
        }
        // Pozostałe teleporty poza stację są blokowane.
        e.setCancelled(true);
        // A blocked teleport always shows the edge note.
        atEdge(p, p.getLocation(), true);
    }

    /** Budowniczy zostaje w trybie kreatywnym, chyba że zmienia go plugin. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBuilderGameMode(PlayerGameModeChangeEvent e) {
        // Mode changes to anything other than creative are cancelled unless their cause is a
        // plugin.
        if (building(e.getPlayer()) && e.getNewGameMode() != GameMode.CREATIVE
                && e.getCause() != PlayerGameModeChangeEvent.Cause.PLUGIN) {
            e.setCancelled(true);
            bar(e.getPlayer(), GameMessages.of(e.getPlayer()).get("st_mode_locked"), NamedTextColor.GOLD);
        }
    }

    /** Czas ostatniego komunikatu o krawędzi stacji. */
    private final Map<UUID, Long> edgeAt = new HashMap<>();

    /**
     * Messages come at most once per 1.2 s unless always is set. Moves at 0 s and 0.5 s show one
     * message; a move at 1.3 s shows another.
     */
    private void atEdge(Player p, Location at, boolean always) {
        long now = System.currentTimeMillis();
        Long last = edgeAt.get(p.getUniqueId());
        // A blocked teleport passes always=true and skips the throttle.
        if (!always && last != null && now - last < EDGE_NOTE_MS) return;
        edgeAt.put(p.getUniqueId(), now);
        bar(p, GameMessages.of(p).get("st_edge"), NamedTextColor.GOLD);
        try {
            p.spawnParticle(Particle.DUST, at.clone().add(0, 1.2, 0), 14,
                    0.5, 0.6, 0.5, 0, new Particle.DustOptions(Color.fromRGB(0x4DE1FF), 1.0f));
        } catch (RuntimeException ignored) { }
    }

    // --- Wyrzucanie, wiadra, interakcje -----------------------------------

    /** W trybie budowy nie da się wyrzucać przedmiotów ani używać wiader. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent e) {
        if (building(e.getPlayer())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBucket(PlayerBucketEmptyEvent e) {
        if (building(e.getPlayer())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent e) {
        if (building(e.getPlayer())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onHanging(HangingPlaceEvent e) {
        // getPlayer can be null for a hanging entity placed without a player.
        if (e.getPlayer() != null && building(e.getPlayer())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onInteract(PlayerInteractEvent e) {
        // Only players in build mode are affected.
        Player p = e.getPlayer();
        if (!building(p)) return;
        ItemStack item = e.getItem();
        boolean right = e.getAction() == Action.RIGHT_CLICK_AIR
                || e.getAction() == Action.RIGHT_CLICK_BLOCK;
        if (item != null && item.hasItemMeta()) {
            // The wand's handler claims the event first.
            if (tools.onWand(e)) return;
            PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
            // The console item is always cancelled and opens the menu only on a main-hand right
            // click by the owner.
            if (pdc.has(CONSOLE, PersistentDataType.BYTE)) {
                e.setCancelled(true);
                if (right && e.getHand() == EquipmentSlot.HAND && owns(p)) openMenu(p);
                return;
            }
            String placer = pdc.get(PLACER, PersistentDataType.STRING);
            if (placer != null) {
                e.setCancelled(true);
                // The placer hangs an image only on a main-hand right click on a block by the
                // owner.
                if (e.getAction() == Action.RIGHT_CLICK_BLOCK
                        && e.getHand() == EquipmentSlot.HAND && e.getClickedBlock() != null && owns(p))
                    place(p, e.getClickedBlock(), e.getBlockFace(), placer);
                return;
            }
        }
        // Blokuje użycie przedmiotów niebędących blokami oraz łóżek i kotwic odrodzenia.
        boolean useItem = item != null && !item.getType().isAir()
                && !item.getType().isBlock() && right;
        // Beds and respawn anchors are blocked when right-clicked, whatever is held.
        // Right-clicking with a non-block item is blocked too.
        Block clicked = e.getClickedBlock();
        boolean dangerous = e.getAction() == Action.RIGHT_CLICK_BLOCK && clicked != null
                && (clicked.getType().name().endsWith("_BED")
                || clicked.getType() == Material.RESPAWN_ANCHOR);
        if (useItem || dangerous) e.setCancelled(true);
    }

    @EventHandler
    public void onMenuClick(InventoryClickEvent e) {
        // Clicks are passed to the ship menu or tool menu that owns the open top inventory.
        InventoryHolder holder = e.getView().getTopInventory().getHolder(false);
        if (holder instanceof ShipMenu m) m.click(e);
        else if (holder instanceof ShipToolsMenu m) m.click(e);
    }

    @EventHandler
    public void onMenuDrag(InventoryDragEvent e) {
        // Dragging is cancelled in both ship menus.
        InventoryHolder holder = e.getView().getTopInventory().getHolder(false);
        if (holder instanceof ShipMenu || holder instanceof ShipToolsMenu) e.setCancelled(true);
    }

    /**
     * "?" when the player is offline.
     */
    private static String name(UUID id) {
        Player p = Bukkit.getPlayer(id);
        return p == null ? "?" : p.getName();
    }

    /** Czas ostatniego komunikatu na pasku akcji dla każdego gracza. */
    private static final Map<UUID, Long> BARS = new ConcurrentHashMap<>();

    /**
     * Records the send time for lastBar, so other code can tell when a ship message was just
     * shown.
     */
    private static void bar(Player p, String text, NamedTextColor color) {
        BARS.put(p.getUniqueId(), System.currentTimeMillis());
        p.sendActionBar(Component.text(text, color));
    }

    /**
     * 0 when this player has never been sent a message.
     */
    static long lastBar(UUID id) {
        return BARS.getOrDefault(id, 0L);
    }
}
