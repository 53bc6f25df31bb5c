package com.lanvorio.decocraft.client.pbr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.DecocraftTest;

import org.junit.jupiter.api.Test;

/** The profiler's rows, each over its settle and measured frames, with the settings put back after each. */
class DecoProfilerTest {

	@Test
	void eachRowChangesOneSettingAndTheRunEndsWithTheSettingsAsTheyWere() {
		DecocraftTest.console("quit");
		boolean prepass = Config.terrainDepthPrepass;
		float bloom = Config.pbrBloomStrength;
		try {
			Config.terrainDepthPrepass = false;
			Config.pbrBloomStrength = 0.75f;
			DecoProfiler.start();
			// 30 frames to settle, then the row is measured through frame 150; the next row starts over.
			for (int i = 0; i < 150; i++) DecoProfiler.frame();
			// The second row turns the depth pre-pass off, the third the glow bounce, the others back as they were.
			for (int i = 0; i < 150; i++) DecoProfiler.frame();
			assertEquals(0f, Config.pbrGlowBounce);
			assertFalse(Config.terrainDepthPrepass);
			assertEquals(0.75f, Config.pbrBloomStrength);
			for (int i = 0; i < 15 * 150; i++) DecoProfiler.frame();
			assertFalse(DecoProfiler.running());
			// A pre-pass that was off before the run stays off after it.
			assertFalse(Config.terrainDepthPrepass);
			assertTrue(Config.pbrEnabled);
		} finally {
			Config.terrainDepthPrepass = prepass;
			Config.pbrBloomStrength = bloom;
		}
	}
}
