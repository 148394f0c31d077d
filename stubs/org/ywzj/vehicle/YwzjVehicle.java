// Stand-in for ywzj_vehicle's @Mod entry class: marks the mod "ywzj_vehicle" as present so ModList reports it loaded.
package org.ywzj.vehicle;

import net.minecraftforge.fml.common.Mod;

@Mod(YwzjVehicle.MOD_ID)
public class YwzjVehicle {
    public static final String MOD_ID = "ywzj_vehicle";
    public static YwzjVehicle instance;

    public YwzjVehicle() {
        instance = this;
    }
}
