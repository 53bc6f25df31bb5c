// Stand-in of the host (Minecraft): what an item stack looks like where it is drawn (its item and count); clear() empties it.
package net.minecraft.client.renderer.item;

import net.minecraft.world.item.ItemStack;

public class ItemStackRenderState {
    private ItemStack stack = ItemStack.EMPTY;

    public void clear() {
        stack = ItemStack.EMPTY;
    }

    void set(ItemStack stack) {
        this.stack = stack;
    }

    public boolean isEmpty() {
        return stack.isEmpty();
    }

    /** The stack shown. */
    public ItemStack stack() {
        return stack;
    }
}
