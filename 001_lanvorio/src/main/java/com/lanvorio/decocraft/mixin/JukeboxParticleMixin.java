/*
 * Stops the vanilla jukebox song player from emitting music particles when the block it plays at
 * is this mod's record player. Particles for every other block are still emitted.
 */
package com.lanvorio.decocraft.mixin;

import com.lanvorio.decocraft.common.blocks.RecordPlayerBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.JukeboxSongPlayer;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Suppress the jukebox music particles on our record player.
 *
 * <p>{@code spawnMusicParticles} is the emitter, so cancelling at its HEAD for our block silences
 * the particles.
 *
 * <p>Gated on our block class specifically, so other blocks keep their particles.
 */
@Mixin(JukeboxSongPlayer.class)
public class JukeboxParticleMixin {

    /** Cancels particle spawning when the block at the position is a {@link RecordPlayerBlock}. */
    @Inject(
            require = 0,
            method = "spawnMusicParticles",
            at = @At("HEAD"),
            cancellable = true)
    private static void decocraft$suppressParticlesForDecoJukebox(
            LevelAccessor level, BlockPos blockPos, CallbackInfo ci) {
        // The block state is read fresh at the given position on each call. Subclasses of
        // RecordPlayerBlock are silenced too, since the test is instanceof.
        if (level.getBlockState(blockPos).getBlock() instanceof RecordPlayerBlock) ci.cancel();
    }
}
