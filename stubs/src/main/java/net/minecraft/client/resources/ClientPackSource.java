// Stand-in of the host (Minecraft): the client's built-in resource pack: the game's own assets (shaders...), found by the marker
// file assets/.mcassetsroot as the host finds it in its jar, at the bottom of the resource packs.
package net.minecraft.client.resources;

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
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackCompatibility;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraft.world.flag.FeatureFlagSet;

public class ClientPackSource implements RepositorySource {
    public static final String VANILLA_ID = "vanilla";

    @Override
    public void loadPacks(Consumer<Pack> onLoad) {
        Path root = vanillaRoot();
        PackLocationInfo location = new PackLocationInfo(VANILLA_ID, Component.translatable("resourcePack.vanilla.name"), PackSource.BUILT_IN,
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
        Pack.Metadata metadata = new Pack.Metadata(Component.translatable("resourcePack.vanilla.description"), PackCompatibility.COMPATIBLE,
            FeatureFlagSet.of(), List.of());
        onLoad.accept(new Pack(location, resources, metadata, new PackSelectionConfig(true, Pack.Position.BOTTOM, false)));
    }

    /** The folder (or jar root) holding the marker's assets folder. */
    private static Path vanillaRoot() {
        try {
            URI marker = ClientPackSource.class.getResource("/assets/.mcassetsroot").toURI();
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
