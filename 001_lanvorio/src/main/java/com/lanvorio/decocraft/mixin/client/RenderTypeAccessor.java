/*
 * Accessor interface on RenderType; casting a RenderType to it lets other code read the
 * RenderSetup that the type holds.
 */
package com.lanvorio.decocraft.mixin.client;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the {@code state} field of {@link RenderType}. */
@Mixin(RenderType.class)
public interface RenderTypeAccessor {
    @Accessor("state")
    RenderSetup decocraft$getState();
}
