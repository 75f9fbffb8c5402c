// Stand-in host: a plain in-memory server behind the Paper API stand-in, so the WDCZ plug-in runs without Minecraft.
package standin.host;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TNTPrimed;

// Lit TNT: explodes with power 4 when the fuse runs out.
public class HostTNTPrimed extends HostEntity implements TNTPrimed {
    protected int fuse = 80;
    protected Entity source;

    public HostTNTPrimed(HostWorld world, Location at) {
        super(world, at);
        height = 0.98;
        width = 0.98;
    }

    @Override public void setFuseTicks(int ticks) { fuse = ticks; }

    @Override public Entity getSource() { return source; }

    @Override public void setSource(Entity source) { this.source = source; }

    @Override protected void tick() {
        super.tick();
        if (--fuse > 0) return;
        remove();
        world.explode(this, x, y + 0.06, z, 4);
    }
}
