// Stand-in of the host (NeoForge): parses a model JSON: through the loader it names, or as a plain model (parent, textures, ambient occlusion, gui light).
package net.neoforged.neoforge.client.model;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.lang.reflect.Type;
import java.util.Map;

import net.minecraft.client.resources.model.UnbakedModel;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.client.resources.model.sprite.TextureSlots;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Parses a model JSON through the loader its "loader" key names, or else as a plain model that
 * keeps only parent, textures, ambientocclusion and gui_light, dropping the elements and display
 * transforms that NeoForge reads as a vanilla block model.
 */
public final class UnbakedModelParser {
    private static final Gson GSON = new Gson();
    /**
     * A plain Gson without the Minecraft model type adapters that NeoForge's context has.
     */
    private static final JsonDeserializationContext CONTEXT = new JsonDeserializationContext() {
        @Override
        public <T> T deserialize(JsonElement json, Type typeOfT) throws JsonParseException {
            return GSON.fromJson(json, typeOfT);
        }
    };

    private UnbakedModelParser() {
    }

    public static UnbakedModel parse(Reader reader, Map<Identifier, UnbakedModelLoader<?>> loaders) {
        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
        if (json.has("loader")) {
            Identifier loaderId = Identifier.parse(json.get("loader").getAsString());
            UnbakedModelLoader<?> loader = loaders.get(loaderId);
            if (loader == null) {
                throw new JsonParseException("Unknown loader: " + loaderId + " (did you forget to register it?)");
            }
            return loader.read(json, CONTEXT);
        }
        Identifier parent = json.has("parent") ? Identifier.parse(json.get("parent").getAsString()) : null;
        TextureSlots.Data.Builder textures = new TextureSlots.Data.Builder();
        if (json.has("textures")) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("textures").entrySet()) {
                String value = entry.getValue().getAsString();
                if (value.startsWith("#")) {
                    textures.addReference(entry.getKey(), value.substring(1));
                } else {
                    textures.addTexture(entry.getKey(), new Material(Identifier.parse(value)));
                }
            }
        }
        Boolean ambientOcclusion = json.has("ambientocclusion") ? json.get("ambientocclusion").getAsBoolean() : null;
        UnbakedModel.GuiLight guiLight = json.has("gui_light")
            ? UnbakedModel.GuiLight.valueOf(json.get("gui_light").getAsString().toUpperCase(java.util.Locale.ROOT)) : null;
        return new JsonModel(parent, textures.build(), ambientOcclusion, guiLight);
    }

    private record JsonModel(@Nullable Identifier parent, TextureSlots.Data textureSlots, @Nullable Boolean ambientOcclusion,
        UnbakedModel.@Nullable GuiLight guiLight) implements UnbakedModel {
    }
}
