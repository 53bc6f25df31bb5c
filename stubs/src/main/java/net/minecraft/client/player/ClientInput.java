// Stand-in of the host (Minecraft): the movement keys of the local player as last read.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Input;

public class ClientInput {
    public Input keyPresses = Input.EMPTY;
    public float leftImpulse;
    public float forwardImpulse;

    /** Reads the keys anew; this one reads none. */
    public void tick() {
    }
}
