// Stand-in of the host (Minecraft): how a render type draws: its pipeline, named textures (by id, resolved through the texture manager), output target, outline and flags.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Layering and texture transforms are not held here, unlike Minecraft's render setup.
 */
public final class RenderSetup {
    final RenderPipeline pipeline;
    final Map<String, TextureBinding> textures;
    final OutputTarget outputTarget;
    final OutlineProperty outlineProperty;
    final boolean useLightmap;
    final boolean useOverlay;
    final boolean affectsCrumbling;
    final boolean sortOnUpload;
    final int bufferSize;

    private RenderSetup(RenderPipeline pipeline, Map<String, TextureBinding> textures, OutputTarget outputTarget,
        OutlineProperty outlineProperty, boolean useLightmap, boolean useOverlay, boolean affectsCrumbling, boolean sortOnUpload, int bufferSize) {
        this.pipeline = pipeline;
        this.textures = textures;
        this.outputTarget = outputTarget;
        this.outlineProperty = outlineProperty;
        this.useLightmap = useLightmap;
        this.useOverlay = useOverlay;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
        this.bufferSize = bufferSize;
    }

    public static RenderSetupBuilder builder(RenderPipeline pipeline) {
        return new RenderSetupBuilder(pipeline);
    }

    /** The textures bound by name, each looked up now in the texture manager with its sampler. */
    public Map<String, TextureAndSampler> getTextures() {
        Map<String, TextureAndSampler> result = new LinkedHashMap<>();
        // The lightmap and overlay flags add no textures here; in Minecraft a setup that uses them
        // also gets the lightmap and overlay textures bound.
        for (Map.Entry<String, TextureBinding> entry : textures.entrySet()) {
            AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(entry.getValue().location());
            GpuSampler sampler = entry.getValue().sampler() != null ? entry.getValue().sampler().get() : texture.getSampler();
            result.put(entry.getKey(), new TextureAndSampler(texture.getTextureView(), sampler));
        }
        return result;
    }

    @Override
    public String toString() {
        return "RenderSetup[pipeline=" + pipeline + ", textures=" + textures + ", outputTarget=" + outputTarget + ", outline=" + outlineProperty
            + ", lightmap=" + useLightmap + ", overlay=" + useOverlay + ", crumbling=" + affectsCrumbling + ", sort=" + sortOnUpload + "]";
    }

    public enum OutlineProperty {
        NONE,
        IS_OUTLINE,
        AFFECTS_OUTLINE
    }

    public record TextureAndSampler(GpuTextureView textureView, GpuSampler sampler) {
    }

    record TextureBinding(Identifier location, @Nullable Supplier<GpuSampler> sampler) {
    }

    public static final class RenderSetupBuilder {
        private final RenderPipeline pipeline;
        private final Map<String, TextureBinding> textures = new LinkedHashMap<>();
        private OutputTarget outputTarget = OutputTarget.MAIN_TARGET;
        private OutlineProperty outlineProperty = OutlineProperty.NONE;
        private boolean useLightmap;
        private boolean useOverlay;
        private boolean affectsCrumbling;
        private boolean sortOnUpload;
        private int bufferSize = 1536;

        RenderSetupBuilder(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        public RenderSetupBuilder withTexture(String name, Identifier texture) {
            textures.put(name, new TextureBinding(texture, null));
            return this;
        }

        public RenderSetupBuilder withTexture(String name, Identifier texture, @Nullable Supplier<GpuSampler> sampler) {
            textures.put(name, new TextureBinding(texture, sampler));
            return this;
        }

        public RenderSetupBuilder useLightmap() {
            this.useLightmap = true;
            return this;
        }

        public RenderSetupBuilder useOverlay() {
            this.useOverlay = true;
            return this;
        }

        public RenderSetupBuilder affectsCrumbling() {
            this.affectsCrumbling = true;
            return this;
        }

        public RenderSetupBuilder sortOnUpload() {
            this.sortOnUpload = true;
            return this;
        }

        public RenderSetupBuilder bufferSize(int bufferSize) {
            this.bufferSize = bufferSize;
            return this;
        }

        public RenderSetupBuilder setOutputTarget(OutputTarget outputTarget) {
            this.outputTarget = outputTarget;
            return this;
        }

        public RenderSetupBuilder setOutline(OutlineProperty outlineProperty) {
            this.outlineProperty = outlineProperty;
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup(pipeline, Map.copyOf(textures), outputTarget, outlineProperty, useLightmap, useOverlay, affectsCrumbling,
                sortOnUpload, bufferSize);
        }
    }
}
