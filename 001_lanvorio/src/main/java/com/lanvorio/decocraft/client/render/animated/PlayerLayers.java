/*
 * Attaches the held-instrument, drum-stick and shears layers to the player and mannequin renderers
 * of every skin model type when the add-layers event fires.
 */
package com.lanvorio.decocraft.client.render.animated;

import java.util.Arrays;

import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.world.entity.player.PlayerModelType;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Player render layers, attached in {@code EntityRenderersEvent.AddLayers} to
 * the player and mannequin renderers of every skin.
 */
public final class PlayerLayers {

	private PlayerLayers() {
	}

	public static void addLayers (EntityRenderersEvent.AddLayers event) {
		for (PlayerModelType skin : event.getSkins()) {
			for (AvatarRenderer<?> avatar : Arrays.asList(event.getPlayerRenderer(skin),
					event.getMannequinRenderer(skin))) {
				// Either renderer can be null for a skin, and Arrays.asList accepts that null
				// where List.of would throw.
				if (avatar != null) {
					avatar.addLayer(new HeldInstrumentLayer(avatar));
					avatar.addLayer(new DrumSticksLayer(avatar));
					avatar.addLayer(new ShearsLayer(avatar));
				}
			}
		}
	}

}
