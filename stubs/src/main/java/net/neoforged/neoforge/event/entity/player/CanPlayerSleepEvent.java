// Stand-in of the host (NeoForge): posted when a player tries to sleep in a bed; the problem that stops them
// (null for none) can be changed.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class CanPlayerSleepEvent extends PlayerEvent {
    private final BlockPos pos;
    @Nullable
    private final Player.BedSleepingProblem vanillaProblem;
    @Nullable
    private Player.BedSleepingProblem problem;

    public CanPlayerSleepEvent(ServerPlayer player, BlockPos pos, @Nullable Player.BedSleepingProblem problem) {
        super(player);
        this.pos = pos;
        this.vanillaProblem = problem;
        this.problem = problem;
    }

    @Override
    public ServerPlayer getEntity() {
        return (ServerPlayer) super.getEntity();
    }

    public Level getLevel() {
        return getEntity().level();
    }

    /** The position of the bed. */
    public BlockPos getPos() {
        return pos;
    }

    @Nullable
    public Player.BedSleepingProblem getProblem() {
        return problem;
    }

    public void setProblem(@Nullable Player.BedSleepingProblem problem) {
        this.problem = problem;
    }

    @Nullable
    public Player.BedSleepingProblem getVanillaProblem() {
        return vanillaProblem;
    }
}
