// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package io.papermc.paper.registry.tag;

import io.papermc.paper.registry.RegistryKey;
import net.kyori.adventure.key.Key;

record StandInTagKey<T>(RegistryKey<T> registryKey, Key key) implements TagKey<T> {
}
