// Stand-in host: a plain in-memory server behind the Paper API stand-in, so the WDCZ plug-in runs without Minecraft.
package standin.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

// Registered services, one provider per service class.
public class HostServices implements ServicesManager {
    private record Registration(Object provider, Plugin plugin) {
    }

    private final Map<Class<?>, Registration> services = new ConcurrentHashMap<>();

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        services.put(service, new Registration(provider, plugin));
    }

    @Override
    public void unregisterAll(Plugin plugin) {
        services.values().removeIf(r -> r.plugin() == plugin);
    }

    public <T> T load(Class<T> service) {
        Registration r = services.get(service);
        return r == null ? null : service.cast(r.provider());
    }
}
