package com.lanvorio.decocraft.common.blocks;

import com.mojang.serialization.MapCodec;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.models.bbmodel.BBModel;

import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1750;
import net.minecraft.class_1937;
import net.minecraft.class_2237;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2464;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_3620;
import net.minecraft.class_3965;
import net.minecraft.class_4970;

import org.jetbrains.annotations.Nullable;

public class DecoAnimatedBlock extends class_2237 {
    public final JsonContainer.Entry meta;
    public final BBModel model;

    /**
     * Decoding through this codec always throws. Instances need a JsonContainer.Entry and a
     * BBModel, which the codec cannot supply, so they can only come from the constructor.
     */
    public static final MapCodec<DecoAnimatedBlock> CODEC = MapCodec.unit(() -> {
        throw new UnsupportedOperationException("DecoAnimatedBlock cannot be created from codec");
    });

    @Override
    protected MapCodec<? extends class_2237> method_53969() {
        return CODEC;
    }

    public DecoAnimatedBlock(JsonContainer.Entry meta, BBModel model) {
        super(getProperties(meta));
        this.meta = meta;
        this.model = model;
        // The default state fixes field_12481 to field_11043. Placement replaces it with the
        // opposite of context.method_8042().
        this.method_9590((class_2680)((class_2680)this.field_10647.method_11664())
                .method_11657(class_2741.field_12481, class_2350.field_11043));
    }

    private static class_4970.class_2251 getProperties(JsonContainer.Entry meta) {
        class_4970.class_2251 settings;

        // Both branches share class_3620.field_16023. They differ only in method_9634 for passable
        // entries versus method_22488 otherwise.
        if (meta.passable)
            settings = class_4970.class_2251.method_9637().method_31710(class_3620.field_16023).method_9634();
        else
            settings = class_4970.class_2251.method_9637().method_31710(class_3620.field_16023).method_22488();

        // A lighting of zero or below leaves the setting at its default. A positive value applies
        // to every state.
        if (meta.lighting > 0) {
            settings = settings.method_9631(state -> meta.lighting);
        }

        return settings;
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(class_2741.field_12481);
    }

    @Nullable
    @Override
    public class_2680 method_9605(class_1750 context) {
        return (class_2680)this.method_9564().method_11657(class_2741.field_12481,
                context.method_8042().method_10153());
    }

    @Nullable
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new AnimatedTileEntity(ModuleTileEntities.ANIMATED_TE, pos, state);
    }

    public class_2464 method_9604(class_2680 state) {
        return class_2464.field_11456; // Custom renderer
    }

    @Override
    protected class_1269 method_55766(class_2680 BlockState, class_1937 World, class_2338 BlockPos,
            class_1657 PlayerEntity, class_3965 BlockRayTraceResult) {

        // The checks run in order. A sneaking player with shift_on_use runs that script. A
        // non-sneaking player with an on_use link runs on_use.
        if (PlayerEntity.method_5715() && meta.script != null && meta.script.shift_on_use != null) {
            DecocraftBlock.script(World, BlockPos, BlockState, meta.script.shift_on_use);
            return class_1269.method_29236(World.field_9236);
        }

        if (!PlayerEntity.method_5715() && meta.script != null && meta.script.on_use != null
                && meta.script.on_use.link != null) {
            DecocraftBlock.script(World, BlockPos, BlockState, meta.script.on_use);
            return class_1269.method_29236(World.field_9236);
        }

        // Reached by any other on_use case, including a sneaking player when shift_on_use is
        // absent, even if on_use has a link. It cycles the animation instead of running the
        // script.
        if (meta.script != null && meta.script.on_use != null) {
            // Animation only advances when field_9236 is false. The returned result still differs
            // by that flag.
            if (!World.field_9236) {
                class_2586 blockEntity = World.method_8321(BlockPos);
                if (blockEntity instanceof AnimatedTileEntity animatedTileEntity) {
                    animatedTileEntity.cycleAnimation();
                }
            }
            return World.field_9236 ? class_1269.field_5812 : class_1269.field_21466;
        }

        // No script or no on_use means the interaction is not handled here.
        return class_1269.field_5811;
    }

    public void onToolModelSwitch(class_2680 BlockState, class_1937 World, class_2338 BlockPos) {
        // Does nothing unless meta, script and tool_modelswitch are all present.
        if (this.meta != null && this.meta.script != null && this.meta.script.tool_modelswitch != null) {
            DecocraftBlock.script(World, BlockPos, BlockState, this.meta.script.tool_modelswitch);
        }
    }
}
