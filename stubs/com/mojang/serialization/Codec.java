// Stand-in for DataFixerUpper's Codec, which is not served here: the members this mod calls, working.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Stream;

public interface Codec<A> extends Encoder<A>, Decoder<A> {
    Codec<Boolean> BOOL = simple(DynamicOps::getBooleanValue, DynamicOps::createBoolean);
    Codec<Integer> INT = simple((ops, t) -> ops.getNumberValue(t).map(Number::intValue),
            DynamicOps::createNumeric);
    Codec<Long> LONG = simple((ops, t) -> ops.getNumberValue(t).map(Number::longValue),
            DynamicOps::createNumeric);
    Codec<Double> DOUBLE = simple((ops, t) -> ops.getNumberValue(t).map(Number::doubleValue),
            DynamicOps::createNumeric);
    Codec<String> STRING = simple(DynamicOps::getStringValue, DynamicOps::createString);
    Codec<Dynamic<?>> PASSTHROUGH = simple((ops, t) -> DataResult.success(new Dynamic<>(ops, t)),
            (ops, d) -> d.convert(ops).getValue());

    @SuppressWarnings("unchecked")
    private static <V> Codec<V> simple(BiFunction<DynamicOps<Object>, Object, DataResult<V>> read,
            BiFunction<DynamicOps<Object>, V, Object> write) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<V, T>> decode(DynamicOps<T> ops, T input) {
                return read.apply((DynamicOps<Object>) ops, input).map(v -> Pair.of(v, ops.empty()));
            }

            @Override
            public <T> DataResult<T> encode(V input, DynamicOps<T> ops, T prefix) {
                return DataResult.success((T) write.apply((DynamicOps<Object>) ops, input));
            }
        };
    }

    static <A> Codec<A> of(Encoder<A> encoder, Decoder<A> decoder, String name) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return decoder.decode(ops, input);
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return encoder.encode(input, ops, prefix);
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input)
                        .flatMap(p -> to.apply(p.getFirst()).map(s -> Pair.<S, T>of(s, p.getSecond())));
            }

            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return self.encode(from.apply(input), ops, prefix);
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return comapFlatMap(a -> DataResult.success(to.apply(a)), from);
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(elements -> {
                    DataResult<List<A>> out = DataResult.success(new ArrayList<>());
                    for (T e : elements.toList()) {
                        out = out.flatMap(list -> self.parse(ops, e).map(a -> {
                            list.add(a);
                            return list;
                        }));
                    }
                    return out.map(list -> Pair.of(list, ops.empty()));
                });
            }

            @Override
            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                DataResult<List<T>> out = DataResult.success(new ArrayList<>());
                for (A a : input) {
                    out = out.flatMap(list -> self.encodeStart(ops, a).map(t -> {
                        list.add(t);
                        return list;
                    }));
                }
                return out.map(list -> ops.createList(list.stream()));
            }
        };
    }

    /** A required field: a missing key is an error. */
    default MapCodec<A> fieldOf(String name) {
        return field(this, name, a -> a, null, Optional::of);
    }

    /** A field that may be missing: missing reads as empty, and empty is not written. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return field(this, name, Optional::of, Optional.empty(), o -> o);
    }

    /** A field that may be missing: missing reads as {@code defaultValue}. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return field(this, name, a -> a, defaultValue, Optional::of);
    }

    /** The field {@code name}; {@code missing} is what an absent key reads as (null: an error). */
    private static <A, V> MapCodec<V> field(Codec<A> codec, String name, Function<A, V> wrap, V missing,
            Function<V, Optional<A>> unwrap) {
        return new MapCodec<>() {
            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return Stream.of(ops.createString(name));
            }

            @Override
            public <T> DataResult<V> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (value == null) {
                    return missing != null ? DataResult.success(missing)
                            : DataResult.error(() -> "No key " + name + " in " + input);
                }
                return codec.parse(ops, value).map(wrap);
            }

            @Override
            public <T> RecordBuilder<T> encode(V input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                Optional<A> value = unwrap.apply(input);
                return value.isPresent() ? prefix.add(name, codec.encodeStart(ops, value.get())) : prefix;
            }

            @Override
            public String toString() {
                return "Field[" + name + ": " + codec + "]";
            }
        };
    }
}
