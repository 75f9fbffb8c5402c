// Stand-in host: a plain in-memory server behind the Paper API stand-in, so the WDCZ plug-in runs without Minecraft.
package standin.host;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Egg;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.player.PlayerEggThrowEvent;

// An egg: breaks on a hit (no damage); a thrower is asked PlayerEggThrowEvent (chickens are not made).
public class HostEgg extends HostProjectile implements Egg {
    public HostEgg(HostWorld world, Location at) {
        super(world, at);
    }

    @Override protected void onHitBlock(Block block, BlockFace face) { broke(); }

    @Override protected void onHitEntity(HostLivingEntity target) {
        target.damageBy(this, 0, DamageCause.PROJECTILE, false);
        broke();
    }

    private void broke() {
        remove();
        if (shooter instanceof Player p) fire(new PlayerEggThrowEvent(p, Math.random() < 0.125));
    }
}
