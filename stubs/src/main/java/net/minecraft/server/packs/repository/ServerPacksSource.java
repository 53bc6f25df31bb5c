// Stand-in of the host (Minecraft, with NeoForge's additions): the data packs of a world: one per mod, and those the
// mods add on AddPackFindersEvent.
package net.minecraft.server.packs.repository;

import net.minecraft.server.packs.PackType;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.resource.ResourcePackLoader;

public class ServerPacksSource {
    /** The world's pack repository, scanned. The stand-in's worlds hold no data packs of their own. */
    public static PackRepository createPackRepository(LevelStorageSource.LevelStorageAccess access) {
        PackRepository repository = new PackRepository();
        ResourcePackLoader.populatePackRepository(repository, PackType.SERVER_DATA, false);
        ModList.get().forEachModContainer((modId, container) -> container.getEventBus()
            .post(new AddPackFindersEvent(PackType.SERVER_DATA, repository::addPackFinder, false)));
        repository.reload();
        return repository;
    }
}
