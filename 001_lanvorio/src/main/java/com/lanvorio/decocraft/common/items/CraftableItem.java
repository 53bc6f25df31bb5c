/*
 * Exposes an item's crafting cost as red, green, blue and material amounts.
 */
package com.lanvorio.decocraft.common.items;

public interface CraftableItem {
  int getRed();
  int getGreen();
  int getBlue();
  int getMaterial();
}
