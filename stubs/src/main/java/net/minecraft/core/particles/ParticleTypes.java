// Stand-in of the host (Minecraft): the vanilla particle types the code names.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public class ParticleTypes {
    public static final SimpleParticleType NOTE = Registry.register(BuiltInRegistries.PARTICLE_TYPE, "note", new SimpleParticleType());
}
