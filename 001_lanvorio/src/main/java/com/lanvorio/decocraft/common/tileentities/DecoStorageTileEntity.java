/*
 * Backs a storage block whose items live in the shared world saved data rather than in the block
 * entity's own tag, keyed by the block position as "x_y_z". On the server, the local inventory is
 * a copy loaded lazily from that data, and every setChanged writes a fresh copy back. The block
 * entity tag keeps only the grid width and height. Clients receive the items through the update
 * tag as "item_<slot>" entries, which readNbtFromClient rebuilds into a local grid. When the block
 * is removed, its stored items drop and the entry is deleted, unless markSwapping flagged the
 * position first.
 */
package com.lanvorio.decocraft.common.tileentities;

import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.blocks.DecoStorageBlock;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.common.containers.DecoStorageScreenHandler;
import com.lanvorio.decocraft.common.storage.SharedStorageManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class DecoStorageTileEntity extends BlockEntity implements MenuProvider, ImplementedInventory {
    /**
     * Null until first needed; getItems fills it, so read it through getItems rather than
     * directly.
     */
    private NonNullList<ItemStack> inventory;
    private int width;
    private int height;
    // Track positions where the block is being swapped
    // This prevents preRemoveSideEffects from dropping items during swaps
    private static final Set<BlockPos> SWAPPING_POSITIONS = Collections.synchronizedSet(new HashSet<>());
    
    /**
     * Marks a position as being swapped. Should be called before replacing
     * the block to prevent items from being dropped.
     */
    public static void markSwapping(BlockPos pos) {
        SWAPPING_POSITIONS.add(pos);
    }
    
    /**
     * Clears the swapping marker for a position. Should be called after block replacement completes.
     */
    public static void clearSwapping(BlockPos pos) {
        SWAPPING_POSITIONS.remove(pos);
    }
    
    /**
     * Checks if a position is currently being swapped.
     */
    public static boolean isSwapping(BlockPos pos) {
        return SWAPPING_POSITIONS.contains(pos);
    }
    
    /**
     * These bound the menu grid. columns and rows clamp any value into 1..9 and 1..6, so 12
     * columns become 9, and 0 or a negative value becomes 1.
     */
    public static final int MAX_COLUMNS = 9;
    public static final int MAX_ROWS = 6;

    public static int columns(int width) {
        return Math.max(1, Math.min(MAX_COLUMNS, width));
    }

    public static int rows(int height) {
        return Math.max(1, Math.min(MAX_ROWS, height));
    }

    public DecoStorageTileEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int width, int height) {
        super(type, pos, state);
        this.width = columns(width);
        this.height = rows(height);
        // Don't initialize inventory here - it is loaded from SharedStorageManager on demand
    }

    public DecoStorageTileEntity(BlockPos pos, BlockState state, int width, int height) {
        this(ModuleTileEntities.DECO_STORAGE.get(), pos, state, width, height);
    }

    /**
     * Defaults to a 3×6 grid of 18 slots, which loadAdditional may replace later.
     */
    public DecoStorageTileEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        this.width = 3;
        this.height = 6;
        // Don't initialize inventory here - it is loaded from SharedStorageManager on demand
    }

    public DecoStorageTileEntity(BlockPos pos, BlockState state) {
        this(ModuleTileEntities.DECO_STORAGE.get(), pos, state, 3, 6);
    }

    /**
     * Gets the unique identifier for this storage block based on its position.
     * Used to reference shared storage in SharedStorageManager.
     */
    private String getStorageId() {
        // Use block position as unique identifier
        // Format: "x_y_z"
        return getBlockPos().getX() + "_" + getBlockPos().getY() + "_" + getBlockPos().getZ();
    }
    
    @Override
    public NonNullList<ItemStack> getItems() {
        // On the client or without a level, this yields an empty grid. On the server, inventory
        // stays null if no manager is returned.
        if (inventory == null) {
            refreshInventoryFromSharedStorage();
        }
        return inventory;
    }
    
    /**
     * Refreshes the inventory from SharedStorageManager.
     */
    private void refreshInventoryFromSharedStorage() {
        // Only the server reads the saved data. On that path the inventory is rebuilt on every
        // call, which replaces any local changes that setChanged has not yet written.
        if (level != null && !level.isClientSide()) {
            SharedStorageManager manager = SharedStorageManager.getInstance(level);
            if (manager != null) {
                String storageId = getStorageId();
                SharedStorageManager.StorageData data = manager.getStorage(storageId);
                if (data != null) {
                    // Copy items from the shared storage inventory
                    inventory = NonNullList.withSize(width * height, ItemStack.EMPTY);
                    // Each stack is copied, so edits here leave the saved entry alone until
                    // setChanged writes back. If the stored grid is a different size, extra items
                    // are left out and missing slots stay empty: a saved 27-slot entry loaded into
                    // a 3×6 grid keeps only slots 0 to 17.
                    for (int i = 0; i < Math.min(data.inventory.size(), inventory.size()); i++) {
                        inventory.set(i, data.inventory.get(i).copy());
                    }
                } else {
                    // Storage doesn't exist yet, create empty inventory
                    inventory = NonNullList.withSize(width * height, ItemStack.EMPTY);
                }
            }
        } else if (inventory == null) {
            // Client-side or no level: create empty inventory
            inventory = NonNullList.withSize(width * height, ItemStack.EMPTY);
        }
    }

    @Override
    public Component getDisplayName() {
        return Component.literal("Storage");
    }

    @Override
    public AbstractContainerMenu createMenu(int syncId, Inventory inv, Player player) {
        // The menu gets this block entity as its container, together with the clamped grid size.
        return new DecoStorageScreenHandler(syncId, inv, this, width, height);
    }

    public String colour() {
        // Takes the decoref from the block's meta when the block is a DecocraftBlock with meta;
        // otherwise null is passed to colourOf.
        String decoref = getBlockState().getBlock() instanceof DecocraftBlock deco ? (deco.meta != null ? deco.meta.decoref : null) : null;
        return DecoStorageScreenHandler.colourOf(decoref);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Saved dimensions apply first. A two-element storage size in the block's script then
        // replaces them, and the result is clamped last, so the block definition wins over saved
        // values.
        input.getInt("Width").ifPresent(value -> this.width = value);
        input.getInt("Height").ifPresent(value -> this.height = value);
        if (getBlockState().getBlock() instanceof DecoStorageBlock deco) {
            if (deco.meta != null && deco.meta.script != null && deco.meta.script.on_use != null && deco.meta.script.on_use.storage != null && deco.meta.script.on_use.storage.length == 2) {
                this.width = deco.meta.script.on_use.storage[0];
                this.height = deco.meta.script.on_use.storage[1];
            }
        }
        this.width = columns(this.width);
        this.height = rows(this.height);
        
        // Load items from SharedStorageManager
        if (level != null && !level.isClientSide()) {
            // Loads the items now so the grid matches the freshly read size.
            refreshInventoryFromSharedStorage();
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // Only the dimensions go into the block entity tag; items persist solely through the
        // shared data.
        output.putInt("Width", this.width);
        output.putInt("Height", this.height);
        // Items are saved to SharedStorageManager, not BlockEntity NBT
    }
    
    @Override
    public void setChanged() {
        super.setChanged();
        // Sync changes to shared storage
        if (level != null && !level.isClientSide() && inventory != null) {
            SharedStorageManager manager = SharedStorageManager.getInstance(level);
            if (manager != null) {
                String storageId = getStorageId();
                // Create a copy of inventory list to avoid any reference issues
                NonNullList<ItemStack> inventoryCopy = NonNullList.withSize(inventory.size(), ItemStack.EMPTY);
                // Stores copies rather than the live stacks, so later edits in the menu cannot
                // alter the saved entry without the data being marked dirty again.
                for (int i = 0; i < inventory.size(); i++) {
                    inventoryCopy.set(i, inventory.get(i).copy());
                }
                SharedStorageManager.StorageData data = new SharedStorageManager.StorageData(inventoryCopy, width, height);
                // Replaces the whole entry and marks the shared data dirty on every change.
                manager.updateStorage(storageId, data);
            }
        }
    }
    
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registryLookup) {
        CompoundTag nbt = super.getUpdateTag(registryLookup);
        if (level != null && !level.isClientSide()) {
            SharedStorageManager manager = SharedStorageManager.getInstance(level);
            if (manager != null) {
                String storageId = getStorageId();
                // Reads from the shared entry, not the local inventory, so clients see the last
                // state written by setChanged. If no entry exists yet, an empty one is created and
                // the data is marked dirty.
                SharedStorageManager.StorageData data = manager.getOrCreateStorage(storageId, width, height);
                // Store dimensions
                nbt.putInt("Width", width);
                nbt.putInt("Height", height);
                // Store items as "item_<slot>" entries
                NbtOps nbtOps = NbtOps.INSTANCE;
                for (int i = 0; i < data.inventory.size(); i++) {
                    ItemStack itemStack = data.inventory.get(i);
                    // Empty slots are left out, and a stack that fails to encode is silently
                    // omitted. The client treats both as empty.
                    if (!itemStack.isEmpty()) {
                        int slotIndex = i; // Capture for lambda
                        ItemStack.OPTIONAL_CODEC.encodeStart(nbtOps, itemStack)
                                .result()
                                .ifPresent(itemNbt -> nbt.put("item_" + slotIndex, itemNbt));
                    }
                }
            }
        }
        return nbt;
    }
    
    public void readNbtFromClient(CompoundTag nbt, HolderLookup.Provider registryLookup) {
        // Acts only on the client; on the server the tag is ignored.
        if (level != null && level.isClientSide()) {
            // Load dimensions if present
            if (nbt.contains("Width")) {
                // getIntOr falls back to 3 or 6 if the key holds a non-integer value. Both values
                // are then clamped the same way as on the server.
                this.width = nbt.getIntOr("Width", 3);
            }
            if (nbt.contains("Height")) {
                this.height = nbt.getIntOr("Height", 6);
            }
            this.width = columns(this.width);
            this.height = rows(this.height);
            
            // Load items - recreate inventory with correct size
            inventory = NonNullList.withSize(width * height, ItemStack.EMPTY);
            NbtOps nbtOps = NbtOps.INSTANCE;
            // The grid was just rebuilt from scratch, so any slot missing from the tag ends up
            // empty.
            for (String key : nbt.keySet()) {
                if (key.startsWith("item_")) {
                    try {
                        // Strips the five-character "item_" prefix, so "item_7" gives slot 7.
                        // Slots outside the grid are ignored, and a stack that fails to parse
                        // becomes empty.
                        int slot = Integer.parseInt(key.substring(5));
                        if (slot >= 0 && slot < inventory.size()) {
                            ItemStack itemStack = ItemStack.OPTIONAL_CODEC.parse(nbtOps, nbt.get(key))
                                    .result().orElse(ItemStack.EMPTY);
                            inventory.set(slot, itemStack);
                        }
                    } catch (NumberFormatException e) {
                        // Skip invalid slot numbers
                    }
                }
            }
        }
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet carries the tag from getUpdateTag, which is how the items reach
        // readNbtFromClient.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
    
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Drop items when block is removed from world
        // This is called before the block is removed, so we have access to the block entity
        
        // If we're actively swapping, don't drop
        if (isSwapping(pos)) {
            return;
        }
        
        // Drop items from shared storage
        if (level != null && !level.isClientSide()) {
            SharedStorageManager manager = SharedStorageManager.getInstance(level);
            if (manager != null) {
                // Uses the same id format as getStorageId, built from the given position: for (10,
                // 64, -5) the id is "10_64_-5".
                String storageId = pos.getX() + "_" + pos.getY() + "_" + pos.getZ();
                SharedStorageManager.StorageData data = manager.getStorage(storageId);
                if (data != null && data.inventory != null) {
                    // Drop all items over the block's location
                    for (ItemStack itemStack : data.inventory) {
                        if (!itemStack.isEmpty()) {
                            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), itemStack);
                        }
                    }
                    // Deleting the entry afterward means a new block placed at this position
                    // starts empty instead of reusing the dropped items.
                    manager.removeStorage(storageId);
                }
            }
        }
    }
}
