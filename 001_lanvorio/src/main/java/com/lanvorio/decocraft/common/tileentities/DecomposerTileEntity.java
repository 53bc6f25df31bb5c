/*
 * Block entity of a decomposer station: three one-slot containers (input, result, fuel), a fuel
 * tank and a crafting timer. On the server, at most one fuel item every 11 ticks is burnt into the
 * tank, at the burn time the station's fuel list gives it. While craft is 1 and the tank is not
 * empty, the input is broken down into the station's raw material: a deco block into as many raw
 * materials as its material cost, any other item by the station's ingredient list. The station's
 * lists come from DecoBenches, which falls back to the base decomposer and then to the defaults.
 */
package com.lanvorio.decocraft.common.tileentities;

import com.lanvorio.decocraft.common.DecoBenches;
import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.common.items.DecoBlockItem;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerListener;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Decomposer: burns fuel to turn its input into the station's raw material.
 */
public class DecomposerTileEntity extends BlockEntity implements ContainerListener {
	/** Ticks of fuelled work per batch. */
	public static final float CRAFTING_TIME = 40.0F;
	/** Fuel cap: fuel is taken only while the new total stays at or below it, or into an empty tank. */
	public static final float FUEL_MAX = 16000.0F;
	/** Burn times used when no station, not even the base decomposer, lists any fuel. */
	private static final Map<String, Integer> DEFAULT_FUEL = Map.of("minecraft:coal", 1600, "minecraft:charcoal", 1600,
			"minecraft:lava_bucket", 20000, "minecraft:cobblestone", 1600, "#minecraft:logs", 300, "#minecraft:planks", 300);

	private final SimpleContainer input = new SimpleContainer(1);
	private final SimpleContainer result = new SimpleContainer(1);
	private final SimpleContainer fuel = new SimpleContainer(1);
	private int currentFuel;
	/** Ticks since fuel was last taken; not saved. */
	private long fuelTimer;
	private int craft;
	private int craftingTimer;

	public DecomposerTileEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
		// Any slot change marks this entity changed, so the slots are saved.
		this.input.addListener(this);
		this.result.addListener(this);
		this.fuel.addListener(this);
	}

	public DecomposerTileEntity(BlockPos pos, BlockState state) {
		this(ModuleTileEntities.DECOMPOSER.get(), pos, state);
	}

	@Override
	public void containerChanged(Container sender) {
		this.setChanged();
	}

	/** The station id of the block's entry, or {@code "decomposer"} when it has none. */
	public String stationId() {
		String id = getBlockState().getBlock() instanceof DecocraftBlock deco ? DecoBenches.idOf(deco.meta) : null;
		return id != null ? id : DecoBenches.BASE_DECOMPOSER;
	}

	/** Whether the station breaks this item down: a deco block (unless the station refuses them) or a listed ingredient. */
	public static boolean acceptsInput(String station, ItemStack stack) {
		if (stack.getItem() instanceof DecoBlockItem) return DecoBenches.decomposesDeco(station);
		return ingredient(station, stack) != null;
	}

	/** Whether the station burns this item. */
	public static boolean acceptsFuel(String station, ItemStack stack) {
		return burnTime(station, stack) > 0;
	}

	/** The first ingredient entry the stack matches, or null. */
	private static Map.Entry<String, Integer> ingredient(String station, ItemStack stack) {
		for (Map.Entry<String, Integer> e : DecoBenches.ingredients(station).entrySet()) {
			if (DecoBenches.matches(stack, e.getKey())) return e;
		}
		return null;
	}

	/** The station's burn time for the stack; the defaults apply only when no fuel list exists at all. */
	private static int burnTime(String station, ItemStack stack) {
		int time = DecoBenches.fuelBurnTime(station, stack);
		if (time >= 0) return time;
		for (Map.Entry<String, Integer> e : DEFAULT_FUEL.entrySet()) {
			if (DecoBenches.matches(stack, e.getKey())) return e.getValue();
		}
		return 0;
	}

	public static void tick(Level level, BlockPos pos, BlockState state, DecomposerTileEntity be) {
		if (level.isClientSide()) return;
		String station = be.stationId();
		be.fuelTimer++;
		// fuelTimer resets only when fuel is taken, so at most one fuel item goes in every 11 ticks.
		if (!be.fuel.isEmpty() && be.fuelTimer > 10L && be.currentFuel < FUEL_MAX) {
			ItemStack fuelStack = be.fuel.getItem(0);
			int burnTime = burnTime(station, fuelStack);
			// Fuel that would pass the cap waits: coal (1600) goes in at 14400 stored, not at 14401;
			// an empty tank takes any fuel, such as a lava bucket (20000).
			if (burnTime > 0 && (be.currentFuel + burnTime <= FUEL_MAX || be.currentFuel == 0)) {
				// An item with a crafting remainder (a lava bucket) leaves it in the slot.
				ItemStack remainder = fuelStack.getCraftingRemainder();
				if (!remainder.isEmpty()) {
					be.fuel.setItem(0, remainder);
				} else {
					be.fuel.removeItem(0, 1);
				}
				be.fuelTimer = 0L;
				be.currentFuel += burnTime;
				be.setChanged();
			}
		}

		ItemStack in = be.input.getItem(0);
		ItemStack out = new ItemStack(DecoBenches.rawMaterial(station));
		// Crafting needs craft set to 1, room in result for one raw material and a filled input;
		// otherwise the timer and craft are both reset.
		if (be.craft != 1 || !canAddItem(be.result, out) || in.isEmpty()) {
			be.craftingTimer = 0;
			be.craft = 0;
			return;
		}
		Map.Entry<String, Integer> ingredient = ingredient(station, in);
		boolean deco = in.getItem() instanceof DecoBlockItem && DecoBenches.decomposesDeco(station);
		// An invalid input, too few of the ingredient, or a deco block whose yield does not fit
		// leaves craft and the timer as they are, so work resumes once the input becomes valid.
		if (!deco && (ingredient == null || in.getCount() < ingredient.getValue())) return;
		if (deco) out.setCount(((DecoBlockItem) in.getItem()).getMaterial());
		if (deco && out.getCount() + be.result.getItem(0).getCount() > out.getMaxStackSize()) return;
		// With no fuel the timer does not advance, but craft stays set.
		if (be.currentFuel <= 0) return;
		if (++be.craftingTimer >= CRAFTING_TIME) {
			be.craftingTimer = 0;
			be.input.removeItem(0, deco ? 1 : ingredient.getValue());
			addItem(be.result, out);
		}
		// 10 fuel per working tick: a full tank lasts 1600 ticks, 40 batches.
		be.currentFuel = Math.max(0, be.currentFuel - 10);
		be.setChanged();
	}

	@Override
	protected void loadAdditional(ValueInput in) {
		super.loadAdditional(in);
		this.craft = in.getIntOr("craft", 0);
		this.craftingTimer = in.getIntOr("crafting_timer", 0);
		this.currentFuel = in.getIntOr("current_fuel", 0);
		this.input.setItem(0, in.read("input", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY));
		this.result.setItem(0, in.read("result", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY));
		this.fuel.setItem(0, in.read("fuel", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY));
	}

	@Override
	protected void saveAdditional(ValueOutput out) {
		super.saveAdditional(out);
		out.putInt("craft", this.craft);
		out.putInt("crafting_timer", this.craftingTimer);
		out.putInt("current_fuel", this.currentFuel);
		out.store("input", ItemStack.OPTIONAL_CODEC, this.input.getItem(0));
		out.store("result", ItemStack.OPTIONAL_CODEC, this.result.getItem(0));
		out.store("fuel", ItemStack.OPTIONAL_CODEC, this.fuel.getItem(0));
	}

	public SimpleContainer getInput() {
		return this.input;
	}

	public SimpleContainer getResult() {
		return this.result;
	}

	public SimpleContainer getFuel() {
		return this.fuel;
	}

	public int getCraft() {
		return this.craft;
	}

	public void setCraft(int craft) {
		this.craft = craft;
	}

	public int getCraftingTimer() {
		return this.craftingTimer;
	}

	public int getCurrentFuel() {
		return this.currentFuel;
	}

	/** Whether the stack fits in the one-slot container: empty, or the same item with room left. */
	private static boolean canAddItem(SimpleContainer container, ItemStack stack) {
		ItemStack existing = container.getItem(0);
		return existing.isEmpty() || ItemStack.isSameItemSameComponents(existing, stack)
				&& existing.getCount() + stack.getCount() <= existing.getMaxStackSize();
	}

	/** Callers check canAddItem first. */
	private static void addItem(SimpleContainer container, ItemStack stack) {
		ItemStack existing = container.getItem(0);
		if (existing.isEmpty()) {
			container.setItem(0, stack);
		} else {
			existing.grow(stack.getCount());
			container.setChanged();
		}
	}
}
