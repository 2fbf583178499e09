// Stand-in for Minecraft's Advancement, which is not served here: an advancement keeps its display, and
// the builder chain this mod calls.
package net.minecraft.advancements;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.common.data.ExistingFileHelper;

public class Advancement {
    private final DisplayInfo display;

    public Advancement(DisplayInfo display) {
        this.display = display;
    }

    public Optional<DisplayInfo> display() {
        return Optional.ofNullable(display);
    }

    public static class Builder {
        private DisplayInfo display;

        public static Builder advancement() {
            return new Builder();
        }

        public Builder parent(AdvancementHolder parent) {
            return this;
        }

        public Builder display(ItemLike icon, Component title, Component description, ResourceLocation background,
                               AdvancementType type, boolean showToast, boolean announceChat, boolean hidden) {
            display = new DisplayInfo(title, description);
            return this;
        }

        public Builder addCriterion(String name, Criterion<?> criterion) {
            return this;
        }

        public Builder requirements(AdvancementRequirements.Strategy strategy) {
            return this;
        }

        public AdvancementHolder save(Consumer<AdvancementHolder> saver, ResourceLocation id,
                                      ExistingFileHelper existingFileHelper) {
            AdvancementHolder holder = new AdvancementHolder(id, new Advancement(display));
            saver.accept(holder);
            return holder;
        }
    }
}
