// Stand-in of the host (Minecraft): small helpers shared by the game's code.
package net.minecraft.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class Util {
    private Util() {
    }

    /** The function, remembering its result for each argument it was given. */
    public static <T, R> Function<T, R> memoize(Function<T, R> function) {
        Map<T, R> cache = new ConcurrentHashMap<>();
        return new Function<>() {
            @Override
            public R apply(T argument) {
                return cache.computeIfAbsent(argument, function);
            }

            @Override
            public String toString() {
                return "memoize/1[function=" + function + ", size=" + cache.size() + "]";
            }
        };
    }
}
