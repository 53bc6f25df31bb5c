/*
 * Replaces the SpriteResourceLoader that loadAndStitch first stores with a wrapper built on each
 * call. The wrapper first flattens ModuleBlocks.MAT_TO_ENTRY into a map from name to flipbook. For
 * each decocraft block sprite, it then reduces the path with DecoUnlitSprites.base, finds the
 * flipbook and builds SpriteContents with animation metadata computed from the strip's height.
 * Sprites outside that scope, and any failure, go to the original loader.
 */
package com.lanvorio.decocraft.mixin.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.lanvorio.decocraft.client.pbr.DecoUnlitSprites;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.atlas.SpriteResourceLoader;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Forces animation metadata onto flipbook sprites. The flipbook comes from the entries in
 * {@link ModuleBlocks#MAT_TO_ENTRY}. The {@link SpriteContents} is built here directly, so the
 * metadata built from the flipbook is used in place of any {@code .mcmeta} the pack ships.
 */
@Mixin(SpriteLoader.class)
public class SpriteLoaderMixin {

	/**
	 * Wraps the {@link SpriteResourceLoader} used by {@code loadAndStitch}: {@code decocraft:block/}
	 * sprites whose base texture has a flipbook get their animation metadata from it; everything
	 * else, and any sprite that fails to load that way, goes to the original loader.
	 */
	@ModifyVariable(require = 0,
			method = "loadAndStitch",
			at = @At("STORE"),
			ordinal = 0)
	private SpriteResourceLoader decocraft$wrapSpriteLoader(SpriteResourceLoader original) {

		// Material name → flipbook, built once per stitch.
		Map<String, JsonContainer.FlipBook> flipbookMap = new HashMap<>();
		// The map is rebuilt from MAT_TO_ENTRY each time the loader is wrapped, so it reflects the
		// entries present at that stitch.
		for (Map.Entry<String, JsonContainer.Entry> mapEntry : ModuleBlocks.MAT_TO_ENTRY.entrySet()) {
			JsonContainer.Entry entry = mapEntry.getValue();
			// Entries with no flipbook, or with a frametime of 0 or less, are skipped, so their
			// sprites load through the original loader.
			if (entry.flipbook == null || entry.flipbook.frametime <= 0) continue;
			// put overwrites, so when two entries produce the same name, the one iterated last
			// wins.
			flipbookMap.put(mapEntry.getKey(), entry.flipbook);
			// Also register the flipbook under the entry's material name when it differs from the key.
			if (entry.material != null && !entry.material.equals(mapEntry.getKey())) {
				flipbookMap.put(entry.material, entry.flipbook);
			}
		}

		// The lambda takes the same parameters as SpriteResourceLoader.loadSprite, so it stands in
		// for the original loader.
		return (spriteLocation, resource, contentsConstructor) -> {
			if (spriteLocation == null || !"decocraft".equals(spriteLocation.getNamespace())
					|| !spriteLocation.getPath().startsWith("block/")) {
				return original.loadSprite(spriteLocation, resource, contentsConstructor);
			}
			// The key is the path without its block/ prefix, reduced by DecoUnlitSprites.base
			// before lookup.
			String textureName = DecoUnlitSprites.base(spriteLocation.getPath().substring("block/".length()));

			JsonContainer.FlipBook flipbook = flipbookMap.get(textureName);
			if (flipbook == null) {
				return original.loadSprite(spriteLocation, resource, contentsConstructor);
			}

			NativeImage image = null;
			try {
				// try-with-resources closes the stream once the image is decoded; the NativeImage
				// stays open so that SpriteContents can take it.
				try (InputStream stream = resource.open()) {
					// the whole strip, frames stacked vertically
					image = NativeImage.read(stream);
				}
				// This is integer division, so a 16×64 strip with images = 4 gives a frameHeight
				// of 16, and any remainder is discarded. If images is 0, the division throws, and
				// the catch sends the sprite to the original loader.
				int frameHeight = image.getHeight() / flipbook.images;
				// Only the frame height is given, and the frame width is left to
				// calculateFrameSize.
				AnimationMetadataSection animation = new AnimationMetadataSection(Optional.empty(),
						Optional.empty(), Optional.of(frameHeight), flipbook.frametime, flipbook.blend);
				FrameSize frameSize = animation.calculateFrameSize(image.getWidth(), image.getHeight());
				return new SpriteContents(spriteLocation, frameSize, image, Optional.of(animation),
						List.of(), Optional.empty());
			} catch (Exception e) {
				// The image is closed when it was read but the sprite was not built, so it does
				// not stay allocated while the original loader reads the resource again.
				if (image != null) image.close();
				// fall back to the original loader
				return original.loadSprite(spriteLocation, resource, contentsConstructor);
			}
		};
	}
}
