// Stand-in of the host (Minecraft): the name a model is reported under while it is baked.
package net.minecraft.client.resources.model;

@FunctionalInterface
public interface ModelDebugName {
    String debugName();
}
