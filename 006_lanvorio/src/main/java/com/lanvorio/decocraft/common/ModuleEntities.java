/*
 * Declares the seat entity type on a deferred register under the decocraft namespace. The builder
 * is prepared when the class loads, but the entity type itself is built only when the register
 * runs the supplier.
 */
package com.lanvorio.decocraft.common;

import com.lanvorio.decocraft.common.entities.DecoSeatEntity;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraftforge.fml.RegistryObject;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

public class ModuleEntities {

    public static final DeferredRegister<EntityType<?>> REGISTER = DeferredRegister.create(ForgeRegistries.ENTITIES, "decocraft");

    /**
     * Both the normal factory and the client spawn factory ignore their first argument and create
     * a DecoSeatEntity from the world alone.
     */
    public static final RegistryObject<EntityType<DecoSeatEntity>> SEAT = register("seat",
            EntityType.Builder.<DecoSeatEntity>func_220322_a((type, world) -> new DecoSeatEntity(world), EntityClassification.MISC).func_220321_a(0, 0).setCustomClientFactory((spawnEntity, world) -> new DecoSeatEntity(world))
    );

    private static <T extends Entity> RegistryObject<EntityType<T>> register(String name, EntityType.Builder<T> builder) {
        // The registry name is also passed to the builder's final call, so both use the same
        // string.
        return REGISTER.register(name, () -> builder.func_206830_a(name));
    }
}
