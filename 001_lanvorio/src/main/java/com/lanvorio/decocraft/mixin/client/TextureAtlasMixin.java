/*
 * Rebuilds the PBR material and normal atlases each time the block atlas is uploaded, which the
 * host does on every resource reload, laid out like the atlas just stitched.
 */
package com.lanvorio.decocraft.mixin.client;

import com.mojang.blaze3d.opengl.GlTexture;
import com.lanvorio.decocraft.client.pbr.DecoMaterialAtlas;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.TextureAtlas;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TextureAtlas.class)
public abstract class TextureAtlasMixin {

    @Inject(method = "upload", at = @At("TAIL"))
    private void decocraft$rebuildMaterials(SpriteLoader.Preparations preparations, CallbackInfo ci) {
        TextureAtlas atlas = (TextureAtlas) (Object) this;
        // Only the block atlas has companion material maps.
        if (TextureAtlas.LOCATION_BLOCKS.equals(atlas.location())) {
            DecoMaterialAtlas.rebuild(preparations,
                    ((AbstractTexture) atlas).getTexture() instanceof GlTexture gl ? gl.glId() : -1);
        }
    }
}
