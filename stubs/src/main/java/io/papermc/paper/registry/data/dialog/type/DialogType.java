// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;
import java.util.List;

/**
 * Only the confirmation and multi-action types exist here; Paper also has notice, dialog-list and
 * server-links types.
 */
public sealed interface DialogType permits DialogType.Confirmation, DialogType.MultiAction {
    static Confirmation confirmation(ActionButton yes, ActionButton no) { return new Confirmation(yes, no); }

    static MultiActionBuilder multiAction(List<ActionButton> actions) { return new MultiActionBuilder(actions); }

    record Confirmation(ActionButton yes, ActionButton no) implements DialogType {}

    record MultiAction(List<ActionButton> actions, int columns, ActionButton exitAction) implements DialogType {}

    final class MultiActionBuilder {
        private final List<ActionButton> actions;
        private int columns = 2;
        private ActionButton exitAction;

        private MultiActionBuilder(List<ActionButton> actions) { this.actions = List.copyOf(actions); }

        public MultiActionBuilder columns(int columns) { this.columns = columns; return this; }

        public MultiActionBuilder exitAction(ActionButton exitAction) { this.exitAction = exitAction; return this; }

        public MultiAction build() { return new MultiAction(actions, columns, exitAction); }
    }
}
