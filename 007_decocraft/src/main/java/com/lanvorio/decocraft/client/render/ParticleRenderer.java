/*
 * Draws the particle effects attached to a DecocraftTileEntity whose block is a DecocraftBlock
 * carrying a BBModel. The render method returns early when the method_11002 check fails, when meta
 * is null or when there is no model, then reads the block's facing and hands off to
 * renderParticles. That fetches or builds the emitter map for this position from
 * ParticleEmitterManager and asks the manager to advance it. It then draws each emitter through
 * SnowstormParticleRenderer, relative to the block centre and the camera position.
 */
package com.lanvorio.decocraft.client.render;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.common.tileentities.DecocraftTileEntity;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.particles.ParticleEmitterManager;
import com.lanvorio.decocraft.particles.SnowstormEmitter;
import com.lanvorio.decocraft.particles.SnowstormParticleRenderer;

import java.util.Map;

import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2741;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5614;
import net.minecraft.class_827;

public class ParticleRenderer implements class_827<DecocraftTileEntity> {

    /**
     * The context is accepted but not stored; the renderer has no fields, so all emitter state
     * lives in ParticleEmitterManager, keyed by block position.
     */
    public ParticleRenderer(class_5614.class_5615 context) {
    }

    @Override
    public void method_3569(DecocraftTileEntity tileEntity, float partialTick, class_4587 matrices,
                      class_4597 vertexConsumers, int light, int overlay) {
        if (!tileEntity.method_11002()) {
            return;
        }

        // meta is only checked for null and not otherwise used, so a tile entity without meta
        // shows no particles even if its model has anchors.
        JsonContainer.Entry meta = tileEntity.meta;
        if (meta == null) {
            return;
        }

        BBModel bbModel = null;
        // The model comes from the block rather than the tile entity; any other block class leaves
        // bbModel null and nothing is drawn.
        if (tileEntity.method_11010().method_26204() instanceof DecocraftBlock) {
            DecocraftBlock block = (DecocraftBlock) tileEntity.method_11010().method_26204();
            bbModel = block.model;
        }

        if (bbModel == null) {
            return;
        }

        // field_11035 is the fallback when the state lacks the field_12481 property, and it
        // selects the (-0.5, 0, -0.5) offset in ParticleEmitterManager.
        class_2350 facing = class_2350.field_11035;
        if (tileEntity.method_11010().method_28498(class_2741.field_12481)) {
            facing = (class_2350) tileEntity.method_11010().method_11654(class_2741.field_12481);
        }

        renderParticles(tileEntity, bbModel, matrices, vertexConsumers, light, facing);
    }

    private void renderParticles(DecocraftTileEntity tileEntity, BBModel bbModel, class_4587 matrices,
                                 class_4597 vertexConsumers, int light, class_2350 facing) {
        // The first call for a position builds and caches the emitters; later calls return the
        // cached map.
        Map<String, SnowstormEmitter> emitters = ParticleEmitterManager.getOrCreateEmitters(tileEntity.method_11016(), bbModel);
        if (emitters == null || emitters.isEmpty()) {
            return;
        }

        // Block corner position, shifted to the horizontal centre of the block
        class_243 blockWorldPos = class_243.method_24954(tileEntity.method_11016()).method_1031(0.5, 0.0, 0.5);

        // Emitters advance from the render path, and the manager's 50 ms gate keeps repeated calls
        // within one interval from stepping them again.
        ParticleEmitterManager.tickEmitters(tileEntity.method_11016(), bbModel, blockWorldPos, facing);

        class_4184 camera = class_310.method_1551().field_1773.method_19418();
        class_243 cameraPos = camera.method_19326();

        // The push/pop pair restores the matrix stack after SnowstormParticleRenderer.render runs
        // for each emitter.
        matrices.method_22903();

        for (Map.Entry<String, SnowstormEmitter> entry : emitters.entrySet()) {
            SnowstormEmitter emitter = entry.getValue();
            SnowstormParticleRenderer.render(emitter, matrices, vertexConsumers, light, blockWorldPos, cameraPos);
        }

        matrices.method_22909();
    }
}
