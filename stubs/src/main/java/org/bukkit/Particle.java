// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package org.bukkit;

import org.bukkit.block.data.BlockData;

/**
 * Only a small subset of Paper's particles exists here, so ordinals and values() differ from the
 * real enum.
 */
public enum Particle {
    ASH, BLOCK(BlockData.class), CAMPFIRE_COSY_SMOKE, CLOUD, CRIT, DUST(DustOptions.class), ELECTRIC_SPARK,
    ENCHANTED_HIT, END_ROD, FALLING_WATER, FLAME, FLASH(Color.class), GUST, LAVA, REVERSE_PORTAL, SNOWFLAKE;

    private final Class<?> dataType;

    Particle() {
        this(Void.class);
    }

    Particle(Class<?> dataType) {
        this.dataType = dataType;
    }

    public Class<?> getDataType() {
        return dataType;
    }

    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            if (color == null) throw new IllegalArgumentException("color must not be null");
            this.color = color;
            this.size = size;
        }

        public Color getColor() {
            return color;
        }

        public float getSize() {
            return size;
        }
    }
}
