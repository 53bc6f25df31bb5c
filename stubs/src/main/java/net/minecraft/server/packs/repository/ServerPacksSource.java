// Stand-in of the host (Minecraft, with NeoForge's additions): the data packs of a world: the vanilla one (the game's own
// data, found by the marker file data/.mcassetsroot as the host finds it in its jar), one per mod, and those the mods
// add on AddPackFindersEvent.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.resource.ResourcePackLoader;

public class ServerPacksSource {
    public static final String VANILLA_ID = "vanilla";

    /** The world's pack repository, scanned. The stand-in's worlds hold no data packs of their own. */
    public static PackRepository createPackRepository(LevelStorageSource.LevelStorageAccess access) {
        PackRepository repository = new PackRepository();
        repository.addPackFinder(onLoad -> onLoad.accept(vanilla()));
        ResourcePackLoader.populatePackRepository(repository, PackType.SERVER_DATA, false);
        ModList.get().forEachModContainer((modId, container) -> container.getEventBus()
            .post(new AddPackFindersEvent(PackType.SERVER_DATA, repository::addPackFinder, false)));
        repository.reload();
        return repository;
    }

    /** The vanilla data pack, required, at the bottom. */
    private static Pack vanilla() {
        Path root = vanillaRoot();
        PackLocationInfo location = new PackLocationInfo(VANILLA_ID, Component.translatable("dataPack.vanilla.name"), PackSource.BUILT_IN,
            Optional.empty());
        Pack.ResourcesSupplier resources = new Pack.ResourcesSupplier() {
            @Override
            public PackResources openPrimary(PackLocationInfo info) {
                return new PathPackResources(info, root);
            }

            @Override
            public PackResources openFull(PackLocationInfo info, Pack.Metadata metadata) {
                return new PathPackResources(info, root);
            }
        };
        Pack.Metadata metadata = new Pack.Metadata(Component.translatable("dataPack.vanilla.description"), PackCompatibility.COMPATIBLE,
            FeatureFlagSet.of(), List.of());
        return new Pack(location, resources, metadata, new PackSelectionConfig(true, Pack.Position.BOTTOM, false));
    }

    /** The folder (or jar root) holding the marker's data folder. */
    private static Path vanillaRoot() {
        try {
            URI marker = ServerPacksSource.class.getResource("/data/.mcassetsroot").toURI();
            if ("jar".equals(marker.getScheme())) {
                try {
                    FileSystems.newFileSystem(marker, Map.of());
                } catch (FileSystemAlreadyExistsException e) {
                    // Opened before: Path.of finds it.
                }
            }
            return Path.of(marker).getParent().getParent();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
