// Stand-in of the host (Minecraft): a ValueOutput that writes into a CompoundTag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TagValueOutput implements ValueOutput {
    private static final Logger LOGGER = LoggerFactory.getLogger(TagValueOutput.class);
    private final CompoundTag output;

    TagValueOutput(CompoundTag output) {
        this.output = output;
    }

    /**
     * The provider is ignored, so this gives the same as createWithoutContext; the host takes a
     * problem reporter and encodes with registry ops from the provider, while here store and list
     * use plain NbtOps and only log a warning on failure.
     */
    public static TagValueOutput createWithContext(HolderLookup.Provider provider) {
        return new TagValueOutput(new CompoundTag());
    }

    public static TagValueOutput createWithoutContext() {
        return new TagValueOutput(new CompoundTag());
    }

    /** The tag written so far. */
    public CompoundTag buildResult() {
        return output;
    }

    @Override
    public <T> void store(String name, Codec<T> codec, T value) {
        codec.encodeStart(NbtOps.INSTANCE, value)
            .resultOrPartial(error -> LOGGER.warn("Failed to save value '{}': {}", name, error))
            .ifPresent(tag -> output.put(name, tag));
    }

    @Override
    public void putBoolean(String name, boolean value) {
        output.putBoolean(name, value);
    }

    @Override
    public void putInt(String name, int value) {
        output.putInt(name, value);
    }

    @Override
    public void putLong(String name, long value) {
        output.putLong(name, value);
    }

    @Override
    public void putFloat(String name, float value) {
        output.putFloat(name, value);
    }

    @Override
    public void putDouble(String name, double value) {
        output.putDouble(name, value);
    }

    @Override
    public void putString(String name, String value) {
        output.putString(name, value);
    }

    @Override
    public ValueOutput child(String name) {
        CompoundTag child = new CompoundTag();
        output.put(name, child);
        return new TagValueOutput(child);
    }

    @Override
    public <T> TypedOutputList<T> list(String name, Codec<T> codec) {
        ListTag list = new ListTag();
        output.put(name, list);
        return new TypedOutputList<>() {
            @Override
            public void add(T value) {
                codec.encodeStart(NbtOps.INSTANCE, value)
                    .resultOrPartial(error -> LOGGER.warn("Failed to save list element of '{}': {}", name, error))
                    .ifPresent(list::add);
            }

            @Override
            public boolean isEmpty() {
                return list.isEmpty();
            }
        };
    }

    @Override
    public void discard(String name) {
        output.remove(name);
    }

    @Override
    public boolean isEmpty() {
        return output.isEmpty();
    }
}
