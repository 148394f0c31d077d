/*
 * Builds the mod when Forge constructs the @Mod class. The constructor registers the item, entity
 * and sound registers on the mod bus, registers the common and server config specs, and subscribes
 * Config to the mod bus so it hears their load events. It then sets up game rules and networking
 * and subscribes five static handler classes to the Forge bus. Client-only wiring goes through the
 * nested Client class, which is called only on the client dist.
 */
package LOL_141.sbw_addition;

import LOL_141.sbw_addition.client.ClientFeatures;
import LOL_141.sbw_addition.client.gui.DevDebugConfigScreen;
import LOL_141.sbw_addition.compat.DevDebugConfig;
import LOL_141.sbw_addition.compat.DevDebugSync;
import LOL_141.sbw_addition.compat.ObbDamageData;
import LOL_141.sbw_addition.compat.ObbPartHealthData;
import LOL_141.sbw_addition.compat.ShotPosPersistence;
import LOL_141.sbw_addition.init.InitSounds;
import LOL_141.sbw_addition.init.ModEntities;
import LOL_141.sbw_addition.init.ModGameRules;
import LOL_141.sbw_addition.init.ModItems;
import LOL_141.sbw_addition.init.ModKeyMappings;
import LOL_141.sbw_addition.network.NetworkHandler;
import LOL_141.sbw_addition.network.VehicleRadioClient;
import LOL_141.sbw_addition.network.VehicleRadioServer;
import LOL_141.sbw_addition.sound.ProjectileSoundEvents;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Mod 入口：Forge 构造本类，由它把各部分接到 Mod 总线 / Forge 总线上。
 */
@Mod(SbwAddition.MODID)
public final class SbwAddition {

    public static final String MODID = "sbw_addition";

    /**
     * Everything here runs once, during mod construction, before any of the registered events
     * fire.
     */
    public SbwAddition() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        ModItems.register(modBus);
        ModEntities.register(modBus);
        InitSounds.SOUND_EVENTS.register(modBus);

        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, Config.SPEC);
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, VehicleCombatConfig.SPEC);
        // Config.onLoad receives the events for both specs registered above and ignores the server
        // one.
        modBus.register(Config.class);

        ModGameRules.register();
        NetworkHandler.register();

        // Registering a Class subscribes its static @SubscribeEvent methods.
        MinecraftForge.EVENT_BUS.register(DevDebugSync.class);
        MinecraftForge.EVENT_BUS.register(ProjectileSoundEvents.class);
        MinecraftForge.EVENT_BUS.register(ObbDamageData.class);
        MinecraftForge.EVENT_BUS.register(ObbPartHealthData.class);
        MinecraftForge.EVENT_BUS.register(VehicleRadioServer.class);

        // Client touches Minecraft, KeyMapping and the renderers. Calling it only on the client
        // dist keeps those types off a dedicated server.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            Client.init(modBus);
        }
    }

    /** 仅客户端：读本地配置、注册按键与渲染器、处理 Shift+O / K、进出世界。 */
    private static final class Client {

        /**
         * Local files are loaded before any listener is added, so the tick and login handlers
         * never see unloaded settings.
         */
        static void init(IEventBus modBus) {
            ClientFeatures.load();
            DevDebugConfig.load();
            modBus.addListener(Client::onRegisterKeys);
            modBus.addListener(Client::onRegisterRenderers);
            MinecraftForge.EVENT_BUS.addListener(Client::onClientTick);
            MinecraftForge.EVENT_BUS.addListener(Client::onLoggingIn);
            MinecraftForge.EVENT_BUS.addListener(Client::onLoggingOut);
        }

        private static void onRegisterKeys(RegisterKeyMappingsEvent event) {
            // Every mapping from ModKeyMappings.all() is registered here; ModBootTest expects nine
            // and checks each one is in the client's key list.
            for (KeyMapping key : ModKeyMappings.all()) event.register(key);
        }

        private static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
            // The supply station entity gets a renderer that draws nothing.
            event.registerEntityRenderer(ModEntities.SUPPLY_STATION.get(), NoopRenderer::new);
        }

        private static void onClientTick(TickEvent.ClientTickEvent event) {
            // Only the END phase is handled. Each loop repeats its action once for every time
            // m_90859_() returns true, and stops when it returns false.
            if (event.phase != TickEvent.Phase.END) return;
            while (ModKeyMappings.DEV_DEBUG_CONFIG.get().m_90859_()) DevDebugConfigScreen.open();
            while (ModKeyMappings.RADIO_CONFIG.get().m_90859_()) VehicleRadioClient.onRadioKey();
        }

        private static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
            // The supplier reads the client level each time it is called, not once at login. It
            // returns null while no level is loaded and follows the player through level changes.
            ShotPosPersistence.setClientEntitySource(() -> {
                ClientLevel level = Minecraft.m_91087_().f_91073_;
                return level == null ? null : level.m_104735_();
            });
            ShotPosPersistence.logPackStatus();
        }

        private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
            // Clears state that came from the server just left, so the next server starts without
            // it.
            DevDebugConfig.resetServerState();
        }
    }
}
