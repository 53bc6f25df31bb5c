/*
 * Turns items placed in a single input slot into stored red, green, blue and raw-material
 * counters, then spends those counters to craft a chosen DecoBlockItem into a single result slot,
 * all on the server. tick runs every game tick: every tenth tick it pulls one item from the input,
 * then it promotes pendingCrafting into currentCrafting and advances craftingTimer while craft is
 * 1 and every cost is covered. Saving and the client sync tag both go through saveNBTCustom, and
 * method_11014 reads the same keys back.
 */
package com.lanvorio.decocraft.common.tileentities;

import com.lanvorio.decocraft.common.ModuleItems;
import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.items.DecoBlockItem;

import net.minecraft.class_1277;
import net.minecraft.class_1769;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_7225;

public class DecobenchTileEntity extends class_2586  {
	
	/**
	 * Per-channel cap: an item is only consumed if every channel's total after adding it stays at
	 * or below 256.
	 */
	public static final float COLORS_MAX = 256;
	/**
	 * Cap on rawMaterial, which grows by one unit per consumed item, so at most 128 items are
	 * absorbed.
	 */
	public static final float RAW_MATERIAL_MAX = 128;
	/**
	 * Number of consecutive qualifying ticks; the check uses >=, so a craft finishes on the 40th
	 * such tick.
	 */
	public static final float CRAFTING_TIME = 40;
	
	private final class_1277 result;
	private final class_1277 input;
	/**
	 * Target set from outside through setPendingCrafting; tick never clears it, so it stays the
	 * target until replaced.
	 */
	private class_1799 pendingCrafting;
	/**
	 * Stack being crafted now; the empty state is tested by identity with the shared empty stack.
	 */
	private class_1799 currentCrafting;
	private int colorRed;
	private int colorGreen;
	private int colorBlue;
	private int rawMaterial;
	/**
	 * Counts ticks for input consumption and is reset to 0 each time it reaches a multiple of 10.
	 */
	private int timer;
	/**
	 * Crafting only advances while this is 1; tick sets it back to 0 when a craft completes or any
	 * condition fails.
	 */
	private int craft;
	private int craftingTimer;
	
	public DecobenchTileEntity(class_2591<?> blockEntityType, class_2338 pos, class_2680 state) {
		super(blockEntityType, pos, state);
		this.result = new class_1277(1);
		this.input = new class_1277(1);
		this.pendingCrafting = class_1799.field_8037;
		this.currentCrafting = class_1799.field_8037;
		this.colorRed = 0;
		this.colorGreen = 0;
		this.colorBlue = 0;
		this.rawMaterial = 0;
		this.timer = 0;
		this.craft = 0;
		this.craftingTimer = 0;
	}

	public DecobenchTileEntity(class_2338 pos, class_2680 state) {
		this(ModuleTileEntities.DECOBENCH, pos, state);
	}

    public static void tick (class_1937 world, class_2338 pos, class_2680 state, DecobenchTileEntity blockEntity) {
        // Only the server side changes counters and slots.
        if (!world.method_8608()) {
            DecobenchTileEntity be = blockEntity;

            be.timer++;
            // Example: after ticks 1 to 9 the timer is 9, tick 10 gives 10 % 10 == 0, so one item
            // is taken every 10 ticks.
            if (be.timer % 10 == 0) {
                be.timer = 0;

                class_1799 inputStack = be.input.method_5438(0);

                if (inputStack.method_7909() instanceof class_1769) {
                    // The name from the item is matched against Color names; an unknown name falls
                    // back to BLACK, whose zero costs are then refused below.
                    Color color = Color.byName(((class_1769)(Object)inputStack.method_7909()).method_7802().method_7792(), Color.BLACK);
                    // Example: a red item adds 12 to red, so with colorRed at 250 the sum 262
                    // exceeds 256 and the item is left in the slot.
                    if (color != Color.BLACK && 
                    		be.colorRed + color.getRed() <= COLORS_MAX && 
                    		be.colorGreen + color.getGreen() <= COLORS_MAX && 
                    		be.colorBlue + color.getBlue() <= COLORS_MAX) {
                        // The count is lowered and the stack written back into slot 0 so the
                        // inventory registers the change.
                        inputStack.method_7939(inputStack.method_7947() - 1);
                        be.input.method_5447(0, inputStack);
                        be.colorRed += color.getRed();
                        be.colorGreen += color.getGreen();
                        be.colorBlue += color.getBlue();
                        be.method_5431();
                    }

                }
                else if (inputStack.method_7909() == ModuleItems.RAW_MATERIAL &&
                		be.rawMaterial + 1 <= RAW_MATERIAL_MAX) {
                    inputStack.method_7939(inputStack.method_7947() - 1);
                    be.input.method_5447(0, inputStack);
                    be.rawMaterial ++;
                    be.method_5431();
                }

            }

            // An idle bench picks up the pending target, so after a craft the same target is taken
            // up again on a later tick.
            if (be.currentCrafting == class_1799.field_8037 && be.pendingCrafting != class_1799.field_8037) {
                be.currentCrafting = be.pendingCrafting;
            }
            // All conditions must hold on the same tick: flag set, the item is a DecoBlockItem,
            // the result slot is empty, each counter covers the item's cost, and its color costs
            // are non-negative.
            if (be.craft == 1 &&
                    be.currentCrafting != class_1799.field_8037 &&
                (be.currentCrafting.method_7909() instanceof DecoBlockItem) &&
                    be.result.method_5438(0).method_7960() &&
                    be.getColorRed() >= ((DecoBlockItem) (Object) be.currentCrafting.method_7909()).getRed() &&
                    be.getColorGreen() >= ((DecoBlockItem) (Object) be.currentCrafting.method_7909()).getGreen() &&
                    be.getColorBlue() >= ((DecoBlockItem) (Object) be.currentCrafting.method_7909()).getBlue() &&
                    be.getRawMaterial() >= ((DecoBlockItem) (Object) be.currentCrafting.method_7909()).getMaterial() &&
                    ((DecoBlockItem) (Object) be.currentCrafting.method_7909()).getRed() >= 0 &&
                    ((DecoBlockItem) (Object) be.currentCrafting.method_7909()).getGreen() >= 0 &&
                    ((DecoBlockItem) (Object) be.currentCrafting.method_7909()).getBlue() >= 0) {

                be.craftingTimer++;
                // Costs are only subtracted once the timer completes, so an interrupted craft
                // spends nothing.
                if (be.craftingTimer >= CRAFTING_TIME) {
                    be.colorRed -= ((DecoBlockItem) (Object) be.currentCrafting.method_7909()).getRed();
                    be.colorGreen -= ((DecoBlockItem) (Object) be.currentCrafting.method_7909()).getGreen();
                    be.colorBlue -= ((DecoBlockItem) (Object) be.currentCrafting.method_7909()).getBlue();
                    be.rawMaterial -= ((DecoBlockItem) (Object) be.currentCrafting.method_7909()).getMaterial();
                    be.craftingTimer = 0;
                    be.craft = 0;

                    // A copy goes into the result so the slot does not share the stack object with
                    // the crafting target.
                    class_1799 crafted = be.currentCrafting.method_7972();
                    be.result.method_5447(0, crafted);

                    be.currentCrafting = class_1799.field_8037;
                    be.method_5431();
                }
            }
            else {
                // Any failed condition, such as a filled result slot or craft not being 1, drops
                // progress back to zero, so crafting restarts in full.
                be.currentCrafting = class_1799.field_8037;
                be.craftingTimer = 0;
                be.craft = 0;
            }
            
        }
    }
    
    @Override
    protected void method_11014(class_2487 nbt, class_7225.class_7874 registryLookup) {
    	super.method_11014(nbt, registryLookup);
    	
    	// Missing integer keys read as 0; pendingCrafting and timer are not stored and keep their
    	// constructor values after loading.
    	this.colorRed = nbt.method_10550("color_red");
    	this.colorGreen = nbt.method_10550("color_green");
    	this.colorBlue = nbt.method_10550("color_blue");
    	this.rawMaterial = nbt.method_10550("raw_material");
    	this.craft = nbt.method_10550("craft");
    	this.craftingTimer = nbt.method_10550("crafting_timer");
    	
    	// An absent or empty compound, or a stack that fails to parse, leaves currentCrafting
    	// empty.
    	if (nbt.method_10545("current_crafting") && !nbt.method_10562("current_crafting").method_33133()) {
    		this.currentCrafting = class_1799.method_57360(registryLookup, nbt.method_10562("current_crafting"))
                                            .orElse(class_1799.field_8037);
    	}
    	else {
    		this.currentCrafting = class_1799.field_8037;
    	}
    	
    	if (nbt.method_10545("result") && !nbt.method_10562("result").method_33133()) {
    		class_1799 loaded = class_1799.method_57360(registryLookup, nbt.method_10562("result"))
                                       .orElse(class_1799.field_8037);
            this.result.method_5447(0, loaded);
    	}
    	else {
    		this.result.method_5447(0, class_1799.field_8037);
    	}
    	
    	if (nbt.method_10545("input") && !nbt.method_10562("input").method_33133()) {
    		this.input.method_5447(0, class_1799.method_57360(registryLookup, nbt.method_10562("input"))
                                       .orElse(class_1799.field_8037));
    	}
    	else {
    		this.input.method_5447(0, class_1799.field_8037);
    	}
    	
    }
  
    @Override
    protected void method_11007(class_2487 nbt, class_7225.class_7874 registryLookup) {
    	super.method_11007(nbt, registryLookup);
    	
    	// World saving writes the same keys as the client sync tag, so both sides see identical
    	// counters and slots.
    	saveNBTCustom(nbt, registryLookup);
    }

    @Override
    public class_2487 method_16887(class_7225.class_7874 registryLookup) {
        class_2487 nbt = super.method_16887(registryLookup);
        saveNBTCustom(nbt, registryLookup);
        return nbt;
    }

    private void saveNBTCustom(class_2487 nbt, class_7225.class_7874 registryLookup) {
    	nbt.method_10569("color_red", this.colorRed);
    	nbt.method_10569("color_green", this.colorGreen);
    	nbt.method_10569("color_blue", this.colorBlue);
    	nbt.method_10569("raw_material", this.rawMaterial);
    	nbt.method_10569("craft", this.craft);
    	nbt.method_10569("crafting_timer", this.craftingTimer);
    	
    	// Empty stacks are not encoded; the key is removed so the reader's presence check finds
    	// nothing and uses the empty stack.
    	if (!this.currentCrafting.method_7960()) {
    		nbt.method_10566("current_crafting", this.currentCrafting.method_57375(registryLookup));
    	}
    	else {
    		nbt.method_10551("current_crafting");
    	}
    	
    	if (!this.result.method_5438(0).method_7960()) {
    		nbt.method_10566("result", this.result.method_5438(0).method_57375(registryLookup));
    	}
    	else {
    		nbt.method_10551("result");
    	}
    	
    	if (!this.input.method_5438(0).method_7960()) {
    		nbt.method_10566("input", this.input.method_5438(0).method_57375(registryLookup));
    	}
    	else {
    		nbt.method_10551("input");
    	}
    	
    }
    
	public int getColorRed() {
		return this.colorRed;
	}
	public int getColorGreen() {
		return this.colorGreen;
	}
	public int getColorBlue() {
		return this.colorBlue;
	}
	public int getRawMaterial() {
		return this.rawMaterial;
	}
    public class_1277 getInput() {
		return this.input;
	}
	public class_1277 getResult() {
		return this.result;
	}
	public void setResult(class_1799 result) {
        this.result.method_5447(0, result);
	}
	public int getCraft() {
		return this.craft;
	}
	/**
	 * tick only crafts when this value is exactly 1; any other value is reset to 0 on the next
	 * tick.
	 */
	public void setCraft(int craft) {
		this.craft = craft;
	}
	public int getCraftingTimer() {
		return this.craftingTimer;
	}
	public void setPendingCrafting(class_1799 pendingCrafting) {
		// Null becomes the empty stack so the identity checks in tick never see null.
		this.pendingCrafting = (pendingCrafting == null) ? class_1799.field_8037 : pendingCrafting;
	}

	/**
	 * Maps color names to the units each consumed item adds to the red, green and blue counters,
	 * e.g. WHITE adds 4 to each channel.
	 */
	private enum Color {
        WHITE(0, "white", 4, 4, 4),
        GRAY(7, "gray", 2, 2, 2),
        LIGHT_GRAY(8, "light_gray", 1, 1, 1),
        BLACK(15, "black", 0, 0, 0),
        ORANGE(1, "orange", 6, 3, 1),
        MAGENTA(2, "magenta", 6, 0, 6),
        LIGHT_BLUE(3, "light_blue", 1, 3, 6),
        YELLOW(4, "yellow", 6, 6, 0),
        LIME(5, "lime", 1, 6, 0),
        PINK(6, "pink", 6, 1, 3),
        CYAN(9, "cyan", 0, 6, 6),
        PURPLE(10, "purple", 3, 0, 3),
        BROWN(12, "brown", 1, 1, 0),
        BLUE(11, "blue", 0, 0, 12),
        GREEN(13, "green", 0, 12, 0),
        RED(14, "red", 12, 0, 0);

        private final int id;
        private final String name;
        private final int red;
        private final int green;
        private final int blue;

        Color(final int id, final String name, final int r, final int g, final int b) {
            this.id = id;
            this.name = name;
            this.red = r;
            this.green = g;
            this.blue = b;
        }

        /**
         * Linear search over all constants by exact name; returns fallback when none matches.
         */
        public static Color byName(final String name, final Color fallback) {
            for (final Color color : values()) {
                if (color.name.equals(name)) {
                    return color;
                }
            }
            return fallback;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getRed() { return red; }
        public int getGreen() { return green; }
        public int getBlue() { return blue; }
    }
	
}
