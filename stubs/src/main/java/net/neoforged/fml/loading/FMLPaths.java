// Stand-in of the host (NeoForge/FML): the game folder (the working directory, or -Dgame.dir) and its config folder.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return Path.of(System.getProperty("game.dir", ".")).resolve(relative).toAbsolutePath().normalize();
    }
}
