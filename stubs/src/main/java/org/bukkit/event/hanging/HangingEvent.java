// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.

package org.bukkit.event.hanging;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

// The real type returns Hanging; the plug-in only needs an Entity.
public abstract class HangingEvent extends Event {
    protected Entity hanging;

    protected HangingEvent(Entity painting) {
        this.hanging = painting;
    }

    public Entity getEntity() {
        return hanging;
    }
}
