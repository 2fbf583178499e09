// Stand-in for Minecraft's StatePropertiesPredicate, which is not served here: the builder chain this mod calls.
package net.minecraft.advancements.critereon;

import net.minecraft.world.level.block.state.properties.Property;

public class StatePropertiesPredicate {
    public static class Builder {
        public static Builder properties() {
            return new Builder();
        }

        public Builder hasProperty(Property<?> property, int value) {
            return this;
        }
    }
}
