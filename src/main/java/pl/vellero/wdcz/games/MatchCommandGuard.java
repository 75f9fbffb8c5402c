package pl.vellero.wdcz.games;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

import pl.vellero.wdcz.WdczPlugin;

/**
 * Blocks a configurable list of commands while matches are running, following the rules
 * sent by the panel.
 */
public final class MatchCommandGuard implements Listener {

    private final WdczPlugin plugin;
    /** Set from the panel's rules; off and empty until then. */
    private volatile boolean block;
    /**
     * Replaced whole by update(), never changed in place.
     */
    private volatile Set<String> commands = Set.of();

    public MatchCommandGuard(WdczPlugin plugin) {
        this.plugin = plugin;
    }

    /** @param rules object with a {@code commands} array and a {@code block} flag */
    public void update(JsonObject rules) {
        var list = new HashSet<String>();
        if (rules.has("commands") && rules.get("commands").isJsonArray())
            for (JsonElement e : rules.getAsJsonArray("commands"))
                if (e.isJsonPrimitive()) list.add(e.getAsString().toLowerCase(Locale.ROOT));
        // Immutable copy swapped in with one write, so a reader never sees a half-filled set.
        commands = Set.copyOf(list);
        // A missing or non-primitive flag counts as off.
        block = rules.has("block") && rules.get("block").isJsonPrimitive() && rules.get("block").getAsBoolean();
    }

    /**
     * The command label a typed line names: lowercased, leading slash gone, namespace prefix
     * gone.
     */
    static String label(String line) {
        // "/Minecraft:TP a b" gives "tp". Only the first word counts.
        String s = line.startsWith("/") ? line.substring(1) : line;
        int space = s.indexOf(' ');
        String first = (space < 0 ? s : s.substring(0, space)).toLowerCase(Locale.ROOT);
        // The last colon wins, so "a:b:tp" also gives "tp".
        int colon = first.lastIndexOf(':');
        return colon >= 0 ? first.substring(colon + 1) : first;
    }

    /** True when the line must be stopped: blocking is on, the player is not an owner, and at
     *  least one match is running. */
    boolean blocked(Player p, String line) {
        // The cheapest checks run first, before looking up rights or games.
        if (!block || commands.isEmpty()) return false;
        // Owners are never blocked.
        if (plugin.staffRights() != null && plugin.staffRights().isOwner(p.getUniqueId())) return false;
        // Nothing to guard while no match is running.
        var games = plugin.games();
        if (games == null || games.games().isEmpty()) return false;
        return commands.contains(label(line));
    }

    /**
     * LOWEST runs before other listeners, so a blocked command is cancelled before they see it.
     * Lines already cancelled are skipped.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent e) {
        Player p = e.getPlayer();
        if (!blocked(p, e.getMessage())) return;
        e.setCancelled(true);
        // The refusal goes to the action bar.
        p.sendActionBar(Component.text(GameMessages.of(p).get("guard_blocked", "/" + label(e.getMessage())),
            NamedTextColor.RED));
    }
}
