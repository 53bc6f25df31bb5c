/*
 * Caches Snowstorm particle emitters built from a model's named locators, and advances them each
 * tick. Block emitters and placed emitters share EMITTERS and EMITTER_DATA, keyed by BlockPos or
 * by a String. Entity emitters live in separate maps keyed by String and carry a mutable position
 * and yaw. Callers fetch emitters through the getOrCreate methods, which reuse a cached set when
 * they can and otherwise build one; tickAllEmitters and tickEntityEmitters then move each emitter
 * to its world position. Block entries persist until removeEmitters or clearAll, while
 * String-keyed placed entries must be requested again within PLACED_KEEP_MS or tickAllEmitters
 * drops them.
 */
package com.lanvorio.decocraft.client.particles;

import com.lanvorio.decocraft.common.blocks.DecoSeating;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;
import com.lanvorio.decocraft.models.libgdx.Vector3;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.Vec3;

public class ParticleEmitterManager {

    // Block model emitters (from .bbmodel locators)
    private static final Map<Object, Map<String, SnowstormEmitter>> EMITTERS = new ConcurrentHashMap<>();

    /**
     * Placement of one cached emitter set: the model it was built from (compared by identity), the
     * world origin, the yaw, the scale, and the last request time in milliseconds, which stays 0
     * for BlockPos keys.
     */
    private record EmitterData(BBModel model, Vec3 origin, float yaw, float scale, long touched) {}

    private static final Map<Object, EmitterData> EMITTER_DATA = new ConcurrentHashMap<>();

    /**
     * Models whose locators produced no emitters, so getOrCreate can return an empty map without
     * reloading particle files on every call. The weak keys let an unloaded model drop out. Only
     * clearAll resets this map.
     */
    private static final Map<BBModel, Boolean> NO_EMITTERS =
            Collections.synchronizedMap(new WeakHashMap<>());

    // Entity emitters (from .bbmodel locators, keyed by entity key)
    private static final Map<String, Map<String, SnowstormEmitter>> ENTITY_EMITTERS = new ConcurrentHashMap<>();

    // Entity emitter data
    private static final Map<String, EntityEmitterData> ENTITY_EMITTER_DATA = new ConcurrentHashMap<>();

    /**
     * Time a String-keyed entry may go unrequested before tickAllEmitters evicts it. For example,
     * an entry last requested at t=10000 ms is removed at the first tick after t=12000 ms.
     */
    private static final long PLACED_KEEP_MS = 2_000L;

    public static Map<String, SnowstormEmitter> getOrCreateEmitters(BlockPos pos, BBModel bbModel,
                                                                    Direction facing, float scale) {
        // Block emitters sit at the bottom centre of the block and turn with the facing's yaw. For
        // example, pos (3,64,-2) gives origin (3.5,64,-1.5).
        return getOrCreate(pos, bbModel,
                new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5),
                facing.toYRot(), scale);
    }

    /**
     * Because the key is a String, these entries are time-stamped and expire unless requested
     * again within PLACED_KEEP_MS.
     */
    public static Map<String, SnowstormEmitter> getOrCreatePlacedEmitters(String key, BBModel bbModel,
                                                                          Vec3 origin, float yaw, float scale) {
        return getOrCreate(key, bbModel, origin, yaw, scale);
    }

    private static Map<String, SnowstormEmitter> getOrCreate(Object key, BBModel bbModel,
                                                             Vec3 origin, float yaw, float scale) {
        // Only String keys are time-stamped; 0 marks a BlockPos entry that never expires by age.
        long now = key instanceof String ? System.currentTimeMillis() : 0L;
        Map<String, SnowstormEmitter> existing = EMITTERS.get(key);
        EmitterData data = EMITTER_DATA.get(key);
        // Reuse needs the very same model instance, so a different or reloaded model rebuilds the
        // set.
        if (existing != null && data != null && data.model == bbModel && !existing.isEmpty()) {
            // String keys always rewrite the data to refresh the timestamp. BlockPos keys rewrite
            // it only when the placement changed.
            if (now != 0L || !data.origin.equals(origin) || data.yaw != yaw || data.scale != scale) {
                EMITTER_DATA.put(key, new EmitterData(bbModel, origin, yaw, scale, now));
            }
            return existing;
        }

        // Drops any stale set built from another model before rebuilding, or before finding that
        // this model has none.
        EMITTERS.remove(key);
        EMITTER_DATA.remove(key);

        // This check comes after the reuse path, so it only short-circuits keys that have nothing
        // usable cached.
        if (NO_EMITTERS.containsKey(bbModel)) {
            return Map.of();
        }

        // Passing true also writes each locator's anchor into the model, and tickAllEmitters needs
        // those anchors to place the emitters.
        Map<String, SnowstormEmitter> emitters = createEmitters(bbModel, true);
        if (!emitters.isEmpty()) {
            EMITTERS.put(key, emitters);
            EMITTER_DATA.put(key, new EmitterData(bbModel, origin, yaw, scale, now));
        } else {
            // An empty result is never cached under the key. The model is marked instead, so later
            // keys that use it skip loading.
            NO_EMITTERS.put(bbModel, Boolean.TRUE);
        }
        return emitters;
    }

    /**
     * Builds one emitter per locator whose name resolves to a particle definition through
     * SnowstormParticleLoader, keyed by locator name. Unnamed locators and names that fail to load
     * are skipped, and a repeated name replaces the earlier entry. With anchors true, it also
     * records in the model's particleAnchors the locator position after all parent group
     * rotations. Returns an empty map when the model has no locators.
     */
    private static Map<String, SnowstormEmitter> createEmitters(BBModel bbModel, boolean anchors) {
        Map<String, SnowstormEmitter> emitters = new HashMap<>();
        if (bbModel.locators == null || bbModel.locators.isEmpty()) return emitters;

        ResourceManager resourceManager = Minecraft.getInstance().getResourceManager();

        for (BBModelParts.Locator locator : bbModel.locators.values()) {
            if (locator.name == null) continue;

            SnowstormParticle particleData = SnowstormParticleLoader.loadParticle(
                    resourceManager, locator.name);
            if (particleData == null) continue;

            emitters.put(locator.name, new SnowstormEmitter(particleData));

            if (anchors && bbModel.particleAnchors != null) {
                bbModel.particleAnchors.put(locator.name,
                        new BBModelParts.ParticleAnchor(locator.name, applyParentTransforms(locator), locator.uuid));
            }
        }
        return emitters;
    }

    public static void tickAllEmitters() {
        // Fixed step of one game tick at 20 ticks per second, whatever real time has passed.
        final float deltaTime = 1.0f / 20.0f;
        final long now = System.currentTimeMillis();

        Minecraft mc = Minecraft.getInstance();
        Vec3 eye = mc.gameRenderer.getMainCamera().position();
        // Culling radius in blocks is the render distance in chunks times 16, plus one chunk of
        // margin; for example, 12 chunks gives 208 blocks. It is compared squared to avoid a
        // square root.
        double far = (double) mc.options.getEffectiveRenderDistance() * 16.0 + 16.0;
        double far2 = far * far;

        for (var modelEntry : EMITTERS.entrySet()) {
            Object key = modelEntry.getKey();
            Map<String, SnowstormEmitter> emitters = modelEntry.getValue();
            EmitterData data = EMITTER_DATA.get(key);

            // Removing entries while iterating is allowed because ConcurrentHashMap iterators are
            // weakly consistent.
            if (data != null && key instanceof String && now - data.touched > PLACED_KEEP_MS) {
                EMITTERS.remove(key);
                EMITTER_DATA.remove(key);
                continue;
            }

            if (emitters == null || emitters.isEmpty()) continue;
            // Emitters without placement data or anchors can't be positioned, so they are left
            // untouched this tick.
            if (data == null || data.model == null || data.model.particleAnchors == null) continue;

            // Only horizontal distance counts, so a height difference never culls an emitter.
            double ox = data.origin.x - eye.x;
            double oz = data.origin.z - eye.z;
            if (ox * ox + oz * oz > far2) continue;

            for (var entry : emitters.entrySet()) {
                // Emitters whose locator has no anchor entry are not ticked.
                BBModelParts.ParticleAnchor anchor = data.model.particleAnchors.get(entry.getKey());
                if (anchor != null) {
                    // Anchor origins are in model units of 1/16 block, multiplied by the model
                    // scale. For example, origin (8,16,0) at scale 1 becomes (0.5,1,0) blocks,
                    // which is then rotated by the yaw and added to the world origin.
                    double s = data.scale / 16.0;
                    Vec3 turned = DecoSeating.rotate(new Vec3(
                            anchor.origin.x * s,
                            anchor.origin.y * s,
                            anchor.origin.z * s), data.yaw);
                    entry.getValue().tick(deltaTime, data.origin.add(turned));
                }
            }
        }
    }

    /**
     * Removes only BlockPos entries; String-keyed placed entries expire on their own in
     * tickAllEmitters.
     */
    public static void removeEmitters(BlockPos pos) {
        EMITTERS.remove(pos);
        EMITTER_DATA.remove(pos);
    }

    /**
     * Also clears the GPU particles and the no-emitter marks, so every model is loaded afresh on
     * its next request.
     */
    public static void clearAll() {
        DecoGpuParticles.clear();
        NO_EMITTERS.clear();
        EMITTERS.clear();
        EMITTER_DATA.clear();
        ENTITY_EMITTERS.clear();
        ENTITY_EMITTER_DATA.clear();
    }

    /**
     * Entity emitter data
     */
    public static class EntityEmitterData {
        public final BBModel model;
        /**
         * Position and yaw are mutable so that getOrCreateEntityEmitters can update an existing
         * entry in place on each call.
         */
        public Vec3 worldPosition;
        public float yawRotation;

        public EntityEmitterData(BBModel model, Vec3 worldPosition, float yawRotation) {
            this.model = model;
            this.worldPosition = worldPosition;
            this.yawRotation = yawRotation;
        }
    }

    /**
     * An existing non-empty set for the key is reused whatever model is passed, and only its
     * position and yaw are updated. No anchors are recorded. An empty result is neither cached nor
     * marked in NO_EMITTERS, so a model without emitters is reloaded on every call.
     */
    public static Map<String, SnowstormEmitter> getOrCreateEntityEmitters(
            String entityKey,
            BBModel bbModel,
            Vec3 worldPosition,
            float yawRotation) {
        Map<String, SnowstormEmitter> existing = ENTITY_EMITTERS.get(entityKey);
        if (existing != null && !existing.isEmpty()) {
            EntityEmitterData data = ENTITY_EMITTER_DATA.get(entityKey);
            if (data != null) {
                data.worldPosition = worldPosition;
                data.yawRotation = yawRotation;
            }
            return existing;
        }

        Map<String, SnowstormEmitter> emitters = createEmitters(bbModel, false);

        if (!emitters.isEmpty()) {
            ENTITY_EMITTERS.put(entityKey, emitters);
            ENTITY_EMITTER_DATA.put(entityKey, new EntityEmitterData(bbModel, worldPosition, yawRotation));
        }

        return emitters;
    }

    /**
     * Passes each entity's position and yaw straight to its emitters instead of computing anchor
     * offsets. There is no distance culling and no expiry; entries live until they are removed.
     */
    public static void tickEntityEmitters() {
        final float deltaTime = 1.0f / 20.0f;

        for (var entry : ENTITY_EMITTERS.entrySet()) {
            String key = entry.getKey();
            Map<String, SnowstormEmitter> emitters = entry.getValue();
            if (emitters == null || emitters.isEmpty()) continue;

            EntityEmitterData data = ENTITY_EMITTER_DATA.get(key);
            if (data == null) continue;

            for (SnowstormEmitter emitter : emitters.values()) {
                emitter.tick(deltaTime, data.worldPosition, data.yawRotation);
            }
        }
    }

    public static Map<String, SnowstormEmitter> getEntityEmitters(String entityKey) {
        return ENTITY_EMITTERS.get(entityKey);
    }

    public static void removeEntityEmitters(String entityKey) {
        ENTITY_EMITTERS.remove(entityKey);
        ENTITY_EMITTER_DATA.remove(entityKey);
    }

    /**
     * Removes every entry whose key begins with prefix from both maps; for example, prefix "ab"
     * removes keys "ab1" and "ab2".
     */
    public static void removeEntityEmittersByPrefix(String prefix) {
        ENTITY_EMITTERS.keySet().removeIf(k -> k.startsWith(prefix));
        ENTITY_EMITTER_DATA.keySet().removeIf(k -> k.startsWith(prefix));
    }

    /**
     * Walks the locator's parent groups from innermost to outermost, rotating the point about each
     * group's origin by its X, then Y, then Z angle in degrees. Groups with no rotation, no origin
     * or all-zero angles leave the point unchanged, and a locator with no position yields zero.
     * Example: point (1,0,0) under a group at origin (0,0,0) with Y rotation 90 gives dx=cos90=0
     * and dz=-sin90=-1, so the result is (0,0,-1).
     */
    private static Vector3 applyParentTransforms(BBModelParts.Locator locator) {
        if (locator.position == null) {
            return new Vector3(0, 0, 0);
        }

        float px = locator.position.x;
        float py = locator.position.y;
        float pz = locator.position.z;

        BBModelParts.OutlinerGroup parent = locator.parent;
        while (parent != null) {
            if (parent.rotation != null && parent.origin != null) {
                float rx = parent.rotation.x;
                float ry = parent.rotation.y;
                float rz = parent.rotation.z;

                if (rx != 0 || ry != 0 || rz != 0) {
                    float dx = px - parent.origin.x;
                    float dy = py - parent.origin.y;
                    float dz = pz - parent.origin.z;

                    if (rx != 0) {
                        double rad = Math.toRadians(rx);
                        float cos = (float) Math.cos(rad);
                        float sin = (float) Math.sin(rad);
                        float newY = dy * cos - dz * sin;
                        float newZ = dy * sin + dz * cos;
                        dy = newY;
                        dz = newZ;
                    }
                    if (ry != 0) {
                        double rad = Math.toRadians(ry);
                        float cos = (float) Math.cos(rad);
                        float sin = (float) Math.sin(rad);
                        float newX = dx * cos + dz * sin;
                        float newZ = -dx * sin + dz * cos;
                        dx = newX;
                        dz = newZ;
                    }
                    if (rz != 0) {
                        double rad = Math.toRadians(rz);
                        float cos = (float) Math.cos(rad);
                        float sin = (float) Math.sin(rad);
                        float newX = dx * cos - dy * sin;
                        float newY = dx * sin + dy * cos;
                        dx = newX;
                        dy = newY;
                    }

                    // Translates back from the group-relative offset before moving on to the next
                    // outer group.
                    px = dx + parent.origin.x;
                    py = dy + parent.origin.y;
                    pz = dz + parent.origin.z;
                }
            }
            parent = parent.parent;
        }

        return new Vector3(px, py, pz);
    }
}
