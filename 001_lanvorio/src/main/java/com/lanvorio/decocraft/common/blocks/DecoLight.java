/*
 * Lights whose entry toggles light get a LIT property that turns their emission on and off.
 * toggles and startsLit decide from the entry's script whether a lamp switches and what state it
 * starts in; emission reads LIT back for the light level, and toggle flips it on the server.
 * legacyEntry builds the hidden "_on" entry that stands for an old lit block, and convertLegacy
 * swaps such a block for its lamp, switched on. stripModelSuffix maps the unlit model path back to
 * its base path.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.JsonContainer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import org.jetbrains.annotations.Nullable;

/**
 * Toggleable lights: the LIT property switches the light emission on and off, and legacy
 * {@code _on} blocks are converted into the lit state of their lamp.
 */
public final class DecoLight {
    private DecoLight() {
    }

    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    /** Suffix of the legacy lit decorefs. */
    public static final String LEGACY_ON_SUFFIX = "_on";
    /** Suffix of the unlit model variant's path. */
    public static final String OFF_MODEL_SUFFIX = "__off";

    public static boolean toggles(JsonContainer.@Nullable Entry entry) {
        // A lamp toggles only if its light level is above zero and either its plain use or its
        // shift use has toggle_light set.
        return entry != null && entry.script != null && entry.script.light > 0
                && ((entry.script.on_use != null && entry.script.on_use.toggle_light)
                || (entry.script.shift_on_use != null && entry.script.shift_on_use.toggle_light));
    }

    /** A toggling light starts lit unless its plain use toggles the light. */
    public static boolean startsLit(JsonContainer.@Nullable Entry entry) {
        // Example: a lamp that toggles only on shift use has a plain use without toggle_light, so
        // it starts lit.
        return toggles(entry) && (entry.script.on_use == null || !entry.script.on_use.toggle_light);
    }

    /** A light that is switched off emits nothing. */
    public static int emission(JsonContainer.Entry meta, BlockState state) {
        // States without LIT always emit the entry's lighting.
        if (state.hasProperty(LIT) && !state.getValue(LIT)) return 0;
        return meta.lighting;
    }

    /** Server-side toggle of the LIT property. */
    public static void toggle(Level level, BlockPos pos, BlockState state) {
        if (level.isClientSide() || !state.hasProperty(LIT)) return;
        // cycle flips the boolean.
        level.setBlock(pos, state.cycle(LIT), Block.UPDATE_ALL);
    }

    /**
     * Builds the hidden legacy {@code _on} entry for a lamp: it drops the lamp and has an
     * empty plain-use action.
     */
    public static JsonContainer.Entry legacyEntry(JsonContainer.Entry lamp, String lampId) {
        var legacy = new JsonContainer.Entry(lamp);
        // Example: lamp id "lamp" gives the decoref "lamp_on".
        legacy.decoref = lampId + LEGACY_ON_SUFFIX;
        legacy.hidden = true;
        legacy.loot = lampId;
        legacy.legacy_lit_of = lampId;
        legacy.script.on_use = new JsonContainer.Action();
        return legacy;
    }

    /**
     * Replaces a legacy {@code _on} block with its lamp and switches the lamp on.
     */
    public static void convertLegacy(Level level, BlockPos pos, BlockState state, String lampId) {
        if (level.isClientSide()) return;
        // After scriptLink, the block at pos is the lamp, so the state passed in is stale and must
        // be read again.
        DecocraftBlock.scriptLink(level, pos, state, lampId);
        // The block now at the position is the lamp; set it lit.
        BlockState linked = level.getBlockState(pos);
        if (linked.hasProperty(DecoLight.LIT)) {
            level.setBlock(pos, linked.setValue(DecoLight.LIT, true), Block.UPDATE_ALL);
        }
    }

    /** Strips the unlit-variant suffix from a model path. */
    public static String stripModelSuffix(String path) {
        // Example: "lamp__off" becomes "lamp".
        return path.endsWith(OFF_MODEL_SUFFIX)
                ? path.substring(0, path.length() - OFF_MODEL_SUFFIX.length())
                : path;
    }
}
