/*
 * Item for any decoration block, and the base of the tool and blueprint block items. Its crafting
 * cost is read once from the block's entry and model: each colour is crafting_color / 100 × 32
 * when all three are set (else -1), and the material is the hit box's bounding volume rounded up
 * and clamped to 1..10. An underlayer's item lays an underlay rather than a block, but for a
 * mirror's, which places its MirrorBlock. placeSound plays a block's placing sound for code that
 * places blocks without this item's own placement. Its tooltip takes DecoTooltip's tags and card.
 */
package com.lanvorio.decocraft.common.items;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.blocks.DecoLift;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.common.underlay.UnderlayData;
import com.lanvorio.decocraft.common.underlay.UnderlayManager;
import com.lanvorio.decocraft.network.DecocraftPacketHandler;
import com.lanvorio.decocraft.network.server.SSyncUnderlayAdd;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

public class DecoBlockItem extends BlockItem implements CraftableItem {

	private static final float CRAFTING_SCALE = 32;

	private int material = 1;
	private int red = -1;
	private int green = -1;
	private int blue = -1;

	public DecoBlockItem(Block block, Item.Properties properties) {
		super(block, properties);
		// Null for a block without an entry, which keeps the default cost.
		JsonContainer.Entry meta = DecoTooltip.entryOf(this);
		if (meta == null) return;
		if (meta.crafting_color[0] >= 0 && meta.crafting_color[1] >= 0 && meta.crafting_color[2] >= 0) {
			this.red = Math.round(meta.crafting_color[0] / 100 * CRAFTING_SCALE);
			this.green = Math.round(meta.crafting_color[1] / 100 * CRAFTING_SCALE);
			this.blue = Math.round(meta.crafting_color[2] / 100 * CRAFTING_SCALE);
		}
		try {
			// The volume is rounded up, then clamped. For example, 0.5 gives 1, 8 gives 8 and 27
			// gives 10.
			AABB bounds = DecocraftBlock.parseHitBox(meta, ModuleBlocks.bbModel(meta.model))[0].bounds();
			this.material = Math.min(Math.max((int) Math.ceil(bounds.getXsize() * bounds.getYsize() * bounds.getZsize()), 1), 10);
		} catch (RuntimeException e) {
			// An empty or unreadable hit box keeps the cost of one unit.
		}
	}

	@Override public int getRed() { return this.red; }
	@Override public int getGreen() { return this.green; }
	@Override public int getBlue() { return this.blue; }
	@Override public int getMaterial() { return this.material; }

	/**
	 * An underlayer is laid as an underlay in the cell it would take, under whatever is placed
	 * there later; one that lifts raises what stands there. A cell with an underlay refuses another.
	 */
	@Override
	public InteractionResult place(BlockPlaceContext context) {
		JsonContainer.Entry meta = DecoTooltip.entryOf(this);
		// A mirror underlayer is a block of its own (MirrorBlock), placed as blocks are.
		if (meta == null || !"underlayer".equals(meta.type) || meta.mirror) return super.place(context);
		Level level = context.getLevel();
		BlockPos pos = context.getClickedPos();
		UnderlayManager underlays = UnderlayManager.get(level);
		if (!context.canPlace() || underlays.hasUnderlay(pos)) return InteractionResult.FAIL;
		if (level instanceof ServerLevel server) {
			UnderlayData data = new UnderlayData(meta.model, meta.decoref != null ? meta.decoref : meta.material,
					context.getHorizontalDirection().getOpposite());
			underlays.setUnderlay(pos, data);
			DecoLift.refresh(level, pos);
			SSyncUnderlayAdd packet = SSyncUnderlayAdd.createPacket(pos, data);
			for (ServerPlayer player : server.players()) DecocraftPacketHandler.sendToPlayer(packet, player);
		}
		placeSound(level, context.getPlayer(), pos, getBlock().defaultBlockState());
		context.getItemInHand().consume(1, context.getPlayer());
		return InteractionResult.SUCCESS;
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> text, TooltipFlag flag) {
		super.appendHoverText(stack, context, display, text, flag);
		// DecoTooltip lines come after the vanilla ones.
		DecoTooltip.append(this, text);
	}

	@Override
	public Optional<TooltipComponent> getTooltipImage(ItemStack stack) {
		Optional<TooltipComponent> supplied = DecoTooltip.image(this);
		// Vanilla's image is used only when DecoTooltip supplies none.
		return supplied.isPresent() ? supplied : super.getTooltipImage(stack);
	}

	/** Plays the placing sound of {@code state} at {@code pos}, as placing a block item does; a null player lets everyone hear it. */
	public static void placeSound(Level level, @Nullable Player player, BlockPos pos, BlockState state) {
		SoundType sound = state.getSoundType();
		level.playSound(player, pos, sound.getPlaceSound(), SoundSource.BLOCKS, (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
	}
}
