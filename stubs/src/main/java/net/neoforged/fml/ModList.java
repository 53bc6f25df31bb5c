// Stand-in of the host (NeoForge/FML): the mods the loader found, filled by the stand-in loader.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

import net.neoforged.neoforgespi.language.IModInfo;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final List<ModContainer> containers = new ArrayList<>();

    public static ModList get() {
        return INSTANCE;
    }

    /**
     * Appends with no id check, unlike NeoForge, which refuses duplicate mod ids; here lookups
     * then find the first added.
     */
    public void add(ModContainer container) {
        containers.add(container);
    }

    public List<IModInfo> getMods() {
        return containers.stream().map(ModContainer::getModInfo).toList();
    }

    public void forEachModContainer(BiConsumer<String, ModContainer> action) {
        containers.forEach(container -> action.accept(container.getModId(), container));
    }

    public boolean isLoaded(String modId) {
        return getModContainerById(modId).isPresent();
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return containers.stream().filter(c -> c.getModId().equals(modId)).findFirst();
    }
}
