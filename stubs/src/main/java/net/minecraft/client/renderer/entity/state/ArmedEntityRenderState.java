// Stand-in of the host (Minecraft): the render state of an entity holding items: what each hand shows.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class ArmedEntityRenderState extends LivingEntityRenderState {
    public final ItemStackRenderState rightHandItemState = new ItemStackRenderState();
    public final ItemStackRenderState leftHandItemState = new ItemStackRenderState();
    public ItemStack rightHandItemStack = ItemStack.EMPTY;
    public ItemStack leftHandItemStack = ItemStack.EMPTY;

    /** Takes the held items of the entity (main hand on the right) into the state. */
    public static void extractArmedEntityRenderState(LivingEntity entity, ArmedEntityRenderState state, ItemModelResolver itemModelResolver,
        float partialTicks) {
        state.rightHandItemStack = entity.getItemInHand(InteractionHand.MAIN_HAND).copy();
        state.leftHandItemStack = entity.getItemInHand(InteractionHand.OFF_HAND).copy();
        itemModelResolver.updateForLiving(state.rightHandItemState, state.rightHandItemStack, entity);
        itemModelResolver.updateForLiving(state.leftHandItemState, state.leftHandItemStack, entity);
    }
}
