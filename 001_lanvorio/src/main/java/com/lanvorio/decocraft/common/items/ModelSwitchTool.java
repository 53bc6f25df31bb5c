/*
 * Carries the model-cycling pipeline shared by switch-tool items. A use on a block first looks for
 * an underlay along the player's look and, if there is one, swaps its material for the one linked
 * from the material entry's modelswitch action. Otherwise it falls back to the clicked deco block,
 * redirecting fillers to their master, and calls that block's onToolModelSwitch with this
 * carrier's key. On the client each path stops at SUCCESS before touching the world; only the
 * server makes the change and returns CONSUME. Every path is gated by worksOn, and claims lets
 * other code ask the same question starting from an ItemStack.
 */
package com.lanvorio.decocraft.common.items;

import com.lanvorio.decocraft.common.DecoBenches;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.blocks.DecoAnimatedBlock;
import com.lanvorio.decocraft.common.blocks.DecoFillerBlock;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.common.properties.ConnectRules;
import com.lanvorio.decocraft.common.properties.ConnectShapes;
import com.lanvorio.decocraft.common.underlay.UnderlayData;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The shared model-cycling behaviour of switch tools, whether a {@link ToolModelSwitch} or another
 * item implementing this interface. Every carrier turns the entry's own modelswitch cycle, found by
 * {@link #switchKey()}. The interface carries only what is per-hand:
 *
 * <ul>
 *   <li>{@link #pack()} - the pack the tool belongs to; {@code null} for the default tool.</li>
 *   <li>{@link #switchKey()} - the name of the cycle the carrier turns ("tool_modelswitch" for the
 *       default tool).</li>
 *   <li>{@link #strokeSoundName()} - the hand's stroke sound; {@code null} = blocks.wool.place.</li>
 * </ul>
 */
public interface ModelSwitchTool {

    /** the pack the tool belongs to; null = the default tool. */
    @Nullable
    String pack();

    /** the name of the cycle this carrier turns: "tool_modelswitch" for the default tool. */
    String switchKey();

    /** the hand's stroke sound; null = blocks.wool.place. */
    @Nullable
    String strokeSoundName();

    @Nullable
    static ModelSwitchTool of(ItemStack stack) {
        // Returns the stack's item itself when it implements this interface, else null, so a null
        // result means the stack is not a switch tool at all.
        return stack.getItem() instanceof ModelSwitchTool t ? t : null;
    }

    /**
     * one rule for everything that asks "does this carrier claim this block": a {@link ToolModelSwitch}
     * or a carrier with no pack and the default key always claims; any other carrier claims only
     * entries it works on that switch under its key (a matching connect switch or its own cycle).
     */
    static boolean claims(ItemStack stack, @Nullable JsonContainer.Entry entry) {
        ModelSwitchTool tool = of(stack);
        // A stack that is not a carrier never claims, whatever the entry.
        if (tool == null) return false;
        // These two cases return true before worksOn is consulted, so they claim even a null entry
        // or one outside their pack.
        if (stack.getItem() instanceof ToolModelSwitch
                || (tool.pack() == null && "tool_modelswitch".equals(tool.switchKey()))) {
            return true;
        }
        // Any other carrier must first pass the DecoBenches gate for its pack and key.
        if (!tool.worksOn(entry)) return false;
        // A connect switch counts only when the entry's connect_switch names exactly this
        // carrier's key.
        if ((ConnectShapes.switchable(entry) || ConnectRules.switchable(entry))
                && tool.switchKey().equals(entry.connect_switch)) {
            return true;
        }
        // Failing that, the carrier claims only if the entry's script has a modelswitch action
        // under its key.
        return tool.switchOf(entry) != null;
    }

    /**
     * plays the hand's stroke sound at 1.0 / 1.0; without one (or with an unknown id),
     * blocks.wool.place at 0.5 / 1.2.
     */
    default void strokeSound(Level world, double x, double y, double z) {
        // An id that DecocraftBlock.soundEvent cannot resolve yields null, which falls through to
        // the wool sound just as a missing name does.
        SoundEvent se = strokeSoundName() != null ? DecocraftBlock.soundEvent(strokeSoundName()) : null;
        if (se != null) world.playSound(null, x, y, z, se, SoundSource.BLOCKS, 1.0F, 1.0F);
        else world.playSound(null, x, y, z, SoundEvents.WOOL_PLACE, SoundSource.BLOCKS, 0.5F, 1.2F);
    }

    /** can this entry be turned by this hand (see DecoBenches.toolWorksOn). */
    default boolean worksOn(@Nullable JsonContainer.Entry entry) {
        // Passes this carrier's pack and key along with the entry, so two carriers with different
        // keys can disagree on the same entry.
        return DecoBenches.toolWorksOn(pack(), entry, switchKey());
    }

    /** the entry script's modelswitch action for the key this carrier turns, or null. */
    @Nullable
    default JsonContainer.Action switchOf(@Nullable JsonContainer.Entry entry) {
        // A null entry or an entry without a script gives null, which callers read as "no cycle
        // for this key".
        return entry != null && entry.script != null ? entry.script.modelSwitch(switchKey()) : null;
    }

    /** the deco entry behind a block, any of the deco block classes; null = not a deco. */
    @Nullable
    static JsonContainer.Entry entryOf(Block block) {
        // Checks the deco block classes one by one; any other block, fillers included unless they
        // extend one of these, gives null.
        if (block instanceof DecocraftBlock db) return db.meta;
        if (block instanceof DecoAnimatedBlock da) return da.meta;
        if (block instanceof com.lanvorio.decocraft.common.blocks.RecordPlayerBlock) {
            return ((com.lanvorio.decocraft.common.blocks.RecordPlayerBlock) block).meta;
        }
        return null;
    }

    /**
     * after a switch: when the block state changed and the entry's own cycle declares no sound,
     * plays the hand's stroke sound.
     */
    private void blockStroke(Level world, BlockPos pos, BlockState before, JsonContainer.Entry entry) {
        // Block states are shared canonical instances, so reference equality tells whether the
        // switch changed anything; an unchanged block gets no sound.
        if (world.getBlockState(pos) == before) return;
        JsonContainer.Action sw = switchOf(entry);
        // The hand's sound plays only when the cycle has no action or its action names no sound.
        if (sw == null || sw.sound == null)
            strokeSound(world, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
    }

    /**
     * turns the underlay the player is looking at, or else the clicked deco block (fillers redirect
     * to their master block), to the next model of this carrier's cycle. The change runs on the
     * server; the client reports SUCCESS.
     */
    default InteractionResult switchOn(UseOnContext context) {
        Level world = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockState state = world.getBlockState(pos);
        com.lanvorio.decocraft.common.underlay.UnderlayManager um =
                com.lanvorio.decocraft.common.underlay.UnderlayManager.get(world);
        // an underlay along the player's look takes precedence over the clicked block
        BlockPos overlay = context.getPlayer() != null
                ? com.lanvorio.decocraft.common.underlay.UnderlayTargeting.pick(world, context.getPlayer())
                : null;
        // The underlay is checked before the filler redirect and the worksOn gate, so it wins even
        // when a switchable block was clicked.
        if (overlay != null) {
            if (world.isClientSide()) return net.minecraft.world.InteractionResult.SUCCESS;
            return switchUnderlay(world, overlay, um);
        }
        // Fillers are redirected to their master; if the master position is air, the filler's own
        // position and state are kept and usually fail the gate below.
        if (state.getBlock() instanceof DecoFillerBlock) {
            BlockPos master = DecoFillerBlock.masterOf(state, pos);
            BlockState ms = world.getBlockState(master);
            if (!ms.isAir()) {
                pos = master;
                state = ms;
            }
        }
        // This gate runs before the client check, so client and server both return PASS for
        // entries this hand cannot turn.
        if (!worksOn(entryOf(state.getBlock()))) return net.minecraft.world.InteractionResult.PASS;
        String sk = switchKey();
        if (state.getBlock() instanceof DecocraftBlock db) {
            if (world.isClientSide()) return net.minecraft.world.InteractionResult.SUCCESS;
            db.onToolModelSwitch(state, world, pos, sk);
            // The state passed here is the one read before the switch, which blockStroke compares
            // against the current state.
            blockStroke(world, pos, state, db.meta);
            return net.minecraft.world.InteractionResult.CONSUME;
        }
        if (state.getBlock() instanceof DecoAnimatedBlock da) {
            if (world.isClientSide()) return net.minecraft.world.InteractionResult.SUCCESS;
            da.onToolModelSwitch(state, world, pos, sk);
            blockStroke(world, pos, state, da.meta);
            return net.minecraft.world.InteractionResult.CONSUME;
        }
        if (state.getBlock() instanceof com.lanvorio.decocraft.common.blocks.DecoBedBlock db) {
            if (world.isClientSide()) return net.minecraft.world.InteractionResult.SUCCESS;
            db.onToolModelSwitch(state, world, pos, sk);
            blockStroke(world, pos, state, db.meta);
            return net.minecraft.world.InteractionResult.CONSUME;
        }
        if (state.getBlock() instanceof com.lanvorio.decocraft.common.blocks.RecordPlayerBlock rp) {
            if (world.isClientSide()) return net.minecraft.world.InteractionResult.SUCCESS;
            rp.onToolModelSwitch(state, world, pos, sk);
            blockStroke(world, pos, state, rp.meta);
            return net.minecraft.world.InteractionResult.CONSUME;
        }
        // Any other block type passes even after clearing the gate.
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** used in the air: turns the underlay the player is looking at, if any. */
    default InteractionResult switchInAir(Level world, Player player) {
        // Without a block context this path only ever reaches underlays; with nothing targeted the
        // use passes.
        BlockPos overlay = com.lanvorio.decocraft.common.underlay.UnderlayTargeting.pick(world, player);
        if (overlay == null) return net.minecraft.world.InteractionResult.PASS;
        if (world.isClientSide()) return net.minecraft.world.InteractionResult.SUCCESS;
        return switchUnderlay(world, overlay, com.lanvorio.decocraft.common.underlay.UnderlayManager.get(world));
    }

    private InteractionResult switchUnderlay(Level world, BlockPos pos, com.lanvorio.decocraft.common.underlay.UnderlayManager um) {
            UnderlayData data = um.getUnderlay(pos);
            // Positions without a valid underlay pass.
            if (!data.isValid()) return net.minecraft.world.InteractionResult.PASS;
            // the underlay's material entry runs its own cycle; its link names the next material
            String currentMat = data.getMaterialId();
            // The underlay's material id is looked up in MAT_TO_ENTRY; an unknown id or one this
            // hand may not turn passes.
            JsonContainer.Entry entry = com.lanvorio.decocraft.common.ModuleBlocks.MAT_TO_ENTRY.get(currentMat);
            if (entry == null || !worksOn(entry)) return net.minecraft.world.InteractionResult.PASS;
            JsonContainer.Action sw = switchOf(entry);
            // The action's link names the next material; without one there is nothing to switch
            // to.
            if (sw == null || sw.link == null) return net.minecraft.world.InteractionResult.PASS;
            String newMat = sw.link;
            // The linked material must itself be registered, or the switch is refused rather than
            // writing an unknown material.
            if (!com.lanvorio.decocraft.common.ModuleBlocks.MAT_TO_ENTRY.containsKey(newMat))
                return net.minecraft.world.InteractionResult.PASS;
            JsonContainer.Entry newEntry = com.lanvorio.decocraft.common.ModuleBlocks.MAT_TO_ENTRY.get(newMat);
            // The new underlay keeps the old facing and takes its model from the new entry; with
            // material A linking to B, one click gives B's model, and B's own link drives the next
            // click.
            final UnderlayData nd = new UnderlayData(newEntry.model, newMat, data.getFacing());
            um.setUnderlay(pos, nd);
            com.lanvorio.decocraft.common.blocks.DecoLift.refresh(world, pos);
            // The replacement is sent to every player in this level so their clients show the new
            // underlay.
            if (world instanceof net.minecraft.server.level.ServerLevel sl) {
                com.lanvorio.decocraft.network.server.SSyncUnderlayAdd pkt =
                        com.lanvorio.decocraft.network.server.SSyncUnderlayAdd.createPacket(pos, nd);
                for (net.minecraft.server.level.ServerPlayer p : sl.players())
                    com.lanvorio.decocraft.network.DecocraftPacketHandler.sendToPlayer(pkt, p);
            }
            // Unlike blockStroke, the underlay path always plays the hand's sound, whatever the
            // action declares.
            strokeSound(world, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
            return net.minecraft.world.InteractionResult.CONSUME;
    }
}
