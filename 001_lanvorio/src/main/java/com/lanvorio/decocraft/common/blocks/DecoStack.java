/*
 * Lets a stack-holder block take items into its numbered display slots, filling from the lowest
 * empty slot and emptying from the highest filled one. The click handlers add, dock and take
 * resolve the holder through holder, check takes, and then pick a slot with next or top. Every
 * change of content goes through put or removeDisplayItem followed by settle, which re-syncs
 * animations, marks the holder changed and refreshes its footprint. stow and lane search nearby
 * blocks through nearestHolder for a holder that accepts an item. withStacked widens the holder's
 * shape by the bounds of the items it carries and caches the result per holder in a weak map.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.entities.DecoVehicleEntity;
import com.lanvorio.decocraft.common.items.DecoBlockItem;
import com.lanvorio.decocraft.common.items.DecoTooltip;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.models.bbmodel.BBModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Block-mode stacking: one holder (a multi-slot model block) takes on a stack of items, each drawn
 * at its slot. The holder declares {@code "stack"} in its entry; an item is taken when the holder's
 * {@code with} matches the item's variant group (or its decoref).
 */
public final class DecoStack {

    /** The holder slot prefix: {@code display_stack_0}.. hold the contents, bottom to top. */
    public static final String SLOT = "display_stack_";

    /**
     * Radius in blocks that stow searches; nearestHolder turns 4.0 into a 9 by 3 by 9 block scan
     * with a squared distance limit of 16.
     */
    private static final double STOW_REACH = 4.0;

    private DecoStack() {}

    /** The holder's slots in stacking order, bottom first; empty when it cannot hold a stack. */
    public static List<String> slots(AnimatedTileEntity te) {
        // Returns an empty list, not null, when the holder has no meta, no stack entry or no
        // display slots, so callers can always iterate the result.
        List<String> out = new ArrayList<>();
        if (te.getMeta() == null || te.getMeta().stack == null || !te.hasDisplaySlots()) return out;
        for (String slot : te.getDisplaySlotNames())
            if (slot.startsWith(SLOT)) out.add(slot);
        // Sorts by the numeric suffix rather than by text, so display_stack_10 follows
        // display_stack_9 instead of display_stack_1.
        out.sort(Comparator.comparingInt(DecoStack::number));
        return out;
    }

    /**
     * Parses the suffix after SLOT, so display_stack_3 gives 3; a suffix that is not an integer
     * gives Integer.MAX_VALUE, which sorts that slot after every numbered one.
     */
    private static int number(String slot) {
        try {
            return Integer.parseInt(slot.substring(SLOT.length()));
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    /** Whether the holder takes this item: its declared family matches the item's variant group. */
    public static boolean takes(AnimatedTileEntity te, ItemStack stack) {
        // Compares the holder's with against the item's variant_group when it has one, and
        // otherwise against its decoref; an item with no entry is refused, as is any item when the
        // holder has no stack or no with.
        JsonContainer.Stack cfg = te.getMeta() == null ? null : te.getMeta().stack;
        JsonContainer.Entry e = DecoTooltip.entryOf(stack.getItem());
        if (cfg == null || cfg.with == null || e == null) return false;
        return cfg.with.equals(e.variant_group != null ? e.variant_group : e.decoref);
    }

    /** The slot the next item loads onto, or {@code null} when the stack is full. */
    @Nullable public static String next(AnimatedTileEntity te) {
        // Returns the first empty slot in bottom-first order; with slots 0 and 1 filled and slot 2
        // empty it returns display_stack_2.
        for (String slot : slots(te))
            if (te.getDisplayItem(slot).isEmpty()) return slot;
        return null;
    }

    /** The slot carrying the top of the stack, or {@code null} when the holder is empty. */
    @Nullable public static String top(AnimatedTileEntity te) {
        // Walks bottom up and stops at the first empty slot, so the top is the last slot of the
        // unbroken filled run from the bottom and items above a gap are not counted.
        String top = null;
        for (String slot : slots(te)) {
            if (te.getDisplayItem(slot).isEmpty()) break;
            top = slot;
        }
        return top;
    }

    /** The holder hosting stacked display at this position, or {@code null}. */
    @Nullable public static AnimatedTileEntity holder(Level level, BlockPos pos) {
        // Goes through displayHolder, so the position only has to resolve to a holder, and then
        // rejects holders whose entry declares no stack.
        AnimatedTileEntity te = DecoAnimatedBlock.displayHolder(level, pos);
        return te != null && te.getMeta() != null && te.getMeta().stack != null ? te : null;
    }

    /**
     * Loads {@code stack} (one used from it) onto the holder.
     *
     * @return the interaction when the click was consumed; {@code null} to let others answer
     */
    @Nullable public static InteractionResult add(Level level, BlockPos pos, Player player, ItemStack stack) {
        AnimatedTileEntity te = holder(level, pos);
        // Returning null rather than PASS lets the caller try other handling when there is no
        // holder here, the item is refused or the stack is full.
        if (te == null || !takes(te, stack)) return null;
        String slot = next(te);
        if (slot == null) return null;
        // Only the server changes content and consumes the item; the client still reports SUCCESS,
        // so both sides treat the click as handled.
        if (!level.isClientSide()) {
            // A single-count copy is made before consume, so the stored stack is separate from the
            // player's stack being shrunk.
            ItemStack one = stack.copyWithCount(1);
            put(te, slot, one);
            placeSound(level, pos, one);
            stack.consume(1, player);
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Docks a riding player's vehicle onto the holder: the vehicle is consumed and the holder gains
     * its item like any other load.
     *
     * @return the interaction when the click was consumed; {@code null} to let others answer
     */
    @Nullable public static InteractionResult dock(Level level, BlockPos pos, Player player) {
        // Only a player riding a DecoVehicleEntity can dock, and the vehicle must resolve to its
        // block so its item can be found.
        if (!(player.getVehicle() instanceof DecoVehicleEntity vehicle)) return null;
        AnimatedTileEntity te = holder(level, pos);
        DecoVehicleBlock b = vehicle.block();
        if (te == null || b == null) return null;
        // The vehicle is treated as its item form, so takes and the stored slot content use the
        // same item a player would load by hand.
        ItemStack item = new ItemStack(b.itemForm());
        String slot = takes(te, item) ? next(te) : null;
        if (slot == null) return null;
        if (!level.isClientSide()) {
            // Passengers are ejected before the entity is discarded; then the item fills the next
            // free slot.
            vehicle.ejectPassengers();
            vehicle.discard();
            put(te, slot, item);
            placeSound(level, pos, item);
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Takes the top of the stack back. Without one, a holder marked {@code pick_up} is removed and
     * given to the player as its item.
     *
     * @return the interaction when the click was consumed; {@code null} to let others answer
     */
    @Nullable public static InteractionResult take(Level level, BlockPos pos, Player player) {
        AnimatedTileEntity te = holder(level, pos);
        if (te == null) {
            // When holder resolves nothing here, the block entity directly at pos is checked
            // instead, and it is picked up only if its stack entry sets pick_up.
            return level.getBlockEntity(pos) instanceof AnimatedTileEntity bare
                    && bare.getMeta() != null && bare.getMeta().stack != null
                    && bare.getMeta().stack.pick_up ? pickUp(level, bare, player) : null;
        }
        String slot = top(te);
        if (slot == null) {
            // An empty holder is picked up only when pick_up is set; otherwise null lets the click
            // fall through.
            return te.getMeta().stack.pick_up ? pickUp(level, te, player) : null;
        }
        if (!level.isClientSide()) {
            // The item is removed and settle runs before rollOut, so the holder's animations
            // already reflect the freed slot when a vehicle appears there.
            ItemStack taken = te.removeDisplayItem(slot);
            settle(te);
            // A stowed vehicle rolls out and is boarded; anything else goes to the player.
            placeSound(level, pos, taken);
            if (!rollOut(level, te, slot, taken, player)) give(player, taken);
        }
        return InteractionResult.SUCCESS;
    }

    /** Re-forms a stowed vehicle at its slot and boards it; declines when the player already rides. */
    private static boolean rollOut(Level level, AnimatedTileEntity te, String slot, ItemStack item,
                                   Player player) {
        // Only items whose block is a DecoVehicleBlock roll out, and not for a player who is
        // already riding; in every declined case take gives the item to the player instead.
        if (!(Block.byItem(item.getItem()) instanceof DecoVehicleBlock vb)) return false;
        if (player.isPassenger()) return false;
        // Places the vehicle at the slot's world position and turns it by the slot's item yaw
        // minus the model yaw, the same correction DecoVehicleBlock.mount applies to the block
        // yaw.
        Vec3 spot = te.displaySlotPosition(slot);
        if (spot == null) return false;
        DecoVehicleEntity vehicle = new DecoVehicleEntity(level, vb.entryId);
        vehicle.setPos(spot);
        vehicle.setYRot(te.displayItemYaw(slot) - vb.profile.modelYaw);
        // Setting yRotO to the same value keeps the first rendered frame from interpolating out of
        // an earlier rotation.
        vehicle.yRotO = vehicle.getYRot();
        // If the level refuses the entity, false makes take hand the item to the player, so the
        // item is not lost.
        if (!level.addFreshEntity(vehicle)) return false;
        vehicle.board(player, 0);
        return true;
    }

    /**
     * Removes the holder block without drops and gives its item to the player; the sound uses the
     * removed block's item.
     */
    private static InteractionResult pickUp(Level level, AnimatedTileEntity te, Player player) {
        if (!level.isClientSide()) {
            BlockPos pos = te.getBlockPos();
            BlockState state = level.getBlockState(pos);
            // The item is read from the state before removeBlock, while the block is still in
            // place.
            ItemStack item = new ItemStack(state.getBlock().asItem());
            level.removeBlock(pos, false);
            placeSound(level, pos, item);
            give(player, item);
        }
        return InteractionResult.SUCCESS;
    }

    private static void put(AnimatedTileEntity te, String slot, ItemStack one) {
        // Every change of content is followed by settle, so animations, saving and client sync
        // stay in step with the slots.
        te.setDisplayItem(slot, one, 0);
        settle(te);
    }

    /**
     * Commits one of {@code item} to the nearest stack-holder near {@code at} that takes it and has
     * room.
     *
     * @return whether the item was stowed
     */
    public static boolean stow(Level level, Vec3 at, ItemStack item) {
        // With room set, the holder found always has a free slot, so next does not return null
        // here.
        AnimatedTileEntity best = nearestHolder(level, at, item, STOW_REACH, true);
        if (best == null) return false;
        put(best, next(best), item.copyWithCount(1));
        placeSound(level, best.getBlockPos(), item);
        return true;
    }

    /**
     * The holder nearest {@code at} that takes {@code item} -- the lookup shared by {@link #stow}
     * and {@link #lane}. With {@code room}, full holders are out.
     */
    @Nullable private static AnimatedTileEntity nearestHolder(Level level, Vec3 at, ItemStack item,
                                                              double reach, boolean room) {
        AnimatedTileEntity best = null;
        // Distances are compared squared, so a reach of 4.0 admits holders whose origin is closer
        // than 16 in squared distance, meaning under 4 blocks.
        double bestDist = reach * reach;
        int r = (int) Math.ceil(reach);
        BlockPos centre = BlockPos.containing(at);
        // Scans a box r blocks out horizontally and only one block up and down from the cell
        // containing at, so holders further above or below are never found.
        for (BlockPos pos : BlockPos.betweenClosed(
                centre.offset(-r, -1, -r), centre.offset(r, 1, r))) {
            // The block-type check comes first, so holder lookups run only on DecoAnimatedBlock
            // cells.
            if (!(level.getBlockState(pos).getBlock() instanceof DecoAnimatedBlock)) continue;
            AnimatedTileEntity te = holder(level, pos);
            if (te == null) continue;
            // Every cell of a footprint resolves to the same holder; judge it once, at its own origin.
            if (!te.getBlockPos().equals(pos)) continue;
            if (!takes(te, item) || (room && next(te) == null)) continue;
            // Measures from the bottom centre of the holder's origin cell; the strict less-than
            // keeps the first holder found when two are at the same distance.
            double d = Vec3.atBottomCenterOf(pos).distanceToSqr(at);
            if (d < bestDist) {
                bestDist = d;
                best = te;
            }
        }
        return best;
    }

    /**
     * The horizontal run along a holder's slots: the first slot's position, the unit direction
     * towards the last slot, the run's length and the first slot's yaw.
     */
    public record Lane(Vec3 first, Vec3 out, double length, float yaw) {}

    /**
     * The {@link Lane} of the nearest holder taking {@code item}; {@code null} when none is near
     * enough or it has fewer than two slots.
     */
    @Nullable public static Lane lane(Level level, Vec3 at, ItemStack item, double reach) {
        // room is false here, so a full holder still yields a lane.
        AnimatedTileEntity te = nearestHolder(level, at, item, reach, false);
        // A missing holder becomes an empty list, so one size check covers both no holder and
        // fewer than two slots.
        List<String> slots = te == null ? List.of() : slots(te);
        if (slots.size() < 2) return null;
        Vec3 first = te.displaySlotPosition(slots.get(0));
        Vec3 last = te.displaySlotPosition(slots.get(slots.size() - 1));
        if (first == null || last == null) return null;
        // Only the horizontal difference is used, so the lane stays flat; first (0,1,0) and last
        // (2,3,0) give a run of (2,0,0), a length of 2 and out (1,0,0).
        Vec3 run = new Vec3(last.x - first.x, 0, last.z - first.z);
        double length = run.length();
        // A run shorter than 0.001, such as slots placed straight above each other, has no usable
        // direction and returns null instead of dividing by nearly zero.
        if (length < 1.0E-3) return null;
        return new Lane(first, run.scale(1.0 / length), length, te.displayItemYaw(slots.get(0)));
    }

    /**
     * Reconciles the animations from the content: the holder plays its stack animation while it
     * holds anything, and each held item plays its own stack animation unless it is the covered top.
     * Then marks the holder changed and syncs it.
     */
    private static void settle(AnimatedTileEntity te) {
        // Needs a stack entry; callers reach this only with holders obtained through holder, which
        // guarantees one.
        JsonContainer.Stack cfg = te.getMeta().stack;
        String top = top(te);
        if (cfg.animation != null) {
            // The holder wants its stack animation while anything is stacked and null when empty;
            // target substitutes the default animation only for comparison, so nothing is set when
            // the holder already plays what it should.
            String want = top == null ? null : cfg.animation;
            String target = want != null ? want : te.getMeta().default_animation;
            if (target == null ? te.getAnimationName() != null : !target.equals(te.getAnimationName()))
                te.setAnimationName(want);
        }
        // Stops at the first empty slot, like top, so only the filled run from the bottom is
        // reconciled.
        for (String slot : slots(te)) {
            ItemStack stacked = te.getDisplayItem(slot);
            if (stacked.isEmpty()) break;
            JsonContainer.Entry e = DecoTooltip.entryOf(stacked.getItem());
            AnimatedTileEntity item = te.displayState(slot);
            if (item == null || e == null || e.stack == null || e.stack.animation == null) continue;
            // A covered entry drops its stack animation only in the top slot; the items below keep
            // theirs. With three items, only the third counts as the top.
            String want = e.stack.covered && slot.equals(top) ? null : e.stack.animation;
            String target = want != null ? want : e.default_animation;
            if (target != null && target.equals(item.getAnimationName())) continue;
            item.setAnimationName(want);
        }
        // Marks the change for saving on every settle; the block update, where UPDATE_ALL notifies
        // neighbours and sends the change to clients, and the footprint refill run only on the
        // server.
        te.setChanged();
        Level level = te.getLevel();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(te.getBlockPos(), te.getBlockState(), te.getBlockState(), Block.UPDATE_ALL);
            DecoFootprint.refill(level, te.getBlockPos());
        }
    }

    // Cached per holder, keyed by the own shape, the model yaw and the held items, so the union is
    // rebuilt only when one of them changes.
    private record Stacked(VoxelShape own, float yaw, List<Item> items, VoxelShape shape) {}

    /**
     * Weak keys let a holder's cache entry be collected once nothing else references the holder;
     * the synchronized wrapper guards concurrent access to the map.
     */
    private static final Map<AnimatedTileEntity, Stacked> STACKED =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Unions the held items' own bounds into {@code own}: each item's shape follows its model at its
     * slot.
     */
    public static VoxelShape withStacked(AnimatedTileEntity te, VoxelShape own) {
        // Collects filled slots bottom up until the first empty one; the item list serves as the
        // cache key and the slot list drives the rebuild.
        List<String> filled = new ArrayList<>();
        List<Item> items = new ArrayList<>();
        for (String slot : slots(te)) {
            ItemStack item = te.getDisplayItem(slot);
            if (item.isEmpty()) break;
            filled.add(slot);
            items.add(item.getItem());
        }
        // An empty holder returns own unchanged and leaves any cached entry in place.
        if (items.isEmpty()) return own;
        float yaw = te.modelYaw();
        Stacked cached = STACKED.get(te);
        // own is compared by reference, so a new shape object with equal bounds still forces a
        // rebuild; items are compared as an ordered list.
        if (cached != null && cached.own() == own && cached.yaw() == yaw
                && cached.items().equals(items)) return cached.shape();
        BlockPos pos = te.getBlockPos();
        VoxelShape shape = own;
        for (String slot : filled) {
            // Entry and model are looked up by the item's registry path, so an item missing from
            // either table is skipped.
            String id = BuiltInRegistries.ITEM.getKey(te.getDisplayItem(slot).getItem()).getPath();
            JsonContainer.Entry entry = ModuleBlocks.MAT_TO_ENTRY.get(id);
            BBModel model = ModuleBlocks.MAT_TO_BB_MODEL.get(id);
            Vec3 spot = te.displaySlotPosition(slot);
            if (entry == null || model == null || spot == null) continue;
            VoxelShape item = AnimatedTileEntity.displayShape(entry, model, spot, te.displayItemYaw(slot));
            // Each item contributes only its bounding box, moved from world coordinates into
            // holder-local space by subtracting the holder position.
            if (!item.isEmpty())
                shape = Shapes.or(shape, Shapes.create(item.bounds().move(-pos.getX(), -pos.getY(), -pos.getZ())));
        }
        STACKED.put(te, new Stacked(own, yaw, items, shape));
        return shape;
    }

    private static void give(Player player, ItemStack stack) {
        // Empty stacks are ignored; otherwise an empty main hand receives the item directly and
        // anything else goes back into the inventory.
        if (stack.isEmpty()) return;
        if (player.getItemInHand(InteractionHand.MAIN_HAND).isEmpty())
            player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        else
            player.getInventory().placeItemBackInInventory(stack);
    }

    private static void placeSound(Level level, BlockPos pos, ItemStack stack) {
        // Only block items make a sound, using their block's default state.
        if (stack.getItem() instanceof BlockItem bi)
            DecoBlockItem.placeSound(level, null, pos, bi.getBlock().defaultBlockState());
    }
}
