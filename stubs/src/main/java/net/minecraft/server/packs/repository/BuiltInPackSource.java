// Stand-in of the host (Minecraft): what the client's and the server's built-in pack sources share: the vanilla pack, the
// game's own files, found by the marker file <assets|data>/.mcassetsroot as the host finds it in its jar, at the bottom.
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
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.world.flag.FeatureFlagSet;

public abstract class BuiltInPackSource {
    public static final String VANILLA_ID = "vanilla";

    /** The vanilla pack of the folder (assets or data) whose marker file finds it, required, at the bottom. */
    protected static Pack vanillaPack(String folder, Component title, Component description) {
        PackLocationInfo location = new PackLocationInfo(VANILLA_ID, title, PackSource.BUILT_IN, Optional.empty());
        Pack.Metadata metadata = new Pack.Metadata(description, PackCompatibility.COMPATIBLE, FeatureFlagSet.of(), List.of());
        return new Pack(location, new PathPackResources.PathResourcesSupplier(vanillaRoot(folder)), metadata,
            new PackSelectionConfig(true, Pack.Position.BOTTOM, false));
    }

    /** The folder (or jar root) holding the marker's folder. */
    private static Path vanillaRoot(String folder) {
        try {
            URI marker = BuiltInPackSource.class.getResource("/" + folder + "/.mcassetsroot").toURI();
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
