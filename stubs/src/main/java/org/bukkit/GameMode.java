// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
