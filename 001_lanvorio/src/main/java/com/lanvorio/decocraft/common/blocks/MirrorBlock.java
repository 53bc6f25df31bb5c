/*
 * Mirror block drawn through its block entity rather than the chunk mesh. It also answers, for any
 * block, whether that block's catalog entry is a mirror. of() keeps one cached answer per block in
 * a concurrent map, filled by read(), which pulls the entry and model from the three Decocraft
 * block kinds it recognises. yaw combines the state with the footprint's sub-rotation at a
 * position.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.tileentities.MirrorTileEntity;
import com.lanvorio.decocraft.models.bbmodel.BBModel;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * A mirror block backed by a {@link MirrorTileEntity}. It also resolves, for any Decocraft block, whether
 * its catalog entry is marked as a mirror.
 */
public class MirrorBlock extends DecocraftBlock {
	public MirrorBlock(JsonContainer.Entry meta, BBModel model, ResourceKey<Block> id) {
		super(meta, model, id);
	}

	/**
	 * A mirror's catalog entry and model, and whether the block itself is a {@link MirrorBlock}.
	 */
	public record Mirror(JsonContainer.Entry meta, BBModel model, boolean whole) {
	}

	/**
	 * Keyed by block instance; an empty Optional records that a block is not a mirror.
	 */
	private static final Map<Block, Optional<Mirror>> MIRRORS = new ConcurrentHashMap<>();

	/** Looks up the mirror data for a block; blocks that are not mirrors are cached too, so each block
	 * is read only once. */
	@Nullable
	public static Mirror of(Block block) {
		// Non-mirror blocks map to an empty Optional, which this turns into null.
		return MIRRORS.computeIfAbsent(block, MirrorBlock::read).orElse(null);
	}

	private static Optional<Mirror> read(Block block) {
		JsonContainer.Entry meta = null;
		BBModel model = null;
		// The other two kinds are tried only when the block is not a DecocraftBlock; any other
		// block yields empty.
		if (block instanceof DecocraftBlock deco) {
			meta = deco.meta;
			model = deco.model;
		} else if (block instanceof DecoAnimatedBlock animated) {
			meta = animated.meta;
			model = animated.model;
		} else if (block instanceof RecordPlayerBlock player) {
			meta = player.meta;
			model = player.model;
		}
		// A mirror-flagged entry on a block that is not a MirrorBlock still yields a Mirror, but
		// with whole set to false.
		return meta != null && model != null && meta.mirror
				? Optional.of(new Mirror(meta, model, block instanceof MirrorBlock))
				: Optional.empty();
	}

	public static float yaw(BlockGetter level, BlockPos pos, BlockState state) {
		return DecoFootprint.yaw(state, DecoFootprint.subRotation(level, pos));
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new MirrorTileEntity(pos, state);
	}

	/**
	 * Not drawn as part of the chunk mesh.
	 */
	@Override
	public RenderShape getRenderShape(BlockState state) {
		return RenderShape.INVISIBLE;
	}
}
