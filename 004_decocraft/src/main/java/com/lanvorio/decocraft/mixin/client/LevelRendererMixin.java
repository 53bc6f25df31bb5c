/*
 * Brackets each level render. At its start it hands DecoPbrSettings the main camera, the view
 * rotation, the sky colour as ARGB, the fog colour and the sun angle, then begins a bloom frame.
 * On a normal return it ends the reflection work and then the bloom work. The begin hook and the
 * end hooks wrap the same render call, so each completed level render gives the Deco passes
 * exactly one begin and one end.
 */
package com.lanvorio.decocraft.mixin.client;

import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.lanvorio.decocraft.client.pbr.DecoBloom;
import com.lanvorio.decocraft.client.pbr.DecoPbrSettings;
import com.lanvorio.decocraft.client.pbr.DecoReflections;
import com.lanvorio.decocraft.client.render.DecoColors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.attribute.EnvironmentAttributes;

import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin {

    /**
     * Shadowed render state that supplies the sky colour and sun angle for the begin hook.
     */
    @Shadow @Final private LevelRenderState levelRenderState;

    // start the PBR and bloom frame with the camera, view rotation, sky colour, fog colour and sun angle
    @Inject(method = "render", at = @At("HEAD"), require = 0)
    private void decocraft$beginLevelFrame(GraphicsResourceAllocator allocator,
                                           boolean renderBlockOutline, CameraRenderState cam,
                                           GpuBufferSlice fog, Vector4f fogColor,
                                           boolean shouldRenderSky, boolean wireframe, CallbackInfo ci) {
        Matrix4fc view = cam.viewRotationMatrix;
        // The camera comes from the game renderer rather than the CameraRenderState argument,
        // while the view matrix comes from the argument.
        DecoPbrSettings.beginLevelFrame(Minecraft.getInstance().gameRenderer.mainCamera(), view,
                decocraft$skyArgb(cam), fogColor, levelRenderState.skyRenderState.sunAngle);
        DecoBloom.beginFrame();
    }

    @Unique
    private int decocraft$skyArgb(CameraRenderState cam) {
        // The sky colour already in the render state is preferred; only when it is null is it read
        // from the level's environment attributes at the camera's block position.
        Vector3fc sky = levelRenderState.skyRenderState.skyColor;
        if (sky == null) {
            ClientLevel level = Minecraft.getInstance().level;
            // Without a level or camera position the sky falls back to 0xFF000000, which is alpha
            // 255 with all colour channels 0.
            if (level == null || cam.blockPos == null) return 0xFF000000;
            sky = level.environmentAttributes()
                    .getValue(EnvironmentAttributes.SKY_COLOR, cam.blockPos);
        }
        // DecoColors.argb packs the vector into the int passed to beginLevelFrame.
        return DecoColors.argb(sky);
    }

    // finish the reflection and bloom work for the level
    @Inject(method = "render", at = @At("RETURN"), require = 0)
    private void decocraft$endLevel(GraphicsResourceAllocator allocator,
                                    boolean renderBlockOutline, CameraRenderState cam,
                                    GpuBufferSlice fog, Vector4f fogColor,
                                    boolean shouldRenderSky, boolean wireframe, CallbackInfo ci) {
        // Runs only at RETURN, so if render exits by an exception these end calls are skipped for
        // that frame.
        DecoReflections.endLevel();
        DecoBloom.endLevel();
    }
}
