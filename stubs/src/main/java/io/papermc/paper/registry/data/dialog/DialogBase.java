// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.body.DialogBody;
import java.util.List;
import net.kyori.adventure.text.Component;

/**
 * This keeps only the title, the escape flag and the body; Paper's DialogBase also has inputs,
 * pause and after-action.
 */
public record DialogBase(Component title, boolean canCloseWithEscape, List<DialogBody> body) {
    public static Builder builder(Component title) { return new Builder(title); }

    public static final class Builder {
        private final Component title;
        private boolean canCloseWithEscape = true;
        private List<DialogBody> body = List.of();

        private Builder(Component title) { this.title = title; }

        public Builder canCloseWithEscape(boolean can) { this.canCloseWithEscape = can; return this; }

        public Builder body(List<? extends DialogBody> body) { this.body = List.copyOf(body); return this; }

        public DialogBase build() { return new DialogBase(title, canCloseWithEscape, body); }
    }
}
