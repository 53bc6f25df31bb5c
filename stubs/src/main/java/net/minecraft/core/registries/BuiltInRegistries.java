// Stand-in of the host (Minecraft): the built-in registries, in the order the host posts their RegisterEvents.
package net.minecraft.core.registries;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public class BuiltInRegistries {
    /** Every built-in registry, in registration order. */
    public static final List<MappedRegistry<?>> REGISTRIES = new ArrayList<>();

    /**
     * Only ten of the host's many built-in registries exist in this stub.
     */
    public static final Registry<SoundEvent> SOUND_EVENT = create(Registries.SOUND_EVENT);
    public static final Registry<Fluid> FLUID = create(Registries.FLUID);
    public static final Registry<Block> BLOCK = create(Registries.BLOCK);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = create(Registries.PARTICLE_TYPE);
    public static final Registry<EntityType<?>> ENTITY_TYPE = create(Registries.ENTITY_TYPE);
    public static final Registry<Item> ITEM = create(Registries.ITEM);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = create(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<MenuType<?>> MENU = create(Registries.MENU);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = create(Registries.CREATIVE_MODE_TAB);
    public static final Registry<StructureProcessorType<?>> STRUCTURE_PROCESSOR = create(Registries.STRUCTURE_PROCESSOR);

    static {
        // As the host's bootstrap does, the vanilla fluids and blocks register themselves before any RegisterEvent.
        bootstrap(Fluids.class);
        bootstrap(Blocks.class);
        bootstrap(BlockEntityType.class);
        bootstrap(MenuType.class);
        // The vanilla sound events, entity types and items the stand-in has.
        bootstrap(SoundEvents.class);
        bootstrap(EntityType.class);
        bootstrap(Items.class);
        // Unlike the host's bootstrap, this file never freezes the registries afterwards.
        bootstrap(ParticleTypes.class);
    }

    private static void bootstrap(Class<?> holder) {
        try {
            MethodHandles.lookup().ensureInitialized(holder);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> Registry<T> create(ResourceKey<Registry<T>> key) {
        MappedRegistry<T> registry = new MappedRegistry<>(key);
        REGISTRIES.add(registry);
        return registry;
    }
}
