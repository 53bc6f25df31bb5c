// Stand-in of the host (NeoForge): the ARGB colours of a baked quad's four vertices.
package net.neoforged.neoforge.client.model.quad;

public record BakedColors(int color0, int color1, int color2, int color3) {
    /** Opaque white on every vertex: the quad keeps its texture's colours. */
    public static final BakedColors DEFAULT = new BakedColors(-1, -1, -1, -1);

    public static BakedColors of(int color) {
        return color == -1 ? DEFAULT : new BakedColors(color, color, color, color);
    }

    public static BakedColors of(int color0, int color1, int color2, int color3) {
        return new BakedColors(color0, color1, color2, color3);
    }

    public int color(int vertex) {
        return switch (vertex) {
            case 0 -> color0;
            case 1 -> color1;
            case 2 -> color2;
            case 3 -> color3;
            default -> throw new IndexOutOfBoundsException(vertex);
        };
    }
}
