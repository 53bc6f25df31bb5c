package com.lanvorio.decocraft.client.pbr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lanvorio.decocraft.DecocraftTest;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

/** Materials made from the maps the packs ship beside a texture, and the plain material of ours without any. */
class DecoMaterialGeneratorTest {

	private static int[] filled(int value) {
		int[] texels = new int[16 * 16];
		Arrays.fill(texels, value);
		return texels;
	}

	@Test
	void authoredMapsArePackedPerTexelAndOursWithoutMapsGetThePlainMaterial() {
		DecocraftTest.console("quit");
		DecoMaterialGenerator.Result result = DecoMaterialGenerator.generate(List.of(
				new DecoMaterialGenerator.Region(Identifier.fromNamespaceAndPath("decocraft", "block/oak"), 32, 0, 16, 16, 0),
				new DecoMaterialGenerator.Region(Identifier.fromNamespaceAndPath("decocraft", "block/bed_blue"), 48, 0, 16, 16, 0),
				new DecoMaterialGenerator.Region(Identifier.withDefaultNamespace("block/stone"), 64, 0, 16, 16, 0)),
				Minecraft.getInstance().getResourceManager(), true);
		// A sprite of another mod without maps has no material; only the oak has maps of its own.
		assertEquals(2, result.rects().size());
		assertEquals(1, result.authored());
		DecoMaterialGenerator.Rect oak = result.rects().get(0);
		// Its MER (metalness 0, emission 0, roughness 0) in R roughness, G metalness, B emission; the
		// authored normal map wins over the height map (mode 255), its flat texels x and y at 128.
		assertArrayEquals(filled(0x000000FF), oak.material());
		assertArrayEquals(filled(0x808000FF), oak.normal());
		assertFalse(oak.heightMap());
		assertEquals(0, oak.emissiveColor());
		// Ours with no maps: roughness 0.8, no metal, no glow, mode 128 (the shader may derive relief).
		DecoMaterialGenerator.Rect bed = result.rects().get(1);
		assertArrayEquals(filled(0xCC000080), bed.material());
		assertNull(bed.normal());
		assertEquals(48, bed.x());
	}
}
