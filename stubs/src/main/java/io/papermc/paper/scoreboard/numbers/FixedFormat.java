// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package io.papermc.paper.scoreboard.numbers;

import net.kyori.adventure.text.Component;

public interface FixedFormat extends NumberFormat {
    Component component();
}
