/*
 * Defines the block that opens the decobench screen and always carries a DecobenchTileEntity. When
 * a player uses it on the side where field_72995_K is false, the container provider taken from the
 * state is handed to the player. func_220052_b builds such a provider, whose factory creates a
 * DecobenchContainer tied to the block's world and position, so the container can find the tile
 * entity there.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.containers.DecobenchContainer;
import com.lanvorio.decocraft.common.tileentities.DecobenchTileEntity;
import com.lanvorio.decocraft.models.bbmodel.BBModel;

import javax.annotation.Nullable;

import net.minecraft.block.BlockState;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.inventory.container.INamedContainerProvider;
import net.minecraft.inventory.container.SimpleNamedContainerProvider;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.Hand;
import net.minecraft.util.IWorldPosCallable;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.text.TranslationTextComponent;
import net.minecraft.world.IBlockReader;
import net.minecraft.world.World;

public class DecobenchBlock extends DecocraftBlock{

	public DecobenchBlock(JsonContainer.Entry meta, BBModel model) {
		super(meta, model);
	}
	
    /**
     * Gives a new DecobenchTileEntity on each call; because hasTileEntity is true for every state,
     * each placed block gets one.
     */
    @Override
    @Nullable
    public TileEntity func_196283_a_(IBlockReader p_196283_1_) {
       return new DecobenchTileEntity();
    }
    
    @Override
    public boolean hasTileEntity(BlockState state) {
    	return true;
    }
	
    @Override
    public ActionResultType func_225533_a_(BlockState state, World level, BlockPos pos, PlayerEntity player, Hand hand, BlockRayTraceResult hit) {
        // Returns SUCCESS without opening anything when field_72995_K is set; only the other side
        // opens the container, returning CONSUME.
        if (level.field_72995_K) {
           return ActionResultType.SUCCESS;
        } else {
           player.func_213829_a(state.func_215699_b(level, pos));
           return ActionResultType.CONSUME;
        }
     }

    public INamedContainerProvider func_220052_b(BlockState state, World level, BlockPos pos) {
       // The lambda runs once per opening, so each container gets its own id and the opener's
       // inventory, while level and pos are captured from this call.
       return new SimpleNamedContainerProvider((containerId, inventory, playerEntity) -> {
          return new DecobenchContainer(containerId, inventory, IWorldPosCallable.func_221488_a(level, pos));
       }, new TranslationTextComponent("PLOP"));
    }
}
