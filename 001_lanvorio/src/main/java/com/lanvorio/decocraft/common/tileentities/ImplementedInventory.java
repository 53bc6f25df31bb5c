/*
 * A Container whose every method works over the one item list returned by getItems, so a block
 * entity only has to hold the list. Taking a whole stack hands back the stored stack and empties the
 * slot, setting a slot clamps the count to the container's maximum, and every change calls
 * setChanged. Any player may use it.
 */
package com.lanvorio.decocraft.common.tileentities;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Simple inventory that stores its items in a NonNullList.
 */
public interface ImplementedInventory extends Container {
	/**
	 * Retrieves the item list of this inventory.
	 * Must return the same instance every time it's called.
	 */
	NonNullList<ItemStack> getItems();

	@Override
	default int getContainerSize() {
		return getItems().size();
	}

	/** True when every slot is empty; a zero-size inventory is empty. */
	@Override
	default boolean isEmpty() {
		for (ItemStack stack : getItems()) {
			if (!stack.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/** An out-of-range slot throws from the list rather than returning an empty stack. */
	@Override
	default ItemStack getItem(int slot) {
		return getItems().get(slot);
	}

	/**
	 * Taking at least the whole count hands back the stored stack and empties the slot; otherwise
	 * a part of size amount is split off and the rest stays.
	 */
	@Override
	default ItemStack removeItem(int slot, int amount) {
		ItemStack stack = getItem(slot);
		if (stack.isEmpty()) {
			return ItemStack.EMPTY;
		}
		ItemStack result;
		if (stack.getCount() <= amount) {
			result = stack;
			getItems().set(slot, ItemStack.EMPTY);
		} else {
			result = stack.split(amount);
		}
		setChanged();
		return result;
	}

	/** Returns the stored stack and leaves the slot empty, without setChanged. */
	@Override
	default ItemStack removeItemNoUpdate(int slot) {
		ItemStack result = getItem(slot);
		getItems().set(slot, ItemStack.EMPTY);
		return result;
	}

	/** Counts above the container's maximum are cut down to it, on the stored stack itself. */
	@Override
	default void setItem(int slot, ItemStack stack) {
		getItems().set(slot, stack);
		if (stack.getCount() > getMaxStackSize()) {
			stack.setCount(getMaxStackSize());
		}
		setChanged();
	}

	@Override
	default void clearContent() {
		getItems().clear();
		setChanged();
	}

	/** Does nothing; a block entity's own setChanged takes its place. */
	@Override
	default void setChanged() {
	}

	/** Any player may use this inventory. */
	@Override
	default boolean stillValid(Player player) {
		return true;
	}
}
