/*
 * Builds a NeoForge BakedQuad from four positions and packed UVs, computing its normal from the
 * corners and using default colors.
 */
package com.lanvorio.decocraft.models.bbmodel;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.neoforged.neoforge.client.model.quad.BakedColors;
import net.neoforged.neoforge.client.model.quad.BakedNormals;

import org.joml.Vector3fc;

/**
 * Baked-quad construction helper. Pure; introduces no state.
 */
public final class DecoQuads {

    private DecoQuads() {
    }

    /**
     * A baked quad with the normal computed from the four corners and the default colors.
     */
    public static BakedQuad of(
        Vector3fc v0, Vector3fc v1, Vector3fc v2, Vector3fc v3,
        long uv0, long uv1, long uv2, long uv3, Direction direction, BakedQuad.MaterialInfo material
    ) {
        // The normal comes from the four corners as given, so their winding order sets which way
        // it faces.
        return new BakedQuad(
            v0, v1, v2, v3, uv0, uv1, uv2, uv3, direction,
            material, BakedNormals.of(BakedNormals.computeQuadNormal(v0, v1, v2, v3)), BakedColors.DEFAULT);
    }
}
