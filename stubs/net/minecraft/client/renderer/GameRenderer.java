// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.GameRenderer: holds the main camera and picks what it looks at.
package net.minecraft.client.renderer;

import java.util.Optional;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
    private final Camera mainCamera = new Camera();

    /** Reach of the pick ray, in blocks (survival reach). */
    public static final double PICK_RANGE = 4.5;

    public Camera m_109153_() { return mainCamera; }

    /** pick: sets Minecraft's hitResult to the nearest entity (the local player aside) whose box the camera's view ray
     *  meets within reach, else a miss at the ray's end (the stand-in world has no blocks). */
    public void m_109087_(float partialTicks) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) { mc.f_91077_ = null; return; }
        Vec3 eye = mainCamera.m_90583_();
        Vector3f f = mainCamera.m_253058_();
        Vec3 end = eye.m_82549_(new Vec3(f.x(), f.y(), f.z()).m_82541_().m_82490_(PICK_RANGE));
        Entity best = null;
        Vec3 bestHit = null;
        for (Entity e : mc.f_91073_.entities()) {
            if (e == mc.f_91074_ || e.m_213877_()) continue;
            Optional<Vec3> hit = e.m_20191_().m_82371_(eye, end);
            if (hit.isPresent() && (bestHit == null || hit.get().m_82557_(eye) < bestHit.m_82557_(eye))) { best = e; bestHit = hit.get(); }
        }
        mc.f_91077_ = best != null ? new EntityHitResult(best, bestHit)
                : BlockHitResult.m_82426_(end, Direction.UP, BlockPos.m_274561_(end.f_82479_, end.f_82480_, end.f_82481_));
    }
    public static ShaderInstance m_172811_() { return POSITION_COLOR; }
}
