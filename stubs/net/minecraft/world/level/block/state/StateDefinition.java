// Stand-in for Minecraft's StateDefinition, which is not served here: the properties of an owner and its
// states, one shared instance per combination of values.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.world.level.block.state.properties.Property;

/**
 * States are made on first request here, whereas Minecraft builds them all up front; state() here
 * also takes any map, even one missing a property or holding a value the property does not list.
 */
public class StateDefinition<O, S> {
    private final O owner;
    private final List<Property<?>> properties;
    private final BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory;
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new HashMap<>();

    private StateDefinition(O owner, List<Property<?>> properties, BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
        this.owner = owner;
        this.properties = List.copyOf(properties);
        this.factory = factory;
    }

    public S any() {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> p : properties) {
            values.put(p, p.getPossibleValues().iterator().next());
        }
        return state(values);
    }

    /** Every state: one per combination of the properties' values. */
    public List<S> getPossibleStates() {
        List<Map<Property<?>, Comparable<?>>> all = List.of(Map.of());
        for (Property<?> p : properties) {
            all = all.stream().flatMap(values -> p.getPossibleValues().stream().map(v -> {
                Map<Property<?>, Comparable<?>> more = new HashMap<>(values);
                more.put(p, v);
                return more;
            })).toList();
        }
        return all.stream().map(this::state).toList();
    }

    /** The one state with these values. */
    public S state(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(Map.copyOf(values), v -> factory.apply(owner, v));
    }

    public static class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        /**
         * Minecraft's add rejects duplicate names and properties with fewer than two values, but
         * this one takes any.
         */
        public Builder<O, S> add(Property<?>... props) {
            properties.addAll(List.of(props));
            return this;
        }

        public StateDefinition<O, S> create(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
            return new StateDefinition<>(owner, properties, factory);
        }
    }
}
