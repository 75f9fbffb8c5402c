// Stand-in host: a plain in-memory server behind the Paper API stand-in, so the WDCZ plug-in runs without Minecraft.
package standin.host;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.player.PlayerTeleportEvent;

// An ender pearl: where it lands the thrower is teleported (PlayerTeleportEvent ENDER_PEARL) and takes 5 fall damage.
public class HostEnderPearl extends HostProjectile implements EnderPearl {
    public HostEnderPearl(HostWorld world, Location at) {
        super(world, at);
    }

    @Override protected void onHitBlock(Block block, BlockFace face) { land(); }

    @Override protected void onHitEntity(HostLivingEntity target) {
        target.damageBy(this, 0, DamageCause.PROJECTILE, false);
        land();
    }

    private void land() {
        remove();
        if (!(shooter instanceof Player p) || !p.isValid() || p.getWorld() != world) return;
        Location to = getLocation();
        to.setYaw(p.getLocation().getYaw());
        to.setPitch(p.getLocation().getPitch());
        if (p instanceof HostPlayer h && h.teleport(to, PlayerTeleportEvent.TeleportCause.ENDER_PEARL))
            h.damageBy(null, 5, DamageCause.FALL, false);
    }
}
