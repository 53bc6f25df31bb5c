// Stand-in of the host (NeoForge/FML): the launch of the game layer. Starts sponge-mixin once with the stand-in's
// service, adds the mixin configs that each mod's META-INF/neoforge.mods.toml names ([[mixins]] config = "..."),
// starts MixinExtras, and hands out the transforming class loader that the game and the mods then run in.
package net.neoforged.fml.loading.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class MixinLaunch {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static ClassLoader gameLoader;

    private MixinLaunch() {
    }

    /** Whether the class runs in the game layer, i.e. was loaded (and transformed) by the transforming loader. */
    public static boolean inGameLayer(Class<?> type) {
        return type.getClassLoader() instanceof TransformingClassLoader;
    }

    /** The game layer's loader over the classes that {@code parent} sees; Mixin is started on the first call. */
    public static synchronized ClassLoader gameLoader(ClassLoader parent) {
        if (gameLoader == null) {
            TransformingClassLoader loader = new TransformingClassLoader(parent);
            StandInMixinService.setLoader(loader);
            MixinBootstrap.init();
            // The stand-in runs the client (Main loads Dist.CLIENT): a config's "client" mixins apply.
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            for (String config : mixinConfigs(parent)) {
                Mixins.addConfiguration(config);
            }
            loader.setTransformer(StandInMixinService.createTransformer());
            MixinExtrasBootstrap.init();
            gotoPhase(MixinEnvironment.Phase.INIT);
            gotoPhase(MixinEnvironment.Phase.DEFAULT);
            gameLoader = loader;
        }
        return gameLoader;
    }

    /** Runs {@code main(args)} of the named class inside the game layer, with the game layer as context loader. */
    public static void relaunch(String mainClass, String[] args) {
        ClassLoader loader = gameLoader(Thread.currentThread().getContextClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        try {
            Method main = Class.forName(mainClass, true, loader).getMethod("main", String[].class);
            main.invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The mixin configs that the mods' mods.toml files name, in class path order. */
    private static List<String> mixinConfigs(ClassLoader loader) {
        List<String> configs = new ArrayList<>();
        try {
            Enumeration<URL> tomls = loader.getResources(MODS_TOML);
            while (tomls.hasMoreElements()) {
                Config toml;
                try (InputStream in = tomls.nextElement().openStream()) {
                    toml = new TomlParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
                List<Config> mixins = toml.getOrElse("mixins", List.of());
                for (Config mixin : mixins) {
                    configs.add(mixin.get("config"));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return configs;
    }

    /** Moves Mixin to the next phase, as a launcher does once its own classes are loaded (package-private in Mixin). */
    private static void gotoPhase(MixinEnvironment.Phase phase) {
        try {
            Method method = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            method.setAccessible(true);
            method.invoke(null, phase);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mixin could not enter phase " + phase, e);
        }
    }
}
