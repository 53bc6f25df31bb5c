// Stand-in of the host (Minecraft): what a loot table is rolled with: the level (and its random). The host's other
// parameters (origin, tool, breaker, block entity) are tested by no condition the stand-in reads.
package net.minecraft.world.level.storage.loot;

import net.minecraft.server.level.ServerLevel;

public class LootParams {
    private final ServerLevel level;

    public LootParams(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel getLevel() {
        return level;
    }
}
