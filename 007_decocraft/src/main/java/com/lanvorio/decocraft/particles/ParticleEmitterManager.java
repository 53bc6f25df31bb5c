/*
 * Keeps particle emitters and their last step time per block position in two static concurrent
 * maps shared by every caller. getOrCreateEmitters builds one SnowstormEmitter per loadable
 * particle anchor of a BBModel on the first request and caches the map, even when it is empty.
 * tickEmitters then advances those emitters at most once per 50 ms. It places each one at its
 * anchor origin, converted from sixteenths to blocks, rotated by the block facing and offset from
 * the block centre. removeEmitters and clearAll drop the cached state, so the next request
 * rebuilds it.
 */
package com.lanvorio.decocraft.particles;

import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3300;
import net.minecraft.class_4587;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public class ParticleEmitterManager {

    /**
     * Once a position has an entry, getOrCreateEmitters returns it unchanged, so that position
     * keeps its first model's emitters until removed, whatever BBModel is passed later.
     */
    private static final Map<class_2338, Map<String, SnowstormEmitter>> EMITTERS = new ConcurrentHashMap<>();
    /**
     * Wall-clock milliseconds of the last step per position; no entry means the position has never
     * been stepped.
     */
    private static final Map<class_2338, Long> LAST_TICK_TIME = new ConcurrentHashMap<>();

    public static Map<String, SnowstormEmitter> getOrCreateEmitters(class_2338 pos, BBModel bbModel) {
        if (EMITTERS.containsKey(pos)) {
            return EMITTERS.get(pos);
        }

        Map<String, SnowstormEmitter> emitters = new HashMap<>();

        // The empty map is cached as well, so a model without anchors is not scanned again on
        // later calls.
        if (bbModel.particleAnchors == null || bbModel.particleAnchors.isEmpty()) {
            EMITTERS.put(pos, emitters);
            return emitters;
        }

        class_3300 resourceManager = class_310.method_1551().method_1478();

        for (BBModelParts.ParticleAnchor anchor : bbModel.particleAnchors.values()) {
            SnowstormParticle particleData = SnowstormParticleLoader.loadParticle(
                resourceManager,
                anchor.particleEffect
            );

            // An anchor whose effect loads as null gets no emitter, so the map can hold fewer
            // entries than the model has anchors.
            if (particleData != null) {
                SnowstormEmitter emitter = new SnowstormEmitter(particleData);
                // tickEmitters looks the anchor up again in bbModel.particleAnchors by this name,
                // so an emitter only moves if that name is also a key there; a repeated name keeps
                // the later emitter.
                emitters.put(anchor.name, emitter);
            }
        }

        EMITTERS.put(pos, emitters);
        return emitters;
    }

    public static void tickEmitters(class_2338 pos, BBModel bbModel, class_243 blockWorldPos, class_2350 facing) {
        long currentTime = System.currentTimeMillis();
        Long lastTickTime = LAST_TICK_TIME.get(pos);

        // A call less than 50 ms after the last step is skipped. For example, with the last step
        // at 1000 ms, a call at 1030 is ignored and one at 1070 steps with deltaTime 0.07 s.
        if (lastTickTime != null && currentTime - lastTickTime < 50) {
            return;
        }

        // The first step uses a fixed 0.05 s. There is no upper bound, so a position last stepped
        // 2 s ago advances by 2.0 s at once.
        float deltaTime = lastTickTime != null ? (currentTime - lastTickTime) / 1000.0f : 0.05f;
        // The timestamp is stored before the emitter lookup, so positions with no emitters still
        // record the time.
        LAST_TICK_TIME.put(pos, currentTime);

        Map<String, SnowstormEmitter> emitters = EMITTERS.get(pos);
        if (emitters == null || emitters.isEmpty()) {
            return;
        }

        if (bbModel.particleAnchors == null) {
            return;
        }

        // Tick all emitters with the correct world position
        for (Map.Entry<String, SnowstormEmitter> entry : emitters.entrySet()) {
            String anchorName = entry.getKey();
            SnowstormEmitter emitter = entry.getValue();

            BBModelParts.ParticleAnchor anchor = bbModel.particleAnchors.get(anchorName);
            // An emitter whose anchor is absent from this model is not stepped at all.
            if (anchor != null) {
                // Anchor origins are in sixteenths of a block; for example, origin (8, 4, -8)
                // becomes (0.5, 0.25, -0.5) before rotation.
                double x = anchor.origin.x / 16.0;
                double y = anchor.origin.y / 16.0;
                double z = anchor.origin.z / 16.0;

                class_243 emitterPos = new class_243(x, y, z);

                // Apply block rotation to anchor position
                class_243 rotatedPos = applyBlockFacingTransform(emitterPos, facing);

                // Add to block world position
                class_243 finalWorldPos = blockWorldPos.method_1019(rotatedPos);

                emitter.tick(deltaTime, finalWorldPos);
            }
        }
    }

    /**
     * Unlike getOrCreateEmitters, this returns null for a position with no entry and builds
     * nothing.
     */
    public static Map<String, SnowstormEmitter> getEmitters(class_2338 pos) {
        return EMITTERS.get(pos);
    }

    public static void removeEmitters(class_2338 pos) {
        EMITTERS.remove(pos);
        LAST_TICK_TIME.remove(pos);
    }

    public static void clearAll() {
        EMITTERS.clear();
        LAST_TICK_TIME.clear();
    }

    /**
     * Applies the block's facing rotation to a position,
     * so the particle emitter generation position rotates with the block.
     */
    private static class_243 applyBlockFacingTransform(class_243 pos, class_2350 facing) {
        class_4587 matrices = new class_4587();

        // Apply rotation based on facing direction
        matrices.method_22907(class_7833.field_40715.rotationDegrees(facing.method_10144()));
        matrices.method_22907(class_7833.field_40713.rotationDegrees(180.0f));
        matrices.method_22907(class_7833.field_40717.rotationDegrees(180.0f));

        // Apply translation based on facing direction
        switch (facing) {
            case field_11043:
                matrices.method_22904(0.5, 0.0, 0.5);
                break;
            case field_11035:
                matrices.method_22904(-0.5, 0.0, -0.5);
                break;
            case field_11034:
                matrices.method_22904(0.5, 0.0, -0.5);
                break;
            case field_11039:
                matrices.method_22904(-0.5, 0.0, 0.5);
                break;
            default:
                break;
        }

        // Transform the position vector
        Matrix4f matrix = matrices.method_23760().method_23761();
        // w is 1 so that the matrix's translation part applies; the coordinates are narrowed to
        // float here.
        Vector4f vec = new Vector4f((float)pos.field_1352, (float)pos.field_1351, (float)pos.field_1350, 1.0f);
        vec = matrix.transform(vec);

        return new class_243(vec.x, vec.y, vec.z);
    }
}
