// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package io.papermc.paper.datacomponent.item.blocksattacks;

public record DamageReduction(float horizontalBlockingAngle, float base, float factor) {
    public static Builder damageReduction() { return new Builder(); }

    public static final class Builder {
        private float horizontalBlockingAngle = 90f;
        private float base;
        private float factor = 1f;

        public Builder horizontalBlockingAngle(float angle) { this.horizontalBlockingAngle = angle; return this; }

        public Builder base(float base) { this.base = base; return this; }

        public Builder factor(float factor) { this.factor = factor; return this; }

        public DamageReduction build() { return new DamageReduction(horizontalBlockingAngle, base, factor); }
    }
}
