// Stand-in of the host (Minecraft): the vanilla particle types the code names.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public class ParticleTypes {
    public static final SimpleParticleType NOTE = register("note");
    public static final SimpleParticleType FLAME = register("flame");
    public static final SimpleParticleType SMALL_FLAME = register("small_flame");
    public static final SimpleParticleType SMOKE = register("smoke");
    public static final SimpleParticleType FALLING_WATER = register("falling_water");

    private static SimpleParticleType register(String name) {
        // The host's particle types also carry an override-limiter flag, which this stub drops.
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, name, new SimpleParticleType());
    }
}
