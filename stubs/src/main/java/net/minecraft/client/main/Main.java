// Stand-in of the host (Minecraft's client entry point with the NeoForge loader): loads the mods the way
// the host does, opens an integrated world with one player and reads player actions, one a line, from
// standard input. It is no game: it runs the mod's code on the plain stand-in classes of stubs/.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforgespi.language.IModInfo;

public class Main {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final String MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;";
    private static final List<LoadedMod> MODS = new ArrayList<>();
    private static long gameTime;

    /** A mod the loader constructed: its container and the instance of its @Mod class. */
    public record LoadedMod(ModContainer container, Object instance) {}

    private record ModInfo(String getModId, String getDisplayName, ArtifactVersion getVersion) implements IModInfo {}

    public static void main(String[] args) {
        load(Dist.CLIENT);
        run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
    }

    /** Loads every mod on the class path once: construction, registry events, then the setup events. */
    public static synchronized List<LoadedMod> load(Dist dist) {
        if (!MODS.isEmpty()) {
            return MODS;
        }
        construct(dist);
        for (MappedRegistry<?> registry : BuiltInRegistries.REGISTRIES) {
            postModBus(new RegisterEvent(registry.key(), registry));
            registry.freeze();
        }
        postModBus(new FMLCommonSetupEvent());
        if (dist.isClient()) {
            postModBus(new FMLClientSetupEvent());
        }
        return MODS;
    }

    private static void postModBus(IModBusEvent event) {
        for (LoadedMod mod : MODS) {
            mod.container().getEventBus().post((net.neoforged.bus.api.Event) event);
        }
        if (event instanceof ParallelDispatchEvent dispatch) {
            dispatch.runQueuedWork();
        }
    }

    private static void construct(Dist dist) {
        try {
            Enumeration<URL> tomls = Main.class.getClassLoader().getResources(MODS_TOML);
            while (tomls.hasMoreElements()) {
                URL url = tomls.nextElement();
                Config toml;
                try (InputStream in = url.openStream()) {
                    toml = new TomlParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
                String root = url.toString().substring(0, url.toString().length() - MODS_TOML.length());
                List<Config> mods = toml.get("mods");
                for (Config entry : mods) {
                    String modId = entry.get("modId");
                    ModInfo info = new ModInfo(modId, entry.getOrElse("displayName", modId),
                        new DefaultArtifactVersion(entry.getOrElse("version", "1")));
                    IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
                    ModContainer container = new ModContainer(info, modBus);
                    ModList.get().add(container);
                    Object instance = null;
                    Class<?> modClass = findModClass(URI.create(root), modId);
                    if (modClass != null && allowedOn(modClass, dist)) {
                        instance = instantiate(modClass, modBus, container, dist);
                    }
                    MODS.add(new LoadedMod(container, instance));
                    System.out.println("Loaded mod " + modId + " " + info.getVersion() + " (" + info.getDisplayName() + ")");
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static boolean allowedOn(Class<?> modClass, Dist dist) {
        for (Dist allowed : modClass.getAnnotation(net.neoforged.fml.common.Mod.class).dist()) {
            if (allowed == dist) {
                return true;
            }
        }
        return false;
    }

    private static Object instantiate(Class<?> modClass, IEventBus modBus, ModContainer container, Dist dist) {
        Map<Class<?>, Object> available = Map.of(IEventBus.class, modBus, ModContainer.class, container, Dist.class, dist);
        try {
            for (Constructor<?> constructor : modClass.getConstructors()) {
                Class<?>[] types = constructor.getParameterTypes();
                if (Stream.of(types).allMatch(available::containsKey)) {
                    return constructor.newInstance(Stream.of(types).map(available::get).toArray());
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to create mod instance of " + modClass.getName(), e.getCause() != null ? e.getCause() : e);
        }
        throw new IllegalStateException("No usable constructor on " + modClass.getName());
    }

    /** Scans the classes beside the mods.toml for the one annotated @Mod(modId), as the host's scan does. */
    private static Class<?> findModClass(URI root, String modId) throws IOException {
        FileSystem jar = null;
        Path base;
        if ("jar".equals(root.getScheme())) {
            jar = FileSystems.newFileSystem(root, Map.of());
            base = jar.getPath("/");
        } else {
            base = Path.of(root);
        }
        try (Stream<Path> files = Files.walk(base)) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                String[] found = new String[1];
                new ClassReader(Files.readAllBytes(file)).accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                        found[0] = null;
                        super.visit(version, access, name, signature, superName, interfaces);
                        this.name = name;
                    }

                    private String name;

                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        if (!MOD_ANNOTATION.equals(descriptor)) {
                            return null;
                        }
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visit(String key, Object value) {
                                if ("value".equals(key) && modId.equals(value)) {
                                    found[0] = name.replace('/', '.');
                                }
                            }
                        };
                    }
                }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                if (found[0] != null) {
                    return Class.forName(found[0], true, Main.class.getClassLoader());
                }
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            if (jar != null) {
                jar.close();
            }
        }
        return null;
    }

    /** Reads player actions, one a line, until quit or the end of the input. */
    public static void run(BufferedReader in, PrintStream out) {
        try {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                out.println("> " + line);
                if (line.equals("quit")) {
                    return;
                }
                act(line, out);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void act(String line, PrintStream out) {
        String[] words = line.split("\\s+");
        try {
            if (line.startsWith("/")) {
                String command = line.substring(1);
                out.println("Unknown or incomplete command, see below for error");
                out.println(command + "<--[HERE]");
            } else if (words[0].equals("tick")) {
                int n = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                gameTime += n;
                out.println("Ticked " + n + " (game time " + gameTime + ")");
            } else {
                out.println("Unknown action: " + words[0]);
            }
        } catch (RuntimeException e) {
            out.println("Action failed: " + e);
        }
    }
}
