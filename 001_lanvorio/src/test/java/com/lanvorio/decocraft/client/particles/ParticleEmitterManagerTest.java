package com.lanvorio.decocraft.client.particles;

import static com.lanvorio.decocraft.DecocraftTest.console;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The emitters cached for a block position, as the static particle pass asks for them each frame. */
class ParticleEmitterManagerTest {

	@Test
	void aModelKnownToHaveNoEmittersDropsTheSetAnotherModelLeftAtThePosition() {
		console("tick");
		BBModel candle = ((DecocraftBlock) BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath("decocraft", "candle"))).model;
		// A model whose one locator names no particle effect.
		BBModel bare = new BBModel();
		BBModelParts.Locator locator = new BBModelParts.Locator();
		locator.name = "no_such_effect";
		bare.locators = Map.of(locator.name, locator);
		// Below the camera, where no block asks for emitters of its own.
		BlockPos pos = BlockPos.containing(Minecraft.getInstance().gameRenderer.getMainCamera().position()).offset(0, -100, 0);
		assertTrue(ParticleEmitterManager.getOrCreateEmitters(pos.east(), bare, Direction.NORTH, 1).isEmpty());
		SnowstormEmitter flame = ParticleEmitterManager.getOrCreateEmitters(pos, candle, Direction.NORTH, 1).values().iterator().next();
		// The block there changes to the bare model: the candle's flame is no longer ticked, so it makes no particles.
		assertTrue(ParticleEmitterManager.getOrCreateEmitters(pos, bare, Direction.NORTH, 1).isEmpty());
		for (int tick = 0; tick < 20; tick++) {
			ParticleEmitterManager.tickAllEmitters();
		}
		assertFalse(flame.hasLiveParticles());
	}
}
