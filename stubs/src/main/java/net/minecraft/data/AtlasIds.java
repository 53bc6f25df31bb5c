// Stand-in of the host (Minecraft): the ids of the game's texture atlases.
package net.minecraft.data;

import net.minecraft.resources.Identifier;

public class AtlasIds {
    public static final Identifier BLOCKS = Identifier.withDefaultNamespace("blocks");
    public static final Identifier GUI = Identifier.withDefaultNamespace("gui");
    public static final Identifier PARTICLES = Identifier.withDefaultNamespace("particles");

    private AtlasIds() {
    }
}
