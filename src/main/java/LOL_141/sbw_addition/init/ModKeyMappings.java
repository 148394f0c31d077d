/*
 * Declares nine client key bindings, each wrapped in a Lazy so its KeyMapping is built on the
 * first get() rather than when the class loads. all() forces every one of them and returns them in
 * field order. Two category keys group them: only RADIO_CONFIG uses the main category, and the
 * other eight use the debug one. Only DEV_DEBUG_CONFIG sets a conflict context and a modifier;
 * every other binding uses the plain constructor with a bare key.
 */
package LOL_141.sbw_addition.init;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.client.settings.KeyModifier;
import net.minecraftforge.common.util.Lazy;

import org.lwjgl.glfw.GLFW;

/**
 * 按键注册集中点。
 *
 * === 按键一览 ===
 *
 * | 字段                     | 默认键   | 描述                       |
 * |--------------------------|----------|----------------------------|
 * | {@link #RADIO_CONFIG}    | K        | 车辆电台设置界面。         |
 * | {@link #DEV_DEBUG_CONFIG}| Shift+O  | 开发调试面板（仅游戏内）。 |
 * | {@link #SHOTPOS_RESET}   | R        | 射击点：重置。             |
 * | {@link #SHOTPOS_DELETE}  | Delete   | 射击点：删除。             |
 * | {@link #SHOTPOS_ADD}     | Insert   | 射击点：添加。             |
 * | {@link #SEAT_PIVOT_UP}   | Q        | 座椅轴点：上移。           |
 * | {@link #SEAT_PIVOT_DOWN} | E        | 座椅轴点：下移。           |
 * | {@link #VEHICLE_CONFIG}  | T        | 车辆配置界面。             |
 * | {@link #OBB_EDIT}        | F        | OBB 编辑模式。             |
 */
public final class ModKeyMappings {

    /**
     * Category translation keys; CATEGORY_DEBUG holds every binding except RADIO_CONFIG.
     */
    private static final String CATEGORY_RADIO = "key.categories.sbw_addition";
    private static final String CATEGORY_DEBUG = "key.categories.sbw_addition.debug";

    /**
     * Plain constructor with no modifier, so K alone triggers it.
     */
    public static final Lazy<KeyMapping> RADIO_CONFIG = Lazy.of(() -> new KeyMapping(
            "key.sbw_addition.config",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_K,
            CATEGORY_RADIO
    ));

    /**
     * The IN_GAME conflict context plus the SHIFT modifier means only Shift+O fires it, and only
     * while in game rather than in a screen.
     */
    public static final Lazy<KeyMapping> DEV_DEBUG_CONFIG = Lazy.of(() -> new KeyMapping(
            "key.sbw_addition.dev_debug_config",
            KeyConflictContext.IN_GAME,
            KeyModifier.SHIFT,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_O,
            CATEGORY_DEBUG
    ));

    /**
     * Same shape as the remaining debug bindings, which differ only in their translation key and
     * GLFW key code.
     */
    public static final Lazy<KeyMapping> SHOTPOS_RESET = Lazy.of(() -> new KeyMapping(
            "key.sbw_addition.shotpos.reset",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_R,
            CATEGORY_DEBUG
    ));

    public static final Lazy<KeyMapping> SHOTPOS_DELETE = Lazy.of(() -> new KeyMapping(
            "key.sbw_addition.shotpos.delete",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_DELETE,
            CATEGORY_DEBUG
    ));

    public static final Lazy<KeyMapping> SHOTPOS_ADD = Lazy.of(() -> new KeyMapping(
            "key.sbw_addition.shotpos.add",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_INSERT,
            CATEGORY_DEBUG
    ));

    public static final Lazy<KeyMapping> SEAT_PIVOT_UP = Lazy.of(() -> new KeyMapping(
            "key.sbw_addition.seat.pivot_up",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_Q,
            CATEGORY_DEBUG
    ));

    public static final Lazy<KeyMapping> SEAT_PIVOT_DOWN = Lazy.of(() -> new KeyMapping(
            "key.sbw_addition.seat.pivot_down",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_E,
            CATEGORY_DEBUG
    ));

    public static final Lazy<KeyMapping> VEHICLE_CONFIG = Lazy.of(() -> new KeyMapping(
            "key.sbw_addition.vehicle_config",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_T,
            CATEGORY_DEBUG
    ));

    public static final Lazy<KeyMapping> OBB_EDIT = Lazy.of(() -> new KeyMapping(
            "key.sbw_addition.obb_edit",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_F,
            CATEGORY_DEBUG
    ));

    /**
     * Each call allocates a new array but returns the same KeyMapping instances, because Lazy
     * keeps its first result. The nine entries follow the field order above.
     */
    public static KeyMapping[] all() {
        return new KeyMapping[]{
                RADIO_CONFIG.get(),
                DEV_DEBUG_CONFIG.get(),
                SHOTPOS_RESET.get(),
                SHOTPOS_DELETE.get(),
                SHOTPOS_ADD.get(),
                SEAT_PIVOT_UP.get(),
                SEAT_PIVOT_DOWN.get(),
                VEHICLE_CONFIG.get(),
                OBB_EDIT.get()
        };
    }

    private ModKeyMappings() {
    }
}
