// Stand-in of the host (Minecraft): the entities and players of a level, looked up by box or by id.
package net.minecraft.world.level;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public interface EntityGetter {
    /** The entities whose bounding box meets box, but except, that pass the predicate. */
    List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate);

    /** The entities of the class whose bounding box meets box and that pass the predicate. */
    <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate);

    List<? extends Player> players();

    /** The entities whose bounding box meets box, but except and spectators. */
    default List<Entity> getEntities(@Nullable Entity except, AABB box) {
        return getEntities(except, box, entity -> !entity.isSpectator());
    }

    /** The entities of the class whose bounding box meets box, but spectators. */
    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> !entity.isSpectator());
    }

    @Nullable
    default Player getPlayerByUUID(UUID uuid) {
        for (Player player : players()) {
            if (uuid.equals(player.getUUID())) {
                return player;
            }
        }
        return null;
    }

    /**
     * The bounding boxes, as shapes, of the entities within box that the entity collides with: those the host lets
     * be collided with (boats, minecarts, shulkers). The stand-in has none of them, so there are none.
     */
    default List<VoxelShape> getEntityCollisions(@Nullable Entity entity, AABB box) {
        return List.of();
    }
}
