// Stand-in of the host (Minecraft): the (integrated) server of a saved world: its levels, players, tick count, and
// the resources of its data packs with what is loaded from them (the registries' tags, the loot tables). It starts
// with the time kept in the world's level.dat. tickServer posts ServerTickEvent.Pre, ticks every level, then posts
// ServerTickEvent.Post; stopServer logs the players out (saving each), saves the levels (chunks and data) and
// level.dat, unloads the levels and posts ServerStoppedEvent.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagLoader;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

public class MinecraftServer {
    /** The lookup of the registries passed to saving and loading: the built-in registries. */
    private final HolderLookup.Provider registryAccess = new HolderLookup.Provider() {
    };
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final LevelStorageSource.LevelStorageAccess storageSource;
    private final PlayerList playerList;
    private final StructureTemplateManager structureTemplateManager;
    private final Thread serverThread;
    private final ResourceManager resourceManager;
    private final ReloadableServerRegistries.Holder reloadableRegistries;
    private int tickCount;
    private boolean stopped;

    /** Makes the server of the world on the calling thread, which is its thread, with the world's data and its overworld. */
    public MinecraftServer(LevelStorageSource.LevelStorageAccess storageSource, WorldStem worldStem) {
        this.serverThread = Thread.currentThread();
        this.storageSource = storageSource;
        this.resourceManager = worldStem.resourceManager();
        TagLoader.loadTagsForExistingRegistries(resourceManager);
        this.reloadableRegistries = ReloadableServerRegistries.reload(resourceManager);
        this.structureTemplateManager = new StructureTemplateManager(resourceManager);
        this.playerList = new PlayerList(this);
        createLevels();
    }

    private void createLevels() {
        ServerLevel overworld = new ServerLevel(this, Level.OVERWORLD, storageSource.getDimensionPath(Level.OVERWORLD));
        try {
            CompoundTag data = ((CompoundTag) storageSource.getDataTag().getValue()).getCompoundOrEmpty("Data");
            overworld.setGameTime(data.getLongOr("Time", 0L));
            overworld.setDayTime(data.getLongOr("DayTime", 0L));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read level.dat", e);
        }
        levels.put(Level.OVERWORLD, overworld);
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(overworld));
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return new ArrayList<>(levels.values());
    }

    /** A place in the world's folder. */
    public Path getWorldPath(LevelResource resource) {
        return storageSource.getLevelPath(resource);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public HolderLookup.Provider registryAccess() {
        return registryAccess;
    }

    /** The resources of the server's data packs. */
    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return reloadableRegistries;
    }

    public StructureTemplateManager getStructureManager() {
        return structureTemplateManager;
    }

    /** How many ticks the server has run. */
    public int getTickCount() {
        return tickCount;
    }

    /** Whether the calling thread is the server's. */
    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** One server tick: ServerTickEvent.Pre, every level's tick, ServerTickEvent.Post. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTimeLeft, this));
        tickCount++;
        for (ServerLevel level : getAllLevels()) {
            level.tick(hasTimeLeft);
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTimeLeft, this));
    }

    /** Logs every player out, saves the levels and level.dat, unloads the levels and posts ServerStoppedEvent. */
    public void stopServer() {
        if (stopped) {
            return;
        }
        stopped = true;
        for (ServerPlayer player : new ArrayList<>(playerList.getPlayers())) {
            playerList.remove(player);
        }
        for (ServerLevel level : getAllLevels()) {
            level.save();
        }
        CompoundTag data = new CompoundTag();
        data.putLong("Time", overworld().getGameTime());
        data.putLong("DayTime", overworld().getDayTime());
        try {
            storageSource.saveDataTag(data);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save level.dat", e);
        }
        for (ServerLevel level : getAllLevels()) {
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        }
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }
}
