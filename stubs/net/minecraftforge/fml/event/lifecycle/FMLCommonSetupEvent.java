// Stand-in for FML's net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent: common setup (mod bus).
package net.minecraftforge.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
