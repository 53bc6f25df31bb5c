package com.lanvorio.decocraft.models.bbmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.lanvorio.decocraft.DecocraftTest;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;

/** Baking Blockbench models and reading their keyframes; the cuckoo clock at x 140 of the shared world. */
class BBModelBakingTest {

	private static final String BIRD = "6b4f002d-e3a5-51ae-a897-afdee697e94a";

	/** Back to where the start put the player, for the other tests in this world. */
	@AfterAll
	static void backToTheStart() {
		DecocraftTest.console("/tp 0.5 -60 0.5", "quit");
	}

	@Test
	void aDecorationBakesPerFacingItsItemGetsFittedTransformsAndItsClipPlaysItsSoundKey() {
		String out = DecocraftTest.console("model decocraft:cuckoo_clock", "quit");
		// The back of the clock sits on the side it faces away from; each facing turns the same twelve quads.
		assertTrue(out.contains("Block{decocraft:cuckoo_clock}[facing=north,lifted=false]: 12 quads from 0.250 0.125 0.688 to 0.750 0.875 1.000"), out);
		assertTrue(out.contains("Block{decocraft:cuckoo_clock}[facing=east,lifted=false]: 12 quads from 0.000 0.125 0.250 to 0.313 0.875 0.750"), out);
		assertTrue(out.contains("Block{decocraft:cuckoo_clock}[facing=north,lifted=true]: 12 quads from 0.250 0.188 0.688 to 0.750 0.938 1.000"), out);
		// The item's transforms are fitted to the small clock: grown in the GUI, not the block defaults.
		assertTrue(out.contains("Item model decocraft:item/cuckoo_clock: 12 quads\n"), out);
		assertTrue(out.contains("  gui: rotation 30.000 225.000 0.000, translation 0.316 -0.158 0.274, scale 1.102 1.102 1.102\n"), out);
		// Its model has a bezier key and a sound key: used, it plays the cuckoo clip, whose sound key fires at one second.
		DecocraftTest.console("/tp 140.5 -60 0.5", "quit");
		String clock = DecocraftTest.hold("decocraft:cuckoo_clock", 1);
		out = DecocraftTest.console(clock, "look 140.5 -60 2.5", "use", "look 140.5 -59.5 2.5", "use", "tick 10", "block 140 -60 2", "quit");
		assertTrue(out.contains("AnimatedTileEntity {anim:\"cuckoo\""), out);
		assertTrue(!out.contains("Sound minecraft:block.wooden_door.close"), out);
		out = DecocraftTest.console("tick 12", "quit");
		assertTrue(out.contains("Sound minecraft:block.wooden_door.close at 140.50 -59.50 2.50"), out);
	}

	/** A full block from the model's centre, its north face on the right half of a 32 by 16 texture, and a slab turned a quarter about y. */
	private static final String CUBE = """
			{"meta": {"format_version": "4.10"}, "resolution": {"width": 32, "height": 16},
			 "elements": [
			  {"name": "box", "type": "cube", "uuid": "11111111-1111-1111-1111-111111111111", "from": [-8, 0, -8], "to": [8, 16, 8], "origin": [0, 0, 0],
			   "faces": {"north": {"uv": [16, 0, 32, 16], "texture": 0}, "east": {"uv": [0, 0, 16, 16], "texture": 0}, "south": {"uv": [0, 0, 16, 16], "texture": 0},
			             "west": {"uv": [0, 0, 16, 16], "texture": 0}, "up": {"uv": [0, 0, 16, 16], "texture": 0}, "down": {"uv": [0, 0, 16, 16], "texture": 0}}},
			  {"name": "slab", "type": "cube", "uuid": "22222222-2222-2222-2222-222222222222", "from": [-8, 0, -8], "to": [8, 2, 0], "origin": [0, 0, 0], "rotation": [0, 90, 0],
			   "faces": {"north": {"uv": [0, 0, 16, 2], "texture": 0}}}],
			 "outliner": ["11111111-1111-1111-1111-111111111111", "22222222-2222-2222-2222-222222222222"],
			 "textures": [{"name": "cube.png", "id": "0"}]}
			""";

	@Test
	void aCubeBakesEachFaceOnItsSideWithItsUvsAndARotatedElementFacesWhereItTurned() {
		Main.load(Dist.CLIENT);
		BBModel model = new BBModelLoader().loadModel(new StringReader(CUBE));
		TextureAtlasSprite sprite = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS)
				.getSprite(MissingTextureAtlasSprite.getLocation());
		BlockbenchLoader.BlockbenchSetting setting = new BlockbenchLoader.BlockbenchSetting(
				Identifier.fromNamespaceAndPath("decocraft", "cube"), 1f, false, "decocraft:block/cube");
		BBModelParts.Element box = (BBModelParts.Element) model.elements.get(0);
		for (Direction side : Direction.values()) {
			BakedQuad quad = bake(model, box, side, sprite, setting);
			assertEquals(side, quad.direction());
			// Each corner lies on the block's side that the face looks at.
			for (int i = 0; i < 4; i++) {
				float along = quad.position(i).get(side.getAxis().ordinal());
				assertEquals(side.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1f : 0f, along, 1e-5f, side + " corner " + i);
			}
		}
		// The north face's uv rectangle is the texture's right half: its corners take the sprite's middle and right edge.
		BakedQuad north = bake(model, box, Direction.NORTH, sprite, setting);
		float middle = (sprite.getU0() + sprite.getU1()) / 2;
		for (int i = 0; i < 4; i++) {
			float u = UVPair.unpackU(north.packedUV(i));
			float v = UVPair.unpackV(north.packedUV(i));
			assertTrue(Math.abs(u - middle) < 1e-5f || Math.abs(u - sprite.getU1()) < 1e-5f, "u " + u);
			assertTrue(Math.abs(v - sprite.getV0()) < 1e-5f || Math.abs(v - sprite.getV1()) < 1e-5f, "v " + v);
		}
		assertTrue(UVPair.unpackU(north.packedUV(0)) != UVPair.unpackU(north.packedUV(3)));
		// Turned a quarter about y around the model's centre, the slab's north face looks west, at the block's west side.
		BakedQuad turned = bake(model, (BBModelParts.Element) model.elements.get(1), Direction.NORTH, sprite, setting);
		assertEquals(Direction.WEST, turned.direction());
		for (int i = 0; i < 4; i++) {
			assertEquals(0f, turned.position(i).x(), 1e-5f);
			assertTrue(turned.position(i).y() <= 0.125f + 1e-5f);
		}
	}

	private static BakedQuad bake(BBModel model, BBModelParts.Element element, Direction side, TextureAtlasSprite sprite,
			BlockbenchLoader.BlockbenchSetting setting) {
		BakedQuad quad = new BlockbenchBakery().bakeQuad(element, setting, null, element.faces.get(side).uv, model.resolution, sprite, side,
				new Matrix4f(), 0, 0f, -1, null);
		assertNotNull(quad, side.toString());
		return quad;
	}

	/** A bird with a step key, a bezier key whose data point has a key other than x, y, z, and a sound and a particle key. */
	private static final String KEYFRAMES = """
			{"meta": {"format_version": "4.10"}, "resolution": {"width": 16, "height": 16},
			 "elements": [{"name": "bird", "type": "cube", "uuid": "9f5d1f15-59ca-52f2-9851-8868a6ab26d2", "from": [-1, 9, 3], "to": [1, 11, 5], "origin": [0, 10, 4],
			   "faces": {"north": {"uv": [0, 0, 16, 16], "texture": 0}}}],
			 "outliner": [{"name": "bird", "uuid": "%1$s", "origin": [0, 10, 5], "children": ["9f5d1f15-59ca-52f2-9851-8868a6ab26d2"]}],
			 "textures": [{"name": "bird.png", "id": "0"}],
			 "animations": [{"uuid": "279d5a55-789a-552e-b5d2-282620d583db", "name": "cuckoo", "loop": "once", "length": 1, "animators": {
			   "%1$s": {"name": "bird", "type": "bone", "keyframes": [
			     {"channel": "position", "time": 0, "interpolation": "step", "data_points": [{"x": "0", "y": "0", "z": "0"}]},
			     {"channel": "position", "time": 0.5, "interpolation": "bezier", "bezier_linked": true, "bezier_left_time": [-0.1, -0.1, -0.1],
			      "bezier_left_value": [0, 0, 0], "bezier_right_time": [0.1, 0.1, 0.1], "bezier_right_value": [0, 0, 0],
			      "data_points": [{"x": "1", "note": "out", "y": "math.sin(90) * 2", "z": "-2"}]}]},
			   "effects": {"name": "Effects", "type": "effect", "keyframes": [
			     {"channel": "sound", "time": 0.25, "data_points": [{"effect": "cuckoo", "file": "sounds/cuckoo.ogg"}]},
			     {"channel": "particle", "time": 0.75, "data_points": [{"effect": "decocraft:feather", "locator": "beak", "file": "", "script": ""}]}]}}}]}
			""".formatted(BIRD);

	@Test
	@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void keyframesOfEveryInterpolationAndTheEffectKeysAreRead() {
		BBModel model = new BBModelLoader().loadModel(new StringReader(KEYFRAMES));
		BBModelParts.Animation clip = model.animations.get(0);
		// The effects animator becomes the clip's sound and particle keys; only the bone's animator stays.
		assertEquals(1, clip.animators.size());
		BBModelParts.Animator bird = clip.animators.get(UUID.fromString(BIRD));
		assertEquals(BBModelParts.Interpolation.STEP, bird.keyframes.get(0).interpolation);
		assertEquals(BBModelParts.Interpolation.BEZIER, bird.keyframes.get(1).interpolation);
		BBModelParts.DataPoint out = bird.keyframes.get(1).data_points.get(0);
		assertEquals(1f, out.x);
		assertEquals(2f, out.y, 1e-5f);
		assertEquals(-2f, out.z);
		assertEquals(0.25f, clip.soundTimes[0]);
		assertEquals("cuckoo", clip.soundNames[0]);
		assertEquals(0.75f, clip.particleTimes[0]);
		assertEquals("decocraft:feather", clip.particleNames[0]);
		assertEquals("beak", clip.particleLocators[0]);
		// Sampled halfway to the bezier key, the bird is halfway out.
		Map<BBModelParts.Channel, float[]> pose = new EnumMap<>(BBModelParts.Channel.class);
		new BBAnimationSampler(clip).sampleInto(UUID.fromString(BIRD), 0.25f, 1f, pose);
		float[] position = pose.get(BBModelParts.Channel.POSITION);
		assertEquals(0.5f, position[0], 1e-5f);
		assertEquals(1f, position[1], 1e-5f);
		assertEquals(-1f, position[2], 1e-5f);
	}
}
