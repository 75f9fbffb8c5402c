package pl.vellero.wdcz.games;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Sprzątanie encji rozłożone na kolejne ticki.
 *
 * Encje trafiają do wspólnej kolejki, a zegar planisty zdejmuje je w budżetach
 * czasowych, w kolejności wstawienia.
 */
final class EntitySweep {

  /** Ile nanosekund jeden takt wolno poświęcić na zdejmowanie encji. */
  static final long BUDGET_NS = 2_000_000L;

  private EntitySweep() {}

  private static final ArrayDeque<Entity> QUEUE = new ArrayDeque<>();
  private static BukkitTask worker;
  /** Właściciel ostatniego zlecenia; jego logger dostaje podsumowanie. */
  private static Plugin owner;
  /** Ile encji i w ilu krokach schodzi z bieżącego zlecenia — do podsumowania. */
  private static int removed;
  private static int steps;
  private static long maxStepNs;

  /**
   * Przejmuje encje do kasowania w tle. Gdy pluginu brak albo jest wyłączony,
   * encje znikają od razu.
   */
  static void later(Plugin plugin, Collection<? extends Entity> entities) {
    // An empty collection neither starts the timer nor changes the owner.
    if (entities.isEmpty()) return;
    if (plugin == null || !plugin.isEnabled()) {
      // A disabled plugin cannot schedule tasks, so these entities are removed in the caller's
      // tick.
      for (Entity e : entities) e.remove();
      return;
    }
    QUEUE.addAll(entities);
    // The last caller becomes the owner, and its logger gets a summary that covers everything
    // queued since the timer started.
    owner = plugin;
    // Only one timer ever runs. Later calls just add to the shared queue.
    if (worker == null) {
      worker = Bukkit.getScheduler().runTaskTimer(plugin, EntitySweep::tick, 1L, 1L);
    }
  }

  private static void tick() {
    long t0 = System.nanoTime();
    // The budget is 2 ms per tick.
    boolean done = drain(t0 + BUDGET_NS);
    maxStepNs = Math.max(maxStepNs, System.nanoTime() - t0);
    steps++;
    // Counters keep growing across ticks until the queue is empty. Only then is a summary logged
    // and the state reset.
    if (!done) return;
    if (worker != null) worker.cancel();
    worker = null;
    Perf.SWEEP_STEP.add(maxStepNs);
    if (owner != null) {
      owner.getLogger().info(String.format(Locale.ROOT,
        "Sprzątanie po meczu: %d encji w %d krokach, najdłuższy %.1f ms",
        removed, steps, maxStepNs / 1_000_000.0));
    }
    steps = 0;
    removed = 0;
    maxStepNs = 0L;
  }

  /** Zdejmuje encje, dopóki kolejka nie opustoszeje albo nie minie termin. */
  static boolean drain(long deadline) {
    while (!QUEUE.isEmpty()) {
      // The deadline is checked after each removal, so every call removes at least one entity even
      // if the budget is already spent. Entities that are already invalid still count as removed.
      Entity e = QUEUE.poll();
      if (e.isValid()) e.remove();
      removed++;
      if (System.nanoTime() >= deadline) break;
    }
    return QUEUE.isEmpty();
  }

  /** Domyka to, co jeszcze czeka, i zeruje stan. */
  static void flush() {
    // With Long.MAX_VALUE the deadline is never reached, so the whole queue is emptied now. No
    // summary is logged and nothing goes to Perf.
    drain(Long.MAX_VALUE);
    if (worker != null) worker.cancel();
    worker = null;
    steps = 0;
    removed = 0;
    maxStepNs = 0L;
  }

  /** Liczba encji czekających na zdjęcie. */
  static int pending() {
    return QUEUE.size();
  }
}
