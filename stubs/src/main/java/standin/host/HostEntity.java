// Stand-in host: a plain in-memory server behind the Paper API stand-in, so the WDCZ plug-in runs without Minecraft.
package standin.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.kyori.adventure.text.Component;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

// Any entity: position in a HostWorld, passengers, flags, persistent data. Added to the world by HostWorld.addEntity/spawn.
public class HostEntity implements Entity {
    private static final AtomicInteger IDS = new AtomicInteger(1);

    protected final int id = IDS.getAndIncrement();
    protected final UUID uuid;
    protected HostWorld world;
    protected double x, y, z;
    protected float yaw, pitch;
    protected double height, width;
    protected Vector velocity = new Vector();
    protected final List<HostEntity> passengers = new ArrayList<>();
    protected HostEntity vehicle;
    protected Component customName;
    protected boolean customNameVisible, persistent = true, gravity = true, invulnerable, silent, glowing;
    protected boolean visibleByDefault = true, sneaking, removed, dead;
    protected int fireTicks, ticksLived;
    protected float fallDistance;
    protected Pose pose = Pose.STANDING;
    protected boolean poseFixed;
    protected final HostData pdc = new HostData();

    public HostEntity(HostWorld world, Location at) {
        this(world, at, UUID.randomUUID());
    }

    public HostEntity(HostWorld world, Location at, UUID uuid) {
        this.world = world;
        this.uuid = uuid;
        x = at.getX();
        y = at.getY();
        z = at.getZ();
        yaw = at.getYaw();
        pitch = at.getPitch();
    }

    <E extends Event> E fire(E event) {
        return world.server.callEvent(event);
    }

    // ---- host hooks

    public int getEntityId() { return id; }

    public String kind() {
        String n = getClass().getSimpleName();
        return (n.startsWith("Host") ? n.substring(4) : n).replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
    }

    public String describe() {
        String name = customName == null ? "" : " \"" + HostText.plain(customName) + "\"";
        return "#" + id + " " + kind() + name + " at " + world.getName() + " " + fmt(x) + " " + fmt(y) + " " + fmt(z)
                + (removed ? " (removed)" : "");
    }

    static String fmt(double d) {
        return String.format(Locale.ROOT, "%.2f", d);
    }

    // Puts the entity into the world at a place (joins, respawns): no events.
    public void spawnAt(Location at) {
        moveTo(at);
        world.list(this);
    }

    // Takes the entity out of its world (remove, quit).
    public void despawn() {
        if (removed) return;
        removed = true;
        if (vehicle != null) vehicle.passengers.remove(this);
        vehicle = null;
        for (HostEntity p : passengers) p.vehicle = null;
        passengers.clear();
        world.removeEntity(this);
    }

    // Moves without checks (also between worlds); passengers ride along.
    public void moveTo(Location to) {
        HostWorld target = to.getWorld() instanceof HostWorld w ? w : world;
        if (target != world) {
            boolean listed = world.removeEntity(this);
            world = target;
            if (listed) world.list(this);
        }
        x = to.getX();
        y = to.getY();
        z = to.getZ();
        yaw = to.getYaw();
        pitch = to.getPitch();
        for (HostEntity p : passengers) p.moveTo(new Location(world, x, y + getHeight(), z, yaw, p.pitch));
    }

    /**
     * Unlike a server entity, the base tick does not move the entity by its velocity or apply
     * gravity, and fire never hurts: fireTicks only count down.
     */
    protected void tick() {
        ticksLived++;
        if (fireTicks > 0) fireTicks--;
    }

    // Damage from a source (null: none), as the server would deal it: an event, then the effect unless cancelled.
    public boolean damageBy(Entity source, double amount, DamageCause cause, boolean critical) {
        EntityDamageEvent e = source == null ? new EntityDamageEvent(this, cause, amount)
                : new EntityDamageByEntityEvent(source, this, cause, amount, critical);
        return hurt(e);
    }

    // Fires the damage event and applies it unless cancelled; invulnerable entities only take void/kill damage or creative hits.
    public boolean hurt(EntityDamageEvent e) {
        if (removed || dead) return false;
        if (invulnerable && e.getCause() != DamageCause.VOID && e.getCause() != DamageCause.KILL
                && !(e instanceof EntityDamageByEntityEvent by && by.getDamager() instanceof HumanEntity h
                && h.getGameMode() == GameMode.CREATIVE)) return false;
        fire(e);
        if (e.isCancelled()) return false;
        applyDamage(e);
        return true;
    }

    protected void applyDamage(EntityDamageEvent e) {
    }

    public boolean isVisibleByDefault() { return visibleByDefault; }

    public double getWidth() { return width; }

    // ---- Entity

    @Override public UUID getUniqueId() { return uuid; }

    @Override public Location getLocation() { return new Location(world, x, y, z, yaw, pitch); }

    @Override public World getWorld() { return world; }

    @Override public double getX() { return x; }

    @Override public double getY() { return y; }

    @Override public double getZ() { return z; }

    @Override public float getYaw() { return yaw; }

    @Override public double getHeight() { return height; }

    // As Paper: a removed entity or one carrying passengers stays (a player drops them); a passenger is dismounted first.
    @Override public boolean teleport(Location location) {
        if (removed || dead) return false;
        if (this instanceof Player) for (HostEntity p : new ArrayList<>(passengers)) removePassenger(p);
        if (!passengers.isEmpty()) return false;
        if (vehicle != null) vehicle.removePassenger(this);
        moveTo(location);
        return true;
    }

    @Override public void remove() { despawn(); }

    @Override public boolean isValid() { return !removed && !dead; }

    @Override public boolean isDead() { return removed || dead; }

    @Override public Vector getVelocity() { return velocity.clone(); }

    @Override public void setVelocity(Vector v) { velocity = v.clone(); }

    /**
     * The angles are stored as given; Bukkit normalises yaw and pitch here and rejects values that
     * are not finite.
     */
    @Override public void setRotation(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
    }

    // Standing on something solid right under the feet.
    @Override public boolean isOnGround() {
        // Paper returns the on-ground flag its movement physics keeps; here it is only the type of
        // the block 0.01 below the feet, so slabs, stairs and the edges of blocks are judged by
        // that one block.
        return vehicle == null && world.getType(fl(x), fl(y - 0.01), fl(z)).isSolid();
    }

    /**
     * Only a WATER block at the feet counts here, so waterlogged blocks, water higher up the body
     * and bubble columns give false, unlike Paper's fluid check.
     */
    @Override public boolean isInWater() { return world.getType(fl(x), fl(y), fl(z)) == Material.WATER; }

    static int fl(double d) { return (int) Math.floor(d); }

    @Override public float getFallDistance() { return fallDistance; }

    @Override public void setFallDistance(float distance) { fallDistance = distance; }

    @Override public void setFireTicks(int ticks) { fireTicks = ticks; }

    @Override public boolean addPassenger(Entity passenger) {
        if (!(passenger instanceof HostEntity h) || h == this || h.removed || removed) return false;
        if (h.vehicle != null) h.vehicle.removePassenger(h);
        passengers.add(h);
        h.vehicle = this;
        h.moveTo(new Location(world, x, y + getHeight(), z, yaw, h.pitch));
        return true;
    }

    @Override public boolean removePassenger(Entity passenger) {
        if (!(passenger instanceof HostEntity h) || !passengers.remove(h)) return false;
        h.vehicle = null;
        return true;
    }

    @Override public boolean isInsideVehicle() { return vehicle != null; }

    @Override public void setPose(Pose pose, boolean fixed) {
        this.pose = pose;
        poseFixed = fixed;
    }

    @Override public boolean isSneaking() { return sneaking; }

    @Override public Component customName() { return customName; }

    @Override public void customName(Component name) { customName = name; }

    @Override public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }

    @Override public void setPersistent(boolean persistent) { this.persistent = persistent; }

    @Override public void setGravity(boolean gravity) { this.gravity = gravity; }

    @Override public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }

    @Override public void setSilent(boolean silent) { this.silent = silent; }

    @Override public void setGlowing(boolean glowing) { this.glowing = glowing; }

    @Override public void setVisibleByDefault(boolean visible) { visibleByDefault = visible; }

    @Override public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    @Override public String toString() { return describe(); }
}
