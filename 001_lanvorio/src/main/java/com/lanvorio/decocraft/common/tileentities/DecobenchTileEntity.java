/*
 * Block entity of a decobench. It has one input slot and one result slot, pools dye colour units
 * and the bench's raw material, and crafts the item given to setPendingCrafting while craft is 1.
 * On the server, every 10 ticks one dye or raw material item is taken from the input into the
 * pools. A craft needs CRAFTING_TIME consecutive ticks with the result slot empty and the pools
 * covering the item's cost times the amount; it then puts that many items in the result slot.
 */
package com.lanvorio.decocraft.common.tileentities;

import com.lanvorio.decocraft.common.DecoBenches;
import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.common.items.CraftableItem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Holds one input slot and one result slot, pools dye colour units and raw material, and crafts
 * the item given to setPendingCrafting while craft is 1.
 */
public class DecobenchTileEntity extends BlockEntity {
	private final SimpleContainer result = new SimpleContainer(1);
	private final SimpleContainer input = new SimpleContainer(1);

	private ItemStack pendingCrafting = ItemStack.EMPTY;
	private ItemStack currentCrafting = ItemStack.EMPTY;

	/**
	 * Caps on each pooled colour channel and on raw material. CRAFTING_TIME is counted in calls to
	 * tick.
	 */
	public static final float COLORS_MAX = 256;
	public static final float RAW_MATERIAL_MAX = 128;
	public static final float CRAFTING_TIME = 40;

	/**
	 * The units one dye adds to each channel, named as the dye colours are: orange adds 6, 3, 1.
	 * Black adds nothing and is refused.
	 */
	private enum Color {
		WHITE(4, 4, 4), GRAY(2, 2, 2), LIGHT_GRAY(1, 1, 1), BLACK(0, 0, 0), ORANGE(6, 3, 1), MAGENTA(6, 0, 6),
		LIGHT_BLUE(1, 3, 6), YELLOW(6, 6, 0), LIME(1, 6, 0), PINK(6, 1, 3), CYAN(0, 6, 6), PURPLE(3, 0, 3),
		BROWN(1, 1, 0), BLUE(0, 0, 12), GREEN(0, 12, 0), RED(12, 0, 0);

		private final int red;
		private final int green;
		private final int blue;

		Color(int red, int green, int blue) {
			this.red = red;
			this.green = green;
			this.blue = blue;
		}

		/** The colour of a dye stack, or null for anything else and for black. */
		static Color of(ItemStack stack) {
			if (!(stack.getItem() instanceof DyeItem dye)) return null;
			for (Color color : values()) {
				if (color != BLACK && color.name().equalsIgnoreCase(dye.getDyeColor().getName())) return color;
			}
			return null;
		}
	}

	private int colorRed = 0;
	private int colorGreen = 0;
	private int colorBlue = 0;
	private int rawMaterial = 0;
	/** Counts ticks up to 10, when at most one input item is processed. */
	private int timer = 0;
	/**
	 * 1 requests a craft. tick resets it to 0 after a finished craft and whenever a condition fails,
	 * so each craft needs setCraft(1) again.
	 */
	private int craft = 0;
	private int craftingTimer = 0;
	/** Items made by one craft, 1..16; the cost is paid that many times. */
	private int amount = 1;

	public DecobenchTileEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
		// Slot changes mark the bench changed, so the slots are saved.
		this.input.addListener(c -> setChanged());
		this.result.addListener(c -> setChanged());
	}

	public DecobenchTileEntity(BlockPos pos, BlockState state) {
		this(ModuleTileEntities.DECOBENCH.get(), pos, state);
	}

	/** The station id of the block's entry, or the shared bench's. */
	public String benchId() {
		String id = getBlockState().getBlock() instanceof DecocraftBlock deco ? DecoBenches.idOf(deco.meta) : null;
		return id != null ? id : DecoBenches.BASE;
	}

	/** Whether the bench takes this item as input: a dye other than black, or the bench's raw material. */
	public static boolean acceptsInput(String benchId, ItemStack stack) {
		return Color.of(stack) != null || !stack.isEmpty() && stack.is(DecoBenches.rawMaterial(benchId));
	}

	public static void tick(Level level, BlockPos pos, BlockState state, DecobenchTileEntity be) {
		if (level.isClientSide()) return;
		// At most one input item is taken every 10 ticks. Red dye adds 12 red, so 21 dyes reach
		// 252 red and a 22nd (264) is refused.
		if (++be.timer % 10 == 0) {
			be.timer = 0;
			ItemStack inputStack = be.input.getItem(0);
			Color color = Color.of(inputStack);
			if (color != null) {
				// A dye is only taken if no channel would pass COLORS_MAX.
				if (be.colorRed + color.red <= COLORS_MAX && be.colorGreen + color.green <= COLORS_MAX
						&& be.colorBlue + color.blue <= COLORS_MAX) {
					be.input.removeItem(0, 1);
					be.colorRed += color.red;
					be.colorGreen += color.green;
					be.colorBlue += color.blue;
					be.setChanged();
				}
			} else if (!inputStack.isEmpty() && inputStack.is(DecoBenches.rawMaterial(be.benchId()))
					&& be.rawMaterial + 1 <= RAW_MATERIAL_MAX) {
				be.input.removeItem(0, 1);
				be.rawMaterial += 1;
				be.setChanged();
			}
		}

		// The pending item becomes the current one whenever nothing is being crafted.
		if (be.currentCrafting.isEmpty() && !be.pendingCrafting.isEmpty()) {
			be.currentCrafting = be.pendingCrafting;
		}

		int n = Math.min(be.amount, be.currentCrafting.getMaxStackSize());
		if (be.craft == 1 && be.currentCrafting.getItem() instanceof CraftableItem item
				&& be.result.getItem(0).isEmpty()
				&& item.getRed() >= 0 && item.getGreen() >= 0 && item.getBlue() >= 0
				&& item.getRed() * n <= be.colorRed && item.getGreen() * n <= be.colorGreen
				&& item.getBlue() * n <= be.colorBlue && item.getMaterial() * n <= be.rawMaterial) {
			// Resources are checked each tick but paid only once CRAFTING_TIME ticks have passed;
			// one failing tick restarts the count.
			if (++be.craftingTimer >= CRAFTING_TIME) {
				be.colorRed -= item.getRed() * n;
				be.colorGreen -= item.getGreen() * n;
				be.colorBlue -= item.getBlue() * n;
				be.rawMaterial -= item.getMaterial() * n;
				be.craftingTimer = 0;
				be.craft = 0;
				be.result.setItem(0, be.currentCrafting.copyWithCount(Math.min(n, be.currentCrafting.getMaxStackSize())));
				be.currentCrafting = ItemStack.EMPTY;
				be.setChanged();
			}
		} else {
			be.currentCrafting = ItemStack.EMPTY;
			be.craftingTimer = 0;
			be.craft = 0;
		}
	}

	@Override
	protected void loadAdditional(ValueInput in) {
		// pendingCrafting is not saved, so after loading it stays empty until set again.
		super.loadAdditional(in);
		colorRed = in.getIntOr("color_red", 0);
		colorGreen = in.getIntOr("color_green", 0);
		colorBlue = in.getIntOr("color_blue", 0);
		rawMaterial = in.getIntOr("raw_material", 0);
		craft = in.getIntOr("craft", 0);
		craftingTimer = in.getIntOr("crafting_timer", 0);
		amount = in.getIntOr("amount", 1);
		currentCrafting = in.read("current_crafting", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
		result.setItem(0, in.read("result", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY));
		input.setItem(0, in.read("input", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY));
	}

	@Override
	protected void saveAdditional(ValueOutput out) {
		super.saveAdditional(out);
		out.putInt("color_red", colorRed);
		out.putInt("color_green", colorGreen);
		out.putInt("color_blue", colorBlue);
		out.putInt("raw_material", rawMaterial);
		out.putInt("craft", craft);
		out.putInt("crafting_timer", craftingTimer);
		out.putInt("amount", amount);
		out.store("current_crafting", ItemStack.OPTIONAL_CODEC, currentCrafting);
		out.store("result", ItemStack.OPTIONAL_CODEC, result.getItem(0));
		out.store("input", ItemStack.OPTIONAL_CODEC, input.getItem(0));
	}

	public int getColorRed() {
		return colorRed;
	}

	public int getColorGreen() {
		return colorGreen;
	}

	public int getColorBlue() {
		return colorBlue;
	}

	public int getRawMaterial() {
		return rawMaterial;
	}

	public SimpleContainer getInput() {
		return input;
	}

	public SimpleContainer getResult() {
		return result;
	}

	public void setResult(ItemStack result) {
		this.result.setItem(0, result);
	}

	public int getCraft() {
		return craft;
	}

	public void setCraft(int craft) {
		this.craft = craft;
	}

	public int getCraftingTimer() {
		return craftingTimer;
	}

	public int getAmount() {
		return amount;
	}

	/** The amount for the next crafts, clamped to 1..16. */
	public void setAmount(int amount) {
		this.amount = Math.max(1, Math.min(16, amount));
		setChanged();
	}

	/** Sets the item the next craft makes; null counts as none. */
	public void setPendingCrafting(ItemStack pendingItem) {
		this.pendingCrafting = pendingItem != null ? pendingItem : ItemStack.EMPTY;
	}
}
