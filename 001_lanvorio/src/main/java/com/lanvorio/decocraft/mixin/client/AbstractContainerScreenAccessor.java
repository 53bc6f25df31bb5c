/*
 * Exposes the container screen's hovered slot and its left and top origin through generated
 * getters, for code that needs the slot under the cursor and where the screen sits.
 */
package com.lanvorio.decocraft.mixin.client;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The hovered slot and the screen origin are private with no getters. */
@Mixin(AbstractContainerScreen.class)
public interface AbstractContainerScreenAccessor {

    @Accessor("hoveredSlot")
    Slot decocraft$hoveredSlot();

    @Accessor("leftPos")
    int decocraft$leftPos();

    @Accessor("topPos")
    int decocraft$topPos();
}
