/*
 * Intercepts world loading to warn about worlds that hold Decocraft data files but neither the
 * version file nor the check marker. Such a load is cancelled and a backup confirmation screen is
 * shown instead. Cancelling closes the storage access and runs the caller's cancel callback.
 * Proceeding makes the optional backup, writes the marker and calls upgradeAndOpenWorld again.
 * That second call passes this injection through its fast path because the marker now exists.
 */
package com.lanvorio.decocraft.mixin.client;

import com.mojang.serialization.Dynamic;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.BackupConfirmScreen;
import net.minecraft.client.gui.screens.worldselection.EditWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Warns old Decocraft worlds before opening them. */
@Mixin(WorldOpenFlows.class)
public abstract class WorldOpenFlowsMixin {

    @Shadow @Final private Minecraft minecraft;

    /**
     * Shadow of the intercepted method, used to restart the load once the user has confirmed.
     */
    @Shadow private void upgradeAndOpenWorld(LevelStorageSource.LevelStorageAccess worldAccess, Dynamic<?> levelDataTag, Runnable onCancel) {}

    @Inject(require = 0, method = "upgradeAndOpenWorld", at = @At("HEAD"), cancellable = true)
    private void decocraft$checkVersionBeforeLoad(
            LevelStorageSource.LevelStorageAccess worldAccess,
            Dynamic<?> levelDataTag,
            Runnable onCancel,
            CallbackInfo ci) {

        Path worldDir = worldAccess.getLevelPath(LevelResource.ROOT);
        // DecoVersionData (decocraft:version) is saved as data/decocraft/version.dat.
        Path versionFile = worldDir.resolve("data").resolve("decocraft").resolve("version.dat");
        Path markerFile = worldDir.resolve("data").resolve("decocraft_version_checked.marker");

        // Fast path: version file or check marker already present
        if (Files.exists(versionFile) || Files.exists(markerFile)) {
            // Either file means the world was already handled, so vanilla loading carries on
            // unchanged.
            return;
        }

        // Check if world has ANY decocraft-namespaced data files at all
        Path dataDir = worldDir.resolve("data");
        boolean hasDecocraftData = false;
        if (Files.isDirectory(dataDir)) {
            // Files.list keeps the directory open, so the stream is closed by try-with-resources.
            // Any error leaves hasDecocraftData false and the world opens without a warning.
            try (Stream<Path> dataFiles = Files.list(dataDir)) {
                // Any name with the prefix counts, for example "decocraft_foo.dat". The marker
                // file shares the prefix but was already ruled out above.
                hasDecocraftData = dataFiles.anyMatch(f ->
                        f.getFileName().toString().startsWith("decocraft_"));
            } catch (Exception ignored) {}
        }

        if (!hasDecocraftData) {
            return; // Not a Decocraft world
        }

        // Existing Decocraft world without the new version file - warn
        ci.cancel();

        Component title = Component.literal("§e[Decocraft 4.0] World Compatibility Warning");
        Component description = Component.literal(
                "Decocraft 4.0 uses a new pack system. If this world was previously used with "
                        + "an older version of Decocraft, some placed items may belong to content "
                        + "packs that are not currently installed.\n\n"
                        + "Please make sure you have the required packs before continuing, "
                        + "or placed items may be lost.\n\n"
                        + "It is strongly recommended to make a backup before proceeding."
        );

        this.minecraft.setScreen(new BackupConfirmScreen(
                () -> {
                    // The load was abandoned, so the storage access opened for it is closed before
                    // control returns to the caller.
                    worldAccess.safeClose();
                    onCancel.run();
                },
                (backup, eraseCache) -> EditWorldScreen
                        .conditionallyMakeBackupAndShowToast(backup, worldAccess)
                        .thenAcceptAsync(v -> {
                            // The marker must exist before re-entering, or the injection would
                            // intercept the load again and show the same screen.
                            writeVersionMarker(worldDir);
                            this.upgradeAndOpenWorld(worldAccess, levelDataTag, onCancel);
                        }, this.minecraft),
                title,
                description,
                false
        ));
    }

    /**
     * Creates the data directory if missing. Only the marker's existence is checked elsewhere, not
     * its contents, and write errors are swallowed.
     */
    @Unique
    private static void writeVersionMarker(Path worldDir) {
        try {
            Path dataDir = worldDir.resolve("data");
            Files.createDirectories(dataDir);
            Path marker = dataDir.resolve("decocraft_version_checked.marker");
            Files.writeString(marker, "4.0.0");
        } catch (Exception ignored) {}
    }
}
