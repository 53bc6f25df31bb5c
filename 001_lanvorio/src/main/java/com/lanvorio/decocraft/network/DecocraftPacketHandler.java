/*
 * Registers every decocraft payload with the network on the mod bus's RegisterPayloadHandlersEvent
 * and sends them. The S* payloads go to clients only: their handlers reach client classes, so no
 * server ever handles them. The C* payloads go to the server only; their handlers act on the
 * sender's own state (its open menu, its aim, its held item) and drop requests that don't match
 * it. Each payload brings its own TYPE, STREAM_CODEC and handle method. Both sides must register
 * the same set under the same VERSION.
 */
package com.lanvorio.decocraft.network;

import com.lanvorio.decocraft.network.client.CBreakUnderlay;
import com.lanvorio.decocraft.network.client.CBuildBlueprint;
import com.lanvorio.decocraft.network.client.CDecobenchAmount;
import com.lanvorio.decocraft.network.client.CDecobenchClick;
import com.lanvorio.decocraft.network.client.CDecobenchCraft;
import com.lanvorio.decocraft.network.client.CDecobenchScroll;
import com.lanvorio.decocraft.network.client.CDecobenchSearch;
import com.lanvorio.decocraft.network.client.CDecobenchSelectTab;
import com.lanvorio.decocraft.network.client.CDecomposerCraft;
import com.lanvorio.decocraft.network.client.CUseUnderlay;
import com.lanvorio.decocraft.network.server.SBlockSound;
import com.lanvorio.decocraft.network.server.SModVersions;
import com.lanvorio.decocraft.network.server.SSyncAllUnderlays;
import com.lanvorio.decocraft.network.server.SSyncUnderlayAdd;
import com.lanvorio.decocraft.network.server.SSyncUnderlayRemove;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class DecocraftPacketHandler {

	/** Protocol version of this payload set; raise it whenever a payload's wire form changes. */
	public static final String VERSION = "1";

	private DecocraftPacketHandler() {
	}

	/** Listener for the mod bus. */
	public static void register(RegisterPayloadHandlersEvent event) {
		PayloadRegistrar registrar = event.registrar(VERSION);

		// Server to client.
		registrar.playToClient(SBlockSound.TYPE, SBlockSound.STREAM_CODEC, SBlockSound::handle);
		registrar.playToClient(SModVersions.TYPE, SModVersions.STREAM_CODEC, SModVersions::handle);
		registrar.playToClient(SSyncAllUnderlays.TYPE, SSyncAllUnderlays.STREAM_CODEC, SSyncAllUnderlays::handle);
		registrar.playToClient(SSyncUnderlayAdd.TYPE, SSyncUnderlayAdd.STREAM_CODEC, SSyncUnderlayAdd::handle);
		registrar.playToClient(SSyncUnderlayRemove.TYPE, SSyncUnderlayRemove.STREAM_CODEC, SSyncUnderlayRemove::handle);

		// Client to server.
		registrar.playToServer(CDecobenchCraft.TYPE, CDecobenchCraft.STREAM_CODEC, CDecobenchCraft::handle);
		registrar.playToServer(CDecobenchClick.TYPE, CDecobenchClick.STREAM_CODEC, CDecobenchClick::handle);
		registrar.playToServer(CDecobenchScroll.TYPE, CDecobenchScroll.STREAM_CODEC, CDecobenchScroll::handle);
		registrar.playToServer(CDecobenchSearch.TYPE, CDecobenchSearch.STREAM_CODEC, CDecobenchSearch::handle);
		registrar.playToServer(CDecobenchSelectTab.TYPE, CDecobenchSelectTab.STREAM_CODEC, CDecobenchSelectTab::handle);
		registrar.playToServer(CDecobenchAmount.TYPE, CDecobenchAmount.STREAM_CODEC, CDecobenchAmount::handle);
		registrar.playToServer(CDecomposerCraft.TYPE, CDecomposerCraft.STREAM_CODEC, CDecomposerCraft::handle);
		registrar.playToServer(CUseUnderlay.TYPE, CUseUnderlay.STREAM_CODEC, CUseUnderlay::handle);
		registrar.playToServer(CBreakUnderlay.TYPE, CBreakUnderlay.STREAM_CODEC, CBreakUnderlay::handle);
		registrar.playToServer(CBuildBlueprint.TYPE, CBuildBlueprint.STREAM_CODEC, CBuildBlueprint::handle);
	}

	/** Sends a server-to-client payload to one player's client. */
	public static void sendToPlayer(CustomPacketPayload payload, ServerPlayer player) {
		PacketDistributor.sendToPlayer(player, payload);
	}

	/** Sends a client-to-server payload from this client to the server. */
	public static void sendToServer(CustomPacketPayload payload) {
		PacketDistributor.sendToServer(payload);
	}
}
