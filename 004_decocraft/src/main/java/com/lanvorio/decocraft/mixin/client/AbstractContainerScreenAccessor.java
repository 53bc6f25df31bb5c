/*
 * Mixin accessor interface: casting an AbstractContainerScreen to it exposes the hovered slot
 * widget through the getHoveredSlot invoker. It also reads the slotGroups list and the leftPos and
 * topPos offsets. The decocraft$ prefix keeps these names clear of the target's own members.
 */
package com.lanvorio.decocraft.mixin.client;

import java.util.List;

import net.minecraft.client.gui.components.inventory.SlotGroup;
import net.minecraft.client.gui.components.inventory.SlotWidget;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Access to the hovered slot widget, slot groups and position of a container screen.
 */
@Mixin(AbstractContainerScreen.class)
public interface AbstractContainerScreenAccessor {

    @Invoker("getHoveredSlot")
    SlotWidget decocraft$hoveredWidget();

    @Accessor("slotGroups")
    List<SlotGroup> decocraft$slotGroups();

    @Accessor("leftPos")
    int decocraft$leftPos();

    @Accessor("topPos")
    int decocraft$topPos();
}
