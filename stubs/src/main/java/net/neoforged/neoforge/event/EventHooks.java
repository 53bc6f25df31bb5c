// Stand-in of the host (NeoForge): the hooks through which the game posts NeoForge's events.
package net.neoforged.neoforge.event;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.jetbrains.annotations.Nullable;

public class EventHooks {
    private EventHooks() {
    }

    /**
     * Posts EntityMultiPlaceEvent for blocks an entity has placed at once (the snapshots hold them as they were),
     * against the block behind the first in the given direction; true when the placing was cancelled.
     */
    public static boolean onMultiBlockPlace(@Nullable Entity entity, List<BlockSnapshot> blockSnapshots, Direction direction) {
        BlockSnapshot first = blockSnapshots.get(0);
        BlockState placedAgainst = first.getLevel().getBlockState(first.getPos().relative(direction.getOpposite()));
        return NeoForge.EVENT_BUS.post(new BlockEvent.EntityMultiPlaceEvent(blockSnapshots, placedAgainst, entity)).isCanceled();
    }
}
