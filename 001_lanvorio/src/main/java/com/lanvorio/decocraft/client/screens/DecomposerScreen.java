/*
 * Shows a decomposer bench whose texture is picked by station id, with close and craft buttons
 * over a fixed 107×110 box and the player-inventory strip drawn just below it. The craft button
 * flips crafting[0] on the client menu and sends the new value to the server, while
 * extractContents reads the crafting and fuel arrays each frame to draw the button state, progress
 * arrow and fuel bar. Mouse clicks are tested in a fixed order: close button, craft button, then
 * empty clicks inside the box are swallowed before the default slot handling. currentButton
 * records the pressed button and is cleared on release.
 */
package com.lanvorio.decocraft.client.screens;

import com.lanvorio.decocraft.common.DecoBenches;
import com.lanvorio.decocraft.common.containers.DecomposerScreenHandler;
import com.lanvorio.decocraft.network.DecocraftPacketHandler;
import com.lanvorio.decocraft.network.client.CDecomposerCraft;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

/**
 * Decomposer bench screen. The station id (passed by the menu) selects the texture
 * textures/gui/{gui}.png via {@link DecoBenches#gui}.
 */
public class DecomposerScreen extends AbstractContainerScreen<AbstractContainerMenu> {
    /**
     * Resolved once per screen; a menu that is not a DecomposerScreenHandler uses the "decomposer"
     * station id.
     */
    private final Identifier DECOMPOSER_TEXTURE;
    private static final int INVENTORY_TOP = 110;
    private static final int INVENTORY_WIDTH = 171;
    private static final int INVENTORY_HEIGHT = 29;
    private static final int CLOSE_LEFT = 93;
    private static final int CLOSE_TOP = 3;
    private static final int CLOSE_WIDTH = 11;
    private static final int CLOSE_HEIGHT = 11;

    private static final int CRAFTING_LEFT = 71;
    private static final int CRAFTING_TOP = 86;
    private static final int CRAFTING_WIDTH = 24;
    private static final int CRAFTING_HEIGHT = 11;
    /**
     * Pixel widths of the progress arrow and fuel bar when full; CRAFTING_TIME and FUEL_MAX are
     * the raw values those bars are scaled against.
     */
    private static final float CRAFTING_MAX_LENGTH = 17;

    private static final float FUEL_MAX_LENGTH = 23;
    private static final float CRAFTING_TIME = 40;
    private static final float FUEL_MAX = 16000;

    private enum Button {NONE, CRAFTING, CLOSE}

    private Button currentButton = Button.NONE;

    public DecomposerScreen(AbstractContainerMenu handler, Inventory inventory, Component title) {
        // The image is 107 wide and INVENTORY_TOP tall, so the inventory strip drawn at topPos +
        // 110 lies below the image bounds.
        super(handler, inventory, title, 107, INVENTORY_TOP);
        String station = handler instanceof DecomposerScreenHandler d ? d.stationId() : "decomposer";
        DECOMPOSER_TEXTURE = Identifier.fromNamespaceAndPath("decocraft",
                "textures/gui/" + DecoBenches.gui(station, "decomposer") + ".png");
    }

    @Override
    protected void init() {
        super.init();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
    }

    @Override
    public void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float delta) {
        super.extractContents(guiGraphics, mouseX, mouseY, delta);

        // button
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOMPOSER_TEXTURE, leftPos + CLOSE_LEFT, topPos + CLOSE_TOP, 108, 11, CLOSE_WIDTH, CLOSE_HEIGHT, 256, 256);
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOMPOSER_TEXTURE, leftPos + CRAFTING_LEFT, topPos + CRAFTING_TOP, 108, 0, CRAFTING_WIDTH, CRAFTING_HEIGHT, 256, 256);

        // Only the close button has a pressed sprite; the craft button's look follows crafting[0]
        // instead.
        switch (currentButton) {
            case CLOSE -> guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOMPOSER_TEXTURE, leftPos + CLOSE_LEFT, topPos + CLOSE_TOP, 119, 11, CLOSE_WIDTH, CLOSE_HEIGHT, 256, 256);
            default -> {

            }
        }

        if (menu instanceof DecomposerScreenHandler decomposerHandler) {
            // crafting[0] is the on/off flag; while it is 1 the button shows its active sprite and
            // the arrow grows with crafting[1].
            if (decomposerHandler.crafting[0] == 1) {
                guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOMPOSER_TEXTURE, leftPos + CRAFTING_LEFT, topPos + CRAFTING_TOP, 132, 0, CRAFTING_WIDTH, CRAFTING_HEIGHT, 256, 256);

                // Example: crafting[1] = 20 gives 20 / 40 × 17 = 8.5, rounded up to 9 px; ceil
                // makes any nonzero progress show at least one pixel.
                int craftingProgress = (int) Math.ceil(((float) decomposerHandler.crafting[1] / CRAFTING_TIME) * CRAFTING_MAX_LENGTH);
                guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOMPOSER_TEXTURE, leftPos + 45, topPos + 39, 108, 95, craftingProgress, 15, 256, 256);
            }

            if (decomposerHandler.fuel[0] > 0) {
                // Example: 8000 fuel gives 8000 / 16000 × 23 = 11.5, so 12 px; the clamp caps
                // anything above 16000 at the full 23 px.
                int fuelLevel = Mth.clamp((int) Math.ceil(((float) decomposerHandler.fuel[0] / FUEL_MAX) * FUEL_MAX_LENGTH), 0, 23);
                guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOMPOSER_TEXTURE, leftPos + 36, topPos + 87, 108, 83, fuelLevel, 11, 256, 256);
            }
        }
    }

    public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float delta) {
        // Draw the main decomposer background
        int left = this.leftPos;
        int top = (this.height - this.imageHeight) / 2;

        // The inventory strip is centred on the box: 53 - 85 puts it 32 px left of leftPos, and
        // its 171 px run ends 139 px to the right, wider than the 107 px box.
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOMPOSER_TEXTURE, left, top, 0, 0, imageWidth, imageHeight, 256, 256);

        // Draw game inventory texture
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOMPOSER_TEXTURE, leftPos + imageWidth / 2 - INVENTORY_WIDTH / 2, topPos + INVENTORY_TOP, 0, 110, INVENTORY_WIDTH, INVENTORY_HEIGHT, 256, 256);
    }

    /**
     * Left empty so neither the title nor the inventory label is drawn.
     */
    protected void extractLabels(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
    }

    protected boolean hasClickedOutside(double mouseX, double mouseY, int left, int top) {
        // True only when the click misses both the box and the inventory strip, whose span matches
        // its drawing, so strip clicks are not treated as outside the window.
        boolean outsideMainPanel = mouseX < left || mouseY < top ||
                mouseX >= left + this.imageWidth || mouseY >= top + this.imageHeight;

        // Check if click is within valid inventory interaction areas
        boolean insideInventory = mouseX >= left + imageWidth / 2 - INVENTORY_WIDTH / 2 && mouseX < left + imageWidth / 2 - INVENTORY_WIDTH / 2 + INVENTORY_WIDTH &&
                mouseY >= top + INVENTORY_TOP && mouseY < top + INVENTORY_TOP + INVENTORY_HEIGHT;

        return outsideMainPanel && !insideInventory;
    }

    @Override
    protected void slotClicked(Slot slot, int slotId, int button, ContainerInput actionType) {
        // For slot ids 0–11 every action except QUICK_CRAFT becomes a plain PICKUP, so
        // shift-clicks, key swaps and similar act as ordinary clicks there; higher ids keep their
        // action.
        if (slotId < 12) {
            super.slotClicked(slot, slotId, button, actionType == ContainerInput.QUICK_CRAFT ? actionType : ContainerInput.PICKUP);
        } else {
            super.slotClicked(slot, slotId, button, actionType);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        // Only the left button is tested against the buttons; other buttons go straight to the
        // superclass.
        if (button == InputConstants.MOUSE_BUTTON_LEFT) {
            double width = mouseX - this.leftPos;
            double height = mouseY - this.topPos;

            // Bounds are inclusive at both ends, so the close hit area covers offsets 93–104 and
            // 3–14, one pixel wider and taller than its 11×11 sprite.
            if (width >= CLOSE_LEFT && width <= (CLOSE_LEFT + CLOSE_WIDTH) && height >= CLOSE_TOP && height <= (CLOSE_TOP + CLOSE_HEIGHT)) {
                currentButton = Button.CLOSE;
                onClose();
                return true;
            } else if (width >= CRAFTING_LEFT && width <= (CRAFTING_LEFT + CRAFTING_WIDTH) && height >= CRAFTING_TOP && height <= (CRAFTING_TOP + CRAFTING_HEIGHT)) {
                currentButton = Button.CRAFTING;
                if (this.menu instanceof DecomposerScreenHandler decomposerHandler) {
                    // Toggled locally before the packet is sent, so the button and progress bar
                    // change at once without waiting on the server.
                    decomposerHandler.crafting[0] = decomposerHandler.crafting[0] == 0 ? 1 : 0;
                    DecocraftPacketHandler.sendToServer(new CDecomposerCraft(decomposerHandler.crafting[0]));
                }
                return true;
            }

            currentButton = Button.NONE;
            // A click inside the box that lands on no slot is consumed here and never reaches the
            // superclass; slot clicks and clicks below the box, such as on the inventory strip,
            // fall through.
            if (width >= 0 && width <= imageWidth && height >= 0 && height <= imageHeight) {
                Slot slot = null;
                for (Slot s : this.menu.slots) {
                    // isHovering takes box-relative slot coordinates and tests a 16×16 area at
                    // each slot.
                    if (isHovering(s.x, s.y, 16, 16, mouseX, mouseY)) {
                        slot = s;
                        break;
                    }
                }
                if (slot == null) {
                    return true;
                }
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Clears the pressed look on any button release.
        this.currentButton = Button.NONE;
        return super.mouseReleased(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Handle ESC key
        if (event.key() == 256) { // ESC key
            // Escape closes through the player rather than onClose and is consumed even with no
            // player present; every other key goes to the superclass.
            if (this.minecraft != null && this.minecraft.player != null) {
                this.minecraft.player.closeContainer();
            }
            return true;
        }
        return super.keyPressed(event);
    }
}
