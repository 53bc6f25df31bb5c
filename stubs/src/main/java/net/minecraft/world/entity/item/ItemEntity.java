// Stand-in of the host (Minecraft): an item stack lying in the world: it falls and slides, players pick it up when its pickup delay is over, and it despawns after five minutes.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * An item stack lying in the world that falls, slides, is picked up and despawns; unlike the
 * host's item entity, it never merges with nearby stacks of the same item.
 */
public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;
    private static final int INFINITE_PICKUP_DELAY = 32767;
    /** The stack, synched: a client's copy shows it. */
    private static final EntityDataAccessor<ItemStack> DATA_ITEM = SynchedEntityData.defineId(ItemEntity.class, EntityDataSerializers.ITEM_STACK);
    private int age;
    private int pickupDelay;
    private int health = 5;
    @Nullable
    private UUID target;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
        setYRot(random.nextFloat() * 360.0F);
    }

    /** An item at the position, popping up with a small random sideways push. */
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setItem(stack);
        setDeltaMovement(random.nextDouble() * 0.2 - 0.1, 0.2, random.nextDouble() * 0.2 - 0.1);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setItem(stack);
        setDeltaMovement(dx, dy, dz);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_ITEM, ItemStack.EMPTY);
    }

    public ItemStack getItem() {
        return entityData.get(DATA_ITEM);
    }

    public void setItem(ItemStack stack) {
        entityData.set(DATA_ITEM, stack);
    }

    public void setDefaultPickUpDelay() {
        pickupDelay = 10;
    }

    public void setPickUpDelay(int ticks) {
        pickupDelay = ticks;
    }

    /** Only the player with this id may pick the item up. */
    public void setTarget(@Nullable UUID target) {
        this.target = target;
    }

    @Override
    protected double getDefaultGravity() {
        return 0.04;
    }

    /** Falls (floats up in water), slides with the friction of the ground, and despawns when old. */
    @Override
    public void tick() {
        if (getItem().isEmpty()) {
            discard();
            return;
        }
        super.tick();
        if (pickupDelay > 0 && pickupDelay != INFINITE_PICKUP_DELAY) {
            pickupDelay--;
        }
        Vec3 motion = getDeltaMovement();
        if (isInWater()) {
            setDeltaMovement(motion.x * 0.99, motion.y + (motion.y < 0.06 ? 5.0E-4 : 0.0), motion.z * 0.99);
        } else {
            applyGravity();
        }
        move(MoverType.SELF, getDeltaMovement());
        float friction = 0.98F;
        if (onGround()) {
            BlockPos below = BlockPos.containing(getX(), getY() - 1.0, getZ());
            friction = level().getBlockState(below).getBlock().getFriction() * 0.98F;
        }
        motion = getDeltaMovement();
        setDeltaMovement(motion.x * friction, motion.y * 0.98, motion.z * friction);
        if (onGround() && getDeltaMovement().y < 0.0) {
            setDeltaMovement(getDeltaMovement().x, getDeltaMovement().y * -0.5, getDeltaMovement().z);
        }
        age++;
        // Age grows on every tick here, while the host leaves an age of -32768 unchanged so that
        // such an item never despawns.
        if (!level().isClientSide() && age >= LIFETIME) {
            discard();
        }
    }

    /** A player walking into the item takes what fits in its inventory. */
    @Override
    public void playerTouch(Player player) {
        if (level().isClientSide() || pickupDelay != 0 || target != null && !target.equals(player.getUUID())) {
            return;
        }
        ItemStack stack = getItem();
        int count = stack.getCount();
        // The host also posts pickup events and counts the pickup in the player's stats; here only
        // the inventory changes.
        if (player.getInventory().add(stack) && stack.isEmpty()) {
            discard();
            stack.setCount(count);
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source)) {
            return false;
        }
        health = (int) (health - amount);
        if (health <= 0) {
            discard();
        }
        return true;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        health = input.getIntOr("Health", 5);
        age = input.getIntOr("Age", 0);
        pickupDelay = input.getIntOr("PickupDelay", 0);
        setItem(input.read("Item", ItemStack.CODEC).orElse(ItemStack.EMPTY));
        if (getItem().isEmpty()) {
            discard();
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Unlike the host, this stub neither saves nor reads back the owner kept in target, so a
        // reloaded item has no owner.
        output.putInt("Health", health);
        output.putInt("Age", age);
        output.putInt("PickupDelay", pickupDelay);
        if (!getItem().isEmpty()) {
            output.store("Item", ItemStack.CODEC, getItem());
        }
    }

    @Override
    public boolean isAttackable() {
        return false;
    }
}
