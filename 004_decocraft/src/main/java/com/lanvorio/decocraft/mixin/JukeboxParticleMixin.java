/*
 * Cancels the music particles of a JukeboxSongPlayer whose position holds a RecordPlayerBlock, and
 * leaves the particles for any other block untouched. The block is looked up at each call in the
 * level passed to spawnMusicParticles. require = 0 lets loading continue if the target method
 * isn't found.
 */
package com.lanvorio.decocraft.mixin;

import com.lanvorio.decocraft.common.blocks.RecordPlayerBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.JukeboxSongPlayer;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Suppresses vanilla's music particles when the song player belongs to a record player block.
 */
@Mixin(JukeboxSongPlayer.class)
public class JukeboxParticleMixin {

    /**
     * Shadowed from the target so the injected code can read the song player's position.
     */
    @Shadow
    @Final
    private BlockPos blockPos;

    @Inject(require = 0, method = "spawnMusicParticles", at = @At("HEAD"), cancellable = true)
    private void decocraft$suppressParticlesForDecoJukebox(LevelAccessor level, CallbackInfo ci) {
        BlockState state = level.getBlockState(blockPos);
        if (state.getBlock() instanceof RecordPlayerBlock) {
            ci.cancel();
        }
    }
}
