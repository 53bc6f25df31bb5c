/*
 * Extends the client's crosshair pick so that DecoVehicle bodies can be targeted. After vanilla's
 * pick(float) finishes, the hook casts the player's look ray out to the entity interaction range
 * and takes vanilla's own hit distance as the distance to beat. It then asks each
 * DecoVehicleEntity near the ray for its body intersection through clipBody. The nearest such
 * point, if strictly nearer, replaces both hitResult and crosshairPickEntity, so later attack and
 * use handling sees the vehicle as an ordinary entity hit.
 */
package com.lanvorio.decocraft.mixin.client;

import com.lanvorio.decocraft.common.entities.DecoVehicleEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds DecoVehicle bodies to crosshair targeting: after vanilla's pick runs, also test the look
 * ray against nearby DecoVehicles' bodies and, if one is closer than the vanilla result, make it
 * the crosshair target.
 *
 * <p>Runs at the TAIL of {@code pick}, so {@code hitResult}/{@code crosshairPickEntity} are already
 * set by vanilla; they are only overridden when a vehicle is strictly closer.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftVehiclePickMixin {

    @Shadow @Nullable public HitResult hitResult;
    @Shadow @Nullable public LocalPlayer player;
    @Shadow @Nullable public ClientLevel level;
    @Shadow @Nullable public Entity crosshairPickEntity;

    @Inject(method = "pick(F)V", at = @At("TAIL"), require = 0)
    private void decocraft$pickVehicles(float partialTicks, CallbackInfo ci) {
        LocalPlayer player = this.player;
        if (this.level == null || player == null) return;
        // Skip while riding a DecoVehicle.
        if (player.getVehicle() instanceof DecoVehicleEntity) return;

        // The entity interaction range sets both the ray length and the starting cap, so a vehicle
        // beyond entity reach is never selected.
        double reach = player.entityInteractionRange();
        Vec3 eye = player.getEyePosition(partialTicks);
        Vec3 view = player.getViewVector(partialTicks);
        // pickVec is the far end of the ray, and clipBody tests the segment from the eye to this
        // point.
        Vec3 pickVec = eye.add(view.scale(reach));

        // The reach budget every candidate must beat: vanilla's own result when it hit.
        double bestDistSq = reach * reach;
        // A MISS result holds no usable location, so only real hits tighten the limit. For
        // example, a reach of 3 gives 9, and a block hit 2 blocks away lowers it to 4.
        if (hitResult != null && hitResult.getType() != HitResult.Type.MISS) {
            bestDistSq = Math.min(bestDistSq, hitResult.getLocation().distanceToSqr(eye));
        }

        DecoVehicleEntity best = null;
        Vec3 bestPoint = null;
        // The query box spans the ray and grows by 8 blocks on every side, so vehicles whose
        // bounding box lies only near the ray are still tested.
        AABB search = new AABB(eye, pickVec).inflate(8.0);
        for (DecoVehicleEntity vehicle : level.getEntitiesOfClass(DecoVehicleEntity.class, search)) {
            Vec3 clip = vehicle.clipBody(eye, pickVec);
            if (clip == null) continue;
            double d = clip.distanceToSqr(eye);
            // The comparison is strict, so a body exactly as far as the current best loses the
            // tie. Continuing the example, a clip 1.5 blocks away gives 2.25 < 4 and wins, and
            // 2.25 then becomes the limit for the remaining vehicles.
            if (d < bestDistSq) {
                bestDistSq = d;
                best = vehicle;
                bestPoint = clip;
            }
        }

        if (best != null) {
            // bestPoint is always assigned together with best, so it is non-null here.
            hitResult = new EntityHitResult(best, bestPoint);
            crosshairPickEntity = best;
        }
    }
}
