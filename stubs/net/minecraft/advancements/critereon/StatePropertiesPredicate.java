// Stand-in for Minecraft's StatePropertiesPredicate, which is not served here: the builder chain this mod
// calls, keeping each property's wanted value by name.
package net.minecraft.advancements.critereon;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

public class StatePropertiesPredicate {
    public static class Builder {
        private final Map<String, String> properties = new LinkedHashMap<>();

        public static Builder properties() {
            return new Builder();
        }

        public Builder hasProperty(Property<?> property, int value) {
            properties.put(property.getName(), String.valueOf(value));
            return this;
        }

        /** The wanted values by property name, as written. */
        public Map<String, String> build() {
            // This gives a copy of the name-to-value map, while Minecraft's builder builds a
            // StatePropertiesPredicate.
            return Map.copyOf(properties);
        }
    }
}
