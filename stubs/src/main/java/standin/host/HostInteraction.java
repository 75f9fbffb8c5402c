// Stand-in host: a plain in-memory server behind the Paper API stand-in, so the WDCZ plug-in runs without Minecraft.
package standin.host;

import org.bukkit.Location;
import org.bukkit.entity.Interaction;

// An invisible box players click; its size is its hit box.
public class HostInteraction extends HostEntity implements Interaction {
    protected boolean responsive;

    public HostInteraction(HostWorld world, Location at) {
        super(world, at);
        width = 1;
        height = 1;
    }

    @Override public void setInteractionWidth(float width) { this.width = width; }

    @Override public void setInteractionHeight(float height) { this.height = height; }

    @Override public void setResponsive(boolean responsive) { this.responsive = responsive; }

}
