/*
 * Renders a record player through the composite renderer, turning its composite layer on while a
 * disc is inserted and pointing that layer at the disc's texture.
 */
package com.lanvorio.decocraft.client.render.animated;

import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.common.tileentities.RecordPlayerTileEntity;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Renders the record player, showing the inserted disc as its composite.
 */
public class RecordPlayerRenderer extends CompositeRenderer {

    public RecordPlayerRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void extractRenderState(AnimatedTileEntity te, AnimatedRenderer.AnimatedRenderState s, float partialTicks, Vec3 cameraPosition,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumblingOverlay) {
        // The base extraction runs first so these two fields override whatever it set; the type
        // checks let other block entities or state types pass through with the base result.
        super.extractRenderState(te, s, partialTicks, cameraPosition, crumblingOverlay);
        if (te instanceof RecordPlayerTileEntity player && s instanceof CompositeRenderState cs) {
            cs.hasComposite = player.hasDisc();
            cs.compositeTextureName = player.getDiscTextureName();
        }
    }

}
