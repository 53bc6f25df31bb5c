/*
 * Carries the per-frame data a renderer reads for one animated block: the source entity, its
 * facing, its JSON entry, the model, keyframe arrays per bone UUID and channel, light, block
 * position and camera position.
 */
package com.lanvorio.decocraft.client.render.animated;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public class AnimatedTileEntityRenderState extends BlockEntityRenderState {

    public AnimatedTileEntity tileEntity;
    public Direction facing;
    public JsonContainer.Entry meta;
    public BBModel model;
    public Map<UUID, Map<BBModelParts.Channel, float[]>> keyframes;
    /**
     * Defaults to full brightness, with sky and block light both at 15.
     */
    public int packedLight = 0xF000F0;
    public BlockPos blockPos;
    public Vec3 cameraPos;
}
