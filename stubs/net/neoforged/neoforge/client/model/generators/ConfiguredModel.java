// Stand-in for NeoForge's ConfiguredModel, which is not served here: the builder chain this mod calls.
package net.neoforged.neoforge.client.model.generators;

public final class ConfiguredModel {
    private ConfiguredModel() {}

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder modelFile(ModelFile model) {
            return this;
        }

        public Builder rotationY(int degrees) {
            return this;
        }

        public ConfiguredModel[] build() {
            return new ConfiguredModel[] {new ConfiguredModel()};
        }
    }
}
