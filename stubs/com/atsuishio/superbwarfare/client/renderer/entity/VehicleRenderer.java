// Stand-in for Superb Warfare's vehicle renderer: renders each vehicle through its per-vehicle model entry (model + texture); records what it drew.
package com.atsuishio.superbwarfare.client.renderer.entity;

import com.atsuishio.superbwarfare.client.model.entity.VehicleModel;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class VehicleRenderer<T extends VehicleEntity> extends GeoEntityRenderer<T> {
    /** What one vehicle is drawn with. */
    public record ModelEntry(VehicleEntity vehicle, VehicleModel<?> model, ResourceLocation texture) {}

    /** Entries drawn so far (stand-in for the GPU). */
    public final List<ModelEntry> rendered = new ArrayList<>();

    public VehicleRenderer(EntityRendererProvider.Context context) {
        super(context, new VehicleModel<>(new ResourceLocation("superbwarfare", "geo/vehicle.geo.json")));
    }

    protected ModelEntry modelEntry(T vehicle) {
        ResourceLocation type = EntityType.m_20613_(vehicle.m_6095_());
        String path = type == null ? "vehicle" : type.m_135815_();
        return new ModelEntry(vehicle, (VehicleModel<?>) getGeoModel(), new ResourceLocation("superbwarfare", "textures/entity/" + path + ".png"));
    }

    /** render: draws the vehicle's model entry; a null entry draws nothing. */
    public void m_7392_(T vehicle, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        ModelEntry entry = modelEntry(vehicle);
        if (entry == null) return;
        poseStack.m_85836_();
        rendered.add(entry);
        poseStack.m_85849_();
    }
}
