/*
 * Client-to-server request under decocraft:build_blueprint, sent when the player confirms a locked
 * blueprint (client/BlueprintClicks). It carries the blueprint id, whether it is held in the off
 * hand, the anchor block and the quarter turns (0..3). On the server thread it goes to
 * DecoBlueprintItem.build, which checks the held item, reach, protection and fit again before
 * placing anything.
 */
package com.lanvorio.decocraft.network.client;

import com.lanvorio.decocraft.common.items.DecoBlueprintItem;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CBuildBlueprint(String blueprint, boolean offhand, BlockPos anchor, int turns) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<CBuildBlueprint> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("decocraft", "build_blueprint"));
	public static final StreamCodec<ByteBuf, CBuildBlueprint> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.STRING_UTF8, CBuildBlueprint::blueprint,
			ByteBufCodecs.BOOL, CBuildBlueprint::offhand,
			BlockPos.STREAM_CODEC, CBuildBlueprint::anchor,
			ByteBufCodecs.VAR_INT, CBuildBlueprint::turns,
			CBuildBlueprint::new
	);

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(final CBuildBlueprint payload, final IPayloadContext context) {
		context.enqueueWork(() -> {
			if (context.player() instanceof ServerPlayer player) {
				DecoBlueprintItem.build(player, payload.offhand, payload.blueprint, payload.anchor, payload.turns);
			}
		});
	}
}
