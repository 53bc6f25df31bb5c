package com.lanvorio.decocraft.client.pbr;

import static com.lanvorio.decocraft.DecocraftTest.console;
import static com.lanvorio.decocraft.DecocraftTest.hold;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.opengl.GlDevice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.ShaderType;
import com.mojang.blaze3d.systems.RenderSystem;
import com.lanvorio.decocraft.client.render.animated.DecoBlockRenderTypes;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.client.renderer.RenderPipelines;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** PBR from the console: an oak chair, a candle and a mirror at x 420 of the shared world, a row of candles at x 500, a mirror at x 600. */
class PbrTest {

	@AfterAll
	static void backToTheStart() {
		console("/tp 0.5 -60 0.5", "quit");
	}

	@Test
	void theMaterialsAreReadyAndAFrameRunsTheDepthPrepassAndThePostPasses() {
		console("/tp 420.5 -60 0.5", "quit");
		console(hold("decocraft:wooden_chair", 1), "look 420.5 -60 2.5", "use", "quit");
		console(hold("decocraft:candle", 1), "look 422.5 -60 2.5", "use", "quit");
		console(hold("decocraft:wall_mirror", 1), "look 422.5 -60 -1.5", "use", "quit");
		String out = console("look 420.5 -59.8 2.5", "/decocraft pbr", "frame", "tick 20", "quit");
		// The mirror's frame is drawn over the block atlas by a patched program that writes the bloom mask, so after the level
		// the screen reflections run and the mask is blurred and laid over the image.
		String frame = out.substring(out.indexOf("> frame\n"), out.indexOf("> tick 20"));
		assertTrue(frame.contains("AfterOpaqueFeatures/decocraft_blocks_solid: decocraft:pipeline/deco_block_cutout "), frame);
		// The placed blocks' section meshes go through the depth pre-pass: depth only, then shaded where the depth is equal.
		assertTrue(Pattern.compile("  terrain: decocraft:pipeline/cutout_terrain_depth (\\d+) draws (\\d+) quads, "
			+ "decocraft:pipeline/cutout_terrain_shade \\1 draws \\2 quads\n").matcher(frame).find(), frame);
		assertTrue(frame.contains("decocraft:post/ssr 1 draws 1 quads"), frame);
		assertTrue(frame.contains("decocraft:post/bloom_composite 1 draws 1 quads"), frame);
		// The material atlas was built with the block atlas, and the chair under the crosshair is oak.
		assertTrue(out.contains("pbr enabled true, strength 1.00, materials ready"), out);
		assertTrue(out.contains("looking at material oak"), out);
		// The device compiles our block pipelines from the entity shader as the patch left it.
		String fragment = ((GlDevice) RenderSystem.getDevice()).compiledShader(DecoBlockRenderTypes.CUTOUT_PIPELINE, ShaderType.FRAGMENT);
		assertTrue(fragment != null && fragment.contains("layout(location = 1) out vec4 decoMask;"), fragment);
		// The depth pre-pass swaps vanilla's solid and cutout terrain for its depth-only and depth-equal programs; each links.
		try {
			for (int mode : new int[] {DecoDepthPrepass.DEPTH, DecoDepthPrepass.SHADE}) {
				DecoDepthPrepass.mode = mode;
				for (RenderPipeline terrain : List.of(RenderPipelines.SOLID_TERRAIN, RenderPipelines.CUTOUT_TERRAIN)) {
					RenderPipeline swapped = DecoDepthPrepass.pipelineFor(terrain);
					assertNotSame(terrain, swapped);
					assertTrue(RenderSystem.getDevice().precompilePipeline(swapped).isValid(), swapped.getLocation().toString());
				}
			}
		} finally {
			DecoDepthPrepass.mode = DecoDepthPrepass.OFF;
		}
	}

	@Test
	void theLightListHoldsTheSixteenNearestEmittersWithinSixteenBlocksOfTheCamera() {
		console(hold("decocraft:candle", 18), "quit");
		// Seventeen candles in a row 500 to 516, the camera at 508 from them all, and one more 26 blocks away.
		List<String> actions = new ArrayList<>();
		for (int x : new int[] {500, 501, 502, 503, 504, 505, 506, 507, 508, 509, 510, 511, 512, 513, 514, 515, 516, 534}) {
			actions.addAll(List.of("/tp " + x + ".5 -60 0.5", "look " + x + ".5 -60 2.5", "use"));
		}
		actions.addAll(List.of("/tp 508.5 -60 0.5", "frame", "tick 20", "quit"));
		console(actions.toArray(String[]::new));
		assertEquals("lights 16 of 17 emitters within 16 blocks", DecoPbrLights.stats());
	}

	@Test
	void theGpuTimerTimesEachPassOfTheFramesAndLogsTheAveragesEveryThreeHundredFrames() {
		console(hold("decocraft:wall_mirror", 1), "/tp 600.5 -60 0.5", "look 602.5 -60 2.5", "use", "quit");
		// The timer logs; the log goes to standard error.
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream standard = System.err;
		System.setErr(new PrintStream(log, true));
		try {
			console("/decocraft pbr gputimer", "frame 310", "/decocraft pbr gputimer", "quit");
		} finally {
			System.setErr(standard);
		}
		assertTrue(log.toString().contains("GPU TIMER: 300 frames"), log.toString());
		assertTrue(log.toString().contains("x1.0  Decocraft reflections trace"), log.toString());
	}
}
