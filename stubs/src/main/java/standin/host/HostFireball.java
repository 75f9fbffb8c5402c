// Stand-in host: a plain in-memory server behind the Paper API stand-in, so the WDCZ plug-in runs without Minecraft.
package standin.host;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Fireball;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;

// A fireball: flies straight and explodes with its yield where it hits.
public class HostFireball extends HostProjectile implements Fireball {
    protected float yield = 1;
    protected boolean incendiary = true;

    public HostFireball(HostWorld world, Location at) {
        super(world, at);
        height = 1;
        width = 1;
        gravity = false;
    }

    @Override public void setYield(float yield) { this.yield = yield; }

    @Override public void setIsIncendiary(boolean incendiary) { this.incendiary = incendiary; }

    @Override protected double speed() { return 1; }

    @Override protected void onHitBlock(Block block, BlockFace face) { burst(); }

    @Override protected void onHitEntity(HostLivingEntity target) {
        target.damageBy(this, 6, DamageCause.PROJECTILE, false);
        burst();
    }

    private void burst() {
        remove();
        if (yield > 0) world.explode(this, x, y, z, yield);
    }

    @Override protected void tick() {
        velocity = velocity.multiply(1 / 0.99);
        super.tick();
    }
}
