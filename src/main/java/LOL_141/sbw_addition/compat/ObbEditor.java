/*
 * Keeps one static client-side selection of a single oriented box on one vehicle, and the F key
 * cycles it through move, scale and rotate modes before clearing it. select casts the camera ray
 * against the boxes of every nearby vehicle through rayHit and records the closest hit's vehicle,
 * type id and list index. Later, info() resolves that index against the shared per-type vehicle
 * data, so each apply or cycle method edits that OBBInfo in place, invalidates the global cache
 * and hands the field to commitOrQueue. While ShotPosEditor reports a drag, writes collect in
 * PENDING until commitPending flushes them, and clear flushes before dropping the selection.
 */
package LOL_141.sbw_addition.compat;

import LOL_141.sbw_addition.client.gui.ObbDamageScreen;
import LOL_141.sbw_addition.coremod.ObbDamageBridge;

import com.atsuishio.superbwarfare.data.CustomData;
import com.atsuishio.superbwarfare.data.vehicle.DefaultVehicleData;
import com.atsuishio.superbwarfare.data.vehicle.subdata.OBBInfo;
import com.atsuishio.superbwarfare.data.vehicle.subdata.PartHealth;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.tools.OBB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joml.Matrix4d;
import org.joml.Vector4d;

/**
 * OBB 碰撞盒交互编辑。
 *
 * <h3>交互</h3>
 * <ul>
 *   <li>开启 {@link WeaponShotPosDebugRenderer#hitboxesEnabled()} 时：
 *       <ul>
 *         <li>按 F                  → 选中准星所对的 OBB（移动模式）</li>
 *         <li>→ F（移动模式） → 切换到缩放模式</li>
 *         <li>→ F（缩放模式）→ 切换到旋转模式</li>
 *         <li>→ F（旋转）→ 退出并取消选择</li>
 *       </ul>
 *   </li>
 *   <li>选中状态可通过 {@link #isFocused} 查询。</li>
 * </ul>
 *
 * <h3>持久化</h3>
 * <ul>
 *   <li>移动      → {@code Position}</li>
 *   <li>缩放          → {@code Size}</li>
 *   <li>旋转      → {@code CustomRotate}</li>
 *   <li>轮换 → {@code Rotation}     （字符串）</li>
 *   <li>参考点   → {@code Transform}    （字符串）</li>
 * </ul>
 * 各字段通过 {@link ShotPosPersistence#saveObbField} 等方法保存；拖动期间的改动先暂存，
 * 拖动结束后由 {@link #commitPending()} 统一写入。
 *
 * <h3>实时预览</h3>
 * 每次移动/缩放/旋转输入都会原地修改 {@link OBBInfo}，并通过
 * {@link ShotPosPersistence#invalidateGlobalCache} 使全局缓存失效。
 */
public final class ObbEditor {

    private static final Logger LOGGER = LogManager.getLogger("vehicle-addition.obb");

    /**
     * OFF means nothing is selected. pressF moves OFF to MOVE only through a successful select,
     * then MOVE to SCALE, SCALE to ROTATE, and ROTATE back to OFF.
     */
    public enum Mode {
        OFF, MOVE, SCALE, ROTATE
    }

    /**
     * The mode gates isFocused, ensureStillValid, openDamageInput and the per-mode reset, so it
     * must return to OFF whenever the selection fields are cleared.
     */
    private static Mode mode = Mode.OFF;
    /** 由 {@link #select} 捕获的载具引用，类型 id 字符串。 */
    private static VehicleEntity vehicle;
    /**
     * Built at selection time from the vehicle's entity type. It is the key both for
     * CustomData.VEHICLE_DATA lookups and for every persistence write.
     */
    private static String typeId;
    /** 选中 OBB 在 {@code DefaultVehicleData.getObb()} 列表中的下标；没选时为 -1。 */
    private static int index = -1;

    private ObbEditor() {}

    public static Mode mode() { return mode; }

    /**
     * The mode check comes first, so the typeId.equals call is never reached while typeId is null.
     * select sets typeId before leaving OFF, and clear nulls it together with mode. The vehicle is
     * compared by reference, not by type.
     */
    public static boolean isFocused(VehicleEntity candidate, String candidateTypeId) {
        return mode != Mode.OFF && vehicle == candidate && typeId.equals(candidateTypeId);
    }

    /** 当前选中的载具（模式为 OFF 时为 null）。 */
    public static VehicleEntity vehicle() { return vehicle; }
    public static int index() { return index; }

    /**
     * In OFF, a failed select leaves the mode at OFF with an aim prompt. In ROTATE, mode is set to
     * OFF before clear runs, so clear still commits pending writes but skips its exit log line on
     * this path.
     */
    public static void pressF(Minecraft mc) {
        switch (mode) {
            case OFF -> select(mc);
            case MOVE -> {
                mode = Mode.SCALE;
                ShotPosEditor.chatPublic(ShotPosPersistence.tr("obb.msg.scale_mode"));
            }
            case SCALE -> {
                mode = Mode.ROTATE;
                ShotPosEditor.chatPublic(ShotPosPersistence.tr("obb.msg.rotate_mode"));
            }
            case ROTATE -> {
                mode = Mode.OFF;
                clear();
                ShotPosEditor.chatPublic(ShotPosPersistence.tr("obb.msg.off"));
            }
        }
    }

    /**
     * Pending writes are flushed before the selection is dropped. Each queued entry carries its
     * own typeId and index, so they still land on the box they were made for, and none of them
     * carry over into the next selection.
     */
    public static void clear() {
        commitPending();
        if (mode != Mode.OFF) {
            LOGGER.info("[OBB] 退出编辑（{} #{}）", typeId, index);
        }
        mode = Mode.OFF;
        vehicle = null;
        typeId = null;
        index = -1;
    }

    /**
     * Meant to be polled. It drops the selection when hitboxes are turned off, the vehicle
     * reference is null, m_213877_ reports true, or m_9236_ no longer matches the client's
     * f_91073_.
     */
    public static void ensureStillValid() {
        if (mode == Mode.OFF) return;
        if (!WeaponShotPosDebugRenderer.hitboxesEnabled()
                || vehicle == null || vehicle.m_213877_()
                || vehicle.m_9236_() != Minecraft.m_91087_().f_91073_) {
            clear();
        }
    }

    /**
     * Returns silently, with no chat prompt, when f_91073_ or f_91074_ is null or hitboxes are
     * disabled. Only an aim that hits no box produces the aim_first message.
     */
    private static void select(Minecraft mc) {
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        if (!WeaponShotPosDebugRenderer.hitboxesEnabled()) return;

        Vec3 eye = mc.f_91063_.m_109153_().m_90583_();
        Vec3 look = WeaponShotPosDebugRenderer.lookVector(mc.f_91063_.m_109153_());

        VehicleEntity bestVehicle = null;
        int bestIndex = -1;
        double bestDist = Double.MAX_VALUE;

        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (!(entity instanceof VehicleEntity candidate)) continue;
            if (candidate.m_213877_() || candidate.m_9236_() != mc.f_91073_) continue;
            // Vehicles whose m_20238_ value from the eye exceeds 64.0 * 64.0 (4096) are skipped
            // before any box is tested.
            if (candidate.m_20238_(eye) > 64.0 * 64.0) continue;

            List<OBBInfo> boxes;
            // A vehicle whose computed data throws is skipped, so it cannot abort the scan of the
            // others.
            try { boxes = candidate.computed().getObb(); }
            catch (Throwable t) { continue; }
            if (boxes == null) continue;

            for (int i = 0; i < boxes.size(); i++) {
                // Every box is tested at partial tick 1f, not at the frame's interpolated tick.
                Double hit = rayHit(eye, look, candidate, boxes.get(i), 1f);
                // The strict less-than keeps the first box found when two hits are at exactly the
                // same distance.
                if (hit != null && hit < bestDist) {
                    bestDist = hit;
                    bestVehicle = candidate;
                    bestIndex = i;
                }
            }
        }

        if (bestVehicle == null || bestIndex < 0) {
            ShotPosEditor.chatPublic(ShotPosPersistence.tr("obb.msg.aim_first"));
            return;
        }

        vehicle = bestVehicle;
        typeId = EntityType.m_20613_(bestVehicle.m_6095_()).toString();
        index = bestIndex;
        mode = Mode.MOVE;
        LOGGER.info("[OBB] 选中 {} 的 OBB #{}", typeId, index);
        ShotPosEditor.chatPublic(ShotPosPersistence.tr("obb.msg.selected", index));
    }

    // ---- 修改辅助函数 ------------------------------------------------------

    private static OBBInfo info() {
        // The box is looked up in the shared per-type data, not in the computed() list used for
        // hit testing, with the same index. Any miss returns null: no selection, unknown type,
        // missing list or index out of range. Every mutator then returns early on that null.
        if (typeId == null || index < 0) return null;
        DefaultVehicleData data = CustomData.VEHICLE_DATA.get(typeId);
        if (data == null) return null;
        List<OBBInfo> boxes = data.getObb();
        return (boxes != null && index < boxes.size()) ? boxes.get(index) : null;
    }

    /** 当前选中 OBB 的原始 OBBInfo（OFF 状态下返回 null）。 */
    public static OBBInfo currentBox() { return info(); }

    /**
     * Returns the write result when not dragging. While dragging it returns true, because the
     * write is only queued.
     */
    public static boolean applyRotation(Vec3 degrees) {
        OBBInfo info = info();
        if (info == null) return false;
        info.setCustomRotate(degrees);
        ShotPosPersistence.invalidateGlobalCache(CustomData.VEHICLE_DATA.get(typeId));
        return commitOrQueue("vec", "CustomRotate", degrees, 0, null);
    }

    public static Vec3 rotation() {
        OBBInfo info = info();
        // With nothing selected, returns Vec3.f_82478_ instead of null.
        return info == null ? Vec3.f_82478_ : info.getCustomRotate();
    }

    /** 在候选列表中循环切换当前的 {@code Rotation} 名称。 */
    public static void cycleRotationName(int direction, List<String> candidates) {
        OBBInfo info = info();
        if (info == null || candidates.isEmpty()) return;
        String current = info.getRotation();
        // An unknown current value enters the list from the end that matches the direction. With
        // [A,B,C]: current B with +1 gives C; unknown with +1 gives at=-1, so A; unknown with -1
        // gives floorMod(-1,3)=2, so C.
        int at = candidates.indexOf(current);
        if (at < 0) at = direction > 0 ? -1 : 0;
        String next = candidates.get(Math.floorMod(at + direction, candidates.size()));
        info.setRotation(next);
        ShotPosPersistence.invalidateGlobalCache(CustomData.VEHICLE_DATA.get(typeId));
        commitOrQueue("str", "Rotation", null, 0, next);
        ShotPosEditor.chatPublic(ShotPosPersistence.tr("obb.msg.rotation_name", next));
    }

    /**
     * Both writes are always attempted even if the first fails, and the result is true only if
     * both succeed. Unlike applySize, this path does not clamp the half-size.
     */
    public static boolean applyCenterAndSize(Vec3 center, Vec3 half) {
        OBBInfo info = info();
        if (info == null) return false;
        info.setPosition(center);
        info.setSize(half);
        ShotPosPersistence.invalidateGlobalCache(CustomData.VEHICLE_DATA.get(typeId));
        boolean ok1 = commitOrQueue("vec", "Position", center, 0, null);
        boolean ok2 = commitOrQueue("vec", "Size", half, 0, null);
        return ok1 && ok2;
    }

    /** 把位置和旋转恢复为本次会话记录的原始值。 */
    public static void resetToOriginal() {
        OBBInfo info = info();
        if (info == null) return;
        // Originals are looked up under keys such as "OBB[2].Position" for the current index. Size
        // is not restored here. The vehicle refreshes run even when neither original exists.
        Vec3 originalPosition = ShotPosEditor.sessionOriginal(typeId, "OBB[" + index + "].Position");
        Vec3 originalRotation = ShotPosEditor.sessionOriginal(typeId, "OBB[" + index + "].CustomRotate");
        boolean any = false;
        if (originalPosition != null) { applyPosition(originalPosition); any = true; }
        if (originalRotation != null) { applyRotation(originalRotation); any = true; }
        ShotPosEditor.refreshVehicle(vehicle);
        ShotPosEditor.refreshServerSidePublic(vehicle);
        ShotPosEditor.chatPublic(ShotPosPersistence.tr(any ? "obb.msg.reset" : "obb.msg.no_original"));
    }

    /** 只恢复当前模式对应的字段（移动→位置，缩放→尺寸，旋转→旋转）。 */
    public static void resetCurrentMode() {
        OBBInfo info = info();
        if (info == null) return;
        boolean changed = false;
        // In OFF, the default branch leaves changed false, so the only effect is the no_original
        // message.
        switch (mode) {
            case MOVE -> {
                Vec3 original = ShotPosEditor.sessionOriginal(typeId, "OBB[" + index + "].Position");
                if (original != null) { applyPosition(original); changed = true; }
            }
            case SCALE -> {
                Vec3 original = ShotPosEditor.sessionOriginal(typeId, "OBB[" + index + "].Size");
                if (original != null) { applySize(original); changed = true; }
            }
            case ROTATE -> {
                Vec3 original = ShotPosEditor.sessionOriginal(typeId, "OBB[" + index + "].CustomRotate");
                if (original != null) { applyRotation(original); changed = true; }
            }
            default -> {}
        }
        if (!changed) {
            ShotPosEditor.chatPublic(ShotPosPersistence.tr("obb.msg.no_original"));
            return;
        }
        ShotPosEditor.refreshVehicle(vehicle);
        ShotPosEditor.refreshServerSidePublic(vehicle);
        // The default branch covers ROTATE, since OFF already returned above.
        String what = switch (mode) {
            case MOVE -> ShotPosPersistence.tr("obb.msg.reset_move");
            case SCALE -> ShotPosPersistence.tr("obb.msg.reset_scale");
            default -> ShotPosPersistence.tr("obb.msg.reset_rotate");
        };
        ShotPosEditor.chatPublic(what);
    }

    // ---- 稍后提交辅助函数 --------------------------------------------------

    /** 拖动期间暂存的单字段写入。 */
    private record Pending(String typeId, int index, String op, String field,
                           Vec3 vec, double num, String text) {}

    /**
     * Holds at most one entry per field name. removeIf matches on the field alone, so a later edit
     * to the same field replaces the earlier one even if it belongs to another typeId or index.
     */
    private static final List<Pending> PENDING = new ArrayList<>();

    /**
     * When not dragging, the write happens immediately and its result is returned. When dragging,
     * the previous queued value for the field is dropped, the new one is appended, and true is
     * returned optimistically.
     */
    private static boolean commitOrQueue(String op, String field, Vec3 vec, double num, String text) {
        if (!ShotPosEditor.isDragging()) {
            return writeField(typeId, index, op, field, vec, num, text);
        }
        PENDING.removeIf(p -> p.field().equals(field));
        PENDING.add(new Pending(typeId, index, op, field, vec, num, text));
        return true;
    }

    private static boolean writeField(String typeId, int index, String op, String field,
                                      Vec3 vec, double num, String text) {
        // Any op other than "vec" or "num" is saved as a string. A null vector becomes
        // Vec3.f_82478_ and null text becomes "".
        return switch (op) {
            case "vec" -> ShotPosPersistence.saveObbField(typeId, index, field,
                    vec == null ? Vec3.f_82478_ : vec);
            case "num" -> ShotPosPersistence.saveObbNumberField(typeId, index, field, num);
            default -> ShotPosPersistence.saveObbStringField(typeId, index, field,
                    text == null ? "" : text);
        };
    }

    /** 把拖动期间暂存的 OBB 改动写入；同一字段只保留最后一次改动。 */
    public static void commitPending() {
        if (PENDING.isEmpty()) return;
        // The queue is snapshotted and cleared before writing, so failed entries are not retried.
        // They only show up as the shortfall in the warning count.
        List<Pending> batch = new ArrayList<>(PENDING);
        PENDING.clear();
        int ok = 0;
        for (Pending p : batch) {
            if (writeField(p.typeId(), p.index(), p.op(), p.field(),
                    p.vec(), p.num(), p.text())) ok++;
        }
        if (ok < batch.size()) {
            LOGGER.warn("[OBB] 提交拖动改动：共 {} 项，成功 {} 项", batch.size(), ok);
        }
    }

    // ---- DamageRate -------------------------------------------------------
    //
    // 伤害倍率除写入文件外，还会同步进 {@link ObbDamageBridge} 的内存表，
    // 让编辑结果立刻生效。

    /** 当前 OBB 的伤害倍率；失败则退为 1.0。 */
    public static float damageRate() {
        // Falls back to 1f when nothing is selected or the bridge lookup throws.
        if (vehicle == null || index < 0) return 1f;
        try {
            return ObbDamageBridge.rateAt(vehicle, index);
        } catch (Throwable t) {
            return 1f;
        }
    }

    /**
     * 写入 {@code DamageRate}，并更新 {@link ObbDamageBridge} 中的内存倍率表。
     * NaN 或负值按 1.0 处理。
     */
    public static void applyDamageRate(double rate) {
        OBBInfo info = info();
        if (info == null || vehicle == null || index < 0) return;
        float value = (float) rate;
        // NaN or negative input becomes 1.0, for example -0.5 is stored as 1.0. The rate goes to
        // persistence (queued if dragging) and also straight into the bridge table below, so the
        // bridge table changes at once even during a drag.
        if (Float.isNaN(value) || value < 0) value = 1f;
        commitOrQueue("num", "DamageRate", null, value, null);
        // 同步进 ObbDamageBridge 的内存表，使其立即生效。
        // 数组按 OBB 数量重建，缺失项默认为 1.0。
        try {
            // The table length is the larger of index + 1 and the vehicle's OBB count. Example:
            // existing [0.5, 2.0], index 3, five boxes gives [0.5, 2.0, 1, value, 1]. An existing
            // table longer than that count is cut down to it.
            int count = index + 1;
            try {
                List<OBBInfo> boxes = vehicle.getObb();
                if (boxes != null && !boxes.isEmpty()) count = Math.max(count, boxes.size());
            } catch (Throwable ignored) {}
            float[] current = ObbDamageBridge.getRates(typeId);
            float[] next = new float[count];
            Arrays.fill(next, 1f);
            if (current != null) System.arraycopy(current, 0, next, 0, Math.min(current.length, next.length));
            next[index] = value;
            ObbDamageBridge.putRates(typeId, next);
        } catch (Throwable t) {
            LOGGER.warn("[OBB] 更新伤害乘区内存表失败", t);
        }
        ShotPosEditor.chatPublic(ShotPosPersistence.tr("obb.msg.damage_rate", index, fmtRate(value)));
        LOGGER.info("[OBB] {} 的 OBB #{} DamageRate = {}", typeId, index, value);
    }

    /** 打开当前 OBB 的伤害倍率 / 部件血量输入界面。 */
    public static void openDamageInput(Minecraft mc) {
        if (mode == Mode.OFF || vehicle == null || index < 0) return;
        if (mc.f_91074_ == null) return;
        // The group is resolved once and passed to both partHealth and healthGroupName, so the
        // screen shows a value and a name from the same group.
        int group = healthGroup();
        mc.m_91152_(new ObbDamageScreen(
                index, damageRate(), partHealth(group), healthGroupName(group)));
    }

    /** 把 OBB 的 {@link OBB.Part} 映射到 {@link ObbPartHealthData#GROUPS}；不适用则返回 -1。 */
    public static int healthGroup() {
        // Only the five parts in the switch map to groups 0 to 4. Any other part, a null part, or
        // a throwing lookup gives -1.
        OBBInfo info = info();
        if (info == null) return -1;
        try {
            OBB.Part part = info.getPart();
            if (part == null) return -1;
            return switch (part) {
                case TURRET -> 0;
                case WHEEL_LEFT -> 1;
                case WHEEL_RIGHT -> 2;
                case MAIN_ENGINE -> 3;
                case SUB_ENGINE -> 4;
                default -> -1;
            };
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * Out-of-range groups, including -1, give null. That null is what applyHealth uses to choose
     * the health_no_group message.
     */
    public static String healthGroupName(int group) {
        return (group < 0 || group >= ObbPartHealthData.GROUPS.length)
                ? null : ObbPartHealthData.GROUPS[group];
    }

    /**
     * Returns null rather than a default whenever the group, the type data or its PartHealth is
     * absent, or the getter throws.
     */
    public static Float partHealth(int group) {
        if (group < 0) return null;
        try {
            DefaultVehicleData data = CustomData.VEHICLE_DATA.get(typeId);
            if (data == null) return null;
            PartHealth partHealth = data.getPartHealth();
            if (partHealth == null) return null;
            return switch (group) {
                case 0 -> partHealth.getTurret();
                case 1 -> partHealth.getLeftWheel();
                case 2 -> partHealth.getRightWheel();
                case 3 -> partHealth.getMainEngine();
                case 4 -> partHealth.getSubEngine();
                default -> null;
            };
        } catch (Throwable t) {
            return null;
        }
    }

    /** 写入 {@code Health}，并同步到 {@link DefaultVehicleData#getPartHealth()} 中对应部件组的血量。 */
    public static void applyHealth(double value) {
        OBBInfo info = info();
        if (info == null) return;
        int group = healthGroup();
        float health = (float) value;
        // NaN or negative health becomes 0, unlike the damage rate, which falls back to 1.0. The
        // OBB's own Health field is written even when the box has no part group.
        if (Float.isNaN(health) || health < 0) health = 0f;
        commitOrQueue("num", "Health", null, health, null);
        String groupName = healthGroupName(group);
        // The shared PartHealth is updated, and both vehicle refreshes run, only when the box maps
        // to a group.
        if (group >= 0) {
            try {
                DefaultVehicleData data = CustomData.VEHICLE_DATA.get(typeId);
                if (data != null) {
                    PartHealth partHealth = data.getPartHealth();
                    if (partHealth != null) {
                        switch (group) {
                            case 0 -> partHealth.setTurret(health);
                            case 1 -> partHealth.setLeftWheel(health);
                            case 2 -> partHealth.setRightWheel(health);
                            case 3 -> partHealth.setMainEngine(health);
                            case 4 -> partHealth.setSubEngine(health);
                            default -> {}
                        }
                        ShotPosPersistence.invalidateGlobalCache(data);
                    }
                }
            } catch (Throwable t) {
                LOGGER.warn("[OBB] 写入部件血量失败", t);
            }
            ShotPosEditor.refreshVehicle(vehicle);
            ShotPosEditor.refreshServerSidePublic(vehicle);
        }
        ShotPosEditor.chatPublic(groupName == null
                ? ShotPosPersistence.tr("obb.msg.health_no_group", index)
                : ShotPosPersistence.tr("obb.msg.health", index, groupName, fmtRate(health)));
        LOGGER.info("[OBB] {} 的 OBB #{} Health = {}（组 {}）",
                typeId, index, health, groupName);
    }

    /** 格式化一个数值用于日志 / 聊天——保留两位小数。 */
    public static String fmtRate(float rate) {
        // String.format uses the default locale, so the decimal separator can differ between
        // clients.
        return String.format("%.2f", rate);
    }

    public static boolean applyPosition(Vec3 value) {
        OBBInfo info = info();
        if (info == null) return false;
        info.setPosition(value);
        ShotPosPersistence.invalidateGlobalCache(CustomData.VEHICLE_DATA.get(typeId));
        return commitOrQueue("vec", "Position", value, 0, null);
    }

    /**
     * Each axis is clamped separately, for example (-1, 2, 0.5) becomes (0, 2, 0.5). The clamped
     * value is what gets stored and persisted.
     */
    public static boolean applySize(Vec3 value) {
        OBBInfo info = info();
        if (info == null) return false;
        // 负的 Size 没有意义，每轴钳到不小于 0。
        Vec3 clamped = new Vec3(Math.max(0, value.f_82479_),
                Math.max(0, value.f_82480_),
                Math.max(0, value.f_82481_));
        info.setSize(clamped);
        ShotPosPersistence.invalidateGlobalCache(CustomData.VEHICLE_DATA.get(typeId));
        return commitOrQueue("vec", "Size", clamped, 0, null);
    }

    /** 在候选列表中循环切换当前的 {@code Transform}。 */
    public static void cycleTransform(int direction, List<String> candidates) {
        OBBInfo info = info();
        if (info == null || candidates.isEmpty()) return;
        String current = info.getTransform();
        int at = candidates.indexOf(current);
        if (at < 0) at = direction > 0 ? -1 : 0;
        String next = candidates.get(Math.floorMod(at + direction, candidates.size()));
        info.setTransform(next);
        ShotPosPersistence.invalidateGlobalCache(CustomData.VEHICLE_DATA.get(typeId));
        commitOrQueue("str", "Transform", null, 0, next);
        ShotPosEditor.chatPublic(ShotPosPersistence.tr("obb.msg.pivot", next));
    }

    /** OBB 中心（pivot 局部坐标）。 */
    public static Vec3 localCenter(OBBInfo box) {
        return box.getPosition();
    }

    /** 每轴半边长。 */
    public static Vec3 halfSize(OBBInfo box) {
        return box.getSize();
    }

    /**
     * 把视线射线变换到 OBB 的 {@code Transform} 局部空间求交，返回命中距离；
     * 如果射线没有穿过 OBB 则返回 null。任何异常都视为未命中。 */
    public static Double rayHit(Vec3 eye, Vec3 look, VehicleEntity candidate, OBBInfo box, float partialTick) {
        // Slab test in the box's local space. The eye is transformed with w=1 and the look vector
        // with w=0, so translation moves only the origin. The mapping is affine, so t is the same
        // parameter along the world ray, and hits on different vehicles are comparable. tMin
        // starts at 0, so boxes behind the eye are ignored, and an eye inside a box gives 0.
        try {
            Matrix4d transform = candidate.getTransformFromString(box.getTransform(), partialTick);
            if (transform == null) return null;

            // 把射线变换到 OBB 局部空间（即逆变换）。
            Matrix4d inverse = new Matrix4d(transform).invert();
            Vector4d originLocal = inverse.transform(new Vector4d(eye.f_82479_, eye.f_82480_, eye.f_82481_, 1.0));
            Vector4d dirLocal = inverse.transform(new Vector4d(look.f_82479_, look.f_82480_, look.f_82481_, 0.0));

            Vec3 half = box.getSize();
            Vec3 center = box.getPosition();

            double tMin = 0.0, tMax = Double.MAX_VALUE;
            double[] o = {originLocal.x, originLocal.y, originLocal.z};
            double[] d = {dirLocal.x, dirLocal.y, dirLocal.z};
            double[] c = {center.f_82479_, center.f_82480_, center.f_82481_};
            double[] h = {half.f_82479_, half.f_82480_, half.f_82481_};
            for (int axis = 0; axis < 3; axis++) {
                double min = c[axis] - h[axis];
                double max = c[axis] + h[axis];
                // For a direction nearly parallel to this axis there is no slab crossing to
                // compute, so the ray hits only if its origin already lies between the two faces.
                if (Math.abs(d[axis]) < 1e-9) {
                    if (o[axis] < min || o[axis] > max) return null;
                } else {
                    // Example: origin 0, direction 2, slab from 1 to 3 gives t1=0.5 and t2=1.5. A
                    // negative direction produces them reversed, which the swap corrects.
                    double t1 = (min - o[axis]) / d[axis];
                    double t2 = (max - o[axis]) / d[axis];
                    if (t1 > t2) { double s = t1; t1 = t2; t2 = s; }
                    tMin = Math.max(tMin, t1);
                    tMax = Math.min(tMax, t2);
                    if (tMin > tMax) return null;
                }
            }
            return tMin;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * A null or blank Transform is reported as "Vehicle".
     */
    public static String transformOf(OBBInfo box) {
        String name = box.getTransform();
        return (name == null || name.isBlank()) ? "Vehicle" : name;
    }
}
