// Stand-in of the host (Minecraft): the local player's movement keys read from the key bindings, and the impulse they
// give: forward less back, left less right.
package net.minecraft.client.player;

import net.minecraft.client.Options;
import net.minecraft.world.entity.player.Input;

public class KeyboardInput extends ClientInput {
    private final Options options;

    public KeyboardInput(Options options) {
        this.options = options;
    }

    @Override
    public void tick() {
        keyPresses = new Input(options.keyUp.isDown(), options.keyDown.isDown(), options.keyLeft.isDown(), options.keyRight.isDown(),
            options.keyJump.isDown(), options.keyShift.isDown(), options.keySprint.isDown());
        forwardImpulse = impulse(keyPresses.forward(), keyPresses.backward());
        leftImpulse = impulse(keyPresses.left(), keyPresses.right());
    }

    private static float impulse(boolean positive, boolean negative) {
        return positive == negative ? 0.0F : positive ? 1.0F : -1.0F;
    }
}
