// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package org.bukkit.map;

public interface MapCanvas {
    void setPixel(int x, int y, byte color);
}
