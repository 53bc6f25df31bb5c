// Stand-in of the host (Minecraft): whether the projection matrix is a perspective or an orthographic one.
package com.mojang.blaze3d;

public enum ProjectionType {
    PERSPECTIVE,
    ORTHOGRAPHIC
}
