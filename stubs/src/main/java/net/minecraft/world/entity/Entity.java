// Stand-in of the host (Minecraft): a thing in a level that ticks: position, box, motion with plain box collision against the level's block collisions (and step-up), rotation, riding, fire, water, removal, synched data and saving.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import com.mojang.serialization.Codec;

import net.minecraft.commands.CommandSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public abstract class Entity implements SyncedDataHolder, CommandSource {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final AABB INITIAL_AABB = new AABB(0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
    private static final double COLLISION_EPSILON = 1.0E-7;
    private static final float DEG_TO_RAD = (float) (Math.PI / 180.0);
    /** How much bigger than the default an entity renders; the host's view scale option. */
    private static double viewScale = 1.0;

    private final EntityType<?> type;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected final RandomSource random = RandomSource.create();
    protected UUID uuid = new UUID(random.nextLong(), random.nextLong());
    private Level level;
    protected final SynchedEntityData entityData;

    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb = INITIAL_AABB;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private Pose pose = Pose.STANDING;

    protected boolean onGround;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean verticalCollisionBelow;
    /** Moves through blocks, colliding with nothing. */
    public boolean noPhysics;
    /** Keeps blocks from being placed where the entity stands. */
    public boolean blocksBuilding;
    /** The entity's motion must be sent to clients at once. */
    public boolean needsSync;
    public double fallDistance;
    public int tickCount;
    public int invulnerableTime;
    private int remainingFireTicks = -1;
    protected boolean wasTouchingWater;
    private boolean noGravity;
    private boolean shiftKeyDown;
    private boolean sprinting;

    @Nullable
    private Entity vehicle;
    private List<Entity> passengers = List.of();
    protected int boardingCooldown;
    @Nullable
    private RemovalReason removalReason;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        this.eyeHeight = dimensions.eyeHeight();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0.0, 0.0, 0.0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
    }

    // ---- identity ----

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    /** Takes the id the server gave the entity, as a client's copy does. */
    public void setId(int id) {
        this.id = id;
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Level level() {
        return level;
    }

    public Component getName() {
        return getTypeName();
    }

    /** A message to the entity; only players have a chat to show it in, so other entities drop it. */
    @Override
    public void sendSystemMessage(Component message) {
    }

    protected Component getTypeName() {
        return type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    public DamageSources damageSources() {
        return level().damageSources();
    }

    // ---- position and box ----

    public final Vec3 position() {
        return position;
    }

    public final double getX() {
        return position.x;
    }

    public final double getY() {
        return position.y;
    }

    public final double getZ() {
        return position.z;
    }

    public BlockPos blockPosition() {
        return blockPosition;
    }

    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        setBoundingBox(makeBoundingBox());
    }

    public final void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    /** Sets the position without moving the box. */
    public final void setPosRaw(double x, double y, double z) {
        if (position.x != x || position.y != y || position.z != z) {
            position = new Vec3(x, y, z);
            blockPosition = BlockPos.containing(x, y, z);
        }
    }

    protected void reapplyPosition() {
        setPos(position.x, position.y, position.z);
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
        setOldPos();
    }

    public final AABB getBoundingBox() {
        return bb;
    }

    public final void setBoundingBox(AABB bb) {
        this.bb = bb;
    }

    protected final AABB makeBoundingBox() {
        return makeBoundingBox(position);
    }

    protected AABB makeBoundingBox(Vec3 position) {
        return dimensions.makeBoundingBox(position);
    }

    public EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    /** Takes the dimensions of the current pose again, and the box with them. */
    public void refreshDimensions() {
        dimensions = getDimensions(getPose());
        eyeHeight = dimensions.eyeHeight();
        reapplyPosition();
    }

    public final float getBbWidth() {
        return dimensions.width();
    }

    public final float getBbHeight() {
        return dimensions.height();
    }

    public final float getEyeHeight() {
        return eyeHeight;
    }

    public final double getEyeY() {
        return position.y + eyeHeight;
    }

    public final Vec3 getEyePosition() {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    /** The eyes between the last tick's position and this one. */
    public final Vec3 getEyePosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, getX()), Mth.lerp(partialTick, yo, getY()) + eyeHeight,
            Mth.lerp(partialTick, zo, getZ()));
    }

    /** The position between the last tick's and this one. */
    public Vec3 getPosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, getX()), Mth.lerp(partialTick, yo, getY()), Mth.lerp(partialTick, zo, getZ()));
    }

    public Pose getPose() {
        return pose;
    }

    public void setPose(Pose pose) {
        if (this.pose != pose) {
            this.pose = pose;
            refreshDimensions();
        }
    }

    public boolean hasPose(Pose pose) {
        return this.pose == pose;
    }

    public void setOldPos() {
        xo = xOld = position.x;
        yo = yOld = position.y;
        zo = zOld = position.z;
    }

    /** Remembers position and rotation as the previous tick's, as the level does before each tick. */
    public void setOldPosAndRot() {
        setOldPos();
        yRotO = yRot;
        xRotO = xRot;
    }

    public double distanceTo(Entity entity) {
        return Math.sqrt(distanceToSqr(entity));
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x;
        double dy = getY() - y;
        double dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity entity) {
        return distanceToSqr(entity.position());
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    // ---- rotation and aim ----

    public float getYRot() {
        return yRot;
    }

    public float getYRot(float partialTick) {
        return partialTick == 1.0F ? yRot : yRotO + partialTick * (yRot - yRotO);
    }

    public void setYRot(float yRot) {
        if (Float.isFinite(yRot)) {
            this.yRot = yRot;
        }
    }

    public float getXRot() {
        return xRot;
    }

    public float getXRot(float partialTick) {
        return partialTick == 1.0F ? xRot : xRotO + partialTick * (xRot - xRotO);
    }

    public void setXRot(float xRot) {
        if (Float.isFinite(xRot)) {
            this.xRot = xRot;
        }
    }

    /** The horizontal direction the entity faces. */
    public Direction getDirection() {
        return Direction.fromYRot(getYRot());
    }

    public final Vec3 getLookAngle() {
        return getViewVector(1.0F);
    }

    public Vec3 getViewVector(float partialTick) {
        return calculateViewVector(getXRot(partialTick), getYRot(partialTick));
    }

    /** The first block outline (and fluid, if asked) along the look, up to the range from the eyes. */
    public HitResult pick(double range, float partialTick, boolean includeFluids) {
        Vec3 from = getEyePosition(partialTick);
        Vec3 to = from.add(getViewVector(partialTick).scale(range));
        return level().clip(new ClipContext(from, to, ClipContext.Block.OUTLINE,
            includeFluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    /** The head's turn; only living entities turn their head apart from the body. */
    public void setYHeadRot(float yHeadRot) {
    }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float pitch = xRot * DEG_TO_RAD;
        float yaw = -yRot * DEG_TO_RAD;
        float cosYaw = Mth.cos(yaw);
        float sinYaw = Mth.sin(yaw);
        float cosPitch = Mth.cos(pitch);
        float sinPitch = Mth.sin(pitch);
        return new Vec3(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
    }

    // ---- motion ----

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    protected double getDefaultGravity() {
        return 0.0;
    }

    public final double getGravity() {
        return isNoGravity() ? 0.0 : getDefaultGravity();
    }

    protected void applyGravity() {
        double gravity = getGravity();
        if (gravity != 0.0) {
            setDeltaMovement(getDeltaMovement().add(0.0, -gravity, 0.0));
        }
    }

    /** How high a block the entity steps up onto while moving. */
    public float maxUpStep() {
        return 0.0F;
    }

    /**
     * Moves by the vector, stopped by the boxes of the level's block collisions: up or down first, then along the
     * longer horizontal axis, then the other; stepping up onto what is at most maxUpStep high. Sets the collision
     * flags and onGround, stops the motion along a blocked axis and counts the fall.
     */
    public void move(MoverType type, Vec3 movement) {
        if (noPhysics) {
            setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z);
            horizontalCollision = false;
            verticalCollision = false;
            verticalCollisionBelow = false;
            return;
        }
        Vec3 allowed = collide(movement);
        if (allowed.lengthSqr() > COLLISION_EPSILON || movement.lengthSqr() - allowed.lengthSqr() < COLLISION_EPSILON) {
            setPos(getX() + allowed.x, getY() + allowed.y, getZ() + allowed.z);
        }
        boolean xBlocked = Math.abs(movement.x - allowed.x) > 1.0E-5;
        boolean zBlocked = Math.abs(movement.z - allowed.z) > 1.0E-5;
        horizontalCollision = xBlocked || zBlocked;
        verticalCollision = movement.y != allowed.y;
        verticalCollisionBelow = verticalCollision && movement.y < 0.0;
        onGround = verticalCollisionBelow;
        if (onGround) {
            fallDistance = 0.0;
        } else if (allowed.y < 0.0) {
            fallDistance -= allowed.y;
        }
        Vec3 motion = getDeltaMovement();
        if (horizontalCollision) {
            motion = new Vec3(xBlocked ? 0.0 : motion.x, motion.y, zBlocked ? 0.0 : motion.z);
        }
        if (verticalCollision) {
            motion = new Vec3(motion.x, 0.0, motion.z);
        }
        setDeltaMovement(motion);
    }

    private Vec3 collide(Vec3 movement) {
        AABB box = getBoundingBox();
        float step = maxUpStep();
        List<AABB> obstacles = collisionBoxes(box.expandTowards(movement).expandTowards(0.0, Math.max(step, 0.0F), 0.0));
        Vec3 allowed = movement.lengthSqr() == 0.0 ? movement : collideBoundingBox(movement, box, obstacles);
        boolean xBlocked = movement.x != allowed.x;
        boolean yBlocked = movement.y != allowed.y;
        boolean zBlocked = movement.z != allowed.z;
        boolean landing = yBlocked && movement.y < 0.0;
        if (step > 0.0F && (landing || onGround()) && (xBlocked || zBlocked)) {
            Vec3 stepped = collideBoundingBox(new Vec3(movement.x, step, movement.z), box, obstacles);
            Vec3 up = collideBoundingBox(new Vec3(0.0, step, 0.0), box.expandTowards(movement.x, 0.0, movement.z), obstacles);
            if (up.y < step) {
                Vec3 across = collideBoundingBox(new Vec3(movement.x, 0.0, movement.z), box.move(up), obstacles).add(up);
                if (horizontalSqr(across) > horizontalSqr(stepped)) {
                    stepped = across;
                }
            }
            if (horizontalSqr(stepped) > horizontalSqr(allowed)) {
                return stepped.add(collideBoundingBox(new Vec3(0.0, -stepped.y + movement.y, 0.0), box.move(stepped), obstacles));
            }
        }
        return allowed;
    }

    private static double horizontalSqr(Vec3 v) {
        return v.x * v.x + v.z * v.z;
    }

    /** The boxes, in level coordinates, of the block collisions the level reports for the area. */
    private List<AABB> collisionBoxes(AABB area) {
        List<AABB> boxes = new ArrayList<>();
        for (VoxelShape shape : level().getBlockCollisions(this, area)) {
            boxes.addAll(shape.toAabbs());
        }
        return boxes;
    }

    private static Vec3 collideBoundingBox(Vec3 movement, AABB box, List<AABB> obstacles) {
        double x = movement.x;
        double y = movement.y;
        double z = movement.z;
        if (y != 0.0) {
            y = collideAxis(Direction.Axis.Y, box, obstacles, y);
            if (y != 0.0) {
                box = box.move(0.0, y, 0.0);
            }
        }
        boolean zFirst = Math.abs(x) < Math.abs(z);
        if (zFirst && z != 0.0) {
            z = collideAxis(Direction.Axis.Z, box, obstacles, z);
            if (z != 0.0) {
                box = box.move(0.0, 0.0, z);
            }
        }
        if (x != 0.0) {
            x = collideAxis(Direction.Axis.X, box, obstacles, x);
            if (!zFirst && x != 0.0) {
                box = box.move(x, 0.0, 0.0);
            }
        }
        if (!zFirst && z != 0.0) {
            z = collideAxis(Direction.Axis.Z, box, obstacles, z);
        }
        return new Vec3(x, y, z);
    }

    /** How far the box may go along the axis, up to distance, before it meets one of the obstacles. */
    private static double collideAxis(Direction.Axis axis, AABB box, List<AABB> obstacles, double distance) {
        for (AABB obstacle : obstacles) {
            if (Math.abs(distance) < COLLISION_EPSILON) {
                return 0.0;
            }
            if (!overlapsAcross(axis, box, obstacle)) {
                continue;
            }
            if (distance > 0.0 && obstacle.min(axis) >= box.max(axis) - COLLISION_EPSILON) {
                distance = Math.min(distance, obstacle.min(axis) - box.max(axis));
            } else if (distance < 0.0 && obstacle.max(axis) <= box.min(axis) + COLLISION_EPSILON) {
                distance = Math.max(distance, obstacle.max(axis) - box.min(axis));
            }
        }
        return distance;
    }

    /** Whether the boxes overlap on the two axes other than the one moved along. */
    private static boolean overlapsAcross(Direction.Axis axis, AABB a, AABB b) {
        for (Direction.Axis other : Direction.Axis.values()) {
            if (other != axis && (a.max(other) - COLLISION_EPSILON <= b.min(other) || a.min(other) + COLLISION_EPSILON >= b.max(other))) {
                return false;
            }
        }
        return true;
    }

    // ---- ticking ----

    public void tick() {
        baseTick();
    }

    /** The per-tick upkeep: leaving a removed vehicle, boarding cooldown, water and fire. */
    public void baseTick() {
        if (isPassenger() && getVehicle().isRemoved()) {
            stopRiding();
        }
        if (boardingCooldown > 0) {
            boardingCooldown--;
        }
        updateInWaterState();
        if (!level().isClientSide() && remainingFireTicks > 0) {
            if (fireImmune()) {
                setRemainingFireTicks(Math.max(0, remainingFireTicks - 4));
            } else {
                if (remainingFireTicks % 20 == 0 && level() instanceof ServerLevel serverLevel) {
                    hurtServer(serverLevel, damageSources().onFire(), 1.0F);
                }
                setRemainingFireTicks(remainingFireTicks - 1);
            }
        }
    }

    /** Ticks a passenger: it stands still on its own and is put on its vehicle's seat. */
    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (isPassenger()) {
            getVehicle().positionRider(this);
        }
    }

    /** Whether the box reaches into water (its surface included); in water fire goes out and falls end. */
    protected void updateInWaterState() {
        AABB box = getBoundingBox().inflate(-0.001);
        boolean touching = false;
        for (BlockPos pos : BlockPos.betweenClosed(Mth.floor(box.minX), Mth.floor(box.minY), Mth.floor(box.minZ),
                (int) Math.ceil(box.maxX) - 1, (int) Math.ceil(box.maxY) - 1, (int) Math.ceil(box.maxZ) - 1)) {
            FluidState fluid = level().getFluidState(pos);
            if (fluid.is(FluidTags.WATER) && pos.getY() + fluid.getHeight(level(), pos) >= box.minY) {
                touching = true;
                break;
            }
        }
        wasTouchingWater = touching;
        if (touching) {
            fallDistance = 0.0;
            clearFire();
        }
    }

    public boolean isInWater() {
        return wasTouchingWater;
    }

    // ---- fire ----

    public boolean fireImmune() {
        return getType().fireImmune();
    }

    public void igniteForSeconds(float seconds) {
        igniteForTicks(Mth.floor(seconds * 20.0F));
    }

    public void igniteForTicks(int ticks) {
        if (remainingFireTicks < ticks) {
            setRemainingFireTicks(ticks);
        }
    }

    public void setRemainingFireTicks(int ticks) {
        this.remainingFireTicks = ticks;
    }

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public void clearFire() {
        setRemainingFireTicks(Math.min(0, remainingFireTicks));
    }

    public boolean isOnFire() {
        return !fireImmune() && remainingFireTicks > 0;
    }

    // ---- sneaking ----

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isSteppingCarefully() {
        return isShiftKeyDown();
    }

    public boolean isCrouching() {
        return hasPose(Pose.CROUCHING);
    }

    public boolean isSpectator() {
        return false;
    }

    /** Whether the entity is moved by a client rather than by the side it lives on. */
    public boolean isControlledByClient() {
        return false;
    }

    /** Whether this side moves the entity: the server moves what no client does; a client, only its own player. */
    public boolean isControlledByLocalInstance() {
        return !level().isClientSide() && !isControlledByClient();
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    /** Pushes the motion by the input (at most one long), turned to the heading and scaled by the amount. */
    public void moveRelative(float amount, Vec3 input) {
        double length = input.lengthSqr();
        if (length < 1.0E-7) {
            return;
        }
        Vec3 push = (length > 1.0 ? input.normalize() : input).scale(amount);
        float sin = Mth.sin(getYRot() * DEG_TO_RAD);
        float cos = Mth.cos(getYRot() * DEG_TO_RAD);
        setDeltaMovement(getDeltaMovement().add(push.x * cos - push.z * sin, push.y, push.z * cos + push.x * sin));
    }

    // ---- damage and interaction ----

    public abstract boolean hurtServer(ServerLevel level, DamageSource source, float amount);

    /** Hurts on the server; on a client nothing happens. */
    public final boolean hurtOrSimulate(DamageSource source, float amount) {
        return level() instanceof ServerLevel serverLevel && hurtServer(serverLevel, source, amount);
    }

    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return isRemoved() || DamageTypes.FIRE.contains(source.typeKey()) && fireImmune();
    }

    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        return InteractionResult.PASS;
    }

    /** Whether an attack by the entity is handled here, so the attack deals nothing. */
    public boolean skipAttackInteraction(Entity attacker) {
        return false;
    }

    public boolean isAttackable() {
        return true;
    }

    public boolean isPickable() {
        return false;
    }

    /** A player walked into the entity. */
    public void playerTouch(Player player) {
    }

    public boolean shouldRenderAtSqrDistance(double distance) {
        AABB box = getBoundingBox();
        double size = (box.getXsize() + box.getYsize() + box.getZsize()) / 3.0;
        if (Double.isNaN(size)) {
            size = 1.0;
        }
        size *= 64.0 * viewScale;
        return distance < size * size;
    }

    // ---- riding ----

    public boolean startRiding(Entity vehicle) {
        return startRiding(vehicle, false, true);
    }

    /**
     * Boards the vehicle, unless it is this entity's own passenger chain; without force the entity must be able to
     * ride (not sneaking, no boarding cooldown) and the vehicle must take it. A passenger leaves its old vehicle first.
     */
    public boolean startRiding(Entity vehicle, boolean force, boolean sendEventAndTriggers) {
        if (vehicle == this.vehicle || vehicle == this) {
            return false;
        }
        for (Entity e = vehicle; e.vehicle != null; e = e.vehicle) {
            if (e.vehicle == this) {
                return false;
            }
        }
        if (!force && (!canRide(vehicle) || !vehicle.canAddPassenger(this))) {
            return false;
        }
        if (isPassenger()) {
            stopRiding();
        }
        setPose(Pose.STANDING);
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        return true;
    }

    protected boolean canRide(Entity vehicle) {
        return !isShiftKeyDown() && boardingCooldown <= 0;
    }

    protected boolean canAddPassenger(Entity passenger) {
        return passengers.isEmpty();
    }

    protected void addPassenger(Entity passenger) {
        if (passenger.getVehicle() != this) {
            throw new IllegalStateException("Use x.startRiding(y), not y.addPassenger(x)");
        }
        List<Entity> list = new ArrayList<>(passengers);
        list.add(passenger);
        passengers = List.copyOf(list);
    }

    protected void removePassenger(Entity passenger) {
        if (passenger.getVehicle() == this) {
            throw new IllegalStateException("Use x.stopRiding(y), not y.removePassenger(x)");
        }
        List<Entity> list = new ArrayList<>(passengers);
        list.remove(passenger);
        passengers = List.copyOf(list);
        passenger.boardingCooldown = 60;
    }

    public void stopRiding() {
        removeVehicle();
    }

    public void removeVehicle() {
        if (vehicle != null) {
            Entity old = vehicle;
            vehicle = null;
            old.removePassenger(this);
        }
    }

    public void ejectPassengers() {
        for (int i = passengers.size() - 1; i >= 0; i--) {
            passengers.get(i).stopRiding();
        }
    }

    public List<Entity> getPassengers() {
        return passengers;
    }

    public boolean hasPassenger(Entity entity) {
        return passengers.contains(entity);
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    @Nullable
    public Entity getVehicle() {
        return vehicle;
    }

    /** The vehicle at the bottom of the entity's riding chain, or the entity itself. */
    public Entity getRootVehicle() {
        Entity root = this;
        while (root.isPassenger()) {
            root = root.getVehicle();
        }
        return root;
    }

    public final void positionRider(Entity passenger) {
        positionRider(passenger, Entity::setPos);
    }

    /** Puts the passenger at the riding position, less the point it is attached by. */
    protected void positionRider(Entity passenger, MoveFunction moveFunction) {
        if (!hasPassenger(passenger)) {
            return;
        }
        Vec3 at = getPassengerRidingPosition(passenger);
        Vec3 attachment = passenger.getVehicleAttachmentPoint(this);
        moveFunction.accept(passenger, at.x - attachment.x, at.y - attachment.y, at.z - attachment.z);
    }

    /** Where passengers ride: on top of the box. */
    public Vec3 getPassengerRidingPosition(Entity passenger) {
        return position().add(0.0, getBbHeight(), 0.0);
    }

    /** The point of this entity that sits on the vehicle's riding position. */
    public Vec3 getVehicleAttachmentPoint(Entity vehicle) {
        return Vec3.ZERO;
    }

    /** Where a passenger gets off: on top of the vehicle. */
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return new Vec3(getX(), getBoundingBox().maxY, getZ());
    }

    // ---- removal ----

    public boolean isRemoved() {
        return removalReason != null;
    }

    @Nullable
    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public final void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void kill(ServerLevel level) {
        remove(RemovalReason.KILLED);
    }

    /** Takes the entity out of the level: it stops riding and its passengers get off. */
    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    protected void setRemoved(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
        }
        if (removalReason.shouldDestroy()) {
            stopRiding();
        }
        getPassengers().forEach(Entity::stopRiding);
    }

    // ---- saving ----

    /** Writes position, motion, rotation, fall and fire, id and then the entity's own data. */
    public void saveWithoutId(ValueOutput output) {
        ValueOutput.TypedOutputList<Double> pos = output.list("Pos", Codec.DOUBLE);
        pos.add(getX());
        pos.add(getY());
        pos.add(getZ());
        ValueOutput.TypedOutputList<Double> motion = output.list("Motion", Codec.DOUBLE);
        motion.add(deltaMovement.x);
        motion.add(deltaMovement.y);
        motion.add(deltaMovement.z);
        ValueOutput.TypedOutputList<Float> rotation = output.list("Rotation", Codec.FLOAT);
        rotation.add(yRot);
        rotation.add(xRot);
        output.putDouble("fall_distance", fallDistance);
        output.putInt("Fire", remainingFireTicks);
        output.putBoolean("OnGround", onGround);
        output.putBoolean("NoGravity", noGravity);
        output.putLong("UUIDMost", uuid.getMostSignificantBits());
        output.putLong("UUIDLeast", uuid.getLeastSignificantBits());
        addAdditionalSaveData(output);
    }

    public void load(ValueInput input) {
        List<Double> pos = input.listOrEmpty("Pos", Codec.DOUBLE).stream().toList();
        List<Double> motion = input.listOrEmpty("Motion", Codec.DOUBLE).stream().toList();
        List<Float> rotation = input.listOrEmpty("Rotation", Codec.FLOAT).stream().toList();
        if (motion.size() == 3) {
            setDeltaMovement(motion.get(0), motion.get(1), motion.get(2));
        }
        if (pos.size() == 3) {
            setPos(pos.get(0), pos.get(1), pos.get(2));
            setOldPos();
        }
        if (rotation.size() == 2) {
            setYRot(rotation.get(0));
            setXRot(rotation.get(1));
            setOldPosAndRot();
        }
        fallDistance = input.getDoubleOr("fall_distance", 0.0);
        remainingFireTicks = input.getIntOr("Fire", -1);
        onGround = input.getBooleanOr("OnGround", false);
        noGravity = input.getBooleanOr("NoGravity", false);
        long most = input.getLongOr("UUIDMost", 0L);
        long least = input.getLongOr("UUIDLeast", 0L);
        if (most != 0L || least != 0L) {
            uuid = new UUID(most, least);
        }
        readAdditionalSaveData(input);
    }

    protected abstract void readAdditionalSaveData(ValueInput input);

    protected abstract void addAdditionalSaveData(ValueOutput output);

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + getX() + ", y=" + getY()
            + ", z=" + getZ() + "]";
    }

    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        public boolean shouldSave() {
            return save;
        }
    }
}
