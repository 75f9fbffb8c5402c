// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package io.papermc.paper.scoreboard.numbers;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentLike;

/** How a score's number is shown: hidden (blank) or replaced by fixed text. */
public interface NumberFormat {
    static NumberFormat blank() {
        return BlankFormat.INSTANCE;
    }

    static FixedFormat fixed(ComponentLike component) {
        Component c = component.asComponent();
        return () -> c;
    }
}
