// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.action.DialogAction;
import net.kyori.adventure.text.Component;

// action is null for a button that only closes the dialog.
public record ActionButton(Component label, int width, DialogAction action) {
    public static Builder builder(Component label) { return new Builder(label); }

    public static final class Builder {
        private final Component label;
        private int width = 150;
        private DialogAction action;

        private Builder(Component label) { this.label = label; }

        public Builder width(int width) { this.width = width; return this; }

        public Builder action(DialogAction action) { this.action = action; return this; }

        public ActionButton build() { return new ActionButton(label, width, action); }
    }
}
