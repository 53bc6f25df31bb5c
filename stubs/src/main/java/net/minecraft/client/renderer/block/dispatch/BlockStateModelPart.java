// Stand-in of the host (Minecraft): one part of a block state's model: its quads (unculled, and per face), ambient occlusion and particle material.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;

import org.jspecify.annotations.Nullable;

public interface BlockStateModelPart {
    List<BakedQuad> getQuads(@Nullable Direction side);

    boolean useAmbientOcclusion();

    Material.Baked particleMaterial();

    int materialFlags();
}
