/*
 * Decides which texture each face of a slotted model draws and turns those textures into atlas
 * sprites. A face's texture index picks a named slot from the model, and an entry's material list
 * can override that slot at the same index. textureId turns the chosen name into an Identifier.
 * sprites wraps all of this in a per-face lookup that looks up each Identifier once, falls back to
 * the base sprite and reports missing textures. key gives a string suffix that differs for entries
 * with different material lists.
 */
package com.lanvorio.decocraft.models.bbmodel;

import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.common.JsonContainer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

public final class MaterialParts {
    private MaterialParts() {
    }

    // a name with a namespace is used as is, anything else is a decocraft block texture
    public static Identifier textureId(String texture) {
        // Example: "minecraft:stone" is parsed as written, while "oak" becomes
        // decocraft:block/oak.
        return texture.contains(":") ? Identifier.parse(texture) : Identifier.fromNamespaceAndPath("decocraft", "block/" + texture);
    }

    // the name of a face's texture slot; null when the model has no slots or the face uses slot 0, which
    // means the block's own texture
    public static String slot(BBModel model, BBModelParts.Face face) {
        // Index 0, any index past the last slot name, and a model without slots all give null.
        if (model == null || !model.textureSlots || face == null || face.texture <= 0 || model.slotNames == null || face.texture >= model.slotNames.length) {
            return null;
        }
        return model.slotNames[face.texture];
    }

    // the texture a face draws: the entry's material for the face's slot when it names one, otherwise the
    // slot's own texture; null when the face has no slot
    public static Identifier faceTexture(BBModel model, BBModelParts.Element element, BBModelParts.Face face, JsonContainer.Entry entry) {
        String slot = slot(model, face);
        if (slot == null) {
            return null;
        }
        List<String> list = entry != null ? entry.materials : null;
        // The material list is indexed by the same face.texture as the slot names; a list too
        // short for that index, or a null at it, leaves the slot's own name. Example: slots [x,
        // legs], face.texture 1 and materials [a, oak] draw oak.
        String texture = list != null && face.texture < list.size() && list.get(face.texture) != null ? list.get(face.texture) : slot;
        return textureId(texture);
    }

    // whether the model has texture slots beyond the block's own, so it has to be textured per face
    public static boolean any(BBModel model, JsonContainer.Entry entry) {
        // Needs at least two slot names, since slot 0 is the block's own texture; the entry is not
        // consulted.
        return model != null && model.textureSlots && model.slotNames != null && model.slotNames.length > 1;
    }

    @FunctionalInterface
    public interface FaceSprites {
        TextureAtlasSprite get(BBModelParts.Element element, BBModelParts.Face face);
    }

    // the sprite for each face, found through the given lookup; a texture that does not exist falls back to
    // the block's own and is logged once per entry and texture
    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();

    public static FaceSprites sprites(BBModel model, JsonContainer.Entry entry, String entryName, TextureAtlasSprite base, Function<Identifier, TextureAtlasSprite> lookup) {
        if (!any(model, entry)) {
            return null;
        }
        // Filled per call, so each Identifier is looked up once for the returned FaceSprites and
        // not shared with other calls.
        Map<Identifier, TextureAtlasSprite> found = new HashMap<>();
        Function<Identifier, TextureAtlasSprite> resolve = id -> found.computeIfAbsent(id, k -> {
            TextureAtlasSprite sprite = lookup.apply(k);
            // no sprite at all, or the atlas's missing-texture sprite, both mean the texture does not exist
            boolean missing = sprite == null || MissingTextureAtlasSprite.getLocation().equals(sprite.contents().name());
            if (missing && REPORTED.add(entryName + '|' + k)) {
                Decocraft.LOGGER.warn("[Decocraft] {}: a part of its model draws texture {}, which does not exist", entryName, k);
            }
            // A null lookup and a missing-texture sprite are both logged and replaced by
            // base.
            return missing ? base : sprite;
        });
        return (element, face) -> {
            Identifier id = faceTexture(model, element, face, entry);
            // Faces outside any slot, including slot 0, draw the base sprite.
            return id != null ? resolve.apply(id) : base;
        };
    }

    // a key suffix for the entry's material choices; empty when it has fewer than two
    public static String key(JsonContainer.Entry entry) {
        if (entry == null || entry.materials == null || entry.materials.size() < 2) {
            return "";
        }
        // Example: materials [oak, red] give "|oak|red"; one material or none gives "", so such
        // entries share the model's plain key.
        return '|' + String.join("|", entry.materials);
    }

}
