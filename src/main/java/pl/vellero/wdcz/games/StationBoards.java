/*
 * Builds and maintains two wall screens for each training instance, one with the faction ranking
 * and one with the front status. Each screen is made of stacked TextDisplay layers, player-head
 * ItemDisplays on ranking rows, and Interaction click zones. spawn builds both boards, stores them
 * under the host's UUID and starts a repeating task that loads data through FactionWindows and
 * then renders it. Drawing also happens when FactionWindows reports a change or when the host's
 * resource pack finishes loading. byHit and setByHit map click-zone entity ids back to their
 * board, so a click or hit opens the matching tab; remove undoes all of this.
 */
package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import pl.vellero.wdcz.ApiClient;
import pl.vellero.wdcz.Messages;
import pl.vellero.wdcz.WdczPlugin;

/**
 * Dwie tablice w sali treningowej: ranking frakcji oraz status frontu.
 */
public final class StationBoards implements Listener {

    /** Skala warstw tekstu; od niej zależy też rozmiar głów i stref kliknięć. */
    static final float SCALE = 0.85F;
    /** Metry na piksel obrazu. */
    static final double PX = 0.02125f;
    /** Wymiary obrazów w pikselach. */
    static final int IMG_W = 296, IMG_H = 231,
            RANKING_H = 207;
    /**
     * Spód ekranu frontu 3,0 m nad podłogą; góra obu ekranów jest wyliczana
     * z tej wysokości i wysokości obrazu frontu.
     */
    static final double BOTTOM = 3.0;
    /**
     * Radius, in metres, of the circle around the block centre on which both screen centres sit.
     */
    static final double DIST = 9.86;
    /**
     * Yaw of each screen in degrees; the two screens sit mirrored on either side of the direction
     * at 0 degrees.
     */
    static final double RANKING_DEG = -34.0, FRONT_DEG = 34.0;
    /**
     * 20 ticks times 60 gives 1200 ticks, about one minute at the normal 20 ticks per second.
     */
    static final long REFRESH_TICKS = 20L * 60L;
    /** Odstęp między warstwami tekstu, by uniknąć z-fightingu. */
    static final double LAYER_GAP = 0.0015d;

    private final WdczPlugin plugin;
    private final FactionWindows windows;

    /**
     * Everything spawned for one host: both boards plus the refresh task, which remove cancels.
     */
    static final class Set {
        final TrainingMode.Instance inst;
        final Board ranking = new Board(true, RANKING_DEG);
        final Board front = new Board(false, FRONT_DEG);
        BukkitTask task;

        Set(TrainingMode.Instance inst) { this.inst = inst; }
    }

    /**
     * Jeden ekran: warstwy TextDisplay, głowy graczy rankingu i strefy kliknięć.
     */
    static final class Board {
        final boolean ranking;
        final double deg;
        /**
         * Image height in pixels: 207 for the ranking screen, 231 for the front screen.
         */
        final int h;
        /**
         * center is relative to the instance origin with y 0, right is the unit vector along the
         * image width, and facing is the screen normal; right·facing = -cos·sin + sin·cos = 0.
         */
        final Vector center, right, facing;
        final List<TextDisplay> layers = new ArrayList<>();
        final List<ItemDisplay> items = new ArrayList<>();
        final List<Interaction> hits = new ArrayList<>();

        Board(boolean ranking, double deg) {
            this.ranking = ranking;
            this.deg = deg;
            this.h = ranking ? RANKING_H : IMG_H;
            double r = Math.toRadians(deg);
            // Środek ekranu na okręgu o promieniu DIST wokół środka klocka.
            center = new Vector(0.5 + DIST * Math.sin(r), 0, 0.5 - DIST * Math.cos(r));
            // At 0 degrees, center is at z = 0.5 - 9.86, right is (1,0,0) and facing is (0,0,1),
            // pointing back toward the block centre.
            right = new Vector(Math.cos(r), 0, Math.sin(r));
            facing = new Vector(-Math.sin(r), 0, Math.cos(r));
        }

        /**
         * Shared by both boards: 3.0 + 231 × 0.02125 = 7.90875 m, so both screens have the same
         * top edge.
         */
        double top() { return BOTTOM + IMG_H * PX; }
        /**
         * The ranking screen ends at 7.90875 - 207 × 0.02125 = 3.51 m, and the front screen ends
         * at 3.0 m.
         */
        double bottom() { return top() - h * PX; }

        /**
         * Punkt świata dla piksela obrazu (x od lewej, y od góry).
         */
        Vector at(double ix, double iy) {
            // 148 to środek szerokości obrazu.
            Vector pos = center.clone().add(right.clone().multiply((ix - 148) * PX));
            // Image y grows downward, so each pixel row lowers the height by PX.
            pos.setY(top() - iy * PX);
            return pos;
        }

        /** Przecięcie promienia z płaszczyzną ekranu jako piksel obrazu albo null. */
        double[] pixel(Vector eye, Vector dir) {
            // Standard ray-plane test; eye and dir must be in the same instance-relative frame as
            // center.
            double denom = dir.dot(facing);
            // A ray nearly parallel to the screen never meets it.
            if (Math.abs(denom) < 1e-6) return null;
            double t = center.clone().subtract(eye).dot(facing) / denom;
            // A non-positive t means the plane lies behind the eye.
            if (t <= 0) return null;
            Vector hit = eye.clone().add(dir.clone().multiply(t));
            // Projects the hit point on right and converts metres to pixels, with 148 as the
            // horizontal middle.
            double ix = 148 + hit.clone().subtract(center).dot(right) / PX;
            double iy = (top() - hit.getY()) / PX;
            return ix < 0 || iy < 0 || ix >= IMG_W || iy >= h
                    ? null : new double[]{ix, iy};
        }
    }

    /**
     * Keyed by host UUID (inst.owner).
     */
    private final Map<UUID, Set> sets = new HashMap<>();
    /**
     * Keyed by Interaction entity UUID and filled only for click zones.
     */
    private final Map<UUID, Board> byHit = new HashMap<>();
    private final Map<UUID, Set> setByHit = new HashMap<>();

    StationBoards(WdczPlugin plugin, FactionWindows windows) {
        this.plugin = plugin; this.windows = windows;
        // Lets FactionWindows trigger a redraw from cached data whenever its data changes.
        windows.onChange = this::refresh;
    }

    void spawn(TrainingMode.Instance inst, Player host) {
        // Clears any earlier boards and task of the same host, so a respawn does not leave
        // duplicates.
        remove(inst.owner);
        // Bez skonfigurowanego klucza tablice nie powstają.
        if (plugin == null || !plugin.keyConfigured()) return;
        Set set = new Set(inst);
        sets.put(inst.owner, set);
        for (Board b : List.of(set.ranking, set.front)) build(set, b);
        // First run after one tick, then every REFRESH_TICKS; timer reloads bypass the cache.
        set.task = Bukkit.getScheduler().runTaskTimer(plugin,
                () -> reload(set, true), 1L, REFRESH_TICKS);
    }



    /**
     * Po załadowaniu paczki zasobów przez hosta odświeża jego tablice.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPack(PlayerResourcePackStatusEvent e) {
        // render draws nothing until the host has the pack, so this redraws as soon as it is
        // available.
        if (e.getStatus() != PlayerResourcePackStatusEvent.Status.SUCCESSFULLY_LOADED) return;
        Set set = sets.get(e.getPlayer().getUniqueId());
        if (set != null) reload(set, false);
    }

    private Location loc(TrainingMode.Instance i, Vector v, float yaw) {
        return i.at(v.getX(), v.getY(), v.getZ(), yaw);
    }

    private void build(Set set, Board b) {
        TrainingMode.Instance i = set.inst;
        // The display yaw matches the board angle, so FIXED-billboard text lies flat on the screen
        // plane.
        float yaw = (float) b.deg;
        // The text anchor sits 15 pixels below the top: 7.90875 - 0.31875 = 7.59 m.
        Vector base = b.center.clone(); base.setY(b.top() - 15 * PX);

        for (int n = 0; n < FactionText.LAYERS; n++) {
            // Layer n is pushed n × 1.5 mm along facing, so the layers stack in a fixed order.
            Vector pos = base.clone().add(b.facing.clone().multiply(n * LAYER_GAP));
            b.layers.add(i.world.spawn(loc(i, pos, yaw), TextDisplay.class, d -> {
                // Not saved with the world, so the displays exist only while this object tracks
                // them.
                d.setPersistent(false);
                d.setBillboard(Display.Billboard.FIXED);
                d.setShadowed(false);
                d.setDefaultBackground(false);
                d.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
                // A wide line width keeps long lines from wrapping.
                d.setLineWidth(4_000);
                // Full brightness keeps the screen readable regardless of world light.
                d.setBrightness(new Display.Brightness(15, 15));
                d.setTransformation(new Transformation(new Vector3f(),
                        new Quaternionf(), new Vector3f(SCALE),
                        new Quaternionf()));
            }));
        }
        // Głowy graczy przy wierszach rankingu.
        int slots = b.ranking ? FactionDraw.ROWS.length : 0;
        for (int k = 0; k < slots; k++) {
            // Centre of a 16-pixel head cell, pushed 0.03 m along facing so it sits in front of
            // the text layers.
            Vector p = b.at(FactionDraw.sx(0) + 8, FactionDraw.ROWS[k] + 8)
                    .add(b.facing.clone().multiply(0.03));
            b.items.add(i.world.spawn(loc(i, p, yaw), ItemDisplay.class, d -> {
                d.setPersistent(false);
                d.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.GUI);
                d.setBrightness(new Display.Brightness(15, 15));
                d.setTransformation(new Transformation(new Vector3f(),
                        new Quaternionf(), new Vector3f(0.34f), new Quaternionf()));
            }));
        }
        // Pięć stref kliknięć na całą szerokość ekranu.
        double width = IMG_W * PX;
        // The width is 296 × 0.02125 ≈ 6.29 m, so each of the five zones is ≈ 1.258 m wide, with
        // centres at -2.516, -1.258, 0, 1.258 and 2.516 m, covering the full width.
        for (int k = -2; k <= 2; k++) {
            Vector p = b.center.clone().add(b.right.clone()
                    .multiply(k * width / 5)).setY(b.bottom());
            // Yaw 0, because Interaction boxes are axis-aligned and do not rotate.
            Interaction hit = i.world.spawn(loc(i, p, 0f), Interaction.class, d -> {
                d.setPersistent(false);
                d.setInteractionWidth((float) (width / 5));
                d.setInteractionHeight((float) (b.h * PX));
                d.setResponsive(true);
            });
            b.hits.add(hit);
            byHit.put(hit.getUniqueId(), b);
            // Both maps must be filled for click to act, and remove clears both.
            setByHit.put(hit.getUniqueId(), set);
        }
    }

    private void reload(Set set, boolean bypassCache) {
        Player h = Bukkit.getPlayer(set.inst.owner);
        // Without an online host, nothing is loaded and the boards keep their last content.
        if (h == null || !h.isOnline()) return;
        windows.load(h, true, bypassCache, () -> render(set));
    }

    /**
     * Redraws from already loaded data without starting a new load.
     */
    void refresh(UUID host) {
        Set set = sets.get(host);
        if (set != null) render(set);
    }

    void render(Set set) {
        Player h = Bukkit.getPlayer(set.inst.owner);
        // Drawing requires the host to be found and to have the resource pack loaded.
        if (h == null || plugin.resourcePacks() == null
                || !plugin.resourcePacks().hasPack(h.getUniqueId())) return;
        ApiClient.FactionView v = windows.view(h.getUniqueId());
        if (v == null) return;
        GameMessages m = GameMessages.of(h);
        boolean polish = Messages.polish(h.locale());
        ApiClient.Ranking r = windows.ranking(h.getUniqueId());
        String season = v.season() == null ? null : v.season().name();
        // A board is drawn only while all its layers still exist, so removed or unloaded entities
        // are skipped.
        if (valid(set.ranking)) {
        FactionText t = FactionText.board();
        FactionDraw.ranking(t, r, v.faction(), season, m, polish, true);
        t.end();
        show(set.ranking, t);
        // With no ranking data, the rows list is empty and every head slot is cleared.
        List<ApiClient.RankingRow> rows = r == null ? List.of() : FactionDraw.rows(r);
        // Slot n shows the head for row n, or AIR when there are fewer rows than slots.
        for (int n = 0; n < set.ranking.items.size(); n++)
            set.ranking.items.get(n).setItemStack(n < rows.size() ? head(rows.get(n))
                    : new ItemStack(Material.AIR));
        }
        if (valid(set.front)) {
            FactionText t = FactionText.board();
            FactionDraw.wallFront(t, v, m, polish);
            t.end();
            show(set.front, t);
        }
    }

    /**
     * An empty layer list counts as invalid.
     */
    private static boolean valid(Board b) {
        // Tablica jest ważna, gdy istnieją wszystkie jej warstwy.
        return !b.layers.isEmpty()
                && b.layers.stream().allMatch(Entity::isValid);
    }

    private static void show(Board b, FactionText t) {
        List<Component> layers = t.layers();
        // Bounded by both sizes, so extra layers or extra components are ignored.
        for (int n = 0; n < b.layers.size() && n < layers.size(); n++) {
            TextDisplay d = b.layers.get(n);
            // Text is set only when it differs, so identical content is not resent each refresh.
            if (!layers.get(n).equals(d.text())) d.text(layers.get(n));
        }
    }

    static ItemStack head(ApiClient.RankingRow row) {
        return FactionWindows.rankingHead(row);
    }

    void remove(UUID host) {
        Set set = sets.remove(host);
        // Calling remove for an unknown host does nothing.
        if (set == null) return;
        if (set.task != null) set.task.cancel();
        for (Board b : List.of(set.ranking, set.front)) {
            b.layers.forEach(Entity::remove);
            b.items.forEach(Entity::remove);
            for (Interaction h : b.hits) {
                byHit.remove(h.getUniqueId()); setByHit.remove(h.getUniqueId());
                h.remove();
            }
        }
    }

    /**
     * Iterates over a copy, because remove changes sets during the loop.
     */
    public void removeAll() { for (UUID id : new ArrayList<>(sets.keySet())) remove(id); }

    @EventHandler public void onInteract(PlayerInteractEntityEvent e) {
        // Only main-hand events pass, so one right click opens the window once; other entities are
        // left untouched.
        if (e.getHand() != EquipmentSlot.HAND || !byHit.containsKey(e.getRightClicked().getUniqueId()))
            return;
        // Cancelling stops the normal interaction with the click zone.
        e.setCancelled(true); click(e.getPlayer(), e.getRightClicked().getUniqueId());
    }

    @EventHandler(ignoreCancelled = true) public void onHit(EntityDamageByEntityEvent e) {
        // A left click on an Interaction arrives as damage; only player damagers count.
        if (!byHit.containsKey(e.getEntity().getUniqueId()) || !(e.getDamager() instanceof Player p)) return;
        e.setCancelled(true); click(p, e.getEntity().getUniqueId());
    }

    private void click(Player p, UUID hit) {
        Board b = byHit.get(hit);
        // A zone must be present in both maps to open a tab.
        if (b == null || !setByHit.containsKey(hit)) return;
        windows.open(p, b.ranking ? FactionWindows.Tab.RANKING
                : FactionWindows.Tab.FRONT);
    }
}
