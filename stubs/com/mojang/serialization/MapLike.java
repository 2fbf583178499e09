// Stand-in for DataFixerUpper's MapLike, which is not served here: a read-only view of a map value.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.List;
import java.util.stream.Stream;

public interface MapLike<T> {
    /** The value under the string key, or null. */
    T get(String key);

    Stream<Pair<T, T>> entries();

    static <T> MapLike<T> forMap(List<Pair<T, T>> entries, DynamicOps<T> ops) {
        return new MapLike<>() {
            @Override
            public T get(String key) {
                for (Pair<T, T> e : entries) {
                    if (ops.getStringValue(e.getFirst()).result().filter(key::equals).isPresent()) {
                        return e.getSecond();
                    }
                }
                return null;
            }

            @Override
            public Stream<Pair<T, T>> entries() {
                return entries.stream();
            }

            @Override
            public String toString() {
                return "MapLike" + entries;
            }
        };
    }
}
