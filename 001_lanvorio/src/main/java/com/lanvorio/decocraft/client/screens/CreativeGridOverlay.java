package com.lanvorio.decocraft.client.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Drawing hook called over the creative item grid. */
public interface CreativeGridOverlay {
  /** Draws on top of the creative item grid. */
  void decocraft$drawOverGrid(GuiGraphicsExtractor graphics, int mouseX, int mouseY);
}
