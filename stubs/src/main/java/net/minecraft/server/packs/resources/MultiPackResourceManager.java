// Stand-in of the host (Minecraft): the resource manager over a list of opened packs, lowest first.
package net.minecraft.server.packs.resources;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class MultiPackResourceManager implements ResourceManager, AutoCloseable {
    private final PackType type;
    private final List<PackResources> packs;

    public MultiPackResourceManager(PackType type, List<PackResources> packs) {
        this.type = type;
        this.packs = List.copyOf(packs);
    }

    /**
     * Takes the file from the topmost pack that has it; unlike the host, no pack's filter section
     * in pack.mcmeta hides the files of the packs below it.
     */
    @Override
    public Optional<Resource> getResource(Identifier location) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            PackResources pack = packs.get(i);
            var supplier = pack.getResource(type, location);
            if (supplier != null) {
                return Optional.of(new Resource(pack, supplier));
            }
        }
        return Optional.empty();
    }

    @Override
    public Set<String> getNamespaces() {
        Set<String> namespaces = new LinkedHashSet<>();
        packs.forEach(pack -> namespaces.addAll(pack.getNamespaces(type)));
        return namespaces;
    }

    @Override
    public List<Resource> getResourceStack(Identifier location) {
        List<Resource> stack = new ArrayList<>();
        for (PackResources pack : packs) {
            var supplier = pack.getResource(type, location);
            if (supplier != null) {
                stack.add(new Resource(pack, supplier));
            }
        }
        return stack;
    }

    @Override
    public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
        Map<Identifier, Resource> found = new TreeMap<>();
        for (PackResources pack : packs) {
            for (String namespace : pack.getNamespaces(type)) {
                pack.listResources(type, namespace, path, (id, supplier) -> {
                    if (filter.test(id)) {
                        found.put(id, new Resource(pack, supplier));
                    }
                });
            }
        }
        return found;
    }

    @Override
    public void close() {
        packs.forEach(PackResources::close);
    }
}
