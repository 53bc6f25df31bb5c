// Stand-in of the host (Minecraft): the game options: the key bindings the game reads, the view distance and the
// point of view.
package net.minecraft.client;

public class Options {
    /** GLFW's left, right and middle mouse buttons, left shift and E keys. */
    private static final int MOUSE_BUTTON_LEFT = 0;
    private static final int MOUSE_BUTTON_RIGHT = 1;
    private static final int MOUSE_BUTTON_MIDDLE = 2;
    private static final int KEY_LEFT_SHIFT = 340;
    private static final int KEY_E = 69;

    public final KeyMapping keyShift = new KeyMapping("key.sneak", KEY_LEFT_SHIFT);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", MOUSE_BUTTON_LEFT);
    public final KeyMapping keyUse = new KeyMapping("key.use", MOUSE_BUTTON_RIGHT);
    public final KeyMapping keyPickItem = new KeyMapping("key.pickItem", MOUSE_BUTTON_MIDDLE);
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", KEY_E);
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
