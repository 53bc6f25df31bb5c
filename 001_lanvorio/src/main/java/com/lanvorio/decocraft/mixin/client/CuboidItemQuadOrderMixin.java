/*
 * Intercepts the quad collection baked for a cuboid item model and, when needed, returns a rebuilt
 * one with all solid quads ahead of the translucent ones. decocraft$needsOrder decides from the
 * flat quad list: only models with at least one decocraft-namespace sprite and a solid quad after
 * a translucent one are rebuilt, and every other collection is returned as is. The rebuild keeps
 * each quad's face direction and its relative order within its group.
 */
package com.lanvorio.decocraft.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import java.util.List;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.core.Direction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Reorders the baked quads of cuboid item models that use DecoCraft sprites
 * so that all solid quads come before the see-through ones, when a solid quad
 * would otherwise follow a see-through quad.
 */
@Mixin(targets = "net.minecraft.client.renderer.item.CuboidItemModelWrapper$Unbaked")
public abstract class CuboidItemQuadOrderMixin {
    @ModifyExpressionValue(
            method = "bake",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/resources/model/ResolvedModel;bakeTopGeometry(Lnet/minecraft/client/resources/model/sprite/TextureSlots;Lnet/minecraft/client/resources/model/ModelBaker;Lnet/minecraft/client/renderer/block/dispatch/ModelState;)Lnet/minecraft/client/resources/model/geometry/QuadCollection;"),
            require = 0)
    private QuadCollection decocraft$solidBeforeSeeThrough(QuadCollection quads) {
        if (quads == null) {
            return quads;
        }
        List<BakedQuad> all = quads.getAll();
        if (!decocraft$needsOrder(all)) {
            return quads;
        }

        QuadCollection.Builder out = new QuadCollection.Builder();
        // Two passes, solid then translucent, each adding unculled quads first and then culled
        // quads in Direction.values() order; e.g. quads T, S become S, T.
        for (boolean seeThrough : new boolean[] { false, true }) {
            for (BakedQuad quad : quads.getQuads(null)) {
                if (decocraft$seeThrough(quad) == seeThrough) {
                    out.addUnculledFace(quad);
                }
            }
            for (Direction direction : Direction.values()) {
                for (BakedQuad quad : quads.getQuads(direction)) {
                    if (decocraft$seeThrough(quad) == seeThrough) {
                        out.addCulledFace(direction, quad);
                    }
                }
            }
        }
        return out.build();
    }

    @Unique
    private static boolean decocraft$needsOrder(List<BakedQuad> all) {
        boolean ours = false;
        boolean seenSeeThrough = false;
        boolean solidAfter = false;
        for (BakedQuad quad : all) {
            // Once one decocraft sprite is found the namespace comparison stops running.
            if (!ours && "decocraft".equals(quad.materialInfo().sprite().contents().name().getNamespace())) {
                ours = true;
            }
            if (decocraft$seeThrough(quad)) {
                seenSeeThrough = true;
            } else if (seenSeeThrough) {
                solidAfter = true;
            }
        }
        return ours && solidAfter;
    }

    @Unique
    private static boolean decocraft$seeThrough(BakedQuad quad) {
        // Only the TRANSLUCENT layer counts as see-through; quads on every other layer are treated
        // as solid.
        return quad.materialInfo().layer() == ChunkSectionLayer.TRANSLUCENT;
    }
}
