/*
 * Accessor interface on SpriteContents; casting a SpriteContents to it gives other code the
 * NativeImage stored in its private originalImage field.
 */
package com.lanvorio.decocraft.mixin.client;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.SpriteContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the original image of a {@link SpriteContents}.
 */
@Mixin(SpriteContents.class)
public interface SpriteContentsAccessor {

    @Accessor("originalImage")
    NativeImage decocraft$originalImage();
}
