// Stand-in of the host (Minecraft): the groups of section layers drawn together (opaque ones, then translucent ones).
package net.minecraft.client.renderer.chunk;

public enum ChunkSectionLayerGroup {
    OPAQUE(ChunkSectionLayer.SOLID, ChunkSectionLayer.CUTOUT),
    TRANSLUCENT(ChunkSectionLayer.TRANSLUCENT);

    private final ChunkSectionLayer[] layers;

    ChunkSectionLayerGroup(ChunkSectionLayer... layers) {
        this.layers = layers;
    }

    public ChunkSectionLayer[] layers() {
        return layers;
    }

    public String label() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
