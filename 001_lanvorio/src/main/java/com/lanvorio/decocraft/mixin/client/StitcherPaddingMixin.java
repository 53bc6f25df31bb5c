/*
 * Hooks Stitcher.registerSprite where it reads the padding field and returns zero instead for
 * entries that DecoPages covers, so those sprites are registered without a border.
 */
package com.lanvorio.decocraft.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;
import com.lanvorio.decocraft.client.pages.DecoPages;

import net.minecraft.client.renderer.texture.Stitcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Counterpart of {@link StitcherRegionPaddingMixin}: sprites covered by {@link DecoPages} are
 * registered with no padding.
 */
@Mixin(Stitcher.class)
public abstract class StitcherPaddingMixin {

    /**
     * require = 2 expects both padding reads in registerSprite to be replaced. Both reads see the
     * same entry argument, so a padding of 4 on a covered entry becomes 0 in each.
     */
    @ModifyExpressionValue(method = "registerSprite",
            at = @At(value = "FIELD", target = "Lnet/minecraft/client/renderer/texture/Stitcher;padding:I"),
            require = 2)
    private int decocraft$noPaddingForCopies(int padding, @Local(argsOnly = true) Stitcher.Entry entry) {
        return DecoPages.covers(entry.name()) ? 0 : padding;
    }
}
