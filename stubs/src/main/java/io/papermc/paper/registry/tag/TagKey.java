// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package io.papermc.paper.registry.tag;

import io.papermc.paper.registry.RegistryKey;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

public interface TagKey<T> extends Keyed {
    static <T> TagKey<T> create(RegistryKey<T> registryKey, Key key) {
        return new StandInTagKey<>(registryKey, key);
    }

    RegistryKey<T> registryKey();
}
