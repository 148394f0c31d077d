// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.Blocks: the vanilla block constants the mod names (distinct instances, ids "minecraft:<field name>").
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public final class Blocks {
    /** Stand-in: every block below by its built-in id, for the host to put into the block registry. */
    public static final Map<ResourceLocation, Block> BUILT_IN = new LinkedHashMap<>();
    public static final Block f_50016_ = register("air"); // AIR
    /**
     * Apart from air, each id is "minecraft:" plus the field name rather than the block's real
     * name. Every block here starts with the default sound type, no tags and no properties, unlike
     * the game's blocks.
     */
    public static final Block f_152481_ = register("f_152481_");
    public static final Block f_152490_ = register("f_152490_");
    public static final Block f_152491_ = register("f_152491_");
    public static final Block f_152498_ = register("f_152498_");
    public static final Block f_152499_ = register("f_152499_");
    public static final Block f_152504_ = register("f_152504_");
    public static final Block f_152549_ = register("f_152549_");
    public static final Block f_152587_ = register("f_152587_");
    public static final Block f_152598_ = register("f_152598_");
    public static final Block f_152599_ = register("f_152599_");
    public static final Block f_152600_ = register("f_152600_");
    public static final Block f_220834_ = register("f_220834_");
    public static final Block f_220864_ = register("f_220864_");
    public static final Block f_244299_ = register("f_244299_");
    public static final Block f_49992_ = register("f_49992_");
    public static final Block f_49993_ = register("f_49993_");
    public static final Block f_49994_ = register("f_49994_");
    public static final Block f_50058_ = register("f_50058_");
    public static final Block f_50061_ = register("f_50061_");
    public static final Block f_50065_ = register("f_50065_");
    public static final Block f_50069_ = register("f_50069_");
    public static final Block f_50074_ = register("f_50074_");
    public static final Block f_50075_ = register("f_50075_");
    public static final Block f_50076_ = register("f_50076_");
    public static final Block f_50078_ = register("f_50078_");
    public static final Block f_50079_ = register("f_50079_");
    public static final Block f_50080_ = register("f_50080_");
    public static final Block f_50091_ = register("f_50091_");
    public static final Block f_50093_ = register("f_50093_");
    public static final Block f_50094_ = register("f_50094_");
    public static final Block f_50125_ = register("f_50125_");
    public static final Block f_50126_ = register("f_50126_");
    public static final Block f_50127_ = register("f_50127_");
    public static final Block f_50129_ = register("f_50129_");
    public static final Block f_50131_ = register("f_50131_");
    public static final Block f_50135_ = register("f_50135_");
    public static final Block f_50136_ = register("f_50136_");
    public static final Block f_50141_ = register("f_50141_");
    public static final Block f_50155_ = register("f_50155_");
    public static final Block f_50166_ = register("f_50166_");
    public static final Block f_50183_ = register("f_50183_");
    public static final Block f_50184_ = register("f_50184_");
    public static final Block f_50185_ = register("f_50185_");
    public static final Block f_50195_ = register("f_50195_");
    public static final Block f_50197_ = register("f_50197_");
    public static final Block f_50222_ = register("f_50222_");
    public static final Block f_50255_ = register("f_50255_");
    public static final Block f_50256_ = register("f_50256_");
    public static final Block f_50273_ = register("f_50273_");
    public static final Block f_50286_ = register("f_50286_");
    public static final Block f_50322_ = register("f_50322_");
    public static final Block f_50323_ = register("f_50323_");
    public static final Block f_50324_ = register("f_50324_");
    public static final Block f_50332_ = register("f_50332_");
    public static final Block f_50354_ = register("f_50354_");
    public static final Block f_50376_ = register("f_50376_");
    public static final Block f_50386_ = register("f_50386_");
    public static final Block f_50443_ = register("f_50443_");
    public static final Block f_50449_ = register("f_50449_");
    public static final Block f_50455_ = register("f_50455_");
    public static final Block f_50470_ = register("f_50470_");
    public static final Block f_50493_ = register("f_50493_");
    public static final Block f_50546_ = register("f_50546_");
    public static final Block f_50568_ = register("f_50568_");
    public static final Block f_50569_ = register("f_50569_");
    public static final Block f_50599_ = register("f_50599_");
    public static final Block f_50616_ = register("f_50616_");
    public static final Block f_50617_ = register("f_50617_");
    public static final Block f_50618_ = register("f_50618_");
    public static final Block f_50619_ = register("f_50619_");
    public static final Block f_50620_ = register("f_50620_");
    public static final Block f_50621_ = register("f_50621_");
    public static final Block f_50622_ = register("f_50622_");
    public static final Block f_50623_ = register("f_50623_");
    public static final Block f_50624_ = register("f_50624_");
    public static final Block f_50625_ = register("f_50625_");
    public static final Block f_50652_ = register("f_50652_");
    public static final Block f_50679_ = register("f_50679_");
    public static final Block f_50680_ = register("f_50680_");
    public static final Block f_50681_ = register("f_50681_");
    public static final Block f_50682_ = register("f_50682_");
    public static final Block f_50715_ = register("f_50715_");
    public static final Block f_50717_ = register("f_50717_");
    public static final Block f_50718_ = register("f_50718_");
    public static final Block f_50721_ = register("f_50721_");
    public static final Block f_50722_ = register("f_50722_");
    public static final Block f_50723_ = register("f_50723_");
    public static final Block f_50729_ = register("f_50729_");
    public static final Block f_50752_ = register("f_50752_");

    private Blocks() {}

    private static Block register(String name) {
        // Blocks go only into BUILT_IN, not into a registry, so lookups by id depend on the host
        // copying this map; Minecraft registers each block in its block registry when the constant
        // is created.
        ResourceLocation id = new ResourceLocation("minecraft", name);
        Block block = new Block(id);
        BUILT_IN.put(id, block);
        return block;
    }
}
