package com.lanvorio.decocraft.client.pbr;

import static com.lanvorio.decocraft.DecocraftTest.console;
import static com.lanvorio.decocraft.DecocraftTest.hold;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.opengl.GlDevice;
import com.mojang.blaze3d.shaders.ShaderType;
import com.mojang.blaze3d.systems.RenderSystem;
import com.lanvorio.decocraft.client.render.animated.DecoBlockRenderTypes;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** PBR from the console: an oak chair and a candle at x 420 of the shared world. */
class PbrTest {

	@AfterAll
	static void backToTheStart() {
		console("/tp 0.5 -60 0.5", "quit");
	}

	@Test
	void theMaterialsAreReadyAndAProfileRunsItsRowsFrameByFrame() {
		console("/tp 420.5 -60 0.5", "quit");
		console(hold("decocraft:wooden_chair", 1), "look 420.5 -60 2.5", "use", "quit");
		console(hold("decocraft:candle", 1), "look 422.5 -60 2.5", "use", "quit");
		String out = console("look 420.5 -59.8 2.5", "/decocraft pbr", "frame", "tick 20", "/decocraft pbr profile", "frame 2550", "quit");
		// The material atlas was built with the block atlas, and the chair under the crosshair is oak.
		assertTrue(out.contains("pbr enabled true, strength 1.00, materials ready"), out);
		assertTrue(out.contains("looking at material oak"), out);
		// The light list is scanned around the camera of the last frame. Then a frame a step: every row
		// measured, the candle in the light list, and the settings as they were.
		assertTrue(out.contains("lights 1 of 1 emitters within 16 blocks"), out);
		assertTrue(out.contains("whole system off (pbr off)"), out);
		assertTrue(out.contains("records, upload and shadow map on the CPU"), out);
		assertTrue(console("/decocraft pbr", "quit").contains("pbr enabled true"));
		// The device compiles our block pipelines from the entity shader as the patch left it.
		String fragment = ((GlDevice) RenderSystem.getDevice()).compiledShader(DecoBlockRenderTypes.CUTOUT_PIPELINE, ShaderType.FRAGMENT);
		assertTrue(fragment != null && fragment.contains("layout(location = 1) out vec4 decoMask;"), fragment);
	}
}
