/*
 * Builds and registers the mod's five block entity types under the decocraft namespace. Each
 * builder gets a factory plus every block from the matching ModuleBlocks list, so those lists must
 * be filled before initialize runs; blocks added afterwards are not picked up here. The storage
 * factory reads the grid size from each block's meta script when an entity is created, falling
 * back to 3 by 7.
 */
package com.lanvorio.decocraft.common;

import com.lanvorio.decocraft.common.blocks.DecoStorageBlock;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.common.tileentities.DecoStorageTileEntity;
import com.lanvorio.decocraft.common.tileentities.DecobenchTileEntity;
import com.lanvorio.decocraft.common.tileentities.DecocraftTileEntity;
import com.lanvorio.decocraft.common.tileentities.DecomposerTileEntity;

import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2591;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public class ModuleTileEntities {
    public static class_2591<DecocraftTileEntity> DECOCRAFT;
    public static class_2591<AnimatedTileEntity> ANIMATED_TE;
    public static class_2591<DecoStorageTileEntity> DECO_STORAGE;
    public static class_2591<DecobenchTileEntity> DECOBENCH;
    public static class_2591<DecomposerTileEntity> DECOMPOSER;

    public static void initialize() {
        var decocraftBuilder = FabricBlockEntityTypeBuilder.create((pos, state) -> new DecocraftTileEntity(null, pos, state));
        for (class_2248 block : ModuleBlocks.SCRIPT_FLIPBOOK_TE_NEEDED) decocraftBuilder.addBlock(block);
        DECOCRAFT = class_2378.method_10230(class_7923.field_41181, 
            class_2960.method_60655("decocraft", "decocraft"), decocraftBuilder.build(null));

        // The remaining types use constructor references that take only position and state.
        var animatedBuilder = FabricBlockEntityTypeBuilder.create(AnimatedTileEntity::new);
        for (class_2248 block : ModuleBlocks.ANIMATED_TE_NEEDED) animatedBuilder.addBlock(block);
        ANIMATED_TE = class_2378.method_10230(class_7923.field_41181,
            class_2960.method_60655("decocraft", "animated"), animatedBuilder.build(null));

        var storageBuilder = FabricBlockEntityTypeBuilder.create((pos, state) -> {
            // Get grid dimensions from the block's storage script
            if (state.method_26204() instanceof DecoStorageBlock) {
                DecoStorageBlock storageBlock = (DecoStorageBlock) state.method_26204();
                // Every link is checked so a missing script, on_use or storage array drops to the
                // default; the array must hold exactly two numbers, read as cols then rows, so
                // storage [9, 3] yields 9 columns and 3 rows, while [9] or [9, 3, 1] gets the
                // default.
                if (storageBlock.meta != null && storageBlock.meta.script != null &&
                    storageBlock.meta.script.on_use != null && storageBlock.meta.script.on_use.storage != null &&
                    storageBlock.meta.script.on_use.storage.length == 2) {
                    int cols = storageBlock.meta.script.on_use.storage[0];
                    int rows = storageBlock.meta.script.on_use.storage[1];
                    // DECO_STORAGE is read each time the factory runs, not when the lambda is
                    // built, so entities created after initialize see the type assigned below.
                    return new DecoStorageTileEntity(DECO_STORAGE, pos, state, cols, rows);
                }
            }
            // Default size if no storage script found
            return new DecoStorageTileEntity(DECO_STORAGE, pos, state, 3, 7);
        });
        for (class_2248 block : ModuleBlocks.STORAGE_TE_NEEDED) storageBuilder.addBlock(block);
        DECO_STORAGE = class_2378.method_10230(class_7923.field_41181,
            class_2960.method_60655("decocraft", "deco_storage"), storageBuilder.build(null));

        var decobenchBuilder = FabricBlockEntityTypeBuilder.create(DecobenchTileEntity::new);
        for (class_2248 block : ModuleBlocks.DECOBENCH_TE_NEEDED) decobenchBuilder.addBlock(block);
        DECOBENCH = class_2378.method_10230(class_7923.field_41181,
            class_2960.method_60655("decocraft", "decobench"), decobenchBuilder.build(null));

        var decomposerBuilder = FabricBlockEntityTypeBuilder.create(DecomposerTileEntity::new);
        for (class_2248 block : ModuleBlocks.DECOMPOSER_TE_NEEDED) decomposerBuilder.addBlock(block);
        DECOMPOSER = class_2378.method_10230(class_7923.field_41181,
            class_2960.method_60655("decocraft", "decomposer"), decomposerBuilder.build(null));
    }
}
