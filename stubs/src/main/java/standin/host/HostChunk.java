// Stand-in host: a plain in-memory server behind the Paper API stand-in, so the WDCZ plug-in runs without Minecraft.
package standin.host;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Chunk;
import org.bukkit.plugin.Plugin;

// A chunk of a HostWorld: always loaded; keeps the plug-in tickets it holds.
public class HostChunk implements Chunk {
    final int x, z;
    final Set<Plugin> tickets = ConcurrentHashMap.newKeySet();

    public HostChunk(int x, int z) {
        this.x = x;
        this.z = z;
    }

    @Override public boolean addPluginChunkTicket(Plugin plugin) { return tickets.add(plugin); }

    @Override public boolean removePluginChunkTicket(Plugin plugin) { return tickets.remove(plugin); }
}
