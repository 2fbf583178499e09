// Stand-in for DataFixerUpper's Dynamic, which is not served here: a value together with its ops.
package com.mojang.serialization;

public final class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value;
    }

    public DynamicOps<T> getOps() {
        return ops;
    }

    public T getValue() {
        return value;
    }

    public <U> Dynamic<U> convert(DynamicOps<U> outOps) {
        // This stub rebuilds the value even when outOps is ops. DataFixerUpper returns this
        // unchanged in that case.
        return new Dynamic<>(outOps, ops.convertTo(outOps, value));
    }
}
