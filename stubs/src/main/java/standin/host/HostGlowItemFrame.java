// Stand-in host: a plain in-memory server behind the Paper API stand-in, so the WDCZ plug-in runs without Minecraft.
package standin.host;

import org.bukkit.Location;
import org.bukkit.entity.GlowItemFrame;

public class HostGlowItemFrame extends HostItemFrame implements GlowItemFrame {
    public HostGlowItemFrame(HostWorld world, Location at) {
        super(world, at);
    }
}
