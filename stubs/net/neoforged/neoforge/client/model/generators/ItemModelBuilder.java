// Stand-in for NeoForge's ItemModelBuilder, which is not served here: an item model being built, and its
// overrides.
package net.neoforged.neoforge.client.model.generators;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.resources.ResourceLocation;

/**
 * An item model known by its location; each override begun with override() is appended to the
 * model's JSON overrides array when end() is called.
 */
public class ItemModelBuilder extends ModelFile {
    private final JsonObject json;

    ItemModelBuilder(ResourceLocation location, JsonObject json) {
        super(location);
        this.json = json;
    }

    public OverrideBuilder override() {
        return new OverrideBuilder();
    }

    public class OverrideBuilder {
        private final JsonObject predicate = new JsonObject();
        private ModelFile model;

        public OverrideBuilder predicate(ResourceLocation key, float value) {
            predicate.addProperty(key.toString(), value);
            return this;
        }

        public OverrideBuilder model(ModelFile model) {
            this.model = model;
            return this;
        }

        public ItemModelBuilder end() {
            if (!json.has("overrides")) {
                json.add("overrides", new JsonArray());
            }
            JsonObject override = new JsonObject();
            override.add("predicate", predicate);
            override.addProperty("model", model.getLocation().toString());
            json.getAsJsonArray("overrides").add(override);
            return ItemModelBuilder.this;
        }
    }
}
