// Stand-in of the host (NeoForge/FML): the game layer's class loader, which loads the game's and the mods' classes
// from the class path and runs the mixin transformer on each before defining it, as the host's loader does.
package net.neoforged.fml.loading.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.List;

import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class TransformingClassLoader extends ClassLoader {
    /** Packages the parent loader serves to both layers: the JDK, the served libraries and this launch plumbing. */
    private static final List<String> SHARED = List.of("java.", "javax.", "jdk.", "sun.", "com.sun.",
        "org.spongepowered.", "com.llamalad7.mixinextras.", "org.objectweb.asm.", "org.junit.", "org.opentest4j.",
        "org.apiguardian.", "org.slf4j.", "org.apache.", "com.google.", "org.joml.", "org.lwjgl.", "it.unimi.dsi.",
        "io.netty.", "com.electronwill.", "org.codehaus.", "org.jetbrains.", "org.intellij.", "org.jspecify.",
        "net.jodah.", "net.neoforged.bus.", "net.neoforged.fml.loading.mixin.", "net.neoforged.fml.junit.");

    static {
        registerAsParallelCapable();
    }

    private IMixinTransformer transformer;

    TransformingClassLoader(ClassLoader parent) {
        super("game", parent);
    }

    /** Set once Mixin has started; classes loaded before that (the config plugins) are defined as they are. */
    void setTransformer(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    static boolean shared(String name) {
        for (String prefix : SHARED) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (shared(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                loaded = define(name);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    private Class<?> define(String name) throws ClassNotFoundException {
        URL url = getParent().getResource(name.replace('.', '/') + ".class");
        byte[] bytes;
        if (url == null) {
            // A class Mixin makes up (argument bundles and the like), or none at all.
            bytes = transformer == null ? null : transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
            if (bytes == null) {
                throw new ClassNotFoundException(name);
            }
        } else {
            bytes = read(url);
            if (transformer != null) {
                bytes = transformer.transformClassBytes(name, name, bytes);
            }
        }
        return defineClass(name, bytes, 0, bytes.length, domain(url, name));
    }

    private static byte[] read(URL url) {
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The code source of the folder or jar the class came from. */
    private static ProtectionDomain domain(URL url, String name) {
        if (url == null) {
            return null;
        }
        try {
            URL root;
            if (url.openConnection() instanceof JarURLConnection jar) {
                root = jar.getJarFileURL();
            } else {
                String path = url.toString();
                root = URI.create(path.substring(0, path.length() - (name.length() + ".class".length()))).toURL();
            }
            return new ProtectionDomain(new CodeSource(root, (Certificate[]) null), null);
        } catch (IOException e) {
            return null;
        }
    }
}
