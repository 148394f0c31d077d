/*
 * Lets a developer edit SuperbWarfare vehicle positions in the running client. The aim that
 * WeaponShotPosDebugRenderer picks under the crosshair drives two things: a left-button drag that
 * moves a point along an axis or turns it around a ring, and a set of hotkeys, read each client
 * tick, that add, delete, reset, mirror or re-parent points and open the seat-weapon and
 * vehicle-config screens. A drag runs in three steps: onMouseButton freezes the origin, axis and
 * start values; updateDrag maps each new view ray to a value and applies it without saving;
 * endDrag or cancelDrag then saves or restores that value. Every edit goes through apply, which
 * records the change under "typeId|editId" in ShotPosSession's EDITS and ORIGINALS maps, and then
 * through persist, which patches the global default data, refreshes client and integrated-server
 * entities, and either saves files or marks the save as skipped. onRenderGui reads the same
 * session maps and drag state to draw the HUD.
 */
package LOL_141.sbw_addition.compat;

import LOL_141.sbw_addition.client.gui.SeatWeaponScreen;
import LOL_141.sbw_addition.client.gui.VehicleConfigScreen;
import LOL_141.sbw_addition.init.ModKeyMappings;

import com.atsuishio.superbwarfare.data.CustomData;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.gun.ShootPos;
import com.atsuishio.superbwarfare.data.vehicle.DefaultVehicleData;
import com.atsuishio.superbwarfare.data.vehicle.subdata.CameraPos;
import com.atsuishio.superbwarfare.data.vehicle.subdata.SeatInfo;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joml.Matrix4d;
import org.joml.Vector4d;
import org.lwjgl.glfw.GLFW;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * SuperbWarfare 载具坐标实时编辑。
 * <ul>
 *   <li>准星对准的坐标显示轴箭头/弧形环；鼠标左键沿轴拖动平移，拖动弧形环旋转。</li>
 *   <li>松开左键：退出拖动并把局部坐标写回。右键：取消本次拖动。</li>
 *   <li>按住 Shift 按 0.0625 网格（旋转按 15°）吸附。</li>
 * </ul>
 * <p>持久化由 {@link ShotPosPersistence} 负责；JSON 路径修改委托 {@link ShotPosJson}；
 * 高亮渲染/命中拾取委托 {@link WeaponShotPosDebugRenderer}。
 */
@Mod.EventBusSubscriber(modid = "sbw_addition", value = Dist.CLIENT)
public final class ShotPosEditor {

    /**
     * No instances are made; all state is static and shared by the event handlers below.
     */
    private ShotPosEditor() {}

    // 高亮坐标轴三色（X 红 / Y 绿 / Z 蓝）。
    private static final int[] AXIS_TEXT_COLORS = {-45747, -10879143, -10053121};
    /**
     * Indexed by axis 0, 1 and 2, the same numbering as AXIS_TEXT_COLORS and the component and
     * withComponent helpers.
     */
    private static final String[] AXIS_NAMES = {"X", "Y", "Z"};
    /**
     * Shift-snap step for translation drags: a value is rounded to the nearest multiple, so 0.65
     * becomes 10 × 0.0625 = 0.625.
     */
    private static final double SNAP_GRID = 0.0625;
    /** DefaultVehicleData 私有字段 weapons（原始武器 JSON）。 */
    private static Field weaponsField;
    /** 最近一次写回是否已同步到全局默认数据。 */
    private static boolean rawPatched = true;

    // ---------- 拖动状态 ----------
    /** 正在用鼠标沿轴拖动一个坐标 */
    private static volatile boolean dragging = false;
    /**
     * Index of the axis being dragged, -1 when idle; for a ring drag it is the ring's axis, and
     * the rotation angle is stored in that component.
     */
    private static int dragAxis = -1;
    /** 准星当前悬停的轴（0=X 1=Y 2=Z，-1=未对准任何轴） */
    private static volatile int hoverAxis = -1;
    /** 需要高亮的轴（拖动中优先于悬停轴） */
    public static int highlightAxis() { return dragging ? dragAxis : hoverAxis; }
    /** 由渲染层更新准星悬停轴 */
    public static void noteHover(int axis) { hoverAxis = axis; }
    /**
     * Aim captured at press time; updateDrag keeps writing to it even after the crosshair moves
     * off the point.
     */
    private static WeaponShotPosDebugRenderer.Aim dragAim;
    /** 拖动开始时冻结的原点 / 轴方向 / 起点局部坐标 / 起点分量 / 起点射线参数 / 轴的世界放大率 */
    private static Vec3 dragOrigin, dragAxisDir, dragStartLocal;
    /**
     * dragWorldPerLocal turns world distance along the axis into local units; it is 1.0 for ring
     * drags and whenever the axis scale is about zero.
     */
    private static double dragStartValue, dragStartT, dragWorldPerLocal;
    /** 弧形环旋转拖动：dragStartValue 为角度（度），dragStartT 存起始角（弧度） */
    private static boolean rotateDrag;
    /**
     * Shift-snap step in degrees for ring drags, so 41.46 rounds to 3 × 15 = 45.
     */
    private static final double ROTATE_SNAP_DEG = 15.0;

    /** 左键按下开始拖动，松开时退出拖动并写回；拖动中按右键取消。 */
    @SubscribeEvent
    public static void onMouseButton(InputEvent.MouseButton.Pre event) {
        // 右键：拖动中取消（还原到起点），不传给原版
        if (dragging && event.getAction() == GLFW.GLFW_PRESS && event.getButton() == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            // The start value is restored before the drag ends, so the left release that follows
            // finds dragging false and does nothing.
            cancelDrag();
            event.setCanceled(true);
            return;
        }
        // Any other button leaves the event to vanilla handling.
        if (event.getButton() != GLFW.GLFW_MOUSE_BUTTON_LEFT) return;
        // A release ends the drag even if the drag-edit switch was turned off meanwhile, so a drag
        // cannot stay stuck on.
        if (event.getAction() == GLFW.GLFW_RELEASE) {   // 松开：退出拖动并写回
            if (dragging) endDrag();
            return;
        }
        if (event.getAction() != GLFW.GLFW_PRESS) return; // 只在左键按下时开始拖动

        Minecraft mc = Minecraft.m_91087_();
        // Same player-present, no-screen-open condition that isEditingArmed checks; clicks made
        // inside menus never start a drag.
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;
        // 拖动编辑需要配置开关允许
        if (!DevDebugConfig.isDragEditAllowed()) return;
        // The aim is whatever the debug renderer last picked under the crosshair, so a press only
        // acts on a point that is currently highlighted.
        WeaponShotPosDebugRenderer.Aim aim = WeaponShotPosDebugRenderer.aim();
        if (aim == null) return;                        // 未命中坐标：不处理点击
        // Camera eye position and look direction; every hit test in this handler uses this ray.
        Vec3 eye = mc.f_91063_.m_109153_().m_90583_();
        Vec3 look = WeaponShotPosDebugRenderer.lookVector(mc.f_91063_.m_109153_());
        if (aim.ringAxis >= 0) {                        // 弧形环：按圆盘上的角度旋转
            // Ring hits are checked before arrows and face handles, so a ring wins when both are
            // under the crosshair.
            Vec3 ringDir = aim.axes[aim.ringAxis];
            // Start angle in radians on the ring plane; null when the view is edge-on to the ring,
            // and then no drag starts.
            Double start = ringAngle(eye, look, aim.world, ringDir);
            if (start == null) return;
            dragging = true;
            rotateDrag = true;
            dragAim = aim;
            dragOrigin = aim.world;
            dragAxis = aim.ringAxis;
            dragAxisDir = ringDir;
            // Ring drags start from dragBase rather than the session edit, and dragStartValue is
            // dragBase's component on the ring axis, read as degrees.
            dragStartLocal = aim.dragBase;
            dragStartValue = component(dragStartLocal, aim.ringAxis);
            dragStartT = start;
            dragWorldPerLocal = 1.0;
            event.setCanceled(true);
            return;
        }
        // A face handle names its own axis in element 0; otherwise the arrow nearest the ray
        // within tolerance is picked, and -1 lets the click through to vanilla.
        int axis = aim.faceHandle != null ? aim.faceHandle[0] : pickArrowAxis(eye, look, aim);
        if (axis < 0) return;
        // t is the position along the axis, in world units from aim.world, that lies nearest the
        // view ray; later rays are compared with it, so only the change in t matters.
        double t = axisParameter(eye, look, aim.world, aim.axes[axis]);
        if (Double.isNaN(t)) return;                    // 轴近乎平行于视线：无法稳定求交
        dragging = true;
        rotateDrag = false;
        dragAxis = axis;
        dragAim = aim;
        dragOrigin = aim.world;
        dragAxisDir = aim.axes[axis];
        // A translation drag starts from this session's last edit when there is one. This makes a
        // second drag continue from where the first one ended instead of jumping back. A face
        // handle starts from its dragBase, the current half size its writer measures from.
        dragStartLocal = aim.faceHandle != null ? aim.dragBase : ShotPosSession.EDITS.getOrDefault(originKey(aim), aim.dragBase);
        dragStartValue = component(dragStartLocal, axis);
        dragStartT = t;
        // For example, with an axis scale of 2.0 a move of 0.3 world units along the axis changes
        // the local value by 0.15; the 1.0e-9 guard avoids dividing by zero.
        dragWorldPerLocal = aim.axisScale[axis] > 1.0e-9 ? aim.axisScale[axis] : 1.0;
        event.setCanceled(true);                        // 拖动时吞掉本次点击，不触发开火
    }

    /**
     * 求视线射线与"法向为 axisDir、过 center 的圆盘平面"交点的方位角（弧度）。
     * 视线几乎平行于圆盘时返回 {@code null}。
     */
    private static Double ringAngle(Vec3 eye, Vec3 look, Vec3 center, Vec3 axisDir) {
        // denom is the cosine between the view and the ring's normal; below 1e-6 the view lies in
        // the plane and there is no single hit point.
        double denom = look.m_82526_(axisDir);
        if (Math.abs(denom) < 1e-6) return null;
        // s is the distance along the look ray to the plane: eye (0,5,0), look (0,-1,0) and a ring
        // at the origin with normal (0,1,0) give denom = -1 and s = -5 / -1 = 5.
        double s = center.m_82546_(eye).m_82526_(axisDir) / denom;
        Vec3 hit = eye.m_82549_(look.m_82490_(s)).m_82546_(center);   // 平面上命中点相对中心
        // A hit exactly at the ring centre has no direction, so no angle is returned.
        if (hit.m_82556_() < 1e-9) return null;
        // 平面上建一对基向量 u,v，取命中点方向角
        Vec3 ref = Math.abs(axisDir.f_82480_) > 0.9
                ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
        Vec3 u = axisDir.m_82537_(ref).m_82541_();
        // u and v are unit vectors perpendicular to each other and to the axis, so atan2 of the
        // hit's projections gives an angle in (-π, π] that depends only on the hit's direction,
        // not its distance.
        Vec3 v = axisDir.m_82537_(u).m_82541_();
        return Math.atan2(hit.m_82526_(v), hit.m_82526_(u));
    }

    /** 编辑是否处于激活状态：碰撞箱显示开启、无界面打开，且准星命中坐标或载具。 */
    private static boolean isEditingArmed() {
        // Being armed only controls swallowOtherKeybindsIfArmed; with hitboxes hidden, no other
        // key click is dropped.
        if (!WeaponShotPosDebugRenderer.hitboxesEnabled()) return false;
        Minecraft m = Minecraft.m_91087_();
        if (m.f_91074_ == null || m.f_91080_ != null) return false;
        if (WeaponShotPosDebugRenderer.aim() != null) return true;
        // Also armed when the crosshair is on a vehicle but no point is picked, so vehicle-wide
        // keys such as add-seat or config are not also taken by other bindings.
        return m.f_91077_ instanceof EntityHitResult ehr && ehr.m_82443_() instanceof VehicleEntity;
    }

    /** 拖动中取消攻击/使用交互，避免拖动时开火或挥手。 */
    @SubscribeEvent
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        // Cancels only during a drag, and only while the config still allows drag editing.
        if (!dragging) return;
        if (!DevDebugConfig.isDragEditAllowed()) return;
        if (event.isAttack() || event.isUseItem()) {
            event.setCanceled(true);
            event.setSwingHand(false);                  // 不播放挥手动画
        }
    }
    /**
     * Diagnostic lines from this class, marked with the same "[诊断]" prefix, go to this logger.
     */
    private static final Logger LOGGER = LogManager.getLogger("vehicle-addition.shotpos");
    // 乘坐状态诊断：上/下座位时在日志打印该载具的 yaw 与枢轴坐标。
    private static VehicleEntity lastRidingVehicle;

    // 编辑激活时清空其他快捷键的待处理点击——本模块的键和鼠标左/右键绑定除外。
    private static void swallowOtherKeybindsIfArmed() {
        // Called in the START phase of the client tick, before the queued clicks of other mappings
        // are read.
        if (!isEditingArmed()) return;
        Minecraft m = Minecraft.m_91087_();
        int swallowed = 0;
        for (KeyMapping km : m.f_91066_.f_92059_) {
            if (isOurs(km) || isMouseButton(km, m)) continue;
            boolean any = false;
            while (km.m_90859_()) any = true;
            if (any) swallowed++;
        }
        // Logs only when something was dropped, so an armed but idle editor writes nothing.
        if (swallowed > 0) {
            LOGGER.info("[诊断] 编辑激活：已吞掉 {} 个其他快捷键的点击", swallowed);
        }
    }

    /** 是否攻击/使用键绑定（这两个键不去动它们的点击状态）。 */
    private static boolean isMouseButton(KeyMapping km, Minecraft m) {
        // These two bindings are left to onMouseButton and onInteraction, which cancel them only
        // during a drag.
        return km == m.f_91066_.f_92096_ || km == m.f_91066_.f_92095_;
    }

    /** 是否本模块注册的快捷键。 */
    private static boolean isOurs(KeyMapping km) {
        // Compared by identity against the mappings this module registers.
        for (KeyMapping k : ModKeyMappings.all()) if (k == km) return true;
        return false;
    }

    /**
     * 拖动时把视线在当前轴上的位移换算成局部坐标变化量：
     * 除以轴的世界放大率还原为局部单位；弧形环则换算为角度变化（度）。
     */
    public static void updateDrag(Minecraft mc) {
        // Does nothing outside a drag. Each call recomputes the value from the frozen start and
        // the current ray, so repeated calls do not build up error.
        if (!dragging || dragAim == null) return;
        Camera camera = mc.f_91063_.m_109153_();
        Vec3 eye = camera.m_90583_();
        Vec3 look = WeaponShotPosDebugRenderer.lookVector(camera);
        if (rotateDrag) {                                         // 弧形环：换成角度值（度）
            Double angle = ringAngle(eye, look, dragOrigin, dragAxisDir);
            if (angle == null) return;
            // For example, a start value of 30 with a start angle of 0.0 rad and a current angle
            // of 0.2 rad gives 30 + 11.46 = 41.46 degrees, or 45 with Shift held.
            double value = dragStartValue + Math.toDegrees(angle - dragStartT);
            if (Screen.m_96638_()) value = Math.round(value / ROTATE_SNAP_DEG) * ROTATE_SNAP_DEG;
            // persist is false: the value only reaches the session map and the entity, and saving
            // waits for endDrag.
            apply(dragAim, withComponent(dragStartLocal, dragAxis, round6(value)), false);
            return;
        }
        // Uses the origin and axis frozen at press time, so the axis stays put while its point
        // moves.
        double t = axisParameter(eye, look, dragOrigin, dragAxisDir);
        // When the axis turns edge-on to the view, or its nearest point is behind the eye, the
        // last applied value stays.
        if (Double.isNaN(t)) return;
        // For example, start value 0.5, start t 2.0, current t 2.3 and scale 2.0 give 0.5 + 0.3 /
        // 2 = 0.65.
        double value = dragStartValue + (t - dragStartT) / dragWorldPerLocal;
        if (Screen.m_96638_()) value = Math.round(value / SNAP_GRID) * SNAP_GRID;
        // round6 trims float noise from the stored value, so 0.6500000001 becomes 0.65.
        apply(dragAim, withComponent(dragStartLocal, dragAxis, round6(value)), false);
    }

    /** 结束拖动：提交 OBB 待保存修改，并把当前坐标写回。 */
    private static void endDrag() {
        // Drag fields are cleared first, so highlightAxis falls back to the hover axis from now
        // on.
        dragging = false;
        rotateDrag = false;
        dragAxis = -1;
        // Runs on every endDrag, including the one structural calls when no drag is active, so
        // pending OBB changes are committed before points are added or deleted.
        ObbEditor.commitPending();
        if (dragAim != null) {
            // Saves the last applied value; after a cancel that removed the session edit, it falls
            // back to the aim's local value.
            Vec3 current = ShotPosSession.EDITS.getOrDefault(originKey(dragAim), dragAim.local);
            persist(dragAim, current);
        }
        // Clearing the aim makes updateDrag's null check stop any further drag updates.
        dragAim = null;
        dragOrigin = dragAxisDir = dragStartLocal = null;
    }

    public static boolean isDragging() { return dragging; }

    /** 取消拖动：把拖动中的坐标还原到起点，再正常结束拖动。 */
    private static void cancelDrag() {
        // There is nothing to restore if no start value was captured.
        if (dragAim != null && dragStartLocal != null) {
            String key = originKey(dragAim);
            apply(dragAim, dragStartLocal, false);
            // When the restored value equals the session original, the key is dropped from EDITS
            // so the HUD shows no delta or edit count for it; ORIGINALS keeps its entry.
            if (dragStartLocal.equals(ShotPosSession.ORIGINALS.get(key))) {
                ShotPosSession.EDITS.remove(key);       // 已还原到原始值 → 去掉该坐标的会话修改
            }
        }
        endDrag();
    }

    /**
     * 拾取视线射线对准的箭头轴：取离射线最近、且在容差内的一根。
     * 命中容差随距离放大，避免远处轴难以拾取。
     */
    public static int pickArrowAxis(Vec3 eye, Vec3 look, WeaponShotPosDebugRenderer.Aim aim) {
        // Stays -1 when no arrow lies within tolerance of the ray.
        int bestAxis = -1;
        double bestDist = Double.MAX_VALUE;
        for (int a = 0; a < 3; a++) {
            Vec3 axis = aim.axes[a];
            // A zero-length axis has no arrow to hit.
            if (axis.m_82556_() < 1.0e-9) continue;
            // The arrow is a segment from the point to arrowLen along the axis, not an endless
            // line, so the ray must pass near the arrow as drawn.
            Vec3 tip = aim.world.m_82549_(axis.m_82490_(aim.arrowLen));
            double segDist = raySegmentDistance(eye, look, aim.world, tip);
            if (Double.isNaN(segDist)) continue;
            // tx is the point's distance along the view direction from the eye.
            double tx = aim.world.m_82546_(eye).m_82526_(look);
            // The tolerance grows with distance so far arrows stay pickable: 0.3 at 10 blocks, and
            // the 0.1 floor for anything closer than about 3.33 blocks.
            double tolerance = Math.max(0.1, tx * 0.03);
            if (segDist > tolerance) continue;           // 离射线太远：准星没瞄着这根箭头
            // Only a strictly smaller distance wins, so a tie keeps the lower axis index.
            if (segDist < bestDist) {
                bestDist = segDist;
                bestAxis = a;
            }
        }
        return bestAxis;
    }

    /** 视线射线与「过 origin、朝向 dir」的轴线最近点在轴上的参数 t；近乎平行或在背后返回 NaN。 */
    private static double axisParameter(Vec3 rayOrigin, Vec3 dirRay, Vec3 origin, Vec3 dir) {
        // These are the closest points between two lines; the formulas below need both directions
        // to be unit length.
        Vec3 w0 = rayOrigin.m_82546_(origin);
        double b = dirRay.m_82526_(dir);
        double d = dirRay.m_82526_(w0);
        double e = dir.m_82526_(w0);
        // denom is the sine squared of the angle between the lines; 1.0e-4 rejects lines within
        // about 0.57° of parallel.
        double denom = 1.0 - b * b;                     // 两方向均为单位向量
        if (denom < 1.0e-4) return Double.NaN;
        double s = (b * e - d) / denom;                 // 视线参数（沿视线前向）
        // s is the ray's parameter; zero or negative means the nearest point lies at or behind the
        // eye.
        if (s <= 0.0) return Double.NaN;                // 箭头在背后
        // Example: axis through the origin along (1,0,0), eye at (2,1,-5) looking along (0,0,1):
        // w0 = (2,1,-5), b = 0, d = -5, e = 2, so s = 5 and t = 2, the axis point straight ahead.
        return (e - b * d) / denom;                     // 轴参数 t（世界单位）
    }

    /** 视线射线到线段 a→b 的最短距离；线段退化或不在视线前方返回 NaN。 */
    private static double raySegmentDistance(Vec3 origin, Vec3 dirRay, Vec3 a, Vec3 b) {
        // The direction is normalized only after the length check, which keeps axisParameter's
        // unit-length rule.
        Vec3 d = b.m_82546_(a);
        double len = d.m_82553_();
        if (len < 1.0e-9) return Double.NaN;
        d = d.m_82490_(1.0 / len);
        double t = axisParameter(origin, dirRay, a, d);
        if (Double.isNaN(t)) return Double.NaN;
        // Clamps the nearest point to the segment ends, so a ray passing beyond the tip is
        // measured to the tip.
        t = Mth.m_14008_(t, 0.0, len);
        Vec3 onSegment = a.m_82549_(d.m_82490_(t));
        Vec3 toSeg = onSegment.m_82546_(origin);
        double tsSeg = toSeg.m_82526_(dirRay);           // 沿视线的投影，必须在前方
        if (tsSeg <= 0.0) return Double.NaN;
        // Subtracting the part of toSeg that runs along the ray leaves its perpendicular distance
        // from the ray.
        return toSeg.m_82546_(dirRay.m_82490_(tsSeg)).m_82553_();
    }

    /** Vec3 单轴取分量（0=X 1=Y 2=Z）。 */
    private static double component(Vec3 v, int axis) {
        // Any index other than 0 or 1 is read as Z.
        return switch (axis) {
            case 0 -> v.f_82479_;
            case 1 -> v.f_82480_;
            default -> v.f_82481_;
        };
    }

    /**
     * Returns a copy of v with one component replaced, numbered as in component, so a drag changes
     * only its own axis.
     */
    private static Vec3 withComponent(Vec3 v, int axis, double value) {
        return switch (axis) {
            case 0 -> new Vec3(value, v.f_82480_, v.f_82481_);
            case 1 -> new Vec3(v.f_82479_, value, v.f_82481_);
            default -> new Vec3(v.f_82479_, v.f_82480_, value);
        };
    }

    // ---------- 供其他界面使用的 API ----------

    /** 查某坐标在本会话中的修改值；无修改返回 null。 */
    public static Vec3 sessionEdit(String typeId, String editId) {
        // Uses the same "typeId|editId" key that apply writes.
        return ShotPosSession.EDITS.get(editKey(typeId, editId));
    }

    private static String editKey(String typeId, String editId) {
        // For example, type "mod:tank" and edit "TurretPos" give "mod:tank|TurretPos".
        return typeId + "|" + editId;
    }

    /** 清掉会话数据缓存以及客户端实体上缓存的枪械数据。 */
    static void clearEntityCaches() {
        // Besides the session data cache, the gun maps of all client-side entities are cleared.
        ShotPosSession.invalidateDataCache();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null) ShotPosSession.clearGunMaps(mc.f_91073_.m_104735_());
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.START) {      // START 阶段先清掉其他键的点击，END 阶段再处理自己的键
            swallowOtherKeybindsIfArmed();
            return;
        }
        // A drag cannot outlive the hitbox display; hiding it ends the drag and saves its value.
        if (dragging && !WeaponShotPosDebugRenderer.hitboxesEnabled()) endDrag();
        ObbEditor.ensureStillValid();
        Minecraft mc = Minecraft.m_91087_();
        // Everything below needs a player and no open screen, so chat and keys wait until the menu
        // closes.
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;

        // 缓存失效标记被置起时，清掉客户端坐标缓存
        if (ShotPosSession.consumeClientCachesDirty()) clearEntityCaches();
        // 把排队的提示消息发到聊天框
        for (String p; (p = ShotPosPersistence.pollPendingChat()) != null; ) {
            // The whole queue is drained each tick; these messages go out as they are, without the
            // prefix that chat adds.
            mc.f_91074_.m_5661_(Component.m_237113_(p), false);
        }

        // Runs on every tick that gets this far, whether or not hitboxes are shown.
        traceRidingChange(mc);

        // One aim snapshot is used for every key below.
        WeaponShotPosDebugRenderer.Aim aim = WeaponShotPosDebugRenderer.aim();
        // All seven keys are drained every tick, even while hitboxes are hidden, so presses made
        // then do not fire later.
        boolean doAdd = consume(ModKeyMappings.SHOTPOS_ADD.get());
        boolean doDelete = consume(ModKeyMappings.SHOTPOS_DELETE.get());
        boolean doReset = consume(ModKeyMappings.SHOTPOS_RESET.get());
        boolean doPivotUp = consume(ModKeyMappings.SEAT_PIVOT_UP.get());
        boolean doPivotDown = consume(ModKeyMappings.SEAT_PIVOT_DOWN.get());
        boolean doConfig = consume(ModKeyMappings.VEHICLE_CONFIG.get());
        boolean doObbEdit = consume(ModKeyMappings.OBB_EDIT.get());
        // 按键总是先消费掉；碰撞箱显示关闭时不做任何处理
        if (!WeaponShotPosDebugRenderer.hitboxesEnabled()) return;

        // OBB 键：准星在武器坐标上=镜像 X 轴；否则交给 OBB 编辑
        if (doObbEdit) {
            // Any editId beginning with "Weapons." counts as a weapon point.
            if (aim != null && aim.editId.startsWith("Weapons.")) flipShotPosX(aim);
            else ObbEditor.pressF(mc);
        }
        // 配置键：OBB 编辑中打开伤害输入；否则打开对应的编辑界面
        if (doConfig) {
            // While OBB editing is on, the config key opens only the damage input, and the return
            // skips the add, delete, reset and pivot keys for this tick.
            if (ObbEditor.mode() != ObbEditor.Mode.OFF) { ObbEditor.openDamageInput(mc); return; }
            // -1 unless the aimed editId begins with "Seats[n]".
            int seatIdx = aim != null ? seatIndexOf(aim.editId) : -1;
            // 准星在武器坐标上且该武器属于某个座位 → 直接打开该座位的武器界面并定位到这把武器
            if (seatIdx < 0 && aim != null && aim.editId.startsWith("Weapons.")) {
                String w = weaponNameOf(aim.editId);
                int sOwn = ShotPosPersistence.seatOfWeapon(aim.typeId, w);
                if (sOwn >= 0 && aim.vehicle != null) {
                    List<String> wantSlots = ShotPosPersistence.seatWeaponSlots(aim.typeId, sOwn);
                    // A weapon missing from the seat's slot list opens row 0.
                    int wantRow = Math.max(0, wantSlots.indexOf(w));
                    refreshVehicle(aim.vehicle);
                    mc.m_91152_(new SeatWeaponScreen(aim.typeId, sOwn, wantRow));
                    return;
                }
            }
            // Seat points open that seat's weapon screen; everything else, including no aim, opens
            // the vehicle config screen.
            if (seatIdx >= 0) openSeatWeaponScreen(mc, aim, seatIdx);
            else openVehicleConfig(mc, aim);
        }
        if (doAdd) {
            // 枢轴坐标：按其对应的 transform 新增座位；其他坐标：插入一个新坐标；无准星：给对准的载具新增座位
            if (aim != null && PIVOT_TRANSFORMS.containsKey(aim.editId)) {
                // The pivot's transform name becomes the new seat's transform.
                String pt = PIVOT_TRANSFORMS.get(aim.editId);
                // The client copy and the integrated-server copy are both refreshed, so the result
                // shows without reloading the vehicle.
                String msg = ShotPosPersistence.requestOp("addSeat", aim.typeId, aim.editId, pt, aim.label, aim.local);
                refreshVehicle(aim.vehicle);
                refreshServerSide(aim.vehicle);
                chat(msg);
            } else if (aim != null) {
                String msg = ShotPosPersistence.requestOp("insert", aim.typeId, aim.editId, aim.transformName, aim.label, aim.local);
                refreshVehicle(aim.vehicle);
                refreshServerSide(aim.vehicle);
                chat(msg);
            } else {
                // With no point picked, a seat is added to the vehicle under the crosshair, if
                // any.
                addSeatOnAimedVehicle(mc);
            }
        }
        // Delete, reset and the pivot keys all need a picked point.
        if (aim == null) return;

        if (doDelete) structural(aim, true);                 // 删除：删掉准星指向的这个坐标
        // Reset is chosen in this order: OBB mode, pivot points, seat points, then anything else.
        if (doReset) {
            // OBB 编辑中使用 OBB 自己的复位
            if (ObbEditor.mode() != ObbEditor.Mode.OFF) { ObbEditor.resetCurrentMode(); return; }
            if (PIVOT_BONES.containsKey(aim.editId)) resetPivotToBone(aim); // 枢轴 → 按模型骨骼复位
            else if (seatIndexOf(aim.editId) >= 0) resetSeatCamera(aim); // 座位 → 复位摄像机
            else reset(aim);                                 // 其它坐标 → 改回本会话最初的值
        }
        // 枢轴切换键：OBB 编辑中切换旋转名/坐标系；否则循环座位的枢轴
        if (doPivotUp) {
            // In ROTATE mode the key steps through rotation names, in other OBB modes through
            // transform names, and outside OBB editing it moves the aimed seat to the next pivot.
            if (ObbEditor.mode() == ObbEditor.Mode.ROTATE) {
                ObbEditor.cycleRotationName(+1, rotationNames(aim.vehicle));
            } else if (ObbEditor.mode() != ObbEditor.Mode.OFF) {
                ObbEditor.cycleTransform(+1, pivotNames(aim.vehicle));
            } else cycleSeatPivot(aim, +1);
        }
        // Mirror of the branch above, stepping backwards with -1.
        if (doPivotDown) {
            if (ObbEditor.mode() == ObbEditor.Mode.ROTATE) {
                ObbEditor.cycleRotationName(-1, rotationNames(aim.vehicle));
            } else if (ObbEditor.mode() != ObbEditor.Mode.OFF) {
                ObbEditor.cycleTransform(-1, pivotNames(aim.vehicle));
            } else cycleSeatPivot(aim, -1);
        }
    }

    /** 反转命中武器坐标的 X 轴（局部值取反），走正常「应用 + 持久化」。 */
    private static void flipShotPosX(WeaponShotPosDebugRenderer.Aim aim) {
        // Only X is negated, so (0.8, 1.2, -0.5) becomes (-0.8, 1.2, -0.5); it starts from
        // aim.local, not from the session edit.
        Vec3 flipped = new Vec3(-aim.local.f_82479_, aim.local.f_82480_, aim.local.f_82481_);
        // Saved at once, since there is no drag to end.
        apply(aim, flipped, true);
        chat("已反转 " + aim.label + " 的 X 轴（拖动可继续微调）");
    }

    // ---------- 座位武器界面辅助 ----------

    /** 武器 editId（{@code Weapons.<name>...}）→ 武器名；非武器 editId → null。 */
    private static String weaponNameOf(String editId) {
        // Returns null for null or non-weapon ids.
        if (editId == null || !editId.startsWith("Weapons.")) return null;
        String tail = editId.substring("Weapons.".length());
        int dot = tail.indexOf('.');
        // "Weapons.Cannon.ShootPos" gives "Cannon", and "Weapons.Cannon" with no further dot also
        // gives "Cannon".
        return dot < 0 ? tail : tail.substring(0, dot);
    }

    /** 准星对应的载具：有坐标命中用它所属载具，否则回退到射线命中的载具。 */
    private static VehicleEntity aimedVehicle(Minecraft mc, WeaponShotPosDebugRenderer.Aim aim) {
        // A picked point wins, even if the ray hits a different vehicle.
        if (aim != null) return aim.vehicle;
        if (mc.f_91077_ instanceof EntityHitResult ehr && ehr.m_82443_() instanceof VehicleEntity v) return v;
        return null;
    }

    /** 打开对准载具的车辆参数界面。 */
    private static void openVehicleConfig(Minecraft mc, WeaponShotPosDebugRenderer.Aim aim) {
        // Opens nothing unless developer debugging is enabled.
        if (!DevDebugConfig.isEnabled()) return;
        if (mc.f_91074_ == null) return;
        VehicleEntity v = aimedVehicle(mc, aim);
        if (v == null) {
            chat("请对着载具（或车上的坐标点）按 T 打开车辆参数");
            return;
        }
        // The vehicle is refreshed before the screen opens.
        refreshVehicle(v);
        mc.m_91152_(new VehicleConfigScreen(typeIdOf(v)));
    }

    /** 打开 seatIndex 号座位的武器界面：末行为空条目时直接定位它，否则先新增一行再定位。 */
    private static void openSeatWeaponScreen(Minecraft mc, WeaponShotPosDebugRenderer.Aim aim, int seatIndex) {
        if (!DevDebugConfig.isEnabled()) return;
        if (mc.f_91074_ == null) return;
        VehicleEntity v = aimedVehicle(mc, aim);
        if (v == null) return;
        String type = typeIdOf(v);
        refreshVehicle(v);
        List<String> slots = ShotPosPersistence.seatWeaponSlots(type, seatIndex);
        int focus = -1;
        if (!slots.isEmpty()) {                                        // 末行是空条目则复用
            // The last row is reused when its entry is empty, so repeated presses do not pile up
            // empty rows.
            String tail = slots.get(slots.size() - 1);
            if (ShotPosPersistence.readWeaponEntry(type, tail).size() == 0) focus = slots.size() - 1;
        }
        if (focus < 0) {
            ShotPosPersistence.OpResult add = ShotPosPersistence.addSeatWeapon(type, seatIndex);
            chat(add.message());
            refreshVehicle(v);
            // Focus is re-read after the add, so it points at the seat's last slot as it is now.
            focus = ShotPosPersistence.seatWeaponSlots(type, seatIndex).size() - 1;
        }
        mc.m_91152_(new SeatWeaponScreen(type, seatIndex, focus));
    }

    /**
     * 刷新某型号的所有载具：客户端世界里的实体，以及（单人游戏时）整合服务端上的实体。
     *
     * @param typeId 实体类型 id
     */
    public static void refreshVehicleByType(String typeId) {
        // Client entities are refreshed directly on the client thread.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null) {
            for (Entity e : mc.f_91073_.m_104735_()) {
                if (e instanceof VehicleEntity ve && typeId.equals(typeIdOf(ve))) refreshVehicle(ve);
            }
        }
        MinecraftServer server = mc.m_91092_();
        if (server != null) {
            // Server entities are touched only inside execute, on the server thread.
            server.execute(() -> {
                for (ServerLevel sl : server.m_129785_()) {
                    for (Entity e : sl.m_8583_()) {
                        if (e instanceof VehicleEntity ve && typeId.equals(typeIdOf(ve))) refreshVehicle(ve);
                    }
                }
            });
        }
    }

    private static String typeIdOf(VehicleEntity vehicle) {
        // The entity type's registry key as a string, in the form "namespace:path".
        return EntityType.m_20613_(vehicle.m_6095_()).toString();
    }

    /**
     * Seat index last seen, paired with lastRidingVehicle; -1 when not riding a vehicle.
     */
    private static int lastRidingSeat = -1;

    private static void traceRidingChange(Minecraft mc) {
        if (mc.f_91074_ == null) return;
        // Riding nothing and riding a non-vehicle both count as having no vehicle.
        VehicleEntity veh = mc.f_91074_.m_20202_() instanceof VehicleEntity ve ? ve : null;
        int seatIdx = veh == null ? -1 : veh.getSeatIndex(mc.f_91074_);
        // Logs only on a change, including a move between seats of the same vehicle.
        if (veh == lastRidingVehicle && seatIdx == lastRidingSeat) return;
        // 下座位时对旧载具打一次快照，上座位时对新载具打一次快照
        if (lastRidingVehicle != null) logPivotSnapshot(lastRidingVehicle, "下座位");
        lastRidingVehicle = veh;
        lastRidingSeat = seatIdx;
        // The seat number is shown 1-based.
        if (veh != null) logPivotSnapshot(veh, "上座位" + (seatIdx + 1));
    }

    /** 记录载具车体/炮塔/武器站的 yaw，以及 TurretPos/BarrelPos/武器站枪管点换算到世界坐标的位置。 */
    private static void logPivotSnapshot(VehicleEntity veh, String reason) {
        // Any failure is swallowed, so a diagnostic never breaks the client tick.
        try {
            DefaultVehicleData vd = veh.computed();
            if (vd == null) return;
            // Each pivot is converted in its parent space: TurretPos in "Vehicle", BarrelPos in
            // "Turret" and the station barrel in "WeaponStation".
            LOGGER.info("[诊断] {} | 车体 yaw={} 炮塔 yaw={} 武器站 yaw={} || TurretPos {} → {} | BarrelPos {} → {} | StationBarrelPos {} → {}",
                    reason, fmt1(veh.m_146908_()), fmt1(veh.getTurretYRot()), fmt1(veh.getGunYRot()),
                    vd.getTurretPos(), pivotWorld(veh, "Vehicle", vd.getTurretPos()),
                    vd.getBarrelPos(), pivotWorld(veh, "Turret", vd.getBarrelPos()),
                    vd.getPassengerWeaponStationBarrelPos(),
                    pivotWorld(veh, "WeaponStation", vd.getPassengerWeaponStationBarrelPos()));
        } catch (Throwable ignored) {}
    }

    private static String fmt1(float v) {
        // One decimal place, so 12.345 prints as "12.3".
        return String.format("%.1f", v);
    }

    /** 把某 transform 空间下的局部坐标点换算到世界坐标；失败返回 null。 */
    private static Vec3 pivotWorld(VehicleEntity veh, String transform, Vec3 local) {
        try {
            if (local == null) return null;
            Matrix4d tf = veh.getTransformFromString(transform, 1.0f);
            if (tf == null) return null;
            // The transform gives a four-component result, of which only x, y and z are kept.
            Vector4d w = veh.transformPosition(tf, local.f_82479_, local.f_82480_, local.f_82481_);
            return new Vec3(w.x, w.y, w.z);
        } catch (Throwable t) {
            return null;
        }
    }

    /** 枢轴坐标 editId → 对应的 transform 名 / 模型骨骼名。 */
    private static final java.util.Map<String, String> PIVOT_TRANSFORMS = java.util.Map.of(
            "TurretPos", "Turret", "BarrelPos", "Barrel",
            "PassengerWeaponStationBarrelPos", "WeaponStationBarrel");
    /**
     * Same three keys as PIVOT_TRANSFORMS, each mapped to a model bone name; both maps are fixed
     * and cannot be changed.
     */
    private static final java.util.Map<String, String> PIVOT_BONES = java.util.Map.of(
            "TurretPos", "turret", "BarrelPos", "barrel",
            "PassengerWeaponStationBarrelPos", "passengerWeaponStationPitch");
    /** VehicleEntity 私有字段 rotationTransform。 */
    private static Field rotationTransformField;

    /** HUD 上显示的所属空间：枢轴坐标取其对应 transform，否则取命中坐标的 transform 名。 */
    private static String pivotOf(WeaponShotPosDebugRenderer.Aim aim) {
        // Pivot points show their own transform instead of the aim's transform name.
        String own = PIVOT_TRANSFORMS.get(aim.editId);
        if (own != null) return own;
        String space = aim.transformName;
        // A null or blank transform name shows as "-".
        return space != null && !space.isBlank() ? space : "-";
    }

    /** 按当前编辑对象给出上下文操作提示；无对应提示返回 null。 */
    private static String contextHint(String editId) {
        // Returns null when there is no point.
        if (editId == null) return null;
        // OBB mode overrides the hint for the point kind.
        if (ObbEditor.mode() != ObbEditor.Mode.OFF) return ShotPosPersistence.tr("hud.sbw_addition.hint.obb");
        if (editId.startsWith("Seats[")) return ShotPosPersistence.tr("hud.sbw_addition.hint.seat");
        if (PIVOT_BONES.containsKey(editId)) return ShotPosPersistence.tr("hud.sbw_addition.hint.pivot");
        if (editId.startsWith("Weapons.")) return ShotPosPersistence.tr("hud.sbw_addition.hint.weapon");
        return null;
    }

    /** 可选旋转名："Default" + rotationTransform 的键；反射失败时使用常用名。 */
    private static List<String> rotationNames(VehicleEntity vehicle) {
        // "Default" is always first, followed by the reflected keys in sorted order.
        List<String> out = new ArrayList<>();
        out.add("Default");
        try {
            // The field is looked up once and cached for later calls.
            if (rotationTransformField == null) {
                rotationTransformField = VehicleEntity.class.getDeclaredField("rotationTransform");
                rotationTransformField.setAccessible(true);
            }
            Object map = rotationTransformField.get(vehicle);
            if (map instanceof java.util.Map<?, ?> rm) {
                // TreeSet sorts the keys and drops duplicates; non-string and blank keys are
                // skipped.
                java.util.TreeSet<String> keys = new java.util.TreeSet<>();
                for (Object k : rm.keySet()) {
                    if (k instanceof String s && !s.isBlank()) keys.add(s);
                }
                for (String k : keys) if (!out.contains(k)) out.add(k);
            }
        } catch (Throwable ignored) {}
        // A size of 1 means only "Default" was found.
        if (out.size() == 1) {                // 反射没取到任何名字时的退路
            out.add("Turret");
            out.add("Barrel");
            out.add("WeaponStation");
            out.add("WeaponStationBarrel");
        }
        return out;
    }

    /** 枢轴坐标复位：按模型骨骼的 pivot 复位；模型里没有该骨骼时退回会话原始值。 */
    private static void resetPivotToBone(WeaponShotPosDebugRenderer.Aim aim) {
        // Returns quietly for points that are not pivots.
        String bone = PIVOT_BONES.get(aim.editId);
        if (bone == null) return;
        Vec3 origin = bonePivot(aim.vehicle, bone);
        if (origin == null) {
            chat("模型里没有骨骼 " + bone + "：无法按骨骼复位（可手动拖，或用备份 JSON 恢复）");
            // Falls back to the session original, and does nothing if this point was not edited in
            // the session.
            reset(aim);
            return;
        }
        // round3 keeps three decimals, so 1.23456 becomes 1.235.
        Vec3 snapped = new Vec3(round3(origin.f_82479_), round3(origin.f_82480_), round3(origin.f_82481_));
        // Saved at once through the usual apply path.
        apply(aim, snapped, true);
        chat("已按模型骨骼 " + bone + " 复位：" + fmt(snapped));
        LOGGER.info("[诊断] {} 按骨骼 {} 复位 → {}", aim.editId, bone, String.format("(%.4f, %.4f, %.4f)", snapped.f_82479_, snapped.f_82480_, snapped.f_82481_));
    }

    /**
     * 读模型里 boneName 骨骼的 pivot，换算为载具局部坐标（米）。返回 null = 渲染器不是 Geo 或没有此骨骼。
     * <p>模型单位按 1/16 换算为米，Z 轴取反。
     */
    private static Vec3 bonePivot(VehicleEntity vehicle, String boneName) {
        try {
            // Only a GeckoLib entity renderer has a model whose bones can be read.
            EntityRenderer<? super VehicleEntity> r = Minecraft.m_91087_().m_91290_().m_114382_(vehicle);
            if (!(r instanceof GeoEntityRenderer<?> geo)) {
                LOGGER.warn("[诊断] 骨骼 {}：渲染器不是 GeoEntityRenderer", boneName);
                return null;
            }
            GeoModel<?> model = geo.getGeoModel();
            if (model == null) return null;
            CoreGeoBone bone = model.getAnimationProcessor().getBone(boneName);
            if (bone == null) return null;
            LOGGER.info("[诊断] 骨骼 {} 枢轴（模型单位）= ({}, {}, {})",
                    boneName, bone.getPivotX(), bone.getPivotY(), bone.getPivotZ());
            // For example, a pivot of (0, 24, 8) in model units becomes (0, 1.5, -0.5).
            return new Vec3(bone.getPivotX() / 16.0, bone.getPivotY() / 16.0, -bone.getPivotZ() / 16.0);
        } catch (Throwable t) {
            LOGGER.warn("[诊断] 读取骨骼 {} 枢轴失败", boneName, t);
            return null;
        }
    }

    private static double round3(double v) {
        // Rounds half up to three decimals.
        return Math.round(v * 1000.0) / 1000.0;
    }

    // ---------- 座位 ----------
    private static final Pattern SEAT_ID = Pattern.compile("^Seats\\[(\\d+)\\]");
    /** VehicleEntity 私有字段 positionTransform，用于列出可选空间名。 */
    private static Field positionTransformField;

    /** 解析座位索引；editId 不是座位坐标返回 -1。 */
    private static int seatIndexOf(String editId) {
        if (editId == null) return -1;
        java.util.regex.Matcher m = SEAT_ID.matcher(editId);
        // find with the ^ anchor matches only the prefix, so "Seats[2].CameraPos.Position" gives
        // 2.
        if (!m.find()) return -1;
        try {
            // Digits beyond int range throw here and give -1.
            return Integer.parseInt(m.group(1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** 给准星对准的载具新增一个座位。 */
    private static void addSeatOnAimedVehicle(Minecraft mc) {
        if (!DevDebugConfig.isEnabled()) return;
        if (mc.f_91077_ instanceof EntityHitResult ehr && ehr.m_82443_() instanceof VehicleEntity v) {
            // Same id form as typeIdOf.
            String typeId = EntityType.m_20613_(v.m_6095_()).toString();
            // Only the type is given, so the request carries no source point, transform or label.
            chat(ShotPosPersistence.requestOp("addSeat", typeId, null, null, null, null));
        }
    }

    /** 在候选枢轴间循环切换准星所指座位的 transform，并记录切换前后的世界坐标。 */
    private static void cycleSeatPivot(WeaponShotPosDebugRenderer.Aim aim, int dir) {
        if (!DevDebugConfig.isEnabled()) return;
        // Only seat points can change pivot; any other point gets a chat hint.
        int idx = seatIndexOf(aim.editId);
        if (idx < 0) { chat("请把准星对准座位坐标（金色框）再按小键盘 8/2"); return; }
        List<String> order = pivotNames(aim.vehicle);
        SeatInfo si = seatAt(aim.vehicle, idx);
        if (si == null) { chat("找不到座位 " + (idx + 1)); return; }
        // -1 when the seat's transform is not among the candidates.
        int cur = order.indexOf(si.transform);
        int from = cur < 0 ? (dir > 0 ? -1 : 0) : cur;          // 当前枢轴不在候选列表里：向前→首项，向后→末项
        // floorMod wraps both ways: with 5 candidates, stepping back from index 0 goes to 4, and
        // stepping forward from 4 goes to 0.
        int target = Math.floorMod(from + dir, order.size());
        String name = order.get(target);
        String before = si.transform;
        // The world position is taken before and after refreshing both sides, so the log shows how
        // far the seat jumped.
        Vec3 worldBefore = seatWorldPos(aim.vehicle, idx);
        ShotPosPersistence.OpResult res = ShotPosPersistence.setSeatTransform(aim.typeId, idx, name);
        refreshVehicle(aim.vehicle);
        refreshServerSide(aim.vehicle);
        Vec3 worldAfter = seatWorldPos(aim.vehicle, idx);
        LOGGER.info("[诊断] 座位{} 枢轴 {} → {}：世界坐标 {} → {}（ok={}；可选枢轴 {}）",
                idx + 1, before, name, worldBefore, worldAfter, res.ok(), order);
        // Left empty when the new world position cannot be computed.
        String pos = worldAfter == null ? "" : String.format("　座位世界坐标 %s", fmt(worldAfter));
        chat(res.message() + pos);
    }

    /** 座位在世界坐标系下的位置；任一步失败返回 null。 */
    private static Vec3 seatWorldPos(VehicleEntity vehicle, int idx) {
        try {
            SeatInfo seat = seatAt(vehicle, idx);
            if (seat == null) return null;
            // The seat's position is local to its own transform, so it is converted through that
            // transform's matrix.
            Matrix4d m = vehicle.getTransformFromString(seat.transform, 1.0f);
            if (m == null) return null;
            Vec3 p = seat.getPosition();
            Vector4d w = vehicle.transformPosition(m, p.f_82479_, p.f_82480_, p.f_82481_);
            return new Vec3(w.x, w.y, w.z);
        } catch (Throwable t) {
            return null;
        }
    }

    private static String fmt(Vec3 v) {
        // Three decimals per axis.
        return String.format("(%.3f, %.3f, %.3f)", v.f_82479_, v.f_82480_, v.f_82481_);
    }

    /** 复位准星所指座位的摄像机设置。 */
    private static void resetSeatCamera(WeaponShotPosDebugRenderer.Aim aim) {
        // Does nothing unless developer debugging is enabled.
        if (!DevDebugConfig.isEnabled()) return;
        int idx = seatIndexOf(aim.editId);
        if (idx < 0) { chat("请把准星对准座位坐标（金色框）再按小键盘 5"); return; }
        // Both sides are refreshed afterwards so the reset camera takes effect.
        ShotPosPersistence.OpResult res = ShotPosPersistence.resetSeatCamera(aim.typeId, idx);
        refreshVehicle(aim.vehicle);
        refreshServerSide(aim.vehicle);
        chat(res.message());
    }

    /** 载具可选的 transform 名候选列表。 */
    private static List<String> pivotNames(VehicleEntity vehicle) {
        // LinkedHashSet keeps insertion order and drops duplicates, so the list runs "Vehicle",
        // "Default", then used names sorted, then reflected keys sorted.
        LinkedHashSet<String> set = new LinkedHashSet<>();
        set.add("Vehicle");
        set.add("Default");
        // ① 座位 / 摄像机 / 武器射击点已在使用的 transform
        try {
            // Names gather in a TreeSet first; a failure partway through drops all of this section
            // rather than a part of it.
            java.util.TreeSet<String> used = new java.util.TreeSet<>();
            DefaultVehicleData comp = vehicle.computed();
            if (comp != null) {
                for (SeatInfo s : comp.seats()) {
                    if (s == null) continue;
                    if (s.transform != null && !s.transform.isBlank()) used.add(s.transform);
                    CameraPos cp = s.getCameraPos();
                    if (cp != null && cp.getTransform() != null && !cp.getTransform().isBlank()) {
                        used.add(cp.getTransform());
                    }
                }
            }
            java.util.Map<String, GunData> gmap = vehicle.getGunDataMap();
            if (gmap != null) {
                for (GunData gd : gmap.values()) {
                    if (gd == null) continue;
                    // A gun's shoot position counts only when it names a non-blank transform.
                    ShootPos sp = gd.get(GunProp.SHOOT_POS);
                    if (sp != null && sp.getTransform() != null && !sp.getTransform().isBlank()) {
                        used.add(sp.getTransform());
                    }
                }
            }
            set.addAll(used);
        } catch (Throwable ignored) {}
        // ② 反射读取 VehicleEntity 私有 positionTransform 的键
        try {
            if (positionTransformField == null) {
                positionTransformField = VehicleEntity.class.getDeclaredField("positionTransform");
                positionTransformField.setAccessible(true);
            }
            Object pm = positionTransformField.get(vehicle);
            if (pm instanceof java.util.Map<?, ?> pmm) {
                java.util.TreeSet<String> reflectedKeys = new java.util.TreeSet<>();
                for (Object k : pmm.keySet()) {
                    if (k instanceof String s && !s.isBlank()) reflectedKeys.add(s);
                }
                set.addAll(reflectedKeys);
            }
        } catch (Throwable ignored) {}
        // ③ 退路：都没取到时补上常用空间名
        if (set.size() <= 2) {
            set.add("Barrel");
            set.add("Turret");
            set.add("VehicleFlat");
            set.add("WeaponStation");
            set.add("WeaponStationBarrel");
        }
        return new ArrayList<>(set);
    }

    /** 取载具 index 号座位的 SeatInfo；不存在返回 null。 */
    private static SeatInfo seatAt(VehicleEntity vehicle, int index) {
        try {
            // A null computed data throws inside the try and also gives null.
            List<SeatInfo> seats = vehicle.computed().seats();
            return seats != null && index >= 0 && index < seats.size() ? seats.get(index) : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** 刷新客户端载具的数据、引擎信息与 OBB 缓存。 */
    static void refreshVehicle(VehicleEntity vehicle) {
        try {
            // Each step has its own try, so one failure does not skip the rest; the OBB cache and
            // gun map refresh always run.
            vehicle.data().update();
        } catch (Throwable ignored) {}
        try {
            vehicle.setEngineInfo(null);
        } catch (Throwable ignored) {}
        ShotPosSession.refreshObbCache(vehicle);
        ShotPosSession.clearGunDataMap(vehicle);
    }

    // ---------- 聊天反馈 ----------

    private static void chat(String message) {
        Minecraft mc = Minecraft.m_91087_();
        // A null or empty message sends nothing.
        if (mc.f_91074_ != null && message != null && !message.isEmpty()) {
            mc.f_91074_.m_5661_(Component.m_237113_("[坐标] " + message), false);
        }
    }

    /**
     * Public entry point for other screens; same prefix and null rules as chat.
     */
    public static void chatPublic(String message) {
        chat(message);
    }

    /**
     * Public entry point that returns the value a point had before its first edit in this session.
     */
    public static Vec3 sessionOriginal(String typeId, String editId) {
        return ShotPosSession.sessionOriginal(typeId, editId);
    }

    /**
     * Public entry point for other screens that need the integrated-server refresh.
     */
    public static void refreshServerSidePublic(VehicleEntity clientVehicle) {
        refreshServerSide(clientVehicle);
    }

    // ---------- 结构（增删）写回 ----------

    private static void structural(WeaponShotPosDebugRenderer.Aim aim, boolean delete) {
        if (!DevDebugConfig.isEnabled()) return;
        // Ends any drag and commits pending OBB changes before the structure changes.
        endDrag();
        String msg = delete
                ? ShotPosPersistence.requestOp("delete", aim.typeId, aim.editId, null, aim.label, null)
                : ShotPosPersistence.requestOp("insert", aim.typeId, aim.editId, aim.transformName, aim.label, aim.local);
        refreshVehicle(aim.vehicle);
        refreshServerSide(aim.vehicle);
        chat(msg);
    }

    // ---------- 持久化 ----------

    /** 记录会话修改（首次修改时保存原始值）并写入实体；persist 为真时同时写回。 */
    private static void apply(WeaponShotPosDebugRenderer.Aim aim, Vec3 value, boolean persist) {
        // Same key as editKey builds for the aimed point.
        String key = editKey(aim.typeId, aim.editId);
        // The original is captured only on the first edit of a key. Later edits leave it
        // untouched, so the HUD delta and reset always refer to the value from before this
        // session's first change. It is the aim's drag base, the value being edited: for an OBB's
        // Size or CustomRotate handle that is the size or rotation, not the handle's position.
        if (!ShotPosSession.EDITS.containsKey(key)) ShotPosSession.ORIGINALS.putIfAbsent(key, aim.dragBase);
        // The new value replaces any earlier edit, and aim.write pushes it to the entity.
        ShotPosSession.EDITS.put(key, value);
        aim.write(value);
        if (persist) persist(aim, value);
    }

    /** 修补全局默认数据、刷新两端实体，并按配置写文件或标记为已跳过。 */
    private static void persist(WeaponShotPosDebugRenderer.Aim aim, Vec3 value) {
        // OBB edits count as patched without touching the global data; for other points the HUD
        // note follows whether patchGlobalRaw succeeded.
        rawPatched = aim.editId.startsWith("OBB[") || patchGlobalRaw(aim, value);
        refreshVehicle(aim.vehicle);
        refreshServerSide(aim.vehicle);
        // The config decides whether the session's edits are written to files or the save is only
        // marked as skipped.
        if (DevDebugConfig.isWriteFiles()) {
            ShotPosPersistence.save(aim.typeId, ShotPosSession.EDITS, Minecraft.m_91087_().m_91403_() != null);
        } else {
            ShotPosPersistence.markSkipped();
        }
    }

    /** 把坐标改回本会话最初的值并清掉该坐标的会话记录。 */
    private static void reset(WeaponShotPosDebugRenderer.Aim aim) {
        String key = editKey(aim.typeId, aim.editId);
        Vec3 original = ShotPosSession.ORIGINALS.get(key);
        // No original means the point was not edited in this session, so there is nothing to
        // reset.
        if (original == null) return;
        // The original is applied and saved first; only then are both session entries removed, so
        // the point looks unedited.
        apply(aim, original, true);
        ShotPosSession.EDITS.remove(key);
        ShotPosSession.ORIGINALS.remove(key);
    }

    /** 单人游戏时在服务线程上刷新整合服务端上对应的载具实体。 */
    private static void refreshServerSide(VehicleEntity clientVehicle) {
        Minecraft mc = Minecraft.m_91087_();
        // Null unless an integrated server is running, so this only acts in single-player.
        IntegratedServer server = mc.m_91092_();
        if (server == null) return;
        // Like refreshVehicleByType, the server entity is changed on the server thread.
        server.execute(() -> {
            try {
                // The level is looked up by the client vehicle's dimension.
                ServerLevel level = server.m_129880_(clientVehicle.m_9236_().m_46472_());
                if (level == null) return;
                // The server entity is found by the client entity's numeric id.
                Entity serverEntity = level.m_6815_(clientVehicle.m_19879_());
                if (!(serverEntity instanceof VehicleEntity serverVehicle)) return;
                serverVehicle.data().update();
                serverVehicle.setEngineInfo(null);
                ShotPosSession.refreshObbCache(serverVehicle);
                ShotPosSession.clearGunDataMap(serverVehicle);
            } catch (Throwable ignored) {}
        });
    }

    /** 把修改写进该型号的全局默认数据（座位、枢轴、武器坐标）；成功返回 true。 */
    private static boolean patchGlobalRaw(WeaponShotPosDebugRenderer.Aim aim, Vec3 value) {
        // No default data for this type means nothing can be patched.
        DefaultVehicleData data = CustomData.VEHICLE_DATA.get(aim.typeId);
        if (data == null) return false;
        // Seat paths go to patchGlobalSeat, which accepts only the three paths SEAT_PATH lists.
        if (aim.editId.startsWith("Seats[")) return patchGlobalSeat(data, aim.editId, value);
        // The three pivot ids have direct setters on the default data.
        boolean isPivot = switch (aim.editId) {
            case "TurretPos" -> { data.setTurretPos(value); yield true; }
            case "BarrelPos" -> { data.setBarrelPos(value); yield true; }
            case "PassengerWeaponStationBarrelPos" -> { data.setPassengerWeaponStationBarrelPos(value); yield true; }
            default -> false;
        };
        if (isPivot) {
            // The cache built from this data is invalidated after each change.
            ShotPosPersistence.invalidateGlobalCache(data);
            return true;
        }
        // Any id that is not a seat, pivot or weapon reports false.
        if (!aim.editId.startsWith("Weapons.")) return false;
        try {
            if (weaponsField == null) {
                // The field is looked up once and cached.
                weaponsField = DefaultVehicleData.class.getDeclaredField("weapons");
                weaponsField.setAccessible(true);
            }
            Object raw = weaponsField.get(data);
            if (!(raw instanceof Map<?, ?> rawMap)) return false;
            // 用原始武器 JSON 元素拼出临时根节点，按路径直接修改其中的坐标
            JsonObject root = new JsonObject();
            JsonObject weapons = new JsonObject();
            @SuppressWarnings("unchecked")
            Map<String, JsonElement> typedMap = (Map<String, JsonElement>) rawMap;
            // Gson's JsonObject.add stores each element itself, so patching under root edits the
            // same elements held in the raw map.
            typedMap.forEach(weapons::add);
            root.add("Weapons", weapons);
            boolean patched = ShotPosJson.patchByPath(root, aim.editId, value);
            if (patched) ShotPosPersistence.invalidateGlobalCache(data);
            return patched;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Matches a whole path such as "Seats[0].Position" or "Seats[0].CameraPos.ZoomPosition"; group
     * 2 captures the part after the dot.
     */
    private static final Pattern SEAT_PATH = Pattern.compile("^Seats\\[(\\d+)\\]\\.(Position|CameraPos\\.(?:Position|ZoomPosition))$");

    /** 修改全局默认数据里的座位位置 / 摄像机位置 / 瞄准摄像机位置。 */
    private static boolean patchGlobalSeat(DefaultVehicleData data, String path, Vec3 value) {
        try {
            Matcher matcher = SEAT_PATH.matcher(path);
            // matches needs the whole string, unlike SEAT_ID's prefix find, so unknown seat
            // sub-paths return false.
            if (!matcher.matches()) return false;
            int index = Integer.parseInt(matcher.group(1));
            List<SeatInfo> seats = data.seats();
            if (seats == null || index < 0 || index >= seats.size()) return false;
            SeatInfo seat = seats.get(index);
            if (seat == null) return false;
            // A seat without camera data cannot take either camera path.
            switch (matcher.group(2)) {
                case "Position" -> seat.setPosition(value);
                case "CameraPos.Position" -> {
                    CameraPos camera = seat.getCameraPos();
                    if (camera == null) return false;
                    camera.setPosition(value);
                }
                case "CameraPos.ZoomPosition" -> {
                    CameraPos camera = seat.getCameraPos();
                    if (camera == null) return false;
                    camera.setZoomPosition(value);
                }
                default -> { return false; }
            }
            // The cache is invalidated only after a setter actually ran.
            ShotPosPersistence.invalidateGlobalCache(data);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    // ---------- 通用工具 ----------

    /** 消费按键的全部待处理点击；本 tick 内至少按过一次返回 true。 */
    private static boolean consume(KeyMapping km) {
        // Reports whether the key was pressed, without counting the presses.
        boolean pressed = false;
        while (km.m_90859_()) pressed = true;
        return pressed;
    }

    /**
     * The key under which apply records this aim's edits and originals.
     */
    private static String originKey(WeaponShotPosDebugRenderer.Aim aim) {
        return editKey(aim.typeId, aim.editId);
    }

    /**
     * Rounds to six decimals, so 0.1234567 becomes 0.123457.
     */
    private static double round6(double v) {
        return Math.round(v * 1e6) / 1e6;
    }

    /** HUD：左上角显示命中坐标的信息、三轴数值与相对原始值的偏移，下方附操作提示。 */
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        // The HUD is drawn only while a point is under the crosshair.
        WeaponShotPosDebugRenderer.Aim aim = WeaponShotPosDebugRenderer.aim();
        if (aim == null) return;
        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;
        GuiGraphics gui = event.getGuiGraphics();
        Vec3 session = sessionEdit(aim.typeId, aim.editId);
        // Shows the session edit when there is one, otherwise the aim's own local value.
        Vec3 local = session != null ? session : aim.local;
        String title = ShotPosPersistence.tr("hud.sbw_addition.title");
        // Strips the namespace, so "mod:tank" shows as "tank"; with no ':' the whole id stays,
        // since indexOf gives -1 and +1 gives 0.
        String target = aim.typeId.substring(aim.typeId.indexOf(':') + 1) + "   " + aim.label + "   [" + aim.editId + "]";
        String pivotLine = ShotPosPersistence.tr("hud.sbw_addition.pivot", pivotOf(aim));
        // The delta is measured against the value from before the first edit in this session.
        Vec3 original = ShotPosSession.ORIGINALS.get(originKey(aim));
        int highlight = highlightAxis();
        String[] axisLines = new String[3];
        int[] axisColors = new int[3];
        for (int axis = 0; axis < 3; axis++) {
            double v = component(local, axis);
            String deltaText = "";
            if (original != null) {
                double ov = component(original, axis);
                // Differences below 1e-9 are hidden as float noise; an original of 1.0 and a
                // current value of 1.25 show "(+0.250)".
                if (Math.abs(v - ov) > 1e-9) deltaText = String.format("   (%+.3f)", v - ov);
            }
            boolean active = axis == highlight;
            // The highlighted axis gets a marker prefix; %9.4f pads, so 1.25 shows as "   1.2500".
            axisLines[axis] = String.format("%s %s = %9.4f%s", active ? "\u25b6" : " ", AXIS_NAMES[axis], v, deltaText);
            axisColors[axis] = active ? AXIS_TEXT_COLORS[axis] : -4144960;
        }
        List<String> hintLines = new ArrayList<>();
        if (dragging) {
            hintLines.add(ShotPosPersistence.tr("hud.sbw_addition.hint.drag"));
        } else {
            hintLines.add(ShotPosPersistence.tr("hud.sbw_addition.hint.base"));
            String contextual = contextHint(aim.editId);
            if (contextual != null) hintLines.add(contextual);
        }
        // Tells whether the last save also patched the global default data.
        String note = rawPatched ? ShotPosPersistence.tr("hud.sbw_addition.note.global")
                : ShotPosPersistence.tr("hud.sbw_addition.note.template");
        // The edit count is appended only when the session has edits.
        if (!ShotPosSession.EDITS.isEmpty()) {
            note = note + "   " + ShotPosPersistence.tr("hud.sbw_addition.note.edits", ShotPosSession.EDITS.size());
        }
        String saveLine = ShotPosPersistence.status();
        int pad = 4;
        int top = 4;
        int left = 4;
        int width = font.m_92895_(title);
        width = Math.max(width, font.m_92895_(target));
        width = Math.max(width, font.m_92895_(pivotLine));
        width = Math.max(width, font.m_92895_(note));
        width = Math.max(width, font.m_92895_(saveLine));
        for (String line : axisLines) width = Math.max(width, font.m_92895_(line));
        // The fixed height fits the stacked lines at y = 6, 16, 26, 36, 45, 54, 63 and 72.
        int height = 80;
        // Translucent background sized to the widest line plus padding on each side.
        gui.m_280509_(left, top, left + width + pad * 2, top + height, -2013265920);
        int x = left + pad;
        int y = top + 2;
        gui.m_280488_(font, title, x, y, -11699);
        y += 10;
        gui.m_280488_(font, target, x, y, -1);
        y += 10;
        gui.m_280488_(font, pivotLine, x, y, -4611841);
        y += 10;
        for (int axis = 0; axis < 3; axis++) {
            gui.m_280488_(font, axisLines[axis], x, y, axisColors[axis]);
            y += 9;
        }
        gui.m_280488_(font, note, x, y, rawPatched ? -6316129 : -32640);
        y += 9;
        gui.m_280488_(font, saveLine, x, y, -7354369);
        int hintWidth = 0;
        for (String line : hintLines) hintWidth = Math.max(hintWidth, font.m_92895_(line));
        int hintLeft = left;
        // The hint box sits 4 pixels below the main box.
        int hintTop = top + height + 4;
        // Each hint line takes 9 pixels, plus 6 for the top and bottom margins.
        int hintHeight = 9 * hintLines.size() + 6;
        gui.m_280509_(hintLeft, hintTop, hintLeft + hintWidth + pad * 2, hintTop + hintHeight, -2013265920);
        int hy = hintTop + 3;
        for (String line : hintLines) {
            gui.m_280488_(font, line, hintLeft + pad, hy, -6233952);
            hy += 9;
        }
    }

}
