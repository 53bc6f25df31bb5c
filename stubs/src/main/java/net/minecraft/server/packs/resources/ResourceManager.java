// Stand-in of the host (Minecraft): the files of all loaded packs by id; a higher pack hides the same file of a lower one.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.resources.Identifier;

public interface ResourceManager {
    Optional<Resource> getResource(Identifier location);

    default InputStream open(Identifier location) throws IOException {
        Resource resource = getResource(location).orElseThrow(() -> new FileNotFoundException(location.toString()));
        return resource.open();
    }

    Set<String> getNamespaces();

    /** Every pack's copy of the file, lowest pack first. */
    List<Resource> getResourceStack(Identifier location);

    /** The topmost copy of every file under the folder whose id the filter accepts. */
    Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter);
}
