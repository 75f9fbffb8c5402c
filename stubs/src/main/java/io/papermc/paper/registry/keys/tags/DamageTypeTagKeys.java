// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package io.papermc.paper.registry.keys.tags;

import io.papermc.paper.registry.RegistryKey;
import io.papermc.paper.registry.tag.TagKey;
import net.kyori.adventure.key.Key;
import org.bukkit.damage.DamageType;

public final class DamageTypeTagKeys {
    public static final TagKey<DamageType> BYPASSES_SHIELD =
            TagKey.create(RegistryKey.DAMAGE_TYPE, Key.key("minecraft", "bypasses_shield"));

    private DamageTypeTagKeys() {
    }
}
