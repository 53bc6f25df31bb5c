/*
 * Drives pasting a blueprint from the client: click is called on a use press, locks a blueprint at
 * the aimed block, then on later presses turns it, cancels it or sends a CBuildBlueprint packet.
 * Once register hooks tick to every client tick, tick drops the lock as soon as the held
 * blueprint, hand or level stop matching it, and otherwise refreshes the status overlay. All state
 * is static and shared by tick and click: the lock, its level, the last overlay line, and a
 * one-tick cache of the placement check. The released flag makes each press count once, because
 * tick sets it and click clears it.
 */
package com.lanvorio.decocraft.client;

import com.lanvorio.decocraft.common.blueprints.DecoBlueprint;
import com.lanvorio.decocraft.common.items.DecoBlueprintItem;
import com.lanvorio.decocraft.network.DecocraftPacketHandler;
import com.lanvorio.decocraft.network.client.CBuildBlueprint;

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
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

/**
 * The client side of pasting a blueprint (see {@link DecoBlueprintItem}): which item is held, what
 * it aims at, and where it is locked.
 *
 * <p>The first click locks the blueprint at the aimed position. After that, right-click sends it to
 * the server, sneak + right-click turns it a quarter (or cancels while something is in the way), and
 * switching items cancels.
 */
public final class BlueprintClicks {
    private BlueprintClicks() {}

    /** A blueprint locked at a position until it is built or cancelled. */
    public record Lock(String blueprint, boolean offhand, BlockPos anchor, int turns) {
        /**
         * Advances the rotation by a quarter and wraps after four, so turns stays in 0 to 3; for
         * example 3 becomes (3 + 1) % 4 = 0. Every other component is carried over unchanged.
         */
        Lock turned() {
            return new Lock(blueprint, offhand, anchor, (turns + 1) % 4);
        }
    }

    /**
     * Which blueprint item the player holds, and whether it came from the off hand, as chosen by
     * held.
     */
    public record Held(DecoBlueprintItem item, boolean offhand) {}

    /**
     * Starts true so the very first press counts. click sets it false and only tick sets it back,
     * once the use key is seen up, so holding the key down runs click's work at most once.
     */
    private static boolean released = true;
    @Nullable
    private static Lock lock;
    /**
     * The level the lock was made in; tick compares it by identity with the current level, so a
     * change of level drops the lock.
     */
    @Nullable
    private static Level lockLevel;
    /**
     * Last overlay line sent, which show compares against; setting it to null forces the next show
     * to send.
     */
    @Nullable
    private static Component shown;
    /**
     * Ticks left before show sends the same line again.
     */
    private static int shownFor;
    // Last placement check, reused for the same blueprint, anchor and turns within one game tick.
    private static String checkedKey;
    private static long checkedAt;
    private static DecoBlueprint.Check checked;

    /**
     * Must be called once during client setup; tick then runs at the end of every client tick.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, e -> tick(Minecraft.getInstance()));
    }

    private static void tick(Minecraft mc) {
        // Runs before the lock test so released is restored even when nothing is locked.
        if (!mc.options.keyUse.isDown()) {
            released = true;
        }
        if (lock == null) {
            return;
        }
        // The lock holds only while the same blueprint stays in the same hand and level.
        var held = mc.player == null ? null : held(mc.player);
        if (held != null && held.item().blueprint.equals(lock.blueprint())
                && held.offhand() == lock.offhand()
                && mc.level == lockLevel
                && held.item().structure() != null) {
            // Recomputes the status on every tick, so the overlay switches between the build hint
            // and the cancel hint as the player moves or the world changes; the check cache keeps
            // this to one placement check per game tick.
            show(mc, status(mc, held.item().structure()));
        } else {
            // Also taken when there is no player.
            release();
        }
    }

    /**
     * Clears shown as well, so the next lock always sends its first overlay line.
     */
    private static void release() {
        lock = null;
        lockLevel = null;
        shown = null;
    }

    /** Whether the player is more than 48 blocks from the locked anchor. */
    private static boolean away(LocalPlayer player) {
        // Compares squared distances to avoid a square root: 48 * 48 = 2304, so a player 49 blocks
        // from the anchor's centre (2401) counts as away. Returns false when there is no lock.
        return lock != null
                && player.position().distanceToSqr(Vec3.atCenterOf(lock.anchor())) > 48 * 48;
    }

    /** Why setting it down would fail, or {@code null} if it would go. */
    @Nullable
    private static Component stops(Minecraft mc, DecoBlueprint structure) {
        // Distance is tested first, so no placement check runs while away. Callers must hold a
        // lock, because lock.anchor() is read without a null check.
        if (away(mc.player)) {
            return Component.translatableWithFallback("message.decocraft.blueprint.away",
                    "Too far away to build");
        }
        var check = check(mc.level, structure, lock.anchor(), lock.turns());
        if (check.fits()) {
            return null;
        }
        // The player is among the entities in the way.
        if (check.entities().contains(mc.player)) {
            return Component.translatableWithFallback("message.decocraft.blueprint.self",
                    "You are standing where it goes");
        }
        // Every other failure is worded by DecoBlueprintItem.problem.
        return DecoBlueprintItem.problem(check);
    }

    private static Component status(Minecraft mc, DecoBlueprint structure) {
        var stops = stops(mc, structure);
        // Both lines are translatable with English fallbacks; in the cancel line the failure
        // reason fills the %s.
        return stops == null
                ? Component.translatableWithFallback("message.decocraft.blueprint.locked",
                        "Right-click to build, sneak + right-click to turn, switch items to cancel")
                : Component.translatableWithFallback("message.decocraft.blueprint.cancel",
                        "%s: sneak + right-click to cancel", stops);
    }

    private static void show(Minecraft mc, Component line) {
        // Resend the overlay every 40 ticks, or at once when the line changes.
        if (--shownFor <= 0 || !line.equals(shown)) {
            mc.player.sendOverlayMessage(line);
            shown = line;
            shownFor = 40;
        }
    }

    @Nullable
    public static Held held(LocalPlayer player) {
        var main = player.getItemInHand(InteractionHand.MAIN_HAND);
        // The main hand is checked first, so a blueprint there wins over one in the off hand.
        if (main.getItem() instanceof DecoBlueprintItem item) {
            return new Held(item, false);
        }
        // The off hand counts only when the main hand is empty.
        if (main.isEmpty() && player.getItemInHand(InteractionHand.OFF_HAND).getItem()
                instanceof DecoBlueprintItem item) {
            return new Held(item, true);
        }
        return null;
    }

    @Nullable
    public static Lock lock() {
        return lock;
    }

    /**
     * Whether this press belongs to the blueprint rather than to the world: a blueprint must be held,
     * and without a lock a sneaking press is left to the world.
     */
    public static boolean takes(LocalPlayer player) {
        // With a lock, sneaking presses are taken too, because sneak-click is how a locked
        // blueprint is turned or cancelled.
        return held(player) != null && (lock != null || !player.isSecondaryUseActive());
    }

    public static void click(Minecraft mc) {
        var player = mc.player;
        var held = player == null ? null : held(player);
        // Returns before released is cleared, so a press without a blueprint does not use up the
        // press.
        if (held == null || mc.level == null || !released) {
            return;
        }
        // Cleared before the structure test, so a press on an item whose structure is null still
        // counts as used.
        released = false;
        var structure = held.item().structure();
        if (structure == null) {
            return;
        }
        if (lock == null) {
            // With no block aimed at, the press is used up and nothing is locked.
            var anchor = aimedAnchor(mc);
            if (anchor != null) {
                lock = new Lock(held.item().blueprint, held.offhand(), anchor,
                        DecoBlueprint.turnsFor(player.getDirection()));
                lockLevel = mc.level;
                // Reset so the first status is sent at once even if it equals an earlier line.
                shown = null;
                show(mc, status(mc, structure));
            }
            return;
        }
        // Computed once before branching, so the sneak path and the build path judge the same
        // placement.
        var stops = stops(mc, structure);
        if (player.isSecondaryUseActive()) {
            if (stops != null) {
                // Sneak-click while blocked cancels instead of turning.
                release();
                player.sendOverlayMessage(Component.translatableWithFallback(
                        "message.decocraft.blueprint.cancelled", "Cancelled"));
                return;
            }
            // Turns without checking again first; whether the new rotation fits is shown by the
            // status that follows and by later ticks.
            lock = lock.turned();
            show(mc, status(mc, structure));
            return;
        }
        if (stops != null) {
            // Nothing is sent while something is in the way.
            shown = null;
            show(mc, status(mc, structure));
            return;
        }
        // The packet carries the lock's own blueprint, hand, anchor and turns rather than what is
        // held now.
        DecocraftPacketHandler.sendToServer(new CBuildBlueprint(
                lock.blueprint(), lock.offhand(), lock.anchor(), lock.turns()));
        var hand = lock.offhand() ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        player.swing(hand);
        // The lock is dropped right after sending, so the next click starts a new lock.
        release();
    }

    /**
     * The position the cursor aims at: the hit block if it can be replaced, otherwise the block next
     * to the face that was hit.
     */
    @Nullable
    public static BlockPos aimedAnchor(Minecraft mc) {
        if (mc.level == null || !(mc.hitResult instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK) {
            return null;
        }
        var pos = hit.getBlockPos();
        // A block that reports canBeReplaced is built into; otherwise the neighbour on the hit
        // face is used, e.g. hitting the top face of a solid block at (0, 64, 0) gives (0, 65, 0).
        return mc.level.getBlockState(pos).canBeReplaced() ? pos : pos.relative(hit.getDirection());
    }

    /**
     * Runs the structure's placement check, reusing the result within the same game tick for the
     * same blueprint, anchor and turns.
     */
    public static DecoBlueprint.Check check(Level level, DecoBlueprint structure, BlockPos origin, int turns) {
        // The key joins the structure name, the origin packed by asLong and the turns as
        // name@packed/turns, so a different rotation at the same spot gets its own key.
        var key = structure.name + "@" + origin.asLong() + "/" + turns;
        var now = level.getGameTime();
        // Only one result is kept, so a different key or a new game tick runs the check again, and
        // alternating between two keys recomputes every time.
        if (checked == null || now != checkedAt || !key.equals(checkedKey)) {
            checked = structure.check(level, origin, turns);
            checkedKey = key;
            checkedAt = now;
        }
        return checked;
    }
}
