/*
 * Adapts a Decobench's or Decomposer's slot containers into one indexed container that hoppers can
 * insert into. The static at() looks up the block entity and builds a view in which slot i maps to
 * slot 0 of the i-th SimpleContainer, so reads and writes go straight to the block entity's own
 * containers. canPlaceItem decides what is accepted using the station's static acceptsInput and
 * acceptsFuel checks. setChanged and stillValid defer to the owning block entity.
 */
package com.lanvorio.decocraft.common.containers;

import com.lanvorio.decocraft.common.tileentities.DecobenchTileEntity;
import com.lanvorio.decocraft.common.tileentities.DecomposerTileEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Exposes a Decobench's or Decomposer's input slots as a vanilla
 * {@link WorldlyContainer}, so hoppers can feed them.
 *
 * <p>Decomposer slot 0 = input, slot 1 = fuel, both gated by the station;
 * Decobench slot 0 = input. Items can only be put in, never taken out.</p>
 */
public final class DecoHopperInput implements WorldlyContainer {

    /**
     * Slot index lists handed out for every side, since getSlotsForFace ignores its direction;
     * their lengths match the arrays built in at().
     */
    private static final int[] BENCH_SLOTS = {0};
    private static final int[] DECOMPOSER_SLOTS = {0, 1};

    private final BlockEntity owner;
    /**
     * One single-slot container per exposed slot, in the order at() builds them: bench input only,
     * or decomposer input then fuel.
     */
    private final SimpleContainer[] slots;
    /**
     * at() sets exactly one of decomposer and bench and leaves the other null; which one is set
     * picks the acceptance rules in canPlaceItem.
     */
    @Nullable
    private final DecomposerTileEntity decomposer;
    @Nullable
    private final DecobenchTileEntity bench;

    private DecoHopperInput(BlockEntity owner, SimpleContainer[] slots,
                            @Nullable DecomposerTileEntity decomposer, @Nullable DecobenchTileEntity bench) {
        this.owner = owner;
        this.slots = slots;
        this.decomposer = decomposer;
        this.bench = bench;
    }

    /** A container view over the block entity at {@code pos}, or null if it has no decocraft slots. */
    @Nullable
    public static WorldlyContainer at(LevelAccessor level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof DecobenchTileEntity b) {
            return new DecoHopperInput(b, new SimpleContainer[]{b.getInput()}, null, b);
        }
        if (be instanceof DecomposerTileEntity d) {
            return new DecoHopperInput(d, new SimpleContainer[]{d.getInput(), d.getFuel()}, d, null);
        }
        // Any other block entity, or none at all, yields null, so callers must check the result
        // before using it.
        return null;
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        return decomposer != null ? DECOMPOSER_SLOTS : BENCH_SLOTS;
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction side) {
        return canPlaceItem(slot, stack);
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        return false;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        if (stack.isEmpty() || slot < 0 || slot >= slots.length) {
            return false;
        }
        if (bench != null) {
            return DecobenchTileEntity.acceptsInput(bench.benchId(), stack);
        }
        String station = decomposer.stationId();
        // A slot is a candidate only if the station accepts the item there and room() finds space
        // for it.
        boolean input = DecomposerTileEntity.acceptsInput(station, stack) && room(0, stack);
        boolean fuel = DecomposerTileEntity.acceptsFuel(station, stack) && room(1, stack);
        // Example: input holds 10 and fuel holds 3, so only slot 1 returns true; with equal counts
        // slot 0 wins. An item usable as both is split across the two slots this way.
        if (input && fuel) {
            // Fits both slots: fill the one holding fewer items.
            return slot == (getItem(1).getCount() < getItem(0).getCount() ? 1 : 0);
        }
        return slot == 0 ? input : fuel;
    }

    @Override
    public int getContainerSize() {
        return slots.length;
    }

    @Override
    public boolean isEmpty() {
        for (SimpleContainer c : slots) {
            if (!c.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        // Out-of-range indices read as empty rather than throwing; every exposed slot is slot 0 of
        // its own container.
        return slot < 0 || slot >= slots.length ? ItemStack.EMPTY : slots[slot].getItem(0);
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        return slot < 0 || slot >= slots.length ? ItemStack.EMPTY : slots[slot].removeItem(0, count);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return slot < 0 || slot >= slots.length ? ItemStack.EMPTY : slots[slot].removeItemNoUpdate(0);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < slots.length) {
            slots[slot].setItem(0, stack);
        }
    }

    @Override
    public void setChanged() {
        // Marks the owning block entity dirty so the inserted items are saved.
        owner.setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        // Valid only while the owning block entity has not been removed.
        return !owner.isRemoved();
    }

    @Override
    public void clearContent() {
        // Slots belong to the block entity; nothing is cleared here.
    }

    /** Whether the slot is empty or holds the same item below its stack limit. */
    private boolean room(int slot, ItemStack stack) {
        // The limit is the smaller of the item's own stack size and this container's limit.
        // Example: with a limit of 64, a matching stack of 63 still has room and 64 does not; a
        // different item, or the same item with different components, never has room.
        ItemStack there = getItem(slot);
        return there.isEmpty() || (ItemStack.isSameItemSameComponents(there, stack)
                && there.getCount() < Math.min(there.getMaxStackSize(), getMaxStackSize()));
    }
}
