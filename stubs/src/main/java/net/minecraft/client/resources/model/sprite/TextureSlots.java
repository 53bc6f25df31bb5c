// Stand-in of the host (Minecraft): a model's texture variables: the unresolved slots a model file declares (a material or a #reference), and the resolved materials.
package net.minecraft.client.resources.model.sprite;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class TextureSlots {
    public static final TextureSlots EMPTY = new TextureSlots(Map.of());

    private final Map<String, Material> resolvedValues;

    TextureSlots(Map<String, Material> resolvedValues) {
        this.resolvedValues = resolvedValues;
    }

    public @Nullable Material getMaterial(String name) {
        if (name.startsWith("#")) {
            name = name.substring(1);
        }
        return resolvedValues.get(name);
    }

    /** Resolves the slots of a model and its parents (the model's own first); references follow until a material. */
    public static TextureSlots resolve(List<Data> modelAndParents) {
        Map<String, SlotContents> merged = new HashMap<>();
        for (int i = modelAndParents.size() - 1; i >= 0; i--) {
            merged.putAll(modelAndParents.get(i).values());
        }
        Map<String, Material> resolved = new LinkedHashMap<>();
        for (String name : merged.keySet()) {
            SlotContents contents = merged.get(name);
            int hops = 0;
            // A slot whose references never reach a material, through a cycle or a missing target,
            // is dropped silently here; Minecraft's resolver also leaves such slots out, but it
            // logs a warning naming the model.
            while (contents instanceof Reference reference && hops++ < merged.size()) {
                contents = merged.get(reference.target());
            }
            if (contents instanceof Value value) {
                resolved.put(name, value.material());
            }
        }
        return new TextureSlots(Map.copyOf(resolved));
    }

    public sealed interface SlotContents permits Value, Reference {
    }

    public record Value(Material material) implements SlotContents {
    }

    public record Reference(String target) implements SlotContents {
    }

    public record Data(Map<String, SlotContents> values) {
        public static final Data EMPTY = new Data(Map.of());

        public static class Builder {
            private final Map<String, SlotContents> textureMap = new LinkedHashMap<>();

            public Builder addReference(String name, String reference) {
                textureMap.put(name, new Reference(reference));
                return this;
            }

            public Builder addTexture(String name, Material material) {
                textureMap.put(name, new Value(material));
                return this;
            }

            public Data build() {
                return textureMap.isEmpty() ? EMPTY : new Data(Map.copyOf(textureMap));
            }
        }
    }
}
