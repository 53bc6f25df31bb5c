// Stand-in of the host (Minecraft): the player of this client. It reads its keys each tick and moves itself as they
// say (the client is in charge of its player's movement), then sends its position, rotation and keys to the server; its
// messages go to the HUD, and closing its menu closes it on the server too.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Input;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    protected final Minecraft minecraft;
    public ClientInput input = new ClientInput();
    private Input lastSentInput = Input.EMPTY;
    private boolean wasSprinting;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, String name) {
        super(level, name);
        this.minecraft = minecraft;
        this.connection = connection;
    }

    @Override
    public boolean isLocalPlayer() {
        return true;
    }

    @Override
    public boolean isCreative() {
        return getAbilities().instabuild;
    }

    /** The stand-in has no spectator mode. */
    @Override
    public boolean isSpectator() {
        return false;
    }

    /** A tick: the player moves as its keys say, then tells the server its keys, position and rotation. */
    @Override
    public void tick() {
        super.tick();
        sendInput();
        connection.sendMovePlayer(getX(), getY(), getZ(), getYRot(), getXRot(), onGround());
    }

    /**
     * The keys are read before the player moves: sneaking is the sneak key and slows the steps to 0.3; the sprint
     * key sprints while going forward (not sneaking); the jump key jumps.
     */
    @Override
    public void aiStep() {
        input.tick();
        setShiftKeyDown(input.keyPresses.shift());
        float slow = isShiftKeyDown() ? 0.3F : 1.0F;
        xxa = input.leftImpulse * slow;
        zza = input.forwardImpulse * slow;
        setSprinting(input.keyPresses.sprint() && input.forwardImpulse > 0.0F && !isShiftKeyDown() && !horizontalCollision);
        jumping = input.keyPresses.jump();
        super.aiStep();
    }

    private void sendInput() {
        if (!input.keyPresses.equals(lastSentInput)) {
            connection.sendPlayerInput(input.keyPresses);
            lastSentInput = input.keyPresses;
        }
        if (isSprinting() != wasSprinting) {
            connection.send(new ServerboundPlayerCommandPacket(this, isSprinting()
                ? ServerboundPlayerCommandPacket.Action.START_SPRINTING : ServerboundPlayerCommandPacket.Action.STOP_SPRINTING));
            wasSprinting = isSprinting();
        }
    }

    /** The arm swings here, and the server is told, as other players would see it. */
    @Override
    public void swing(InteractionHand hand) {
        super.swing(hand);
        connection.sendSwing(hand);
    }

    /** Closes the menu on the server, then here. */
    @Override
    public void closeContainer() {
        connection.sendContainerClose(containerMenu.containerId);
        clientSideCloseContainer();
    }

    /** Closes the menu and its screen here only (the server closed it). */
    public void clientSideCloseContainer() {
        super.closeContainer();
        minecraft.setScreen(null);
    }

    @Override
    public void sendOverlayMessage(Component message) {
        displayClientMessage(message, true);
    }

    public void sendSystemMessage(Component message) {
        displayClientMessage(message, false);
    }

    /** Shows the message above the hotbar (overlay) or in the chat. */
    public void displayClientMessage(Component message, boolean overlay) {
        if (overlay) {
            minecraft.gui.setOverlayMessage(message, false);
        } else {
            minecraft.gui.getChat().addMessage(message);
        }
    }
}
