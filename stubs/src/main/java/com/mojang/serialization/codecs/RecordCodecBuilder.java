// Stand-in of the host (DataFixerUpper): builds the codec of a record from the map codecs of its fields and their getters.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.Products;
import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.kinds.K1;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> implements App<RecordCodecBuilder.Mu<O>, F> {
    /** Writes the part of a whole record O that this builder covers. */
    private interface Encoder<O> {
        <T> DataResult<Map<T, T>> encode(O object, DynamicOps<T> ops, Map<T, T> prefix);
    }

    /** Reads the value of this builder from the map. */
    private interface Decoder<F> {
        <T> DataResult<F> decode(DynamicOps<T> ops, MapLike<T> input);
    }

    public static final class Mu<O> implements K1 {
    }

    private final Encoder<O> encoder;
    private final Decoder<F> decoder;

    private RecordCodecBuilder(Encoder<O> encoder, Decoder<F> decoder) {
        this.encoder = encoder;
        this.decoder = decoder;
    }

    /** One field: the getter reads it from the record, the map codec writes and reads it. */
    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(new Encoder<>() {
            @Override
            public <T> DataResult<Map<T, T>> encode(O object, DynamicOps<T> ops, Map<T, T> prefix) {
                return codec.encode(getter.apply(object), ops, prefix);
            }
        }, codec::decode);
    }

    public static <O, F> RecordCodecBuilder<O, F> unbox(App<Mu<O>, F> box) {
        return (RecordCodecBuilder<O, F>) box;
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        return mapCodec(builder).codec();
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        RecordCodecBuilder<O, O> record = unbox(builder.apply(new Instance<>()));
        return new MapCodec<>() {
            @Override
            public <T> DataResult<O> decode(DynamicOps<T> ops, MapLike<T> input) {
                return record.decoder.decode(ops, input);
            }

            @Override
            public <T> DataResult<Map<T, T>> encode(O input, DynamicOps<T> ops, Map<T, T> prefix) {
                return record.encoder.encode(input, ops, prefix);
            }
        };
    }

    public static final class Instance<O> implements Applicative<Mu<O>> {
        public <T1> Products.P1<Mu<O>, T1> group(App<Mu<O>, T1> t1) {
            return new Products.P1<>(t1);
        }

        public <T1, T2> Products.P2<Mu<O>, T1, T2> group(App<Mu<O>, T1> t1, App<Mu<O>, T2> t2) {
            return new Products.P2<>(t1, t2);
        }

        public <T1, T2, T3> Products.P3<Mu<O>, T1, T2, T3> group(App<Mu<O>, T1> t1, App<Mu<O>, T2> t2, App<Mu<O>, T3> t3) {
            return new Products.P3<>(t1, t2, t3);
        }

        public <T1, T2, T3, T4> Products.P4<Mu<O>, T1, T2, T3, T4> group(App<Mu<O>, T1> t1, App<Mu<O>, T2> t2, App<Mu<O>, T3> t3,
                App<Mu<O>, T4> t4) {
            return new Products.P4<>(t1, t2, t3, t4);
        }

        public <T1, T2, T3, T4, T5> Products.P5<Mu<O>, T1, T2, T3, T4, T5> group(App<Mu<O>, T1> t1, App<Mu<O>, T2> t2,
                App<Mu<O>, T3> t3, App<Mu<O>, T4> t4, App<Mu<O>, T5> t5) {
            return new Products.P5<>(t1, t2, t3, t4, t5);
        }

        /**
         * group stops at six fields in this stub, while DataFixerUpper's Instance has group
         * overloads for up to sixteen.
         */
        public <T1, T2, T3, T4, T5, T6> Products.P6<Mu<O>, T1, T2, T3, T4, T5, T6> group(App<Mu<O>, T1> t1, App<Mu<O>, T2> t2,
                App<Mu<O>, T3> t3, App<Mu<O>, T4> t4, App<Mu<O>, T5> t5, App<Mu<O>, T6> t6) {
            return new Products.P6<>(t1, t2, t3, t4, t5, t6);
        }

        /** Writes every field in order; reads every field, then builds the value from them. */
        @Override
        public <R> App<Mu<O>, R> applyN(Function<List<Object>, R> function, List<? extends App<Mu<O>, ?>> args) {
            List<RecordCodecBuilder<O, ?>> fields = new ArrayList<>();
            args.forEach(arg -> fields.add(unbox(arg)));
            Encoder<O> encoder = new Encoder<>() {
                @Override
                public <T> DataResult<Map<T, T>> encode(O object, DynamicOps<T> ops, Map<T, T> prefix) {
                    DataResult<Map<T, T>> result = DataResult.success(prefix);
                    for (RecordCodecBuilder<O, ?> field : fields) {
                        result = result.flatMap(map -> field.encoder.encode(object, ops, map));
                    }
                    return result;
                }
            };
            Decoder<R> decoder = new Decoder<>() {
                @Override
                public <T> DataResult<R> decode(DynamicOps<T> ops, MapLike<T> input) {
                    List<Object> values = new ArrayList<>();
                    for (RecordCodecBuilder<O, ?> field : fields) {
                        DataResult<?> value = field.decoder.decode(ops, input);
                        // Decoding stops at the first failing field and returns only its error,
                        // whereas DataFixerUpper decodes every field and joins their error
                        // messages into one.
                        if (value.isError()) {
                            return value.map(v -> null);
                        }
                        values.add(value.getOrThrow());
                    }
                    return DataResult.success(function.apply(values));
                }
            };
            return new RecordCodecBuilder<>(encoder, decoder);
        }
    }
}
