// Stand-in of the host (Minecraft): the players logged in to the server. placeNewPlayer reads the player's saved
// data (or puts them at the world's spawn), puts them into their level, lets their client in (the login packet) and
// then posts PlayerLoggedInEvent, so what is sent from it reaches the client; remove posts PlayerLoggedOutEvent,
// saves the player and takes them out. A player's data is kept in the world's playerdata/<uuid>.dat.
package net.minecraft.server.players;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.jetbrains.annotations.Nullable;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new LinkedHashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    private Path file(ServerPlayer player) {
        return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(player.getUUID() + ".dat");
    }

    /**
     * Logs the player in: their saved data is read, they go into the level they were made in, their client is let in
     * (it makes its level and player), then PlayerLoggedInEvent.
     */
    public void placeNewPlayer(ServerPlayer.ClientLink connection, ServerPlayer player) {
        ServerLevel level = player.level();
        Path file = file(player);
        if (Files.exists(file)) {
            try {
                player.load(TagValueInput.create(server.registryAccess(), NbtIo.readCompressed(file)));
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read the data of " + player.getName().getString(), e);
            }
        } else {
            // A new player starts at the world's spawn, on top of the superflat floor.
            player.setPos(0.5, -60, 0.5);
        }
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        level.addNewPlayer(player);
        connection.handleLogin();
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Writes the player's data to their file. */
    public void save(ServerPlayer player) {
        TagValueOutput output = TagValueOutput.createWithContext(server.registryAccess());
        player.saveWithoutId(output);
        try {
            Files.createDirectories(file(player).getParent());
            NbtIo.writeCompressed(output.buildResult(), file(player));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save the data of " + player.getName().getString(), e);
        }
    }

    /** Logs the player out: PlayerLoggedOutEvent, their data saved, then out of their level and of the list. */
    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        player.level().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        playersByUUID.remove(player.getUUID(), player);
    }

    public List<ServerPlayer> getPlayers() {
        return Collections.unmodifiableList(players);
    }

    @Nullable
    public ServerPlayer getPlayer(UUID uuid) {
        return playersByUUID.get(uuid);
    }
}
