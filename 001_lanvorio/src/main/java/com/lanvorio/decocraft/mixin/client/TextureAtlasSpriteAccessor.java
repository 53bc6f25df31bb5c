/*
 * Accessor interface that lets other code read the padding each TextureAtlasSprite was stitched
 * with, which is zero for sprites covered by DecoPages.
 */
package com.lanvorio.decocraft.mixin.client;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the padding each sprite was stitched with. */
@Mixin(TextureAtlasSprite.class)
public interface TextureAtlasSpriteAccessor {
    @Accessor("padding")
    int decocraft$padding();
}
