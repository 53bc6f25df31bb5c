/*
 * Places a chain between two anchor points in two clicks. The first click records a start for the
 * player. The second checks dimension, distance and a clear catenary path, then spawns a
 * ChainConnectionEntity and uses up one item. Server and client keep separate static maps keyed by
 * player UUID: the server map drives placement, and the client maps only feed a preview ghost.
 * Every server failure clears the start, so both sides begin fresh on the next click. The maps are
 * static and shared, so a start made with one chain item can be finished with another.
 */
package com.lanvorio.decocraft.common.items;

import com.lanvorio.decocraft.common.ModuleEntities;
import com.lanvorio.decocraft.common.chains.ChainAnchors;
import com.lanvorio.decocraft.common.entities.ChainConnectionEntity;
import com.lanvorio.decocraft.utils.CatenaryMath;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ChainItem extends Item implements CraftableItem {
    /**
     * Colour inputs are divided by 100 and scaled by 32. For example, 50 becomes round(0.5 * 32) =
     * 16, and 100 becomes 32.
     */
    private static final float CRAFTING_SCALE = 32.0f;
    private final String chainTypeId;
    /**
     * -1 marks a colour that was not set, and material stays 1 for every chain.
     */
    private int red = -1, green = -1, blue = -1, material = 1;

    /**
     * Holds the start point and the dimension it was set in, so a second click in another world
     * can be refused.
     */
    private record PendingStart(Vec3 position, ResourceKey<Level> dimension) {}

    // Players who have clicked one anchor and are now choosing the other end.
    private static final Map<UUID, PendingStart> PENDING_STARTS = new HashMap<>();
    // First-phase state on the client so we can draw a preview ghost line while choosing.
    private static final Map<UUID, Vec3> CLIENT_PENDING_STARTS = new HashMap<>();
    /**
     * Keeps the first click's chain type, so the ghost keeps that look even if the player switches
     * chain items.
     */
    private static final Map<UUID, String> CLIENT_PENDING_CHAIN_TYPES = new HashMap<>();

    /** Returns the pending start anchor for a player currently choosing the second end, or null. */
    public static Vec3 getClientPendingStart(UUID playerUuid) {
        return CLIENT_PENDING_STARTS.get(playerUuid);
    }

    /** The preview-ghost chain type while choosing the second end. */
    public static String getClientChainTypeId(UUID playerUuid) {
        return CLIENT_PENDING_CHAIN_TYPES.get(playerUuid);
    }

    /** Clears any pending start for the player. */
    public static void clearPendingForPlayer(UUID playerUuid) {
        // Removes only the server start; the client ghost maps are cleared by
        // clearClientPendingForPlayer.
        PENDING_STARTS.remove(playerUuid);
    }

    /** Clears the client-side pending ghost for the player. */
    public static void clearClientPendingForPlayer(UUID playerUuid) {
        CLIENT_PENDING_STARTS.remove(playerUuid);
        CLIENT_PENDING_CHAIN_TYPES.remove(playerUuid);
    }

    public ChainItem(String chainTypeId, Properties properties, float[] craftingColor) {
        super(properties);
        this.chainTypeId = chainTypeId;
        // Either all three components are non-negative and all are set, or none are set. A null
        // array leaves every colour at -1, and a non-null array needs at least three entries.
        if (craftingColor != null && craftingColor[0] >= 0 && craftingColor[1] >= 0 && craftingColor[2] >= 0) {
            this.red = Math.round(craftingColor[0] / 100.0f * CRAFTING_SCALE);
            this.green = Math.round(craftingColor[1] / 100.0f * CRAFTING_SCALE);
            this.blue = Math.round(craftingColor[2] / 100.0f * CRAFTING_SCALE);
        }
    }

    @Override public int getRed() { return red; }
    @Override public int getGreen() { return green; }
    @Override public int getBlue() { return blue; }
    @Override public int getMaterial() { return material; }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Block clicks go through handlePlacement, which snaps the hit point to an anchor on the
        // clicked face.
        return handlePlacement(context.getLevel(), context.getPlayer(), context.getClickedPos(), context.getClickedFace(),
                context.getClickLocation(), context.getItemInHand());
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Item use casts the player's view ray itself, so a click that reaches no block counts as
        // aiming at air.
        if (level.isClientSide()) {
            BlockHitResult hit = getPlayerBlockHit(player);
            if (hit.getType() == HitResult.Type.BLOCK) {
                return handlePlacement(level, player, hit.getBlockPos(), hit.getDirection(), hit.getLocation(), player.getItemInHand(hand));
            }
            // On the client, aiming at air drops the preview ghost; the server branch does the
            // matching cancel.
            CLIENT_PENDING_STARTS.remove(player.getUUID());
            CLIENT_PENDING_CHAIN_TYPES.remove(player.getUUID());
        } else {
            BlockHitResult hit = getPlayerBlockHit(player);
            if (hit.getType() == HitResult.Type.BLOCK) {
                return handlePlacement(level, player, hit.getBlockPos(), hit.getDirection(), hit.getLocation(), player.getItemInHand(hand));
            }
            // Aimed at air: cancel any in-progress chain.
            if (PENDING_STARTS.remove(player.getUUID()) != null) {
                player.sendOverlayMessage(Component.literal("Chain cancelled"));
            }
        }
        return InteractionResult.SUCCESS;
    }

    private InteractionResult handlePlacement(Level level, Player player, BlockPos clickedBlock,
                                              Direction face, Vec3 hitLocation, ItemStack itemStack) {
        if (player == null) return InteractionResult.PASS;
        // Clicking air yields PASS, so no anchor is recorded.
        if (level.getBlockState(clickedBlock).isAir()) return InteractionResult.PASS;
        Vec3 anchorPos = ChainAnchors.snapToFace(clickedBlock, face, hitLocation);
        return setOrCompleteAnchor(level, player, anchorPos, itemStack);
    }

    /**
     * Entry point for callers that already computed an anchor. Unlike handlePlacement, it neither
     * checks for air nor snaps to a face.
     */
    public InteractionResult handleChainAnchor(Level level, Player player, Vec3 anchorPos, ItemStack itemStack) {
        if (player == null) return InteractionResult.PASS;
        return setOrCompleteAnchor(level, player, anchorPos, itemStack);
    }

    private InteractionResult setOrCompleteAnchor(Level level, Player player, Vec3 anchorPos, ItemStack itemStack) {
        UUID uuid = player.getUUID();

        if (level.isClientSide()) {
            // Client state toggles on each anchor click without running the server's checks: the
            // first click shows the ghost and the second hides it.
            if (CLIENT_PENDING_STARTS.containsKey(uuid)) {
                CLIENT_PENDING_STARTS.remove(uuid);
                CLIENT_PENDING_CHAIN_TYPES.remove(uuid);
            } else {
                CLIENT_PENDING_STARTS.put(uuid, anchorPos);
                CLIENT_PENDING_CHAIN_TYPES.put(uuid, chainTypeId);
            }
            return InteractionResult.SUCCESS;
        }

        // Server: track click-click pairs.
        if (!PENDING_STARTS.containsKey(uuid)) {
            // The first click uses up nothing; an item is only spent when the connection
            // completes.
            PENDING_STARTS.put(uuid, new PendingStart(anchorPos, level.dimension()));
            player.sendOverlayMessage(Component.literal(
                    "Chain start set — click another anchor to connect, or right-click air to cancel"));
            return InteractionResult.SUCCESS;
        }

        PendingStart pending = PENDING_STARTS.get(uuid);
        if (!pending.dimension.equals(level.dimension())) {
            PENDING_STARTS.remove(uuid);
            player.sendOverlayMessage(Component.literal("Chain start was in a different world — cancelled"));
            return InteractionResult.FAIL;
        }
        // A squared distance below 0.0001 means the two ends lie within 0.01 blocks of each other.
        if (pending.position.distanceToSqr(anchorPos) < 0.0001) {
            PENDING_STARTS.remove(uuid);
            player.sendOverlayMessage(Component.literal("Both ends can't be on the same anchor point!"));
            return InteractionResult.FAIL;
        }
        if (!isPathClear(level, pending.position, anchorPos, player)) {
            PENDING_STARTS.remove(uuid);
            player.sendOverlayMessage(Component.literal("Wire would pass through blocks!"));
            return InteractionResult.FAIL;
        }

        ChainConnectionEntity chain = new ChainConnectionEntity(ModuleEntities.CHAIN_CONNECTION.get(), level);
        // Uses this item's chain type, that is, the item held on the second click.
        chain.setConnection(pending.position, anchorPos, chainTypeId);
        // The entity sits at the start anchor, and both ends are stored through setConnection.
        chain.setPos(pending.position.x, pending.position.y, pending.position.z);
        level.addFreshEntity(chain);

        // Creative players keep the item.
        if (!player.getAbilities().instabuild) itemStack.shrink(1);
        PENDING_STARTS.remove(uuid);
        player.sendOverlayMessage(Component.literal("Chain connected!"));
        return InteractionResult.SUCCESS;
    }

    private static BlockHitResult getPlayerBlockHit(Player player) {
        // Reach uses the entity-interaction range. The OUTLINE shape lets the aim land on a
        // block's selection box, and fluids are ignored.
        double reach = player.entityInteractionRange();
        Vec3 eyePos = player.getEyePosition();
        Vec3 lookVec = player.getLookAngle();
        Vec3 endPos = eyePos.add(lookVec.scale(reach));
        return player.level().clip(new ClipContext(eyePos, endPos,
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
    }

    private boolean isPathClear(Level level, Vec3 start, Vec3 end, Player player) {
        // Segments i to i+1 are tested for i from 2 to size-4, which skips two segments at each
        // end. With 11 points, segments 2-3 through 7-8 are tested. With fewer than 6 points
        // nothing is tested and the path counts as clear.
        List<Vec3> curvePoints = CatenaryMath.getCurvePoints(start, end, 10, level);
        // Skip the segments next to each end, since anchor points sit against blocks.
        for (int i = 2; i < curvePoints.size() - 3; i++) {
            Vec3 a = curvePoints.get(i);
            Vec3 b = curvePoints.get(i + 1);
            // Here the COLLIDER shape is used, unlike the OUTLINE aim ray, so only collision
            // shapes block a wire.
            BlockHitResult hitResult = level.clip(new ClipContext(a, b,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            if (hitResult.getType() == HitResult.Type.BLOCK) return false;
        }
        return true;
    }
}
