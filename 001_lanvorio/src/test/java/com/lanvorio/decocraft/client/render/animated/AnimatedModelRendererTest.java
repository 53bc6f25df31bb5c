package com.lanvorio.decocraft.client.render.animated;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import com.lanvorio.decocraft.client.render.chain.BakedChainGeometry;
import com.lanvorio.decocraft.client.render.chain.BakedChainMesh;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.chains.ChainSegmentTransform;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelLoader;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.neoforged.api.distmarker.Dist;

/** The part tree the animated renderers pose on the CPU, and the chain geometry baked from it. */
class AnimatedModelRendererTest {

	private static final UUID LID = UUID.fromString("33333333-3333-3333-3333-333333333333");

	/** A lid hinged at its back edge (4 px up, 8 px back), holding a 16 by 2 by 16 px slab; a box that never moves. */
	private static final String BOX = """
			{"meta": {"format_version": "4.10"}, "resolution": {"width": 16, "height": 16},
			 "elements": [
			  {"name": "base", "type": "cube", "uuid": "44444444-4444-4444-4444-444444444444", "from": [-8, 0, -8], "to": [8, 4, 8], "origin": [0, 0, 0],
			   "faces": {"up": {"uv": [0, 0, 16, 16], "texture": 0}}},
			  {"name": "slab", "type": "cube", "uuid": "55555555-5555-5555-5555-555555555555", "from": [-8, 4, -8], "to": [8, 6, 8], "origin": [0, 4, 8],
			   "faces": {"up": {"uv": [0, 0, 16, 16], "texture": 0}}}],
			 "outliner": ["44444444-4444-4444-4444-444444444444",
			  {"name": "lid", "uuid": "33333333-3333-3333-3333-333333333333", "origin": [0, 4, 8], "children": ["55555555-5555-5555-5555-555555555555"]}],
			 "textures": [{"name": "box.png", "id": "0"}]}
			""";

	private static JsonContainer.Entry entry() {
		JsonContainer.Entry meta = new JsonContainer.Entry();
		meta.model = "box";
		meta.material = "oak";
		return meta;
	}

	/** The lid turned about x by the angle, as a keyframe of the block's animation. */
	private static Map<UUID, Map<BBModelParts.Channel, float[]>> lidTurned(float degrees) {
		Map<BBModelParts.Channel, float[]> channels = new EnumMap<>(BBModelParts.Channel.class);
		channels.put(BBModelParts.Channel.ROTATION, new float[] {degrees, 0, 0});
		return Map.of(LID, channels);
	}

	/** Where the posed bones take the lid's front edge (8 px ahead of its hinge), in blocks; one point per animated bone. */
	private static List<Vector3f> frontEdge(AnimatedModelRenderer tree) {
		List<Vector3f> out = new ArrayList<>();
		tree.walkBones(new PoseStack(), false, null, (bone, at) -> out.add(at.last().pose().transformPosition(new Vector3f(0, 0, -1f))));
		return out;
	}

	@Test
	void bonesTurnAboutTheirPivotAndEachBlockGetsItsOwnPoseFromTheSharedTree() {
		BBModel model = new BBModelLoader().loadModel(new StringReader(BOX));
		AnimatedRenderer renderer = new AnimatedRenderer(null);
		AnimatedTileEntity.FlatPose open = new AnimatedTileEntity.FlatPose();
		AnimatedTileEntity.FlatPose shut = new AnimatedTileEntity.FlatPose();
		// Shut, the front edge lies a block ahead of the hinge at its height; only the lid is a bone.
		List<Vector3f> edge = frontEdge(renderer.parseModel(entry(), model, lidTurned(0), shut));
		assertEquals(1, edge.size());
		assertEquals(0f, edge.get(0).x, 1e-5f);
		assertEquals(0.25f, edge.get(0).y, 1e-5f);
		assertEquals(-0.5f, edge.get(0).z, 1e-5f);
		// Keyed a quarter turn back about x, it stands up over the hinge, which stays put.
		edge = frontEdge(renderer.parseModel(entry(), model, lidTurned(-90), open));
		assertEquals(1.25f, edge.get(0).y, 1e-5f);
		assertEquals(0.5f, edge.get(0).z, 1e-5f);
		// Another block of the same model drawn in the same frame has its lid shut again, then the first its own open one.
		assertEquals(0.25f, frontEdge(renderer.parseModel(entry(), model, lidTurned(0), shut)).get(0).y, 1e-5f);
		assertEquals(1.25f, frontEdge(renderer.parseModel(entry(), model, lidTurned(-90), open)).get(0).y, 1e-5f);
	}

	@Test
	void aChainBakesEachSegmentsQuadsWhereItsTransformPutsThem() {
		Main.load(Dist.CLIENT);
		TextureAtlasSprite sprite = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS)
				.getSprite(MissingTextureAtlasSprite.getLocation());
		BBModel model = new BBModelLoader().loadModel(new StringReader(BOX));
		BakedChainMesh link = BakedChainMesh.bake(AnimatedRenderer.parseModel(entry(), model, Map.of()), sprite);
		assertEquals(2, link.quadCount);
		// Two links: the second a block along x, turned a quarter about y, the third skipped by its resolver.
		List<ChainSegmentTransform> segments = List.of(new ChainSegmentTransform(0, 0, 0, 0f, 0f),
				new ChainSegmentTransform(1, 0, 0, (float) (Math.PI / 2), 0f), new ChainSegmentTransform(2, 0, 0, 0f, 0f));
		BakedChainGeometry chain = BakedChainGeometry.build(segments, (index, total) -> index < 2 ? link : null);
		assertEquals(4, chain.quadCount);
		for (int q = 0; q < 2; q++) {
			for (int v = 0; v < 4; v++) {
				int at = q * 12 + v * 3;
				// The first link's quads as baked; the second's turned a quarter (x takes -z, z takes x), then a block along x.
				assertEquals(link.positions[at], chain.positions[at], 1e-5f);
				assertEquals(1 - link.positions[at + 2], chain.positions[24 + at], 1e-5f);
				assertEquals(link.positions[at + 1], chain.positions[24 + at + 1], 1e-5f);
				assertEquals(link.positions[at], chain.positions[24 + at + 2], 1e-5f);
			}
		}
	}
}
