/*
 * Block entity of a mirror block. It holds no state of its own: it exists so the client can draw
 * the mirror through its block entity renderer rather than the chunk mesh.
 */
package com.lanvorio.decocraft.common.tileentities;

import com.lanvorio.decocraft.common.ModuleTileEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The block entity behind a mirror block.
 */
public class MirrorTileEntity extends BlockEntity {
	public MirrorTileEntity(BlockPos pos, BlockState state) {
		super(ModuleTileEntities.MIRROR.get(), pos, state);
	}
}
