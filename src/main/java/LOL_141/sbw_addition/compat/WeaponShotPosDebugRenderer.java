/*
 * Runs a client-side overlay that, at the after-particles render stage of each frame, gathers
 * editable points from nearby vehicles, picks the one closest to the view ray, publishes it as the
 * static aim for the editor, and draws every point see-through. onRenderLevel drives the flow:
 * ShotPosEditor.updateDrag, then collect builds Space groups of Points, then pick, then
 * drawXrayShapes, then either damage-rate labels or the focused OBB wireframe. Each Space holds a
 * world transform with its derived unit axes and per-axis scale, and each Point holds a writer
 * callback into the vehicle data or ObbEditor. A write through the published Aim therefore changes
 * live data, and collect shows the result on the next frame.
 */
package LOL_141.sbw_addition.compat;

import LOL_141.sbw_addition.coremod.ObbDamageBridge;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.gun.ShootPos;
import com.atsuishio.superbwarfare.data.vehicle.DefaultVehicleData;
import com.atsuishio.superbwarfare.data.vehicle.subdata.CameraPos;
import com.atsuishio.superbwarfare.data.vehicle.subdata.OBBInfo;
import com.atsuishio.superbwarfare.data.vehicle.subdata.SeatInfo;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.joml.Vector4d;

/**
 * 开发调试叠加层：在载具上透视绘制武器出弹点、座位 / 相机、炮塔 / 炮管轴心以及 OBB，
 * 并按视线拾取最近的点位，供 {@link ShotPosEditor} 拖动编辑。
 *
 * <p>仅在碰撞箱显示开启、开发模式开启、有编辑权限且玩家不在载具里时渲染。
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "sbw_addition")
public final class WeaponShotPosDebugRenderer {

    /**
     * Checked through ModList in onRenderLevel before any collection or drawing takes place.
     */
    private static final String SBW_MOD_ID = "superbwarfare";

    /**
     * Radius in blocks. It is compared squared (96 × 96 = 9216) against the vehicle's distance to
     * the camera, and again against each OBB centre when labelling.
     */
    private static final double RENDER_RANGE = 96.0;
    /** 点位小方块 / 圆圈的半边长；选中时乘以 {@link #HIT_SCALE}。 */
    private static final float DOT = 0.06F;
    /**
     * A picked dot grows from 0.06 to 0.108 half-size, and its line width is scaled by the same
     * factor.
     */
    private static final float HIT_SCALE = 1.8F;
    /**
     * Pixel widths. They are multiplied by pixelWidthScale, and addRibbon then multiplies by
     * camera distance, so lines stay about this many pixels wide on screen.
     */
    private static final float LINE_PX = 2.5F;
    private static final float ARROW_PX = 3.5F;

    /** 高亮坐标轴箭头的线宽倍率。 */
    private static final float AXIS_HL_SCALE = 1.7F;
    /**
     * Indexed by axis 0, 1, 2 for X, Y, Z. Used for arrows, face handles and rotation rings.
     */
    private static final float[][] AXIS_COLORS = {{1.0F, 0.30F, 0.30F}, {0.35F, 1.0F, 0.35F}, {0.40F, 0.60F, 1.0F}};

    /**
     * Fixed colours for seat positions, camera positions and zoom camera positions, so these read
     * apart from the per-weapon palette.
     */
    private static final float[] SEAT_COLOR = {1.0F, 0.78F, 0.30F};
    private static final float[] SEAT_CAMERA_COLOR = {0.35F, 0.85F, 0.78F};
    private static final float[] SEAT_ZOOM_COLOR = {0.78F, 0.62F, 0.95F};

    /** 长方体线框的 12 条边（顶点下标的三个位分别对应三轴的 -/+）。 */
    private static final int[][] BOX_EDGES = {
            {0,1},{1,3},{3,2},{2,0},
            {4,5},{5,7},{7,6},{6,4},
            {0,4},{1,5},{2,6},{3,7}
    };

    /** 各武器按遍历顺序循环使用的颜色。 */
    private static final float[][] PALETTE = {
            {0.53F, 0.81F, 0.92F},   // 浅天蓝
            {0.40F, 0.92F, 0.40F},   // 薄荷绿
            {1.00F, 0.65F, 0.25F},   // 橙
            {1.00F, 0.44F, 0.80F},   // 粉
            {0.95F, 0.92F, 0.35F},   // 黄
            {0.32F, 0.92F, 0.92F},   // 青
            {0.72F, 0.56F, 1.00F},   // 紫
            {1.00F, 0.45F, 0.28F},   // 玫瑰
            {0.40F, 0.92F, 0.66F},   // 海绿
            {0.62F, 0.76F, 1.00F}    // 淡蓝
    };

    /** 炮塔轴心（TurretPos，Vehicle 变换下）。 */
    private static final float[] TURRET_POS_COLOR = {1.0F, 0.60F, 0.12F};

    /**
     * Passed as the light value when billboard text is drawn.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;

    /**
     * Shared by the OBB handle Space in collectObbs and the wireframe in drawFocusedObb.
     */
    private static final float[] OBB_COLOR = {0.35F, 0.78F, 1.0F};

    /** 炮管轴心（BarrelPos，Turret 变换下）。 */
    private static final float[] BARREL_POS_COLOR = {0.75F, 0.95F, 0.25F};

    /** 乘客武器站炮管轴心（WeaponStation 变换下）。 */
    private static final float[] WEAPON_STATION_BARREL_COLOR = {1.0F, 0.45F, 0.80F};

    /** 本帧视线拾取到的点位，没有则为 {@code null}。 */
    private static Aim aim;

    /** 本帧视线拾取到的点位，没有则为 {@code null}。 */
    public static Aim aim() {
        // Written only in onRenderLevel. It is cleared at the start of each after-particles pass,
        // so callers see the current frame's pick, or null once the overlay turns off.
        return aim;
    }

    /** 玩家当前是否骑乘着某个实体。 */
    public static boolean ridingVehicle() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null && mc.f_91074_.m_20202_() != null;
    }

    /**
     * 叠加层是否可用：碰撞箱显示已开启、开发模式开启（{@link DevDebugConfig#isEnabled()}）、
     * 有编辑权限（{@link DevDebugConfig#canUseEditor()}），且玩家不在载具里。
     */
    public static boolean hitboxesEnabled() {
        // If any of these is false, onRenderLevel leaves aim null and draws nothing, so the editor
        // has no target.
        return Minecraft.m_91087_().m_91290_().m_114377_()
                && DevDebugConfig.isEnabled()
                && DevDebugConfig.canUseEditor()
                && !ridingVehicle();
    }

    /** {@link #hitboxesEnabled()} 的别名。 */
    public static boolean editorActive() {
        return hitboxesEnabled();
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Other stages return before touching aim, so a pick made in this stage stays readable for
        // the rest of the frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        // Cleared before every early return, so unloading the mod, turning off the overlay or
        // losing the world leaves no stale target for the editor.
        aim = null;
        // 未加载 superbwarfare 时直接返回，不触碰其类。
        if (!net.minecraftforge.fml.ModList.get().isLoaded(SBW_MOD_ID)) {
            return;
        }
        if (!hitboxesEnabled()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Both are needed below: collect iterates the level's entities, and the camera comes from
        // the renderer.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }
        Camera camera = mc.f_91063_.m_109153_();
        Vec3 cam = camera.m_90583_();

        // 先推进拖动状态，再采集与拾取。
        ShotPosEditor.updateDrag(mc);

        // The partial tick is passed through, so points follow the interpolated vehicle pose
        // rather than the last tick's pose.
        List<Space> spaces = collect(mc, cam, event.getPartialTick());
        Point hit = pick(spaces, cam, camera);
        if (hit != null) {
            // Copies the owning Space's axes and scale, and uses the same arrowLength as
            // drawXrayShapes, so the editor's drag math matches the arrows drawn.
            aim = new Aim(hit.space.vehicle, hit.space.typeId, hit.editId, hit.label,
                    hit.world, hit.local, hit.space.axes, hit.space.axisScale,
                    arrowLength(hit.world, cam), hit.writer, hit.dragBase, hit.ringAxis,
                    hit.faceHandle, hit.space.transformName);
        }

        // 旋转环直接用自己的轴，否则按视线挑箭头轴。
        ShotPosEditor.noteHover(aim == null ? -1
                : aim.ringAxis >= 0 ? aim.ringAxis
                : ShotPosEditor.pickArrowAxis(cam, lookVector(camera), aim));

        // Hover is reported before this check, so a frame with no points still tells the editor
        // -1.
        if (spaces.isEmpty()) {
            return;
        }
        PoseStack poseStack = event.getPoseStack();
        // The hit Point is passed so the drawing can enlarge and brighten it and add its axis
        // arrows.
        drawXrayShapes(mc, poseStack, cam, spaces, hit);
        // OBB edit mode decides whether every OBB gets a label or only the edited box is drawn.
        if (ObbEditor.mode() == ObbEditor.Mode.OFF) {
            // 非 OBB 编辑：标出范围内所有 OBB 的伤害倍率。
            drawAllDamageRates(mc, poseStack, cam);
        } else {
            // OBB 编辑中：只画当前编辑的 OBB 线框及其倍率。
            drawFocusedObb(mc, poseStack, cam, event.getPartialTick());
        }
    }

    /** 伤害倍率配色：0 青 → 1 白 → 2 黄 → 3 及以上红，中间线性插值。 */
    static int damageRateColor(float rate) {
        // Linear between integer stops. For example, a rate of 1.5 gives i = 1 and t = 0.5,
        // halfway from white to yellow, which is (1, 0.975, 0.625) and argb 0xFFFFF89F. Negative
        // rates clamp to cyan, and 3 or more take the red stop directly.
        float[][] stops = {{0.30F, 0.95F, 1.0F}, {1.00F, 1.00F, 1.0F}, {1.00F, 0.95F, 0.25F}, {1.00F, 0.25F, 0.25F}};
        float x = Math.max(0F, Math.min(3F, rate));
        int i = (int) Math.floor(x);
        // This branch is needed because stops[i + 1] would run past the array when x is exactly 3.
        if (i >= 3) return argb(stops[3]);
        float t = x - i;
        float[] a = stops[i];
        float[] b = stops[i + 1];
        return argb(new float[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t});
    }

    private static int argb(float[] c) {
        // Each channel is clamped to 0..1, then scaled and truncated, so 0.975 becomes 248. Alpha
        // is always opaque.
        int r = (int)(Math.max(0F, Math.min(1F, c[0])) * 255F) & 0xFF;
        int g = (int)(Math.max(0F, Math.min(1F, c[1])) * 255F) & 0xFF;
        int b = (int)(Math.max(0F, Math.min(1F, c[2])) * 255F) & 0xFF;
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /** 在范围内每辆载具的每个 OBB 上方标出其伤害倍率。 */
    private static void drawAllDamageRates(Minecraft mc, PoseStack poseStack, Vec3 cam) {
        // Controlled by its own toggle, separate from the marker toggles used in collect.
        if (!DevDebugConfig.showObbDamageRate()) return;
        if (mc.f_91073_ == null) return;
        double rangeSq = RENDER_RANGE * RENDER_RANGE;
        for (Entity e : mc.f_91073_.m_104735_()) {
            // Skips removed vehicles, vehicles in another level, and vehicles farther than
            // RENDER_RANGE from the camera.
            if (!(e instanceof VehicleEntity ve) || ve.m_213877_()
                    || ve.m_9236_() != mc.f_91073_ || ve.m_20238_(cam) > rangeSq) continue;
            List<OBBInfo> boxes;
            // A vehicle whose OBB data cannot be read is skipped without stopping the loop.
            try { boxes = ve.computed().getObb(); } catch (Throwable t) { continue; }
            if (boxes == null) continue;
            for (int i = 0; i < boxes.size(); i++) {
                OBBInfo box = boxes.get(i);
                try {
                    // Uses a partial tick of 1.0, unlike drawFocusedObb, which uses the frame's
                    // partial tick.
                    Matrix4d m = ve.getTransformFromString(ObbEditor.transformOf(box), 1.0F);
                    if (m == null) continue;
                    Vec3 center = transformPoint(m, box.getPosition());
                    // A second range check on the box centre itself, because a large vehicle can
                    // be in range while one of its boxes is not.
                    if (center == null || center.m_82546_(cam).m_82556_() > rangeSq) continue;
                    // Looked up by list index, so the rate matches the box only while getObb keeps
                    // the same order.
                    float rate = ObbDamageBridge.rateAt(ve, i);
                    // Raised along world Y by the box's Y size, used as a half-extent by
                    // addOrientedBox, plus 0.35, so the label sits just above the top face.
                    drawBillboardText(mc, poseStack,
                            center.m_82520_(0, Math.abs(box.getSize().f_82480_) + 0.35, 0).m_82546_(cam),
                            String.format("%.2f", rate), damageRateColor(rate));
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /** 画出 {@link ObbEditor} 当前编辑的 OBB 线框，并在其上方标出伤害倍率。 */
    private static void drawFocusedObb(Minecraft mc, PoseStack poseStack, Vec3 cam, float partialTick) {
        try {
        VehicleEntity ve = ObbEditor.vehicle();
        int idx = ObbEditor.index();
        // No edit target, or no selected box: nothing to draw.
        if (ve == null || idx < 0) return;
        OBBInfo box = ObbEditor.currentBox();
        if (box == null) return;
        // The same partial tick as the handles, so a moving box and its handles line up.
        Matrix4d m = ve.getTransformFromString(ObbEditor.transformOf(box), partialTick);
        if (m == null) return;
        Vec3 centerWorld = transformPoint(m, box.getPosition());
        if (centerWorld == null) return;
        // The axes are unit vectors from obbAxes, so the scale stays at one and the size is
        // applied directly in world units.
        Vec3[] axes = obbAxes(ve, box, partialTick);
        double[] scale = {1, 1, 1};
        Vec3 half = box.getSize();

        // Saved so the finally block can restore it even if building the geometry throws.
        float[] prevShaderColor = RenderSystem.getShaderColor();
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        try {
            RenderSystem.setShader(GameRenderer::m_172811_);
            RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
            float pxPerBlock = pixelWidthScale(mc);
            BufferBuilder buf = Tesselator.m_85913_().m_85915_();
            // Quads in position-colour format. Each ribbon adds exactly four vertices.
            buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            // 线宽约 3px，比点位线框更粗。
            addOrientedBox(buf, poseStack.m_85850_().m_252922_(), centerWorld.m_82546_(cam), axes, scale, half,
                    OBB_COLOR, 3.0F * pxPerBlock);
            // All box edges go out in a single draw call.
            BufferUploader.m_231202_(buf.m_231175_());
        } finally {
            RenderSystem.setShaderColor(prevShaderColor[0], prevShaderColor[1], prevShaderColor[2], prevShaderColor[3]);
            RenderSystem.enableCull();
            RenderSystem.enableDepthTest();
        }

        // The label is grey when the edited rate is exactly 1.0 and orange otherwise, 0.5 above
        // the box's Y size.
        drawBillboardText(mc, poseStack, centerWorld.m_82520_(0, half.f_82480_ + 0.5, 0).m_82546_(cam),
                ObbEditor.fmtRate(ObbEditor.damageRate()), ObbEditor.damageRate() == 1.0F ? 0xFFB8B8C0 : 0xFFFFA030);
        } catch (Throwable ignored) {
            // 单个实体出错不影响整帧渲染。
        }
    }

    /** 在世界空间画一段始终正对相机、穿透显示的文字。 */
    private static void drawBillboardText(Minecraft mc, PoseStack poseStack, Vec3 relCamera, String text, int color) {
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        // Pushed and popped around the text, so the caller's pose is unchanged afterwards.
        poseStack.m_85836_();
        poseStack.m_85837_(relCamera.f_82479_, relCamera.f_82480_, relCamera.f_82481_);
        poseStack.m_252781_(mc.f_91063_.m_109153_().m_253121_());
        // Negative X and Y flip the font's screen-style axes into world space, so the text reads
        // upright. The 0.025 factor sets its world size.
        poseStack.m_85841_(-0.025F, -0.025F, 0.025F);
        Matrix4f mat = poseStack.m_85850_().m_252922_();
        // The background alpha from the options is shifted into the top byte of the colour.
        int bg = (int) (mc.f_91066_.m_92141_(0.25F) * 255.0F) << 24;
        // Centred horizontally by starting at minus half the string width.
        mc.f_91062_.m_271703_(text, -mc.f_91062_.m_92895_(text) / 2.0F, 0.0F, color, false, mat, buffers,
                Font.DisplayMode.SEE_THROUGH, bg, FULL_BRIGHT);
        poseStack.m_85849_();
        // 立即提交，避免文字被之后的几何遮住。
        buffers.m_109911_();
    }

    /** 沿给定轴向的定向长方体线框。 */
    private static void addOrientedBox(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Vec3[] axes,
                                       double[] scale, Vec3 half, float[] color, float width) {
        // Corner index bits 0, 1 and 2 choose the sign on box axes X, Y and Z. Each BOX_EDGES pair
        // differs in exactly one bit, giving the 12 edges.
        Vec3[] c = new Vec3[8];
        for (int j = 0; j < 8; j++) {
            double sx = ((j & 1) == 0 ? -1 : 1) * half.f_82479_ * scale[0];
            double sy = ((j & 2) == 0 ? -1 : 1) * half.f_82480_ * scale[1];
            double sz = ((j & 4) == 0 ? -1 : 1) * half.f_82481_ * scale[2];
            c[j] = center.m_82549_(axes[0].m_82490_(sx)).m_82549_(axes[1].m_82490_(sy)).m_82549_(axes[2].m_82490_(sz));
        }
        for (int[] e : BOX_EDGES) addRibbon(buffer, matrix, c[e[0]], c[e[1]], color, width);
    }

    // ---- 采集 ----

    /** 同一变换下的一组点位。 */
    private static final class Space {
        /**
         * Owning vehicle. Aim passes it to the editor.
         */
        final VehicleEntity vehicle;
        /** 载具实体类型 id。 */
        final String typeId;
        /** 点位所在的变换名。 */
        final String transformName;
        /**
         * Default colour for points that carry no colour of their own.
         */
        final float[] color;
        /** 局部坐标到世界坐标的变换。 */
        final Matrix4d transform;
        /** 局部 X/Y/Z 单位向量在世界空间的方向。 */
        final Vec3[] axes;
        /** 局部 X/Y/Z 单位长度对应的世界长度。 */
        final double[] axisScale;
        /**
         * Filled by addPoint and the OBB helpers. A Space is added to the output only if this list
         * is non-empty.
         */
        final List<Point> points = new ArrayList<>();

        Space(VehicleEntity vehicle, String typeId, String transformName, float[] color, Matrix4d transform,
              Vec3[] axes, double[] axisScale) {
            this.vehicle = vehicle; this.typeId = typeId; this.transformName = transformName; this.color = color;
            this.transform = transform; this.axes = axes; this.axisScale = axisScale;
        }
    }

    /** 一个可拾取、可编辑的点位。 */
    private static final class Point {
        final Space space;
        /**
         * Together with the Space's typeId, this keys the session edits in ShotPosEditor.
         */
        final String editId;
        final String label;
        /** 变换空间内的局部坐标。 */
        final Vec3 local;
        /**
         * Absolute world position at collection time. Drawing and picking subtract the camera
         * position from it.
         */
        final Vec3 world;
        /**
         * Receives a new local value and stores it into vehicle data or ObbEditor.
         */
        final Consumer<Vec3> writer;
        /** 画成圆圈而非小方块。 */
        final boolean circle;
        /** 拖动计算的起点值。 */
        final Vec3 dragBase;
        /** 旋转环所绕的轴，非旋转环为 -1。 */
        final int ringAxis;
        /** 缩放面手柄 {轴, 符号}，否则为 {@code null}。 */
        final int[] faceHandle;
        /** 覆盖所属 {@link Space} 的颜色，{@code null} 时用 Space 的颜色。 */
        final float[] color;

        Point(Space space, String editId, String label, Vec3 local, Vec3 world, Consumer<Vec3> writer,
              boolean circle, Vec3 dragBase) {
            // Plain points have no ring axis, no face handle and no colour override.
            this(space, editId, label, local, world, writer, circle, dragBase, -1, null, null);
        }

        Point(Space space, String editId, String label, Vec3 local, Vec3 world, Consumer<Vec3> writer,
              boolean circle, Vec3 dragBase, int ringAxis, int[] faceHandle, float[] color) {
            this.space = space; this.editId = editId; this.label = label; this.local = local;
            this.world = world; this.writer = writer; this.circle = circle; this.dragBase = dragBase;
            this.ringAxis = ringAxis; this.faceHandle = faceHandle; this.color = color;
        }
    }

    /** 视线拾取到的点位，供编辑器读取与写回。 */
    public static final class Aim {
        public final VehicleEntity vehicle;
        public final String typeId;
        public final String editId;
        public final String label;
        public final Vec3 world;
        public final Vec3 local;
        public final Vec3[] axes;  // 单位局部 X/Y/Z 的世界方向
        public final double[] axisScale;  // 每轴局部单位对应的世界长度
        /**
         * Same value drawXrayShapes uses for the arrows on this point.
         */
        public final double arrowLen;
        /**
         * Kept private. The editor reaches it only through write.
         */
        private final Consumer<Vec3> writer;
        /** 拖动起点；未给出时取 {@link #local}。 */
        public final Vec3 dragBase;
        /** 旋转环所绕的轴，否则为 -1。 */
        public final int ringAxis;
        /** 缩放面手柄 {轴, 符号}，否则为 {@code null}。 */
        public final int[] faceHandle;
        public final String transformName;

        Aim(VehicleEntity vehicle, String typeId, String editId, String label, Vec3 world, Vec3 local,
            Vec3[] axes, double[] axisScale, double arrowLen, Consumer<Vec3> writer, Vec3 dragBase,
            int ringAxis, int[] faceHandle, String transformName) {
            this.vehicle = vehicle; this.typeId = typeId; this.editId = editId; this.label = label;
            this.world = world; this.local = local; this.axes = axes; this.axisScale = axisScale;
            // If no drag base is given, dragging starts from the point's local coordinate.
            this.arrowLen = arrowLen; this.writer = writer; this.dragBase = dragBase == null ? local : dragBase;
            this.ringAxis = ringAxis; this.faceHandle = faceHandle; this.transformName = transformName;
        }

        /** 把新值写回该点位。 */
        public void write(Vec3 value) {
            // Runs the callback from collection time, which may change the vehicle's data in place
            // or go through ObbEditor.
            writer.accept(value);
        }
    }

    private WeaponShotPosDebugRenderer() {
    }

    /** 采集范围内所有载具的点位；OBB 编辑中只采集被编辑载具的 OBB 手柄。 */
    private static List<Space> collect(Minecraft mc, Vec3 cam, float partialTick) {
        List<Space> out = new ArrayList<>();
        double rangeSq = RENDER_RANGE * RENDER_RANGE;
        for (Entity e : mc.f_91073_.m_104735_()) {
            if (!(e instanceof VehicleEntity ve) || ve.m_213877_()
                    || ve.m_9236_() != mc.f_91073_ || ve.m_20238_(cam) > rangeSq) continue;
            // The registry id as a string. It keys session edits, so every vehicle of one type
            // shares the same edited values.
            String typeId = EntityType.m_20613_(ve.m_6095_()).toString();
            try {
                // In any OBB mode, weapons, seats and pivots are skipped entirely, and only the
                // focused vehicle contributes handles.
                if (ObbEditor.mode() != ObbEditor.Mode.OFF) {
                    if (ObbEditor.isFocused(ve, typeId)) collectObbs(ve, typeId, partialTick, out);
                    continue;
                }
                // This order sets draw order and breaks ties in pick, where the earlier point
                // wins.
                collectWeapons(ve, typeId, partialTick, out);
                collectSeats(ve, typeId, partialTick, out);
                collectPivots(ve, typeId, partialTick, out);
            } catch (Throwable ignored) {
                // 单个载具数据异常时跳过。
            }
        }
        return out;
    }

    /** 当前编辑 OBB 的手柄：移动模式为中心点，缩放模式为六个面手柄，旋转模式为三个轴环。 */
    private static void collectObbs(VehicleEntity ve, String typeId, float pt, List<Space> out) {
        OBBInfo box = ObbEditor.currentBox();
        int idx = ObbEditor.index();
        if (box == null || idx < 0) return;
        // The Space uses the box's own transform, so handles move with whatever part the box is
        // attached to.
        Space space = spaceOf(ve, typeId, OBB_COLOR, ObbEditor.transformOf(box), pt);
        if (space == null) return;
        boolean scaling = ObbEditor.mode() == ObbEditor.Mode.SCALE;
        boolean rotating = ObbEditor.mode() == ObbEditor.Mode.ROTATE;
        if (rotating) {
            // All three rings share the box centre and differ only in ringAxis, which pick and
            // drawXrayShapes use.
            for (int axis = 0; axis < 3; axis++) addRingPoint(space, axis, box);
        } else if (scaling) {
            for (int axis = 0; axis < 3; axis++) addFaceHandles(space, axis, box);
        } else {
            // Built directly like the face and ring handles: addPoint would re-apply the session edit
            // each frame through ObbEditor::applyPosition, which saves it on the server every frame.
            Vec3 center = box.getPosition();
            Vec3 world = transformPoint(space.transform, center);
            // Drawn as a circle. Its drag base is the current centre, and the writer goes through
            // ObbEditor.
            if (world != null) space.points.add(new Point(space, "OBB[" + idx + "].Position", "OBB #" + idx + " 中心",
                    center, world, ObbEditor::applyPosition, true, center));
        }
        if (!space.points.isEmpty()) out.add(space);
    }

    /** 某轴两侧的缩放面手柄；拖动一面时对面保持不动。 */
    private static void addFaceHandles(Space space, int axis, OBBInfo box) {
        // Two handles per axis, one on each face, at the centre plus or minus the half-extent
        // along that local axis.
        Vec3 center = box.getPosition();
        Vec3 half = box.getSize();
        for (int s = 0; s < 2; s++) {
            int sign = s == 0 ? -1 : 1;
            Vec3 local = withAxis(center, axis, component(center, axis) + sign * component(half, axis));
            Vec3 world = transformPoint(space.transform, local);
            if (world == null) continue;
            // Captured for the lambda, so each drag step works from this frame's box.
            Vec3 baseSize = half;
            Vec3 baseCenter = center;
            space.points.add(new Point(space, "OBB[" + ObbEditor.index() + "].Size",
                    "OBB #" + ObbEditor.index() + " 缩放 " + "XYZ".charAt(axis) + (sign > 0 ? "+" : "−"),
                    local, world, v -> {
                        // The editor drags from baseSize, so delta is how far the dragged face
                        // moved. For example, with centre 0 and half 1, dragging the + face by 0.4
                        // gives half 1.2 and centre 0.2, so the faces sit at 1.4 and -1.0.
                        // Dragging the − face by 0.4 gives half 0.8 and centre 0.2, so the faces
                        // sit at -0.6 and 1.0.
                        double delta = component(v, axis) - component(baseSize, axis);
                        double newHalf = component(baseSize, axis) + sign * delta / 2.0;
                        double newCenter = component(baseCenter, axis) + delta / 2.0;
                        ObbEditor.applyCenterAndSize(withAxis(baseCenter, axis, newCenter),
                                withAxis(baseSize, axis, newHalf));
                    }, false, baseSize, -1, new int[]{axis, sign}, AXIS_COLORS[axis]));
        }
    }

    /**
     * Any axis other than 0 or 1 is treated as Z.
     */
    private static double component(Vec3 v, int axis) {
        return axis == 0 ? v.f_82479_ : axis == 1 ? v.f_82480_ : v.f_82481_;
    }

    /**
     * Returns a new Vec3 with one component replaced. As in component, any axis other than 0 or 1
     * means Z.
     */
    private static Vec3 withAxis(Vec3 v, int axis, double value) {
        return axis == 0 ? new Vec3(value, v.f_82480_, v.f_82481_)
                : axis == 1 ? new Vec3(v.f_82479_, value, v.f_82481_) : new Vec3(v.f_82479_, v.f_82480_, value);
    }

    /** 绕某轴的旋转环手柄，以 OBB 中心为圆心。 */
    private static void addRingPoint(Space space, int ringAxis, OBBInfo box) {
        Vec3 center = box.getPosition();
        // The current rotation becomes the drag base, so a ring drag starts from the present
        // angles, not from zero.
        Vec3 rotation = ObbEditor.rotation();
        Vec3 world = transformPoint(space.transform, center);
        if (world == null) return;
        // Clamped only for the label letter and the colour lookup. The point keeps the unclamped
        // ringAxis.
        int a = Math.max(0, Math.min(2, ringAxis));
        space.points.add(new Point(space, "OBB[" + ObbEditor.index() + "].CustomRotate",
                "OBB #" + ObbEditor.index() + " 旋转 " + "XYZ".charAt(a),
                center, world, ObbEditor::applyRotation, true, rotation, ringAxis, null, AXIS_COLORS[a]));
    }

    /** 炮塔轴心、炮管轴心与乘客武器站炮管轴心。 */
    private static void collectPivots(VehicleEntity ve, String typeId, float pt, List<Space> out) {
        // Each pivot gets its own Space, because they live under the Vehicle, Turret and
        // WeaponStation transforms.
        if (!DevDebugConfig.showPivotMarkers()) return;
        DefaultVehicleData data = ve.computed();
        if (data == null) return;
        Vec3 turretPos = data.getTurretPos();
        if (turretPos != null) {
            Space space = spaceOf(ve, typeId, TURRET_POS_COLOR, "Vehicle", pt);
            if (space != null) {
                addPoint(space, "TurretPos", "炮塔轴心 TurretPos",
                        turretPos, data::setTurretPos, true);
                if (!space.points.isEmpty()) out.add(space);
            }
        }
        Vec3 barrelPos = data.getBarrelPos();
        if (barrelPos != null) {
            Space space = spaceOf(ve, typeId, BARREL_POS_COLOR, "Turret", pt);
            if (space != null) {
                addPoint(space, "BarrelPos", "炮管轴心 BarrelPos",
                        barrelPos, data::setBarrelPos, true);
                if (!space.points.isEmpty()) out.add(space);
            }
        }
        // 乘客武器站炮管轴心，仅在载具有乘客武器站时显示。
        if (data.getPassengerWeaponStationPos() != null) {
            Vec3 stationBarrel = data.getPassengerWeaponStationBarrelPos();
            if (stationBarrel != null) {
                Space space = spaceOf(ve, typeId, WEAPON_STATION_BARREL_COLOR, "WeaponStation", pt);
                if (space != null) {
                    addPoint(space, "PassengerWeaponStationBarrelPos", "乘客武器站炮管轴心 PassengerWeaponStationBarrelPos",
                            stationBarrel, data::setPassengerWeaponStationBarrelPos, true);
                    if (!space.points.isEmpty()) out.add(space);
                }
            }
        }
    }

    /** 各武器 ShootPos 的出弹点，在其自身变换下。 */
    private static void collectWeapons(VehicleEntity ve, String typeId, float pt, List<Space> out) {
        if (!DevDebugConfig.showWeaponMarkers()) return;
        Map<String, GunData> gunDataMap = ve.getGunDataMap();
        if (gunDataMap == null || gunDataMap.isEmpty()) return;
        int nGuns = 0;
        for (Map.Entry<String, GunData> en : gunDataMap.entrySet()) {
            // The counter advances for every entry, including skipped ones, so colour follows map
            // iteration order. The third gun gets orange, and the eleventh wraps back to the first
            // colour.
            float[] color = PALETTE[Math.floorMod(nGuns++, PALETTE.length)];
            ShootPos shootPos = en.getValue().get(GunProp.SHOOT_POS);
            if (shootPos == null) continue;
            List<Vec3> positions = shootPos.getPositions();
            if (positions == null || positions.isEmpty()) continue;
            Space space = spaceOf(ve, typeId, color, shootPos.getTransform(), pt);
            if (space == null) continue;
            // An index suffix is added to labels only when a gun has several positions.
            boolean multi = positions.size() > 1;
            for (int ai = 0; ai < positions.size(); ai++) {
                Vec3 pos = positions.get(ai);
                if (pos == null) continue;
                // Copied for the lambda. The writer replaces that element of the gun's position
                // list in place.
                int i = ai;
                addPoint(space, "Weapons." + en.getKey() + ".ShootPos.Positions[" + ai + "]",
                        multi ? en.getKey() + " #" + ai : en.getKey(), pos,
                        v -> positions.set(i, v));
            }
            if (!space.points.isEmpty()) out.add(space);
        }
    }

    /** 各座位的位置、相机位置与缩放相机位置。 */
    private static void collectSeats(VehicleEntity ve, String typeId, float pt, List<Space> out) {
        // Each toggle is read once. If both are off, seat data is never touched.
        boolean seats = DevDebugConfig.showSeatMarkers(), cameras = DevDebugConfig.showCameraMarkers();
        if (!seats && !cameras) return;
        List<SeatInfo> entries = ve.computed().seats();
        if (entries == null || entries.isEmpty()) return;
        for (int i = 0; i < entries.size(); i++) {
            SeatInfo entry = entries.get(i);
            // Labels number seats from 1, while edit ids index them from 0.
            String seat = "座位 " + (i + 1);
            if (seats) {
                // A Space per seat, because each seat names its own transform.
                Space seatSpace = spaceOf(ve, typeId, SEAT_COLOR, entry.transform, pt);
                if (seatSpace != null) {
                    addPoint(seatSpace, "Seats[" + i + "].Position", seat, entry.getPosition(),
                            entry::setPosition);
                    if (!seatSpace.points.isEmpty()) out.add(seatSpace);
                }
            }
            if (cameras) {
                CameraPos camPos = entry.getCameraPos();
                if (camPos != null) {
                    // The camera and zoom points share one Space under the camera's transform.
                    Space camSpace = spaceOf(ve, typeId, SEAT_CAMERA_COLOR, camPos.getTransform(), pt);
                    if (camSpace != null) {
                        addPoint(camSpace, "Seats[" + i + "].CameraPos.Position", seat + " 相机",
                                camPos.getPosition(), camPos::setPosition);
                        Vec3 zoom = camPos.getZoomPosition();
                        if (zoom != null) {
                            addPoint(camSpace, "Seats[" + i + "].CameraPos.ZoomPosition", seat + " 相机·缩放",
                                    zoom, camPos::setZoomPosition);
                        }
                        if (!camSpace.points.isEmpty()) out.add(camSpace);
                    }
                }
            }
        }
    }

    /** 按变换名取载具变换并算出各轴方向与尺度；取不到时返回 {@code null}。 */
    private static Space spaceOf(VehicleEntity ve, String typeId, float[] color, String transformName, float pt) {
        try {
            // The unit vectors are transformed as points with w = 1, and the origin is subtracted.
            // This gives each local axis's world direction and length. With a uniform scale of 2,
            // every axisScale is 2 and the axes are normalised.
            Matrix4d matrix = ve.getTransformFromString(transformName, pt);
            if (matrix == null) return null;
            Vector4d origin = matrix.transform(new Vector4d(0, 0, 0, 1));
            Vec3[] axes = new Vec3[3];
            double[] axisScale = new double[3];
            double[][] unit = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
            for (int i = 0; i < 3; i++) {
                Vector4d end = matrix.transform(new Vector4d(unit[i][0], unit[i][1], unit[i][2], 1));
                Vec3 d = new Vec3(end.x - origin.x, end.y - origin.y, end.z - origin.z);
                axisScale[i] = d.m_82553_(); // 单位局部增量的世界长度
                // A collapsed axis becomes the zero vector, which addArrow and addAxisRing skip.
                axes[i] = axisScale[i] < 1e-9 ? Vec3.f_82478_ : d.m_82490_(1.0 / axisScale[i]);
            }
            return new Space(ve, typeId, transformName, color, matrix, axes, axisScale);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void addPoint(Space space, String id, String label, Vec3 pos, Consumer<Vec3> writer) {
        // Weapon and seat points use boxes by default.
        addPoint(space, id, label, pos, writer, false);
    }

    /** {@code round} 为 true 时画成圆圈。 */
    private static void addPoint(Space space, String id, String label, Vec3 pos, Consumer<Vec3> writer,
                                 boolean round) {
        // The pivot is the position itself, and mirror is on, so the marker follows session edits.
        addPoint(space, id, label, pos, pos, writer, round, true);
    }

    /**
     * 添加一个点位。编辑器会话中已有该点的编辑值时，先写回该值并以其作为拖动起点；
     * {@code mirror} 为 true 时显示位置也跟随编辑值。
     */
    private static void addPoint(Space space, String id, String label, Vec3 pos, Vec3 pivot, Consumer<Vec3> writer,
                                 boolean round, boolean mirror) {
        // A missing position adds nothing.
        if (pos == null) return;
        Vec3 live = pos;
        Vec3 base = pivot == null ? pos : pivot;
        Vec3 sess = ShotPosEditor.sessionEdit(space.typeId, id);
        if (sess != null) {
            // While the session holds a value for this id, it is written back into the data on
            // every collection, so the edit persists over freshly computed data.
            writer.accept(sess);
            base = sess;
            if (mirror) live = sess;
        }
        // Uses the live value, so a mirrored marker shows the edited position.
        Vec3 world = transformPoint(space.transform, live);
        if (world == null) return;
        space.points.add(new Point(space, id, label, live, world, writer, round, base));
    }

    private static Vec3 transformPoint(Matrix4d matrix, Vec3 p) {
        // Treated as a point with w = 1. The resulting w is ignored.
        Vector4d w = matrix.transform(new Vector4d(p.f_82479_, p.f_82480_, p.f_82481_, 1));
        return new Vec3(w.x, w.y, w.z);
    }

    /** 坐标轴箭头长度，随距离增长并限制在 0.3~2.5 之间。 */
    public static double arrowLength(Vec3 world, Vec3 cam) {
        // About 12 percent of the distance. A point 10 blocks away gets 1.2, anything nearer than
        // 2.5 blocks gets 0.3, and anything beyond about 20.8 blocks gets 2.5.
        return Mth.m_14008_(world.m_82546_(cam).m_82553_() * 0.12, 0.3, 2.5);
    }

    /** 相机视线的单位向量；退化时返回 +Z。 */
    public static Vec3 lookVector(Camera camera) {
        Vector3f look = camera.m_253058_();
        Vec3 v = new Vec3(look.x(), look.y(), look.z());
        double len = v.m_82553_();
        // Normalised so dot products in pick and ringRayDistance give distances along the ray.
        return len < 1.0E-6 ? new Vec3(0, 0, 1) : v.m_82490_(1.0 / len);
    }

    /** 关闭深度测试透视绘制所有点位，以及选中点上的三轴箭头。 */
    private static void drawXrayShapes(Minecraft mc, PoseStack poseStack, Vec3 cam, List<Space> spaces, Point picked) {
        // Depth test and depth writes are off so markers show through the vehicle, and culling is
        // off so ribbons show from either side. All three are restored in finally.
        float[] prevShaderColor = RenderSystem.getShaderColor();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        try {
            RenderSystem.setShader(GameRenderer::m_172811_);
            RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
            float pxPerBlock = pixelWidthScale(mc);
            Matrix4f mat = poseStack.m_85850_().m_252922_();
            BufferBuilder buf = Tesselator.m_85913_().m_85915_();
            buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            for (Space space : spaces) {
                for (Point p : space.points) {
                    // Compared by identity with the Point that pick returned this frame.
                    boolean hot = p == picked;
                    float half = hot ? DOT * HIT_SCALE : DOT;
                    float[] color = p.color != null ? p.color : space.color;
                    float[] c = hot ? brighten(color) : color;
                    float w = (hot ? LINE_PX * HIT_SCALE : LINE_PX) * pxPerBlock;
                    // Camera-relative, because the pose matrix from the event is camera-relative
                    // and addRibbon measures distance from the origin.
                    Vec3 base = p.world.m_82546_(cam);
                    if (p.ringAxis >= 0) {
                        addAxisRing(buf, mat, base, space.axes, p.ringAxis, ringRadius(p.world, cam), c, w);
                    } else if (p.circle) {
                        addCircle(buf, mat, base, half, c, w);
                    } else {
                        addWireBox(buf, mat, base, half, c, w);
                    }
                }
            }
            // 选中的普通点位（非旋转环、非缩放面）画出三轴箭头。
            if (picked != null && picked.ringAxis < 0 && picked.faceHandle == null) {
                Vec3 base = picked.world.m_82546_(cam);
                double len = arrowLength(picked.world, cam);
                int hot = ShotPosEditor.highlightAxis(); // 高亮轴，-1 表示无
                for (int i = 0; i < 3; i++) {
                    boolean on = i == hot;
                    float w = (on ? ARROW_PX * AXIS_HL_SCALE : ARROW_PX) * pxPerBlock;
                    float[] c = on ? brighten(AXIS_COLORS[i]) : AXIS_COLORS[i];
                    addArrow(buf, mat, base, picked.space.axes[i], w, len, c);
                }
            }
            // Points and arrows go out in one draw call.
            BufferUploader.m_231202_(buf.m_231175_());
        } finally {
            RenderSystem.setShaderColor(prevShaderColor[0], prevShaderColor[1], prevShaderColor[2], prevShaderColor[3]);
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
        }
    }

    /** 正对相机的圆圈。 */
    private static void addCircle(BufferBuilder buffer, Matrix4f matrix, Vec3 base, float r, float[] color, float width) {
        // A point at the camera has no direction to face and is skipped.
        if (base.m_82556_() < 1e-9) return;
        Vec3 normal = base.m_82490_(-1).m_82541_();
        // The seed switches when the normal is near vertical, so the cross product does not
        // collapse.
        Vec3 seed = Math.abs(normal.f_82480_) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 u = normal.m_82537_(seed);
        if (u.m_82556_() < 1e-9) return;
        u = u.m_82541_();
        Vec3 v = normal.m_82537_(u).m_82541_();
        int segments = 24;
        Vec3 prev = null;
        // Running to segments inclusive repeats the first vertex, closing the loop with 24
        // ribbons.
        for (int i = 0; i <= segments; i++) {
            double a = Math.PI * 2.0 * i / segments;
            Vec3 cur = base.m_82549_(u.m_82490_(Math.cos(a) * r)).m_82549_(v.m_82490_(Math.sin(a) * r));
            if (prev != null) addRibbon(buffer, matrix, prev, cur, color, width);
            prev = cur;
        }
    }

    /** OBB 的三轴世界方向：载具旋转再依次叠加自定义旋转的 Y、X、Z。 */
    static Vec3[] obbAxes(VehicleEntity ve, OBBInfo box, float partialTick) {
        Quaterniond q;
        try {
            q = ve.getRotationFromString(box.getRotation(), partialTick);
        } catch (Throwable t) {
            // Falls back to identity if the rotation name cannot be resolved.
            q = new Quaterniond();
        }
        if (q == null) q = new Quaterniond();
        // Copied because JOML's mul changes the receiver, and the looked-up quaternion must not be
        // altered.
        q = new Quaterniond(q);
        Vec3 rotate = box.getCustomRotate();
        // Multiplying by Y, then X, then Z means a vector is turned by Z first, then X, then Y,
        // and then the vehicle rotation.
        q.mul(new Quaterniond().rotationY(Math.toRadians(rotate.f_82480_)));
        q.mul(new Quaterniond().rotationX(Math.toRadians(rotate.f_82479_)));
        q.mul(new Quaterniond().rotationZ(Math.toRadians(rotate.f_82481_)));
        Vec3[] axes = new Vec3[3];
        double[][] unit = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
        for (int i = 0; i < 3; i++) {
            Vector3d rv = q.transform(new Vector3d(unit[i][0], unit[i][1], unit[i][2]));
            Vec3 ax = new Vec3(rv.x, rv.y, rv.z);
            axes[i] = ax.m_82556_() < 1e-9 ? Vec3.f_82478_ : ax.m_82541_();
        }
        return axes;
    }

    /** 旋转环半径，随距离增长并限制在 0.18~1.6 之间；绘制与拾取共用。 */
    static double ringRadius(Vec3 base, Vec3 cam) {
        // About 16 percent of the distance. At 5 blocks it gives 0.8, nearer than about 1.1 blocks
        // it gives 0.18, and beyond 10 blocks it gives 1.6.
        return Math.max(0.18, Math.min(1.6, base.m_82546_(cam).m_82553_() * 0.16));
    }

    /** 绕 {@code axis} 的圆环，位于另外两轴张成的平面内。 */
    private static void addAxisRing(BufferBuilder buffer, Matrix4f matrix, Vec3 base, Vec3[] axes,
                                    int axis, double radius, float[] color, float width) {
        // The ring lies in the plane of the other two axes. For axis 0 these are Y and Z.
        Vec3 u = axes[(axis + 1) % 3];
        Vec3 v = axes[(axis + 2) % 3];
        if (u.m_82556_() < 1e-9 || v.m_82556_() < 1e-9) return;
        int segments = 32;
        Vec3 prev = null;
        for (int i = 0; i <= segments; i++) {
            double a = Math.PI * 2.0 * i / segments;
            Vec3 cur = base.m_82549_(u.m_82490_(Math.cos(a) * radius)).m_82549_(v.m_82490_(Math.sin(a) * radius));
            if (prev != null) addRibbon(buffer, matrix, prev, cur, color, width);
            prev = cur;
        }
    }

    private static void addWireBox(BufferBuilder buffer, Matrix4f matrix, Vec3 base, float half,
                                   float[] color, float width) {
        for (int[] e : BOX_EDGES) {
            // Uses corner, which gives a cube of half-size half around the point.
            addRibbon(buffer, matrix, base.m_82549_(corner(e[0], half)), base.m_82549_(corner(e[1], half)), color, width);
        }
    }

    private static void addArrow(BufferBuilder buffer, Matrix4f matrix, Vec3 base, Vec3 dir,
                                 float width, double len, float[] color) {
        // A zero-length axis from spaceOf draws nothing.
        if (dir.m_82556_() < 1e-9) return;
        Vec3 tip = base.m_82549_(dir.m_82490_(len));
        addRibbon(buffer, matrix, base, tip, color, width);
        Vec3 seed = Math.abs(dir.f_82480_) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 p = dir.m_82537_(seed);
        if (p.m_82556_() < 1e-9) return;
        p = p.m_82541_();
        Vec3 q = dir.m_82537_(p).m_82541_();
        // The head is four lines from the tip to points around a neck set 30 percent of the length
        // back, spread 13 percent sideways. With length 1.2, the neck is 0.36 back and spread
        // 0.156.
        double shaftLen = len * 0.30;
        double halfW = len * 0.13;
        Vec3 neck = tip.m_82546_(dir.m_82490_(shaftLen));
        addRibbon(buffer, matrix, tip, neck.m_82549_(p.m_82490_(halfW)), color, width);
        addRibbon(buffer, matrix, tip, neck.m_82546_(p.m_82490_(halfW)), color, width);
        addRibbon(buffer, matrix, tip, neck.m_82549_(q.m_82490_(halfW)), color, width);
        addRibbon(buffer, matrix, tip, neck.m_82546_(q.m_82490_(halfW)), color, width);
    }

    /** 一段面向相机的四边形线条，两端宽度按到相机的距离缩放以保持恒定像素宽。 */
    private static void addRibbon(BufferBuilder buffer, Matrix4f matrix, Vec3 a, Vec3 b,
                                  float[] color, float width) {
        // Both ends are camera-relative, so minus a points from a toward the camera. Crossing it
        // with the segment gives a side vector that makes the quad face the viewer.
        Vec3 along = b.m_82546_(a);
        double l = along.m_82553_();
        if (l < 1e-6) return;
        along = along.m_82490_(1.0 / l);
        Vec3 toA = a.m_82490_(-1);
        Vec3 perp = along.m_82537_(toA);
        double pl = perp.m_82553_();
        // A segment pointing straight at the camera has no usable side vector and is dropped.
        if (pl < 1e-4) return;
        perp = perp.m_82490_(1.0 / pl);
        // Each end gets its own half-width from its own distance, so a long line stays even in
        // screen width from end to end.
        Vec3 bl = perp.m_82490_(halfWidth(width, a));
        Vec3 br = perp.m_82490_(halfWidth(width, b));
        vertex(buffer, matrix, a.m_82549_(bl), color);
        vertex(buffer, matrix, a.m_82546_(bl), color);
        vertex(buffer, matrix, b.m_82546_(br), color);
        vertex(buffer, matrix, b.m_82549_(br), color);
    }

    private static double halfWidth(float width, Vec3 p) {
        // The width is per block at unit distance. For example, at 1080 pixels high with a 70
        // degree field of view, the scale is about 0.000648. A width of 2.5 pixels then gives
        // half-widths of about 1.25 pixels on screen at any distance.
        return width * p.m_82553_();
    }

    private static Vec3 corner(int idx, float h) {
        // Bit 0 is X, bit 2 is Y and bit 1 is Z. All half-extents are equal, so BOX_EDGES still
        // joins adjacent corners of the cube.
        return new Vec3((idx & 1) == 0 ? -h : h, (idx & 4) == 0 ? -h : h, (idx & 2) == 0 ? -h : h);
    }

    private static void vertex(BufferBuilder buffer, Matrix4f matrix, Vec3 p, float[] c) {
        // Alpha is fixed at 1. Position is narrowed to float for the vertex buffer.
        buffer.m_252986_(matrix, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_85950_(c[0], c[1], c[2], 1.0F).m_5752_();
    }

    /**
     * 每像素对应的、距相机单位距离处的世界宽度：优先取投影矩阵的 m11，
     * 不可用时按视场角设置估算。
     */
    private static float pixelWidthScale(Minecraft mc) {
        // Clamped to at least 1 to avoid dividing by zero for a zero-height window.
        int height = Math.max(1, mc.m_91268_().m_85442_());
        Matrix4f proj = RenderSystem.getProjectionMatrix();
        float m11 = proj == null ? 0.0F : proj.m11();
        float tanHalfFov;
        // For a perspective projection, m11 equals one over the tangent of half the vertical field
        // of view. The fov option is only the fallback.
        if (m11 > 0.0001F && Float.isFinite(m11)) {
            tanHalfFov = 1.0F / m11;
        } else {
            tanHalfFov = (float) Math.tan(Math.toRadians(mc.f_91066_.m_231837_().m_231551_().intValue() * 0.5));
        }
        // One pixel spans two times the half-fov tangent, divided by the height, at unit distance.
        // Callers pass pixel counts that addRibbon turns into half-widths.
        return tanHalfFov / height;
    }

    /** 选出离视线最近且在容差内的点位。 */
    private static Point pick(List<Space> spaces, Vec3 cam, Camera camera) {
        Vec3 look = lookVector(camera);
        Point best = null;
        double bestPerp = Double.MAX_VALUE;
        for (Space space : spaces) {
            for (Point p : space.points) {
                Vec3 toPoint = p.world.m_82546_(cam);
                double along = toPoint.m_82526_(look);
                if (along <= 0) continue; // 在相机后方
                // The tolerance grows with depth. A point 20 blocks ahead accepts a miss of 0.6
                // blocks, and anything within 5 blocks accepts 0.15.
                double tol = Math.max(0.15, along * 0.03);
                double perp;
                if (p.ringAxis >= 0) {
                    // 旋转环：视线与环平面交点到圆周的距离；NaN 表示不相交。
                    perp = ringRayDistance(cam, look, p.world, space.axes[p.ringAxis], ringRadius(p.world, cam));
                    tol = Math.max(0.12, along * 0.03);
                } else {
                    // The perpendicular distance from the point to the view ray.
                    perp = toPoint.m_82546_(look.m_82490_(along)).m_82553_();
                }
                if (Double.isNaN(perp) || perp > tol) continue;
                // A strict comparison, so on a tie the point collected first is kept.
                if (perp < bestPerp) { bestPerp = perp; best = p; }
            }
        }
        return best;
    }

    /** 射线与环所在平面的交点到圆周的距离；平行或交点在相机后方时为 NaN。 */
    private static double ringRayDistance(Vec3 cam, Vec3 dir, Vec3 base, Vec3 axis, double radius) {
        // The axis comes from space.axes and is unit length, so the radial step below removes
        // exactly its component.
        double denom = dir.m_82526_(axis);
        if (Math.abs(denom) < 1e-6) return Double.NaN;
        // The ray parameter where it meets the ring's plane. For example, a hit 0.7 from the
        // centre on a ring of radius 0.8 returns 0.1.
        double t = base.m_82546_(cam).m_82526_(axis) / denom;
        if (t <= 0) return Double.NaN;
        Vec3 hit = cam.m_82549_(dir.m_82490_(t));
        Vec3 rel = hit.m_82546_(base);
        Vec3 radial = rel.m_82546_(axis.m_82490_(rel.m_82526_(axis)));
        return Math.abs(radial.m_82553_() - radius);
    }

    /** 把颜色向白色提亮 45%。 */
    static float[] brighten(float[] c) {
        // Each channel moves 45 percent of the way toward 1, so 0.5 becomes 0.725 and 1 stays 1.
        return new float[]{
                c[0] + (1F - c[0]) * 0.45F,
                c[1] + (1F - c[1]) * 0.45F,
                c[2] + (1F - c[2]) * 0.45F
        };
    }

}
