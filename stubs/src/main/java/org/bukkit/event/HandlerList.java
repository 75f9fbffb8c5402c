// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.

package org.bukkit.event;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

// Handlers of one event class (subclasses without their own list share it). The host registers
// one Entry per listener method; call() runs them in priority order.
public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    public record Entry(Plugin plugin, Listener listener, Class<? extends Event> eventClass,
                        EventPriority priority, boolean ignoreCancelled, Consumer<Event> executor) {
    }

    private final List<Entry> entries = new CopyOnWriteArrayList<>();

    public HandlerList() {
        ALL.add(this);
    }

    public synchronized void register(Entry entry) {
        int i = 0;
        // Stable: equal priorities keep registration order.
        while (i < entries.size() && entries.get(i).priority().ordinal() <= entry.priority().ordinal()) i++;
        entries.add(i, entry);
    }

    public synchronized void unregister(Plugin plugin) {
        entries.removeIf(e -> e.plugin() == plugin);
    }

    public List<Entry> getRegisteredListeners() {
        return new ArrayList<>(entries);
    }

    public void call(Event event) {
        for (Entry e : entries) {
            if (!e.eventClass().isInstance(event)) continue;
            if (e.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            e.executor().accept(event);
        }
    }

    public static List<HandlerList> getHandlerLists() {
        return new ArrayList<>(ALL);
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList list : ALL) list.unregister(plugin);
    }
}
