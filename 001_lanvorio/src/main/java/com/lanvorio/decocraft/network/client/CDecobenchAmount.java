/*
 * Client-to-server request under decocraft:decobench_amount carrying the craft amount the player
 * chose, passed to the open decobench menu's setAmount on the server thread, which clamps it to
 * 1..16 and stores it on the bench. A player with no decobench menu open is ignored.
 */
package com.lanvorio.decocraft.network.client;

import com.lanvorio.decocraft.common.containers.DecobenchScreenHandler;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CDecobenchAmount(int amount) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<CDecobenchAmount> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("decocraft", "decobench_amount"));
	public static final StreamCodec<ByteBuf, CDecobenchAmount> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.INT,
			CDecobenchAmount::amount,
			CDecobenchAmount::new
	);

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(final CDecobenchAmount payload, final IPayloadContext context) {
		// Deferred to the main game thread, so the menu is not touched from the network thread.
		context.enqueueWork(() -> {
			if (context.player() != null && context.player().containerMenu instanceof DecobenchScreenHandler decobench) {
				decobench.setAmount(payload.amount);
			}
		});
	}
}
