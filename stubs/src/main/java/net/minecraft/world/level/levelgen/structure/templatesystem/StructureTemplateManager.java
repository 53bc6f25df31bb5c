// Stand-in of the host (Minecraft): the structure templates by id, each read once from the server's data packs
// (data/<namespace>/structure/<path>.nbt, gzipped NBT).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StructureTemplateManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(StructureTemplateManager.class);
    private final Map<Identifier, Optional<StructureTemplate>> structureRepository = new ConcurrentHashMap<>();
    private final ResourceManager resourceManager;

    public StructureTemplateManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /** The template of that id; empty when there is none or it can't be read. */
    public Optional<StructureTemplate> get(Identifier id) {
        return structureRepository.computeIfAbsent(id, this::tryLoad);
    }

    /**
     * Only the data packs are searched, and the NBT is read with no data fixes, while the host's
     * manager also looks in the world's generated structures folder and updates older template
     * data to the current version.
     */
    private Optional<StructureTemplate> tryLoad(Identifier id) {
        Optional<Resource> resource = resourceManager.getResource(
            Identifier.fromNamespaceAndPath(id.getNamespace(), "structure/" + id.getPath() + ".nbt"));
        if (resource.isEmpty()) {
            return Optional.empty();
        }
        try (InputStream in = resource.get().open()) {
            StructureTemplate template = new StructureTemplate();
            template.load(NbtIo.read(new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)))));
            return Optional.of(template);
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Couldn't load structure {}", id, e);
            return Optional.empty();
        }
    }
}
