// Stand-in of the host (Minecraft): the preprocessor defines a pipeline compiles its shaders with (valued defines and plain flags).
package com.mojang.blaze3d.shaders;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public record ShaderDefines(Map<String, String> values, Set<String> flags) {
    public static final ShaderDefines EMPTY = new ShaderDefines(Map.of(), Set.of());

    public static Builder builder() {
        return new Builder();
    }

    public ShaderDefines withOverrides(ShaderDefines overrides) {
        if (isEmpty()) {
            return overrides;
        }
        if (overrides.isEmpty()) {
            return this;
        }
        Map<String, String> mergedValues = new LinkedHashMap<>(values);
        mergedValues.putAll(overrides.values);
        Set<String> mergedFlags = new LinkedHashSet<>(flags);
        mergedFlags.addAll(overrides.flags);
        return new ShaderDefines(Map.copyOf(mergedValues), Set.copyOf(mergedFlags));
    }

    public boolean isEmpty() {
        return values.isEmpty() && flags.isEmpty();
    }

    public static class Builder {
        private final Map<String, String> values = new LinkedHashMap<>();
        private final Set<String> flags = new LinkedHashSet<>();

        Builder() {
        }

        public Builder define(String key, String value) {
            if (value.isBlank()) {
                throw new IllegalArgumentException("Cannot define empty string");
            }
            values.put(key, value);
            return this;
        }

        public Builder define(String key, float value) {
            values.put(key, String.valueOf(value));
            return this;
        }

        public Builder define(String key, int value) {
            values.put(key, String.valueOf(value));
            return this;
        }

        public Builder define(String flag) {
            flags.add(flag);
            return this;
        }

        public ShaderDefines build() {
            return new ShaderDefines(Map.copyOf(values), Set.copyOf(flags));
        }
    }
}
