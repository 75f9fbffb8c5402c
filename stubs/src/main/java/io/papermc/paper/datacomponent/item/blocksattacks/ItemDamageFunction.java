// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package io.papermc.paper.datacomponent.item.blocksattacks;

public record ItemDamageFunction(float threshold, float base, float factor) {
    public static Builder itemDamageFunction() { return new Builder(); }

    public static final class Builder {
        private float threshold;
        private float base;
        private float factor;

        public Builder threshold(float threshold) { this.threshold = threshold; return this; }

        public Builder base(float base) { this.base = base; return this; }

        public Builder factor(float factor) { this.factor = factor; return this; }

        public ItemDamageFunction build() { return new ItemDamageFunction(threshold, base, factor); }
    }
}
