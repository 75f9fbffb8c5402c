// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package org.bukkit.entity;

import org.bukkit.util.EulerAngle;

public interface ArmorStand extends LivingEntity {
    void setMarker(boolean marker);

    void setArms(boolean arms);

    void setLeftArmPose(EulerAngle pose);

    void setRightArmPose(EulerAngle pose);
}
