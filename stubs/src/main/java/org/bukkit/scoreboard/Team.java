// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package org.bukkit.scoreboard;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

public interface Team {
    void prefix(Component prefix);

    void suffix(Component suffix);

    Component suffix();

    void color(NamedTextColor color);

    void addEntry(String entry);

    boolean hasEntry(String entry);

    int getSize();

    void unregister();
}
