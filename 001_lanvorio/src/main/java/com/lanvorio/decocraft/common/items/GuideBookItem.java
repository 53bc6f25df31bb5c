/*
 * The guide book item. Using it opens the guidebook screen on the client through a hook that the
 * client setup fills in, so this common class names no client class; the server does nothing.
 */
package com.lanvorio.decocraft.common.items;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public class GuideBookItem extends Item {

	/** Opens the guidebook screen; set by the client setup, a no-op elsewhere. */
	public static Runnable clientScreenOpener = () -> {};

	public GuideBookItem(Item.Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		if (level.isClientSide()) {
			clientScreenOpener.run();
		}
		return InteractionResult.SUCCESS;
	}
}
