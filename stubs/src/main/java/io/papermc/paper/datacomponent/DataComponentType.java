// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package io.papermc.paper.datacomponent;

import net.kyori.adventure.key.Key;

public interface DataComponentType {
    Key key();

    final class Valued<T> implements DataComponentType {
        private final Key key;

        Valued(String name) { this.key = Key.key("minecraft", name); }

        @Override public Key key() { return key; }

        @Override public String toString() { return key.asString(); }
    }
}
