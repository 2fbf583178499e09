// Stand-in for Minecraft's EntityType, which is not served here: the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    private final boolean serialize;

    private EntityType(boolean serialize) {
        this.serialize = serialize;
    }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return "entity." + id.getNamespace() + "." + id.getPath();
    }

    public boolean canSerialize() {
        return serialize;
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private boolean serialize = true;

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            // The factory and category are dropped, and sized, tracking, interval and noSummon do
            // nothing; only noSave is kept, unlike the game's builder.
            return new Builder<>();
        }

        public Builder<T> sized(float width, float height) {
            return this;
        }

        public Builder<T> clientTrackingRange(int range) {
            return this;
        }

        public Builder<T> updateInterval(int interval) {
            return this;
        }

        public Builder<T> noSave() {
            serialize = false;
            return this;
        }

        public Builder<T> noSummon() {
            return this;
        }

        public EntityType<T> build(String id) {
            return new EntityType<>(serialize);
        }
    }
}
