/*
 * Draws the two deco chunk layers inside renderLevel. One injector fires right after renderLevel
 * calls RenderType.cutout(), and the other right after it calls RenderType.translucent(). Each
 * injector hands the render info to a private helper. The helper passes the three components of
 * the vector from func_216785_c, with the deco type and matrix stack, to the shadowed
 * renderChunkLayer. No state is kept between calls, and the draw order follows where those two
 * calls sit in renderLevel.
 */
package com.lanvorio.decocraft.mixin;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.lanvorio.decocraft.client.render.DecoRender;

import net.minecraft.client.renderer.ActiveRenderInfo;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(WorldRenderer.class)
public abstract class WorldRendererMixin {

    /**
     * Injects rendering of decoCutout render-layer just after doing the same for vanilla cutout.
     */
    @Inject(method = "renderLevel(Lcom/mojang/blaze3d/matrix/MatrixStack;FJZLnet/minecraft/client/renderer/ActiveRenderInfo;Lnet/minecraft/client/renderer/GameRenderer;Lnet/minecraft/client/renderer/LightTexture;Lnet/minecraft/util/math/vector/Matrix4f;)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/RenderType;cutout()Lnet/minecraft/client/renderer/RenderType;", shift = At.Shift.AFTER))
    public void injectCutout(MatrixStack pMatrixStack, float pPartialTicks, long pFinishTimeNano, boolean pDrawBlockOutline, ActiveRenderInfo pActiveRenderInfo, GameRenderer pGameRenderer, LightTexture pLightmap, Matrix4f pProjection, CallbackInfo ci) {
        // Shift AFTER puts this call immediately after cutout() returns, while all of
        // renderLevel's arguments are in hand; only the matrix stack and render info are used.
        this.renderCutout(pMatrixStack, pActiveRenderInfo);
    }

    private void renderCutout(MatrixStack pMatrixStack, ActiveRenderInfo pActiveRenderInfo) {
        // The three components read below become the x, y and z arguments of renderChunkLayer
        // unchanged.
        Vector3d vector3d = pActiveRenderInfo.func_216785_c();
        double d0 = vector3d.func_82615_a();
        double d1 = vector3d.func_82617_b();
        double d2 = vector3d.func_82616_c();
        this.renderChunkLayer(DecoRender.decoCutout(), pMatrixStack, d0, d1, d2);
    }

    /**
     * Same pattern as injectCutout, keyed on the translucent() call instead, so the deco
     * translucent layer is drawn at that call site.
     */
    @Inject(method = "renderLevel(Lcom/mojang/blaze3d/matrix/MatrixStack;FJZLnet/minecraft/client/renderer/ActiveRenderInfo;Lnet/minecraft/client/renderer/GameRenderer;Lnet/minecraft/client/renderer/LightTexture;Lnet/minecraft/util/math/vector/Matrix4f;)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/RenderType;translucent()Lnet/minecraft/client/renderer/RenderType;", shift = At.Shift.AFTER))
    public void injectTransparency(MatrixStack pMatrixStack, float pPartialTicks, long pFinishTimeNano, boolean pDrawBlockOutline, ActiveRenderInfo pActiveRenderInfo, GameRenderer pGameRenderer, LightTexture pLightmap, Matrix4f pProjection, CallbackInfo ci) {
        this.renderTransparency(pMatrixStack, pActiveRenderInfo);
    }

    private void renderTransparency(MatrixStack pMatrixStack, ActiveRenderInfo pActiveRenderInfo) {
        Vector3d vector3d = pActiveRenderInfo.func_216785_c();
        double d0 = vector3d.func_82615_a();
        double d1 = vector3d.func_82617_b();
        double d2 = vector3d.func_82616_c();
        this.renderChunkLayer(DecoRender.decoTranslucent(), pMatrixStack, d0, d1, d2);
    }

    /**
     * Mixin binds this declaration to WorldRenderer's own renderChunkLayer, so its name and
     * parameter types must match that method exactly for both helpers above to reach it.
     */
    @Shadow
    private void renderChunkLayer(RenderType renderType, MatrixStack matrixStack, double x, double y, double z) {
        // body is replaced by the shadowed WorldRenderer method
    }
}
