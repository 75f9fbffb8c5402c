// Stand-in host: a plain in-memory server behind the Paper API stand-in, so the WDCZ plug-in runs without Minecraft.
package standin.host;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Vector;

// A flying projectile: each tick it moves by its velocity (gravity, drag); the first solid block or living entity
// on the way is hit (ProjectileHitEvent, then the kind's effect; a cancelled hit flies on).
public abstract class HostProjectile extends HostEntity implements Projectile {
    protected ProjectileSource shooter;

    protected HostProjectile(HostWorld world, Location at) {
        super(world, at);
        height = 0.25;
        width = 0.25;
    }

    public void setShooter(ProjectileSource shooter) { this.shooter = shooter; }

    @Override public ProjectileSource getShooter() { return shooter; }

    protected double speed() { return 1.5; }

    protected double fall() { return 0.03; }

    protected void onHitBlock(Block block, BlockFace face) { remove(); }

    protected void onHitEntity(HostLivingEntity target) { remove(); }

    @Override protected void tick() {
        super.tick();
        if (ticksLived > 1200 || y < -128) {
            remove();
            return;
        }
        double len = velocity.length();
        if (len < 1.0E-6 && !gravity) return;
        int steps = Math.max(1, (int) Math.ceil(len / 0.25));
        double sx = velocity.getX() / steps, sy = velocity.getY() / steps, sz = velocity.getZ() / steps;
        for (int i = 0; i < steps && !removed; i++) {
            double nx = x + sx, ny = y + sy, nz = z + sz;
            int bx = fl(nx), by = fl(ny), bz = fl(nz);
            if (world.getType(bx, by, bz).isSolid()) {
                BlockFace face = fl(x) != bx ? (sx > 0 ? BlockFace.WEST : BlockFace.EAST)
                        : fl(y) != by ? (sy > 0 ? BlockFace.DOWN : BlockFace.UP) : (sz > 0 ? BlockFace.NORTH : BlockFace.SOUTH);
                Block b = world.getBlockAt(bx, by, bz);
                if (!fire(new ProjectileHitEvent(this, b, face)).isCancelled()) {
                    onHitBlock(b, face);
                    return;
                }
            }
            HostLivingEntity target = target(nx, ny, nz);
            // The event is built with neither the target nor a block. Paper's event gives the
            // entity that was hit through getHitEntity().
            if (target != null && !fire(new ProjectileHitEvent(this, null, null)).isCancelled()) {
                onHitEntity(target);
                return;
            }
            x = nx;
            y = ny;
            z = nz;
        }
        velocity = velocity.multiply(0.99);
        if (gravity) velocity = new Vector(velocity.getX(), velocity.getY() - fall(), velocity.getZ());
    }

    private HostLivingEntity target(double px, double py, double pz) {
        for (HostEntity e : world.entities()) {
            // Only living entities can be hit here, while in Minecraft arrows also hit other
            // entities such as end crystals.
            if (!(e instanceof HostLivingEntity l) || !e.isValid() || e == shooter && ticksLived < 5) continue;
            double r = e.getWidth() / 2 + 0.3;
            if (Math.abs(e.x - px) <= r && Math.abs(e.z - pz) <= r && py >= e.y - 0.3 && py <= e.y + e.getHeight() + 0.3) return l;
        }
        return null;
    }
}
