// Stand-in for Forge's net.minecraftforge.registries.ForgeRegistries: the game registries the mod uses.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * Holds only four registries here, as plain ForgeRegistry maps; Forge's ForgeRegistries lists many
 * more.
 */
public class ForgeRegistries {
    private static final List<IForgeRegistry<?>> ALL_MUTABLE = new ArrayList<>();
    /** Every registry, in RegisterEvent order. */
    public static final List<IForgeRegistry<?>> ALL = Collections.unmodifiableList(ALL_MUTABLE);

    public static final IForgeRegistry<Block> BLOCKS = make("block");
    public static final IForgeRegistry<Item> ITEMS = make("item");
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = make("entity_type");
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = make("sound_event");

    private static <T> IForgeRegistry<T> make(String name) {
        IForgeRegistry<T> r = new ForgeRegistry<>(new ResourceLocation("minecraft", name));
        ALL_MUTABLE.add(r);
        return r;
    }
}
