// Stand-in of the host (Minecraft): a level, the common part of the server's (ServerLevel) and the client's.
// It keeps its blocks in the chunks of its chunk source (air where unset), its block entities there, its
// entities, and its game and day time. setBlock runs the hooks the host runs: the chunk's removal and
// placement hooks, then the block update to clients and the shape updates of the six neighbours.
package net.minecraft.world.level;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

import org.jetbrains.annotations.Nullable;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    /** The heights of the overworld, which every stand-in level has. */
    private static final int MIN_Y = -64;
    private static final int HEIGHT = 384;
    private static final int MAX_LIGHT = 15;
    /** Shape updates reach their neighbours in this order, as in the host. */
    private static final Direction[] UPDATE_SHAPE_ORDER = {
        Direction.WEST, Direction.EAST, Direction.NORTH, Direction.SOUTH, Direction.DOWN, Direction.UP
    };
    private static final int UPDATE_SUPPRESS_DROPS = 32;
    private static final int UPDATE_MOVE_BY_PISTON = 64;

    public final RandomSource random = RandomSource.create();
    private final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final DamageSources damageSources = new DamageSources();
    /** The entities of this level by id, players included, in the order they were added. */
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private long gameTime;
    private long dayTime;

    protected Level(boolean isClientSide, ResourceKey<Level> dimension) {
        this.isClientSide = isClientSide;
        this.dimension = dimension;
    }

    public abstract ChunkSource getChunkSource();

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    @Nullable
    public MinecraftServer getServer() {
        return null;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    @Override
    public int getHeight() {
        return HEIGHT;
    }

    @Override
    public int getMinY() {
        return MIN_Y;
    }

    /** How bright each face direction is shaded; every stand-in level is an overworld, shaded the default way. */
    public CardinalLighting cardinalLighting() {
        return CardinalLighting.DEFAULT;
    }

    // ---- time ----

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /** Where the sun is, from 0 (noon) over 0.5 (midnight) to 1, as the overworld's day time gives it. */
    public float getTimeOfDay(float partialTick) {
        double d = frac((dayTime + partialTick) / 24000.0 - 0.25);
        double e = 0.5 - Math.cos(d * Math.PI) / 2.0;
        return (float) (d * 2.0 + e) / 3.0F;
    }

    /** How much darker than full daylight the sky is, 0 by day to 11 at night (no weather here). */
    public int getSkyDarken() {
        double sun = 0.5 + 2.0 * Math.clamp(Math.cos(getTimeOfDay(1.0F) * (Math.PI * 2)), -0.25, 0.25);
        return (int) ((1.0 - sun) * 11.0);
    }

    public boolean isBrightOutside() {
        return getSkyDarken() < 4;
    }

    // ---- chunks ----

    @Override
    public LevelChunk getChunk(int x, int z) {
        return getChunkSource().getChunk(x, z, true);
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
    }

    @Override
    public boolean hasChunk(int x, int z) {
        return getChunkSource().hasChunk(x, z);
    }

    public boolean hasChunkAt(BlockPos pos) {
        return hasChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
    }

    /** Whether pos is within the world's bounds and its chunk is loaded. */
    public boolean isLoaded(BlockPos pos) {
        return isInWorldBounds(pos) && hasChunkAt(pos);
    }

    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && pos.getX() >= -30000000 && pos.getZ() >= -30000000
            && pos.getX() < 30000000 && pos.getZ() < 30000000;
    }

    // ---- blocks ----

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        return getChunkAt(pos).getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) {
            return Fluids.EMPTY.defaultFluidState();
        }
        return getChunkAt(pos).getFluidState(pos);
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        if (!isInWorldBounds(pos)) {
            return null;
        }
        return getChunkAt(pos).getBlockEntity(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (isInWorldBounds(pos)) {
            getChunkAt(pos).addAndRegisterBlockEntity(blockEntity);
        }
    }

    public void removeBlockEntity(BlockPos pos) {
        if (isInWorldBounds(pos)) {
            getChunkAt(pos).removeBlockEntity(pos);
        }
    }

    /** The block entity at pos changed its data: its chunk is to be saved. */
    public void blockEntityChanged(BlockPos pos) {
        if (hasChunkAt(pos)) {
            getChunkAt(pos).markUnsaved();
        }
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) {
            return false;
        }
        LevelChunk chunk = getChunkAt(pos);
        BlockState old = chunk.setBlockState(pos, state, flags);
        if (old == null) {
            return false;
        }
        BlockState now = getBlockState(pos);
        if (now == state) {
            if ((flags & Block.UPDATE_CLIENTS) != 0 && (!isClientSide || (flags & Block.UPDATE_INVISIBLE) == 0)) {
                sendBlockUpdated(pos, old, state, flags);
            }
            if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
                updateNeighborsAt(pos, old.getBlock());
            }
            if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
                int neighbourFlags = flags & ~(Block.UPDATE_NEIGHBORS | UPDATE_SUPPRESS_DROPS);
                updateNeighbourShapes(pos, state, neighbourFlags, recursionLeft - 1);
            }
        }
        return true;
    }

    /** Asks each of the six neighbours of pos to update its shape to the new state at pos. */
    private void updateNeighbourShapes(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        for (Direction direction : UPDATE_SHAPE_ORDER) {
            neighborShapeChanged(direction.getOpposite(), pos.relative(direction), pos, state, flags, recursionLeft);
        }
    }

    /**
     * The block at neighborPos, beside pos in direction, changed to neighborState: the block at pos updates its
     * shape, and is replaced by the result (destroyed when that is air).
     */
    public void neighborShapeChanged(Direction direction, BlockPos pos, BlockPos neighborPos, BlockState neighborState,
            int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) {
            return;
        }
        BlockState state = getBlockState(pos);
        BlockState updated = state.updateShape(this, this, pos, direction, neighborPos, neighborState, getRandom());
        if (updated != state) {
            if (updated.isAir()) {
                if (!isClientSide) {
                    destroyBlock(pos, (flags & UPDATE_SUPPRESS_DROPS) == 0, null, recursionLeft);
                }
            } else {
                setBlock(pos, updated, flags & ~UPDATE_SUPPRESS_DROPS, recursionLeft);
            }
        }
    }

    /**
     * Tells the six neighbours of pos that the block there changed. No block of the stand-in reacts to a neighbour
     * change (neither the host blocks here nor the mod's override neighborChanged), so nothing changes.
     */
    public void updateNeighborsAt(BlockPos pos, Block block) {
    }

    /** The block at pos changed from old to now; clients are to be told. */
    public abstract void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags);

    @Override
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        return setBlock(pos, legacyBlock(getFluidState(pos)), Block.UPDATE_ALL | (movedByPiston ? UPDATE_MOVE_BY_PISTON : 0));
    }

    /**
     * Breaks the block: its break sound plays, it drops what its loot table gives (when dropBlock) and it is
     * replaced by the fluid it held.
     */
    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity breaker, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        FluidState fluid = getFluidState(pos);
        SoundType sound = state.getSoundType();
        playSound(null, pos, sound.getBreakSound(), SoundSource.BLOCKS, (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
        if (dropBlock) {
            Block.dropResources(state, this, pos, state.hasBlockEntity() ? getBlockEntity(pos) : null, breaker, ItemStack.EMPTY);
        }
        return setBlock(pos, legacyBlock(fluid), Block.UPDATE_ALL, recursionLeft);
    }

    /** The block a fluid stands as on its own: air for none, else the water block at the fluid's level. */
    private static BlockState legacyBlock(FluidState fluid) {
        if (fluid.isEmpty()) {
            return Blocks.AIR.defaultBlockState();
        }
        return Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL, fluid.isSource() ? 0 : 8 - fluid.getAmount());
    }

    /** Whether the entity may change the block at pos. */
    public boolean mayInteract(Entity entity, BlockPos pos) {
        return true;
    }

    // ---- light ----

    /**
     * The light of the layer at pos: for blocks, the brightest emitter's light less one a block of the way to pos;
     * for the sky, 15 less one a block of the way from the nearest cell open to the sky. Light goes through every
     * block that isn't a full opaque cube.
     */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (isOutsideBuildHeight(pos)) {
            return layer == LightLayer.SKY ? MAX_LIGHT : 0;
        }
        return spreadLight(pos, layer == LightLayer.SKY
            ? cell -> !getBlockState(cell).isSolidRender() && canSeeSky(cell) ? MAX_LIGHT : 0
            : cell -> getBlockState(cell).getLightEmission());
    }

    /** Whether nothing above pos stops the light of the sky. */
    public boolean canSeeSky(BlockPos pos) {
        LevelChunkSection[] sections = getChunkAt(pos).getSections();
        int x = pos.getX() & 15;
        int z = pos.getZ() & 15;
        int y = pos.getY() + 1;
        while (y <= getMaxY()) {
            LevelChunkSection section = sections[getSectionIndex(y)];
            if (section.hasOnlyAir()) {
                y = (y & ~15) + 16;
                continue;
            }
            if (!section.getBlockState(x, y & 15, z).propagatesSkylightDown()) {
                return false;
            }
            y++;
        }
        return true;
    }

    /** A breadth-first walk from pos through the cells light goes through, nearest first. */
    private int spreadLight(BlockPos pos, ToIntFunction<BlockPos> source) {
        int best = source.applyAsInt(pos);
        if (getBlockState(pos).isSolidRender()) {
            return best;
        }
        LongSet seen = new LongOpenHashSet();
        seen.add(pos.asLong());
        ArrayDeque<BlockPos> frontier = new ArrayDeque<>();
        frontier.add(pos);
        for (int distance = 1; distance < MAX_LIGHT && best < MAX_LIGHT - distance && !frontier.isEmpty(); distance++) {
            ArrayDeque<BlockPos> next = new ArrayDeque<>();
            for (BlockPos cell : frontier) {
                for (Direction direction : UPDATE_SHAPE_ORDER) {
                    BlockPos neighbour = cell.relative(direction);
                    if (isOutsideBuildHeight(neighbour) || !seen.add(neighbour.asLong())) {
                        continue;
                    }
                    BlockState state = getBlockState(neighbour);
                    best = Math.max(best, source.applyAsInt(neighbour) - distance);
                    if (!state.isSolidRender()) {
                        next.add(neighbour);
                    }
                }
            }
            frontier = next;
        }
        return Math.max(best, 0);
    }

    // ---- sounds and particles ----

    @Override
    public void playSound(@Nullable Entity source, BlockPos pos, SoundEvent sound, SoundSource category, float volume, float pitch) {
        playSound(source, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, category, volume, pitch);
    }

    /** Plays the sound at x, y, z for everyone in range but source (who plays it themself). */
    public abstract void playSound(@Nullable Entity source, double x, double y, double z, SoundEvent sound, SoundSource category,
        float volume, float pitch);

    /** Shows a particle; only a client level shows any. */
    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
    }

    /** Shows the particles of the state breaking at pos; only a client level shows any. */
    public void addDestroyBlockEffect(BlockPos pos, BlockState state) {
    }

    // ---- entities ----

    /** Adds the entity to this level; false when it was removed, its id is taken, or EntityJoinLevelEvent is cancelled. */
    protected boolean addEntity(Entity entity) {
        if (entity.isRemoved() || entities.containsKey(entity.getUUID())) {
            return false;
        }
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false)).isCanceled()) {
            return false;
        }
        entities.put(entity.getUUID(), entity);
        return true;
    }

    /** Takes the entity out of this level at once. */
    protected void removeEntity(Entity entity) {
        if (entities.remove(entity.getUUID(), entity)) {
            onEntityRemoved(entity);
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        }
    }

    /** Called when an entity has left this level. */
    protected void onEntityRemoved(Entity entity) {
    }

    /** The entity of this level with the network id, or null when it has none. */
    @Nullable
    public Entity getEntity(int id) {
        for (Entity entity : entities.values()) {
            if (entity.getId() == id) {
                return entity;
            }
        }
        return null;
    }

    @Override
    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(box) && predicate.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(box)) {
                T typed = type.cast(entity);
                if (predicate.test(typed)) {
                    found.add(typed);
                }
            }
        }
        return found;
    }

    @Override
    public abstract List<? extends Player> players();

    // ---- ticking ----

    /** Ticks every entity that rides nothing, each with its passengers, then drops the removed entities. */
    protected void tickEntities() {
        for (Entity entity : new ArrayList<>(entities.values())) {
            if (entity.isRemoved()) {
                continue;
            }
            Entity vehicle = entity.getVehicle();
            if (vehicle != null) {
                if (!vehicle.isRemoved() && vehicle.hasPassenger(entity)) {
                    continue;
                }
                entity.stopRiding();
            }
            tickNonPassenger(entity);
        }
        for (Entity entity : new ArrayList<>(entities.values())) {
            if (entity.isRemoved()) {
                removeEntity(entity);
            }
        }
    }

    private void tickNonPassenger(Entity entity) {
        entity.setOldPosAndRot();
        entity.tickCount++;
        entity.tick();
        for (Entity passenger : new ArrayList<>(entity.getPassengers())) {
            tickPassenger(entity, passenger);
        }
    }

    private void tickPassenger(Entity vehicle, Entity passenger) {
        if (passenger.isRemoved() || passenger.getVehicle() != vehicle) {
            passenger.stopRiding();
        } else if (entities.containsKey(passenger.getUUID())) {
            passenger.setOldPosAndRot();
            passenger.tickCount++;
            passenger.rideTick();
            for (Entity next : new ArrayList<>(passenger.getPassengers())) {
                tickPassenger(passenger, next);
            }
        }
    }

    /** Runs the ticker of every block entity of the loaded chunks that has one. */
    protected void tickBlockEntities() {
        List<BlockEntity> ticking = new ArrayList<>();
        for (LevelChunk chunk : getChunkSource().getLoadedChunks()) {
            ticking.addAll(chunk.getBlockEntities().values());
        }
        for (BlockEntity blockEntity : ticking) {
            if (!blockEntity.isRemoved() && blockEntity.getLevel() == this
                && blockEntity.getType().isValid(getBlockState(blockEntity.getBlockPos()))) {
                tickBlockEntity(blockEntity);
            }
        }
    }

    private <T extends BlockEntity> void tickBlockEntity(T blockEntity) {
        @SuppressWarnings("unchecked")
        BlockEntityType<T> type = (BlockEntityType<T>) blockEntity.getType();
        BlockState state = getBlockState(blockEntity.getBlockPos());
        BlockEntityTicker<T> ticker = state.getTicker(this, type);
        if (ticker != null) {
            ticker.tick(this, blockEntity.getBlockPos(), state, blockEntity);
        }
    }

    private static double frac(double value) {
        return value - Math.floor(value);
    }
}
