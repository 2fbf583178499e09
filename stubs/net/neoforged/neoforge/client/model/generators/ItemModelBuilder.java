// Stand-in for NeoForge's ItemModelBuilder, which is not served here: the builder chain this mod calls.
package net.neoforged.neoforge.client.model.generators;

import net.minecraft.resources.ResourceLocation;

public class ItemModelBuilder extends ModelFile {
    public OverrideBuilder override() {
        return new OverrideBuilder();
    }

    public class OverrideBuilder {
        public OverrideBuilder predicate(ResourceLocation key, float value) {
            return this;
        }

        public OverrideBuilder model(ModelFile model) {
            return this;
        }

        public ItemModelBuilder end() {
            return ItemModelBuilder.this;
        }
    }
}
