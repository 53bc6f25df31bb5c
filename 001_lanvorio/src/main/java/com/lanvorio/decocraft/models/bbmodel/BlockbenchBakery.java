/*
 * Bakes one face of a Blockbench element into a BakedQuad. setupShape builds the six box bounds
 * (grown by the element's inflate and its face pushes), and each of the four corners goes through
 * a fixed chain: element and group rotation, scaling, centring in the block, the root-node shift,
 * then the model rotation about the block centre. The facing is derived afterwards from the baked
 * corners, so rotated elements report the side they actually face. Quads of the same sprite,
 * layer, tint, shading and light share one material, cached until clearMaterials.
 */
package com.lanvorio.decocraft.models.bbmodel;

import com.lanvorio.decocraft.models.libgdx.Matrix4;
import com.lanvorio.decocraft.models.libgdx.Quaternion;
import com.lanvorio.decocraft.models.libgdx.Vector3;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Bakes one face of a Blockbench element into a quad, with corners in block units, atlas UVs, and
 * a facing worked out from the transformed corners. It holds no state, so one instance can bake
 * any number of quads.
 */
public class BlockbenchBakery
{
    /** The shared materials, one per sprite, layer, tint, shading and light. */
    private static final Map<MaterialKey, BakedQuad.MaterialInfo> MATERIALS = new ConcurrentHashMap<>();

    private record MaterialKey(TextureAtlasSprite sprite, boolean translucent, int tint, boolean shade, int light) {}

    public BlockbenchBakery()
    {
    }

    /** Drops the shared materials, so quads baked after a reload take fresh ones. */
    public static void clearMaterials()
    {
        MATERIALS.clear();
    }

    /**
     * Whether the element sits in a group meant to glow: the element itself or one of its
     * enclosing groups is named with "emissive" or "glow".
     */
    public static boolean isInEmissiveGroup(BBModelParts.Element element)
    {
        if (glows(element.name)) return true;
        for (BBModelParts.OutlinerGroup group = element.parent; group != null; group = group.parent)
        {
            if (glows(group.name)) return true;
        }
        return false;
    }

    private static boolean glows(String name)
    {
        if (name == null) return false;
        String n = name.toLowerCase(java.util.Locale.ROOT);
        return n.contains("emissive") || n.contains("glow");
    }

    /**
     * Returns null when the face's UV rectangle is too small, so callers must drop null results.
     * The direction argument only picks which box corners are used; the quad's own facing is
     * computed from the corners after all transforms.
     *
     * @param light     block light the quad emits, 0 to 15
     * @param uvShrink  share of the UV rectangle taken off towards its centre, 0 for none
     * @param tintIndex the quad's tint index, -1 for none
     * @param push      pixels each side of the box is moved outwards, indexed by
     *                  {@link Direction#get3DDataValue()}; null for none
     */
    public BakedQuad bakeQuad(
      BBModelParts.Element element,
      BlockbenchLoader.BlockbenchSetting settings,
      BBModelParts.Locator rootNode,
      BBModelParts.UVCoordinate uvs,
      BBModelParts.Resolution resolution,
      TextureAtlasSprite texture,
      Direction direc,
      Matrix4f modelTransform,
      int light,
      float uvShrink,
      int tintIndex,
      float[] push)
    {
        float uWidth = Math.abs(uvs.u1 - uvs.u0);
        float vHeight = Math.abs(uvs.v1 - uvs.v0);

        // The area is in texture pixels, measured before normalising. A 0.05 by 0.1 rectangle has
        // an area of 0.005 and is dropped, and so is a 0 by 5 strip.
        float uvArea = uWidth * vHeight;
        // filter out quads with (almost) zero uv area
        if(uvArea < 0.01f)
            return null;

        float[] shape = this.setupShape(element.from, element.to, element.inflate, push);
        Vector3f[] corners = new Vector3f[4];
        long[] uv = new long[4];
        for(int i = 0; i < 4; i++)
        {
            corners[i] = this.bakeVertex(i, rootNode, direc, settings, shape, modelTransform, element);
            uv[i] = this.vertexUv(i, settings, texture, uvs, resolution, uvShrink);
        }
        Direction direction = this.calculateFacing(corners);
        boolean translucent = settings.transparency;
        BakedQuad.MaterialInfo material = MATERIALS.computeIfAbsent(
                new MaterialKey(texture, translucent, tintIndex, element.shade, light),
                k -> new BakedQuad.MaterialInfo(k.sprite(),
                        k.translucent() ? ChunkSectionLayer.TRANSLUCENT : ChunkSectionLayer.CUTOUT,
                        k.translucent() ? Sheets.translucentBlockItemSheet() : Sheets.cutoutBlockItemSheet(),
                        k.tint(), k.shade(), k.light()));
        return DecoQuads.of(corners[0], corners[1], corners[2], corners[3], uv[0], uv[1], uv[2], uv[3],
                direction, material);
    }

    private Vector3f bakeVertex(
      int index,
      BBModelParts.Locator rootNode,
      Direction direction,
      BlockbenchLoader.BlockbenchSetting setting,
      float[] positions,
      Matrix4f transformationMatrix,
      BBModelParts.Element element
    )
    {
        // picks the corner of the box for this vertex of the face
        BlockbenchBakery.FaceInfo.VertexInfo vertexInfo = BlockbenchBakery.FaceInfo.fromFacing(direction).getVertexInfo(index);
        // The VertexInfo fields are indices into the bounds from setupShape, not coordinates.
        Vector3 pos = new Vector3(positions[vertexInfo.xFace], positions[vertexInfo.yFace], positions[vertexInfo.zFace]);

        // Transform the vertex based on the model's rotation settings
        applyElementRotation(pos, element);

        // scale the model
        Matrix4 mat4 = new Matrix4();
        // Scaling runs after the element rotation, so rotation origins stay in unscaled block
        // units. It scales about 0,0,0, not about the block centre.
        applyTransform(pos, mat4.setToScaling(setting.scale, setting.scale, setting.scale));

        // With scale 1, a corner at 0,0,0 ends up at 0.5, 0, 0.5, which centres the model in x and
        // z.
        applyTransform(pos, mat4.setToTranslation(0.5f, 0.0f, 0.5f));

        // The root locator's position is in pixels and is subtracted after scaling, so it is not
        // scaled; a position of 8,0,8 shifts every vertex by -0.5, 0, -0.5.
        if(rootNode != null && rootNode.position != null)
        {
            applyTransform(pos, mat4.setToTranslation(-rootNode.position.x / 16.0f, -rootNode.position.y / 16.0f, -rootNode.position.z / 16.0f));
        }

        // this should actually apply the model rotation to the pos values.
        applyModelRotation(pos, new Vector3(0.5f, 0.5f, 0.5f), transformationMatrix);
        return new Vector3f(pos.x, pos.y, pos.z);
    }

    /**
     * Treats pos as a point with w = 1 in a column-major matrix, so val[12..14] is the
     * translation. The bottom row is never read, so only affine matrices map correctly.
     */
    private void applyTransform(Vector3 pos, Matrix4 trans)
    {
        pos.set(
          trans.val[0] * pos.x + trans.val[4] * pos.y + trans.val[8] * pos.z + trans.val[12] * 1,
          trans.val[1] * pos.x + trans.val[5] * pos.y + trans.val[9] * pos.z + trans.val[13] * 1,
          trans.val[2] * pos.x + trans.val[6] * pos.y + trans.val[10] * pos.z + trans.val[14] * 1
        );
    }

    // rotation handling
    private void rotateVertexBy(Vector3 pos, Vector3 origin, Matrix4 mat4)
    {
        // Rotates about origin by moving origin to 0,0,0, transforming, then moving back.
        Vector3 delta = new Vector3(
          pos.x - origin.x,
          pos.y - origin.y,
          pos.z - origin.z
        );
        this.applyTransform(delta, mat4);
        pos.set(delta.x + origin.x, delta.y + origin.y, delta.z + origin.z);
    }

    /**
     * The same for a JOML matrix. With w = 1 any translation in the matrix also applies, and the
     * resulting w is dropped without dividing by it.
     */
    private void rotateVertexBy(Vector3 pos, Vector3 origin, Matrix4f mat4)
    {
        Vector4f delta = new Vector4f(
          pos.x - origin.x,
           pos.y - origin.y,
           pos.z - origin.z,
           1.0f
          );
        delta.mul(mat4);
        pos.set(delta.x() + origin.x, delta.y() + origin.y, delta.z() + origin.z);
    }

    private void applyModelRotation(Vector3 pos, Vector3 rot, Matrix4f transformationMatrix)
    {
        // The identity leaves the vertex unchanged, so it is skipped. Any other matrix turns the
        // vertex about the block centre 0.5, 0.5, 0.5.
        if (!transformationMatrix.equals(new Matrix4f()))
        {
            rotateVertexBy(pos, rot, transformationMatrix);
        }
    }

    /**
     * Rotates first about the element's own origin, then about each enclosing group's origin from
     * the innermost outward, so outer groups carry their rotated children. Each level needs a
     * non-null origin and rotation.
     */
    private void applyElementRotation(Vector3 pos, BBModelParts.Element element)
    {
        Vector3 origin = element.origin;
        Vector3 rotation = element.rotation;
        BBModelParts.OutlinerGroup parent = element.parent;
        Quaternion quaternion = new Quaternion();
        // loop up the parent tree and apply rotations, each around its own origin.
        while(true) {
            // Origins are in pixels, so 8,8,8 becomes 0.5,0.5,0.5. Axes apply in X, Y, Z order,
            // and a zero angle is skipped.
            Vector3 originWorld = new Vector3(origin.x / 16.0f, origin.y / 16.0f, origin.z / 16.0f);
            // X
            if(rotation.x != 0.0f)
            {
                quaternion.set(Vector3.X, rotation.x);
                rotateVertexBy(pos, originWorld, new Matrix4(quaternion));
            }
            // Y
            if(rotation.y != 0.0f)
            {
                quaternion.set(Vector3.Y, rotation.y);
                rotateVertexBy(pos, originWorld, new Matrix4(quaternion));
            }
            // Z
            if(rotation.z != 0.0f)
            {
                quaternion.set(Vector3.Z, rotation.z);
                rotateVertexBy(pos, originWorld, new Matrix4(quaternion));
            }

            // move to next parent or if finished exit loop
            if (parent == null)
            {
                break;
            }
            origin = parent.origin;
            rotation = parent.rotation;
            parent = parent.parent;
        }
    }

    private long vertexUv(int index, BlockbenchLoader.BlockbenchSetting setting, TextureAtlasSprite texture,
                          BBModelParts.UVCoordinate uvs, BBModelParts.Resolution resolution, float uvShrink)
    {
        float u, v;
        // A rectangle given with u1 < u0 or v1 < v0 is mirrored. setting.flipV toggles the
        // vertical mirror again, so a V-inverted face with flipV set comes out unmirrored.
        boolean uInverted = uvs.u1 < uvs.u0;
        boolean vInverted = uvs.v1 < uvs.v0;
        float uMin = Math.min(uvs.u0,uvs.u1);
        float uMax = Math.max(uvs.u0,uvs.u1);
        float vMin = Math.min(uvs.v0,uvs.v1);
        float vMax = Math.max(uvs.v0,uvs.v1);
        boolean flipU = uInverted ^ setting.flipU;
        boolean flipV = vInverted ^ setting.flipV;

        // The corners take UVs in the order FaceInfo lists them: 0 and 1 sit on one u edge and 2
        // and 3 on the other, while 0 and 3 share a v.
        u = (index < 2) != flipU ? uMin : uMax;
        v = (index == 1 || index == 2) != flipV ? vMax : vMin;
        // A shrink moves each corner towards the rectangle's centre by that share of its size.
        u += ((uMin + uMax) / 2 - u) * uvShrink;
        v += ((vMin + vMax) / 2 - v) * uvShrink;

        // UVs are in pixels of the model's resolution. For example, u = 8 at width 16 gives 0.5,
        // which lands halfway between the two u values read from texture.
        float normalizedU = u / (float)resolution.width;
        float normalizedV = v / (float)resolution.height;
        float spriteU = texture.getU0() + ((texture.getU1() - texture.getU0()) * (normalizedU));
        float spriteV = texture.getV0() + ((texture.getV1() - texture.getV0()) * (normalizedV));
        return UVPair.pack(spriteU, spriteV);
    }

    /**
     * box bounds in block units: min x, y, z followed by max x, y, z. Inflate grows each side by
     * half its value: from.x 0, to.x 16 and inflate 2 give -1/16 to 17/16; a push moves its side
     * outwards by that many pixels.
     */
    private float[] setupShape(Vector3 from, Vector3 to, float inflate, float[] push)
    {
        float[] bounds = new float[6];
        bounds[FaceInfo.Constants.MIN_X] = (from.x - inflate / 2.0f - push(push, Direction.WEST)) / 16.0f;
        bounds[FaceInfo.Constants.MIN_Y] = (from.y - inflate / 2.0f - push(push, Direction.DOWN)) / 16.0f;
        bounds[FaceInfo.Constants.MIN_Z] = (from.z - inflate / 2.0f - push(push, Direction.NORTH)) / 16.0f;
        bounds[FaceInfo.Constants.MAX_X] = (to.x + inflate / 2.0f + push(push, Direction.EAST)) / 16.0f;
        bounds[FaceInfo.Constants.MAX_Y] = (to.y + inflate / 2.0f + push(push, Direction.UP)) / 16.0f;
        bounds[FaceInfo.Constants.MAX_Z] = (to.z + inflate / 2.0f + push(push, Direction.SOUTH)) / 16.0f;
        return bounds;
    }

    private static float push(float[] push, Direction side)
    {
        return push == null || push.length <= side.get3DDataValue() ? 0f : push[side.get3DDataValue()];
    }

    /**
     * The FaceInfo winding makes this cross product point out of the box; for example, the UP
     * corners give 0,1,0. The direction with the largest positive dot wins.
     */
    private Direction calculateFacing(Vector3f[] corners)
    {
        // the quad has 4 vertices, we need only the first 3 to calculate the facing
        Vector3f delta1 = new Vector3f(corners[0]).sub(corners[1]);
        Vector3f delta2 = new Vector3f(corners[2]).sub(corners[1]);
        // A degenerate quad gives a zero cross product. Every dot is then 0, and the fallback
        // below is used.
        Vector3f cross = delta2.cross(delta1);
        if (cross.lengthSquared() > 0) cross.normalize();

        Direction direction = null;
        float bestDot = 0.0f;
        for(Direction direc : Direction.values())
        {
            float dot = cross.dot(direc.getStepX(), direc.getStepY(), direc.getStepZ());
            // The strict comparison keeps the first of equally good directions in values() order.
            if(dot > bestDot)
            {
                bestDot = dot;
                direction = direc;
            }
        }

        return direction == null ? Direction.UP : direction; // fall back to up
    }

    /**
     * Lists, for each facing, four box corners in quad order. Both vertexUv's UV order and
     * calculateFacing's winding depend on this order.
     */
    private static class FaceInfo
    {
        private final VertexInfo[] vertexInfos;

        private FaceInfo(VertexInfo[] vertexInfos)
        {
            this.vertexInfos = vertexInfos;
        }

        public BlockbenchBakery.FaceInfo.VertexInfo getVertexInfo(int index)
        {
            return this.vertexInfos[index];
        }

        public static BlockbenchBakery.FaceInfo fromFacing(Direction direction)
        {
            return switch(direction)
              {
                  case DOWN ->
                    new BlockbenchBakery.FaceInfo(new BlockbenchBakery.FaceInfo.VertexInfo[]{
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MIN_X, Constants.MIN_Y, Constants.MAX_Z),
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MIN_X, Constants.MIN_Y, Constants.MIN_Z),
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MAX_X, Constants.MIN_Y, Constants.MIN_Z),
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MAX_X, Constants.MIN_Y, Constants.MAX_Z)
                    });
                  case UP ->
                    new BlockbenchBakery.FaceInfo(new BlockbenchBakery.FaceInfo.VertexInfo[]{
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MIN_X, Constants.MAX_Y, Constants.MIN_Z),
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MIN_X, Constants.MAX_Y, Constants.MAX_Z),
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MAX_X, Constants.MAX_Y, Constants.MAX_Z),
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MAX_X, Constants.MAX_Y, Constants.MIN_Z)
                    });
                  case NORTH ->
                    new BlockbenchBakery.FaceInfo(new BlockbenchBakery.FaceInfo.VertexInfo[]{
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MAX_X, Constants.MAX_Y, Constants.MIN_Z),
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MAX_X, Constants.MIN_Y, Constants.MIN_Z),
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MIN_X, Constants.MIN_Y, Constants.MIN_Z),
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MIN_X, Constants.MAX_Y, Constants.MIN_Z)
                    });
                  case SOUTH ->
                    new BlockbenchBakery.FaceInfo(new BlockbenchBakery.FaceInfo.VertexInfo[]{
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MIN_X, Constants.MAX_Y, Constants.MAX_Z),
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MIN_X, Constants.MIN_Y, Constants.MAX_Z),
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MAX_X, Constants.MIN_Y, Constants.MAX_Z),
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MAX_X, Constants.MAX_Y, Constants.MAX_Z)
                    });
                  case WEST ->
                    new BlockbenchBakery.FaceInfo(new BlockbenchBakery.FaceInfo.VertexInfo[]{
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MIN_X, Constants.MAX_Y, Constants.MIN_Z),
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MIN_X, Constants.MIN_Y, Constants.MIN_Z),
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MIN_X, Constants.MIN_Y, Constants.MAX_Z),
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MIN_X, Constants.MAX_Y, Constants.MAX_Z)
                    });
                  case EAST ->
                    new BlockbenchBakery.FaceInfo(new BlockbenchBakery.FaceInfo.VertexInfo[]{
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MAX_X, Constants.MAX_Y, Constants.MAX_Z),
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MAX_X, Constants.MIN_Y, Constants.MAX_Z),
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MAX_X, Constants.MIN_Y, Constants.MIN_Z),
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MAX_X, Constants.MAX_Y, Constants.MIN_Z)
                    });
              };
        }

        public static class VertexInfo {
            public final int xFace;
            public final int yFace;
            public final int zFace;

            VertexInfo(int x, int y, int z)
            {
                this.xFace = x;
                this.yFace = y;
                this.zFace = z;
            }
        }

        // indices into the bounds array built by setupShape
        public static class Constants
        {
            public static final int MIN_X = 0;
            public static final int MIN_Y = 1;
            public static final int MIN_Z = 2;
            public static final int MAX_X = 3;
            public static final int MAX_Y = 4;
            public static final int MAX_Z = 5;
        }
    }
}
