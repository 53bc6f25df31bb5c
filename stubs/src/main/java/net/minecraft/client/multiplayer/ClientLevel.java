// Stand-in of the host (Minecraft): the client's copy of the level the player is in. Its chunks come from the
// integrated server; after each server tick syncFromServer takes the server's changed blocks (and the update packets
// of their block entities), the chunks it unloaded and its time, as the host's block update, block entity data, forget
// chunk and time packets do. A sound the local player makes plays here; the server sends the others.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LevelEventHandler;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;

public class ClientLevel extends Level {
    private static final double WORLD_BORDER = 3.0E7;

    private final ClientPacketListener connection;
    private final Minecraft minecraft;
    private final ClientChunkCache chunkSource;
    private final LevelEventHandler levelEventHandler;
    private final List<AbstractClientPlayer> players = new ArrayList<>();

    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension, Minecraft minecraft) {
        super(true, dimension);
        this.connection = connection;
        this.minecraft = minecraft;
        this.chunkSource = new ClientChunkCache(this);
        this.levelEventHandler = new LevelEventHandler(minecraft, this);
    }

    @Override
    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public HolderLookup.Provider registryAccess() {
        return connection.registryAccess();
    }

    @Override
    public List<AbstractClientPlayer> players() {
        return Collections.unmodifiableList(players);
    }

    /** Every entity of the level, to be drawn. */
    public Iterable<Entity> entitiesForRendering() {
        return getEntities((Entity) null, new AABB(-WORLD_BORDER, getMinY(), -WORLD_BORDER, WORLD_BORDER, getMaxY() + 1, WORLD_BORDER),
            entity -> true);
    }

    /** Adds an entity the server sent (or the local player); true when it joined. */
    public boolean addEntity(Entity entity) {
        if (!super.addEntity(entity)) {
            return false;
        }
        if (entity instanceof AbstractClientPlayer player) {
            players.add(player);
        }
        return true;
    }

    /** Takes the entity out of the level, for the reason given. */
    public void removeEntity(Entity entity, Entity.RemovalReason reason) {
        entity.remove(reason);
        removeEntity(entity);
    }

    /** Takes the entity with the id out of the level, if it is here. */
    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity entity = getEntity(id);
        if (entity != null) {
            removeEntity(entity, reason);
        }
    }

    @Override
    protected void onEntityRemoved(Entity entity) {
        players.remove(entity);
    }

    /** A client tick of the level: its entities (the local player among them), then the block entities' tickers. */
    @Override
    public void tickEntities() {
        super.tickEntities();
        tickBlockEntities();
    }

    /**
     * The blocks around the player animate, as the host's ambient ticks: 667 random spots within 16 blocks and 667
     * within 32, each running the animateTick of the block found there.
     */
    public void animateTick(int x, int y, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < 667; i++) {
            doAnimateTick(x, y, z, 16, pos);
            doAnimateTick(x, y, z, 32, pos);
        }
    }

    private void doAnimateTick(int x, int y, int z, int range, BlockPos.MutableBlockPos pos) {
        pos.set(x + random.nextInt(range) - random.nextInt(range), y + random.nextInt(range) - random.nextInt(range),
            z + random.nextInt(range) - random.nextInt(range));
        BlockState state = getBlockState(pos);
        state.getBlock().animateTick(state, this, pos, random);
    }

    // ---- from the server ----

    /** The block at pos is as the server says (the host's block update). */
    public void setServerVerifiedBlockState(BlockPos pos, BlockState state, int flags) {
        setBlock(pos, state, flags);
    }

    /**
     * What the server sent since the last call: each changed block of a chunk the client holds takes the server's
     * state, and a block entity there gets its update packet (when it sends one); a chunk the server unloaded is
     * forgotten; the game and day time follow the server's, and the local player's state follows its server side. Call
     * it after each tick of the server.
     */
    public void syncFromServer(ServerLevel server) {
        for (BlockPos pos : server.getChunkSource().takeChangedBlocks()) {
            if (!chunkSource.hasChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()))) {
                continue;
            }
            BlockState state = server.getBlockState(pos);
            setServerVerifiedBlockState(pos, state, Block.UPDATE_ALL | Block.UPDATE_KNOWN_SHAPE);
            if (state.hasBlockEntity()) {
                BlockEntity blockEntity = server.getBlockEntity(pos);
                Packet<ClientGamePacketListener> packet = blockEntity == null ? null : blockEntity.getUpdatePacket();
                if (packet != null) {
                    packet.handle(connection);
                }
            }
        }
        // The server's unloaded chunks are forgotten here (the host's forget packet).
        for (LevelChunk chunk : chunkSource.getLoadedChunks()) {
            if (!server.getChunkSource().hasChunk(chunk.getPos().x(), chunk.getPos().z())) {
                chunkSource.drop(chunk.getPos().x(), chunk.getPos().z());
            }
        }
        setGameTime(server.getGameTime());
        setDayTime(server.getDayTime());
        connection.syncPlayer();
    }

    /** A chunk the client loads gets the server's blocks and block entities (with their update tags), and is drawn anew. */
    void receiveChunk(LevelChunk chunk) {
        ServerLevel server = connection.serverLevel();
        if (server == null || server.dimension() != dimension()) {
            return;
        }
        LevelChunk source = server.getChunk(chunk.getPos().x(), chunk.getPos().z());
        LevelChunkSection[] sections = source.getSections();
        int minX = chunk.getPos().getMinBlockX();
        int minZ = chunk.getPos().getMinBlockZ();
        for (int index = 0; index < sections.length; index++) {
            LevelChunkSection section = sections[index];
            if (section.hasOnlyAir()) {
                continue;
            }
            int minY = getMinY() + index * 16;
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState state = section.getBlockState(x, y, z);
                        if (!state.isAir()) {
                            chunk.setBlockState(new BlockPos(minX + x, minY + y, minZ + z), state, 0);
                        }
                    }
                }
            }
        }
        HolderLookup.Provider registries = registryAccess();
        for (BlockEntity sent : source.getBlockEntities().values()) {
            BlockEntity blockEntity = chunk.getBlockEntity(sent.getBlockPos());
            if (blockEntity != null && blockEntity.getType() == sent.getType()) {
                CompoundTag tag = sent.getUpdateTag(registries);
                if (!tag.isEmpty()) {
                    blockEntity.loadWithComponents(TagValueInput.create(registries, tag));
                }
            }
        }
        // The chunk's sections are compiled again from the blocks it got.
        for (int sectionY = getMinSectionY(); sectionY <= getMaxSectionY(); sectionY++) {
            minecraft.levelRenderer.setSectionDirty(chunk.getPos().x(), sectionY, chunk.getPos().z());
        }
    }

    // ---- the level's hooks ----

    /** The renderer compiles the block's section again. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {
        minecraft.levelRenderer.blockChanged(this, pos, old, now, flags);
    }

    /** Only the local player's own sounds play here; the server sends everyone's others. */
    @Override
    public void playSound(@Nullable Entity source, double x, double y, double z, SoundEvent sound, SoundSource category,
            float volume, float pitch) {
        if (source == minecraft.player) {
            playLocalSound(x, y, z, sound, category, volume, pitch, false);
        }
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource category, float volume, float pitch,
            boolean distanceDelay) {
        minecraft.getSoundManager().play(new SimpleSoundInstance(sound, category, volume, pitch,
            RandomSource.create(random.nextLong()), x, y, z));
    }

    /** A sound the server sent, its variant picked by the server's seed. */
    public void playSeededSound(@Nullable Player source, double x, double y, double z, SoundEvent sound, SoundSource category,
            float volume, float pitch, long seed) {
        minecraft.getSoundManager().play(new SimpleSoundInstance(sound, category, volume, pitch, RandomSource.create(seed), x, y, z));
    }

    /** A level event at pos, shown or sounded by the level event handler. */
    @Override
    public void levelEvent(@Nullable Entity source, int type, BlockPos pos, int data) {
        levelEventHandler.levelEvent(type, pos, data);
    }

    /** The particle joins the client's particle engine. */
    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        minecraft.particleEngine.createParticle(particle, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    /** The particles of a block broken here; the stand-in shows none of them. */
    public void addDestroyBlockEffect(BlockPos pos, BlockState state) {
    }

    /** The server ticks the blocks; the client's copy has no ticks. */
    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
    }

    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
    }

    @Override
    public String toString() {
        return "ClientLevel";
    }
}
