/*
 * Memoises toAabbs per shape instance. The HEAD hook returns a stored list and skips the vanilla
 * body; the RETURN hook stores the vanilla result the first time it is large enough.
 */
package com.lanvorio.decocraft.mixin;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Caches the result of toAabbs for dense shapes so the box list is not rebuilt on every call. The first
 * result with at least DECOCRAFT$KEPT_FROM boxes is stored as an immutable copy through a volatile field
 * (a race only builds the list twice); later calls get a fresh mutable copy of it. Smaller shapes keep
 * vanilla's per-call rebuild.
 */
@Mixin(VoxelShape.class)
public abstract class VoxelShapeAabbCacheMixin {

    @Unique private static final int DECOCRAFT$KEPT_FROM = 16;

    @Unique private volatile List<AABB> decocraft$aabbs;

    @Inject(method = "toAabbs", at = @At("HEAD"), cancellable = true)
    private void decocraft$keptAabbs(CallbackInfoReturnable<List<AABB>> cir) {
        List<AABB> kept = this.decocraft$aabbs;
        if (kept != null) {
            // A new ArrayList on each call means callers that mutate the result never touch the
            // stored immutable list.
            cir.setReturnValue(new ArrayList<>(kept));
        }
    }

    @Inject(method = "toAabbs", at = @At("RETURN"))
    private void decocraft$keepAabbs(CallbackInfoReturnable<List<AABB>> cir) {
        List<AABB> boxes = cir.getReturnValue();
        // Example: a 20-box shape is stored on its first call and served from the store
        // afterwards; a 10-box shape is never stored. The null check keeps the first stored list.
        if (this.decocraft$aabbs == null && boxes.size() >= DECOCRAFT$KEPT_FROM) {
            this.decocraft$aabbs = List.copyOf(boxes);
        }
    }
}
