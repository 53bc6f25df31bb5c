// Stand-in of the host (Minecraft): the server's handler of one player's game packets (use item on block, pick block,
// player commands).
package net.minecraft.server.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.PacketUtils;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundPickItemFromBlockPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerGamePacketListenerImpl.class);
    private static final double MAX_INTERACTION_DISTANCE = 1.0000001;
    private final MinecraftServer server;
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    /** Accepts a click within reach that lies on the clicked block's unit cube, then uses the item on the block. */
    @Override
    public void handleUseItemOn(ServerboundUseItemOnPacket packet) {
        ServerLevel level = this.player.level();
        PacketUtils.ensureRunningOnSameThread(packet, this, level);
        InteractionHand hand = packet.getHand();
        ItemStack itemStack = this.player.getItemInHand(hand);
        BlockHitResult hitResult = packet.getHitResult();
        Vec3 location = hitResult.getLocation();
        BlockPos pos = hitResult.getBlockPos();
        if (this.player.isWithinBlockInteractionRange(pos, 1.0)) {
            Vec3 distance = location.subtract(Vec3.atCenterOf(pos));
            if (Math.abs(distance.x()) < MAX_INTERACTION_DISTANCE && Math.abs(distance.y()) < MAX_INTERACTION_DISTANCE
                    && Math.abs(distance.z()) < MAX_INTERACTION_DISTANCE) {
                this.player.gameMode.useItemOn(this.player, level, itemStack, hand, hitResult);
            } else {
                LOGGER.warn("Rejecting UseItemOnPacket from {}: Location {} too far away from hit block {}.",
                    this.player, location, pos);
            }
        }
    }

    /** Picks the item of the block the player middle-clicked, within reach. */
    @Override
    public void handlePickItemFromBlock(ServerboundPickItemFromBlockPacket packet) {
        ServerLevel level = this.player.level();
        PacketUtils.ensureRunningOnSameThread(packet, this, level);
        BlockPos pos = packet.pos();
        if (this.player.isWithinBlockInteractionRange(pos, 1.0) && level.isLoaded(pos)) {
            BlockState state = level.getBlockState(pos);
            boolean includeData = this.player.hasInfiniteMaterials() && packet.includeData();
            ItemStack itemStack = state.getCloneItemStack(level, pos, includeData);
            if (!itemStack.isEmpty()) {
                this.tryPickItem(itemStack);
            }
        }
    }

    /**
     * Does the action the player's client asks for: leaving the bed wakes the player, sprinting starts and stops. The
     * other actions (riding jumps, gliding, the inventory) are of things the stand-in does not have (no vehicle jumps
     * by charge), and are let pass.
     */
    @Override
    public void handlePlayerCommand(ServerboundPlayerCommandPacket packet) {
        ServerLevel level = this.player.level();
        PacketUtils.ensureRunningOnSameThread(packet, this, level);
        switch (packet.getAction()) {
            case STOP_SLEEPING -> {
                if (this.player.isSleeping()) {
                    this.player.stopSleepInBed(false, true);
                }
            }
            case START_SPRINTING -> this.player.setSprinting(true);
            case STOP_SPRINTING -> this.player.setSprinting(false);
            default -> {
            }
        }
    }

    /** Selects the slot holding the stack, or in creative adds the stack and selects it; the client is told. */
    protected void tryPickItem(ItemStack itemStack) {
        Inventory inventory = this.player.getInventory();
        int slot = inventory.findSlotMatchingItem(itemStack);
        if (slot != -1) {
            if (Inventory.isHotbarSlot(slot)) {
                inventory.setSelectedSlot(slot);
            } else {
                inventory.pickSlot(slot);
            }
        } else if (this.player.hasInfiniteMaterials()) {
            inventory.addAndPickItem(itemStack);
        }
        if (this.player.clientLink != null) {
            this.player.clientLink.setHeldSlot(inventory.getSelectedSlot());
        }
        this.player.inventoryMenu.broadcastChanges();
    }
}
