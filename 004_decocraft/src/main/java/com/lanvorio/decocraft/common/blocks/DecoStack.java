/*
 * Keeps a chain of numbered display slots on an animated deco holder. Items are added to the first
 * empty slot and taken from the topmost filled one, and top, settle and withStacked all stop at
 * the first empty slot. The methods add, dock and stow place one item through put. The method take
 * removes the top item, then either rolls a vehicle back out or gives the item to the player. Each
 * change runs settle, which updates the holder's and the items' animations and, on the server,
 * sends a block update and refills the footprint. withStacked merges each filled slot's item
 * collision into the holder's own shape and caches the result per holder in a weak map.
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
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Prediction;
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
 * Stacking items onto a deco's {@code display_stack_N} slots: adding, taking,
 * stowing thrown items and the widened collision of a filled stack.
 */
public final class DecoStack {
    /**
     * Prefix of stack slot names; the text after it is parsed as the slot's number.
     */
    public static final String SLOT = "display_stack_";
    /**
     * Reach in blocks for stow; nearestHolder squares it, so 4.0 gives a squared-distance limit of
     * 16 and a horizontal search radius of 4.
     */
    private static final double STOW_REACH = 4.0;

    private DecoStack() {}

    /** Present-or-not stack slots in walk-up order, holder to top. */
    public static List<String> slots(AnimatedTileEntity te) {
        List<String> out = new ArrayList<>();
        // With no meta, no stack config or no display slots the list is empty, so next and top
        // then return null and withStacked returns the holder's own shape.
        if (te.getMeta() == null || te.getMeta().stack == null || !te.hasDisplaySlots()) return out;
        for (String slot : te.getDisplaySlotNames()) if (slot.startsWith(SLOT)) out.add(slot);
        // Numeric sort, so display_stack_10 comes after display_stack_2 instead of between 1 and 2
        // as a string sort would put it.
        out.sort(Comparator.comparingInt(DecoStack::number));
        return out;
    }

    /**
     * "display_stack_3" gives 3; a suffix that is not an integer gives Integer.MAX_VALUE, which
     * sorts that slot last.
     */
    private static int number(String slot) {
        try {
            return Integer.parseInt(slot.substring(SLOT.length()));
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    /** This holder stacks the item: its {@code with} filter matches the item's
        variant_group, or its decoref when it has none. */
    public static boolean takes(AnimatedTileEntity te, ItemStack stack) {
        // Needs a stack config with a with value and a known entry for the item. The entry's
        // variant_group is compared when present, otherwise its decoref, so with "chairs" matches
        // any entry whose variant_group is "chairs", whatever its decoref.
        JsonContainer.Stack s = te.getMeta() != null ? te.getMeta().stack : null;
        JsonContainer.Entry e = DecoTooltip.entryOf(stack.getItem());
        return s != null && s.with != null && e != null
                && s.with.equals(e.variant_group != null ? e.variant_group : e.decoref);
    }

    /** First empty slot up the chain, or null when the stack is full. */
    @Nullable public static String next(AnimatedTileEntity te) {
        // Walks bottom-up, so with slots 1, 2 and 3 and only slot 1 filled, this returns
        // display_stack_2.
        for (String slot : slots(te)) if (te.getDisplayItem(slot).isEmpty()) return slot;
        return null;
    }

    /** Topmost filled slot - only the top item is takeable, so taking exposes the one
        beneath - or null with nothing stacked. */
    @Nullable public static String top(AnimatedTileEntity te) {
        String top = null;
        for (String slot : slots(te)) {
            // Stops at the first gap, so a filled slot above an empty one is never reported; with
            // slots 1 and 2 filled and 3 empty, the result is display_stack_2.
            if (te.getDisplayItem(slot).isEmpty()) break;
            top = slot;
        }
        return top;
    }

    /** The display holder at the position, when it has a stack config. */
    @Nullable public static AnimatedTileEntity holder(Level level, BlockPos pos) {
        // The holder found here may sit at another block, which is why nearestHolder compares its
        // position with pos.
        AnimatedTileEntity te = DecoAnimatedBlock.displayHolder(level, pos);
        return te != null && te.getMeta() != null && te.getMeta().stack != null ? te : null;
    }

    /** Stow one of the hand items onto the targeted holder; null when it does not
        take the item or is full. */
    @Nullable public static InteractionResult add(Level level, BlockPos pos, Player player, ItemStack stack) {
        AnimatedTileEntity te = holder(level, pos);
        // Null lets the caller fall through to other handling; both sides return SUCCESS, but only
        // the server changes state.
        if (te == null || !takes(te, stack)) return null;
        String slot = next(te);
        if (slot == null) return null;
        if (!level.isClientSide()) {
            // The slot gets its own one-item copy, and the hand then loses exactly one item
            // through consume.
            ItemStack one = stack.copyWithCount(1);
            put(te, slot, one);
            placeSound(level, pos, one);
            stack.consume(1, player);
        }
        return InteractionResult.SUCCESS;
    }

    /** Dock the deco-vehicle the player rides onto this holder as a stacked item. */
    @Nullable public static InteractionResult dock(Level level, BlockPos pos, Player player) {
        // Applies only while the player rides a DecoVehicleEntity.
        if (!(player.getVehicle() instanceof DecoVehicleEntity vehicle)) return null;
        AnimatedTileEntity te = holder(level, pos);
        DecoVehicleBlock block = vehicle.block();
        if (te == null || block == null) return null;
        ItemStack item = new ItemStack(block.itemForm());
        // The vehicle's item form must pass takes and find a free slot before anything happens, so
        // a full or unmatched holder leaves the ride untouched.
        String slot = takes(te, item) ? next(te) : null;
        if (slot == null) return null;
        if (!level.isClientSide()) {
            // Passengers are ejected before the vehicle is discarded, and only then is its item
            // form stored.
            vehicle.ejectPassengers();
            vehicle.discard();
            put(te, slot, item);
            placeSound(level, pos, item);
        }
        return InteractionResult.SUCCESS;
    }

    /** Take one block from the targeted stack - or the block itself when it stacks
        nothing and may be picked up - into the hand (or back into the inventory). */
    @Nullable public static InteractionResult take(Level level, BlockPos pos, Player player) {
        AnimatedTileEntity te = holder(level, pos);
        // Falls back to the block entity at pos itself when no holder with a stack config resolves
        // there.
        if (te == null) {
            // No holder here: a bare stack deco may still be picked up whole.
            return level.getBlockEntity(pos) instanceof AnimatedTileEntity bare
                && bare.getMeta() != null && bare.getMeta().stack != null
                && bare.getMeta().stack.pick_up ? pickUp(level, bare, player) : null;
        }
        String slot = top(te);
        // An empty stack yields the deco itself only when its stack config sets pick_up; otherwise
        // null.
        if (slot == null) {
            // Nothing stacked: take the deco itself when it allows pick_up.
            return te.getMeta().stack.pick_up ? pickUp(level, te, player) : null;
        }
        if (!level.isClientSide()) {
            ItemStack taken = te.removeDisplayItem(slot);
            // Settling before the hand-out lets animations and collision reflect the new top at
            // once.
            settle(te);
            // A stacked vehicle rolls back out with the player aboard; anything else goes to the player.
            placeSound(level, pos, taken);
            if (!rollOut(level, te, slot, taken, player)) give(player, taken);
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Spawn a taken deco-vehicle at its slot and seat the player on it; false when the
     * item is no vehicle, the player already rides something, or it cannot be spawned.
     */
    private static boolean rollOut(Level level, AnimatedTileEntity te, String slot,
                                   ItemStack item, Player player) {
        // Only a block item whose block is a DecoVehicleBlock qualifies, and only when the player
        // is not already a passenger.
        if (!(Block.byItem(item.getItem()) instanceof DecoVehicleBlock vb)
            || player.isPassenger()) return false;
        Vec3 spot = te.displaySlotPosition(slot);
        if (spot == null) return false;
        DecoVehicleEntity vehicle = new DecoVehicleEntity(level, vb.entryId);
        vehicle.setPos(spot);
        // Face the way the slot displayed it.
        vehicle.setYRot(te.displayItemYaw(slot) - vb.profile.modelYaw);
        // Matching the previous rotation keeps the first rendered frame from interpolating from an
        // old yaw.
        vehicle.yRotO = vehicle.getYRot();
        // If the spawn fails, take gives the item to the player instead, so it stays in play.
        if (!level.addFreshEntity(vehicle)) return false;
        vehicle.board(player, 0);
        return true;
    }

    private static InteractionResult pickUp(Level level, AnimatedTileEntity te, Player player) {
        if (!level.isClientSide()) {
            BlockPos pos = te.getBlockPos();
            BlockState state = level.getBlockState(pos);
            // The item is read from the current block state before the block is removed.
            ItemStack item = new ItemStack(state.getBlock().asItem());
            level.removeBlock(pos, false);
            placeSound(level, pos, item);
            give(player, item);
        }
        return InteractionResult.SUCCESS;
    }

    /** Put one block into a slot and settle. */
    private static void put(AnimatedTileEntity te, String slot, ItemStack one) {
        te.setDisplayItem(slot, one, 0f);
        settle(te);
    }

    /**
     * Toss-to-stow: the thrown item lands on the nearest holder within reach that takes
     * it and has room.
     */
    public static boolean stow(Level level, Vec3 at, ItemStack item) {
        // Passing room=true ensures next(best) is non-null for put. Only a one-item copy is
        // placed, and the given stack is not shrunk here.
        AnimatedTileEntity best = nearestHolder(level, at, item, STOW_REACH, true);
        if (best == null) return false;
        put(best, next(best), item.copyWithCount(1));
        placeSound(level, best.getBlockPos(), item);
        return true;
    }

    /** The nearest holding deco whose block centre is within {@code reach} and which
        takes the item - and, when asked, has a free slot. */
    @Nullable private static AnimatedTileEntity nearestHolder(Level level, Vec3 at,
                                                              ItemStack item, double reach,
                                                              boolean room) {
        AnimatedTileEntity best = null;
        // Starting at reach squared means only holders strictly closer than reach can win.
        double bestDist = reach * reach;
        int r = (int) Math.ceil(reach);
        BlockPos centre = BlockPos.containing(at);
        // Scans ±r horizontally and ±1 vertically around the block containing at; reach 4.0 gives
        // r = 4, so 9×3×9 = 243 positions.
        for (BlockPos pos : BlockPos.betweenClosed(centre.offset(-r, -1, -r), centre.offset(r, 1, r))) {
            // A cheap block-type check runs before the holder lookup.
            if (!(level.getBlockState(pos).getBlock() instanceof DecoAnimatedBlock)) continue;
            AnimatedTileEntity te = holder(level, pos);
            // Skip positions whose holder lives at another block.
            if (te == null || !te.getBlockPos().equals(pos)
                || !takes(te, item) || (room && next(te) == null)) continue;
            // Distance is measured to the bottom centre of the candidate block.
            double d = Vec3.atBottomCenterOf(pos).distanceToSqr(at);
            // With a strict comparison, a tie keeps the holder met first in iteration order.
            if (d < bestDist) { best = te; bestDist = d; }
        }
        return best;
    }

    /** A horizontal line of stack slots: start, unit direction, length and yaw. */
    public record Lane(Vec3 first, Vec3 out, double length, float yaw) {}

    /**
     * The nearest holder's line of stack slots within reach - or null when it has fewer
     * than two slots or no horizontal run.
     */
    @Nullable public static Lane lane(Level level, Vec3 at, ItemStack item, double reach) {
        // room=false: a lane is reported even when every slot is filled.
        AnimatedTileEntity te = nearestHolder(level, at, item, reach, false);
        List<String> slots = te == null ? List.of() : slots(te);
        if (slots.size() < 2) return null;
        Vec3 first = te.displaySlotPosition(slots.get(0));
        Vec3 last = te.displaySlotPosition(slots.get(slots.size() - 1));
        if (first == null || last == null) return null;
        // Vertical offset is dropped. For first (0,1,0) and last (3,1.5,4), run is (3,0,4), length
        // 5 and the unit direction (0.6,0,0.8).
        Vec3 run = new Vec3(last.x - first.x, 0, last.z - first.z);
        double length = run.length();
        if (length < 1.0E-3) return null; // slots stacked vertically: no horizontal run
        // The lane's yaw is the first slot's display yaw.
        return new Lane(first, run.scale(1 / length), length, te.displayItemYaw(slots.get(0)));
    }

    /** Sync the holder's and the stacked items' animations to the stack and push the change to clients. */
    private static void settle(AnimatedTileEntity te) {
        // Assumes meta and stack are non-null; every caller reaches this through holder, which
        // guarantees both.
        JsonContainer.Stack cfg = te.getMeta().stack;
        String top = top(te);
        // The holder plays the stack animation while anything is stacked, else its default.
        if (cfg.animation != null) {
            String want = top != null ? cfg.animation : null;
            // While anything is stacked, want is the stack animation. When nothing is, want is
            // null and target falls back to default_animation. A change is made only when the
            // current name differs from target.
            String target = want != null ? want : te.getMeta().default_animation;
            if (!Objects.equals(target, te.getAnimationName())) te.setAnimationName(want);
        }
        // Each stacked item plays its own stack animation; a covered item on top falls back to its default.
        for (String slot : slots(te)) {
            ItemStack stacked = te.getDisplayItem(slot);
            // Stops at the first empty slot, matching top.
            if (stacked.isEmpty()) break;
            JsonContainer.Entry e = DecoTooltip.entryOf(stacked.getItem());
            AnimatedTileEntity item = te.displayState(slot);
            if (item == null || e == null || e.stack == null || e.stack.animation == null) continue;
            // A covered item on top drops to its default animation; the items beneath it keep
            // their stack animation.
            String want = e.stack.covered && slot.equals(top) ? null : e.stack.animation;
            String target = want != null ? want : e.default_animation;
            if (target != null && target.equals(item.getAnimationName())) continue;
            item.setAnimationName(want);
        }
        te.setChanged();
        Level level = te.getLevel();
        if (level != null && !level.isClientSide()) {
            // Server only: flag 3 pushes the changed slots to clients, and the footprint is
            // refilled to match the new stack.
            level.sendBlockUpdated(te.getBlockPos(), te.getBlockState(), te.getBlockState(), 3);
            DecoFootprint.refill(level, te.getBlockPos());
        }
    }

    /**
     * A deco's collision widened by the items stacked in its slots, cached per holder
     * until its own shape, yaw or stacked items change.
     */
    private record Stacked(VoxelShape own, float yaw, List<Item> items, VoxelShape shape) {}
    /**
     * Weak keys let an entry vanish once its holder is no longer referenced; the synchronized
     * wrapper serializes concurrent get and put calls.
     */
    private static final Map<AnimatedTileEntity, Stacked> STACKED
        = Collections.synchronizedMap(new WeakHashMap<>());

    public static VoxelShape withStacked(AnimatedTileEntity te, VoxelShape own) {
        // the filled slots up to the first gap
        List<String> filled = new ArrayList<>();
        List<Item> items = new ArrayList<>();
        for (String slot : slots(te)) {
            ItemStack item = te.getDisplayItem(slot);
            if (item.isEmpty()) break;
            filled.add(slot);
            items.add(item.getItem());
        }
        // With nothing stacked, own is returned unchanged and the cache is neither read nor
        // written.
        if (items.isEmpty()) return own;
        float yaw = te.modelYaw();

        Stacked cached = STACKED.get(te);
        // own is compared by identity, so a new but equal shape instance rebuilds the cache. items
        // is compared in slot order.
        if (cached != null && cached.own == own && cached.yaw == yaw && cached.items.equals(items))
            return cached.shape;

        // Each stacked deco's collision at its slot, moved into block-local coordinates.
        BlockPos pos = te.getBlockPos();
        VoxelShape shape = own;
        for (String slot : filled) {
            // Entry and model are looked up by the item's registry path.
            String id = BuiltInRegistries.ITEM.getKey(te.getDisplayItem(slot).getItem()).getPath();
            JsonContainer.Entry entry = ModuleBlocks.MAT_TO_ENTRY.get(id);
            BBModel model = ModuleBlocks.MAT_TO_BB_MODEL.get(id);
            Vec3 spot = te.displaySlotPosition(slot);
            // Slots lacking an entry, a model or a position add nothing to the shape.
            if (entry == null || model == null || spot == null) continue;

            VoxelShape item = AnimatedTileEntity.displayShape(entry, model, spot,
                te.displayItemYaw(slot));
            if (item.isEmpty()) continue;
            // Only each item shape's bounding box is added, shifted into block-local space. With
            // the holder at (10,64,-3), a box starting at (10.2,65,-2.8) starts at (0.2,1,0.2).
            shape = Shapes.or(shape, Shapes.create(item.bounds().move(-pos.getX(), -pos.getY(), -pos.getZ())));
        }

        STACKED.put(te, new Stacked(own, yaw, items, shape));
        return shape;
    }

    private static void give(Player player, ItemStack stack) {
        if (stack.isEmpty()) return;
        // The item goes into an empty main hand; otherwise it is put back into the inventory.
        if (player.getItemInHand(InteractionHand.MAIN_HAND).isEmpty()) player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        else player.getInventory().placeItemBackInInventory(stack, Prediction.SERVER_ONLY);
    }

    private static void placeSound(Level level, BlockPos pos, ItemStack stack) {
        // Only block items make a sound, using their block's default state; the player argument is
        // null.
        if (stack.getItem() instanceof BlockItem bi)
            DecoBlockItem.placeSound(level, null, pos, bi.getBlock().defaultBlockState());
    }
}
