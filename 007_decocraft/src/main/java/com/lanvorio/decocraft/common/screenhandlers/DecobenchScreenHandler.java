/*
 * Screen handler for the decobench. It adds 9 hotbar slots, then an input slot and a result slot
 * backed by a DecobenchTileEntity's inventories (or fresh one-slot inventories when none is
 * found), then a 4 x 7 display grid. The grid is a window onto the items list: getTabItems or
 * search rebuild items, and scrollTo copies the visible rows into CONTAINER. Six integer
 * properties mirror the tile entity's colour, raw-material and crafting values into the colors,
 * rawMaterial and crafting arrays. The public getters also refresh those arrays directly from a
 * linked tile entity.
 */
package com.lanvorio.decocraft.common.screenhandlers;

import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.ModuleItems;
import com.lanvorio.decocraft.common.ModuleScreenHandlers;
import com.lanvorio.decocraft.common.tileentities.DecobenchTileEntity;

import java.util.List;

import net.minecraft.class_1277;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1735;
import net.minecraft.class_1769;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2371;
import net.minecraft.class_3914;
import net.minecraft.class_3915;

public class DecobenchScreenHandler extends class_1703 {

	/**
	 * CONTAINER_SLOT_ID is 11 because the grid slots are added after the 9 hotbar slots, the input
	 * slot and the result slot.
	 */
	public static final int ROWS = 4, COLUMNS = 7, CONTAINER_SLOT_ID = 11;
	/**
	 * Each instance of this handler has its own 28-slot (4 x 7) container. Each
	 * scrollTo rewrites all 28 slots.
	 */
	private final class_1277 CONTAINER = new class_1277(ROWS * COLUMNS);
	/**
	 * These are pixel positions. The grid slot at row i, column j sits at x = 54 + 18j, y = 37 +
	 * 18i, and hotbar slot i sits at x = 22 + 18i, y = 147.
	 */
	private static final int FIRST_ROW = 37, FIRST_COLUMNS = 54, SPACING = 18, INVENTORY_X = 22, INVENTORY_Y = 147;

	/**
	 * This holds the full list for the current tab or search, of which at most 28 entries are
	 * shown at once.
	 */
	public final class_2371<class_1799> items = class_2371.method_10211();
	private final class_3914 context;
	/**
	 * The property setters write into these arrays: colors holds red, green and blue; crafting[0]
	 * holds the craft state and crafting[1] the timer.
	 */
	public int[] colors = new int[3];
	public int[] rawMaterial = new int[1];
	public int[] crafting = new int[2];
	/**
	 * This stays null when the context yields no world or when the block entity there is not a
	 * DecobenchTileEntity. Every use below checks it for null.
	 */
	private DecobenchTileEntity decobenchTE;
	private class_1937 world;

	/**
	 * This two-argument form supplies class_3914.field_17304 as the context. If that context runs
	 * no callback, decobenchTE and world stay null and the slots fall back to fresh one-slot
	 * inventories.
	 */
	public DecobenchScreenHandler(final int syncId, final class_1661 inventory) {
		this(syncId, inventory, class_3914.field_17304);
	}

	public DecobenchScreenHandler(final int syncId, final class_1661 inventory, final class_3914 context) {
		super(ModuleScreenHandlers.DECOBENCH, syncId);
		this.context = context;
		// The lookup must run before any slot is added, because the input and result slots choose
		// their inventories from the decobenchTE set here.
		context.method_17393((world, pos) -> {
			final var blockEntity = world.method_8321(pos);
			System.out.println("ScreenHandler: Block entity at " + pos + " is type: " + (blockEntity != null ? blockEntity.getClass().getSimpleName() : "null"));
			if (blockEntity instanceof final DecobenchTileEntity decobenchTileEntity) {
				decobenchTE = decobenchTileEntity;
				System.out.println("ScreenHandler: Successfully linked to DecobenchTileEntity");
			} else {
				decobenchTE = null;
				System.out.println("ScreenHandler: ERROR - Block entity is not DecobenchTileEntity!");
			}
			this.world = world;
		});
		int i;

		// Only the nine hotbar slots of the player inventory get slots; the other rows are not
		// shown.
		for (i = 0; i < 9; ++i) {
			method_7621(new class_1735(inventory, i, INVENTORY_X + i * SPACING, INVENTORY_Y));
		}

		// Add input slot for the Decobench TileEntity (or dummy if null)
		final class_1277 inputInventory = decobenchTE != null ? decobenchTE.getInput() : new class_1277(1);
		System.out.println("SCREENHANDLER: Creating input slot with inventory: " + inputInventory.getClass().getSimpleName() + " (TE is " + (decobenchTE != null ? "NOT NULL" : "NULL") + ")");
		// The input slot accepts only stacks whose item is a class_1769 or
		// ModuleItems.RAW_MATERIAL.
		method_7621(new class_1735(inputInventory, 0, 14, 16) {
			@Override
			public boolean method_7680(final class_1799 stack) {
				final boolean canInsert = stack.method_7909() instanceof class_1769
						|| stack.method_7909() == ModuleItems.RAW_MATERIAL;
				System.out.println("INPUT SLOT: canInsert(" + stack.method_7909().getClass().getSimpleName() + ") = " + canInsert);
				return canInsert;
			}

			@Override
			public void method_53512(final class_1799 stack) {
				System.out.println("INPUT SLOT: setStack(" + stack.method_7909().getClass().getSimpleName() + " x" + stack.method_7947() + ")");
				super.method_53512(stack);
			}
		});

		// Add result slot for the Decobench TileEntity (or dummy if null)
		final class_1277 resultInventory = decobenchTE != null ? decobenchTE.getResult() : new class_1277(1);
		// The result slot refuses all insertion. After the normal take handling it calls
		// method_5431 on the linked tile entity.
		method_7621(new class_1735(resultInventory, 0, 175, 116) {
			@Override
			public boolean method_7680(final class_1799 stack) {
				return false;
			}

			@Override
			public void method_7667(final class_1657 player, final class_1799 stack) {
				super.method_7667(player, stack);
				// Notify TileEntity that the item was taken
				if (decobenchTE != null) {
					decobenchTE.method_5431();
				}
			}
		});

		// Grid slot (i, j) maps to CONTAINER index i*7 + j. Both overrides return false for every
		// player and stack, so the grid only displays items.
		for (i = 0; i < 4; i++) {
			for (int j = 0; j < 7; j++) {
				method_7621(new class_1735(CONTAINER, i * 7 + j, FIRST_COLUMNS + j * SPACING, FIRST_ROW + i * SPACING) {
					@Override
					public boolean method_7674(final class_1657 playerEntity) {
						return false;
					}

					@Override
					public boolean method_7680(final class_1799 stack) {
						return false;
					}
				});
			}
		}

		// Fills items from every group and scrolls to the top before the properties are
		// registered.
		getTabItems("all");
		// Six properties are registered in this order: red, green, blue, raw material, craft,
		// timer. Each one reads from the tile entity (0 when none is linked) and writes the synced
		// value into the matching array slot.
		method_17362(new class_3915() {
			@Override
			public int method_17407() {
				return decobenchTE != null ? decobenchTE.getColorRed() : 0;
			}

			@Override
			public void method_17404(final int value) {
				colors[0] = value;
			}
		});
		method_17362(new class_3915() {
			@Override
			public int method_17407() {
				return decobenchTE != null ? decobenchTE.getColorGreen() : 0;
			}

			@Override
			public void method_17404(final int value) {
				colors[1] = value;
			}
		});
		method_17362(new class_3915() {
			@Override
			public int method_17407() {
				return decobenchTE != null ? decobenchTE.getColorBlue() : 0;
			}

			@Override
			public void method_17404(final int value) {
				colors[2] = value;
			}
		});
		method_17362(new class_3915() {
			@Override
			public int method_17407() {
				return decobenchTE != null ? decobenchTE.getRawMaterial() : 0;
			}

			@Override
			public void method_17404(final int value) {
				rawMaterial[0] = value;
			}
		});

		method_17362(new class_3915() {
			@Override
			public int method_17407() {
				return decobenchTE != null ? decobenchTE.getCraft() : 0;
			}

			@Override
			public void method_17404(final int value) {
				crafting[0] = value;
			}
		});
		method_17362(new class_3915() {
			@Override
			public int method_17407() {
				return decobenchTE != null ? decobenchTE.getCraftingTimer() : 0;
			}

			@Override
			public void method_17404(final int value) {
				crafting[1] = value;
			}
		});
		// Seeds the arrays once at construction, and only on the server side.
		getTEData();
	}

	/**
	 * Each getter first copies the tile entity's current values into the arrays, so with a linked
	 * tile entity it returns the live value. Without one, it returns whatever a property setter
	 * last wrote.
	 */
	public int getColorRed() {
		syncDataFromTE();
		return colors[0];
	}

	public int getColorGreen() {
		syncDataFromTE();
		return colors[1];
	}

	public int getColorBlue() {
		syncDataFromTE();
		return colors[2];
	}

	public int getRawMaterial() {
		syncDataFromTE();
		return rawMaterial[0];
	}

	public int getCrafting() {
		syncDataFromTE();
		return crafting[0];
	}

	public int getCraftingTimer() {
		syncDataFromTE();
		return crafting[1];
	}

	// Sync data from TileEntity to properties
	private void syncDataFromTE() {
		// This does the same copy as getTEData but without the server-only check, so it also runs
		// on the client.
		if (decobenchTE != null) {
			colors[0] = decobenchTE.getColorRed();
			colors[1] = decobenchTE.getColorGreen();
			colors[2] = decobenchTE.getColorBlue();
			rawMaterial[0] = decobenchTE.getRawMaterial();
			crafting[0] = decobenchTE.getCraft();
			crafting[1] = decobenchTE.getCraftingTimer();
			if (world != null && world.method_8608()) {
				System.out.println("CLIENT TE DATA: R=" + colors[0] + " G=" + colors[1] + " B=" + colors[2]);
			}
		} else {
			if (world != null && world.method_8608()) {
				System.out.println("CLIENT: decobenchTE is NULL!");
			}
		}
	}

	/**
	 * pos is a fraction of the scrollable rows, from 0 to 1. Example: 45 items give (45+6)/7 = 7
	 * rows, so rowMax = 3. Then pos 0.5 gives (int)(1.5 + 0.5) = 2, which shows items 14 to 41.
	 * With 28 or fewer items rowMax is zero or negative, and the clamp keeps the first row at 0.
	 */
	public void scrollTo(final float pos) {
		final int rowMax = (items.size() + COLUMNS - 1) / COLUMNS - 4;
		int posScrolled = (int) (pos * rowMax + 0.5);
		if (posScrolled < 0) posScrolled = 0;

		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 7; j++) {
				final int item = j + (i + posScrolled) * COLUMNS;
				// Grid cells past the end of items are set to the empty stack, so entries left
				// over from an earlier list are cleared.
				if (item >= 0 && item < items.size()) {
					CONTAINER.method_5447(j + i * COLUMNS, items.get(item));
				} else {
					CONTAINER.method_5447(j + i * COLUMNS, class_1799.field_8037);
				}
			}
		}

		// Calls the override of method_7623 below, which also reruns getTEData.
		method_7623();
	}

	@Override
	public boolean method_7597(final class_1657 player) {
		// The player is compared by squared distance to the block centre, so 64.0 allows up to 8
		// blocks. The trailing true is the result used when the context yields no world and
		// position.
		return context.method_17396((world, pos) -> player.method_5649(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5) <= 64.0D, true);
	}

	/**
	 * An unknown tab name falls back to "all", which joins every group's list in the map's
	 * iteration order. A block listed in several groups therefore appears more than once.
	 */
	public void getTabItems(String tabText) {
		items.clear();
		if (!ModuleBlocks.BLOCKS_PER_GROUP.containsKey(tabText)) tabText = "all";

		if ("all".equals(tabText)) {
			for (final List<class_2248> tab : ModuleBlocks.BLOCKS_PER_GROUP.values())
				fillItemList(tab, items);
		} else
			fillItemList(ModuleBlocks.BLOCKS_PER_GROUP.get(tabText), items);

		scrollTo(0.0F);
	}

	/**
	 * A null group list adds nothing.
	 */
	private void fillItemList(final List<class_2248> tab, final class_2371<class_1799> pItems) {
		if (tab != null)
			tab.forEach(block -> pItems.add(new class_1799(block)));
	}

	/**
	 * Matching is a case-insensitive substring test against either the translation key or the
	 * displayed name. An empty search keeps every item, and searchText must not be null.
	 */
	public void search(final String searchText) {
		items.clear();

		final String search = searchText.toLowerCase();

		for (final List<class_2248> tab : ModuleBlocks.BLOCKS_PER_GROUP.values())
			fillItemList(tab, items);

		items.removeIf(stack -> {
			final String translationKey = stack.method_7922().toLowerCase();
			final String translatedName = stack.method_7964().getString().toLowerCase();
			return !(translationKey.contains(search) || translatedName.contains(search));
		});

		scrollTo(0.0F);
	}

	/**
	 * If no tile entity was linked at construction, this retries the lookup through the context
	 * and keeps the result for later calls. If that lookup also fails, the craft value is dropped.
	 */
	public void craft(final int craft) {
		System.out.println("SERVER: craft() called with value: " + craft);
		if (decobenchTE != null) {
			decobenchTE.setCraft(craft);
			decobenchTE.method_5431();
			System.out.println("SERVER: Set craft state to: " + craft + " on tile entity");
		} else {
			System.out.println("SERVER: ERROR - decobenchTE is null! Trying to get from context...");
			context.method_17393((world, pos) -> {
				final var blockEntity = world.method_8321(pos);
				if (blockEntity instanceof final DecobenchTileEntity te) {
					decobenchTE = te;
					decobenchTE.setCraft(craft);
					decobenchTE.method_5431();
					System.out.println("SERVER: Successfully retrieved and set craft state to: " + craft);
				}
			});
		}
	}

	public void scroll(final float scrollOffset) {
		scrollTo(scrollOffset);
	}

	/**
	 * getTabItems already scrolls to 0, so this second scroll moves the view to scrollOffset.
	 */
	public void selectTab(final String tabName, final float scrollOffset) {
		getTabItems(tabName);
		scrollTo(scrollOffset);
	}

	/**
	 * Returns true only when items exceed the 28 grid cells.
	 */
	public boolean canScroll() {
		return items.size() > 28;
	}

	public class_3914 getContext() {
		return context;
	}

	public int getItemsSize() {
		return items.size();
	}

	/**
	 * Returning the empty stack means a shift-click on any slot moves nothing.
	 */
	@Override
	public class_1799 method_7601(class_1657 player, int index) {
		// Shift-click handling - just return EMPTY to prevent vanilla behavior
		// Slot indices: 0-8 = player hotbar, 9 = input, 10 = result, 11-38 = scroll grid
		return class_1799.field_8037;
	}

	/**
	 * Runs only on the server, and does nothing when world was never set by the context.
	 */
	private void getTEData() {
		if (world != null && !world.method_8608()) {
			if (decobenchTE != null) {
				colors[0] = decobenchTE.getColorRed();
				colors[1] = decobenchTE.getColorGreen();
				colors[2] = decobenchTE.getColorBlue();
				rawMaterial[0] = decobenchTE.getRawMaterial();
				crafting[0] = decobenchTE.getCraft();
				crafting[1] = decobenchTE.getCraftingTimer();
			}
		}
	}

	/**
	 * Each time method_7623 runs, the arrays are reseeded from the tile entity after the
	 * superclass work.
	 */
	@Override
	public void method_7623() {
		super.method_7623();
		getTEData();

		if (world != null && !world.method_8608()) {
			if (decobenchTE != null) {
			}
		}
	}
}
