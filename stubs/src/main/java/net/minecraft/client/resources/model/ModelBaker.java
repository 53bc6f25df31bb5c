// Stand-in of the host (Minecraft): what a model's bake is given: the other resolved models and the materials.
package net.minecraft.client.resources.model;

import net.minecraft.client.resources.model.sprite.MaterialBaker;
import net.minecraft.resources.Identifier;

public interface ModelBaker {
    ResolvedModel getModel(Identifier location);

    MaterialBaker materials();
}
