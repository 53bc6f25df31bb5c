// Stand-in of the host (Minecraft): the game options: the key bindings the game reads, the view distance and the
// point of view.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class Options {
    /** GLFW's middle mouse button, and the W, A, S, D, space, left control, left shift, E and F5 keys. */
    private static final int MOUSE_BUTTON_MIDDLE = 2;
    private static final int KEY_W = 87;
    private static final int KEY_A = 65;
    private static final int KEY_S = 83;
    private static final int KEY_D = 68;
    private static final int KEY_SPACE = 32;
    private static final int KEY_LEFT_CONTROL = 341;
    private static final int KEY_LEFT_SHIFT = 340;
    private static final int KEY_E = 69;
    private static final int KEY_F5 = 294;

    public final KeyMapping keyUp = new KeyMapping("key.forward", KEY_W);
    public final KeyMapping keyLeft = new KeyMapping("key.left", KEY_A);
    public final KeyMapping keyDown = new KeyMapping("key.back", KEY_S);
    public final KeyMapping keyRight = new KeyMapping("key.right", KEY_D);
    public final KeyMapping keyJump = new KeyMapping("key.jump", KEY_SPACE);
    public final KeyMapping keySprint = new KeyMapping("key.sprint", KEY_LEFT_CONTROL);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", KEY_LEFT_SHIFT);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.MOUSE_BUTTON_LEFT);
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.MOUSE_BUTTON_RIGHT);
    public final KeyMapping keyPickItem = new KeyMapping("key.pickItem", MOUSE_BUTTON_MIDDLE);
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", KEY_E);
    public final KeyMapping keyTogglePerspective = new KeyMapping("key.togglePerspective", KEY_F5);
    private int renderDistance = 12;
    private CameraType cameraType = CameraType.FIRST_PERSON;

    /** The view distance in chunks. */
    public int getEffectiveRenderDistance() {
        return renderDistance;
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }
}
