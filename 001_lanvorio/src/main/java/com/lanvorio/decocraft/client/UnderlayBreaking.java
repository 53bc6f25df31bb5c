/*
 * Runs the client side of mining an underlay. start records the clicked position, and tick is
 * called every client tick by UnderlayClicks. While the attack key stays down and the aim stays on
 * an underlay, tick adds destroy progress. At 1.0 it resets and asks UnderlayClicks to send the
 * break request. A creative player skips the build-up entirely.
 */
package com.lanvorio.decocraft.client;

import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.underlay.UnderlayManager;
import com.lanvorio.decocraft.common.underlay.UnderlayTargeting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.jetbrains.annotations.Nullable;

/** Tracks the client-side underlay break gesture and its progress. */
public final class UnderlayBreaking {
  /**
   * A null target means no gesture is in progress. progress is the fraction of the break done,
   * from 0 towards 1.
   */
  private static @Nullable BlockPos target;
  private static float progress;

  private UnderlayBreaking() {}

  public static @Nullable BlockPos target() {
    return target;
  }

  /**
   * Crack stage from 0 to 9, or -1 when idle. For example, progress 0.57 gives (int) 5.7 = 5, and
   * progress 1.0 would give 10, which is clamped to 9.
   */
  public static int stage() {
    return target == null ? -1 : Math.min(9, (int) (progress * 10.0f));
  }

  public static void start(BlockPos pos) {
    var player = Minecraft.getInstance().player;
    // With instabuild, the first click breaks at once and no progress is tracked.
    if (player != null && player.getAbilities().instabuild) {
      reset();
      UnderlayClicks.requestBreak();
      return;
    }
    // A repeated click on the same position keeps the progress. Because equals(null) is false, the
    // first click always sets a target.
    if (!pos.equals(target)) {
      target = pos.immutable();
      progress = 0.0f;
    }
  }

  public static void tick(Minecraft client) {
    if (target == null) return;
    var player = client.player;
    var level = client.level;
    // Releasing attack, becoming a spectator, or losing the player or level abandons the gesture.
    if (player == null || level == null || !client.options.keyAttack.isDown() || player.isSpectator()) {
      reset();
      return;
    }
    // While paused, the target and progress are kept unchanged.
    if (client.isPaused()) return;
    var aimed = UnderlayTargeting.pick(level, player);
    if (aimed == null) {
      reset();
      return;
    }
    // Moving the aim to a different underlay restarts its progress at zero.
    if (!aimed.equals(target)) {
      target = aimed.immutable();
      progress = 0.0f;
    }
    // The per-tick rate is the vanilla destroy progress for this player. For example, 0.05 per
    // tick reaches 1.0 after 20 ticks.
    progress += rate(player, level, target);
    swing(player);
    if (progress >= 1.0f) {
      reset();
      UnderlayClicks.requestBreak();
    }
  }

  private static float rate(LocalPlayer player, Level level, BlockPos pos) {
    var data = UnderlayManager.get(level).getUnderlay(pos);
    var block = data == null ? null : ModuleBlocks.DECOBLOCKS.get(data.getMaterialId());
    // When there is no underlay data, or its material id has no registered block, dirt's hardness
    // is used.
    var state = block == null ? Blocks.DIRT.defaultBlockState() : block.defaultBlockState();
    return state.getDestroyProgress(player, level, pos);
  }

  private static void swing(LocalPlayer player) {
    player.swing(InteractionHand.MAIN_HAND);
  }

  public static void reset() {
    target = null;
    progress = 0.0f;
  }
}
