package com.lanvorio.decocraft.common.tileentities;

import com.lanvorio.decocraft.common.ModuleScreenHandlers;
import com.lanvorio.decocraft.common.blocks.DecoStorageBlock;
import com.lanvorio.decocraft.common.containers.DecoStorageScreenHandler;
import com.lanvorio.decocraft.common.storage.SharedStorageManager;

import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2371;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2622;
import net.minecraft.class_2680;
import net.minecraft.class_3222;
import net.minecraft.class_7225;

public class DecoStorageTileEntity extends class_2586 implements ExtendedScreenHandlerFactory, ImplementedInventory {

	private class_2371<class_1799> inventory;
	private int width, height;

	public DecoStorageTileEntity(class_2591<?> blockEntityType, class_2338 pos, class_2680 state, int width, int height) {
		super(blockEntityType, pos, state);
		this.width = width;
		this.height = height;
	}

	/**
	 * The default is 3 wide by 6 high, which gives 18 slots.
	 */
	public DecoStorageTileEntity(class_2591<?> blockEntityType, class_2338 pos, class_2680 state) {
		super(blockEntityType, pos, state);
		this.width = 3;
		this.height = 6;
	}
	
	/**
	 * The id is built from the position coordinates joined by underscores. For example, (10, 64,
	 * -3) gives "10_64_-3".
	 */
	private String getStorageId() {
		return method_11016().method_10263() + "_" + method_11016().method_10264() + "_" + method_11016().method_10260();
	}
	 
	@Override
	public class_2371<class_1799> getItems() {
		// If the server-side manager lookup yields null, inventory stays unset and null is
		// returned.
		if (inventory == null) {
			refreshInventoryFromSharedStorage();
		}
		return inventory;
	}
	
	private void refreshInventoryFromSharedStorage() {
		if (field_11863 == null || field_11863.field_9236) {
			// Without a server world there is no shared storage; fall back to an empty inventory
			if (inventory == null) {
				this.inventory = class_2371.method_10213(this.width * this.height, class_1799.field_8037);
			}
			return;
		}
		
		SharedStorageManager manager = SharedStorageManager.getInstance(field_11863);
		if (manager != null) {
			String storageId = getStorageId();
			SharedStorageManager.StorageData data = manager.getStorage(storageId);
			
			if (data != null) {
				// Use shared storage data, but resize if needed
				this.inventory = class_2371.method_10213(this.width * this.height, class_1799.field_8037);
				
				// Copy items from shared storage
				for (int i = 0; i < Math.min(data.inventory.length, this.inventory.size()); i++) {
					this.inventory.set(i, data.inventory[i].method_7972());
				}
			} else {
				// No shared storage exists yet, create empty inventory
				this.inventory = class_2371.method_10213(this.width * this.height, class_1799.field_8037);
			}
		}
	}
	
	@Override
	public class_2561 method_5476() {
		return class_2561.method_43470("Storage");
	}
	
	@Override
	public class_1703 createMenu(int syncId, class_1661 inv, class_1657 player) {
		// Always create handler with current tile entity reference - no caching
		// This ensures each screen handler has access to the current state
		// and therefore the current inventory reference
		return new DecoStorageScreenHandler(syncId, inv, this, this.width, this.height);
	}

	@Override
	public ModuleScreenHandlers.StorageData getScreenOpeningData(class_3222 player) {
		return new ModuleScreenHandlers.StorageData(this.width, this.height);
	}

	/**
	 * The order matters: stored size first, then the script override, then the inventory. The
	 * refresh builds the slot list from the final width and height.
	 */
	@Override
	protected void method_11014(class_2487 nbt, class_7225.class_7874 registryLookup) {
		super.method_11014(nbt, registryLookup);
		
		// Read size data first
		if (nbt.method_10545("Width"))
			this.width = nbt.method_10550("Width");
		if (nbt.method_10545("Height"))
			this.height = nbt.method_10550("Height");
			
		// A size given by the block script overrides the stored size
		if (this.method_11010().method_26204() instanceof DecoStorageBlock) {
			DecoStorageBlock decoStorageBlock = (DecoStorageBlock) this.method_11010().method_26204();
			if (decoStorageBlock.meta != null && decoStorageBlock.meta.script != null &&
				decoStorageBlock.meta.script.on_use != null && decoStorageBlock.meta.script.on_use.storage != null) {
				// Only an array of exactly two entries, [width, height], is applied; any other
				// length is ignored.
				if (decoStorageBlock.meta.script.on_use.storage.length == 2) {
					this.width = decoStorageBlock.meta.script.on_use.storage[0];
					this.height = decoStorageBlock.meta.script.on_use.storage[1];
				}
			}
		}
		
		// On the server, load the inventory from the shared storage manager
		if (field_11863 != null && !field_11863.field_9236) {
			refreshInventoryFromSharedStorage();
		}
	}
	
	/**
	 * Only the size is saved here; the items are kept by SharedStorageManager.
	 */
	@Override
	protected void method_11007(class_2487 nbt, class_7225.class_7874 registryLookup) {
		super.method_11007(nbt, registryLookup);
		
		nbt.method_10569("Width", this.width);
		nbt.method_10569("Height", this.height);
		
		// Inventory is handled by SharedStorageManager
	}
	
	@Override
	public void method_5431() {
		super.method_5431();
		
		// A null inventory skips the update, so the data already held by the manager is kept.
		if (field_11863 != null && !field_11863.field_9236 && inventory != null) {
			SharedStorageManager manager = SharedStorageManager.getInstance(field_11863);
			if (manager != null) {
				String storageId = getStorageId();
				
				// Copy current inventory to a new array
				class_1799[] itemsCopy = new class_1799[inventory.size()];
				for (int i = 0; i < inventory.size(); i++) {
					itemsCopy[i] = inventory.get(i).method_7972();
				}
				
				// Update the shared storage
				SharedStorageManager.StorageData data = new SharedStorageManager.StorageData(itemsCopy, width, height);
				manager.updateStorage(storageId, data);
			}
		}
	}
	
	private int countNonEmptyItems() {
		if (inventory == null) return 0;
		int count = 0;
		for (class_1799 stack : inventory) {
			if (!stack.method_7960()) count++;
		}
		return count;
	}


	/**
	 * getOrCreateStorage ensures there is always data to send. Only non-empty stacks are written,
	 * under "item_" plus the slot index, so an absent key means an empty slot to the reader.
	 */
	@Override
	public class_2487 method_16887(class_7225.class_7874 registryLookup) {
		// On the server, sync size and items from shared storage to the client
		class_2487 nbt = super.method_16887(registryLookup);
		
		if (field_11863 != null && !field_11863.field_9236) {
			SharedStorageManager manager = SharedStorageManager.getInstance(field_11863);
			if (manager != null) {
				String storageId = getStorageId();
				SharedStorageManager.StorageData data = manager.getOrCreateStorage(storageId, width, height);
				
				// Write size information
				nbt.method_10569("Width", width);
				nbt.method_10569("Height", height);
				
				// Write inventory data from shared content
				for (int i = 0; i < data.inventory.length; i++) {
					class_1799 stack = data.inventory[i];
					if (!stack.method_7960()) {
						class_2487 itemNbt = new class_2487();
						stack.method_57376(registryLookup, itemNbt);
						nbt.method_10566("item_" + i, itemNbt);
					}
				}
			}
		}
		
		return nbt;
	}

	/**
	 * Applies only the base-class read, not this class's method_11014, so the block-script size
	 * override and the shared-storage refresh are skipped. The whole inventory is rebuilt on every
	 * call, so any slot without a key ends up empty.
	 */
	public void readNbtFromClient(class_2487 nbt, class_7225.class_7874 registryLookup) {
		super.method_11014(nbt, registryLookup);
		
		if (field_11863 != null && field_11863.field_9236) {
			if (nbt.method_10545("Width"))
				this.width = nbt.method_10550("Width");
			if (nbt.method_10545("Height"))
				this.height = nbt.method_10550("Height");
			
			// Create inventory with the correct size
			this.inventory = class_2371.method_10213(width * height, class_1799.field_8037);
			
			// Read items from client NBT and update inventory
			for (String key : nbt.method_10541()) {
				if (key.startsWith("item_")) {
					try {
						// The prefix "item_" is five characters long. For example, "item_12" gives
						// slot 12.
						int slot = Integer.parseInt(key.substring(5));
						// Indices outside width * height are dropped. The sent array can be longer
						// than the current size.
						if (slot >= 0 && slot < inventory.size()) {
							class_2487 itemCompound = nbt.method_10562(key);
							if (!itemCompound.method_33133()) {
								class_1799 stack = class_1799.method_57360(registryLookup, itemCompound)
									.orElse(class_1799.field_8037);
								inventory.set(slot, stack);
							}
						}
					} catch (NumberFormatException e) {
						// Keys with a non-numeric slot are skipped
					}
				}
			}
		}
	}

	public class_2596<class_2602> method_38235() {
		return class_2622.method_38585(this);
	}

	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}

}
