// Stand-in host: a plain in-memory server behind the Paper API stand-in, so the WDCZ plug-in runs without Minecraft.
package standin.host;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.util.EulerAngle;

public class HostArmorStand extends HostLivingEntity implements ArmorStand {
    protected boolean marker, arms;
    protected EulerAngle leftArmPose, rightArmPose;

    public HostArmorStand(HostWorld world, Location at) {
        super(world, at);
        height = 1.975;
        width = 0.5;
    }

    @Override public double getHeight() { return marker ? 0 : height; }

    @Override public void setMarker(boolean marker) { this.marker = marker; }

    @Override public void setArms(boolean arms) { this.arms = arms; }

    @Override public void setLeftArmPose(EulerAngle pose) { leftArmPose = pose; }

    @Override public void setRightArmPose(EulerAngle pose) { rightArmPose = pose; }
}
