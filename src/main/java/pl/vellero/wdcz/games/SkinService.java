package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.EquippableComponent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import pl.vellero.wdcz.Models;
import pl.vellero.wdcz.WdczPlugin;

/**
 * Applies players' equipped skins as item models on their gear, and shows arrow trails and victory banners.
 */
public final class SkinService implements Listener {

    private static final String NS = "wdcz";
    private static final String PREFIX = "skin_";
    /**
     * 20 ticks × 60 = 1200 ticks, one minute at the normal 20 ticks per second.
     */
    private static final long REFRESH_TICKS = 20L * 60;

    /** Key prefix of test designs, which are shown only on a training station. */
    static final String TEST_PREFIX = "wsd";

    /** Marks an item that keeps its skin model regardless of the holder's own skins. */
    static final NamespacedKey TROPHY = new NamespacedKey(NS, PREFIX + "trophy");

    private final WdczPlugin plugin;

    /** Equipped skins per player, keyed by category (sword/bow/…). */
    private final Map<UUID, Map<String, Models.SkinRef>> skins = new ConcurrentHashMap<>();
    /**
     * Players with a re-dress already scheduled for the next tick, so bursts of events schedule
     * only one run.
     */
    private final Set<UUID> pending = ConcurrentHashMap.newKeySet();
    private BukkitTask applier;
    private BukkitTask refresher;

    public SkinService(WdczPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // First run after 40 ticks, then every 20 ticks.
        this.applier = Bukkit.getScheduler().runTaskTimer(plugin, this::applyAll, 40L, 20L);
        // Reload everyone's skins once a minute to pick up changes.
        this.refresher = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (Player p : Bukkit.getOnlinePlayers()) load(p.getUniqueId());
        }, REFRESH_TICKS, REFRESH_TICKS);
    }

    public void stop() {
        if (applier != null) applier.cancel();
        if (refresher != null) refresher.cancel();
        skins.clear();
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        load(e.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        skins.remove(e.getPlayer().getUniqueId());
        pending.remove(e.getPlayer().getUniqueId());
    }

    /**
     * We don't apply here: the picked up item is not in the inventory yet. We only schedule a re-dress for the
     * next tick.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        if (categoryOf(e.getItem().getItemStack().getType()) == null) return;
        soon(p);
    }

    /**
     * Any click may move a skinnable item, so we deliberately do not check what was actually moved and just
     * schedule a re-dress.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onClick(InventoryClickEvent e) {
        if (e.getWhoClicked() instanceof Player p) soon(p);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDrag(InventoryDragEvent e) {
        if (e.getWhoClicked() instanceof Player p) soon(p);
    }

    /**
     * Dresses the player on the next tick, after the event has taken effect, instead of waiting up to a second
     * for the applier. At most one pending run per player.
     */
    private void soon(Player p) {
        UUID id = p.getUniqueId();
        // add returns false when a run is already queued for this player.
        if (!pending.add(id)) return;
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Cleared before dressing, so events fired from here on can queue a new run.
            pending.remove(id);
            // The player may have left between scheduling and this tick.
            if (p.isOnline()) dress(p);
        });
    }

    /**
     * Applies the skins right away, if the player has the resource pack.
     */
    public void dress(Player player) {
        if (plugin.resourcePacks() == null || !plugin.resourcePacks().hasPack(player.getUniqueId())) return;
        apply(player);
    }

    public void reload(UUID player) {
        load(player);
    }

    private void load(UUID player) {
        if (!plugin.isEnabled()) return;
        // Runs off the main thread. Any exception is swallowed and the previously cached skins
        // stay in place.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                Map<String, Models.SkinRef> byCat = new ConcurrentHashMap<>();
                // Team designs are requested only when the player has the team pack to show them with.
                boolean designs = plugin.resourcePacks() != null
                        && plugin.resourcePacks().hasTeamPack(player);
                for (Models.SkinRef s : plugin.service().equippedSkins(player.toString(), designs)) {
                    // If two skins share a category, the later one wins.
                    byCat.put(s.category(), s);
                }
                // Stored only if the player is still online, so a load that finishes after quit
                // does not put the player back in the cache.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (Bukkit.getPlayer(player) != null) skins.put(player, byCat);
                });
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * The player's equipped skins by category; an empty map when nothing is loaded.
     */
    public Map<String, Models.SkinRef> of(UUID player) {
        // Map.of() is immutable, so callers must not modify the result.
        return skins.getOrDefault(player, Map.of());
    }

    /**
     * Which skin category covers a given item type, or null if none does.
     */
    static String categoryOf(Material m) {
        String n = m.name();
        if (n.endsWith("_SWORD")) return "sword";
        if (m == Material.BOW || m == Material.CROSSBOW) return "bow";
        if (n.endsWith("_AXE")) return "axe";
        if (n.endsWith("_PICKAXE")) return "pick";
        if (n.endsWith("_HELMET")) return "helmet";
        if (n.endsWith("_CHESTPLATE")) return "chest";
        if (n.endsWith("_LEGGINGS")) return "legs";
        if (n.endsWith("_BOOTS")) return "boots";
        if (m == Material.SHIELD) return "shield";
        return null;
    }

    /**
     * Every non-armor category falls through to FEET. skinned calls this only for armor
     * categories.
     */
    static EquipmentSlot slotOf(String cat) {
        return switch (cat) {
            case "helmet" -> EquipmentSlot.HEAD;
            case "chest" -> EquipmentSlot.CHEST;
            case "legs" -> EquipmentSlot.LEGS;
            default -> EquipmentSlot.FEET;
        };
    }

    private static boolean armor(String cat) {
        return cat.equals("helmet") || cat.equals("chest") || cat.equals("legs") || cat.equals("boots");
    }

    private void applyAll() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!plugin.resourcePacks().hasPack(p.getUniqueId())) continue;
            apply(p);
        }
    }

    /**
     * Re-skins the player's inventory. Test designs are painted only while the player is on a training station.
     */
    void apply(Player player) {
        // Recomputed on every pass, because the player can step on or off a station between runs.
        Map<String, Models.SkinRef> mine = visible(of(player.getUniqueId()), onStation(player));

        // Always compare the WHOLE inventory with what the skins require, not just what an event touched:
        // only that way items that got there some other way catch up too.
        PlayerInventory inv = player.getInventory();
        ItemStack[] contents = inv.getContents();
        // Indexing by slot lets setItem write back to the same slot. A slot is written only when
        // skinned returns a replacement, so unchanged items are never reset.
        for (int slot = 0; slot < contents.length; slot++) {
            ItemStack item = contents[slot];
            if (item == null || item.getType().isAir()) continue;
            ItemStack fixed = skinned(item, mine);
            if (fixed != null) inv.setItem(slot, fixed);
        }
    }

    private boolean onStation(Player player) {
        return plugin.training() != null && plugin.training().here(player.getUniqueId());
    }

    /**
     * The map without test designs, unless the player is on a station.
     */
    static Map<String, Models.SkinRef> visible(Map<String, Models.SkinRef> mine, boolean station) {
        // Returns the same map when nothing needs removing. Otherwise it filters a copy, so the
        // cached map is never changed.
        if (station || mine.values().stream().noneMatch(SkinService::testDesign)) return mine;
        Map<String, Models.SkinRef> out = new HashMap<>(mine);
        out.values().removeIf(SkinService::testDesign);
        return out;
    }

    /** Whether the skin is a test design. */
    static boolean testDesign(Models.SkinRef s) {
        return s.key().toLowerCase(Locale.ROOT).startsWith(TEST_PREFIX);
    }

    /**
     * The item model for the player's skin in this category, or null if there is none.
     */
    static NamespacedKey modelFor(String category, Map<String, Models.SkinRef> mine) {
        Models.SkinRef skin = category == null ? null : mine.get(category);
        // E.g. key "Dragon" gives wdcz:skin_dragon.
        return skin == null ? null : new NamespacedKey(NS, PREFIX + skin.key().toLowerCase(Locale.ROOT));
    }

    /**
     * Did WE set this model on the item.
     */
    static boolean ours(NamespacedKey model) {
        return model != null && model.getNamespace().equals(NS) && model.getKey().startsWith(PREFIX);
    }

    /**
     * Returns a copy marked as a trophy if the item wears one of our models, otherwise the item itself.
     */
    public static ItemStack trophy(ItemStack item) {
        if (item == null) return null;
        ItemMeta meta = item.getItemMeta();
        // Without our model the original instance is returned, not a copy.
        if (meta == null || !ours(meta.hasItemModel() ? meta.getItemModel() : null)) return item;
        ItemStack copy = item.clone();
        ItemMeta m = copy.getItemMeta();
        m.getPersistentDataContainer().set(TROPHY, PersistentDataType.BYTE, (byte) 1);
        copy.setItemMeta(m);
        return copy;
    }

    /** Trophy only as long as it wears OUR model. */
    static boolean trophyKept(NamespacedKey have, boolean marked) {
        // The mark alone is not enough. Once the item wears a model that is not ours, it is
        // handled like any other item.
        return marked && ours(have);
    }

    /**
     * What this item should be now, or null if it doesn't require intervention.
     */
    static ItemStack skinned(ItemStack item, Map<String, Models.SkinRef> mine) {
        String cat = categoryOf(item.getType());
        if (cat == null) return null; // not our item
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;

        NamespacedKey want = modelFor(cat, mine);
        NamespacedKey have = meta.hasItemModel() ? meta.getItemModel() : null;
        boolean ours = ours(have);

        // A trophy keeps its model.
        if (trophyKept(have, meta.getPersistentDataContainer().has(TROPHY, PersistentDataType.BYTE))) return null;

        // Models from other namespaces are left alone when the player has no skin for this
        // category.
        if (want == null && !ours) return null; // untouched
        if (want != null && want.equals(have)) return null; // already wears the wanted model

        ItemStack copy = item.clone();
        ItemMeta m = copy.getItemMeta();
        // want==null means "take our skin off".
        m.setItemModel(want);
        // Armor is worn as equipment, and the equipment has its own model — so the item model alone only
        // changes the item in hand.
        if (armor(cat)) {
            // Taking a skin off armor drops the whole equippable component, not just its model.
            if (want == null) m.setEquippable(null);
            else {
                EquippableComponent eq = m.getEquippable();
                // The slot comes from the category, so the equipment model applies to the matching
                // armor slot.
                eq.setSlot(slotOf(cat));
                eq.setModel(want);
                m.setEquippable(eq);
            }
        }
        copy.setItemMeta(m);
        return copy;
    }

    /**
     * The trail as dust particles following the arrow after each shot, for up to 60 ticks.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onShoot(EntityShootBowEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        if (!(e.getProjectile() instanceof AbstractArrow arrow)) return;

        Models.SkinRef trail = of(p.getUniqueId()).get("trail");
        if (trail == null || trail.colors().isEmpty()) return;

        List<Particle.DustOptions> dust = new ArrayList<>();
        for (String c : trail.colors()) {
            int rgb;
            try {
                // E.g. "#FF8800" becomes 0xFF8800.
                rgb = Integer.parseInt(c.replace("#", ""), 16);
            } catch (NumberFormatException ex) {
                continue; // malformed colors are skipped
            }
            dust.add(new Particle.DustOptions(Color.fromRGB(rgb), 1.1f));
        }
        if (dust.isEmpty()) return;

        // Cycle through the colors while the arrow flies.
        int[] ticks = {0};
        Bukkit.getScheduler().runTaskTimer(plugin, task -> {
            // Post-increment: spawns while the counter is 0..60, i.e. up to 61 times. Color
            // picking starts at index 1, so with three colors the first puff uses the second one.
            if (!arrow.isValid() || arrow.isInBlock() || ticks[0]++ > 60) {
                task.cancel();
                return;
            }
            Location at = arrow.getLocation();
            // Two particles per tick with a 0.05 spread and zero speed, so they hang where the
            // arrow was.
            at.getWorld().spawnParticle(Particle.DUST, at, 2, 0.05, 0.05, 0.05, 0.0,
                    dust.get(ticks[0] % dust.size()));
        }, 1L, 1L);
    }

    /**
     * Shows each winner's banner skin above their head as an ItemDisplay, for at least 60 ticks.
     */
    public void celebrate(List<Player> winners, long ticks) {
        for (Player p : winners) {
            Models.SkinRef banner = of(p.getUniqueId()).get("banner");
            // Test designs are not shown.
            if (banner == null || testDesign(banner)) continue;
            // Players without the pack get no banner.
            if (!plugin.resourcePacks().hasPack(p.getUniqueId())) continue;

            ItemStack item = new ItemStack(Material.PAPER);
            ItemMeta meta = item.getItemMeta();
            meta.setItemModel(new NamespacedKey(NS, PREFIX + banner.key().toLowerCase(Locale.ROOT)));
            item.setItemMeta(meta);

            // Spawned 2.3 blocks above the feet, with a further 0.9 translation and 0.9 scale from
            // the transformation.
            ItemDisplay display = p.getWorld().spawn(p.getLocation().add(0, 2.3, 0), ItemDisplay.class, d -> {
                d.setItemStack(item);
                d.setBillboard(Display.Billboard.VERTICAL); // stays upright
                // Not persistent, so it is not saved with the chunk if it outlives the task.
                d.setPersistent(false);
                d.setTransformation(new Transformation(
                        new Vector3f(0, 0.9f, 0),
                        new Quaternionf(),
                        new Vector3f(0.9f, 0.9f, 0.9f),
                        new Quaternionf()));
            });

            // At least 60 ticks: ticks 40 gives 60, ticks 100 gives 100.
            long until = Math.max(20L * 3, ticks);
            long[] age = {0};
            // Each tick the banner follows the player.
            Bukkit.getScheduler().runTaskTimer(plugin, task -> {
                // Also ends when the display was removed elsewhere or the player went offline.
                if (!p.isOnline() || !display.isValid() || age[0]++ > until || p.getWorld() != display.getWorld()) {
                    // Also removed when the player changed the world.
                    display.remove();
                    task.cancel();
                    return;
                }
                // Uses the same 2.3 offset as the spawn, so the banner does not jump on the first
                // tick.
                display.teleport(p.getLocation().add(0, 2.3, 0));
            }, 1L, 1L);
        }
    }
}
