// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package io.papermc.paper.scoreboard.numbers;

/** Shows no number. */
public final class BlankFormat implements NumberFormat {
    static final BlankFormat INSTANCE = new BlankFormat();

    private BlankFormat() {
    }
}
