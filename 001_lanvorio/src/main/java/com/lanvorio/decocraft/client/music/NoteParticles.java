/*
 * Shows the particle of each note an instrument sounds, and the bursts of a dance stage's
 * speakers. A note rises from above its instrument, or above the player carrying it; a speaker
 * bursts at the point the dance player gives. The particle name is the block's configured one,
 * resolved as WorldParticles does: a vanilla particle by namespaced id, else a Snowstorm effect.
 * Each instrument and each speaker keeps one emitter, restarted on every note.
 */
package com.lanvorio.decocraft.client.music;

import com.mojang.blaze3d.vertex.PoseStack;
import com.lanvorio.decocraft.client.particles.WorldParticles;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class NoteParticles {

    private NoteParticles() {}

    private static final WorldParticles.Effects NOTES = new WorldParticles.Effects();

    /** A note sounded at the instrument at {@code pos}. */
    public static void note(BlockPos pos, String particle) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // As a note block's note, 1.2 above the block; a carried instrument's above its carrier.
        Player carrier = HeldPose.carrier(level, pos);
        Vec3 at = carrier != null ? carrier.position().add(0, carrier.getBbHeight() + 0.2, 0)
                : Vec3.atBottomCenterOf(pos).add(0, 1.2, 0);
        NOTES.play(level, pos, at, particle);
    }

    /** A burst of the speaker group {@code group} of the stage at {@code pos}, at world point {@code at}. */
    public static void noteAt(BlockPos pos, String group, Vec3 at, String particle) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) NOTES.play(level, List.of(pos, group), at, particle);
    }

    public static void tick() {
        NOTES.tick();
    }

    public static void render(PoseStack pose, MultiBufferSource.BufferSource buffers, Vec3 cameraPos) {
        NOTES.render(pose, buffers, cameraPos);
    }
}
