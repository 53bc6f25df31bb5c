// Stand-in of the host (Minecraft): how a saved world is opened: its folder is opened, its level data read, its data
// packs loaded, then the world is loaded, the integrated server started and the player joins.
package net.minecraft.client.gui.screens.worldselection;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.mojang.serialization.Dynamic;

import net.minecraft.client.Minecraft;
import net.minecraft.server.WorldStem;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.ServerPacksSource;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.world.level.storage.LevelStorageSource;

public class WorldOpenFlows {
    private static final Logger LOGGER = LoggerFactory.getLogger(WorldOpenFlows.class);

    private final Minecraft minecraft;
    private final LevelStorageSource levelSource;

    public WorldOpenFlows(Minecraft minecraft, LevelStorageSource levelSource) {
        this.minecraft = minecraft;
        this.levelSource = levelSource;
    }

    /** Opens the world of the id; when it can't be opened (or the player backs out) onCancel runs. */
    public void openWorld(String levelId, Runnable onCancel) {
        LevelStorageSource.LevelStorageAccess access;
        Dynamic<?> levelData;
        try {
            access = levelSource.validateAndCreateAccess(levelId);
            levelData = access.getDataTag();
        } catch (IOException e) {
            LOGGER.warn("Failed to read level {} data", levelId, e);
            onCancel.run();
            return;
        }
        upgradeAndOpenWorld(access, levelData, onCancel);
    }

    /** The level data needs no upgrade in the stand-in: the world's data packs are loaded and the world is loaded. */
    private void upgradeAndOpenWorld(LevelStorageSource.LevelStorageAccess worldAccess, Dynamic<?> levelDataTag, Runnable onCancel) {
        PackRepository packRepository = ServerPacksSource.createPackRepository(worldAccess);
        System.out.println("Packs (data): " + packRepository.getSelectedPacks().stream().map(Pack::getId).collect(java.util.stream.Collectors.joining(", ")));
        minecraft.doWorldLoad(worldAccess, new WorldStem(new MultiPackResourceManager(PackType.SERVER_DATA, packRepository.openAllSelected())));
    }
}
