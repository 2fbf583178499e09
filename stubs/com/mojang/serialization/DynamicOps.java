// Stand-in for DataFixerUpper's DynamicOps, which is not served here: reading and writing one data format.
// An implementation supplies the nine abstract methods; the rest are built on them.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    DataResult<Number> getNumberValue(T input);

    T createString(String value);

    DataResult<String> getStringValue(T input);

    T createList(Stream<T> values);

    DataResult<Stream<T>> getStream(T input);

    T createMap(Map<T, T> map);

    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    default T createBoolean(boolean value) {
        return createNumeric((byte) (value ? 1 : 0));
    }

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(n -> n.byteValue() != 0);
    }

    default DataResult<MapLike<T>> getMap(T input) {
        return getMapValues(input).map(entries -> MapLike.forMap(entries.toList(), this));
    }

    default DataResult<T> mergeToMap(T map, Map<T, T> values) {
        DataResult<Stream<Pair<T, T>>> old = Objects.equals(map, empty())
                ? DataResult.success(Stream.empty()) : getMapValues(map);
        return old.map(entries -> {
            Map<T, T> all = new LinkedHashMap<>();
            entries.forEach(p -> all.put(p.getFirst(), p.getSecond()));
            all.putAll(values);
            return createMap(all);
        });
    }

    default RecordBuilder<T> mapBuilder() {
        return new RecordBuilder<>(this);
    }

    /** Rebuilds a value in another format: map, list, string, number, boolean, else empty. */
    default <U> U convertTo(DynamicOps<U> out, T input) {
        // DataFixerUpper leaves convertTo abstract for each format. This default instead tries
        // map, list, string, number and boolean in turn, so a value that reads as more than one
        // kind takes the first.
        var map = getMapValues(input).result();
        if (map.isPresent()) {
            Map<U, U> m = new LinkedHashMap<>();
            map.get().forEach(p -> m.put(convertTo(out, p.getFirst()), convertTo(out, p.getSecond())));
            return out.createMap(m);
        }
        var list = getStream(input).result();
        if (list.isPresent()) {
            return out.createList(list.get().map(e -> convertTo(out, e)));
        }
        var string = getStringValue(input).result();
        if (string.isPresent()) {
            return out.createString(string.get());
        }
        var number = getNumberValue(input).result();
        if (number.isPresent()) {
            return out.createNumeric(number.get());
        }
        return getBooleanValue(input).result().map(out::createBoolean).orElseGet(out::empty);
    }
}
