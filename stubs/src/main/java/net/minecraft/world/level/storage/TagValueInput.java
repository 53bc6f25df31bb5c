// Stand-in of the host (Minecraft): a ValueInput that reads from a CompoundTag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TagValueInput implements ValueInput {
    private static final Logger LOGGER = LoggerFactory.getLogger(TagValueInput.class);
    private final HolderLookup.Provider lookup;
    private final CompoundTag input;

    private TagValueInput(HolderLookup.Provider lookup, CompoundTag input) {
        this.lookup = lookup;
        this.input = input;
    }

    /**
     * Unlike the host's create, this takes no problem reporter, and the lookup is only handed back
     * by lookup(): values that fail to parse are logged as warnings rather than reported.
     */
    public static ValueInput create(HolderLookup.Provider lookup, CompoundTag input) {
        return new TagValueInput(lookup, input);
    }

    @Override
    public <T> Optional<T> read(String name, Codec<T> codec) {
        Tag tag = input.get(name);
        if (tag == null) {
            return Optional.empty();
        }
        // Parses with plain NbtOps, not with registry ops built from the lookup as the host does,
        // so a codec that needs registry entries cannot resolve them here; list elements below are
        // read the same way.
        return codec.parse(NbtOps.INSTANCE, tag).resultOrPartial(error -> LOGGER.warn("Failed to read value '{}': {}", name, error));
    }

    @Override
    public Optional<ValueInput> child(String name) {
        return input.getCompound(name).map(tag -> new TagValueInput(lookup, tag));
    }

    @Override
    public ValueInput childOrEmpty(String name) {
        return child(name).orElseGet(() -> new TagValueInput(lookup, new CompoundTag()));
    }

    @Override
    public <T> Optional<TypedInputList<T>> list(String name, Codec<T> codec) {
        return input.getList(name).map(list -> {
            List<T> values = list.stream()
                .map(tag -> codec.parse(NbtOps.INSTANCE, tag)
                    .resultOrPartial(error -> LOGGER.warn("Failed to read list element of '{}': {}", name, error)))
                .flatMap(Optional::stream)
                .toList();
            return new TypedInputList<>() {
                @Override
                public boolean isEmpty() {
                    return values.isEmpty();
                }

                @Override
                public Stream<T> stream() {
                    return values.stream();
                }

                @Override
                public Iterator<T> iterator() {
                    return values.iterator();
                }
            };
        });
    }

    @Override
    public <T> TypedInputList<T> listOrEmpty(String name, Codec<T> codec) {
        return list(name, codec).orElseGet(() -> new TypedInputList<>() {
            @Override
            public boolean isEmpty() {
                return true;
            }

            @Override
            public Stream<T> stream() {
                return Stream.empty();
            }

            @Override
            public Iterator<T> iterator() {
                return List.<T>of().iterator();
            }
        });
    }

    @Override
    public boolean getBooleanOr(String name, boolean defaultValue) {
        return input.getBooleanOr(name, defaultValue);
    }

    @Override
    public Optional<Integer> getInt(String name) {
        return input.getInt(name);
    }

    @Override
    public int getIntOr(String name, int defaultValue) {
        return input.getIntOr(name, defaultValue);
    }

    @Override
    public Optional<Long> getLong(String name) {
        return input.getLong(name);
    }

    @Override
    public long getLongOr(String name, long defaultValue) {
        return input.getLongOr(name, defaultValue);
    }

    @Override
    public float getFloatOr(String name, float defaultValue) {
        return input.getFloatOr(name, defaultValue);
    }

    @Override
    public double getDoubleOr(String name, double defaultValue) {
        return input.getDoubleOr(name, defaultValue);
    }

    @Override
    public Optional<String> getString(String name) {
        return input.getString(name);
    }

    @Override
    public String getStringOr(String name, String defaultValue) {
        return input.getStringOr(name, defaultValue);
    }

    @Override
    public HolderLookup.Provider lookup() {
        return lookup;
    }
}
