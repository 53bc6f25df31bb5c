/*
 * Keeps parrots partying beside a loaded record player, whose jukebox position vanilla's aiStep
 * check would otherwise reject. The HEAD hook stashes the cached position and party flag in unique
 * fields and clears the position. The hook before calculateFlapping puts both back and empties the
 * stash. The two hooks rely on that order within one aiStep call.
 */
package com.lanvorio.decocraft.mixin;

import com.lanvorio.decocraft.common.blocks.RecordPlayerBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.animal.parrot.Parrot;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Have parrots dance to our record player.
 *
 * <p>Vanilla's jukebox check in {@code Parrot.aiStep} only accepts a vanilla jukebox, so it would
 * stop the parrot's party next to our {@link RecordPlayerBlock}. At HEAD, when the cached jukebox
 * is one of ours holding a record, we stash it and the party state and clear the field so the
 * vanilla check leaves it alone; before {@code calculateFlapping} we restore both.
 */
@Mixin(Parrot.class)
public abstract class ParrotMixin {

    @Shadow
    private boolean partyParrot;

    @Shadow
    private @Nullable BlockPos jukebox;

    @Unique
    private @Nullable BlockPos decocraft$customJukebox;

    @Unique
    private boolean decocraft$customPartyParrot;

    @Inject(require = 0, method = "aiStep", at = @At("HEAD"))
    private void decocraft$beforeAiStep(CallbackInfo ci) {
        Parrot self = (Parrot) (Object) this;
        // Only a cached position within 3.46 blocks of the parrot's position is considered. A
        // farther or missing one leaves vanilla's handling untouched.
        if (jukebox != null && jukebox.closerToCenterThan(self.position(), 3.46)) {
            BlockState state = self.level().getBlockState(jukebox);
            if (state.getBlock() instanceof RecordPlayerBlock
                    && state.hasProperty(BlockStateProperties.HAS_RECORD)) {
                boolean hasRecord = state.getValue(BlockStateProperties.HAS_RECORD);
                if (hasRecord) {
                    // The party flag is saved alongside the position so that whatever vanilla does
                    // to it while jukebox is null is undone afterwards.
                    decocraft$customJukebox = jukebox;
                    decocraft$customPartyParrot = partyParrot;
                    jukebox = null;
                } else {
                    // An empty record player keeps its cached position in the field, so vanilla's
                    // check runs on it as usual.
                    decocraft$customJukebox = null;
                }
            }
        }
    }

    @Inject(
            require = 0,
            method = "aiStep",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/animal/parrot/Parrot;calculateFlapping()V"))
    private void decocraft$afterVanillaCheck(CallbackInfo ci) {
        // A null stash means the HEAD hook did not act this tick, so nothing is restored. Clearing
        // it afterwards keeps a later tick from reusing this position.
        if (decocraft$customJukebox != null) {
            jukebox = decocraft$customJukebox;
            partyParrot = decocraft$customPartyParrot;
            decocraft$customJukebox = null;
        }
    }
}
