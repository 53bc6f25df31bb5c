/*
 * Keeps the DecoPbrSettings uniform block: the live PBR values from Config and a few values of the
 * level, written into one GPU buffer on every client tick. DecoPbrBinder binds that buffer at its
 * settings binding point for every patched program. Only the rows that changed are uploaded.
 */
package com.lanvorio.decocraft.client.pbr;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.mixin.DecocraftClientMixinPlugin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.jspecify.annotations.Nullable;

/**
 * The settings block, six std140 vec4 rows, in the order the patched shaders declare them:
 * <pre>
 * PbrParams     strength (0 while PBR is off), normal_scale, relief, reflections
 * PbrParams2    screen_reflections, bloom, sky_ambient, exposure
 * PbrGlow       glow_bounce, lamp_specular, derived_emissive, bloom_style
 * PbrBlockColor daylight, screen width, screen height, dither radius
 * PbrReserved1  time of day, game seconds, texel_snap, self reflection (0 without reflections)
 * PbrReserved2  0, bedrock_lighting, 0, 0
 * </pre>
 */
public final class DecoPbrSettings {

    private DecoPbrSettings() {}

    private static final int ROWS = 6;
    private static final int SIZE = ROWS * 16;

    private static @Nullable GpuBuffer ubo;
    private static final ByteBuffer DATA = ByteBuffer.allocateDirect(SIZE).order(ByteOrder.nativeOrder());
    private static final DecoUboUpload UPLOAD = new DecoUboUpload(SIZE);

    /** The settings buffer, or null before the first tick with PBR booted. */
    public static @Nullable GpuBuffer ubo() {
        return ubo;
    }

    /** Writes the current values and uploads the rows that changed. */
    public static void tick(ClientLevel level) {
        // With PBR off at boot no program declares the block.
        if (!DecocraftClientMixinPlugin.PBR) return;
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        // The sky darkens by up to 11 levels at night; daylight 1 is full day.
        float daylight = 1f - level.getSkyDarken() / 11f;
        boolean reflections = Config.pbrReflections > 0f;
        float[] rows = {
                Config.pbrEnabled ? Config.pbrStrength : 0f, Config.pbrNormalScale, Config.pbrRelief, Config.pbrReflections,
                Config.pbrScreenReflections, Config.pbrBloomStrength, Config.pbrSkyAmbient, 1f,
                Config.pbrGlowBounce, Config.pbrLampSpecular, Config.pbrDerivedEmissive, Config.pbrBloomStyle,
                daylight, main != null ? main.width : 0, main != null ? main.height : 0, 0f,
                level.getTimeOfDay(1f), (level.getGameTime() % 72000L) / 20f, Config.pbrTexelSnap,
                reflections ? Config.pbrSelfReflection : 0f,
                0f, Config.pbrBedrockLighting, 0f, 0f};
        for (int i = 0; i < rows.length; i++) DATA.putFloat(i * 4, rows[i]);
        if (ubo == null) {
            // Created zeroed; the first write below sends the whole block.
            ubo = RenderSystem.getDevice().createBuffer(() -> "Decocraft PBR settings",
                    GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, ByteBuffer.allocateDirect(SIZE));
            UPLOAD.invalidate();
        }
        UPLOAD.write(ubo, DATA);
    }
}
