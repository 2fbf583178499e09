// Stand-in for DataFixerUpper's RecordBuilder, which is not served here: collects the fields of one map value.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class RecordBuilder<T> {
    private final DynamicOps<T> ops;
    private final Map<T, T> fields = new LinkedHashMap<>();
    private Supplier<String> error;

    public RecordBuilder(DynamicOps<T> ops) {
        this.ops = ops;
    }

    public RecordBuilder<T> add(String key, T value) {
        fields.put(ops.createString(key), value);
        return this;
    }

    public RecordBuilder<T> add(String key, DataResult<T> value) {
        value.result().ifPresent(v -> add(key, v));
        // Only the first field error is kept here, while DataFixerUpper's builders join the
        // messages of every failing field.
        if (error == null) {
            value.error().ifPresent(e -> error = e.messageSupplier());
        }
        return this;
    }

    /** The fields merged into {@code prefix}, or the first error a field came with. */
    public DataResult<T> build(T prefix) {
        return error != null ? DataResult.error(error) : ops.mergeToMap(prefix, fields);
    }
}
