package com.lanvorio.decocraft.models.bbmodel;

import com.lanvorio.decocraft.models.libgdx.Matrix4;
import com.lanvorio.decocraft.models.libgdx.Quaternion;
import com.lanvorio.decocraft.models.libgdx.Vector3;

import net.minecraft.class_1058;
import net.minecraft.class_2350;
import net.minecraft.class_2382;
import net.minecraft.class_777;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Bakes one face of a Blockbench element into a quad, with corners in block units, atlas UVs, and
 * a facing and normal worked out from the transformed corners. It holds no state, so one instance
 * can bake any number of quads.
 */
public class BlockbenchBakery
{
    public BlockbenchBakery()
    {
    }

    /**
     * Returns null when the face's UV rectangle is too small, so callers must drop null results.
     * The direction argument only picks which box corners are used; the quad's own facing is
     * computed from the corners after all transforms.
     */
    public class_777 bakeQuad(
      BBModelParts.Element element,
      BlockbenchLoader.BlockbenchSetting settings,
      BBModelParts.Element rootNode,
      BBModelParts.UVCoordinate uvs,
      BBModelParts.Resolution resolution,
      class_1058 texture,
      class_2350 direc,
      Matrix4f modelTransform)
    {
        float uWidth = Math.abs(uvs.u1 - uvs.u0);
        float vHeight = Math.abs(uvs.v1 - uvs.v0);

        // The area is in texture pixels, measured before normalising. A 0.05 by 0.1 rectangle has
        // an area of 0.005 and is dropped, and so is a 0 by 5 strip.
        float uvArea = uWidth * vHeight;
        // filter out quads with (almost) zero uv area
        if(uvArea < 0.01f)
            return null;

        int[] vertices = this.makeVertices(element, settings, rootNode, uvs, resolution, texture, direc, this.setupShape(element.from, element.to, element.inflate), modelTransform);
        // The facing must come from the fully transformed corners, and the normals are filled from
        // that facing, so these two steps must run in this order.
        class_2350 direction = this.calculateFacing(vertices);
        this.fillNormals(vertices, direction);
        return new class_777(vertices, -1, direction, texture, element.shade);
    }

    // allows us to use matricies to bake the vertex
    private int[] makeVertices(
      BBModelParts.Element element,
      BlockbenchLoader.BlockbenchSetting setting,
      BBModelParts.Element rootNode,
      BBModelParts.UVCoordinate uvs,
      BBModelParts.Resolution resolution,
      class_1058 texture,
      class_2350 direction,
      float[] positions,
      Matrix4f transformationMatrix
    )
    {
        // Four vertices of eight ints each: x, y, z, colour, u, v, light, normal. fillVertex
        // writes the first six slots and fillNormals writes the last two.
        int[] vertices = new int[32];

        for(int i = 0; i < 4; i++)
        {
            this.bakeVertex(vertices, i, rootNode, direction, setting, uvs, resolution, positions, texture, transformationMatrix, element);
        }

        return vertices;
    }

    private void bakeVertex(
      int[] vertices,
      int index,
      BBModelParts.Element rootNode,
      class_2350 direction,
      BlockbenchLoader.BlockbenchSetting setting,
      BBModelParts.UVCoordinate uvs,
      BBModelParts.Resolution resolution,
      float[] positions,
      class_1058 texture,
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

        // apply translations
        if(rootNode != null)
        {
            // The locator's position takes precedence over its from. Either one is in pixels and
            // is subtracted after scaling, so it is not scaled; a position of 8,0,8 shifts every
            // vertex by -0.5, 0, -0.5.
            if(rootNode.position != null)
            {
                applyTransform(pos, mat4.setToTranslation(-rootNode.position.x / 16.0f, -rootNode.position.y / 16.0f, -rootNode.position.z / 16.0f));
            }
            else if(rootNode.from != null)
            {
                applyTransform(pos, mat4.setToTranslation(-rootNode.from.x / 16.0f, -rootNode.from.y / 16.0f, -rootNode.from.z / 16.0f));
            }
        }

        // this should actually apply the model rotation to the pos values.
        applyModelRotation(pos, new Vector3(0.5f, 0.5f, 0.5f), transformationMatrix);
        this.fillVertex(vertices, index, setting, pos, texture, uvs, resolution);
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
        Matrix4f identity = new Matrix4f();
        // The identity leaves the vertex unchanged, so it is skipped. Any other matrix turns the
        // vertex about the block centre 0.5, 0.5, 0.5.
        if (!transformationMatrix.equals(identity))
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

    private void fillVertex(int[] vertices, int index, BlockbenchLoader.BlockbenchSetting setting, Vector3 pos, class_1058 texture, BBModelParts.UVCoordinate uvs, BBModelParts.Resolution resolution)
    {
        int i = index * 8;
        float u, v;
        // A rectangle given with u1 < u0 or v1 < v0 is mirrored. setting.flipV toggles the
        // vertical mirror again, so a V-inverted face with flipV set comes out unmirrored.
        boolean uInverted = uvs.u1 < uvs.u0;
        boolean vInverted = uvs.v1 < uvs.v0;
        float uMin = Math.min(uvs.u0,uvs.u1);
        float uMax = Math.max(uvs.u0,uvs.u1);
        float vMin = Math.min(uvs.v0,uvs.v1);
        float vMax = Math.max(uvs.v0,uvs.v1);
        u = -1;
        v = -1;
        boolean flipU = uInverted;
        boolean flipV = vInverted ^ setting.flipV;

        if(!flipV)
        {
            // The corners take UVs in the order FaceInfo lists them: 0 and 1 sit on one u edge and
            // 2 and 3 on the other, while 0 and 3 share a v.
            switch (index)
            {
                case 0: u = flipU ? uMax : uMin; v = vMin; break;
                case 1: u = flipU ? uMax : uMin; v = vMax; break;
                case 2: u = flipU ? uMin : uMax; v = vMax; break;
                case 3: u = flipU ? uMin : uMax; v = vMin; break;
            }
        }
        else
        {
            switch (index)
            {
                case 0: u = flipU ? uMax : uMin; v = vMax; break;
                case 1: u = flipU ? uMax : uMin; v = vMin; break;
                case 2: u = flipU ? uMin : uMax; v = vMin; break;
                case 3: u = flipU ? uMin : uMax; v = vMax; break;
            }
        }

        // UVs are in pixels of the model's resolution. For example, u = 8 at width 16 gives 0.5,
        // which lands halfway between the two u values read from texture.
        float normalizedU = u / (float)resolution.width;
        float normalizedV = v / (float)resolution.height;
        float spriteU = texture.method_4594() + ((texture.method_4577() - texture.method_4594()) * (normalizedU));
        float spriteV = texture.method_4593() + ((texture.method_4575() - texture.method_4593()) * (normalizedV));

        vertices[i]     = Float.floatToRawIntBits(pos.x);
        vertices[i + 1] = Float.floatToRawIntBits(pos.y);
        vertices[i + 2] = Float.floatToRawIntBits(pos.z);
        vertices[i + 3] = -1;  // packedColor
        vertices[i + 4] = Float.floatToRawIntBits(spriteU);
        vertices[i + 4 + 1] = Float.floatToRawIntBits(spriteV);
    }

    // box bounds in block units: min x, y, z followed by max x, y, z
    private float[] setupShape(Vector3 from, Vector3 to, float inflate)
    {
        float[] bounds = new float[class_2350.values().length];
        // Inflate grows each side by half its value: from.x 0, to.x 16 and inflate 2 give -1/16 to
        // 17/16. The slots are picked by enum ordinal, so they match Constants only while those
        // ordinals run 0 to 5 in this order.
        bounds[class_2350.field_11033.ordinal()] = (from.x - inflate / 2.0f) / 16.0f;
        bounds[class_2350.field_11036.ordinal()] = (from.y - inflate / 2.0f) / 16.0f;
        bounds[class_2350.field_11043.ordinal()] = (from.z - inflate / 2.0f) / 16.0f;
        bounds[class_2350.field_11035.ordinal()] = (to.x + inflate / 2.0f) / 16.0f;
        bounds[class_2350.field_11039.ordinal()] = (to.y + inflate / 2.0f) / 16.0f;
        bounds[class_2350.field_11034.ordinal()] = (to.z + inflate / 2.0f) / 16.0f;
        return bounds;
    }

    /**
     * The FaceInfo winding makes this cross product point out of the box; for example, the UP
     * corners give 0,1,0. The enum value with the largest positive dot wins.
     */
    private class_2350 calculateFacing(int[] vertices)
    {
        // the quad has 4 vertices, we need only the first 3 to calculate the facing
        Vector3 pos1 = new Vector3(
          Float.intBitsToFloat(vertices[0]), // xOffset
          Float.intBitsToFloat(vertices[1]), // yOffset
          Float.intBitsToFloat(vertices[2])  // zOffset
        );
        Vector3 pos2 = new Vector3(
          Float.intBitsToFloat(vertices[8]),
          Float.intBitsToFloat(vertices[9]),
          Float.intBitsToFloat(vertices[10])
        );
        Vector3 pos3 = new Vector3(
          Float.intBitsToFloat(vertices[16]),
          Float.intBitsToFloat(vertices[17]),
          Float.intBitsToFloat(vertices[18])
        );

        Vector3 delta1 = pos1.cpy();
        delta1.sub(pos2);
        Vector3 delta2 = pos3.cpy();
        delta2.sub(pos2);

        Vector3 cross = delta2.cpy();
        cross.crs(delta1);

        // A degenerate quad gives a zero cross product. Every dot is then 0, and the fallback
        // below is used.
        cross.nor();

        class_2350 direction = null;

        float bestDot = 0.0f;

        for(class_2350 direc : class_2350.values())
        {
            Vector3 normal = vec3iToVec3(direc.method_10163());
            float dot = cross.dot(normal);
            // The strict comparison keeps the first of equally good directions in values() order.
            if(dot >= 0.0f && dot > bestDot)
            {
                bestDot = dot;
                direction = direc;
            }
        }

        return direction == null ? class_2350.field_11036 : direction; // fall back to up
    }

    /**
     * Each component becomes a signed byte: 1 gives 0x7F and -1 gives -127, which is 0x81. The top
     * byte stays 0.
     */
    private int packNormal(float x, float y, float z)
    {
        // mask each component to 8 bits so the shifts below don't carry the sign extension
        int nx = ((int)(x * 127)) & 0xFF;
        int ny = ((int)(y * 127)) & 0xFF;
        int nz = ((int)(z * 127)) & 0xFF;

        return nx | ny << 8 | nz << 16;
    }

    private void fillNormals(int[] vertices, class_2350 direction)
    {
        // All four vertices share the flat normal of the computed facing.
        class_2382 normal = direction.method_10163();
        int packedNormal = this.packNormal(normal.method_10263(), normal.method_10264(), normal.method_10260());

        for (int i = 0; i < 4; i++)
        {
            int offset = i * 8;
            vertices[offset + 6] = 0;                // packed light
            vertices[offset + 7] = packedNormal;  // packed normal
        }
    }

    private static Vector3 vec3iToVec3(class_2382 vec3i)
    {
        return new Vector3(vec3i.method_10263(), vec3i.method_10264(), vec3i.method_10260());
    }

    /**
     * Lists, for each facing, four box corners in quad order. Both fillVertex's UV order and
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

        public static BlockbenchBakery.FaceInfo fromFacing(class_2350 direction)
        {
            return switch(direction)
              {
                  case field_11033 -> // DOWN
                    new BlockbenchBakery.FaceInfo(new BlockbenchBakery.FaceInfo.VertexInfo[]{
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MIN_X, Constants.MIN_Y, Constants.MAX_Z),
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MIN_X, Constants.MIN_Y, Constants.MIN_Z),
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MAX_X, Constants.MIN_Y, Constants.MIN_Z),
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MAX_X, Constants.MIN_Y, Constants.MAX_Z)
                    });
                  case field_11036 -> // UP
                    new BlockbenchBakery.FaceInfo(new BlockbenchBakery.FaceInfo.VertexInfo[]{
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MIN_X, Constants.MAX_Y, Constants.MIN_Z),
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MIN_X, Constants.MAX_Y, Constants.MAX_Z),
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MAX_X, Constants.MAX_Y, Constants.MAX_Z),
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MAX_X, Constants.MAX_Y, Constants.MIN_Z)
                    });
                  case field_11043 -> // NORTH
                    new BlockbenchBakery.FaceInfo(new BlockbenchBakery.FaceInfo.VertexInfo[]{
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MAX_X, Constants.MAX_Y, Constants.MIN_Z),
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MAX_X, Constants.MIN_Y, Constants.MIN_Z),
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MIN_X, Constants.MIN_Y, Constants.MIN_Z),
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MIN_X, Constants.MAX_Y, Constants.MIN_Z)
                    });
                  case field_11035 -> // SOUTH
                    new BlockbenchBakery.FaceInfo(new BlockbenchBakery.FaceInfo.VertexInfo[]{
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MIN_X, Constants.MAX_Y, Constants.MAX_Z),
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MIN_X, Constants.MIN_Y, Constants.MAX_Z),
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MAX_X, Constants.MIN_Y, Constants.MAX_Z),
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MAX_X, Constants.MAX_Y, Constants.MAX_Z)
                    });
                  case field_11039 -> // WEST
                    new BlockbenchBakery.FaceInfo(new BlockbenchBakery.FaceInfo.VertexInfo[]{
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MIN_X, Constants.MAX_Y, Constants.MIN_Z),
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MIN_X, Constants.MIN_Y, Constants.MIN_Z),
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MIN_X, Constants.MIN_Y, Constants.MAX_Z),
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MIN_X, Constants.MAX_Y, Constants.MAX_Z)
                    });
                  case field_11034 -> // EAST
                    new BlockbenchBakery.FaceInfo(new BlockbenchBakery.FaceInfo.VertexInfo[]{
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MAX_X, Constants.MAX_Y, Constants.MAX_Z),
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MAX_X, Constants.MIN_Y, Constants.MAX_Z),
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MAX_X, Constants.MIN_Y, Constants.MIN_Z),
                      new BlockbenchBakery.FaceInfo.VertexInfo(Constants.MAX_X, Constants.MAX_Y, Constants.MIN_Z)
                    });
                  // Reached only by an enum value not listed above.
                  default -> throw new IllegalArgumentException();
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
