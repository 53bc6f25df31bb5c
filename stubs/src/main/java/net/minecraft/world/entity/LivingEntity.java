// Stand-in of the host (Minecraft): an entity with health, hands, sleep and its own walking physics: on the side that
// moves it, it walks as its strafe and forward impulses push it, jumps, slides on the ground's friction and falls.
package net.minecraft.world.entity;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public abstract class LivingEntity extends Entity implements ContainerUser {
    private float health;
    private float lastHurt;
    public int hurtTime;
    public int deathTime;
    public float yBodyRot;
    public float yHeadRot;
    public float yHeadRotO;
    public boolean swinging;
    public InteractionHand swingingArm;
    public int swingTime;
    protected boolean dead;
    private ItemStack mainHandItem = ItemStack.EMPTY;
    private ItemStack offhandItem = ItemStack.EMPTY;
    private Optional<BlockPos> sleepingPos = Optional.empty();
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    /** The sideways (left positive) and forward impulses of the entity's movement, and whether it jumps. */
    public float xxa;
    public float zza;
    protected boolean jumping;
    private int noJumpDelay;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
        this.blocksBuilding = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public LivingEntity getLivingEntity() {
        return this;
    }

    // ---- health ----

    public float getMaxHealth() {
        return 20.0F;
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    /**
     * Takes the damage unless invulnerable; for 10 ticks after a hit only the part of a bigger hit above the last
     * one is taken. At no health the entity dies.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source) || isDeadOrDying()) {
            return false;
        }
        if (invulnerableTime > 10 && !source.is(DamageTypes.GENERIC_KILL)) {
            if (amount <= lastHurt) {
                return false;
            }
            actuallyHurt(level, source, amount - lastHurt);
            lastHurt = amount;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            actuallyHurt(level, source, amount);
            hurtTime = 10;
        }
        if (isDeadOrDying()) {
            die(source);
        }
        return true;
    }

    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        setHealth(getHealth() - amount);
    }

    public void die(DamageSource source) {
        dead = true;
    }

    @Override
    public void kill(ServerLevel level) {
        hurtServer(level, damageSources().genericKill(), Float.MAX_VALUE);
    }

    /** A dying entity leaves the level 20 ticks after death. */
    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !level().isClientSide() && !isRemoved()) {
            remove(RemovalReason.KILLED);
        }
    }

    /** Whether the entity never runs out of what it uses (a creative player). */
    public boolean hasInfiniteMaterials() {
        return false;
    }

    // ---- hands ----

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            mainHandItem = stack;
        } else {
            offhandItem = stack;
        }
    }

    public ItemStack getMainHandItem() {
        return mainHandItem;
    }

    public ItemStack getOffhandItem() {
        return offhandItem;
    }

    // ---- swinging the arm ----

    /** Starts a swing of the hand's arm, unless one is in its first half. */
    public void swing(InteractionHand hand) {
        if (!swinging || swingTime >= getCurrentSwingDuration() / 2 || swingTime < 0) {
            swingTime = -1;
            swinging = true;
            swingingArm = hand;
        }
    }

    /** How many ticks a swing lasts. */
    protected int getCurrentSwingDuration() {
        return 6;
    }

    /** Counts the ticks of the swing; at its length the swing ends. */
    protected void updateSwingTime() {
        if (swinging) {
            swingTime++;
            if (swingTime >= getCurrentSwingDuration()) {
                swingTime = 0;
                swinging = false;
            }
        } else {
            swingTime = 0;
        }
    }

    // ---- head and body ----

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    /** How far, in degrees, the head may turn away from the body before the body follows. */
    protected float getMaxHeadRotationRelativeToBody() {
        return 50.0F;
    }

    /** The body turns a third of the way to the target, and no further from the look than the head may turn. */
    protected void tickHeadTurn(float targetBodyRot) {
        yBodyRot += Mth.wrapDegrees(targetBodyRot - yBodyRot) * 0.3F;
        float fromBody = Mth.wrapDegrees(getYRot() - yBodyRot);
        float max = getMaxHeadRotationRelativeToBody();
        if (Math.abs(fromBody) > max) {
            yBodyRot += fromBody - Math.signum(fromBody) * max;
        }
    }

    // ---- ticking and movement ----

    @Override
    public void baseTick() {
        super.baseTick();
        yHeadRotO = yHeadRot;
        if (invulnerableTime > 0) {
            invulnerableTime--;
        }
        if (hurtTime > 0) {
            hurtTime--;
        }
        if (isDeadOrDying()) {
            tickDeath();
        }
    }

    /**
     * A tick: the swing goes on, the entity moves, its legs swing by the distance, and the body turns: towards
     * where it walked, to the look while swinging, else it stays unless the look turns too far from it.
     */
    @Override
    public void tick() {
        super.tick();
        updateSwingTime();
        aiStep();
        calculateEntityAnimation(false);
        double dx = getX() - xo;
        double dz = getZ() - zo;
        float targetBodyRot = yBodyRot;
        if (dx * dx + dz * dz > 0.0025) {
            targetBodyRot = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
        }
        if (swinging) {
            targetBodyRot = getYRot();
        }
        tickHeadTurn(targetBodyRot);
    }

    /**
     * Moves the entity by its own physics where this side moves it (not asleep or dead): a jump from the ground
     * (at most every 10 ticks), then the impulses, damped to 0.98.
     */
    public void aiStep() {
        if (noJumpDelay > 0) {
            noJumpDelay--;
        }
        if (jumping && onGround() && noJumpDelay == 0 && !isSleeping()) {
            jumpFromGround();
            noJumpDelay = 10;
        }
        xxa *= 0.98F;
        zza *= 0.98F;
        if (isControlledByLocalInstance() && !isSleeping() && !isDeadOrDying()) {
            travel(new Vec3(xxa, 0.0, zza));
        }
    }

    /** Up at the jump power; a sprinter also leaps 0.2 ahead. */
    protected void jumpFromGround() {
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x, Math.max(0.42, motion.y), motion.z);
        if (isSprinting()) {
            float yaw = getYRot() * ((float) Math.PI / 180.0F);
            setDeltaMovement(getDeltaMovement().add(-Mth.sin(yaw) * 0.2, 0.0, Mth.cos(yaw) * 0.2));
        }
    }

    /** The walking speed, a third more when sprinting. */
    public float getSpeed() {
        return isSprinting() ? 0.13F : 0.1F;
    }

    /**
     * One tick of walking, falling and sliding: in water the input pushes at 0.02, the motion is damped by 0.8 and
     * gravity is a sixteenth; on the ground the input pushes at the speed scaled by the ground's friction, in the
     * air at 0.02 (0.026 sprinting), then the friction (times 0.91) slows the horizontal motion and gravity pulls down.
     */
    protected void travel(Vec3 input) {
        if (isInWater()) {
            moveRelative(0.02F, input);
            move(MoverType.SELF, getDeltaMovement());
            Vec3 motion = getDeltaMovement().scale(0.8);
            setDeltaMovement(motion.x, motion.y - getGravity() / 16.0, motion.z);
            return;
        }
        BlockPos below = BlockPos.containing(getX(), getBoundingBox().minY - 0.5000001, getZ());
        float friction = onGround() ? level().getBlockState(below).getBlock().getFriction() : 1.0F;
        float keep = friction * 0.91F;
        moveRelative(onGround() ? getSpeed() * (0.21600002F / (friction * friction * friction)) : isSprinting() ? 0.026F : 0.02F, input);
        move(MoverType.SELF, getDeltaMovement());
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x * keep, (motion.y - getGravity()) * 0.98, motion.z * keep);
    }

    /** The legs swing by the distance moved this tick (across the ground only, unless flying); a rider's stop. */
    public void calculateEntityAnimation(boolean flying) {
        float distance = (float) Mth.length(getX() - xo, flying ? getY() - yo : 0.0, getZ() - zo);
        if (!isPassenger() && isAlive()) {
            updateWalkAnimation(distance);
        } else {
            walkAnimation.stop();
        }
    }

    protected void updateWalkAnimation(float distance) {
        walkAnimation.update(Math.min(distance * 4.0F, 1.0F), 0.4F, 1.0F);
    }

    @Override
    protected double getDefaultGravity() {
        return 0.08;
    }

    @Override
    public float maxUpStep() {
        return 0.6F;
    }

    /** Leaving a vehicle puts the entity where the vehicle lets its passengers off. */
    @Override
    public void stopRiding() {
        Entity vehicle = getVehicle();
        super.stopRiding();
        if (vehicle != null && vehicle != getVehicle() && !level().isClientSide()) {
            Vec3 at = vehicle.isRemoved() ? position() : vehicle.getDismountLocationForPassenger(this);
            teleportTo(at.x, at.y, at.z);
        }
    }

    // ---- sleeping ----

    public Optional<BlockPos> getSleepingPos() {
        return sleepingPos;
    }

    public void setSleepingPos(BlockPos pos) {
        this.sleepingPos = Optional.of(pos);
    }

    public void clearSleepingPos() {
        this.sleepingPos = Optional.empty();
    }

    public boolean isSleeping() {
        return sleepingPos.isPresent();
    }

    /** Lies down on the bed at the position: off any vehicle, in the sleeping pose, on the bed, still. */
    public void startSleeping(BlockPos pos) {
        if (isPassenger()) {
            stopRiding();
        }
        setPose(Pose.SLEEPING);
        setPos(pos.getX() + 0.5, pos.getY() + 0.6875, pos.getZ() + 0.5);
        setSleepingPos(pos);
        setDeltaMovement(Vec3.ZERO);
        needsSync = true;
    }

    public void stopSleeping() {
        Vec3 at = position();
        setPose(Pose.STANDING);
        setPos(at.x, at.y, at.z);
        clearSleepingPos();
    }

    /** The direction a sleeper lies in; the stand-in has no vanilla bed, so none (the mod's mixin answers for its beds). */
    @Nullable
    public Direction getBedOrientation() {
        return null;
    }

    // ---- saving ----

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        setHealth(input.getFloatOr("Health", getMaxHealth()));
        hurtTime = input.getIntOr("HurtTime", 0);
        deathTime = input.getIntOr("DeathTime", 0);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putFloat("Health", getHealth());
        output.putInt("HurtTime", hurtTime);
        output.putInt("DeathTime", deathTime);
    }
}
