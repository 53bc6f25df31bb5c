package com.lanvorio.decocraft.client.render;

import static com.lanvorio.decocraft.DecocraftTest.console;
import static com.lanvorio.decocraft.DecocraftTest.hold;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * Frames drawn from the console; a candle and a wall mirror at x 160, z -600 of the shared world, away from the music the other tests leave
 * behind, a bicycle, a chain and a fish tank at x 460.
 */
class FrameTest {

	@AfterAll
	static void backToTheStart() {
		console("/tp 0.5 -60 0.5", "quit");
	}

	@Test
	void aFrameRunsTheRenderersAndTheCandlesParticlesComeAndGoTickByTick() {
		String candle = hold("decocraft:candle", 1);
		String mirror = hold("decocraft:wall_mirror", 1);
		// The particles on the CPU, so each is a quad of its own; the static particle pass finds the candle within a few hundred frames.
		String out = console("/tp 160.5 -60 -599.5", candle, "look 160.5 -60 -597.5", "use", mirror, "look 162.5 -60 -597.5", "use",
			"/decocraft pbr gpuparticles", "frame 320");
		assertTrue(out.contains("gpu particles off"), out);
		// The mirror's renderer submits it, its frame is drawn with the blocks, and the pane it queued after the translucent blocks.
		assertTrue(out.contains("  blockentities/MirrorRenderer: "), out);
		assertTrue(out.contains("  AfterOpaqueFeatures/decocraft_blocks_solid: decocraft:pipeline/deco_block_cutout"), out);
		assertTrue(out.contains("  AfterTranslucentBlocks/decocraft_mirror_panes: decocraft:pipeline/mirror_pane 1 draws 1 quads\n"), out);
		// Four flames a second, each living 0.6 s: one, two, three, then the first is gone.
		String particles = "  AfterTranslucentBlocks/decocraft_static_particles: minecraft:pipeline/entity_translucent 1 draws ";
		out = console("tick 5", "frame", "tick 5", "frame", "tick 5", "frame", "tick 3", "frame", "/decocraft pbr gpuparticles", "quit");
		assertTrue(out.contains("Ticked to game time"), out);
		String[] frames = out.split("> frame\n");
		assertTrue(frames[1].contains(particles + "1 quads\n"), frames[1]);
		assertTrue(frames[2].contains(particles + "2 quads\n"), frames[2]);
		assertTrue(frames[3].contains(particles + "3 quads\n"), frames[3]);
		assertTrue(frames[4].contains(particles + "2 quads\n"), frames[4]);
		assertTrue(out.contains("gpu particles on"), out);
	}

	@Test
	void aRiddenBicycleIsDrawnFromItsCachedMeshOnceItHoldsItsPoseAndInThirdPersonThePlayerAndAChainAreDrawn() {
		String chain = hold("decocraft:string_lights_chain", 2);
		String bicycle = hold("decocraft:bicycle", 1);
		String fishTank = hold("decocraft:fish_tank", 1);
		String out = console("/tp 460.5 -60 0.5", fishTank, "look 458.5 -60 0.5", "use", chain, "look 462.5 -60 1.5", "use", "look 462.5 -60 -1.5",
			"use", bicycle, "look 460.5 -60 2.5", "use", "look 460.5 -59.5 2.5", "use", "tick 2", "frame 12");
		assertTrue(out.contains("riding entity decocraft:vehicle"), out);
		// Drawn the immediate way while its mesh settles, then from the mesh the cached blocks' pass draws.
		String[] frames = out.split("\nFrame ");
		assertTrue(frames[1].contains("  entities/DecoVehicleRenderer: 1 submitted\n"), frames[1]);
		assertTrue(frames[1].contains("  features/entities/DecoVehicleRenderer: decocraft:pipeline/deco_block_cutout 1 draws 42 quads\n"), frames[1]);
		assertTrue(!frames[12].contains("features/entities/DecoVehicleRenderer"), frames[12]);
		assertEquals(solidQuads(frames[1]) + 42, solidQuads(frames[12]), frames[12]);
		// From behind and from the front, the rider, the string lights and the fish tank's see-through layer.
		out = console("key f5", "frame", "key f5", "frame", "key f5", "sneak on", "sneak off", "quit");
		assertTrue(!out.contains("Action failed"), out);
		assertEquals(2, out.split("\n  translucent: minecraft:pipeline/translucent_terrain ", -1).length - 1, out);
		assertEquals(2, out.split("\n  AfterTranslucentFeatures/decocraft_blocks_translucent: ", -1).length - 1, out);
		assertTrue(out.contains("  features/entities/AvatarRenderer: minecraft:pipeline/entity_cutout_no_cull 1 draws"), out);
		assertTrue(out.contains("  entities/ChainConnectionRenderer: 1 submitted\n"), out);
		assertTrue(out.contains("  AfterTranslucentBlocks/decocraft_chains: decocraft:pipeline/deco_block_cutout 1 draws"), out);
		assertTrue(!out.substring(out.lastIndexOf("> sneak off")).contains("riding"), out);
	}

	/** The quads the cached blocks' solid pass drew in the frame. */
	private static int solidQuads(String frame) {
		Matcher solid = Pattern.compile("AfterOpaqueFeatures/decocraft_blocks_solid: decocraft:pipeline/deco_block_cutout \\d+ draws (\\d+) quads")
			.matcher(frame);
		return solid.find() ? Integer.parseInt(solid.group(1)) : 0;
	}
}
