// Stand-in for NeoForge's VariantBlockStateBuilder, which is not served here: the models of each state,
// keyed as the game's block state file keys its variants ("facing=north,lit=false", properties by name).
package net.neoforged.neoforge.client.model.generators;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class VariantBlockStateBuilder {
    private final Block owner;
    private final Map<String, ConfiguredModel[]> variants = new LinkedHashMap<>();

    VariantBlockStateBuilder(Block owner) {
        this.owner = owner;
    }

    public VariantBlockStateBuilder forAllStates(Function<BlockState, ConfiguredModel[]> mapper) {
        return forAllStatesExcept(mapper);
    }

    /** States differing only in the ignored properties share one variant. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public VariantBlockStateBuilder forAllStatesExcept(Function<BlockState, ConfiguredModel[]> mapper,
                                                       Property<?>... ignored) {
        for (BlockState state : owner.getStateDefinition().getPossibleStates()) {
            String key = state.getValues().entrySet().stream().filter(e -> !List.of(ignored).contains(e.getKey()))
                    .sorted(Comparator.comparing(e -> e.getKey().getName()))
                    .map(e -> e.getKey().getName() + "=" + ((Property) e.getKey()).getName(e.getValue()))
                    .collect(Collectors.joining(","));
            if (!variants.containsKey(key)) {
                variants.put(key, mapper.apply(state));
            }
        }
        return this;
    }

    /** One variant for every state. */
    void setModels(ConfiguredModel... models) {
        variants.put("", models);
    }

    JsonObject toJson() {
        JsonObject json = new JsonObject();
        // No check that the variants cover every state, which NeoForge makes before writing.
        variants.forEach((key, models) -> {
            if (models.length == 1) {
                json.add(key, models[0].toJson());
            } else {
                JsonArray list = new JsonArray();
                for (ConfiguredModel model : models) {
                    list.add(model.toJson());
                }
                json.add(key, list);
            }
        });
        JsonObject file = new JsonObject();
        file.add("variants", json);
        return file;
    }
}
