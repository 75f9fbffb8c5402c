// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package org.bukkit.entity;

import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.Vector;

public interface Entity extends PersistentDataHolder {
    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    double getX();

    double getY();

    double getZ();

    float getYaw();

    double getHeight();

    boolean teleport(Location location);

    void remove();

    boolean isValid();

    boolean isDead();

    Vector getVelocity();

    void setVelocity(Vector velocity);

    void setRotation(float yaw, float pitch);

    boolean isOnGround();

    boolean isInWater();

    float getFallDistance();

    void setFallDistance(float distance);

    void setFireTicks(int ticks);

    boolean addPassenger(Entity passenger);

    boolean removePassenger(Entity passenger);

    boolean isInsideVehicle();

    void setPose(Pose pose, boolean fixed);

    boolean isSneaking();

    Component customName();

    void customName(Component name);

    void setCustomNameVisible(boolean visible);

    void setPersistent(boolean persistent);

    void setGravity(boolean gravity);

    void setInvulnerable(boolean invulnerable);

    void setSilent(boolean silent);

    void setGlowing(boolean glowing);

    void setVisibleByDefault(boolean visible);
}
