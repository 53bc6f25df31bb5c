/*
 * Registers the mod's three screen handler types under the decocraft namespace. The storage type
 * is extended: the grid size travels as a StorageData record, encoded by the codec built here and
 * handed to the factory, which passes cols and rows to DecoStorageScreenHandler. The bench and
 * decomposer types are built from plain constructor references.
 */
package com.lanvorio.decocraft.common;

import com.lanvorio.decocraft.common.containers.DecoStorageScreenHandler;
import com.lanvorio.decocraft.common.containers.DecobenchScreenHandler;
import com.lanvorio.decocraft.common.containers.DecomposerScreenHandler;

import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerType;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3917;
import net.minecraft.class_7923;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public class ModuleScreenHandlers {
    // Storage data class for passing grid dimensions
    public record StorageData(int cols, int rows) {}
    
    // Deco Storage Screen Handler with dynamic grid size support
    public static ExtendedScreenHandlerType<DecoStorageScreenHandler, StorageData> DECO_STORAGE;
    public static class_3917<DecobenchScreenHandler> DECOBENCH;
    public static class_3917<DecomposerScreenHandler> DECOMPOSER;
    
    public static void initialize() {
        DECO_STORAGE = class_2378.method_10230(
            class_7923.field_41187,
            class_2960.method_60655("decocraft", "deco_storage"),
            new ExtendedScreenHandlerType<>(
                // Factory function
                (syncId, inventory, data) -> new DecoStorageScreenHandler(syncId, inventory, data.cols(), data.rows()),
                // Codec writing the grid size as two plain ints
                class_9139.method_56438(
                    (StorageData data, class_9129 buf) -> {
                        // Write order must match the reader below, cols first and then rows; Java
                        // evaluates the StorageData arguments left to right, so StorageData(9, 3)
                        // is written as 9, 3 and read back as cols 9, rows 3.
                        buf.method_53002(data.cols());
                        buf.method_53002(data.rows());
                    },
                    (class_9129 buf) -> new StorageData(buf.readInt(), buf.readInt())
                )
            )
        );
        
        // DECO_STORAGE, DECOBENCH and DECOMPOSER are null until initialize runs, so these screens
        // can only be opened after it.
        DECOBENCH = class_2378.method_10230(
            class_7923.field_41187,
            class_2960.method_60655("decocraft", "decobench"),
            new class_3917<>(DecobenchScreenHandler::new, null)
        );
        
        DECOMPOSER = class_2378.method_10230(
            class_7923.field_41187,
            class_2960.method_60655("decocraft", "decomposer"),
            new class_3917<>(DecomposerScreenHandler::new, null)
        );
    }
}
