// Stand-in of the host (Minecraft): the folder of the saved worlds (each world a folder named by its id) and the
// folder of their backups; an access opens one world's folder.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.mojang.serialization.Dynamic;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class LevelStorageSource {
    private static final DateTimeFormatter BACKUP_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    private final Path baseDir;
    private final Path backupDir;

    public LevelStorageSource(Path baseDir, Path backupDir) {
        this.baseDir = baseDir;
        this.backupDir = backupDir;
    }

    public Path getBaseDir() {
        return baseDir;
    }

    /** Opens the world of the id; its folder is made if missing. */
    public LevelStorageAccess validateAndCreateAccess(String levelId) throws IOException {
        if (levelId.isEmpty() || levelId.contains("/") || levelId.contains("\\") || levelId.equals(".") || levelId.equals("..")) {
            throw new IOException("Invalid world folder name: " + levelId);
        }
        return new LevelStorageAccess(levelId);
    }

    /** One world's folder, open for the game. */
    public class LevelStorageAccess implements AutoCloseable {
        private final String levelId;
        private final Path levelDirectory;

        LevelStorageAccess(String levelId) throws IOException {
            this.levelId = levelId;
            this.levelDirectory = baseDir.resolve(levelId);
            Files.createDirectories(levelDirectory);
        }

        public String getLevelId() {
            return levelId;
        }

        public Path getLevelPath(LevelResource resource) {
            return levelDirectory.resolve(resource.getId()).normalize();
        }

        /** The folder of a dimension's level: the world's own for the overworld, dimensions/<namespace>/<path> for another. */
        public Path getDimensionPath(ResourceKey<Level> dimension) {
            return dimension == Level.OVERWORLD ? levelDirectory
                : levelDirectory.resolve("dimensions").resolve(dimension.identifier().getNamespace()).resolve(dimension.identifier().getPath());
        }

        /** Writes the world's level.dat: the level data under "Data". */
        public void saveDataTag(CompoundTag levelData) throws IOException {
            CompoundTag tag = new CompoundTag();
            tag.put("Data", levelData);
            NbtIo.writeCompressed(tag, getLevelPath(LevelResource.LEVEL_DATA_FILE));
        }

        /** The world's level.dat as read (an empty tag for a world that has none yet). */
        public Dynamic<Tag> getDataTag() throws IOException {
            Path file = getLevelPath(LevelResource.LEVEL_DATA_FILE);
            CompoundTag tag = Files.exists(file) ? NbtIo.readCompressed(file) : new CompoundTag();
            return new Dynamic<>(NbtOps.INSTANCE, tag);
        }

        /** Zips the world's folder into the backups folder; the size of the zip in bytes. */
        public long makeWorldBackup() throws IOException {
            Files.createDirectories(backupDir);
            Path zip = backupDir.resolve(LocalDateTime.now().format(BACKUP_TIME) + "_" + levelId + ".zip");
            try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream zipOut = new ZipOutputStream(out)) {
                Path root = levelDirectory.getParent();
                Files.walkFileTree(levelDirectory, new SimpleFileVisitor<>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                        zipOut.putNextEntry(new ZipEntry(root.relativize(file).toString().replace('\\', '/')));
                        Files.copy(file, zipOut);
                        zipOut.closeEntry();
                        return FileVisitResult.CONTINUE;
                    }
                });
            }
            return Files.size(zip);
        }

        public void safeClose() {
            close();
        }

        @Override
        public void close() {
        }
    }
}
