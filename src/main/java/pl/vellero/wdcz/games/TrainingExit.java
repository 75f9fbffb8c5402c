package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import pl.vellero.wdcz.WdczPlugin;

/** A finished training round's players leaving the training ring, spread over several calls so the
 *  work isn't done in a single tick. Players whose host is in the same round go first. */
final class TrainingExit {

    private final List<UUID> queue;
    private final Consumer<Player> leave;
    private int next;

    TrainingExit(List<UUID> queue, Consumer<Player> leave) {
        this.queue = queue;
        this.leave = leave;
    }

    /** Set up the staged exit for a training round (null when training is off). */
    static TrainingExit of(WdczPlugin plugin, GameManager manager, List<List<Player>> sides) {
        TrainingMode training = plugin.training();
        if (training == null) return null;
        List<UUID> all = new ArrayList<>();
        for (List<Player> team : sides) for (Player p : team) all.add(p.getUniqueId());
        return new TrainingExit(order(all, training.crew()), p -> {
            plugin.leaveTraining(p);
            manager.separate(p);
        });
    }

    /** Guests whose host plays in the same round first, then everyone else, each group in input order. */
    static List<UUID> order(List<UUID> players, StationCrew crew) {
        // Set for constant-time host lookup. A host outside this round puts the guest in the rest
        // group.
        Set<UUID> match = new HashSet<>(players);
        List<UUID> guests = new ArrayList<>();
        List<UUID> rest = new ArrayList<>();
        for (UUID id : players) {
            UUID host = crew.hostOf(id);
            (host != null && match.contains(host) ? guests : rest).add(id);
        }
        // Guests first, then rest, each keeping the input order.
        guests.addAll(rest);
        return guests;
    }

    /** Leave players until the nanoTime deadline, checked after each one, so a call always handles at
     *  least one online player if any is left. Returns whether everyone has been dealt with. */
    boolean step(long deadline) {
        while (next < queue.size()) {
            // The index advances before the online check, so skipped players are never retried.
            Player p = Bukkit.getPlayer(queue.get(next++));
            if (p == null || !p.isOnline()) continue;   // offline players are skipped
            leave.accept(p);
            // Checked only after a player has left, so each call moves at least one online player
            // if any remain.
            if (System.nanoTime() >= deadline) break;
        }
        return done();
    }

    boolean done() {
        return next >= queue.size();
    }
}
