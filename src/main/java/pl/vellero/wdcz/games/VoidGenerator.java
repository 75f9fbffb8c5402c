package pl.vellero.wdcz.games;

import java.util.List;
import java.util.Random;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.generator.BiomeProvider;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;

/** Generator pustego świata, opcjonalnie z jednym stałym biomem. */
final class VoidGenerator extends ChunkGenerator {
    /**
     * A null value leaves the server's default biomes in place.
     */
    private final BiomeProvider biomes;

    VoidGenerator() {
        this(null);
    }

    /** {@code null} = biomy domyślne serwera; inaczej cały świat dostaje podany biom. */
    VoidGenerator(Biome fixed) {
        this.biomes = fixed == null ? null : new BiomeProvider() {
            @Override
            public Biome getBiome(WorldInfo worldInfo, int x, int y, int z) {
                return fixed;
            }

            @Override
            public List<Biome> getBiomes(WorldInfo worldInfo) {
                // This list must include every biome that getBiome can return, and here that is
                // only the fixed biome.
                return List.of(fixed);
            }
        };
    }

    /** Stały dostawca biomu albo null, gdy ma działać domyślny. */
    @Override
    public BiomeProvider getDefaultBiomeProvider(WorldInfo worldInfo) {
        return biomes;
    }

    @Override
    public Location getFixedSpawnLocation(World world, Random random) {
        // The 0.5 offsets centre the spawn on block 0,0.
        return new Location(world, 0.5, 101, 0.5);
    }
}
