// Stand-in of the host (Minecraft): what a frame of the level is drawn from: the camera, the game time, the block outline.
package net.minecraft.client.renderer.state.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
    public long gameTime;
    public float partialTick;
    public @Nullable BlockPos outlinePos;
    public @Nullable VoxelShape outlineShape;

    public void reset() {
        outlinePos = null;
        outlineShape = null;
    }
}
