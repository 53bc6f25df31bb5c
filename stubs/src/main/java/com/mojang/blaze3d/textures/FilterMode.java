// Stand-in of the host (Minecraft): texture filtering.
package com.mojang.blaze3d.textures;

public enum FilterMode {
    NEAREST,
    LINEAR
}
