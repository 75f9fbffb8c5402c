// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package io.papermc.paper.registry.data.dialog.action;

import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.event.ClickEvent;

/**
 * Only two kinds exist here; Paper also has command-template and custom-key actions.
 */
public sealed interface DialogAction permits DialogAction.StaticAction, DialogAction.CustomClick {
    static StaticAction staticAction(ClickEvent value) { return new StaticAction(value); }

    static CustomClick customClick(DialogActionCallback callback, ClickCallback.Options options) {
        return new CustomClick(callback, options);
    }

    record StaticAction(ClickEvent value) implements DialogAction {}

    record CustomClick(DialogActionCallback callback, ClickCallback.Options options) implements DialogAction {}
}
