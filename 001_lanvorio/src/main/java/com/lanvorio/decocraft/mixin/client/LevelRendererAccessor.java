/*
 * Mixin accessor that exposes LevelRenderer's private viewArea field. Mixin generates the getter,
 * and callers cast the renderer to this interface.
 */
package com.lanvorio.decocraft.mixin.client;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ViewArea;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read access to the renderer's live {@link ViewArea}.
 */
@Mixin(LevelRenderer.class)
public interface LevelRendererAccessor {

	@Accessor("viewArea")
	ViewArea decocraft$viewArea();
}
