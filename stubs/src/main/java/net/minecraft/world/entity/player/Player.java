// Stand-in of the host (Minecraft, with NeoForge's openMenu): a player: name, inventory and hands, abilities, sneaking, reach, the open menu, sleeping in beds, riding, attacking and picking items up, and what it keeps over a save.
package net.minecraft.world.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.function.Consumer;

import com.mojang.datafixers.util.Either;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Unit;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.CanContinueSleepingEvent;
import net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent;

import org.jetbrains.annotations.Nullable;

public abstract class Player extends LivingEntity {
    /** The point of a player that sits on a vehicle's riding position. */
    public static final Vec3 DEFAULT_VEHICLE_ATTACHMENT = new Vec3(0.0, 0.6, 0.0);
    public static final EntityDimensions STANDING_DIMENSIONS = EntityDimensions.scalable(0.6F, 1.8F).withEyeHeight(1.62F);
    private static final Map<Pose, EntityDimensions> POSES = Map.of(
        Pose.STANDING, STANDING_DIMENSIONS,
        Pose.SLEEPING, EntityDimensions.fixed(0.2F, 0.2F).withEyeHeight(0.2F),
        Pose.CROUCHING, EntityDimensions.scalable(0.6F, 1.5F).withEyeHeight(1.27F));
    private final String name;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private int sleepCounter;

    /** A player of the name; its id is the offline id the host derives from the name. */
    protected Player(Level level, String name) {
        super(EntityType.PLAYER, level);
        this.name = name;
        setUUID(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.inventoryMenu = new InventoryMenu(inventory);
        this.containerMenu = inventoryMenu;
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public abstract boolean isCreative();

    @Override
    public abstract boolean isSpectator();

    @Override
    public boolean hasInfiniteMaterials() {
        return abilities.instabuild;
    }

    public boolean isLocalPlayer() {
        return false;
    }

    /** Sneaking turns a use into the secondary use (placing against a usable block). */
    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    @Override
    public void setShiftKeyDown(boolean shiftKeyDown) {
        super.setShiftKeyDown(shiftKeyDown);
        updatePlayerPose();
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return POSES.getOrDefault(pose, STANDING_DIMENSIONS);
    }

    @Override
    public Vec3 getVehicleAttachmentPoint(Entity vehicle) {
        return DEFAULT_VEHICLE_ATTACHMENT;
    }

    /** Sleeping, else crouching while sneaking (not in flight), else standing. */
    protected void updatePlayerPose() {
        Pose pose = isSleeping() ? Pose.SLEEPING : isShiftKeyDown() && !abilities.flying ? Pose.CROUCHING : Pose.STANDING;
        setPose(pose);
    }

    // ---- hands ----

    @Override
    public ItemStack getMainHandItem() {
        return inventory.getSelectedItem();
    }

    @Override
    public ItemStack getOffhandItem() {
        return inventory.getItem(Inventory.SLOT_OFFHAND);
    }

    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        inventory.setItem(hand == InteractionHand.MAIN_HAND ? inventory.getSelectedSlot() : Inventory.SLOT_OFFHAND, stack);
    }

    // ---- reach ----

    public double blockInteractionRange() {
        return 4.5;
    }

    public double entityInteractionRange() {
        return 3.0;
    }

    /** Whether the block's cube lies within reach (plus the buffer) of the eyes. */
    public boolean isWithinBlockInteractionRange(BlockPos pos, double buffer) {
        double range = blockInteractionRange() + buffer;
        return distanceSqrFromEyes(new AABB(pos)) < range * range;
    }

    private double distanceSqrFromEyes(AABB box) {
        Vec3 eye = getEyePosition();
        double dx = Math.max(Math.max(box.minX - eye.x, eye.x - box.maxX), 0.0);
        double dy = Math.max(Math.max(box.minY - eye.y, eye.y - box.maxY), 0.0);
        double dz = Math.max(Math.max(box.minZ - eye.z, eye.z - box.maxZ), 0.0);
        return dx * dx + dy * dy + dz * dz;
    }

    // ---- ticking ----

    /**
     * A sleeper keeps sleeping while the game lets it (NeoForge asks whether it may go on, by day it may not
     * unless a listener says so); an invalid menu closes.
     */
    @Override
    public void tick() {
        if (isSleeping()) {
            sleepCounter = Math.min(sleepCounter + 1, 100);
            if (!level().isClientSide() && !NeoForge.EVENT_BUS.post(new CanContinueSleepingEvent(this,
                    level().isBrightOutside() ? BedSleepingProblem.NOT_POSSIBLE_NOW : null)).mayContinueSleeping()) {
                stopSleepInBed(false, true);
            }
        } else if (sleepCounter > 0 && ++sleepCounter >= 110) {
            sleepCounter = 0;
        }
        super.tick();
        if (!level().isClientSide() && containerMenu != null && !containerMenu.stillValid(this)) {
            closeContainer();
            containerMenu = inventoryMenu;
        }
        updatePlayerPose();
    }

    /** A living player's head follows its look, and it picks up what it touches. */
    @Override
    public void aiStep() {
        super.aiStep();
        yHeadRot = getYRot();
        if (getHealth() > 0.0F && !isSpectator()) {
            AABB reach = isPassenger() && !getVehicle().isRemoved()
                ? getBoundingBox().minmax(getVehicle().getBoundingBox()).inflate(1.0, 0.0, 1.0)
                : getBoundingBox().inflate(1.0, 0.5, 1.0);
            List<Entity> touched = level().getEntities(this, reach);
            for (Entity entity : touched) {
                if (!entity.isRemoved()) {
                    entity.playerTouch(this);
                }
            }
        }
    }

    /** A client moves its player. */
    @Override
    public boolean isControlledByClient() {
        return true;
    }

    /** Only the client's own player is moved where it lives. */
    @Override
    public boolean isControlledByLocalInstance() {
        return isLocalPlayer();
    }

    /** Sneaking gets the player off its vehicle. */
    @Override
    public void rideTick() {
        if (!level().isClientSide() && isShiftKeyDown() && isPassenger()) {
            stopRiding();
            setShiftKeyDown(false);
        } else {
            super.rideTick();
        }
    }

    // ---- digging ----

    /**
     * How fast the player digs the state: the hand digs at 1 (no item of the stand-in is a tool), a fifth
     * of that with the eyes under water, and a fifth again off the ground.
     */
    public float getDestroySpeed(BlockState state) {
        float speed = 1.0F;
        BlockPos eyes = BlockPos.containing(getX(), getEyeY(), getZ());
        FluidState fluid = level().getFluidState(eyes);
        if (fluid.is(FluidTags.WATER) && getEyeY() < eyes.getY() + fluid.getHeight(level(), eyes)) {
            speed /= 5.0F;
        }
        if (!onGround()) {
            speed /= 5.0F;
        }
        return speed;
    }

    // ---- attacking and using entities ----

    /** Attacks with the fist: the target may handle the attack itself, else it takes 1 damage from the player. */
    public void attack(Entity target) {
        if (!target.isAttackable() || target.skipAttackInteraction(this)) {
            return;
        }
        target.hurtOrSimulate(damageSources().playerAttack(this), 1.0F);
    }

    /** Uses the hand on the entity. */
    public InteractionResult interactOn(Entity entity, InteractionHand hand, Vec3 location) {
        if (isSpectator()) {
            return InteractionResult.PASS;
        }
        return entity.interact(this, hand, location);
    }

    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return super.isInvulnerableTo(level, source) || abilities.invulnerable && !source.is(DamageTypes.GENERIC_KILL);
    }

    // ---- dropping ----

    @Nullable
    public ItemEntity drop(ItemStack stack, boolean retainOwnership) {
        return drop(stack, false, retainOwnership);
    }

    /**
     * Throws the stack from the eyes along the look (or in a random direction); with retainOwnership only this player
     * may pick it up at first.
     */
    @Nullable
    public ItemEntity drop(ItemStack stack, boolean throwRandomly, boolean retainOwnership) {
        if (stack.isEmpty()) {
            return null;
        }
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (retainOwnership) {
            item.setTarget(getUUID());
        }
        if (throwRandomly) {
            float speed = random.nextFloat() * 0.5F;
            float angle = random.nextFloat() * (float) (Math.PI * 2);
            item.setDeltaMovement(-Math.sin(angle) * speed, 0.2, Math.cos(angle) * speed);
        } else {
            Vec3 look = getLookAngle().scale(0.3);
            item.setDeltaMovement(look.x, look.y + 0.1, look.z);
        }
        if (!level().isClientSide()) {
            level().addFreshEntity(item);
        }
        return item;
    }

    // ---- menus and messages ----

    /** Opens the provider's menu; only a server player can. */
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        return OptionalInt.empty();
    }

    /** NeoForge: opens the menu, sending the client the extra data the writer puts in the buffer. */
    public OptionalInt openMenu(@Nullable MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        return OptionalInt.empty();
    }

    public void closeContainer() {
        containerMenu = inventoryMenu;
    }

    /** Shows the message above the hotbar; only a player with a client has one to show it on. */
    public void sendOverlayMessage(Component message) {
    }

    // ---- sleeping ----

    public Either<BedSleepingProblem, Unit> startSleepInBed(BlockPos bedPos) {
        startSleeping(bedPos);
        sleepCounter = 0;
        return Either.right(Unit.INSTANCE);
    }

    /** Wakes up; NeoForge tells its listeners first. */
    public void stopSleepInBed(boolean wakeImmediately, boolean updateLevelForSleepingPlayers) {
        NeoForge.EVENT_BUS.post(new PlayerWakeUpEvent(this, wakeImmediately, updateLevelForSleepingPlayers));
        sleepCounter = wakeImmediately ? 0 : 100;
        stopSleeping();
    }

    @Override
    public void stopSleeping() {
        super.stopSleeping();
        updatePlayerPose();
    }

    /** The ticks slept so far (at most 100); after waking it runs on from 100 to 110, then it is 0. */
    public int getSleepTimer() {
        return sleepCounter;
    }

    public boolean isSleepingLongEnough() {
        return isSleeping() && sleepCounter >= 100;
    }

    /** Why a player could not lie down; the message is shown above the hotbar. */
    // ---- saving ----

    /** What the player keeps over a save: its inventory, the selected hotbar slot and its abilities. */
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        ValueOutput.TypedOutputList<ItemStackWithSlot> items = output.list("Inventory", ItemStackWithSlot.CODEC);
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (!inventory.getItem(slot).isEmpty()) {
                items.add(new ItemStackWithSlot(slot, inventory.getItem(slot).copy()));
            }
        }
        output.putInt("SelectedItemSlot", inventory.getSelectedSlot());
        ValueOutput saved = output.child("abilities");
        saved.putBoolean("invulnerable", abilities.invulnerable);
        saved.putBoolean("flying", abilities.flying);
        saved.putBoolean("mayfly", abilities.mayfly);
        saved.putBoolean("instabuild", abilities.instabuild);
        saved.putBoolean("mayBuild", abilities.mayBuild);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        inventory.clearContent();
        for (ItemStackWithSlot item : input.listOrEmpty("Inventory", ItemStackWithSlot.CODEC)) {
            inventory.setItem(item.slot(), item.stack());
        }
        inventory.setSelectedSlot(input.getIntOr("SelectedItemSlot", 0));
        ValueInput saved = input.childOrEmpty("abilities");
        abilities.invulnerable = saved.getBooleanOr("invulnerable", false);
        abilities.flying = saved.getBooleanOr("flying", false);
        abilities.mayfly = saved.getBooleanOr("mayfly", false);
        abilities.instabuild = saved.getBooleanOr("instabuild", false);
        abilities.mayBuild = saved.getBooleanOr("mayBuild", true);
    }

    public enum BedSleepingProblem {
        NOT_POSSIBLE_HERE(null),
        NOT_POSSIBLE_NOW(Component.translatable("block.minecraft.bed.no_sleep")),
        TOO_FAR_AWAY(Component.translatable("block.minecraft.bed.too_far_away")),
        OBSTRUCTED(Component.translatable("block.minecraft.bed.obstructed")),
        OTHER_PROBLEM(null),
        NOT_SAFE(Component.translatable("block.minecraft.bed.not_safe"));

        @Nullable
        private final Component message;

        BedSleepingProblem(@Nullable Component message) {
            this.message = message;
        }

        @Nullable
        public Component getMessage() {
            return message;
        }
    }
}
