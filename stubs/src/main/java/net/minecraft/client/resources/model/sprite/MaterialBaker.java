// Stand-in of the host (Minecraft): turns a model's materials into atlas sprites during baking.
package net.minecraft.client.resources.model.sprite;

import net.minecraft.client.resources.model.ModelDebugName;

public interface MaterialBaker {
    Material.Baked get(Material material, ModelDebugName name);

    Material.Baked reportMissingReference(String reference, ModelDebugName name);
}
