// Stand-in of the host (Minecraft): the mouse's input, at a point of the GUI: an open screen takes clicks (two quick
// ones of a button make a double click), drags and the wheel; with no screen the buttons drive their key bindings
// and the wheel the hotbar.
package net.minecraft.client;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.world.entity.player.Inventory;

public class MouseHandler {
    private static final long DOUBLE_CLICK_MILLIS = 250L;

    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private int activeButton = -1;
    private final Set<Integer> heldButtons = new HashSet<>();
    private long lastClickTime;
    private int lastClickButton = -1;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The mouse moved to x, y; a screen sees a held button drag. */
    public void onMove(double x, double y) {
        double dragX = x - xpos;
        double dragY = y - ypos;
        xpos = x;
        ypos = y;
        if (minecraft.screen != null && activeButton != -1) {
            minecraft.screen.mouseDragged(new MouseButtonEvent(x, y, new MouseButtonInfo(activeButton, 0)), dragX, dragY);
        }
    }

    /** A button went down (press) or up. */
    public void onButton(MouseButtonInfo button, boolean press) {
        MouseButtonEvent event = new MouseButtonEvent(xpos, ypos, button);
        if (press) {
            heldButtons.add(button.button());
        } else {
            heldButtons.remove(button.button());
        }
        if (minecraft.screen != null) {
            if (press) {
                long now = System.currentTimeMillis();
                boolean doubleClick = button.button() == lastClickButton && now - lastClickTime < DOUBLE_CLICK_MILLIS;
                lastClickTime = now;
                lastClickButton = button.button();
                activeButton = button.button();
                minecraft.screen.mouseClicked(event, doubleClick);
            } else {
                activeButton = -1;
                minecraft.screen.mouseReleased(event);
            }
            return;
        }
        KeyMapping.set(button.button(), press);
        if (press) {
            KeyMapping.click(button.button());
        }
    }

    /** The wheel turned; an open screen scrolls, else the hotbar selection moves (up: the slot before). */
    public void onScroll(double scrollX, double scrollY) {
        if (minecraft.screen != null) {
            minecraft.screen.mouseScrolled(xpos, ypos, scrollX, scrollY);
        } else if (minecraft.player != null && scrollY != 0) {
            Inventory inventory = minecraft.player.getInventory();
            int slot = Math.floorMod(inventory.getSelectedSlot() - (int) Math.signum(scrollY), Inventory.SELECTION_SIZE);
            inventory.setSelectedSlot(slot);
            minecraft.getConnection().sendSetCarriedItem(slot);
        }
    }

    public boolean isButtonDown(int button) {
        return heldButtons.contains(button);
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }
}
