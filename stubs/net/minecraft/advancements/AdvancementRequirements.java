// Stand-in for Minecraft's AdvancementRequirements, which is not served here: the strategy this mod names,
// as the lists of criteria it makes (each list needs one of its criteria, every list must be met).
package net.minecraft.advancements;

import java.util.Collection;
import java.util.List;

public final class AdvancementRequirements {
    private AdvancementRequirements() {}

    public enum Strategy {
        AND,
        OR;

        public List<List<String>> create(Collection<String> criteria) {
            return this == AND ? criteria.stream().map(List::of).toList() : List.of(List.copyOf(criteria));
        }
    }
}
