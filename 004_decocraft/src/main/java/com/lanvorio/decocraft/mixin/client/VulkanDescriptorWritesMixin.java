/*
 * Wraps each VkWriteDescriptorSet.Buffer.get() inside VulkanRenderPass.pushDescriptors with a
 * static 32-entry table indexed by buffer position. A kept struct is returned only when its
 * address equals the buffer's element address at that position. A buffer at a different address
 * falls back to the original get(), and the struct it returns replaces the table entry.
 */
package com.lanvorio.decocraft.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import org.lwjgl.system.Struct;
import org.lwjgl.vulkan.VkWriteDescriptorSet;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "com.mojang.renderpearl.backend.vulkan.VulkanRenderPass")
public abstract class VulkanDescriptorWritesMixin {

    /** Write structs handed out per buffer position, kept for reuse. */
    private static final VkWriteDescriptorSet[] decocraft$writes =
            new VkWriteDescriptorSet[32];

    /**
     * Returns the struct kept for the buffer's current position when it still points at the
     * same address, advancing the position as {@code get()} would; otherwise calls the original
     * and keeps its result for that position.
     */
    @WrapOperation(method = "pushDescriptors",
            require = 0,
            at = @At(value = "INVOKE",
                    target = "Lorg/lwjgl/vulkan/VkWriteDescriptorSet$Buffer;get()Lorg/lwjgl/system/Struct;"))
    private Struct decocraft$reuseWrite(
            VkWriteDescriptorSet.Buffer writes,
            Operation<Struct> original) {
        int at = writes.position();
        // Positions of 32 or more, or at or past the limit, skip the table and always go to the
        // original call.
        if (at >= 0 && at < writes.limit() && at < decocraft$writes.length) {
            VkWriteDescriptorSet kept = decocraft$writes[at];
            if (kept != null && kept.address() == writes.address(at)) {
                // Advancing by one keeps the position where the original relative get() would
                // leave it; for example, position 3 becomes 4.
                writes.position(at + 1);
                return kept;
            }
        }
        Struct made = original.call(writes);
        // Only VkWriteDescriptorSet results are stored, and only at positions that fit the 32-slot
        // table.
        if (at >= 0 && at < decocraft$writes.length && made instanceof VkWriteDescriptorSet w) {
            decocraft$writes[at] = w;
        }
        return made;
    }

}
