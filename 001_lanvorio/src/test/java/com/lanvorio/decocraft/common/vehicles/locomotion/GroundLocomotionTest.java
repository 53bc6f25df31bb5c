package com.lanvorio.decocraft.common.vehicles.locomotion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.lanvorio.decocraft.common.vehicles.VehicleKind;
import com.lanvorio.decocraft.common.vehicles.VehicleState;

class GroundLocomotionTest {

	@Test
	void throttleAgainstTheMotionBrakesToAStopAndReverseIsCapped() {
		VehicleKind kind = new VehicleKind();
		VehicleState s = new VehicleState();
		s.speed = 0.3f;
		s.throttle = -1;
		// Backing against forward motion brakes (0.02 a tick, then drag), never adds reverse thrust.
		GroundLocomotion.applyThrottle(kind, s);
		assertEquals((0.3f - kind.brake) * (1f - kind.drag * (0.3f - kind.brake) / kind.max_speed), s.speed, 1e-6);
		while (s.speed > 0) {
			GroundLocomotion.applyThrottle(kind, s);
		}
		assertEquals(0f, s.speed);
		// From rest it reverses, up to max_reverse at most.
		for (int i = 0; i < 500; i++) {
			GroundLocomotion.applyThrottle(kind, s);
		}
		assertTrue(s.speed < 0 && s.speed >= -kind.max_reverse, "speed " + s.speed);
	}
}
