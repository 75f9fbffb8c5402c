// Stand-in host: a plain in-memory server behind the Paper API stand-in, so the WDCZ plug-in runs without Minecraft.
package standin.host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

// Listeners (@EventHandler methods by priority), events and the plugin.yml permissions.
public class HostPluginManager implements PluginManager {
    private final HostServer server;
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();

    HostPluginManager(HostServer server) {
        this.server = server;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit throws IllegalPluginAccessException here, not IllegalStateException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            // A method marked @EventHandler that has the wrong signature is skipped without a word
            // here, while Bukkit logs a severe message naming it.
            if (h == null || m.isBridge() || m.isSynthetic() || m.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            Class<? extends Event> type = m.getParameterTypes()[0].asSubclass(Event.class);
            m.setAccessible(true);
            handlers(type).register(new HandlerList.Entry(plugin, listener, type, h.priority(), h.ignoreCancelled(),
                    e -> invoke(m, listener, e, plugin)));
        }
    }

    // The HandlerList of the class (or superclass) that declares getHandlerList().
    private static HandlerList handlers(Class<?> type) {
        for (Class<?> c = type; c != null && c != Event.class; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                if (!Modifier.isStatic(m.getModifiers())) continue;
                m.setAccessible(true);
                return (HandlerList) m.invoke(null);
            } catch (NoSuchMethodException e) {
                // look further up
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("Unable to find handler list for event " + type.getName());
    }

    private void invoke(Method m, Listener listener, Event e, Plugin plugin) {
        try {
            m.invoke(listener, e);
        } catch (InvocationTargetException ex) {
            server.getLogger().log(Level.SEVERE, "Could not pass event " + e.getClass().getSimpleName() + " to "
                    + plugin.getName(), ex.getCause());
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * There is no thread check here. Bukkit throws IllegalStateException when an asynchronous
     * event is fired on the main thread, or a synchronous one off it.
     */
    public <T extends Event> T callEvent(T event) {
        event.getHandlers().call(event);
        return event;
    }

    void addPermissions(Map<?, ?> permissions) {
        for (Map.Entry<?, ?> e : permissions.entrySet()) {
            // Only default is read. Unlike Bukkit, a permission's children are never applied.
            Object d = e.getValue() instanceof Map<?, ?> m ? m.get("default") : null;
            permissionDefaults.put(e.getKey().toString().toLowerCase(Locale.ROOT), d == null ? "op" : d.toString());
        }
    }

    // What a permission without an attachment gives: its plugin.yml default; undeclared ones go to ops.
    public boolean permissionDefault(String name, boolean op) {
        String d = permissionDefaults.getOrDefault(name.toLowerCase(Locale.ROOT), "op").toLowerCase(Locale.ROOT);
        return switch (d) {
            case "true" -> true;
            case "false" -> false;
            // "!operator", "notoperator", "!admin" and "notadmin" fall to the default branch and
            // give op here, though Bukkit reads them as not op.
            case "not op", "notop", "!op", "not_op" -> !op;
            default -> op;
        };
    }
}
