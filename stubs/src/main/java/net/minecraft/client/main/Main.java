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
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.core.MappedRegistry;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.parrot.Parrot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.mixin.MixinLaunch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.util.profiling.ActiveProfiler;
import net.minecraft.util.profiling.Profiler;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.resources.ClientPackSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.item.CuboidItemModelWrapper;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.client.resources.model.cuboid.ItemTransforms;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import org.joml.Vector3fc;
import net.minecraft.data.AtlasIds;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.resource.ResourcePackLoader;
import net.neoforged.neoforgespi.language.IModInfo;

public class Main {
    private static final int KEY_LEFT_SHIFT = 340;
    private static final int KEY_LEFT_CONTROL = 341;
    /** The GLFW codes of the named keys the key action presses. */
    private static final Map<String, Integer> NAMED_KEYS = Map.of("escape", InputConstants.KEY_ESCAPE,
        "right", InputConstants.KEY_RIGHT, "left", InputConstants.KEY_LEFT, "f5", 294);
    /** The GLFW codes of the keys the host binds to movement by default. */
    private static final Map<String, Integer> MOVEMENT_KEYS = Map.of("forward", 87, "back", 83, "left", 65, "right", 68,
        "jump", 32, "sprint", 341);
    /** How long the attack verb holds the button at most: 30 seconds. */
    private static final int MAX_ATTACK_TICKS = 600;
    /** How far from the broken block the attack verb looks for dropped items: a large decoration's reach. */
    private static final double DROP_REACH = 5.0;
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final String MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER_ANNOTATION = "Lnet/neoforged/fml/common/EventBusSubscriber;";
    private static final List<LoadedMod> MODS = new ArrayList<>();
    private static MultiPackResourceManager clientResources;
    private static Minecraft minecraft;
    private static final Commands COMMANDS = new Commands();
    private static CommandDispatcher<CommandSourceStack> clientCommands;

    /** A mod the loader constructed: its container and the instance of its @Mod class. */
    public record LoadedMod(ModContainer container, Object instance) {}

    private record ModInfo(String getModId, String getDisplayName, ArtifactVersion getVersion) implements IModInfo {}

    /**
     * The host's main parses the launch options and then runs the game window's loop until the
     * game closes. This one loads the mods itself and then plays actions read from standard input,
     * one a line, with no window at all.
     */
    public static void main(String[] args) {
        if (!MixinLaunch.inGameLayer(Main.class)) {
            // As the host's launcher does: the game and the mods run in the transforming loader, with their mixins.
            MixinLaunch.relaunch(Main.class.getName(), args);
            return;
        }
        load(Dist.CLIENT);
        run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
    }

    /**
     * Loads every mod on the class path once: construction, registry events, then the setup events; then, on the
     * client, opens the saved world when none is open (as the start does, and again after a quit).
     */
    public static synchronized List<LoadedMod> load(Dist dist) {
        if (MODS.isEmpty()) {
            loadMods(dist);
        }
        if (minecraft != null && minecraft.level == null) {
            openWorld();
        }
        return MODS;
    }

    private static void loadMods(Dist dist) {
        if (dist.isClient()) {
            // The host builds its Minecraft from the parsed launch configuration; here the game
            // folder is all it is given.
            minecraft = new Minecraft(FMLPaths.GAMEDIR.get());
        }
        construct(dist);
        for (MappedRegistry<?> registry : BuiltInRegistries.REGISTRIES) {
            postModBus(new RegisterEvent(registry.key(), registry));
            registry.freeze();
        }
        postModBus(new RegisterPayloadHandlersEvent());
        postModBus(new FMLCommonSetupEvent());
        ModelEvent.RegisterLoaders modelLoaders = new ModelEvent.RegisterLoaders();
        if (dist.isClient()) {
            postModBus(new FMLClientSetupEvent());
            registerClient(modelLoaders);
        }
        clientResources = loadPacks(PackType.CLIENT_RESOURCES);
        loadLanguage(clientResources);
        printRegistries();
        if (minecraft != null) {
            reloadClient(clientResources, modelLoaders);
        }
    }

    /**
     * Opens the world saves/world of the game folder (made anew when it isn't there). When a screen asks first (a
     * warning before the world opens), the world opens once the player answers it.
     */
    private static void openWorld() {
        Path game = FMLPaths.GAMEDIR.get();
        // The host starts at its title screen and opens a world only when the player picks one.
        // Here the world named world opens straight away, and the cancel action does nothing, so a
        // world that can't be opened leaves only the message below.
        new WorldOpenFlows(minecraft, new LevelStorageSource(game.resolve("saves"), game.resolve("backups"))).openWorld("world", () -> {});
        if (minecraft.player == null) {
            System.out.println("The world is not open; " + (minecraft.screen == null ? "no screen" : "screen " + minecraft.screen.getClass().getSimpleName()
                + " \"" + minecraft.screen.getTitle().getString() + "\""));
        } else {
            joinedWorld();
        }
    }

    /** In the world: the chat's commands go to its server, and the client's commands are registered for it. */
    private static void joinedWorld() {
        ServerPlayer player = serverPlayer();
        // The host's chat sends a command to its server as a packet, which the server runs later
        // on its own thread. Here the command runs at once on this thread, with the first player
        // of the server's list as its source.
        minecraft.getConnection().setCommandHandler(command -> COMMANDS.performPrefixedCommand(
            new CommandSourceStack(player, player.position(), player.level(), player.level().getServer(), player), command));
        clientCommands = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
        System.out.println("Opened world; " + minecraft.player.getName().getString() + " at " + minecraft.player.blockPosition().toShortString());
    }

    /** The pipelines the mods registered, compiled at each resource load. */
    private static final List<RenderPipeline> MOD_PIPELINES = new ArrayList<>();

    /** The client's registration events, in the host's order, and what the host does with their results. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void registerClient(ModelEvent.RegisterLoaders modelLoaders) {
        postModBus(new RegisterClientTooltipComponentFactoriesEvent());
        EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
        postModBus(renderers);
        renderers.getEntityRenderers().forEach((type, provider) -> EntityRenderers.register((EntityType) type, (EntityRendererProvider) provider));
        renderers.getBlockEntityRenderers().forEach((type, provider) -> BlockEntityRenderers.register((BlockEntityType) type, (BlockEntityRendererProvider) provider));
        postModBus(new RegisterRenderPipelinesEvent(MOD_PIPELINES::add));
        postModBus(modelLoaders);
        postModBus(new AddClientReloadListenersEvent(minecraft.reloadListeners()));
        postModBus(new RegisterMenuScreensEvent());
    }

    /** The client's resource load: reload listeners, atlases, renderers and their layers, then the baked models. */
    private static void reloadClient(MultiPackResourceManager resources, ModelEvent.RegisterLoaders modelLoaders) {
        // The host reloads its resources asynchronously, preparing them on worker threads. Here
        // each step below runs in turn on this thread, in this order, so a later step sees an
        // earlier one's finished result.
        minecraft.reloadResourcePacks(resources);
        // The shaders are read again: the device compiles anew, the mods' pipelines first.
        RenderSystem.getDevice().clearPipelineCache();
        MOD_PIPELINES.forEach(RenderSystem.getDevice()::precompilePipeline);
        minecraft.getAtlasManager().reload(resources);
        minecraft.getEntityRenderDispatcher().onResourceManagerReload(resources);
        minecraft.getBlockEntityRenderDispatcher().resetRenderers();
        postModBus(new EntityRenderersEvent.AddLayers(new java.util.HashMap<>(minecraft.getEntityRenderDispatcher().getPlayerRenderers()),
            new java.util.HashMap<>(minecraft.getEntityRenderDispatcher().getMannequinRenderers())));
        ModelManager models = minecraft.getModelManager();
        ModelBakery.BakingResult baked = models.loadAndBake(resources, modelLoaders.getLoaders(),
            minecraft.getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS));
        postModBus(new ModelEvent.ModifyBakingResult(baked));
        models.apply(baked);
    }

    /** The client's packs as the host finds them: one per mod, then those the mods add on AddPackFindersEvent; the server loads its data packs itself. */
    private static MultiPackResourceManager loadPacks(PackType type) {
        PackRepository repository = new PackRepository();
        if (type == PackType.CLIENT_RESOURCES) {
            // Only this built-in source and the mods' packs are found; the host's client
            // repository also takes packs from its resourcepacks folder, which nothing here
            // searches.
            repository.addPackFinder(new ClientPackSource());
        }
        ResourcePackLoader.populatePackRepository(repository, type, true);
        postModBus(new AddPackFindersEvent(type, repository::addPackFinder, true));
        repository.reload();
        System.out.println("Packs (" + type.getDirectory() + "): "
            + repository.getSelectedPacks().stream().map(Pack::getId).collect(Collectors.joining(", ")));
        return new MultiPackResourceManager(type, repository.openAllSelected());
    }

    /** The host's language load: every namespace's lang/en_us.json, a higher pack's keys over a lower one's. */
    private static void loadLanguage(MultiPackResourceManager resources) {
        Map<String, String> keys = new java.util.HashMap<>();
        for (String namespace : resources.getNamespaces()) {
            // Only en_us is read; the host's client language also lays the selected language's
            // files over it.
            for (Resource resource : resources.getResourceStack(Identifier.fromNamespaceAndPath(namespace, "lang/en_us.json"))) {
                try (InputStreamReader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                    com.google.gson.JsonParser.parseReader(reader).getAsJsonObject().entrySet()
                        .forEach(e -> keys.put(e.getKey(), e.getValue().getAsString()));
                } catch (IOException | RuntimeException e) {
                    System.out.println("Skipped language file of " + resource.sourcePackId() + ": " + e);
                }
            }
        }
        Language.inject(new Language() {
            @Override
            public String getOrDefault(String key, String defaultValue) {
                return keys.getOrDefault(key, defaultValue);
            }

            @Override
            public boolean has(String key) {
                return keys.containsKey(key);
            }
        });
    }

    /** Lists what the mods registered, by registry, with each entry's class, and the creative tabs' contents. */
    private static void printRegistries() {
        for (MappedRegistry<?> registry : BuiltInRegistries.REGISTRIES) {
            List<String> lines = new ArrayList<>();
            for (Identifier id : registry.keySet()) {
                if (!id.getNamespace().equals(Identifier.DEFAULT_NAMESPACE)) {
                    lines.add("  " + id + " " + registry.getValue(id).getClass().getSimpleName());
                }
            }
            if (!lines.isEmpty()) {
                System.out.println("Registry " + registry.key().identifier() + ": " + lines.size() + " entries");
                lines.forEach(System.out::println);
            }
        }
        CreativeModeTab.ItemDisplayParameters parameters = new CreativeModeTab.ItemDisplayParameters(FeatureFlagSet.of(), true, null);
        for (Identifier id : BuiltInRegistries.CREATIVE_MODE_TAB.keySet()) {
            CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(id);
            tab.buildContents(parameters);
            System.out.println("Creative tab " + id + " \"" + tab.getDisplayName().getString() + "\": "
                + tab.getDisplayItems().stream().map(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).toString())
                    .collect(Collectors.joining(", ")));
        }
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
                // Only the mods list of the file is read. Its dependency entries are not checked,
                // and mods are constructed in class path order, whereas the host's loader sorts
                // mods by their declared ordering and stops on a required dependency that is
                // missing or out of range.
                for (Config entry : mods) {
                    String modId = entry.get("modId");
                    ModInfo info = new ModInfo(modId, entry.getOrElse("displayName", modId),
                        new DefaultArtifactVersion(entry.getOrElse("version", "1")));
                    IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
                    ModContainer container = new ModContainer(info, modBus);
                    ModList.get().add(container);
                    Object instance = null;
                    List<Class<?>> subscribers = new ArrayList<>();
                    Class<?> modClass = findModClass(URI.create(root), modId, subscribers);
                    if (modClass != null && allowedOn(modClass, dist)) {
                        instance = instantiate(modClass, modBus, container, dist);
                    }
                    subscribers.forEach(subscriber -> registerSubscriber(subscriber, modBus, dist));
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

    /** Scans the classes beside the mods.toml for the one annotated @Mod(modId) and the @EventBusSubscriber ones, as the host's scan does. */
    private static Class<?> findModClass(URI root, String modId, List<Class<?>> subscribers) throws IOException {
        FileSystem jar = null;
        Path base;
        if ("jar".equals(root.getScheme())) {
            jar = FileSystems.newFileSystem(root, Map.of());
            base = jar.getPath("/");
        } else {
            base = Path.of(root);
        }
        Class<?> modClass = null;
        try (Stream<Path> files = Files.walk(base)) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                String[] found = new String[2];
                new ClassReader(Files.readAllBytes(file)).accept(new ClassVisitor(Opcodes.ASM9) {
                    private String name;

                    @Override
                    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                        this.name = name.replace('/', '.');
                    }

                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        if (SUBSCRIBER_ANNOTATION.equals(descriptor)) {
                            found[1] = name;
                        }
                        if (!MOD_ANNOTATION.equals(descriptor)) {
                            return null;
                        }
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visit(String key, Object value) {
                                if ("value".equals(key) && modId.equals(value)) {
                                    found[0] = name;
                                }
                            }
                        };
                    }
                }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                if (found[0] != null) {
                    modClass = Class.forName(found[0], false, Main.class.getClassLoader());
                }
                if (found[1] != null) {
                    Class<?> subscriber = Class.forName(found[1], false, Main.class.getClassLoader());
                    String owner = subscriber.getAnnotation(EventBusSubscriber.class).modid();
                    if (owner.isEmpty() || owner.equals(modId)) {
                        subscribers.add(subscriber);
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            if (jar != null) {
                jar.close();
            }
        }
        return modClass;
    }

    /** Registers the static @SubscribeEvent methods of an @EventBusSubscriber class: mod-bus events on the mod bus, the others on the game bus. */
    @SuppressWarnings("unchecked")
    private static void registerSubscriber(Class<?> subscriber, IEventBus modBus, Dist dist) {
        if (!List.of(subscriber.getAnnotation(EventBusSubscriber.class).value()).contains(dist)) {
            return;
        }
        for (Method method : subscriber.getDeclaredMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            // A @SubscribeEvent method that isn't static, or doesn't take exactly one parameter,
            // is skipped without a message; the host's bus throws when a class registered this way
            // has such a method.
            if (subscribe == null || !Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1) {
                continue;
            }
            Class<Event> type = (Class<Event>) method.getParameterTypes()[0];
            IEventBus bus = IModBusEvent.class.isAssignableFrom(type) ? modBus : NeoForge.EVENT_BUS;
            method.setAccessible(true);
            bus.addListener(subscribe.priority(), subscribe.receiveCanceled(), type, event -> {
                try {
                    method.invoke(null, event);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
                }
            });
        }
    }

    /** Prints a file as the packs serve it: assets/<namespace>/<path> from the client resources, data/... from the server's data packs. */
    private static void printResource(String path, PrintStream out) throws IOException {
        String[] parts = path.split("/", 3);
        ResourceManager resources = parts[0].equals(PackType.CLIENT_RESOURCES.getDirectory()) ? clientResources
            : parts[0].equals(PackType.SERVER_DATA.getDirectory()) ? minecraft.getSingleplayerServer().getResourceManager() : null;
        Optional<Resource> resource = resources == null || parts.length < 3 ? Optional.empty()
            : resources.getResource(Identifier.fromNamespaceAndPath(parts[1], parts[2]));
        if (resource.isEmpty()) {
            out.println("No resource " + path);
            return;
        }
        try (InputStream in = resource.get().open()) {
            out.println(path + " (from " + resource.get().sourcePackId() + "):");
            out.println(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Prints what the last model bake left for a block and its item: for each block state, the quads its model draws and
     * their bounds; the item model's quads and its display transforms.
     */
    private static void printModel(Identifier id, PrintStream out) {
        Block block = BuiltInRegistries.BLOCK.getValue(id);
        for (BlockState state : block == null ? List.<BlockState>of() : block.getStateDefinition().getPossibleStates()) {
            BlockStateModel model = minecraft.getBlockRenderer().getBlockModel(state);
            List<BakedQuad> quads = new ArrayList<>();
            for (BlockStateModelPart part : model == null ? List.<BlockStateModelPart>of() : model.collectParts(RandomSource.create(42L))) {
                quads.addAll(part.getQuads(null));
                for (Direction side : Direction.values()) {
                    quads.addAll(part.getQuads(side));
                }
            }
            float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
            for (BakedQuad quad : quads) {
                for (int vertex = 0; vertex < 4; vertex++) {
                    for (int axis = 0; axis < 3; axis++) {
                        box[axis] = Math.min(box[axis], quad.position(vertex).get(axis));
                        box[axis + 3] = Math.max(box[axis + 3], quad.position(vertex).get(axis));
                    }
                }
            }
            out.println(state + ": " + (model == null ? "no model" : quads.size() + " quads" + (quads.isEmpty() ? ""
                : String.format(Locale.ROOT, " from %.3f %.3f %.3f to %.3f %.3f %.3f", box[0], box[1], box[2], box[3], box[4], box[5]))));
        }
        Identifier itemModel = Identifier.fromNamespaceAndPath(id.getNamespace(), "item/" + id.getPath());
        CuboidItemModelWrapper item = minecraft.getModelManager().getBakingResult().itemModels().get(itemModel);
        if (item == null) {
            out.println("No item model " + itemModel);
            return;
        }
        out.println("Item model " + itemModel + ": " + item.quads().getAll().size() + " quads");
        ItemTransforms t = item.transforms();
        ItemTransform[] transforms = {t.thirdPersonLeftHand(), t.thirdPersonRightHand(), t.firstPersonLeftHand(), t.firstPersonRightHand(),
            t.head(), t.gui(), t.ground(), t.fixed()};
        String[] contexts = {"thirdperson_lefthand", "thirdperson_righthand", "firstperson_lefthand", "firstperson_righthand", "head", "gui",
            "ground", "fixed"};
        for (int i = 0; i < contexts.length; i++) {
            out.println("  " + contexts[i] + ": rotation " + vector(transforms[i].rotation()) + ", translation "
                + vector(transforms[i].translation()) + ", scale " + vector(transforms[i].scale()));
        }
    }

    private static String vector(Vector3fc v) {
        return String.format(Locale.ROOT, "%.3f %.3f %.3f", v.x(), v.y(), v.z());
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
                    // As the host's quit does: the player leaves the world, which is saved.
                    minecraft.disconnect();
                    return;
                }
                boolean inWorld = minecraft.player != null;
                act(line, out);
                if (!inWorld && minecraft.player != null) {
                    joinedWorld();
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void act(String line, PrintStream out) {
        String[] words = line.split("\\s+");
        try {
            if (line.startsWith("/")) {
                // As the host's chat does: a client command when one matches, else the server's.
                String command = line.substring(1);
                LocalPlayer player = minecraft.player;
                ParseResults<CommandSourceStack> parse = clientCommands.parse(command,
                    new CommandSourceStack(player, player.position(), null, null, player));
                if (!parse.getContext().getNodes().isEmpty()) {
                    COMMANDS.performCommand(parse, command);
                } else {
                    minecraft.getConnection().sendCommand(command);
                }
                tick(1);
            } else if (words[0].equals("resource") && words.length > 1) {
                printResource(words[1], out);
            } else if (words[0].equals("model") && words.length > 1) {
                printModel(Identifier.parse(words[1]), out);
            } else if (words[0].equals("tick")) {
                tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                out.println("Ticked to game time " + minecraft.level.getGameTime() + ", day time " + minecraft.level.getDayTime());
                out.println(describePlayer());
            } else if (words[0].equals("give") && words.length > 1 && !BuiltInRegistries.ITEM.containsKey(Identifier.parse(words[1]))) {
                out.println("Unknown item '" + Identifier.parse(words[1]) + "'");
            } else if (words[0].equals("give") && words.length > 1) {
                ServerPlayer player = serverPlayer();
                ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(words[1])), words.length > 2 ? Integer.parseInt(words[2]) : 1);
                out.println("Gave " + stack.getCount() + " " + words[1] + (player.getInventory().add(stack) ? "" : " (no room)"));
                tick(1);
            } else if (words[0].equals("select") && words.length > 1) {
                int slot = Integer.parseInt(words[1]);
                minecraft.player.getInventory().setSelectedSlot(slot);
                minecraft.getConnection().sendSetCarriedItem(slot);
                out.println("Selected slot " + slot);
            } else if (words[0].equals("look") && words.length > 3) {
                Vec3 eye = minecraft.player.getEyePosition();
                Vec3 to = new Vec3(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3])).subtract(eye);
                minecraft.player.setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
                minecraft.player.setXRot((float) Math.toDegrees(-Math.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z))));
                tick(1);
                out.println("Looking at " + describe(minecraft.hitResult));
            } else if (words[0].equals("sneak") && words.length > 1) {
                minecraft.keyboardHandler.keyPress(new KeyEvent(KEY_LEFT_SHIFT, 0, 0), words[1].equals("on"));
                tick(1);
                out.println("Sneaking " + minecraft.player.isShiftKeyDown());
            } else if (words[0].equals("ctrl") && words.length > 1) {
                minecraft.keyboardHandler.keyPress(new KeyEvent(KEY_LEFT_CONTROL, 0, 0), words[1].equals("on"));
                tick(1);
                out.println("Ctrl held " + minecraft.hasControlDown());
            } else if (words[0].equals("mouse") && words.length > 2) {
                // The mouse moved to a point of the screen, no button pressed.
                minecraft.mouseHandler.onMove(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                tick(1);
            } else if (words[0].equals("hold") && words.length > 2) {
                hold(words[1].split("\\+"), Integer.parseInt(words[2]), out);
            } else if (words[0].equals("use")) {
                minecraft.mouseHandler.onButton(new MouseButtonInfo(1, 0), true);
                tick(1);
                minecraft.mouseHandler.onButton(new MouseButtonInfo(1, 0), false);
                tick(1);
                out.println(describePlayer());
            } else if (words[0].equals("attack")) {
                attack(out);
            } else if (words[0].equals("inventory")) {
                Inventory inventory = minecraft.player.getInventory();
                for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                    ItemStack stack = inventory.getItem(slot);
                    if (!stack.isEmpty()) {
                        out.println((slot == inventory.getSelectedSlot() ? "* " : "  ") + slot + ": " + stack.getCount() + " "
                            + BuiltInRegistries.ITEM.getKey(stack.getItem()) + " (" + stack.getHoverName().getString() + ")");
                    }
                }
            } else if (words[0].equals("menu")) {
                printMenu(out);
            } else if (words[0].equals("click") && words.length > 1) {
                // The mouse on the middle of a slot of the open screen, a button pressed and let go there.
                if (!(minecraft.screen instanceof AbstractContainerScreen<?> screen)) {
                    out.println("No screen open");
                    return;
                }
                Slot slot = screen.getMenu().getSlot(Integer.parseInt(words[1]));
                click(screen.getGuiLeft() + slot.x + 8, screen.getGuiTop() + slot.y + 8, words.length > 2 ? Integer.parseInt(words[2]) : 0);
                printMenu(out);
            } else if (words[0].equals("screen")) {
                printScreen(out);
            } else if (words[0].equals("screen-click") && words.length > 2) {
                click(Double.parseDouble(words[1]), Double.parseDouble(words[2]), words.length > 3 ? Integer.parseInt(words[3]) : 0);
            } else if (words[0].equals("scroll") && words.length > 1) {
                // The mouse wheel turned by the amount (up is positive), where the mouse is.
                minecraft.mouseHandler.onScroll(0, Double.parseDouble(words[1]));
                tick(1);
                out.println(minecraft.screen == null ? "Selected slot " + minecraft.player.getInventory().getSelectedSlot() : "Scrolled");
            } else if (words[0].equals("pick")) {
                // The middle button pressed and let go: with no screen, the pick key on what is aimed at.
                minecraft.mouseHandler.onButton(new MouseButtonInfo(2, 0), true);
                tick(1);
                minecraft.mouseHandler.onButton(new MouseButtonInfo(2, 0), false);
                tick(1);
                ItemStack held = minecraft.player.getInventory().getSelectedItem();
                out.println("Holding " + held.getCount() + " " + BuiltInRegistries.ITEM.getKey(held.getItem())
                    + " in slot " + minecraft.player.getInventory().getSelectedSlot());
            } else if (words[0].equals("key") && words.length > 1) {
                // A key pressed and let go: a named key, or a letter or digit (its GLFW code is the upper-case character).
                KeyEvent key = new KeyEvent(NAMED_KEYS.getOrDefault(words[1], (int) Character.toUpperCase(words[1].charAt(0))), 0, 0);
                minecraft.keyboardHandler.keyPress(key, true);
                minecraft.keyboardHandler.keyPress(key, false);
                tick(1);
                out.println(minecraft.screen == null ? "No screen open" : "Screen " + minecraft.screen.getClass().getSimpleName());
            } else if (words[0].equals("type") && words.length > 1) {
                line.substring(line.indexOf(' ') + 1).codePoints()
                    .forEach(c -> minecraft.keyboardHandler.charTyped(new CharacterEvent(c, 0)));
                tick(1);
            } else if (words[0].equals("frame")) {
                frame(words.length > 1 ? Integer.parseInt(words[1]) : 1, out);
            } else if (words[0].equals("block") && words.length > 3) {
                BlockPos pos = new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
                ServerLevel level = minecraft.getSingleplayerServer().overworld();
                out.println(pos.toShortString() + ": " + level.getBlockState(pos));
                BlockEntity entity = level.getBlockEntity(pos);
                if (entity != null) {
                    out.println("  " + entity.getClass().getSimpleName() + " " + entity.saveWithoutMetadata(level.registryAccess()));
                }
            } else {
                out.println("Unknown action: " + words[0]);
            }
        } catch (RuntimeException | IOException | Error e) {
            out.println("Action failed: " + e);
            e.printStackTrace(out);
        }
    }

    /**
     * The attack button held as a player holds it: aimed at a block, until that block breaks or MAX_ATTACK_TICKS
     * pass, else for one tick; then it is let go. Prints what became of the block (or of the entity aimed at) and
     * the items dropped near it.
     */
    private static void attack(PrintStream out) {
        BlockPos target = minecraft.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK ? hit.getBlockPos() : null;
        Entity entity = minecraft.hitResult instanceof EntityHitResult hit ? hit.getEntity() : null;
        String aimedEntity = entity == null ? null : describe(entity);
        BlockState aimed = target == null ? null : minecraft.level.getBlockState(target);
        ServerLevel level = minecraft.getSingleplayerServer().overworld();
        AABB near = target != null ? new AABB(target).inflate(DROP_REACH) : entity != null ? entity.getBoundingBox().inflate(DROP_REACH) : null;
        List<ItemEntity> lying = near == null ? List.of() : level.getEntitiesOfClass(ItemEntity.class, near, item -> true);
        minecraft.mouseHandler.onButton(new MouseButtonInfo(0, 0), true);
        int ticks = 0;
        do {
            tick(1);
            ticks++;
        } while (target != null && minecraft.level.getBlockState(target) == aimed && ticks < MAX_ATTACK_TICKS);
        minecraft.mouseHandler.onButton(new MouseButtonInfo(0, 0), false);
        tick(1);
        if (entity != null) {
            out.println("Attacked " + aimedEntity + (entity.isRemoved() ? "; it is gone" : "; it is still there"));
        } else if (target != null) {
            BlockState now = level.getBlockState(target);
            out.println((now == aimed ? "Held attack " + ticks + " ticks; " + target.toShortString() + " still " + aimed
                : "Broke " + target.toShortString() + " (" + aimed + ") in " + ticks + " ticks; now " + now));
        }
        if (near != null) {
            for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, near, item -> !lying.contains(item))) {
                out.println("  Dropped " + item.getItem().getCount() + " " + BuiltInRegistries.ITEM.getKey(item.getItem().getItem())
                    + " at " + item.blockPosition().toShortString());
            }
        }
    }

    /**
     * Frames drawn as the host draws them, each with the profiler on: for each section that drew (a render stage, or a renderer
     * of entities, block entities or submitted features), its draws and primitives by pipeline.
     */
    private static void frame(int frames, PrintStream out) {
        for (int i = 1; i <= frames; i++) {
            ActiveProfiler profiler = new ActiveProfiler();
            try (Profiler.Scope scope = Profiler.use(profiler)) {
                // Frames are drawn only when asked, and this loop runs no ticks between them; the
                // host's loop draws frames continuously and runs the ticks that fall due before
                // each one.
                minecraft.gameRenderer.render(minecraft.getDeltaTracker(), true);
                minecraft.getMainRenderTarget().blitToScreen();
            }
            out.println("Frame " + i + " at game time " + minecraft.level.getGameTime()
                + (profiler.getCounters().isEmpty() ? ": nothing drawn" : ""));
            profiler.getCounters().forEach((section, counters) -> {
                // A renderer counts the states it "submitted"; each draw counts "<pipeline> draws", then "<pipeline> <primitives>".
                Map<String, List<String>> byPipeline = new java.util.LinkedHashMap<>();
                counters.forEach((name, count) -> byPipeline.computeIfAbsent(name.substring(0, Math.max(name.lastIndexOf(' '), 0)),
                    p -> new ArrayList<>()).add(count + " " + name.substring(name.lastIndexOf(' ') + 1)));
                out.println("  " + section + ": " + byPipeline.entrySet().stream()
                    .map(e -> (e.getKey().isEmpty() ? "" : e.getKey() + " ") + String.join(" ", e.getValue())).collect(Collectors.joining(", ")));
            });
        }
    }

    /** The mouse moved to x, y of the screen, the button pressed and let go there (with shift if held), then a tick. */
    private static void click(double x, double y, int button) {
        // Only shift goes into the modifier bits, even when control is held; the host's button
        // events carry every modifier GLFW reports as held, such as control and alt.
        MouseButtonInfo info = new MouseButtonInfo(button, minecraft.hasShiftDown() ? InputWithModifiers.MODIFIER_SHIFT : 0);
        minecraft.mouseHandler.onMove(x, y);
        minecraft.mouseHandler.onButton(info, true);
        minecraft.mouseHandler.onButton(info, false);
        tick(1);
    }

    /**
     * Movement keys (forward, back, left, right, jump, sprint; joined by +) held down for some ticks, then let go;
     * after each tick the client's player is printed, with how far it (or what it rides) went across the ground.
     */
    private static void hold(String[] keys, int ticks, PrintStream out) {
        List<KeyEvent> held = new ArrayList<>();
        for (String key : keys) {
            Integer code = MOVEMENT_KEYS.get(key);
            if (code == null) {
                out.println("Unknown key: " + key);
                return;
            }
            held.add(new KeyEvent(code, 0, 0));
        }
        held.forEach(key -> minecraft.keyboardHandler.keyPress(key, true));
        for (int i = 1; i <= ticks; i++) {
            Vec3 before = minecraft.player.getRootVehicle().position();
            tick(1);
            Vec3 moved = minecraft.player.getRootVehicle().position().subtract(before);
            out.println(String.format(Locale.ROOT, "Tick %d: %s; moved %.3f", i, describePlayer(), moved.horizontalDistance()));
        }
        held.forEach(key -> minecraft.keyboardHandler.keyPress(key, false));
    }

    /** The menu the client has open: its slots that hold something, its data slots and the carried stack. */
    private static void printMenu(PrintStream out) {
        AbstractContainerMenu menu = minecraft.player.containerMenu;
        if (menu == minecraft.player.inventoryMenu) {
            out.println("No menu open");
            return;
        }
        out.println("Menu " + menu.containerId + " " + BuiltInRegistries.MENU.getKey(menu.getType()) + " (" + menu.getClass().getSimpleName()
            + "), " + menu.slots.size() + " slots");
        for (int slot = 0; slot < menu.slots.size(); slot++) {
            ItemStack stack = menu.getSlot(slot).getItem();
            if (!stack.isEmpty()) {
                out.println("  slot " + slot + ": " + stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem()));
            }
        }
        for (int data = 0; data < menu.getDataSlotCount(); data++) {
            out.println("  data " + data + ": " + menu.getData(data));
        }
        if (!menu.getCarried().isEmpty()) {
            out.println("  carried: " + menu.getCarried().getCount() + " " + BuiltInRegistries.ITEM.getKey(menu.getCarried().getItem()));
        }
    }

    /** One frame of the open screen, at the mouse where it is: what it draws, in the order it draws it. */
    private static void printScreen(PrintStream out) {
        if (minecraft.screen == null) {
            out.println("No screen open");
            return;
        }
        out.println("Screen " + minecraft.screen.getClass().getSimpleName() + " \"" + minecraft.screen.getTitle().getString() + "\" "
            + minecraft.screen.width + "x" + minecraft.screen.height);
        GuiGraphicsExtractor frame = minecraft.extractGuiFrame(0);
        // The HUD is drawn first, in stratum 0, under the screen.
        for (GuiGraphicsExtractor.Element element : frame.elements()) {
            if (element.stratum() > 0) {
                out.println("  " + element);
            }
        }
    }

    private static ServerPlayer serverPlayer() {
        return minecraft.getSingleplayerServer().getPlayerList().getPlayers().get(0);
    }

    /** One game tick: the integrated server ticks, the client takes its changes, then the client ticks (alone, out of a world). */
    private static void tick(int n) {
        // Everything here runs on one thread, one server tick per pass however fast the calls
        // come; the host runs its integrated server on a thread of its own, at its own pace of 20
        // ticks a second, apart from the client's ticks.
        for (int i = 0; i < n; i++) {
            MinecraftServer server = minecraft.getSingleplayerServer();
            if (server != null) {
                server.tickServer(() -> true);
                // The host's client learns of the server's changes from network packets; here the
                // client level copies them straight from the server's overworld after each server
                // tick.
                minecraft.level.syncFromServer(server.overworld());
            }
            minecraft.tick();
        }
    }

    private static String describe(HitResult hit) {
        if (hit instanceof BlockHitResult block && hit.getType() == HitResult.Type.BLOCK) {
            return block.getBlockPos().toShortString() + " " + block.getDirection().getName() + " ("
                + minecraft.level.getBlockState(block.getBlockPos()) + ")";
        }
        if (hit instanceof EntityHitResult entity) {
            return describe(entity.getEntity()) + ", hit at " + String.format(Locale.ROOT, "%.2f %.2f %.2f", hit.getLocation().x, hit.getLocation().y,
                hit.getLocation().z);
        }
        return "nothing";
    }

    /** An entity of the client's level: its type, network id, position and facing; a parrot that parties dances. */
    private static String describe(Entity entity) {
        return "entity " + BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()) + " #" + entity.getId()
            + String.format(Locale.ROOT, " at %.2f %.2f %.2f facing %.1f", entity.getX(), entity.getY(), entity.getZ(), entity.getYRot())
            + (entity instanceof Parrot parrot && parrot.isPartyParrot() ? ", dancing" : "");
    }

    /** What the client knows of its player: where it is, its pose, what it rides and where it sleeps. */
    private static String describePlayer() {
        LocalPlayer player = minecraft.player;
        return String.format(Locale.ROOT, "Player at %.2f %.2f %.2f, pose %s", player.getX(), player.getY(), player.getZ(), player.getPose())
            + (player.getVehicle() == null ? "" : ", riding " + describe(player.getVehicle()))
            + player.getSleepingPos().map(bed -> ", sleeping at " + bed.toShortString()).orElse("");
    }
}
