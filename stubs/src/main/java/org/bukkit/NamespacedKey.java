// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package org.bukkit;

import net.kyori.adventure.key.Key;

public final class NamespacedKey implements Key {
    public static final String MINECRAFT = "minecraft";

    private final String namespace;
    private final String key;

    /**
     * Only null is rejected, unlike Paper, which also throws IllegalArgumentException for
     * characters outside its allowed namespace and key sets.
     */
    public NamespacedKey(String namespace, String key) {
        if (namespace == null || key == null) throw new IllegalArgumentException("namespace and key must not be null");
        this.namespace = namespace;
        this.key = key;
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /** "ns:key" or "key" (minecraft); null when not parseable. */
    public static NamespacedKey fromString(String string) {
        // Null or empty text gives null in this stub, where Paper throws IllegalArgumentException.
        if (string == null || string.isEmpty()) return null;
        int i = string.indexOf(':');
        if (i < 0) return minecraft(string);
        if (string.indexOf(':', i + 1) >= 0 || i == string.length() - 1) return null;
        return new NamespacedKey(i == 0 ? MINECRAFT : string.substring(0, i), string.substring(i + 1));
    }

    public String getNamespace() {
        return namespace;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String namespace() {
        return namespace;
    }

    @Override
    public String value() {
        return key;
    }

    @Override
    public String asString() {
        return namespace + ":" + key;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Key k)) return false;
        return namespace.equals(k.namespace()) && key.equals(k.value());
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + key.hashCode();
    }

    @Override
    public String toString() {
        return asString();
    }
}
