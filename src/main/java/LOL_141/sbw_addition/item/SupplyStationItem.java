/*
 * Handles use of the supply station item on a block. When the level's f_46443_ flag is false, it
 * builds an entity at the centre of the context's block position, one unit higher. It then adds
 * the entity to the level and removes one item unless the player's f_35937_ ability flag is set.
 * The ywzj_vehicle data path is tried first; a missing mod, absent data or any throw falls back to
 * the ModEntities type. The tooltip method appends one translated line after the default lines.
 */
package LOL_141.sbw_addition.item;

import LOL_141.sbw_addition.entity.SupplyStationEntity;
import LOL_141.sbw_addition.init.ModEntities;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.ywzj.vehicle.custom.CommonAssetsManager;
import org.ywzj.vehicle.custom.vehicle.BaseVehicleData;

/**
 * 弹药补給站的"spawn 物品"。手持 + 对方块使用 → 在目标上方放置补給站实体。
 * <p>
 * 放置优先级：
 *  1、ywzj_vehicle 在场且存在 sbw_addition:ammo_supply_station 的车辆数据时，用该数据构造实体；
 *  2、否则回退到 {@link ModEntities#SUPPLY_STATION} 注册的 {@link SupplyStationEntity}。
 */
public class SupplyStationItem extends Item {

    public SupplyStationItem(Properties properties) {
        super(properties);
    }

    @NotNull
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        // With f_46443_ set it returns SUCCESS without spawning or consuming anything, so the
        // spawning and consuming below happen only when the flag is false.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        Player player = context.m_43723_();
        // A use without a player returns PASS, since the rotation value and ability flag read
        // below come from the player.
        if (player == null) {
            return InteractionResult.PASS;
        }
        BlockPos pos = context.m_8083_();
        // Worked example: block position (10, 64, -3) gives the spawn point (10.5, 65.0, -2.5).
        Vec3 spawnPos = new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_() + 1.0D, pos.m_123343_() + 0.5D);

        Entity spawned = null;
        if (ModList.get().isLoaded("ywzj_vehicle")) {
            // Any Throwable from the lookup or from construct is swallowed and leaves spawned
            // null, which sends control to the fallback below.
            try {
                ResourceLocation vehicleId = new ResourceLocation(
                        "sbw_addition", "ammo_supply_station");
                Optional<BaseVehicleData> data =
                        CommonAssetsManager.vehicleDataManager().getVehicleData(vehicleId);
                if (data.isPresent()) {
                    // construct receives 0.0F and the player's m_146908_ value; the fallback
                    // applies the same player value through m_146922_.
                    spawned = data.get().construct(level, spawnPos, 0.0F, player.m_146908_());
                }
            } catch (Throwable ignored) {
                // 构造失败时回退到 sbw_addition 自己注册的实体。
            }
        }

        if (spawned == null) {
            // m_20615_ can return null, so the entity is positioned only after that check.
            spawned = ModEntities.SUPPLY_STATION.get().m_20615_(level);
            if (spawned != null) {
                spawned.m_146884_(spawnPos);
                spawned.m_146922_(player.m_146908_());
            }
        }

        // If both paths fail, it returns PASS and leaves the stack untouched.
        if (spawned == null) {
            return InteractionResult.PASS;
        }
        // The stack shrinks only after an entity exists and has been handed to the level.
        level.m_7967_(spawned);

        ItemStack stack = context.m_43722_();
        if (!player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack,
                         @Nullable Level level,
                         @NotNull List<Component> tooltip,
                         @NotNull TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // The tooltip line is a translation key resolved on display, added after whatever the
        // parent added.
        tooltip.add(Component.m_237115_("item.sbw_addition.ammo_supply_station.tooltip"));
    }
}
