/*
 * Seat decoration block. At construction it reads numbered sitting positions from the model's
 * "sitting_node" group, converting model units to blocks. On use it looks for a DecoSeatEntity in
 * the block's cube. If there is none, it spawns one at node 0, turned to the block's FACING, and
 * hands it to the player.
 */
package com.lanvorio.decocraft.common.blocks;

import com.mojang.math.Vector3f;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.entities.DecoSeatEntity;
import com.lanvorio.decocraft.common.properties.DecoProperty;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

public class DecoSeatBlock extends DecocraftBlock {
    /**
     * The key is the node cube's element name parsed as an integer; the value is that node's
     * offset in blocks.
     */
    private final Map<Integer, Vector3f> sittingNodes = new HashMap<>();

    public DecoSeatBlock(JsonContainer.Entry meta, BBModel model) {
        super(meta, model);
        // Each outliner named "sitting_node" must be an OutlinerGroup, or the cast throws; only
        // its direct cube children count as nodes.
        model.outlinerFlatList.stream()
                .filter(outliner -> outliner.name.equals("sitting_node"))
                .flatMap(outliner -> ((BBModelParts.OutlinerGroup) outliner).children.stream())
                .filter(node -> node instanceof BBModelParts.OutlinerCube)
                .forEach(node -> {
                    BBModelParts.Element element = (BBModelParts.Element) model.uuidMap.get(((BBModelParts.OutlinerCube)node).uuid);
                    Vector3f sittingNode = new Vector3f(0f, 0f, 0f);
                    // position takes priority over from, and with neither set the node sits at the
                    // origin. Coordinates are divided by 16 and multiplied by meta.scale, so a
                    // position x of 8 at scale 2 gives 1.0.
                    if (element.position != null) {
                        sittingNode = new Vector3f(
                                (element.position.x / 16f) * meta.scale,
                                (element.position.y / 16f ) * meta.scale,
                                (element.position.z / 16f) * meta.scale
                        );
                    } else if (element.from != null) {
                        sittingNode = new Vector3f(
                                (element.from.x / 16f ) * meta.scale,
                                (element.from.y / 16f ) * meta.scale,
                                ( element.from.z / 16f ) * meta.scale
                        );
                    }
                    // Element names must parse as integers, or construction throws
                    // NumberFormatException; when a name repeats, the last node seen is kept.
                    sittingNodes.put(Integer.parseInt(element.name), sittingNode);
                });
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING is the only state property, so placement has nothing else to set.
        builder.m_61104_(new Property[]{DecoProperty.FACING});
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        return m_49966_().m_61124_(DecoProperty.FACING, context.m_8125_().m_122424_());
    }

    @Override
    public InteractionResult m_6227_(BlockState blockState, Level world, BlockPos blockPos, Player playerEntity, InteractionHand hand, BlockHitResult blockRayTraceResult) {
        // The seat lookup and spawn run only when world.f_46443_ is false.
        if (!world.f_46443_) {
            // The box is exactly this block's unit cube, so a seat belonging to a neighbouring
            // block does not count.
            List<DecoSeatEntity> seats = world.m_45976_(
                    DecoSeatEntity.class,
                    new AABB(blockPos.m_123341_(), blockPos.m_123342_(), blockPos.m_123343_(), blockPos.m_123341_() + 1.0, blockPos.m_123342_() + 1.0, blockPos.m_123343_() + 1.0)
            );
            if (seats.isEmpty()) {
                // Only node 0 is used, so the model must define a node named 0; without it, offset
                // is null and the first accessor call throws.
                Vector3f offset = sittingNodes.get(0);
                Direction direction = blockState.m_61143_(DecoProperty.FACING);
                Vector3f vect;
                // The base point is (0.5, -0.2, 0.7) for NORTH and any other value, and (0.5,
                // -0.2, 0.6) for EAST and WEST, which swap the two horizontal offset components.
                // If m_122239_, m_122260_ and m_122269_ return 0.25, 0.5 and 0.125, NORTH gives
                // (0.75, 0.3, 0.825) and EAST gives (0.375, 0.3, 0.85).
                switch (direction) {
                    case NORTH:
                        vect = new Vector3f(0.5f + offset.m_122239_(), -0.2f + offset.m_122260_(), 0.7f + offset.m_122269_());
                        break;
                    case SOUTH:
                        // SOUTH subtracts the third offset component instead of adding it.
                        vect = new Vector3f(0.5f + offset.m_122239_(), -0.2f + offset.m_122260_(), 0.7f - offset.m_122269_());
                        break;
                    case EAST:
                        vect = new Vector3f(0.5f - offset.m_122269_(), -0.2f + offset.m_122260_(), 0.6f + offset.m_122239_());
                        break;
                    case WEST:
                        vect = new Vector3f(0.5f + offset.m_122269_(), -0.2f + offset.m_122260_(), 0.6f + offset.m_122239_());
                        break;
                    default:
                        vect = new Vector3f(0.5f + offset.m_122239_(), -0.2f + offset.m_122260_(), 0.7f + offset.m_122269_());
                }
                DecoSeatEntity seat = new DecoSeatEntity(world, blockPos, vect);
                world.m_7967_(seat);
                playerEntity.m_7998_(seat, false);
            }
        }
        // SUCCESS is returned on both sides, including when the block is already occupied.
        return InteractionResult.SUCCESS;
    }
}
