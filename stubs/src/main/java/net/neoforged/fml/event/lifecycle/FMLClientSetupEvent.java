// Stand-in of the host (NeoForge/FML): client setup, posted on the mod bus after common setup.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
