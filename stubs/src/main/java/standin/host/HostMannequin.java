// Stand-in host: a plain in-memory server behind the Paper API stand-in, so the WDCZ plug-in runs without Minecraft.
package standin.host;

import io.papermc.paper.datacomponent.item.ResolvableProfile;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.entity.Mannequin;

public class HostMannequin extends HostLivingEntity implements Mannequin {
    protected ResolvableProfile profile;
    protected boolean immovable;
    protected Component description;

    public HostMannequin(HostWorld world, Location at) {
        super(world, at);
    }

    @Override public ResolvableProfile getProfile() { return profile; }

    @Override public void setProfile(ResolvableProfile profile) { this.profile = profile; }

    @Override public void setImmovable(boolean immovable) { this.immovable = immovable; }

    @Override public void setDescription(Component description) { this.description = description; }
}
