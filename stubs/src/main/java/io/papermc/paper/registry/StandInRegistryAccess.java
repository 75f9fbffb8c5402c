// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package io.papermc.paper.registry;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.block.Biome;

/** Registries backed by the stand-in's enums (only the biomes are asked for). */
final class StandInRegistryAccess implements RegistryAccess {
    static final StandInRegistryAccess INSTANCE = new StandInRegistryAccess();

    /**
     * Only the biome registry exists here, so any other key, DAMAGE_TYPE included, throws
     * IllegalArgumentException, whereas Paper serves every registry key it defines.
     */
    private final Map<RegistryKey<?>, Registry<?>> registries = Map.of(RegistryKey.BIOME, new Values<>(Biome.values()));

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Keyed> Registry<T> getRegistry(RegistryKey<T> key) {
        Registry<?> registry = registries.get(key);
        if (registry == null) throw new IllegalArgumentException("No registry for " + key.key().asString());
        return (Registry<T>) registry;
    }

    private static final class Values<T extends Keyed> implements Registry<T> {
        private final Map<NamespacedKey, T> byKey = new LinkedHashMap<>();

        Values(T[] values) {
            for (T t : values) byKey.put(t.getKey(), t);
        }

        @Override
        public T get(NamespacedKey key) {
            return byKey.get(key);
        }

        @Override
        public Iterator<T> iterator() {
            return byKey.values().iterator();
        }
    }
}
