/*
 * Decoration block whose placed instances carry an AnimatedTileEntity built from the block's meta
 * and model. Those entities are ticked through AnimatedTileEntity::tick, and the block reports the
 * ENTITYBLOCK_ANIMATED render shape instead of a static one.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.models.bbmodel.BBModel;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class DecoAnimatedBlock extends DecocraftBlock {
    public DecoAnimatedBlock(JsonContainer.Entry meta, BBModel model) { super(meta, model); }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Each new entity receives this block's shared meta and model objects.
        return new AnimatedTileEntity(pos, state, meta, model);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> blockEntityType) {
        // A ticker is offered only for the ANIMATED_TE type, on whichever side asks; any other
        // type gets null, so it is not ticked.
        return blockEntityType == ModuleTileEntities.ANIMATED_TE.get() ? AnimatedTileEntity::tick : null;
    }

    public RenderShape m_7514_(BlockState pState) { return RenderShape.ENTITYBLOCK_ANIMATED; }
}
