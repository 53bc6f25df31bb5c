// Stand-in of the host (Minecraft): a model's baked quads: the ones drawn always, and per face the ones culled by a neighbour.
package net.minecraft.client.resources.model.geometry;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;

import org.jspecify.annotations.Nullable;

public class QuadCollection {
    public static final QuadCollection EMPTY = new QuadCollection(List.of(), Map.of());

    private final List<BakedQuad> unculled;
    private final Map<Direction, List<BakedQuad>> culled;
    private final List<BakedQuad> all;

    QuadCollection(List<BakedQuad> unculled, Map<Direction, List<BakedQuad>> culled) {
        this.unculled = unculled;
        this.culled = culled;
        List<BakedQuad> all = new ArrayList<>(unculled);
        for (Direction direction : Direction.values()) {
            all.addAll(culled.getOrDefault(direction, List.of()));
        }
        this.all = List.copyOf(all);
    }

    public List<BakedQuad> getQuads(@Nullable Direction direction) {
        return direction == null ? unculled : culled.getOrDefault(direction, List.of());
    }

    public List<BakedQuad> getAll() {
        return all;
    }

    public static class Builder {
        private final List<BakedQuad> unculled = new ArrayList<>();
        private final Map<Direction, List<BakedQuad>> culled = new EnumMap<>(Direction.class);

        public Builder addCulledFace(Direction direction, BakedQuad quad) {
            culled.computeIfAbsent(direction, d -> new ArrayList<>()).add(quad);
            return this;
        }

        public Builder addUnculledFace(BakedQuad quad) {
            unculled.add(quad);
            return this;
        }

        public QuadCollection build() {
            if (unculled.isEmpty() && culled.isEmpty()) {
                return EMPTY;
            }
            Map<Direction, List<BakedQuad>> faces = new EnumMap<>(Direction.class);
            culled.forEach((direction, quads) -> faces.put(direction, List.copyOf(quads)));
            return new QuadCollection(List.copyOf(unculled), faces);
        }
    }
}
