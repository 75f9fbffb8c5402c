// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.

package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
