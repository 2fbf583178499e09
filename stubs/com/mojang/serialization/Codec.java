// Stand-in for DataFixerUpper's Codec, which is not served here: the members this mod calls, working.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
    Codec<Float> FLOAT = simple((ops, t) -> ops.getNumberValue(t).map(Number::floatValue),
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
                // The prefix is ignored here. DataFixerUpper merges a primitive into the prefix
                // and fails if the prefix is not empty.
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
                        // The first element that fails ends the list with that error alone.
                        // DataFixerUpper's list codec keeps the elements that did read as a
                        // partial result.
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
                // The prefix is ignored here, whereas DataFixerUpper appends the elements to it.
                return out.map(list -> ops.createList(list.stream()));
            }
        };
    }

    /** A map of any keys: each key read by {@code keys}, each value by {@code values}. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keys, Codec<V> values) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMapValues(input).flatMap(entries -> {
                    DataResult<Map<K, V>> out = DataResult.success(new LinkedHashMap<>());
                    for (Pair<T, T> e : entries.toList()) {
                        out = out.flatMap(m -> keys.parse(ops, e.getFirst()).flatMap(k -> values.parse(ops, e.getSecond())
                                .map(v -> {
                                    m.put(k, v);
                                    return m;
                                })));
                    }
                    return out.map(m -> Pair.of(m, ops.empty()));
                });
            }

            @Override
            public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
                DataResult<Map<T, T>> out = DataResult.success(new LinkedHashMap<>());
                for (Map.Entry<K, V> e : input.entrySet()) {
                    out = out.flatMap(m -> keys.encodeStart(ops, e.getKey()).flatMap(k -> values.encodeStart(ops, e.getValue())
                            .map(v -> {
                                m.put(k, v);
                                return m;
                            })));
                }
                // The prefix is ignored here, whereas DataFixerUpper merges the entries into it.
                return out.map(ops::createMap);
            }
        };
    }

    /**
     * Values of several kinds: the key {@code typeKey} holds the kind (read by this codec), the kind's map codec
     * the other fields.
     */
    @SuppressWarnings("unchecked")
    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type,
            Function<? super A, ? extends MapCodec<? extends E>> codec) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<E, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> {
                    T kind = map.get(typeKey);
                    if (kind == null) {
                        return DataResult.error(() -> "No key " + typeKey + " in " + map);
                    }
                    return self.parse(ops, kind).flatMap(k -> {
                        MapCodec<E> c = (MapCodec<E>) codec.apply(k);
                        return c == null ? DataResult.error(() -> "Unknown " + typeKey + " " + k)
                                : c.decode(ops, map).map(e -> Pair.of(e, input));
                    });
                });
            }

            @Override
            public <T> DataResult<T> encode(E input, DynamicOps<T> ops, T prefix) {
                A k = type.apply(input);
                MapCodec<E> c = (MapCodec<E>) codec.apply(k);
                return self.encodeStart(ops, k).flatMap(t -> c.encode(input, ops, ops.mapBuilder().add(typeKey, t))
                        .build(prefix));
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

    /** A field that may be missing: missing reads as {@code defaultValue}, which is not written. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return field(this, name, a -> a, defaultValue,
                a -> Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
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
