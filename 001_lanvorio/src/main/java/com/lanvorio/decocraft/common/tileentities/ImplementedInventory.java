package com.lanvorio.decocraft.common.tileentities;

import net.minecraft.class_1263;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2371;

/**
 * Simple inventory that stores its items in a DefaultedList.
 */
public interface ImplementedInventory extends class_1263 {
  /**
   * Retrieves the item list of this inventory.
   * Must return the same instance every time it's called.
   */
  class_2371<class_1799> getItems();

  /**
   * Returns the inventory size.
   */
  @Override
  default int method_5439() {
    return getItems().size();
  }

  /**
   * Checks if the inventory is empty.
   * @return true if this inventory has only empty stacks, false otherwise.
   */
  @Override
  default boolean method_5442() {
    // A zero-size inventory reports true.
    for (int i = 0; i < method_5439(); i++) {
      class_1799 stack = method_5438(i);
      if (!stack.method_7960()) {
        return false;
      }
    }

    return true;
  }

  /**
   * Retrieves the item in the slot.
   */
  @Override
  default class_1799 method_5438(int slot) {
    // An out-of-range slot throws from the list rather than returning an empty stack.
    return getItems().get(slot);
  }

  /**
   * Removes a stack from the specified slot.
   */
  @Override
  default class_1799 method_5434(int slot, int amount) {
    class_1799 stack = method_5438(slot);
    if (stack.method_7960()) {
      return class_1799.field_8037;
    }
    class_1799 result;
    // Taking at least the whole count hands back the stored instance itself and empties the slot.
    // Otherwise a part of size amount is split off and the rest stays.
    if (stack.method_7947() <= amount) {
      result = stack;
      method_5447(slot, class_1799.field_8037);
    } else {
      result = stack.method_7971(amount);
      if (stack.method_7960()) {
        method_5447(slot, class_1799.field_8037);
      }
    }
    method_5431();
    return result;
  }

  /**
   * Removes the current stack in the specified slot.
   */
  @Override
  default class_1799 method_5441(int slot) {
    // Returns the stored instance and leaves field_8037 in the slot.
    class_1799 result = method_5438(slot);
    method_5447(slot, class_1799.field_8037);
    return result;
  }

  /**
   * Overrides the stack in the given slot.
   */
  @Override
  default void method_5447(int slot, class_1799 stack) {
    if (stack.method_7960()) {
      System.out.println("ImplementedInventory: setStack(" + slot + ", EMPTY) called!");
    } else {
      System.out.println("ImplementedInventory: setStack(" + slot + ", " + stack.method_7909() + " x" + stack.method_7947() + ") called!");
    }
    // The stack is stored before clamping, so the clamp below changes the same instance that sits
    // in the slot.
    getItems().set(slot, stack);
    // Counts above method_5444() are cut down to it.
    if (stack.method_7947() > method_5444()) {
      stack.method_7939(method_5444());
    }
    method_5431();
  }

  /**
   * Clears the inventory.
   */
  @Override
  default void method_5448() {
    System.out.println("ImplementedInventory: clear() called!");
    getItems().clear();
    method_5431();
  }

  /**
   * Marks the state as dirty.
   * Must be called after changes in the inventory, so that the game can properly save
   * the inventory contents and notify neighboring blocks of inventory changes.
   */
  @Override
  default void method_5431() {
    // Default implementation does nothing
  }

  /**
   * @return true if the player can use the inventory, false otherwise.
   */
  @Override
  default boolean method_5443(class_1657 player) {
    // Any player may use this inventory.
    return true;
  }
}
