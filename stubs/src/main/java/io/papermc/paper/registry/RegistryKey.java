// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package io.papermc.paper.registry;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;
import org.bukkit.block.Biome;
import org.bukkit.damage.DamageType;

public interface RegistryKey<T> extends Keyed {
    RegistryKey<Biome> BIOME = new StandInRegistryKey<>(Key.key("minecraft", "worldgen/biome"));
    RegistryKey<DamageType> DAMAGE_TYPE = new StandInRegistryKey<>(Key.key("minecraft", "damage_type"));
}
