// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package io.papermc.paper.datacomponent.item;

import net.kyori.adventure.key.Key;
import org.bukkit.inventory.EquipmentSlot;

public record Equippable(EquipmentSlot slot, Key cameraOverlay) {
    public static Builder equippable(EquipmentSlot slot) { return new Builder(slot); }

    public static final class Builder {
        private final EquipmentSlot slot;
        private Key cameraOverlay;

        private Builder(EquipmentSlot slot) { this.slot = slot; }

        public Builder cameraOverlay(Key key) { this.cameraOverlay = key; return this; }

        public Equippable build() { return new Equippable(slot, cameraOverlay); }
    }
}
