// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package org.bukkit.entity;

import io.papermc.paper.datacomponent.item.ResolvableProfile;
import net.kyori.adventure.text.Component;

public interface Mannequin extends LivingEntity {
    ResolvableProfile getProfile();

    void setProfile(ResolvableProfile profile);

    void setImmovable(boolean immovable);

    void setDescription(Component description);
}
