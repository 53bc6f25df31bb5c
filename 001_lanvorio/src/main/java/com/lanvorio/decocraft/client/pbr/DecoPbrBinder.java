/*
 * Binds extra GPU resources for a shader program each time it is set up for a draw. Each program's
 * uniform-block indices, fixed sampler units and uniform locations are resolved once and cached
 * per program. Every draw then uses that cached record to decide what to attach: the pages array,
 * bloom notifications, normal and material maps, model boxes, skinning data, halo volumes, and the
 * settings and lights buffers. Uniform writes in both paths go to the program currently in use, so
 * setup expects to run while that program is bound.
 */
package com.lanvorio.decocraft.client.pbr;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.opengl.GlProgram;
import com.mojang.blaze3d.opengl.GlSampler;
import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.client.pages.DecoPages;
import com.lanvorio.decocraft.client.render.animated.AnimatedGpuRenderer;
import com.lanvorio.decocraft.mixin.DecocraftClientMixinPlugin;
import com.lanvorio.decocraft.mixin.client.GlBufferAccessor;

import java.util.Map;
import java.util.WeakHashMap;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.opengl.GL33C;

/**
 * Binds Decocraft's PBR resources when a program is set up for a draw. The program's
 * {@code DecoPbrSettings}/{@code DecoPbrLights} blocks and sampler units are resolved once per
 * program and cached; per draw, the texture bound on unit 0 decides whether the live
 * material/normal atlases or the fallback maps are attached.
 */
public final class DecoPbrBinder {

    /** Texture units for the normal and material maps. */
    public static final int NORMAL_UNIT = 9;
    public static final int MATERIAL_UNIT = 10;

    /** Uniform-block binding points for the settings and lights blocks. */
    public static final int SETTINGS_BINDING = 29;
    public static final int LIGHTS_BINDING = 30;

    private DecoPbrBinder() { }

    /**
     * A location of -1 means the program lacks that uniform, and its binding is skipped; present
     * is true only when the program declares the DecoPbrSettings block.
     */
    private record Bindings(boolean present, boolean mask, boolean lights, boolean boxes, int boxesLocation, int haloLocation,
                            boolean pages,
                            int skinBonesLocation, int skinIdsLocation) { }

    /**
     * Shared by every program with no settings block, no decoMask output and no DecoPages uniform.
     */
    private static final Bindings NONE = new Bindings(false, false, false, false, -1, -1, false, -1, -1);

    /**
     * Weak keys let an entry drop once its GlProgram is no longer referenced elsewhere.
     */
    private static final Map<GlProgram, Bindings> CACHE =
            new WeakHashMap<>();

    /**
     * Fetched lazily on the first draw that reaches the texture binds, then reused for every unit
     * bound here.
     */
    private static GlSampler nearest;

    // For the first 120 draws the tracked unit 0 texture is checked against the driver. After a
    // mismatch the driver query is used on every draw instead of the tracker.
    private static int verifyTrackingLeft = 120;
    /**
     * Once set, this never resets, so the mismatch warning is logged at most once.
     */
    private static boolean trackingBroken;

    public static void onProgramSetup(GlProgram program) {
        setup(program);
    }

    /**
     * Returns false for an invalid program, with PBR off, or without a settings block, and true
     * otherwise, even when the settings buffer is missing.
     */
    private static boolean setup(GlProgram program) {
        if (program == null || program == GlProgram.INVALID_PROGRAM) return false;

        Bindings b = CACHE.get(program);
        if (b == null) {
            // Resolved only on the first sighting of a program; its fixed sampler-unit uniforms
            // persist in program state afterwards.
            b = resolve(program);
            CACHE.put(program, b);
        }

        // Bind the deco pages array for programs that sample it.
        if (b.pages()) DecoPages.bind();

        // Placed after the pages bind and cache fill, so those still happen with PBR disabled.
        if (!DecocraftClientMixinPlugin.PBR) return false;

        // Before the present check: programs without PBR bindings still notify the bloom pass.
        DecoBloom.onDraw(b.mask());

        if (!b.present()) return false;

        // Settings UBO unavailable: the PBR bindings are skipped.
        GpuBuffer ubo = DecoPbrSettings.ubo();
        if (ubo == null) return true;

        if (nearest == null) {
            nearest = (GlSampler) (Object) RenderSystem.getSamplerCache()
                    .getClampToEdge(FilterMode.NEAREST);
        }

        int unit0 = DecoGlState.unit0Texture();
        // Cross-check the tracked unit 0 texture against the driver.
        if (verifyTrackingLeft > 0 || trackingBroken) {
            // GL_TEXTURE_BINDING_2D reports the active unit, so unit 0 must be activated before
            // the query.
            GlStateManager._activeTexture(GL13C.GL_TEXTURE0);
            int real = GL11C.glGetInteger(GL11C.GL_TEXTURE_BINDING_2D);
            if (verifyTrackingLeft > 0) {
                verifyTrackingLeft--;
                if (real != unit0 && !trackingBroken) {
                    trackingBroken = true;
                    Decocraft.LOGGER.warn(
                            "Decocraft PBR: tracked unit 0 texture {} differs from the driver's {}; using the query from now on",
                            unit0, real);
                }
            }
            // Example: if the first 120 draws all match, the counter reaches 0 and the tracker is
            // trusted from then on; one mismatch in that window makes every later draw use the
            // driver value.
            unit0 = real;
        }

        // Unit 0 must hold the block atlas and the material atlas must exist; any other texture on
        // unit 0 gets the fallback maps.
        boolean atlas = unit0 == DecoMaterialAtlas.blockAtlasGlId()
                && DecoMaterialAtlas.material() != null;
        // Block-atlas draws with a mask output are bloom emitters.
        if (atlas && b.mask()) DecoBloom.emitterDraw();

        // Block-atlas draws get the live material/normal atlases; everything else gets the
        // fallback maps.
        bind(NORMAL_UNIT, atlas ? DecoMaterialAtlas.normal() : DecoMaterialAtlas.fallbackNormal(), nearest);
        bind(MATERIAL_UNIT, atlas ? DecoMaterialAtlas.material() : DecoMaterialAtlas.fallbackMaterial(), nearest);
        DecoMaterialAtlas.bindMapPages();

        // Model boxes on unit 18.
        if (b.boxes()) {
            DecoModelBoxes.bind(nearest);
            if (b.boxesLocation() >= 0) GlStateManager._glUniform1i(b.boxesLocation(), 18);
        }

        // GPU-animated draws: bones on unit 22, bone ids on unit 23.
        if (b.skinBonesLocation() >= 0) {
            AnimatedGpuRenderer.bindSkin();
            GlStateManager._glUniform1i(b.skinBonesLocation(), 22);
            if (b.skinIdsLocation() >= 0) GlStateManager._glUniform1i(b.skinIdsLocation(), 23);
        }

        // Halo volumes on unit 20.
        if (b.haloLocation() >= 0) {
            DecoHaloVolumes.bind(nearest);
            GlStateManager._glUniform1i(b.haloLocation(), 20);
        }

        // Restore unit 0 as the active texture unit.
        GlStateManager._activeTexture(GL13C.GL_TEXTURE0);

        GL30C.glBindBufferBase(GL31C.GL_UNIFORM_BUFFER, SETTINGS_BINDING, ((GlBufferAccessor) ubo).decocraft$handle());

        // The lights block is bound only for programs that declare it.
        GpuBuffer lights = DecoPbrLights.ubo();
        // Without a lights buffer, binding point 30 keeps whatever was bound there before.
        if (b.lights() && lights != null) {
            GL30C.glBindBufferBase(GL31C.GL_UNIFORM_BUFFER, LIGHTS_BINDING, ((GlBufferAccessor) lights).decocraft$handle());
        }

        return true;
    }

    private static void bind(int unit, GpuTexture texture, GlSampler sampler) {
        // Anything that is not a GlTexture, including null, is skipped and the unit keeps its
        // current texture.
        if (!(texture instanceof GlTexture gl)) return;
        GlStateManager._activeTexture(GL13C.GL_TEXTURE0 + unit);
        GlStateManager._bindTexture(gl.glId());
        // The sampler object overrides the texture's own filtering, so these maps always sample
        // with nearest filtering and clamp-to-edge.
        GL33C.glBindSampler(unit, sampler.getId());
    }

    private static Bindings resolve(GlProgram program) {
        int programId = program.getProgramId();

        // Particle samplers on units 24-26.
        setSampler(programId, "DecoParticles", 24);
        setSampler(programId, "DecoParticleEmitters", 25);
        setSampler(programId, "DecoParticleCurves", 26);

        // DecoPages (unit 14) is resolved before the settings check, so programs without PBR
        // settings still get the pages array.
        boolean pages = GlStateManager._glGetUniformLocation(programId, "DecoPages") >= 0;
        setSampler(programId, "DecoPages", 14);

        // Programs with a decoMask output take part in bloom.
        boolean mask = GL30C.glGetFragDataLocation(programId, "decoMask") >= 0;

        int settingsIndex = GL31C.glGetUniformBlockIndex(programId, "DecoPbrSettings");
        // Example: a program with decoMask but no settings block gets a record with mask true, so
        // it still notifies bloom while present stays false.
        if (settingsIndex == GL31C.GL_INVALID_INDEX) {
            // No PBR settings block: only the mask and pages bindings matter.
            return !mask && !pages ? NONE : new Bindings(false, mask, false, false, -1, -1, pages, -1, -1);
        }

        // Ties the block to binding 29, which is where setup attaches the settings buffer.
        GL31C.glUniformBlockBinding(programId, settingsIndex, SETTINGS_BINDING);

        setSampler(programId, "DecoMaterial", MATERIAL_UNIT);
        setSampler(programId, "DecoNormal", NORMAL_UNIT);
        setSampler(programId, "DecoMaterialPages", 21);
        int boxes = GlStateManager._glGetUniformLocation(programId, "DecoBoxes");
        setSampler(programId, "DecoBoxes", 18);

        // The lights block is optional.
        int lights = GL31C.glGetUniformBlockIndex(programId, "DecoPbrLights");
        boolean hasLights = lights != GL31C.GL_INVALID_INDEX;
        if (hasLights) GL31C.glUniformBlockBinding(programId, lights, LIGHTS_BINDING);

        // Only the location is kept here; setup writes unit 20 to it on every draw.
        int halo = GlStateManager._glGetUniformLocation(programId, "DecoHalo");

        // Skinning locations; units are assigned per draw in setup.
        int skinBones = GlStateManager._glGetUniformLocation(programId, "DecoBones");
        int skinIds = GlStateManager._glGetUniformLocation(programId, "DecoBoneIds");

        return new Bindings(true, mask, hasLights, boxes >= 0, boxes, halo, pages, skinBones, skinIds);
    }

    private static void setSampler(int programId, String name, int unit) {
        int location = GlStateManager._glGetUniformLocation(programId, name);
        // Uniforms the program lacks, or that the driver removed as unused, return -1 and are
        // skipped.
        if (location >= 0) GlStateManager._glUniform1i(location, unit);
    }
}
