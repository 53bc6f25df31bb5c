/*
 * Client-to-server request under decocraft:decobench_craft carrying one int, passed as-is to the
 * open decobench menu's craft method on the server thread. A player who has since closed the
 * bench or opened another menu is ignored.
 */
package com.lanvorio.decocraft.network.client;

import com.lanvorio.decocraft.common.containers.DecobenchScreenHandler;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CDecobenchCraft(int craft) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<CDecobenchCraft> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("decocraft", "decobench_craft"));
	public static final StreamCodec<ByteBuf, CDecobenchCraft> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.INT,
			CDecobenchCraft::craft,
			CDecobenchCraft::new
	);

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(final CDecobenchCraft payload, final IPayloadContext context) {
		// Deferred to the main game thread, so the menu is not touched from the network thread.
		context.enqueueWork(() -> {
			if (context.player() != null && context.player().containerMenu instanceof DecobenchScreenHandler decobench) {
				decobench.craft(payload.craft);
			}
		});
	}
}
