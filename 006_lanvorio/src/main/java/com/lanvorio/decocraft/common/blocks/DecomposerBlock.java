/*
 * Defines the block that opens the decomposer screen and always carries a DecomposerTileEntity. On
 * the side where field_72995_K is false, using it hands the player the container provider taken
 * from the state. func_220052_b builds a provider whose factory makes a DecomposerContainer bound
 * to this world and position, so the container can reach the tile entity at that spot.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.containers.DecomposerContainer;
import com.lanvorio.decocraft.common.tileentities.DecomposerTileEntity;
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

public class DecomposerBlock extends DecocraftBlock{

	public DecomposerBlock(JsonContainer.Entry meta, BBModel model) {
		super(meta, model);
	}
	
    /**
     * Creates a separate DecomposerTileEntity per call; hasTileEntity returning true for all
     * states makes every placed block hold one.
     */
    @Override
    @Nullable
    public TileEntity func_196283_a_(IBlockReader p_196283_1_) {
       return new DecomposerTileEntity();
    }
    
    @Override
    public boolean hasTileEntity(BlockState state) {
    	return true;
    }
	
    @Override
    public ActionResultType func_225533_a_(BlockState state, World level, BlockPos pos, PlayerEntity player, Hand hand, BlockRayTraceResult hit) {
        // With field_72995_K set, nothing opens and SUCCESS is returned; the container is opened
        // only on the other side, which answers CONSUME.
        if (level.field_72995_K) {
           return ActionResultType.SUCCESS;
        } else {
           player.func_213829_a(state.func_215699_b(level, pos));
           return ActionResultType.CONSUME;
        }
     }

    public INamedContainerProvider func_220052_b(BlockState state, World level, BlockPos pos) {
       // Each opening runs this lambda with its own container id and player inventory; level and
       // pos come from the enclosing call.
       return new SimpleNamedContainerProvider((containerId, inventory, playerEntity) -> {
          return new DecomposerContainer(containerId, inventory, IWorldPosCallable.func_221488_a(level, pos));
       }, new TranslationTextComponent("PLOP"));
    }

}
