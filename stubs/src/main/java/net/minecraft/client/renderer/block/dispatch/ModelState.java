// Stand-in of the host (Minecraft): the transform a model is baked with (identity by default).
package net.minecraft.client.renderer.block.dispatch;

import com.mojang.math.Transformation;

public interface ModelState {
    default Transformation transformation() {
        return Transformation.identity();
    }
}
