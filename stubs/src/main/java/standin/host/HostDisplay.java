// Stand-in host: a plain in-memory server behind the Paper API stand-in, so the WDCZ plug-in runs without Minecraft.
package standin.host;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

// What the display kinds share; the values are only stored.
public abstract class HostDisplay extends HostEntity implements Display {
    protected Transformation transformation = new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());
    protected int interpolationDuration, interpolationDelay, teleportDuration;
    protected float viewRange = 1, shadowRadius, displayWidth, displayHeight;
    protected Billboard billboard = Billboard.FIXED;
    protected Color glowColorOverride;
    protected Brightness brightness;

    protected HostDisplay(HostWorld world, Location at) {
        super(world, at);
    }

    /**
     * Paper refuses a null transformation; this stub stores it, and a later read then gives null.
     */
    @Override public void setTransformation(Transformation t) { transformation = t; }

    @Override public void setInterpolationDuration(int ticks) { interpolationDuration = ticks; }

    @Override public void setInterpolationDelay(int ticks) { interpolationDelay = ticks; }

    @Override public void setTeleportDuration(int ticks) {
        if (ticks < 0 || ticks > 59) throw new IllegalArgumentException("duration must be between 0-59 ticks");
        teleportDuration = ticks;
    }

    @Override public void setViewRange(float range) { viewRange = range; }

    @Override public void setShadowRadius(float radius) { shadowRadius = radius; }

    @Override public float getDisplayWidth() { return displayWidth; }

    @Override public void setDisplayWidth(float width) { displayWidth = width; }

    @Override public float getDisplayHeight() { return displayHeight; }

    @Override public void setDisplayHeight(float height) { displayHeight = height; }

    @Override public Billboard getBillboard() { return billboard; }

    @Override public void setBillboard(Billboard billboard) { this.billboard = billboard; }

    @Override public void setGlowColorOverride(Color color) { glowColorOverride = color; }

    @Override public void setBrightness(Brightness brightness) { this.brightness = brightness; }
}
