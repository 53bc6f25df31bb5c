/*
 * Connects raw input to underlay actions. A tick listener drives UnderlayBreaking and clears the
 * post-break hold once attack is released. A left-click-block listener on the client picks the
 * aimed underlay, starts the break gesture, and cancels the vanilla click. requestUse and
 * requestBreak only send packets to the server.
 */
package com.lanvorio.decocraft.client;

import com.lanvorio.decocraft.common.underlay.UnderlayTargeting;
import com.lanvorio.decocraft.network.DecocraftPacketHandler;
import com.lanvorio.decocraft.network.client.CBreakUnderlay;
import com.lanvorio.decocraft.network.client.CUseUnderlay;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Routes client left-clicks on underlays into the break gesture and sends use/break requests to the
 * server. After a break, further clicks are swallowed until the attack key is released.
 */
public final class UnderlayClicks {
  /**
   * Set by requestBreak and cleared on the first tick where attack is up. It stops a held attack
   * key from starting on the next underlay right away.
   */
  private static boolean holdingAfterBreak;

  private UnderlayClicks() {}

  public static void register() {
    NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> {
      var client = Minecraft.getInstance();
      if (holdingAfterBreak && !client.options.keyAttack.isDown()) holdingAfterBreak = false;
      UnderlayBreaking.tick(client);
    });
    NeoForge.EVENT_BUS.addListener(PlayerInteractEvent.LeftClickBlock.class, event -> {
      // The server-side copy of the event is ignored, and spectators never interact with
      // underlays.
      if (!event.getLevel().isClientSide() || event.getEntity().isSpectator()) return;
      if (holdingAfterBreak && Minecraft.getInstance().options.keyAttack.isDown()) {
        event.setCanceled(true);
        return;
      }
      var underlay = UnderlayTargeting.pick(event.getLevel(), event.getEntity());
      // When no underlay is aimed, the event is left alone and vanilla block mining goes ahead.
      if (underlay == null) return;
      UnderlayBreaking.start(underlay);
      // Cancelling stops vanilla from mining the clicked block itself while an underlay is being
      // broken.
      event.setCanceled(true);
    });
  }

  public static void requestUse() {
    DecocraftPacketHandler.sendToServer(new CUseUnderlay());
  }

  /**
   * The packet is built with no arguments here, so it carries no position from this call. After
   * sending, further clicks are blocked until attack is released.
   */
  public static void requestBreak() {
    DecocraftPacketHandler.sendToServer(new CBreakUnderlay());
    holdingAfterBreak = true;
  }
}
