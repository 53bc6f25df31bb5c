/*
 * Runs the decomposer screen: a hotbar, then the station's input, result and fuel slots. On the
 * server the block entity is found through the level access; without one each slot uses a fresh
 * one-slot container so both sides build the same layout. The input and fuel slots take what the
 * station accepts; the result slot takes nothing. Craft selection, craft timer and current fuel
 * reach the client through DataSlots, and craft writes the player's choice to the block entity.
 */
package com.lanvorio.decocraft.common.containers;

import com.lanvorio.decocraft.common.ModuleScreenHandlers;
import com.lanvorio.decocraft.common.tileentities.DecomposerTileEntity;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class DecomposerScreenHandler extends AbstractContainerMenu {

	private static final int SPACING = 18;

	private static final int INVENTORY_X = -26;
	private static final int INVENTORY_Y = 117;

	private final ContainerLevelAccess context;
	private final String stationId;

	/** Whether a craft runs, and its timer. */
	public int[] crafting = new int[2];
	/** Fuel left. */
	public int[] fuel = new int[1];
	private DecomposerTileEntity decomposerTE;
	private Level world;

	/** Without a level: same layout for the given station. */
	public DecomposerScreenHandler(int syncId, Inventory inventory, String stationId) {
		this(syncId, inventory, ContainerLevelAccess.NULL, stationId);
	}

	public DecomposerScreenHandler(int syncId, Inventory inventory, ContainerLevelAccess context, String stationId) {
		super(ModuleScreenHandlers.DECOMPOSER.get(), syncId);
		this.stationId = stationId != null && !stationId.isEmpty() ? stationId : "decomposer";
		this.context = context;
		// ContainerLevelAccess.NULL never runs this, leaving decomposerTE and world null.
		context.execute((world, pos) -> {
			this.decomposerTE = world.getBlockEntity(pos) instanceof DecomposerTileEntity te ? te : null;
			this.world = world;
		});

		// Slot indices: 0-8 hotbar, 9 input, 10 result, 11 fuel.
		for (int i = 0; i < 9; i++) {
			addSlot(new Slot(inventory, i, INVENTORY_X + i * SPACING, INVENTORY_Y));
		}

		addSlot(new Slot(decomposerTE == null ? new SimpleContainer(1) : decomposerTE.getInput(), 0, 28, 38) {
			@Override
			public boolean mayPlace(ItemStack stack) {
				return DecomposerTileEntity.acceptsInput(DecomposerScreenHandler.this.stationId, stack);
			}
		});

		addSlot(new Slot(decomposerTE == null ? new SimpleContainer(1) : decomposerTE.getResult(), 0, 63, 38) {
			@Override
			public boolean mayPlace(ItemStack stack) {
				return false;
			}
		});

		addSlot(new Slot(decomposerTE == null ? new SimpleContainer(1) : decomposerTE.getFuel(), 0, 10, 84) {
			@Override
			public boolean mayPlace(ItemStack stack) {
				return DecomposerTileEntity.acceptsFuel(DecomposerScreenHandler.this.stationId, stack);
			}

			@Override
			public void setByPlayer(ItemStack stack, ItemStack previous) {
				super.setByPlayer(stack, previous);
				if (decomposerTE != null) decomposerTE.setChanged();
			}
		});

		// Registration order fixes the sync indices: crafting[0], crafting[1], then fuel[0].
		addDataSlot(new DataSlot() {
			@Override
			public int get() {
				return decomposerTE != null ? decomposerTE.getCraft() : 0;
			}

			@Override
			public void set(int value) {
				crafting[0] = value;
			}
		});

		addDataSlot(new DataSlot() {
			@Override
			public int get() {
				return decomposerTE != null ? decomposerTE.getCraftingTimer() : 0;
			}

			@Override
			public void set(int value) {
				crafting[1] = value;
			}
		});

		addDataSlot(new DataSlot() {
			@Override
			public int get() {
				return decomposerTE != null ? decomposerTE.getCurrentFuel() : 0;
			}

			@Override
			public void set(int value) {
				fuel[0] = value;
			}
		});
		getTEData();
	}

	public String stationId() {
		return stationId;
	}

	/** Copies the block entity's state into the arrays; on the server only. */
	private void getTEData() {
		if (world != null && !world.isClientSide() && decomposerTE != null) {
			crafting[0] = decomposerTE.getCraft();
			crafting[1] = decomposerTE.getCraftingTimer();
			fuel[0] = decomposerTE.getCurrentFuel();
		}
	}

	@Override
	public boolean stillValid(Player player) {
		// Within 8 blocks of the block centre; true without a level.
		return this.context.evaluate((world, pos) ->
				player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0, true);
	}

	@Override
	public void broadcastChanges() {
		// Here the arrays are refreshed before the base method; the bench handler does it after.
		getTEData();
		super.broadcastChanges();
	}

	@Override
	public void removed(Player player) {
		super.removed(player);
		// A stack left on the cursor goes back to the inventory, or is dropped when it does not fit.
		this.context.execute((world, pos) -> {
			ItemStack carried = getCarried();
			if (!carried.isEmpty()) {
				if (!player.getInventory().add(carried)) {
					player.drop(carried, false);
				}
				setCarried(ItemStack.EMPTY);
			}
		});
	}

	@Override
	public void clicked(int slotId, int button, ContainerInput containerInput, Player player) {
		// Throwing from the decomposer's slots is ignored.
		if (containerInput == ContainerInput.THROW) {
			return;
		}
		// A click outside the slots puts the cursor stack back into the inventory when it fits;
		// the click is consumed either way.
		if (slotId < 0 && containerInput != ContainerInput.QUICK_CRAFT && !getCarried().isEmpty()) {
			if (player.getInventory().add(getCarried())) {
				setCarried(ItemStack.EMPTY);
			}
			return;
		}
		super.clicked(slotId, button, containerInput, player);
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		// Shift-clicking never moves anything in this menu.
		return ItemStack.EMPTY;
	}

	/** With no bound decomposer the request is dropped. */
	public void craft(int craft) {
		if (decomposerTE != null) {
			decomposerTE.setCraft(craft);
		}
	}
}
