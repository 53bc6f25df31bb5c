// Stand-in of the host (Minecraft): the packs its sources find; the required ones and those added by themselves are selected.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.server.packs.PackResources;

public class PackRepository {
    private final List<RepositorySource> sources = new ArrayList<>();
    private final Map<String, Pack> available = new LinkedHashMap<>();

    public PackRepository(RepositorySource... sources) {
        this.sources.addAll(List.of(sources));
    }

    public void addPackFinder(RepositorySource source) {
        sources.add(source);
    }

    /** Asks every source again for its packs. */
    public void reload() {
        available.clear();
        for (RepositorySource source : sources) {
            source.loadPacks(pack -> available.put(pack.getId(), pack));
        }
    }

    /** The selected packs, lowest first: the bottom ones, then the top ones, each in the order found. */
    public List<Pack> getSelectedPacks() {
        List<Pack> bottom = new ArrayList<>();
        List<Pack> top = new ArrayList<>();
        for (Pack pack : available.values()) {
            if (pack.isRequired() || pack.getPackSource().shouldAddAutomatically()) {
                (pack.getDefaultPosition() == Pack.Position.TOP ? top : bottom).add(pack);
            }
        }
        bottom.addAll(top);
        return bottom;
    }

    public List<PackResources> openAllSelected() {
        return getSelectedPacks().stream().map(Pack::open).toList();
    }
}
