// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package com.destroystokyo.paper.profile;

public interface PlayerProfile {
    boolean hasTextures();

    /** Fills in the missing name/uuid (and textures when asked); true when complete. */
    boolean complete(boolean textures);
}
