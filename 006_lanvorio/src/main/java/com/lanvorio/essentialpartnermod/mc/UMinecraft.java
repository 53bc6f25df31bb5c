/*
 * Wraps construction of a ResourceLocation from a namespace and path pair.
 */
package com.lanvorio.essentialpartnermod.mc;

import net.minecraft.util.ResourceLocation;

public class UMinecraft {
  public static ResourceLocation identifier(String namespace, String path) {
    return new ResourceLocation(namespace, path);
  }
}
