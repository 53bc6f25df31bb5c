/*
 * Carries a positioned sound request (position, sound name, volume, pitch, a block number and an
 * animation name) across the network, and on arrival hands every field to TrackedBlockSounds.play
 * on the receiver's main thread. The writer and the reader below must keep the same field order.
 */
package com.lanvorio.decocraft.network.server;

import com.lanvorio.decocraft.client.music.TrackedBlockSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SBlockSound(BlockPos pos, String sound, float volume, float pitch, int block,
        String animation) implements CustomPacketPayload {
    public static final Type<SBlockSound> TYPE = new Type<>(Identifier.fromNamespaceAndPath("decocraft", "block_sound"));

    /**
     * Java evaluates constructor arguments left to right, so the reader consumes fields in exactly
     * the order the writer emits them. Reordering either side shifts and corrupts every field
     * after the change.
     */
    public static final StreamCodec<FriendlyByteBuf, SBlockSound> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBlockPos(p.pos);
                buf.writeUtf(p.sound);
                buf.writeFloat(p.volume);
                buf.writeFloat(p.pitch);
                buf.writeVarInt(p.block);
                buf.writeUtf(p.animation);
            },
            buf -> new SBlockSound(buf.readBlockPos(), buf.readUtf(), buf.readFloat(), buf.readFloat(),
                    buf.readVarInt(), buf.readUtf())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SBlockSound payload, IPayloadContext context) {
        context.enqueueWork(() -> TrackedBlockSounds.play(payload.pos, payload.sound, payload.volume, payload.pitch,
                payload.block, payload.animation));
    }
}
