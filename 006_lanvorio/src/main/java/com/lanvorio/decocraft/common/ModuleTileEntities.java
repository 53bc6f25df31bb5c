/*
 * Declares four tile entity types, each tied to the block array that ModuleBlocks collects for it,
 * so a block gets a tile entity type only when the JSON rules place it in that array. Each array
 * is read inside its supplier, and touching ModuleBlocks there runs its static initialisation
 * first if it has not already run.
 */
package com.lanvorio.decocraft.common;

import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.common.tileentities.DecobenchTileEntity;
import com.lanvorio.decocraft.common.tileentities.DecocraftTileEntity;
import com.lanvorio.decocraft.common.tileentities.DecomposerTileEntity;

import net.minecraft.tileentity.TileEntityType;
import net.minecraftforge.fml.RegistryObject;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

public class ModuleTileEntities {

    public static final DeferredRegister<TileEntityType<?>> REGISTER = DeferredRegister.create(ForgeRegistries.TILE_ENTITIES, "decocraft");

    /**
     * Uses SCRIPT_FLIPBOOK_TE_NEEDED, which includes animated blocks that have a trigger script or
     * several flipbook images. The factory passes null to the constructor.
     */
    public static final RegistryObject<TileEntityType<DecocraftTileEntity>> DECOCRAFT = REGISTER.register("decocraft", () -> TileEntityType.Builder.func_223042_a(() -> new DecocraftTileEntity(null), ModuleBlocks.SCRIPT_FLIPBOOK_TE_NEEDED).func_206865_a(null));

    public static final RegistryObject<TileEntityType<AnimatedTileEntity>> ANIMATED_TE = REGISTER.register("decocraft_animated", () -> TileEntityType.Builder.func_223042_a(() -> new AnimatedTileEntity(null, null), ModuleBlocks.ANIMATED_TE_NEEDED).func_206865_a(null));

    /**
     * Unlike the first two, the decobench and decomposer factories call constructors that take no
     * arguments.
     */
    public static final RegistryObject<TileEntityType<DecobenchTileEntity>> DECOBENCH_TE = REGISTER.register("decocraft_decobench", () -> TileEntityType.Builder.func_223042_a(() -> new DecobenchTileEntity(), ModuleBlocks.DECOBENCH_TE_NEEDED).func_206865_a(null));

    public static final RegistryObject<TileEntityType<DecomposerTileEntity>> DECOMPOSER_TE = REGISTER.register("decocraft_decomposer", () -> TileEntityType.Builder.func_223042_a(() -> new DecomposerTileEntity(), ModuleBlocks.DECOMPOSER_TE_NEEDED).func_206865_a(null));

}
