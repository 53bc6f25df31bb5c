// Stand-in of the host (Minecraft): a level as blocks see it: read, write, schedule ticks, play sounds.
package net.minecraft.world.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public interface LevelAccessor extends LevelReader, LevelWriter, EntityGetter, ScheduledTickAccess {
    RandomSource getRandom();

    @Nullable
    MinecraftServer getServer();

    @Override
    default List<VoxelShape> getEntityCollisions(@Nullable Entity entity, AABB box) {
        return EntityGetter.super.getEntityCollisions(entity, box);
    }

    /** Plays the sound at the middle of pos for everyone in range but source (who plays it themself). */
    void playSound(@Nullable Entity source, BlockPos pos, SoundEvent sound, SoundSource category, float volume, float pitch);

    /** Something happened at pos that the clients near it show or sound (a record starting, say); the source is told nothing. */
    void levelEvent(@Nullable Entity source, int type, BlockPos pos, int data);

    default void levelEvent(int type, BlockPos pos, int data) {
        levelEvent(null, type, pos, data);
    }
}
