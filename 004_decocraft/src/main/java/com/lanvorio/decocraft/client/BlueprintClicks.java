/*
 * Drives blueprint placement from the client: a right-click locks a build to an anchor, later
 * clicks turn, cancel or build it, and every client tick keeps a status line on the action bar.
 * The lock, its level, the cached fit check and the overlay state are static fields shared by the
 * tick hook and by click. Callers use takes to decide whether a use-key press goes to click. tick
 * drops the lock as soon as the held blueprint, hand or level stops matching it, and click drops
 * it right after sending the build.
 */
package com.lanvorio.decocraft.client;

import com.lanvorio.decocraft.common.blueprints.DecoBlueprint;
import com.lanvorio.decocraft.common.items.DecoBlueprintItem;
import com.lanvorio.decocraft.network.client.CBuildBlueprint;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Blueprint placement: pick the anchor once, then the build is locked.
 *
 * <p>Right-click locks the build at the aimed spot; right-click again builds,
 * sneak + right-click turns it a quarter turn. Switching items or levels
 * releases the lock. Building is refused while the player is more than
 * {@link #LEASH} blocks from the anchor or the structure does not fit, and
 * then sneak + right-click cancels instead of turning.</p>
 */
@Environment(EnvType.CLIENT)
public final class BlueprintClicks {
    /** Furthest the player may be from the anchor and still build. */
    private static final double LEASH = 48;

    /** The lock, or {@code null} while nothing is locked. */
    private static @Nullable Lock lock;
    /** The level the lock is bound to - changing levels releases it. */
    private static @Nullable Level lockLevel;

    /**
     * Latest answer for {@link #check}, reused within the same game tick for
     * the same structure, anchor and turns.
     */
    private static @Nullable String checkedKey;
    /**
     * Game time of the cached check; a new tick or a different key forces a fresh fit check.
     */
    private static long checkedAt;
    private static DecoBlueprint.@Nullable Check checked;

    private BlueprintClicks() {
    }

    /** A held blueprint and whether it is in the offhand. */
    public record Held(DecoBlueprintItem item, boolean offhand) {
    }

    /**
     * Where a locked build stands: the blueprint, the hand it came from, the
     * anchor and how far it has been turned.
     */
    public record Lock(String blueprint, boolean offhand, BlockPos anchor, int turns) {
        Lock turned() {
            // Wraps the count, so turning from 3 gives 0 and four turns bring the build back to
            // its start.
            return new Lock(blueprint, offhand, anchor, (turns + 1) % 4);
        }
    }

    /** Whether the use key has been let go since the last click, so holding it does not repeat. */
    private static boolean released = true;
    /** Ticks until the overlay line is sent again. */
    private static int shownFor;
    /**
     * The line last sent to the overlay; setting it to null makes the next show call send at once.
     */
    private static @Nullable Component shown;

    /** Hooks {@link #tick} into the end of the client tick. */
    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(BlueprintClicks::tick);
    }

    private static void tick(Minecraft mc) {
        // Runs before the lock test, so a release is noticed even with nothing locked and click is
        // re-armed for the next press.
        if (!mc.options.keyUse.isDown()) released = true;
        if (lock == null) return;

        var held = mc.player == null ? null : held(mc.player);
        // The lock lasts only while the same blueprint, by name, stays in the same hand in the
        // same level object; any change, or the item losing its structure, releases it.
        if (held == null || !held.item().blueprint.equals(lock.blueprint()) ||
                held.offhand() != lock.offhand() || mc.level != lockLevel ||
                held.item().structure() == null) {
            release();
            return;
        }
        show(mc, status(mc, held.item().structure()));
    }

    private static void release() {
        lock = null;
        lockLevel = null;
        // Clearing shown makes the next lock send its line at once instead of waiting out the
        // counter.
        shown = null;
    }

    /** Whether the player is too far from the anchor to build. */
    private static boolean away(LocalPlayer player) {
        // Compares squared distances from the player's position to the anchor block's centre, so
        // 48 blocks becomes 2304.
        return lock != null && player.position().distanceToSqr(Vec3.atCenterOf(lock.anchor())) > LEASH * LEASH;
    }

    /**
     * Why the build cannot happen on the next right-click, or {@code null} when
     * it can. The player standing in the footprint gets a message of its own.
     */
    private static @Nullable Component stops(Minecraft mc, DecoBlueprint structure) {
        if (away(mc.player)) {
            return Component.translatableWithFallback("message.decocraft.blueprint.away",
                    "Too far away to build");
        }
        // Only reached with a lock set; the fit check is shared with any other check call for the
        // same key in this tick.
        var check = check(mc.level, structure, lock.anchor(), lock.turns());
        if (check.fits()) return null;
        // A player in the footprint gets its own message; any other reason falls to the item's
        // generic problem text.
        if (check.entities().contains(mc.player)) {
            return Component.translatableWithFallback("message.decocraft.blueprint.self",
                    "You are standing where it goes");
        }
        return DecoBlueprintItem.problem(check);
    }

    /** The overlay line: how to build, or what stops it and how to cancel. */
    private static Component status(Minecraft mc, DecoBlueprint structure) {
        var stop = stops(mc, structure);
        return stop == null
                ? Component.translatableWithFallback("message.decocraft.blueprint.locked",
                        "Right-click to build, sneak + right-click to turn, switch items to cancel")
                : Component.translatableWithFallback("message.decocraft.blueprint.cancel",
                        "%s: sneak + right-click to cancel", stop);
    }

    private static void show(Minecraft mc, Component line) {
        // The counter drops on every call, so an unchanged line is resent on every 40th call and
        // stays visible while the lock holds; a changed line goes out at once and restarts the
        // count.
        if (--shownFor <= 0 || !line.equals(shown)) {
            mc.player.sendOverlayMessage(line);
            shown = line;
            shownFor = 40;
        }
    }

    /** The blueprint in the player's hands, and which of them held it. */
    public static @Nullable Held held(LocalPlayer player) {
        var main = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (main.getItem() instanceof DecoBlueprintItem item) return new Held(item, false);
        // A main-hand blueprint wins; the offhand counts only when the main hand is empty, so an
        // offhand blueprint beside any main-hand item gives null.
        if (main.isEmpty() && player.getItemInHand(InteractionHand.OFF_HAND).getItem() instanceof DecoBlueprintItem off) {
            return new Held(off, true);
        }
        return null;
    }

    /** The locked build, or {@code null}. */
    public static @Nullable Lock lock() {
        return lock;
    }

    /**
     * Whether a click goes to the blueprint: one is held, and either a lock
     * holds or the player is not sneaking.
     */
    public static boolean takes(LocalPlayer player) {
        // Without a lock, a sneaking click is left to normal use; once locked, every click is
        // taken so sneak + right-click can turn or cancel.
        return held(player) != null && (lock != null || !player.isSecondaryUseActive());
    }

    /** One right-click: lock at the aimed spot, or - already locked - turn, cancel or build. */
    public static void click(Minecraft mc) {
        var player = mc.player;
        var held = player == null ? null : held(player);
        // released is cleared even when the structure turns out null below; tick sets it again
        // once the key is up.
        if (held == null || mc.level == null || !released) return;
        released = false;

        var structure = held.item().structure();
        if (structure == null) return;

        if (lock == null) {
            var anchor = aimedAnchor(mc);
            if (anchor != null) {
                lock = new Lock(held.item().blueprint, held.offhand(), anchor,
                        DecoBlueprint.turnsFor(player.getDirection()));
                lockLevel = mc.level;
                shown = null;
                show(mc, status(mc, structure));
            }
            return;
        }

        var stop = stops(mc, structure);

        // Sneaking cancels only when something stops the build; otherwise it turns, and the status
        // is recomputed for the new turns.
        if (player.isSecondaryUseActive()) {
            if (stop != null) {
                release();
                player.sendOverlayMessage(Component.translatableWithFallback(
                        "message.decocraft.blueprint.cancelled", "Cancelled"));
                return;
            }
            lock = lock.turned();
            show(mc, status(mc, structure));
            return;
        }

        if (stop != null) {
            // Show the reason again instead of building.
            shown = null;
            show(mc, status(mc, structure));
            return;
        }

        // Every field is read from the lock before release clears it, and the swing uses the hand
        // the lock came from.
        ClientPlayNetworking.send(new CBuildBlueprint(lock.blueprint(), lock.offhand(), lock.anchor(), lock.turns()));
        // Release right away so another click cannot send the build twice.
        var hand = lock.offhand() ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        player.swing(hand, player.getItemInHand(hand).getInteractAnimation(), false);
        release();
    }

    /**
     * The aimed block if it can be replaced, else the one beside the hit face;
     * {@code null} without a block hit.
     */
    public static @Nullable BlockPos aimedAnchor(Minecraft mc) {
        if (mc.level == null || !(mc.hitResult instanceof BlockHitResult hit) ||
                hit.getType() != HitResult.Type.BLOCK) {
            return null;
        }
        var on = hit.getBlockPos();
        // Example: aiming at the top face of stone at y 64 anchors at y 65, while aiming at a
        // replaceable block anchors on that block itself.
        return mc.level.getBlockState(on).canBeReplaced() ? on : on.relative(hit.getDirection());
    }

    /** Fit check, cached for one game tick per structure, anchor and turns. */
    public static DecoBlueprint.Check check(Level level, DecoBlueprint s, BlockPos anchor, int turns) {
        // The key joins name, packed anchor and turns, e.g. a structure named table at packed
        // anchor 5 with 2 turns gives table@5/2; only one entry is kept, so alternating keys
        // recompute each time.
        var key = s.name + '@' + anchor.asLong() + '/' + turns;
        long now = level.getGameTime();
        if (checked == null || now != checkedAt || !key.equals(checkedKey)) {
            checked = s.check(level, anchor, turns);
            checkedKey = key;
            checkedAt = now;
        }
        return checked;
    }
}
