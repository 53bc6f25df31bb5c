/*
 * Draws a baked model for each stored underlay during a world render pass. renderUnderlays reads
 * the world's underlay map from UnderlayManager, skips invalid or distant entries, and hands each
 * one to renderUnderlay. renderUnderlay gets a model from getBakedModel, moves the matrix stack to
 * the block relative to the camera, turns it by the stored facing and writes its quads into one
 * layer's buffer. Baked models live in a static cache keyed by material id, which is emptied
 * whenever the client's missing-model instance changes. The shared buffers are flushed once, after
 * all entries are drawn.
 */
package com.lanvorio.decocraft.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.underlay.UnderlayData;
import com.lanvorio.decocraft.common.underlay.UnderlayManager;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBUnbakedModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1087;
import net.minecraft.class_1921;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5819;
import net.minecraft.class_761;
import net.minecraft.class_777;
import net.minecraft.class_7833;

/**
 * Draws each stored underlay's baked model during a world render callback. Models are baked once
 * per material id and kept until the client's baked models are reloaded.
 */
public class UnderlayWorldRenderer {
    
    /**
     * Only successful bakes are stored, so a material whose lookup or bake gives null is tried
     * again, and logged again, on each call.
     */
    private static final Map<String, class_1087> MODEL_CACHE = new HashMap<>();
    /**
     * Missing model seen when the cache was filled. It is replaced on every resource reload.
     */
    private static class_1087 cachedMissingModel;
    /**
     * Shared by every quad lookup in renderUnderlay.
     */
    private static final class_5819 random = class_5819.method_43047();
    
    public static void renderUnderlays(WorldRenderContext context) {
        class_310 client = class_310.method_1551();
        // With no world loaded there is no UnderlayManager to ask, so nothing is drawn.
        if (client.field_1687 == null) return;
        
        UnderlayManager manager = UnderlayManager.get(client.field_1687);
        Map<class_2338, UnderlayData> underlays = manager.getAllUnderlays();
        
        // This early return also skips the flushes and the disableBlend call below.
        if (underlays.isEmpty()) return;
        
        class_4587 matrices = context.matrixStack();
        class_243 camera = context.camera().method_19326();
        class_4597.class_4598 immediate = client.method_22940().method_23000();
        
        for (Map.Entry<class_2338, UnderlayData> entry : underlays.entrySet()) {
            class_2338 pos = entry.getKey();
            UnderlayData data = entry.getValue();
            
            // getMaterialId and getFacing are read only for entries that pass isValid.
            if (!data.isValid()) continue;
            
            // Skip if too far away
            if (pos.method_19770(camera) > 4096) continue;
            
            renderUnderlay(matrices, immediate, pos, data, context.world(), camera);
        }
        
        // Flush the immediate consumer
        immediate.method_22994(class_1921.method_23577());
        // renderUnderlay writes only to the layer flushed here; the other three flushes draw
        // whatever else was queued in their layers.
        immediate.method_22994(class_1921.method_23581());
        immediate.method_22994(class_1921.method_23579());
        immediate.method_22994(class_1921.method_23583());
        
        // Blending is left off after the flushes.
        RenderSystem.disableBlend();
    }
    
    /**
     * When no model can be found, it returns before the push, so the stack is only pushed when the
     * matching pop at the end will also run.
     */
    private static void renderUnderlay(
        class_4587 matrices,
        class_4597 consumers,
        class_2338 pos,
        UnderlayData data,
        class_1937 world,
        class_243 camera
    ) {
        String materialId = data.getMaterialId();
        class_1087 model = getBakedModel(materialId);
        
        if (model == null) {
            return;
        }
        
        matrices.method_22903();
        // The offset is block position minus camera position, for example block x 10 with camera x
        // 8.5 gives 1.5.
        matrices.method_22904(
            pos.method_10263() - camera.field_1352,
            pos.method_10264() - camera.field_1351,
            pos.method_10260() - camera.field_1350
        );
        
        class_2350 facing = data.getFacing();
        applyDirectionRotation(matrices, facing);
        
        // Get light level
        int light = class_761.method_23794(world, pos);
        
        class_4588 vertexConsumer = consumers.getBuffer(class_1921.method_23581());
        
        // A null side asks for the quads with no cull face, and the loop below adds each side's
        // quads, so all of the model's quads are written.
        List<class_777> quads = model.method_4707(null, null, random);
        for (class_777 quad : quads) {
            vertexConsumer.method_22919(
                matrices.method_23760(),
                quad,
                1.0f, 1.0f, 1.0f, 1.0f,
                light,
                class_4608.field_21444
            );
        }

        // Render the quads of each face direction
        for (class_2350 dir : class_2350.values()) {
            List<class_777> faceQuads = model.method_4707(null, dir, random);
            for (class_777 quad : faceQuads) {
                vertexConsumer.method_22919(
                    matrices.method_23760(),
                    quad,
                    1.0f, 1.0f, 1.0f, 1.0f,
                    light,
                    class_4608.field_21444
                );
            }
        }

        
        // Without this pop, each underlay's translation and rotation would add to the next one's.
        matrices.method_22909();
    }

    
    /**
     * Returns the cached or newly baked model, or null when the BBModel or material entry is
     * missing or baking gives null.
     */
    private static class_1087 getBakedModel(String materialId) {
        class_1087 missingModel = class_310.method_1551().method_1554().method_4744();
        // Checked by identity: a new missing-model instance means the baked models were reloaded,
        // so every cached model is dropped.
        if (missingModel != cachedMissingModel) {
            MODEL_CACHE.clear();
            cachedMissingModel = missingModel;
        }
        // Nulls are never put in the cache, so a hit always returns a model.
        if (MODEL_CACHE.containsKey(materialId)) {
            return MODEL_CACHE.get(materialId);
        }
        
        // Get the BBModel
        BBModel bbModel = ModuleBlocks.MAT_TO_BB_MODEL.get(materialId);
        if (bbModel == null) {
            System.err.println("[UnderlayWorldRenderer] BBModel not found for: " + materialId);
            return null;
        }
        
        // Get material entry
        JsonContainer.Entry entry = ModuleBlocks.MAT_TO_ENTRY.get(materialId);
        // The entry is only checked for presence here; it is not passed to the bake.
        if (entry == null) {
            System.err.println("[UnderlayWorldRenderer] Entry not found for: " + materialId);
            return null;
        }
        
        class_310 client = class_310.method_1551();
        
        // Create an unbaked model helper
        BBUnbakedModel unbakedModel = new BBUnbakedModel(materialId, bbModel);
        
        // Bake the model
        class_1087 bakedModel = unbakedModel.method_4753(null, spriteId -> 
            client.method_1554()
                .method_24153(spriteId.method_24144())
                .method_4608(spriteId.method_24147()),
            null
        );
        
        // A null bake is not cached, so the next call for this id tries again.
        if (bakedModel != null) {
            MODEL_CACHE.put(materialId, bakedModel);
        }
        
        return bakedModel;
    }

    /**
     * Turns the model about the block centre; the field_11043 case and any facing not listed leave
     * it unrotated.
     */
    private static void applyDirectionRotation(class_4587 matrices, class_2350 facing) {
        matrices.method_22904(0.5, 0.5, 0.5);
        
        switch (facing) {
            case field_11043:
                break;
            case field_11034:
                matrices.method_22907(class_7833.field_40716.rotationDegrees(-90));
                break;
            case field_11035:
                matrices.method_22907(class_7833.field_40716.rotationDegrees(180));
                break;
            case field_11039:
                matrices.method_22907(class_7833.field_40716.rotationDegrees(90));
                break;
            default:
                break;
        }
        
        // Undoes the centre offset, so the rotation pivots on the block centre and not on its
        // corner.
        matrices.method_22904(-0.5, -0.5, -0.5);
    }
}
