// Stand-in for Minecraft 1.20.1's net.minecraft.client.Camera: a position and a yaw/pitch rotation (JOML), set by the host.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = new Vec3(0, 0, 0);
    private float xRot, yRot;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0F, 0F, 1F);

    public Vec3 m_90583_() { return position; }
    public Vector3f m_253058_() { return forwards; }
    public Quaternionf m_253121_() { return rotation; }

    /** setPosition. */
    public void m_90584_(Vec3 pos) { this.position = pos; }
    /** setRotation(yRot, xRot) in degrees: yaw 0 looks to +Z, 90 to -X; positive pitch looks down. */
    public void m_90572_(float yRot, float xRot) {
        this.yRot = yRot; this.xRot = xRot;
        rotation.rotationYXZ(-yRot * ((float) Math.PI / 180F), xRot * ((float) Math.PI / 180F), 0F);
        forwards.set(0F, 0F, 1F).rotate(rotation);
    }
}
