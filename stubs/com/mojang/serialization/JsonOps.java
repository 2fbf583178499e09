// Stand-in for DataFixerUpper's JsonOps, which is not served here: DynamicOps over Gson's JSON tree.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;

import java.util.Map;
import java.util.stream.Stream;

public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }

    @Override
    public JsonElement empty() {
        return JsonNull.INSTANCE;
    }

    @Override
    public JsonElement createNumeric(Number value) {
        return new JsonPrimitive(value);
    }

    @Override
    public DataResult<Number> getNumberValue(JsonElement input) {
        // A boolean primitive is an error here, while DataFixerUpper's JsonOps reads true as 1 and
        // false as 0.
        return input instanceof JsonPrimitive p && p.isNumber()
                ? DataResult.success(p.getAsNumber()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public JsonElement createString(String value) {
        return new JsonPrimitive(value);
    }

    @Override
    public DataResult<String> getStringValue(JsonElement input) {
        return input instanceof JsonPrimitive p && p.isString()
                ? DataResult.success(p.getAsString()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public JsonElement createBoolean(boolean value) {
        return new JsonPrimitive(value);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(JsonElement input) {
        // A number primitive is an error here, while DataFixerUpper's JsonOps reads any nonzero
        // number as true.
        return input instanceof JsonPrimitive p && p.isBoolean()
                ? DataResult.success(p.getAsBoolean()) : DataResult.error(() -> "Not a boolean: " + input);
    }

    @Override
    public JsonElement createList(Stream<JsonElement> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    @Override
    public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
        return input instanceof JsonArray a
                ? DataResult.success(a.asList().stream()) : DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public JsonElement createMap(Map<JsonElement, JsonElement> map) {
        JsonObject object = new JsonObject();
        map.forEach((k, v) -> object.add(k.getAsString(), v));
        return object;
    }

    @Override
    public DataResult<Stream<Pair<JsonElement, JsonElement>>> getMapValues(JsonElement input) {
        return input instanceof JsonObject o
                ? DataResult.success(o.entrySet().stream()
                        .map(e -> Pair.<JsonElement, JsonElement>of(new JsonPrimitive(e.getKey()), e.getValue())))
                : DataResult.error(() -> "Not a map: " + input);
    }

    @Override
    public String toString() {
        return "JSON";
    }
}
