/*
 * Holds the particle-type deferred register for the "decocraft" namespace, to which no types are
 * added here.
 */
package com.lanvorio.decocraft.common;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModuleParticleTypes {

	public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES = 
    DeferredRegister.create(Registries.PARTICLE_TYPE, "decocraft");

    public static void initialize() {}

}
