// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import net.kyori.adventure.text.Component;

public interface Score {
    int getScore();

    void setScore(int score);

    boolean isScoreSet();

    void resetScore();

    void customName(Component name);

    void numberFormat(NumberFormat format);
}
