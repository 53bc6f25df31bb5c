/*
 * Builds the full-screen post-process pipelines and runs them. Each pipeline pairs the shared
 * post/quad vertex shader with one fragment shader and a list of named samplers. run() draws a
 * unit quad through a pipeline into a target view, with the given textures bound under those
 * sampler names. Target holds a lazily sized color texture for passes to write into, and copy() is
 * run() with the BLIT pipeline. The quad vertex buffer is static state shared by every pass: it is
 * created on the first run and released by close(), while the pipelines are constants built when
 * the class loads.
 */
package com.lanvorio.decocraft.client.pbr;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.resources.Identifier;

import org.lwjgl.system.MemoryUtil;

/**
 * Full-screen post-process passes: ordinary RenderPipelines over the shared quad vertex
 * shader, each run through a blaze3d render pass.
 */
public final class DecoPostPasses {
    private DecoPostPasses() {}

    /** A lazily allocated color target for a pass to write into. */
    public static final class Target implements AutoCloseable {
        /**
         * Only used in the texture's debug label.
         */
        private final String name;
        private GpuTexture texture;
        private GpuTextureView view;
        private int width, height;

        public Target(String name) {
            this.name = name;
        }

        /** Allocate or resize the target; returns its view. */
        public GpuTextureView ensure(int w, int h) {
            // Reallocates only when nothing is held or the size changed, and closes the old view
            // and texture first so a resize never leaves two allocations alive; a call at the same
            // size returns the existing view untouched.
            if (texture == null || width != w || height != h) {
                close();
                GpuDevice device = RenderSystem.getDevice();
                texture = device.createTexture(
                        "Decocraft " + name,
                        15,
                        TextureFormat.RGBA8,
                        w,
                        h,
                        1,
                        1);
                view = device.createTextureView(texture);
                width = w;
                height = h;
            }
            return view;
        }

        /**
         * Null until ensure has run, and null again after close.
         */
        public GpuTextureView view() {
            return view;
        }

        public GpuTexture texture() {
            return texture;
        }

        @Override
        public void close() {
            if (view != null) {
                view.close();
                view = null;
            }
            if (texture != null) {
                texture.close();
                texture = null;
            }
            // Zeroing the size together with the null texture means the next ensure always
            // reallocates.
            height = width = 0;
        }
    }

    /** A sampler binding for a pass. */
    public record Input(String name, GpuTextureView view, boolean linear) {}

    /**
     * Location and fragment shader share the name post/<fragment>; the sampler names listed are
     * the names run() binds Input views under, and depth state is empty and culling off because
     * the quad covers the whole screen.
     */
    private static RenderPipeline pipeline(String fragment, String... samplers) {
        var b = RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath("decocraft", "post/" + fragment))
                .withVertexShader(Identifier.fromNamespaceAndPath("decocraft", "post/quad"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("decocraft", "post/" + fragment))
                .withVertexFormat(DefaultVertexFormat.POSITION, VertexFormat.Mode.QUADS)
                .withDepthStencilState(Optional.empty())
                .withCull(false);
        for (String sampler : samplers) {
            b.withSampler(sampler);
        }
        return b.build();
    }

    /** OIT resolve: accum and reveal composited over the image. */
    public static final RenderPipeline OIT_COMPOSITE = RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("decocraft", "post/oit_composite"))
            .withVertexShader(Identifier.fromNamespaceAndPath("decocraft", "post/quad"))
            .withFragmentShader(Identifier.fromNamespaceAndPath("decocraft", "post/oit_composite"))
            .withVertexFormat(DefaultVertexFormat.POSITION, VertexFormat.Mode.QUADS)
            .withDepthStencilState(Optional.empty())
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withCull(false)
            .withSampler("AccumSampler")
            .withSampler("RevealSampler")
            .build();

    /** The reflection trace through the depth buffer. */
    public static final RenderPipeline REFLECTIONS_TRACE =
            variant("ssr",
                    "post/ssr_trace",
                    "DECO_SSR_TRACE",
                    "MainSampler",
                    "MainDepthSampler",
                    "GNormalSampler",
                    "GSpecSampler",
                    "MaskSampler",
                    "ReflSampler");

    /** Blends this frame's trace with the history. */
    public static final RenderPipeline REFLECTIONS_TEMPORAL =
            variant("ssr",
                    "post/ssr_temporal",
                    "DECO_SSR_TEMPORAL",
                    "MainSampler",
                    "MainDepthSampler",
                    "CurrentSampler",
                    "HistorySampler");

    /** The result is mixed over the frame in the shader, not by an alpha blend. */
    public static final RenderPipeline REFLECTIONS = pipeline("ssr", "MainSampler", "AccumSampler");

    /**
     * Like pipeline, but compiles a shared fragment shader with one define under its own location,
     * so REFLECTIONS_TRACE and REFLECTIONS_TEMPORAL are two separate pipelines from the one
     * post/ssr source, apart from the define-free REFLECTIONS.
     */
    private static RenderPipeline variant(
            String fragment, String location, String define, String... samplers) {
        var b = RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath("decocraft", location))
                .withVertexShader(Identifier.fromNamespaceAndPath("decocraft", "post/quad"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("decocraft", "post/" + fragment))
                .withShaderDefine(define)
                .withVertexFormat(DefaultVertexFormat.POSITION, VertexFormat.Mode.QUADS)
                .withDepthStencilState(Optional.empty())
                .withCull(false);
        for (String sampler : samplers) {
            b.withSampler(sampler);
        }
        return b.build();
    }

    /**
     * copy() runs this with nearest sampling.
     */
    public static final RenderPipeline BLIT = pipeline("bloom_blit", "InSampler");
    public static final RenderPipeline BLOOM_DOWN = pipeline("bloom_downsample", "InSampler");

    /** The downsample shader built with DECO_BLOOM_FIRST, for the first level of the chain. */
    public static final RenderPipeline BLOOM_DOWN_FIRST =
            variant("bloom_downsample",
                    "post/bloom_downsample_first",
                    "DECO_BLOOM_FIRST",
                    "InSampler");

    public static final RenderPipeline BLOOM_UP = pipeline("bloom_upsample", "LowSampler", "HighSampler");
    public static final RenderPipeline BLOOM_COMPOSITE =
            pipeline("bloom_composite", "MainSampler", "BloomSampler", "MaskSampler");

    public static final RenderPipeline BLOOM_PIXEL_DOWN = pipeline("bloom_pixel_down", "InSampler");

    public static final RenderPipeline BLOOM_PIXEL_DILATE =
            pipeline("bloom_pixel_dilate", "InSampler");

    /**
     * Shared by every pass; created on first use and released only by close().
     */
    private static GpuBuffer quad;

    private static GpuBuffer quad() {
        if (quad == null) {
            // Unit quad: four corners in 0..1, no matrices.
            ByteBuffer data = MemoryUtil.memAlloc(48);
            try {
                // Corners go (0,0), (1,0), (1,1), (0,1), in order around the square with z always
                // 0.
                data.putFloat(0).putFloat(0).putFloat(0)
                        .putFloat(1).putFloat(0).putFloat(0)
                        .putFloat(1).putFloat(1).putFloat(0)
                        .putFloat(0).putFloat(1).putFloat(0);
                // flip sets the limit to the 48 bytes written and the position back to 0, so the
                // whole buffer is read from its start.
                data.flip();
                quad = RenderSystem.getDevice()
                        .createBuffer(() -> "Decocraft post quad", 32, data);
            } finally {
                // Freed in finally so the native allocation is released even if buffer creation
                // throws.
                MemoryUtil.memFree(data);
            }
        }
        return quad;
    }

    /** Run one pass: bind the inputs, render the quad into `out`. */
    public static void run(String name, RenderPipeline pipeline, GpuTextureView out, Input... inputs) {
        // The sequential index buffer for QUADS turns quads into triangles; six of its indices
        // draw the one quad as two triangles.
        var index = RenderSystem.getSequentialBuffer(VertexFormat.Mode.QUADS);
        GpuSampler nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        GpuSampler linear = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        // No clear colour is passed, so the target keeps its contents until the pipeline writes
        // over them; OIT_COMPOSITE, with its translucent blend, relies on that to composite over
        // the existing image.
        try (RenderPass pass = RenderSystem.getDevice()
                .createCommandEncoder()
                .createRenderPass(() -> "Decocraft " + name, out, OptionalInt.empty())) {
            pass.setPipeline(pipeline);
            for (Input in : inputs) {
                // Each Input is bound under its own name with a clamp-to-edge sampler, linear or
                // nearest by its flag.
                pass.bindTexture(in.name(), in.view(), in.linear() ? linear : nearest);
            }
            pass.setVertexBuffer(0, quad());
            pass.setIndexBuffer(index.getBuffer(6), index.type());
            // Six indices from the start of the buffer, one instance.
            pass.drawIndexed(0, 0, 6, 1);
        }
    }

    public static void copy(String name, GpuTextureView from, GpuTextureView to) {
        // Nearest sampling, so a copy between targets of the same size carries texels over one to
        // one.
        run(name, BLIT, to, new Input("InSampler", from, false));
    }

    /**
     * Releases only the shared quad, which the next run() creates again; pipelines and Targets are
     * left alone.
     */
    public static void close() {
        if (quad != null) {
            quad.close();
            quad = null;
        }
    }
}
