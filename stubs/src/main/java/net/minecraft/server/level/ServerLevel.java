// Stand-in of the host (Minecraft): a level on the server. Its tick advances the game and day time, ends the
// night when every player has slept long enough, runs the due scheduled ticks, loads the chunks around the
// players (and unloads those out of their view), then ticks the entities and the block-entity tickers. Its chunks
// and saved data are kept in its folder of the world.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.SavedDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.SleepFinishedTimeEvent;

import org.jetbrains.annotations.Nullable;

public class ServerLevel extends Level implements ServerLevelAccessor {
    /** How far particles sent by sendParticles are seen. */
    private static final double PARTICLE_RANGE = 32.0;
    private static final double LEVEL_EVENT_RANGE = 64.0;

    private final MinecraftServer server;
    /** The seeds of the sounds sent, apart from the level's own random. */
    private final RandomSource threadSafeRandom = RandomSource.create();
    private final ServerChunkCache chunkSource;
    private final SavedDataStorage dataStorage;
    private final List<ServerPlayer> players = new ArrayList<>();
    /** The scheduled block and fluid ticks, soonest first. */
    private final PriorityQueue<ScheduledTick> scheduledTicks = new PriorityQueue<>();
    private long nextTickOrder;

    /** A block or fluid tick asked for at pos, due at game time triggerTick. */
    private record ScheduledTick(BlockPos pos, Object type, long triggerTick, long order) implements Comparable<ScheduledTick> {
        @Override
        public int compareTo(ScheduledTick other) {
            int byTime = Long.compare(triggerTick, other.triggerTick);
            return byTime != 0 ? byTime : Long.compare(order, other.order);
        }
    }

    /** The level of the dimension, kept in its folder: its chunks in region/, its saved data in data/. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path folder) {
        super(false, dimension);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this, folder.resolve("region"));
        this.dataStorage = new SavedDataStorage(folder.resolve("data"));
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    @Override
    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public SavedDataStorage getDataStorage() {
        return dataStorage;
    }

    /** Saves the loaded chunks and the changed saved data. */
    public void save() {
        chunkSource.save();
        dataStorage.saveAndJoin();
    }

    public StructureTemplateManager getStructureManager() {
        return server.getStructureManager();
    }

    @Override
    public HolderLookup.Provider registryAccess() {
        return server.registryAccess();
    }

    @Override
    public List<ServerPlayer> players() {
        return Collections.unmodifiableList(players);
    }

    /** Adds a player who joins this level; false when the level refused them. */
    public boolean addNewPlayer(ServerPlayer player) {
        if (!addEntity(player)) {
            return false;
        }
        players.add(player);
        chunkSource.tick(() -> true);
        return true;
    }

    /** Removes the player from this level at once, for the reason given. */
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
        removeEntity(player);
    }

    /** An entity that joins the level is tracked to the players. */
    @Override
    protected boolean addEntity(Entity entity) {
        if (!super.addEntity(entity)) {
            return false;
        }
        chunkSource.addEntity(entity);
        return true;
    }

    @Override
    protected void onEntityRemoved(Entity entity) {
        players.remove(entity);
        chunkSource.removeEntity(entity);
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        return addEntity(entity);
    }

    /** Outside the world border no one may change a block; the integrated server has no spawn protection. */
    @Override
    public boolean mayInteract(Entity entity, BlockPos pos) {
        return Math.abs(pos.getX()) < 29999984 && Math.abs(pos.getZ()) < 29999984;
    }

    // ---- ticking ----

    public void tick(BooleanSupplier hasTimeLeft) {
        List<ServerPlayer> awake = players.stream().filter(player -> !player.isSpectator()).toList();
        if (!awake.isEmpty() && awake.stream().allMatch(Player::isSleepingLongEnough)) {
            long nextDay = getDayTime() + 24000L;
            long morning = nextDay - nextDay % 24000L;
            SleepFinishedTimeEvent event = NeoForge.EVENT_BUS.post(new SleepFinishedTimeEvent(this, morning, getDayTime()));
            if (!event.isCanceled()) {
                setDayTime(event.getNewTime());
                wakeUpAllPlayers();
            }
        }
        setGameTime(getGameTime() + 1);
        setDayTime(getDayTime() + 1);
        runScheduledTicks();
        chunkSource.tick(hasTimeLeft);
        tickEntities();
        tickBlockEntities();
    }

    private void wakeUpAllPlayers() {
        for (ServerPlayer player : new ArrayList<>(players)) {
            if (player.isSleeping()) {
                player.stopSleepInBed(false, false);
            }
        }
    }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        scheduledTicks.add(new ScheduledTick(pos.immutable(), block, getGameTime() + delay, nextTickOrder++));
    }

    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
        scheduledTicks.add(new ScheduledTick(pos.immutable(), fluid, getGameTime() + delay, nextTickOrder++));
    }

    /**
     * Takes the due ticks off the queue. The blocks and fluids of the stand-in have no tick behaviour (no block of
     * the mod overrides Block.tick, and water doesn't flow here), so a due tick only leaves the queue.
     */
    private void runScheduledTicks() {
        while (!scheduledTicks.isEmpty() && scheduledTicks.peek().triggerTick() <= getGameTime()) {
            scheduledTicks.poll();
        }
    }

    // ---- what clients are told ----

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {
        chunkSource.blockChanged(pos);
    }

    /** Sends the sound (the host's sound packet, with a seed for its variant) to every player within its range but the source. */
    @Override
    public void playSound(@Nullable Entity source, double x, double y, double z, SoundEvent sound, SoundSource category,
            float volume, float pitch) {
        double range = sound.getRange(volume);
        long seed = threadSafeRandom.nextLong();
        for (ServerPlayer player : players) {
            if (player != source && player.clientLink != null && player.distanceToSqr(x, y, z) < range * range) {
                player.clientLink.playSound(sound, category, x, y, z, volume, pitch, seed);
            }
        }
    }

    /** Sends the level event (the host's level event packet) to every player within 64 blocks of pos but the source. */
    @Override
    public void levelEvent(@Nullable Entity source, int type, BlockPos pos, int data) {
        for (ServerPlayer player : players) {
            if (player != source && player.clientLink != null && player.distanceToSqr(pos.getX(), pos.getY(), pos.getZ()) < LEVEL_EVENT_RANGE * LEVEL_EVENT_RANGE) {
                player.clientLink.levelEvent(type, pos, data);
            }
        }
    }

    /** Sends count particles (one moving at the speed when count is 0) to the players within 32 blocks; how many got them. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double xDist, double yDist, double zDist, double speed) {
        int sent = 0;
        for (ServerPlayer player : players) {
            if (player.distanceToSqr(x, y, z) < PARTICLE_RANGE * PARTICLE_RANGE) {
                if (player.clientLink != null) {
                    player.clientLink.levelParticles(particle, x, y, z, (float) xDist, (float) yDist, (float) zDist, (float) speed, count);
                }
                sent++;
            }
        }
        return sent;
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().identifier() + "]";
    }
}
