/*
 * Menu for the decomposer: nine hotbar slots, then input, result and fuel slots backed by the
 * block's tile entity, and three synced ints for its craft flag, craft timer and fuel. getTEData
 * refreshes those ints at construction and before each superclass m_38946_ call, and does so only
 * on a non-client level.
 */
package com.lanvorio.decocraft.common.containers;

import com.lanvorio.decocraft.common.ModuleContainers;
import com.lanvorio.decocraft.common.items.DecoBlockItem;
import com.lanvorio.decocraft.common.tileentities.DecomposerTileEntity;

import net.minecraft.core.NonNullList;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeHooks;

public class DecomposerContainer extends AbstractContainerMenu {

	private static final int SPACING = 18;
	private static final int INVENTORY_X = -26;
	private static final int INVENTORY_Y = 117;

	public final NonNullList<ItemStack> items = NonNullList.m_122779_();
	public final ContainerLevelAccess access;
	public int[] crafting = new int[2]; // Whether craft/Craft timer
	public int[] fuel = new int[1]; //Current fuel

	private DecomposerTileEntity decomposerTE;
	private Level world;

	public DecomposerContainer(int containerId, Inventory inventory) {
		this(containerId, inventory, ContainerLevelAccess.f_39287_);
	}

	public DecomposerContainer(int containerId, Inventory inventory, ContainerLevelAccess access) {
		super(ModuleContainers.DECOMPOSER, containerId);
		this.access = access;
		// The lambda runs only when access carries a level. Otherwise decomposerTE and world stay
		// null, and each block slot gets its own one-slot SimpleContainer.
		this.access.m_39292_((world, pos) -> {
			decomposerTE =  (DecomposerTileEntity)world.m_7702_(pos);
			this.world = world;
		});

		// Player hotbar slots
		for (int i = 0; i < 9; i++)
			m_38897_(new Slot(inventory, i, INVENTORY_X + i * SPACING, INVENTORY_Y));

		// Add the decomposer slots
		m_38897_(new Slot(decomposerTE == null 
				? new SimpleContainer(1) 
						: decomposerTE.getInput(), 0, 28, 38){
			@Override
			public boolean m_5857_(ItemStack stack) {
				// Accepts a stack only if it is not the shared empty constant (checked by
				// identity) and it is either in ItemTags.f_13182_, matches DIRT or COBBLESTONE, or
				// holds a DecoBlockItem.
				return stack != ItemStack.f_41583_ 
						&& (stack.m_204117_(ItemTags.f_13182_) 
								|| ItemStack.m_41656_(stack, DecomposerTileEntity.DIRT) 
								|| ItemStack.m_41656_(stack, DecomposerTileEntity.COBBLESTONE) 
								|| stack.m_41720_() instanceof DecoBlockItem);
			}
		});
		m_38897_(new Slot(decomposerTE == null 
				? new SimpleContainer(1) 
						: decomposerTE.getResult(), 0, 63, 38){
			@Override
			public boolean m_5857_(ItemStack stack) {
				// Output only: nothing can be placed into the result slot.
				return false;
			}
		});
		m_38897_(new Slot(decomposerTE == null 
				? new SimpleContainer(1) 
						: decomposerTE.getFuel(), 0, 10, 84){
			@Override
			public boolean m_5857_(ItemStack stack) {
				// Any item with a positive Forge burn time counts as fuel.
				return ForgeHooks.getBurnTime(stack, null) > 0;
			}
		});

		// Data slots sync in registration order: index 0 is the craft flag, 1 the craft timer, 2
		// the fuel.
		m_38895_(DataSlot.m_39406_(crafting, 0));
		m_38895_(DataSlot.m_39406_(crafting, 1));
		m_38895_(DataSlot.m_39406_(fuel, 0));
		getTEData();
	}
	
	/**
	 * Copies the tile entity's crafting and fuel state into the synced arrays on the server.
	 */
	private void getTEData() {
		// Skips client levels and the no-level case, where decomposerTE is null.
		if (world != null && !world.m_5776_()) {
			crafting[0] = decomposerTE.getCraft();
			crafting[1] = decomposerTE.getCraftingTimer();
			fuel[0] = decomposerTE.getCurrentFuel();
		}
	}
	
	@Override
	public boolean m_6875_(Player player) {
		// Valid while the block centre (x+0.5, y+0.5, z+0.5) is within squared distance 8 * 8 =
		// 64, that is 8 blocks. With no level, the default is true.
		return access.m_39299_((world, pos) ->
		player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) <= 8 * 8, true);
	}
	
	@Override
	public void m_38946_() {
		// Refreshed first, so the superclass call sees current values.
		getTEData();
		super.m_38946_();
	}

	@Override
	public ItemStack m_7648_(Player player, int i) {
		return null;
	}

	@Override
	public void m_150399_(int pSlotId, int pButton, ClickType pClickType, Player pPlayer) {
		// Shift-clicks are handled as plain pickups.
		ClickType type = pClickType == ClickType.QUICK_MOVE ? ClickType.PICKUP : pClickType;
		m_150430_(pSlotId, pButton, type, pPlayer);
	}

	/**
	 * Needs decomposerTE, which is set only when the level access provided a level.
	 */
	public void craft(int craft) {
		decomposerTE.setCraft(craft);
	}

}
