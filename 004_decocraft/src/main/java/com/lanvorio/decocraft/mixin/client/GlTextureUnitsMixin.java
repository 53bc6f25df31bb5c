/*
 * Replaces the int literal 12 in GlStateManager's static initializer with a value of at least 32
 * when the class loads.
 */
package com.lanvorio.decocraft.mixin.client;

import com.mojang.renderpearl.backend.opengl.GlStateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/** Raise the GL state manager's texture unit count to at least 32. */
@Mixin(GlStateManager.class)
public abstract class GlTextureUnitsMixin {
    // require = 0: a missing constant is tolerated
    @ModifyConstant(method = "<clinit>", constant = @Constant(intValue = 12), require = 0)
    private static int decocraft$moreTextureUnits(int vanilla) {
        // Math.max keeps any larger incoming value; with 12 coming in, 32 is returned.
        return Math.max(vanilla, 32);
    }
}
