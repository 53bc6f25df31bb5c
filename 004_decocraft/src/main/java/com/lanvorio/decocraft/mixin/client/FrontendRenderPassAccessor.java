/*
 * Exposes FrontendRenderPass's private pushedDebugGroups counter, which ChunkSectionsToRenderMixin
 * reads before and after a failed prepass to pop the extra debug groups.
 */
package com.lanvorio.decocraft.mixin.client;

import com.mojang.renderpearl.frontend.FrontendRenderPass;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The pass's own count of its open debug groups, so the tree can be cut back
 *  to where it started when something inside it throws. */
@Mixin(FrontendRenderPass.class)
public interface FrontendRenderPassAccessor {
    @Accessor("pushedDebugGroups")
    int decocraft$pushedDebugGroups();
}
