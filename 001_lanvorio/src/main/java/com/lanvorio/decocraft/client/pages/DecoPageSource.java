/*
 * The block atlas source of the texture pages: it adds a small stand-in of every sprite the pages
 * cover (and of the unlit variants of covered materials), so lookups on the atlas itself, such as
 * the breaking particles', still find the sprite's colours while the full texels stay on the pages.
 */
package com.lanvorio.decocraft.client.pages;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.serialization.MapCodec;
import com.lanvorio.decocraft.client.pbr.DecoUnlitSprites;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public class DecoPageSource implements SpriteSource {

    public static final MapCodec<DecoPageSource> CODEC = MapCodec.unit(DecoPageSource::new);

    @Override
    public void run(ResourceManager resourceManager, SpriteSource.Output output) {
        for (Map.Entry<Identifier, NativeImage> standIn : DecoPages.standIns(DecoUnlitSprites.unlitMaterials()).entrySet()) {
            Identifier id = standIn.getKey();
            NativeImage image = standIn.getValue();
            output.add(id, loader -> new SpriteContents(id, new FrameSize(image.getWidth(), image.getHeight()), image,
                    Optional.empty(), List.of(), Optional.empty()));
        }
    }

    public MapCodec<DecoPageSource> codec() {
        return CODEC;
    }
}
