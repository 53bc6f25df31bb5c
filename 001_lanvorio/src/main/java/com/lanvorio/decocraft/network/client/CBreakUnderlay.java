/*
 * Client-to-server request under decocraft:break_underlay, sent when the client's break gesture
 * on an underlay completes (at once in creative). It carries no position: on the server thread the
 * server aims again from the sender's own eyes (UnderlayTargeting) and hands what it finds to
 * ServerEvents.breakUnderlay, which removes it, syncs the removal and drops the item. Nothing
 * happens when no underlay is aimed, for spectators, for players who may not build, or where the
 * player may not interact.
 */
package com.lanvorio.decocraft.network.client;

import com.lanvorio.decocraft.common.underlay.UnderlayManager;
import com.lanvorio.decocraft.common.underlay.UnderlayTargeting;
import com.lanvorio.decocraft.server.ServerEvents;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CBreakUnderlay() implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<CBreakUnderlay> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("decocraft", "break_underlay"));
	/** Writes no bytes; every decoded packet is the same empty request. */
	public static final StreamCodec<ByteBuf, CBreakUnderlay> STREAM_CODEC = StreamCodec.unit(new CBreakUnderlay());

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(final CBreakUnderlay payload, final IPayloadContext context) {
		context.enqueueWork(() -> {
			if (!(context.player() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) return;
			if (player.isSpectator() || !player.getAbilities().mayBuild) return;
			BlockPos pos = UnderlayTargeting.pick(level, player);
			// The server's own aim decides; a client that aimed at something the server can't
			// see breaks nothing.
			if (pos == null || !level.mayInteract(player, pos)) return;
			ServerEvents.breakUnderlay(level, player, UnderlayManager.get(level), pos);
		});
	}
}
