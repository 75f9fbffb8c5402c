// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package io.papermc.paper.datacomponent.item;

import io.papermc.paper.datacomponent.item.blocksattacks.DamageReduction;
import io.papermc.paper.datacomponent.item.blocksattacks.ItemDamageFunction;
import io.papermc.paper.registry.tag.TagKey;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.damage.DamageType;

/**
 * Paper declares BlocksAttacks as an interface that also has block and disable sounds; this stub
 * is a record without them, compared by value.
 */
public record BlocksAttacks(float blockDelaySeconds, float disableCooldownScale, List<DamageReduction> damageReductions,
                            ItemDamageFunction itemDamage, TagKey<DamageType> bypassedBy) {
    public static Builder blocksAttacks() { return new Builder(); }

    public static final class Builder {
        private float blockDelaySeconds;
        private float disableCooldownScale = 1f;
        private final List<DamageReduction> reductions = new ArrayList<>();
        private ItemDamageFunction itemDamage;
        private TagKey<DamageType> bypassedBy;

        public Builder blockDelaySeconds(float seconds) { this.blockDelaySeconds = seconds; return this; }

        public Builder disableCooldownScale(float scale) { this.disableCooldownScale = scale; return this; }

        public Builder addDamageReduction(DamageReduction reduction) { reductions.add(reduction); return this; }

        public Builder itemDamage(ItemDamageFunction function) { this.itemDamage = function; return this; }

        public Builder bypassedBy(TagKey<DamageType> tag) { this.bypassedBy = tag; return this; }

        public BlocksAttacks build() {
            return new BlocksAttacks(blockDelaySeconds, disableCooldownScale, List.copyOf(reductions), itemDamage, bypassedBy);
        }
    }
}
