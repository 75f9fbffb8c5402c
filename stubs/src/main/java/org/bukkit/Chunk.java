// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package org.bukkit;

import org.bukkit.plugin.Plugin;

public interface Chunk {
    /** Packs chunk coordinates into one long (x low, z high). */
    static long getChunkKey(int x, int z) {
        return (long) x & 0xffffffffL | ((long) z & 0xffffffffL) << 32;
    }

    boolean addPluginChunkTicket(Plugin plugin);

    boolean removePluginChunkTicket(Plugin plugin);
}
