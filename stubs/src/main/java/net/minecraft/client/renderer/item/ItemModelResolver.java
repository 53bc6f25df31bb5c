// Stand-in of the host (Minecraft): fills item render states from item stacks.
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public class ItemModelResolver {
    public void updateForLiving(ItemStackRenderState output, ItemStack stack, LivingEntity entity) {
        updateForTopItem(output, stack, entity);
    }

    public void updateForTopItem(ItemStackRenderState output, ItemStack stack, @Nullable LivingEntity owner) {
        output.clear();
        if (!stack.isEmpty()) {
            output.set(stack);
        }
    }
}
