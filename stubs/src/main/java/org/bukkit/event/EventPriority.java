// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.

package org.bukkit.event;

// Handlers run from LOWEST to MONITOR (declaration order).
public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
