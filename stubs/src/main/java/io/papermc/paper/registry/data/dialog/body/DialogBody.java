// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

public sealed interface DialogBody permits DialogBody.PlainMessage {
    static PlainMessage plainMessage(Component contents) { return new PlainMessage(contents); }

    record PlainMessage(Component contents) implements DialogBody {}
}
