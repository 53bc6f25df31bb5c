/*
 * Exposes generated setters for two double fields of MouseHelper, letting other code write them
 * directly.
 */
package com.lanvorio.essentialpartnermod.mixins;

import net.minecraft.client.MouseHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MouseHelper.class)
public interface MouseHelperAccessor {
    @Accessor
    void setField_198040_e(double value);

    @Accessor
    void setField_198041_f(double value);
}
