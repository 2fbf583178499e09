// Stand-in for Minecraft's AdvancementProgress, which is not served here: the criteria granted; done when
// each list of the requirements has one of them.
package net.minecraft.advancements;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AdvancementProgress {
    private final List<List<String>> requirements;
    private final Set<String> granted = new HashSet<>();

    public AdvancementProgress(List<List<String>> requirements) {
        this.requirements = requirements;
    }

    /** Whether the criterion was newly granted. */
    public boolean grantProgress(String criterion) {
        // Any name counts here, unlike Minecraft's, which grants only criteria of the advancement.
        return granted.add(criterion);
    }

    public boolean isDone() {
        return !requirements.isEmpty() && requirements.stream().allMatch(any -> any.stream().anyMatch(granted::contains));
    }
}
