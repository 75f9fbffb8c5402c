// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package org.bukkit.entity;

import org.bukkit.Color;
import org.bukkit.util.Transformation;

public interface Display extends Entity {
    void setTransformation(Transformation transformation);

    void setInterpolationDuration(int ticks);

    void setInterpolationDelay(int ticks);

    void setTeleportDuration(int ticks);

    void setViewRange(float range);

    void setShadowRadius(float radius);

    float getDisplayWidth();

    void setDisplayWidth(float width);

    float getDisplayHeight();

    void setDisplayHeight(float height);

    Billboard getBillboard();

    void setBillboard(Billboard billboard);

    void setGlowColorOverride(Color color);

    void setBrightness(Brightness brightness);

    enum Billboard {
        FIXED, VERTICAL, HORIZONTAL, CENTER
    }

    final class Brightness {
        private final int blockLight;
        private final int skyLight;

        public Brightness(int blockLight, int skyLight) {
            if (blockLight < 0 || blockLight > 15 || skyLight < 0 || skyLight > 15)
                throw new IllegalArgumentException("light must be 0..15");
            this.blockLight = blockLight;
            this.skyLight = skyLight;
        }

        public int getBlockLight() { return blockLight; }

        public int getSkyLight() { return skyLight; }

        @Override public boolean equals(Object o) {
            return o instanceof Brightness b && b.blockLight == blockLight && b.skyLight == skyLight;
        }

        /**
         * Packs the pair as block × 16 + sky, so each of the 256 valid pairs gets its own code
         * (block 3, sky 15 gives 63); Bukkit's Brightness hashes differently.
         */
        @Override public int hashCode() { return blockLight * 16 + skyLight; }

        @Override public String toString() { return "Brightness{block=" + blockLight + ", sky=" + skyLight + "}"; }
    }
}
