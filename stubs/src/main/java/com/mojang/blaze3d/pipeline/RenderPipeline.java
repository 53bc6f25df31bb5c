// Stand-in of the host (Minecraft): everything fixed about a draw: shaders and their defines, samplers, uniforms, vertex format, blend, depth and culling.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.shaders.ShaderDefines;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.textures.TextureFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public class RenderPipeline {
    private final Identifier location;
    private final Identifier vertexShader;
    private final Identifier fragmentShader;
    private final ShaderDefines shaderDefines;
    private final List<String> samplers;
    private final List<UniformDescription> uniforms;
    private final @Nullable DepthStencilState depthStencilState;
    private final ColorTargetState colorTargetState;
    private final boolean cull;
    private final VertexFormat vertexFormat;
    private final VertexFormat.Mode vertexFormatMode;

    protected RenderPipeline(Identifier location, Identifier vertexShader, Identifier fragmentShader, ShaderDefines shaderDefines,
        List<String> samplers, List<UniformDescription> uniforms, @Nullable DepthStencilState depthStencilState,
        ColorTargetState colorTargetState, boolean cull, VertexFormat vertexFormat, VertexFormat.Mode vertexFormatMode) {
        this.location = location;
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
        this.shaderDefines = shaderDefines;
        this.samplers = samplers;
        this.uniforms = uniforms;
        this.depthStencilState = depthStencilState;
        this.colorTargetState = colorTargetState;
        this.cull = cull;
        this.vertexFormat = vertexFormat;
        this.vertexFormatMode = vertexFormatMode;
    }

    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) {
            builder.withSnippet(snippet);
        }
        return builder;
    }

    public Identifier getLocation() {
        return location;
    }

    public Identifier getVertexShader() {
        return vertexShader;
    }

    public Identifier getFragmentShader() {
        return fragmentShader;
    }

    public ShaderDefines getShaderDefines() {
        return shaderDefines;
    }

    public List<String> getSamplers() {
        return samplers;
    }

    public List<UniformDescription> getUniforms() {
        return uniforms;
    }

    /** Null when the pipeline neither tests nor writes depth. */
    public @Nullable DepthStencilState getDepthStencilState() {
        return depthStencilState;
    }

    public ColorTargetState getColorTargetState() {
        return colorTargetState;
    }

    public boolean isCull() {
        return cull;
    }

    public VertexFormat getVertexFormat() {
        return vertexFormat;
    }

    public VertexFormat.Mode getVertexFormatMode() {
        return vertexFormatMode;
    }

    @Override
    public String toString() {
        return location.toString();
    }

    public record UniformDescription(String name, UniformType type, Optional<TextureFormat> textureFormat) {
        public UniformDescription(String name, UniformType type) {
            this(name, type, Optional.empty());
        }
    }

    /** A partial pipeline that builders start from; every part may be missing. */
    public record Snippet(Optional<Identifier> vertexShader, Optional<Identifier> fragmentShader, Optional<ShaderDefines> shaderDefines,
        Optional<List<String>> samplers, Optional<List<UniformDescription>> uniforms, Optional<Optional<DepthStencilState>> depthStencilState,
        Optional<ColorTargetState> colorTargetState, Optional<Boolean> cull, Optional<VertexFormat> vertexFormat,
        Optional<VertexFormat.Mode> vertexFormatMode) {
    }

    public static class Builder {
        private Optional<Identifier> location = Optional.empty();
        private Optional<Identifier> vertexShader = Optional.empty();
        private Optional<Identifier> fragmentShader = Optional.empty();
        private Optional<ShaderDefines.Builder> definesBuilder = Optional.empty();
        private Optional<List<String>> samplers = Optional.empty();
        private Optional<List<UniformDescription>> uniforms = Optional.empty();
        private Optional<Optional<DepthStencilState>> depthStencilState = Optional.empty();
        private Optional<ColorTargetState> colorTargetState = Optional.empty();
        private Optional<Boolean> cull = Optional.empty();
        private Optional<VertexFormat> vertexFormat = Optional.empty();
        private Optional<VertexFormat.Mode> vertexFormatMode = Optional.empty();

        Builder() {
        }

        public Builder withLocation(String location) {
            return withLocation(Identifier.withDefaultNamespace(location));
        }

        public Builder withLocation(Identifier location) {
            this.location = Optional.of(location);
            return this;
        }

        public Builder withVertexShader(String shader) {
            return withVertexShader(Identifier.withDefaultNamespace(shader));
        }

        public Builder withVertexShader(Identifier shader) {
            this.vertexShader = Optional.of(shader);
            return this;
        }

        public Builder withFragmentShader(String shader) {
            return withFragmentShader(Identifier.withDefaultNamespace(shader));
        }

        public Builder withFragmentShader(Identifier shader) {
            this.fragmentShader = Optional.of(shader);
            return this;
        }

        public Builder withShaderDefine(String flag) {
            defines().define(flag);
            return this;
        }

        public Builder withShaderDefine(String key, int value) {
            defines().define(key, value);
            return this;
        }

        public Builder withShaderDefine(String key, float value) {
            defines().define(key, value);
            return this;
        }

        private ShaderDefines.Builder defines() {
            if (definesBuilder.isEmpty()) {
                definesBuilder = Optional.of(ShaderDefines.builder());
            }
            return definesBuilder.get();
        }

        public Builder withSampler(String sampler) {
            if (samplers.isEmpty()) {
                samplers = Optional.of(new ArrayList<>());
            }
            samplers.get().add(sampler);
            return this;
        }

        /**
         * Any type is accepted here, a texel buffer too, unlike Minecraft, which rejects a texel
         * buffer given without a texture format.
         */
        public Builder withUniform(String name, UniformType type) {
            if (uniforms.isEmpty()) {
                uniforms = Optional.of(new ArrayList<>());
            }
            uniforms.get().add(new UniformDescription(name, type));
            return this;
        }

        /**
         * The format is kept whatever the type, unlike Minecraft, which lets only a texel buffer
         * carry a texture format.
         */
        public Builder withUniform(String name, UniformType type, TextureFormat format) {
            if (uniforms.isEmpty()) {
                uniforms = Optional.of(new ArrayList<>());
            }
            uniforms.get().add(new UniformDescription(name, type, Optional.of(format)));
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            this.depthStencilState = Optional.of(Optional.of(state));
            return this;
        }

        /** An empty state turns the depth test and depth write off. */
        public Builder withDepthStencilState(Optional<DepthStencilState> state) {
            this.depthStencilState = Optional.of(state);
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            this.colorTargetState = Optional.of(state);
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = Optional.of(cull);
            return this;
        }

        public Builder withVertexFormat(VertexFormat format, VertexFormat.Mode mode) {
            this.vertexFormat = Optional.of(format);
            this.vertexFormatMode = Optional.of(mode);
            return this;
        }

        void withSnippet(Snippet snippet) {
            if (snippet.vertexShader().isPresent()) {
                vertexShader = snippet.vertexShader();
            }
            if (snippet.fragmentShader().isPresent()) {
                fragmentShader = snippet.fragmentShader();
            }
            if (snippet.shaderDefines().isPresent()) {
                ShaderDefines.Builder merged = ShaderDefines.builder();
                ShaderDefines defines = snippet.shaderDefines().get();
                definesBuilder.ifPresent(existing -> {
                    ShaderDefines before = existing.build();
                    before.values().forEach(merged::define);
                    before.flags().forEach(merged::define);
                });
                defines.values().forEach(merged::define);
                defines.flags().forEach(merged::define);
                definesBuilder = Optional.of(merged);
            }
            snippet.samplers().ifPresent(list -> {
                if (samplers.isPresent()) {
                    samplers.get().addAll(list);
                } else {
                    samplers = Optional.of(new ArrayList<>(list));
                }
            });
            snippet.uniforms().ifPresent(list -> {
                if (uniforms.isPresent()) {
                    uniforms.get().addAll(list);
                } else {
                    uniforms = Optional.of(new ArrayList<>(list));
                }
            });
            if (snippet.depthStencilState().isPresent()) {
                depthStencilState = snippet.depthStencilState();
            }
            if (snippet.colorTargetState().isPresent()) {
                colorTargetState = snippet.colorTargetState();
            }
            if (snippet.cull().isPresent()) {
                cull = snippet.cull();
            }
            if (snippet.vertexFormat().isPresent()) {
                vertexFormat = snippet.vertexFormat();
            }
            if (snippet.vertexFormatMode().isPresent()) {
                vertexFormatMode = snippet.vertexFormatMode();
            }
        }

        public Snippet buildSnippet() {
            return new Snippet(vertexShader, fragmentShader, definesBuilder.map(ShaderDefines.Builder::build),
                samplers.map(List::copyOf), uniforms.map(List::copyOf), depthStencilState, colorTargetState, cull,
                vertexFormat, vertexFormatMode);
        }

        public RenderPipeline build() {
            if (location.isEmpty()) {
                throw new IllegalStateException("Missing location");
            }
            if (vertexShader.isEmpty()) {
                throw new IllegalStateException("Missing vertex shader");
            }
            if (fragmentShader.isEmpty()) {
                throw new IllegalStateException("Missing fragment shader");
            }
            if (vertexFormat.isEmpty()) {
                throw new IllegalStateException("Missing vertex buffer format");
            }
            if (vertexFormatMode.isEmpty()) {
                throw new IllegalStateException("Missing vertex mode");
            }
            return new RenderPipeline(location.get(), vertexShader.get(), fragmentShader.get(),
                definesBuilder.map(ShaderDefines.Builder::build).orElse(ShaderDefines.EMPTY),
                List.copyOf(samplers.orElse(List.of())), List.copyOf(uniforms.orElse(List.of())),
                depthStencilState.orElse(Optional.of(DepthStencilState.DEFAULT)).orElse(null),
                colorTargetState.orElse(ColorTargetState.DEFAULT), cull.orElse(true),
                vertexFormat.get(), vertexFormatMode.get());
        }
    }
}
