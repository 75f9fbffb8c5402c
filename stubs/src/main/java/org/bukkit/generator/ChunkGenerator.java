// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package org.bukkit.generator;

import java.util.Random;
import org.bukkit.Location;
import org.bukkit.World;

/** Base of a world generator; null answers mean the server's default. */
public abstract class ChunkGenerator {
    public BiomeProvider getDefaultBiomeProvider(WorldInfo worldInfo) {
        return null;
    }

    public Location getFixedSpawnLocation(World world, Random random) {
        return null;
    }
}
