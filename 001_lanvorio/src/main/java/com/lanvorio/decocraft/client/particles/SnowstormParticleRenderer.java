/*
 * Draws the CPU-side particles of a Snowstorm emitter as billboarded quads on the particle atlas,
 * and marks the emitter shown so its GPU-held particles are drawn with this frame's light. The
 * caller's pose sits at the emitter's origin relative to the camera; particle positions are world
 * positions, so each quad is moved by its offset from that origin. atlasUv maps the particle's
 * flipbook frame or UV rectangle, given in pixels of the effect's texture, into the texture's
 * sprite on the atlas; the GPU path stores the same rectangle at spawn.
 */
package com.lanvorio.decocraft.client.particles;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.lanvorio.decocraft.client.render.animated.DecoBlockRenderTypes;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Renders Snowstorm particles as billboarded quads using a sprite from the particle atlas.
 */
public class SnowstormParticleRenderer {

    private static final Identifier PARTICLE_ATLAS = Identifier.fromNamespaceAndPath("minecraft",
            "textures/atlas/particles.png");

    /**
     * Render all particles for an emitter
     *
     * @param emitter The particle emitter
     * @param matrices The pose, at {@code origin} relative to the camera
     * @param buffers The buffers the quads go into
     * @param light Light at the emitter, for its GPU-held particles
     * @param origin World position the pose sits at
     * @param cameraPos The camera position (for billboard calculations)
     */
    public static void render(SnowstormEmitter emitter, PoseStack matrices, MultiBufferSource.BufferSource buffers,
            int light, Vec3 origin, Vec3 cameraPos) {
        DecoGpuParticles.markShown(emitter, origin, light);
        List<ParticleInstance> particles = emitter.getActiveParticles();
        SnowstormParticle.ParticleEffect effect = emitter.getParticleData().particleEffect;
        if (particles.isEmpty() || effect == null || effect.components == null) return;
        Minecraft client = Minecraft.getInstance();
        SnowstormParticle.Components components = effect.components;
        boolean glow = glows(emitter);
        // Glowing particles take the glow layer where there is one; both layers sample the atlas.
        RenderType glowType = glow ? DecoBlockRenderTypes.glow(PARTICLE_ATLAS) : null;
        VertexConsumer buffer = buffers.getBuffer(glowType != null ? glowType : RenderTypes.entityTranslucent(PARTICLE_ATLAS));
        // Only a lit effect takes the world's light; any other is drawn at full brightness.
        boolean lit = components.particleAppearanceLighting != null && !glow;
        String mode = components.particleAppearanceBillboard == null ? null
                : components.particleAppearanceBillboard.facingCameraMode;

        for (ParticleInstance particle : particles) {
            float[] uvs = atlasUv(particle, emitter);
            if (uvs == null) return; // no texture, nothing to draw
            // Must stay paired with the pop below, or the transforms leak into the next particle.
            matrices.pushPose();
            Vec3 pos = particle.position;
            matrices.translate(pos.x - origin.x, pos.y - origin.y, pos.z - origin.z);

            // Any mode string not listed here gets no billboarding, and the quad keeps the stack's
            // current orientation.
            if (mode == null || mode.equalsIgnoreCase("rotate_xyz") || mode.equalsIgnoreCase("lookat_xyz")) {
                // Full 3D billboarding: the camera's own rotation turns the quad's +Z toward it.
                matrices.mulPose(client.gameRenderer.getMainCamera().rotation());
            } else if (mode.equalsIgnoreCase("rotate_y") || mode.equalsIgnoreCase("lookat_y")) {
                // Only about Y: the quad's +Z turns toward the camera in the horizontal plane.
                matrices.mulPose(Axis.YP.rotation((float) Math.atan2(cameraPos.x - pos.x, cameraPos.z - pos.z)));
            }
            // The value is taken as radians. It is applied after billboarding, so it acts in the
            // camera-facing frame.
            if (particle.rotation != 0) matrices.mulPose(Axis.ZP.rotation(particle.rotation));

            float[] size = particle.getBillboardSize();
            float w = size[0] / 2.0f, h = size[1] / 2.0f;
            float[] c = particle.color != null && particle.color.length >= 4 ? particle.color : new float[] {1, 1, 1, 1};
            int packed = lit && client.level != null
                    ? LevelRenderer.getLightCoords(client.level, BlockPos.containing(pos)) : LightCoordsUtil.pack(15, 15);
            PoseStack.Pose last = matrices.last();
            // Counter-clockwise seen from +Z, which faces the camera after billboarding.
            vertex(buffer, last, -w, -h, c, uvs[0], uvs[3], packed);
            vertex(buffer, last, w, -h, c, uvs[2], uvs[3], packed);
            vertex(buffer, last, w, h, c, uvs[2], uvs[1], packed);
            vertex(buffer, last, -w, h, c, uvs[0], uvs[1], packed);
            matrices.popPose();
        }
    }

    private static void vertex(VertexConsumer buffer, PoseStack.Pose pose, float x, float y, float[] c,
            float u, float v, int light) {
        buffer.addVertex(pose, x, y, 0).setColor(c[0], c[1], c[2], c[3]).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, 0, 0, 1);
    }

    /** Whether the effect's particles glow (drawn unlit in the glow layer). */
    static boolean glows(SnowstormEmitter emitter) {
        SnowstormParticle.ParticleEffect effect = emitter.getParticleData().particleEffect;
        return effect != null && effect.description != null && effect.description.basicRenderParameters != null
                && effect.description.basicRenderParameters.glow > 0;
    }

    /**
     * The particle's atlas rectangle {u0, v0, u1, v1}: its flipbook frame or its UV rectangle
     * mapped into the texture's sprite, else the whole sprite. Null when the effect names no
     * texture or the atlas is not loaded.
     */
    static float @Nullable [] atlasUv(ParticleInstance particle, SnowstormEmitter emitter) {
        SnowstormParticle.ParticleEffect effect = emitter.getParticleData().particleEffect;
        // A missing effect, description or render-parameters block gives no texture.
        if (effect == null || effect.description == null || effect.description.basicRenderParameters == null
                || effect.description.basicRenderParameters.texture == null) return null;
        if (!(Minecraft.getInstance().getTextureManager().getTexture(PARTICLE_ATLAS) instanceof TextureAtlas atlas)) return null;
        TextureAtlasSprite sprite = atlas.getSprite(spriteId(effect.description.basicRenderParameters.texture));

        SnowstormParticle.ParticleAppearanceBillboard billboard = effect.components == null ? null
                : effect.components.particleAppearanceBillboard;
        // Pixel rectangle {u, v, width, height} in the effect's texture, and that texture's size.
        float u, v, du, dv;
        if (billboard != null && billboard.uv != null && billboard.uv.flipbook != null) {
            // Bedrock flipbook animation: the frame steps from the base by the particle's frame index.
            SnowstormParticle.Flipbook flipbook = billboard.uv.flipbook;
            u = number(flipbook.baseUV.get(0)) + number(flipbook.stepUV.get(0)) * particle.currentFrame;
            v = number(flipbook.baseUV.get(1)) + number(flipbook.stepUV.get(1)) * particle.currentFrame;
            du = number(flipbook.sizeUV.get(0));
            dv = number(flipbook.sizeUV.get(1));
        } else if (billboard != null && billboard.uv != null && billboard.uv.uv != null && billboard.uv.uvSize != null) {
            // Single frame UV from the particle's evaluated values, inset when given in pixels so that
            // small sprites don't bleed into their neighbours: 0.49 px up to 1x1, 0.25 px up to 2x2.
            float inset = billboard.uv.textureWidth <= 1 && billboard.uv.textureHeight <= 1 ? 0.0f
                    : particle.uvWidth <= 1.0f && particle.uvHeight <= 1.0f ? 0.49f
                    : particle.uvWidth <= 2.0f && particle.uvHeight <= 2.0f ? 0.25f : 0.0f;
            u = particle.uvU + inset;
            v = particle.uvV + inset;
            du = particle.uvWidth - 2 * inset;
            dv = particle.uvHeight - 2 * inset;
        } else {
            return new float[] {sprite.getU0(), sprite.getV0(), sprite.getU1(), sprite.getV1()};
        }
        // The pixel size of the source texture; left out, it is 1 and the UVs are fractions.
        float tw = Math.max(1, billboard.uv.textureWidth), th = Math.max(1, billboard.uv.textureHeight);
        // Lerp into the sprite's atlas rectangle. Example: sprite U 0.5..0.75 and u 0.25 gives 0.5625.
        return new float[] {sprite.getU(u / tw), sprite.getV(v / th), sprite.getU((u + du) / tw), sprite.getV((v + dv) / th)};
    }

    /**
     * The atlas sprite of a texture path: "textures/particle/flame" is the particle atlas's
     * minecraft:flame, "ns:textures/particle/x" is ns:x.
     */
    private static Identifier spriteId(String texture) {
        int colon = texture.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : texture.substring(0, colon);
        String path = texture.substring(colon + 1);
        if (path.startsWith("textures/")) path = path.substring("textures/".length());
        if (path.startsWith("particle/")) path = path.substring("particle/".length());
        if (path.endsWith(".png")) path = path.substring(0, path.length() - 4);
        return Identifier.fromNamespaceAndPath(namespace, path);
    }

    /** A numeric JSON value; anything that is not a Number gives 0. */
    private static float number(Object value) {
        return value instanceof Number n ? n.floatValue() : 0;
    }
}
