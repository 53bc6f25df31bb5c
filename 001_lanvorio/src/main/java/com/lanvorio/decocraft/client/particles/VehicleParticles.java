/*
 * Spawns the particles a vehicle kind lists (exhaust, wake, dust) on the client. Each tick every
 * vehicle in the level checks its kind's particles: one fires every `every` ticks of the vehicle's
 * life, while its speed (blocks moved along the heading this tick) lies within min_speed and
 * max_speed, only with a rider if `ridden`, and only over ground whose block id matches the `on`
 * pattern. It then plays at each `at` point, given in model pixels and turned with the body like
 * its seats. Names resolve as in WorldParticles; each point keeps one emitter per vehicle.
 */
package com.lanvorio.decocraft.client.particles;

import com.mojang.blaze3d.vertex.PoseStack;
import com.lanvorio.decocraft.common.entities.DecoVehicleEntity;
import com.lanvorio.decocraft.common.vehicles.VehicleKind;
import com.lanvorio.decocraft.common.vehicles.VehicleProfile;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class VehicleParticles {

    private VehicleParticles() {}

    private static final WorldParticles.Effects EFFECTS = new WorldParticles.Effects();

    public static void tick(ClientLevel level) {
        for (Entity entity : level.entitiesForRendering()) {
            if (!(entity instanceof DecoVehicleEntity vehicle)) continue;
            VehicleKind kind = vehicle.kind();
            VehicleProfile profile = vehicle.profile();
            if (kind == null || kind.particles == null || profile == null) continue;
            float speed = Math.abs(vehicle.state.distance - vehicle.state.distanceO);
            String ground = BuiltInRegistries.BLOCK.getKey(
                    level.getBlockState(vehicle.blockPosition().below()).getBlock()).toString();
            for (int i = 0; i < kind.particles.length; i++) {
                VehicleKind.Particle p = kind.particles[i];
                if (p.particle == null || p.at == null || vehicle.tickCount % Math.max(1, p.every) != 0
                        || speed < p.min_speed || speed > p.max_speed || p.ridden && !vehicle.isVehicle()
                        || !VehicleKind.groundMatches(p.on, ground)) continue;
                float s = profile.scale / 16f;
                for (int j = 0; j < p.at.length; j++) {
                    if (p.at[j] == null || p.at[j].length < 3) continue;
                    Vec3 at = vehicle.position().add(DecoVehicleEntity.seatOffset(
                            new Vec3(p.at[j][0] * s, p.at[j][1] * s, p.at[j][2] * s),
                            vehicle.getYRot(), vehicle.getXRot(), vehicle.state.lean, profile.modelYaw));
                    EFFECTS.play(level, List.of(vehicle.getId(), i, j), at, p.particle);
                }
            }
        }
        EFFECTS.tick();
    }

    public static void render(PoseStack pose, MultiBufferSource.BufferSource buffers, Vec3 cameraPos) {
        EFFECTS.render(pose, buffers, cameraPos);
    }
}
