// Stand-in of the host (Minecraft): texture coordinate wrapping.
package com.mojang.blaze3d.textures;

public enum AddressMode {
    REPEAT,
    CLAMP_TO_EDGE
}
