/*
 * Handles use of a storage-type deco block. When its on_use script gives a two-value storage size,
 * a plain click swaps the block to its linked variant and opens the storage menu if the link name
 * marks an open variant. A crouching click runs shift_on_use, and other blocks with an on_use
 * script just run it. The same storage test decides whether a DecoStorageTileEntity is created,
 * sized by storage[0] and storage[1]. Tool model switches swap to the linked variant while
 * DecoStorageTileEntity is flagged as swapping at that position.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.tileentities.DecoStorageTileEntity;
import com.lanvorio.decocraft.models.bbmodel.BBModel;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class DecoStorageBlock extends DecocraftBlock {

    public DecoStorageBlock(JsonContainer.Entry meta, BBModel model, ResourceKey<Block> blockKey) {
        super(meta, model, blockKey);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState blockState, Level level, BlockPos blockPos, Player player,
            BlockHitResult blockHitResult) {
        // Crouching with a shift_on_use script takes priority; crouching without one falls through
        // to PASS.
        if (player.isCrouching() && meta.script != null && meta.script.shift_on_use != null) {
            if (!level.isClientSide()) {
                script(level, blockPos, blockState, meta.script.shift_on_use, player);
            }
            return InteractionResult.SUCCESS;
        }
        if (!player.isCrouching()) {
            // Storage needs exactly two values; any other length makes the block behave like a
            // plain on_use script block.
            boolean hasStorage = meta != null && meta.script != null
                    && meta.script.on_use != null && meta.script.on_use.storage != null
                    && meta.script.on_use.storage.length == 2;
            if (hasStorage) {
                if (!level.isClientSide()) {
                    String linkName = meta.script.on_use.link;
                    // Without an explicit link, the name is derived by toggling the _open suffix:
                    // crate gives crate_open and crate_open gives crate, with 5 being the length
                    // of _open.
                    if (linkName == null) {
                        String blockName = getBlockName();
                        linkName = blockName.endsWith("_open")
                                ? blockName.substring(0, blockName.length() - 5)
                                : blockName + "_open";
                    }
                    // The lookup only checks that the linked block exists; scriptLink performs the
                    // swap itself.
                    Block target = ModuleBlocks.DECOBLOCKS.get(linkName);
                    if (target != null) {
                        // Swap closed<->open variants; the sound plays only on an actual swap.
                        scriptLink(level, blockPos, blockState, linkName);
                        // The state is read again after scriptLink, so the sound plays against
                        // whatever block now stands here.
                        BlockState currentState = level.getBlockState(blockPos);
                        if (meta.script.on_use.sound != null) {
                            scriptSound(level, blockPos, currentState, meta.script.on_use.sound);
                        }
                    }
                    // Open the menu whenever the link target is an open variant.
                    boolean targetIsOpen = linkName.endsWith("_open") || linkName.contains("_open_");
                    if (targetIsOpen) {
                        // Read after any swap, so this is whatever block entity stands here now;
                        // anything other than a DecoStorageTileEntity opens no menu.
                        BlockEntity blockEntity = level.getBlockEntity(blockPos);
                        if (blockEntity instanceof DecoStorageTileEntity storage) {
                            // Width, height and colour are written in this order, so the reading
                            // side must read them back in the same order.
                            player.openMenu(storage, buf -> {
                                buf.writeInt(storage.getWidth());
                                buf.writeInt(storage.getHeight());
                                buf.writeUtf(storage.colour());
                            });
                        }
                    }
                }
                return InteractionResult.SUCCESS;
            } else if (meta != null && meta.script != null && meta.script.on_use != null) {
                if (!level.isClientSide()) {
                    script(level, blockPos, blockState, meta.script.on_use, player);
                }
                return InteractionResult.SUCCESS;
            }
        }
        return InteractionResult.PASS;
    }

    /** The entry's decoref, else its material, else an empty string. */
    private String getBlockName() {
        // Returns an empty string rather than null, so callers can use endsWith and substring
        // without a null check.
        if (meta == null) return "";
        return meta.decoref != null ? meta.decoref
                : (meta.material != null ? meta.material : "");
    }

    /** The closed variant name (the name without {@code _open}), or null if this isn't an open variant. */
    public String getClosedVariantName() {
        // For crate_open this gives crate; a name without the suffix gives null.
        String name = getBlockName();
        if (name.endsWith("_open")) {
            return name.substring(0, name.length() - 5);
        }
        return null;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Uses the same two-value storage test as useWithoutItem, so a block that opens a menu
        // also gets a storage block entity sized by storage[0] and storage[1].
        if (meta.script != null && meta.script.on_use != null
                && meta.script.on_use.storage != null
                && meta.script.on_use.storage.length == 2) {
            return new DecoStorageTileEntity(
                    ModuleTileEntities.DECO_STORAGE.get(),
                    pos, state,
                    meta.script.on_use.storage[0],
                    meta.script.on_use.storage[1]
            );
        }
        return super.newBlockEntity(pos, state);
    }

    @Override
    public boolean hasTileEntity(BlockState state) {
        // Mirrors newBlockEntity: a two-value storage always needs a block entity, and otherwise
        // the superclass decides.
        if (meta != null && meta.script != null && meta.script.on_use != null
                && meta.script.on_use.storage != null
                && meta.script.on_use.storage.length == 2) {
            return true;
        }
        return super.hasTileEntity(state);
    }

    /**
     * Switches this block to the {@code link}ed variant of the script's model-switch action for
     * {@code switchKey}, keeping its facing, then plays the action's sound and animations.
     */
    @Override
    public void onToolModelSwitch(BlockState state, Level level, BlockPos pos, String switchKey) {
        // Nothing happens without meta, a script, a matching model-switch action, a link or a
        // registered target block.
        com.lanvorio.decocraft.common.JsonContainer.Action cycle =
                (meta == null || meta.script == null) ? null : meta.script.modelSwitch(switchKey);
        if (cycle == null || cycle.link == null) return;
        Block target = ModuleBlocks.DECOBLOCKS.get(cycle.link);
        if (target == null) return;
        // Only the horizontal facing is carried over; every other property of the target starts at
        // its default.
        net.minecraft.core.Direction facing =
                state.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING);
        BlockState newState = target.defaultBlockState()
                .setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING, facing);
        // markSwapping and clearSwapping bracket the setBlock, so DecoStorageTileEntity can tell
        // that this one replacement at pos is a variant swap.
        DecoStorageTileEntity.markSwapping(pos);
        // These flags send the change to clients and apply it immediately.
        level.setBlock(pos, newState, Block.UPDATE_CLIENTS | Block.UPDATE_IMMEDIATE);
        DecoStorageTileEntity.clearSwapping(pos);
        if (cycle.sound != null) scriptSound(level, pos, newState, cycle.sound);
        if (cycle.animations != null) scriptAnimations(level, pos, newState, cycle.animations);
    }
}
