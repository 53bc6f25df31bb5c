/*
 * Builds one extra bind group layout with two sheet samplers, four named texture samplers and two
 * uniform blocks. It also remembers which pipelines use that layout: register() and ours() keep a
 * weak set of pipelines, and noteCompiled() and source() map compiled pipelines back to their
 * sources. On each draw, bind() fills every slot of the layout. A per-pass cache skips redundant
 * texture binds, and blank resources stand in for anything missing. prepare() must run between
 * frames to zero-fill blanks created since the last fill; DecoBuffers.endFrame calls it.
 */
package com.lanvorio.decocraft.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.lanvorio.decocraft.client.pages.DecoPageSheets;
import com.lanvorio.decocraft.client.pages.DecoPages;
import com.lanvorio.decocraft.client.pbr.DecoBloom;
import com.lanvorio.decocraft.client.pbr.DecoHaloVolumes;
import com.lanvorio.decocraft.client.pbr.DecoMaterialAtlas;
import com.lanvorio.decocraft.client.pbr.DecoModelBoxes;
import com.lanvorio.decocraft.client.pbr.DecoPbrLights;
import com.lanvorio.decocraft.client.pbr.DecoPbrSettings;
import com.lanvorio.decocraft.client.pbr.DecoShaderPatcher;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

/**
 * Binds Decocraft's textures and uniform blocks on a render pass, falling back to blank
 * textures and zeroed blocks where the real ones are missing.
 */
public final class DecoBindings {

    private DecoBindings() {
    }

    public static final String MATERIAL = "DecoMaterial";
    public static final String NORMAL = "DecoNormal";
    public static final String BOXES = "DecoBoxes";
    public static final String HALO = "DecoHalo";

    /**
     * Built during class initialisation, so DecoPages.SHEETS and DecoMaterialAtlas.MAP_SHEETS are
     * asked for their sampler names at that point.
     */
    public static final BindGroupLayout LAYOUT = layout();

    private static BindGroupLayout layout() {
        BindGroupLayout.Builder b = BindGroupLayout.builder();
        b.withUniform(DecoPages.SHEETS.sampler(), UniformType.COMBINED_IMAGE_SAMPLER);
        b.withUniform(DecoMaterialAtlas.MAP_SHEETS.sampler(), UniformType.COMBINED_IMAGE_SAMPLER);
        b.withUniform(MATERIAL, UniformType.COMBINED_IMAGE_SAMPLER)
                .withUniform(NORMAL, UniformType.COMBINED_IMAGE_SAMPLER)
                .withUniform(BOXES, UniformType.COMBINED_IMAGE_SAMPLER)
                .withUniform(HALO, UniformType.COMBINED_IMAGE_SAMPLER);
        b.withUniform("DecoPbrSettings", UniformType.UNIFORM_BUFFER);
        b.withUniform("DecoPbrLights", UniformType.UNIFORM_BUFFER);
        return b.build();
    }

    /**
     * Entries drop out once a pipeline is no longer reachable elsewhere; every access locks on the
     * set itself.
     */
    private static final Set<RenderPipeline> PIPELINES = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * True if either shader is in the decocraft namespace; an empty Optional counts as not ours.
     */
    public static boolean ownShaders(Optional<Identifier> vertex, Optional<Identifier> fragment) {
        return vertex.filter(id -> "decocraft".equals(id.getNamespace())).isPresent()
                || fragment.filter(id -> "decocraft".equals(id.getNamespace())).isPresent();
    }

    /**
     * An absent shader, or one outside the minecraft namespace, is passed to the patcher as an
     * empty path.
     */
    public static boolean patched(Optional<Identifier> vertex, Optional<Identifier> fragment) {
        String v = vertex.filter(id -> "minecraft".equals(id.getNamespace())).map(Identifier::getPath).orElse("");
        String f = fragment.filter(id -> "minecraft".equals(id.getNamespace())).map(Identifier::getPath).orElse("");
        return DecoShaderPatcher.patches(v, f);
    }

    /**
     * Copies the existing groups in order and appends LAYOUT; because the result is a set, LAYOUT
     * is never added twice.
     */
    public static Set<BindGroupLayout> withLayout(Optional<Set<BindGroupLayout>> groups) {
        Set<BindGroupLayout> out = new LinkedHashSet<>(groups.orElse(Set.of()));
        out.add(LAYOUT);
        return out;
    }

    /**
     * Weak keys let compiled pipelines be collected; lookups and inserts lock on this map.
     */
    private static final Map<CompiledRenderPipeline, RenderPipeline> SOURCES = new WeakHashMap<>();

    public static void noteCompiled(@Nullable CompiledRenderPipeline compiled, RenderPipeline pipeline) {
        if (compiled != null) {
            synchronized (SOURCES) {
                SOURCES.put(compiled, pipeline);
            }
        }
    }

    public static @Nullable RenderPipeline source(@Nullable CompiledRenderPipeline compiled) {
        if (compiled == null) {
            return null;
        }
        synchronized (SOURCES) {
            return SOURCES.get(compiled);
        }
    }

    public static void register(RenderPipeline pipeline) {
        synchronized (PIPELINES) {
            PIPELINES.add(pipeline);
        }
    }

    public static boolean ours(@Nullable RenderPipeline pipeline) {
        if (pipeline == null) {
            return false;
        }
        synchronized (PIPELINES) {
            return PIPELINES.contains(pipeline);
        }
    }

    /**
     * The last pass seen by bindTexture; when a different pass object arrives, the bind cache is
     * reset.
     */
    private static @Nullable RenderPass boundPass;

    public static void bind(RenderPass pass, RenderPipeline pipeline, @Nullable GpuTextureView sampler0) {
        GpuSampler nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        bindSheets(pass, DecoPages.SHEETS);
        bindSheets(pass, DecoMaterialAtlas.MAP_SHEETS);
        GpuTexture atlas = DecoMaterialAtlas.blockAtlas();
        // True only when sampler0 wraps the very same block atlas texture object and a material
        // texture exists. For example, a null sampler0 selects the fallback material and normal.
        boolean blockAtlas = atlas != null && sampler0 != null && sampler0.texture() == atlas && DecoMaterialAtlas.material() != null;
        GpuTexture material = blockAtlas ? DecoMaterialAtlas.material() : DecoMaterialAtlas.fallbackMaterial();
        // normal() may still be null when blockAtlas is true; orBlank below then binds the blank
        // texture.
        GpuTexture normal = blockAtlas ? DecoMaterialAtlas.normal() : DecoMaterialAtlas.fallbackNormal();
        // Emitter draws are counted only for block-atlas draws whose pipeline DecoOutputs says
        // writes.
        if (blockAtlas && DecoOutputs.writes(pipeline)) {
            DecoBloom.emitterDraw();
        }
        bindTexture(pass, MATERIAL, orBlank(viewOf(material)), nearest);
        bindTexture(pass, NORMAL, orBlank(viewOf(normal)), nearest);
        // The boxes view is bound as returned, without the blank fallback the other slots get.
        bindTexture(pass, BOXES, DecoModelBoxes.view(), nearest);
        bindTexture(pass, HALO, orBlank(DecoHaloVolumes.view()), nearest);
        GpuBuffer settings = DecoPbrSettings.ubo();
        // The blank block sizes match BLANK_BYTES: index 0 holds 512 bytes and index 1 holds 1536.
        pass.setUniform("DecoPbrSettings", settings != null ? settings : blankBlock(0, 512));
        GpuBuffer lights = DecoPbrLights.ubo();
        pass.setUniform("DecoPbrLights", lights != null ? lights : blankBlock(1, 1536));
    }

    private static void bindSheets(RenderPass pass, DecoPageSheets sheets) {
        // Sheets take their own sampler state, and an array-typed blank when the view is missing.
        bindTexture(pass, sheets.sampler(), orBlankArray(sheets.view()), sheets.samplerState());
    }

    private static final Map<String, GpuTextureView> BOUND_VIEW = new HashMap<>();
    private static final Map<String, GpuSampler> BOUND_SAMPLER = new HashMap<>();

    /** Skips rebinding a view and sampler already bound under the same name on the same pass. */
    private static void bindTexture(RenderPass pass, String name, @Nullable GpuTextureView view, GpuSampler sampler) {
        // The first bind on a new pass always reaches the pass, because the cache was just
        // emptied.
        if (pass != boundPass) {
            boundPass = pass;
            BOUND_VIEW.clear();
            BOUND_SAMPLER.clear();
        } else if (view != null && BOUND_VIEW.get(name) == view && BOUND_SAMPLER.get(name) == sampler) {
            return;
        }
        pass.setUniform(name, view, sampler);
        BOUND_VIEW.put(name, view);
        BOUND_SAMPLER.put(name, sampler);
    }

    /**
     * Identity map: one view per texture object, created lazily and reused while it stays open.
     */
    private static final Map<GpuTexture, GpuTextureView> VIEWS = new IdentityHashMap<>();

    private static @Nullable GpuTextureView viewOf(@Nullable GpuTexture texture) {
        if (texture == null || texture.isClosed()) {
            return null;
        }
        GpuTextureView view = VIEWS.get(texture);
        if (view == null || view.isClosed()) {
            // Closed entries are purged only on a cache miss. Entries with closed views are
            // removed first, then entries whose textures are closed.
            VIEWS.values().removeIf(GpuTextureView::isClosed);
            VIEWS.entrySet().removeIf(e -> {
                if (e.getKey().isClosed()) {
                    e.getValue().close();
                    return true;
                }
                return false;
            });
            view = RenderSystem.getDevice().createTextureView(texture);
            VIEWS.put(texture, view);
        }
        return view;
    }

    private static @Nullable GpuTexture blankTexture;
    private static @Nullable GpuTextureView blank;
    private static @Nullable GpuTexture blankArrayTexture;
    private static @Nullable GpuTextureView blankArray;

    /**
     * One zero-filled uniform block per index, sized from BLANK_BYTES at the same index.
     */
    private static final GpuBuffer[] BLANK_BLOCKS = new GpuBuffer[2];
    private static final int[] BLANK_BYTES = {512, 1536};

    /**
     * Set whenever a blank resource is created; blanks made inside bind() stay unwritten until the
     * next prepare().
     */
    private static boolean blanksUnfilled;

    public static void prepare() {
        if (blank == null) {
            makeBlankTexture();
            blanksUnfilled = true;
        }
        if (blankArray == null) {
            makeBlankArray();
            blanksUnfilled = true;
        }
        for (int i = 0; i < BLANK_BLOCKS.length; i++) {
            if (BLANK_BLOCKS[i] == null) {
                makeBlankBlock(i);
                blanksUnfilled = true;
            }
        }
        // When every blank already exists and has been written, nothing is uploaded.
        if (!blanksUnfilled) {
            return;
        }
        blanksUnfilled = false;
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        // One zeroed allocation sized to the largest need (1536 bytes) serves every write; a limit
        // of 4 covers a single RGBA8 texel.
        ByteBuffer zeros = MemoryUtil.memCalloc(Math.max(4, Math.max(BLANK_BYTES[0], BLANK_BYTES[1])));
        try {
            zeros.limit(4);
            encoder.writeToTexture(blankTexture, zeros, 0, 0, 0, 0, 1, 1);
            encoder.writeToTexture(blankArrayTexture, zeros, 0, 0, 0, 0, 1, 1);
            for (int i = 0; i < BLANK_BLOCKS.length; i++) {
                // clear() restores the full capacity before the limit is cut to each block's size,
                // first 512 and then 1536.
                zeros.clear().limit(BLANK_BYTES[i]);
                encoder.writeToBuffer(BLANK_BLOCKS[i].slice(), zeros);
            }
        } finally {
            // The native allocation is freed even if a write throws.
            MemoryUtil.memFree(zeros);
        }
    }

    private static void makeBlankTexture() {
        GpuDevice device = RenderSystem.getDevice();
        blankTexture = device.createTexture(() -> "Decocraft blank", 5, GpuFormat.RGBA8_UNORM, 1, 1, 1, 1);
        blank = device.createTextureView(blankTexture);
    }

    private static void makeBlankArray() {
        // Created through DecoArrayTextures so it gets the array label and layer handling that the
        // sheet slots expect.
        blankArrayTexture = DecoArrayTextures.create("blank", 5, GpuFormat.RGBA8_UNORM, 1, 1, 1, 1);
        blankArray = RenderSystem.getDevice().createTextureView(blankArrayTexture);
    }

    private static GpuTextureView orBlankArray(@Nullable GpuTextureView view) {
        if (view != null && !view.isClosed()) {
            return view;
        }
        if (blankArray == null) {
            makeBlankArray();
            blanksUnfilled = true;
        }
        return blankArray;
    }

    private static void makeBlankBlock(int index) {
        BLANK_BLOCKS[index] = RenderSystem.getDevice().createBuffer(() -> "Decocraft blank block", 136, BLANK_BYTES[index]);
    }

    private static GpuTextureView orBlank(@Nullable GpuTextureView view) {
        if (view != null && !view.isClosed()) {
            return view;
        }
        if (blank == null) {
            makeBlankTexture();
            blanksUnfilled = true;
        }
        return blank;
    }

    private static GpuBuffer blankBlock(int index, int bytes) {
        if (BLANK_BLOCKS[index] == null) {
            makeBlankBlock(index);
            blanksUnfilled = true;
        }
        return BLANK_BLOCKS[index];
    }
}
