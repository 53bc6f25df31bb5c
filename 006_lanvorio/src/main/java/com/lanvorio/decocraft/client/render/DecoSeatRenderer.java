/*
 * Renders seat entities as nothing: the texture lookup returns null, and the method that receives
 * the entity's name text has an empty body.
 */
package com.lanvorio.decocraft.client.render;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.lanvorio.decocraft.common.entities.DecoSeatEntity;

import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.ITextComponent;

public class DecoSeatRenderer extends EntityRenderer<DecoSeatEntity> {

    public DecoSeatRenderer(EntityRendererManager manager) {
        super(manager);
    }

    /**
     * Returns null rather than a texture location, so no texture is tied to a seat.
     */
    @Override
    public ResourceLocation func_110775_a(DecoSeatEntity entity) {
        return null;
    }

    /**
     * The empty body means nothing is done with the name component, matrix or buffer passed in.
     */
    @Override
    protected void func_225629_a_(DecoSeatEntity entity, ITextComponent name, MatrixStack matrix, IRenderTypeBuffer buffer, int packedLightIn) {

    }
}
