// Stand-in of the host (Minecraft): the outcome of using an item, a block or an entity.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public sealed interface InteractionResult
        permits InteractionResult.Success, InteractionResult.Fail, InteractionResult.Pass, InteractionResult.TryEmptyHandInteraction {
    /** Done; the client swings the arm. */
    Success SUCCESS = new Success(SwingSource.CLIENT, ItemContext.DEFAULT);
    /** Done; the server swings the arm. */
    Success SUCCESS_SERVER = new Success(SwingSource.SERVER, ItemContext.DEFAULT);
    /** Done, without a swing. */
    Success CONSUME = new Success(SwingSource.NONE, ItemContext.DEFAULT);
    Fail FAIL = new Fail();
    Pass PASS = new Pass();
    /** The item did nothing on the block: the block is used as if the hand were empty. */
    TryEmptyHandInteraction TRY_WITH_EMPTY_HAND = new TryEmptyHandInteraction();

    default boolean consumesAction() {
        return false;
    }

    record Success(SwingSource swingSource, ItemContext itemContext) implements InteractionResult {
        @Override
        public boolean consumesAction() {
            return true;
        }

        /** The same result, telling that the used stack became another one. */
        public Success heldItemTransformedTo(ItemStack stack) {
            return new Success(swingSource, new ItemContext(true, stack));
        }

        public Success withoutItem() {
            return new Success(swingSource, ItemContext.NONE);
        }

        public boolean wasItemInteraction() {
            return itemContext.wasItemInteraction();
        }

        @Nullable
        public ItemStack heldItemTransformedTo() {
            return itemContext.heldItemTransformedTo();
        }
    }

    enum SwingSource {
        NONE,
        CLIENT,
        SERVER
    }

    record ItemContext(boolean wasItemInteraction, @Nullable ItemStack heldItemTransformedTo) {
        static final ItemContext NONE = new ItemContext(false, null);
        static final ItemContext DEFAULT = new ItemContext(true, null);
    }

    record Fail() implements InteractionResult {
    }

    record Pass() implements InteractionResult {
    }

    record TryEmptyHandInteraction() implements InteractionResult {
    }
}
