// Stand-in of the host (Minecraft): the client's built-in resource pack: the game's own assets (shaders...), found by the marker
// file assets/.mcassetsroot as the host finds it in its jar, at the bottom of the resource packs.
package net.minecraft.client.resources;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.BuiltInPackSource;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.RepositorySource;

public class ClientPackSource extends BuiltInPackSource implements RepositorySource {
    @Override
    public void loadPacks(Consumer<Pack> onLoad) {
        onLoad.accept(vanillaPack("assets", Component.translatable("resourcePack.vanilla.name"),
            Component.translatable("resourcePack.vanilla.description")));
    }
}
