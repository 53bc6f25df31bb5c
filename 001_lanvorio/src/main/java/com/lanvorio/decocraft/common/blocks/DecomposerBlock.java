/*
 * Decomposer-station block whose use opens a menu keyed by a station id, and whose block entity is
 * ticked and fed by hoppers. On the server, useWithoutItem opens the provider built by
 * getMenuProvider and writes the same station id into the open-menu payload. The provider's title
 * and the DecomposerScreenHandler both use that id. getTicker yields a ticker only for the
 * decomposer block-entity type. getContainer hands hoppers the container for the block's position.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.DecoBenches;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.containers.DecoHopperInput;
import com.lanvorio.decocraft.common.containers.DecomposerScreenHandler;
import com.lanvorio.decocraft.common.tileentities.DecomposerTileEntity;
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
 * Decomposer station block. Using it opens the decomposer menu for the station id of its catalog entry;
 * hoppers feed it through {@link DecoHopperInput}.
 */
public class DecomposerBlock extends DecocraftBlock implements WorldlyContainerHolder {
	public DecomposerBlock(JsonContainer.Entry meta, BBModel model, ResourceKey<Block> id) {
		super(meta, model, id);
	}

	@Override
	@Nullable
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		// A new entity is made for every position and state it is asked for.
		return new DecomposerTileEntity(pos, state);
	}

	@Override
	@Nullable
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
		// checkType returns this ticker only when the given type is the decomposer type, so the
		// lambda's entity is always a DecomposerTileEntity.
		return checkType(type, ModuleTileEntities.DECOMPOSER.get(),
				(tickLevel, tickPos, tickState, tickEntity) -> DecomposerTileEntity.tick(tickLevel, tickPos, tickState, tickEntity));
	}

	@Nullable
	protected static <E extends BlockEntity, A extends BlockEntity> BlockEntityTicker<A> checkType(
			BlockEntityType<A> givenType, BlockEntityType<E> expectedType, BlockEntityTicker<E> ticker) {
		// The types are compared by reference; on a match the ticker is re-typed with a raw cast,
		// otherwise null means no ticking.
		return expectedType == givenType ? (BlockEntityTicker<A>) (BlockEntityTicker) ticker : null;
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		// The client just reports success; only the server opens the menu.
		if (level.isClientSide()) return InteractionResult.SUCCESS;

		// The payload holds the station id, recomputed from the same entry that getMenuProvider
		// reads.
		player.openMenu(getMenuProvider(state, level, pos), buf -> buf.writeUtf(stationId()));
		return InteractionResult.CONSUME;
	}

	/** The station id from the catalog entry, or {@code "decomposer"} when it has none. */
	private String stationId() {
		String metaId = DecoBenches.idOf(meta);
		// An entry with no station id falls back to the default "decomposer".
		return metaId != null ? metaId : "decomposer";
	}

	public MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
		String id = stationId();
		// The default id "decomposer" gets the translatable "container.decomposer" title; any
		// other id shows the block's own name.
		Component title = "decomposer".equals(id) ? Component.translatable("container.decomposer") : getName();
		return new MenuProvider() {
			@Override
			public Component getDisplayName() {
				return title;
			}

			@Override
			public AbstractContainerMenu createMenu(int syncId, Inventory inv, Player player) {
				// The provider captures the level and position, and each call creates a new
				// handler bound to them.
				return new DecomposerScreenHandler(syncId, inv, ContainerLevelAccess.create(level, pos), id);
			}
		};
	}

	@Override
	public WorldlyContainer getContainer(BlockState state, LevelAccessor level, BlockPos pos) {
		// Hoppers feed the station through the container DecoHopperInput returns for this
		// position.
		return DecoHopperInput.at(level, pos);
	}
}
