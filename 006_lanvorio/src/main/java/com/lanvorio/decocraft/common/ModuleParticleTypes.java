/*
 * Declares five simple particle types under the decocraft namespace. Each is created by its
 * supplier when the deferred register fires and is reached afterwards through its RegistryObject
 * field.
 */
package com.lanvorio.decocraft.common;

import net.minecraft.particles.BasicParticleType;
import net.minecraft.particles.ParticleType;
import net.minecraftforge.fml.RegistryObject;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

public class ModuleParticleTypes {

    public static final DeferredRegister<ParticleType<?>> REGISTER = DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "decocraft");

    /**
     * Every type passes false to BasicParticleType, so all five share the same setting.
     */
    public static final RegistryObject<BasicParticleType> SMOKE_NORMAL = REGISTER.register("smoke_normal", () -> new BasicParticleType(false));
    public static final RegistryObject<BasicParticleType> SMOKE_SMALL = REGISTER.register("smoke_small", () -> new BasicParticleType(false));
    public static final RegistryObject<BasicParticleType> FLAME_NORMAL = REGISTER.register("flame_normal", () -> new BasicParticleType(false));
    public static final RegistryObject<BasicParticleType> FLAME_SMALL = REGISTER.register("flame_small", () -> new BasicParticleType(false));

    /**
     * The registry name "falling_water_random" differs from the field name, so any lookup by name
     * must use the registry name.
     */
    public static final RegistryObject<BasicParticleType> FALLING_WATER = REGISTER.register("falling_water_random", () -> new BasicParticleType(false));

}
