// Stand-in host: a plain in-memory server behind the Paper API stand-in, so the WDCZ plug-in runs without Minecraft.
package standin.host;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.util.Vector;

// An arrow: sticks in the block it hits; a hit entity takes twice its speed as damage.
public class HostArrow extends HostProjectile implements AbstractArrow {
    protected boolean inBlock;

    public HostArrow(HostWorld world, Location at) {
        super(world, at);
        height = 0.5;
        width = 0.5;
    }

    @Override public boolean isInBlock() { return inBlock; }

    @Override protected double speed() { return 3; }

    @Override protected double fall() { return 0.05; }

    @Override protected void tick() {
        if (!inBlock) super.tick();
        else if (++ticksLived > 1200) remove();
    }

    @Override protected void onHitBlock(Block block, BlockFace face) {
        inBlock = true;
        velocity = new Vector();
    }

    @Override protected void onHitEntity(HostLivingEntity target) {
        target.damageBy(this, Math.ceil(velocity.length() * 2), DamageCause.PROJECTILE, false);
        remove();
    }
}
