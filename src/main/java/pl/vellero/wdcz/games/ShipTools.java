package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.structure.StructureRotation;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

final class ShipTools {

    static final int MAX_VOLUME = 100_000;
    static final int SCAN_BATCH = 20_000;
    static final int WRITE_BATCH = 2_500;
    static final long BUDGET_NS = 4_000_000L;
    static final int WAND_SLOT = 6;
    static final NamespacedKey WAND = new NamespacedKey("wdcz", "ship_wand");

    record Box(int x1, int y1, int z1, int x2, int y2, int z2) {
        /**
         * Orders the corners so x1 ≤ x2, y1 ≤ y2 and z1 ≤ z2 whichever corner was set first.
         */
        static Box of(int[] a, int[] b) {
            return new Box(Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.min(a[2], b[2]),
                    Math.max(a[0], b[0]), Math.max(a[1], b[1]), Math.max(a[2], b[2]));
        }
        int dx() { return x2 - x1 + 1; }
        int dy() { return y2 - y1 + 1; }
        int dz() { return z2 - z1 + 1; }
        /**
         * Computed in long so a large box cannot overflow int before it is compared with
         * MAX_VOLUME.
         */
        long volume() { return (long) dx() * dy() * dz(); }
        boolean has(int x, int y, int z) {
            return x >= x1 && x <= x2 && y >= y1 && y <= y2 && z >= z1 && z <= z2;
        }
        Box shifted(int[] d) {
            return new Box(x1 + d[0], y1 + d[1], z1 + d[2], x2 + d[0], y2 + d[1], z2 + d[2]);
        }
        /**
         * The box length along the axis d points on. d is expected to have a single non-zero
         * component, as facing() returns.
         */
        int along(int[] d) { return d[0] != 0 ? dx() : d[1] != 0 ? dy() : dz(); }
    }

    /** A builder's two corners, in deck-local station coordinates. */
    static final class Selection {
        final UUID owner;
        int[] a;
        int[] b;

        Selection(UUID owner) { this.owner = owner; }

        Box box() {
            return a == null || b == null ? null : Box.of(a, b);
        }
    }

    /** {@code cells} and {@code size} are both measured from the copy point. */
    record Clip(Map<Long, String> cells, Box size) {}

    /**
     * The compass direction the builder faces, snapped to whole cells. Looking nearly
     * straight up or down is up / down; everything else is one of the four horizontals.
     * Only +/-Y, +/-X and +/-Z ever come back, so every move and rotation stays an exact
     * cell permutation and nothing is resampled.
     */
    static final float STEEP = 50f;

    static int[] facing(float yaw, float pitch) {
        // A positive pitch means looking down.
        if (pitch >= STEEP) return new int[]{0, -1, 0};
        if (pitch <= -STEEP) return new int[]{0, 1, 0};
        // Yaw is snapped to the nearest quarter. Yaw 0 faces south (+Z) and 90 faces west (-X).
        // For example, -100 rounds to -1, floorMod gives 3, and the result is east.
        return switch (Math.floorMod(Math.round(yaw / 90f), 4)) {
            case 0 -> new int[]{0, 0, 1};
            case 1 -> new int[]{-1, 0, 0};
            case 2 -> new int[]{0, 0, -1};
            default -> new int[]{1, 0, 0};
        };
    }

    static String direction(int[] d) {
        if (d[1] > 0) return "up";
        if (d[1] < 0) return "down";
        if (d[0] > 0) return "east";
        if (d[0] < 0) return "west";
        return d[2] > 0 ? "south" : "north";
    }

    /* --- pure transforms, shared by every tool -------------------------------------- */

    private static long shift(long k, int dx, int dy, int dz) {
        return StationEdits.key(StationEdits.x(k) + dx, StationEdits.y(k) + dy, StationEdits.z(k) + dz);
    }

    /** Same cells, translated. Cells that end up on top of other cells simply win. */
    static Map<Long, String> move(Map<Long, String> source, int[] d) {
        Map<Long, String> out = new LinkedHashMap<>();
        for (Map.Entry<Long, String> e : source.entrySet()) out.put(shift(e.getKey(), d[0], d[1], d[2]), e.getValue());
        // Whatever was standing at a now-empty cell is genuinely vacated.
        for (long k : source.keySet()) out.putIfAbsent(k, "minecraft:air");
        return out;
    }

    /** Like {@link #move} but the source is left exactly as it stands. */
    static Map<Long, String> copy(Map<Long, String> source, int[] d) {
        Map<Long, String> out = new LinkedHashMap<>();
        for (Map.Entry<Long, String> e : source.entrySet()) out.put(shift(e.getKey(), d[0], d[1], d[2]), e.getValue());
        return out;
    }

    /**
     * Turn the selection a quarter around the vertical axis. Y never changes and the box
     * dimensions swap, so this is a pure permutation of cells; every block's own facing
     * rotates with the structure. The result stays centred on the selection.
     */
    static Box rotated(Box b) {
        // Keeps the centre in place while swapping width and depth. For x1=0, z1=0, dx=5, dz=3,
        // the new box spans x 1..3 and z -1..3, and both boxes are centred on (2, 1). An odd
        // difference leans toward the lower coordinate.
        int nx = b.x1() + Math.floorDiv(b.dx() - b.dz(), 2);
        int nz = b.z1() + Math.floorDiv(b.dz() - b.dx(), 2);
        return new Box(nx, b.y1(), nz, nx + b.dz() - 1, b.y2(), nz + b.dx() - 1);
    }

    /**
     * North is -Z and west is -X, so turning the structure clockwise by a quarter takes
     * the cell at column {@code x} of row {@code z} to column {@code maxZ - z} of row
     * {@code x}, and the facing of every block with it.
     */
    static Map<Long, String> rotate(Map<Long, String> source, Box box, UnaryOperator<String> turn) {
        Box to = rotated(box);
        Map<Long, String> out = new LinkedHashMap<>();
        for (Map.Entry<Long, String> e : source.entrySet()) {
            long k = e.getKey();
            int x = StationEdits.x(k), y = StationEdits.y(k), z = StationEdits.z(k);
            // Column counts back from the far z edge of the old box. In the 5×3 example above, the
            // cell (0,0) lands at (3,-1), the north-east corner of the new box.
            int rx = to.x1() + (box.dz() - 1 - (z - box.z1()));
            int rz = to.z1() + (x - box.x1());
            out.put(StationEdits.key(rx, y, rz), turn.apply(e.getValue()));
        }
        for (long k : source.keySet()) out.putIfAbsent(k, "minecraft:air");
        return out;
    }

    /** A moved or pasted volume may never leave the station or reach a protected zone. */
    static String blocked(Collection<Long> keys) {
        return blocked(StationLayout.TEMPLATE, keys);
    }

    /**
     * The first offending cell decides the result, and bounds are checked before zones.
     */
    static String blocked(StationLayout layout, Collection<Long> keys) {
        for (long k : keys) {
            int x = StationEdits.x(k), y = StationEdits.y(k), z = StationEdits.z(k);
            if (!StationZones.inBounds(x, y, z)) return "st_out";
            String zone = layout.protectedAt(x, y, z);
            if (zone != null) return "st_zone_" + zone;
        }
        return null;
    }

    /** True for any of the three kinds of air, whatever the block state properties. */
    static boolean air(String state) {
        // Strips the bracketed block-state properties before comparing the name.
        int at = state.indexOf('[');
        String name = at < 0 ? state : state.substring(0, at);
        return name.equals("minecraft:air") || name.equals("minecraft:cave_air") || name.equals("minecraft:void_air");
    }

    /** Unknown materials and the ones the yard forbids. */
    static boolean forbiddenState(String state) {
        int at = state.indexOf('[');
        // matchMaterial returns null for an unknown name, which counts as forbidden.
        Material m = Material.matchMaterial(at < 0 ? state : state.substring(0, at));
        return m == null || ShipYard.forbidden(m);
    }

    private final ShipYard yard;
    private final Map<UUID, Selection> selections = new HashMap<>();
    private final Map<UUID, Clip> clips = new HashMap<>();
    /** Deck owners with a tool running or writing — at most one tool-or-write per deck. */
    private final Set<UUID> busy = new HashSet<>();
    private BukkitTask outline;

    ShipTools(ShipYard yard) {
        this.yard = yard;
    }

    boolean busy(UUID owner) { return busy.contains(owner); }

    Selection selection(UUID builder) { return selections.get(builder); }

    Clip clip(UUID builder) { return clips.get(builder); }

    void stopped(UUID builder) { selections.remove(builder); }

    void forget(UUID id) { selections.remove(id); clips.remove(id); }

    /* --- the wand ------------------------------------------------------------------- */

    ItemStack wandItem(Player p) {
        GameMessages m = GameMessages.of(p);
        ItemStack it = new ItemStack(Material.BREEZE_ROD);
        ItemMeta meta = it.getItemMeta();
        meta.displayName(Component.text(m.get("st_wand"), NamedTextColor.AQUA)
                .decoration(TextDecoration.ITALIC, false));
        meta.lore(List.of(
                Component.text(m.get("st_wand_sub"), NamedTextColor.GRAY)
                        .decoration(TextDecoration.ITALIC, false),
                Component.text(m.get("st_wand_sub2"), NamedTextColor.GRAY)
                        .decoration(TextDecoration.ITALIC, false)));
        // isWand recognises the wand only by this key; the name and lore play no part.
        meta.getPersistentDataContainer().set(WAND, PersistentDataType.BYTE, (byte) 1);
        it.setItemMeta(meta);
        return it;
    }

    static boolean isWand(ItemStack item) {
        return item != null && item.hasItemMeta()
                && item.getItemMeta().getPersistentDataContainer().has(WAND, PersistentDataType.BYTE);
    }

    boolean holdsWand(Player p) {
        return isWand(p.getInventory().getItemInMainHand());
    }

    /** Handles every wand interaction. Returns true when the event was the wand's. */
    boolean onWand(PlayerInteractEvent e) {
        if (!isWand(e.getItem())) return false;
        e.setCancelled(true);
        // The event is cancelled before this check, so the off-hand event is cancelled too but
        // does nothing else.
        if (e.getHand() != EquipmentSlot.HAND) return true; // the off-hand event mirrors this one
        Player p = e.getPlayer();
        Block b = e.getClickedBlock();
        boolean right = e.getAction() == Action.RIGHT_CLICK_BLOCK || e.getAction() == Action.RIGHT_CLICK_AIR;
        // b is null on a right-click in air.
        if (right && (p.isSneaking() || b == null)) {
            yard.openTools(p); // sneak + right-click, or right-click in air, opens the tool menu
        } else if (yard.mover().onWand(p, e.getAction(), b)) {
            // The mover took this click — corner selection must not take it too.
        } else if (e.getAction() == Action.LEFT_CLICK_BLOCK && b != null) {
            corner(p, b, true);
        } else if (e.getAction() == Action.RIGHT_CLICK_BLOCK) {
            corner(p, b, false);
        }
        return true;
    }

    private void corner(Player p, Block b, boolean first) {
        TrainingMode.Instance deck = yard.buildDeck(p);
        if (deck == null || b.getWorld() != deck.world) return;
        // World to deck-local: x unchanged, y-100 and z-oz.
        corner(p, deck, new int[]{b.getX(), b.getY() - TrainingDeck.Y, b.getZ() - deck.oz}, first);
    }

    /** Sets a corner at the cell the player stands in. */
    void cornerHere(Player p, boolean first) {
        TrainingMode.Instance deck = yard.buildDeck(p);
        if (deck == null) return;
        Location l = p.getLocation();
        corner(p, deck, new int[]{
                (int) Math.floor(deck.lx(l)), (int) Math.floor(deck.ly(l)), (int) Math.floor(deck.lz(l))}, first);
    }

    void corner(Player p, TrainingMode.Instance deck, int[] at, boolean first) {
        if (!StationZones.inBounds(at[0], at[1], at[2])) {
            yard.tell(p, "st_out");
            return;
        }
        Selection s = selections.get(p.getUniqueId());
        // A selection belongs to one deck; a corner set on another deck starts a new selection.
        if (s == null || !s.owner.equals(deck.owner)) {
            s = new Selection(deck.owner);
            selections.put(p.getUniqueId(), s);
        }
        int[] was = first ? s.a : s.b;
        // Clicking the same corner again does nothing: no message and no outline restart.
        if (was != null && was[0] == at[0] && was[1] == at[1] && was[2] == at[2]) return; // re-aim, not work
        if (first) s.a = at; else s.b = at;
        Box box = s.box();
        if (box == null) {
            yard.tellInfo(p, first ? "st_sel_a" : "st_sel_b");
        } else if (box.volume() > MAX_VOLUME) {
            yard.tell(p, "st_sel_big", box.dx(), box.dy(), box.dz(), MAX_VOLUME);
        } else {
            yard.tellInfo(p, "st_sel_box", box.dx(), box.dy(), box.dz(), box.volume());
            yard.tutorial().done(p, "select");
        }
        startOutline();
    }

    void clear(Player p) {
        selections.remove(p.getUniqueId());
        yard.tellInfo(p, "st_sel_cleared");
    }

    /* --- tools ---------------------------------------------------------------------- */

    /**
     * {@code MOVE} shifts by {@code steps} cells (or the selection's length when 0),
     * {@code ROTATE} turns it a quarter, {@code COPY} lifts it into the clipboard,
     * {@code PASTE} lands the clipboard relative to where the builder stands and
     * {@code STACK} repeats the selection once in the facing direction. Every one but
     * {@code COPY} is a single undo step and may never touch a protected zone or a cell
     * held by an image.
     */
    enum Kind { MOVE, ROTATE, COPY, PASTE, STACK }

    private Box ready(Player p, TrainingMode.Instance deck) {
        Selection s = selections.get(p.getUniqueId());
        // A selection made on another deck counts as no selection here.
        Box box = s == null || !s.owner.equals(deck.owner) ? null : s.box();
        if (box == null) {
            yard.tell(p, "st_sel_none");
            return null;
        }
        if (box.volume() > MAX_VOLUME) {
            yard.tell(p, "st_sel_big", box.dx(), box.dy(), box.dz(), MAX_VOLUME);
            return null;
        }
        return box;
    }

    void run(Player p, Kind kind, int steps) {
        TrainingMode.Instance deck = yard.buildDeck(p);
        if (deck == null) return;
        UUID owner = deck.owner;
        if (busy.contains(owner)) {
            yard.tell(p, "st_tool_busy");
            return;
        }
        ShipYard.Info info = yard.info(owner);
        if (info == null) {
            yard.tell(p, "st_loading");
            return;
        }
        if (kind == Kind.PASTE) {
            Clip clip = clips.get(p.getUniqueId());
            if (clip == null) {
                yard.tell(p, "st_clip_none");
                return;
            }
            // The clip lands relative to the cell the builder stands in.
            Location l = p.getLocation();
            // floor rather than an int cast, so -0.5 goes to cell -1, not 0.
            int[] origin = {(int) Math.floor(deck.lx(l)), (int) Math.floor(deck.ly(l)), (int) Math.floor(deck.lz(l))};
            Map<Long, String> target = copy(clip.cells(), origin);
            Box size = clip.size();
            Box placed = new Box(origin[0] + size.x1(), origin[1] + size.y1(), origin[2] + size.z1(),
                    origin[0] + size.x2(), origin[1] + size.y2(), origin[2] + size.z2());
            apply(p, deck, info, target, kind, placed);
            return;
        }
        Box box = ready(p, deck);
        if (box == null) return;
        busy.add(owner);
        // busy is held only during the scan. apply runs synchronously inside this callback, and
        // write() takes busy again.
        scan(deck, info, box, source -> {
            busy.remove(owner);
            // Compares decks by identity, so re-entering a different deck instance also drops the
            // result.
            if (!p.isOnline() || yard.buildDeck(p) != deck) return; // moved away since pressing
            int[] d = facing(p.getLocation().getYaw(), p.getLocation().getPitch());
            switch (kind) {
                case MOVE -> {
                    // With steps 0, the move uses the box length along the facing axis, so the
                    // result lands just clear of the original. A 7-wide box facing east moves 7.
                    int n = steps > 0 ? steps : box.along(d);
                    int[] by = {d[0] * n, d[1] * n, d[2] * n};
                    apply(p, deck, info, move(source, by), kind, box.shifted(by));
                }
                case ROTATE -> apply(p, deck, info, rotate(source, box, this::turn), kind, rotated(box));
                case COPY -> {
                    // Kept relative to where the builder stood, so a paste lands in view.
                    Location here = p.getLocation();
                    int ox = (int) Math.floor(deck.lx(here));
                    int oy = (int) Math.floor(deck.ly(here));
                    int oz = (int) Math.floor(deck.lz(here));
                    // Stored relative to the builder's cell, and paste adds its origin back.
                    // Copying while standing at (10,5,3) a box with x1=12 stores x1=2; pasting
                    // while standing at (0,5,0) places it at x1=2.
                    clips.put(p.getUniqueId(), new Clip(copy(source, new int[]{-ox, -oy, -oz}),
                            new Box(box.x1() - ox, box.y1() - oy, box.z1() - oz,
                                    box.x2() - ox, box.y2() - oy, box.z2() - oz)));
                    yard.tellInfo(p, "st_clip_done", source.size());
                    yard.tutorial().done(p, "tools");
                }
                case STACK -> {
                    int n = box.along(d);
                    int[] by = {d[0] * n, d[1] * n, d[2] * n};
                    apply(p, deck, info, copy(source, by), kind, box.shifted(by));
                }
                default -> {
                }
            }
        });
    }

    private String turn(String state) {
        // rotate changes the BlockData in place, so it works on a clone rather than the instance
        // yard.data returned.
        BlockData data = yard.data(state).clone();
        try {
            data.rotate(StructureRotation.CLOCKWISE_90);
            return data.getAsString();
        } catch (RuntimeException ignored) {
            return state; // a state that cannot be rotated stays as it is
        }
    }

    /* --- bounded scan and write ------------------------------------------------------ */

    /** Collects the expected, non-air, allowed state of every buildable cell in the box, a bounded slice per tick. */
    private void scan(TrainingMode.Instance deck, ShipYard.Info info, Box box, Consumer<Map<Long, String>> done) {
        Map<Long, String> source = new LinkedHashMap<>();
        long total = box.volume();
        long[] cursor = {0};
        int dx = box.dx(), dz = box.dz();
        chunked(deck, () -> {
            long end = Math.min(total, cursor[0] + SCAN_BATCH);
            long deadline = System.nanoTime() + BUDGET_NS;
            long i = cursor[0];
            // The clock is read only when the low 8 bits of i are zero, so once every 256 cells,
            // and a slice can run up to 255 cells past the deadline. SCAN_BATCH still caps a slice
            // even when time is left.
            while (i < end && ((i & 0xFF) != 0 || System.nanoTime() < deadline)) {
                // The flat index runs x fastest, then z, then y. With dx=10 and dz=5, i=57 gives
                // x1+7, z1+0 and y1+1.
                int x = box.x1() + (int) (i % dx);
                int z = box.z1() + (int) ((i / dx) % dz);
                int y = box.y1() + (int) (i / ((long) dx * dz));
                if (StationZones.buildable(deck.layout, x, y, z)) {
                    String s = info.edits.expected(x, y, z);
                    if (!air(s) && !forbiddenState(s)) source.put(StationEdits.key(x, y, z), s);
                }
                i++;
            }
            cursor[0] = i;
            // Done only once every cell of the box has been visited.
            return i >= total;
        }, () -> done.accept(source), () -> busy.remove(deck.owner));
    }

    /** Validates the whole result, then writes once as a single undo step. */
    private void apply(Player p, TrainingMode.Instance deck, ShipYard.Info info, Map<Long, String> target,
                       Kind kind, Box after) {
        UUID owner = deck.owner;
        Map<Long, String> changes = new LinkedHashMap<>();
        for (Map.Entry<Long, String> e : target.entrySet()) {
            long k = e.getKey();
            int x = StationEdits.x(k), y = StationEdits.y(k), z = StationEdits.z(k);
            // Out-of-bounds targets are always kept as changes so that blocked() sees them and
            // refuses with st_out. No expected state is looked up outside the station.
            if (!StationZones.inBounds(x, y, z)) {
                changes.put(k, e.getValue());
                continue;
            }
            // States are compared as parsed BlockData, so two strings for the same state count as
            // no change.
            if (!yard.data(e.getValue()).equals(yard.data(info.edits.expected(x, y, z)))) {
                changes.put(k, e.getValue());
            }
        }
        if (changes.isEmpty()) {
            yard.tell(p, "st_tool_nothing");
            return;
        }
        String refusal = blocked(deck.layout, changes.keySet());
        if (refusal == null) {
            for (long k : changes.keySet()) {
                // The image check runs only after the zone check has passed, so a zone refusal
                // takes precedence.
                if (yard.imageAt(deck, StationEdits.x(k), StationEdits.y(k), StationEdits.z(k))) {
                    refusal = "st_img_blocked"; // cells held by an image are off-limits to the tools
                    break;
                }
            }
        }
        if (refusal != null) {
            yard.tell(p, refusal, info.limit);
            return;
        }
        Map<Long, String> edits = new HashMap<>();
        for (Map.Entry<Long, String> e : changes.entrySet()) {
            long k = e.getKey();
            int x = StationEdits.x(k), y = StationEdits.y(k), z = StationEdits.z(k);
            // null marks a cell that returns to its base state, so it counts as no edit when sizes
            // and points are measured.
            edits.put(k, yard.data(e.getValue()).equals(yard.data(info.edits.base(x, y, z))) ? null : e.getValue());
        }
        int cells = info.edits.size(), cellsNext = info.edits.sizeAfter(edits);
        // The cell cap only refuses growth. An operation that shrinks the edits still goes through
        // even when the deck is already over 500000. The points limit below follows the same rule.
        if (cellsNext > 500000 && cellsNext > cells) {
            yard.tell(p, "st_tool_tech", cellsNext - cells, Math.max(0, 500000 - cells));
            return;
        }
        int now = info.edits.points(), next = info.edits.pointsAfter(edits);
        if (next > info.limit && next > now) {
            yard.tell(p, "st_tool_limit", next - now, Math.max(0, info.limit - now));
            return;
        }

        // Expected states are captured before writing, so undo restores exactly what the cells
        // showed before this operation.
        Map<Long, String> before = new LinkedHashMap<>();
        for (long k : changes.keySet()) {
            before.put(k, info.edits.expected(StationEdits.x(k), StationEdits.y(k), StationEdits.z(k)));
        }
        int carried = 0;
        // Counts non-air target cells, so the air that fills vacated cells is not reported as
        // moved blocks.
        for (String s : target.values()) if (!air(s)) carried++;
        int blocks = carried;
        write(owner, deck, changes, () -> {
            yard.pushUndo(owner, () -> yard.restore(owner, deck, before));
            Selection mine = selections.get(p.getUniqueId());
            // The selection follows the result onto its new cells once the write finishes. This
            // also happens when the builder has gone offline.
            if (mine != null && after != null && kind != Kind.COPY && mine.owner.equals(owner)) {
                mine.a = new int[]{after.x1(), after.y1(), after.z1()};
                mine.b = new int[]{after.x2(), after.y2(), after.z2()};
            }
            if (!p.isOnline()) return;
            yard.tellInfo(p, "st_tool_done_" + kind.name().toLowerCase(Locale.ROOT),
                    blocks, ShipYard.pointsText(info, GameMessages.of(p)));
            yard.tutorial().done(p, "tools");
        });
    }

    /** Writes the given cells (absolute station coordinates), bounded per tick. */
    void write(UUID owner, TrainingMode.Instance deck, Map<Long, String> states, Runnable done) {
        ShipYard.Info info = yard.info(owner);
        // Without loaded info, nothing is written, busy is not taken, and done is never called.
        if (info == null) return;
        // The entries are snapshotted into a list at call time, so the order is fixed and later
        // additions to the map are never written.
        Iterator<Map.Entry<Long, String>> it = new ArrayList<>(states.entrySet()).iterator();
        busy.add(owner);
        chunked(deck, () -> {
            long deadline = System.nanoTime() + BUDGET_NS;
            int n = 0;
            // The deadline is checked only once every 64 writes, and WRITE_BATCH caps a tick even
            // when time is left.
            while (n < WRITE_BATCH && it.hasNext() && ((n & 0x3F) != 0 || System.nanoTime() < deadline)) {
                Map.Entry<Long, String> e = it.next();
                long k = e.getKey();
                int x = StationEdits.x(k), y = StationEdits.y(k), z = StationEdits.z(k);
                BlockData data = yard.data(e.getValue());
                // Local cells map to the world as x unchanged, y+100 and z+oz, the inverse of the
                // click conversion in corner(). Physics is off, so neighbours are not updated
                // while a batch is only partly written.
                deck.world.getBlockAt(x, TrainingDeck.Y + y, deck.oz + z).setBlockData(data, false);
                // A cell that ends back at its base state is dropped from the edits, so the edits
                // only ever hold differences from the base.
                if (data.equals(yard.data(info.edits.base(x, y, z)))) {
                    info.edits.remove(x, y, z);
                } else {
                    info.edits.put(x, y, z, e.getValue());
                }
                n++;
            }
            return !it.hasNext();
        }, () -> {
            busy.remove(owner);
            yard.changedShip(owner, deck);
            done.run();
        }, () -> {
            busy.remove(owner);
            yard.changedShip(owner, deck);
        });
    }

    /** Runs {@code step} every tick until it returns true, unless the deck disappears first. */
    private void chunked(TrainingMode.Instance deck, BooleanSupplier step,
                         Runnable done, Runnable cancelled) {
        // The first slice runs at once, so a small job finishes and calls done before this method
        // returns, without scheduling a task.
        if (step.getAsBoolean()) {
            done.run();
            return;
        }
        BukkitTask[] task = new BukkitTask[1];
        // The task array lets the lambda cancel its own task. The first run comes one tick later,
        // then one every tick.
        task[0] = Bukkit.getScheduler().runTaskTimer(yard.plugin(), () -> {
            if (!yard.deckAlive(deck)) {
                task[0].cancel();
                cancelled.run();
                return;
            }
            if (step.getAsBoolean()) {
                task[0].cancel();
                done.run();
            }
        }, 1L, 1L);
    }

    /* --- the selection, drawn ---------------------------------------------------------- */

    private void startOutline() {
        // Only one outline task runs at a time; it redraws every 10 ticks.
        if (outline == null) outline = Bukkit.getScheduler().runTaskTimer(yard.plugin(), this::drawOutlines, 10L, 10L);
    }

    /**
     * One shared task draws the selection of every building player with a wand in hand,
     * and stops itself once nobody with a selection is building.
     */
    private void drawOutlines() {
        boolean any = false;
        for (Map.Entry<UUID, Selection> e : new ArrayList<>(selections.entrySet())) {
            Player p = Bukkit.getPlayer(e.getKey());
            Selection s = e.getValue();
            // Any building player with a selection keeps the task alive, even one not holding the
            // wand.
            if (p == null || !yard.building(p)) continue;
            any = true;
            if (!holdsWand(p)) continue;
            TrainingMode.Instance deck = yard.buildDeck(p);
            if (deck == null || !deck.owner.equals(s.owner)) continue;
            Box box = s.box();
            if (box == null) {
                int[] c = s.a != null ? s.a : s.b;
                if (c != null) spark(p, deck, c[0] + 0.5, c[1] + 0.5, c[2] + 0.5, 0x4DE1FF);
                continue;
            }
            outline(p, deck, box);
        }
        if (!any && outline != null) {
            outline.cancel();
            outline = null;
        }
    }

    private void outline(Player p, TrainingMode.Instance deck, Box b) {
        double x1 = b.x1(), y1 = b.y1(), z1 = b.z1();
        // Adds 1 so the outline wraps the far faces of the last cells, not their near corners.
        double x2 = b.x2() + 1, y2 = b.y2() + 1, z2 = b.z2() + 1;
        double edges = 4.0 * (b.dx() + b.dy() + b.dz());
        // Spreads the 12 edges, 4*(dx+dy+dz) long in total, over about 240 particles. A 10×10×10
        // box draws one per block; a 100×100×10 box draws one every 3.5 blocks.
        double step = Math.max(1.0, edges / 240.0);
        // {start x, start y, start z, then direction and length}
        for (double[] e : new double[][]{
                {x1, y1, z1, 1, 0, 0, b.dx()}, {x1, y2, z1, 1, 0, 0, b.dx()},
                {x1, y1, z2, 1, 0, 0, b.dx()}, {x1, y2, z2, 1, 0, 0, b.dx()},
                {x1, y1, z1, 0, 1, 0, b.dy()}, {x2, y1, z1, 0, 1, 0, b.dy()},
                {x1, y1, z2, 0, 1, 0, b.dy()}, {x2, y1, z2, 0, 1, 0, b.dy()},
                {x1, y1, z1, 0, 0, 1, b.dz()}, {x2, y1, z1, 0, 0, 1, b.dz()},
                {x1, y2, z1, 0, 0, 1, b.dz()}, {x2, y2, z1, 0, 0, 1, b.dz()}}) {
            // The tolerance keeps the endpoint despite floating-point accumulation in t.
            for (double t = 0; t <= e[6] + 1e-6; t += step) {
                spark(p, deck, e[0] + e[3] * t, e[1] + e[4] * t, e[2] + e[5] * t, 0x4DE1FF);
            }
        }
    }

    private static void spark(Player p, TrainingMode.Instance deck, double x, double y, double z, int rgb) {
        try {
            p.spawnParticle(Particle.DUST, new Location(deck.world, x, TrainingDeck.Y + y, deck.oz + z),
                    1, 0, 0, 0, 0, new Particle.DustOptions(Color.fromRGB(rgb), 0.8f));
        } catch (RuntimeException ignored) {
            // A particle that fails to spawn is simply skipped.
        }
    }
}
