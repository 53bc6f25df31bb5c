/*
 * Lets a blueprint item build a multi-block structure from a server-side build call rather than
 * from a plain right-click. useOn and use pass unless the player sneaks. build checks the held
 * item, reach, protection and fit, snapshots every affected cell, builds, and rolls back if the
 * placement event is cancelled. problem turns a failed fit check into a player message, and the
 * price overrides feed the blueprint's cost into CraftableItem.
 */
package com.lanvorio.decocraft.common.items;

import com.lanvorio.decocraft.common.blocks.DecoFootprint;
import com.lanvorio.decocraft.common.blueprints.DecoBlueprint;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;

import org.jetbrains.annotations.Nullable;

/**
 * An item that builds a whole blueprint at once, consuming one.
 */
public class DecoBlueprintItem extends DecoBlockItem {
	/** Maximum distance from the player to the build anchor. */
	public static final double REACH = 48.0;
	/** Blueprint id. */
	public final String blueprint;

	public DecoBlueprintItem(Block block, Item.Properties settings, String blueprint) {
		super(block, settings);
		this.blueprint = blueprint;
	}

	/** The blueprint this item builds, or null if it is unknown. */
	public @Nullable DecoBlueprint structure() {
		// Looked up by id on every call, so each price getter queries it again.
		return DecoBlueprint.get(blueprint);
	}

	// Only places on a block while sneaking (or without a player).
	@Override
	public InteractionResult useOn(UseOnContext context) {
		// Without sneaking, PASS leaves the click to other handlers. A null player goes straight
		// to the normal block-item placement.
		return context.getPlayer() != null && !context.getPlayer().isSecondaryUseActive() ? InteractionResult.PASS : super.useOn(context);
	}

	// Only used in the air while sneaking.
	@Override
	public InteractionResult use(Level world, net.minecraft.world.entity.player.Player player, InteractionHand hand) {
		return player.isSecondaryUseActive() ? super.use(world, player, hand) : InteractionResult.PASS;
	}

	/** Builds the named blueprint at the anchor, server side. */
	public static void build(ServerPlayer player, boolean offhand, String name, BlockPos anchor, int turns) {
		// Every check below returns silently except protection, fit and a cancelled event, which
		// tell the player why.
		InteractionHand hand = offhand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
		ItemStack stack = player.getItemInHand(hand);
		if (player.isSpectator() || !player.getAbilities().mayBuild) return;
		// The held stack must still be a blueprint item with the named id; otherwise the call does
		// nothing.
		if (!(stack.getItem() instanceof DecoBlueprintItem item) || !item.blueprint.equals(name)) return;
		if (!(player.level() instanceof ServerLevel level)) return;
		// The anchor must be within reach of the player.
		if (player.position().distanceToSqr(Vec3.atCenterOf(anchor)) > REACH * REACH) return;
		DecoBlueprint structure = item.structure();
		// An empty or unknown blueprint builds nothing and uses up nothing.
		if (structure == null || structure.pieces.isEmpty()) return;
		// Protection first: every cell must be editable by the player.
		for (DecoBlueprint.Piece piece : structure.pieces) {
			// Checked before the fit test, so a protected area reports protection even when it is
			// also blocked.
			if (!level.mayInteract(player, structure.cellOf(piece, anchor, turns))) {
				player.sendOverlayMessage(Component.translatableWithFallback(
						"message.decocraft.blueprint.protected", "You can't build here"));
				return;
			}
		}
		// All-or-nothing: one overlapped cell and nothing is placed.
		DecoBlueprint.Check check = structure.check(level, anchor, turns);
		if (!check.fits()) {
			player.sendOverlayMessage(problem(check));
			return;
		}
		// Snapshot every cell the structure touches, once per position, so a cancelled
		// placement can be restored.
		List<BlockSnapshot> before = new ArrayList<>();
		Set<BlockPos> seen = new HashSet<>();
		// The seen set keeps exactly one snapshot per position, taken before anything changes,
		// even where pieces or their shapes overlap.
		for (DecoBlueprint.Piece piece : structure.pieces) {
			var cell = structure.cellOf(piece, anchor, turns);
			if (seen.add(cell)) before.add(BlockSnapshot.create(level.dimension(), level, cell));
			// Every cell the piece's shape reaches into.
			for (var offset : DecoFootprint.cells(structure.stateOf(piece, turns).getShape(level, cell))) {
				var at = cell.offset(offset);
				if (seen.add(at)) before.add(BlockSnapshot.create(level.dimension(), level, at));
			}
		}
		// Built before the event fires, since the event receives the before-snapshots; a
		// cancellation is undone by restoring them.
		structure.build(level, anchor, turns);
		// Restoring adds flag 2 so the reverted blocks are sent to clients, and reverse order
		// undoes the capture order.
		if (EventHooks.onMultiBlockPlace(player, before, Direction.UP)) {
			// Cancelled: restore the snapshots in reverse order.
			for (int i = before.size() - 1; i >= 0; i--) before.get(i).restore(before.get(i).getFlags() | 2);
			player.sendOverlayMessage(Component.translatableWithFallback(
					"message.decocraft.blueprint.protected", "You can't build here"));
			return;
		}
		// The sound uses the first piece's turned state, played at the anchor.
		DecoBlockItem.placeSound(level, null, anchor, structure.stateOf(structure.pieces.get(0), turns));
		// Spent only after a successful, uncancelled build, and never in creative.
		if (!player.getAbilities().instabuild) stack.shrink(1);
		player.sendOverlayMessage(Component.translatableWithFallback("message.decocraft.blueprint.built", "Built"));
	}

	/** The refusal line for a failed check, naming the first blocker. */
	public static Component problem(DecoBlueprint.Check check) {
		// Reasons are ranked: an unloaded area first, then any player in the way, then the first
		// other entity by name, then the blocked count.
		if (check.unloaded()) return Component.translatableWithFallback(
				"message.decocraft.blueprint.unloaded", "Part of it is too far away to build");
		for (net.minecraft.world.entity.Entity e : check.entities())
			if (e instanceof net.minecraft.world.entity.player.Player) return Component.translatableWithFallback(
					"message.decocraft.blueprint.player", "A player is in the way");
		if (!check.entities().isEmpty()) return Component.translatableWithFallback(
				"message.decocraft.blueprint.entity", "%s is in the way", check.entities().get(0).getDisplayName());
		// The count picks the wording: 1 gives the singular line, and any other count gives the
		// plural line with the number filled in.
		int n = check.blocked().size();
		return n == 1
				? Component.translatableWithFallback("message.decocraft.blueprint.block", "1 block is in the way")
				: Component.translatableWithFallback("message.decocraft.blueprint.blocks", "%s blocks are in the way", n);
	}

	// The crafting price is the blueprint's price, capped; material is at least 1.
	private int[] price() {
		DecoBlueprint structure = structure();
		// A null price array from the blueprint also makes the getters below fall back to the
		// DecoBlockItem values.
		return structure == null ? null : structure.price();
	}
	/**
	 * Each colour is capped at 10000; with no price the DecoBlockItem cost is used.
	 */
	@Override public int getRed() { var p = price(); return p == null ? super.getRed() : Math.min(p[0], 10000); }
	@Override public int getGreen() { var p = price(); return p == null ? super.getGreen() : Math.min(p[1], 10000); }
	@Override public int getBlue() { var p = price(); return p == null ? super.getBlue() : Math.min(p[2], 10000); }
	/**
	 * Material is clamped to 1..10000: 0 becomes 1 and 25000 becomes 10000.
	 */
	@Override public int getMaterial() { var p = price(); return p == null ? super.getMaterial() : Math.max(1, Math.min(p[3], 10000)); }
}
