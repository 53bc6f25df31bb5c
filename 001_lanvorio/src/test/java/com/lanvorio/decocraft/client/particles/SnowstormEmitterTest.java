package com.lanvorio.decocraft.client.particles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.world.phys.Vec3;

/** A block's particle effect simulated tick by tick, as the client ticks its emitters (a twentieth of a second each). */
class SnowstormEmitterTest {

	private static final float TICK = 0.05f;

	/** Four a second, at most eight, each living 0.6 s and moving out along x at twice its age (a Molang expression). */
	private static final String FLAME = """
			{"format_version": "1.10.0", "particle_effect": {
			  "description": {"identifier": "decocraft:test_flame", "basic_render_parameters": {"material": "particles_alpha", "texture": "textures/particle/flame"}},
			  "components": {
			    "minecraft:emitter_rate_steady": {"spawn_rate": 4, "max_particles": 8},
			    "minecraft:emitter_lifetime_looping": {"active_time": 1},
			    "minecraft:emitter_shape_point": {"offset": [0, 0, 0]},
			    "minecraft:particle_lifetime_expression": {"max_lifetime": 0.6},
			    "minecraft:particle_motion_parametric": {"relative_position": ["variable.particle_age * 2", 0, 0]},
			    "minecraft:particle_appearance_billboard": {"size": [0.05, 0.05], "facing_camera_mode": "lookat_xyz"}}}}
			""";

	@Test
	void steadyRateSpawnsOneEveryFiveTicksEachLivesItsLifetimeAndMovesAsItsExpressionSays() {
		SnowstormEmitter emitter = new SnowstormEmitter(SnowstormParticleLoader.loadFromJson("test_flame", FLAME));
		Vec3 at = new Vec3(2.5, -59.5, 2.5);
		List<Integer> live = new ArrayList<>();
		ParticleInstance first = null;
		for (int tick = 1; tick <= 20; tick++) {
			emitter.tick(TICK, at);
			live.add(emitter.getActiveParticles().size());
			if (first == null && !emitter.getActiveParticles().isEmpty()) {
				first = emitter.getActiveParticles().get(0);
			}
			if (first != null && emitter.getActiveParticles().contains(first)) {
				// Out along x at twice its age from where it spawned (placed before the step that ages it); nothing else moves it.
				assertEquals(at.x + 2 * (first.age - TICK), first.position.x, 1e-4, "tick " + tick);
				assertEquals(at.y, first.position.y, 1e-6);
			}
		}
		// One a quarter second (each fifth tick), each gone after its 0.6 s (twelve ticks); the twentieth tick ends the
		// one-second loop, which sleeps through that tick.
		assertEquals(List.of(0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 2, 2, 2, 2, 2), live);
		assertTrue(!emitter.getActiveParticles().contains(first), "the first particle expired");
	}

	@Test
	void aParticleInTheEmittersSpaceFollowsItOnceTheEmitterHasEnded() {
		SnowstormEmitter emitter = new SnowstormEmitter(SnowstormParticleLoader.loadFromJson("test_spark", """
				{"format_version": "1.10.0", "particle_effect": {
				  "description": {"identifier": "decocraft:test_spark", "basic_render_parameters": {"material": "particles_alpha", "texture": "textures/particle/flame"}},
				  "components": {
				    "minecraft:emitter_local_space": {"position": true},
				    "minecraft:emitter_rate_instant": {"num_particles": 1},
				    "minecraft:emitter_lifetime_once": {"active_time": 0.05},
				    "minecraft:emitter_shape_point": {"offset": [0, 0, 0]},
				    "minecraft:particle_lifetime_expression": {"max_lifetime": 2},
				    "minecraft:particle_appearance_billboard": {"size": [0.05, 0.05], "facing_camera_mode": "lookat_xyz"}}}}
				"""));
		Vec3 at = new Vec3(2.5, -59.5, 2.5);
		for (int tick = 0; tick < 3; tick++) {
			emitter.tick(TICK, at);
		}
		ParticleInstance spark = emitter.getActiveParticles().get(0);
		double x = spark.position.x;
		// Moved one block along x and held there, the ended emitter carries its spark that one block, no further.
		for (int tick = 0; tick < 5; tick++) {
			emitter.tick(TICK, at.add(1, 0, 0));
		}
		assertEquals(x + 1, spark.position.x, 1e-6);
	}
}
