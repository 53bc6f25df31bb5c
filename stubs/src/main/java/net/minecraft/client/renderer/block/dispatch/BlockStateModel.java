// Stand-in of the host (Minecraft): the baked model of a block state: the parts it is drawn from, and its particle material.
package net.minecraft.client.renderer.block.dispatch;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.util.RandomSource;

public interface BlockStateModel {
    void collectParts(RandomSource random, List<BlockStateModelPart> parts);

    default List<BlockStateModelPart> collectParts(RandomSource random) {
        List<BlockStateModelPart> parts = new ArrayList<>();
        collectParts(random, parts);
        return parts;
    }

    Material.Baked particleMaterial();

    int materialFlags();
}
