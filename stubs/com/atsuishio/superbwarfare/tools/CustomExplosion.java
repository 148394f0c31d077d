// Stand-in for Superb Warfare's CustomExplosion: vanilla-style ray explosion (blocks by explosion resistance, entity damage by distance).
package com.atsuishio.superbwarfare.tools;

import com.atsuishio.superbwarfare.init.ModDamageTypes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class CustomExplosion {
    public final Level level;
    public final Entity source, attacker;
    public final double x, y, z;
    public final float radius, damage;
    public final List<BlockPos> toBlow = new ArrayList<>();
    public final List<Entity> hurt = new ArrayList<>();
    /** Explosion resistance per block (vanilla values, e.g. 1200 for obsidian); set by whoever builds the world. */
    public static final Map<Block, Float> BLOCK_RESISTANCE = new HashMap<>();

    public CustomExplosion(Level level, Entity source, Entity attacker, double x, double y, double z, float radius, float damage) {
        this.level = level;
        this.source = source;
        this.attacker = attacker;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.damage = damage;
    }

    public void explode() {
        if (level.m_5776_()) return;
        collectBlocks();
        hurtEntities();
        for (BlockPos pos : toBlow) level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /** Shells bite through blocks: a block's explosion resistance counts at this fraction of vanilla's. */
    public static final float RESISTANCE_FACTOR = 0.01F;

    /** 16x16x16 rays from the centre; each loses 0.225 per 0.3-block step and (resistance * RESISTANCE_FACTOR + 0.3) * 0.3
     *  per solid block; a negative resistance marks an indestructible block and stops the ray. */
    public void collectBlocks() {
        Set<BlockPos> set = new LinkedHashSet<>();
        for (int i = 0; i < 16; i++) for (int j = 0; j < 16; j++) for (int k = 0; k < 16; k++) {
            if (i != 0 && i != 15 && j != 0 && j != 15 && k != 0 && k != 15) continue;
            double dx = i / 15.0 * 2 - 1, dy = j / 15.0 * 2 - 1, dz = k / 15.0 * 2 - 1, len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            dx /= len;
            dy /= len;
            dz /= len;
            double px = x, py = y, pz = z;
            for (float power = radius; power > 0.0F; power -= 0.225F) {
                BlockPos pos = BlockPos.m_274561_(px, py, pz);
                BlockState state = level.m_8055_(pos);
                if (!state.m_60795_()) {
                    float resistance = getBlockExplosionResistance(state);
                    if (resistance < 0.0F) break;
                    power -= (resistance * RESISTANCE_FACTOR + 0.3F) * 0.3F;
                    if (power > 0.0F) set.add(pos);
                }
                px += dx * 0.3;
                py += dy * 0.3;
                pz += dz * 0.3;
            }
        }
        toBlow.addAll(set);
    }

    /** A block's explosion resistance (MC's Block.getExplosionResistance, m_7325_, which the stand-in Block lacks:
     *  read from BLOCK_RESISTANCE instead, 0 when unlisted). */
    public static float getBlockExplosionResistance(BlockState state) {
        return BLOCK_RESISTANCE.getOrDefault(state.m_60734_(), 0.0F);
    }

    /** Entities within twice the radius take damage falling off linearly with distance. */
    public void hurtEntities() {
        double reach = radius * 2.0;
        Vec3 center = new Vec3(x, y, z);
        for (Entity e : level.m_6249_(source, new AABB(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach), Entity::m_6084_)) {
            double dist = Math.sqrt(e.m_20238_(center)) / reach;
            if (dist > 1.0) continue;
            if (e.m_6469_(ModDamageTypes.customExplosion(source, attacker), (float) (damage * (1.0 - dist)))) hurt.add(e);
        }
    }
}
