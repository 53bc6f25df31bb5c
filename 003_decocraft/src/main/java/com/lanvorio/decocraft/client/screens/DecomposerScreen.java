/*
 * Draws the decomposer container screen from one texture sheet and routes its mouse and key input.
 * Rendering reads the crafting and fuel arrays of a DecomposerScreenHandler to draw the crafting
 * button state, a progress arrow and a fuel bar. A left click is tested first against the close
 * and crafting buttons. The crafting button toggles the crafting flag and sends it to the server
 * in a CDecomposerCraft packet. Other clicks go to the enlarged slot hit boxes, are swallowed over
 * empty parts of the frame, or fall through to the superclass. The press, release and render
 * methods share the currentButton field.
 */
package com.lanvorio.decocraft.client.screens;

import com.lanvorio.decocraft.common.containers.DecomposerScreenHandler;
import com.lanvorio.decocraft.network.client.CDecomposerCraft;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_465;

@Environment(EnvType.CLIENT)
public class DecomposerScreen extends class_465<class_1703> {
    private final static class_2960 DECOMPOSER_TEXTURE = class_2960.method_60655("decocraft", "textures/gui/decomposer.png");
    /**
     * INVENTORY_TOP is also the background height and the v coordinate of the inventory strip in
     * the texture.
     */
    private final static int INVENTORY_TOP = 110;
    private final static int INVENTORY_WIDTH = 171;
    private final static int INVENTORY_HEIGHT = 29;
    /**
     * The close and crafting rectangles are used both for drawing and for click tests, so changing
     * one moves the button and its hit area together.
     */
    private final static int CLOSE_LEFT = 93;
    private final static int CLOSE_TOP = 3;
    private final static int CLOSE_WIDTH = 11;
    private final static int CLOSE_HEIGHT = 11;
    private final static int CRAFTING_LEFT = 71;
    private final static int CRAFTING_TOP = 86;
    private final static int CRAFTING_WIDTH = 24;
    private final static int CRAFTING_HEIGHT = 11;
    /**
     * Bar scaling: a crafting[1] of CRAFTING_TIME fills the 17 px arrow, and a fuel[0] of FUEL_MAX
     * fills the 23 px fuel bar.
     */
    private static final float CRAFTING_MAX_LENGTH = 17F;
    private static final float FUEL_MAX_LENGTH = 23F;
    private static final float CRAFTING_TIME = 40F;
    private static final float FUEL_MAX = 16000F;

    /**
     * Set on press, cleared on left-button release, read by the render method to pick the pressed
     * image.
     */
    private DecomposerScreen.Button currentButton = DecomposerScreen.Button.NONE;

    private enum Button {
        NONE,
        CRAFTING,
        CLOSE
    }

    public DecomposerScreen(class_1703 screenHandler, class_1661 playerInventory, class_2561 title)
    {
        super(screenHandler, playerInventory, title);

        // Width 107 matches the background; height 139 is INVENTORY_TOP plus INVENTORY_HEIGHT, so
        // the frame includes the inventory strip.
        field_2792 = 107;
        field_2779 = 139;
    }

    @Override
    protected void method_25426()
    {
        super.method_25426();
    }

    @Override
    protected void method_37432()
    {
        super.method_37432();

        if (this.field_2797 instanceof DecomposerScreenHandler screenHandler)
        {
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta)
    {
        super.method_25394(context, mouseX, mouseY, delta);
        // The idle button images are drawn every frame, and the state overlays below are drawn on
        // top of them.
        context.method_25302(DECOMPOSER_TEXTURE, this.field_2776 + CLOSE_LEFT, this.field_2800 + CLOSE_TOP, 108, 11, CLOSE_WIDTH, CLOSE_HEIGHT);
        context.method_25302(DECOMPOSER_TEXTURE, this.field_2776 + CRAFTING_LEFT, this.field_2800 + CRAFTING_TOP, 108, 0, CRAFTING_WIDTH, CRAFTING_HEIGHT);


        // Only CLOSE has a pressed image; the crafting button's look comes from the crafting flag
        // instead.
        switch(this.currentButton) {
            case CLOSE:
                context.method_25302(DECOMPOSER_TEXTURE, this.field_2776 + CLOSE_LEFT, this.field_2800 + CLOSE_TOP, 236, 34, CLOSE_WIDTH, CLOSE_HEIGHT);
                break;
            case CRAFTING:
                break;
        }

        if (this.field_2797 instanceof DecomposerScreenHandler screenHandler) {
            // A flag of 1 swaps in the active crafting button image at u 132 and shows the
            // progress arrow.
            if (screenHandler.crafting[0] == 1) {
                context.method_25302(DECOMPOSER_TEXTURE, this.field_2776 + CRAFTING_LEFT, this.field_2800 + CRAFTING_TOP, 132, 0, CRAFTING_WIDTH, CRAFTING_HEIGHT);

                // Example: crafting[1] = 20 gives 20 / 40 * 17 = 8.5, rounded up to 9 px of arrow.
                int craftingProgress = (int) Math.ceil(screenHandler.crafting[1] / CRAFTING_TIME * CRAFTING_MAX_LENGTH);
                context.method_25302(DECOMPOSER_TEXTURE, this.field_2776 + 45, this.field_2800 + 39, 108, 95, craftingProgress, 15);
            }

            if (screenHandler.fuel[0] > 0) {
                // Example: fuel 8000 gives 8000 / 16000 * 23 = 11.5, rounded up to 12 px; any fuel
                // above 16000 is clamped to 23 px.
                int fuelLevel = class_3532.method_15340((int) Math.ceil(screenHandler.fuel[0] / FUEL_MAX * FUEL_MAX_LENGTH), 0, (int) FUEL_MAX_LENGTH);
                context.method_25302(DECOMPOSER_TEXTURE, this.field_2776 + 36, this.field_2800 + 87, 108, 83, fuelLevel, 11);
            }
        }
        // Called after every overlay, so whatever it draws sits above them.
        this.method_2380(context, mouseX, mouseY);
    }

    @Override
    protected void method_2389(class_332 context, float delta, int mouseX, int mouseY)
    {
        // Background
        context.method_25302(DECOMPOSER_TEXTURE, this.field_2776, this.field_2800, 0, 0, this.field_2792, INVENTORY_TOP);

        // Player Inventory
        context.method_25302(DECOMPOSER_TEXTURE, this.field_2776 + this.field_2792 / 2 - INVENTORY_WIDTH / 2, this.field_2800 + INVENTORY_TOP, 0, INVENTORY_TOP, INVENTORY_WIDTH, INVENTORY_HEIGHT);
    }

    @Override
    protected void method_2388(class_332 context, int mouseX, int mouseY)
    {
        // No labels are drawn
    }

    /**
     * Returns the first slot in list order whose hit box holds the point; slots with field_7874
     * from 9 to 11 get a 3 px margin on every side, making their box 22 by 22 instead of 16 by 16.
     */
    protected class_1735 getSlotAt(final double x, final double y) {
        for(class_1735 slot : this.field_2797.field_7761) {
            // Slot position on screen
            int slotX = this.field_2776 + slot.field_7873;
            int slotY = this.field_2800 + slot.field_7872;

            // Extended hit box for slots 9 to 11.
            if (slot.field_7874 >= 9 && slot.field_7874 <= 11) {
                if(x >= slotX - 3 && x < slotX + 16 + 3 && y >= slotY - 3 && y < slotY + 16 + 3) {
                    return slot;
                }
            }
            else {
                if(x >= slotX && x < slotX + 16 && y >= slotY && y < slotY + 16) {
                    return slot;
                }
            }
        }
        return null;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Custom button Handling
        if (button==0){
            // Button tests use coordinates relative to the frame's top-left corner.
            double relX = mouseX-this.field_2776;
            double relY = mouseY-this.field_2800;

            // The bounds are inclusive, so each button accepts one pixel more than its width and
            // height, 12 by 12 for the close button.
            if (relX >= CLOSE_LEFT && relX <= CLOSE_LEFT+CLOSE_WIDTH && relY >= CLOSE_TOP && relY <= CLOSE_TOP+CLOSE_HEIGHT){
                this.currentButton = DecomposerScreen.Button.CLOSE;
                this.method_25419();
                return true;
            }

            if (relX >= CRAFTING_LEFT && relX <= CRAFTING_LEFT+CRAFTING_WIDTH && relY >= CRAFTING_TOP && relY <= CRAFTING_TOP+CRAFTING_HEIGHT){
                this.currentButton = DecomposerScreen.Button.CRAFTING;

                if (this.field_2797 instanceof DecomposerScreenHandler screenHandler) {
                    // Any nonzero flag becomes 0 and 0 becomes 1; the new value is set locally
                    // first so the next frame shows it, then sent to the server.
                    screenHandler.crafting[0] = screenHandler.crafting[0] == 0 ? 1 : 0;

                    ClientPlayNetworking.send(new CDecomposerCraft(
                            screenHandler.crafting[0]
                    ));
                }
                return true;
            }

            // A left press that misses both buttons clears the pressed state before slot handling.
            this.currentButton = DecomposerScreen.Button.NONE;
        }

        // Clicks in the extended slot hit boxes
        class_1735 expanded = getSlotAt(mouseX, mouseY);
        // Handled here only when the point is in an enlarged margin and not over a normal 16 px
        // slot; clicks on a normal slot go on to the superclass.
        if (expanded != null && vanillaSlotAt(mouseX, mouseY)==null) {
            class_1713 type = class_1713.field_7790;
            // The click type switches from field_7790 to field_7794 while the field_1832 key
            // binding is held.
            if (this.field_22787 != null && this.field_22787.field_1690.field_1832.method_1434()) {
                type = class_1713.field_7794;
            }

            if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                // Sends the click for the slot found, with the handler's field_7763 id, the
                // pressed button and the chosen type.
                this.field_22787.field_1761.method_2906(this.field_2797.field_7763, expanded.field_7874, button, type, this.field_22787.field_1724);
            }
            return true;
        }

        // Swallow dead space
        if (isInsideGui(mouseX, mouseY) && vanillaSlotAt(mouseX, mouseY) == null) {
            return true;
        }

        return super.method_25402(mouseX, mouseY, button);
    }
    /**
     * Uses the 107 px width, so the parts of the inventory strip that stick out on the left and
     * right count as outside.
     */
    private boolean isInsideGui(double mx, double my) {
        return mx >= this.field_2776 && mx < this.field_2776 + this.field_2792 &&
                my >= this.field_2800 && my < this.field_2800 + this.field_2779;
    }

    /**
     * A plain 16 by 16 test with no margins; it decides whether the superclass would find a slot
     * under the point.
     */
    private net.minecraft.class_1735 vanillaSlotAt(double mx, double my) {
        for (net.minecraft.class_1735 slot : this.field_2797.field_7761) {
            int sx = this.field_2776 + slot.field_7873;
            int sy = this.field_2800 + slot.field_7872;
            if (mx >= sx && mx < sx + 16 && my >= sy && my < sy + 16) {
                return slot;
            }
        }
        return null;
    }

    @Override
    protected boolean method_2381(double mouseX, double mouseY, int left, int top, int button) {
        // A click on any slot, including the extended hit boxes, is never outside the screen
        net.minecraft.class_1735 s = vanillaSlotAt(mouseX, mouseY);
        if (s != null) return false;
        if (getSlotAt(mouseX, mouseY) != null) return false;

        // Only clicks clear of every slot box, margins included, reach the default outside test.
        return super.method_2381(mouseX, mouseY, left, top, button);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Any left release clears the pressed state, wherever the pointer is.
        if (button == 0) {
            this.currentButton = DecomposerScreen.Button.NONE;
        }

        return super.method_25406(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) // keyPressed(int keyCode, int scanCode, int modifiers)
    {
        // Escape closes the container through the player and returns true; if the client or player
        // is null it falls through to the default key handling.
        if (keyCode == 256 /* GLFW_KEY_ESCAPE */ && this.field_22787 != null && this.field_22787.field_1724 != null) {
            this.field_22787.field_1724.method_7346(); // closeContainer()
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }
}
