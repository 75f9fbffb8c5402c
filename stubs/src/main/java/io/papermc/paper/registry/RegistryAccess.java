// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package io.papermc.paper.registry;

import org.bukkit.Keyed;
import org.bukkit.Registry;

public interface RegistryAccess {
    static RegistryAccess registryAccess() {
        return StandInRegistryAccess.INSTANCE;
    }

    <T extends Keyed> Registry<T> getRegistry(RegistryKey<T> key);
}
