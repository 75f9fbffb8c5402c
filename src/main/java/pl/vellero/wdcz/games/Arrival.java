package pl.vellero.wdcz.games;

import io.papermc.paper.event.player.AsyncPlayerSpawnLocationEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Chunk;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.potion.PotionEffectType;

import pl.vellero.wdcz.WdczPlugin;

/**
 * Holds players who are not in a game in a small waiting cell in the arenas
 * world. The cell is built on start; joining and respawning players are put
 * into it until {@link GameManager} seats them.
 */
public final class Arrival implements Listener {
    /** Cell center. */
    static final int X = 89700;
    static final int Y = 180;
    static final int Z = 0;
    /** Cell half-width; the inside spans (2*CELL_HALF+1)² by CELL_HEIGHT. */
    static final int CELL_HALF = 3;
    static final int CELL_HEIGHT = 5;

    private final WdczPlugin plugin;
    private final GameManager games;
    private volatile Location cell;

    public Arrival(WdczPlugin plugin, GameManager games) {
        this.plugin = plugin;
        this.games = games;
    }

    public void start() {
        if (!games.enabled()) return;
        World w = GamesWorld.arenas(plugin);
        // Keep the chunk holding the cell loaded.
        Chunk c = w.getChunkAt(X >> 4, Z >> 4);
        c.addPluginChunkTicket(plugin);
        // The cell is built before the field is set, so spawn and respawn only target it once it
        // exists.
        buildCell(w, X, Y, Z);
        cell = new Location(w, X + 0.5, Y, Z + 0.5, 0f, 0f);
    }

    /**
     * Builds the cell around {@code (x, y, z)}: floor at {@code y - 1}, ceiling
     * at {@code y + CELL_HEIGHT}, walls one block outside the inside area, and
     * the ring beyond the walls cleared apart from the lights behind them.
     */
    static void buildCell(World w, int x, int y, int z) {
        // wall = 4, so the loops cover dx and dz from -5 to 5 and dy from -1 to 5. That is an
        // 11×11×7 box, or 847 blocks, including the cleared ring.
        int wall = CELL_HALF + 1;
        for (int dx = -wall - 1; dx <= wall + 1; dx++) {
            for (int dz = -wall - 1; dz <= wall + 1; dz++) {
                for (int dy = -1; dy <= CELL_HEIGHT; dy++) {
                    int ax = Math.abs(dx), az = Math.abs(dz), ring = Math.max(ax, az);
                    Material m;
                    if (ring > wall) m = behind(dx, dy, dz, wall);
                    else if (dy == -1) m = ring == 0 ? Material.SEA_LANTERN
                            : ring == 2 ? Material.CYAN_CONCRETE
                            : ring == wall ? Material.POLISHED_DEEPSLATE
                            : ((dx + dz) % 2 == 0 ? Material.DEEPSLATE_TILES : Material.DEEPSLATE_BRICKS);
                    else if (dy == CELL_HEIGHT) m = ax == CELL_HALF - 1 && az == CELL_HALF - 1
                            ? Material.SEA_LANTERN
                            : ring == wall ? Material.POLISHED_DEEPSLATE : Material.DEEPSLATE_TILES;
                    else if (ring < wall) m = Material.AIR;
                    else m = wallBlock(dx, dy, dz, wall);
                    // Placed without physics, so neighbouring blocks are not updated while the
                    // cell is half built.
                    w.getBlockAt(x + dx, y + dy, z + dz).setType(m, false);
                }
            }
        }
    }

    /**
     * One wall block of the cell. The {@code dz == wall} side has a round
     * tinted-glass window ringed with oxidized copper and flanked by froglights;
     * the other sides have stained-glass strips and a cyan band.
     */
    private static Material wallBlock(int dx, int dy, int dz, int wall) {
        int ax = Math.abs(dx), az = Math.abs(dz);
        // The four wall corners are solid, and that wins over the window and strips.
        if (ax == wall && az == wall) return Material.POLISHED_DEEPSLATE;
        if (dz == wall) {                       // the round window
            // The window centers at dx = 0, dy = 2. For example, (1, 3) has r ≈ 1.41 and is glass,
            // while (2, 2) has r = 2 and is copper.
            double r = Math.hypot(dx, dy - 2);
            if (r <= 1.5) return Material.TINTED_GLASS;
            if (r <= 2.5) return Material.WAXED_OXIDIZED_CUT_COPPER;
            // Froglights sit at |dx| = 3 on rows 1 and 3. These are outside the copper ring,
            // because r ≥ 3.16 there.
            if (ax == wall - 1) return dy == 1 || dy == 3
                    ? Material.OCHRE_FROGLIGHT : Material.DEEPSLATE_TILES;
        }
        if (dy == 0 || dy == CELL_HEIGHT - 1) return Material.DEEPSLATE_TILES;
        // On an x-facing wall (|dx| = wall) the position along the face is |dz|, and otherwise it
        // is |dx|.
        int along = ax == wall ? az : ax;       // distance along the wall face
        // Only the dz = +wall side has the window; the dz = -wall side gets strips like the x
        // sides.
        if (dz != wall && along == CELL_HALF - 1) return Material.LIGHT_BLUE_STAINED_GLASS;
        return dy == 2 && dz != wall ? Material.CYAN_CONCRETE : Material.POLISHED_DEEPSLATE;
    }

    /** The ring just outside the walls: a backing behind the window and lanterns behind the glass strips. */
    private static Material behind(int dx, int dy, int dz, int wall) {
        int ax = Math.abs(dx), az = Math.abs(dz);
        // Only rows 1..3 outside a wall face get anything; the rest is cleared.
        if (dy < 1 || dy > CELL_HALF || (ax > wall && az > wall)) return Material.AIR;
        // The backing uses the glass radius of 1.5, so only the tinted-glass part is backed.
        if (dz == wall + 1) return Math.hypot(dx, dy - 2) <= 1.5 ? Material.BLACK_CONCRETE : Material.AIR;
        int along = ax > wall ? az : ax;
        // Lanterns line up with the glass strips at along = CELL_HALF - 1.
        return along == CELL_HALF - 1 ? Material.SEA_LANTERN : Material.AIR;
    }

    /**
     * Puts the player into the cell if they are not already near it, and
     * resets game mode, inventory, food and health.
     */
    public void hold(Player p) {
        // Requires start to have run, because the cell is used without a null check. 25.0 is 5
        // blocks squared, so a player within 5 blocks is not teleported.
        if (!p.getWorld().equals(cell.getWorld()) || p.getLocation().distanceSquared(cell) > 25.0) {
            p.teleport(cell);
        }
        p.setGameMode(GameMode.ADVENTURE);
        p.getInventory().clear();
        p.setFoodLevel(20);
        p.setSaturation(20f);
        AttributeInstance max = p.getAttribute(Attribute.MAX_HEALTH);
        // Falls back to 20 when the player has no max-health attribute.
        p.setHealth(max == null ? 20.0 : max.getValue());
        darkness(plugin, p);
    }

    /** Clears any blindness from the waiting player. */
    public static void darkness(WdczPlugin plugin, Player p) {
        lift(p);
    }

    /** Removes the blindness effect. */
    static void lift(Player p) {
        p.removePotionEffect(PotionEffectType.BLINDNESS);
    }

    /** The cell location, or null before {@link #start}. */
    public Location cell() {
        return cell;
    }

    /** Every login spawns inside the cell once it exists. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onSpawnLocation(AsyncPlayerSpawnLocationEvent e) {
        // The volatile field is read once, because this event can fire off the main thread and
        // start may set the cell concurrently.
        Location at = cell;
        if (at != null) e.setSpawnLocation(at);
    }

    /**
     * Loads the player's layout and crowd settings, then holds a player who is
     * not in a game in the cell, unless they are an observer or staff watcher.
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // The layout and crowd settings load before the early returns, so every joining player
        // gets them, including those in a game, observers and watchers.
        games.loadLayout(p.getUniqueId());
        CrowdCommand.load(games.plugin(), p);
        if (cell == null || games.inGame(p.getUniqueId())) return;
        if (plugin.observers() != null && plugin.observers().is(p.getUniqueId())) return;
        if (plugin.staffWatch() != null && plugin.staffWatch().is(p.getUniqueId())) return;
        hold(p);
        // With a training hall hosted, no waiting title is shown.
        if (plugin.training() != null) {
            // The autopilot is nudged on both paths once a player has been held.
            if (plugin.autoPilot() != null) plugin.autoPilot().nudge();
            return;
        }
        GameMessages m = GameMessages.of(p);
        p.showTitle(Title.title(
                Component.text(m.get("mg_waiting_title")),
                Component.text(m.get("mg_waiting_sub"))));
        if (plugin.autoPilot() != null) plugin.autoPilot().nudge();
    }

    /** A player not in a game respawns in the cell, unless a training hall is hosted. */
    @EventHandler
    public void onRespawn(PlayerRespawnEvent e) {
        if (cell == null || games.inGame(e.getPlayer().getUniqueId())) return;
        // With a training hall hosted, the respawn location is left as it is.
        if (plugin.service().hostsTraining()) return;
        e.setRespawnLocation(cell);
    }
}
