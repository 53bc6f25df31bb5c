// Stand-in of the host (Minecraft): an atlas's sprite sources, read from atlases/<name>.json of every pack (after the game's own list), and the sprites they add.
package net.minecraft.client.renderer.texture.atlas;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.JsonOps;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.atlas.sources.DirectoryLister;
import net.minecraft.client.renderer.texture.atlas.sources.SingleFile;
import net.minecraft.client.renderer.texture.atlas.sources.SourceFilter;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.IdentifierPattern;

import org.slf4j.Logger;

public class SpriteSourceList {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final List<SpriteSource> sources;

    private SpriteSourceList(List<SpriteSource> sources) {
        this.sources = sources;
    }

    /** Runs every source in order and returns the sprites they leave, the missing sprite first. */
    public List<SpriteSource.Loader> list(ResourceManager resourceManager) {
        Map<Identifier, SpriteSource.DiscardableLoader> sprites = new LinkedHashMap<>();
        SpriteSource.Output output = new SpriteSource.Output() {
            @Override
            public void add(Identifier id, SpriteSource.DiscardableLoader loader) {
                SpriteSource.DiscardableLoader previous = sprites.put(id, loader);
                if (previous != null) {
                    previous.discard();
                }
            }

            @Override
            public void removeAll(Predicate<Identifier> predicate) {
                Iterator<Map.Entry<Identifier, SpriteSource.DiscardableLoader>> it = sprites.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Identifier, SpriteSource.DiscardableLoader> entry = it.next();
                    if (predicate.test(entry.getKey())) {
                        entry.getValue().discard();
                        it.remove();
                    }
                }
            }
        };
        sources.forEach(source -> source.run(resourceManager, output));
        List<SpriteSource.Loader> loaders = new ArrayList<>(sprites.size() + 1);
        loaders.add(spriteResourceLoader -> MissingTextureAtlasSprite.create());
        loaders.addAll(sprites.values());
        return loaders;
    }

    public static SpriteSourceList load(ResourceManager resourceManager, Identifier atlasInfoLocation) {
        List<SpriteSource> sources = new ArrayList<>(builtIn(atlasInfoLocation));
        Identifier file = Identifier.fromNamespaceAndPath(atlasInfoLocation.getNamespace(), "atlases/" + atlasInfoLocation.getPath() + ".json");
        for (Resource resource : resourceManager.getResourceStack(file)) {
            try (Reader reader = resource.openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                JsonArray list = json.getAsJsonArray("sources");
                if (list != null) {
                    for (JsonElement element : list) {
                        SpriteSource source = parse(element.getAsJsonObject());
                        if (source != null) {
                            sources.add(source);
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Failed to parse atlas definition {} in pack {}", file, resource.sourcePackId(), e);
            }
        }
        return new SpriteSourceList(sources);
    }

    /** The game's own atlas lists (its assets are not in the stand-in's packs). */
    private static List<SpriteSource> builtIn(Identifier atlas) {
        if (atlas.equals(AtlasIds.BLOCKS)) {
            return List.of(new DirectoryLister("block", "block/"), new DirectoryLister("item", "item/"));
        }
        if (atlas.equals(AtlasIds.GUI)) {
            return List.of(new DirectoryLister("gui/sprites", ""));
        }
        if (atlas.equals(AtlasIds.PARTICLES)) {
            return List.of(new DirectoryLister("particle", ""));
        }
        return List.of();
    }

    private static SpriteSource parse(JsonObject json) {
        String type = json.get("type").getAsString();
        if (type.startsWith("minecraft:")) {
            type = type.substring("minecraft:".length());
        }
        // Only single, directory and filter sources are read here, and any other type is logged
        // and skipped. Minecraft instead decodes its sources through a codec that also knows
        // unstitch and paletted permutation sources.
        switch (type) {
            case "single": {
                Identifier resource = Identifier.parse(json.get("resource").getAsString());
                Optional<Identifier> sprite = json.has("sprite") ? Optional.of(Identifier.parse(json.get("sprite").getAsString())) : Optional.empty();
                return new SingleFile(resource, sprite);
            }
            case "directory":
                return new DirectoryLister(json.get("source").getAsString(), json.get("prefix").getAsString());
            case "filter":
                return new SourceFilter(IdentifierPattern.CODEC.parse(JsonOps.INSTANCE, json.get("pattern")).getOrThrow());
            default:
                LOGGER.warn("Unsupported sprite source type {}", type);
                return null;
        }
    }
}
