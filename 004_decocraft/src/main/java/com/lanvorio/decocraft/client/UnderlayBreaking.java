/*
 * Keeps one static break target and its progress: start aims it, tick advances it each client
 * tick, and target and stage expose the state for drawing the crack.
 */
package com.lanvorio.decocraft.client;

import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.underlay.UnderlayData;
import com.lanvorio.decocraft.common.underlay.UnderlayManager;
import com.lanvorio.decocraft.common.underlay.UnderlayTargeting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side breaking of underlays. Vanilla breaking goes through a block and
 * an underlay has none, so this keeps its own target and progress, swings the
 * hand while the attack key is held on it, and asks for the break once the
 * progress reaches one. Letting go, aiming away or losing the target drops the
 * progress; a new target starts it over.
 */
public final class UnderlayBreaking {
    private UnderlayBreaking() {
    }

    /** The underlay being broken. */
    private static @Nullable BlockPos target;
    /** 0 to 1, accumulated in Minecraft's own {@code destroyProgress} units. */
    private static float progress;

    /** Null while nothing is being broken. */
    public static @Nullable BlockPos target() {
        return target;
    }

    /** The crack stage to draw, 0 to 9. */
    public static int stage() {
        // -1 while nothing is being broken.
        return target == null ? -1 : Math.min(9, (int) (progress * 10));
    }

    /** Aims the break at {@code pos}. */
    public static void start(BlockPos pos) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Players who can instabuild break at once.
        if (player != null && player.getAbilities().instabuild) {
            reset();
            UnderlayClicks.requestBreak();
            return;
        }
        // Calling again with the same position keeps the progress; immutable copies the position
        // so a mutable one changed later cannot move the target.
        if (!pos.equals(target)) {
            target = pos.immutable();
            progress = 0;
        }
    }

    /**
     * Call every client tick. Accumulates progress, draws the swing and - on the hit that lands
     * it - sends the break; or abandons the lot when it no longer applies.
     */
    public static void tick(Minecraft client) {
        if (target == null) return;
        LocalPlayer player = client.player;
        Level level = client.level;
        if (player == null || level == null || !client.options.keyAttack.isDown() || player.isSpectator()) {
            reset();
            return;
        }
        // No progress while paused.
        if (client.isPaused()) return;

        BlockPos aimed = UnderlayTargeting.pick(level, player);
        if (aimed == null) {
            reset();
            return;
        }
        if (!aimed.equals(target)) {
            target = aimed.immutable();
            progress = 0;
        }

        // If rate gives 0.1 per tick, progress reaches 1 on the tenth tick and the break is sent;
        // reset runs before the request so the next press starts fresh.
        progress += rate(player, level, target);
        swing(player);

        if (progress >= 1) {
            reset();
            UnderlayClicks.requestBreak();
        }
    }

    /**
     * Progress per tick, Minecraft's own formula applied to the default state of the
     * underlay's material block, or of dirt when there is no such block.
     */
    private static float rate(LocalPlayer player, Level level, BlockPos pos) {
        UnderlayData data = UnderlayManager.get(level).getUnderlay(pos);
        Block block = data == null ? null : ModuleBlocks.DECOBLOCKS.get(data.getMaterialId());
        BlockState host = block != null ? block.defaultBlockState() : Blocks.DIRT.defaultBlockState();
        // With no underlay data at pos, or no deco block for its material id, dirt's default state
        // sets the speed.
        return host.getDestroyProgress(player, level, pos);
    }

    /** Plays the main-hand attack swing on the client. */
    private static void swing(LocalPlayer player) {
        player.swing(InteractionHand.MAIN_HAND, player.getMainHandItem().getAttackAnimation(), false);
    }

    public static void reset() {
        target = null;
        progress = 0;
    }
}
