// Stand-in of the host (NeoForge): the normals of a baked quad's four vertices, each packed as signed bytes x | y << 8 | z << 16.
package net.neoforged.neoforge.client.model.quad;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public record BakedNormals(int normal0, int normal1, int normal2, int normal3) {
    /** No normal given: zero, so the renderer falls back to the face direction. */
    public static final BakedNormals UNSPECIFIED = new BakedNormals(0, 0, 0, 0);

    public static BakedNormals of(int packedNormal) {
        return packedNormal == 0 ? UNSPECIFIED : new BakedNormals(packedNormal, packedNormal, packedNormal, packedNormal);
    }

    public static BakedNormals of(int normal0, int normal1, int normal2, int normal3) {
        return new BakedNormals(normal0, normal1, normal2, normal3);
    }

    public int normal(int vertex) {
        return switch (vertex) {
            case 0 -> normal0;
            case 1 -> normal1;
            case 2 -> normal2;
            case 3 -> normal3;
            default -> throw new IndexOutOfBoundsException(vertex);
        };
    }

    public boolean isUnspecified() {
        return normal0 == 0 && normal1 == 0 && normal2 == 0 && normal3 == 0;
    }

    /** The unit normal of the quad's plane (cross product of its diagonals), packed. */
    public static int computeQuadNormal(Vector3fc v0, Vector3fc v1, Vector3fc v2, Vector3fc v3) {
        Vector3f a = new Vector3f(v2).sub(v0);
        Vector3f b = new Vector3f(v3).sub(v1);
        Vector3f n = a.cross(b);
        if (n.lengthSquared() == 0.0F) {
            return 0;
        }
        n.normalize();
        return pack(n.x, n.y, n.z);
    }

    public static int pack(float x, float y, float z) {
        return (toByte(x) & 0xFF) | (toByte(y) & 0xFF) << 8 | (toByte(z) & 0xFF) << 16;
    }

    private static byte toByte(float value) {
        return (byte) Math.round(Math.clamp(value, -1.0F, 1.0F) * 127.0F);
    }

    public static float unpackX(int packed) {
        return ((byte) packed) / 127.0F;
    }

    public static float unpackY(int packed) {
        return ((byte) (packed >> 8)) / 127.0F;
    }

    public static float unpackZ(int packed) {
        return ((byte) (packed >> 16)) / 127.0F;
    }
}
