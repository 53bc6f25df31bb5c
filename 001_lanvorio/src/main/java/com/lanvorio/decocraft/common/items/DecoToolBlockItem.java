/*
 * Makes a decoration block item that also works as a model switch tool. A plain use goes to the
 * tool's switching through switchOn on a clicked block and switchInAir in the air. A sneaking use
 * falls through to the normal block-item placement. The constructor reads the tool definition once
 * and keeps the pack, switch key, sound and snip for the ModelSwitchTool accessors.
 */
package com.lanvorio.decocraft.common.items;

import com.lanvorio.decocraft.common.JsonContainer;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * Item for decoration blocks that are also model switch tools.
 * A plain use switches the target's model; a sneaking use places the block like a {@link DecoBlockItem}.
 */
public class DecoToolBlockItem extends DecoBlockItem implements ModelSwitchTool {

	private final String pack, switchKey, sound;
	/** The tool's snip, or null unless it has two halves and two grips. */
	public final JsonContainer.Snip snip;

	public DecoToolBlockItem(Block block, Item.Properties settings, JsonContainer.Tool tool) {
		super(block, settings);
		// The snip is kept only when both halves and grips hold exactly two elements. Any other
		// shape becomes null, so callers need only check for null.
		this.snip = tool.snip != null && tool.snip.halves != null && tool.snip.halves.length == 2
				&& tool.snip.grips != null && tool.snip.grips.length == 2 ? tool.snip : null;
		this.pack = tool.pack;
		this.switchKey = tool.switchKey();
		// A missing or blank sound becomes null. Otherwise surrounding whitespace is trimmed, so "
		// x " is stored as "x".
		this.sound = tool.sound != null && !tool.sound.isBlank() ? tool.sound.trim() : null;
	}

	@Override public String pack() { return this.pack; }
	@Override public String switchKey() { return this.switchKey; }
	@Override public String strokeSoundName() { return this.sound; }

	/**
	 * A null player counts as not sneaking, so a use without a player always switches rather than
	 * places.
	 */
	private static boolean sneaking(Player player) { return player != null && player.isSecondaryUseActive(); }

	/** Sneaking places the block; otherwise switches the clicked block. */
	@Override
	public InteractionResult useOn(UseOnContext context) {
		return sneaking(context.getPlayer()) ? super.useOn(context) : switchOn(context);
	}

	/** Sneaking uses it as a block item; otherwise switches in the air. */
	@Override
	public InteractionResult use(Level world, Player player, InteractionHand hand) {
		return sneaking(player) ? super.use(world, player, hand) : switchInAir(world, player);
	}

}
