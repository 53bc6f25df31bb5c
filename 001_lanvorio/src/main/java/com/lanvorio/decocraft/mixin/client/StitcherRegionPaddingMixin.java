/*
 * Hooks Stitcher.Region.walk where each placed entry is handed to the SpriteLoader, and rewrites
 * the padding argument to zero for covered sprites. This must match StitcherPaddingMixin, which
 * registered those same sprites without padding.
 */
package com.lanvorio.decocraft.mixin.client;

import com.lanvorio.decocraft.client.pages.DecoPages;

import net.minecraft.client.renderer.texture.Stitcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Loads sprites covered by {@link DecoPages} with no padding when the stitcher walks its regions.
 */
@Mixin(targets = "net.minecraft.client.renderer.texture.Stitcher$Region")
public abstract class StitcherRegionPaddingMixin {

    /**
     * index = 3 selects padding, the fourth argument of load; the handler receives all four
     * arguments and returns only the replacement. require = 1 makes a missing call site fail at
     * load time.
     */
    @ModifyArg(method = "walk",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/texture/Stitcher$SpriteLoader;load(Lnet/minecraft/client/renderer/texture/Stitcher$Entry;III)V"),
            index = 3, require = 1)
    private int decocraft$copyPadding(Stitcher.Entry entry, int x, int y, int padding) {
        return DecoPages.covers(entry.name()) ? 0 : padding;
    }
}
