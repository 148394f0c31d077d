// Stand-in for Superb Warfare's @Mod("superbwarfare") class: registers its content, data loader, network and client handlers.
package com.atsuishio.superbwarfare;

import com.atsuishio.superbwarfare.client.renderer.entity.VehicleRenderer;
import com.atsuishio.superbwarfare.data.DataLoader;
import com.atsuishio.superbwarfare.event.ClientEventHandler;
import com.atsuishio.superbwarfare.init.ModEntities;
import com.atsuishio.superbwarfare.init.ModItems;
import com.atsuishio.superbwarfare.init.ModSounds;
import com.atsuishio.superbwarfare.network.SbwNetwork;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

@Mod(SuperbWarfare.MODID)
public class SuperbWarfare {
    public static final String MODID = "superbwarfare";

    public SuperbWarfare() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        ModEntities.REGISTRY.register(modBus);
        ModItems.REGISTRY.register(modBus);
        ModSounds.REGISTRY.register(modBus);
        SbwNetwork.register();
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, AddReloadListenerEvent.class, e -> e.addListener(new DataLoader()));
        if (FMLEnvironment.dist == Dist.CLIENT) {
            MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, TickEvent.ClientTickEvent.class, ClientEventHandler::onClientTick);
            modBus.addListener(EventPriority.NORMAL, false, EntityRenderersEvent.RegisterRenderers.class, SuperbWarfare::registerRenderers);
        }
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.TANK.get(), VehicleRenderer::new);
        event.registerEntityRenderer(ModEntities.CAR.get(), VehicleRenderer::new);
        event.registerEntityRenderer(ModEntities.BOAT.get(), VehicleRenderer::new);
        event.registerEntityRenderer(ModEntities.HELICOPTER.get(), VehicleRenderer::new);
        event.registerEntityRenderer(ModEntities.PROJECTILE.get(), NoopRenderer::new);
        event.registerEntityRenderer(ModEntities.CANNON_SHELL.get(), NoopRenderer::new);
    }
}
