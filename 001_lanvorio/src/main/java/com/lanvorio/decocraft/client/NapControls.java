/*
 * Handles client-side napping: once register has run, tick fires after every client tick and acts
 * only while the local player sleeps on a nap spot, as judged by DecoSleepEntity.isNapping. The
 * two flags are reset whenever the player is not sleeping. This lets each new nap face the player
 * again and allow one more stop request.
 */
package com.lanvorio.decocraft.client;

import com.lanvorio.decocraft.common.entities.DecoSleepEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.InBedChatScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client controls while napping.
 *
 * <ul>
 *   <li>The player is turned once to face along the bed orientation.</li>
 *   <li>The in-bed chat screen is closed.</li>
 *   <li>Sneak asks the server to stop sleeping, once per nap.</li>
 * </ul>
 */
public final class NapControls {
    // Stop-sleeping is requested only once until the player is no longer sleeping.
    private static boolean asked;
    /**
     * Set once the player has been turned for the current nap, so the heading is forced only once.
     */
    private static boolean faced;

    private NapControls() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> tick(Minecraft.getInstance()));
    }

    private static void tick(Minecraft minecraft) {
        var player = minecraft.player;
        if (player == null || !player.isSleeping()) {
            asked = false;
            faced = false;
            return;
        }
        // Only naps, not real beds.
        if (!DecoSleepEntity.isNapping(player)) {
            return;
        }
        // Face once along the bed orientation, setting the previous rotations too so there is no
        // interpolation from the old heading.
        if (!faced && player.getBedOrientation() != null) {
            // The yaw is the bed direction's rotation minus 180 degrees, so the player faces the
            // opposite way, e.g. a toYRot of 90 gives a yaw of -90; the pitch is levelled to 0.
            float yaw = player.getBedOrientation().toYRot() - 180f;
            player.setYRot(yaw);
            player.setYHeadRot(yaw);
            player.setXRot(0f);
            player.yRotO = yaw;
            player.yHeadRotO = yaw;
            player.xRotO = 0f;
            faced = true;
        }
        if (minecraft.screen instanceof InBedChatScreen) {
            // Checked on every tick, so the in-bed chat screen is closed again whenever it opens
            // during a nap.
            minecraft.setScreen(null);
        }
        // Sneak is ignored while any screen is open, so a key pressed inside a screen does not
        // wake the player.
        if (!asked && minecraft.screen == null && minecraft.options.keyShift.isDown()) {
            player.connection.send(new ServerboundPlayerCommandPacket(player,
                    ServerboundPlayerCommandPacket.Action.STOP_SLEEPING));
            asked = true;
        }
    }
}
