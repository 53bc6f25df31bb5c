// Stand-in of the host (Minecraft): a pack read from a folder (or the root of a jar): <root>/<assets|data>/<namespace>/<path>.
package net.minecraft.server.packs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.metadata.MetadataSectionType;
import net.minecraft.server.packs.resources.IoSupplier;

public class PathPackResources implements PackResources {
    private final PackLocationInfo location;
    private final Path root;

    /** Opens the pack at a folder (or jar root), as the host's pack finders hand it on. */
    public record PathResourcesSupplier(Path root) implements net.minecraft.server.packs.repository.Pack.ResourcesSupplier {
        @Override
        public PackResources openPrimary(PackLocationInfo location) {
            return new PathPackResources(location, root);
        }

        /**
         * Ignores the metadata, so none of its overlay folders is layered over the pack, unlike
         * the host, whose supplier opens each listed overlay above the root and combines them into
         * one pack.
         */
        @Override
        public PackResources openFull(PackLocationInfo location, net.minecraft.server.packs.repository.Pack.Metadata metadata) {
            return new PathPackResources(location, root);
        }
    }

    public PathPackResources(PackLocationInfo location, Path root) {
        this.location = location;
        this.root = root;
    }

    private static IoSupplier<InputStream> ifFile(Path path) {
        return Files.isRegularFile(path) ? IoSupplier.create(path) : null;
    }

    @Override
    public IoSupplier<InputStream> getRootResource(String... path) {
        return ifFile(root.resolve(String.join("/", path)));
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, Identifier location) {
        return ifFile(root.resolve(type.getDirectory()).resolve(location.getNamespace()).resolve(location.getPath()));
    }

    @Override
    public void listResources(PackType type, String namespace, String directory, ResourceOutput output) {
        Path namespaceRoot = root.resolve(type.getDirectory()).resolve(namespace);
        Path folder = namespaceRoot.resolve(directory);
        if (!Files.isDirectory(folder)) {
            return;
        }
        try (Stream<Path> files = Files.walk(folder)) {
            List<Path> found = files.filter(Files::isRegularFile).sorted().toList();
            for (Path file : found) {
                String path = namespaceRoot.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
                Identifier id = Identifier.tryParse(namespace + ":" + path);
                if (id != null) {
                    output.accept(id, IoSupplier.create(file));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Path folder = root.resolve(type.getDirectory());
        if (!Files.isDirectory(folder)) {
            return Set.of();
        }
        Set<String> namespaces = new LinkedHashSet<>();
        try (Stream<Path> children = Files.list(folder)) {
            children.filter(Files::isDirectory)
                .map(p -> p.getFileName().toString().replace("/", ""))
                .filter(name -> name.matches("[a-z0-9_.-]+"))
                .sorted()
                .forEach(namespaces::add);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return namespaces;
    }

    /** Reads the named section of pack.mcmeta with its codec; null when there is none. */
    @Override
    public <T> T getMetadataSection(MetadataSectionType<T> type) throws IOException {
        IoSupplier<InputStream> meta = getRootResource(PACK_META);
        if (meta == null) {
            return null;
        }
        JsonElement json;
        try (Reader reader = new InputStreamReader(meta.get(), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader);
        }
        if (!(json instanceof JsonObject object) || !object.has(type.name())) {
            return null;
        }
        return type.codec().parse(JsonOps.INSTANCE, object.get(type.name())).result().orElse(null);
    }

    @Override
    public PackLocationInfo location() {
        return location;
    }

    @Override
    public void close() {
    }
}
