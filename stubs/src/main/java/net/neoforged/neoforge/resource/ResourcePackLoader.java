// Stand-in of the host (NeoForge): adds one pack per mod file (a class path root holding META-INF/neoforge.mods.toml) to a pack repository.
package net.neoforged.neoforge.resource;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackCompatibility;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.world.flag.FeatureFlagSet;

public class ResourcePackLoader {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";

    /**
     * Ignores packType and trusted, and finds mod files by scanning the class path for the toml
     * rather than taking them from NeoForge's loaded mod list; each file becomes one required pack
     * named after its first modId.
     */
    public static void populatePackRepository(PackRepository repository, PackType packType, boolean trusted) {
        repository.addPackFinder(onLoad -> {
            try {
                Enumeration<URL> tomls = ResourcePackLoader.class.getClassLoader().getResources(MODS_TOML);
                while (tomls.hasMoreElements()) {
                    URL url = tomls.nextElement();
                    String modId = firstModId(url);
                    String text = url.toString();
                    Path root = rootPath(URI.create(text.substring(0, text.length() - MODS_TOML.length())));
                    PackLocationInfo location = new PackLocationInfo("mod/" + modId, Component.literal(modId),
                        PackSource.BUILT_IN, Optional.empty());
                    Pack.ResourcesSupplier resources = new PathPackResources.PathResourcesSupplier(root);
                    Pack.Metadata metadata = new Pack.Metadata(Component.literal(modId + " resources"),
                        PackCompatibility.COMPATIBLE, FeatureFlagSet.of(), List.of());
                    onLoad.accept(new Pack(location, resources, metadata, new PackSelectionConfig(true, Pack.Position.BOTTOM, false)));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    private static String firstModId(URL toml) throws IOException {
        try (InputStream in = toml.openStream()) {
            Config config = new TomlParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
            List<Config> mods = config.get("mods");
            return mods == null || mods.isEmpty() ? "unknown" : mods.get(0).get("modId");
        }
    }

    /** The root as a path: a folder, or the root of a jar's file system. */
    private static Path rootPath(URI root) throws IOException {
        if (!"jar".equals(root.getScheme())) {
            return Path.of(root);
        }
        FileSystem jar;
        try {
            jar = FileSystems.newFileSystem(root, Map.of());
        } catch (FileSystemAlreadyExistsException e) {
            jar = FileSystems.getFileSystem(root);
        }
        return jar.getPath("/");
    }
}
