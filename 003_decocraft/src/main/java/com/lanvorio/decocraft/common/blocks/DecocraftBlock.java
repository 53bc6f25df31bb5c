/*
 * Defines a decoration block whose physical settings, hit boxes and scripted behaviour all come
 * from a JSON metadata entry and a BBModel. Each block state carries a direction property that is
 * set at placement, turns the cached hit-box array into one shape and rotates particle anchors.
 * Hit boxes are built lazily and stored in a static map shared by every instance. Use, add and
 * remove events run the matching script action through script(), which can swap the block, play a
 * sound or reach the animation hook. When a script has a trigger, on_use or particles, a
 * DecocraftTileEntity and its ticker are attached.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.ModuleSounds;
import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.tileentities.DecocraftTileEntity;
import com.lanvorio.decocraft.models.bbmodel.BBHitBox;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;
import com.lanvorio.decocraft.models.libgdx.Vector3;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1750;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_2350;
import net.minecraft.class_2394;
import net.minecraft.class_2396;
import net.minecraft.class_2400;
import net.minecraft.class_2464;
import net.minecraft.class_2586;
import net.minecraft.class_259;
import net.minecraft.class_2591;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3620;
import net.minecraft.class_3726;
import net.minecraft.class_3965;
import net.minecraft.class_4970;
import net.minecraft.class_5558;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * Base block for all Decocraft decoration blocks.
 * Each instance is constructed from JSON metadata (JsonContainer.Entry) and a BBModel.
 */
public class DecocraftBlock extends class_2248 implements class_2343 {
    /**
     * Parsed hit-box arrays keyed by model name, effective scale and shape name, shared by every
     * DecocraftBlock. Blocks whose keys match reuse the same array instance.
     */
    private static final Map<String, class_265[]> CACHE_HIT_BOXES = Collections.synchronizedMap(new HashMap<>());

    /**
     * Source of the physical settings, the scripts and the hit-box cache key. Several methods read
     * it without a null check, so it is expected to be non-null.
     */
    public final JsonContainer.Entry meta;
    public final BBModel model;
    /**
     * Filled lazily on first use by method_9530 or getShape, then reused for every state of this
     * block.
     */
    private class_265[] shape;

    /**
     * getProperties runs before the fields are assigned because the super constructor needs the
     * settings.
     */
    public DecocraftBlock(JsonContainer.Entry meta, BBModel model) {
        super(getProperties(meta));
        this.meta = meta;
        this.model = model;
        // The default state faces field_11043, so a state made without placement context uses
        // hit-box index 0.
        this.method_9590((class_2680)this.field_10647.method_11664().method_11657(class_2741.field_12481, class_2350.field_11043));
    }

    /**
     * Passable entries get method_9634 and solid ones method_22488; both start from the same
     * material colour. Light is only set when lighting is positive, and then it is the same
     * constant for every state.
     */
    private static class_4970.class_2251 getProperties(JsonContainer.Entry meta) {
        class_4970.class_2251 settings;
        if (meta.passable) {
            settings = class_4970.class_2251.method_9637().method_31710(class_3620.field_16023).method_9634();
        } else {
            settings = class_4970.class_2251.method_9637().method_31710(class_3620.field_16023).method_22488();
        }
        if (meta.lighting > 0) {
            settings = settings.method_9631(state -> meta.lighting);
        }
        return settings;
    }

    /**
     * Runs the parts of an action in a fixed order: link, then sound, then animations. A null
     * action or null part is skipped. The link replaces the block before the sound plays, and the
     * sound still plays at the same position.
     */
    public static void script(class_1937 level, class_2338 pos, class_2680 state, JsonContainer.Action action) {
        if (action != null) {
            if (action.link != null) {
                scriptLink(level, pos, state, action.link);
            }
            if (action.sound != null) {
                scriptSound(level, pos, state, action.sound);
            }
            if (action.animations != null) {
                scriptAnimations(level, pos, state, action.animations);
            }
        }
    }

    /**
     * Only spawns anything when level.field_9236 is set. Example: a locator at (8, 4, 2) gives
     * local (0.5, 0.25, 0.125); facing field_11039 rotates it to (0.125, 0.25, -0.5); at block
     * (10, 64, 20) the particle appears at (10.625, 64.25, 19.5).
     */
    public static void scriptParticles(class_1937 level, class_2338 pos, class_2680 state, JsonContainer.Script script, BBModel model) {
        if (script != null && script.particles != null && !script.particles.isEmpty()) {
            if (level.field_9236) {
                class_2350 direction = (class_2350)state.method_11654(class_2741.field_12481);
                for (Map.Entry<String, JsonContainer.Particle> entry : script.particles.entrySet()) {
                    String particleName = entry.getKey();
                    JsonContainer.Particle particleData = entry.getValue();

                    Vector3 particlePos = findParticleAnchor(model, particleName);
                    // Particles whose locator is absent from the model are skipped silently.
                    if (particlePos == null) continue;

                    // Model coordinates are in sixteenths of a block.
                    double localX = particlePos.x / 16.0;
                    double localY = particlePos.y / 16.0;
                    double localZ = particlePos.z / 16.0;

                    double[] rotated = rotateParticlePosition(localX, localY, localZ, direction);

                    // X and Z are offset from the block centre, but Y is measured from the block's
                    // bottom face.
                    double x = (double)pos.method_10263() + 0.5 + rotated[0];
                    double y = (double)pos.method_10264() + rotated[1];
                    double z = (double)pos.method_10260() + 0.5 + rotated[2];

                    String[] parts = particleData.name.split(":");
                    // Names must have exactly one colon. "flame" or "a:b:c" is skipped.
                    if (parts.length != 2) continue;

                    class_2960 particleId = new class_2960(parts[0], parts[1]);
                    class_2394 particleType = getParticleType(particleId);

                    if (particleType != null) {
                        level.method_8406(particleType, x, y, z, particleData.vx, particleData.vy, particleData.vz);
                    }
                }
            }
        }
    }

    /**
     * Finds the first flat-list element named "particle_" plus the key whose type is "locator".
     * For key "smoke1" it looks for "particle_smoke1". Non-Element entries are ignored, and null
     * is returned when nothing matches.
     */
    private static Vector3 findParticleAnchor(BBModel model, String particleName) {
        String particleLocatorName = "particle_" + particleName;
        for (BBModelParts.ElementBase elem : model.outlinerFlatList) {
            if (!(elem instanceof BBModelParts.Element)) continue;
            BBModelParts.Element element = (BBModelParts.Element)elem;
            if (particleLocatorName.equals(element.name) && "locator".equals(element.type)) {
                return element.position;
            }
        }
        return null;
    }

    /**
     * Turns a model-space offset around the vertical axis to match the block's direction. Y never
     * changes, and directions without a case, including field_11043, keep the offset as is.
     */
    private static double[] rotateParticlePosition(double x, double y, double z, class_2350 direction) {
        return switch (direction) {
            case field_11035 -> new double[]{-x, y, -z};
            default -> new double[]{x, y, z};
            case field_11039 -> new double[]{z, y, -x};
            case field_11034 -> new double[]{-z, y, x};
        };
    }

    /**
     * Resolves an id through the particle registry. Any failure, a missing entry or a type of
     * neither class_2400 nor class_2394 gives null, which the caller treats as "spawn nothing".
     */
    private static class_2394 getParticleType(class_2960 particleId) {
        try {
            class_2960 decoId = particleId;
            // Only the "decocraft" namespace is remapped, for example decocraft:smoke_small
            // becomes minecraft:smoke. Unknown decocraft paths and other namespaces are looked up
            // unchanged.
            if ("decocraft".equals(particleId.method_12836())) {
                String path = particleId.method_12832();
                switch (path) {
                    case "flame_normal": {
                        decoId = new class_2960("minecraft", "flame");
                        break;
                    }
                    case "flame_small": {
                        decoId = new class_2960("minecraft", "small_flame");
                        break;
                    }
                    case "smoke_normal": 
                    case "smoke_small": {
                        decoId = new class_2960("minecraft", "smoke");
                        break;
                    }
                    case "falling_water_random": {
                        decoId = new class_2960("minecraft", "falling_water");
                    }
                }
            }
            class_2396<?> particleRaw = (class_2396<?>)class_7923.field_41180.method_10223(decoId);
            if (particleRaw == null) {
                return null;
            }
            if (particleRaw instanceof class_2400) {
                class_2400 simpleType = (class_2400)particleRaw;
                return simpleType;
            }
            if (particleRaw instanceof class_2394) {
                class_2394 configuredType = (class_2394)particleRaw;
                return configuredType;
            }
            return null;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * The new block keeps the old state's direction but otherwise takes its default state, so any
     * other property values are lost. It is written with flag value 10.
     */
    public static void scriptLink(class_1937 level, class_2338 pos, class_2680 state, String blockId) {
        if (blockId != null && !blockId.isEmpty()) {
            // The lookup key is the raw string from the action, so it must match a DECOBLOCKS key
            // exactly.
            class_2248 block = ModuleBlocks.DECOBLOCKS.get(blockId);
            if (block != null) {
                class_2350 direction = (class_2350)state.method_11654(class_2741.field_12481);
                class_2680 newState = (class_2680)block.method_9564().method_11657(class_2741.field_12481, direction);
                level.method_8652(pos, newState, 10);
            } else {
                System.err.println("Block not found for link: " + blockId);
            }
        }
    }

    /**
     * Plays at the block position with volume and pitch 1.0 and a null first argument. Unknown
     * names only produce an error line that lists the registered sound keys.
     */
    public static void scriptSound(class_1937 level, class_2338 pos, class_2680 state, String soundName) {
        if (soundName != null && !soundName.isEmpty()) {
            class_3414 soundEvent = ModuleSounds.SOUNDS.get(soundName);
            if (soundEvent != null) {
                level.method_8396(null, pos, soundEvent, class_3419.field_15245, 1.0f, 1.0f);
            } else {
                System.err.println("Sound not found: " + soundName + ". Available sounds: " + String.valueOf(ModuleSounds.SOUNDS.keySet()));
            }
        }
    }

    public static void scriptAnimations(class_1937 level, class_2338 pos, class_2680 state, List<JsonContainer.Animation> animations) {
        if (!level.field_9236) {
            // no-op
        }
    }

    /**
     * Constant 1.0 for every state and position.
     */
    @Environment(value=EnvType.CLIENT)
    public float method_9575(class_2680 state, class_1922 level, class_2338 pos) {
        return 1.0f;
    }

    /**
     * A missing meta or model name gives a one-element array holding class_259.method_1077(). A
     * scale of 0 counts as 1.0, so model "chair" with no scale and no shape keys as
     * "chair_1.0_default".
     */
    private class_265[] parseHitBox(JsonContainer.Entry meta, BBModel model) {
        if (meta == null || meta.model == null) {
            return new class_265[]{class_259.method_1077()};
        }
        String cacheKey = meta.model + "_" + (meta.scale != 0.0f ? meta.scale : 1.0f) + "_" + (meta.shape != null ? meta.shape : "default");
        if (!CACHE_HIT_BOXES.containsKey(cacheKey)) {
            BBModel hitboxModel = model;
            // A named shape model replaces the display model for collision only. If the name is
            // unknown, the block's own model is used, but the key still carries the shape name.
            if (meta.shape != null) {
                BBModel shapeModel = ModuleBlocks.MAT_TO_BB_MODEL.get(meta.shape);
                if (shapeModel != null) {
                    hitboxModel = shapeModel;
                }
            }
            float scale = meta.scale != 0.0f ? meta.scale : 1.0f;
            CACHE_HIT_BOXES.put(cacheKey, BBHitBox.parse(scale, hitboxModel));
        }
        return CACHE_HIT_BOXES.get(cacheKey);
    }

    /**
     * The direction property must be registered here, or the constructor and method_9605 cannot
     * set it on a state.
     */
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(new class_2769[]{class_2741.field_12481});
    }

    @Nullable
    public class_2680 method_9605(class_1750 ctx) {
        // The direction is the value method_10153 gives for the context's method_8042 direction,
        // not that direction itself.
        return (class_2680)this.method_9564().method_11657(class_2741.field_12481, ctx.method_8042().method_10153());
    }

    /**
     * Packs the position into a long with class_2338.method_10064; the state is ignored.
     */
    public long getSeed(class_2680 state, class_2338 pos) {
        return class_2338.method_10064(pos.method_10263(), pos.method_10264(), pos.method_10260());
    }

    /**
     * Array slots map to directions as 0 = field_11043, 1 = field_11035, 2 = field_11034 and 3 =
     * field_11039. A slot past the array's end yields class_259.method_1077(), so a two-shape
     * array facing field_11034 has that shape.
     */
    public class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        if (this.shape == null) {
            this.shape = this.parseHitBox(this.meta, this.model);
            if (this.shape == null) {
                return class_259.method_1077();
            }
        }
        class_2350 direction = (class_2350)state.method_11654(class_2741.field_12481);
        switch (direction) {
            case field_11043: {
                class_265 northShape = this.shape.length > 0 ? this.shape[0] : class_259.method_1077();
                return northShape;
            }
            case field_11035: {
                class_265 southShape = this.shape.length > 1 ? this.shape[1] : class_259.method_1077();
                return southShape;
            }
            case field_11034: {
                class_265 eastShape = this.shape.length > 2 ? this.shape[2] : class_259.method_1077();
                return eastShape;
            }
            case field_11039: {
                class_265 westShape = this.shape.length > 3 ? this.shape[3] : class_259.method_1077();
                return westShape;
            }
        }
        // Any direction without a case above falls back to slot 0.
        class_265 defaultShape = this.shape.length > 0 ? this.shape[0] : class_259.method_1077();
        return defaultShape;
    }

    /**
     * Sneaking picks only shift_on_use and not sneaking picks only on_use. A sneaking player on a
     * block with just on_use gets field_5811 and nothing runs. Scripts run only when field_9236 is
     * false, but both sides return a consumed-style result so they agree.
     */
    public class_1269 method_9534(class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hitResult) {
        if (player.method_5715() && this.meta.script != null && this.meta.script.shift_on_use != null) {
            if (!level.field_9236) {
                System.out.println("[DecocraftBlock] Executing shift_on_use script for " + (this.meta.decoref != null ? this.meta.decoref : this.meta.material));
                DecocraftBlock.script(level, pos, state, this.meta.script.shift_on_use);
            }
            return level.field_9236 ? class_1269.field_5812 : class_1269.field_21466;
        }
        if (!player.method_5715() && this.meta.script != null && this.meta.script.on_use != null) {
            if (!level.field_9236) {
                System.out.println("[DecocraftBlock] Executing on_use script for " + (this.meta.decoref != null ? this.meta.decoref : this.meta.material));
                DecocraftBlock.script(level, pos, state, this.meta.script.on_use);
            }
            return level.field_9236 ? class_1269.field_5812 : class_1269.field_21466;
        }
        return class_1269.field_5811;
    }

    /**
     * The added action may be null; script() ignores it.
     */
    public void method_9615(class_2680 state, class_1937 level, class_2338 pos, class_2680 oldState, boolean isMoving) {
        if (!level.field_9236 && this.meta.script != null) {
            DecocraftBlock.script(level, pos, state, this.meta.script.added);
        }
    }

    @Override
    public void method_9536(class_2680 state, class_1937 level, class_2338 pos, class_2680 newState, boolean isMoving) {
        // The parent logic runs before the removed script. The script gets the old state, so a
        // link action would read the removed block's direction.
        super.method_9536(state, level, pos, newState, isMoving);
        if (!level.field_9236 && this.meta.script != null) {
            DecocraftBlock.script(level, pos, state, this.meta.script.removed);
        }
    }

    public class_2464 method_9604(class_2680 state) {
        return class_2464.field_11458;
    }

    /**
     * A block entity exists only for scripts with a trigger, on_use or particles. Blocks without a
     * script get none.
     */
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        if (this.meta.script != null && (this.meta.script.trigger != null || this.meta.script.on_use != null || this.hasParticles())) {
            return new DecocraftTileEntity(ModuleTileEntities.DECOCRAFT, pos, state);
        }
        return null;
    }

    /**
     * This uses the same condition as method_10123, so a ticker is offered exactly when a block
     * entity is created. checkType also demands the DECOCRAFT type.
     */
    public <T extends class_2586> class_5558<T> method_31645(class_1937 level, class_2680 state, class_2591<T> type) {
        if (this.meta.script != null && (this.meta.script.trigger != null || this.meta.script.on_use != null || this.hasParticles())) {
            return DecocraftBlock.checkType(type, ModuleTileEntities.DECOCRAFT, (l, p, s, be) -> DecocraftTileEntity.tick(l, p, s, (DecocraftTileEntity)be));
        }
        return null;
    }

    private boolean hasParticles() {
        return this.meta != null && this.meta.script != null && this.meta.script.particles != null && !this.meta.script.particles.isEmpty();
    }

    /**
     * Compares by identity. When they match, the cast is unchecked but holds because both types
     * are the same object.
     */
    private static <E extends class_2586, A extends class_2586> class_5558<A> checkType(class_2591<A> givenType, class_2591<E> expectedType, class_5558<E> ticker) {
        return expectedType == givenType ? (class_5558<A>)(class_5558)ticker : null;
    }

    /**
     * Unlike method_10123, on_use alone does not count here; only a trigger or particles do.
     */
    public boolean hasTileEntity(class_2680 state) {
        return this.meta != null && this.meta.script != null && (this.meta.script.trigger != null || this.hasParticles());
    }

    /**
     * Returns the cached array itself, which may be shared with other blocks through
     * CACHE_HIT_BOXES, so callers must not modify it.
     */
    public class_265[] getShape() {
        if (this.shape == null) {
            this.shape = this.parseHitBox(this.meta, this.model);
        }
        return this.shape;
    }

    /**
     * Runs the tool_modelswitch script of this block, if one is configured.
     */
    public void onToolModelSwitch(class_2680 state, class_1937 world, class_2338 pos) {
        // Guards meta and script as well, so blocks without any script ignore the call.
        if (this.meta != null && this.meta.script != null && this.meta.script.tool_modelswitch != null) {
            script(world, pos, state, this.meta.script.tool_modelswitch);
        }
    }

    /**
     * Constant 1.0 regardless of state.
     */
    public float method_32913() {
        return 1.0f;
    }
}
