package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.Decofabric;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.properties.DecoProperty;
import com.lanvorio.decocraft.common.tileentities.DecocraftTileEntity;
import com.lanvorio.decocraft.models.bbmodel.BBModel;

import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1750;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2464;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_3222;
import net.minecraft.class_3726;
import net.minecraft.class_3965;

import org.jetbrains.annotations.Nullable;

public class DecoBedBlock extends DecocraftBlock {
    public DecoBedBlock(JsonContainer.Entry meta, BBModel model) {
        super(meta, model);
        // BED starts at 0 alongside the facing set by the parent.
        this.method_9590((class_2680)((class_2680)((class_2680)this.field_10647.method_11664())
                .method_11657(class_2741.field_12481, class_2350.field_11043))
                .method_11657(DecoProperty.BED, 0));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        // The parent's properties are registered first. BED must be added here because the
        // constructor sets it on the default state.
        super.method_9515(builder);
        builder.method_11667(DecoProperty.BED);
    }

    @Nullable
    @Override
    public class_2680 method_9605(class_1750 context) {
        // A null from the parent passes through unchanged. Otherwise BED is reset to 0 on every
        // placement.
        class_2680 baseState = super.method_9605(context);
        if (baseState != null) {
            return (class_2680) baseState.method_11657(DecoProperty.BED, 0);
        }
        return null;
    }

    @Override
    public class_2464 method_9604(class_2680 state) {
        return class_2464.field_11458;
    }

    @Override
    public void method_9612(class_2680 state, class_1937 level, class_2338 pos, class_2248 block, class_2338 pos2, boolean notify) {
        super.method_9612(state, level, pos, block, pos2, notify);
    }

    @Override
    protected class_1269 method_55766(class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_3965 hitResult) {
        // only handled on the server
        if (level.field_9236) {
            return class_1269.field_21466;
        }

        // run the bed script
        if (meta.script != null && meta.script.on_use != null) {
            // The script runs before the dimension check, so it still runs when the bed is about
            // to explode.
            DecocraftBlock.script(level, pos, state, meta.script.on_use);
        }

        // check the level
        if (!level.method_8597().comp_648()) {
            // destroy the bed
            level.method_8650(pos, false);
            // explode the bed
            level.method_8537(
                    null,
                    pos.method_10263() + 0.5,
                    pos.method_10264() + 0.5,
                    pos.method_10260() + 0.5,
                    5.0F,
                    true,
                    class_1937.class_7867.field_40889
            );

            return class_1269.field_5812;
        }

        // make sure the player is a server player
        if (player instanceof class_3222 serverPlayer) {
            // set the spawn point
            if (level.method_8530()) {
                Decofabric.setDecoBedSpawnPoint(serverPlayer.method_5667(), pos);
                player.method_7353(class_2561.method_43471("message.decocraft.bed.spawn_set"), false);
                return class_1269.field_5812;
            }
        }

        // try to sleep
        var either = player.method_7269(pos);

        if (either.left().isPresent()) {
            var problem = either.left().get();

            // field_7529 and field_7532 share the no_sleep message, and field_7530 and field_18592
            // share obstructed. Any other reason reports occupied.
            switch (problem) {
                case field_7529 -> player.method_7353(class_2561.method_43471("block.minecraft.bed.no_sleep"), true);
                case field_7530 -> player.method_7353(class_2561.method_43471("block.minecraft.bed.obstructed"), true);
                case field_7532 -> player.method_7353(class_2561.method_43471("block.minecraft.bed.no_sleep"), true);
                case field_18592 -> player.method_7353(class_2561.method_43471("block.minecraft.bed.obstructed"), true);
                default -> player.method_7353(class_2561.method_43471("block.minecraft.bed.occupied"), true);
            }
        }
        // make sure the player is a server player
        else if (player instanceof class_3222 serverPlayer) {
            Decofabric.setDecoBedSpawnPoint(serverPlayer.method_5667(), pos);
        }

        return class_1269.field_5812;
    }

    @Nullable
    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        // if the bed has a script, create a TE for it
        if (meta.script != null && (meta.script.trigger != null || meta.script.on_use != null)) {
            return new DecocraftTileEntity(ModuleTileEntities.DECOCRAFT, pos, state);
        }
        // otherwise don't create a TE
        return null;
    }

    @Override
    public void onToolModelSwitch(class_2680 BlockState, class_1937 World, class_2338 BlockPos) {
        if (this.meta != null && this.meta.script != null && this.meta.script.tool_modelswitch != null) {
            DecocraftBlock.script(World, BlockPos, BlockState, this.meta.script.tool_modelswitch);
        }
    }

    public class_265 method_9549(class_2680 pState, class_1922 pReader, class_2338 pPos, class_3726 pContext) {
        // Collision and outline use the same box: full width, 9/16 (0.5625) of a block tall.
        return class_259.method_1081(0.0, 0.0, 0.0, 1.0, 9.0/16.0, 1.0);
    }

    public class_265 method_9530(class_2680 pState, class_1922 pReader, class_2338 pPos, class_3726 pContext) {
        return class_259.method_1081(0.0, 0.0, 0.0, 1.0, 9.0/16.0, 1.0);
    }

    public boolean isBed(class_2680 state, class_1922 level, class_2338 pos, class_1297 entity) {
        return true;
    }
}
