// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package org.bukkit.potion;

public enum PotionType {
    SWIFTNESS, STRONG_SWIFTNESS, HEALING, STRONG_HEALING, STRENGTH, STRONG_STRENGTH
}
