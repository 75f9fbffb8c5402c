// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package io.papermc.paper.dialog;

import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.type.DialogType;
import java.util.function.Consumer;
import net.kyori.adventure.dialog.DialogLike;

// Plain data a host can show: the base (title, body) and the type (its buttons).
public record Dialog(DialogBase base, DialogType type) implements DialogLike {
    public static Dialog create(Consumer<Factory> value) {
        Factory f = new Factory();
        value.accept(f);
        if (f.builder == null) throw new IllegalStateException("dialog factory not used");
        return f.builder.build();
    }

    public static final class Factory {
        private Builder builder;

        private Factory() {}

        public Builder empty() { return builder = new Builder(); }
    }

    public static final class Builder {
        private DialogBase base;
        private DialogType type;

        private Builder() {}

        public Builder base(DialogBase base) { this.base = base; return this; }

        public Builder type(DialogType type) { this.type = type; return this; }

        Dialog build() {
            if (base == null || type == null) throw new IllegalStateException("dialog needs base and type");
            return new Dialog(base, type);
        }
    }
}
