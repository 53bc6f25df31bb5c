// Stand-in of the host (NeoForge): reads a model JSON that names this loader ("loader": "<id>") into an unbaked model.
package net.neoforged.neoforge.client.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import net.minecraft.client.resources.model.UnbakedModel;

public interface UnbakedModelLoader<T extends UnbakedModel> {
    T read(JsonObject jsonObject, JsonDeserializationContext deserializationContext) throws JsonParseException;
}
