/*
 * Handles a player using an underlay. It finds the targeted underlay and checks that its
 * material's script has on-use animations. It then plays the first transition that starts from the
 * current animation: the new animation is stored on the underlay, a transition sound plays, and
 * the updated data is sent to every player in the level.
 */
package com.lanvorio.decocraft.common.underlay;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.network.DecocraftPacketHandler;
import com.lanvorio.decocraft.network.server.SSyncUnderlayAdd;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class UnderlayUse {

    private UnderlayUse() {
    }

    /**
     * Null for null or invalid data, or for a material with no entry.
     */
    @Nullable
    public static JsonContainer.Entry entryOf(@Nullable UnderlayData data) {
        return data != null && data.isValid() ? ModuleBlocks.MAT_TO_ENTRY.get(data.getMaterialId()) : null;
    }

    public static boolean usable(@Nullable JsonContainer.Entry meta) {
        return meta != null && meta.script != null && meta.script.on_use != null
                && meta.script.on_use.animations != null && !meta.script.on_use.animations.isEmpty();
    }

    @Nullable
    public static String playing(UnderlayData data, @Nullable JsonContainer.Entry meta) {
        if (!data.getAnimation().isEmpty()) return data.getAnimation();
        return meta != null ? meta.default_animation : null;
    }

    /**
     * Returns false when nothing is targeted, the underlay has no on-use animations, or no
     * transition starts from the current animation or from any. Returns true after applying the
     * first match.
     */
    public static boolean use(ServerLevel level, ServerPlayer player) {
        BlockPos pos = UnderlayTargeting.pick(level, player);
        if (pos == null) return false;

        UnderlayManager manager = UnderlayManager.get(level);
        UnderlayData data = manager.getUnderlay(pos);
        JsonContainer.Entry meta = entryOf(data);
        if (!usable(meta)) return false;

        JsonContainer.Action action = meta.script.on_use;
        String current = playing(data, meta);
        for (JsonContainer.Animation transition : action.animations) {
            // Transitions are tried in list order. A from value of any matches whatever is
            // playing, including a null current animation.
            if (!Objects.equals(transition.from, current) && !Objects.equals(transition.from, "any")) continue;

            Block block = ModuleBlocks.DECOBLOCKS.get(data.getMaterialId());
            // Uses the block at the position when the material has no registered block.
            BlockState state = block != null ? block.defaultBlockState() : level.getBlockState(pos);
            AnimatedTileEntity.transitionSound(level, pos, state, action, current, transition.to);

            UnderlayData next = data.withAnimation(transition.to);
            // setUnderlay also invalidates the collision index and marks the data dirty.
            manager.setUnderlay(pos, next);
            SSyncUnderlayAdd packet = SSyncUnderlayAdd.createPacket(pos, next);
            // Sends the packet to every player in this level, not only to nearby players.
            for (ServerPlayer other : level.players()) {
                DecocraftPacketHandler.sendToPlayer(packet, other);
            }
            return true;
        }
        return false;
    }
}
