/*
 * Registers the bbmodel loader, and after baking overwrites the model of every block state in
 * ModuleBlocks.DECOBLOCKS with a BlockbenchModel built from that block's BBModel. For each block,
 * states that share light state, connect mask, water offset and piece model share one baked model,
 * keyed by BaseKey. Turned, lifted or mirrored states wrap that model in a SharedVariantModel,
 * also cached per block by VariantKey. Piece selection, facing yaw, water offsets and the sprite
 * lookup are small helpers feeding that loop. Blocks without a BBModel keep their original baked
 * models.
 */
package com.lanvorio.decocraft.models.bbmodel;

import com.mojang.math.Transformation;
import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.client.pages.DecoPages;
import com.lanvorio.decocraft.client.pbr.DecoUnlitSprites;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.blocks.DecoConnectingBlock;
import com.lanvorio.decocraft.common.blocks.DecoDoor;
import com.lanvorio.decocraft.common.blocks.DecoLift;
import com.lanvorio.decocraft.common.blocks.DecoLight;
import com.lanvorio.decocraft.common.blocks.DecoWaterBlock;
import com.lanvorio.decocraft.common.properties.ConnectMask;
import com.lanvorio.decocraft.common.properties.ConnectRules;
import com.lanvorio.decocraft.common.properties.ConnectShapes;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.ModelState;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ModelEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Plugin that integrates BBModels into NeoForge's model loading system.
 */
public class BBModelLoadingPlugin {

    /**
     * Register the custom model loader.
     */
    public static void registerLoader(ModelEvent.RegisterLoaders event) {
        // Any model JSON that names this loader id is read by BBModelGeometryLoader.read.
        event.register(BBModelGeometryLoader.ID, BBModelGeometryLoader.INSTANCE);
    }
    
    /**
     * Intercept block state models after baking and replace with Blockbench models.
     * Each block state gets its own BlockStateModel with the appropriate rotation.
     */
    public static void onModelBake(ModelEvent.ModifyBakingResult event) {
        // With no BBModels loaded, the baking result is left untouched.
        int modelCount = ModuleBlocks.MAT_TO_BB_MODEL.size();
        Decocraft.LOGGER.info("BBModel system: {} models available for baking", modelCount);

        if (modelCount == 0) {
            Decocraft.LOGGER.warn("No BBModels loaded - blocks will have missing textures!");
            return;
        }

        // This map is edited in place, so every put below replaces the model the game will use for
        // that state.
        Map<BlockState, BlockStateModel> blockStateModels = event.getBakingResult().blockStateModels();

        // Sprite getter - page sprites first, then the block atlas.
        Function<Identifier, TextureAtlasSprite> spriteGetter = createSpriteGetter();

        int replacedCount = 0;
        int failedCount = 0;
        int bakedModelCount = 0;
        int variantCount = 0;
        int replacedStateCount = 0;

        // For each block, bake one model per distinct base key and share turned variants.
        for (Map.Entry<String, Block> entry : ModuleBlocks.DECOBLOCKS.entrySet()) {
            String materialName = entry.getKey();
            Block block = entry.getValue();

            // Falls back to the block's decoref when the material itself has no model; a block
            // with neither is counted as failed and keeps its original models.
            BBModel bbModel = ModuleBlocks.MAT_TO_BB_MODEL.get(materialName);
            if (bbModel == null) {
                String decoref = ModuleBlocks.MATERIAL_TO_DECOREF.get(materialName);
                if (decoref != null) bbModel = ModuleBlocks.MAT_TO_BB_MODEL.get(decoref);
            }
            if (bbModel == null) { failedCount++; continue; }

            float elementScale = 1.0f;
            JsonContainer.Entry entryConfig = ModuleBlocks.MAT_TO_ENTRY.get(materialName);
            if (entryConfig != null && entryConfig.scale > 0) elementScale = entryConfig.scale;
            boolean elementTransparency = entryConfig != null && entryConfig.transparency;

            // Blocks whose lights do not toggle reuse the lit setting for unlit states as well.
            BlockbenchLoader.BlockbenchSetting litSetting = settingsFor(materialName, entryConfig, elementScale, elementTransparency, false);
            // Lights that toggle get separate settings for their unlit states.
            BlockbenchLoader.BlockbenchSetting unlitSetting = DecoLight.toggles(entryConfig)
                    ? settingsFor(materialName, entryConfig, elementScale, elementTransparency, true)
                    : litSetting;

            // Cleared for each block, so models are shared only between states of the same block.
            Map<BaseKey, BlockbenchModel> bakedModels = new HashMap<>();
            Map<VariantKey, BlockStateModel> variants = new HashMap<>();

            for (BlockState blockState : block.getStateDefinition().getPossibleStates()) {
                // A state is unlit only when it has the LIT property and that property is false;
                // states without LIT use the lit setting.
                boolean unlit = blockState.hasProperty(DecoLight.LIT)
                        && !blockState.getValue(DecoLight.LIT);
                // Only connecting blocks have a mask; -1 otherwise.
                int connectMask = block instanceof DecoConnectingBlock conn
                        ? conn.localMask(blockState) : -1;
                Vector3f water = waterOffset(blockState, block);
                BlockbenchLoader.BlockbenchSetting setting = unlit ? unlitSetting : litSetting;

                BBModel modelToUse = bbModel;
                float selectedYRotation = yRotation(blockState);
                Piece pieceOverride = block instanceof DecoConnectingBlock connecting
                        ? piece(connecting, entryConfig, blockState) : null;
                if (pieceOverride != null) {
                    // A piece model replaces the base mesh, its mask and its turn.
                    modelToUse = pieceOverride.model();
                    connectMask = -1;
                    selectedYRotation = pieceOverride.yRotation();
                }
                // Effectively-final copies for the lambdas below.
                BBModel finalModel = modelToUse;
                int finalConnectMask = connectMask;
                float finalYRotation = selectedYRotation;
                // The rotation is not part of the key, so the four facings of one shape share one
                // bake. A Vector3f offset compares by value, and null means no water offset.
                BaseKey baseKey = new BaseKey(unlit, connectMask, water,
                        pieceOverride == null ? null : pieceOverride.name());
                // Baked at most once per key; the setting captured from the first state is valid
                // for all of them, because unlit is part of the key.
                BlockbenchModel parent = bakedModels.computeIfAbsent(baseKey,
                        key -> new BlockbenchModel(setting, finalModel, spriteGetter, translated(water), finalConnectMask));
                boolean lifted = DecoLift.lifted(blockState);
                boolean mirrored = DecoDoor.mirrored(blockState);
                VariantKey variantKey = new VariantKey(parent, finalYRotation, lifted, mirrored);
                // Unturned, unlifted and unmirrored states use the shared base directly. Others
                // get a cached wrapper with a Y rotation in radians, a lift of 0.0625 (one
                // sixteenth of a block) and the mirror flag.
                BlockStateModel replacement = finalYRotation == 0 && !lifted && !mirrored
                        ? parent
                        : variants.computeIfAbsent(variantKey, key -> new SharedVariantModel(
                                parent, new Quaternionf().rotateY((float) Math.toRadians(finalYRotation)),
                                lifted ? 0.0625F : 0.0F, mirrored));
                blockStateModels.put(blockState, replacement);
                // Counts every replaced block state.
                replacedStateCount++;
            }
            // Totals across blocks for the summary log line; replacedCount counts blocks, not
            // states.
            bakedModelCount += bakedModels.size();
            variantCount += variants.size();
            replacedCount++;
        }

        Decocraft.LOGGER.info("BBModel baking complete: replaced {} block models, {} failed ({} states from {} bakes and {} shared turns)",
                replacedCount, failedCount, replacedStateCount, bakedModelCount, variantCount);
    }

    /**
     * The texture comes from DecoUnlitSprites only when the entry names a material; otherwise it
     * is materialName. An id without a namespace gets one, so "oak_chair" becomes
     * "decocraft:block/oak_chair".
     */
    private static BlockbenchLoader.BlockbenchSetting settingsFor(String materialName,
            JsonContainer.@Nullable Entry entryConfig, float scale, boolean transparency, boolean unlit) {
        String texture = materialName;
        if (entryConfig != null && entryConfig.material != null) {
            texture = DecoUnlitSprites.texture(entryConfig, unlit);
        }
        if (!texture.contains(":")) texture = "decocraft:block/" + texture;
        return new BlockbenchLoader.BlockbenchSetting(
                Identifier.fromNamespaceAndPath("decocraft", materialName), scale,
                false, false, texture, transparency);
    }

    /**
     * Identity of one distinct baked model within a block.
     */
    private record BaseKey(boolean unlit, int connectMask, @Nullable Vector3f offset, @Nullable String modelName) {}

    private record Piece(String name, BBModel model, float yRotation) {}

    /**
     * ConnectRules takes priority over ConnectShapes. Either way the result is a model name plus
     * quarter-turn steps, where ConnectRules adds the shape's own turn to the facing's steps. It
     * returns null, keeping the base model, when there is no config, no rule, no pick or no model
     * by that name.
     */
    private static @Nullable Piece piece(DecoConnectingBlock block, JsonContainer.@Nullable Entry config,
                                         BlockState state) {
        if (config == null) return null;
        Direction facing = state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? state.getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
        String name;
        int steps;
        if (ConnectRules.has(config)) {
            int shape = block.shapeOf(state);
            name = ConnectRules.modelOf(config, shape);
            steps = ConnectMask.facingSteps(facing) + ConnectRules.turnOf(config, shape);
        } else if (ConnectShapes.has(config)) {
            ConnectShapes.Pick pick = ConnectShapes.pick(config, block.worldMask(state), facing, block.pieceOf(state));
            if (pick == null) return null;
            name = ConnectShapes.modelOfCode(config, pick.code());
            steps = pick.steps();
        } else return null;
        BBModel model = name == null ? null : ModuleBlocks.bbModel(name);
        // No piece model found: keep the base model.
        if (model == null) return null;
        // Steps become a yaw in 90° units counted the other way. Steps 0 give 0, steps 1 give 270,
        // steps -1 give floorMod 3 and so 90, and steps 5 give 270.
        float yaw = (360 - Math.floorMod(steps, 4) * 90) % 360;
        return new Piece(name, model, yaw);
    }

    private record VariantKey(BlockbenchModel base, float yRotation, boolean lifted, boolean mirrored) {}

    /**
     * HORIZONTAL_FACING is preferred over FACING. North, up, down and states without either
     * property all map to 0.
     */
    private static float yRotation(BlockState state) {
        Direction direction = null;
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            direction = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        } else if (state.hasProperty(BlockStateProperties.FACING)) {
            direction = state.getValue(BlockStateProperties.FACING);
        }
        if (direction == null) return 0;
        return switch (direction) {
            case SOUTH -> 180;
            case WEST -> 90;
            case EAST -> 270;
            default -> 0;
        };
    }

    /**
     * Null unless the block is a DecoWaterBlock whose ON_WATER is true and whose offset is
     * nonzero, so dry states and zero offsets share the same BaseKey.
     */
    private static @Nullable Vector3f waterOffset(BlockState state, Block block) {
        if (!(block instanceof DecoWaterBlock water)
                || !state.hasProperty(DecoWaterBlock.ON_WATER)
                || !state.getValue(DecoWaterBlock.ON_WATER)
                || water.waterOffset().equals(Vec3.ZERO)) return null;
        Vec3 offset = water.waterOffset();
        return new Vector3f((float) offset.x, (float) offset.y, (float) offset.z);
    }

    /**
     * Produces an identity transform when there is no offset, or else a pure translation by a copy
     * of the offset.
     */
    private static ModelState translated(@Nullable Vector3f offset) {
        Transformation transformation = offset == null
                ? new Transformation(new Matrix4f()) : new Transformation(new Vector3f(offset), null, null, null);
        return new ModelState() {
            @Override
            public Transformation transformation() {
                return transformation;
            }
        };
    }
    
    /**
     * Create a sprite getter function for the current block atlas.
     */
    private static Function<Identifier, TextureAtlasSprite> createSpriteGetter() {
        // Resolve page sprites first, then fall back to the block atlas.
        return textureId -> {
            // Page sprites win over the block atlas, matching BBGeometry.bake.
            TextureAtlasSprite fromPage = DecoPages.sprite(textureId);
            if (fromPage != null) return fromPage;

            Minecraft mc = Minecraft.getInstance();
            // Yields null when the client or its texture manager is not available yet.
            if (mc == null || mc.getTextureManager() == null) return null;

            AbstractTexture texture = mc.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS);
            if (texture instanceof TextureAtlas atlas) {
                // An IllegalStateException from the atlas lookup is swallowed and the getter
                // yields null instead.
                try { return atlas.getSprite(textureId); } catch (IllegalStateException ignored) {}
            }

            return null;
        };
    }
}
