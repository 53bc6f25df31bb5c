// Stand-in of the host (Minecraft): where a block entity or an entity reads the values it saved.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.HolderLookup;

public interface ValueInput {
    <T> Optional<T> read(String name, Codec<T> codec);

    Optional<ValueInput> child(String name);

    ValueInput childOrEmpty(String name);

    <T> Optional<TypedInputList<T>> list(String name, Codec<T> codec);

    <T> TypedInputList<T> listOrEmpty(String name, Codec<T> codec);

    boolean getBooleanOr(String name, boolean defaultValue);

    Optional<Integer> getInt(String name);

    int getIntOr(String name, int defaultValue);

    Optional<Long> getLong(String name);

    long getLongOr(String name, long defaultValue);

    float getFloatOr(String name, float defaultValue);

    double getDoubleOr(String name, double defaultValue);

    Optional<String> getString(String name);

    String getStringOr(String name, String defaultValue);

    HolderLookup.Provider lookup();

    /** The values of a saved list that the codec could read. */
    interface TypedInputList<T> extends Iterable<T> {
        boolean isEmpty();

        Stream<T> stream();
    }
}
