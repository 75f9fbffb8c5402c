// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import net.kyori.adventure.text.Component;

public interface Objective {
    Scoreboard getScoreboard();

    void displayName(Component displayName);

    void setDisplaySlot(DisplaySlot slot);

    Score getScore(String entry);

    void numberFormat(NumberFormat format);

    void unregister();
}
