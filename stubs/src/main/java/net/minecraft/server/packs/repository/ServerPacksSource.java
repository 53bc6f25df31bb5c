// Stand-in of the host (Minecraft, with NeoForge's additions): the data packs of a world: the vanilla one (the game's own
// data, found by the marker file data/.mcassetsroot as the host finds it in its jar), one per mod, and those the mods
// add on AddPackFindersEvent.
package net.minecraft.server.packs.repository;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.resource.ResourcePackLoader;

public class ServerPacksSource extends BuiltInPackSource {
    /** The world's pack repository, scanned. The stand-in's worlds hold no data packs of their own. */
    public static PackRepository createPackRepository(LevelStorageSource.LevelStorageAccess access) {
        PackRepository repository = new PackRepository();
        repository.addPackFinder(onLoad -> onLoad.accept(vanilla()));
        ResourcePackLoader.populatePackRepository(repository, PackType.SERVER_DATA, false);
        ModList.get().forEachModContainer((modId, container) -> container.getEventBus()
            .post(new AddPackFindersEvent(PackType.SERVER_DATA, repository::addPackFinder, false)));
        repository.reload();
        return repository;
    }

    /** The vanilla data pack, required, at the bottom. */
    private static Pack vanilla() {
        return vanillaPack("data", Component.translatable("dataPack.vanilla.name"), Component.translatable("dataPack.vanilla.description"));
    }
}
