// Stand-in of the host (DataFixerUpper): encodes a value as some entries of a map, as the fields of a record do.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

public abstract class MapCodec<A> {
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input);

    /** Adds the entries of the value to the given map and returns it. */
    public abstract <T> DataResult<Map<T, T>> encode(A input, DynamicOps<T> ops, Map<T, T> prefix);

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    /** The codec of the whole map: its entries merge into a map prefix. */
    public Codec<A> codec() {
        MapCodec<A> map = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                Map<T, T> entries = new LinkedHashMap<>();
                if (!Objects.equals(prefix, ops.empty())) {
                    DataResult<java.util.stream.Stream<Pair<T, T>>> existing = ops.getMapValues(prefix);
                    if (existing.isError()) {
                        return existing.map(s -> null);
                    }
                    existing.getOrThrow().forEach(p -> entries.put(p.getFirst(), p.getSecond()));
                }
                return map.encode(input, ops, entries).map(ops::createMap);
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(like -> map.decode(ops, like)).map(a -> Pair.of(a, input));
            }

            @Override
            public String toString() {
                return map.toString();
            }
        };
    }

    public static <A> MapCodec<A> unit(A value) {
        return unit(() -> value);
    }

    /** Writes nothing and always decodes to the supplied value. */
    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                return DataResult.success(value.get());
            }

            @Override
            public <T> DataResult<Map<T, T>> encode(A input, DynamicOps<T> ops, Map<T, T> prefix) {
                return DataResult.success(prefix);
            }
        };
    }
}
