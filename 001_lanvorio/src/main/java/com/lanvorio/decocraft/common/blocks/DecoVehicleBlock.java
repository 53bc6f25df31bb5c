/*
 * Defines a placeable vehicle block that turns into a ridden DecoVehicleEntity when used. The
 * constructor forces the entry to be rotatable and runs stripRigs on the model before the
 * superclass receives them, then resolves the kind and loads the profile with its seats and model
 * yaw. On a plain click, mount picks a seat from the click point, removes the block, spawns the
 * entity at the block's bottom centre facing the block's heading and boards the player. itemForm
 * supplies the item used for pick-block and by DecoStack when a vehicle is docked.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.entities.DecoVehicleEntity;
import com.lanvorio.decocraft.common.vehicles.VehicleKind;
import com.lanvorio.decocraft.common.vehicles.VehicleKinds;
import com.lanvorio.decocraft.common.vehicles.VehicleProfile;
import com.lanvorio.decocraft.common.vehicles.locomotion.Locomotions;
import com.lanvorio.decocraft.models.bbmodel.BBModel;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A vehicle placed in the world. Right-clicking it mounts up -- the block is consumed and a
 * {@link DecoVehicleEntity} takes its place, carrying the player. A {@code water_only} kind only
 * mounts over water.
 */
public class DecoVehicleBlock extends DecoAnimatedBlock {

    /**
     * Resolved from the entry's vehicle value and name; its locomotion list and water_only flag
     * decide floating and where mounting is allowed.
     */
    public final VehicleKind kind;
    public final VehicleProfile profile;
    /** The vehicle's entry id -- what the spawned entity carries. */
    public final String entryId;

    public DecoVehicleBlock(JsonContainer.Entry meta, BBModel model, ResourceKey<Block> blockKey) {
        super(rotatable(meta), withoutRigs(model), blockKey);
        this.kind = VehicleKinds.resolve(meta.vehicle, meta.name);
        this.profile = VehicleProfile.load(meta, model);
        // Prefers decoref and falls back to material.
        this.entryId = meta.decoref != null ? meta.decoref : meta.material;
    }

    /** Whether this hull floats: its kind moves on water. */
    public boolean floats() {
        // True when the kind's locomotion list contains the water locomotion id.
        return kind.locomotion.contains(Locomotions.WATER.id());
    }

    /**
     * The item this vehicle block stands for: its own, or -- when it has no item of its own -- its
     * {@code land_form}'s.
     */
    public Item itemForm() {
        // Items.AIR means the block has no item of its own; the land form's item is used instead,
        // and AIR is returned when there is no land form.
        Item own = asItem();
        if (own != Items.AIR) return own;
        Block land = landForm();
        return land != null ? land.asItem() : own;
    }

    /** The resolved land form, or {@code null} when the entry has none. */
    @Nullable
    public Block landForm() {
        // Looked up by name in DECOBLOCKS, so an unregistered land_form also gives null.
        return meta.land_form != null ? ModuleBlocks.DECOBLOCKS.get(meta.land_form) : null;
    }

    @Override
    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        // Pick-block yields the item form, not AIR, for vehicle blocks without an item of their
        // own.
        return new ItemStack(itemForm());
    }

    /** Strips the vehicle rigs from the model before the block uses it. */
    private static BBModel withoutRigs(BBModel model) {
        // Runs inside the super(...) argument list, so the superclass constructor receives the
        // model after stripRigs; the profile is then loaded from the same model.
        VehicleProfile.stripRigs(model);
        return model;
    }

    /** A vehicle block is always rotatable. */
    private static JsonContainer.Entry rotatable(JsonContainer.Entry meta) {
        // Mutates the passed entry in place before the superclass sees it, so anything else
        // holding this entry also sees rotatable as true.
        meta.rotatable = true;
        return meta;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Crouching falls back to the normal block use instead of mounting up.
        if (player.isCrouching()) return super.useWithoutItem(state, level, pos, player, hit);
        // The client reports SUCCESS without mounting; the server decides and returns PASS when
        // mounting is refused.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        return mount(state, level, pos, player, hit.getLocation()) ? InteractionResult.CONSUME : InteractionResult.PASS;
    }

    /** Whether the block clicked -- or the one under it -- is water. */
    public static boolean overWater(Level level, BlockPos pos) {
        // Checking the block below as well lets a dry cell sitting directly on water count as over
        // water.
        return level.getFluidState(pos).is(FluidTags.WATER)
                || level.getFluidState(pos.below()).is(FluidTags.WATER);
    }

    /** The world heading of the block, from its state and footprint sub-rotation. */
    public float blockYaw(BlockState state, Level level, BlockPos pos) {
        // Combines the state's facing with the footprint sub-rotation read from the level at pos.
        return DecoFootprint.yaw(state, DecoFootprint.subRotation(level, pos));
    }

    /** Seat {@code i} in world space for the block's heading. */
    public net.minecraft.world.phys.Vec3 seatWorld(BlockState state, Level level, BlockPos pos, int i) {
        // Subtracting modelYaw gives the entity heading that mount also uses; a block yaw of 90
        // with a modelYaw of 180 gives -90.
        float heading = blockYaw(state, level, pos) - profile.modelYaw;
        return net.minecraft.world.phys.Vec3.atBottomCenterOf(pos)
                .add(DecoVehicleEntity.seatOffset(profile.seats.get(i), heading, 0, 0, profile.modelYaw));
    }

    /** The seat picked for the player's click. */
    public int seatFor(BlockState state, Level level, BlockPos pos, Player player,
                       net.minecraft.world.phys.Vec3 clicked) {
        // The filter accepts every seat; pickSeat chooses among their world positions using the
        // player and the click point.
        return profile.pickSeat(i -> seatWorld(state, level, pos, i), i -> true, player, clicked);
    }

    /** Mounts {@code player} -- consuming the block into its vehicle. False when it cannot mount. */
    public boolean mount(BlockState state, Level level, BlockPos pos, Player player,
                         net.minecraft.world.phys.Vec3 clicked) {
        // water_only kinds are refused before anything changes, so a refused mount leaves the
        // block in place.
        if (kind.water_only && !overWater(level, pos)) return false;
        // Yaw and seat are computed before removeBlock because both read the block's state and
        // footprint at pos.
        float yaw = blockYaw(state, level, pos);
        int seat = seatFor(state, level, pos, player, clicked);
        // The block is removed with the flag false before the vehicle is spawned in the same cell.
        level.removeBlock(pos, false);
        DecoVehicleEntity vehicle = new DecoVehicleEntity(level, entryId);
        vehicle.setPos(net.minecraft.world.phys.Vec3.atBottomCenterOf(pos));
        vehicle.setYRot(yaw - profile.modelYaw);
        vehicle.yRotO = vehicle.getYRot();
        if (!level.addFreshEntity(vehicle)) return false;
        // A negative seat from pickSeat falls back to seat 0.
        vehicle.board(player, seat < 0 ? 0 : seat);
        return true;
    }
}
