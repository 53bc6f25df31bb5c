// Stand-in of the host (Minecraft): a sprite's place in its atlas: pixel position, padding, and the u/v range it covers.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class TextureAtlasSprite {
    private final Identifier atlasLocation;
    private final SpriteContents contents;
    private final int x;
    private final int y;
    private final int padding;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    protected TextureAtlasSprite(Identifier atlasLocation, SpriteContents contents, int atlasWidth, int atlasHeight, int x, int y, int padding) {
        this.atlasLocation = atlasLocation;
        this.contents = contents;
        this.x = x;
        this.y = y;
        this.padding = padding;
        this.u0 = (float) (x + padding) / atlasWidth;
        this.u1 = (float) (x + padding + contents.width()) / atlasWidth;
        this.v0 = (float) (y + padding) / atlasHeight;
        this.v1 = (float) (y + padding + contents.height()) / atlasHeight;
    }

    int padding() {
        return padding;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public float getU0() {
        return u0;
    }

    public float getU1() {
        return u1;
    }

    public float getV0() {
        return v0;
    }

    public float getV1() {
        return v1;
    }

    /** The u at a fraction (0 to 1) across the sprite. */
    public float getU(float offset) {
        return u0 + (u1 - u0) * offset;
    }

    /** The v at a fraction (0 to 1) down the sprite. */
    public float getV(float offset) {
        return v0 + (v1 - v0) * offset;
    }

    /** The fraction across the sprite of an atlas u. */
    public float getUOffset(float u) {
        return (u - u0) / (u1 - u0);
    }

    /** The fraction down the sprite of an atlas v. */
    public float getVOffset(float v) {
        return (v - v0) / (v1 - v0);
    }

    /** How far (in u/v) a quad's coordinates are pulled inwards so they don't bleed into neighbours. */
    public float uvShrinkRatio() {
        float texelU = contents.width() / (u1 - u0);
        float texelV = contents.height() / (v1 - v0);
        return 4.0F / Math.max(texelV, texelU);
    }

    public SpriteContents contents() {
        return contents;
    }

    public Identifier atlasLocation() {
        return atlasLocation;
    }

    @Override
    public String toString() {
        return "TextureAtlasSprite{contents='" + contents + "', u0=" + u0 + ", u1=" + u1 + ", v0=" + v0 + ", v1=" + v1 + "}";
    }
}
