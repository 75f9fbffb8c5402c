/*
 * Holds back notices for players who are busy, either focused in training mode or inside a game,
 * and counts them per Kind. show answers whether the caller may display a notice now and queues it
 * otherwise. A repeating timer starts on the first queued notice and runs tick every CHECK_TICKS.
 * tick flushes each player who is free again as one action-bar summary with a bell, drops players
 * who went offline, and cancels itself once nothing is pending.
 */
package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

import pl.vellero.wdcz.WdczPlugin;

public final class QuietNotices {

    /**
     * Interval between checks in server ticks, which is 2 seconds at the nominal 20 ticks per
     * second.
     */
    static final long CHECK_TICKS = 40L;

    private final WdczPlugin plugin;

    private final TrainingMode training;

    public enum Kind {
        FRIEND("qn_friend"),
        STATION("qn_station"),
        MESSAGE("qn_message");

        final String key;

        Kind(String key) { this.key = key; }
    }

    /**
     * Per-player count of held notices by kind; an entry is removed when flushed or when the
     * player is found offline.
     */
    private final Map<UUID, EnumMap<Kind, Integer>> pending = new HashMap<>();

    /**
     * The running check timer, or null when none is scheduled; show and tick keep it non-null only
     * while there is pending work.
     */
    private BukkitTask task;

    public QuietNotices(WdczPlugin plugin, TrainingMode training) {
        this.plugin = plugin;
        this.training = training;
    }

    public boolean busy(Player p) {
        UUID id = p.getUniqueId();
        return (training != null && training.focused(id))
                || (plugin.games() != null && plugin.games().gameOf(id) != null);
    }

    /**
     * Returns true when the caller should show the notice itself. Otherwise it adds one to the
     * count for that kind, makes sure the timer runs, and returns false.
     */
    public boolean show(Player p, Kind kind) {
        if (!busy(p)) return true;
        pending.computeIfAbsent(p.getUniqueId(), k -> new EnumMap<>(Kind.class))
                .merge(kind, 1, Integer::sum);
        if (task == null) {
            task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, CHECK_TICKS, CHECK_TICKS);
        }
        return false;
    }

    /**
     * Returns a fresh empty map for unknown players without storing it.
     */
    Map<Kind, Integer> pending(UUID id) {
        return pending.getOrDefault(id, new EnumMap<>(Kind.class));
    }

    void tick() {
        Iterator<Map.Entry<UUID, EnumMap<Kind, Integer>>> it = pending.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            Player p = Bukkit.getPlayer(entry.getKey());
            // Removal goes through the iterator because the map is changed while it is being
            // walked.
            if (p == null || !p.isOnline()) { it.remove(); continue; }
            if (busy(p)) continue;
            it.remove();
            p.sendActionBar(summary(GameMessages.of(p), entry.getValue()));
            p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BELL, 0.4f, 1.2f);
        }
        if (pending.isEmpty() && task != null) {
            task.cancel();
            task = null;
        }
    }

    /**
     * Parts follow Kind declaration order and skip missing or zero counts, so {MESSAGE=2,
     * FRIEND=1} renders the friend part before the message part, joined with a middle dot.
     */
    static Component summary(GameMessages m, Map<Kind, Integer> counts) {
        List<String> parts = new ArrayList<>();
        for (Kind k : Kind.values()) {
            Integer n = counts.get(k);
            if (n != null && n > 0) parts.add(m.get(k.key, n));
        }
        return Component.text(m.get("qn_head", String.join(" · ", parts)),
                NamedTextColor.AQUA);
    }
}
