/*
 * Crafting-station block whose use opens a menu keyed by a station id, and whose block entity is
 * ticked and fed by hoppers. On the server, useWithoutItem opens the provider from getMenuProvider
 * and writes the same station id into the open-menu payload. The menu title and the
 * DecobenchScreenHandler are built from that same id. getTicker returns a ticker only for the
 * decobench block-entity type. getContainer hands hoppers the container for the block's position.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.DecoBenches;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.containers.DecoHopperInput;
import com.lanvorio.decocraft.common.containers.DecobenchScreenHandler;
import com.lanvorio.decocraft.common.tileentities.DecobenchTileEntity;
import com.lanvorio.decocraft.models.bbmodel.BBModel;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.WorldlyContainerHolder;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Crafting station block. Using it opens the decobench menu for the station id of its catalog entry;
 * hoppers feed it through {@link DecoHopperInput}.
 */
public class DecobenchBlock extends DecocraftBlock implements WorldlyContainerHolder {
	public DecobenchBlock(JsonContainer.Entry meta, BBModel model, ResourceKey<Block> id) {
		super(meta, model, id);
	}

	@Override
	@Nullable
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		// A fresh entity is created for each position and state it is asked for.
		return new DecobenchTileEntity(pos, state);
	}

	@Override
	@Nullable
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
		// checkType returns this ticker only when the given type is the decobench type, so the
		// lambda's entity is always a DecobenchTileEntity.
		return checkType(type, ModuleTileEntities.DECOBENCH.get(),
				(tickLevel, tickPos, tickState, tickEntity) -> DecobenchTileEntity.tick(tickLevel, tickPos, tickState, tickEntity));
	}

	@Nullable
	protected static <E extends BlockEntity, A extends BlockEntity> BlockEntityTicker<A> checkType(
			BlockEntityType<A> givenType, BlockEntityType<E> expectedType, BlockEntityTicker<E> ticker) {
		// Compares the types by reference; on a match the ticker is re-typed through a raw cast,
		// otherwise null means no ticking.
		return expectedType == givenType ? (BlockEntityTicker<A>) (BlockEntityTicker) ticker : null;
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		// The client only reports success; the menu is opened on the server alone.
		if (level.isClientSide()) return InteractionResult.SUCCESS;

		// The payload carries the station id, which is recomputed from the same entry that
		// getMenuProvider used.
		player.openMenu(getMenuProvider(state, level, pos), buf -> buf.writeUtf(stationId()));
		return InteractionResult.CONSUME;
	}

	/** The station id from the catalog entry, or {@code "decobench"} when it has none. */
	private String stationId() {
		String metaId = DecoBenches.idOf(meta);
		// An entry with no station id falls back to the default "decobench".
		return metaId != null ? metaId : "decobench";
	}

	public MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
		String id = stationId();
		// The default id "decobench" gets the translatable "container.decobench" title; any other
		// id uses the block's own name.
		Component title = "decobench".equals(id) ? Component.translatable("container.decobench") : getName();
		return new MenuProvider() {
			@Override
			public Component getDisplayName() {
				return title;
			}

			@Override
			public AbstractContainerMenu createMenu(int syncId, Inventory inv, Player player) {
				// Level and position are captured in the provider, and each call builds a new
				// handler bound to them.
				return new DecobenchScreenHandler(syncId, inv, ContainerLevelAccess.create(level, pos), id);
			}
		};
	}

	@Override
	public WorldlyContainer getContainer(BlockState state, LevelAccessor level, BlockPos pos) {
		// Hoppers reach the station through the container DecoHopperInput returns for this
		// position.
		return DecoHopperInput.at(level, pos);
	}
}
