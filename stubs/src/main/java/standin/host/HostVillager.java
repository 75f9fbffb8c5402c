// Stand-in host: a plain in-memory server behind the Paper API stand-in, so the WDCZ plug-in runs without Minecraft.
package standin.host;

import org.bukkit.Location;
import org.bukkit.entity.Villager;

public class HostVillager extends HostLivingEntity implements Villager {
    public HostVillager(HostWorld world, Location at) {
        super(world, at);
        height = 1.95;
    }
}
