/*
 * Turns one face of a Blockbench element into a Minecraft BakedQuad. setupShape builds the six box
 * bounds, and makeVertices runs bakeVertex for each of the four corners. bakeVertex moves each
 * corner through a fixed chain: element and group rotation, scaling, centring in the block, the
 * root-node shift, then the model rotation about the block centre. fillVertex then packs position
 * and sprite UVs. The facing is derived afterwards from the baked positions, so rotated elements
 * report the side they actually face.
 */
package com.lanvorio.decocraft.models.bbmodel;

import com.lanvorio.decocraft.models.bbmodel.BBModelParts.Element;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts.OutlinerGroup;
import com.lanvorio.decocraft.models.libgdx.Matrix4;
import com.lanvorio.decocraft.models.libgdx.Quaternion;
import com.lanvorio.decocraft.models.libgdx.Vector3;

import net.minecraft.client.renderer.FaceDirection;
import net.minecraft.client.renderer.model.BakedQuad;
import net.minecraft.client.renderer.model.IModelTransform;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.Direction;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.TransformationMatrix;
import net.minecraft.util.math.vector.Vector3i;
import net.minecraft.util.math.vector.Vector4f;
import net.minecraftforge.client.ForgeHooksClient;

public class BlockbenchBakery {

	public BakedQuad bakeQuad(Element element, BlockbenchLoader.BlockbenchSetting settings, BBModelParts.Element rootNode, BBModelParts.UVCoordinate uvs,
			BBModelParts.Resolution resolution,
			TextureAtlasSprite texture, Direction direc, IModelTransform modelTransform) {
		int[] vertices = this.makeVertices(element, settings, rootNode, uvs, resolution, texture, direc,
				this.setupShape(element.from, element.to, element.inflate),
				modelTransform.func_225615_b_());
		Direction direction = this.calculateFacing(vertices);
		ForgeHooksClient.fillNormal(vertices, direction);
		// Tint index -1 leaves the quad untinted; shading follows the element's flag.
		return new BakedQuad(vertices, -1, direction, texture, element.shade);
	}

	private int[] makeVertices(Element element, BlockbenchLoader.BlockbenchSetting setting, BBModelParts.Element rootNode, BBModelParts.UVCoordinate uvs,
			BBModelParts.Resolution resolution, TextureAtlasSprite texture, Direction direction,
			float[] positions, TransformationMatrix transformationMatrix) {
		int[] vertices = new int[32];

		for(int i = 0; i < 4; ++i) {
			this.bakeVertex(vertices, i, rootNode, direction, setting, uvs, resolution, positions, texture, transformationMatrix, element);
		}

		return vertices;
	}

	private void bakeVertex(int[] vertices, int index, BBModelParts.Element rootNode, Direction direction, BlockbenchLoader.BlockbenchSetting setting,
			BBModelParts.UVCoordinate uvs, BBModelParts.Resolution resolution,
			float[] positions, TextureAtlasSprite texture, TransformationMatrix transformationMatrix, Element element) {
		// The per-direction corner table says which slots of positions give this corner's x, y and
		// z, which fixes the winding of the four corners.
		FaceDirection.VertexInformation vertexInfo = FaceDirection.func_179027_a(direction).func_179025_a(index);
		Vector3 pos = new Vector3(positions[vertexInfo.field_179184_a], positions[vertexInfo.field_179182_b], positions[vertexInfo.field_179183_c]);

		// Rotate pos
		this.applyElementRotation(pos, element);

		// Scale and position
		Matrix4 mat4 = new Matrix4();
		// Scaling runs before the 0.5 shift, so the model scales about its own origin; each setTo
		// call resets mat4, so reusing it is fine.
		this.applyTransform(pos, mat4.setToScaling(setting.scale, setting.scale, setting.scale));
		this.applyTransform(pos, mat4.setToTranslation(0.5F, 0.0F, 0.5F));

		// Shifts back by the root locator in sixteenths, e.g. a position of (8, 0, 8) gives (-0.5,
		// 0, -0.5), which cancels the centring above.
		if (rootNode != null) {
			if (rootNode.position != null) {
				this.applyTransform(pos, mat4.setToTranslation(-rootNode.position.x / 16.0F, -rootNode.position.y / 16.0F, -rootNode.position.z / 16.0F));
			} else if (rootNode.from != null) {
				this.applyTransform(pos, mat4.setToTranslation(-rootNode.from.x / 16.0F, -rootNode.from.y / 16.0F, -rootNode.from.z / 16.0F));
			}
		}

		// Model rotation
		this.applyModelRotation(pos, new Vector3(0.5F, 0.5F, 0.5F), transformationMatrix);

		this.fillVertex(vertices, index, setting, pos, texture, uvs, resolution);
	}

	/**
	 * Multiplies by the top three rows with w taken as 1, so translations apply and the bottom row
	 * is ignored.
	 */
	private void applyTransform(Vector3 pos, Matrix4 trans) {
		pos.set(
				trans.val[Matrix4.M00] * pos.x + trans.val[Matrix4.M01] * pos.y + trans.val[Matrix4.M02] * pos.z + trans.val[Matrix4.M03] * 1,
				trans.val[Matrix4.M10] * pos.x + trans.val[Matrix4.M11] * pos.y + trans.val[Matrix4.M12] * pos.z + trans.val[Matrix4.M13] * 1,
				trans.val[Matrix4.M20] * pos.x + trans.val[Matrix4.M21] * pos.y + trans.val[Matrix4.M22] * pos.z + trans.val[Matrix4.M23] * 1
		);
	}

	/**
	 * Rotates about origin by moving into origin-relative coordinates, transforming, and moving
	 * back.
	 */
	private void rotateVertexBy(Vector3 pos, Vector3 origin, Matrix4 mat4) {
		Vector3 delta = new Vector3(pos.x - origin.x, pos.y - origin.y, pos.z - origin.z);
		this.applyTransform(delta, mat4);
		pos.set(delta.x + origin.x, delta.y + origin.y, delta.z + origin.z);
	}

	/**
	 * Same for Matrix4f, using w = 1 so any translation in the matrix also applies.
	 */
	private void rotateVertexBy(Vector3 pos, Vector3 origin, Matrix4f mat4) {
		Vector4f delta = new Vector4f(pos.x - origin.x, pos.y - origin.y, pos.z - origin.z, 1);
		delta.func_229372_a_(mat4);
		pos.set(delta.func_195910_a() + origin.x, delta.func_195913_b() + origin.y, delta.func_195914_c() + origin.z);
	}

	private void applyModelRotation(Vector3 pos, Vector3 rot, TransformationMatrix transformationMatrix) {
		// A reference check: only that exact object is skipped, and the pivot is the block centre.
		if (transformationMatrix != TransformationMatrix.func_227983_a_()) {
			this.rotateVertexBy(pos, rot, transformationMatrix.func_227988_c_());
		}
	}

	/**
	 * Rotates about the element's origin, then about each enclosing group's origin up the parent
	 * chain, one axis at a time in X, Y, Z order. Origins are in sixteenths and divided by 16 to
	 * match block-scaled positions.
	 */
	private void applyElementRotation(Vector3 pos, Element element) {
		Vector3 origin = new Vector3(element.origin.x, element.origin.y, element.origin.z);
		Vector3 rotation = element.rotation;
		OutlinerGroup parent = element.parent;
		Quaternion quaternion = new Quaternion();
		do {
			if (rotation.x != 0) {
				quaternion.set(Vector3.X, rotation.x);
				this.rotateVertexBy(pos, new Vector3(origin.x / 16, origin.y / 16, origin.z / 16), new Matrix4(quaternion));
			}
			if (rotation.y != 0) {
				quaternion.set(Vector3.Y, rotation.y);
				this.rotateVertexBy(pos, new Vector3(origin.x / 16, origin.y / 16, origin.z / 16), new Matrix4(quaternion));
			}
			if (rotation.z != 0) {
				quaternion.set(Vector3.Z, rotation.z);
				this.rotateVertexBy(pos, new Vector3(origin.x / 16, origin.y / 16, origin.z / 16), new Matrix4(quaternion));
			}

			// Use parent parts for positioning AND rotation if available, otherwise break the loop.
			if (parent == null) break;
			origin = parent.origin;
			rotation = parent.rotation;
			parent = parent.parent;
		} while (true);
	}

	/**
	 * Vertex index occupies ints index*8 onward: x, y, z float bits, colour -1, then u and v; the
	 * last two slots are not written here.
	 */
	private void fillVertex(int[] vertices, int index, BlockbenchLoader.BlockbenchSetting setting, Vector3 pos, TextureAtlasSprite texture,
			BBModelParts.UVCoordinate uvs, BBModelParts.Resolution resolution) {
		int i = index * 8;
		float u = -1;
		float v = -1;

		// Corners 0..3 take (u0,v0), (u0,v1), (u1,v1), (u1,v0); flipV swaps v0 and v1 in each.
		if (!setting.flipV) {
			switch (index) {
				case 0: {
					u = uvs.u0;
					v = uvs.v0;
					break;
				}
				case 1: {
					u = uvs.u0;
					v = uvs.v1;
					break;
				}
				case 2: {
					u = uvs.u1;
					v = uvs.v1;
					break;
				}
				case 3: {
					u = uvs.u1;
					v = uvs.v0;
					break;
				}
			}
		} else {
			switch (index) {
				case 0: {
					u = uvs.u0;
					v = uvs.v1;
					break;
				}
				case 1: {
					u = uvs.u0;
					v = uvs.v0;
					break;
				}
				case 2: {
					u = uvs.u1;
					v = uvs.v0;
					break;
				}
				case 3: {
					u = uvs.u1;
					v = uvs.v1;
					break;
				}
			}
		}
		vertices[i] = Float.floatToRawIntBits(pos.x);
		vertices[i + 1] = Float.floatToRawIntBits(pos.y);
		vertices[i + 2] = Float.floatToRawIntBits(pos.z);
		vertices[i + 3] = -1;
		// Pixel UVs are divided by resolution/16 before going to the sprite, e.g. u 32 on a
		// 64-wide texture becomes 32 / 4 = 8.
		vertices[i + 4] = Float.floatToRawIntBits(texture.func_94214_a(u / (resolution.width / 16f)));
		vertices[i + 4 + 1] = Float.floatToRawIntBits(texture.func_94207_b(v / (resolution.height / 16f)));
	}

	private float[] setupShape(Vector3 from, Vector3 to, float inflate) {
		// Filled at the FaceDirection.Constants slots that the corner table reads: minimums shrink
		// and maximums grow by inflate/2.
		float[] shape = new float[Direction.values().length];
		shape[FaceDirection.Constants.field_179176_f] = (from.x - inflate / 2) / 16f;
		shape[FaceDirection.Constants.field_179178_e] = (from.y - inflate / 2) / 16f;
		shape[FaceDirection.Constants.field_179177_d] = (from.z - inflate / 2) / 16f;
		shape[FaceDirection.Constants.field_179180_c] = (to.x + inflate / 2) / 16f;
		shape[FaceDirection.Constants.field_179179_b] = (to.y + inflate / 2) / 16f;
		shape[FaceDirection.Constants.field_179181_a] = (to.z + inflate / 2) / 16f;
		return shape;
	}

	private Direction calculateFacing(int[] vertices) {
		// The cross product of (corner2 - corner1) and (corner0 - corner1) gives the face normal
		// after all transforms, which is then compared with each direction's unit vector.
		Vector3 pos1 = new Vector3(Float.intBitsToFloat(vertices[0]), Float.intBitsToFloat(vertices[1]), Float.intBitsToFloat(vertices[2]));
		Vector3 pos2 = new Vector3(Float.intBitsToFloat(vertices[8]), Float.intBitsToFloat(vertices[9]), Float.intBitsToFloat(vertices[10]));
		Vector3 pos3 = new Vector3(Float.intBitsToFloat(vertices[16]), Float.intBitsToFloat(vertices[17]), Float.intBitsToFloat(vertices[18]));
		Vector3 delta1 = pos1.cpy();
		delta1.sub(pos2);
		Vector3 delta2 = pos3.cpy();
		delta2.sub(pos2);
		Vector3 cross = delta2.cpy();
		cross.crs(delta1);
		cross.nor();
		Direction direction = null;
		float maxDot = 0;

		for(Direction dir : Direction.values()) {
			Vector3 normal = vec3iToVec3(dir.func_176730_m());
			float dot = cross.dot(normal);
			// Only a strictly positive dot can win; if none does, e.g. for a zero-area face, UP is
			// returned.
			if (dot >= 0 && dot > maxDot) {
				maxDot = dot;
				direction = dir;
			}
		}

		return direction == null ? Direction.UP : direction;
	}

	private static Vector3 vec3iToVec3(Vector3i vec3i) {
		return new Vector3(vec3i.func_177958_n(), vec3i.func_177956_o(), vec3i.func_177952_p());
	}
}
