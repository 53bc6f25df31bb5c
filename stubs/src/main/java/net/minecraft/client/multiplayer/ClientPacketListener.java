// Stand-in of the host (Minecraft): the client's end of its connection to the integrated server, in one process. What
// the server sends arrives here (menus opened and closed with their contents, messages, block entity data, the
// entities the player sees: their copies, moves, synched values, riders and removal; the sounds and level events
// played near the player); what the
// client sends is handed to the server's side of the connection: a game packet to its packet listener, and, where the
// stand-in has no packet class, the same work done by a method named after the host's packet.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ClientPacketListener implements ClientGamePacketListener, ServerPlayer.ClientLink {
    private final Minecraft minecraft;
    private final ServerGamePacketListenerImpl server;
    @Nullable
    private ClientLevel level;
    @Nullable
    private Consumer<String> commandHandler;

    /** The client's end of the connection whose server end is the listener of the server's player. */
    public ClientPacketListener(Minecraft minecraft, ServerGamePacketListenerImpl server) {
        this.minecraft = minecraft;
        this.server = server;
    }

    /**
     * The server let the player in (the host's login packet): the client makes its level and its player where the
     * server's player is, with its abilities and selected slot, takes the game mode, links itself to the server's
     * player, opens the payload connection and posts ClientPlayerNetworkEvent.LoggingIn.
     */
    @Override
    public void handleLogin() {
        ServerPlayer serverPlayer = server.player;
        level = new ClientLevel(this, serverPlayer.level().dimension(), minecraft);
        MultiPlayerGameMode gameMode = new MultiPlayerGameMode(minecraft, this);
        LocalPlayer player = new LocalPlayer(minecraft, level, this, serverPlayer.getName().getString());
        player.setId(serverPlayer.getId());
        player.setPos(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
        player.setYRot(serverPlayer.getYRot());
        player.setXRot(serverPlayer.getXRot());
        player.setOldPosAndRot();
        copyAbilities(serverPlayer.getAbilities(), player.getAbilities());
        player.getInventory().setSelectedSlot(serverPlayer.getInventory().getSelectedSlot());
        player.input = new KeyboardInput(minecraft.options);
        minecraft.gameMode = gameMode;
        minecraft.setLevel(level);
        minecraft.player = player;
        minecraft.setCameraEntity(player);
        level.addEntity(player);
        serverPlayer.clientLink = this;
        NetworkRegistry.connect(() -> server.player, () -> minecraft.player);
        serverPlayer.inventoryMenu.sendAllDataToRemote();
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(gameMode, player));
    }

    /** The connection closes: the server's player is unlinked and payloads stop. */
    public void onDisconnect() {
        server.player.clientLink = null;
        NetworkRegistry.disconnect();
    }

    @Nullable
    public ClientLevel getLevel() {
        return level;
    }

    public HolderLookup.Provider registryAccess() {
        return server.player.level().registryAccess();
    }

    /** The level of the server's player, where the client's chunks come from. */
    @Nullable
    ServerLevel serverLevel() {
        return server.player.level();
    }

    /** Sends a game packet to the server, which handles it at once. */
    @SuppressWarnings("unchecked")
    public void send(Packet<?> packet) {
        ((Packet<ServerGamePacketListener>) packet).handle(server);
    }

    /** Who runs the commands typed into the chat (the game's command dispatch). */
    public void setCommandHandler(Consumer<String> commandHandler) {
        this.commandHandler = commandHandler;
    }

    /** A command typed into the chat, without its slash. */
    public void sendCommand(String command) {
        if (commandHandler != null) {
            commandHandler.accept(command);
        }
    }

    /** A chat message: the server shows it to everyone, as "<name> message". */
    public void sendChat(String message) {
        systemMessage(Component.translatableWithFallback("chat.type.text", "<%s> %s", server.player.getName(), message), false);
    }

    // ---- what the server sends ----

    @Override
    public void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
        if (level == null) {
            return;
        }
        BlockEntity blockEntity = level.getBlockEntity(packet.getPos());
        if (blockEntity != null && blockEntity.getType() == packet.getType()) {
            CompoundTag tag = packet.getTag();
            if (!tag.isEmpty()) {
                blockEntity.loadWithComponents(TagValueInput.create(registryAccess(), tag));
            }
        }
    }

    /** The server opened a menu: the client makes it (from NeoForge's extra data, if any) and shows its screen. */
    @Override
    public void openScreen(int containerId, MenuType<?> type, Component title, @Nullable byte[] extraData) {
        RegistryFriendlyByteBuf buffer = extraData == null ? null
            : new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(extraData), registryAccess());
        try {
            MenuScreens.create(type, minecraft, containerId, title, buffer);
        } finally {
            if (buffer != null) {
                buffer.release();
            }
        }
    }

    @Override
    public void closeScreen(int containerId) {
        if (minecraft.player != null) {
            minecraft.player.clientSideCloseContainer();
        }
    }

    /** The host's particle packet: the particles join the client level. */
    @Override
    public void levelParticles(ParticleOptions particle, double x, double y, double z, float xDist, float yDist, float zDist, float maxSpeed,
        int count) {
        if (count == 0) {
            level.addParticle(particle, x, y, z, maxSpeed * xDist, maxSpeed * yDist, maxSpeed * zDist);
            return;
        }
        RandomSource random = level.random;
        for (int i = 0; i < count; i++) {
            level.addParticle(particle, x + random.nextGaussian() * xDist, y + random.nextGaussian() * yDist, z + random.nextGaussian() * zDist,
                random.nextGaussian() * maxSpeed, random.nextGaussian() * maxSpeed, random.nextGaussian() * maxSpeed);
        }
    }

    /** The player stands still where the server put it. */
    @Override
    public void teleport(double x, double y, double z) {
        minecraft.player.teleportTo(x, y, z);
        minecraft.player.setDeltaMovement(Vec3.ZERO);
    }

    @Override
    public void setHeldSlot(int slot) {
        minecraft.player.getInventory().setSelectedSlot(slot);
    }

    @Override
    public void systemMessage(Component message, boolean overlay) {
        if (overlay) {
            minecraft.gui.setOverlayMessage(message, false);
        } else {
            minecraft.gui.getChat().addMessage(message);
        }
    }

    @Override
    public void sendInitialData(AbstractContainerMenu menu, List<ItemStack> items, ItemStack carried, int[] dataSlots) {
        AbstractContainerMenu clientMenu = clientMenu(menu.containerId);
        if (clientMenu != null) {
            clientMenu.initializeContents(menu.getStateId(), items.stream().map(ItemStack::copy).toList(), carried.copy());
            for (int i = 0; i < dataSlots.length; i++) {
                clientMenu.setData(i, dataSlots[i]);
            }
        }
    }

    @Override
    public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) {
        AbstractContainerMenu clientMenu = clientMenu(menu.containerId);
        if (clientMenu != null) {
            clientMenu.setItem(slot, menu.getStateId(), stack.copy());
        }
    }

    @Override
    public void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack) {
        AbstractContainerMenu clientMenu = clientMenu(menu.containerId);
        if (clientMenu != null) {
            clientMenu.setCarried(stack.copy());
        }
    }

    @Override
    public void sendDataChange(AbstractContainerMenu menu, int id, int value) {
        AbstractContainerMenu clientMenu = clientMenu(menu.containerId);
        if (clientMenu != null) {
            clientMenu.setData(id, value);
        }
    }

    /** The client's menu of the window id: the open one, or the player's inventory (window 0). */
    @Nullable
    private AbstractContainerMenu clientMenu(int containerId) {
        LocalPlayer player = minecraft.player;
        if (player == null) {
            return null;
        }
        if (player.containerMenu != null && player.containerMenu.containerId == containerId) {
            return player.containerMenu;
        }
        return containerId == player.inventoryMenu.containerId ? player.inventoryMenu : null;
    }

    @Override
    public void addEntity(int id, UUID uuid, EntityType<?> type, Vec3 pos, float yRot, float xRot, Vec3 deltaMovement) {
        Entity entity = level == null ? null : type.create(level);
        if (entity == null) {
            return;
        }
        entity.setId(id);
        entity.setUUID(uuid);
        entity.setPos(pos);
        entity.setYRot(yRot);
        entity.setXRot(xRot);
        entity.setYHeadRot(yRot);
        entity.setOldPosAndRot();
        entity.setDeltaMovement(deltaMovement);
        level.addEntity(entity);
    }

    @Override
    public void removeEntities(int... ids) {
        for (int id : ids) {
            level.removeEntity(id, Entity.RemovalReason.DISCARDED);
        }
    }

    /** The entity moves where the server says, unless this client moves it (its own player). */
    @Override
    public void moveEntity(int id, Vec3 pos, float yRot, float xRot, boolean onGround) {
        Entity entity = level.getEntity(id);
        if (entity != null && entity != minecraft.player) {
            entity.setPos(pos);
            entity.setYRot(yRot);
            entity.setXRot(xRot);
            entity.setOnGround(onGround);
        }
    }

    @Override
    public void setEntityData(int id, byte[] packedItems) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(packedItems), registryAccess());
        List<SynchedEntityData.DataValue<?>> values = new ArrayList<>();
        try {
            for (int item = buffer.readUnsignedByte(); item != 255; item = buffer.readUnsignedByte()) {
                values.add(SynchedEntityData.DataValue.read(buffer, item));
            }
        } finally {
            buffer.release();
        }
        Entity entity = level.getEntity(id);
        if (entity != null) {
            entity.getEntityData().assignValues(values);
        }
    }

    /** The vehicle's riders are now those sent (the ones this client knows). */
    @Override
    public void setPassengers(int vehicleId, int[] passengerIds) {
        Entity vehicle = level.getEntity(vehicleId);
        if (vehicle == null) {
            return;
        }
        vehicle.ejectPassengers();
        for (int id : passengerIds) {
            Entity passenger = level.getEntity(id);
            if (passenger != null) {
                passenger.startRiding(vehicle, true, false);
            }
        }
    }

    /** A sound the server played: the level plays it here with the server's seed. */
    @Override
    public void playSound(SoundEvent sound, SoundSource category, double x, double y, double z, float volume, float pitch, long seed) {
        level.playSeededSound(minecraft.player, x, y, z, sound, category, volume, pitch, seed);
    }

    /**
     * A level event the server sent: the level shows or sounds it on the client's thread, as the host handles its
     * packets there, so after the block changes the server made before it (sent at the end of the server's tick).
     */
    @Override
    public void levelEvent(int type, BlockPos pos, int data) {
        ClientLevel at = level;
        minecraft.schedule(() -> at.levelEvent(null, type, pos, data));
    }

    /** The player's state the server keeps: its abilities and whether it sleeps. */
    void syncPlayer() {
        LocalPlayer player = minecraft.player;
        if (player == null) {
            return;
        }
        ServerPlayer serverPlayer = server.player;
        copyAbilities(serverPlayer.getAbilities(), player.getAbilities());
        if (serverPlayer.isSleeping() != player.isSleeping()) {
            if (serverPlayer.isSleeping()) {
                player.startSleeping(serverPlayer.getSleepingPos().orElse(serverPlayer.blockPosition()));
            } else {
                player.stopSleeping();
            }
        }
    }

    private static void copyAbilities(Abilities from, Abilities to) {
        to.invulnerable = from.invulnerable;
        to.flying = from.flying;
        to.mayfly = from.mayfly;
        to.instabuild = from.instabuild;
        to.mayBuild = from.mayBuild;
    }

    // ---- what the client sends, where the stand-in has no packet class ----

    /** ServerboundMovePlayerPacket: the player's position (unless it rides) and rotation. */
    public void sendMovePlayer(double x, double y, double z, float yRot, float xRot, boolean onGround) {
        ServerPlayer serverPlayer = server.player;
        if (!serverPlayer.isPassenger()) {
            serverPlayer.setPos(x, y, z);
            serverPlayer.setOnGround(onGround);
        }
        serverPlayer.setYRot(yRot);
        serverPlayer.setXRot(xRot);
        serverPlayer.setYHeadRot(yRot);
    }

    /** ServerboundPlayerInputPacket: the movement keys held, sneaking among them. */
    public void sendPlayerInput(Input input) {
        ServerPlayer serverPlayer = server.player;
        serverPlayer.setLastClientInput(input);
        serverPlayer.setShiftKeyDown(input.shift());
    }

    /** ServerboundSetCarriedItemPacket: the hotbar slot selected. */
    public void sendSetCarriedItem(int slot) {
        server.player.getInventory().setSelectedSlot(slot);
    }

    /** ServerboundContainerClickPacket: the server clicks its menu the same way and sends back what changed. */
    public void sendContainerClick(int containerId, int slotId, int button, ContainerInput input) {
        ServerPlayer serverPlayer = server.player;
        if (serverPlayer.containerMenu.containerId == containerId) {
            serverPlayer.containerMenu.clicked(slotId, button, input, serverPlayer);
            serverPlayer.containerMenu.broadcastChanges();
        }
    }

    /** ServerboundContainerClosePacket. */
    public void sendContainerClose(int containerId) {
        ServerPlayer serverPlayer = server.player;
        if (serverPlayer.containerMenu.containerId == containerId) {
            serverPlayer.doCloseContainer();
        }
    }

    /** ServerboundSetCreativeModeSlotPacket: a creative player sets a slot of its inventory menu (or drops, slot -1). */
    public void sendCreativeModeSlot(int slot, ItemStack stack) {
        ServerPlayer serverPlayer = server.player;
        if (!serverPlayer.hasInfiniteMaterials()) {
            return;
        }
        if (slot >= 1 && slot < serverPlayer.inventoryMenu.slots.size()) {
            serverPlayer.inventoryMenu.getSlot(slot).setByPlayer(stack.copy());
            serverPlayer.inventoryMenu.broadcastChanges();
        } else if (slot < 0 && !stack.isEmpty()) {
            serverPlayer.drop(stack.copy(), true);
        }
    }

    /** ServerboundUseItemPacket: the server uses the item in the hand. */
    public void sendUseItem(InteractionHand hand) {
        ServerPlayer serverPlayer = server.player;
        serverPlayer.gameMode.useItem(serverPlayer, serverPlayer.level(), serverPlayer.getItemInHand(hand), hand);
    }

    /** ServerboundPlayerActionPacket STOP_DESTROY_BLOCK (or START in creative): the server breaks the block. */
    public void sendDestroyBlock(BlockPos pos) {
        ServerPlayer serverPlayer = server.player;
        if (serverPlayer.isWithinBlockInteractionRange(pos, 1.0)) {
            serverPlayer.gameMode.destroyBlock(pos);
        }
    }

    /** ServerboundSwingPacket. */
    public void sendSwing(InteractionHand hand) {
        server.player.swing(hand);
    }

    /** ServerboundInteractPacket, attack: the server's player attacks the server's copy of the entity. */
    public void sendAttack(Entity target) {
        Entity serverTarget = serverEntity(target);
        if (serverTarget != null) {
            server.player.attack(serverTarget);
        }
    }

    /** ServerboundInteractPacket, interact at a point: the server's player uses the hand on the entity. */
    public void sendInteract(Entity target, InteractionHand hand, Vec3 location) {
        Entity serverTarget = serverEntity(target);
        if (serverTarget != null) {
            server.player.interactOn(serverTarget, hand, location);
        }
    }

    @Nullable
    private Entity serverEntity(Entity target) {
        List<Entity> found = server.player.level().getEntities(null, target.getBoundingBox().inflate(2.0),
            entity -> entity.getUUID().equals(target.getUUID()));
        return found.isEmpty() ? null : found.get(0);
    }
}
