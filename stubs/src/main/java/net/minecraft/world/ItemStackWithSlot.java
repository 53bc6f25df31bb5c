// Stand-in of the host (Minecraft): a stack saved with the slot it is in (the stand-in keeps the stack under "item").
package net.minecraft.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.item.ItemStack;

public record ItemStackWithSlot(int slot, ItemStack stack) {
    public static final Codec<ItemStackWithSlot> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.INT.fieldOf("Slot").forGetter(ItemStackWithSlot::slot),
        ItemStack.CODEC.fieldOf("item").forGetter(ItemStackWithSlot::stack)
    ).apply(instance, ItemStackWithSlot::new));
}
