// Stand-in of the host (Minecraft): where a block entity or an entity writes the values it saves.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

public interface ValueOutput {
    <T> void store(String name, Codec<T> codec, T value);

    void putBoolean(String name, boolean value);

    void putInt(String name, int value);

    void putLong(String name, long value);

    void putFloat(String name, float value);

    void putDouble(String name, double value);

    void putString(String name, String value);

    ValueOutput child(String name);

    <T> TypedOutputList<T> list(String name, Codec<T> codec);

    void discard(String name);

    boolean isEmpty();

    /** A list of values written one by one with a codec. */
    interface TypedOutputList<T> {
        void add(T value);

        boolean isEmpty();
    }
}
