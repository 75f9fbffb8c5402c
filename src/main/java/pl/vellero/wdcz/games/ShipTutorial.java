package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * The shipyard tutorial: a short course of steps the player completes by
 * doing them, with action-bar hints for the next step while they build.
 */
final class ShipTutorial {

    /** Step order. Lowercase so they double as message-key fragments. */
    static final java.util.List<String> STEPS = java.util.List.of(
            "place", "break", "undo", "select", "tools", "console");

    /** Delay and period of the hint timer, in ticks. */
    static final long HINT_TICKS = 60L;
    /** No hint while the action bar showed something within this many ms. */
    static final long QUIET_MS = 2_500L;

    private final ShipYard yard;
    /** Steps finished in the current run. */
    private final Map<UUID, java.util.Set<String>> done = new HashMap<>();
    private final Set<UUID> active = new HashSet<>();
    private final Set<UUID> finished = new HashSet<>();

    private BukkitTask task;

    ShipTutorial(ShipYard yard) {
        this.yard = yard;
    }

    boolean active(UUID id) {
        return active.contains(id);
    }

    /** The next step to try, or {@code null} when the course is finished. */
    String current(UUID id) {
        if (!active.contains(id)) return null;
        var d = done.getOrDefault(id, Set.of());
        for (String s : STEPS) if (!d.contains(s)) return s;
        return null;
    }

    void start(Player p) {
        UUID id = p.getUniqueId();
        var info = yard.info(id);
        // Finished players never restart here. A player who is not yet active starts only with
        // yard info whose tour flag is false.
        if (finished.contains(id) || !active.contains(id)
                && (info == null || info.tour)) return;
        // This is true only when the id was newly added, so the intro title shows once per run.
        boolean first = active.add(id);
        var d = done.computeIfAbsent(id, k -> new java.util.LinkedHashSet<>());
        // Without ownership of the build there is no console step to do.
        if (!yard.ownsBuild(p)) d.add("console");
        if (first) {
            var m = GameMessages.of(p);
            p.showTitle(net.kyori.adventure.title.Title.title(
                    Component.text(m.get("st_tut_title"), NamedTextColor.AQUA),
                    Component.text(m.get("st_tut_sub", STEPS.size()), NamedTextColor.GRAY),
                    net.kyori.adventure.title.Title.Times.times(
                            java.time.Duration.ofMillis(250), java.time.Duration.ofMillis(2_500),
                            java.time.Duration.ofMillis(500))));
        }
        org.bukkit.Bukkit.getScheduler().runTaskLater(yard.plugin(), () -> {
            if (p.isOnline() && yard.building(p)) hint(p);
        }, HINT_TICKS);
        // One timer serves every player. tick() cancels it when nobody is active, and the next
        // start creates it again.
        if (task == null)
            task = org.bukkit.Bukkit.getScheduler().runTaskTimer(yard.plugin(), this::tick, HINT_TICKS, HINT_TICKS);
    }

    /** Record one finished step: a chime if more remain, the finish if not. */
    void done(Player p, String step) {
        UUID id = p.getUniqueId();
        if (!active.contains(id)) return;
        var d = done.computeIfAbsent(id, k -> new java.util.LinkedHashSet<>());
        // A step already done is ignored, so repeating an action gives no second chime.
        if (!d.add(step)) return;
        // Steps may be done in any order, and the course ends only when none of STEPS is left.
        if (current(id) == null) {
            finish(p, false);
            return;
        }
        try {
            p.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.5f, 1.6f);
        } catch (RuntimeException ignored) {}
        // Let the confirmation read before the next instruction arrives.
        org.bukkit.Bukkit.getScheduler().runTaskLater(yard.plugin(), () -> {
            if (p.isOnline() && yard.building(p)) hint(p);
        }, 30L);
    }

    void skip(Player p) {
        if (!active.contains(p.getUniqueId())) { yard.tell(p, "st_tut_none"); return; }
        finish(p, true);
    }

    void replay(Player p) {
        UUID id = p.getUniqueId();
        finished.remove(id);
        done.remove(id);
        active.remove(id);
        // The id is active before start() runs, so the tour check is passed but start() treats
        // this as not the first run and shows no intro title.
        active.add(id);
        if (yard.building(p)) start(p);
        else yard.tellInfo(p, "st_tut_replay");
    }

    private void finish(Player p, boolean skipped) {
        UUID id = p.getUniqueId();
        active.remove(id);
        done.remove(id);
        // This blocks start() until replay() or forget() clears it.
        finished.add(id);
        var m = GameMessages.of(p);
        if (skipped) {
            yard.tellInfo(p, "st_tut_skipped");
        } else {
            p.showTitle(net.kyori.adventure.title.Title.title(
                    Component.text(m.get("st_tut_done"), NamedTextColor.AQUA),
                    Component.text(m.get("st_tut_done_sub"), NamedTextColor.GRAY),
                    net.kyori.adventure.title.Title.Times.times(
                            java.time.Duration.ofMillis(250), java.time.Duration.ofMillis(2_500),
                            java.time.Duration.ofMillis(500))));
            try {
                p.playSound(p.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.6f, 1.2f);
            } catch (RuntimeException ignored) {}
        }
        yard.markTour(p);
    }

    /** Drops all tutorial state for a player. */
    void forget(UUID id) {
        active.remove(id);
        done.remove(id);
        finished.remove(id);
    }

    // ---- nudges ------------------------------------------------------------

    /** Shows the current step in the action bar. */
    private void hint(Player p) {
        String step = current(p.getUniqueId());
        if (step == null) return;
        var m = GameMessages.of(p);
        // For example, step "undo" is index 2, so it shows as 3 of 6 with the text from key
        // "st_tut_undo".
        p.sendActionBar(Component.text(m.get("st_tut_step", STEPS.indexOf(step) + 1,
                        STEPS.size(), m.get("st_tut_" + step)),
                NamedTextColor.AQUA));
    }

    private void tick() {
        long now = System.currentTimeMillis();
        for (UUID id : new ArrayList<>(active)) {
            Player p = org.bukkit.Bukkit.getPlayer(id);
            // Offline or non-building players stay active and are only skipped, so they keep the
            // timer running.
            if (p == null || !yard.building(p)) continue;
            // This avoids overwriting another action-bar message shown within the last QUIET_MS.
            if (now - ShipYard.lastBar(id) < QUIET_MS) continue;
            hint(p);
        }
        if (active.isEmpty() && task != null) {
            task.cancel();
            task = null;
        }
    }
}
