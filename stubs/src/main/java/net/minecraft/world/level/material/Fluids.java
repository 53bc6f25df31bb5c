// Stand-in of the host (Minecraft): the vanilla fluids, registered in the FLUID registry.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class Fluids {
    public static final Fluid EMPTY = register("empty", new EmptyFluid());
    public static final FlowingFluid FLOWING_WATER = register("flowing_water", new WaterFluid.Flowing(), "water");
    public static final FlowingFluid WATER = register("water", new WaterFluid.Source(), "water");

    /** Registers the fluid and puts it in the given tags of the minecraft namespace (the host's data: tags/fluid). */
    private static <T extends Fluid> T register(String name, T fluid, String... tags) {
        for (String tag : tags) {
            fluid.tags.add(Identifier.withDefaultNamespace(tag));
        }
        return Registry.register(BuiltInRegistries.FLUID, name, fluid);
    }
}
