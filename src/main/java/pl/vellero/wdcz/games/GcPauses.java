package pl.vellero.wdcz.games;

import com.sun.management.GarbageCollectionNotificationInfo;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

/**
 * Listens for JVM GC notifications and tracks how the server was stalled by GC pauses.
 * <p>
 * Every pause that stops the server is added to each {@link Window}, so callers can read both
 * recent spikes and cumulative totals. Concurrent ({@code *Cycles}) collections run alongside the
 * server and are ignored.
 */
final class GcPauses {

    /**
     * A max/total/count accumulator the listener writes into.
     */
    static final class Window {
        private long max;
        private long total;
        private int count;

        synchronized void add(long ms) {
            // A negative duration is dropped whole, so count, total and max always describe the
            // same set of pauses.
            if (ms < 0) {
                return;
            }
            count++;
            total += ms;
            if (ms > max) {
                max = ms;
            }
        }

        /**
         * Atomically reads and clears the window.
         */
        synchronized Reading take() {
            // Reading and clearing happen under one lock, so a pause that arrives meanwhile lands
            // in this reading or the next one and is never lost.
            Reading out = new Reading(max, total, count);
            max = 0;
            total = 0;
            count = 0;
            return out;
        }
    }

    /**
     * A snapshot of one window — max pause, total pause time and pause count.
     */
    record Reading(long maxMs, long totalMs, int count) {
    }

    /**
     * True when the collection described by {@code gcName}/{@code gcAction} stopped the server.
     * Concurrent collections ({@code *Cycles} collectors, {@code *cycle} actions) are excluded.
     */
    static boolean stopsServer(String gcName, String gcAction) {
        // The collector name is checked first: a *Cycles collector is excluded whatever its
        // action. A null name or null action still counts as a pause.
        if (gcName != null && gcName.endsWith("Cycles")) {
            return false;
        }
        return gcAction == null || !gcAction.endsWith("cycle");
    }

    private static final NotificationFilter ONLY_GC =
            n -> "com.sun.management.gc.notification".equals(n.getType());

    private final List<Window> windows;
    private final List<Runnable> detach = new ArrayList<>();

    GcPauses(List<Window> windows) {
        // Copied into an immutable list, so later changes to the caller's list don't change which
        // windows get fed.
        this.windows = List.copyOf(windows);
    }

    /**
     * Registers on every garbage-collector MXBean that is a {@link NotificationEmitter}. Beans that
     * aren't are skipped, so on a runtime without GC notifications this does nothing. Returns true
     * when at least one collector is attached.
     */
    synchronized boolean start() {
        // Detaching first keeps a second start() from registering the listener twice, which would
        // count every pause twice.
        stop();
        // One listener instance is shared by every bean, so each detach removes exactly the
        // listener/filter/handback triple it added.
        NotificationListener l = (n, handback) -> onNotification(n);
        for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
            if (bean instanceof NotificationEmitter emitter) {
                emitter.addNotificationListener(l, ONLY_GC, null);
                detach.add(() -> {
                    try {
                        emitter.removeNotificationListener(l, ONLY_GC, null);
                    } catch (ListenerNotFoundException ignored) {
                        // already gone
                    }
                });
            }
        }
        // False means no collector emits notifications; running() then stays false as well.
        return !detach.isEmpty();
    }

    /**
     * Detaches from every collector. Safe to call repeatedly.
     */
    synchronized void stop() {
        detach.forEach(Runnable::run);
        detach.clear();
    }

    /**
     * True between {@link #start()} and {@link #stop()}.
     */
    synchronized boolean running() {
        return !detach.isEmpty();
    }

    private void onNotification(Notification n) {
        // Any notification without CompositeData user data is ignored rather than parsed.
        if (!(n.getUserData() instanceof CompositeData cd)) {
            return;
        }
        try {
            GarbageCollectionNotificationInfo info = GarbageCollectionNotificationInfo.from(cd);
            // GcInfo durations are in milliseconds, which is the unit the windows add up.
            record(info.getGcName(), info.getGcAction(), info.getGcInfo().getDuration());
        } catch (RuntimeException ignored) {
            // a malformed / unrecognised notification must never take the server down
        }
    }

    /**
     * Feeds one collection into every window. Only pauses that stop the server
     * ({@linkplain #stopsServer stopsServer}) count; concurrent collections are ignored.
     */
    void record(String gcName, String gcAction, long durationMs) {
        // Only pauses reach the windows, so a window's count is a count of pauses, not of
        // collections.
        if (!stopsServer(gcName, gcAction)) {
            return;
        }
        for (Window w : windows) {
            w.add(durationMs);
        }
    }
}
