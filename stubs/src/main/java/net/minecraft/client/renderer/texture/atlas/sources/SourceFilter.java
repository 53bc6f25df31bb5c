// Stand-in of the host (Minecraft): a source removing the sprites added before it whose id matches a pattern.
package net.minecraft.client.renderer.texture.atlas.sources;

import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.IdentifierPattern;

public record SourceFilter(IdentifierPattern filter) implements SpriteSource {
    @Override
    public void run(ResourceManager resourceManager, Output output) {
        output.removeAll(filter.locationPredicate());
    }
}
