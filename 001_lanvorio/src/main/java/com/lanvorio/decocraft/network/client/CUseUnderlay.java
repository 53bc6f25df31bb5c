/*
 * Client-to-server request under decocraft:use_underlay, sent when the player right-clicks a
 * usable underlay. It carries nothing: on the server thread the server aims again from the
 * sender's own eyes (UnderlayTargeting) and plays the underlay's next use animation through
 * UnderlayUse.use. Spectators are ignored.
 */
package com.lanvorio.decocraft.network.client;

import com.lanvorio.decocraft.common.underlay.UnderlayUse;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CUseUnderlay() implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<CUseUnderlay> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("decocraft", "use_underlay"));
	/** Writes no bytes; every decoded packet is the same empty request. */
	public static final StreamCodec<ByteBuf, CUseUnderlay> STREAM_CODEC = StreamCodec.unit(new CUseUnderlay());

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(final CUseUnderlay payload, final IPayloadContext context) {
		context.enqueueWork(() -> {
			if (context.player() instanceof ServerPlayer player && !player.isSpectator()
					&& player.level() instanceof ServerLevel level) {
				UnderlayUse.use(level, player);
			}
		});
	}
}
