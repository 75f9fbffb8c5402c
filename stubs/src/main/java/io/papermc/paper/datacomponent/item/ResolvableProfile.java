// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package io.papermc.paper.datacomponent.item;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.UUID;
import java.util.function.Consumer;
import net.kyori.adventure.key.Key;

// Either a full profile, or a name/uuid plus skin patch to resolve.
public record ResolvableProfile(PlayerProfile profile, String name, UUID uuid, SkinPatch skinPatch) {
    public static ResolvableProfile resolvableProfile(PlayerProfile profile) {
        return new ResolvableProfile(profile, null, null, new SkinPatch(null));
    }

    public static Builder resolvableProfile() { return new Builder(); }

    public record SkinPatch(Key body) {}

    public static final class SkinPatchBuilder {
        private Key body;

        public SkinPatchBuilder body(Key body) { this.body = body; return this; }
    }

    public static final class Builder {
        private String name;
        private UUID uuid;
        private Key body;

        public Builder name(String name) { this.name = name; return this; }

        public Builder uuid(UUID uuid) { this.uuid = uuid; return this; }

        public Builder skinPatch(Consumer<SkinPatchBuilder> patch) {
            SkinPatchBuilder b = new SkinPatchBuilder();
            b.body = body;
            patch.accept(b);
            body = b.body;
            return this;
        }

        public ResolvableProfile build() { return new ResolvableProfile(null, name, uuid, new SkinPatch(body)); }
    }
}
