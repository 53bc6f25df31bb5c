package com.lanvorio.decocraft.common.vehicles;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonParser;

import net.minecraft.client.main.Main;
import net.neoforged.api.distmarker.Dist;

class VehicleKindsTest {

	@BeforeAll
	static void load() {
		Main.load(Dist.CLIENT);
	}

	@Test
	void anEntrysOverridesAreReadAsTheKindsFileReadsThemOnACopy() {
		VehicleKind boat = VehicleKinds.resolve(JsonParser.parseString(
			"{\"kind\": \"bike\", \"locomotion\": \"water\", \"max_speed\": 0.8, \"no_such_field\": 1}"), "Boat");
		// One locomotion as a plain string, as the kinds file may give it.
		assertEquals(List.of("water"), boat.locomotion);
		assertEquals(0.8f, boat.max_speed);
		// The rest comes from the bike of vehicles.json, which keeps its own values.
		assertEquals(0.01f, boat.acceleration);
		VehicleKind bike = VehicleKinds.resolve(JsonParser.parseString("\"bike\""), "Bike");
		assertEquals(List.of("ground"), bike.locomotion);
		assertEquals(0.35f, bike.max_speed);
	}
}
