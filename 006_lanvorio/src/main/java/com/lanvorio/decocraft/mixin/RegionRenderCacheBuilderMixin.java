/*
 * Adds a BufferBuilder for each deco render type to every RegionRenderCacheBuilder when its
 * constructor returns, next to the builders the constructor already created.
 */
package com.lanvorio.decocraft.mixin;

import com.lanvorio.decocraft.client.render.DecoRender;

import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.RegionRenderCacheBuilder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RegionRenderCacheBuilder.class)
public abstract class RegionRenderCacheBuilderMixin {

    @Inject(method = "<init>", at = @At("RETURN"))
    private void injectInit(CallbackInfo ci) {
        ((RegionRenderCacheBuilder) (Object) this).field_179040_a.put(DecoRender.decoCutout(), new BufferBuilder(DecoRender.decoCutout().func_228662_o_()));
        ((RegionRenderCacheBuilder) (Object) this).field_179040_a.put(DecoRender.decoTranslucent(), new BufferBuilder(DecoRender.decoTranslucent().func_228662_o_()));
    }

}
