/*
 * A decoration block that players can sit on. Its sitting nodes are loaded from the model once, at
 * construction. A plain use seats the player through DecoSeating, turned by the block's facing and
 * raised by its lift. A shift use runs the plain-use script when no shift-use script exists, and a
 * model switch tool that claims the block gets the click passed on.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.items.ModelSwitchTool;
import com.lanvorio.decocraft.models.bbmodel.BBModel;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public class DecoSeatBlock extends DecocraftBlock {

    @Nullable
    private final DecoSeating seating;

    public DecoSeatBlock(JsonContainer.Entry meta, BBModel model, ResourceKey<Block> blockKey) {
        super(meta, model, blockKey);
        // Node positions are scaled by the entry's scale.
        seating = DecoSeating.load(model, meta.scale);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState blockState, Level level, BlockPos blockPos, Player player, BlockHitResult blockHitResult) {
        if (seating == null)
            return super.useWithoutItem(blockState, level, blockPos, player, blockHitResult);

        if (player.isSecondaryUseActive()) {
            // Sitting takes the plain use, so a shift use with no script of its own runs the
            // plain-use action instead.
            if (meta.script != null && meta.script.shift_on_use == null && meta.script.on_use != null) {
                script(level, blockPos, blockState, meta.script.on_use, player);
                return InteractionResult.SUCCESS;
            } else
                return super.useWithoutItem(blockState, level, blockPos, player, blockHitResult);
        }

        // Sub-rotation 0 makes the yaw the facing's yaw; the lift offset raises the nodes along
        // with a lifted block.
        return seating.sit(level, blockPos, player,
                // the seat faces the way the block does
                DecoSeating.yaw(blockState.getValue(BlockStateProperties.HORIZONTAL_FACING), 0),
                DecoLift.offset(blockState));
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // a model switch tool that claims this block handles the click itself
        if (ModelSwitchTool.claims(stack, meta)) return InteractionResult.PASS;
        // Any other item falls back to the default handling.
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }
}
