package com.lanvorio.decocraft.client.render;

import static com.lanvorio.decocraft.DecocraftTest.console;
import static com.lanvorio.decocraft.DecocraftTest.hold;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Frames drawn from the console; a candle and a wall mirror at x 160 of the shared world. */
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
		String out = console("/tp 160.5 -60 0.5", candle, "look 160.5 -60 2.5", "use", mirror, "look 162.5 -60 2.5", "use",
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
}
