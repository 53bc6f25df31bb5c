// Stand-in of the host (Minecraft): the two shader stages, with their file extensions.
package com.mojang.blaze3d.shaders;

import org.jspecify.annotations.Nullable;

public enum ShaderType {
    VERTEX("vertex", ".vsh"),
    FRAGMENT("fragment", ".fsh");

    private final String name;
    private final String extension;

    ShaderType(String name, String extension) {
        this.name = name;
        this.extension = extension;
    }

    /**
     * Takes a path string here; the real method takes an identifier and tests that identifier's
     * path.
     */
    public static @Nullable ShaderType byLocation(String path) {
        for (ShaderType type : values()) {
            if (path.endsWith(type.extension)) {
                return type;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public String extension() {
        return extension;
    }
}
