// Stand-in of the host (Minecraft, with NeoForge's openMenu): the server's side of a player: its game mode handler, the menus it opens (sent to its client with NeoForge's extra data), its client's movement keys, and beds checked as the host checks them.
package net.minecraft.server.level;

import java.util.List;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.function.Consumer;

import com.mojang.datafixers.util.Either;

import io.netty.buffer.Unpooled;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Unit;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;

import org.jetbrains.annotations.Nullable;

public class ServerPlayer extends Player {
    public final ServerPlayerGameMode gameMode;
    /** This player's client, as the integrated game links it; null while there is none. */
    @Nullable
    public ClientLink clientLink;
    private Input lastClientInput = Input.EMPTY;
    private int containerCounter;
    private final ContainerSynchronizer containerSynchronizer = new ContainerSynchronizer() {
        @Override
        public void sendInitialData(AbstractContainerMenu menu, List<ItemStack> items, ItemStack carried, int[] dataSlots) {
            if (clientLink != null) {
                clientLink.sendInitialData(menu, items, carried, dataSlots);
            }
        }

        @Override
        public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) {
            if (clientLink != null) {
                clientLink.sendSlotChange(menu, slot, stack);
            }
        }

        @Override
        public void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack) {
            if (clientLink != null) {
                clientLink.sendCarriedChange(menu, stack);
            }
        }

        @Override
        public void sendDataChange(AbstractContainerMenu menu, int id, int value) {
            if (clientLink != null) {
                clientLink.sendDataChange(menu, id, value);
            }
        }
    };

    public ServerPlayer(ServerLevel level, String name) {
        super(level, name);
        this.gameMode = new ServerPlayerGameMode(this);
        initMenu(inventoryMenu);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    @Override
    public boolean isCreative() {
        return getAbilities().instabuild;
    }

    /** The stand-in has no spectator mode. */
    @Override
    public boolean isSpectator() {
        return false;
    }

    public Input getLastClientInput() {
        return lastClientInput;
    }

    public void setLastClientInput(Input input) {
        this.lastClientInput = input;
    }

    /** Sends the open menu's changes to the client; a menu that is no longer valid closes. */
    @Override
    public void tick() {
        super.tick();
        containerMenu.broadcastChanges();
        if (!containerMenu.stillValid(this)) {
            closeContainer();
        }
    }

    // ---- menus ----

    private void initMenu(AbstractContainerMenu menu) {
        menu.setSynchronizer(containerSynchronizer);
    }

    private void nextContainerCounter() {
        containerCounter = containerCounter % 100 + 1;
    }

    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        return openMenu(provider, null);
    }

    /**
     * Closes an open menu, makes the provider's menu under the next window id, sends the client its type, title
     * and the extra data, then the menu's contents; the menu is now the player's open one.
     */
    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider, @Nullable Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        if (containerMenu != inventoryMenu) {
            closeContainer();
        }
        nextContainerCounter();
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        byte[] extraData = null;
        if (extraDataWriter != null) {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), level().registryAccess());
            extraDataWriter.accept(buf);
            extraData = new byte[buf.readableBytes()];
            buf.readBytes(extraData);
            buf.release();
        }
        if (clientLink != null) {
            clientLink.openScreen(menu.containerId, menu.getType(), provider.getDisplayName(), extraData);
        }
        initMenu(menu);
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    /** Closes the open menu and tells the client. */
    @Override
    public void closeContainer() {
        if (clientLink != null) {
            clientLink.closeScreen(containerMenu.containerId);
        }
        doCloseContainer();
    }

    public void doCloseContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    @Override
    public void sendOverlayMessage(Component message) {
        if (clientLink != null) {
            clientLink.systemMessage(message, true);
        }
    }

    // ---- sleeping ----

    /**
     * Refuses when already asleep or dead, when the bed is more than 3 blocks away (2 up or down), or by day;
     * NeoForge's CanPlayerSleepEvent may change that. Otherwise the player lies down.
     */
    @Override
    public Either<BedSleepingProblem, Unit> startSleepInBed(BlockPos bedPos) {
        BedSleepingProblem problem = null;
        if (isSleeping() || !isAlive()) {
            problem = BedSleepingProblem.OTHER_PROBLEM;
        } else if (!bedInRange(bedPos)) {
            problem = BedSleepingProblem.TOO_FAR_AWAY;
        } else if (level().isBrightOutside()) {
            problem = BedSleepingProblem.NOT_POSSIBLE_NOW;
        }
        problem = NeoForge.EVENT_BUS.post(new CanPlayerSleepEvent(this, bedPos, problem)).getProblem();
        if (problem != null) {
            return Either.left(problem);
        }
        return super.startSleepInBed(bedPos);
    }

    private boolean bedInRange(BlockPos pos) {
        Vec3 bed = Vec3.atBottomCenterOf(pos);
        return Math.abs(getX() - bed.x) <= 3.0 && Math.abs(getY() - bed.y) <= 2.0 && Math.abs(getZ() - bed.z) <= 3.0;
    }

    // ---- riding ----

    /** Getting on, the player's own client is told at once who rides the vehicle now. */
    @Override
    public boolean startRiding(Entity vehicle, boolean force, boolean sendEventAndTriggers) {
        if (!super.startRiding(vehicle, force, sendEventAndTriggers)) {
            return false;
        }
        sendPassengers(vehicle);
        return true;
    }

    /** Getting off, the player's own client is told at once who rides the vehicle now (before where it stands). */
    @Override
    public void removeVehicle() {
        Entity vehicle = getVehicle();
        super.removeVehicle();
        if (vehicle != null) {
            sendPassengers(vehicle);
        }
    }

    private void sendPassengers(Entity vehicle) {
        if (clientLink != null) {
            clientLink.setPassengers(vehicle.getId(), vehicle.getPassengers().stream().mapToInt(Entity::getId).toArray());
        }
    }

    /** The server moves the player and tells the client, as the host's position packet does. */
    @Override
    public void teleportTo(double x, double y, double z) {
        super.teleportTo(x, y, z);
        if (clientLink != null) {
            clientLink.teleport(x, y, z);
        }
    }

    /** A message to this player: it shows in the client's chat. */
    @Override
    public void sendSystemMessage(Component message) {
        if (clientLink != null) {
            clientLink.systemMessage(message, false);
        }
    }

    /**
     * What the host sends this player's client: opened and closed menus with their contents, messages, and the
     * entities it sees. The integrated game links the client's side here.
     */
    public interface ClientLink extends ContainerSynchronizer {
        /** The server let the player in (the host's login packet): the client makes its level and player. */
        void handleLogin();

        /** A menu opened: its window id, type, title and NeoForge's extra data (null for a vanilla open). */
        void openScreen(int containerId, MenuType<?> type, Component title, @Nullable byte[] extraData);

        void closeScreen(int containerId);

        /** Particles to show: one moving at the distances times the speed when count is 0, else count spread around the point. */
        void levelParticles(ParticleOptions particle, double x, double y, double z, float xDist, float yDist, float zDist, float maxSpeed,
            int count);

        void systemMessage(Component message, boolean overlay);

        /** The server moved the player: the client takes the new position. */
        void teleport(double x, double y, double z);

        /** The server selected a hotbar slot (a picked block): the client selects it too. */
        void setHeldSlot(int slot);

        /** The client starts seeing the entity: it makes its own copy of it (the host's add entity packet). */
        void addEntity(int id, UUID uuid, EntityType<?> type, Vec3 pos, float yRot, float xRot, Vec3 deltaMovement);

        /** The client no longer sees the entities. */
        void removeEntities(int... ids);

        /** Where the entity is now and where it looks (the host's entity position sync). */
        void moveEntity(int id, Vec3 pos, float yRot, float xRot, boolean onGround);

        /** Synched values of the entity, each written as SynchedEntityData.DataValue writes it, ended by 255. */
        void setEntityData(int id, byte[] packedItems);

        /** Who rides the entity now, in order. */
        void setPassengers(int vehicleId, int[] passengerIds);

        /** A sound played on the server (the host's sound packet); the seed picks its variant. */
        void playSound(SoundEvent sound, SoundSource category, double x, double y, double z, float volume, float pitch, long seed);

        /** Something happened at pos that the client shows or sounds (the host's level event packet). */
        void levelEvent(int type, BlockPos pos, int data);
    }
}
