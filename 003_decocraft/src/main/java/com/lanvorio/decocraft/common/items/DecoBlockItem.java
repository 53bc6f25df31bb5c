package com.lanvorio.decocraft.common.items;

import com.lanvorio.decocraft.common.blocks.DecocraftBlock;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;

/**
 * Item for a DecocraftBlock. Red, green and blue stay -1 unless all three crafting colors are
 * non-negative.
 */
public class DecoBlockItem extends BlockItem {
	
	private static final float CRAFTING_SCALE = 32;
	
	private int material = -1;
	private int red = -1;
	private int green = -1;
	private int blue = -1;
	
	public DecoBlockItem(Block block, Item.Properties properties) {
		super(block, properties);
		
		// The block must be a DecocraftBlock, or this cast throws.
		DecocraftBlock decoblock = ((DecocraftBlock)block);
		
		if (decoblock.meta.crafting_color[0] >= 0 &&
			decoblock.meta.crafting_color[1] >= 0 &&
			decoblock.meta.crafting_color[2] >= 0) {
			this.red   = Math.round(decoblock.meta.crafting_color[0]/100 * CRAFTING_SCALE);
			this.green = Math.round(decoblock.meta.crafting_color[1]/100 * CRAFTING_SCALE);
			this.blue  = Math.round(decoblock.meta.crafting_color[2]/100 * CRAFTING_SCALE);
		}
		
		try
		{
			// material cost: bounding box volume, clamped to 1..10
			AABB bounds = decoblock.getShape()[0].m_83215_();
			// The volume is rounded up, then clamped. For example, 0.5 gives 1, 8 gives 8 and 27
			// gives 10.
			material = Math.min(
					Math.max(
							(int)Math.ceil((
									bounds.f_82291_ - bounds.f_82288_) * 
									(bounds.f_82292_ - bounds.f_82289_) * 
									(bounds.f_82293_ - bounds.f_82290_)
									), 1),10);
		}
		catch (UnsupportedOperationException e) {
			System.out.println(String.format("%s %s", e, decoblock));
			// Shapes that throw here still cost one unit, so the material is always in the range
			// 1..10 once construction finishes.
			material = 1;
		}
		
	}
	
	public int getRed() { return this.red; }
	public int getGreen() { return this.green; }
	public int getBlue() { return this.blue; }
	public int getMaterial() { return this.material; }
}
