/*
 * Declares the server-side vehicle combat settings as one "vehicleCombat" section of a Forge
 * config spec. Each value handle is assigned in the static block and is public so callers can read
 * it with get(). SPEC is built only after the block, so it contains every entry.
 */
package LOL_141.sbw_addition;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * 载具战斗规则的参数（服务端配置 sbw_addition-server.toml）。
 * <p>
 * 只有 gamerule {@code sbw_addition:vehicleCombatRules} 打开时才生效；由 VehicleCombatBridge 用 get() 读取。
 */
public final class VehicleCombatConfig {

    /**
     * Static initialisers run in source order. The builder must exist before the static block, and
     * SPEC at the bottom must come after it.
     */
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    public static final ForgeConfigSpec.BooleanValue DISABLE_PASSIVE_REGEN;
    public static final ForgeConfigSpec.BooleanValue ENABLE_TURRET_DAMAGED_PENALTY;
    public static final ForgeConfigSpec.DoubleValue TURRET_DAMAGED_SPEED_FACTOR;
    public static final ForgeConfigSpec.BooleanValue LOCK_ON_ENGINE_DESTROYED;
    public static final ForgeConfigSpec.BooleanValue LOCK_WHEEL_VEHICLE;
    public static final ForgeConfigSpec.BooleanValue LOCK_SHIP;
    public static final ForgeConfigSpec.BooleanValue LOCK_HELICOPTER;
    public static final ForgeConfigSpec.BooleanValue LOCK_TRACK_VEHICLE;
    public static final ForgeConfigSpec.BooleanValue DEAD_TRACK_STEER_TO_DEAD_SIDE;
    public static final ForgeConfigSpec.BooleanValue FREEZE_DEAD_TRACK_SIDE;
    public static final ForgeConfigSpec.DoubleValue DEAD_TRACK_POWER_CAP;
    public static final ForgeConfigSpec.BooleanValue ENABLE_REPAIR_TOOL_RULES;
    public static final ForgeConfigSpec.BooleanValue REPAIR_TOOL_FULL_PART_REPAIR;
    public static final ForgeConfigSpec.DoubleValue REPAIR_TOOL_BODY_CAP;

    static {
        // push and pop put every key between them under the vehicleCombat section of the TOML
        // file.
        BUILDER.push("vehicleCombat");
        DISABLE_PASSIVE_REGEN = BUILDER.comment("关闭载具被动回血与部件回血")
                .define("disablePassiveRegen", true);
        ENABLE_TURRET_DAMAGED_PENALTY = BUILDER.comment("炮塔损坏后转速降低")
                .define("enableTurretDamagedPenalty", true);
        TURRET_DAMAGED_SPEED_FACTOR = BUILDER.comment("炮塔损坏后的转速倍率（0..1）")
                .defineInRange("turretDamagedSpeedFactor", 0.05, 0.0, 1.0);
        LOCK_ON_ENGINE_DESTROYED = BUILDER.comment("引擎被毁后锁死载具")
                .define("lockOnEngineDestroyed", true);
        // These three lock switches have no comment text, so none is written above them in the
        // TOML file.
        LOCK_WHEEL_VEHICLE = BUILDER.define("lockWheelVehicle", true);
        LOCK_SHIP = BUILDER.define("lockShip", true);
        LOCK_HELICOPTER = BUILDER.define("lockHelicopter", true);
        LOCK_TRACK_VEHICLE = BUILDER.comment("履带载具：引擎被毁或两侧履带全毁时锁死")
                .define("lockTrackVehicle", true);
        DEAD_TRACK_STEER_TO_DEAD_SIDE = BUILDER.comment("单侧履带损毁时向损毁一侧偏转")
                .define("deadTrackSteerToDeadSide", true);
        FREEZE_DEAD_TRACK_SIDE = BUILDER.comment("损毁一侧的履带停转")
                .define("freezeDeadTrackSide", true);
        // The spec accepts only values from 0 to 1 here.
        DEAD_TRACK_POWER_CAP = BUILDER.comment("单侧履带损毁时动力值（power）绝对值的上限（0..1）")
                .defineInRange("deadTrackPowerCap", 0.25, 0.0, 1.0);
        ENABLE_REPAIR_TOOL_RULES = BUILDER.comment("维修工具规则")
                .define("enableRepairToolRules", true);
        REPAIR_TOOL_FULL_PART_REPAIR = BUILDER.comment("维修工具每次使用都把炮塔、两侧履带与主副引擎全部修满")
                .define("repairToolFullPartRepair", true);
        // As a fraction of max health: with the default 0.15 and a max health of 200, the body cap
        // is 30.
        REPAIR_TOOL_BODY_CAP = BUILDER.comment("维修工具对车体的回复上限（最大生命的比例，0..1）")
                .defineInRange("repairToolBodyCap", 0.15, 0.0, 1.0);
        BUILDER.pop();
    }

    /**
     * Built after the static block, so all fourteen entries and the section are part of it.
     */
    public static final ForgeConfigSpec SPEC = BUILDER.build();

    private VehicleCombatConfig() {
    }
}
