package com.lanvorio.decocraft.particles;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.class_1044;
import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_757;
import net.minecraft.class_761;
import net.minecraft.class_7833;

import org.joml.Matrix4f;

/**
 * Renders Snowstorm particles as billboarded quads using a sprite from the block atlas
 */
public class SnowstormParticleRenderer {

    /**
     * Render all particles for an emitter
     *
     * @param emitter The particle emitter
     * @param matrices The matrix stack
     * @param vertexConsumers Vertex consumer provider (unused)
     * @param light Light level
     * @param blockPos The block position of the emitter (for relative world space)
     * @param cameraPos The camera position (for billboard calculations)
     */
    public static void render(
        SnowstormEmitter emitter,
        class_4587 matrices,
        class_4597 vertexConsumers, // Unused
        int light,
        class_243 blockPos,
        class_243 cameraPos
    ) {
        List<ParticleInstance> particles = emitter.getActiveParticles();
        // An empty particle list returns before any render state is changed, so there is nothing
        // to restore.
        if (particles.isEmpty()) return;

        // Get the texture from the basic render parameters
        SnowstormParticle particleData = emitter.getParticleData();
        // A missing effect, description or render-parameters block skips drawing silently instead
        // of throwing.
        if (particleData.particleEffect == null || particleData.particleEffect.description == null
            || particleData.particleEffect.description.basicRenderParameters == null) return;

        String texturePath = particleData.particleEffect.description.basicRenderParameters.texture;
        if (texturePath == null) return;

        // The "textures/" prefix is stripped only at the very start, e.g.
        // "textures/particle/particles" becomes minecraft:particle/particles.
        class_2960 textureId = parseTextureIdentifier(texturePath);
        class_310 client = class_310.method_1551();
        if (client == null || client.method_1531() == null) return;

        // Look up the particle sprite on the block atlas
        class_1044 atlasTexture = client.method_1531().method_4619(class_1059.field_17898);
        // The pattern binding both rejects other texture types and gives the typed atlas needed
        // for the sprite lookup.
        if (!(atlasTexture instanceof class_1059 atlas)) return;

        class_1058 sprite = atlas.method_4608(textureId);

        // Enable blending for transparent textures
        RenderSystem.enableBlend();
        // Standard alpha blending: source scaled by its alpha, destination by one minus that
        // alpha.
        RenderSystem.blendFunc(GlStateManager.class_4535.SRC_ALPHA, GlStateManager.class_4534.ONE_MINUS_SRC_ALPHA);

        // Enable depth testing so particles occlude each other correctly
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();

        // Disable face culling so particles are visible from both sides
        RenderSystem.disableCull();

        // Bind the atlas texture and set up the shader
        RenderSystem.setShaderTexture(0, class_1059.field_17898);
        RenderSystem.setShader(class_757::method_34541);

        // Get Tessellator and begin buffer
        class_289 tessellator = class_289.method_1348();
        class_287 buffer = tessellator.method_1349();
        // Each particle appends four vertices, written as position, color, UV, then end. That
        // order must match the format given here.
        buffer.method_1328(class_293.class_5596.field_27382, class_290.field_20887);

        for (ParticleInstance particle : particles) {
            // Calculate actual world position for light sampling
            int particleLight = getParticleLight(particle.position);

            renderParticleImmediate(
                particle, emitter, matrices, buffer, particleLight, sprite, blockPos, cameraPos
            );
        }

        // Draw the buffer immediately
        class_286.method_43433(buffer.method_1326());

        // Restore default render state
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
    }

    /**
     * Render a single particle immediately into the given buffer
     */
    private static void renderParticleImmediate(
        ParticleInstance particle,
        SnowstormEmitter emitter,
        class_4587 matrices,
        class_287 buffer,
        int light,
        class_1058 sprite,
        class_243 blockPos,
        class_243 cameraPos
    ) {
        // Must stay paired with the pop at the end of renderParticleImmediate, or the translations
        // and rotations leak into the next particle and the caller.
        matrices.method_22903();

        // Calculate particle position relative to block
        class_243 pos = particle.position;
        class_243 relativePos = pos.method_1020(blockPos);
        // The incoming matrix stack is taken to be at blockPos, so only the offset from it is
        // applied.
        matrices.method_22904(relativePos.field_1352, relativePos.field_1351, relativePos.field_1350);

        // Get appearance billboard settings
        SnowstormParticle.ParticleAppearanceBillboard billboard =
            emitter.getParticleData().particleEffect.components.particleAppearanceBillboard;

        // Billboard mode settings
        if (billboard != null && billboard.facingCameraMode != null) {
            // Any mode string not listed here gets no billboarding, and the quad keeps the stack's
            // current orientation.
            switch (billboard.facingCameraMode) {
                case "rotate_xyz":
                case "lookat_xyz":
                    // Full 3D billboarding - face camera
                    billboardToCamera(matrices, pos, cameraPos);
                    break;
                case "rotate_y":
                    // Only rotate around Y axis
                    billboardYOnly(matrices, pos, cameraPos);
                    break;
            }
        } else {
            // Default: full billboarding
            billboardToCamera(matrices, pos, cameraPos);
        }

        // Apply rotation if specified
        if (particle.rotation != 0) {
            // The value is taken as radians. It is applied after billboarding, so it acts in the
            // camera-facing frame.
            matrices.method_22907(class_7833.field_40718.rotation(particle.rotation));
        }

        // Calculate UVs based on flipbook animation or custom UV
        float[] uvs = getUVs(particle, emitter, sprite);
        float size = particle.size;
        float[] color = particle.color;

        // Get lighting settings from emitter
        boolean useLighting = emitter.getParticleData().particleEffect.components.particleAppearanceLighting != null;

        // Only RGB is scaled by brightness.
        float r = color[0];
        float g = color[1];
        float b = color[2];

        // Apply world lighting if enabled
        if (useLighting) {
            float brightness = getLightBrightness(light);
            r *= brightness;
            g *= brightness;
            b *= brightness;
        }

        float a = color[3]; // Alpha is not affected by lighting

        // Captured after every push, translate and rotate, so all four vertices share the same
        // transform.
        Matrix4f positionMatrix = matrices.method_23760().method_23761();

        // Render a quad centered at origin
        float halfSize = size / 2.0f;

        // Vertex 0: bottom-left
        buffer.method_22918(positionMatrix, -halfSize, -halfSize, 0)
            .method_22915(r, g, b, a)
            .method_22913(uvs[0], uvs[3])
            .method_1344();

        // Vertex 1: bottom-right
        buffer.method_22918(positionMatrix, halfSize, -halfSize, 0)
            .method_22915(r, g, b, a)
            .method_22913(uvs[2], uvs[3])
            .method_1344();

        // Vertex 2: top-right
        buffer.method_22918(positionMatrix, halfSize, halfSize, 0)
            .method_22915(r, g, b, a)
            .method_22913(uvs[2], uvs[1])
            .method_1344();

        // Vertex 3: top-left
        buffer.method_22918(positionMatrix, -halfSize, halfSize, 0)
            .method_22915(r, g, b, a)
            .method_22913(uvs[0], uvs[1])
            .method_1344();

        matrices.method_22909();
    }

    /**
     * Apply full 3D billboarding to always face camera
     */
    private static void billboardToCamera(class_4587 matrices, class_243 particlePos, class_243 cameraPos) {
        // Get camera rotation (pitch and yaw)
        class_4184 camera = class_310.method_1551().field_1773.method_19418();

        // Get camera angles directly from the Camera object
        float pitch = camera.method_19329();
        // Camera pitch and yaw are in degrees. The extra 180 turns the quad's front toward the
        // camera instead of away.
        float yaw = camera.method_19330();

        // Apply inverse rotations to billboard the particle
        matrices.method_22907(class_7833.field_40716.rotationDegrees(-yaw + 180.0f));
        matrices.method_22907(class_7833.field_40714.rotationDegrees(-pitch));
    }

    /**
     * Apply Y-axis only billboarding (cylindrical)
     */
    private static void billboardYOnly(class_4587 matrices, class_243 particlePos, class_243 cameraPos) {
        // Calculate direction from particle to camera
        class_243 direction = cameraPos.method_1020(particlePos).method_1029();

        // Calculate yaw angle
        float yaw = (float) Math.atan2(direction.field_1352, direction.field_1350);

        // Apply rotation
        matrices.method_22907(class_7833.field_40716.rotation(-yaw));
    }

    /**
     * Calculate UV coordinates for particle (flipbook or single frame)
     * Returns UV coordinates mapped into the sprite's region of the atlas
     */
    private static float[] getUVs(ParticleInstance particle, SnowstormEmitter emitter, class_1058 sprite) {
        SnowstormParticle.ParticleAppearanceBillboard billboard =
            emitter.getParticleData().particleEffect.components.particleAppearanceBillboard;

        if (billboard != null && billboard.uv != null && billboard.uv.flipbook != null) {
            // Bedrock flipbook animation
            SnowstormParticle.Flipbook flipbook = billboard.uv.flipbook;
            // Width and height must be nonzero. They are the pixel size of the source texture the
            // flipbook coordinates refer to.
            int textureWidth = billboard.uv.textureWidth;
            int textureHeight = billboard.uv.textureHeight;

            // Extract numeric values from flipbook (non-numeric values count as 0)
            int baseU = getNumericValue(flipbook.baseUV.get(0));
            int baseV = getNumericValue(flipbook.baseUV.get(1));
            int sizeU = getNumericValue(flipbook.sizeUV.get(0));
            int sizeV = getNumericValue(flipbook.sizeUV.get(1));
            int stepU = getNumericValue(flipbook.stepUV.get(0));
            int stepV = getNumericValue(flipbook.stepUV.get(1));

            // Calculate current frame offset from the particle's frame index
            int frameU = baseU + stepU * particle.currentFrame;
            int frameV = baseV + stepV * particle.currentFrame;

            // Convert pixel coordinates to normalized (0-1)
            float uMin = (float)frameU / textureWidth;
            float vMin = (float)frameV / textureHeight;
            float uMax = (float)(frameU + sizeU) / textureWidth;
            float vMax = (float)(frameV + sizeV) / textureHeight;

            // Map normalized coordinates into the sprite's atlas region
            float spriteMinU = sprite.method_4594();
            float spriteMaxU = sprite.method_4577();
            float spriteMinV = sprite.method_4593();
            float spriteMaxV = sprite.method_4575();

            // Lerp into the sprite's atlas rectangle. Example: sprite U 0.5..0.75 and uMin 0.25
            // gives 0.5625.
            float minU = spriteMinU + (spriteMaxU - spriteMinU) * uMin;
            float minV = spriteMinV + (spriteMaxV - spriteMinV) * vMin;
            float maxU = spriteMinU + (spriteMaxU - spriteMinU) * uMax;
            float maxV = spriteMinV + (spriteMaxV - spriteMinV) * vMax;

            return new float[]{minU, minV, maxU, maxV};
        } else if (billboard != null && billboard.uv != null && billboard.uv.uv != null && billboard.uv.uvSize != null) {
            // Single frame UV from particle's directly-evaluated values
            int textureWidth = billboard.uv.textureWidth;
            int textureHeight = billboard.uv.textureHeight;

            // Use particle's actual evaluated UV values
            float uvU = particle.uvU;
            float uvV = particle.uvV;
            float uvWidth = particle.uvWidth;
            float uvHeight = particle.uvHeight;

            // Inset the UV edges depending on sprite size
            float inset;
            // Per-particle UVs come from evaluated expressions, not the billboard's literal uv
            // values.
            if (uvWidth <= 1.0f && uvHeight <= 1.0f) {
                // Up to 1x1 sprites
                inset = 0.49f;
            } else if (uvWidth <= 2.0f && uvHeight <= 2.0f) {
                // Up to 2x2 sprites
                inset = 0.25f;
            } else {
                // Larger sprites: no inset
                inset = 0.0f;
            }

            // Convert pixel coordinates to normalized (0-1) with the inset applied
            float uMin = (uvU + inset) / textureWidth;
            float vMin = (uvV + inset) / textureHeight;
            float uMax = (uvU + uvWidth - inset) / textureWidth;
            float vMax = (uvV + uvHeight - inset) / textureHeight;

            // Map normalized coordinates into the sprite's atlas region
            float spriteMinU = sprite.method_4594();
            float spriteMaxU = sprite.method_4577();
            float spriteMinV = sprite.method_4593();
            float spriteMaxV = sprite.method_4575();

            float minU = spriteMinU + (spriteMaxU - spriteMinU) * uMin;
            float minV = spriteMinV + (spriteMaxV - spriteMinV) * vMin;
            float maxU = spriteMinU + (spriteMaxU - spriteMinU) * uMax;
            float maxV = spriteMinV + (spriteMaxV - spriteMinV) * vMax;

            return new float[]{minU, minV, maxU, maxV};
        }

        // Fallback to the full sprite
        return new float[]{sprite.method_4594(), sprite.method_4593(), sprite.method_4577(), sprite.method_4575()};
    }

    /**
     * Extract numeric value from Object; anything that is not a Number gives 0
     */
    private static int getNumericValue(Object value) {
        if (value instanceof Number) {
            // intValue truncates toward zero, e.g. 2.7 becomes 2.
            return ((Number)value).intValue();
        }
        return 0;
    }

    /**
     * Extract brightness value from packed light integer
     * @param packedLight The packed light value (block light in lower 16 bits, sky light in upper 16 bits)
     * @return Brightness as 0.2 to 1.0
     */
    private static float getLightBrightness(int packedLight) {
        // Extract block light and sky light from packed integer
        int blockLight = packedLight & 0xFFFF;
        // Each half of the packed value holds a level times 16, hence the shift by 4. Example:
        // 0xF000F0 gives block 15 and sky 15, so brightness is 1.0. Level 3 gives 0.2, the same as
        // darkness.
        int skyLight = (packedLight >> 16) & 0xFFFF;

        // BlockLight and SkyLight levels are in range 0-15
        int blockLightLevel = blockLight >> 4;
        int skyLightLevel = skyLight >> 4;

        // Use the brightest light source
        int maxLight = Math.max(blockLightLevel, skyLightLevel);

        // Convert to 0-1 brightness
        // Minimum brightness of 0.2 for unlit areas

        float brightness = Math.max(0.2f, maxLight / 15.0f);
        return brightness;
    }

    /**
     * Get particle light level based on world position
     * @param particlePos Position in world coordinates
     * @return Packed light value
     */
    private static int getParticleLight(class_243 particlePos) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null) {
            // Both block and sky at level 15.
            return 0xF000F0; // Full brightness in packed format if world not available
        }

        class_2338 blockPos = class_2338.method_49637(
            particlePos.field_1352, particlePos.field_1351, particlePos.field_1350
        );

        // Use the world's lightmap coordinates at this position
        return class_761.method_23794(client.field_1687, blockPos);
    }

    /**
     * Parse texture identifier from string
     * Handles formats like "textures/particle/particles" or "modid:textures/..."
     */
    private static class_2960 parseTextureIdentifier(String texturePath) {
        // Remove "textures/" prefix if present
        if (texturePath.startsWith("textures/")) {
            texturePath = texturePath.substring("textures/".length());
        }

        // If it contains a colon, it's a full identifier
        if (texturePath.contains(":")) {
            // The limit of 2 splits only at the first colon, so the path may still contain colons.
            String[] parts = texturePath.split(":", 2);
            return class_2960.method_43902(parts[0], parts[1]);
        }

        // Otherwise assume minecraft namespace
        return class_2960.method_43902("minecraft", texturePath);
    }
}
