// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package io.papermc.paper.registry;

import net.kyori.adventure.key.Key;

record StandInRegistryKey<T>(Key key) implements RegistryKey<T> {
}
