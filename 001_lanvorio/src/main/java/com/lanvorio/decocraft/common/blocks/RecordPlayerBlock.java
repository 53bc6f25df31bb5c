/*
 * A jukebox-style deco block whose state carries horizontal facing and HAS_RECORD, while the disc
 * and playback live in RecordPlayerTileEntity, ticked on every tick. Using a disc item swaps it
 * in, hands back the old disc, switches to the playing animation and starts playback. An empty
 * hand cycles the animation and plays only when the result is the playing animation, and crouching
 * ejects the disc. Every state-changing path writes HAS_RECORD with setBlock and sends a block
 * update so clients redraw. onToolModelSwitch swaps in a linked variant and carries the entity's
 * state over, and breaking drops the disc.
 */
package com.lanvorio.decocraft.common.blocks;

import com.mojang.serialization.MapCodec;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.tileentities.RecordPlayerTileEntity;
import com.lanvorio.decocraft.models.bbmodel.BBModel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public class RecordPlayerBlock extends Block implements EntityBlock {
    /**
     * Instances need an entry and a model the codec cannot supply, so decoding one always throws.
     */
    public static final MapCodec<RecordPlayerBlock> CODEC = MapCodec.unit(() -> {
        throw new UnsupportedOperationException("RecordPlayerBlock cannot be created from codec");
    });

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    public final JsonContainer.Entry meta;
    public final BBModel model;

    public RecordPlayerBlock(JsonContainer.Entry meta, BBModel model, ResourceKey<Block> blockKey) {
        super(getProperties(meta, blockKey));
        this.meta = meta;
        this.model = model;
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
                .setValue(BlockStateProperties.HAS_RECORD, false));
    }

    private static BlockBehaviour.Properties getProperties(JsonContainer.Entry meta, ResourceKey<Block> blockKey) {
        BlockBehaviour.Properties settings;
        // Passable entries get no collision; the others keep collision but use noOcclusion. Both
        // use stone map colour and strength 0.5.
        if (meta.passable) {
            settings = BlockBehaviour.Properties.of()
                    .mapColor(MapColor.STONE)
                    .strength(0.5f)
                    .noCollision()
                    .setId(blockKey);
        } else {
            settings = BlockBehaviour.Properties.of()
                    .mapColor(MapColor.STONE)
                    .strength(0.5f)
                    .noOcclusion()
                    .setId(blockKey);
        }
        if (meta.lighting > 0) {
            // Added only for a positive lighting value; every state gets that same light level.
            settings = settings.lightLevel(state -> meta.lighting);
        }
        return settings;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.HAS_RECORD);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Facing the opposite of the placer's horizontal direction turns the front toward the
        // player.
        return this.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, ctx.getHorizontalDirection().getOpposite())
                .setValue(BlockStateProperties.HAS_RECORD, false);
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(BlockStateProperties.HORIZONTAL_FACING,
                rotation.rotate(state.getValue(BlockStateProperties.HORIZONTAL_FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is done as the rotation that the mirror gives for the current facing.
        return state.rotate(mirror.getRotation(state.getValue(BlockStateProperties.HORIZONTAL_FACING)));
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RecordPlayerTileEntity(ModuleTileEntities.JUKEBOX_TE.get(), pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // The ticker is returned on both sides and for any type, so the instanceof check is what
        // keeps it to record player entities.
        return (lvl, pos, st, be) -> {
            if (be instanceof RecordPlayerTileEntity recordPlayer) {
                recordPlayer.tick();
            }
        };
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // No block model is drawn for any state.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (!(blockEntity instanceof RecordPlayerTileEntity recordPlayer)) {
            // Without the expected block entity the use passes on.
            return InteractionResult.PASS;
        }

        if (player.isCrouching()) {
            // Only the server ejects, and only when a disc is held; playback is stopped before the
            // disc leaves.
            if (!level.isClientSide() && recordPlayer.hasDisc()) {
                recordPlayer.stopPlaying();
                ItemStack disc = recordPlayer.ejectDisc();
                if (!disc.isEmpty()) {
                    player.getInventory().placeItemBackInInventory(disc);
                }
                // Reset to the default animation, or "idle" when there is none
                String defaultAnim = meta.default_animation != null ? meta.default_animation : "idle";
                recordPlayer.setAnimationName(defaultAnim);
                recordPlayer.setChanged();
                // UPDATE_ALL notifies neighbours and clients; the update call then passes the old
                // and new states.
                level.setBlock(pos, state.setValue(BlockStateProperties.HAS_RECORD, false), Block.UPDATE_ALL);
                level.sendBlockUpdated(pos, state, level.getBlockState(pos), Block.UPDATE_ALL);
                return InteractionResult.SUCCESS;
            }
            // Crouching on the client, or with no disc, still claims the use so it does not pass
            // on.
            return level.isClientSide() ? InteractionResult.CONSUME : InteractionResult.SUCCESS;
        }

        if (!level.isClientSide()) {
            // The animation is cycled first, and playback then follows whether the new one equals
            // the playing animation.
            recordPlayer.cycleAnimation();
            String currentAnim = recordPlayer.getAnimationName();
            String playingAnim = recordPlayer.getPlayingAnimationName();
            
            // Only play if the new animation is the playable one
            if (playingAnim != null && playingAnim.equals(currentAnim)) {
                // Check for disc and start playing
                if (recordPlayer.hasDisc()) {
                    recordPlayer.startPlaying();
                }
            } else {
                recordPlayer.stopPlaying();
            }
            // HAS_RECORD is resynced to hasDisc after every cycle.
            level.setBlock(pos, state.setValue(BlockStateProperties.HAS_RECORD, recordPlayer.hasDisc()), Block.UPDATE_ALL);
            level.sendBlockUpdated(pos, state, level.getBlockState(pos), Block.UPDATE_ALL);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                   InteractionHand hand, BlockHitResult hit) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        // Items without the JUKEBOX_PLAYABLE component get the default behaviour.
        if (!(blockEntity instanceof RecordPlayerTileEntity recordPlayer) || !stack.has(DataComponents.JUKEBOX_PLAYABLE)) {
            return super.useItemOn(stack, state, level, pos, player, hand, hit);
        }

        if (level.isClientSide()) {
            // The client only claims the use; the swap itself runs on the server.
            return InteractionResult.CONSUME;
        }

        // A copy taken before shrinking goes in, so reducing the hand stack does not affect the
        // inserted disc, and the previous disc is returned to the inventory.
        ItemStack oldDisc = recordPlayer.swapDisc(stack.copy());
        if (!oldDisc.isEmpty()) {
            player.getInventory().placeItemBackInInventory(oldDisc);
        }
        stack.shrink(1);

        // Switch to the playable animation when there is one
        String playingAnim = recordPlayer.getPlayingAnimationName();
        // Without a playing animation the current animation stays.
        if (playingAnim != null) {
            recordPlayer.setAnimationName(playingAnim);
        }
        recordPlayer.setChanged();
        level.setBlock(pos, state.setValue(BlockStateProperties.HAS_RECORD, true), Block.UPDATE_ALL);
        level.sendBlockUpdated(pos, state, level.getBlockState(pos), Block.UPDATE_ALL);
        // Start playing the new disc
        recordPlayer.startPlaying();
        return InteractionResult.SUCCESS;
    }

    /**
     * Model-switch tool: when the deco's script has a model switch action for the key,
     * replace this block with the record player its {@code link} names, keeping facing,
     * disc, animation, sub-rotation and playback.
     */
    public void onToolModelSwitch(BlockState state, Level level, BlockPos pos, String switchKey) {
        if (level.isClientSide()) return;
        // Does nothing without a script or without a model switch action for switchKey.
        JsonContainer.Action cycle = meta != null && meta.script != null ? meta.script.modelSwitch(switchKey) : null;
        if (cycle == null) return;
        String link = cycle.link;
        if (link == null || link.isEmpty()) return;

        Block target = ModuleBlocks.DECOBLOCKS.get(link);
        // The link must name a registered RecordPlayerBlock; otherwise the block stays as is.
        if (!(target instanceof RecordPlayerBlock)) return;

        // Pull BE state out before we replace the block.
        ItemStack savedDisc = ItemStack.EMPTY;
        boolean wasPlaying = false;
        String savedAnim = null;
        // -1 marks that there is no saved sub-rotation; it is restored only when 0 or above.
        int savedSubRotation = -1;
        BlockEntity oldEntity = level.getBlockEntity(pos);
        if (oldEntity instanceof RecordPlayerTileEntity oldPlayer) {
            wasPlaying = oldPlayer.isShouldBePlaying();
            savedAnim = oldPlayer.getAnimationName();
            savedSubRotation = oldPlayer.getSubRotation();
            // Playback is stopped and the disc taken out before setBlock replaces the entity, so
            // the disc carries over in savedDisc.
            oldPlayer.stopPlaying();
            savedDisc = oldPlayer.ejectDisc();
        }

        Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        // HAS_RECORD is copied from the old state along with facing.
        boolean hasRecord = state.getValue(BlockStateProperties.HAS_RECORD);
        BlockState newState = target.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, facing)
                .setValue(BlockStateProperties.HAS_RECORD, hasRecord);
        level.setBlock(pos, newState, Block.UPDATE_ALL);
        
        // The new entity is fetched after setBlock has created it.
        BlockEntity newEntity = level.getBlockEntity(pos);
        if (newEntity instanceof RecordPlayerTileEntity newPlayer) {
            if (!savedDisc.isEmpty()) newPlayer.insertDisc(savedDisc);
            if (savedAnim != null) newPlayer.setAnimationName(savedAnim);
            if (savedSubRotation >= 0) newPlayer.setSubRotation(savedSubRotation);
            // If it was playing, resume playing the disc
            if (wasPlaying && !savedDisc.isEmpty()) {
                newPlayer.startPlaying();
            }
            newPlayer.setChanged();
        }
        level.sendBlockUpdated(pos, newState, newState, Block.UPDATE_ALL);
        // Played with a null player, so every nearby player hears it.
        level.playSound(null, pos, SoundEvents.WOOL_PLACE, SoundSource.BLOCKS, 0.5f, 1.2f);
    }

    /**
     * Drop the held disc when a player breaks the block.
     */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof RecordPlayerTileEntity recordPlayer) {
            if (!level.isClientSide()) {
                // Server only: the held disc is ejected and dropped at the block before the
                // default break handling.
                ItemStack disc = recordPlayer.ejectDisc();
                if (!disc.isEmpty()) {
                    popResource(level, pos, disc);
                }
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }
}
