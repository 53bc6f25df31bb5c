// Stand-in of the host (Minecraft): the render types block items draw with over the block atlas.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlas;

public class Sheets {
    private Sheets() {
    }

    public static RenderType cutoutBlockItemSheet() {
        return RenderTypes.itemCutout(TextureAtlas.LOCATION_BLOCKS);
    }

    public static RenderType translucentBlockItemSheet() {
        return RenderTypes.itemTranslucent(TextureAtlas.LOCATION_BLOCKS);
    }
}
