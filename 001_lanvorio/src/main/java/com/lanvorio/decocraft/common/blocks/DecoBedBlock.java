/*
 * A deco bed. Using it on the server runs its on_use script and lies the player down in it. The
 * spot the player stood on is remembered, so waking returns him there; a sleep by day is only
 * cosmetic and holds back no night skip, and its nap spot marks it as a nap. A refused sleep
 * forgets both. Sleepers lie along the opposite of the bed's facing.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.DecoSleepEvents;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.entities.DecoSleepEntity;
import com.lanvorio.decocraft.models.bbmodel.BBModel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;

public class DecoBedBlock extends DecocraftBlock {
	public DecoBedBlock(JsonContainer.Entry meta, BBModel model, ResourceKey<Block> blockKey) {
		super(meta, model, blockKey);
	}

	/**
	 * Whether the bed moves, so that it needs an animated block entity: it ticks, has a composite
	 * model or animates on use.
	 */
	public static boolean isAnimated(JsonContainer.Entry meta) {
		JsonContainer.Script s = meta.script;
		return DecoAnimatedBlock.ticksFor(meta) || (meta.composite != null && meta.composite.model != null)
				|| (s != null && s.on_use != null && s.on_use.animations != null && !s.on_use.animations.isEmpty());
	}

	/** The direction a sleeper lies in: the opposite of the bed's facing. */
	public Direction getBedDirection(BlockState state) {
		return state.getValue(BlockStateProperties.HORIZONTAL_FACING).getOpposite();
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
		// only handled on the server
		if (level.isClientSide()) {
			return InteractionResult.CONSUME;
		}

		// run the bed script
		if (meta.script != null && meta.script.on_use != null) {
			DecocraftBlock.script(level, pos, state, meta.script.on_use, player);
		}

		// waking returns the player here; by day the sleep is only cosmetic
		DecoSleepEvents.rememberEntry(player);
		if (level.isBrightOutside()) {
			DecoSleepEvents.startCosmeticSleep(player, pos);
		}

		// try to sleep; a nap gets its spot
		var slept = player.startSleepInBed(pos).ifLeft(problem -> DecoSleepEvents.clearForPlayer(player.getUUID()));
		if (slept.right().isPresent() && DecoSleepEvents.isCosmeticSleeping(player)) {
			level.addFreshEntity(new DecoSleepEntity(level, pos));
		}
		return InteractionResult.SUCCESS;
	}
}
