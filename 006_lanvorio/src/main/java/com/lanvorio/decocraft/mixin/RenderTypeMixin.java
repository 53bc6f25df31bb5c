/*
 * Declares a mixin on RenderType that adds no members or injections.
 */
package com.lanvorio.decocraft.mixin;

import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(RenderType.class)
public abstract class RenderTypeMixin {

}
