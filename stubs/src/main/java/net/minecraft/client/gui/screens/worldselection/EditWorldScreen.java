// Stand-in of the host (Minecraft): the screen that edits a saved world; here only its backup step, which zips the
// world and tells the player in a toast (written to standard output).
package net.minecraft.client.gui.screens.worldselection;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelStorageSource;

public class EditWorldScreen extends Screen {
    private static final Logger LOGGER = LoggerFactory.getLogger(EditWorldScreen.class);

    private EditWorldScreen(Component title) {
        super(title);
    }

    /** Backs the world up when asked to; done when the backup is (a failed one is reported, and the flow goes on). */
    public static CompletableFuture<Void> conditionallyMakeBackupAndShowToast(boolean doBackup, LevelStorageSource.LevelStorageAccess access) {
        if (!doBackup) {
            return CompletableFuture.completedFuture(null);
        }
        try {
            long size = access.makeWorldBackup();
            System.out.println("[TOAST] Backup created: " + access.getLevelId() + " (" + size + " bytes)");
        } catch (IOException e) {
            LOGGER.warn("Failed to make backup of level {}", access.getLevelId(), e);
            System.out.println("[TOAST] Backup failed: " + access.getLevelId());
        }
        return CompletableFuture.completedFuture(null);
    }
}
