// Stand-in of the host (Minecraft): the HUD: the hotbar with the selected slot, the message above it (for 60 ticks;
// a new one is written to standard output after "[OVERLAY] "), the chat, and the darkening while asleep.
package net.minecraft.client.gui;

import org.jetbrains.annotations.Nullable;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;

public class Gui {
    private static final Identifier HOTBAR_SPRITE = Identifier.withDefaultNamespace("hud/hotbar");
    private static final Identifier HOTBAR_SELECTION_SPRITE = Identifier.withDefaultNamespace("hud/hotbar_selection");
    private static final int OVERLAY_TICKS = 60;

    private final Minecraft minecraft;
    private final ChatComponent chat = new ChatComponent();
    @Nullable
    private Component overlayMessageString;
    private int overlayMessageTime;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public ChatComponent getChat() {
        return chat;
    }

    /** Shows the message above the hotbar; a message not already showing is written out. */
    public void setOverlayMessage(Component message, boolean animateColor) {
        // The animateColor flag is ignored here, while the host's Gui cycles the message's colour
        // when the flag is set.
        if (overlayMessageTime == 0 || overlayMessageString == null || !overlayMessageString.getString().equals(message.getString())) {
            System.out.println("[OVERLAY] " + message.getString());
        }
        overlayMessageString = message;
        overlayMessageTime = OVERLAY_TICKS;
    }

    @Nullable
    public Component getOverlayMessage() {
        return overlayMessageTime > 0 ? overlayMessageString : null;
    }

    public void tick(boolean paused) {
        // The paused flag is ignored, so the message counts down even while paused; the host's Gui
        // counts it down only when not paused.
        if (overlayMessageTime > 0) {
            overlayMessageTime--;
        }
    }

    /** The HUD of a frame. */
    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        LocalPlayer player = minecraft.player;
        if (player == null) {
            return;
        }
        // Only the hotbar, this message and the sleep darkening are drawn; the host's HUD also
        // draws the crosshair, health, food and more.
        extractHotbar(graphics, player);
        Component overlay = getOverlayMessage();
        if (overlay != null) {
            graphics.text(minecraft.font, overlay, (graphics.guiWidth() - minecraft.font.width(overlay)) / 2,
                graphics.guiHeight() - 68 - 4, 0xFFFFFFFF, true);
        }
        if (player.getSleepTimer() > 0) {
            extractSleepOverlay(graphics, deltaTracker);
        }
    }

    private void extractHotbar(GuiGraphicsExtractor graphics, LocalPlayer player) {
        int left = graphics.guiWidth() / 2 - 91;
        int top = graphics.guiHeight() - 22;
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, HOTBAR_SPRITE, left, top, 182, 22);
        Inventory inventory = player.getInventory();
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, HOTBAR_SELECTION_SPRITE, left - 1 + inventory.getSelectedSlot() * 20,
            top - 1, 24, 23);
        for (int slot = 0; slot < Inventory.SELECTION_SIZE; slot++) {
            int x = left + 3 + slot * 20;
            graphics.item(inventory.getItem(slot), x, top + 3, slot + 1);
            graphics.itemDecorations(minecraft.font, inventory.getItem(slot), x, top + 3);
        }
    }

    /** The screen darkens as the player falls asleep and lightens as it wakes. */
    private void extractSleepOverlay(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        float timer = minecraft.player.getSleepTimer();
        float darkness = timer / 100.0F;
        if (darkness > 1.0F) {
            darkness = 1.0F - (timer - 100.0F) / 10.0F;
        }
        int color = (int) (220.0F * darkness) << 24 | 0x101020;
        graphics.nextStratum();
        graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), color);
    }
}
