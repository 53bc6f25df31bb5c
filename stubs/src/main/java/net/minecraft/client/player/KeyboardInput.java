// Stand-in of the host (Minecraft): the local player's movement keys read from the key bindings; the stand-in binds
// sneaking only, as no verb walks.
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
        keyPresses = new Input(false, false, false, false, false, options.keyShift.isDown(), false);
    }
}
