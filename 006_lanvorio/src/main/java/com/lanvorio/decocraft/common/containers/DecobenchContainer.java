/*
 * Backs the decobench screen with nine player slots, one input slot, one result slot and a 7 by 4
 * grid that shows a scrollable catalogue. getTabItems or search fill items from the groups in
 * GroupSelector.SELECT, and scrollTo copies the visible window into the per-instance CONTAINER
 * inventory. getTEData reads six ints (colours, raw material and crafting state) from the
 * DecobenchTileEntity, and these ints are registered for syncing. craft forwards a choice to the
 * same tile entity.
 */
package com.lanvorio.decocraft.common.containers;

import com.lanvorio.decocraft.common.ModuleContainers;
import com.lanvorio.decocraft.common.ModuleItems;
import com.lanvorio.decocraft.common.groups.GroupSelector;
import com.lanvorio.decocraft.common.tileentities.DecobenchTileEntity;

import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.PlayerInventory;
import net.minecraft.inventory.Inventory;
import net.minecraft.inventory.container.ClickType;
import net.minecraft.inventory.container.Container;
import net.minecraft.inventory.container.Slot;
import net.minecraft.item.DyeItem;
import net.minecraft.item.Item;
import net.minecraft.item.ItemGroup;
import net.minecraft.item.ItemStack;
import net.minecraft.util.IWorldPosCallable;
import net.minecraft.util.IntReferenceHolder;
import net.minecraft.util.NonNullList;
import net.minecraft.util.registry.Registry;
import net.minecraft.world.World;

public class DecobenchContainer extends Container {

	public static final int ROWS = 4;
	public static final int COLUMNS = 7;
	/**
	 * Equals the index of the first grid slot, because the constructor first adds 9 hotbar slots,
	 * then the input slot and then the result slot (indices 0 to 10).
	 */
	public static final int CONTAINER_SLOT_ID = 11;
	/**
	 * Each instance owns its 28-slot inventory, and each scrollTo call overwrites its
	 * contents.
	 */
	private final Inventory CONTAINER = new Inventory(ROWS * COLUMNS);
	private static final int FIRST_ROW = 37;
	private static final int FIRST_COLUMNS = 54;
	private static final int SPACING = 18;
	private static final int INVENTORY_X = 22;
	private static final int INVENTORY_Y = 147;

	public final IWorldPosCallable access;
	public int[] colors = new int[3];
	public int[] rawMaterial = new int[1];
	public int[] crafting = new int[2];

	public final NonNullList<ItemStack> items = NonNullList.func_191196_a();

	private DecobenchTileEntity decobenchTE;

	private World world;

	public DecobenchContainer(int containerID, PlayerInventory playerInventory) {
		this(containerID, playerInventory, IWorldPosCallable.field_221489_a);
	}

	public DecobenchContainer(int containerID, PlayerInventory inventory, IWorldPosCallable access) {
		super(ModuleContainers.DECOBENCH.get(), containerID);
		this.access = access;
		// Runs before any slot is added, because the input and result slots need decobenchTE; if
		// the access supplies no world, decobenchTE and world stay null and those slots get empty
		// one-slot inventories.
		this.access.func_221486_a((world, pos) -> {
			this.decobenchTE = (DecobenchTileEntity) world.func_175625_s(pos);
			this.world = world;
		});

		for (int i = 0; i < 9; i++)
			func_75146_a(new Slot(inventory, i, INVENTORY_X + i * SPACING, INVENTORY_Y));

		func_75146_a(
				new Slot(decobenchTE == null ? new Inventory(1) : decobenchTE.getInput(), 0, SPACING - 4, SPACING - 2) {
					public boolean func_75214_a(ItemStack stack) {
						return stack.func_77973_b() instanceof DyeItem
								|| stack.func_77973_b() == ModuleItems.RAW_MATERIAL.get();
					}
				});

		func_75146_a(
				new Slot(decobenchTE == null ? new Inventory(1) : decobenchTE.getResult(), 0, 175, 116) {
					public boolean func_75214_a(ItemStack stack) {
						return false;
					}
				});

		// The slot for row i, column j uses CONTAINER index j + i*7 at x 54 + 18j, y 37 + 18i; row
		// 1, column 2 is index 9 at (90, 55). func_82869_a is false for every player.
		for (int i = 0; i < ROWS; ++i)
			for (int j = 0; j < COLUMNS; ++j)
				func_75146_a(new Slot(CONTAINER, j + i * COLUMNS, FIRST_COLUMNS + j * SPACING,
						FIRST_ROW + i * SPACING) {
					public boolean func_82869_a(PlayerEntity player) {
						return false;
					}

					public boolean func_75214_a(ItemStack stack) {
						return false;
					}
				});

		getTabItems("all");
		
		// Registration order fixes each value's index in the sync list (colors 0 to 2, raw
		// material 3, crafting 4 and 5), so both sides must build the container the same way.
		func_216958_a(IntReferenceHolder.func_221497_a(colors, 0));
		func_216958_a(IntReferenceHolder.func_221497_a(colors, 1));
		func_216958_a(IntReferenceHolder.func_221497_a(colors, 2));
		func_216958_a(IntReferenceHolder.func_221497_a(rawMaterial, 0));
		func_216958_a(IntReferenceHolder.func_221497_a(crafting, 0));
		func_216958_a(IntReferenceHolder.func_221497_a(crafting, 1));
		
		getTEData();
	}

	public void scrollTo(float pos) {
		// rowMax counts the rows beyond the four visible ones: 30 items give (30 + 6) / 7 - 4 = 1,
		// so pos 0.5 rounds to row 1 and shows items 7 to 34, with the slots past item 29 emptied.
		// With 10 items and pos 1, (int)(-1.5) = -1 is clamped to 0.
		int rowMax = (this.items.size() + COLUMNS - 1) / COLUMNS - ROWS;
		int posScrolled = (int) (pos * rowMax + 0.5D);
		if (posScrolled < 0)
			posScrolled = 0;

		for (int row = 0; row < ROWS; ++row)
			for (int column = 0; column < COLUMNS; ++column) {
				int item = column + (row + posScrolled) * COLUMNS;
				if (item >= 0 && item < this.items.size())
					CONTAINER.func_70299_a(column + row * COLUMNS, (ItemStack) this.items.get(item));
				else
					CONTAINER.func_70299_a(column + row * COLUMNS, ItemStack.field_190927_a);
			}

		this.func_75142_b();
	}

	public boolean func_75145_c(PlayerEntity player) {
		// The player must be within 64, by func_70092_e, of the block's centre; true is the
		// fallback used when the access yields no world.
		return this.access.func_221485_a((world, pos) -> {
			return player.func_70092_e((double) pos.func_177958_n() + 0.5D, (double) pos.func_177956_o() + 0.5D,
					(double) pos.func_177952_p() + 0.5D) <= 64.0D;
		}, true);
	}

	private void getTEData() {
		// Reads only when a world was captured and func_201670_d is false; otherwise the arrays
		// are left as they are.
		if (world != null && !world.func_201670_d()) {
			this.colors[0] = decobenchTE.getColorRed();
			this.colors[1] = decobenchTE.getColorGreen();
			this.colors[2] = decobenchTE.getColorBlue();
			this.rawMaterial[0] = decobenchTE.getRawMaterial();
			this.crafting[0] = decobenchTE.getCraft();
			this.crafting[1] = decobenchTE.getCraftingTimer();
		}
	}

	public void getTabItems(String tabText) {
		this.items.clear();

		if (!GroupSelector.SELECT.containsKey(tabText))
			tabText = "all";

		if (tabText.equals("all"))
			for (ItemGroup creativetabs : GroupSelector.SELECT.values())
				fillItemList(creativetabs, this.items);
		else
			fillItemList(GroupSelector.SELECT.get(tabText), this.items);

		this.scrollTo(0.0F);
	}

	private void fillItemList(ItemGroup itemGroup, NonNullList<ItemStack> stacks) {
		for (Item item : Registry.field_212630_s)
			item.func_150895_a(itemGroup, stacks);
	}

	public void search(String s) {
		this.items.clear();
		String search = s.toLowerCase();

		for (ItemGroup itemGroup : GroupSelector.SELECT.values())
			fillItemList(itemGroup, items);

		// Matching is case-insensitive on func_77977_a, and an empty query keeps every stack.
		this.items.removeIf(item -> {
			return !item.func_77977_a().toLowerCase().contains(search);
		});

		this.scrollTo(0.0F);
	}
	
	public void craft(int craft) {
		decobenchTE.setCraft(craft);
	}

	public boolean canScroll() {
		return this.items.size() > ROWS * COLUMNS;
	}

	@Override
	public void func_75142_b() {
		// Refreshes the arrays from the tile entity before the inherited method runs, so the
		// tracked holders see current values.
		getTEData();

		super.func_75142_b();
	}

	// Shift-click is handled as a plain pickup
	public ItemStack func_184996_a(int slotId, int button, ClickType clickType, PlayerEntity player) {
		// Every other click type passes through unchanged.
		final ClickType newClickType = clickType == ClickType.QUICK_MOVE ? ClickType.PICKUP : clickType;
		return func_241440_b_(slotId, button, newClickType, player);
	}
}
